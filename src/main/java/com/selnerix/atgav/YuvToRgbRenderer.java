/*
 * Converts 640x480 YV12 frames to RGBA with a RenderScript intrinsic and shows each one on a
 * Surface made from the incoming TextureView's SurfaceTexture. The constructor feeds the input
 * allocation to the script and binds the output allocation to that Surface, so render can then be
 * called once per frame. destroy releases all of it and must come last.
 */
package com.selnerix.atgav;

import android.graphics.ImageFormat;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Log;
import android.view.Surface;

public class YuvToRgbRenderer {

    private static final String TAG = "YuvToRgbRenderer";
    private final Allocation allocationOut;
    private final Allocation allocationIn;
    private final ScriptIntrinsicYuvToRGB yuvToRgb;
    private final Surface surface;

    public YuvToRgbRenderer(RenderScript rs, SurfaceTextureDetails incomingSurface) {
        yuvToRgb = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));

        Log.i(TAG, "YUV Renderer -" + incomingSurface);
        Type.Builder outBuilder = new Type.Builder(rs, Element.RGBA_8888(rs));
        outBuilder.setX(640);
        outBuilder.setY(480);
        // USAGE_IO_OUTPUT lets this allocation be attached to the Surface below, and USAGE_SCRIPT
        // lets the intrinsic write into it.
        allocationOut = Allocation.createTyped(rs, outBuilder.create(), Allocation.USAGE_IO_OUTPUT | Allocation.USAGE_SCRIPT);

        Type.Builder builder = new Type.Builder(rs,
                Element.createPixel(rs,
                        Element.DataType.UNSIGNED_8,
                        Element.DataKind.PIXEL_YUV));
        builder.setX(640);
        builder.setY(480);
        builder.setYuvFormat(ImageFormat.YV12);

        allocationIn = Allocation.createTyped(rs, builder.create(), Allocation.USAGE_SCRIPT);
        yuvToRgb.setInput(allocationIn);
        surface = new Surface(incomingSurface.getTextureView().getSurfaceTexture());
        allocationOut.setSurface(surface);
    }


    /**
     * The array must hold a whole YV12 frame: 640*480 luma bytes plus two quarter-size chroma
     * planes, 460,800 bytes in all. ioSend then passes the converted frame to the Surface.
     */
    public void render(byte[] decodedImage) {
        allocationIn.copyFrom(decodedImage);
        yuvToRgb.forEach(allocationOut);
        allocationOut.ioSend();
    }

    public void destroy() {
        allocationIn.destroy();
        allocationOut.destroy();
        yuvToRgb.destroy();
        surface.release();
    }
}
