/*
 * native-lib: the audio codecs that com.zenrimex.core.Jni declares.
 *
 * Opus over libopus. PCM is 16-bit little-endian, interleaved; handles are pointers passed as jlong.
 *
 * IMA ADPCM, one block per call. For each channel a 4-byte header (first sample int16 LE, step index,
 * 0), then one 4-bit code for every further sample, channels interleaved, low nibble first. A block of
 * n PCM bytes thus takes at most n / 4 + 4 * channels bytes, the room AudioCapture gives the encoder
 * (PCM / 4 + 8). The header carries the coder state, so decoding needs no context.
 */
#include <jni.h>
#include <opus/opus.h>
#include <stdint.h>
#include <stdlib.h>

#define JNI_FN(name) Java_com_zenrimex_core_Jni_##name

/* ------------------------------------------------------------------------------------------ Opus */

typedef struct {
    OpusEncoder *opus;
    int channels;
} Encoder;

JNIEXPORT jlong JNICALL JNI_FN(opusEncoderInit)(JNIEnv *env, jobject self, jint sampleRate, jint numChannel) {
    int error = 0;
    Encoder *enc = malloc(sizeof(Encoder));
    if (!enc) return 0;
    enc->opus = opus_encoder_create(sampleRate, numChannel, OPUS_APPLICATION_AUDIO, &error);
    enc->channels = numChannel;
    if (error == OPUS_OK) return (jlong) (intptr_t) enc;
    free(enc);
    return 0;
}

JNIEXPORT void JNICALL JNI_FN(opusEncoderRelease)(JNIEnv *env, jobject self, jlong handle) {
    Encoder *enc = (Encoder *) (intptr_t) handle;
    if (!enc) return;
    opus_encoder_destroy(enc->opus);
    free(enc);
}

/* Encodes frameSize samples per channel of pcm into opus (at most opusLen bytes); the packet's length or an
 * Opus error (< 0). */
JNIEXPORT jint JNICALL JNI_FN(opusEncode)(JNIEnv *env, jobject self, jlong handle, jbyteArray pcm, jint frameSize,
                                          jbyteArray opus, jint opusLen) {
    Encoder *enc = (Encoder *) (intptr_t) handle;
    if (!enc) return OPUS_INVALID_STATE;
    if ((jlong) frameSize * enc->channels * 2 > (*env)->GetArrayLength(env, pcm) || opusLen > (*env)->GetArrayLength(env, opus))
        return OPUS_BAD_ARG;
    jbyte *in = (*env)->GetByteArrayElements(env, pcm, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, opus, NULL);
    int n = opus_encode(enc->opus, (const opus_int16 *) in, frameSize, (unsigned char *) out, opusLen);
    (*env)->ReleaseByteArrayElements(env, pcm, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, opus, out, 0);
    return n;
}

JNIEXPORT jlong JNICALL JNI_FN(opusDecoderInit)(JNIEnv *env, jobject self, jint sampleRate, jint numChannel) {
    int error = 0;
    OpusDecoder *dec = opus_decoder_create(sampleRate, numChannel, &error);
    return error == OPUS_OK ? (jlong) (intptr_t) dec : 0;
}

JNIEXPORT void JNICALL JNI_FN(opusDecoderRelease)(JNIEnv *env, jobject self, jlong dec) {
    if (dec) opus_decoder_destroy((OpusDecoder *) (intptr_t) dec);
}

/* Decodes one packet into decodedData, at most frameSize samples per channel (and no more than the array
 * holds); the decoded length in bytes or an Opus error (< 0). */
JNIEXPORT jint JNICALL JNI_FN(opusDecode)(JNIEnv *env, jobject self, jlong dec, jbyteArray decodedData,
                                          jbyteArray encodedData, jint encodedDataLen, jint numChannels, jint frameSize) {
    if (!dec) return OPUS_INVALID_STATE;
    if (numChannels <= 0 || encodedDataLen < 0 || encodedDataLen > (*env)->GetArrayLength(env, encodedData))
        return OPUS_BAD_ARG;
    int room = (*env)->GetArrayLength(env, decodedData) / (2 * numChannels);
    if (frameSize > room) frameSize = room;
    jbyte *in = (*env)->GetByteArrayElements(env, encodedData, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, decodedData, NULL);
    int samples = opus_decode((OpusDecoder *) (intptr_t) dec, (const unsigned char *) in, encodedDataLen,
                              (opus_int16 *) out, frameSize, 0);
    (*env)->ReleaseByteArrayElements(env, encodedData, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, decodedData, out, 0);
    return samples < 0 ? samples : samples * numChannels * 2;
}

/* ----------------------------------------------------------------------------------------- ADPCM */

static const int STEPS[89] = {
    7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97,
    107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
    876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871,
    5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623,
    27086, 29794, 32767};
static const int INDEX_STEPS[16] = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};

typedef struct {
    int predictor;
    int index;
} AdpcmChannel;

typedef struct {
    int channels;
    AdpcmChannel state[2];
} AdpcmContext;

static int clamp(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }

/* Applies one code to the channel's state and returns the new sample. */
static int adpcm_step(AdpcmChannel *c, int code) {
    int step = STEPS[c->index];
    int diff = step >> 3;
    if (code & 4) diff += step;
    if (code & 2) diff += step >> 1;
    if (code & 1) diff += step >> 2;
    c->predictor = clamp(code & 8 ? c->predictor - diff : c->predictor + diff, -32768, 32767);
    c->index = clamp(c->index + INDEX_STEPS[code], 0, 88);
    return c->predictor;
}

static int adpcm_code(AdpcmChannel *c, int sample) {
    int step = STEPS[c->index];
    int diff = sample - c->predictor;
    int code = 0;
    if (diff < 0) {
        code = 8;
        diff = -diff;
    }
    if (diff >= step) { code |= 4; diff -= step; }
    if (diff >= step >> 1) { code |= 2; diff -= step >> 1; }
    if (diff >= step >> 2) code |= 1;
    adpcm_step(c, code);
    return code;
}

static int16_t read_le16(const jbyte *p) { return (int16_t) ((uint8_t) p[0] | ((uint8_t) p[1] << 8)); }

static void write_le16(jbyte *p, int v) {
    p[0] = (jbyte) (v & 0xff);
    p[1] = (jbyte) ((v >> 8) & 0xff);
}

JNIEXPORT jlong JNICALL JNI_FN(adPCMInit)(JNIEnv *env, jobject self, jint numChannel) {
    if (numChannel < 1 || numChannel > 2) return 0;
    AdpcmContext *ctx = calloc(1, sizeof(AdpcmContext));
    if (ctx) ctx->channels = numChannel;
    return (jlong) (intptr_t) ctx;
}

JNIEXPORT jint JNICALL JNI_FN(adPCMRelease)(JNIEnv *env, jobject self, jlong context) {
    free((AdpcmContext *) (intptr_t) context);
    return 0;
}

/* Encodes the whole of pcmData into one block; the block's length, or -1. The context keeps the step index
 * from block to block. */
JNIEXPORT jint JNICALL JNI_FN(adPCMEncodeData)(JNIEnv *env, jobject self, jlong context, jint numChannel,
                                               jbyteArray pcmData, jbyteArray adPCMData) {
    AdpcmContext *ctx = (AdpcmContext *) (intptr_t) context;
    if (!ctx || numChannel != ctx->channels) return -1;
    int frames = (*env)->GetArrayLength(env, pcmData) / (2 * numChannel);
    if (frames < 1) return 0;
    int size = 4 * numChannel + ((frames - 1) * numChannel + 1) / 2;
    if (size > (*env)->GetArrayLength(env, adPCMData)) return -1;
    jbyte *in = (*env)->GetByteArrayElements(env, pcmData, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, adPCMData, NULL);
    for (int ch = 0; ch < numChannel; ch++) {
        AdpcmChannel *c = &ctx->state[ch];
        c->predictor = read_le16(in + 2 * ch);
        write_le16(out + 4 * ch, c->predictor);
        out[4 * ch + 2] = (jbyte) c->index;
        out[4 * ch + 3] = 0;
    }
    int nibble = 0;
    jbyte *codes = out + 4 * numChannel;
    for (int f = 1; f < frames; f++) {
        for (int ch = 0; ch < numChannel; ch++, nibble++) {
            int code = adpcm_code(&ctx->state[ch], read_le16(in + 2 * (f * numChannel + ch)));
            if (nibble & 1) codes[nibble / 2] = (jbyte) ((uint8_t) codes[nibble / 2] | (code << 4));
            else codes[nibble / 2] = (jbyte) code;
        }
    }
    (*env)->ReleaseByteArrayElements(env, pcmData, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, adPCMData, out, 0);
    return size;
}

/* Decodes one block of encodedDataLen bytes into decodedData (as much as it holds); the decoded length in
 * bytes, or -1. */
JNIEXPORT jint JNICALL JNI_FN(adPCMDecodeData)(JNIEnv *env, jobject self, jbyteArray decodedData,
                                               jbyteArray encodedData, jint encodedDataLen, jint numChannels) {
    if (numChannels < 1 || numChannels > 2 || encodedDataLen < 4 * numChannels
        || encodedDataLen > (*env)->GetArrayLength(env, encodedData))
        return -1;
    int frames = 1 + (encodedDataLen - 4 * numChannels) * 2 / numChannels;
    int room = (*env)->GetArrayLength(env, decodedData) / (2 * numChannels);
    if (frames > room) frames = room;
    jbyte *in = (*env)->GetByteArrayElements(env, encodedData, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, decodedData, NULL);
    AdpcmChannel state[2];
    for (int ch = 0; ch < numChannels; ch++) {
        state[ch].predictor = read_le16(in + 4 * ch);
        state[ch].index = clamp((uint8_t) in[4 * ch + 2], 0, 88);
        write_le16(out + 2 * ch, state[ch].predictor);
    }
    int nibble = 0;
    const jbyte *codes = in + 4 * numChannels;
    for (int f = 1; f < frames; f++) {
        for (int ch = 0; ch < numChannels; ch++, nibble++) {
            int code = ((uint8_t) codes[nibble / 2] >> ((nibble & 1) * 4)) & 0xf;
            write_le16(out + 2 * (f * numChannels + ch), adpcm_step(&state[ch], code));
        }
    }
    (*env)->ReleaseByteArrayElements(env, encodedData, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, decodedData, out, 0);
    return frames * numChannels * 2;
}
