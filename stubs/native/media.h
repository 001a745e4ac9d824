/*
 * Stand-in for the native media engine (libeffect_Effects.so, libfileinfo.so): the shared part.
 * One plain file format: ftyp, moov(mvhd, trak(tkhd)), mdat holding PCM16 mono at 44100 Hz.
 * Any other file is read as raw samples. Events reach Java through postEventFromNative.
 */
#ifndef MEDIA_H
#define MEDIA_H

#include <jni.h>
#include <stdio.h>

#define MEDIA_RATE 44100
#define MEDIA_BYTES_PER_SECOND 88200.0
#define MEDIA_BLOCK 256
#define MP4_EPOCH 2082844800LL

typedef struct {
	double total;
	int width, height, angle;
	long long data_off, data_len;
	long long ctime, mtime;
	long long matrix_pos;
	int moov_first;
} media_info;

typedef struct {
	FILE *f;
	int width, height, angle;
	long long len;
	long long time;
} media_out;

typedef struct {
	jobject ref;
	jclass cls;
	jmethodID post;
} media_events;

int media_read(const char *path, media_info *mi);
int media_create(media_out *out, const char *path, int width, int height, int angle);
int media_append(media_out *out, const void *buf, long long n);
int media_copy(media_out *out, const char *path, long long off, long long len);
int media_close(media_out *out);
int media_write_angle(const char *path, int angle);
short media_peak(const unsigned char *pcm, int samples);
short *media_waveform(const char *path, const media_info *mi, double s, double e, int *count);
long long media_now_ms(void);

void events_setup(JNIEnv *env, jclass cls, jobject weak, media_events *ev);
void events_post(JNIEnv *env, media_events *ev, int what, int arg1, int arg2, jobject obj);
void events_post_number(JNIEnv *env, media_events *ev, int what, double value);
void events_free(JNIEnv *env, media_events *ev);
JNIEnv *media_attach(void);
void media_detach(void);
int media_path(JNIEnv *env, jstring s, char *buf, int n);

#endif
