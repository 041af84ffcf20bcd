/*
 * Drives a printer through the StarIO port library, reusing the command builder, context and
 * listener inherited from GenericPrinter. connect opens the port and records the status from
 * beginCheckedBlock, which canPrint reads. sendData writes the built commands, reads the status
 * again with endCheckedBlock and reports success or failure to the listener; disconnect releases
 * the port.
 */
package com.zalmetec.plugin;

import android.content.Context;
import android.util.Log;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.nio.charset.Charset;

public class StarPrinter extends GenericPrinter {
	private static final String TAG = "StarPrinter";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private StarIOPort _port;
	private StarPrinterStatus _status;

	public StarPrinter(Context context, String modelName) throws PrintException {
		super(context, modelName);

	}

	@Override
	public void connect(String address, int timeout) throws PrintException {
		try {
			// A timeout of zero or less, including PARAM_DEFAULT (-2), becomes 10000 ms; the
			// second argument is an empty port-settings string.
			if (timeout <= 0) timeout = 10000;
			_port = StarIOPort.getPort(address, "", timeout, this.context);
			_status = _port.beginCheckedBlock();
		} catch (StarIOPortException e) {
			throw new PrintException("Failed to connect to printer", e);
		}
	}

	@Override
	public void sendData(int timeout) throws PrintException {
		try {
			// Write command and check the status of printer
			byte[] commands = _builder.getCommands();
			_port.writePort(commands, 0, commands.length);
			// The status after the write decides success, so an offline printer is reported as a
			// failure even though the bytes were written.
			_status = _port.endCheckedBlock();

			if (!_status.offline) {

				// complete
				_printListener.onPtrReceive(PrintListener.CODE_SUCCESS, null);
			} else {
				_printListener.onPtrReceive(PrintListener.CODE_FAILURE, "Check printer");

			}
		} catch (StarIOPortException e) {
			// The listener hears the failure before the exception is thrown to the caller.
			_printListener.onPtrReceive(PrintListener.CODE_FAILURE, e.getMessage());
			throw new PrintException("Failed to write commands to printer", e);
		}
	}

	@Override
	public void disconnect() throws PrintException {
		try {
			// A failed release is logged rather than thrown, so disconnect does not throw for this
			// printer.
			StarIOPort.releasePort(_port);
		} catch (StarIOPortException e) {
			logError("Failed to release port: ", e);
		}
	}

	@Override
	public boolean canPrint() {
		// Reads the status stored by connect, so connect must have been called first.
		return !_status.offline;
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
