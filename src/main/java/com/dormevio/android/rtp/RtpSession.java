/*
 * Runs one RTP/RTCP session over a multicast group, either joined directly or reached through a
 * reflector, and keeps tables that link each SSRC to its sender IP and stream, each CNAME to a
 * participant, and each SSRC to its participant. Incoming RTCP compound packets arrive through
 * processCompoundPacket and are sent by packet type to handlers that add, refresh or remove
 * participants and streams in those tables. The RTCP sender calls rtcpReportIntervalReached to age
 * stale entries and fill the shared CompoundPacketBuilder with local data and receiver reports.
 * Constructors validate their arguments and then call initialize, which opens listeners and
 * registers the local participant under a fresh random SSRC. Where two table locks are nested,
 * participants is always taken before streamsAndIPs.
 */
package com.dormevio.android.rtp;

import com.dormevio.android.rtp.networking.Utility;
import com.google.common.primitives.UnsignedInteger;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

/**
 * Implements the session callback interfaces of the RTP and RTCP senders and listeners, so those
 * classes can report packets back to this object and ask it for SSRCs, endpoints and RTCP content.
 */
public class RtpSession implements RtcpSender.IRtpSession, RtcpListener.IRtpSession, RtpSender.IRtpSession, RtpListener.IRtpSession, IDisposable {
    private final IPStreamPairHashtable streamsAndIPs = new IPStreamPairHashtable();                               // used to find the source stream
    private final CNameToParticipantHashtable participants = new CNameToParticipantHashtable();                    // used to find the participant
    private final SSRCToParticipantHashtable ssrcToParticipant = new SSRCToParticipantHashtable();                 // used to find participant related to a stream ssrc
    /**
     * Local senders keyed by their current SSRC; handleSSRCConflict re-keys a sender after it
     * changes SSRC.
     */
    private final SSRCToSenderHashtable rtpSenders = new SSRCToSenderHashtable();
    /**
     * Time of the last stale check; rtcpReportIntervalReached runs the stale checks only once more
     * than 5 seconds have passed since this.
     */
    private Date lastCleanUp = new Date();
    /**
     * The local participant; null means a receive-only session that has no RTCP sender and no
     * local SSRC.
     */
    private RtpParticipant participant = null;
    private InetSocketAddress nextHopEP = null;             // same as multicast EP if there's no reflector
    /**
     * Multicast group address; RTCP uses the same address on the next port.
     */
    private InetSocketAddress groupEP = null;
    private boolean rtpTraffic = false;
    private boolean receiveData = false;
    public static final int defaultNetworkTimeout = -1;
    private RtcpListener rtcpListener = null;
    private RtcpSender rtcpSender = null;
    private RtpListener rtpListener = null;
    /**
     * Guarded by the lock on this in dispose, so the teardown runs at most once.
     */
    private boolean disposed = false;
    /**
     * Shared across calls: addBye, addSdes and addSenderReport append to it, and
     * rtcpReportIntervalReached returns this same instance.
     */
    private final CompoundPacketBuilder cpb = new CompoundPacketBuilder();
    private static final int IPHeaderOverhead = 42;                     // 20 bytes for an IP header 8 byte for the UDP header 12 bytes for the RTP header and 2 for RTCP
    private static final int rtcpMissedIntervalsTimeout = 5;        // after x number of intervals expire without RTP or RTCP we time out participants
    /**
     * Applied to senders created after it is set and to streams created in addOrUpdateStream;
     * objects that already exist keep what they had.
     */
    private PacketTransform packetTransform = null;
    private final Logger logger;

    /**
     * Direct multicast session. Valid combinations: a null local participant with rtpTraffic false
     * and receiveData true gives listen-only; a local participant with rtpTraffic true may set
     * receiveData false to send only. A local participant with rtpTraffic false and receiveData
     * false throws, because it would neither send RTP nor receive anything.
     */
    public RtpSession(Logger logger,
                      InetSocketAddress multicastEP, RtpParticipant local, boolean rtpTraffic, boolean receiveData) {
        this.logger = logger;

        if (multicastEP == null) {
            throw new ArgumentNullException("multicastEP");
        }

        if (local == null && rtpTraffic) {
            throw new ArgumentException("Incompatible Arguments Status");
        }

        if (!receiveData && (local == null || !rtpTraffic)) {
            throw new ArgumentException("Incompatible Arguments");
        }

        // The field is static, so every session in the process shares it and the last constructed
        // session decides its value.
        Utility.multicastIP = multicastEP.getAddress();

        // With no reflector, packets go straight to the group, so the next hop and the group are
        // the same endpoint.
        nextHopEP = multicastEP;
        this.groupEP = nextHopEP;
        participant = local;
        this.rtpTraffic = rtpTraffic;
        this.receiveData = receiveData;

        initialize();
    }

    /**
     * Reflector variant: outgoing traffic and the RTCP sender target the reflector, while the RTP
     * listener is also given the multicast group as its group endpoint.
     */
    public RtpSession(Logger logger,
                      InetSocketAddress multicastEP, RtpParticipant local, boolean rtpTraffic, boolean receiveData,
                      InetSocketAddress reflectorNetworkPeer) {
        this.logger = logger;

        if (multicastEP == null) {
            throw new ArgumentNullException("multicastEP");
        }

        if (local == null && rtpTraffic) {
            throw new ArgumentException("Incompatible Arguments");
        }

        if (!receiveData && (local == null || !rtpTraffic)) {
            throw new ArgumentException("Incompatible Arguments");
        }

        if (reflectorNetworkPeer == null) {
            throw new ArgumentNullException("Reflector EP Not Set Properly");
        }

        Utility.multicastIP = multicastEP.getAddress();

        nextHopEP = reflectorNetworkPeer;
        this.groupEP = multicastEP;
        participant = local;
        this.rtpTraffic = rtpTraffic;
        this.receiveData = receiveData;

        initialize();
    }

    /**
     * Throws RtpTrafficDisabledException when the session was built without RTP traffic. The new
     * sender is registered and announced before it is returned.
     */
    public RtpSender createRtpSender(String name, PayloadType payloadType, Hashtable<String, String> payloadProperties) {
        validateRtpTraffic();
        RtpSender rtpSender = RtpSender.createInstance(this, name, payloadType, payloadProperties);
        _createRtpSender(rtpSender);
        return rtpSender;
    }

    public PacketTransform getPacketTransform() {
        return packetTransform;
    }

    public void setPacketTransform(PacketTransform val) {
        packetTransform = val;
    }

    public void dispose() throws Exception {
        dispose(true);
    }

    /**
     * Holding the lock on this while checking and setting disposed makes a second or concurrent
     * call return without doing anything.
     */
    private void dispose(boolean disposeAllObjects) throws Exception {
        synchronized (this) {
            if (!disposed) {
                disposed = true;
                if (disposeAllObjects) {
                    disposeThreads();
                    disposePerformanceCounters();
                    disposeNetwork();
                }
            }
        }
    }

    private void disposePerformanceCounters() {

    }

    private void disposeThreads() {

    }

    /**
     * The order matters. A BYE for the local SSRC is queued and flushed while rtcpSender is still
     * open. The listeners, senders and streams are closed next, and rtcpSender is disposed last.
     */
    private void disposeNetwork() throws Exception {
        if (participant != null) {
            addBye(participant.getSsrc());
            rtcpSender.sendRtcpDataNow();
        }

        if (receiveData) {
            rtcpListener.dispose();
        }

        if (participant != null) {
            if (rtpTraffic) {
                disposeRtpSenders();
                disposeRtpStreams();
                if (receiveData) {
                    rtpListener.dispose();
                }
            }

            removeParticipant(participant);
            rtcpSender.dispose();
        }
    }

    private void disposeRtpStreams() {
        synchronized (participants) {
            synchronized (streamsAndIPs) {
                // removeSsrc deletes entries from streamsAndIPs during this loop, so the loop
                // walks a snapshot of the keys.
                UnsignedInteger[] items = Arrays.copyOf(streamsAndIPs.getKeys(), streamsAndIPs.getKeys().length);   // need a copy for safe enumeration
                for (UnsignedInteger item : items) {
                    if (streamsAndIPs.getStream(item) != null) {
                        // Passing true means a stream whose SSRC is also a participant's own SSRC
                        // takes the whole participant with it.
                        removeSsrc(item, true);
                    }
                }
            }
        }
    }

    private void disposeRtpSenders() throws Exception {
        synchronized (rtpSenders) {
            // Iterates a clone so that entries removed while senders are disposed do not disturb
            // the loop.
            for (RtpSender rtpSender : rtpSenders.clone().getValues()) {
                rtpSender.dispose();
            }
        }
    }

    private void initializeThreads() {

    }

    private void initializePerformanceCounters() {

    }

    private void initializeDiagnostics() {

    }

    private void initialize() {
        initializeNetwork();
        initializePerformanceCounters();
        initializeThreads();
        initializeDiagnostics();
    }

    /**
     * An RTP listener is created only when receiving and a local participant sends RTP traffic; an
     * RTCP listener is created whenever the session receives. The local participant is entered
     * into the tables like a remote one, so a packet that reuses its SSRC from another IP reaches
     * handleSSRCConflict.
     */
    private void initializeNetwork() {
        if (receiveData) {
            if (participant != null && rtpTraffic) {
                rtpListener = new RtpListener(nextHopEP, groupEP, this);
            }
            rtcpListener = new RtcpListener(getRtcpNextHopEndPoint(), getRtcpGroupEndPoint(), this);
        }

        if (participant != null) {
            participant.setIpAddress(Utility.getLocalMulticastInterface());
            UnsignedInteger localSsrc = nextSsrc();
            addParticipant(localSsrc, participant);
            // Records the local SSRC against the local interface address, the IP that later
            // packets for this SSRC are compared with.
            addSsrcToIp(localSsrc, participant.getIpAddress());
            rtcpSender = new RtcpSender(getRtcpNextHopEndPoint(), this);
        }
    }

    /**
     * Returns the stream for the SSRC, or null if none has been created yet. On first sight the
     * SSRC is recorded with this IP and no stream. A later packet from a different IP starts
     * conflict handling, but the recorded IP is kept.
     */
    private RtpStream addSsrcToIp(UnsignedInteger ssrc, InetAddress ipAddr) {
        IPStreamPairHashtable.IPStreamPair pair;
        synchronized (streamsAndIPs) {
            pair = streamsAndIPs.get(ssrc);
            if (pair == null) {
                pair = new IPStreamPairHashtable.IPStreamPair(ipAddr, null);
                streamsAndIPs.add(ssrc, pair);
            }
            else if (!pair.getSenderIP().equals(ipAddr)) {
                handleSSRCConflict(ssrc, ipAddr);
            }
        }

        return pair.getStream();
    }

    /**
     * When a local sender owns the SSRC, the sender picks a new SSRC and is re-keyed under it. If
     * the SSRC was also the participant's own, the participant adopts the sender's new SSRC and
     * the SSRC-to-participant entry moves with it. A clash between two remote hosts is only
     * logged.
     */
    private void handleSSRCConflict(UnsignedInteger ssrc, InetAddress ip) {
        if (rtpSenders.containsKey(ssrc)) {
            RtpSender rtpSender = rtpSenders.get(ssrc);
            rtpSender.ssrcConflictDetected();
            rtpSenders.remove(ssrc);
            rtpSenders.set(rtpSender.getSsrc(), rtpSender);
            if (ssrc.equals(participant.getSsrc())) {
                participant.setSsrc(rtpSender.getSsrc());
                // Clears the mapping under the old SSRC before the participant is mapped under its
                // new one.
                ssrcToParticipant.set(ssrc, null);
                ssrcToParticipant.set(participant.getSsrc(), participant);
            }

            writeEntry("SSRC Conflict Detected Local Sender" + ip.toString(), EventLogEntryType.Warning);
        }
        else {
            writeEntry("SSRC Conflict Detected Remote Machines" + ip.toString(), EventLogEntryType.Warning);
        }
    }

    /**
     * The handler is read from RtpEvents at raise time, and nothing is queued when none is
     * registered. It runs from an EventThrower work item with this session as the source.
     */
    private void raiseRtpStreamAddedEvent(final RtpStream stream) {
        final RtpStreamAddedEventHandler eh = RtpEvents.getRtpStreamAddedEventHandler();
        if (eh != null) {
            EventThrower.queueUserWorkItem(new Runnable() {
                public void run() {
                    eh.onRtpStreamAdded(RtpSession.this, new RtpStreamEventArgs(stream));
                }
            });
        }
    }

    private void raiseRtpStreamRemovedEvent(final RtpStream stream) {
        final RtpStreamRemovedEventHandler eh = RtpEvents.getRtpStreamRemovedEventHandler();
        if (eh != null) {
            EventThrower.queueUserWorkItem(new Runnable() {
                public void run() {
                    eh.onRtpStreamRemoved(RtpSession.this, new RtpStreamEventArgs(stream));
                }
            });
        }
    }

    private void raiseDuplicateCNameDetectedEvent(InetAddress[] ipAddresses) {

    }

    private void raiseParticipantTimeoutEvent(RtpParticipant participant) {

    }

    private void raiseParticipantAddedEvent(final RtpParticipant participant) {
        final RtpParticipantAddedEventHandler eh = RtpEvents.getRtpParticipantAddedEventHandler();
        if (eh != null) {
            EventThrower.queueUserWorkItem(new Runnable() {
                public void run() {
                    eh.onRtpParticipantAdded(RtpSession.this, new RtpParticipantEventArgs(participant));
                }
            });
        }
    }

    private void raiseParticipantRemovedEvent(final RtpParticipant participant) {
        final RtpParticipantRemovedEventHandler eh = RtpEvents.getRtpParticipantRemovedEventHandler();
        if (eh != null) {
            EventThrower.queueUserWorkItem(new Runnable() {
                public void run() {
                    eh.onRtpParticipantRemoved(RtpSession.this, new RtpParticipantEventArgs(participant));
                }
            });
        }
    }

    /**
     * Does nothing unless the participant's CNAME is registered. Each of the participant's stream
     * SSRCs is removed from all tables, then the CNAME entry and the mapping for the participant's
     * own SSRC go, and the removal event is raised.
     */
    private void removeParticipant(RtpParticipant participant) {
        synchronized (participants) {
            if (participants.contains(participant.getCName())) {
                for (UnsignedInteger ssrc : participant.getSsrcs()) {
                    if (streamsAndIPs.getStream(ssrc) != null) {
                        // Passing false stops removeSsrc from calling back into removeParticipant
                        // for the same participant.
                        removeSsrc(ssrc, false);
                    }
                    participant.removeSsrc(ssrc);
                    ssrcToParticipant.remove(ssrc);
                }
                participants.remove(participant.getCName());
                ssrcToParticipant.remove(participant.getSsrc());

                raiseParticipantRemovedEvent(participant);
            }
        }
    }

    /**
     * Registers the participant under its CNAME, gives it the SSRC and maps that SSRC to it, all
     * under the participants lock.
     */
    private void addParticipant(UnsignedInteger ssrc, RtpParticipant participant) {
        synchronized (participants) {
            participants.add(participant.getCName(), participant);
            participant.setSsrc(ssrc);
            ssrcToParticipant.add(ssrc, participant);
            raiseParticipantAddedEvent(participant);
        }
    }

    private void removeSsrc(UnsignedInteger ssrc, InetAddress senderIP) {
        synchronized (streamsAndIPs) {
            if (streamsAndIPs.contains(ssrc) && !senderIP.equals(streamsAndIPs.get(ssrc).getSenderIP()))
                return;
        }
        removeSsrc(ssrc, true);
    }

    /**
     * When the SSRC is a participant's own SSRC and participantRemoval is true, the whole
     * participant is removed. Otherwise only that stream is disposed and detached from its
     * participant. In every case the SSRC's entry leaves streamsAndIPs at the end.
     */
    private void removeSsrc(UnsignedInteger ssrc, boolean participantRemoval) {
        synchronized (participants) {
            RtpParticipant participant = ssrcToParticipant.get(ssrc);
            if (participant != null) {
                if (ssrc.equals(participant.getSsrc()) && participantRemoval) {
                    removeParticipant(participant);
                }
                else {
                    synchronized (streamsAndIPs) {
                        RtpStream stream = streamsAndIPs.getStream(ssrc);
                        stream.dispose();

                        if (participant.getSsrcs().contains(ssrc)) {
                            participant.removeSsrc(ssrc);
                            ssrcToParticipant.remove(ssrc);
                            raiseRtpStreamRemovedEvent(stream);
                        }
                    }
                }
            }

            synchronized (streamsAndIPs) {
                streamsAndIPs.remove(ssrc);
            }
        }
    }

    /**
     * Only participants that have no streams age here, one step per stale check, and SDES resets
     * the count. Because checks are more than 5 seconds apart, the fifth missed check, at least 25
     * seconds of silence, raises the timeout and removes the participant.
     */
    private void checkForStaleParticipants() {
        synchronized (participants) {
            // Iterates a copy because removeParticipant changes the participants table inside the
            // loop.
            for (RtpParticipant participant : new ArrayList<RtpParticipant>(participants.getValues())) {
                if (participant.getSsrcs().size() == 0) {
                    participant.setStale(participant.getStale() + 1);

                    if (participant.getStale() >= rtcpMissedIntervalsTimeout) {
                        raiseParticipantTimeoutEvent(participant);
                        removeParticipant(participant);
                    }
                }
            }
        }
    }

    /**
     * Every existing stream gains one stale step per check, and SDES for the stream resets it to
     * zero in addOrUpdateStream. When a stream reaches 5 it is removed, and if its SSRC is a
     * participant's own, the participant goes too.
     */
    private void checkForStaleStreams() {
        synchronized (participants) {
            synchronized (streamsAndIPs) {
                for (IPStreamPairHashtable.IPStreamPair pair : new ArrayList<IPStreamPairHashtable.IPStreamPair>(streamsAndIPs.getValues())) {
                    if (pair.getStream() != null) {
                        pair.getStream().setStale(pair.getStream().getStale() + 1);
                    }
                    if (pair.getStream() != null && pair.getStream().getStale() >= rtcpMissedIntervalsTimeout) {
                        removeSsrc(pair.getStream().getSsrc(), true);
                    }
                }
            }
        }
    }

    /**
     * ipAddresses holds the IP already recorded for the CNAME and then the IP of the new sender.
     * When another host uses the local CNAME, the session disposes itself on a separate thread, so
     * the disposal, which closes the listeners, does not run inside the packet handling that found
     * the conflict.
     */
    private void checkForCNameConflict(String cName, InetAddress[] ipAddresses) {
        if (!ipAddresses[0].equals(ipAddresses[1])) {
            if (participant != null && participant.getCName().equals(cName)) {
                raiseDuplicateCNameDetectedEvent(ipAddresses);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            dispose();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
            else {
                writeEntry("CName Conflict Detected Remote Machines", EventLogEntryType.Warning);
            }
        }
    }

    /**
     * The largest IP time-to-live, stored in an unsigned 16-bit char.
     */
    private static final char timeToLive = 255;
    public char getTTL() {
        return timeToLive;
    }

    public static int getIPHeaderOverhead() {
        return RtpSession.IPHeaderOverhead;
    }

    public static char getTimeToLive() {
        return timeToLive;
    }

    public void raiseNetworkTimeoutEvent(String message) {

    }

    public void raiseInvalidPacketEvent(String message) {

    }

    final static Random rnd = new Random();
    /**
     * Draws random values until one is not already a key in streamsAndIPs, so the new SSRC never
     * matches any SSRC this session has seen.
     */
    public UnsignedInteger nextSsrc() {
        UnsignedInteger ssrc;
        do {
            ssrc = UnsignedInteger.valueOf(rnd.next(1, Integer.MAX_VALUE) * rnd.next(1, 2));
        } while (streamsAndIPs.containsKey(ssrc));
        return ssrc;
    }

    /**
     * Removes the sender registered under this SSRC and throws ArgumentException when no sender
     * has that SSRC.
     */
    public void dispose(UnsignedInteger ssrc) {
        synchronized (rtpSenders) {
            if (!rtpSenders.contains(ssrc)) {
                throw new ArgumentException("RtpSession does not contain a sender for the given SSRC - " + ssrc);
            }
            rtpSenders.remove(ssrc);
        }
    }

    /**
     * Dispatches on the RTCP type code. Sender IP is passed on for the types whose handlers record
     * or check where an SSRC comes from.
     */
    private void processPacket(RtcpPacket currentPacket, InetAddress senderIP) {
        if (currentPacket.getPacketType() == PacketType.SR.getValue()) {
            processSRPacket(new SrPacket(currentPacket), senderIP);
        } else if (currentPacket.getPacketType() == PacketType.RR.getValue()) {
            processRRPacket(new RrPacket(currentPacket), senderIP);
        } else if (currentPacket.getPacketType() == PacketType.SDES.getValue()) {
            processSDESPacket(new SdesPacket(currentPacket), senderIP);
        } else if (currentPacket.getPacketType() == PacketType.BYE.getValue()) {
            processBYEPacket(new ByePacket(currentPacket), senderIP);
        } else if (currentPacket.getPacketType() == PacketType.APP.getValue()) {
            processAPPPacket(new AppPacket(currentPacket));
        } else {
            writeEntry("Received An Unhandled Rtcp Type " + currentPacket, EventLogEntryType.Warning);
        }
    }

    private void raiseAppPacketReceivedEvent(UnsignedInteger ssrc, String name, byte subType, byte[] data) {

    }

    private void processAPPPacket(AppPacket appPacket) {
        raiseAppPacketReceivedEvent(appPacket.getSsrc(), appPacket.getName(), appPacket.getSubtype(), appPacket.getData());
    }

    private void writeEntry(String entry, EventLogEntryType type) {
        logEvent("RtpSession", entry, type);
    }

    /**
     * A CNAME seen for the first time creates a participant with this SSRC and IP. A known CNAME
     * is checked for a clash of IPs, has its stale count reset and its SDES data refreshed, and
     * keeps its existing SSRC.
     */
    private void addOrUpdateParticipant(UnsignedInteger ssrc, SdesData data, InetAddress senderIP) {
        synchronized (participants) {
            String cName = data.getCName();
            RtpParticipant p = participants.get(cName);
            if (p == null) {
                addParticipant(ssrc, new RtpParticipant(data, senderIP));
            }
            else {
                checkForCNameConflict(cName, new InetAddress[] {p.getIpAddress(), senderIP});
                p.setStale(0);
                p.updateData(data);
            }
        }
    }

    /**
     * Needs the participant named by the stream's CNAME to exist already and the SSRC to be in
     * streamsAndIPs. processSDESPacket adds the SSRC just before, but a participant must come from
     * an earlier report. The first SDES creates the stream; later ones reset its stale count and
     * refresh its properties.
     */
    private void addOrUpdateStream(UnsignedInteger ssrc, SdesData data) {
        synchronized (participants) {
            synchronized (streamsAndIPs) {
                RtpParticipant p = participants.get(data.getCName());
                if (p == null) {
                    writeEntry("Cant Create A Stream No Participant", EventLogEntryType.Warning);
                    return;
                }

                IPStreamPairHashtable.IPStreamPair pair = streamsAndIPs.get(ssrc);
                if (pair == null) {
                    return;
                }
                if (pair.getStream() == null) {
                    writeEntry("Creating Stream: " + data.getCName(), EventLogEntryType.Information);
                    pair.setStream(RtpStream.createStream(rtpListener, ssrc, data));
                    pair.getStream().setPacketTransform(packetTransform);
                    ssrcToParticipant.set(ssrc, p);
                    p.addSsrc(ssrc);
                    raiseRtpStreamAddedEvent(pair.getStream());
                }
                else {
                    pair.getStream().setStale(0);
                    pair.getStream().getProperties().updateData(data);
                }
            }
        }
    }

    /**
     * The private extension "Src" marks each report as a participant ("P") or a stream ("S").
     * Reports without it only record the SSRC's IP. Stream reports are ignored when rtpTraffic is
     * false.
     */
    private void processSDESPacket(SdesPacket sdesPacket, InetAddress senderIP) {
        for (SdesReport report : sdesPacket.getReports()) {
            UnsignedInteger ssrc = report.getSsrc();  // may be a stream or a participant
            SdesData data = report.getSdesData();
            addSsrcToIp(ssrc, senderIP);
            String role = data.getPrivateExtension("Src");
            if (role != null) {
                if (role.equals("P")) {
                    addOrUpdateParticipant(ssrc, data, senderIP);
                }
                else if (role.equals("S")){
                    if (rtpTraffic) {
                        addOrUpdateStream(ssrc, data);
                    }
                }
                else {
                    writeEntry("Unsupported Role " + role, EventLogEntryType.Warning);
                }
            }
        }
    }

    /**
     * Each SSRC in the BYE goes through the IP-checked removal, so entries recorded from another
     * host stay.
     */
    private void processBYEPacket(ByePacket byePacket, InetAddress senderIP) {
        for (UnsignedInteger ssrc : byePacket.getSsrcs()) {
            removeSsrc(ssrc, senderIP);
        }
    }

    /**
     * Records the reporting SSRC's IP, which can also bring up an SSRC conflict, then raises one
     * event per report block.
     */
    private void processRRPacket(RrPacket rrpacket, InetAddress senderIP) {
        addSsrcToIp(rrpacket.getSsrc(), senderIP);

        for(ReceiverReport receiverReport : rrpacket.getReceiverReports()) {
            raiseReceiverReportEvent(rrpacket.getSsrc(), receiverReport.getSsrc(), receiverReport);
        }
    }

    private void raiseReceiverReportEvent(UnsignedInteger senderSsrc, UnsignedInteger reportSsrc, ReceiverReport receiverReport) {

    }

    /**
     * Records the SR sender's IP, which can also bring up an SSRC conflict, then passes the packet
     * size and sender report on.
     */
    private void processSRPacket(SrPacket srPacket, InetAddress senderIP) {
        addSsrcToIp(srPacket.getSsrc(), senderIP);
        raiseSenderReportReceivedEvent(srPacket.getSize(), srPacket.getSenderReport());
    }

    private void raiseSenderReportReceivedEvent(int size, SenderReport senderReport) {

    }

    public void addBye(UnsignedInteger ssrc) {
        cpb.add_BYEReport(ssrc);
    }

    public void addSdes(UnsignedInteger ssrc, SdesData data) {
        cpb.add_SDESReport(ssrc, data);
    }

    public void addSenderReport(UnsignedInteger ssrc, SenderReport senderReport) {
        cpb.add_SenderReport(ssrc, senderReport);
    }

    public SdesData getSdes() {
        // Returns the local participant as the SDES data for outgoing RTCP.
        return this.participant;
    }

    public InetSocketAddress getRtpEndPoint() {
        validateRtpTraffic();
        return this.nextHopEP;
    }

    /**
     * Example: with lastCleanUp at 0 ms, a call at 6000 ms runs the stale checks and sets
     * lastCleanUp to now. A call at exactly 5000 ms would not, because after is strict. The
     * builder then gets local participant data; with RTP traffic on, each sender updates its RTCP
     * data and each existing stream adds its receiver report.
     */
    public CompoundPacketBuilder rtcpReportIntervalReached() {
        boolean checkForStale = false;

        Date now = new Date();
        Date cleanUpPlusTimeout = new Date(lastCleanUp.getTime() + (5 * 1000));

        if (now.after(cleanUpPlusTimeout)) {
            lastCleanUp = new Date();
            checkForStale = true;
        }

        if (checkForStale) {
            this.checkForStaleParticipants();
        }

        cpb.participantData(this.participant);

        if (rtpTraffic) {
            if (checkForStale) {
                this.checkForStaleStreams();
            }

            synchronized (rtpSenders) {
                for (RtpSender sender : rtpSenders.getValues()) {
                    sender.updateRtcpData();
                }
            }

            synchronized (streamsAndIPs) {
                for (IPStreamPairHashtable.IPStreamPair pair : streamsAndIPs.getValues()) {
                    if (pair.getStream() != null) {
                        pair.getStream().addReceiverReport(cpb);
                    }
                }
            }
        }

        return cpb;
    }

    private void validateRtpTraffic() {
        if (!this.rtpTraffic) {
            throw new RtpTrafficDisabledException("Cannot Access Rtp Methods");
        }
    }

    /**
     * Error and Warning go to their matching logger methods; Information and any other severity go
     * to the plain log.
     */
    public void logEvent(String logName, String message, EventLogEntryType severity) {
        switch(severity) {
            case Error:
                logger.logError(logName, message);
                break;
            case Warning:
                logger.logWarning(logName, message);
                break;
            default:
                logger.log(logName, message);
                break;
        }
    }

    /**
     * Handles each RTCP packet of the compound packet in order, all under the same sender IP.
     */
    public void processCompoundPacket(CompoundPacket compoundPacket, InetAddress senderIP) {
        for (RtcpPacket packet : compoundPacket) {
            processPacket(packet, senderIP);
        }
    }

    public int getParticipantCount() {
        return participants.getCount();
    }

    /**
     * Requires a local participant; a receive-only session has none.
     */
    public UnsignedInteger getSsrc() {
        return participant.getSsrc();
    }

    /**
     * RTCP uses the RTP port plus one, so RTP on port 5004 means RTCP on port 5005.
     */
    private InetSocketAddress getRtcpNextHopEndPoint() {
        return new InetSocketAddress(nextHopEP.getAddress(), nextHopEP.getPort() + 1);
    }

    private InetSocketAddress getRtcpGroupEndPoint() {
        return new InetSocketAddress(groupEP.getAddress(), groupEP.getPort() + 1);
    }

    /**
     * The transform is set before the sender is registered, and RTCP is sent at once so the new
     * sender is announced. The creating thread then blocks for 250 ms, and an interrupt during
     * that wait is rethrown as a RuntimeException.
     */
    private void _createRtpSender(RtpSender rtpSender) {
        if (packetTransform != null) {
            rtpSender.setPacketTransform(packetTransform);
        }
        synchronized (rtpSenders) {
            rtpSenders.add(rtpSender.getSsrc(), rtpSender);
        }
        rtcpSender.sendRtcpDataNow();

        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks up the stream through addSsrcToIp, so the call also records the SSRC's IP or starts
     * conflict handling. It returns null until SDES has created the stream.
     */
    public RtpStream getStream(UnsignedInteger ssrc, InetAddress senderIP) {
        return addSsrcToIp(ssrc, senderIP);
    }
}
