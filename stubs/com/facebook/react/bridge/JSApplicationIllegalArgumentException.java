/* Stand-in for React Native's JSApplicationIllegalArgumentException: an error thrown back to JavaScript. */
package com.facebook.react.bridge;

public class JSApplicationIllegalArgumentException extends RuntimeException {
    public JSApplicationIllegalArgumentException(String detailMessage) {
        super(detailMessage);
    }
}
