/*
 * Stand-in for PAX's NeptuneLite API, which no registry serves.
 */
package com.pax.dal;

import com.pax.dal.exceptions.PrinterDevException;

public interface IPrinter {
    void init() throws PrinterDevException;

    void printStr(String text, String charset) throws PrinterDevException;

    int getCutMode() throws PrinterDevException;

    void cutPaper(int mode) throws PrinterDevException;

    /** Prints what was gathered since init and returns the printer's status, 0 for success. */
    int start() throws PrinterDevException;
}
