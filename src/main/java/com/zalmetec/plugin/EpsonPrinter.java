/*
 * Adapts the Epson ePOS2 SDK to the plugin's Printer interface, mostly by forwarding each add call
 * to the SDK and wrapping Epos2Exception in PrintException. One SDK printer object is held in a
 * static field and shared by every instance, and a constructor call reuses it unless the requested
 * model number differs. A job runs as connect, then beginDocument (which clears queued commands),
 * then add calls that queue commands inside the SDK, then sendData and disconnect. Print results
 * arrive later through the SDK receive callback and are relayed onto the supplied executor.
 */
package com.zalmetec.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;

import java.util.concurrent.ExecutorService;

public class EpsonPrinter implements Printer {

    /**
     * Shared by all instances. A new EpsonPrinter replaces it only when the model number changes,
     * so instances built for the same model drive the same SDK object and the same receive
     * listener.
     */
    private static com.epson.epos2.printer.Printer _printer;
    /**
     * Model number the shared printer was created with. It is -1 until the first creation, but the
     * first constructor call creates a printer anyway because _printer is still null.
     */
    private static int _model = -1;

    /**
     * Runs the relayed print callbacks. A single-thread executor here delivers them one at a time,
     * in order.
     */
    private final ExecutorService _executor;

    private String TAG = "EpsonPrinter";
    public EpsonPrinter(Context context, ExecutorService executor, String model) throws PrintException {
        try {
            // The identity hash suffix lets log lines from different instances sharing one SDK
            // printer be told apart. The suffixed tag is also prefixed to job IDs passed to the
            // listener.
            TAG = TAG + " - " + System.identityHashCode(this);
            Log.i(TAG, "New EpsonPrinter");
            _executor = executor;
            int printerModel = getModel(model);

            Log.i(TAG, "getting model " + model);
            // Reuses the static printer when the model matches. For example, two instances for
            // "TM_T82" both map to 10 and share one object, while a later "TM_M30" (1) replaces it
            // for every instance.
            if (_printer == null || printerModel != _model) {
                Log.i(TAG, "create new Printer");
                _printer = new com.epson.epos2.printer.Printer(printerModel, 0, context);
                _model = printerModel;
            }
        } catch (Epos2Exception | NumberFormatException e) {
            // A malformed custom model such as "Epson_x" arrives here as a NumberFormatException
            // and is wrapped the same way as SDK failures.
            Log.e(TAG, "New EpsonPrinter", e);
            throw new PrintException(e);
        }
    }

    /**
     * Maps a model name to the SDK's integer model value. Names of the form "Epson_<n>" bypass the
     * table, so "Epson_7" parses to 7. Each listed name maps to a fixed value, and any other name
     * falls back to 12, which no listed name uses.
     */
    private int getModel(String model) {
        //"custom" model, format "Epson_int"
        if (model != null && model.startsWith("Epson_")) {
            return Integer.parseInt(model.replace("Epson_", ""));
        }

        switch (model) {
            case "TM_M10":
                return 0;
            case "TM_M30":
                return 1;
            case "TM_P20":
                return 2;
            case "TM_P60":
                return 3;
            case "TM_P60II":
                return 4;
            case "TM_P80":
                return 5;
            case "TM_T20":
                return 6;
            case "TM_T60":
                return 7;
            case "TM_T70":
                return 8;
            case "TM_T81":
                return 9;
            case "TM_T82":
                return 10;
            case "TM_T83":
                return 11;
            case "TM_T90":
                return 13;
            case "TM_T90KP":
                return 14;
            case "TM_U220":
                return 15;
            case "TM_U330":
                return 16;
            case "TM_L90":
                return 17;
            case "TM_H6000":
                return 18;
        }
        return 12;
    }


    @Override
    public void setPrintEventListener(final PrintListener receiveListener) {
        Log.i(TAG, "setPrintEventListener");
        if (receiveListener == null) {
            Log.i(TAG, "PrintListener == null");
            _printer.setReceiveEventListener(null);
        }
        // Because the SDK printer is shared, this replaces any listener set by another instance.
        // The job ID handed on is prefixed with this instance's tag, e.g. "EpsonPrinter - 1234 -
        // job1".
        _printer.setReceiveEventListener(new ReceiveListener() {
            // basically relay the event from the printer callback thread onto our thread
            // We want it to run on one thread so that it responds sequentially
            @Override
            public void onPtrReceive(final com.epson.epos2.printer.Printer printerObj, final int code, final PrinterStatusInfo status, final String printJobId) {
                Log.i(TAG, String.format("onPtrReceive %s %s", code, printJobId));
                _executor.execute(() -> {
                    if (receiveListener != null) {
                        receiveListener.onPtrReceive(code, TAG + " - " + printJobId);
                        Log.i(TAG, "onPtrReceive sent");
                    }
                });
            }
        });
    }

    @Override
    public boolean canPrint() {
        Log.i(TAG, "canPrint?");
        // Returns true only when the SDK returns a status whose connection and online flags are
        // both non-zero. A missing status, or either flag at zero, gives false.
        PrinterStatusInfo status = _printer.getStatus();
        if (status == null) {
            Log.i(TAG, "canPrint == no status");
            return false;
        }

        if (status.getConnection() == 0) {
            Log.i(TAG, "canPrint == no connection");
            return false;
        } else if (status.getOnline() == 0) {
            Log.i(TAG, "canPrint == not online");
            return false;
        }

        Log.i(TAG, "canPrint == true");
        return true;
    }

    @Override
    public void connect(String target, int timeout) throws PrintException {
        try {
            Log.i(TAG, "connect");
            _printer.connect(target, timeout);
            Log.i(TAG, "connected?");
        } catch (Epos2Exception e) {
            Log.i(TAG, "connect error. Testing getStatus");
            PrinterStatusInfo status = _printer.getStatus();
            Log.i(TAG, "gotStatus");
            // A connect failure is not fatal if the status reports connection == 1: the printer is
            // treated as already connected and the exception is dropped. Otherwise the failure is
            // logged and rethrown as PrintException.
            if (status == null || status.getConnection() != 1) {
                Log.e(TAG, "Failed to connect", e);
                throw new PrintException(e);
            }
            Log.i(TAG, "Already connected");
        }
    }

    @Override
    public void setEncoding(String encoding) throws PrintException {
        // ignored for epson
    }

    @Override
    public void clearCommandBuffer() {
        Log.i(TAG, "clearCommandBuffer");
        _printer.clearCommandBuffer();
        Log.i(TAG, "clearedCommandBuffer");
    }

    @Override
    public void beginDocument() throws PrintException {
        Log.i(TAG, "beginDocument");
        // clear any outstanding commands
        _printer.clearCommandBuffer();
    }

    @Override
    public void addText(String text) throws PrintException {
        try {
            _printer.addText(text);
        } catch (Epos2Exception e) {
            throw new PrintException(e);
        }
    }

    @Override
    public void addTextStyle(int reverse, int underline, int bold, int color) throws PrintException {
        try {
            _printer.addTextStyle(reverse, underline, bold, color);
        } catch (Epos2Exception e) {
            throw new PrintException(e);
        }
    }

    @Override
    public void addFeedLine(int line) throws PrintException {
        try {
            _printer.addFeedLine(line);
        } catch (Epos2Exception e) {
            throw new PrintException(e);
        }
    }

    @Override
    public void addTextSize(int width, int height) throws PrintException {
        try {
            _printer.addTextSize(width, height);
        } catch (Epos2Exception e) {
            throw new PrintException(e);
        }
    }

    @Override
    public void addTextAlign(int align) throws PrintException {
        try {
            _printer.addTextAlign(align);
        } catch (Epos2Exception e) {
            throw new PrintException(e);
        }
    }

    @Override
    public void addTextFont(int font) throws PrintException {
        try {
            _printer.addTextFont(font);
        } catch (Epos2Exception e) {
            throw new PrintException(e);
        }
    }

    @Override
    public void addBarCode(String data, BarcodeType type) throws PrintException {
        try {
            // Only CODE39 and QR add anything to the buffer; every other barcode type adds nothing
            // and raises no error.
            switch (type) {

                case CODE39:
                    _printer.addBarcode(data, 6, -1, -1, -1, -1);
                    break;
                case QR:
                    _printer.addSymbol(data, 2, PARAM_DEFAULT, PARAM_DEFAULT, PARAM_DEFAULT, PARAM_DEFAULT);
                    break;
                default:
                    break;
            }
        } catch (Epos2Exception e) {
            throw new PrintException(e);
        }
    }

    @Override
    public void addImage(String base64Jpeg, Integer maxWidth) throws PrintException {
        // Expects a data-URL-style string and decodes the text after the first comma, e.g.
        // "data:image/jpeg;base64,/9j/..." yields "/9j/...". The bitmap is then added at its full
        // size from offset (0, 0).
        String encodedImage = base64Jpeg.split(",")[1];
        byte[] decodedBytes = Base64.decode(encodedImage, Base64.DEFAULT);
        Bitmap b = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

        try {
            _printer.addImage(b, 0, 0, b.getWidth(), b.getHeight(),
                    PARAM_DEFAULT, PARAM_DEFAULT, PARAM_DEFAULT, PARAM_DEFAULT, PARAM_DEFAULT);
        } catch (Epos2Exception e) {
            throw new PrintException(e);
        }
    }

    @Override
    public void addCut(int cut) throws PrintException {
        try {
            _printer.addCut(cut);
        } catch (Epos2Exception e) {
            throw new PrintException(e);
        }
    }

    @Override
    public void endDocument() throws PrintException {
        Log.i(TAG, "endDocument");
        // no-op for epson
    }

    @Override
    public void sendData(final int timeout) throws PrintException {
        try {
            // Returning normally only means the commands were handed to the SDK. The print result
            // comes back through the receive listener installed by setPrintEventListener.
            _printer.sendData(timeout);
            Log.i(TAG, "sendData sent");
        } catch (Epos2Exception e) {
            Log.e(TAG, "sendData");
            throw new PrintException(e);
        }
    }

    @Override
    public void disconnect() throws PrintException {
        Log.i(TAG, "disconnect");
        // Disconnect failures are logged and swallowed, so this method does not throw
        // PrintException despite its signature.
        try {
            Log.i(TAG, "disconnect execute");
            _printer.disconnect();
            Log.i(TAG, "disconnected?");
        } catch (Epos2Exception e) {
            Log.e(TAG, "Failed to disconnect", e);
        }
    }

    @Override
    public void logError(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    @Override
    public void log(String message) {
        Log.i(TAG, message);
    }
}
