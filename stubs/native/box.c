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
