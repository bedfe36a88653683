/*
 * Checks that an outgoing RtpFrame cuts a payload into packets that fit its packet size, and that
 * a receiving RtpFrame rebuilds the payload from packets arriving in any order. It also checks
 * that an RtpStream hands whole frames both to nextFrame callers and to a frame-received handler.
 * The send helper acts as a sender: it stamps timestamp, SSRC and running sequence numbers, then
 * turns each packet into raw bytes and parses them again, so receivers see only what a wire would
 * carry. The shared handler records every BufferChunk handed back, so the tests can count returned
 * buffers.
 */
package com.dormevio.android.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.primitives.UnsignedInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class RtpFrameTest {
    /**
     * Every packet from send carries this SSRC, and the stream tests create their stream under the
     * same one.
     */
    private static final UnsignedInteger SSRC = UnsignedInteger.valueOf(4242);
    /**
     * JUnit makes a new instance for each test, so this count starts empty in each test; the
     * handler below appends to it.
     */
    private final List<BufferChunk> returned = new ArrayList<>();
    private final ReturnBufferHandler handler = new ReturnBufferHandler() {
        public void returnBuffer(BufferChunk buffer) {
            returned.add(buffer);
        }
    };

    /**
     * Fills a buffer with a fixed pattern so a packet placed at the wrong index changes the
     * rebuilt bytes.
     */
    private static byte[] data(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // i*7 alone repeats every 256 bytes; the i/251 term shifts it, e.g. i=256 gives
            // 1792+1, byte 1, where i=0 gave 0.
            bytes[i] = (byte) (i * 7 + i / 251);
        }
        return bytes;
    }

    /** RtpSender's path up to the socket: packetize, stamp SSRC and sequence, copy the bytes out. */
    private static List<RtpPacket> send(RtpFrame frame, long ts, byte[] payload, char seq) {
        frame.setTimeStamp(UnsignedInteger.valueOf(ts));
        frame.setData(new BufferChunk(payload));
        List<RtpPacket> wire = new ArrayList<>();
        for (int i = 0; i < frame.getPacketCount(); i++) {
            RtpPacket packet = frame.getPacketAt(i);
            packet.setSsrc(SSRC);
            packet.setSequence(seq++);
            // Copying the bytes and parsing them through RtpPacketBase means the receiver shares
            // no buffer with the sending frame.
            byte[] bytes = packet.asBufferChunk().asBytes();
            wire.add(new RtpPacket(new RtpPacketBase(new BufferChunk(bytes))));
        }
        return wire;
    }

    @Test
    public void frameIsSplitToThePacketSizeAndReassembled() {
        RtpFrame out = new RtpFrame(UnsignedInteger.valueOf(500), PayloadType.dynamicVideo, UnsignedInteger.ZERO);
        byte[] payload = data(2000);
        // Starting at 65534 makes the five sequence numbers wrap: 65534, 65535, 0, 1, 2.
        List<RtpPacket> wire = send(out, 900, payload, (char) 65534);

        // 500 - 18 header - 8 reserved leaves 474 bytes a packet: 2000 bytes need 5 packets.
        assertEquals(5, wire.size());
        assertEquals(UnsignedInteger.valueOf(2000), out.getLength());
        for (int i = 0; i < wire.size(); i++) {
            RtpPacket p = wire.get(i);
            assertTrue(p.asBufferChunk().getLength() <= 500);
            // The last packet carries the rest: 2000 - 4*474 = 104 bytes.
            assertEquals(i < 4 ? 474 : 2000 - 4 * 474, p.getPayloadSize());
            assertEquals(5, p.getPacketsInFrame());
            assertEquals(i, p.getFrameIndex());
            // The char cast reproduces the wrap, e.g. 65534+2 becomes 0.
            assertEquals((char) (65534 + i), p.getSequence());
            assertEquals(UnsignedInteger.valueOf(900), p.getTimeStamp());
        }

        // The receiving frame is told to expect 5 packets at timestamp 900, and the handler takes
        // back their buffers.
        RtpFrame in = new RtpFrame(UnsignedInteger.valueOf(5), UnsignedInteger.valueOf(900), handler);
        // Packets go in from the last to the first; at i == 1, indices 4 to 1 are set but index 0
        // is not, so getData must still refuse.
        for (int i = 4; i >= 0; i--) {
            in.setPacketAt(wire.get(i).getFrameIndex(), wire.get(i));
            if (i == 1) {
                try {
                    in.getData();
                    fail();
                } catch (FrameIncompleteException expected) {
                }
            }
        }
        assertTrue(in.getComplete());
        assertArrayEquals(payload, in.getData().asBytes());

        try {
            // Index 0 is already filled, so a second packet for it is refused.
            in.setPacketAt(0, wire.get(0));
            fail();
        } catch (DuplicatePacketException expected) {
        }
        // The reused sending frame now holds 10 bytes at timestamp 901; its only packet cannot
        // join a frame built for timestamp 900.
        List<RtpPacket> other = send(out, 901, data(10), (char) 1);
        assertEquals(1, out.getPacketCount()); // the sending frame is reused
        try {
            in.setPacketAt(0, other.get(0));
            fail();
        } catch (IncorrectTimestampException expected) {
        }
        in.dispose();
        // One buffer comes back for each of the five packets the frame held.
        assertEquals(5, returned.size());
    }

    @Test
    public void streamDeliversFramesPulledAndPushed() throws Exception {
        // The "PT" extension value 97 is the payload type the stream reports, read back as
        // dynamicVideo.
        SdesData properties = new SdesData("peer@host", "camera");
        properties.setPrivateExtension("PT", "97");
        RtpStream stream = RtpStream.createStream(new IRtpListener() {
            public ReturnBufferHandler getReturnBufferCallback() {
                return handler;
            }
        }, SSRC, properties);
        assertEquals(PayloadType.dynamicVideo, stream.getPayloadType());
        // With this on, finished frames wait for nextFrame instead of only going to a handler.
        stream.setIsUsingNextFrame(true);

        RtpFrame out = new RtpFrame(UnsignedInteger.valueOf(Rtp.MAX_PACKET_SIZE()), PayloadType.dynamicVideo, UnsignedInteger.ZERO);
        byte[] first = data(3000);
        List<RtpPacket> wire = send(out, 1000, first, (char) 10);
        // At this packet size 3000 bytes take three packets.
        assertEquals(3, wire.size());
        // Fed out of order: the stream must place each packet by its frame index.
        stream.processPacket(wire.get(2));
        stream.processPacket(wire.get(0));
        stream.processPacket(wire.get(1));
        assertArrayEquals(first, stream.nextFrame().asBytes());
        assertEquals(3, returned.size()); // the completed frame handed its buffers back

        // A late duplicate of the finished frame is dropped and its buffer handed back.
        stream.processPacket(send(out, 1000, first, (char) 10).get(1));
        assertEquals(4, returned.size());

        // Capacity 4 is plenty for one frame; add would throw if the queue were full.
        final BlockingQueue<FrameReceivedEventArgs> events = new ArrayBlockingQueue<>(4);
        stream.setFrameReceivedEventHandler(new FrameReceivedEventHandler() {
            public void onFrameReceived(RtpStream rtpStream, FrameReceivedEventArgs e) {
                events.add(e);
            }
        });
        byte[] second = data(700);
        // Sequence 13 follows on from 10 to 12; 700 bytes fit in one packet.
        for (RtpPacket packet : send(out, 1001, second, (char) 13)) {
            stream.processPacket(packet);
        }
        // poll waits up to five seconds, so delivery need not happen on this thread; it returns
        // null on timeout.
        FrameReceivedEventArgs e = events.poll(5, TimeUnit.SECONDS);
        assertSame(stream, e.RtpStream);
        assertArrayEquals(second, e.Frame.asBytes());

        // With the handler removed, unblockNextFrame makes the next nextFrame call throw instead
        // of waiting.
        stream.setFrameReceivedEventHandler(null);
        stream.unblockNextFrame();
        try {
            stream.nextFrame();
            fail();
        } catch (NextFrameUnblockedException expected) {
        }
    }

    @Test
    public void streamStartingAboveHalfTheTimestampRangeDeliversFrames() throws Exception {
        SdesData properties = new SdesData("peer@host", "camera");
        properties.setPrivateExtension("PT", "97");
        // The same listener and handler as the test above, written as lambdas.
        RtpStream stream = RtpStream.createStream(() -> handler, SSRC, properties);
        final BlockingQueue<FrameReceivedEventArgs> events = new ArrayBlockingQueue<>(4);
        stream.setFrameReceivedEventHandler((rtpStream, e) -> events.add(e));

        // A peer's random first timestamp is at or above 2^31 half the time.
        RtpFrame out = new RtpFrame(UnsignedInteger.valueOf(Rtp.MAX_PACKET_SIZE()), PayloadType.dynamicVideo, UnsignedInteger.ZERO);
        byte[] payload = data(2000);
        // 0x80000000 is 2^31, the lowest timestamp in the upper half of the unsigned 32-bit range.
        for (RtpPacket packet : send(out, 0x80000000L, payload, (char) 1)) {
            stream.processPacket(packet);
        }
        FrameReceivedEventArgs e = events.poll(2, TimeUnit.SECONDS);
        // null here means poll timed out and no frame arrived within two seconds.
        assertNotNull(e);
        assertArrayEquals(payload, e.Frame.asBytes());
    }

    /** nextFrame's event: a zero timeout only polls it. */
    @Test(timeout = 5000)
    public void zeroTimeoutWaitReturnsAtOnce() {
        // An auto-reset event: waitOne(0) takes the signal set by set(), so the second call finds
        // it already cleared.
        AutoResetEvent event = new AutoResetEvent(false);
        assertFalse(event.waitOne(0));
        event.set();
        assertTrue(event.waitOne(0));
        assertFalse(event.waitOne(0));
    }
}
