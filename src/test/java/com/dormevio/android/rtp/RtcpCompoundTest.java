/*
 * Round-trips RTCP compound packets through their byte form: packets are built with
 * CompoundPacketBuilder or CompoundPacket, copied into a fresh CompoundPacket by receive and
 * parsed back, then read through typed wrappers such as SrPacket, RrPacket, SdesPacket, ByePacket
 * and AppPacket. Tests cover report fields that must survive the wire, the byte order of the loss
 * count, splitting a large interval into two compounds, and the exceptions for malformed compounds
 * and packets that do not fit. LOCAL is the participant's own SSRC, which the builder puts on the
 * RR and first SDES entry, while SENDER is the source being reported on.
 */
package com.dormevio.android.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.google.common.primitives.UnsignedInteger;
import com.google.common.primitives.UnsignedLong;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class RtcpCompoundTest {
    private static final UnsignedInteger LOCAL = UnsignedInteger.valueOf(0xCAFE0001L);
    private static final UnsignedInteger SENDER = UnsignedInteger.valueOf(0xCAFE0002L);

    /**
     * Participant with cname visitor@host, name Visitor and SSRC LOCAL, as the builder tests
     * expect to read back from the SDES.
     */
    private static RtpParticipant participant() {
        RtpParticipant p = new RtpParticipant("visitor@host", "Visitor");
        p.setSsrc(LOCAL);
        return p;
    }

    /** As RtcpListener does: the sent bytes land in a fresh compound packet and are parsed. */
    private static List<RtcpPacket> receive(BufferChunk sent) {
        // The bytes are copied into the new packet's own buffer and its length set before
        // parseBuffer, so only the sent length is parsed; iterating then yields the packets in
        // wire order.
        CompoundPacket in = new CompoundPacket();
        byte[] bytes = sent.asBytes();
        System.arraycopy(bytes, 0, in.getBuffer().getBuffer(), 0, bytes.length);
        in.getBuffer().setLength(bytes.length);
        in.parseBuffer();
        List<RtcpPacket> packets = new ArrayList<>();
        for (RtcpPacket packet : in) {
            packets.add(packet);
        }
        return packets;
    }

    @Test
    public void builderReportsSurviveTheWire() {
        CompoundPacketBuilder builder = new CompoundPacketBuilder();
        builder.participantData(participant());
        SenderReport sr = new SenderReport();
        // The time is set past Long.MAX_VALUE to prove the full unsigned 64-bit range survives;
        // the timestamp 4000000000 likewise lies beyond the signed int range.
        sr.setTime(UnsignedLong.valueOf(Long.MAX_VALUE).plus(UnsignedLong.valueOf(5)));
        sr.setTimeStamp(UnsignedInteger.valueOf(4000000000L));
        sr.setBytesSent(UnsignedInteger.valueOf(123456));
        builder.add_SenderReport(SENDER, sr);
        ReceiverReport rr = new ReceiverReport();
        rr.setSsrc(SENDER);
        // Fraction lost 0x40 and a negative loss count of -3 must read back unchanged.
        rr.setFractionLost((byte) 0x40);
        rr.setPacketsLost(-3);
        rr.setJitter(UnsignedInteger.valueOf(9));
        builder.add_ReceiverReport(rr);
        SdesData camera = new SdesData("visitor@host", "camera");
        camera.setPrivateExtension("PT", "97");
        // A private extension set to null travels empty: getPrivateExtension then returns null for
        // it, while the map holds an empty string.
        camera.setPrivateExtension("Flag", null);
        builder.add_SDESReport(SENDER, camera);
        builder.add_BYEReport(SENDER);
        builder.buildCompoundPackets();

        // All four reports plus the participant data fit in a single compound.
        assertEquals(1, builder.getPacketCount());
        List<RtcpPacket> packets = receive(builder.iterator().next().getData());
        assertEquals(0, builder.getPacketCount()); // iterating takes the packets
        // Four packets come back in order: SR, RR, SDES, BYE.
        assertEquals(4, packets.size());

        SrPacket srIn = new SrPacket(packets.get(0));
        assertEquals(SENDER, srIn.getSsrc());
        assertEquals(sr.getTime(), srIn.getSenderReport().getTime());
        assertEquals(sr.getTimeStamp(), srIn.getSenderReport().getTimeStamp());
        assertEquals(sr.getBytesSent(), srIn.getSenderReport().getBytesSent());

        RrPacket rrIn = new RrPacket(packets.get(1));
        // The RR is sent under LOCAL, while its one report block describes SENDER.
        assertEquals(LOCAL, rrIn.getSsrc());
        ReceiverReport rrBack = rrIn.getReceiverReports().get(0);
        assertEquals(SENDER, rrBack.getSsrc());
        assertEquals(0x40, rrBack.getFractionLost());
        assertEquals(-3, rrBack.getPacketsLost());
        assertEquals(UnsignedInteger.valueOf(9), rrBack.getJitter());

        List<SdesReport> reports = new ArrayList<>();
        for (SdesReport report : new SdesPacket(packets.get(2)).getReports()) {
            reports.add(report);
        }
        assertEquals(2, reports.size());
        assertEquals(LOCAL, reports.get(0).getSsrc());
        SdesData local = reports.get(0).getSdesData();
        assertEquals("visitor@host", local.getCName());
        assertEquals("Visitor", local.getName());
        // The builder adds a Src extension with value P to the local participant's SDES entry.
        assertEquals("P", local.getPrivateExtension("Src"));
        assertEquals(SENDER, reports.get(1).getSsrc());
        SdesData cameraIn = reports.get(1).getSdesData();
        assertEquals("camera", cameraIn.getName());
        assertEquals("97", cameraIn.getPrivateExtension("PT"));
        assertNull(cameraIn.getPrivateExtension("Flag"));
        assertEquals("", cameraIn.getPrivateExtensions().get("Flag"));

        assertEquals(Arrays.asList(SENDER), new ByePacket(packets.get(3)).getSsrcs());

        // The build consumed the reports: the next interval carries only the participant.
        builder.buildCompoundPackets();
        List<RtcpPacket> next = receive(builder.iterator().next().getData());
        assertEquals(2, next.size());
        assertEquals(PacketType.RR.getValue(), next.get(0).getPacketType());
        assertEquals(PacketType.SDES.getValue(), next.get(1).getPacketType());
        // The iterator's next call took the only compound, so nothing is left.
        assertFalse(builder.iterator().hasNext());
    }

    @Test
    public void receiverReportLossCountIsInNetworkOrder() {
        ReceiverReport out = new ReceiverReport();
        // Loss count 0x010203 must be written as bytes 1, 2, 3 at offsets 5 to 7, right after the
        // 4-byte SSRC and the 1-byte fraction.
        out.setPacketsLost(0x010203);
        BufferChunk wire = new BufferChunk(ReceiverReport.SIZE);
        out.writeDataToBuffer(wire);
        assertArrayEquals(new byte[] {1, 2, 3}, Arrays.copyOfRange(wire.asBytes(), 5, 8));

        byte[] peer = new byte[ReceiverReport.SIZE]; // SSRC, fraction lost, then 00 01 02 lost
        peer[6] = 1;
        peer[7] = 2;
        ReceiverReport in = new ReceiverReport();
        in.readDataFromBuffer(new BufferChunk(peer));
        // Bytes 00 01 02 read big-endian give 0x000102, which is 258.
        assertEquals(258, in.getPacketsLost());
    }

    @Test
    public void byeReasonAndAppPacketSurviveTheWire() {
        CompoundPacket out = new CompoundPacket();
        out.addPacket(new RrPacket());
        ByePacket bye = new ByePacket();
        bye.addSSRC(LOCAL);
        bye.addSSRC(SENDER);
        bye.setReason("visit over");
        out.addPacket(bye);
        // The app packet carries a four-character name, subtype 5 and four data bytes; these, the
        // BYE reason and both BYE SSRCs in order must all come back unchanged.
        out.addPacket(new AppPacket(LOCAL, "ctrl", (byte) 5, new byte[] {1, 2, 3, 4}));

        List<RtcpPacket> packets = receive(out.getData());
        assertEquals(3, packets.size());
        ByePacket byeIn = new ByePacket(packets.get(1));
        assertEquals(Arrays.asList(LOCAL, SENDER), byeIn.getSsrcs());
        assertEquals("visit over", byeIn.getReason());
        AppPacket app = new AppPacket(packets.get(2));
        assertEquals("ctrl", app.getName());
        assertEquals(5, app.getSubtype());
        assertArrayEquals(new byte[] {1, 2, 3, 4}, app.getData());
    }

    @Test
    public void largeIntervalIsSplitIntoValidCompounds() {
        CompoundPacketBuilder builder = new CompoundPacketBuilder();
        builder.participantData(participant());
        // Forty sender reports and forty receiver report blocks do not fit one compound, so the
        // builder makes two.
        for (int i = 0; i < 40; i++) {
            builder.add_SenderReport(UnsignedInteger.valueOf(100 + i), new SenderReport());
            builder.add_ReceiverReport(new ReceiverReport());
        }
        builder.buildCompoundPackets();

        assertEquals(2, builder.getPacketCount());
        int srs = 0, reports = 0, sdes = 0;
        for (CompoundPacket sent : builder) {
            for (RtcpPacket packet : receive(sent.getData())) {
                if (packet.getPacketType() == PacketType.SR.getValue()) {
                    srs++;
                } else if (packet.getPacketType() == PacketType.RR.getValue()) {
                    reports += new RrPacket(packet).getReceiverReports().size(); // 31 + 9
                } else {
                    sdes++;
                }
            }
        }
        // Across both compounds each SR and each report block arrives once, and the participant's
        // SDES appears only once.
        assertEquals(40, srs);
        assertEquals(40, reports);
        assertEquals(1, sdes);
    }

    @Test
    public void malformedCompoundsAreRejected() {
        // SDES before RR, a lone RR, and a compound cut two bytes short each fail with
        // CompoundPacketException; a header version of 1 fails with RtcpHeaderException instead.
        CompoundPacket sdesFirst = new CompoundPacket();
        sdesFirst.addPacket(new SdesPacket(LOCAL, participant()));
        sdesFirst.addPacket(new RrPacket());
        assertRejected(sdesFirst.getData(), CompoundPacketException.class);

        CompoundPacket single = new CompoundPacket();
        single.addPacket(new RrPacket());
        assertRejected(single.getData(), CompoundPacketException.class);

        CompoundPacket good = new CompoundPacket();
        good.addPacket(new RrPacket());
        good.addPacket(new SdesPacket(LOCAL, participant()));
        byte[] bytes = good.getData().asBytes();
        assertRejected(new BufferChunk(bytes, 0, bytes.length - 2), CompoundPacketException.class);
        bytes[0] = (byte) 0x41; // version 1
        assertRejected(new BufferChunk(bytes), RtcpHeaderException.class);

        RrPacket full = new RrPacket();
        // An RrPacket takes 31 report blocks; adding a 32nd throws InsufficientItemSpaceException.
        for (int i = 0; i < 31; i++) {
            full.addReceiverReport(new ReceiverReport());
        }
        try {
            full.addReceiverReport(new ReceiverReport());
            fail();
        } catch (InsufficientItemSpaceException expected) {
        }
        CompoundPacket nearlyFull = new CompoundPacket();
        // The buffer length is set to leave only 8 bytes below Rtp.MAX_PACKET_SIZE, so adding the
        // full RR throws InsufficientSpaceException.
        nearlyFull.getBuffer().setLength(Rtp.MAX_PACKET_SIZE() - 8);
        try {
            nearlyFull.addPacket(full); // 752 bytes into 8
            fail();
        } catch (InsufficientSpaceException expected) {
        }
    }

    /**
     * Fails unless receive throws exactly the given class, since assertEquals compares classes and
     * a subclass would not match; the AssertionError from fail is an Error, not an Exception, so
     * it escapes the catch.
     */
    private static void assertRejected(BufferChunk data, Class<? extends Exception> type) {
        try {
            receive(data);
            fail("expected " + type.getSimpleName());
        } catch (Exception e) {
            assertEquals(type, e.getClass());
        }
    }
}
