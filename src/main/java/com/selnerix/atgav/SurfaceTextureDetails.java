/*
 * Immutable bundle of a TextureView with its surface and size; VideoSender reads the view and size
 * to transform and feed the camera preview, and VideoReceiver passes the whole bundle to its
 * renderer.
 */
package com.selnerix.atgav;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

public class SurfaceTextureDetails {
    private final TextureView textureView;
    private final SurfaceTexture surface;
    private final int width;
    private final int height;

    public SurfaceTextureDetails(TextureView textureView, SurfaceTexture surface, int width, int height) {
        this.textureView = textureView;
        this.surface = surface;
        this.width = width;
        this.height = height;
    }

    public TextureView getTextureView() {
        return textureView;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        // Prints the view's id rather than the view, and leaves out the surface.
        return "SurfaceTextureDetails{" +
                "textureView=" + textureView.getId() +
                ", width=" + width +
                ", height=" + height +
                '}';
    }
}
