package com.b2b.dchyy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebView;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app and calls its plugins as the page's script does, through Cordova's bridge. */
public class Bridge {
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    public final SystemWebView webView = activity.findViewById(100);
    private final ShadowWebView shadowWebView = shadowOf(webView);
    private final ExposedJsApi api = (ExposedJsApi) shadowWebView.getJavascriptInterface("_cordovaNative");
    private final int secret;
    private int callbackId;

    public Bridge() {
        // cordova.js asks for the bridge secret with this prompt, choosing the eval bridge (3) for later results.
        JsPromptResult prompt = new JsPromptResult(result -> { });
        shadowWebView.getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:3", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
    }

    /** cordova.exec(ok, fail, service, action, args): returns what the plugin answered at once. */
    public String exec(String service, String action, String argsJson) throws Exception {
        return api.exec(secret, service, action, service + ++callbackId, argsJson);
    }

    /** Runs the main looper until the page has been sent a result holding {@code text}. */
    public String awaitResult(String text) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowWebView.getLastEvaluatedJavascript();
            if (js != null && js.contains(text)) {
                return js;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the page got no result holding " + text + "; last: " + shadowWebView.getLastEvaluatedJavascript());
    }
}
