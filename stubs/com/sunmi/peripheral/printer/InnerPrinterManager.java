/*
 * Stand-in for Sunmi's printer library, which no registry serves: binds the device's printer
 * service.
 */
package com.sunmi.peripheral.printer;

import android.content.Context;
import android.content.Intent;

public class InnerPrinterManager {
    private static final String SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5";
    private static final String SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService";
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    public boolean bindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        if (context == null || callback == null) {
            throw new InnerPrinterException("No context or callback to bind the printer service");
        }
        Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
        return context.getApplicationContext().bindService(intent, callback, Context.BIND_AUTO_CREATE);
    }

    public boolean hasPrinter(SunmiPrinterService service) throws InnerPrinterException {
        if (service == null) {
            throw new InnerPrinterException("Printer service not connected");
        }
        // This is always true once a service is given, whether or not the device has a printer,
        // unlike Sunmi's library.
        return true;
    }
}
