/*
 * Runs RtpSession over real UDP sockets against a MediaPeer on another host address, and also
 * drives session internals directly. The first test sends video and audio frames, collects the
 * frames that come back on the peer's streams through the static RtpEvents handlers, then waits
 * for the peer's BYE to remove it and both its streams. The other tests cover an SSRC taken by
 * another host, UdpSender delay checks, one participant per CNAME, and the lock order of the
 * stale-stream check, reached through reflection. RtpEvents handlers are static, so tearDown
 * clears them before closing the session and the peer.
 */
package com.dormevio.android.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.primitives.UnsignedInteger;
import com.dormevio.android.rtp.networking.UdpSender;
import com.google.gson.JsonObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import media.MediaPeer;
import org.junit.After;
import org.junit.Test;

/**
 * RTP over real sockets between two network namespaces: this JVM in the app namespace
 * (10.77.0.1, as the tests run) and the media stand-in in the media namespace (10.77.0.2), told of
 * a test session as the broker tells it.
 */
public class RtpSessionTest {
    /**
     * LOCAL is this session's CNAME; REMOTE is the CNAME the peer reports.
     */
    private static final String LOCAL = "VISTR_7", REMOTE = "OFNDR_7";
    /**
     * Only errors are printed, so test output stays quiet unless something fails.
     */
    private static final Logger LOG = new Logger() {
        public void log(String source, String message) { }
        public void logWarning(String source, String message) { }
        public void logError(String source, String message) { System.out.println(source + ": " + message); }
    };
    /**
     * Synchronized lists, because session threads append to them while the test thread reads;
     * iterating them still needs the list lock, as containsAll below takes.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<ByteBuffer> video = Collections.synchronizedList(new ArrayList<>());
    private final List<ByteBuffer> audio = Collections.synchronizedList(new ArrayList<>());
    private RtpSession session;
    private MediaPeer.Running media;

    @After
    public void tearDown() throws Exception {
        // Without this, a later test's session would fire handlers that write into this instance's
        // lists.
        RtpEvents.setRtpParticipantAddedEventHandler(null);
        RtpEvents.setRtpParticipantRemovedEventHandler(null);
        RtpEvents.setRtpStreamAddedEventHandler(null);
        RtpEvents.setRtpStreamRemovedEventHandler(null);
        if (session != null) session.dispose();
        if (media != null) media.close();
    }

    @Test
    public void framesAreSentBackFromTheOtherNamespaceAndItsByeEndsItsParticipantAndStreams() throws Exception {
        int port = port();
        media = MediaPeer.run(port);
        JsonObject record = new JsonObject();
        record.addProperty("kind", "test");
        record.addProperty("sessionId", 7);
        record.addProperty("mtu", 1200);
        // Tells the peer of session 7 with an MTU of 1200, matching Rtp.setMtu below.
        media.accept(record);

        RtpEvents.setRtpParticipantAddedEventHandler((s, e) ->
                events.add("added " + e.RtpParticipant.getCName() + " " + e.RtpParticipant.getIpAddress()));
        RtpEvents.setRtpParticipantRemovedEventHandler((s, e) -> events.add("removed " + e.RtpParticipant.getCName()));
        RtpEvents.setRtpStreamRemovedEventHandler((s, e) -> events.add("stream removed " + e.getStream().getProperties().getCName()));
        RtpEvents.setRtpStreamAddedEventHandler((s, e) -> {
            RtpStream stream = e.getStream();
            // The stream's payload type decides which list its frames go into.
            List<ByteBuffer> into = stream.getPayloadType() == PayloadType.dynamicVideo ? video : audio;
            // Streams under our own CNAME are skipped, so only frames from the peer are collected.
            if (!stream.getProperties().getCName().equals(LOCAL)) {
                stream.setFrameReceivedEventHandler((st, f) -> into.add(ByteBuffer.wrap(f.Frame.asBytes())));
            }
        });
        Rtp.setMtu(1200);
        session = new RtpSession(LOG, new InetSocketAddress("10.77.0.2", port), new RtpParticipant(LOCAL, LOCAL), true, true);
        RtpSender videoSender = session.createRtpSender(LOCAL + "_VID", PayloadType.dynamicVideo, new Hashtable<>());
        RtpSender audioSender = session.createRtpSender(LOCAL + "_AUD", PayloadType.dynamicAudio, new Hashtable<>());

        // Video frames span three packets at this MTU, audio frames one; each frame's bytes are its own.
        List<ByteBuffer> sentVideo = new ArrayList<>(), sentAudio = new ArrayList<>();
        long end = System.currentTimeMillis() + 15000;
        // Keeps sending until at least five frames of each kind come back or 15 s pass; i makes
        // each frame's bytes different.
        for (int i = 0; (video.size() < 5 || audio.size() < 5) && System.currentTimeMillis() < end; i++) {
            sentVideo.add(send(videoSender, 2500, i));
            sentAudio.add(send(audioSender, 80, i));
            Thread.sleep(40);
        }
        assertTrue("video sent back: " + video.size(), video.size() >= 5);
        assertTrue("audio sent back: " + audio.size(), audio.size() >= 5);
        // ByteBuffer equality compares the remaining content, so each received frame must match,
        // byte for byte, a frame this loop sent.
        synchronized (video) { assertTrue(sentVideo.containsAll(video)); }
        synchronized (audio) { assertTrue(sentAudio.containsAll(audio)); }
        assertTrue(events.toString(), events.contains("added " + REMOTE + " " + InetAddress.getByName("10.77.0.2")));

        // The stand-in leaves a test session a few seconds after its first frame: its BYE removes it.
        end = System.currentTimeMillis() + 15000;
        while (!events.contains("removed " + REMOTE) && System.currentTimeMillis() < end) Thread.sleep(100);
        // A short extra wait lets stream-removed events still in flight be recorded before they
        // are counted.
        Thread.sleep(200);
        // Two removals: the peer's video stream and its audio stream.
        assertEquals(events.toString(), 2, Collections.frequency(events, "stream removed " + REMOTE));
        assertTrue(events.toString(), events.contains("removed " + REMOTE));
    }

    @Test
    public void senderWhoseSsrcAnotherHostUsesMovesToANewOne() throws Exception {
        RtpParticipant local = new RtpParticipant(LOCAL, LOCAL);
        session = new RtpSession(LOG, new InetSocketAddress("10.77.0.2", port()), local, true, true);
        RtpSender sender = session.createRtpSender(LOCAL + "_VID", PayloadType.dynamicVideo, new Hashtable<>());
        UnsignedInteger taken = sender.getSsrc();
        // A stream for the sender's SSRC at the local address is the sender's own, so no clash is
        // seen.
        session.getStream(taken, local.getIpAddress()); // its own packets, as the listener records them
        // The same SSRC from a different address is a clash, so the sender must pick a new SSRC.
        session.getStream(taken, InetAddress.getByName("10.77.0.2")); // the same SSRC from the other host
        assertNotEquals(taken, sender.getSsrc());
        session.dispose(); // disposes the sender under its new SSRC
    }

    @Test
    public void aDelayBetweenPacketsOutOfRangeIsRefusedAndTheOldOneKept() throws Exception {
        // Built straight on UdpSender, with no session, to test only the delay setter.
        UdpSender sender = new UdpSender(new InetSocketAddress("10.77.0.2", port()), (char) 1);
        sender.setDelayBetweenPackets((short) 2);
        // A negative delay is out of range: the setter throws and the earlier value 2 must stay.
        assertThrows(IllegalArgumentException.class, () -> sender.setDelayBetweenPackets((short) -1));
        assertEquals(2, sender.getDelayBetweenPackets());
        sender.dispose();
    }

    @Test
    public void receiveOnlySessionTakesAKnownCNameFromAnotherAddress() throws Exception {
        session = new RtpSession(LOG, new InetSocketAddress("10.77.0.2", port()), null, false, true);
        // One SDES report for SSRC 76 carrying the remote CNAME, sent from two addresses below.
        SdesReport remote = new SdesReport(UnsignedInteger.valueOf(76), new RtpParticipant(REMOTE, REMOTE));
        session.processCompoundPacket(sdes(remote), InetAddress.getByName("10.77.0.2"));
        session.processCompoundPacket(sdes(remote), InetAddress.getByName("10.77.0.3"));
        // The second address does not add a participant, since the CNAME is already known.
        assertEquals(1, session.getParticipantCount());
    }

    /** The RTCP timer's stale-stream check while the listener holds participants (addOrUpdateStream). */
    @Test
    public void staleStreamCheckTakesParticipantsBeforeStreamsAndIPs() throws Exception {
        session = new RtpSession(LOG, new InetSocketAddress("10.77.0.2", port()), new RtpParticipant(LOCAL, LOCAL), true, true);
        InetAddress peer = InetAddress.getByName("10.77.0.2");
        SdesData camera = new SdesData(REMOTE, REMOTE + "_VID");
        camera.setPrivateExtension("Src", "S");
        camera.setPrivateExtension("PT", "97");
        // SSRC 76 brings the participant; SSRC 77, with the Src and PT extensions, brings a video
        // stream.
        session.processCompoundPacket(sdes(new SdesReport(UnsignedInteger.valueOf(76), new RtpParticipant(REMOTE, REMOTE)),
                new SdesReport(UnsignedInteger.valueOf(77), camera)), peer);
        session.getStream(UnsignedInteger.valueOf(77), peer).setStale(4); // the next check removes it

        Field participants = RtpSession.class.getDeclaredField("participants");
        participants.setAccessible(true);
        Method check = RtpSession.class.getDeclaredMethod("checkForStaleStreams");
        check.setAccessible(true);
        // The timer thread runs checkForStaleStreams and blocks on the participants monitor the
        // test thread holds below.
        Thread timer = new Thread(() -> { try { check.invoke(session); } catch (Exception e) { } });
        Thread listener = new Thread(() -> session.getStream(UnsignedInteger.valueOf(78), peer));
        synchronized (participants.get(session)) {
            timer.start();
            while (timer.getState() != Thread.State.BLOCKED) Thread.sleep(10);
            // The listener asks for new SSRC 78, which needs streamsAndIPs; it can finish only if
            // the timer did not take streamsAndIPs before blocking on participants.
            listener.start();
            listener.join(2000);
            assertFalse("the timer holds streamsAndIPs while it waits for participants", listener.isAlive());
        }
        // Once the test thread releases participants, the timer can finish its check.
        timer.join();
    }

    private static int port() {
        // An even port from 20000 to 29998, following the RTP-even, RTCP-next-odd convention;
        // random so repeated runs seldom clash.
        return 20000 + 2 * new Random().nextInt(5000);
    }

    /** As RtcpListener hands it on: an RR and an SDES packet of the reports, parsed from the wire. */
    private static CompoundPacket sdes(SdesReport... reports) {
        // Builds an RR plus an SDES packet, serializes it, then copies the bytes into a new
        // CompoundPacket and parses them, so the session gets a parsed packet as it would from the
        // network.
        CompoundPacket out = new CompoundPacket();
        out.addPacket(new RrPacket());
        SdesPacket packet = new SdesPacket();
        for (SdesReport report : reports) packet.addReport(report);
        out.addPacket(packet);
        byte[] bytes = out.getData().asBytes();
        CompoundPacket in = new CompoundPacket();
        // The serialized bytes must fit the new packet's buffer, or arraycopy throws.
        System.arraycopy(bytes, 0, in.getBuffer().getBuffer(), 0, bytes.length);
        in.getBuffer().setLength(bytes.length);
        in.parseBuffer();
        return in;
    }

    private static ByteBuffer send(RtpSender sender, int length, int n) {
        byte[] frame = new byte[length];
        // Mixing n into the pattern makes every frame's bytes distinct, e.g. byte 0 is 0 for n=0
        // and 31 for n=1.
        for (int i = 0; i < length; i++) frame[i] = (byte) (n * 31 + i * 7 + i / 251);
        sender.send(new BufferChunk(frame));
        return ByteBuffer.wrap(frame);
    }
}
