/*
 * Drives the built-in printer service through the Printer interface. The constructor binds the
 * service and blocks until onConnected stores it in the static _printer field, which every
 * instance shares and which onDisconnected clears. A print job runs beginDocument, then any add*
 * calls, then endDocument and sendData. Between the first and last of these, commands are held in
 * the service's buffer. sendData commits them and reports the outcome to the PrintListener later,
 * on a callback.
 */
package com.zalmetec.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.InnerResultCallback;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SunmiV2Printer extends InnerPrinterCallback
        implements Printer {
    /**
     * Upper bound for the wait in connect, in milliseconds (10 seconds).
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 10000;
    private static final String TAG = "SunmiV2Printer";

    protected Context context;
    protected String model;

    protected PrintListener _printListener;

    /**
     * Static, so all instances share the service handle. Every add* method and the buffer methods
     * dereference it directly, so they expect a completed connection.
     */
    protected static SunmiPrinterService _printer;
    /**
     * One callback instance is shared by all command calls. It only logs raised exceptions, so
     * command errors never reach _printListener.
     */
    LoggingResultCallback _loggingCallback = new LoggingResultCallback();
    /**
     * Count of one, released by onConnected. Once released it stays open, so later awaits on this
     * instance return at once.
     */
    private final CountDownLatch _connected = new CountDownLatch(1);

    public SunmiV2Printer(Context context, String model)
            throws PrintException {
        this.context = context;
        // The host and port do not apply to the built-in printer. Waits until onConnected has set
        // _printer.
        connect(null, -1);
    }

    @Override
    public void setPrintEventListener(PrintListener listener) {
        // Read only inside the sendData callbacks.
        this._printListener = listener;
    }

    @Override
    public void addCut(int cutType) throws PrintException {
        // stub
    }

    @Override
    public void addText(String text) throws PrintException {
        try {
            // Between beginDocument and sendData, the text goes into the service buffer instead of
            // printing at once.
            _printer.printText(text, _loggingCallback);
        } catch (RemoteException e) {
            throw new PrintException(e);
        }
    }

    @Override
    public void addFeedLine(int lines) throws PrintException {
        try {
            // Advances the paper by the given number of lines.
            _printer.lineWrap(lines, _loggingCallback);
        } catch (RemoteException e) {
            throw new PrintException(e);
        }
    }

    @Override
    public void addTextAlign(int align) throws PrintException {
        try {
            // ALIGN_CENTER and ALIGN_RIGHT pass through unchanged. Any other value, including
            // ALIGN_LEFT and negatives, selects alignment 0.
            switch (align) {

                case ALIGN_CENTER:
                    _printer.setAlignment(1, _loggingCallback);
                    break;
                case ALIGN_RIGHT:
                    _printer.setAlignment(2, _loggingCallback);
                    break;
                default:
                    _printer.setAlignment(0, _loggingCallback);
                    break;
            }
        } catch (RemoteException e) {
            throw new PrintException(e);
        }
    }

    @Override
    public void addTextFont(int font) throws PrintException {
        // stub
    }


    // Only the height is used; it is mapped to a font size of height * 24.
    @Override
    public void addTextSize(int w, int h) throws PrintException {
        Log.i(TAG, String.format("Width: %s Height: %s", w, h));
        try{
            // The width is ignored. For example, h = 2 gives font size 48, and h = 0 gives 0.
            _printer.setFontSize(h*24, _loggingCallback);
        }
        catch (RemoteException e) {
            throw new PrintException(e);
        }
    }


    @Override
    public void addTextStyle(int reverse, int underline, int bold, int italic)
            throws PrintException {
        try {
            // Each flag maps to 1 when greater than zero and 2 otherwise, so bold = 1 sends 1 and
            // bold = 0 sends 2. The italic argument is not passed on.
            _printer.setPrinterStyle(1007,reverse > 0?1:2);
            _printer.setPrinterStyle(1003,underline > 0?1:2);
            _printer.setPrinterStyle(1002,bold > 0?1:2);
        } catch (RemoteException e) {
            throw new PrintException(e);
        }
    }

    // Expects a data URL; the Base64 part after the comma is decoded into a bitmap.
    @Override
    public void addImage(String dataUrl, Integer imageWidth) throws PrintException {
        // Only the piece between the first and second comma is kept. Input with no comma throws
        // ArrayIndexOutOfBoundsException. imageWidth is not used.
        String encodedString = dataUrl.split(",")[1];
        // A flag of 0 is Base64.DEFAULT.
        byte[] decodedBytes = Base64.decode(encodedString, 0);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        try {
            _printer.printBitmap(bitmap, _loggingCallback);
        } catch (RemoteException e) {
            throw new PrintException(e);
        }
    }



    @Override
    public void addBarCode(String message, final Printer.BarcodeType type) throws PrintException {
        try {
            // Fixed values: only message and type vary per call. Every type except QR goes to the
            // linear barcode path with the same settings.
            int symbology = 4;
            int height = 162;
            int width = 2;
            int textPosition = 2;

            // The QR path passes symbology as the module size and width as the error level.
            // Height and textPosition apply to linear barcodes only.
            if(type == Printer.BarcodeType.QR){
                _printer.printQRCode(message, symbology, width,_loggingCallback);
            }
            else{
                _printer.printBarCode(message, symbology, height, width, textPosition, _loggingCallback);
            }
        } catch (RemoteException e) {
            throw new PrintException(e);
        }
    }


    @Override
    public void connect(String hostName, int port) throws PrintException {
        try {
            // Returns early when a live service is already held, so the constructor does not
            // rebind it.
            if (canPrint()) {
                return;
            }
            // A false return means the bind request was refused, and the latch would never be
            // released.
            if (!InnerPrinterManager.getInstance().bindService(context,this)) {
                throw new PrintException("Failed to bind printer service");
            }
            // onConnected comes later on the main thread.
            if (!_connected.await(CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                throw new PrintException("Printer service did not connect");
            }
        } catch (InnerPrinterException | InterruptedException e) {
            throw new PrintException("Failed to bind printer service", e);
        }
    }

    @Override
    public void disconnect() throws PrintException {
        //stub
    }

    @Override
    public void beginDocument() throws PrintException {
        try {
            // init printer
            _printer.printerInit(null);

            // start buffer mode
           _printer.enterPrinterBuffer(true);
        } catch (RemoteException e) {
            throw new PrintException(e);
        }
    }

    @Override
    public void endDocument() throws PrintException {
        // Feed one line at the end of the document.
        addFeedLine(1);
    }

    @Override
    public void sendData(int timeout) throws PrintException {
        // Commits the buffered commands and reports the result to the listener.
        try {
            // The buffered commands are committed here, and the result arrives later through this
            // callback. _printListener must be set before this call.
            _printer.exitPrinterBufferWithCallback(true, new InnerResultCallback() {
                // Ignored. The listener is only notified from onRaiseException and onPrintResult.
                @Override
                public void onRunResult(boolean isSuccess) throws RemoteException {

                }

                @Override
                public void onReturnString(String result) throws RemoteException {

                }

                @Override
                public void onRaiseException(int code, String msg) throws RemoteException {
                    // Service exceptions reach the listener as CODE_FAILURE with the text "code: msg".
                    _printListener.onPtrReceive(PrintListener.CODE_FAILURE, String.format("%s: %s", code, msg));
                }

                @Override
                public void onPrintResult(int code, String msg) throws RemoteException {
                    // success printResult == 0;

                    int ptrCode =  code == 0 ? PrintListener.CODE_SUCCESS : PrintListener.CODE_FAILURE;
                    _printListener.onPtrReceive(ptrCode, msg);
                }
            });
        } catch (RemoteException e) {
            throw new PrintException(e);
        }
    }

    // Cancels any partial data that has been written since the last call to beginDocument.
    @Override
    public void clearCommandBuffer() {
        try {
            // Failures are only logged, because this method declares no PrintException.
            _printer.clearBuffer();
        } catch (RemoteException e) {
            Log.e(TAG, "ClearBuffer failed", e);
        }
    }

    @Override
    public boolean canPrint() {

        boolean printable = false;

        try{
            // The null check short-circuits, so hasPrinter is only asked about a held service.
            printable = ((_printer != null) && InnerPrinterManager.getInstance().hasPrinter(_printer));
        } catch (InnerPrinterException e) {
            // An SDK error is treated as not printable rather than propagated.
            Log.i(TAG, "Printer not connected", e);
        }
        return printable;
    }

    @Override
    public void setEncoding(String encoding) throws PrintException {
        // stub
    }

    @Override
    public void logError(String description, Throwable e) {
        Log.e(TAG, description, e);
    }

    @Override
    public void log(String description) {
        Log.i(TAG, description);
    }


    /**
     * Result sink for individual commands. Only raised exceptions leave a trace, in the log.
     */
    public class LoggingResultCallback extends InnerResultCallback {
        @Override
        public void onRunResult(boolean isSuccess) {
        }

        @Override
        public void onReturnString(String result) {
        }

        @Override
        public void onRaiseException(int code, String msg) {
            // Only the message is logged; the code is dropped.
            Log.e(TAG, String.format("Exception in call: %s", msg));
        }

        @Override
        public void onPrintResult(int code, String msg) {
        }
    }

    @Override
    protected void onConnected(SunmiPrinterService sunmiPrinterService) {
        Log.i(TAG, "Printer connect");
        // Assigning the static field replaces the service for every instance. countDown then
        // releases the wait in connect.
        _printer = sunmiPrinterService;
        _connected.countDown();
    }

    @Override
    protected void onDisconnected() {
        Log.i(TAG, "Printer disconnect");
        // Clearing it makes canPrint false, so the next connect call binds again.
        _printer = null;
    }
}
