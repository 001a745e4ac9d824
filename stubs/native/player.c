/*
 * Stand-in for the native media engine (libeffect_Effects.so): effect.XEffectMediaPlayer.
 * Open reads the file's fields; play is a clock that posts the events Java waits for; the
 * waveform comes from the file's samples. No picture or sound is decoded.
 */
#include "media.h"

#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define PLAYERS 32
#define START 1
#define STOP 2
#define END 3
#define PREPARED 7

typedef struct {
	int used, running, paused, ended;
	long long base, t0;
	char path[4096];
	media_info info;
	media_events ev;
} player;

static player g_players[PLAYERS];
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

static jfieldID field(JNIEnv *env, jobject thiz, const char *name, const char *sig)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), name, sig);
}

static player *get(JNIEnv *env, jobject thiz)
{
	int i = (*env)->GetIntField(env, thiz, field(env, thiz, "mNativeContext", "I")) - 1;
	return i >= 0 && i < PLAYERS && g_players[i].used ? &g_players[i] : NULL;
}

/* The position in ms: time played less pauses, from the last start or seek, capped at the total. */
static long long position(player *p)
{
	long long t = p->base, total = (long long) (p->info.total * 1000);
	if (p->running && !p->paused)
		t += media_now_ms() - p->t0;
	return t < total ? t : total;
}

JNIEXPORT jint JNICALL Java_effect_XEffectMediaPlayer_native_1setup(JNIEnv *env, jobject thiz, jobject weak)
{
	int i;
	pthread_mutex_lock(&g_lock);
	for (i = 0; i < PLAYERS && g_players[i].used; i++)
		;
	if (i == PLAYERS) {
		pthread_mutex_unlock(&g_lock);
		return -1;
	}
	memset(&g_players[i], 0, sizeof(player));
	g_players[i].used = 1;
	events_setup(env, (*env)->GetObjectClass(env, thiz), weak, &g_players[i].ev);
	pthread_mutex_unlock(&g_lock);
	(*env)->SetIntField(env, thiz, field(env, thiz, "mNativeContext", "I"), i + 1);
	return 0;
}

JNIEXPORT jint JNICALL Java_effect_XEffectMediaPlayer_native_1setFrameParameters(JNIEnv *env, jobject thiz,
		jint w, jint h, jlong effects, jint texture, jbyteArray data)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_effect_XEffectMediaPlayer_native_1setUpdateTimePeriod(JNIEnv *env, jobject thiz, jfloat s)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_effect_XEffectMediaPlayer_native_1SetAudioTrack(JNIEnv *env, jobject thiz, jobject track)
{
	return 0;
}

JNIEXPORT void JNICALL Java_effect_XEffectMediaPlayer_native_1enableWaveform(JNIEnv *env, jobject thiz,
		jint enable, jint type)
{
}

JNIEXPORT jint JNICALL Java_effect_XEffectMediaPlayer_native_1isSupportOpen(JNIEnv *env, jobject thiz, jstring file)
{
	char path[4096];
	media_info mi;
	if (media_path(env, file, path, sizeof(path)) != 0)
		return -1;
	return media_read(path, &mi);
}

JNIEXPORT jint JNICALL Java_effect_XEffectMediaPlayer_native_1open(JNIEnv *env, jobject thiz, jstring file)
{
	player *p = get(env, thiz);
	media_info *mi;
	if (p == NULL || media_path(env, file, p->path, sizeof(p->path)) != 0 || media_read(p->path, &p->info) != 0)
		return -1;
	mi = &p->info;
	(*env)->SetIntField(env, thiz, field(env, thiz, "mWidth", "I"), mi->width);
	(*env)->SetIntField(env, thiz, field(env, thiz, "mHeight", "I"), mi->height);
	(*env)->SetIntField(env, thiz, field(env, thiz, "mAngle", "I"), mi->angle);
	(*env)->SetIntField(env, thiz, field(env, thiz, "mIsOnlyAudio", "I"), mi->width == 0);
	(*env)->SetIntField(env, thiz, field(env, thiz, "mChannals", "I"), 4);
	(*env)->SetIntField(env, thiz, field(env, thiz, "mAFmt", "I"), 2);
	(*env)->SetIntField(env, thiz, field(env, thiz, "mSampleRate", "I"), MEDIA_RATE);
	(*env)->SetDoubleField(env, thiz, field(env, thiz, "mTotalTime", "D"), mi->total);
	p->base = 0;
	p->running = 0;
	events_post(env, &p->ev, PREPARED, 0, 0, NULL);
	return 0;
}

JNIEXPORT jint JNICALL Java_effect_XEffectMediaPlayer_native_1start(JNIEnv *env, jobject thiz)
{
	player *p = get(env, thiz);
	if (p == NULL)
		return -1;
	pthread_mutex_lock(&g_lock);
	if (p->ended)
		p->base = 0;
	p->running = 1;
	p->paused = 0;
	p->ended = 0;
	p->t0 = media_now_ms();
	pthread_mutex_unlock(&g_lock);
	events_post(env, &p->ev, START, 0, 0, NULL);
	return 0;
}

JNIEXPORT jint JNICALL Java_effect_XEffectMediaPlayer_native_1pause(JNIEnv *env, jobject thiz)
{
	player *p = get(env, thiz);
	if (p == NULL)
		return -1;
	pthread_mutex_lock(&g_lock);
	p->base = position(p);
	p->paused = 1;
	pthread_mutex_unlock(&g_lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_effect_XEffectMediaPlayer_native_1resume(JNIEnv *env, jobject thiz)
{
	player *p = get(env, thiz);
	if (p == NULL)
		return -1;
	pthread_mutex_lock(&g_lock);
	p->paused = 0;
	p->t0 = media_now_ms();
	pthread_mutex_unlock(&g_lock);
	return 0;
}

static jint seek(JNIEnv *env, jobject thiz, jfloat s)
{
	player *p = get(env, thiz);
	if (p == NULL)
		return -1;
	pthread_mutex_lock(&g_lock);
	p->base = (long long) (s * 1000);
	p->t0 = media_now_ms();
	p->ended = 0;
	pthread_mutex_unlock(&g_lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_effect_XEffectMediaPlayer_native_1seek(JNIEnv *env, jobject thiz, jfloat s)
{
	return seek(env, thiz, s);
}

JNIEXPORT jint JNICALL Java_effect_XEffectMediaPlayer_native_1seek_1waveform(JNIEnv *env, jobject thiz, jfloat s)
{
	return seek(env, thiz, s);
}

/* Reaching the end posts STOP then END, once. */
JNIEXPORT jlong JNICALL Java_effect_XEffectMediaPlayer_native_1getPlayerTime(JNIEnv *env, jobject thiz)
{
	player *p = get(env, thiz);
	long long t;
	int end = 0;
	if (p == NULL)
		return 0;
	pthread_mutex_lock(&g_lock);
	t = position(p);
	if (p->running && !p->ended && t >= (long long) (p->info.total * 1000)) {
		p->ended = end = 1;
		p->running = 0;
		p->base = t;
	}
	pthread_mutex_unlock(&g_lock);
	if (end) {
		events_post(env, &p->ev, STOP, 0, 0, NULL);
		events_post(env, &p->ev, END, 0, 0, NULL);
	}
	return t;
}

JNIEXPORT jint JNICALL Java_effect_XEffectMediaPlayer_native_1stop(JNIEnv *env, jobject thiz)
{
	player *p = get(env, thiz);
	if (p == NULL)
		return -1;
	pthread_mutex_lock(&g_lock);
	p->running = 0;
	p->base = 0;
	pthread_mutex_unlock(&g_lock);
	events_post(env, &p->ev, STOP, 0, 0, NULL);
	return 0;
}

JNIEXPORT jint JNICALL Java_effect_XEffectMediaPlayer_native_1close(JNIEnv *env, jobject thiz)
{
	player *p = get(env, thiz);
	if (p == NULL)
		return -1;
	pthread_mutex_lock(&g_lock);
	p->running = 0;
	p->base = 0;
	memset(&p->info, 0, sizeof(p->info));
	pthread_mutex_unlock(&g_lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_effect_XEffectMediaPlayer_native_1release(JNIEnv *env, jobject thiz)
{
	player *p = get(env, thiz);
	if (p == NULL)
		return -1;
	pthread_mutex_lock(&g_lock);
	events_free(env, &p->ev);
	p->used = 0;
	pthread_mutex_unlock(&g_lock);
	(*env)->SetIntField(env, thiz, field(env, thiz, "mNativeContext", "I"), 0);
	return 0;
}

/* Amplitudes for [s, e]; with a limit, each point is the peak of its share of them. */
JNIEXPORT jshortArray JNICALL Java_effect_XEffectMediaPlayer_native_1readAudioWaveform(JNIEnv *env, jobject thiz,
		jfloat s, jfloat e, jint limit)
{
	player *p = get(env, thiz);
	media_info mi;
	short *w;
	int i, n;
	jshortArray out;
	if (p == NULL)
		return NULL;
	pthread_mutex_lock(&g_lock);
	mi = p->info;
	pthread_mutex_unlock(&g_lock);
	w = media_waveform(p->path, &mi, s, e, &n);
	if (limit > 0 && n > limit) {
		for (i = 0; i < limit; i++) {
			int j, from = (int) ((long long) i * n / limit), to = (int) ((long long) (i + 1) * n / limit);
			short peak = 0;
			for (j = from; j < to; j++)
				peak = w[j] > peak ? w[j] : peak;
			w[i] = peak;
		}
		n = limit;
	}
	out = (*env)->NewShortArray(env, n);
	(*env)->SetShortArrayRegion(env, out, 0, n, w);
	free(w);
	return out;
}
