/*
 * Prints through the NeptuneLite model on the built-in printer held by NeptuneLiteUser's single
 * instance, so the test reads back what start() printed. A nonzero status from setStatus must fail
 * a job with a message and leave the queue working.
 */
package com.zalmetec.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pax.dal.BuiltInPrinter;
import com.pax.neptunelite.api.NeptuneLiteUser;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NeptuneLitePrintTest {
	private CordovaApp app;
	private BuiltInPrinter printer;

	@Before
	public void start() throws Exception {
		app = new CordovaApp();
		// This is the same printer the plugin gets, and it outlives each test, so its status is
		// reset here.
		printer = (BuiltInPrinter) NeptuneLiteUser.getInstance().getDal(app.activity).getPrinter();
		printer.setStatus(0);
		// No address is needed for this model, so an empty one is passed.
		app.exec("init", "", "NeptuneLite").next(PluginResult.Status.OK);
	}

	@Test
	public void printsEveryLineOfTheReceipt() throws Exception {
		app.print(NetworkPrintTest.RECEIPT).next(PluginResult.Status.OK);

		NetworkPrintTest.assertReceipt(printer.printed());
		// The receipt must end with two line feeds and then the marker that cutPaper appends.
		assertTrue(printer.printed().endsWith("\n\n[cut]\n"));
	}

	@Test
	public void printerStatusFailsThePrintAndTheQueueGoesOn() throws Exception {
		// Status 2 must be reported as out of paper.
		printer.setStatus(2);
		assertEquals("Printing Failed: Out of paper", app.print(NetworkPrintTest.RECEIPT).next(PluginResult.Status.ERROR));

		printer.setStatus(0);
		app.print(NetworkPrintTest.RECEIPT).next(PluginResult.Status.OK);
		NetworkPrintTest.assertReceipt(printer.printed());
	}
}
