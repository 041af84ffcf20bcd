package com.zalmetec.plugin;

import android.content.Context;
import android.util.Log;

import com.pax.dal.IDAL;
import com.pax.dal.IPrinter;
import com.pax.dal.exceptions.PrinterDevException;
import com.pax.neptunelite.api.NeptuneLiteUser;

public class NeptuneLitePrinter implements Printer {

    protected PrintListener _printListener;

    private final NeptuneLiteUser neptuneLiteUser;
    private final IDAL dal;
    private final IPrinter _printer;

    private static final String TAG = "NeptuneLitePrinter";

    private static final String PRINT_TEXT_ENCODING = "UTF-8";

    /**
     * The printer is initialised once here. SDK failures are wrapped as PrintException.
     */
    public NeptuneLitePrinter(Context context) throws PrintException {
        try {
            neptuneLiteUser = NeptuneLiteUser.getInstance();
            dal = neptuneLiteUser.getDal(context);
        } catch (Exception e) {
            throw new PrintException(e);
        }

        // Using the IDAL way of using printer.
        _printer = dal.getPrinter();
        try {
            _printer.init();
        } catch (PrinterDevException e) {
            throw new PrintException(e);
        }
    }

    @Override
    public void connect(String target, int timeout) throws PrintException {
        // no-op for android printer. No connect required
    }

    @Override
    public void disconnect() throws PrintException {
        // no-op for android printer. No disconnect required
    }

    @Override
    public boolean canPrint() {
      // No way of telling
      return true;
    }

    @Override
    public void setPrintEventListener(PrintListener receiveListener) {
        _printListener = receiveListener;
    }

    @Override
    public void setEncoding(String encoding) throws PrintException {
        // no-op for android printer
    }

    @Override
    public void clearCommandBuffer() {
        // no-op for android printer. Nothing is being buffered
    }

    @Override
    public void beginDocument() throws PrintException {
        // no-op for android printer. Nothing is being buffered
    }

    @Override
    public void addText(String data) throws PrintException {
        try {
            // split drops trailing empty strings, so "a\n\n" prints only "a\n". Each line is sent
            // with its own newline, and "" still prints one "\n".
            String[] splitString = data.split("\n");
            for (int i = 0; i < splitString.length; i++) {
                // print one row at a time, since a large data stream may print incomplete lines
                Log.i(TAG, splitString[i]);
                _printer.printStr(splitString[i] + "\n", PRINT_TEXT_ENCODING);
            }
        } catch (PrinterDevException e) {
            throw new PrintException(e);
        }
    }

    @Override
    public void addTextStyle(int reverse, int ul, int em, int color) throws PrintException {
        // no-op for android printer. No way to support styling
    }

    @Override
    public void addFeedLine(int line) throws PrintException {
        try {
            String smallLineSpacingBlank = "\n";
            // one newline per requested line
            String lineSpaces = new String(new char[line]).replace("\0", smallLineSpacingBlank);
            _printer.printStr(lineSpaces, PRINT_TEXT_ENCODING);
        } catch (PrinterDevException e) {
            throw new PrintException(e);
        }
    }

    @Override
    public void addTextSize(int width, int height) throws PrintException {
        // no-op for android printer. No way to support styling
    }

    @Override
    public void addTextAlign(int align) throws PrintException {
        // no-op for android printer. No way to support styling
    }

    @Override
    public void addTextFont(int font) throws PrintException {
        // no-op for android printer. No way to support styling
    }

    @Override
    public void addBarCode(String data, BarcodeType type) throws PrintException {
    }

    @Override
    public void addImage(String base64Jpeg, Integer maxWidth) throws PrintException {
        // no-op for android printer. No way to support styling
    }

    @Override
    public void addCut(int cutMode) throws PrintException {
        try {
            // The argument is ignored, and the device's reported cut mode decides. 0 and 1 pass
            // through, 2 cuts with 1, and anything else feeds 3 lines instead.
            int deviceCutMode = _printer.getCutMode();
            switch (deviceCutMode) {
                case 0:
                case 1:
                    _printer.cutPaper(deviceCutMode);
                    break;
                case 2:
                    _printer.cutPaper(1);
                    break;
                default:
                    // As an alternative for non-cutter printer
                    addFeedLine(3);
                    break;
            }
        } catch (PrinterDevException e) {
            throw new PrintException(e);
        }
    }

    @Override
    public void endDocument() throws PrintException {
        // no-op for android printer. Nothing is being buffered
    }

    @Override
    public void sendData(int timeout) throws PrintException {
        try {
            // The returned code is mapped, and its description becomes the failure message.
            int printStatus = _printer.start();
            NeptuneLitePrintStatus printStatusDescription = NeptuneLitePrintStatus.get(printStatus);
            if (NeptuneLitePrintStatus.isSuccess(printStatusDescription)) {
                _printListener.onPtrReceive(PrintListener.CODE_SUCCESS, null);
            } else {
                _printListener.onPtrReceive(PrintListener.CODE_FAILURE, printStatusDescription.getDescription());
            }
        } catch (PrinterDevException e) {
            _printListener.onPtrReceive(PrintListener.CODE_FAILURE, e.getMessage());

            throw new PrintException("Failed to write commands to printer", e);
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
