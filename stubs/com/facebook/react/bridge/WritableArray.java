// Stand-in for React Native's WritableArray: a plain Java list that a caller can read.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableArray extends ArrayList<Object> {

  public void pushMap(WritableMap map) { add(map); }
}
