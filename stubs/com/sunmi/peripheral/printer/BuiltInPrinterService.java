/*
 * Stand-in device: the built-in printer service of a Sunmi V2, which is not rebuilt. In buffer mode
 * it keeps what it is sent until the buffer is committed, then prints it; what it printed stays
 * readable through printed(). Styles and alignment leave no mark.
 */
package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.RemoteException;

public class BuiltInPrinterService extends Binder implements SunmiPrinterService {
    private final StringBuffer printed = new StringBuffer();
    private final StringBuffer buffer = new StringBuffer();
    private boolean buffering;

    public String printed() {
        return printed.toString();
    }

    private synchronized void print(String text) {
        (buffering ? buffer : printed).append(text);
    }

    @Override
    public void printerInit(InnerResultCallback callback) {
    }

    @Override
    public synchronized void enterPrinterBuffer(boolean clean) {
        buffering = true;
        if (clean) {
            buffer.setLength(0);
        }
    }

    @Override
    public void exitPrinterBufferWithCallback(boolean commit, InnerResultCallback callback) throws RemoteException {
        synchronized (this) {
            buffering = false;
            if (commit) {
                printed.append(buffer);
            }
            buffer.setLength(0);
        }
        if (callback != null) {
            callback.onPrintResult(0, commit ? "Printed" : "Discarded");
        }
    }

    @Override
    public void clearBuffer() {
        buffer.setLength(0);
    }

    @Override
    public void lineWrap(int lines, InnerResultCallback callback) {
        print("\n".repeat(Math.max(0, lines)));
    }

    @Override
    public void setAlignment(int alignment, InnerResultCallback callback) {
    }

    @Override
    public void setFontSize(float fontSize, InnerResultCallback callback) {
    }

    @Override
    public void setPrinterStyle(int key, int value) {
    }

    @Override
    public void printText(String text, InnerResultCallback callback) {
        print(text);
    }

    @Override
    public void printBitmap(Bitmap bitmap, InnerResultCallback callback) {
        // Records only a text marker with the size, not the image itself.
        print("[image " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]\n");
    }

    @Override
    public void printQRCode(String data, int moduleSize, int errorLevel, InnerResultCallback callback) {
        print("[QR " + data + "]\n");
    }

    @Override
    public void printBarCode(String data, int symbology, int height, int width, int textPosition,
            InnerResultCallback callback) {
        print("[barcode " + data + "]\n");
    }
}
