/*
 * Bridges a JS scan request to the ZXing capture activity and settles the JS promise from that
 * activity's result. scan() stores the caller's promise in mPromise and launches the scanner. The
 * listener registered in the constructor gets the activity result, resolves with a map holding
 * "data" or with null, then clears mPromise. A non-null mPromise marks the one scan in flight, so
 * further scan() calls are rejected until a result arrives.
 */
package com.renlero.seal.barcode;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * NativeBarcodeScanner — 扫码原生模块。
 *
 * JS 调用 scan() 后，原生以 IntentIntegrator 启动全屏 ZXing Capture 扫码 activity，
 * 扫码成功时 resolve { data }，取消时 resolve(null)。
 */
public class NativeBarcodeScannerModule extends ReactContextBaseJavaModule {

  public static final String NAME = "NativeBarcodeScanner";
  /**
   * Set only by scan() and cleared only by the result listener, so null means no scan is pending.
   */
  private Promise mPromise;

  public NativeBarcodeScannerModule(ReactApplicationContext reactContext) {
    super(reactContext);
    // Field initializers run before the constructor body, so mActivityEventListener is already
    // assigned here; from now on it receives every activity result this context reports.
    reactContext.addActivityEventListener(mActivityEventListener);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public void scan(Promise promise) {
    // IntentIntegrator launches from an Activity, so without one the promise is rejected rather
    // than left pending.
    Activity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      promise.reject("NO_ACTIVITY", "Activity is null");
      return;
    }
    if (mPromise != null) {
      // A scan is still waiting for its result (e.g. a double tap); that caller keeps its promise.
      promise.reject("SCAN_IN_PROGRESS", "A scan is already in progress");
      return;
    }

    // Stored before initiateScan so the listener can find it when the capture activity returns.
    mPromise = promise;

    IntentIntegrator integrator = new IntentIntegrator(currentActivity);
    integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
    // 中文提示词
    integrator.setPrompt("请将条码/二维码置于框内扫描");
    integrator.setCameraId(0); // 使用后置摄像头
    integrator.setBeepEnabled(false); // 静音
    integrator.setBarcodeImageEnabled(false); // 不保存条码图片
    integrator.initiateScan();
  }

  private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
      // IntentIntegrator 默认 REQUEST_CODE = 0x0000c0de
      if (requestCode == IntentIntegrator.REQUEST_CODE) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (mPromise != null) {
          // A result with null contents (cancel or no code read) resolves null instead of
          // rejecting.
          if (result != null && result.getContents() != null) {
            WritableMap map = Arguments.createMap();
            map.putString("data", result.getContents());
            mPromise.resolve(map);
          } else {
            mPromise.resolve(null); // 用户取消
          }
          // Clearing here is what lets the next scan() get past the in-progress check.
          mPromise = null;
        }
      }
    }
  };
}
