/*
 * Cordova plugin that, during initialization, appends a tag with the app's version name to the
 * WebView user agent. It then sets the window flag that keeps the screen on.
 */
package com.zalmetec.plugin;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class KeepScreenOnPlugin extends CordovaPlugin {
    private static final String TAG = "KeepScreenOnPlugin";

    @Override
    public void initialize(final CordovaInterface cordova, final CordovaWebView webView) {
        super.initialize(cordova, webView);

        // Any failure here, such as a missing package entry or an engine view that is not a
        // WebView, is ignored so that the screen flag is still set.
        try {
            Activity activity = cordova.getActivity();
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            String version = pInfo.versionName;

            WebView view = (WebView) webView.getEngine().getView();
            WebSettings settings = view.getSettings();
            String newUserAgent = settings.getUserAgentString() + " ZalmetecPrinter/" + version;
            settings.setUserAgentString(newUserAgent);
        } catch (Exception e) { }

        // Posted to the UI thread, where window flag changes must be made.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cordova.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }
}
