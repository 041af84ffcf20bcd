/*
 * Stand-in device: the built-in printer of a PAX terminal, which is not rebuilt. It gathers the
 * text it is sent and prints it on start(), keeping what it printed readable through printed().
 * setStatus gives the status that start() returns, as a printer out of paper would give.
 */
package com.pax.dal;

import com.pax.dal.exceptions.PrinterDevException;

import java.nio.charset.Charset;

public class BuiltInPrinter implements IPrinter {
    /** Full cut. */
    private static final int CUT_MODE = 0;

    private final StringBuffer gathered = new StringBuffer();
    private final StringBuffer printed = new StringBuffer();
    private volatile int status;

    public String printed() {
        return printed.toString();
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public void init() {
        gathered.setLength(0);
    }

    @Override
    public void printStr(String text, String charset) throws PrinterDevException {
        try {
            gathered.append(new String(text.getBytes(charset), Charset.forName(charset)));
        } catch (Exception e) {
            throw new PrinterDevException("Unsupported charset: " + charset);
        }
    }

    @Override
    public int getCutMode() {
        return CUT_MODE;
    }

    @Override
    public void cutPaper(int mode) {
        gathered.append("[cut]\n");
    }

    @Override
    public synchronized int start() {
        if (status == 0) {
            printed.append(gathered);
        }
        gathered.setLength(0);
        return status;
    }
}
