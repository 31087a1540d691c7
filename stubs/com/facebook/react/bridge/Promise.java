// Stand-in for React Native's Promise: what a module settles for its JavaScript caller.
package com.facebook.react.bridge;

public interface Promise {

  void resolve(Object value);

  void reject(String code, String message);
}
