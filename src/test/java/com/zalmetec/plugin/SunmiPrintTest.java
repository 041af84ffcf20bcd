/*
 * Prints through the SunmiV2 model to a printer service that Robolectric hands out when the woyou
 * component is bound. Each test clears SunmiV2Printer._printer and builds a new app, so the first
 * print must bind the service. The tests check that such a print waits for the connection, that QR
 * codes and images reach the service, and that a refused bind fails one job without stopping the
 * next.
 */
package com.zalmetec.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.sunmi.peripheral.printer.BuiltInPrinterService;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SunmiPrintTest {
	/**
	 * Declaring this action unbindable makes binding to the service fail.
	 */
	private static final String SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService";

	private final BuiltInPrinterService service = new BuiltInPrinterService();
	private CordovaApp app;

	@Before
	public void start() throws Exception {
		// The service binding is kept across prints; each test starts unbound, as after a fresh start.
		SunmiV2Printer._printer = null;
		app = new CordovaApp();
		// Robolectric passes service as the binder for a bind to this component.
		shadowOf(app.activity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.WoyouService"), service);
		app.exec("init", "", "SunmiV2").next(PluginResult.Status.OK);
	}

	@Test
	public void firstPrintAfterStartReachesTheService() throws Exception {
		CordovaApp.Callback print = app.print(NetworkPrintTest.RECEIPT);

		// The service connects on the main thread, held here while the job goes on without it.
		assertNull(print.results.poll(500, TimeUnit.MILLISECONDS));
		print.next(PluginResult.Status.OK);

		NetworkPrintTest.assertReceipt(service.printed());
	}

	@Test
	public void printsQrCodeAndImage() throws Exception {
		app.print("[[\"setBarCode\", \"ORDER42\", \"QR\"], [\"setImage\", \"" + NetworkPrintTest.IMAGE + "\"]]")
				.next(PluginResult.Status.OK);

		assertTrue(service.printed().contains("[QR ORDER42]"));
		assertTrue(service.printed().contains("[image "));
	}

	@Test
	public void refusedBindFailsAndTheQueueGoesOn() throws Exception {
		shadowOf(app.activity.getApplication()).declareActionUnbindable(SERVICE_ACTION);
		// The failed bind must become a plain Printing Failed error.
		assertEquals("Printing Failed", app.print(NetworkPrintTest.RECEIPT).next(PluginResult.Status.ERROR));

		// Clearing the unbindable actions lets the next bind succeed.
		shadowOf(ShadowInstrumentation.getInstrumentation()).getUnbindableActions().clear();
		app.print(NetworkPrintTest.RECEIPT).next(PluginResult.Status.OK);
		NetworkPrintTest.assertReceipt(service.printed());
	}
}
