package com.renlero.seal;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.renlero.seal.barcode.NativeBarcodeScannerModule;
import com.renlero.seal.location.LocationBridgeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/**
 * Does the host's part and no more: starts the modules as React Native would and calls each job
 * as JavaScript would, printing each call and what came back. Run: mvn -B test -Dtest=SealExample
 */
@RunWith(RobolectricTestRunner.class)
public class SealExample {

  static Promise printing(String call) {
    return new Promise() {
      @Override public void resolve(Object value) { System.out.println(call + " -> resolved " + value); }
      @Override public void reject(String code, String message) { System.out.println(call + " -> rejected " + code + ": " + message); }
    };
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static Location fix(String provider, double lat, double lon, float accuracy) {
    Location l = new Location(provider);
    l.setLatitude(lat);
    l.setLongitude(lon);
    l.setAccuracy(accuracy);
    l.setTime(System.currentTimeMillis());
    return l;
  }

  @Test
  public void runEveryJob() {
    // The device: an activity in front, location permissions granted, GPS and network on.
    Application app = RuntimeEnvironment.getApplication();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

    // The host: context, current activity, a JS side that prints its events, the package's modules.
    ReactApplicationContext context = new ReactApplicationContext(app);
    context.onHostResume(activity);
    context.initializeWithInstance((event, data) -> System.out.println("JS event " + event + " " + data));
    List<NativeModule> modules = new SealPackage().createNativeModules(context);
    NativeBarcodeScannerModule scanner = null;
    LocationBridgeModule location = null;
    for (NativeModule module : modules) {
      if (module.getName().equals("NativeBarcodeScanner")) scanner = (NativeBarcodeScannerModule) module;
      if (module.getName().equals("SealLocation")) location = (LocationBridgeModule) module;
    }

    // 1. scan: the capture screen is started, then its result is handed back as the host would.
    ShadowActivity shadowActivity = shadowOf(activity);
    scanner.scan(printing("NativeBarcodeScanner.scan()"));
    ShadowActivity.IntentForResult started = shadowActivity.getNextStartedActivityForResult();
    System.out.println("started " + started.intent.getComponent().getClassName() + " for request " + started.requestCode);
    Intent scanned = new Intent().putExtra("SCAN_RESULT", "6901234567892");
    context.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, scanned);
    scanner.scan(printing("NativeBarcodeScanner.scan()"));
    started = shadowActivity.getNextStartedActivityForResult();
    context.onActivityResult(activity, started.requestCode, Activity.RESULT_CANCELED, null);

    // 2. start, a fix from GPS, stop.
    System.out.println("SealLocation.start()");
    location.start();
    idle();
    shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 31.2304, 121.4737, 8f));
    idle();
    System.out.println("SealLocation.stop()");
    location.stop();
    idle();

    // 3. getCurrentLocation with a 12 m network fix.
    location.getCurrentLocation(5000, printing("SealLocation.getCurrentLocation(5000)"));
    idle();
    shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 31.2310, 121.4740, 12f));
    idle();

    // 4. diagnostics, the last known fix, whether a provider is on.
    location.getDiagnostics(printing("SealLocation.getDiagnostics()"));
    idle();
    location.getLastKnown(printing("SealLocation.getLastKnown()"));
    idle();
    location.anyProviderEnabled(printing("SealLocation.anyProviderEnabled()"));

    // 5. the system settings screens.
    location.openLocationSettings(printing("SealLocation.openLocationSettings()"));
    System.out.println("started " + shadowOf(app).getNextStartedActivity());
    location.openAppSettings(printing("SealLocation.openAppSettings()"));
    Intent appSettings = shadowOf(app).getNextStartedActivity();
    System.out.println("started " + appSettings + " for " + appSettings.getData().getSchemeSpecificPart());
  }
}
