/*
 * Stand-in for the native media engine (libeffect_Effects.so): effect.XEffectMediaRecorder and
 * XEffectMediaRecorderAudio. A thread reads the AudioRecord in real time into dir/fileId.mp4 and
 * queues the amplitudes; camera frames are not read, and a picture is a plain pattern. An audio
 * recorder's file has no video size.
 */
#include "media.h"

#include <errno.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define CHUNK 8820
#define PEAKS 4096
#define KEPT (1 << 20)
#define START 101
#define END 102
#define PICTURE 105
#define PAUSE 106
#define RESUME 107

static struct {
	pthread_mutex_t lock;
	pthread_cond_t more;
	pthread_t thread;
	int running, paused, waveform, callback;
	int frame_w, frame_h, video_w, video_h, prepared;
	jobject audio;
	jbyteArray buf;
	jmethodID read;
	char path[4096];
	media_out out;
	media_events ev;
	long long samples;
	int block_n, block_peak;
	short peaks[PEAKS];
	int peak_n;
	unsigned char *kept;
	int kept_n;
} g = { PTHREAD_MUTEX_INITIALIZER, PTHREAD_COND_INITIALIZER };

/* Keeps the PCM for readAudioData while the callback is on, and queues the amplitudes. */
static void keep(const unsigned char *pcm, int n)
{
	int i;
	if (g.kept == NULL)
		g.kept = malloc(KEPT);
	if (g.callback) {
		if (g.kept_n + n > KEPT) {
			memmove(g.kept, g.kept + n, g.kept_n - n);
			g.kept_n -= n;
		}
		memcpy(g.kept + g.kept_n, pcm, n);
		g.kept_n += n;
	}
	for (i = 0; i + 1 < n; i += 2) {
		int v = (short) (pcm[i] | pcm[i + 1] << 8);
		v = v < 0 ? -v : v;
		g.block_peak = v > g.block_peak ? v : g.block_peak;
		if (++g.block_n == MEDIA_BLOCK) {
			if (g.waveform && g.peak_n < PEAKS)
				g.peaks[g.peak_n++] = (short) (g.block_peak * 1000 / 32768);
			g.block_n = g.block_peak = 0;
		}
	}
	pthread_cond_broadcast(&g.more);
}

/* Reads about 100 ms of PCM a turn, paced to real time, while not paused. */
static void *run(void *arg)
{
	JNIEnv *env = media_attach();
	unsigned char pcm[CHUNK];
	long long next = media_now_ms();
	for (;;) {
		int n = 0, running, paused;
		long long wait;
		pthread_mutex_lock(&g.lock);
		running = g.running;
		paused = g.paused;
		pthread_mutex_unlock(&g.lock);
		if (!running)
			break;
		if (!paused && g.audio != NULL) {
			n = (*env)->CallIntMethod(env, g.audio, g.read, g.buf, 0, CHUNK);
			if ((*env)->ExceptionCheck(env)) {
				(*env)->ExceptionClear(env);
				n = 0;
			}
		}
		if (n > 0) {
			(*env)->GetByteArrayRegion(env, g.buf, 0, n, (jbyte *) pcm);
			pthread_mutex_lock(&g.lock);
			media_append(&g.out, pcm, n);
			g.samples += n / 2;
			keep(pcm, n);
			pthread_mutex_unlock(&g.lock);
		}
		next = paused ? media_now_ms() + 10 : next + 100;
		wait = next - media_now_ms();
		if (wait > 0)
			usleep(wait * 1000);
	}
	media_detach();
	return NULL;
}

static void stop(JNIEnv *env)
{
	pthread_mutex_lock(&g.lock);
	g.running = 0;
	pthread_mutex_unlock(&g.lock);
	pthread_join(g.thread, NULL);
	pthread_mutex_lock(&g.lock);
	media_close(&g.out);
	g.prepared = 0;
	pthread_mutex_unlock(&g.lock);
}

JNIEXPORT jint JNICALL Java_effect_XEffectMediaRecorder_native_1setup(JNIEnv *env, jobject thiz, jobject weak)
{
	jclass cls = (*env)->FindClass(env, "effect/XEffectMediaRecorder");
	pthread_mutex_lock(&g.lock);
	events_free(env, &g.ev);
	events_setup(env, cls, weak, &g.ev);
	pthread_mutex_unlock(&g.lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_effect_XEffectMediaRecorder_native_1setFrameParameters(JNIEnv *env, jobject thiz,
		jint pw, jint ph, jlong effects, jint context, jbyteArray data)
{
	g.frame_w = pw;
	g.frame_h = ph;
	return 0;
}

JNIEXPORT jint JNICALL Java_effect_XEffectMediaRecorder_native_1setCamera(JNIEnv *env, jobject thiz, jobject camera)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_effect_XEffectMediaRecorder_native_1startPrivew(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_effect_XEffectMediaRecorder_native_1cameraOrientation(JNIEnv *env, jobject thiz, jint o)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_effect_XEffectMediaRecorder_native_1setAudioRecord(JNIEnv *env, jobject thiz,
		jobject audio, jint rate, jint channels, jint format, jint size)
{
	pthread_mutex_lock(&g.lock);
	if (g.audio != NULL)
		(*env)->DeleteGlobalRef(env, g.audio);
	g.audio = audio != NULL ? (*env)->NewGlobalRef(env, audio) : NULL;
	if (g.buf == NULL)
		g.buf = (*env)->NewGlobalRef(env, (*env)->NewByteArray(env, CHUNK));
	if (audio != NULL)
		g.read = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, audio), "read", "([BII)I");
	pthread_mutex_unlock(&g.lock);
	return audio != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_effect_XEffectMediaRecorder_native_1prepareRecorder(JNIEnv *env, jobject thiz,
		jstring fileId, jstring dir, jint vw, jint vh, jint vrate, jint fps, jint angle, jint abuf,
		jint channels, jint rate, jint small)
{
	char id[1024], d[3000];
	int audio = (*env)->IsInstanceOf(env, thiz, (*env)->FindClass(env, "effect/XEffectMediaRecorderAudio"));
	if (g.running || media_path(env, fileId, id, sizeof(id)) != 0 || media_path(env, dir, d, sizeof(d)) != 0)
		return -1;
	if (mkdir(d, 0777) != 0 && errno != EEXIST)
		return -1;
	snprintf(g.path, sizeof(g.path), "%s/%s.mp4", d, id);
	if (media_create(&g.out, g.path, audio ? 0 : vw, audio ? 0 : vh, angle) != 0)
		return -1;
	g.video_w = vw;
	g.video_h = vh;
	g.prepared = 1;
	g.samples = 0;
	g.peak_n = g.block_n = g.block_peak = g.kept_n = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_effect_XEffectMediaRecorder_native_1startRecorder(JNIEnv *env, jobject thiz)
{
	jstring path;
	if (!g.prepared || g.running)
		return -1;
	g.running = 1;
	g.paused = 0;
	pthread_create(&g.thread, NULL, run, NULL);
	path = (*env)->NewStringUTF(env, g.path);
	events_post(env, &g.ev, START, 0, 0, path);
	return 0;
}

JNIEXPORT jint JNICALL Java_effect_XEffectMediaRecorder_native_1pauseRecorder(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&g.lock);
	g.paused = 1;
	pthread_mutex_unlock(&g.lock);
	events_post(env, &g.ev, PAUSE, 0, 0, NULL);
	return 0;
}

JNIEXPORT jint JNICALL Java_effect_XEffectMediaRecorder_native_1resumeRecorder(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&g.lock);
	g.paused = 0;
	pthread_mutex_unlock(&g.lock);
	events_post(env, &g.ev, RESUME, 0, 0, NULL);
	return 0;
}

JNIEXPORT jint JNICALL Java_effect_XEffectMediaRecorder_native_1stopRecorder(JNIEnv *env, jobject thiz)
{
	jstring path;
	if (!g.running)
		return -1;
	stop(env);
	path = (*env)->NewStringUTF(env, g.path);
	events_post(env, &g.ev, END, 0, 0, path);
	return 0;
}

JNIEXPORT jint JNICALL Java_effect_XEffectMediaRecorder_native_1release(JNIEnv *env, jobject thiz)
{
	if (g.running)
		stop(env);
	return 0;
}

JNIEXPORT jlong JNICALL Java_effect_XEffectMediaRecorder_native_1getRecordingTime(JNIEnv *env, jobject thiz)
{
	long long t;
	pthread_mutex_lock(&g.lock);
	t = g.samples * 1000 / MEDIA_RATE;
	pthread_mutex_unlock(&g.lock);
	return t;
}

JNIEXPORT void JNICALL Java_effect_XEffectMediaRecorder_native_1enableWaveform(JNIEnv *env, jobject thiz, jint on)
{
	g.waveform = on;
}

JNIEXPORT jint JNICALL Java_effect_XEffectMediaRecorder_native_1setCallbackAudio(JNIEnv *env, jobject thiz, jint on)
{
	g.callback = on;
	return 0;
}

/* Up to n queued amplitudes, waiting at most 100 ms for them. */
JNIEXPORT jshortArray JNICALL Java_effect_XEffectMediaRecorder_native_1readAudioWaveform(JNIEnv *env, jobject thiz,
		jint n, jint unused)
{
	struct timespec ts;
	short peaks[PEAKS];
	jshortArray out;
	int count;
	clock_gettime(CLOCK_REALTIME, &ts);
	ts.tv_nsec += 100000000;
	if (ts.tv_nsec >= 1000000000) {
		ts.tv_sec++;
		ts.tv_nsec -= 1000000000;
	}
	pthread_mutex_lock(&g.lock);
	if (g.peak_n == 0)
		pthread_cond_timedwait(&g.more, &g.lock, &ts);
	count = g.peak_n < n ? g.peak_n : n;
	count = count < 0 ? 0 : count;
	memcpy(peaks, g.peaks, count * sizeof(short));
	memmove(g.peaks, g.peaks + count, (g.peak_n - count) * sizeof(short));
	g.peak_n -= count;
	pthread_mutex_unlock(&g.lock);
	out = (*env)->NewShortArray(env, count);
	(*env)->SetShortArrayRegion(env, out, 0, count, peaks);
	return out;
}

JNIEXPORT jint JNICALL Java_effect_XEffectMediaRecorder_native_1readAudioData(JNIEnv *env, jobject thiz,
		jbyteArray data, jint n)
{
	int count;
	pthread_mutex_lock(&g.lock);
	count = g.kept_n < n ? g.kept_n : n;
	count = count < 0 ? 0 : count;
	if (count > 0) {
		(*env)->SetByteArrayRegion(env, data, 0, count, (jbyte *) g.kept);
		memmove(g.kept, g.kept + count, g.kept_n - count);
		g.kept_n -= count;
	}
	pthread_mutex_unlock(&g.lock);
	return count;
}

/* The picture: RGBA of the video size once prepared, else of the frame size. */
JNIEXPORT jint JNICALL Java_effect_XEffectMediaRecorder_native_1takePicture(JNIEnv *env, jobject thiz)
{
	int w = g.prepared ? g.video_w : g.frame_w, h = g.prepared ? g.video_h : g.frame_h, x, y;
	unsigned char *rgba;
	jbyteArray out;
	if (w <= 0 || h <= 0)
		return -1;
	rgba = malloc((size_t) w * h * 4);
	for (y = 0; y < h; y++) {
		for (x = 0; x < w; x++) {
			unsigned char *p = rgba + ((size_t) y * w + x) * 4;
			p[0] = x * 255 / w;
			p[1] = y * 255 / h;
			p[2] = 128;
			p[3] = 255;
		}
	}
	out = (*env)->NewByteArray(env, w * h * 4);
	(*env)->SetByteArrayRegion(env, out, 0, w * h * 4, (jbyte *) rgba);
	free(rgba);
	events_post(env, &g.ev, PICTURE, 0, 0, out);
	return 0;
}
