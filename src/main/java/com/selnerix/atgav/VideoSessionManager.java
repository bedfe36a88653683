/*
 * Builds and tears down one live session: an optional control channel, an RTP session with a video
 * and an audio sender, a camera-to-network VideoSender, an AudioSender, and a VideoReceiver and
 * AudioReceiver for the remote side. start registers RTP event handlers, creates the RTP session
 * in a background task, and starts the senders on the main thread once it exists; receivers appear
 * when the first frame of each remote stream arrives. stop clears the handlers and stops every
 * part in a background task, disposing the RTP session last; the stopped flag covers a stop that
 * comes before the session exists.
 */
package com.selnerix.atgav;

import android.os.AsyncTask;
import android.renderscript.RenderScript;
import android.util.Log;

import com.dormevio.android.rtp.EventArgs;
import com.dormevio.android.rtp.FirstFrameReceivedEventHandler;
import com.dormevio.android.rtp.PayloadType;
import com.dormevio.android.rtp.Rtp;
import com.dormevio.android.rtp.RtpEvents;
import com.dormevio.android.rtp.RtpParticipant;
import com.dormevio.android.rtp.RtpParticipantEventArgs;
import com.dormevio.android.rtp.RtpParticipantRemovedEventHandler;
import com.dormevio.android.rtp.RtpSender;
import com.dormevio.android.rtp.RtpSession;
import com.dormevio.android.rtp.RtpStream;

import java.util.Hashtable;

public class VideoSessionManager {
    private static final String TAG = "VideoSessionManager";

    private final VideoSession videoSession;
    private final OnDataReceivedListener onDataReceivedListener;
    private final OnParticipantLeaveListener onParticipantLeaveListener;
    private final Runnable onConnect;
    private final Runnable onTimeout;
    /**
     * Identifies this end; its CName tells local streams and participants from remote ones in both
     * event handlers.
     */
    private final RtpParticipant localParticipant;

    private RtpSession session;
    private boolean stopped = false;   // stop() has run; read on the main thread by onPostExecute
    private VideoReceiver videoReceiver;
    private VideoSender videoSender;
    private AudioReceiver audioReceiver;
    private AudioSender audioSender;
    private ControlChannel controlChannel;

    public VideoSessionManager(VideoSession videoSession,
                               OnDataReceivedListener onDataReceivedListener,
                               OnParticipantLeaveListener onParticipantLeaveListener,
                               Runnable onConnect,
                               Runnable onTimeout) {
        this.videoSession = videoSession;
        this.onDataReceivedListener = onDataReceivedListener;
        this.onParticipantLeaveListener = onParticipantLeaveListener;
        this.onConnect = onConnect;
        this.onTimeout = onTimeout;

        String localParticipantCName = videoSession.localParticipantCName();
        this.localParticipant = new RtpParticipant(localParticipantCName, localParticipantCName);
    }

    public synchronized void start(final SurfaceTextureDetails outgoingTextureDetails,
                      final SurfaceTextureDetails incomingTextureDetails,
                      final RenderScript rs) {

        ControlInformation controlInformation = videoSession.getControlInformation();
        Log.i(TAG, "Control channel information: " + controlInformation);

        // Without control information no control channel is created, and stop skips it.
        if (controlInformation != null) {
            controlChannel = new ControlChannel(controlInformation, videoSession.getDestination().getAddress(), onConnect, onTimeout);
            controlChannel.start();
        }

        // The handler is set on the RtpStream class rather than on this session, so stop clears it
        // again to keep later streams from reaching this manager.
        RtpStream.setFirstFrameReceivedEventHandler(new FirstFrameReceivedEventHandler() {
            @Override
            public void onFirstFrameReceived(RtpStream rtpStream, EventArgs e) {
                Log.i(TAG, "First frame received: " + rtpStream.getProperties().getCName());
                boolean isRemoteStream = !rtpStream.getProperties().getCName().equals(localParticipant.getCName());

                // Only remote streams start receivers, one per payload type, and the listener is
                // told before the receiver starts.
                if (isRemoteStream && rtpStream.getPayloadType() == PayloadType.dynamicVideo) {
                    onDataReceivedListener.onData(false);
                    videoReceiver = new VideoReceiver(rtpStream, incomingTextureDetails, rs);
                    videoReceiver.start();
                }
                if (isRemoteStream && rtpStream.getPayloadType() == PayloadType.dynamicAudio) {
                    onDataReceivedListener.onData(true);
                    // The frame size comes from VideoSession: 960 for a test visitor, 1920
                    // otherwise.
                    audioReceiver = new AudioReceiver(videoSession.getFrameSize(), rtpStream);
                    audioReceiver.start();
                }
            }
        });

        RtpEvents.setRtpParticipantRemovedEventHandler(new RtpParticipantRemovedEventHandler() {
            @Override
            public void onRtpParticipantRemoved(RtpSession rtpSession, RtpParticipantEventArgs e) {
                // Removal of the local participant is ignored.
                if (!e.RtpParticipant.getCName().equals(localParticipant.getCName())) {
                    onParticipantLeaveListener.otherParticipantLeft();
                    // VideoReceiver.stop blocks in join, so the receivers are stopped in a
                    // background task instead of on the thread that delivers the event.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            if (videoReceiver != null) {
                                videoReceiver.stop();
                                videoReceiver = null;
                            }
                            if (audioReceiver != null) {
                                audioReceiver.stop();
                                audioReceiver = null;
                            }
                            return null;
                        }
                    }.execute();
                }
            }
        });

        new AsyncTask<Void, String, RtpDetails>() {
            @Override
            protected RtpDetails doInBackground(Void... aVoid) {
                // The MTU is set before the session and its senders are created, and this work
                // runs off the main thread.
                Rtp.setMtu(videoSession.getMtu());
                RtpSession rtpSession = new RtpSession(new AndroidLogger(),
                        videoSession.getDestination(),
                        localParticipant,
                        true,
                        true);
                // Stream names come from VideoSession, so a test session sends under the visitor
                // names whatever joinAsInmate says.
                RtpSender rtpVideoSender = rtpSession.createRtpSender(
                        videoSession.getLiveVideoStreamName(),
                        PayloadType.dynamicVideo,
                        new Hashtable<>());

                RtpSender rtpAudioSender = rtpSession.createRtpSender(
                        videoSession.getLiveAudioStreamName(),
                        PayloadType.dynamicAudio,
                        new Hashtable<>());

                // RtpDetails carries the session and both senders to onPostExecute, which
                // AsyncTask runs on the main thread.
                return new RtpDetails(rtpSession, rtpAudioSender, rtpVideoSender);
            }

            @Override
            protected void onPostExecute(RtpDetails rtpDetails) {
                session = rtpDetails.rtpSession;
                // stop() ran first: nothing starts, and the session goes at once.
                if (stopped) {
                    try {
                        session.dispose();
                    } catch (Exception e) {
                        Log.e(TAG, "Error stopping rtp rtpSession", e);
                    }
                    return;
                }

                // VpxNetworkSender wraps the video RTP sender as the PacketHandler that gets
                // encoded packets from VideoSender's camera pipeline.
                VpxNetworkSender sender = new VpxNetworkSender(rtpDetails.rtpVideoSender);
                // The VideoSender constructor throws an AssertionError when the device has no
                // front-facing camera.
                videoSender = new VideoSender(new FrontFacingCameraSelector(), sender, videoSession.getVideoEncoderConfiguration());
                videoSender.start(outgoingTextureDetails);

                audioSender = new AudioSender(rtpDetails.rtpAudioSender);
                audioSender.start();
            }
        }.execute();

    }

    public synchronized void stop() {
        // Set first so that an onPostExecute which has not yet run disposes the new session and
        // starts nothing.
        stopped = true;
        RtpStream.setFirstFrameReceivedEventHandler(null);
        RtpEvents.setRtpParticipantRemovedEventHandler(null);
        // VideoReceiver and VideoSender stops block on thread joins, so they run in a background
        // task and stop itself returns at once.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (controlChannel != null) {
                    controlChannel.stop();
                }
                if (videoReceiver != null) {
                    videoReceiver.stop();
                }
                if (audioReceiver != null) {
                    audioReceiver.stop();
                }
                if (videoSender != null) {
                    videoSender.stop();
                }
                if (audioSender != null) {
                    audioSender.stop();
                }
                try {
                    // Dispose comes last, after every sender and receiver has been stopped; any
                    // exception is logged and swallowed so the task ends normally.
                    session.dispose();
                } catch (Exception e) {
                    Log.e(TAG, "Error stopping rtp rtpSession", e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Result of the session-building task: the session and its two senders.
     */
    private static class RtpDetails {
        final RtpSender rtpAudioSender;
        final RtpSession rtpSession;
        final RtpSender rtpVideoSender;

        public RtpDetails(RtpSession rtpSession, RtpSender rtpAudioSender, RtpSender rtpVideoSender) {
            this.rtpAudioSender = rtpAudioSender;
            this.rtpSession = rtpSession;
            this.rtpVideoSender = rtpVideoSender;
        }
    }
}
