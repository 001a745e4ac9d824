/*
 * Stand-in for the native media engine (libfileinfo.so): effect.Mp4Info, read from the plain MP4
 * of media.c. Latitude and longitude stay 0.
 */
#include "media.h"

#include <time.h>

static void set_time(JNIEnv *env, jobject thiz, jclass cls, const char *name, long long mp4_time)
{
	char s[32];
	time_t t = (time_t) (mp4_time - MP4_EPOCH);
	struct tm tm;
	jstring str;
	if (mp4_time <= 0)
		return;
	gmtime_r(&t, &tm);
	strftime(s, sizeof(s), "%Y-%m-%d %H:%M:%S", &tm);
	str = (*env)->NewStringUTF(env, s);
	(*env)->SetObjectField(env, thiz, (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;"), str);
}

JNIEXPORT jint JNICALL Java_effect_Mp4Info_native_1Aanalyseing(JNIEnv *env, jobject thiz, jstring file)
{
	char path[4096];
	media_info mi;
	jclass cls = (*env)->FindClass(env, "effect/Mp4Info");
	if (media_path(env, file, path, sizeof(path)) != 0 || media_read(path, &mi) != 0)
		return -1;
	(*env)->SetFloatField(env, thiz, (*env)->GetFieldID(env, cls, "width", "F"), (float) mi.width);
	(*env)->SetFloatField(env, thiz, (*env)->GetFieldID(env, cls, "height", "F"), (float) mi.height);
	(*env)->SetDoubleField(env, thiz, (*env)->GetFieldID(env, cls, "totaltime", "D"), mi.total);
	(*env)->SetIntField(env, thiz, (*env)->GetFieldID(env, cls, "angle", "I"), mi.angle);
	set_time(env, thiz, cls, "createtime", mi.ctime);
	set_time(env, thiz, cls, "modificationtime", mi.mtime);
	return 0;
}
