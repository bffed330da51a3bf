/* Stand-in for React Native's JavaScriptModule: an interface the JavaScript side implements. */
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
