/*
 * Checked exception the printer implementations throw, wrapping SDK, device or IO errors with an
 * optional message.
 */
package com.zalmetec.plugin;

/**
 * Thrown when print fails
 */
public class PrintException extends Exception {

    public PrintException(String message) {
        super(message);
    }

    public PrintException(String message, Exception e) {
        super(message, e);
    }

    public PrintException(Exception e) {
        super(e);
    }
}
