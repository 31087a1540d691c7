// Stand-in for React Native's ViewManager, as a bare type.
package com.facebook.react.uimanager;

public abstract class ViewManager {}
