/*
 * Gives the Cordova web layer a barcode-scan action. execute stores the callback and, for zdyewm,
 * starts CaptureActivity for a result while keeping the callback open. When that activity returns,
 * onActivityResult completes the stored callback with the scanned text or an error. Each execute
 * call replaces the stored callback, so a result answers whichever callback arrived last.
 */
package com.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zxing.android.CaptureActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

public class PluginUtil extends CordovaPlugin {
    private static final String ACTION_ZDYEWM = "zdyewm";
    /**
     * onActivityResult uses this code to pick out the return of this plugin's scan from other
     * activity results.
     */
    private static final int REQUEST_CODE = 17;
    private CallbackContext callbackContexts;
    private Context mcontext;
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The application context is used only as the source component of the scan intent, so
        // initialize must run before scan.
        this.mcontext = this.cordova.getActivity().getApplicationContext();
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        Log.d("PluginUtil", "Action: " + action);
        this.callbackContexts = callbackContext;
        // Any other action still returns true, so Cordova treats it as handled.
        if (ACTION_ZDYEWM.equals(action)) {
            scan(callbackContext);
        }
        return true;
    }

    public void scan(CallbackContext callbackContext) {
        Intent intent = new Intent();
        intent.setClass(this.mcontext, CaptureActivity.class);
        this.cordova.startActivityForResult(this, intent, REQUEST_CODE);
        PluginResult mPlugin = new PluginResult(PluginResult.Status.NO_RESULT);
        // Keeping the callback open lets the later success or error call in onActivityResult reach
        // the same JavaScript callback after this NO_RESULT.
        mPlugin.setKeepCallback(true);
        callbackContext.sendPluginResult(mPlugin);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            // Cancel, other codes and OK with null data answer an error, so the callback is never
            // left waiting.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // The scanned text is read from the "result" extra; a missing extra gives
                    // null, which is passed straight to success.
                    String result = data.getStringExtra("result");
                    Log.e("projecttool", "扫描结果1：" + result);
                    this.callbackContexts.success(result);
                } else {
                    this.callbackContexts.error("没有扫描结果");
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.e("projecttool", "扫描结果2：RESULT_CANCELED");
                this.callbackContexts.error("RESULT_CANCELED");
            } else {
                Log.e("projecttool", "扫描结果3：0000");
                // Any other result code, such as a custom one, is sent as the numeric error
                // payload.
                this.callbackContexts.error(resultCode);
            }
        }
    }
}
