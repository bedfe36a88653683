/*
 * Checks the byte layout of an RtpPacket. Header fields set on an outgoing packet must survive a
 * trip through raw bytes parsed by RtpPacketBase, and chosen bytes are checked against the
 * standard RTP header layout. A second test checks that bad input is refused: a wrong RTP version,
 * a payload larger than the packet allows, and BufferChunk writes or reads past its space or data.
 */
package com.dormevio.android.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.primitives.UnsignedInteger;
import org.junit.Test;

public class RtpPacketTest {

    @Test
    public void headerFieldsSurviveTheWire() {
        RtpPacket out = new RtpPacket(200);
        out.setMarker(true);
        out.setPayloadType(PayloadType.dynamicVideo);
        // Values near or above the signed limits (0xFFFE, and top-bit-set 32-bit values) check
        // that unsigned fields are read back without sign errors.
        out.setSequence((char) 0xFFFE);
        out.setTimeStamp(UnsignedInteger.valueOf(0xF0000001L));
        out.setSsrc(UnsignedInteger.valueOf(0x89ABCDEFL));
        out.setPacketsInFrame((char) 3);
        out.setFrameIndex((char) 2);
        out.setFecIndex((char) 1);
        out.setPayload(new BufferChunk(new byte[] {1, 2, 3, 4, 5}));
        byte[] wire = out.asBufferChunk().asBytes();

        // 12 bytes of RTP fixed header plus 6 bytes for the three frame fields (the 18-byte
        // header) plus the 5 payload bytes.
        assertEquals(12 + 6 + 5, wire.length);
        assertEquals((byte) 0x80, wire[0]);                        // version 2
        // The marker is the top bit of byte 1 and PT 97 the low seven: 0x80 | 97 = 0xE1.
        assertEquals((byte) (0x80 | 97), wire[1]);                 // marker + PT
        assertEquals((byte) 0xFF, wire[2]);                        // sequence, network order
        assertEquals((byte) 0xFE, wire[3]);

        RtpPacket in = new RtpPacket(new RtpPacketBase(new BufferChunk(wire)));
        assertTrue(in.getMarker());
        assertEquals(PayloadType.dynamicVideo, in.getPayloadType());
        // getSequence returns a char, so it compares here as the int 65534.
        assertEquals(0xFFFE, in.getSequence());
        assertEquals(UnsignedInteger.valueOf(0xF0000001L), in.getTimeStamp());
        assertEquals(UnsignedInteger.valueOf(0x89ABCDEFL), in.getSsrc());
        assertEquals(3, in.getPacketsInFrame());
        assertEquals(2, in.getFrameIndex());
        assertEquals(1, in.getFecIndex());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, in.getPayload().asBytes());

        // Marker and payload type share byte 1, so changing either must leave the other as it was.
        in.setMarker(false);
        assertFalse(in.getMarker());
        assertEquals(PayloadType.dynamicVideo, in.getPayloadType());
        in.setPayloadType(PayloadType.dynamicAudio);
        assertFalse(in.getMarker());
        assertEquals(PayloadType.dynamicAudio, PayloadType.fromByte(in.getPayloadType().getValue()));
    }

    @Test
    public void invalidPacketsAndBuffersAreRejected() {
        // A fresh packet's bytes; setting byte 0 to 0x40 puts 1 in the two version bits, where 2
        // is required.
        byte[] wire = new RtpPacket(64).asBufferChunk().asBytes();
        wire[0] = (byte) 0x40; // version 1
        try {
            new RtpPacketBase(new BufferChunk(wire));
            fail();
        } catch (InvalidRtpPacketException expected) {
        }

        RtpPacket small = new RtpPacket(40); // 40 - 18 header - 8 reserved = 14 bytes of payload
        assertEquals(14, small.getMaxPayloadSize());
        try {
            small.setPayload(new BufferChunk(new byte[15]));
            fail();
        } catch (IllegalArgumentException expected) {
        }

        // Capacity 6: one int takes 4 bytes, leaving 2, too few for a second int.
        BufferChunk chunk = new BufferChunk(6);
        chunk.append(7);
        try {
            chunk.append(8);
            fail();
        } catch (InsufficientSpaceException expected) {
        }
        assertEquals(7, chunk.nextInt32());
        try {
            // With all written data consumed, the read fails with IllegalArgumentException rather
            // than InsufficientDataException.
            chunk.nextUInt32();
            fail();
        } catch (IllegalArgumentException expected) { // no data left at all
        }
        // The short fills the last 2 bytes; asBytes is expected to give those 2 unread bytes,
        // which are some data but fewer than the 4 a UInt32 needs.
        chunk.append((short) 1);
        try {
            new BufferChunk(chunk.asBytes()).nextUInt32();
            fail();
        } catch (InsufficientDataException expected) {
        }
    }
}
