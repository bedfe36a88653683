/*
 * Vertically rescales and recenters a TextureView so a sourceWidth x sourceHeight image keeps its
 * shape. For 640x480 in a 1000x600 view, scale is 0.8/0.64 = 1.25 and the shift is 600*(1-1.25)/2
 * = -75.
 */
package com.selnerix.atgvpx;

import android.graphics.Matrix;
import android.view.TextureView;

public class SurfaceTransform {
    public void applyTransform(TextureView textureView, int width, int height, int sourceWidth, int sourceHeight) {
        Matrix matrix = new Matrix();
        float scale = ((float)sourceHeight / height) / ((float)sourceWidth / width);

        matrix.setScale(1, scale);
        matrix.postTranslate(0, height * (1 - scale) / 2);

        textureView.setTransform(matrix);
    }
}
