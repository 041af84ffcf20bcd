/*
 * Stand-in for Epson's ePOS2 SDK, which no registry serves: a "TCP:<ip>" target is a connection
 * to port 9100 of that address, made through the StarIO stand-in, and the add* calls buffer
 * ESC/POS commands in the StarIO Extension stand-in's builder.
 */
package com.epson.epos2.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.epson.epos2.Epos2Exception;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.starioextension.EscPosCommandBuilder;
import com.starmicronics.starioextension.ICommandBuilder;

public class Printer {
    public static final int PARAM_DEFAULT = -2;

    private static final int MAX_SERIES = 18;
    private static final int DEFAULT_TIMEOUT_MILLIS = 15000;
    private static final int BARCODE_CODE39 = 6;

    private final Context context;
    private EscPosCommandBuilder commands = new EscPosCommandBuilder();
    private volatile StarIOPort port;
    private ReceiveListener listener;

    public Printer(int series, int lang, Context context) throws Epos2Exception {
        if (series < 0 || series > MAX_SERIES) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        this.context = context;
    }

    public void setReceiveEventListener(ReceiveListener listener) {
        this.listener = listener;
    }

    public void connect(String target, int timeout) throws Epos2Exception {
        if (port != null) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        }
        try {
            port = StarIOPort.getPort(target, "", timeout == PARAM_DEFAULT ? DEFAULT_TIMEOUT_MILLIS : timeout, context);
        } catch (StarIOPortException e) {
            throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
        }
    }

    public void disconnect() throws Epos2Exception {
        if (port == null) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        }
        try {
            StarIOPort.releasePort(port);
        } catch (StarIOPortException e) {
            throw new Epos2Exception(Epos2Exception.ERR_FAILURE);
        } finally {
            port = null;
        }
    }

    public PrinterStatusInfo getStatus() {
        int connected = port != null ? 1 : 0;
        // Only whether a port is open is reported, as both connection and online; ePOS2 queries
        // the printer for its actual state.
        return new PrinterStatusInfo(connected, connected);
    }

    public void clearCommandBuffer() {
        commands = new EscPosCommandBuilder();
    }

    public void addText(String text) throws Epos2Exception {
        commands.append(text);
    }

    public void addTextStyle(int reverse, int underline, int bold, int color) throws Epos2Exception {
        commands.appendInvert(reverse > 0);
        commands.appendUnderLine(underline > 0);
        commands.appendEmphasis(bold > 0);
    }

    public void addFeedLine(int line) throws Epos2Exception {
        commands.appendLineFeed(line);
    }

    public void addTextSize(int width, int height) throws Epos2Exception {
        commands.appendMultiple(width, height);
    }

    public void addTextAlign(int align) throws Epos2Exception {
        ICommandBuilder.AlignmentPosition[] positions = ICommandBuilder.AlignmentPosition.values();
        commands.appendAlignment(align > 0 && align < positions.length ? positions[align] : positions[0]);
    }

    public void addTextFont(int font) throws Epos2Exception {
        commands.appendFontStyle(font == 1 ? ICommandBuilder.FontStyleType.B : ICommandBuilder.FontStyleType.A);
    }

    public void addBarcode(String data, int type, int hri, int font, int width, int height) throws Epos2Exception {
        // Only CODE39 is accepted here, whereas ePOS2 prints many barcode types such as EAN13 and
        // CODE128.
        if (type != BARCODE_CODE39) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        try {
            commands.appendBarcode(data);
        } catch (IllegalArgumentException e) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
    }

    /** A QR code, whatever the type, level and sizes. */
    public void addSymbol(String data, int type, int level, int width, int height, int size) throws Epos2Exception {
        commands.appendQrCode(data);
    }

    public void addImage(Bitmap data, int x, int y, int width, int height, int color, int mode, int halftone,
            double brightness, int compress) throws Epos2Exception {
        // color, mode, halftone, brightness and compress are ignored here, though ePOS2 applies
        // them.
        commands.appendBitmap(Bitmap.createBitmap(data, x, y, width, height), false);
    }

    public void addCut(int type) throws Epos2Exception {
        commands.appendCutPaper(ICommandBuilder.CutPaperAction.FullCutWithFeed);
    }

    /** Writes the buffer to the printer, then reports the job to the listener. */
    public void sendData(int timeout) throws Epos2Exception {
        StarIOPort target = port;
        if (target == null) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        }
        byte[] data = commands.getCommands();
        try {
            target.writePort(data, 0, data.length);
        } catch (StarIOPortException e) {
            throw new Epos2Exception(Epos2Exception.ERR_FAILURE);
        }
        // Here the data is written at once, and onPtrReceive runs on the calling thread before
        // sendData returns, always with code 0; ePOS2 sends asynchronously and reports later.
        if (listener != null) {
            listener.onPtrReceive(this, 0, getStatus(), null);
        }
    }
}
