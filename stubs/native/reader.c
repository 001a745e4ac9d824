/*
 * Stand-in for the native media engine (libeffect_Effects.so): effect.XEffectAudioReader. Reads
 * hand out the file's samples in order; the end posts FINISH once.
 */
#include "media.h"

#include <pthread.h>
#include <string.h>

#define READERS 16
#define FINISH 1

typedef struct {
	int used, paused, finished;
	FILE *f;
	long long left;
	media_events ev;
} reader;

static reader g_readers[READERS];
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

static jfieldID context(JNIEnv *env, jobject thiz)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativeContext", "I");
}

static reader *get(JNIEnv *env, jobject thiz)
{
	int i = (*env)->GetIntField(env, thiz, context(env, thiz)) - 1;
	return i >= 0 && i < READERS && g_readers[i].used ? &g_readers[i] : NULL;
}

JNIEXPORT jint JNICALL Java_effect_XEffectAudioReader_native_1setup(JNIEnv *env, jobject thiz, jobject weak)
{
	int i;
	pthread_mutex_lock(&g_lock);
	for (i = 0; i < READERS && g_readers[i].used; i++)
		;
	if (i < READERS) {
		memset(&g_readers[i], 0, sizeof(reader));
		g_readers[i].used = 1;
		events_setup(env, (*env)->GetObjectClass(env, thiz), weak, &g_readers[i].ev);
		(*env)->SetIntField(env, thiz, context(env, thiz), i + 1);
	}
	pthread_mutex_unlock(&g_lock);
	return i < READERS ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_effect_XEffectAudioReader_native_1open(JNIEnv *env, jobject thiz, jstring file)
{
	reader *r = get(env, thiz);
	char path[4096];
	media_info mi;
	if (r == NULL || media_path(env, file, path, sizeof(path)) != 0 || media_read(path, &mi) != 0)
		return -1;
	if (r->f != NULL)
		fclose(r->f);
	r->f = fopen(path, "rb");
	fseeko(r->f, mi.data_off, SEEK_SET);
	r->left = mi.data_len;
	r->paused = r->finished = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_effect_XEffectAudioReader_native_1startRead(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_effect_XEffectAudioReader_native_1stopRead(JNIEnv *env, jobject thiz)
{
	return 0;
}

static jint set_paused(JNIEnv *env, jobject thiz, int paused)
{
	reader *r = get(env, thiz);
	if (r != NULL)
		r->paused = paused;
	return 0;
}

JNIEXPORT jint JNICALL Java_effect_XEffectAudioReader_native_1pauseRead(JNIEnv *env, jobject thiz)
{
	return set_paused(env, thiz, 1);
}

JNIEXPORT jint JNICALL Java_effect_XEffectAudioReader_native_1resumeRead(JNIEnv *env, jobject thiz)
{
	return set_paused(env, thiz, 0);
}

/* The next n bytes of samples at most; 0 while paused, and 0 at the end. */
JNIEXPORT jint JNICALL Java_effect_XEffectAudioReader_native_1readData(JNIEnv *env, jobject thiz,
		jbyteArray data, jint n)
{
	reader *r = get(env, thiz);
	char buf[65536];
	int count;
	if (r == NULL || r->f == NULL || r->paused || n <= 0)
		return 0;
	if (n > (int) sizeof(buf))
		n = sizeof(buf);
	if (n > r->left)
		n = (int) r->left;
	count = n > 0 ? (int) fread(buf, 1, n, r->f) : 0;
	r->left -= count;
	if (count > 0) {
		(*env)->SetByteArrayRegion(env, data, 0, count, (jbyte *) buf);
	} else if (!r->finished) {
		r->finished = 1;
		events_post(env, &r->ev, FINISH, 0, 0, NULL);
	}
	return count;
}

JNIEXPORT jint JNICALL Java_effect_XEffectAudioReader_native_1release(JNIEnv *env, jobject thiz)
{
	reader *r = get(env, thiz);
	if (r == NULL)
		return -1;
	pthread_mutex_lock(&g_lock);
	if (r->f != NULL)
		fclose(r->f);
	events_free(env, &r->ev);
	r->used = 0;
	r->f = NULL;
	pthread_mutex_unlock(&g_lock);
	(*env)->SetIntField(env, thiz, context(env, thiz), 0);
	return 0;
}
