/*
 * Scans a QR code from the camera preview. Once the layout's SurfaceView has its surface, the
 * camera opens and passes each preview frame to onPreviewFrame, which tries to decode it. The
 * first decoded text closes the camera and goes back in the result intent, and frames without a
 * code are dropped. The camera is shared state: surfaceCreated opens it, and closeCamera releases
 * it after a failure, on surface loss, on pause or on success, so closeCamera must cope with a
 * camera that is already null.
 */
package com.zxing.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.b2b.dchyy.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 扫描二维码：相机预览上画扫描框，解出第一个二维码后把内容放在 extra "result" 里返回 RESULT_OK；
 * 直接离开返回 RESULT_CANCELED。
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Package-private and null whenever no camera is held, because closeCamera resets it after
     * each release.
     */
    Camera camera;
    private Camera.Size previewSize;
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        ((SurfaceView) findViewById(R.id.surfaceview)).getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            // Read once here and used in onPreviewFrame to read the layout of every frame's bytes.
            previewSize = camera.getParameters().getPreviewSize();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Log.e("CaptureActivity", "打开相机失败：" + e);
            // Releases a camera that may have opened before a later step threw, then leaves
            // without a result.
            closeCamera();
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        closeCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeCamera();
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is detached before stopping and releasing, so no frame reaches
            // onPreviewFrame while the camera is being torn down.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** 预览帧是 NV21，前面的亮度平面就够解码 */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                0, 0, previewSize.width, previewSize.height, false);
        try {
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            Log.e("CaptureActivity", "扫描结果：" + text);
            // The camera is closed before finishing so that no later frame can decode again and
            // set a second result.
            closeCamera();
            setResult(RESULT_OK, new Intent().putExtra("result", text));
            finish();
        } catch (ReaderException e) {
            // 这一帧没有二维码，等下一帧
        } finally {
            // Runs after each attempt, decoded or not, so the one shared reader starts clean for
            // the next frame.
            reader.reset();
        }
    }
}
