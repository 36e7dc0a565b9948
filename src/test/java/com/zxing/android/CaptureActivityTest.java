/*
 * Tests the scan path from end to end. PluginUtil's zdyewm action starts CaptureActivity for a
 * result, and the test creates the surface by hand and feeds the Robolectric camera made-up NV21
 * frames. It then passes the activity's result back to the app's activity and checks what the page
 * is told. The error test covers a cancelled scan and an OK result that carries no data.
 */
package com.zxing.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.b2b.dchyy.Bridge;
import com.b2b.dchyy.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    /** An NV21 preview frame of the camera's preview size: the QR code in the luminance plane, grey colour. */
    private static byte[] frame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds a full-size luminance plane followed by a chroma plane half that size; for
        // example, 640×480 needs 460,800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, so the frame is grey apart from the luminance written below.
        Arrays.fill(nv21, (byte) 128);
        // A null text gives an empty matrix, so the frame is all white with no code.
        BitMatrix code = text == null ? new BitMatrix(size.width, size.height)
                : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Set modules become black (0) and the rest white (255), and the byte cast stores
                // 255 as -1.
                nv21[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        return nv21;
    }

    @Test
    public void zdyewmScansAQrCodeAndAnswersItsText() throws Exception {
        Bridge bridge = new Bridge();
        bridge.exec("PluginUtil", "zdyewm", "[]");
        ShadowActivity main = shadowOf(bridge.activity);
        ShadowActivity.IntentForResult scan = main.getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scan's answer must come back under request code 17.
        assertEquals(17, scan.requestCode);

        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) capture.findViewById(R.id.surfaceview)).getFakeSurfaceHolder();
        // Calls surfaceCreated on each callback the activity registered, which opens the camera
        // and starts the preview.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Reads the package-private field to reach the camera the activity opened.
        Camera camera = capture.camera;
        assertTrue(shadowOf(camera).isPreviewing());

        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        // A frame without a code is ignored, and the activity keeps running.
        assertFalse(capture.isFinishing());

        shadowOf(camera).invokePreviewCallback(frame(camera, "https://example.com/order?id=42"));
        assertTrue(capture.isFinishing());
        // On success the camera is released before finishing.
        assertTrue(shadowOf(camera).isReleased());
        ShadowActivity shadowCapture = shadowOf(capture);
        assertEquals(Activity.RESULT_OK, shadowCapture.getResultCode());
        // Hands the capture's result to the app's activity as the system would, so the plugin can
        // answer the page.
        main.receiveResult(scan.intent, shadowCapture.getResultCode(), shadowCapture.getResultIntent());
        // JSON escapes the slashes of the decoded text.
        bridge.awaitResult("\"https:\\/\\/example.com\\/order?id=42\"");
    }

    @Test
    public void zdyewmAnswersAnErrorWhenTheScanBringsNoResult() throws Exception {
        Bridge bridge = new Bridge();
        ShadowActivity main = shadowOf(bridge.activity);
        bridge.exec("PluginUtil", "zdyewm", "[]");
        main.receiveResult(main.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The first call, callback id PluginUtil1, is answered with false and Cordova's ERROR
        // status 9, carrying the text RESULT_CANCELED.
        bridge.awaitResult("'PluginUtil1',false,9,[\"RESULT_CANCELED\"]");
        bridge.exec("PluginUtil", "zdyewm", "[]");
        main.receiveResult(main.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // RESULT_OK without a result intent also ends in an error, this time on the second
        // callback.
        bridge.awaitResult("'PluginUtil2',false,9,");
    }
}
