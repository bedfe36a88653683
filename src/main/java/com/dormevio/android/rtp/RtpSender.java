/*
 * Sends application frames as RTP packets over UDP to the session's RTP endpoint and reports on
 * them to the session for RTCP. The constructor builds the SDES data, a UdpSender and an RtpFrame,
 * then resetState picks an SSRC if none was given and randomizes the timestamp and sequence. Each
 * public send advances the timestamp and hands the data to the frame. Its packets are optionally
 * encoded by a PacketTransform, stamped with the SSRC and consecutive sequence numbers, sent, and
 * then counted. updateRtcpData passes these counts and the SDES to the session, and dispose tears
 * everything down once and queues a BYE.
 */
package com.dormevio.android.rtp;

import com.dormevio.android.rtp.networking.INetworkSender;
import com.dormevio.android.rtp.networking.ObjectDisposedException;
import com.dormevio.android.rtp.networking.UdpSender;
import com.google.common.primitives.UnsignedInteger;
import com.google.common.primitives.UnsignedLong;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Map;

public class RtpSender implements IDisposable {

    /**
     * Passed to RtpFrame as its packet size limit.
     */
    protected int packetSize = Rtp.MAX_PACKET_SIZE();
    private final char tsIncrement;
    private UnsignedInteger ts;
    private char seq;
    private int frameLength;
    private PacketTransform packetTransform = null;
    protected INetworkSender rtpNetworkSender;
    private UnsignedInteger ssrc = UnsignedInteger.ZERO;

    protected SdesData sdes;
    private final PayloadType payloadType;
    private UnsignedInteger bytesSent;
    private UnsignedInteger packetsSent;
    private UnsignedInteger framesSent;
    private IRtpSession rtpSession = null;
    private volatile boolean disposed = false;

    private static final int frameInitialSize = 1;
    private static final int frameMaxGrows = 15; //Maximum Grows
    private static final int frameGrowthFactor = 2; //Grow to 2 x the size
    RtpFrame frame; //Outgoing frame

    public RtpSender(IRtpSession rtpSession, String name, PayloadType payloadType, Hashtable<String, String> privateExtensions, UnsignedInteger ssrc) {
        tsIncrement=1;
        ts = UnsignedInteger.ZERO;
        packetsSent = UnsignedInteger.ZERO;
        framesSent = UnsignedInteger.ZERO;

        if (Thread.currentThread().getName() == null)
            Thread.currentThread().setName("RtpSender - " + name);

        this.ssrc = ssrc;
        this.rtpSession = rtpSession;
        this.payloadType = payloadType;
        this.sdes = new SdesData(this.rtpSession.getSdes().getCName(), name);
        this.sdes.setPrivateExtension("Src", "S");
        this.sdes.setPrivateExtension("PT", Byte.toString(payloadType.getValue()));

        // The network must exist before the "DBP" extension is applied below, because
        // setDelayBetweenPackets forwards to rtpNetworkSender.
        initializeNetwork();
        initializeFrame();
        initializePerformanceCounters();

        // Caller extensions are copied after "Src" and "PT" are set, so a caller entry with either
        // key overrides the default.
        if (privateExtensions != null) {
            for (Map.Entry<String, String> keyValue : privateExtensions.entrySet()) {
                this.sdes.setPrivateExtension(keyValue.getKey(), keyValue.getValue());
            }
            String dbp = privateExtensions.get("DBP");

            if (dbp != null) {
                // A non-numeric or out-of-range value makes Short.parseShort throw, and the
                // constructor fails.
                this.setDelayBetweenPackets(Short.parseShort(dbp));
            }
        }

        resetState();
    }

    public void send(BufferChunk frame) {
        if (this.disposed) {
            throw new ObjectDisposedException("Rtp Sender Already Disposed");
        }

        if (frame.getLength() == 0) {
            throw new IndexOutOfRangeException("Frame Length Should Be Positive");
        }

        // The timestamp advances by tsIncrement (1) per frame, not per packet, so a starting value
        // of 500 gives the next frame the timestamp 501.
        this.ts = this.ts.plus(UnsignedInteger.fromIntBits(tsIncrement));

        this.frame.setTimeStamp(this.ts);
        this.frame.setData(frame);
        this.send();
    }

    public UnsignedInteger getSsrc() {
        return this.ssrc;
    }

    public void setSsrc(UnsignedInteger value) {
        this.ssrc = value;
    }

    public short getDelayBetweenPackets() {
        return this.rtpNetworkSender.getDelayBetweenPackets();
    }

    public void setDelayBetweenPackets(short value) {
        this.rtpNetworkSender.setDelayBetweenPackets(value);
        this.sdes.setPrivateExtension("DBP", Short.toString(value));
    }

    public PacketTransform getPacketTransform() {
        return packetTransform;
    }

    public void setPacketTransform(PacketTransform value) {
        packetTransform = value;
    }

    /*
     * Rtp Sender Methods
     */
    @Override
    public void dispose() throws Exception {
        try {
            synchronized (this) {
                if (!this.disposed) {
                    this.disposed = true;
                    // The disposed flag is set first and under the lock, so a second or concurrent
                    // call does nothing.
                    this.rtpSession.dispose(ssrc);
                    this.disposeNetwork();
                    this.disposeFrame();
                    this.disposePerformanceCounters();
                    this.rtpSession.addBye(ssrc);
                }
            }
        } catch (Exception e) {
            // Disposal errors are logged and not rethrown, so dispose never throws to its caller.
            logEvent("Error While Disposing Rtp Sender " + e, EventLogEntryType.Error);
        }
    }

    /**
     * Queues a BYE for the old SSRC, then zeroes it so that resetState draws a new one from the
     * session. The timestamp, sequence and counters also restart, and packets sent afterwards
     * carry the new SSRC.
     */
    public void ssrcConflictDetected() {
        // Remove Current SSRC
        rtpSession.addBye(ssrc);

        //Assign News SSRC
        ssrc = UnsignedInteger.ZERO;
        resetState();
    }

    public void updateRtcpData() {
        // Converts milliseconds to 100-nanosecond units (multiplying by 10000) and adds a fixed
        // offset before the result goes into the report's time field.
        long now = System.currentTimeMillis() * 10000L + 621355968000000000L;
        SenderReport senderReport = new SenderReport();

        senderReport.setBytesSent(bytesSent);
        senderReport.setPacketCount(packetsSent);
        senderReport.setTime(UnsignedLong.fromLongBits(now));
        // The report's RTP timestamp is always zero and does not track ts.
        senderReport.setTimeStamp(UnsignedInteger.ZERO);

        this.rtpSession.addSenderReport(ssrc, senderReport);
        this.rtpSession.addSdes(ssrc, this.sdes);
    }

    /*
     * Factory Methods
     */

    public static RtpSender createInstance(IRtpSession rtpSession, String name, PayloadType payloadType, Hashtable<String, String> privateExtensions, UnsignedInteger ssrc) {
        if (privateExtensions != null) {
            String fec = privateExtensions.get("FEC");
            if (fec != null) {
                // Any "FEC" key is rejected, whatever its value.
                throw new FecNotSupported();
            }
        }

        return new RtpSender(rtpSession, name, payloadType, privateExtensions, ssrc);
    }

    public static RtpSender createInstance(IRtpSession rtpSession, String name, PayloadType payloadType, Hashtable<String, String> privateExtensions) {
        // A zero SSRC makes resetState ask the session for one.
        return createInstance(rtpSession, name, payloadType, privateExtensions, UnsignedInteger.ZERO);
    }

    /**
     * Encodes every packet before any is sent. If sending fails, the sender logs the error,
     * disposes itself and rethrows the error wrapped, and the counters are left unchanged.
     */
    private void send() {
        if (this.packetTransform != null) {
            for (int i = 0; i < this.frame.getPacketCount(); i++) {
                this.packetTransform.encode(this.frame.getPacketAt(i));
            }
        }

        try {
            this.sendPackets();
        } catch (Exception e) {
            logEvent("ErrorDuringRtpSenderSend" + e, EventLogEntryType.Error);
            try {
                dispose();
            } catch (Exception e1) {

            }
            throw new RuntimeException(e);
        }

        int packetCount = frame.getPacketCount();

        this.frameLength = frame.getLength().intValue();

        this.framesSent = this.framesSent.plus(UnsignedInteger.ONE);
        this.packetsSent = this.packetsSent.plus(UnsignedInteger.fromIntBits(packetCount));
        // Counts the frame's length, so bytesSent grows by frame length and not by the size of the
        // packets on the wire.
        this.bytesSent = this.bytesSent.plus(UnsignedInteger.fromIntBits(this.frameLength));
    }

    private void sendPackets() throws IOException {
        for (int i = 0; i < frame.getPacketCount(); i++) {
            sendPacket(frame.getPacketAt(i));
        }
    }

    void sendPacket(RtpPacket packet) throws IOException {
        packet.setSsrc(ssrc);
        // char arithmetic wraps, so after sequence 65535 the next packet gets 0.
        packet.setSequence(seq++);
        rtpNetworkSender.send(packet.asBufferChunk());
    }

    private void logEvent(String value, EventLogEntryType type) {
        String sourcename = "RtpSender";
        rtpSession.logEvent(sourcename, value, type);
    }

    private void disposeFrame() {
        frame.dispose();
        frame = null;
    }

    private void disposeNetwork() throws Exception {
        this.rtpNetworkSender.dispose();
    }

    private void resetState() {
        // Zero means no SSRC is assigned yet, either because none was passed to the constructor or
        // because ssrcConflictDetected cleared it.
        if (this.ssrc.equals(UnsignedInteger.ZERO)) {
            this.ssrc = this.rtpSession.nextSsrc();
        }

        // Starting timestamp and sequence are random on every reset rather than fixed values.
        this.ts = UnsignedInteger.fromIntBits(RtpSession.rnd.next(1, Integer.MAX_VALUE));
        this.seq = (char) RtpSession.rnd.next(1, 65535);
        this.bytesSent = UnsignedInteger.ZERO;
        this.packetsSent = UnsignedInteger.ZERO;
        this.framesSent = UnsignedInteger.ZERO;
    }

    private void initializeFrame() {
        initializePacketSize();
        this.frame = new RtpFrame(UnsignedInteger.fromIntBits(packetSize), this.payloadType, this.ts);
    }

    private void initializeNetwork() {
        this.rtpNetworkSender = new UdpSender(this.rtpSession.getRtpEndPoint(), this.rtpSession.getTTL());
    }

    private void disposePerformanceCounters() {
    }

    private void initializePacketSize() {
    }

    private void initializePerformanceCounters() {
    }

    /**
     * What the sender needs from its session: the session's CNAME, the endpoint and TTL for UDP,
     * SSRC allocation, the RTCP report and BYE queues, logging and release of an SSRC.
     */
    public interface IRtpSession {

        SdesData getSdes();

        void addBye(UnsignedInteger ssrc);

        void logEvent(String source, String message, EventLogEntryType type);

        InetSocketAddress getRtpEndPoint();

        char getTTL();

        UnsignedInteger nextSsrc();

        void addSenderReport(UnsignedInteger ssrc, SenderReport senderReport);

        void addSdes(UnsignedInteger ssrc, SdesData sdes);

        void dispose(UnsignedInteger ssrc);
    }
}
