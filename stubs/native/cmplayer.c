/*
 * Stand-in for the native player library libcmplayer*.so (the FFmpeg-based decoder and renderer
 * that CMPlayer, SystemPlayer's soft audio, NativeSurfaceView and the media library scan call,
 * together with the codec plugin it loads). It decodes and draws nothing: every answer is computed
 * from its input, the file's name and size, and the play/pause/seek calls.
 *
 * Built by stubs/native/build.sh into target/native/ under the name NativeLibrary.getNativeLibName()
 * computes on SDK 35.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

/* Where PluginManager.unZipFile puts the codec plugin. */
#define PLUGIN_DIR "/data/data/com.talrolio.android.nil.x86/ffmpeg/"

/*
 * Nothing is decoded, so a duration is estimated from the file size at a nominal 1 Mbit/s
 * (125 bytes per millisecond). The scan and the player use the same estimate.
 */
#define NOMINAL_BYTES_PER_MS 125

/* The one file the player has open; CMPlayer and SystemPlayer share it. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *open_path = NULL;
static long long open_size = 0;
static long long duration_ms = 0;
static int opened = 0;
static int playing = 0;
static long long position_ms = 0;   /* position when last paused or sought */
static long long play_start_ms = 0; /* clock when playback last started */

static long long now_ms(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* Position now; call with the lock held. */
static long long current_ms(void) {
	long long pos = position_ms;
	if (playing)
		pos += now_ms() - play_start_ms;
	if (pos > duration_ms)
		pos = duration_ms;
	return pos;
}

static int file_size(JNIEnv *env, jstring jpath, long long *size) {
	struct stat st;
	const char *path;
	int ok;
	if (jpath == NULL)
		return 0;
	path = (*env)->GetStringUTFChars(env, jpath, NULL);
	ok = stat(path, &st) == 0 && S_ISREG(st.st_mode);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	if (ok)
		*size = st.st_size;
	return ok;
}

/* ---- library/NativeLibrary ---- */

/* 0 when the codec plugin file is where PluginManager unzips it, -1 otherwise. */
JNIEXPORT jint JNICALL Java_com_talrolio_android_nil_x86_library_NativeLibrary_nativeLoadFFmpegLib(
		JNIEnv *env, jclass cls, jstring jname) {
	struct stat st;
	const char *name;
	char path[4096];
	if (jname == NULL)
		return -1;
	name = (*env)->GetStringUTFChars(env, jname, NULL);
	snprintf(path, sizeof(path), "%s%s", PLUGIN_DIR, name);
	(*env)->ReleaseStringUTFChars(env, jname, name);
	return stat(path, &st) == 0 && S_ISREG(st.st_mode) ? 0 : -1;
}

/* ---- library/MediaLibrary ---- */

/*
 * The last line MediaLibrary parses, "format;;durationMs": the format is the file name's
 * extension, the duration the size estimate. No video, audio or subtitle lines (nothing is probed)
 * and no thumbnail. null when the file cannot be read.
 */
JNIEXPORT jstring JNICALL Java_com_talrolio_android_nil_x86_library_MediaLibrary_scanMediaFile(
		JNIEnv *env, jclass cls, jstring jpath, jstring jthumb) {
	long long size;
	const char *path, *name, *dot;
	char line[256];
	int i;
	if (!file_size(env, jpath, &size))
		return NULL;
	path = (*env)->GetStringUTFChars(env, jpath, NULL);
	name = strrchr(path, '/');
	name = name ? name + 1 : path;
	dot = strrchr(name, '.');
	for (i = 0; dot && dot[i + 1] && i < 32; i++)
		line[i] = dot[i + 1] >= 'A' && dot[i + 1] <= 'Z' ? dot[i + 1] - 'A' + 'a' : dot[i + 1];
	snprintf(line + i, sizeof(line) - i, ";;%lld", size / NOMINAL_BYTES_PER_MS);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return (*env)->NewStringUTF(env, line);
}

/* ---- the player, shared by CMPlayer and SystemPlayer ---- */

/* 0 and paused at the start for an existing file, -1 for anything else (a stream, a missing path). */
static jint player_open(JNIEnv *env, jstring jpath) {
	long long size;
	const char *path;
	if (!file_size(env, jpath, &size))
		return -1;
	path = (*env)->GetStringUTFChars(env, jpath, NULL);
	pthread_mutex_lock(&lock);
	free(open_path);
	open_path = strdup(path);
	open_size = size;
	duration_ms = size / NOMINAL_BYTES_PER_MS;
	position_ms = 0;
	playing = 0;
	opened = 1;
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return 0;
}

static void player_play(void) {
	pthread_mutex_lock(&lock);
	if (opened && !playing) {
		play_start_ms = now_ms();
		playing = 1;
	}
	pthread_mutex_unlock(&lock);
}

static void player_pause(void) {
	pthread_mutex_lock(&lock);
	if (opened && playing) {
		position_ms = current_ms();
		playing = 0;
	}
	pthread_mutex_unlock(&lock);
}

static void player_seek(jlong ms) {
	pthread_mutex_lock(&lock);
	if (opened) {
		position_ms = ms < 0 ? 0 : ms > duration_ms ? duration_ms : ms;
		play_start_ms = now_ms();
	}
	pthread_mutex_unlock(&lock);
}

/* Stops the clock; the position and duration of the closed file stay readable. */
static void player_close(void) {
	pthread_mutex_lock(&lock);
	position_ms = current_ms();
	playing = 0;
	opened = 0;
	pthread_mutex_unlock(&lock);
}

static jlong player_time(int duration) {
	jlong t;
	pthread_mutex_lock(&lock);
	t = duration ? duration_ms : current_ms();
	pthread_mutex_unlock(&lock);
	return t;
}

static jstring player_info(JNIEnv *env) {
	char info[128];
	pthread_mutex_lock(&lock);
	snprintf(info, sizeof(info), "%lld/%lld", current_ms(), duration_ms);
	pthread_mutex_unlock(&lock);
	return (*env)->NewStringUTF(env, info);
}

/* ---- CMPlayer ---- */

JNIEXPORT jint JNICALL Java_com_talrolio_android_nil_x86_CMPlayer_nativeOpen(
		JNIEnv *env, jobject obj, jstring jpath, jint sdk, jstring params) {
	return player_open(env, jpath);
}

JNIEXPORT void JNICALL Java_com_talrolio_android_nil_x86_CMPlayer_nativePlay(JNIEnv *env, jobject obj) {
	player_play();
}

JNIEXPORT void JNICALL Java_com_talrolio_android_nil_x86_CMPlayer_nativePause(JNIEnv *env, jobject obj) {
	player_pause();
}

JNIEXPORT void JNICALL Java_com_talrolio_android_nil_x86_CMPlayer_nativeSeek(JNIEnv *env, jobject obj, jlong ms) {
	player_seek(ms);
}

JNIEXPORT void JNICALL Java_com_talrolio_android_nil_x86_CMPlayer_nativeClose(JNIEnv *env, jobject obj) {
	player_close();
}

JNIEXPORT jlong JNICALL Java_com_talrolio_android_nil_x86_CMPlayer_nativeGetCurrTime(JNIEnv *env, jobject obj) {
	return player_time(0);
}

JNIEXPORT jlong JNICALL Java_com_talrolio_android_nil_x86_CMPlayer_nativeGetDurationTime(JNIEnv *env, jobject obj) {
	return player_time(1);
}

JNIEXPORT jstring JNICALL Java_com_talrolio_android_nil_x86_CMPlayer_nativeGetPlayInfo(JNIEnv *env, jobject obj) {
	return player_info(env);
}

/* No frames are decoded: the frame rate is unknown (<0) and no decode time is spent. */
JNIEXPORT jint JNICALL Java_com_talrolio_android_nil_x86_CMPlayer_nativeGetFPS(JNIEnv *env, jobject obj) {
	return -1;
}

JNIEXPORT jint JNICALL Java_com_talrolio_android_nil_x86_CMPlayer_nativeGetVideoDecAvgTime(JNIEnv *env, jobject obj) {
	return 0;
}

/* Nothing is demuxed, so no embedded subtitle tracks and no cue. */
JNIEXPORT jint JNICALL Java_com_talrolio_android_nil_x86_CMPlayer_nativeGetSubtileCount(JNIEnv *env, jobject obj) {
	return 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_talrolio_android_nil_x86_CMPlayer_nativeGetSubtitle(JNIEnv *env, jobject obj) {
	return NULL;
}

/* "path;size;durationMs" of the opened file. */
JNIEXPORT jstring JNICALL Java_com_talrolio_android_nil_x86_CMPlayer_nativeGetFileInfo(JNIEnv *env, jobject obj) {
	char *info;
	size_t n;
	jstring s;
	pthread_mutex_lock(&lock);
	n = (open_path ? strlen(open_path) : 0) + 64;
	info = malloc(n);
	snprintf(info, n, "%s;%lld;%lld", open_path ? open_path : "", open_size, duration_ms);
	pthread_mutex_unlock(&lock);
	s = (*env)->NewStringUTF(env, info);
	free(info);
	return s;
}

/* No audio is decoded, so the buffer is never filled. */
JNIEXPORT void JNICALL Java_com_talrolio_android_nil_x86_CMPlayer_nativeInitAudioBuffer(
		JNIEnv *env, jobject obj, jbyteArray buf) {
}

/* ---- SystemPlayer (soft audio) ---- */

JNIEXPORT jint JNICALL Java_com_talrolio_android_nil_x86_SystemPlayer_nativeOpen(
		JNIEnv *env, jobject obj, jstring jpath, jint sdk, jstring params) {
	return player_open(env, jpath);
}

JNIEXPORT void JNICALL Java_com_talrolio_android_nil_x86_SystemPlayer_nativePlay(JNIEnv *env, jobject obj) {
	player_play();
}

JNIEXPORT void JNICALL Java_com_talrolio_android_nil_x86_SystemPlayer_nativePause(JNIEnv *env, jobject obj) {
	player_pause();
}

JNIEXPORT void JNICALL Java_com_talrolio_android_nil_x86_SystemPlayer_nativeSeek(JNIEnv *env, jobject obj, jlong ms) {
	player_seek(ms);
}

JNIEXPORT void JNICALL Java_com_talrolio_android_nil_x86_SystemPlayer_nativeClose(JNIEnv *env, jobject obj) {
	player_close();
}

JNIEXPORT jstring JNICALL Java_com_talrolio_android_nil_x86_SystemPlayer_nativeGetPlayInfo(JNIEnv *env, jobject obj) {
	return player_info(env);
}

/* ---- NativeSurfaceView ---- */

/* The picture size is never known without decoding: 0, as for an audio-only file. */
JNIEXPORT jint JNICALL Java_com_talrolio_android_nil_x86_NativeSurfaceView_getVideoWidth(JNIEnv *env, jclass cls) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_talrolio_android_nil_x86_NativeSurfaceView_getVideoHeight(JNIEnv *env, jclass cls) {
	return 0;
}
