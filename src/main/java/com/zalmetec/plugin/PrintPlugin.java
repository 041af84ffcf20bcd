/*
 * Handles the plugin's JavaScript actions: it keeps printer address, model and line width in
 * private shared preferences, runs printer discovery once the needed runtime permissions are
 * granted, and queues print jobs. A print job picks a Printer implementation from the saved model
 * string, wraps it in a ReceiptPrinter and hands it either a command array or an order object.
 * Jobs run one at a time on the Cordova thread pool; the print listener and the PrintException
 * handler both call scheduleNext to start the following job.
 */
package com.zalmetec.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.epson.epos2.discovery.DeviceInfo;
import com.epson.epos2.discovery.Discovery;
import com.epson.epos2.discovery.DiscoveryListener;
import com.epson.epos2.discovery.FilterOption;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintPlugin extends CordovaPlugin {
	private static final String TAG = "PrintPlugin";
	/**
	 * Request code that ties the result in onRequestPermissionResult back to a discover call that
	 * had to ask for permissions.
	 */
	private static final int REQ_DISCOVER = 9876;
	
	/**
	 * Pending print jobs, guarded by this object's monitor, which both the synchronized block in
	 * execute and the synchronized scheduleNext hold; active is the running job, or null when none
	 * runs, so a new job starts at once only when the queue is idle.
	 */
	private final Queue<Runnable> tasks = new ArrayDeque<>();
	/**
	 * Callback of the discover call that is waiting for the permission dialog;
	 * onRequestPermissionResult answers it.
	 */
	private CallbackContext permissionsCallback;
	private Runnable active;

	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

		// All settings live in the private PRINT_PLUGIN preferences and are stored as strings,
		// line width included.
		SharedPreferences sp = cordova.getActivity().getSharedPreferences("PRINT_PLUGIN", Activity.MODE_PRIVATE);

		if (action.equals("init")) {
			String address = args.optString(0);
			String model = args.optString(1);

			SharedPreferences.Editor editor = sp.edit();
			editor.putString("printIP", address);
			editor.putString("printModel", model);
			// commit writes synchronously, so a getSettings or print call made right after init
			// already sees the new values.
			editor.commit();

			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
		} else if (action.equals("saveLineWidth")) {
			String lineWidth = args.optString(0);

			SharedPreferences.Editor editor = sp.edit();
			editor.putString("lineWidth", lineWidth);
			editor.commit();

			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
		} else if (action.equals("getSettings")) {
			// Unset keys come back as empty strings here, whereas print reads them with a null
			// default to detect a missing address.
			String address = sp.getString("printIP", "");
			String model = sp.getString("printModel", "");
			String lineWidth = sp.getString("lineWidth", "");

			JSONObject json = new JSONObject();
			json.put("address", address);
			json.put("model", model);
			json.put("lineWidth", lineWidth);
			callbackContext.success(json);
		} else if (action.equals("discover")) {
			// Only permissions not yet granted are returned; an empty list means discovery can
			// start without asking.
			ArrayList<String> permissions = checkPermissions();
			if (permissions.size() > 0) {
				// The callback is kept so the permission result can later start discovery or
				// report the denial.
				permissionsCallback = callbackContext;
				cordova.requestPermissions(this, REQ_DISCOVER, permissions.toArray(new String[permissions.size()]));
			} else {
				discover(callbackContext);
			}
		} else if (action.equals("stopDiscover")) {
			stopDiscover();
			callbackContext.success();
		} else if (action.equals("print")) {

			final String printIP = sp.getString("printIP", null);
			final String printModel = sp.getString("printModel", null);
			if (printIP == null) {
				callbackContext.error("Printing Failed: Printer address not set");
				return true;
			}

			// Queuing the job and checking active happen under the same lock as scheduleNext, so a
			// job finishing on another thread cannot leave a newly queued job unstarted.
			synchronized (this) {
				tasks.add(new Runnable() {
					@Override
					public void run() {
						try {
							Printer printer;
							// StarLine and StarGraphic map to StarPrinter, any model starting with
							// Epson to EpsonPrinter, SunmiV2 and NeptuneLite to their own classes,
							// and every other value to GenericPrinter.
							if ("StarLine".equals(printModel) || "StarGraphic".equals(printModel)) {
								printer = new StarPrinter(cordova.getActivity(), printModel);
							} else if (printModel.startsWith("Epson")) {
								printer = new EpsonPrinter(cordova.getActivity(), cordova.getThreadPool(), printModel);
							} else if (printModel.equals("SunmiV2")) {
								printer = new SunmiV2Printer(cordova.getActivity(), printModel);
							} else if ("NeptuneLite".equals(printModel)) {
								printer = new NeptuneLitePrinter(cordova.getActivity());
							} else {
								printer = new GenericPrinter(cordova.getActivity(), printModel);
							}

							// ReceiptPrinter prefixes a bare IP address with TCP: before
							// connecting.
							ReceiptPrinter receiptPrinter = new ReceiptPrinter(printIP, printer);

							PrintListener listener = new PrintListener() {
								@Override
								public void onPtrReceive(int code, String msg) {
									// The result goes back to the JavaScript caller, and finally
									// starts the next queued job even if sending the result
									// throws.
									try {
										Log.i(TAG, "Return code: " + code + " - " + msg);
										if (code == PrintListener.CODE_SUCCESS) {
											callbackContext.success();
										} else {
											callbackContext.error("Printing Failed: " + msg);
										}
									} finally {
										scheduleNext();
									}
								}
							};

								// args[0] is either an array of command arrays or an order object;
								// optJSONArray returns null for an object, which selects the
								// object overload.
								JSONArray commands = args.optJSONArray(0);
								if (commands != null) {
									receiptPrinter.print(commands, listener);
								} else {
									receiptPrinter.print(args.optJSONObject(0), listener);
								}
						} catch (PrintException e) {
							// Printer constructors can throw PrintException; the job still ends
							// with an error result and releases the queue for the next job.
							try {
								Log.e(TAG, "Failed to init native printer", e);
								callbackContext.error("Printing Failed");
							} finally {
								scheduleNext();
							}
						}
					}
				});
				if (active == null) {
					scheduleNext();
				}
			}
		} else {
			return false;
		}



		return true;
	}

	/**
	 * Takes the next job, or sets active to null when the queue is empty so that the next print
	 * call starts its job directly.
	 */
	private synchronized void scheduleNext() {
		active = tasks.poll();
		if (active != null) {
			cordova.getThreadPool().execute(active);
		}
	}

	/**
	 * Errors from stopping are swallowed, so this can be called when no discovery is running.
	 */
	private void stopDiscover() {
		try {
			Discovery.stop();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Stops any running discovery before starting a new one. Each found device is sent as its own
	 * OK result with keepCallback set, so one JavaScript callback receives every device as JSON
	 * with name, target and deviceType; if starting fails, the callback gets an error instead.
	 */
	private void discover(final CallbackContext callbackContext) {
		try {
			stopDiscover();

			FilterOption filterOption = new FilterOption();
			// Only look for printers
			filterOption.setDeviceType(1);

			Discovery.start(cordova.getActivity(), filterOption, new DiscoveryListener() {
				@Override
				public void onDiscovery(DeviceInfo deviceInfo) {
					try {
						JSONObject json = new JSONObject();
						json.put("name", deviceInfo.getDeviceName());
						json.put("target", deviceInfo.getTarget());
						json.put("deviceType", deviceInfo.getDeviceType());
						PluginResult result = new PluginResult(PluginResult.Status.OK, json);
						result.setKeepCallback(true);
						callbackContext.sendPluginResult(result);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "Failed to discover printers", e);
			callbackContext.error("Discover Failed");
		}
	}

    /**
     * Picks the permissions discovery needs by API level: BLUETOOTH_SCAN and BLUETOOTH_CONNECT
     * from Android 12 (S), fine location on Android 10 and 11 (Q to R), coarse location below
     * that.
     */
    public ArrayList<String> checkPermissions() {
		// Selecting required permissions by OS
		ArrayList<String> requiredPermissionSet = new ArrayList<>();
		if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
			requiredPermissionSet.add(Manifest.permission.BLUETOOTH_SCAN);
			requiredPermissionSet.add(Manifest.permission.BLUETOOTH_CONNECT);
		} else if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
			requiredPermissionSet.add(Manifest.permission.ACCESS_FINE_LOCATION);
		} else {
			requiredPermissionSet.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}

		// Return a list of permissions that are not granted among required permissions
		ArrayList<String> unauthorizedPermissions = new ArrayList<>();
		for (String requiredPermission : requiredPermissionSet) {
			if(!cordova.hasPermission(requiredPermission)) {
				unauthorizedPermissions.add(requiredPermission);
			}
		}
		return unauthorizedPermissions;
	}

	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException
	{
		// Results are ignored when no discover call is waiting.
		if(permissionsCallback == null) { return; }
		switch(requestCode)
		{
			case REQ_DISCOVER:
				// A single denied permission fails the request; only when all are granted does
				// discovery start with the saved callback.
				for (int r : grantResults) { if (r == PackageManager.PERMISSION_DENIED) {
					permissionsCallback.error("PERMISSION_DENIED_ERROR");
					return;
				} }
				discover(permissionsCallback);
				break;
		}
	}
}
