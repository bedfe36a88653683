/*
 * Checks one round trip through the Opus wrapper. A generated tone is encoded with voice settings,
 * and the packet, trimmed to the encoded length, must decode back to the full 960-sample frame.
 * The encoder is destroyed before the decoder is created, so one Opus instance serves both in
 * turn.
 */
package com.selnerix.atgopus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class OpusTest {
    @Test
    public void frameSurvivesEncodeAndDecode() {
        assertTrue(Opus.IS_AVAILABLE);
        int rate = 48000, samples = 960; // 20 ms mono, 16-bit little-endian PCM
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            // An amplitude of 8000 stays well inside the short range, so the cast never wraps. At
            // 440 Hz the frame holds 960 × 440 / 48000 = 8.8 cycles.
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }

        Opus opus = new Opus();
        assertTrue(opus.createEncoder(rate, 1, OpusApplication.Voip));
        opus.setEncoderBitrate(32000);
        opus.setEncoderSignal(OpusSignal.Voice);
        opus.setEncoderForceChannels(OpusForceChannels.Mono);
        opus.setEncoderInbandFec(OpusInbandFec.Enabled);
        opus.setEncoderPacketLossPercentage(10);
        byte[] packet = new byte[4000];
        int n = opus.encode(pcm, 0, packet);
        opus.destroyEncoder();
        assertTrue("encode returned " + n, n > 0);

        opus.createDecoder(rate, 1);
        byte[] out = new byte[4 + samples * 2];
        assertEquals(samples, opus.decode(Arrays.copyOf(packet, n), 0, out, 4));
        opus.destroyDecoder();
    }
}
