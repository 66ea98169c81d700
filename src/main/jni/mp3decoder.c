/*
 * The native half of jp.co.obraria.appli.android.lsnemp3voiceplayer.Mp3Decoder, over libmpg123.
 * A decoder is opened in feed mode with signed 16-bit output; the Java side keeps it by a small
 * handle number (init answers it as a long, like every handle), which indexes the table below.
 */
#include <jni.h>
#include <pthread.h>
#include <stddef.h>
#include <mpg123.h>

#define MAX_DECODERS 256

static mpg123_handle *decoders[MAX_DECODERS];
static pthread_mutex_t decoders_lock = PTHREAD_MUTEX_INITIALIZER;

static mpg123_handle *decoder_of(jlong handle)
{
    if (handle <= 0 || handle >= MAX_DECODERS) {
        return NULL;
    }
    return decoders[handle];
}

JNIEXPORT jlong JNICALL
Java_jp_co_obraria_appli_android_lsnemp3voiceplayer_Mp3Decoder_init(JNIEnv *env, jobject self)
{
    const long *rates;
    size_t rate_count, i;
    int slot, err;
    mpg123_handle *mh;

    mpg123_init();
    mh = mpg123_new(NULL, &err);
    if (mh == NULL) {
        return 0;
    }
    mpg123_param(mh, MPG123_ADD_FLAGS, MPG123_QUIET, 0.0);
    mpg123_format_none(mh);
    mpg123_rates(&rates, &rate_count);
    for (i = 0; i < rate_count; i++) {
        mpg123_format(mh, rates[i], MPG123_MONO | MPG123_STEREO, MPG123_ENC_SIGNED_16);
    }
    if (mpg123_open_feed(mh) != MPG123_OK) {
        mpg123_delete(mh);
        return 0;
    }
    pthread_mutex_lock(&decoders_lock);
    for (slot = 1; slot < MAX_DECODERS && decoders[slot] != NULL; slot++) {
    }
    if (slot < MAX_DECODERS) {
        decoders[slot] = mh;
    }
    pthread_mutex_unlock(&decoders_lock);
    if (slot == MAX_DECODERS) {
        mpg123_delete(mh);
        return 0;
    }
    return slot;
}

/* Feeds inlen bytes of data, then writes as much PCM as fits back into data. */
JNIEXPORT jint JNICALL
Java_jp_co_obraria_appli_android_lsnemp3voiceplayer_Mp3Decoder_decode(JNIEnv *env, jobject self,
        jlong handle, jbyteArray data, jint inlen)
{
    mpg123_handle *mh = decoder_of(handle);
    jsize capacity;
    jbyte *bytes;
    size_t total = 0, done;
    int ret;

    if (mh == NULL || data == NULL) {
        return -1;
    }
    capacity = (*env)->GetArrayLength(env, data);
    if (inlen < 0 || inlen > capacity) {
        return -1;
    }
    bytes = (*env)->GetByteArrayElements(env, data, NULL);
    if (bytes == NULL) {
        return -1;
    }
    ret = mpg123_feed(mh, (const unsigned char *) bytes, (size_t) inlen);
    while (ret == MPG123_OK || ret == MPG123_NEW_FORMAT) {
        if (total >= (size_t) capacity) {
            break;
        }
        done = 0;
        ret = mpg123_read(mh, (unsigned char *) bytes + total, (size_t) capacity - total, &done);
        total += done;
        if (ret == MPG123_OK && done == 0) {
            break;
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, 0);
    if (ret != MPG123_OK && ret != MPG123_NEW_FORMAT && ret != MPG123_NEED_MORE && ret != MPG123_DONE) {
        return -1;
    }
    return (jint) total;
}

JNIEXPORT jint JNICALL
Java_jp_co_obraria_appli_android_lsnemp3voiceplayer_Mp3Decoder_doGetChannels(JNIEnv *env, jobject self, jlong handle)
{
    mpg123_handle *mh = decoder_of(handle);
    long rate;
    int channels = 0, encoding;

    if (mh == NULL || mpg123_getformat(mh, &rate, &channels, &encoding) != MPG123_OK) {
        return 0;
    }
    return channels;
}

JNIEXPORT jint JNICALL
Java_jp_co_obraria_appli_android_lsnemp3voiceplayer_Mp3Decoder_doGetRate(JNIEnv *env, jobject self, jlong handle)
{
    mpg123_handle *mh = decoder_of(handle);
    long rate = 0;
    int channels, encoding;

    if (mh == NULL || mpg123_getformat(mh, &rate, &channels, &encoding) != MPG123_OK) {
        return 0;
    }
    return (jint) rate;
}

JNIEXPORT jint JNICALL
Java_jp_co_obraria_appli_android_lsnemp3voiceplayer_Mp3Decoder_doGetSamplingFrequency(JNIEnv *env, jobject self, jlong handle)
{
    mpg123_handle *mh = decoder_of(handle);
    struct mpg123_frameinfo info;

    if (mh == NULL || mpg123_info(mh, &info) != MPG123_OK) {
        return 0;
    }
    return (jint) info.rate;
}

JNIEXPORT void JNICALL
Java_jp_co_obraria_appli_android_lsnemp3voiceplayer_Mp3Decoder_doRelease(JNIEnv *env, jobject self, jlong handle)
{
    mpg123_handle *mh;

    pthread_mutex_lock(&decoders_lock);
    mh = decoder_of(handle);
    if (mh != NULL) {
        decoders[handle] = NULL;
    }
    pthread_mutex_unlock(&decoders_lock);
    if (mh != NULL) {
        mpg123_delete(mh);
    }
}
