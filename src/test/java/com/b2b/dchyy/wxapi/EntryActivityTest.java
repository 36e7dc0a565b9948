/*
 * Plays WeChat's side by building the intent WeChat would send from a response's bundle with the
 * OpenSDK's MMessageActV2. It then starts an entry activity with that intent and checks that the
 * activity finishes and logs the response type and error code. It covers a login response, a pay
 * response and a plain intent with no WeChat data.
 */
package com.b2b.dchyy.wxapi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The test plays WeChat, sending its responses with the OpenSDK's own classes. */
@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {
    private static Intent fromWeChat(Class<? extends Activity> entry, BaseResp resp) {
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.b2b.dchyy";
        args.targetClassName = entry.getName();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        // send starts the activity through the context, so the test reads the intent it produced
        // back from Robolectric instead of building one by hand.
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token");
    }

    private static void assertHandled(Class<? extends Activity> entry, BaseResp resp, String logged) {
        Activity activity = Robolectric.buildActivity(entry, fromWeChat(entry, resp)).setup().get();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("EntryActivity").stream().anyMatch(log -> log.msg.contains(logged)));
    }

    @Test
    public void loginAndPayResponsesAreHandledAndReturnToTheApp() {
        SendAuth.Resp login = new SendAuth.Resp();
        login.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // The expected log line shows type 1 for a login response and -2 for a cancel by the user.
        assertHandled(WXEntryActivity.class, login, "type=1,errCode=-2");
        PayResp pay = new PayResp();
        pay.errCode = BaseResp.ErrCode.ERR_OK;
        assertHandled(WXPayEntryActivity.class, pay, "type=5,errCode=0");
        // An intent without WeChat data is not handled, so the activity finishes without any
        // callback.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get().isFinishing());
    }
}
