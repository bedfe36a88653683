/*
 * Chooses the first front-facing camera and prepares it for capture: selectCamera scans camera
 * ids, correctActivityOrientation maps that camera's mounted orientation to an activity
 * orientation, and configure sets a fixed 640x480 YV12 preview and queues frame buffers.
 * VideoSender calls selectCamera and then configure on the opened camera, before it gives the
 * camera a preview texture and a buffered preview callback.
 */
package com.selnerix.atgav;

import android.content.pm.ActivityInfo;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;

import java.util.List;

public class FrontFacingCameraSelector implements CameraSelector {
    private static final String TAG = "FFCameraSelector";

    private final int cameraId;

    public FrontFacingCameraSelector() {
        cameraId = -1;
    }

    @Override
    public int correctActivityOrientation() {
        // Portrait is also the result for any sensor orientation other than 0, 90, 180 or 270.
        int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(selectCamera(), info);
        switch (info.orientation) {
            case 0:
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case 90:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case 180:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case 270:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
        }
        return orientation;
    }

    @Override
    public int selectCamera() {
        // Returns the lowest id whose camera faces front, or -1 when no camera does; the loop
        // stops at the first match.
        int cameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    @Override
    public void configure(Camera camera) {
        Camera.Parameters params = camera.getParameters();

        final List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        boolean hasValid = false;
        Log.d(TAG, "Camera Supported Sizes" + sizes.size());
        for (int sizeIndex = 0; sizeIndex < sizes.size(); sizeIndex++) {
            Camera.Size size = sizes.get(sizeIndex);
            Log.d(TAG, "  " + size.width + " x " + size.height);
            // The loop only looks for an exact 640x480 entry; it does not pick a nearest size.
            if (size.width == getSourceWidth() && size.height == getSourceHeight()) {
                hasValid = true;
            }
        }
        if (hasValid) {
            params.setPreviewSize(getSourceWidth(), getSourceHeight());
        } else {
            AtgAssert.fail("Camera does not support 640x480");
        }

        if (params.isVideoStabilizationSupported()) {
            params.setVideoStabilization(true);
        }
        params.setPreviewFormat(ImageFormat.YV12);
        camera.setParameters(params);

        // Bytes per frame, from the size and format read back from params; for 640x480 YV12 at 12
        // bits per pixel this is 640 * 480 * 12 / 8 = 460800.
        int bufSize = params.getPreviewSize().height * params.getPreviewSize().width * ImageFormat.getBitsPerPixel(params.getPreviewFormat()) / 8;
        Log.d(TAG, "  Frame Size: " + bufSize);
        // Three buffers are queued because a buffered preview callback only gets frames while a
        // queued buffer is free, and each buffer must hold a full frame.
        for (int i = 0; i < 3; i++) {
            byte[] buf = new byte[bufSize];
            camera.addCallbackBuffer(buf);
        }
    }

    @Override
    public int getSourceHeight() {
        return 480;
    }

    @Override
    public int getSourceWidth() {
        return 640;
    }

}
