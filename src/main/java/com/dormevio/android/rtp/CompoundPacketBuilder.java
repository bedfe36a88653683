package com.dormevio.android.rtp;

import com.google.common.primitives.UnsignedInteger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Collects one RTCP interval's reports and builds the compound packets that RtcpSender sends.
 * Packet order: one SR per local sender, or an RR from the participant when there is none; RR
 * packets from the participant with the reception reports, 31 to a packet; one SDES packet with
 * the participant first and then each sender; one BYE with every SSRC that leaves. A packet that
 * does not fit into the current compound starts a new one, which opens with an empty RR so it is
 * valid on its own. A build consumes the reports, and iterating consumes the built packets.
 */
public class CompoundPacketBuilder implements Iterable<CompoundPacket> {
    private static final int MAX_ITEMS = 31;

    private final DotNetQueue<CompoundPacket> compoundPackets = new DotNetQueue<>();
    private final ArrayList<RtcpPacket> senderReports = new ArrayList<>();
    private final ArrayList<ReceiverReport> receiverReports = new ArrayList<>();
    private final ArrayList<SdesReport> sdesReports = new ArrayList<>();
    private final ArrayList<UnsignedInteger> byes = new ArrayList<>();
    private RtpParticipant participant = null;

    /**
     * The local participant: the SSRC of the RR packets and the first SDES report.
     */
    public synchronized void participantData(RtpParticipant participant) {
        this.participant = participant;
    }

    public synchronized void add_SenderReport(UnsignedInteger ssrc, SenderReport senderReport) {
        this.senderReports.add(new SrPacket(ssrc, senderReport));
    }

    public synchronized void add_ReceiverReport(ReceiverReport receiverReport) {
        this.receiverReports.add(receiverReport);
    }

    public synchronized void add_SDESReport(UnsignedInteger ssrc, SdesData data) {
        this.sdesReports.add(new SdesReport(ssrc, data));
    }

    public synchronized void add_BYEReport(UnsignedInteger ssrc) {
        this.byes.add(ssrc);
    }

    public synchronized void buildCompoundPackets() {
        this.compoundPackets.clear();

        ArrayList<RtcpPacket> packets = new ArrayList<>(this.senderReports);
        RrPacket rr = null;
        if (packets.isEmpty()) {
            rr = this.newRrPacket();
            packets.add(rr);
        }
        for (ReceiverReport report : this.receiverReports) {
            if (rr == null || rr.getReceiverReports().size() == MAX_ITEMS) {
                rr = this.newRrPacket();
                packets.add(rr);
            }
            rr.addReceiverReport(report);
        }

        SdesPacket sdes = new SdesPacket(this.participant.getSsrc(), this.participant);
        for (SdesReport report : this.sdesReports) {
            sdes.addReport(report);
        }
        packets.add(sdes);

        if (!this.byes.isEmpty()) {
            ByePacket bye = new ByePacket();
            for (UnsignedInteger ssrc : this.byes) {
                bye.addSSRC(ssrc);
            }
            packets.add(bye);
        }

        CompoundPacket compoundPacket = null;
        for (RtcpPacket packet : packets) {
            if (compoundPacket == null || packet.getSize() > compoundPacket.getBuffer().getAvailableBuffer()) {
                compoundPacket = new CompoundPacket();
                this.compoundPackets.enqueue(compoundPacket);
                if (!(packet instanceof SrPacket || packet instanceof RrPacket)) {
                    compoundPacket.addPacket(this.newRrPacket());
                }
            }
            compoundPacket.addPacket(packet);
        }

        this.senderReports.clear();
        this.receiverReports.clear();
        this.sdesReports.clear();
        this.byes.clear();
    }

    /**
     * Compound packets built and not yet taken by iteration.
     */
    public synchronized short getPacketCount() {
        return (short) this.compoundPackets.size();
    }

    @Override
    public Iterator<CompoundPacket> iterator() {
        return new DequeueEnumerator<>(this.compoundPackets);
    }

    private RrPacket newRrPacket() {
        RrPacket rr = new RrPacket();
        rr.setSsrc(this.participant.getSsrc());
        return rr;
    }
}
