/*
 * Receives each encoded packet that VpxPreviewCallback drains from the encoder.
 */
package com.selnerix.atgvpx;

public interface PacketHandler {
    void handleVpxPacket(VpxCodecCxPkt pkt);
}
