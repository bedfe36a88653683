/*
 * Camera preview callback that owns one Libvpx encoder, made at construction and closed by stop.
 * Each frame is encoded, every resulting packet is handed to the PacketHandler in order, and only
 * then is the frame buffer given back to the camera.
 */
package com.selnerix.atgvpx;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Iterator;

public class VpxPreviewCallback implements Camera.PreviewCallback {
    private static final String TAG = "VpxPreviewCallback";
    private final PacketHandler packetHandler;
    private final Libvpx vpx;
    private long frameCount = 0L;

    public VpxPreviewCallback(PacketHandler packetHandler, int minQ, int maxQ, int bitRate) {
        this.packetHandler = packetHandler;
        vpx = new Libvpx();
        vpx.initEncoder(minQ, maxQ, bitRate);
    }

    @Override
    public void onPreviewFrame(byte[] frameData, Camera camera) {
        frameCount++;
        // frameCount serves as the timestamp, so the first frame gets 1 and each later one counts
        // up by one.
        vpx.encode(frameData, frameCount, 1);
        ArrayList eachEncodedFrameList = vpx.getEncodedData();
        Iterator eachEncodedFrameListIter = eachEncodedFrameList.iterator();
        while (eachEncodedFrameListIter.hasNext()) {
            VpxCodecCxPkt vpxCodecCxPkt = (VpxCodecCxPkt) eachEncodedFrameListIter.next();
            packetHandler.handleVpxPacket(vpxCodecCxPkt);
        }
        camera.addCallbackBuffer(frameData);
    }

    public void stop() {
        vpx.deInitEncoder();
    }
}
