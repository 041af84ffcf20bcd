/*
 * MainActivity is built under Robolectric, and plugins are reached through the CordovaWebView,
 * found as the first child of the content view. exec calls the plugin's execute directly instead
 * of going through the JavaScript bridge. Each Callback queues every PluginResult it is sent, and
 * tests read them with next, which idles the main looper while it waits.
 */
package com.zalmetec.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.zalmetec.orders.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The app as Robolectric launches it, with its plugins called as Cordova's bridge calls them.
 */
class CordovaApp {
	private static final long WAIT_MILLIS = 20000;

	/**
	 * setup runs create, start and resume, so the web view and plugins exist once the field is
	 * set; each CordovaApp has a fresh activity.
	 */
	final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	CordovaWebView webView() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// This holds only while the engine's view is the content view's first child; otherwise the
		// cast throws ClassCastException.
		return ((CordovaWebViewEngine.EngineView) content.getChildAt(0)).getCordovaWebView();
	}

	CordovaPlugin plugin(String name) {
		return webView().getPluginManager().getPlugin(name);
	}

	/** Runs action on PrintPlugin; its results arrive in the returned callback. */
	Callback exec(String action, Object... args) throws JSONException {
		Callback callback = new Callback();
		callback.handled = plugin("PrintPlugin").execute(action, new JSONArray(args), callback);
		return callback;
	}

	Callback print(String json) throws JSONException {
		// Wrapping the text in brackets lets any JSON value be parsed, so "{...}" becomes [{...}]
		// and get(0) yields the JSONObject itself.
		return exec("print", new JSONArray("[" + json + "]").get(0));
	}

	class Callback extends CallbackContext {
		final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
		boolean handled;

		Callback() {
			// The nanoTime suffix gives each pending callback its own id.
			super("PrintPlugin" + System.nanoTime(), webView());
		}

		@Override
		public void sendPluginResult(PluginResult pluginResult) {
			results.add(pluginResult);
		}

		/** The next result, idling the main thread meanwhile, as a bound service answers there. */
		PluginResult next() throws InterruptedException {
			long end = System.currentTimeMillis() + WAIT_MILLIS;
			while (System.currentTimeMillis() < end) {
				// Tasks posted to the main looper, such as a service connection, run only when
				// idled, because the test holds the main thread.
				shadowOf(Looper.getMainLooper()).idle();
				PluginResult result = results.poll(10, TimeUnit.MILLISECONDS);
				if (result != null) {
					return result;
				}
			}
			throw new AssertionError("no result within " + WAIT_MILLIS + " ms");
		}

		/** The message of the next result, which must have the given status. */
		String next(PluginResult.Status status) throws InterruptedException {
			PluginResult result = next();
			// A PluginResult keeps its status as the enum's ordinal.
			if (result.getStatus() != status.ordinal()) {
				throw new AssertionError("expected " + status + " but got " + result.getMessage());
			}
			// String results come back without JSON quotes; other kinds, such as objects, fall
			// back to getMessage.
			return result.getStrMessage() != null ? result.getStrMessage() : result.getMessage();
		}
	}
}
