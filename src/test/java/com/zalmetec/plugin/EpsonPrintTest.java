package com.zalmetec.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class EpsonPrintTest {
	/**
	 * The discovery request is expected to hold exactly these two permissions, in this order.
	 */
	private static final String[] BLUETOOTH = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

	private CordovaApp app;
	private NetworkPrinter printer;

	@Before
	public void start() throws Exception {
		app = new CordovaApp();
		printer = new NetworkPrinter();
	}

	@After
	public void stop() throws Exception {
		// Its result is not read, so teardown doesn't wait on it.
		app.exec("stopDiscover");
		printer.close();
	}

	@Test
	public void printsReceipt() throws Exception {
		// Epson_6 must be accepted; Epson_99 and Epson_x in the rejection test must not be.
		app.exec("init", "127.0.0.1", "Epson_6").next(PluginResult.Status.OK);

		app.print(NetworkPrintTest.RECEIPT).next(PluginResult.Status.OK);
		NetworkPrintTest.assertReceipt(printer.next());
	}

	@Test
	public void printsBarcodeAndQrCode() throws Exception {
		app.exec("init", "127.0.0.1", "Epson_6").next(PluginResult.Status.OK);

		app.print("[[\"setBarCode\", \"ORDER42\", \"CODE39\"], [\"setBarCode\", \"https://example.test/42\", \"QR\"]]")
				.next(PluginResult.Status.OK);
		String printed = printer.next();
		// GS k and GS ( k are the ESC/POS barcode and QR commands, so finding them alongside the
		// data shows that both were sent as codes, not as text.
		assertTrue(printed.contains("\u001dk"));
		assertTrue(printed.contains("ORDER42"));
		assertTrue(printed.contains("\u001d(k"));
		assertTrue(printed.contains("https://example.test/42"));
	}

	@Test
	public void rejectedSeriesFailsAndTheQueueGoesOn() throws Exception {
		// A failure on a background thread would only reach the default handler, so such failures
		// are collected here and asserted empty after the old handler is restored. The list is
		// copy-on-write because other threads add to it.
		List<Throwable> uncaught = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		try {
			for (String model : new String[] {"Epson_99", "Epson_x"}) {
				app.exec("init", "127.0.0.1", model).next(PluginResult.Status.OK);
				// Each bad model must answer ERROR with this plain message rather than crash a
				// thread.
				assertEquals("Printing Failed", app.print(NetworkPrintTest.RECEIPT).next(PluginResult.Status.ERROR));
			}

			// A later valid job must still print, showing that failed jobs leave the queue
			// running.
			app.exec("init", "127.0.0.1", "Epson_6").next(PluginResult.Status.OK);
			app.print(NetworkPrintTest.RECEIPT).next(PluginResult.Status.OK);
			NetworkPrintTest.assertReceipt(printer.next());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals(Collections.emptyList(), uncaught);
	}

	@Test
	public void discoverStreamsPrintersWhenPermitted() throws Exception {
		// With both permissions granted beforehand, a result must arrive without
		// onRequestPermissionsResult being called.
		shadowOf(app.activity.getApplication()).grantPermissions(BLUETOOTH);

		CordovaApp.Callback discover = app.exec("discover");

		PluginResult found = discover.next();
		// keepCallback marks one result of a stream; discovery keeps the callback until
		// stopDiscover.
		assertTrue(found.getKeepCallback());
		JSONObject device = new JSONObject(found.getMessage());
		// The NetworkPrinter on loopback 9100 is what Discovery finds, reported with device type
		// 1.
		assertEquals("TCP:127.0.0.1", device.getString("target"));
		assertEquals(1, device.getInt("deviceType"));
		assertTrue(device.has("name"));
		app.exec("stopDiscover").next(PluginResult.Status.OK);
	}

	@Test
	public void discoverAsksForBluetoothAndFollowsTheAnswer() throws Exception {
		CordovaApp.Callback denied = app.exec("discover");
		ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
		assertArrayEquals(BLUETOOTH, request.requestedPermissions);
		// The results follow BLUETOOTH's order; one denial must fail the discovery with
		// PERMISSION_DENIED_ERROR.
		app.activity.onRequestPermissionsResult(request.requestCode, BLUETOOTH,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
		assertEquals("PERMISSION_DENIED_ERROR", denied.next(PluginResult.Status.ERROR));

		// Each discover call asks again, so the newest request is the one answered.
		CordovaApp.Callback granted = app.exec("discover");
		request = shadowOf(app.activity).getLastRequestedPermission();
		app.activity.onRequestPermissionsResult(request.requestCode, BLUETOOTH,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		assertEquals("TCP:127.0.0.1", new JSONObject(granted.next(PluginResult.Status.OK)).getString("target"));
	}
}
