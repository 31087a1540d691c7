// Stand-in for React Native's WritableMap: a plain Java map that a caller can read.
package com.facebook.react.bridge;

import java.util.HashMap;

public class WritableMap extends HashMap<String, Object> {

  public void putString(String key, String value) { put(key, value); }

  public void putInt(String key, int value) { put(key, value); }

  public void putBoolean(String key, boolean value) { put(key, value); }

  public void putDouble(String key, double value) { put(key, value); }

  public void putNull(String key) { put(key, null); }

  public void putMap(String key, WritableMap value) { put(key, value); }

  public void putArray(String key, WritableArray value) { put(key, value); }
}
