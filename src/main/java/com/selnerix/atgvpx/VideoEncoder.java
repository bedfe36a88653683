/*
 * Runs camera capture on a dedicated Looper thread and sends each preview frame through a
 * VpxPreviewCallback, which encodes it and passes packets to the PacketHandler. start creates the
 * thread, waits for its Handler, sets the preview transform, then posts the camera opening; stop
 * posts the teardown and joins the thread. The camera is opened on that thread, so its preview
 * callbacks arrive on the same Looper and encoding never overlaps teardown.
 */
package com.selnerix.atgvpx;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.TextureView;

import java.io.IOException;
import java.util.concurrent.Exchanger;

public class VideoEncoder {
    private static final String TAG = "VideoEncoder";
    private final CameraConfiguration cameraConfiguration;
    private final PacketHandler packetHandler;
    private final int minQ;
    private final int maxQ;
    private final int bitRate;
    private CameraThread cameraThread;
    private Handler cameraThreadHandler;
    private Camera camera;
    private VpxPreviewCallback vpxPreviewCallback;

    public VideoEncoder(CameraConfiguration cameraConfiguration, PacketHandler packetHandler, int minQ, int maxQ, int bitRate) {
        this.cameraConfiguration = cameraConfiguration;
        this.packetHandler = packetHandler;
        this.minQ = minQ;
        this.maxQ = maxQ;
        this.bitRate = bitRate;

        // A negative id from selectCamera fails construction; it is called again when the camera
        // is opened.
        if (cameraConfiguration.selectCamera() < 0) {
            throw new AssertionError();
        }
    }

    public synchronized void start(final TextureView previewTextureView, final int surfaceWidth, final int surfaceHeight) {
        if (cameraThread == null) {
            Exchanger<Handler> handlerExchanger = new Exchanger<>();
            cameraThread = new CameraThread(handlerExchanger);
            cameraThread.start();
            // Blocks until CameraThread has made its Handler, so the post below always has a live
            // target.
            cameraThreadHandler = exchange(handlerExchanger, null);
            SurfaceTransform surfaceTransform = new SurfaceTransform();
            surfaceTransform.applyTransform(previewTextureView, surfaceWidth, surfaceHeight, cameraConfiguration.getSourceWidth(), cameraConfiguration.getSourceHeight());
            cameraThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    openCameraAndStartPreviewOnCameraThread(previewTextureView, surfaceWidth, surfaceHeight);
                }
            });
        } else {
            Log.e(TAG, "Already Encoding!");
        }
    }

    public synchronized void stop() {
        if (cameraThread == null) {
            Log.e(TAG, "Already Stopped!");
        } else {
            // Teardown runs on the camera thread, which ends once its Looper quits; join waits for
            // that.
            cameraThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopCaptureOnCameraThread();
                }
            });
            try {
                cameraThread.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Fields are cleared only after the thread has finished, so start can run again
            // afterwards.
            camera = null;
            cameraThread = null;
            cameraThreadHandler = null;
        }
    }

    private void stopCaptureOnCameraThread() {
        camera.stopPreview();
        // The callback is detached before the encoder is deinitialised, so no frame reaches a
        // closed encoder.
        camera.setPreviewCallbackWithBuffer(null);
        vpxPreviewCallback.stop();
        vpxPreviewCallback = null;
        camera.release();
        // Quitting the Looper lets Looper.loop return, ending CameraThread and releasing the join
        // in stop.
        Looper.myLooper().quit();
        Log.i(TAG, "Camera released");
    }

    private void openCameraAndStartPreviewOnCameraThread(TextureView previewTextureView, int surfaceWidth, int surfaceHeight) {
        Log.i(TAG, "Started encoding loop");
        int cameraId = cameraConfiguration.selectCamera();
        camera = Camera.open(cameraId);
        Log.d(TAG, "Camera opened: " + cameraId);
        cameraConfiguration.configure(camera);
        try {
            camera.setPreviewTexture(previewTextureView.getSurfaceTexture());
        } catch (IOException e) {
            e.printStackTrace();
        }
        vpxPreviewCallback = new VpxPreviewCallback(packetHandler, minQ, maxQ, bitRate);
        // With a buffered callback, frames arrive only in buffers queued through
        // addCallbackBuffer, which the callback re-queues after each frame.
        camera.setPreviewCallbackWithBuffer(vpxPreviewCallback);
        camera.startPreview();
    }

    private static <T> T exchange(Exchanger<T> exchanger, T value) {
        try {
            return exchanger.exchange(value);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private class CameraThread extends Thread {
        private final Exchanger<Handler> handlerExchanger;

        public CameraThread(Exchanger<Handler> handlerExchanger) {
            this.handlerExchanger = handlerExchanger;
        }

        public void run() {
            // Looper.prepare must come before new Handler(), which binds to this thread's Looper;
            // the Handler is handed over before the loop starts, and posts queue until it does.
            Looper.prepare();
            exchange(handlerExchanger, new Handler());
            Looper.loop();
        }
    }
}
