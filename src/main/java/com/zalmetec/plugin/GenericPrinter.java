/*
 * Implements Printer for Star-emulation command builders that write raw bytes over a TCP socket on
 * port 9100. Content calls append to an in-memory ICommandBuilder chosen by the model's emulation.
 * sendData copies the builder's bytes to the socket stream and reports success to the listener
 * without reading any reply. The constructor calls clearCommandBuffer, so a builder exists before
 * any content is added. Both connect and setPrintEventListener must come before sendData, because
 * sendData dereferences _out and _printListener.
 */
package com.zalmetec.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementation of the Printer interface that builds commands with the Star command builder
 * and sends them over TCP.
 */
public class GenericPrinter implements Printer {

    private static final Charset CP858 = Charset.forName("CP858");
    private static final Pattern IPRegex = Pattern.compile("(\\d{1,3}(\\.\\d{1,3}){3})");

    protected ICommandBuilder _builder;
    protected Context context;
    protected String model;
    protected Closeable _socket;
    protected OutputStream _out;
    protected PrintListener _printListener;
    /**
     * Charset for addText. setEncoding replaces it only when the given name resolves.
     */
    private Charset _charset = CP858;

    /**
     * Emulation used each time clearCommandBuffer builds a new builder.
     */
    StarIoExt.Emulation _emulation = StarIoExt.Emulation.EscPos;

    private static final String TAG = "GenericPrinter";

    public GenericPrinter(Context context, String model) throws PrintException
    {
        this.context = context;

        // Only "StarLine" and "StarGraphic" select Star emulations; every other model name, e.g.
        // "TM_T82", uses EscPos.
        switch (model) {

            case "StarLine":
                _emulation = StarIoExt.Emulation.StarLine;
                break;

            case "StarGraphic":
                _emulation = StarIoExt.Emulation.StarGraphic;
                break;

            default:
                _emulation = StarIoExt.Emulation.EscPos;
                break;
        }
        // Creates the first builder here, so add calls work before any explicit
        // clearCommandBuffer.
        clearCommandBuffer();

    }

    @Override
    public void connect(String target, int timeout) throws PrintException {
        try {
            Matcher matcher = IPRegex.matcher(target);
            if (!matcher.find()) {
                throw new PrintException("Could not extract IP from target: " + target);
            }
            String ip = matcher.group();
            int port = 9100;
            Socket s = new Socket();
            // A negative timeout is clamped to 0, which Socket.connect treats as no timeout at
            // all.
            s.connect(new InetSocketAddress(ip, port), Math.max(timeout, 0));
            _socket = s;

            try {
                _out = s.getOutputStream();
            } catch (IOException e) {
                throw new PrintException("Failed to open port to printer", e);
            }
        } catch (IOException e) {
            throw new PrintException("Failed to connect to printer", e);
        }
    }

    @Override
    public void setPrintEventListener(PrintListener receiveListener) {
        // we assume the calls are made synchronously so no real need to play with the thread "right now"
        _printListener = receiveListener;
    }

    @Override
    public void setEncoding(String encoding) throws PrintException {
        try {
            _charset = Charset.forName(encoding);
        } catch (Exception e) {
            // maintain default
            Log.w(TAG, "setEncoding: Failed to parse encoding: " + encoding, e);
        }
    }

    @Override
    public void clearCommandBuffer() {
        // Discards every queued command by replacing the builder with a fresh one for the current
        // emulation.
        _builder = StarIoExt.createCommandBuilder(_emulation);
    }

    @Override
    public void beginDocument() throws PrintException {
        _builder.beginDocument();
    }

    @Override
    public void addText(String data) throws PrintException {
        // Text is encoded with the current charset when it is queued, so setEncoding affects only
        // text added after it.
        _builder.append(data.getBytes(_charset));
    }

    @Override
    public void addTextStyle(int reverse, int ul, int em, int color) throws PrintException {
        // Any positive value turns a style on, and zero or a negative value turns it off. Color is
        // not applied.
        _builder.appendInvert(reverse > 0);
        _builder.appendUnderLine(ul > 0);
        _builder.appendEmphasis(em > 0);
    }

    @Override
    public void addFeedLine(int line) throws PrintException {
        _builder.appendLineFeed(line);
    }

    @Override
    public void addTextSize(int width, int height) throws PrintException {
        _builder.appendMultiple(width, height);
    }

    @Override
    public void addTextAlign(int align) throws PrintException {
        // Any value other than ALIGN_CENTER or ALIGN_RIGHT falls back to left alignment.
        ICommandBuilder.AlignmentPosition alignPosition = ICommandBuilder.AlignmentPosition.Left;
        switch (align) {
            case ALIGN_CENTER:
                alignPosition = ICommandBuilder.AlignmentPosition.Center;
                break;
            case ALIGN_RIGHT:
                alignPosition = ICommandBuilder.AlignmentPosition.Right;
                break;
        }

        _builder.appendAlignment(alignPosition);
    }

    @Override
    public void addTextFont(int font) throws PrintException {
        // FONT_A selects font A; every other value selects B.
        ICommandBuilder.FontStyleType fontStyleType = ICommandBuilder.FontStyleType.B;

        if (font == FONT_A)
        {
            fontStyleType = ICommandBuilder.FontStyleType.A;
        }

        _builder.appendFontStyle(fontStyleType);
    }

    @Override
    public void addBarCode(String data, BarcodeType type) throws PrintException {
    }

    @Override
    public void addImage(String base64Jpeg, Integer maxWidth) throws PrintException {
        String encodedImage = base64Jpeg.split(",")[1];
        byte[] decodedBytes = Base64.decode(encodedImage, Base64.DEFAULT);
        Bitmap b = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

        if (maxWidth != null) {
            _builder.appendBitmap(b, false, maxWidth, true);
        } else {
            _builder.appendBitmap(b, false);
        }
    }

    @Override
    public void addCut(int cutType) throws PrintException {
        // CUT_NO_FEED maps to a plain full cut; any other value cuts with feed.
        _builder.appendCutPaper(cutType == CUT_NO_FEED ? ICommandBuilder.CutPaperAction.FullCut : ICommandBuilder.CutPaperAction.FullCutWithFeed);
    }

    @Override
    public void endDocument() throws PrintException {
        _builder.endDocument();
    }

    @Override
    public void sendData(int timeout) throws PrintException {
        try {
            byte[] bytes = _builder.getCommands();

            _out.write(bytes);
            _out.flush();

            // we have no idea if there's an error. assume success
            _printListener.onPtrReceive(PrintListener.CODE_SUCCESS, null);
        } catch (IOException e) {
            // On a write failure the listener receives CODE_FAILURE with the IO message before the
            // exception is thrown, so callers get both.
            _printListener.onPtrReceive(PrintListener.CODE_FAILURE, e.getMessage());

            throw new PrintException("Failed to write commands to printer", e);
        }
    }

    @Override
    public void disconnect() throws PrintException {
        // Closes the stream and the socket separately, logging but not rethrowing errors, so a
        // failure on one does not skip the other. The fields are not reset to null.
        if (_out != null) {
            try {
                _out.close();
            } catch (IOException e) {
                Log.w(TAG, "disconnect failed: ", e);
            }
        }
        if (_socket != null) {
            try {
                _socket.close();
            } catch (IOException e) {
                Log.w(TAG, "disconnect failed: ", e);
            }
        }
    }

    @Override
    public boolean canPrint() {
        // A Socket must be connected and not closed. Any other Closeable counts as printable just
        // by being non-null.
        if (_socket instanceof Socket) {
            return _socket != null && ((Socket)_socket).isConnected() && !((Socket)_socket).isClosed();
        } else {
            return _socket != null;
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
