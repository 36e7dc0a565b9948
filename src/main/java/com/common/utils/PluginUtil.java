package com.common.utils;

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
    private static final int REQUEST_CODE = 17;
    private CallbackContext callbackContexts;
    private Context mcontext;
    @Override // org.apache.cordova.CordovaPlugin
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.cordova.getActivity().getApplicationContext();
        this.mcontext = this.cordova.getActivity().getApplicationContext();
    }

    @Override // org.apache.cordova.CordovaPlugin
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        Log.d("PluginUtil", "Action: " + action);
        // Kept so onActivityResult can answer later. Each call overwrites it, so only the latest
        // caller gets the scan result.
        this.callbackContexts = callbackContext;
        if (ACTION_ZDYEWM.equals(action)) {
            scan(callbackContext);
        }
        return true;
    }

    public void scan(CallbackContext callbackContext) {
        Intent intent = new Intent();
        intent.setClass(this.mcontext, CaptureActivity.class);
        // Request code 17 must match the check in onActivityResult, or the result is ignored.
        this.cordova.startActivityForResult(this, intent, 17);
        // NO_RESULT with keepCallback leaves the JavaScript callback open, so success() can still
        // be sent once the scan activity returns.
        PluginResult mPlugin = new PluginResult(PluginResult.Status.NO_RESULT);
        mPlugin.setKeepCallback(true);
        callbackContext.sendPluginResult(mPlugin);
    }

    @Override // org.apache.cordova.CordovaPlugin
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 17) {
            // -1 is RESULT_OK and 0 is RESULT_CANCELED. Cancel, other codes and OK with null data
            // answer an error, so the callback is never left waiting.
            if (resultCode == -1) {
                if (data != null) {
                    String result = data.getStringExtra("result");
                    Log.e("projecttool", "扫描结果1：" + result);
                    this.callbackContexts.success(result);
                } else {
                    this.callbackContexts.error("没有扫描结果");
                }
            } else if (resultCode == 0) {
                Log.e("projecttool", "扫描结果2：RESULT_CANCELED");
                this.callbackContexts.error("RESULT_CANCELED");
            } else {
                Log.e("projecttool", "扫描结果3：0000");
                this.callbackContexts.error(resultCode);
            }
        }
    }
}
