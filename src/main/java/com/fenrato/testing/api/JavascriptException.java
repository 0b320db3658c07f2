package com.fenrato.testing.api;

/**
 * Thrown when a script evaluated in a web view fails.
 */
public class JavascriptException extends Exception {

    /**
     * Private, so instances come only from createWithMessage.
     */
    private JavascriptException(String message) {
        super(message);
    }

    public static JavascriptException createWithMessage(String message) {
        return new JavascriptException(message);
    }
}
