/*
 * Stand-in for PAX's NeptuneLite API, which no registry serves.
 */
package com.pax.dal.exceptions;

public class PrinterDevException extends Exception {
    public PrinterDevException(String message) {
        super(message);
    }
}
