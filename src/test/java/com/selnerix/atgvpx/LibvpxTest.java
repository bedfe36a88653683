package com.selnerix.atgvpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import org.junit.Test;

public class LibvpxTest {
    private static final int W = 640, H = 480, Y = W * H, C = Y / 4;

    @Test
    public void yv12FrameSurvivesEncodeAndDecode() {
        assertTrue(Libvpx.IS_AVAILABLE);
        // YV12: Y plane, then V, then U. A smooth pattern in every plane.
        byte[] in = new byte[Y * 3 / 2];
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                in[y * W + x] = (byte) (16 + (x + y) * 200 / (W + H));
        for (int y = 0; y < H / 2; y++)
            for (int x = 0; x < W / 2; x++) {
                in[Y + y * W / 2 + x] = (byte) (64 + x / 4);      // V
                in[Y + C + y * W / 2 + x] = (byte) (192 - y / 4); // U
            }

        Libvpx vpx = new Libvpx();
        vpx.initEncoder(20, 63, 200); // the app's default min Q, max Q and kbit/s
        vpx.encode(in, 1, 1);         // as VpxPreviewCallback calls it
        ArrayList pkts = vpx.getEncodedData();
        vpx.deInitEncoder();
        assertEquals(1, pkts.size());
        VpxCodecCxPkt pkt = (VpxCodecCxPkt) pkts.get(0);
        assertEquals(pkt.sz, pkt.buffer.length);
        assertEquals(1, pkt.pts);
        assertTrue(pkt.flags != 0); // key frame

        // As VideoReceiver calls it: the VP8 data sits after a 30-byte header inside a larger buffer.
        int index = 7;
        byte[] rtp = new byte[index + 30 + pkt.buffer.length + 11];
        System.arraycopy(pkt.buffer, 0, rtp, index + 30, pkt.buffer.length);
        vpx.initDecoder();
        assertTrue(vpx.decode(rtp, index + 30, pkt.buffer.length));
        byte[] out = vpx.getDecodedData();
        vpx.deInitDecoder();

        assertNotNull(out);
        assertEquals(in.length, out.length);
        long diff = 0;
        for (int i = 0; i < in.length; i++)
            diff += Math.abs((in[i] & 0xff) - (out[i] & 0xff));
        assertTrue("mean abs diff " + (double) diff / in.length, diff < 3L * in.length);
    }
}
