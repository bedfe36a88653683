/*
 * JNI front for a native libvpx video encoder and decoder whose state lives on the native side,
 * since no handle is passed. Encoding pushes one frame through encode and then collects any
 * packets with getEncodedData; decoding feeds one compressed frame to decode and reads the result
 * with getDecodedData.
 */
package com.selnerix.atgvpx;

import java.util.ArrayList;

public class Libvpx {
    public static final boolean IS_AVAILABLE;

    static {
        boolean available;
        try {
            // If the library fails to load, IS_AVAILABLE is false and later native calls throw
            // UnsatisfiedLinkError.
            System.loadLibrary("vpxJNI");
            available = true;
        } catch (UnsatisfiedLinkError e) {
            available = false;
        }
        IS_AVAILABLE = available;
    }

    public void initEncoder(int minQuantizer, int maxQuantizer, int bitrate) {
        nativeVpxInitEncoder(minQuantizer, maxQuantizer, bitrate);
    }

    public void encode(byte[] data, long pts, long flags) {
        nativeVpxEncode(data, pts, flags);
    }

    public boolean decode(byte[] frame, int offset, int length) {
        int res = nativeVpxDecode(frame, offset, length);
        // Only a native result of 0 counts as success.
        return res == 0;

    }

    public byte[] getDecodedData() {
        return nativeVpxGetDeocdedFrame();
    }

    /**
     * Raw list whose items VpxPreviewCallback casts to VpxCodecCxPkt.
     */
    public ArrayList getEncodedData() {
        return nativeVpxGetEncodedData();
    }

    public void deInitEncoder() {
        nativeVpxDeInitEncoder();
    }

    public void initDecoder() {
        nativeVpxInitDecoder();
    }

    public void deInitDecoder() {
        nativeVpxDeInitDecoder();
    }

    public String getVersion() {
        return nativeGetVersionString();
    }

    private native String nativeGetVersionString();
    private native ArrayList nativeVpxGetEncodedData();

    private native int nativeVpxInitEncoder(int minQuantizer, int maxQuantizer, int bitrate);

    private native int nativeVpxEncode(byte[] data, long timeStamp, long flags);

    private native int nativeVpxDecode(byte[] frameData, int offset, int length);

    private native byte[] nativeVpxGetDeocdedFrame();

    private native int nativeVpxInitDecoder();

    private native int nativeVpxDeInitDecoder();

    private native int nativeVpxDeInitEncoder();

}
