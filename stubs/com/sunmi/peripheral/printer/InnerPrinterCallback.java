/*
 * Stand-in for Sunmi's printer library, which no registry serves: the connection to the printer
 * service, whose binder is the service itself.
 */
package com.sunmi.peripheral.printer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class InnerPrinterCallback implements ServiceConnection {
    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // A binder from another process would fail this cast.
        onConnected((SunmiPrinterService) service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        onDisconnected();
    }
}
