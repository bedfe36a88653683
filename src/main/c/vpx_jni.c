/*
 * Native side of com.selnerix.atgvpx.Libvpx: a VP8 encoder and a VP8 decoder over libvpx.
 * Codec state is held here in static globals (one encoder, one decoder per process).
 *
 * Frames are YV12 both ways (Android layout: Y plane, then V, then U; Y stride = width rounded
 * up to 16, chroma stride = Y stride / 2 rounded up to 16). At 640x480 that is 460800 bytes.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <vpx/vpx_encoder.h>
#include <vpx/vpx_decoder.h>
#include <vpx/vp8cx.h>
#include <vpx/vp8dx.h>

#define WIDTH 640
#define HEIGHT 480
#define ALIGN16(x) (((x) + 15) & ~15)

static vpx_codec_ctx_t encoder;
static int encoder_ready;
static vpx_codec_iter_t encoder_iter;
static unsigned char encoder_frame[WIDTH * HEIGHT * 3 / 2];

static vpx_codec_ctx_t decoder;
static int decoder_ready;
static vpx_codec_iter_t decoder_iter;

JNIEXPORT jstring JNICALL Java_com_selnerix_atgvpx_Libvpx_nativeGetVersionString(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, vpx_codec_version_str());
}

JNIEXPORT jint JNICALL Java_com_selnerix_atgvpx_Libvpx_nativeVpxInitEncoder(JNIEnv *env, jobject self,
        jint minQuantizer, jint maxQuantizer, jint bitrate)
{
    vpx_codec_enc_cfg_t cfg;
    vpx_codec_err_t res;

    if (encoder_ready) {
        vpx_codec_destroy(&encoder);
        encoder_ready = 0;
    }
    res = vpx_codec_enc_config_default(vpx_codec_vp8_cx(), &cfg, 0);
    if (res != VPX_CODEC_OK)
        return res;
    cfg.g_w = WIDTH;
    cfg.g_h = HEIGHT;
    cfg.g_timebase.num = 1;      /* pts counts camera frames */
    cfg.g_timebase.den = 30;
    cfg.g_lag_in_frames = 0;     /* one packet out per frame in, for live sending */
    cfg.rc_target_bitrate = bitrate; /* kbit/s */
    cfg.rc_min_quantizer = minQuantizer;
    cfg.rc_max_quantizer = maxQuantizer;
    res = vpx_codec_enc_init(&encoder, vpx_codec_vp8_cx(), &cfg, 0);
    if (res != VPX_CODEC_OK)
        return res;
    encoder_ready = 1;
    encoder_iter = NULL;
    return VPX_CODEC_OK;
}

JNIEXPORT jint JNICALL Java_com_selnerix_atgvpx_Libvpx_nativeVpxEncode(JNIEnv *env, jobject self,
        jbyteArray data, jlong timeStamp, jlong flags)
{
    vpx_image_t img;
    vpx_codec_err_t res;

    encoder_iter = NULL;
    if (!encoder_ready)
        return VPX_CODEC_ERROR;
    if (data == NULL || (*env)->GetArrayLength(env, data) < (jsize) sizeof(encoder_frame))
        return VPX_CODEC_INVALID_PARAM;
    (*env)->GetByteArrayRegion(env, data, 0, sizeof(encoder_frame), (jbyte *) encoder_frame);
    if (!vpx_img_wrap(&img, VPX_IMG_FMT_YV12, WIDTH, HEIGHT, 16, encoder_frame))
        return VPX_CODEC_ERROR;
    res = vpx_codec_encode(&encoder, &img, (vpx_codec_pts_t) timeStamp, 1,
                           (vpx_enc_frame_flags_t) flags, VPX_DL_REALTIME);
    return res;
}

JNIEXPORT jobject JNICALL Java_com_selnerix_atgvpx_Libvpx_nativeVpxGetEncodedData(JNIEnv *env, jobject self)
{
    jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
    jmethodID listInit = (*env)->GetMethodID(env, listClass, "<init>", "()V");
    jmethodID listAdd = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
    jobject list = (*env)->NewObject(env, listClass, listInit);
    jclass pktClass;
    jmethodID pktInit;
    jfieldID fBuffer, fPts, fFlags, fDuration, fPartition;
    const vpx_codec_cx_pkt_t *pkt;

    if (list == NULL || !encoder_ready)
        return list;
    pktClass = (*env)->FindClass(env, "com/selnerix/atgvpx/VpxCodecCxPkt");
    if (pktClass == NULL)
        return NULL;
    pktInit = (*env)->GetMethodID(env, pktClass, "<init>", "(J)V");
    fBuffer = (*env)->GetFieldID(env, pktClass, "buffer", "[B");
    fPts = (*env)->GetFieldID(env, pktClass, "pts", "J");
    fFlags = (*env)->GetFieldID(env, pktClass, "flags", "I");
    fDuration = (*env)->GetFieldID(env, pktClass, "duration", "J");
    fPartition = (*env)->GetFieldID(env, pktClass, "partitionId", "I");

    while ((pkt = vpx_codec_get_cx_data(&encoder, &encoder_iter)) != NULL) {
        jobject jpkt;
        jbyteArray buf;

        if (pkt->kind != VPX_CODEC_CX_FRAME_PKT)
            continue;
        /* The constructor sets sz and allocates buffer of that size. */
        jpkt = (*env)->NewObject(env, pktClass, pktInit, (jlong) pkt->data.frame.sz);
        if (jpkt == NULL)
            return NULL;
        buf = (jbyteArray) (*env)->GetObjectField(env, jpkt, fBuffer);
        (*env)->SetByteArrayRegion(env, buf, 0, (jsize) pkt->data.frame.sz,
                                   (const jbyte *) pkt->data.frame.buf);
        (*env)->SetLongField(env, jpkt, fPts, (jlong) pkt->data.frame.pts);
        (*env)->SetIntField(env, jpkt, fFlags, (jint) pkt->data.frame.flags);
        (*env)->SetLongField(env, jpkt, fDuration, (jlong) pkt->data.frame.duration);
        (*env)->SetIntField(env, jpkt, fPartition, (jint) pkt->data.frame.partition_id);
        (*env)->CallBooleanMethod(env, list, listAdd, jpkt);
        (*env)->DeleteLocalRef(env, buf);
        (*env)->DeleteLocalRef(env, jpkt);
    }
    return list;
}

JNIEXPORT jint JNICALL Java_com_selnerix_atgvpx_Libvpx_nativeVpxDeInitEncoder(JNIEnv *env, jobject self)
{
    if (!encoder_ready)
        return VPX_CODEC_OK;
    encoder_ready = 0;
    encoder_iter = NULL;
    return vpx_codec_destroy(&encoder);
}

JNIEXPORT jint JNICALL Java_com_selnerix_atgvpx_Libvpx_nativeVpxInitDecoder(JNIEnv *env, jobject self)
{
    vpx_codec_err_t res;

    if (decoder_ready) {
        vpx_codec_destroy(&decoder);
        decoder_ready = 0;
    }
    res = vpx_codec_dec_init(&decoder, vpx_codec_vp8_dx(), NULL, 0);
    if (res != VPX_CODEC_OK)
        return res;
    decoder_ready = 1;
    decoder_iter = NULL;
    return VPX_CODEC_OK;
}

/*
 * Java declares (frameData, framesize, flag), but its caller VideoReceiver passes
 * (buffer, offset, length): the VP8 frame is frameData[offset .. offset + length).
 * Returns 0 when the frame decoded.
 */
JNIEXPORT jint JNICALL Java_com_selnerix_atgvpx_Libvpx_nativeVpxDecode(JNIEnv *env, jobject self,
        jbyteArray frameData, jint offset, jint length)
{
    unsigned char *buf;
    vpx_codec_err_t res;

    decoder_iter = NULL;
    if (!decoder_ready)
        return VPX_CODEC_ERROR;
    if (frameData == NULL || offset < 0 || length <= 0
            || (jlong) offset + length > (*env)->GetArrayLength(env, frameData))
        return VPX_CODEC_INVALID_PARAM;
    buf = malloc(length);
    if (buf == NULL)
        return VPX_CODEC_MEM_ERROR;
    (*env)->GetByteArrayRegion(env, frameData, offset, length, (jbyte *) buf);
    res = vpx_codec_decode(&decoder, buf, (unsigned int) length, NULL, 0);
    free(buf);
    return res;
}

/* The frame of the last successful decode as YV12, or null when there is none. */
JNIEXPORT jbyteArray JNICALL Java_com_selnerix_atgvpx_Libvpx_nativeVpxGetDeocdedFrame(JNIEnv *env, jobject self)
{
    vpx_image_t *img;
    int w, h, cw, ch, ystride, cstride, row;
    jbyteArray out;
    jsize ysize, csize;

    if (!decoder_ready)
        return NULL;
    img = vpx_codec_get_frame(&decoder, &decoder_iter);
    if (img == NULL || img->fmt != VPX_IMG_FMT_I420)
        return NULL;
    w = img->d_w;
    h = img->d_h;
    cw = (w + 1) / 2;
    ch = (h + 1) / 2;
    ystride = ALIGN16(w);
    cstride = ALIGN16(ystride / 2);
    ysize = ystride * h;
    csize = cstride * ch;
    out = (*env)->NewByteArray(env, ysize + 2 * csize);
    if (out == NULL)
        return NULL;
    for (row = 0; row < h; row++)
        (*env)->SetByteArrayRegion(env, out, row * ystride, w,
                (const jbyte *) img->planes[VPX_PLANE_Y] + row * img->stride[VPX_PLANE_Y]);
    for (row = 0; row < ch; row++) {
        (*env)->SetByteArrayRegion(env, out, ysize + row * cstride, cw,
                (const jbyte *) img->planes[VPX_PLANE_V] + row * img->stride[VPX_PLANE_V]);
        (*env)->SetByteArrayRegion(env, out, ysize + csize + row * cstride, cw,
                (const jbyte *) img->planes[VPX_PLANE_U] + row * img->stride[VPX_PLANE_U]);
    }
    return out;
}

JNIEXPORT jint JNICALL Java_com_selnerix_atgvpx_Libvpx_nativeVpxDeInitDecoder(JNIEnv *env, jobject self)
{
    if (!decoder_ready)
        return VPX_CODEC_OK;
    decoder_ready = 0;
    decoder_iter = NULL;
    return vpx_codec_destroy(&decoder);
}
