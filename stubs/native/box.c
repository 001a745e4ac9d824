/*
 * Stand-in for the native media engine (libeffect_Effects.so): effect.XEffectJniUtils and
 * effect.XMp4Box, on the plain file format of media.c.
 */
#include "media.h"

JNIEXPORT jint JNICALL Java_effect_XEffectJniUtils_load_1mediaSo(JNIEnv *env, jclass cls, jstring path)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_effect_XEffectJniUtils_unload_1mediaSo(JNIEnv *env, jclass cls, jstring path)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_effect_XMp4Box_native_1writeMp4Angle(JNIEnv *env, jobject thiz, jstring file, jint angle)
{
	char path[4096];
	if (media_path(env, file, path, sizeof(path)) != 0)
		return -1;
	return media_write_angle(path, angle);
}

JNIEXPORT jdouble JNICALL Java_effect_XEffectJniUtils_native_1getTotalTime(JNIEnv *env, jclass cls, jstring file)
{
	char path[4096];
	media_info mi;
	if (media_path(env, file, path, sizeof(path)) != 0 || media_read(path, &mi) != 0)
		return 0;
	return mi.total;
}

JNIEXPORT jint JNICALL Java_effect_XEffectJniUtils_native_1getMp4Angle(JNIEnv *env, jclass cls, jstring file)
{
	char path[4096];
	media_info mi;
	if (media_path(env, file, path, sizeof(path)) != 0 || media_read(path, &mi) != 0)
		return 0;
	return mi.angle;
}

/* Rewrites the file in the plain layout, where the moov comes before the mdat. */
JNIEXPORT jint JNICALL Java_effect_XEffectJniUtils_native_1PreMoov(JNIEnv *env, jclass cls, jstring in, jstring out)
{
	char from[4096], to[4096];
	media_info mi;
	media_out mo;
	if (media_path(env, in, from, sizeof(from)) != 0 || media_path(env, out, to, sizeof(to)) != 0
			|| media_read(from, &mi) != 0 || media_create(&mo, to, mi.width, mi.height, mi.angle) != 0)
		return -1;
	media_copy(&mo, from, mi.data_off, mi.data_len);
	return media_close(&mo);
}

JNIEXPORT jint JNICALL Java_effect_XEffectJniUtils_native_1MoovIsPre(JNIEnv *env, jclass cls, jstring file)
{
	char path[4096];
	media_info mi;
	if (media_path(env, file, path, sizeof(path)) != 0 || media_read(path, &mi) != 0)
		return 0;
	return mi.moov_first;
}

/* Keeps the samples between s and e seconds. */
JNIEXPORT jint JNICALL Java_effect_XMp4Box_native_1splitFile(JNIEnv *env, jobject thiz, jstring in, jstring out,
		jfloat s, jfloat e)
{
	char from[4096], to[4096];
	long long start, end;
	media_info mi;
	media_out mo;
	if (media_path(env, in, from, sizeof(from)) != 0 || media_path(env, out, to, sizeof(to)) != 0
			|| media_read(from, &mi) != 0 || media_create(&mo, to, mi.width, mi.height, mi.angle) != 0)
		return -1;
	start = s > 0 ? (long long) (s * MEDIA_RATE) * 2 : 0;
	end = (long long) (e * MEDIA_RATE) * 2;
	end = end < mi.data_len ? end : mi.data_len;
	if (end > start)
		media_copy(&mo, from, mi.data_off + start, end - start);
	return media_close(&mo);
}

#define APPENDS 64

static char g_append_out[4096];
static char g_appends[APPENDS][4096];
static int g_append_n;

JNIEXPORT jint JNICALL Java_effect_XMp4Box_native_1appendOpen(JNIEnv *env, jobject thiz, jstring out)
{
	g_append_n = 0;
	return media_path(env, out, g_append_out, sizeof(g_append_out));
}

JNIEXPORT jint JNICALL Java_effect_XMp4Box_native_1appendFile(JNIEnv *env, jobject thiz, jstring file)
{
	media_info mi;
	if (g_append_n == APPENDS || media_path(env, file, g_appends[g_append_n], sizeof(g_appends[0])) != 0
			|| media_read(g_appends[g_append_n], &mi) != 0)
		return -1;
	g_append_n++;
	return 0;
}

/* Writes the appended files' samples one after another, sized as the first. */
JNIEXPORT jint JNICALL Java_effect_XMp4Box_native_1appendClose(JNIEnv *env, jobject thiz)
{
	char part[4200];
	media_info mi;
	media_out mo;
	int i;
	if (g_append_n == 0)
		return -1;
	snprintf(part, sizeof(part), "%s.part", g_append_out);
	media_read(g_appends[0], &mi);
	if (media_create(&mo, part, mi.width, mi.height, mi.angle) != 0)
		return -1;
	for (i = 0; i < g_append_n; i++) {
		media_read(g_appends[i], &mi);
		media_copy(&mo, g_appends[i], mi.data_off, mi.data_len);
	}
	media_close(&mo);
	g_append_n = 0;
	return rename(part, g_append_out);
}
