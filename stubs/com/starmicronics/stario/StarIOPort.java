/*
 * Stand-in for Star Micronics' StarIO SDK, which no registry serves: a "TCP:<ip>" port is a
 * connection to port 9100 of that address. The Epson ePOS2 stand-in connects through it too.
 */
package com.starmicronics.stario;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class StarIOPort {
    private static final String TCP = "TCP:";
    private static final int PORT = 9100;
    private static final int STATUS_WAIT_MILLIS = 50;

    private final Socket socket;

    private StarIOPort(Socket socket) {
        this.socket = socket;
    }

    public static StarIOPort getPort(String portName, String portSettings, int timeoutMillis, Context context)
            throws StarIOPortException {
        // Only TCP: names are accepted, always on port 9100, and portSettings is ignored; StarIO
        // also opens Bluetooth and USB ports.
        if (portName == null || !portName.startsWith(TCP)) {
            throw new StarIOPortException("Unsupported port: " + portName);
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(portName.substring(TCP.length()), PORT), timeoutMillis);
            return new StarIOPort(socket);
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw new StarIOPortException("Failed to open " + portName + ": " + e.getMessage());
        }
    }

    public static void releasePort(StarIOPort port) throws StarIOPortException {
        if (port == null) {
            return;
        }
        try {
            port.socket.close();
        } catch (IOException e) {
            throw new StarIOPortException("Failed to close port: " + e.getMessage());
        }
    }

    /**
     * Both checked-block calls here report only whether the peer closed; StarIO's also report
     * paper and cover state.
     */
    public StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
        return readStatus();
    }

    public StarPrinterStatus endCheckedBlock() throws StarIOPortException {
        return readStatus();
    }

    public void writePort(byte[] data, int offset, int length) throws StarIOPortException {
        try {
            socket.getOutputStream().write(data, offset, length);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            throw new StarIOPortException("Failed to write to port: " + e.getMessage());
        }
    }

    /** Offline once the printer has closed the connection: a read then ends the stream at once. */
    private StarPrinterStatus readStatus() {
        try {
            socket.setSoTimeout(STATUS_WAIT_MILLIS);
            return new StarPrinterStatus(socket.getInputStream().read() < 0);
        } catch (SocketTimeoutException e) {
            return new StarPrinterStatus(false);
        } catch (IOException e) {
            return new StarPrinterStatus(true);
        }
    }
}
