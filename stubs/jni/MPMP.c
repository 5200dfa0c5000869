/* Stand-in for libMPMP, the native half of org.torravik.media.MPMP: Unity's rendering side, which is
 * not rebuilt. It keeps each player id's MPMP instance and video size, gives each id a texture name
 * for its SurfaceTexture, counts draws and prints every NativeManagedCallback (id and MPMP.Events
 * number) to stdout (System.out), so that a run shows what Unity would receive.
 * Tests read the same back through libmpmp.UnitySide (stubs/libmpmp): takeEvents() gives the
 * callbacks since the last call as "id:event" items, state(id) the kept state of one id. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

#define MAX_ID 1024
static struct { jobject mpmp; int texture, width, height, draws; } ids[MAX_ID];
static int next_texture = 1;
static char events[8192];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

#define SLOT(id) ((id) > 0 && (id) < MAX_ID)

/* Prints one line through java.lang.System.out, the JVM's stdout (so a test runner captures it too). */
static void say(JNIEnv *env, const char *fmt, int a, int b) {
    char line[96];
    snprintf(line, sizeof line, fmt, a, b);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system, (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_org_torravik_media_MPMP_NativeNewMediaPlayer(JNIEnv *env, jobject obj, jint id, jobject mpmp) {
    if (!SLOT(id)) return;
    pthread_mutex_lock(&lock);
    memset(&ids[id], 0, sizeof ids[id]);
    ids[id].mpmp = (*env)->NewGlobalRef(env, mpmp);
    pthread_mutex_unlock(&lock);
    say(env, "MPMP native: new player %d", id, 0);
}

JNIEXPORT void JNICALL Java_org_torravik_media_MPMP_NativeInitGLComponents(JNIEnv *env, jobject obj, jint id) {
    if (!SLOT(id)) return;
    pthread_mutex_lock(&lock);
    if (!ids[id].texture) ids[id].texture = next_texture++;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_org_torravik_media_MPMP_NativeGetSurfaceTexture(JNIEnv *env, jobject obj, jint id) {
    return SLOT(id) ? ids[id].texture : 0;
}

JNIEXPORT void JNICALL Java_org_torravik_media_MPMP_NativeDraw(JNIEnv *env, jobject obj, jint id, jfloatArray mat) {
    if (!SLOT(id) || !ids[id].mpmp) return;
    pthread_mutex_lock(&lock);
    ids[id].draws++;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_torravik_media_MPMP_NativeManagedCallback(JNIEnv *env, jobject obj, jint id, jint type) {
    pthread_mutex_lock(&lock);
    size_t n = strlen(events);
    if (n + 24 < sizeof events) snprintf(events + n, sizeof events - n, "%d:%d ", id, type);
    pthread_mutex_unlock(&lock);
    say(env, "MPMP native: player %d event %d", id, type);
}

JNIEXPORT void JNICALL Java_org_torravik_media_MPMP_NativeSetVideoSize(JNIEnv *env, jobject obj, jint id, jint w, jint h) {
    if (!SLOT(id)) return;
    ids[id].width = w;
    ids[id].height = h;
}

JNIEXPORT void JNICALL Java_org_torravik_media_MPMP_NativeDestroyMediaPlayer(JNIEnv *env, jobject obj, jint id) {
    if (!SLOT(id)) return;
    pthread_mutex_lock(&lock);
    if (ids[id].mpmp) (*env)->DeleteGlobalRef(env, ids[id].mpmp);
    memset(&ids[id], 0, sizeof ids[id]);
    pthread_mutex_unlock(&lock);
    say(env, "MPMP native: destroyed player %d", id, 0);
}

JNIEXPORT jstring JNICALL Java_libmpmp_UnitySide_takeEvents(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jstring s = (*env)->NewStringUTF(env, events);
    events[0] = 0;
    pthread_mutex_unlock(&lock);
    return s;
}

/* {1 if the id holds an MPMP instance else 0, texture name, width, height, draws} */
JNIEXPORT jintArray JNICALL Java_libmpmp_UnitySide_state(JNIEnv *env, jclass cls, jint id) {
    jint v[5] = {0};
    if (SLOT(id)) {
        pthread_mutex_lock(&lock);
        v[0] = ids[id].mpmp != NULL; v[1] = ids[id].texture; v[2] = ids[id].width; v[3] = ids[id].height; v[4] = ids[id].draws;
        pthread_mutex_unlock(&lock);
    }
    jintArray a = (*env)->NewIntArray(env, 5);
    (*env)->SetIntArrayRegion(env, a, 0, 5, v);
    return a;
}
