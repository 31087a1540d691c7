/*
 * Hands React Native this package's two native modules, a barcode scanner and a location bridge,
 * both built on the same context given by the host, and no view managers.
 */
package com.renlero.seal;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.renlero.seal.barcode.NativeBarcodeScannerModule;
import com.renlero.seal.location.LocationBridgeModule;

import java.util.List;

/** Registers the NativeBarcodeScanner and SealLocation modules with React Native. */
public class SealPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Each call builds a fresh pair, so modules are never shared between contexts.
    return List.of(new NativeBarcodeScannerModule(reactContext), new LocationBridgeModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return List.of();
  }
}
