/*
 * Receives an intent from WeChat and hands it to the OpenSDK's IWXAPI, which calls back onReq or
 * onResp on this handler. Each callback logs the request or response type and finishes, so the
 * user lands back in the app. An intent the SDK does not handle is logged and the activity
 * finishes at once.
 */
package com.b2b.dchyy.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信回调：把微信带来的 intent 交给 IWXAPI.handleIntent，记下请求或响应后关闭，回到应用。
 */
public class EntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "EntryActivity";
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, null);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest intent when this activity is reused
        // instead of recreated.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // 不是微信的 intent 不会回调 onReq/onResp，直接关闭
        if (!api.handleIntent(intent, this)) {
            Log.e(TAG, "不是微信的intent");
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        Log.e(TAG, "onReq：type=" + req.getType());
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.e(TAG, "onResp：type=" + resp.getType() + ",errCode=" + resp.errCode + ",errStr=" + resp.errStr);
        finish();
    }
}
