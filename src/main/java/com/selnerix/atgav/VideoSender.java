/*
 * Runs the camera on its own Looper thread and feeds preview frames to a VPX encoder callback that
 * emits packets to the PacketHandler. start spawns CameraThread, blocks on an Exchanger until that
 * thread hands back a Handler bound to its looper, sizes the preview view, then posts the camera
 * open; stop posts the release, which also quits the looper, and joins the thread. All Camera
 * calls go through that Handler, so the camera is opened, used and released on one thread.
 */
package com.selnerix.atgav;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selnerix.atgvpx.PacketHandler;
import com.selnerix.atgvpx.SurfaceTransform;
import com.selnerix.atgvpx.VpxPreviewCallback;

import java.io.IOException;
import java.util.concurrent.Exchanger;

public class VideoSender {
    private static final String TAG = "VideoEncoder";

    private final CameraSelector cameraSelector;
    private final PacketHandler packetHandler;
    private final VideoEncoderConfiguration videoEncoderConfiguration;

    private CameraThread cameraThread;
    private Handler cameraThreadHandler;
    private Camera camera;
    private VpxPreviewCallback vpxPreviewCallback;

    /**
     * Blocks until the other thread reaches the same Exchanger and returns its value; an interrupt
     * is rethrown unchecked.
     */
    private static <T> T exchange(final Exchanger<T> exchanger, T data) {
        try {
            return exchanger.exchange(data);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @param packetHandler Will pass encoded vpx packets to be sent over network.
     */
    public VideoSender(CameraSelector cameraSelector,
                       PacketHandler packetHandler,
                       VideoEncoderConfiguration videoEncoderConfiguration) {
        this.cameraSelector = cameraSelector;
        this.packetHandler = packetHandler;
        this.videoEncoderConfiguration = videoEncoderConfiguration;
        // Construction fails at once when the selector finds no camera, rather than later on the
        // camera thread.
        if (cameraSelector.selectCamera() < 0) {
            throw new AssertionError();
        }
    }

    public synchronized void start(final SurfaceTextureDetails surfaceTextureDetails) {
        if (cameraThread == null) {
            final Exchanger<Handler> handlerExchanger = new Exchanger<>();
            cameraThread = new CameraThread(handlerExchanger);
            cameraThread.start();
            // Hands over null and gets the thread's Handler back, which waits until CameraThread
            // has prepared its looper.
            cameraThreadHandler = exchange(handlerExchanger, null);

            SurfaceTransform surfaceTransform = new SurfaceTransform();
            surfaceTransform.applyTransform(surfaceTextureDetails.getTextureView(),
                    surfaceTextureDetails.getWidth(),
                    surfaceTextureDetails.getHeight(),
                    cameraSelector.getSourceWidth(),
                    cameraSelector.getSourceHeight());

            cameraThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    openCameraAndStartPreviewOnCameraThread(surfaceTextureDetails);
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
            cameraThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopCaptureOnCameraThread();
                }
            });
            try {
                // join returns only after stopCaptureOnCameraThread has quit the looper and run()
                // has ended, so the fields below are cleared once the camera is released.
                cameraThread.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            camera = null;
            cameraThread = null;
            cameraThreadHandler = null;
        }
    }

    private class CameraThread extends Thread {
        private final Exchanger<Handler> handlerExchanger;

        public CameraThread(final Exchanger<Handler> exchanger) {
            handlerExchanger = exchanger;
        }

        @Override
        public void run() {
            // prepare must come first: the no-argument Handler binds to the looper of the thread
            // that creates it.
            Looper.prepare();
            exchange(handlerExchanger, new Handler());
            Looper.loop();
        }
    }

    private void stopCaptureOnCameraThread() {
        // Preview stops and the callback is detached before the encoder stops, so no frame reaches
        // a stopped callback; quitting the looper lets the thread end.
        camera.stopPreview();
        camera.setPreviewCallbackWithBuffer(null);
        vpxPreviewCallback.stop();
        vpxPreviewCallback = null;
        camera.release();
        Looper.myLooper().quit();
        Log.i(TAG, "Camera released");
    }

    private void openCameraAndStartPreviewOnCameraThread(SurfaceTextureDetails surfaceTextureDetails) {
        Log.i(TAG, "Started encoding loop");
        int cameraId = cameraSelector.selectCamera();
        camera = Camera.open(cameraId);
        Log.d(TAG, "Camera opened: " + cameraId);

        // The selector sets size, format and callback buffers before the preview texture and
        // callback are attached and the preview starts.
        cameraSelector.configure(camera);
        try {
            camera.setPreviewTexture(surfaceTextureDetails.getTextureView().getSurfaceTexture());
        } catch (IOException e) {
            e.printStackTrace();
        }
        vpxPreviewCallback = new VpxPreviewCallback(packetHandler,
                videoEncoderConfiguration.getMinQ(),
                videoEncoderConfiguration.getMaxQ(),
                videoEncoderConfiguration.getBitRate());
        camera.setPreviewCallbackWithBuffer(vpxPreviewCallback);

        camera.startPreview();
    }
}
