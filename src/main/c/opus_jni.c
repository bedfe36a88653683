/*
 * Native side of com.selnerix.atgopus.Opus over libopus. Codec state is held here in static
 * globals (one encoder, one decoder per process).
 *
 * PCM is 16-bit signed samples in native byte order (little-endian, as Android's
 * AudioRecord/AudioTrack PCM_16BIT byte arrays), channels interleaved.
 *  - encode(input, inputOffset, output, outputLength): the PCM frame is
 *    input[inputOffset .. input.length); its length fixes the frame size. The packet is written to
 *    output from index 0, at most outputLength bytes. Returns the packet size in bytes, or a
 *    negative Opus error.
 *  - decode(input, inputOffset, output, rawOutputIndex): the packet is
 *    input[inputOffset .. input.length) (empty means a lost packet: concealment). PCM is written to
 *    output from byte index rawOutputIndex, at most what fits there. Returns the number of
 *    samples per channel decoded, or a negative Opus error.
 */
#include <jni.h>
#include <stdlib.h>
#include <opus/opus.h>

static OpusEncoder *encoder;
static int encoder_channels;
static OpusDecoder *decoder;
static int decoder_channels;

JNIEXPORT jstring JNICALL Java_com_selnerix_atgopus_Opus_nativeGetVersionString(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, opus_get_version_string());
}

JNIEXPORT jint JNICALL Java_com_selnerix_atgopus_Opus_nativeGetOpusOk(JNIEnv *env, jobject self)
{
    return OPUS_OK;
}

JNIEXPORT jint JNICALL Java_com_selnerix_atgopus_Opus_nativeGetOpusAuto(JNIEnv *env, jobject self)
{
    return OPUS_AUTO;
}

JNIEXPORT jint JNICALL Java_com_selnerix_atgopus_Opus_nativeGetOpusApplicationVoip(JNIEnv *env, jobject self)
{
    return OPUS_APPLICATION_VOIP;
}

JNIEXPORT jint JNICALL Java_com_selnerix_atgopus_Opus_nativeGetOpusSignalVoice(JNIEnv *env, jobject self)
{
    return OPUS_SIGNAL_VOICE;
}

JNIEXPORT jint JNICALL Java_com_selnerix_atgopus_Opus_nativeGetOpusSignalMusic(JNIEnv *env, jobject self)
{
    return OPUS_SIGNAL_MUSIC;
}

JNIEXPORT jint JNICALL Java_com_selnerix_atgopus_Opus_nativeOpusDecoderCreate(JNIEnv *env, jobject self,
        jint sampleRate, jint channels)
{
    int err;

    if (decoder != NULL) {
        opus_decoder_destroy(decoder);
        decoder = NULL;
    }
    decoder = opus_decoder_create(sampleRate, channels, &err);
    if (err != OPUS_OK) {
        decoder = NULL;
        return err;
    }
    decoder_channels = channels;
    return OPUS_OK;
}

JNIEXPORT void JNICALL Java_com_selnerix_atgopus_Opus_nativeOpusDecoderDestroy(JNIEnv *env, jobject self)
{
    if (decoder != NULL)
        opus_decoder_destroy(decoder);
    decoder = NULL;
}

JNIEXPORT jint JNICALL Java_com_selnerix_atgopus_Opus_nativeOpusDecoderDecode(JNIEnv *env, jobject self,
        jbyteArray input, jint inputOffset, jbyteArray output, jint rawOutputIndex)
{
    jsize inLen, outLen;
    int maxSamples, ret;
    unsigned char *packet = NULL;
    opus_int16 *pcm;

    if (decoder == NULL)
        return OPUS_INVALID_STATE;
    if (output == NULL || rawOutputIndex < 0)
        return OPUS_BAD_ARG;
    inLen = input == NULL ? 0 : (*env)->GetArrayLength(env, input) - inputOffset;
    outLen = (*env)->GetArrayLength(env, output);
    if (inputOffset < 0 || inLen < 0 || rawOutputIndex > outLen)
        return OPUS_BAD_ARG;
    maxSamples = (outLen - rawOutputIndex) / (2 * decoder_channels);
    pcm = malloc((size_t) maxSamples * decoder_channels * sizeof(opus_int16) + 1);
    if (inLen > 0)
        packet = malloc(inLen);
    if (pcm == NULL || (inLen > 0 && packet == NULL)) {
        free(pcm);
        free(packet);
        return OPUS_ALLOC_FAIL;
    }
    if (inLen > 0)
        (*env)->GetByteArrayRegion(env, input, inputOffset, inLen, (jbyte *) packet);
    ret = opus_decode(decoder, packet, inLen, pcm, maxSamples, 0);
    if (ret > 0)
        (*env)->SetByteArrayRegion(env, output, rawOutputIndex, ret * decoder_channels * 2,
                                   (const jbyte *) pcm);
    free(packet);
    free(pcm);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_selnerix_atgopus_Opus_nativeOpusEncoderCreate(JNIEnv *env, jobject self,
        jint sampleRate, jint channels, jint application)
{
    int err;

    if (encoder != NULL) {
        opus_encoder_destroy(encoder);
        encoder = NULL;
    }
    encoder = opus_encoder_create(sampleRate, channels, application, &err);
    if (err != OPUS_OK) {
        encoder = NULL;
        return err;
    }
    encoder_channels = channels;
    return OPUS_OK;
}

/* The Java passes an unused handle (always 0); the process-wide encoder is destroyed. */
JNIEXPORT jlong JNICALL Java_com_selnerix_atgopus_Opus_nativeOpusEncoderDestroy(JNIEnv *env, jobject self,
        jlong handle)
{
    if (encoder != NULL)
        opus_encoder_destroy(encoder);
    encoder = NULL;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_selnerix_atgopus_Opus_nativeOpusSetEncoderBitrate(JNIEnv *env, jobject self,
        jint bitrate)
{
    return encoder == NULL ? OPUS_INVALID_STATE : opus_encoder_ctl(encoder, OPUS_SET_BITRATE(bitrate));
}

JNIEXPORT jint JNICALL Java_com_selnerix_atgopus_Opus_nativeOpusSetEncoderPacketLossPerc(JNIEnv *env, jobject self,
        jint packetLossPercentage)
{
    return encoder == NULL ? OPUS_INVALID_STATE
        : opus_encoder_ctl(encoder, OPUS_SET_PACKET_LOSS_PERC(packetLossPercentage));
}

JNIEXPORT jint JNICALL Java_com_selnerix_atgopus_Opus_nativeOpusSetEncoderInbandFec(JNIEnv *env, jobject self,
        jint fec)
{
    return encoder == NULL ? OPUS_INVALID_STATE : opus_encoder_ctl(encoder, OPUS_SET_INBAND_FEC(fec));
}

JNIEXPORT jint JNICALL Java_com_selnerix_atgopus_Opus_nativeOpusSetEncoderSignal(JNIEnv *env, jobject self,
        jint signal)
{
    return encoder == NULL ? OPUS_INVALID_STATE : opus_encoder_ctl(encoder, OPUS_SET_SIGNAL(signal));
}

JNIEXPORT jint JNICALL Java_com_selnerix_atgopus_Opus_nativeOpusSetEncoderForceChannels(JNIEnv *env, jobject self,
        jint forceChannels)
{
    return encoder == NULL ? OPUS_INVALID_STATE
        : opus_encoder_ctl(encoder, OPUS_SET_FORCE_CHANNELS(forceChannels));
}

JNIEXPORT jint JNICALL Java_com_selnerix_atgopus_Opus_nativeOpusEncode(JNIEnv *env, jobject self,
        jbyteArray input, jint inputOffset, jbyteArray output, jint outputLength)
{
    jsize inLen, outLen;
    int frameSize, ret;
    opus_int16 *pcm;
    unsigned char *packet;

    if (encoder == NULL)
        return OPUS_INVALID_STATE;
    if (input == NULL || output == NULL || inputOffset < 0)
        return OPUS_BAD_ARG;
    inLen = (*env)->GetArrayLength(env, input) - inputOffset;
    outLen = (*env)->GetArrayLength(env, output);
    if (outputLength > outLen)
        outputLength = outLen;
    frameSize = inLen / (2 * encoder_channels);
    if (inLen < 0 || frameSize <= 0 || outputLength <= 0)
        return OPUS_BAD_ARG;
    pcm = malloc((size_t) frameSize * encoder_channels * sizeof(opus_int16));
    packet = malloc(outputLength);
    if (pcm == NULL || packet == NULL) {
        free(pcm);
        free(packet);
        return OPUS_ALLOC_FAIL;
    }
    (*env)->GetByteArrayRegion(env, input, inputOffset, frameSize * encoder_channels * 2, (jbyte *) pcm);
    ret = opus_encode(encoder, pcm, frameSize, packet, outputLength);
    if (ret > 0)
        (*env)->SetByteArrayRegion(env, output, 0, ret, (const jbyte *) packet);
    free(pcm);
    free(packet);
    return ret;
}
