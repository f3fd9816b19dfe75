/*
 * Scans QR codes from the camera preview. The preview display needs both an open camera and a live
 * surface. These arrive in either order, onResume or surfaceCreated, and whichever comes second
 * calls showPreview. Every preview frame goes to onPreviewFrame, which decodes it. The first
 * successful read stops further frames, sets the result and finishes the activity. The camera is
 * opened in onResume and fully released in onPause.
 */
package be.belmetor.primetime.ui;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Shows the camera's preview and reads QR codes from its frames. The first code read is returned
 * with RESULT_OK in the extra SCAN_RESULT; Back cancels.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
        Camera.PreviewCallback {

    /**
     * Key of the decoded text in the result intent.
     */
    public static final String SCAN_RESULT = "SCAN_RESULT";

    private final QRCodeReader mReader = new QRCodeReader();
    private SurfaceHolder mHolder;
    /**
     * Tracks whether the holder's surface exists, since a camera opened before it cannot be
     * attached yet.
     */
    private boolean mHasSurface = false;
    /**
     * Null while paused; surfaceCreated checks it before attaching the preview.
     */
    Camera mCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        mHolder = preview.getHolder();
        mHolder.addCallback(this);
        setContentView(preview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCamera = Camera.open();
        // If the surface is not there yet, surfaceCreated attaches it later.
        if (mHasSurface) {
            showPreview();
        }
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The callback is cleared before stopping and releasing, so no frame reaches a released
        // camera.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        // Cleared so that a surfaceCreated after pause does not use the released camera.
        mCamera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        if (mCamera != null) {
            showPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The next surfaceCreated sets the flag again and reattaches the display.
        mHasSurface = false;
    }

    private void showPreview() {
        try {
            mCamera.setPreviewDisplay(mHolder);
        } catch (IOException e) {
            // Without a display the frames are still read.
        }
    }

    /**
     * Each frame is in the camera's default NV21 format, whose first width x height bytes are the
     * luminance that the reader needs.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Read on every frame, so the size always matches the data just delivered.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The crop covers the whole frame from (0, 0), and false keeps the image unmirrored.
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                data, size.width, size.height, 0, 0, size.width, size.height, false)));
        try {
            String text = mReader.decode(bitmap).getText();
            // Stops later frames before finishing, so a second decode can't overwrite the result.
            camera.setPreviewCallback(null);
            setResult(RESULT_OK, new Intent().putExtra(SCAN_RESULT, text));
            finish();
        } catch (ReaderException e) {
            // No QR code in this frame: wait for the next one.
        }
    }
}
