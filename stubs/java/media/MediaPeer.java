// Stand-in for the media server of a visit, the other party: it runs in its own network namespace (media, 10.77.0.2, see netns/run) on the project's own RTP library, relays what the app sends back under its own participant, records a test session and plays it back, and leaves (BYE).
package media;

import com.dormevio.android.rtp.BufferChunk;
import com.dormevio.android.rtp.Logger;
import com.dormevio.android.rtp.NextFrameUnblockedException;
import com.dormevio.android.rtp.PayloadType;
import com.dormevio.android.rtp.Rtp;
import com.dormevio.android.rtp.RtpEvents;
import com.dormevio.android.rtp.RtpParticipant;
import com.dormevio.android.rtp.RtpSender;
import com.dormevio.android.rtp.RtpSession;
import com.dormevio.android.rtp.RtpStream;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Usage: {@code netns/run media java -cp CLASSPATH media.MediaPeer APP_ADDRESS PORT} (the app at
 * 10.77.0.1, PORT the media port the broker hands out; RTCP is PORT + 1); the start feeds it the
 * broker's output. Tests use {@code MediaPeer.run(port)} and hand the result to
 * {@code BrokerServer.onSessionStart}; it must run from the project directory.
 *
 * It learns of each session on its standard input: one line per session start holding the broker's
 * session record (kind, sessionId, mtu), as BrokerServer.onSessionStart hands it over or as the broker
 * prints it ("broker: session started {...}"); other lines are echoed. A new session ends the one
 * before. The app's participant is VISTR_id, or OFNDR_id in the playback session
 * (VideoSession.localParticipantCName); this side takes the other name, and sends on the app's
 * payload types once the app's participant is seen (creating a sender sends RTCP at once, so the app
 * learns the streams before the first frame). Kinds:
 * - test: each frame of the app's streams is sent back and recorded; it leaves TEST_MILLIS after the
 *   first frame;
 * - playback: the recording of that session id is sent with its timing, then it leaves;
 * - visit: frames are sent back until the app leaves.
 * When the app's participant leaves (BYE or time-out), the session ends too.
 */
public final class MediaPeer {
    static final long TEST_MILLIS = 5000;

    private final InetSocketAddress app;
    private final Map<Integer, List<Frame>> recordings = new HashMap<>();
    private Session current;

    private MediaPeer(InetSocketAddress app) { this.app = app; }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: media.MediaPeer APP_ADDRESS PORT");
            System.exit(2);
        }
        MediaPeer peer = new MediaPeer(new InetSocketAddress(args[0], Integer.parseInt(args[1])));
        System.out.println("media: sending to " + args[0] + ":" + args[1] + ", session starts read from standard input");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.startsWith("{")) System.out.println(line);
            int brace = line.indexOf('{');
            if (brace >= 0 && (brace == 0 || line.contains("session started"))) peer.start(JsonParser.parseString(line.substring(brace)).getAsJsonObject());
        }
        peer.leave(null);
        System.exit(0);
    }

    private synchronized void start(JsonObject record) {
        leave(null);
        current = new Session(record);
    }

    /** Ends the given session (null: whichever runs) if it is still the current one: its BYE goes out. */
    private synchronized void leave(Session s) {
        if (current == null || (s != null && s != current)) return;
        try {
            current.rtp.dispose();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("media: left session " + current.id + " (" + current.kind + ")");
        current = null;
    }

    private static final class Frame {
        final PayloadType type; final long at; final byte[] data;
        Frame(PayloadType type, long at, byte[] data) { this.type = type; this.at = at; this.data = data; }
    }

    private final class Session {
        final String kind, cName;
        final int id;
        final List<Frame> recording;
        final long began = System.currentTimeMillis();
        RtpSession rtp;
        RtpSender video, audio;
        boolean timed;

        Session(JsonObject record) {
            kind = record.get("kind").getAsString();
            id = record.get("sessionId").getAsInt();
            cName = (kind.equals("playback") ? "VISTR_" : "OFNDR_") + id;
            if (kind.equals("test")) {
                recordings.put(id, recording = Collections.synchronizedList(new ArrayList<>()));
            } else {
                List<Frame> r = recordings.getOrDefault(id, Collections.synchronizedList(new ArrayList<>()));
                synchronized (r) { recording = new ArrayList<>(r); }
            }
            Rtp.setMtu(record.get("mtu").getAsInt());
            // The handlers are static: each runs on its own thread and checks that the event is this session's.
            RtpEvents.setRtpParticipantAddedEventHandler((s, e) -> {
                if (!e.RtpParticipant.getCName().equals(cName)) new Thread(() -> { if (senders(s) && kind.equals("playback")) play(); }).start();
            });
            RtpEvents.setRtpStreamAddedEventHandler((s, e) -> {
                if (!e.getStream().getProperties().getCName().equals(cName)) new Thread(() -> relay(s, e.getStream())).start();
            });
            RtpEvents.setRtpParticipantRemovedEventHandler((s, e) -> {
                if (!e.RtpParticipant.getCName().equals(cName)) new Thread(() -> { if (mine(s)) leave(this); }).start();
            });
            synchronized (this) { rtp = new RtpSession(new Log(), app, new RtpParticipant(cName, cName), true, true); }
            System.out.println("media: joined session " + id + " (" + kind + ") as " + cName);
        }

        synchronized boolean mine(RtpSession s) { return s == rtp; }

        /** Once the app's participant is here: the senders (false if the event is not this session's or it ended). */
        synchronized boolean senders(RtpSession s) {
            if (s != rtp) return false;
            try {
                if (video == null) {
                    video = rtp.createRtpSender(cName + "_VID", PayloadType.dynamicVideo, new Hashtable<>());
                    audio = rtp.createRtpSender(cName + "_AUD", PayloadType.dynamicAudio, new Hashtable<>());
                }
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        }

        /** Sends the recording with its timing (from its first frame), then leaves. */
        void play() {
            long start = System.currentTimeMillis() - (recording.isEmpty() ? 0 : recording.get(0).at);
            try {
                for (Frame f : recording) {
                    long wait = start + f.at - System.currentTimeMillis();
                    if (wait > 0) Thread.sleep(wait);
                    sender(f.type).send(new BufferChunk(f.data));
                }
                Thread.sleep(500);
            } catch (Exception e) {
                return;   // the session ended meanwhile
            }
            leave(this);
        }

        /** Sends the app's stream back on the sender of its payload type, and records it in a test. */
        void relay(RtpSession s, RtpStream stream) {
            if (kind.equals("playback") || !senders(s)) return;
            stream.setIsUsingNextFrame(true);
            try {
                while (true) {
                    byte[] frame = stream.nextFrame().asBytes();   // sending consumes a chunk
                    sender(stream.getPayloadType()).send(new BufferChunk(frame));
                    if (!kind.equals("test")) continue;
                    recording.add(new Frame(stream.getPayloadType(), System.currentTimeMillis() - began, frame));
                    synchronized (this) {
                        if (timed) continue;
                        timed = true;
                    }
                    new Thread(() -> {
                        try { Thread.sleep(TEST_MILLIS); } catch (InterruptedException e) { return; }
                        leave(this);
                    }).start();
                }
            } catch (NextFrameUnblockedException e) {
                // the stream or the session is gone
            } catch (RuntimeException e) {
                System.out.println("media: relay of session " + id + " stopped: " + e);
            }
        }

        synchronized RtpSender sender(PayloadType type) { return type == PayloadType.dynamicVideo ? video : audio; }
    }

    private static final class Log implements Logger {
        public void log(String source, String message) { System.out.println("media: " + source + ": " + message); }
        public void logWarning(String source, String message) { log(source, "warning: " + message); }
        public void logError(String source, String message) { log(source, "error: " + message); }
    }

    // ---- for in-process callers ----
    /**
     * Runs the stand-in as its own JVM in the media namespace (netns/run, from the project directory),
     * the app at 10.77.0.1; its output goes to System.out. accept tells it of a session start
     * ({@code broker.onSessionStart(media)}); close ends the current session and the JVM.
     */
    public static Running run(int port) throws IOException {
        Process p = new ProcessBuilder("netns/run", "media", System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), MediaPeer.class.getName(), "10.77.0.1", String.valueOf(port))
                .redirectErrorStream(true).start();
        Running running = new Running(p);
        Thread out = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    System.out.println(line);
                    if (line.startsWith("media: joined session ")) running.joined.release();
                }
            } catch (IOException e) {
                // the process is gone
            }
        }, "media-output");
        out.setDaemon(true);
        out.start();
        return running;
    }

    public static final class Running implements Consumer<JsonObject>, AutoCloseable {
        private final Process process;
        private final OutputStream in;
        private final Semaphore joined = new Semaphore(0);

        private Running(Process process) { this.process = process; this.in = process.getOutputStream(); }

        /** Returns once the stand-in is in the session (as a media server would be before the broker answers). */
        @Override
        public synchronized void accept(JsonObject session) {
            try {
                in.write((session + "\n").getBytes(StandardCharsets.UTF_8));
                in.flush();
                if (!joined.tryAcquire(20, TimeUnit.SECONDS)) throw new IllegalStateException("media stand-in did not join " + session);
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("media stand-in is not running", e);
            }
        }

        @Override
        public void close() throws Exception {
            in.close();
            if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
        }
    }
}
