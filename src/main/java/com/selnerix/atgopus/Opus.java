/*
 * Java front for a native Opus audio codec library, reached through JNI. The create, set, decode
 * and encode methods pass no handle, so the coder state they act on is held by the native side
 * rather than in this object. Results are compared with the native OK code: createEncoder reports
 * that as a boolean, while decoder creation and each encoder setter throw AssertionError on any
 * other code. Enum options are turned into the ints native code expects, some from native lookups
 * and some as literals.
 */
package com.selnerix.atgopus;

public class Opus {
    public static final boolean IS_AVAILABLE;

    static {
        boolean available;
        try {
            // Both libraries must load for IS_AVAILABLE to be true; if either is missing the class
            // still loads, but any native method called later throws UnsatisfiedLinkError.
            System.loadLibrary("opus");
            System.loadLibrary("opusJNI");
            available = true;
        } catch (UnsatisfiedLinkError e) {
            available = false;
        }
        IS_AVAILABLE = available;
    }

    private final long encoder = 0;

    public String getVersion() {
        return nativeGetVersionString();
    }

    private native String nativeGetVersionString();

    public void createDecoder(int sampleRate, int channels) {
        int results = nativeOpusDecoderCreate(sampleRate, channels);
        // Any status other than the native OK code is treated as a broken invariant rather than a
        // recoverable error.
        if (results != nativeGetOpusOk()) {
            throw new AssertionError();
        }
    }

    private native int nativeOpusDecoderCreate(int sampleRate, int channels);

    public void destroyDecoder() {
        nativeOpusDecoderDestroy();
    }

    private native void nativeOpusDecoderDestroy();

    /**
     * Bytes are read from input starting at inputOffset and written into output from
     * rawOutputIndex; the int result comes straight from native code.
     */
    public int decode(byte[] input, int inputOffset, byte[] output, int rawOutputIndex) {
        return nativeOpusDecoderDecode(input, inputOffset, output, rawOutputIndex);
    }

    private native int nativeOpusDecoderDecode(byte[] input, int inputOffset, byte[] output, int rawOutputIndex);

    public boolean createEncoder(int sampleRate, int channels, OpusApplication application) {
        int opusApplication;
        switch (application) {
            case Voip:
                // The VOIP constant is fetched from native code rather than written here, so it
                // matches the linked library.
                opusApplication = getOpusApplicationVoip();
                break;
            default:
                throw new AssertionError();
        }
        int results = nativeOpusEncoderCreate(sampleRate, channels, opusApplication);
        // Unlike the decoder, a failed encoder creation is reported to the caller as false.
        return results == nativeGetOpusOk();
    }

    private int getOpusApplicationVoip() {
        return nativeGetOpusApplicationVoip();
    }

    private native int nativeGetOpusApplicationVoip();

    private native int nativeOpusEncoderCreate(int sampleRate, int channels, int application);

    public void destroyEncoder() {
        nativeOpusEncoderDestroy(encoder);
    }

    private native long nativeOpusEncoderDestroy(long handle);

    public void setEncoderBitrate(int bitrate) {
        int results = nativeOpusSetEncoderBitrate(bitrate);
        if (results != nativeGetOpusOk()) {
            throw new AssertionError();
        }
    }

    private native int nativeOpusSetEncoderBitrate(int bitrate);

    public void setEncoderPacketLossPercentage(int packetLossPercentage) {
        int results = nativeOpusSetEncoderPacketLossPerc(packetLossPercentage);
        if (results != nativeGetOpusOk()) {
            throw new AssertionError();
        }
    }

    private native int nativeOpusSetEncoderPacketLossPerc(int packetLossPercentage);

    public void setEncoderInbandFec(OpusInbandFec inbandFec) {
        int fec;
        switch (inbandFec) {
            case Disabled:
                // Inband FEC is switched with a plain 0 or 1.
                fec = 0;
                break;
            case Enabled:
                fec = 1;
                break;
            default:
                throw new AssertionError();
        }
        int results = nativeOpusSetEncoderInbandFec(fec);
        if (results != nativeGetOpusOk()) {
            throw new AssertionError();
        }
    }

    private native int nativeOpusSetEncoderInbandFec(int fec);

    public void setEncoderSignal(OpusSignal signal) {
        int opusSignal;
        switch (signal) {
            case Auto:
                // Signal values, Auto included, come from native lookups.
                opusSignal = nativeGetOpusAuto();
                break;
            case Voice:
                opusSignal = nativeGetOpusSignalVoice();
                break;
            case Music:
                opusSignal = nativeGetOpusSignalMusic();
                break;
            default:
                throw new AssertionError();
        }
        int results = nativeOpusSetEncoderSignal(opusSignal);
        if (results != nativeGetOpusOk()) {
            throw new AssertionError();
        }
    }

    private native int nativeOpusSetEncoderSignal(int signal);

    private native int nativeGetOpusAuto();

    private native int nativeGetOpusSignalVoice();

    private native int nativeGetOpusSignalMusic();

    private native int nativeGetOpusOk();

    public void setEncoderForceChannels(OpusForceChannels forceChannels) {
        int forceNumberOfChannels;
        switch (forceChannels) {
            case Auto:
                // Auto uses the same native constant as the signal setting; Mono and Stereo are
                // passed as the channel counts 1 and 2.
                forceNumberOfChannels = nativeGetOpusAuto();
                break;
            case Mono:
                forceNumberOfChannels = 1;
                break;
            case Stereo:
                forceNumberOfChannels = 2;
                break;
            default:
                forceNumberOfChannels = 0;
                break;
        }
        int results = nativeOpusSetEncoderForceChannels(forceNumberOfChannels);
        if (results != nativeGetOpusOk()) {
            throw new AssertionError();
        }
    }

    private native int nativeOpusSetEncoderForceChannels(int forceChannels);

    public int encode(byte[] input, int inputOffset, byte[] output) {
        // The whole output array length is given as the space native code may fill; inputOffset
        // marks where the data begins in input.
        return nativeOpusEncode(input, inputOffset, output, output.length);
    }

    private native int nativeOpusEncode(byte[] input, int inputOffset, byte[] output, int outputLength);
}
