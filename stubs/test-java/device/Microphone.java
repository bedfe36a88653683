// Stand-in for the device's microphone under Robolectric (see the class comment).
package device;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the device's microphone, installed as the source of Robolectric's ShadowAudioRecord
 * (install() before each session): every AudioRecord reads a 440 Hz tone as 16-bit PCM at its own
 * sample rate and channel count, paced like real time. Records how many bytes were read.
 */
public class Microphone implements ShadowAudioRecord.AudioRecordSourceProvider {
    public static final AtomicLong bytesRead = new AtomicLong();

    private final Map<AudioRecord, long[]> samplesByRecord = new WeakHashMap<>();

    public static void install() {
        bytesRead.set(0);
        ShadowAudioRecord.setSourceProvider(new Microphone());
    }

    @Override
    public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
        long[] samples;
        synchronized (samplesByRecord) {
            samples = samplesByRecord.computeIfAbsent(record, r -> new long[] {0, System.nanoTime()});
        }
        int rate = record.getSampleRate(), channels = record.getChannelCount();
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                int frames = size / (2 * channels);
                for (int i = 0; i < frames; i++) {
                    short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * (samples[0] + i) / rate));
                    for (int c = 0; c < channels; c++) {
                        int at = offset + (i * channels + c) * 2;
                        data[at] = (byte) v;
                        data[at + 1] = (byte) (v >> 8);
                    }
                }
                samples[0] += frames;
                long wait = samples[1] + samples[0] * 1_000_000_000L / rate - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                bytesRead.addAndGet(frames * 2L * channels);
                return frames * 2 * channels;
            }
        };
    }
}
