/*
 * Stand-in for the native media engine (libeffect_Effects.so): effect.XEffectTransCode and
 * effect.XMp3ToMp4. Transcoding copies the file; mp3 to mp4 wraps the input's samples in the
 * plain MP4 of media.c. Effects are not applied.
 */
#include "media.h"

#include <pthread.h>
#include <string.h>

#define JOBS 16
#define FINISH 1
#define SCHEDULE 2

typedef struct {
	int used;
	char in[4096], out[4096];
	media_info info;
	double done;
	media_events ev;
} job;

static job g_jobs[JOBS];
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

static jfieldID field(JNIEnv *env, jobject thiz, const char *name, const char *sig)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), name, sig);
}

static job *get(JNIEnv *env, jobject thiz)
{
	int i = (*env)->GetIntField(env, thiz, field(env, thiz, "mNativeContext", "I")) - 1;
	return i >= 0 && i < JOBS && g_jobs[i].used ? &g_jobs[i] : NULL;
}

static jint setup(JNIEnv *env, jobject thiz, jobject weak)
{
	int i;
	pthread_mutex_lock(&g_lock);
	for (i = 0; i < JOBS && g_jobs[i].used; i++)
		;
	if (i < JOBS) {
		memset(&g_jobs[i], 0, sizeof(job));
		g_jobs[i].used = 1;
		events_setup(env, (*env)->GetObjectClass(env, thiz), weak, &g_jobs[i].ev);
		(*env)->SetIntField(env, thiz, field(env, thiz, "mNativeContext", "I"), i + 1);
	}
	pthread_mutex_unlock(&g_lock);
	return i < JOBS ? 0 : -1;
}

static jint open_job(JNIEnv *env, jobject thiz, jstring in, jstring out)
{
	job *j = get(env, thiz);
	if (j == NULL || media_path(env, in, j->in, sizeof(j->in)) != 0
			|| media_path(env, out, j->out, sizeof(j->out)) != 0 || media_read(j->in, &j->info) != 0)
		return -1;
	j->done = 0;
	(*env)->SetDoubleField(env, thiz, field(env, thiz, "mTotalTime", "D"), j->info.total);
	return 0;
}

static jint release(JNIEnv *env, jobject thiz)
{
	job *j = get(env, thiz);
	if (j == NULL)
		return -1;
	pthread_mutex_lock(&g_lock);
	events_free(env, &j->ev);
	j->used = 0;
	pthread_mutex_unlock(&g_lock);
	(*env)->SetIntField(env, thiz, field(env, thiz, "mNativeContext", "I"), 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_effect_XEffectTransCode_native_1setup(JNIEnv *env, jobject thiz, jobject weak)
{
	return setup(env, thiz, weak);
}

/* Sets the fields as the player's open does. */
JNIEXPORT jint JNICALL Java_effect_XEffectTransCode_native_1open(JNIEnv *env, jobject thiz, jstring in,
		jstring out, jlong effects, jint audio, jint video)
{
	job *j;
	if (open_job(env, thiz, in, out) != 0)
		return -1;
	j = get(env, thiz);
	(*env)->SetIntField(env, thiz, field(env, thiz, "mChannals", "I"), 4);
	(*env)->SetIntField(env, thiz, field(env, thiz, "mAFmt", "I"), 2);
	(*env)->SetIntField(env, thiz, field(env, thiz, "mSampleRate", "I"), MEDIA_RATE);
	(*env)->SetIntField(env, thiz, field(env, thiz, "mWidth", "I"), j->info.width);
	(*env)->SetIntField(env, thiz, field(env, thiz, "mHeight", "I"), j->info.height);
	(*env)->SetIntField(env, thiz, field(env, thiz, "mAngle", "I"), j->info.angle);
	return 0;
}

/* Copies the input to the output, then posts the seconds done and the end. */
JNIEXPORT jint JNICALL Java_effect_XEffectTransCode_native_1startSave(JNIEnv *env, jobject thiz)
{
	char buf[65536];
	size_t n;
	FILE *in, *out;
	job *j = get(env, thiz);
	if (j == NULL || (in = fopen(j->in, "rb")) == NULL)
		return -1;
	if ((out = fopen(j->out, "wb")) == NULL) {
		fclose(in);
		return -1;
	}
	while ((n = fread(buf, 1, sizeof(buf), in)) > 0)
		fwrite(buf, 1, n, out);
	fclose(in);
	fclose(out);
	events_post_number(env, &j->ev, SCHEDULE, j->info.total);
	events_post(env, &j->ev, FINISH, 0, 0, NULL);
	return 0;
}

JNIEXPORT jint JNICALL Java_effect_XEffectTransCode_native_1stopSave(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_effect_XEffectTransCode_native_1release(JNIEnv *env, jobject thiz)
{
	return release(env, thiz);
}

JNIEXPORT jint JNICALL Java_effect_XMp3ToMp4_native_1setup(JNIEnv *env, jobject thiz, jobject weak)
{
	return setup(env, thiz, weak);
}

JNIEXPORT jint JNICALL Java_effect_XMp3ToMp4_native_1open(JNIEnv *env, jobject thiz, jstring in, jstring out)
{
	return open_job(env, thiz, in, out);
}

/* Writes the output with the input's samples as its mdat, then posts the end. */
JNIEXPORT jint JNICALL Java_effect_XMp3ToMp4_native_1start(JNIEnv *env, jobject thiz)
{
	media_out out;
	job *j = get(env, thiz);
	if (j == NULL || media_create(&out, j->out, 0, 0, 0) != 0)
		return -1;
	media_copy(&out, j->in, j->info.data_off, j->info.data_len);
	media_close(&out);
	pthread_mutex_lock(&g_lock);
	j->done = j->info.total;
	pthread_mutex_unlock(&g_lock);
	events_post(env, &j->ev, FINISH, 0, 0, NULL);
	return 0;
}

JNIEXPORT jdouble JNICALL Java_effect_XMp3ToMp4_native_1getTime(JNIEnv *env, jobject thiz)
{
	job *j = get(env, thiz);
	double t;
	if (j == NULL)
		return -1;
	pthread_mutex_lock(&g_lock);
	t = j->done;
	pthread_mutex_unlock(&g_lock);
	return t;
}

JNIEXPORT jint JNICALL Java_effect_XMp3ToMp4_native_1stop(JNIEnv *env, jobject thiz)
{
	job *j = get(env, thiz);
	if (j == NULL)
		return -1;
	pthread_mutex_lock(&g_lock);
	j->done = -1;
	pthread_mutex_unlock(&g_lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_effect_XMp3ToMp4_native_1release(JNIEnv *env, jobject thiz)
{
	return release(env, thiz);
}
