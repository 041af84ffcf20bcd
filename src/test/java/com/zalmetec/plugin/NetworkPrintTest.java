/*
 * Runs network print jobs against a NetworkPrinter on loopback port 9100. The tests cover the
 * generic and Star command paths, one-at-a-time queueing and failures that leave the queue
 * working. They also drive ReceiptPrinter directly with a PrintListener. RECEIPT and assertReceipt
 * are shared with the other printer tests, so that every model must print the same lines from the
 * same order.
 */
package com.zalmetec.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkPrintTest {
	/**
	 * An order as the print action receives it, wrapped in data; assertReceipt lists the text it
	 * must turn into.
	 */
	static final String RECEIPT = "{\"data\": {\"venue\": {\"name\": \"Cafe Uno\"}, \"order\": {\"id\": 42,"
			+ " \"user\": {\"firstName\": \"Ada\", \"lastName\": \"Lovelace\"}, \"verificationCode\": \"XK7\","
			+ " \"items\": [{\"qty\": 2, \"name\": \"cola\", \"modifiers\": [{\"name\": \"no ice\"}]}],"
			+ " \"notes\": \"Ring the bell\", \"pickupTime\": \"12:30\"}}}";
	static final String IMAGE = "data:image/png;base64,"
			+ "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAADElEQVR42mNgGB4AAADIAAGTvaWOAAAAAElFTkSuQmCC";
	/**
	 * GS V cuts paper and GS v 0 prints a raster image in ESC/POS; tests search the sent bytes for
	 * them.
	 */
	static final String CUT = "\u001dV";
	static final String RASTER_IMAGE = "\u001dv0";

	private CordovaApp app;
	private NetworkPrinter printer;

	@Before
	public void start() throws Exception {
		app = new CordovaApp();
		printer = new NetworkPrinter();
	}

	@After
	public void stop() throws Exception {
		printer.close();
	}

	static void assertReceipt(String printed) {
		// Item names must be upper-cased and tab-indented, and modifiers indented further with a
		// plus. For example, qty 2 and name cola give "\t2 x COLA\n".
		for (String line : new String[] {"Cafe Uno", "#42", "Ada Lovelace", "XK7", "\t2 x COLA\n",
				"\t    + NO ICE\n", "\tRing the bell\n", "\t12:30\n"}) {
			assertTrue(line + " missing from " + printed, printed.contains(line));
		}
	}

	@Test
	public void printsReceiptOnGenericPrinter() throws Exception {
		app.exec("init", "127.0.0.1", "TM-Generic").next(PluginResult.Status.OK);

		CordovaApp.Callback print = app.print(RECEIPT);

		print.next(PluginResult.Status.OK);
		String printed = printer.next();
		assertReceipt(printed);
		assertTrue(printed.contains(CUT));

		// With pickupTime renamed to created, the same time must still print, so created is used
		// when pickupTime is absent.
		app.print(RECEIPT.replace("pickupTime", "created")).next(PluginResult.Status.OK);
		assertTrue(printer.next().contains("\t12:30\n"));
	}

	@Test
	public void printsCommandListOnStarPrinter() throws Exception {
		app.exec("init", "127.0.0.1", "StarLine").next(PluginResult.Status.OK);

		CordovaApp.Callback print = app.print("[[\"setAlignCenter\"], [\"setFontBold\"], [\"setTextToPrint\", \"Table 7\"],"
				+ " [\"setLineFeed\", \"2\"], [\"setImage\", \"" + IMAGE + "\"], [\"setCut\"]]");

		print.next(PluginResult.Status.OK);
		String printed = printer.next();
		assertTrue(printed.contains("Table 7\n"));
		assertTrue(printed.contains(RASTER_IMAGE));
		// The image must precede the cut, as the command list ordered them.
		assertTrue(printed.indexOf(RASTER_IMAGE) < printed.indexOf(CUT));
	}

	@Test
	public void queueRunsJobsOneAfterAnotherAndAnswersEach() throws Exception {
		// An empty model must still print to the address.
		app.exec("init", "127.0.0.1", "").next(PluginResult.Status.OK);

		// Both jobs are queued before either is answered; the results and the printer's
		// connections must follow the same order.
		CordovaApp.Callback first = app.print("[[\"setTextToPrint\", \"first job\"]]");
		CordovaApp.Callback second = app.print("[[\"setTextToPrint\", \"second job\"]]");

		first.next(PluginResult.Status.OK);
		second.next(PluginResult.Status.OK);
		assertTrue(printer.next().contains("first job"));
		assertTrue(printer.next().contains("second job"));
	}

	@Test
	public void failuresAreAnsweredAndTheQueueGoesOn() throws Exception {
		// With no init since the app started, no address is set, and the job fails with this
		// message.
		assertEquals("Printing Failed: Printer address not set",
				app.print(RECEIPT).next(PluginResult.Status.ERROR));

		// With the listener closed, connecting fails, so the job must answer ERROR.
		printer.close();
		app.exec("init", "127.0.0.1", "").next(PluginResult.Status.OK);
		assertTrue(app.print(RECEIPT).next(PluginResult.Status.ERROR).startsWith("Printing Failed: "));

		// A new listener on the same port lets the next job through, showing that the earlier
		// failure didn't stop the queue.
		printer = new NetworkPrinter();
		app.print(RECEIPT).next(PluginResult.Status.OK);
		assertReceipt(printer.next());
	}

	@Test
	public void receiptPrinterPrintsJsonText() throws Exception {
		// Capacity 2 holds one code from each of the two prints.
		BlockingQueue<Integer> codes = new ArrayBlockingQueue<>(2);
		PrintListener listener = (code, message) -> codes.add(code);

		new ReceiptPrinter("127.0.0.1", new GenericPrinter(app.activity, "")).print(RECEIPT, listener);
		assertEquals(PrintListener.CODE_SUCCESS, (int) codes.poll(20, TimeUnit.SECONDS));
		assertReceipt(printer.next());

		new ReceiptPrinter("127.0.0.1", new GenericPrinter(app.activity, "")).print("not json", listener);
		// Text that isn't JSON must report code 255.
		assertEquals(255, (int) codes.poll(20, TimeUnit.SECONDS));
	}
}
