/*
 * Pulls video frames from one RTP stream on a daemon thread, decodes them with libvpx and hands
 * each decoded image to a YuvToRgbRenderer. The constructor only builds the thread; start runs it,
 * and stop unblocks the stream's blocking nextFrame so the loop ends through
 * NextFrameUnblockedException, which is also where the decoder is torn down.
 */
package com.selnerix.atgav;

import android.renderscript.RenderScript;
import android.util.Log;

import com.selnerix.atgvpx.Libvpx;
import com.dormevio.android.rtp.BufferChunk;
import com.dormevio.android.rtp.NextFrameUnblockedException;
import com.dormevio.android.rtp.RtpStream;

/**
 * Decodes and displays incoming video
 */
public class VideoReceiver {
    private static final String TAG = "VideoReceiver";
    private final Libvpx vpx = new Libvpx();
    private final RtpStream stream;
    private final YuvToRgbRenderer yuvRenderer;
    private volatile boolean stopRequested = false;
    private Thread decodeThread;

    public VideoReceiver(RtpStream stream, SurfaceTextureDetails textureDetails, RenderScript rs) {
        this.stream = stream;
        // Switches the stream into the blocking nextFrame mode that decodeLoop and the unblock in
        // stop rely on.
        stream.setIsUsingNextFrame(true);
        yuvRenderer = new YuvToRgbRenderer(rs, textureDetails);
        decodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                decodeLoop();
            }
        }, "videoReceiver");
        // A daemon thread does not keep the process alive if stop is never called.
        decodeThread.setDaemon(true);
    }

    public synchronized void start() {
        decodeThread.start();
    }

    public synchronized void stop() {
        stopRequested = true;
        // After a first stop the thread field is null, so a second call does nothing.
        if (decodeThread != null) {
            stream.unblockNextFrame();
            try {
                decodeThread.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // The renderer is destroyed only after join returns, so the decode thread can no
            // longer be inside render.
            yuvRenderer.destroy();
            decodeThread = null;
        }
    }

    private void decodeLoop() {
        Log.i(TAG, "Video decode loop started");
        vpx.initDecoder();
        Log.i(TAG, "Decoder initialized");
        try {
            while (true) {
                BufferChunk bc = stream.nextFrame();
                int offset = 30; // Skip the leading 30 bytes before the vpx data
                // A frame that fails to decode is skipped and the loop waits for the next one.
                if (vpx.decode(bc.getBuffer(), bc.getIndex() + offset, bc.getLength() - offset)) {

                    byte[] imgData = vpx.getDecodedData();
                    if (imgData == null) {
                        Log.d(TAG, "decoded no data");
                    } else {
                        yuvRenderer.render(imgData);
                    }
                }

            }
        } catch (NextFrameUnblockedException e) {
            Log.i(TAG, "Video decode next frame unblocked");
            vpx.deInitDecoder();
        }
    }

}
