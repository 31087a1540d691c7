// Stand-in for React Native's DeviceEventManagerModule: only the JS emitter interface.
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {

  /** The JS side that receives device events. */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
