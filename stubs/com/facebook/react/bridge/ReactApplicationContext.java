// Stand-in for React Native's ReactApplicationContext: the host's side that the modules call, no JS engine.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {

  private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
  private Activity currentActivity;
  private RCTDeviceEventEmitter jsSide;

  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext());
  }

  /** The host attaches the JS side that receives the modules' events. */
  public void initializeWithInstance(RCTDeviceEventEmitter jsSide) {
    this.jsSide = jsSide;
  }

  public boolean hasActiveCatalystInstance() {
    return jsSide != null;
  }

  /**
   * Returns the attached emitter cast to the requested type, null before initializeWithInstance,
   * where React Native returns a JavaScript module proxy.
   */
  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(jsSide);
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.add(listener);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : activityEventListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }
}
