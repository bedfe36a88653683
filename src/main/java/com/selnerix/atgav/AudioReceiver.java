package com.selnerix.atgav;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.dormevio.android.rtp.BufferChunk;
import com.dormevio.android.rtp.NextFrameUnblockedException;
import com.dormevio.android.rtp.RtpStream;
import com.selnerix.atgopus.Opus;

/**
 * Decodes incoming Opus frames and plays them on the voice call stream.
 */
public class AudioReceiver {
    private static final String TAG = "AudioReceiver";
    private static final int SAMPLE_RATE = 48000;
    private static final int CHANNELS = 1;

    private final Opus opus = new Opus();
    private final RtpStream stream;
    /**
     * Largest number of samples per channel one incoming frame may decode to.
     */
    private final int frameSize;
    private Thread decodeThread;

    public AudioReceiver(int frameSize, RtpStream stream) {
        this.frameSize = frameSize;
        this.stream = stream;
        // Must be set so that stop() can unblock a pending nextFrame() call.
        stream.setIsUsingNextFrame(true);
        decodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                decodeLoop();
            }
        }, "audioReceiver");
        decodeThread.setDaemon(true);
    }

    public synchronized void start() {
        decodeThread.start();
    }

    /**
     * Unblocking nextFrame ends the loop, which releases the player and decoder on its own thread.
     * Once decodeThread is null, repeat calls do nothing.
     */
    public synchronized void stop() {
        if (decodeThread != null) {
            stream.unblockNextFrame();
            try {
                decodeThread.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            decodeThread = null;
        }
    }

    private void decodeLoop() {
        Log.i(TAG, "Audio decode loop started");
        opus.createDecoder(SAMPLE_RATE, CHANNELS);
        byte[] pcm = new byte[frameSize * CHANNELS * 2];
        int bufferSize = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), pcm.length * 4);
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
                AudioTrack.MODE_STREAM);
        audioTrack.play();
        try {
            // The loop only exits through NextFrameUnblockedException. A frame that fails to
            // decode is skipped.
            while (true) {
                BufferChunk bc = stream.nextFrame();
                // The decoder reads the packet up to the end of the array, so it gets a copy.
                int samples = opus.decode(bc.asBytes(), 0, pcm, 0);
                if (samples > 0) {
                    audioTrack.write(pcm, 0, samples * CHANNELS * 2);
                } else {
                    Log.d(TAG, "Opus decode failed: " + samples);
                }
            }
        } catch (NextFrameUnblockedException e) {
            Log.i(TAG, "Audio decode next frame unblocked");
            audioTrack.stop();
            audioTrack.release();
            opus.destroyDecoder();
        }
    }
}
