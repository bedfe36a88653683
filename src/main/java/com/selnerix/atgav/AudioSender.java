package com.selnerix.atgav;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.dormevio.android.rtp.BufferChunk;
import com.dormevio.android.rtp.RtpSender;
import com.selnerix.atgopus.Opus;
import com.selnerix.atgopus.OpusApplication;
import com.selnerix.atgopus.OpusSignal;

/**
 * Records the microphone, encodes each 20 ms frame with Opus and sends every packet as one RTP
 * frame. Recording and encoding run on their own thread.
 */
public class AudioSender {
    private static final String TAG = "AudioSender";
    private static final int SAMPLE_RATE = 48000;
    private static final int CHANNELS = 1;
    /**
     * Samples per channel in one frame: 960 at 48 kHz is 20 ms.
     */
    private static final int FRAME_SIZE = 960;
    private static final int BIT_RATE = 32000;
    /**
     * Largest Opus packet for one frame.
     */
    private static final int MAX_PACKET_SIZE = 1275;

    private final Opus opus = new Opus();
    private final RtpSender rtpSender;
    private volatile boolean stopRequested = false;
    private Thread encodeThread;

    public AudioSender(RtpSender rtpSender) {
        this.rtpSender = rtpSender;
    }

    public synchronized void start() {
        if (encodeThread == null) {
            stopRequested = false;
            encodeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    encodeLoop();
                }
            }, "audioSender");
            encodeThread.setDaemon(true);
            encodeThread.start();
        } else {
            Log.e(TAG, "Already Sending!");
        }
    }

    /**
     * The loop notices the request after the frame being read, so the join waits at most one
     * frame.
     */
    public synchronized void stop() {
        stopRequested = true;
        if (encodeThread != null) {
            try {
                encodeThread.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            encodeThread = null;
        }
    }

    private void encodeLoop() {
        if (!opus.createEncoder(SAMPLE_RATE, CHANNELS, OpusApplication.Voip)) {
            AtgAssert.fail("Opus encoder could not be created");
        }
        opus.setEncoderBitrate(BIT_RATE);
        opus.setEncoderSignal(OpusSignal.Voice);

        // The encoder takes the whole array as one frame, so it is sized exactly.
        byte[] pcm = new byte[FRAME_SIZE * CHANNELS * 2];
        byte[] packet = new byte[MAX_PACKET_SIZE];
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), pcm.length * 4);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize);
        audioRecord.startRecording();
        Log.i(TAG, "Audio encode loop started");

        while (!stopRequested && readFrame(audioRecord, pcm)) {
            int length = opus.encode(pcm, 0, packet);
            if (length < 0) {
                Log.e(TAG, "Opus encode failed: " + length);
                continue;
            }
            // A failed send is logged and the packet is dropped without retry.
            try {
                rtpSender.send(new BufferChunk(packet, 0, length));
            } catch (Exception ex) {
                Log.e(TAG, "Error sending audio", ex);
            }
        }

        audioRecord.stop();
        audioRecord.release();
        opus.destroyEncoder();
        Log.i(TAG, "Audio encode loop stopped");
    }

    /**
     * Fills the whole frame; false if the microphone reports an error.
     */
    private boolean readFrame(AudioRecord audioRecord, byte[] pcm) {
        int read = 0;
        while (read < pcm.length) {
            int count = audioRecord.read(pcm, read, pcm.length - read);
            if (count < 0) {
                Log.e(TAG, "Microphone read failed: " + count);
                return false;
            }
            read += count;
        }
        return true;
    }
}
