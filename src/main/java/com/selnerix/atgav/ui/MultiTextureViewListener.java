/*
 * Starts a caller-supplied action once a start has been asked for and both a preview and an
 * incoming TextureView have a surface ready, and stops it again. Each surface callback records the
 * view's SurfaceTextureDetails and retries the start, while startWhenAllTexturesAreReady and stop
 * toggle the request flag. The running flag keeps OnStart from firing twice without an OnStop
 * between, whatever order the surfaces and the request arrive in.
 */
package com.selnerix.atgav.ui;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;

import com.selnerix.atgav.SurfaceTextureDetails;

public class MultiTextureViewListener {
    private static final String TAG = "MultiTextureListener";
    private final OnStart start;
    private final OnStop stop;
    /**
     * startRequested records the caller's request; running records whether OnStart has fired
     * without a matching OnStop since.
     */
    private boolean startRequested = false, running = false;
    private SurfaceTextureDetails previewSurfaceDetails, incomingSurfaceDetails;

    public MultiTextureViewListener(final TextureView previewTextureView, final TextureView incomingTextureView, OnStart start, OnStop stop) {
        this.start = start;
        this.stop = stop;
        previewTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                previewSurfaceDetails = new SurfaceTextureDetails(previewTextureView, surface, width, height);
                startIfReady();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Losing the preview surface clears its details and stops, so a later start waits
                // for the surface to come back; returning true lets the view release the texture.
                previewSurfaceDetails = null;
                stopIfRunning();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });

        incomingTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                incomingSurfaceDetails = new SurfaceTextureDetails(incomingTextureView, surface, width, height);
                startIfReady();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // The incoming surface's details are not cleared and nothing is stopped, so they
                // stay set for the next start; returning false leaves releasing the texture to the
                // code using it.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }

    public void startWhenAllTexturesAreReady() {
        startRequested = true;
        startIfReady();
    }

    public void stop() {
        // Clearing the request first means surfaces that become ready later do not trigger a
        // restart.
        startRequested = false;
        stopIfRunning();
    }

    private void stopIfRunning() {
        if (running) {
            running = false;
            stop.stop();
        }
    }

    /**
     * Invokes OnStart once all three conditions are met and it is not running already.
     */
    private void startIfReady() {
        Log.i(TAG, "MultiTextureViewListener{startRequested=" + startRequested + ", previewSurfaceDetails="
                + previewSurfaceDetails + ", incomingSurfaceDetails=" + incomingSurfaceDetails + "}");
        if (!running && startRequested && previewSurfaceDetails != null && incomingSurfaceDetails != null) {
            start.start(previewSurfaceDetails, incomingSurfaceDetails);
            running = true;
        }
    }

    public interface OnStart {
        void start(SurfaceTextureDetails previewSurfaceDetails, SurfaceTextureDetails incomingSurfaceDetails);
    }

    public interface OnStop {
        void stop();
    }
}
