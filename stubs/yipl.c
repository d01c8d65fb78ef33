/*
 * Stand-in for the native engine "yipl" (audio device, codec, voice server), which is not
 * rebuilt here. It keeps what the app hands it and reports it from Anzeige() as the status text.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static int running;
static jlong sample_rate, frames, device_id;
static char token[256] = "-";
static jint world, push_to_talk = 1, bitrate;
static char keys[33];

JNIEXPORT jstring JNICALL Java_com_quavitix_yipl_Anzeige(JNIEnv *env, jobject self)
{
    char text[512];
    snprintf(text, sizeof text, "Engine %s %ld/%ld ID %lx Token %s Welt %d PTT %s Tasten %s Bitrate %d",
             running ? "an" : "aus", (long) sample_rate, (long) frames, (long) device_id, token, world,
             push_to_talk ? "an" : "aus", keys, bitrate);
    return (*env)->NewStringUTF(env, text);
}

/* 0-9 digits, 10 star, 11 hash, 12 push-to-talk on, 13 off. */
JNIEXPORT void JNICALL Java_com_quavitix_yipl_Taste(JNIEnv *env, jobject self, jint k)
{
    size_t n = strlen(keys);
    if (k == 12 || k == 13) {
        push_to_talk = k == 12;
    } else if (k >= 0 && k <= 11) {
        if (n == sizeof keys - 1) {
            memmove(keys, keys + 1, n--);
        }
        keys[n] = "0123456789*#"[k];
        keys[n + 1] = 0;
    }
}

JNIEXPORT void JNICALL Java_com_quavitix_yipl_StartEngine(JNIEnv *env, jobject self, jlong rate,
                                                         jlong frames_per_burst, jlong id)
{
    sample_rate = rate;
    frames = frames_per_burst;
    device_id = id;
    keys[0] = 0;
    running = 1;
}

JNIEXPORT void JNICALL Java_com_quavitix_yipl_ShutdownEngine(JNIEnv *env, jobject self)
{
    running = 0;
}

JNIEXPORT void JNICALL Java_com_quavitix_yipl_SetToken(JNIEnv *env, jobject self, jstring value)
{
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(token, sizeof token, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

JNIEXPORT void JNICALL Java_com_quavitix_yipl_SetWorld(JNIEnv *env, jobject self, jint id)
{
    world = id;
}

JNIEXPORT void JNICALL Java_com_quavitix_yipl_SetBitrate(JNIEnv *env, jclass cls, jint value)
{
    bitrate = value;
}
