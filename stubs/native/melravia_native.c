/*
 * STAND-IN for libmelravia_native.so, the native player that runtime/LibretroBridge loads (a libretro
 * front end running the mGBA emulator core). The engine and device are not rebuilt: this plain C file
 * implements every `external fun` of LibretroBridge so the app's code runs. It emulates nothing and
 * draws nothing: it accepts an existing ELF core file and a ROM, counts frames from the clock while
 * running (1x to 4x), keeps a GBA-sized save RAM that round-trips, makes state bytes that it alone
 * accepts, plays silence, and keeps the network idle. Built by the pom with gcc for this machine.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define SAVE_MAX (131072 + 16)
#define SAMPLE_RATE 32768
#define FRAME_RATE 59.7275
#define STATE_MAGIC "MVSTANDINSTATE01"

typedef struct {
    pthread_mutex_t lock;
    int started, paused, speed, has_surface, filter, shell, display, controller;
    uint32_t input;
    double frames, presented, audio_produced, audio_read;
    long long last_ns;
    uint8_t save[SAVE_MAX];
    int save_size;
    double measured_rate;
} Session;

#define FN(name) Java_com_melravia_app_runtime_LibretroBridge_##name
#define S ((Session *) (intptr_t) handle)

static long long now_ns(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (long long) t.tv_sec * 1000000000LL + t.tv_nsec;
}

/* Moves the counters on by the time passed while running; called under the lock. */
static void advance(Session *s) {
    long long now = now_ns();
    if (s->started && !s->paused) {
        double seconds = (now - s->last_ns) / 1e9 * s->speed;
        s->frames += seconds * FRAME_RATE;
        if (s->has_surface) s->presented += seconds * FRAME_RATE;
        s->audio_produced += seconds * SAMPLE_RATE;
        s->measured_rate = FRAME_RATE * s->speed;
    }
    s->last_ns = now;
}

static uint32_t checksum(const uint8_t *data, size_t size) {
    uint32_t hash = 2166136261u;
    for (size_t i = 0; i < size; i++) hash = (hash ^ data[i]) * 16777619u;
    return hash;
}

static int valid_save_size(jsize size) {
    static const int sizes[] = {512, 8192, 32768, 65536, 131072};
    for (int i = 0; i < 5; i++) if (size == sizes[i] || size == sizes[i] + 16) return 1;
    return 0;
}

JNIEXPORT jlong JNICALL FN(nativeLoadCore)(JNIEnv *env, jobject self, jstring path) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (!file) return 0;
    unsigned char magic[4] = {0};
    size_t read = fread(magic, 1, 4, file);
    fclose(file);
    if (read != 4 || memcmp(magic, "\177ELF", 4) != 0) return 0;
    Session *s = calloc(1, sizeof(Session));
    if (!s) return 0;
    pthread_mutex_init(&s->lock, NULL);
    s->speed = 1;
    s->save_size = 32768;
    memset(s->save, 0xFF, SAVE_MAX);
    s->last_ns = now_ns();
    return (jlong) (intptr_t) s;
}

JNIEXPORT jboolean JNICALL FN(nativeConfigureCoreOptions)(JNIEnv *env, jobject self, jlong handle, jobjectArray keys, jobjectArray values) {
    return (*env)->GetArrayLength(env, keys) == (*env)->GetArrayLength(env, values);
}

/* The stand-in core declares no options of its own. */
JNIEXPORT jobjectArray JNICALL FN(nativeGetCoreOptionKeys)(JNIEnv *env, jobject self, jlong handle) {
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
}
JNIEXPORT jstring JNICALL FN(nativeGetCoreOptionLabel)(JNIEnv *env, jobject self, jlong handle, jstring key) { return NULL; }
JNIEXPORT jobjectArray JNICALL FN(nativeGetCoreOptionValues)(JNIEnv *env, jobject self, jlong handle, jstring key) { return NULL; }
JNIEXPORT jstring JNICALL FN(nativeGetCoreOptionDefaultValue)(JNIEnv *env, jobject self, jlong handle, jstring key) { return NULL; }
JNIEXPORT jstring JNICALL FN(nativeGetCoreOptionCurrentValue)(JNIEnv *env, jobject self, jlong handle, jstring key) { return NULL; }

JNIEXPORT jboolean JNICALL FN(nativeStart)(JNIEnv *env, jobject self, jlong handle, jobject surface, jbyteArray rom, jstring romPath, jstring systemDir, jstring saveDir) {
    if ((*env)->GetArrayLength(env, rom) <= 0) return JNI_FALSE;
    pthread_mutex_lock(&S->lock);
    advance(S);
    S->started = 1;
    S->has_surface = surface != NULL;
    pthread_mutex_unlock(&S->lock);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(nativeStop)(JNIEnv *env, jobject self, jlong handle) {
    pthread_mutex_lock(&S->lock);
    advance(S);
    S->started = 0;
    pthread_mutex_unlock(&S->lock);
}

JNIEXPORT void JNICALL FN(nativeSetInput)(JNIEnv *env, jobject self, jlong handle, jint id, jboolean pressed) {
    if (id < 0 || id > 31) return;
    pthread_mutex_lock(&S->lock);
    if (pressed) S->input |= 1u << id; else S->input &= ~(1u << id);
    pthread_mutex_unlock(&S->lock);
}

JNIEXPORT void JNICALL FN(nativeSetPaused)(JNIEnv *env, jobject self, jlong handle, jboolean paused) {
    pthread_mutex_lock(&S->lock);
    advance(S);
    S->paused = paused;
    pthread_mutex_unlock(&S->lock);
}

JNIEXPORT jboolean JNICALL FN(nativePrepareDisplay)(JNIEnv *env, jobject self, jlong handle) { return JNI_TRUE; }

JNIEXPORT jint JNICALL FN(nativePlaybackSpeed)(JNIEnv *env, jobject self, jlong handle, jint requested) {
    pthread_mutex_lock(&S->lock);
    advance(S);
    if (requested >= 1 && requested <= 4) S->speed = requested;
    jint speed = S->speed;
    pthread_mutex_unlock(&S->lock);
    return speed;
}

JNIEXPORT jboolean JNICALL FN(nativeSetSurface)(JNIEnv *env, jobject self, jlong handle, jobject surface) {
    pthread_mutex_lock(&S->lock);
    advance(S);
    S->has_surface = surface != NULL;
    pthread_mutex_unlock(&S->lock);
    return JNI_TRUE;
}

JNIEXPORT jbyteArray JNICALL FN(nativeReadSaveRam)(JNIEnv *env, jobject self, jlong handle) {
    pthread_mutex_lock(&S->lock);
    jbyteArray out = (*env)->NewByteArray(env, S->save_size);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, S->save_size, (const jbyte *) S->save);
    pthread_mutex_unlock(&S->lock);
    return out;
}

JNIEXPORT jboolean JNICALL FN(nativeWriteSaveRam)(JNIEnv *env, jobject self, jlong handle, jbyteArray data) {
    jsize size = (*env)->GetArrayLength(env, data);
    if (!valid_save_size(size)) return JNI_FALSE;
    pthread_mutex_lock(&S->lock);
    (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) S->save);
    S->save_size = size;
    pthread_mutex_unlock(&S->lock);
    return JNI_TRUE;
}

/* State layout: magic (16), frame counter (8), save size (4), save RAM, FNV-1a checksum (4). */
JNIEXPORT jbyteArray JNICALL FN(nativeSerializeState)(JNIEnv *env, jobject self, jlong handle) {
    pthread_mutex_lock(&S->lock);
    advance(S);
    size_t size = 16 + 8 + 4 + S->save_size + 4;
    uint8_t *buffer = malloc(size);
    jbyteArray out = NULL;
    if (buffer) {
        int64_t frames = (int64_t) S->frames;
        int32_t save_size = S->save_size;
        memcpy(buffer, STATE_MAGIC, 16);
        memcpy(buffer + 16, &frames, 8);
        memcpy(buffer + 24, &save_size, 4);
        memcpy(buffer + 28, S->save, S->save_size);
        uint32_t sum = checksum(buffer, size - 4);
        memcpy(buffer + size - 4, &sum, 4);
        out = (*env)->NewByteArray(env, (jsize) size);
        if (out) (*env)->SetByteArrayRegion(env, out, 0, (jsize) size, (const jbyte *) buffer);
        free(buffer);
    }
    pthread_mutex_unlock(&S->lock);
    return out;
}

JNIEXPORT jboolean JNICALL FN(nativeUnserializeState)(JNIEnv *env, jobject self, jlong handle, jbyteArray data) {
    jsize size = (*env)->GetArrayLength(env, data);
    if (size < 32) return JNI_FALSE;
    uint8_t *buffer = malloc(size);
    if (!buffer) return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) buffer);
    int64_t frames;
    int32_t save_size;
    uint32_t sum;
    memcpy(&frames, buffer + 16, 8);
    memcpy(&save_size, buffer + 24, 4);
    memcpy(&sum, buffer + size - 4, 4);
    jboolean ok = memcmp(buffer, STATE_MAGIC, 16) == 0 && valid_save_size(save_size) &&
        size == 16 + 8 + 4 + save_size + 4 && sum == checksum(buffer, size - 4);
    if (ok) {
        pthread_mutex_lock(&S->lock);
        advance(S);
        S->frames = (double) frames;
        S->save_size = save_size;
        memcpy(S->save, buffer + 28, save_size);
        pthread_mutex_unlock(&S->lock);
    }
    free(buffer);
    return ok;
}

/* Silence: hands out the stereo samples produced since the last read, never an odd count. */
JNIEXPORT jint JNICALL FN(nativeReadAudio)(JNIEnv *env, jobject self, jlong handle, jshortArray output) {
    jsize capacity = (*env)->GetArrayLength(env, output) & ~1;
    pthread_mutex_lock(&S->lock);
    advance(S);
    double pending = S->audio_produced - S->audio_read;
    jsize count = (jsize) pending * 2;
    if (count > capacity) count = capacity;
    S->audio_read += count / 2;
    pthread_mutex_unlock(&S->lock);
    if (count > 0) {
        jshort *samples = (*env)->GetShortArrayElements(env, output, NULL);
        memset(samples, 0, count * sizeof(jshort));
        (*env)->ReleaseShortArrayElements(env, output, samples, 0);
    }
    return count;
}

static jlong counter(jlong handle, int which) {
    pthread_mutex_lock(&S->lock);
    advance(S);
    double values[] = {S->frames, S->presented, S->audio_produced, S->audio_produced - S->audio_read};
    pthread_mutex_unlock(&S->lock);
    return (jlong) values[which];
}

static jlongArray long_array(JNIEnv *env, const jlong *values, jsize count) {
    jlongArray out = (*env)->NewLongArray(env, count);
    if (out) (*env)->SetLongArrayRegion(env, out, 0, count, values);
    return out;
}

JNIEXPORT jlongArray JNICALL FN(nativeGetPerformanceSnapshot)(JNIEnv *env, jobject self, jlong handle) {
    jlong values[10] = {counter(handle, 0), counter(handle, 1), counter(handle, 2), counter(handle, 3)};
    return long_array(env, values, 10);
}

JNIEXPORT void JNICALL FN(nativeClearAudio)(JNIEnv *env, jobject self, jlong handle) {
    pthread_mutex_lock(&S->lock);
    advance(S);
    S->audio_read = S->audio_produced;
    pthread_mutex_unlock(&S->lock);
}

JNIEXPORT jlong JNICALL FN(nativeGetQueuedAudioFrames)(JNIEnv *env, jobject self, jlong handle) { return counter(handle, 3); }
JNIEXPORT jlong JNICALL FN(nativeGetDroppedAudioFrames)(JNIEnv *env, jobject self, jlong handle) { return 0; }
JNIEXPORT jlong JNICALL FN(nativeGetProducedAudioFrames)(JNIEnv *env, jobject self, jlong handle) { return counter(handle, 2); }
JNIEXPORT jlong JNICALL FN(nativeGetEmulatedFrames)(JNIEnv *env, jobject self, jlong handle) { return counter(handle, 0); }
JNIEXPORT jlong JNICALL FN(nativeGetPresentedVideoFrames)(JNIEnv *env, jobject self, jlong handle) { return counter(handle, 1); }

JNIEXPORT jdouble JNICALL FN(nativeGetMeasuredFrameRate)(JNIEnv *env, jobject self, jlong handle) {
    pthread_mutex_lock(&S->lock);
    advance(S);
    jdouble rate = S->started && !S->paused ? S->measured_rate : 0.0;
    pthread_mutex_unlock(&S->lock);
    return rate;
}

JNIEXPORT jdouble JNICALL FN(nativeGetLastVideoDrawMillis)(JNIEnv *env, jobject self, jlong handle) { return 0.0; }
JNIEXPORT jboolean JNICALL FN(nativeIsGpuRendererActive)(JNIEnv *env, jobject self, jlong handle) { return JNI_FALSE; }

/* Path (0 pending, 2 software), requested and effective filter, surface and viewport sizes, failure. */
JNIEXPORT jlongArray JNICALL FN(nativeGetDisplayRuntimeSnapshot)(JNIEnv *env, jobject self, jlong handle) {
    pthread_mutex_lock(&S->lock);
    jlong values[8] = {S->has_surface ? 2 : 0, S->filter, S->filter, 0, 0, 240, 160, 0};
    pthread_mutex_unlock(&S->lock);
    return long_array(env, values, 8);
}

JNIEXPORT void JNICALL FN(nativeSetVideoConfig)(JNIEnv *env, jobject self, jlong handle, jint filter, jint shell, jint display) {
    pthread_mutex_lock(&S->lock);
    S->filter = filter;
    S->shell = shell;
    S->display = display;
    pthread_mutex_unlock(&S->lock);
}

JNIEXPORT void JNICALL FN(nativeSetCustomViewport)(JNIEnv *env, jobject self, jlong handle, jboolean enabled, jfloat left, jfloat top, jfloat width, jfloat height) {}

JNIEXPORT void JNICALL FN(nativeSetControllerMode)(JNIEnv *env, jobject self, jlong handle, jboolean active) {
    pthread_mutex_lock(&S->lock);
    S->controller = active;
    pthread_mutex_unlock(&S->lock);
}

JNIEXPORT jint JNICALL FN(nativeGetSampleRate)(JNIEnv *env, jobject self, jlong handle) { return SAMPLE_RATE; }
JNIEXPORT jdouble JNICALL FN(nativeGetFrameRate)(JNIEnv *env, jobject self, jlong handle) { return FRAME_RATE; }

/* Network: always idle (0); the stand-in has no link cable. */
JNIEXPORT jint JNICALL FN(nativeGetNetworkState)(JNIEnv *env, jobject self, jlong handle) { return 0; }
JNIEXPORT jlongArray JNICALL FN(nativeGetNetworkDiagnostics)(JNIEnv *env, jobject self, jlong handle) {
    jlong values[6] = {0};
    return long_array(env, values, 6);
}
JNIEXPORT void JNICALL FN(nativeStartHost)(JNIEnv *env, jobject self, jlong handle, jint port) {}
JNIEXPORT void JNICALL FN(nativeJoinHost)(JNIEnv *env, jobject self, jlong handle, jstring host, jint port) {}
JNIEXPORT void JNICALL FN(nativeStopNetwork)(JNIEnv *env, jobject self, jlong handle) {}

JNIEXPORT void JNICALL FN(nativeUnloadCore)(JNIEnv *env, jobject self, jlong handle) {
    pthread_mutex_destroy(&S->lock);
    free(S);
}
