// Stand-in for React Native's NativeModule.
package com.facebook.react.bridge;

public interface NativeModule {

  String getName();

  /** Called by the host when the JS instance goes away. */
  default void onCatalystInstanceDestroy() {}
}
