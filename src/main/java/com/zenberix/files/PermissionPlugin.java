/*
 * Answers three Cordova actions about Android runtime permissions. checkPermission tests each name
 * in the argument array and replies at once; openSetting opens this app's system details screen;
 * requestPermissionArr asks the system for the listed names. The system's answer arrives later in
 * onRequestPermissionResult, which splits it the same way and sends it to the callback stored by
 * the request. Replies use the shape {"state":"true","data":{"ok":[...],"no":[...]}}, built by
 * jsondata.
 */
package com.zenberix.files;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PermissionPlugin extends CordovaPlugin {
    private static final String ACTION_CHECK_PERMISSION = "checkPermission";
    private static final String ACTION_OPENSETTING = "openSetting";
    private static final String ACTION_REQUEST_PERMISSIONARR = "requestPermissionArr";
    CallbackContext checkPerCallback;
    /**
     * Holds the callback of the latest requestPermissionArr call, so a second overlapping request
     * replaces the first.
     */
    CallbackContext requsesCallback;
    String TAG = "PermissionPlugin";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d(this.TAG, "action:" + action);
        Log.d(this.TAG, "args:" + args.toString());
        if (ACTION_CHECK_PERMISSION.equals(action)) {
            this.checkPerCallback = callbackContext;
            JSONArray okPermission = new JSONArray();
            JSONArray noPermission = new JSONArray();
            // Before API 23, permissions are granted at install, so every name is reported as ok
            // without being checked.
            if (Build.VERSION.SDK_INT < 23) {
                okPermission = args;
            } else {
                for (int i = 0; i < args.length(); i++) {
                    int jg = ContextCompat.checkSelfPermission(this.cordova.getActivity(), args.getString(i));
                    Log.d(this.TAG, "权限检查结果：" + jg);
                    // Any result other than PERMISSION_GRANTED, such as PERMISSION_DENIED (-1),
                    // puts the name in the no array.
                    if (jg != PackageManager.PERMISSION_GRANTED) {
                        Log.d(this.TAG, "权限：" + args.getString(i) + ",还未授予");
                        noPermission.put(args.getString(i));
                    } else {
                        Log.d(this.TAG, "权限：" + args.getString(i) + ",已授予");
                        okPermission.put(args.getString(i));
                    }
                }
            }
            JSONObject result = new JSONObject();
            result.put("ok", okPermission);
            result.put("no", noPermission);
            callbackContext.success(jsondata("true", result));
        } else if (ACTION_OPENSETTING.equals(action)) {
            String mPackName = this.cordova.getActivity().getPackageName();
            Log.d(this.TAG, "mPackName：" + mPackName);
            // Builds a URI of the form package:<name> so the settings screen opens on this app's
            // own details page.
            Uri packageURI = Uri.parse("package:" + mPackName);
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
            this.cordova.getActivity().startActivity(intent);
        } else if (ACTION_REQUEST_PERMISSIONARR.equals(action)) {
            this.requsesCallback = callbackContext;
            // The request code is fixed at 1, and onRequestPermissionResult does not inspect it.
            int requestCode = 1;
            // An empty list, or any device before API 23, gets an immediate reply with both arrays
            // empty, whereas checkPermission lists pre-23 names as ok.
            if (args.length() <= 0 || Build.VERSION.SDK_INT < 23) {
                JSONObject result = new JSONObject();
                result.put("ok", new JSONArray());
                result.put("no", new JSONArray());
                callbackContext.success(jsondata("true", result));
            } else {
                String[] permissions = new String[args.length()];
                for (int i = 0; i < args.length(); i++) {
                    permissions[i] = args.getString(i);
                }
                // The outcome is delivered later through onRequestPermissionResult rather than
                // being returned here.
                PermissionHelper.requestPermissions(this, requestCode, permissions);
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        Log.d(this.TAG, "requestCode:" + requestCode);
        Log.d(this.TAG, "permissions:" + Arrays.toString(permissions));
        Log.d(this.TAG, "grantResults:" + Arrays.toString(grantResults));
        JSONArray okqx = new JSONArray();
        JSONArray noqx = new JSONArray();
        boolean hasPermissionDismiss = false;
        // Each grant result is paired with the permission at the same index, and only
        // PERMISSION_DENIED counts as refused. For example, [CAMERA, RECORD_AUDIO] with results
        // [0, -1] give ok [CAMERA] and no [RECORD_AUDIO].
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                hasPermissionDismiss = true;
                noqx.put(permissions[i]);
            } else {
                okqx.put(permissions[i]);
            }
        }
        JSONObject result = new JSONObject();
        result.put("ok", okqx);
        result.put("no", noqx);
        // Only requestPermissionArr sets this field, so without a prior request the result is
        // logged but not sent.
        if (this.requsesCallback != null) {
            PluginResult callbackResult = new PluginResult(PluginResult.Status.OK, jsondata("true", result));
            this.requsesCallback.sendPluginResult(callbackResult);
        }
    }

    /**
     * Wraps a payload as {"state": state, "data": jbject}. A JSONException is printed, and the
     * partly filled object is still returned.
     */
    private JSONObject jsondata(String state, JSONObject jbject) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("state", state);
            jsonObject.put("data", jbject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e(this.TAG, "返回的json：" + jsonObject.toString());
        return jsonObject;
    }
}
