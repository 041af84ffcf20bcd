/*
 * Robolectric tests of the started app. config.xml must yield both plugins. The screen-on plugin
 * must have appended its token to the user agent and set the keep-screen-on window flag.
 * PrintPlugin must keep the address, model and line width it is given and return them from
 * getSettings.
 */
package com.zalmetec.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;
import android.webkit.WebView;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startsAndRegistersBothPluginsFromConfigXml() {
		CordovaApp app = new CordovaApp();

		assertTrue(app.plugin("PrintPlugin") instanceof PrintPlugin);
		assertTrue(app.plugin("KeepScreenOnPlugin") instanceof KeepScreenOnPlugin);
	}

	@Test
	public void keepScreenOnPluginSetsUserAgentAndKeepsScreenOn() {
		CordovaApp app = new CordovaApp();

		WebView view = (WebView) app.webView().getView();
		// endsWith leaves whatever default agent string the WebView had in front of the appended
		// token.
		assertTrue(view.getSettings().getUserAgentString().endsWith(" ZalmetecPrinter/1.3.9"));
		int flags = app.activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void settingsAreSavedAndReadBack() throws Exception {
		CordovaApp app = new CordovaApp();

		// toString is compared whole, so the key order counts too; before any save, all three
		// values are empty strings.
		JSONObject empty = new JSONObject(app.exec("getSettings").next(PluginResult.Status.OK));
		assertEquals("{\"address\":\"\",\"model\":\"\",\"lineWidth\":\"\"}", empty.toString());

		app.exec("init", "127.0.0.1", "StarLine").next(PluginResult.Status.OK);
		app.exec("saveLineWidth", "42").next(PluginResult.Status.OK);
		JSONObject settings = new JSONObject(app.exec("getSettings").next(PluginResult.Status.OK));
		assertEquals("127.0.0.1", settings.getString("address"));
		assertEquals("StarLine", settings.getString("model"));
		assertEquals("42", settings.getString("lineWidth"));

		// execute returns false for an action it doesn't know, and exec records that in handled.
		assertFalse(app.exec("unknownAction").handled);
	}
}
