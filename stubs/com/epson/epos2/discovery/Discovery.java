/*
 * Stand-in for Epson's ePOS2 SDK, which no registry serves: a discovery looks for a printer on
 * port 9100 of this machine's loopback address, on a background thread, and reports it until stop.
 */
package com.epson.epos2.discovery;

import android.content.Context;

import com.epson.epos2.Epos2Exception;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Discovery {
    private static final int PORT = 9100;
    private static final int TIMEOUT_MILLIS = 1000;
    private static final int TYPE_PRINTER = 1;

    private static Thread running;

    public static synchronized void start(Context context, FilterOption filterOption, DiscoveryListener listener)
            throws Epos2Exception {
        if (running != null) {
            throw new Epos2Exception(Epos2Exception.ERR_PROCESSING);
        }
        // Only loopback port 9100 is probed, once, so at most one printer is reported; ePOS2
        // discovery searches the network for devices.
        running = new Thread(() -> {
            InetAddress address = InetAddress.getLoopbackAddress();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, PORT), TIMEOUT_MILLIS);
            } catch (IOException e) {
                return;
            }
            synchronized (Discovery.class) {
                if (running == Thread.currentThread() && filterOption.deviceType <= TYPE_PRINTER) {
                    listener.onDiscovery(new DeviceInfo(TYPE_PRINTER, "Printer at " + address.getHostAddress(),
                            "TCP:" + address.getHostAddress()));
                }
            }
        });
        running.start();
    }

    public static synchronized void stop() throws Epos2Exception {
        if (running == null) {
            throw new Epos2Exception(Epos2Exception.ERR_PROCESSING);
        }
        running = null;
    }
}
