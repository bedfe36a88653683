/*
 * Prefixes each encoded VPX packet with one of two fixed headers in a single reused buffer and
 * sends the result through the RtpSender given at construction.
 */
package com.selnerix.atgav;

import android.util.Log;

import com.selnerix.atgvpx.PacketHandler;
import com.selnerix.atgvpx.VpxCodecCxPkt;
import com.dormevio.android.rtp.BufferChunk;
import com.dormevio.android.rtp.RtpSender;
import com.google.common.primitives.UnsignedBytes;

public class VpxNetworkSender implements PacketHandler {

    private static final String TAG = "VpxNetworkSender";
    /**
     * One buffer of 640*480*3 = 921,600 bytes is reused for every packet rather than allocated per
     * call.
     */
    private final BufferChunk networkData = new BufferChunk(640 * 480 * 3);
    private final byte[] keyFrameHeader = new byte[]{
            0x00, 0x01, 0x11, 0x01, 0x00, 0x00, 0x15, 0x16,
            0x05, 0x00, 0x00, 0x00, 0x00, 0x00, (byte)(640 & 0xff), 0x02,
            0x00, 0x00, UnsignedBytes.checkedCast(480 & 0xff), 0x01,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00
    };

    /**
     * Differs from keyFrameHeader only in its third byte.
     */
    private final byte[] header = new byte[]{
            0x00, 0x01, 0x10, 0x01, 0x00, 0x00, 0x15, 0x16,
            0x05, 0x00, 0x00, 0x00, 0x00, 0x00, (byte)(640 & 0xff), 0x02,
            0x00, 0x00, UnsignedBytes.checkedCast(480 & 0xff), 0x01,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00
    };

    private final RtpSender rtpSender;

    public VpxNetworkSender(RtpSender rtpSender) {
        this.rtpSender = rtpSender;
    }


    @Override
    public void handleVpxPacket(VpxCodecCxPkt encodedPkt) {

        // Clears the previous packet's bytes so they are not sent again.
        networkData.reset();
        // Nonzero encoder flags select the key-frame header.
        if(encodedPkt.flags != 0) {
            networkData.append(keyFrameHeader);
        } else {
            networkData.append(header);
        }

        networkData.append(encodedPkt.buffer);

        // Send failures are logged rather than thrown, so the encoder's packet callback keeps
        // running.
        try {
            this.rtpSender.send(networkData);
        }catch(Exception ex){
            Log.e(TAG, "Unable to send a packet", ex);
        }
    }
}
