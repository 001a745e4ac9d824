/*
 * Stand-in for the native media engine (libeffect_Effects.so, libfileinfo.so): the file reader and
 * writer that both libraries share, and the way events are posted to Java.
 */
#include "media.h"

#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define HEAD_LEN 244

static JavaVM *g_vm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	g_vm = vm;
	return JNI_VERSION_1_6;
}

JNIEnv *media_attach(void)
{
	JNIEnv *env;
	(*g_vm)->AttachCurrentThread(g_vm, (void **) &env, NULL);
	return env;
}

void media_detach(void)
{
	(*g_vm)->DetachCurrentThread(g_vm);
}

int media_path(JNIEnv *env, jstring s, char *buf, int n)
{
	const char *c;
	if (s == NULL)
		return -1;
	c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, n, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return 0;
}

long long media_now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static uint32_t get32(const unsigned char *p)
{
	return (uint32_t) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
}

static long long get64(const unsigned char *p)
{
	return (long long) get32(p) << 32 | get32(p + 4);
}

static void put32(unsigned char *p, uint32_t v)
{
	p[0] = v >> 24;
	p[1] = v >> 16;
	p[2] = v >> 8;
	p[3] = v;
}

/* The rotation matrix of a tkhd: (a,b) = (1,0) 0, (0,1) 90, (-1,0) 180, (0,-1) 270 degrees. */
static void put_matrix(unsigned char *m, int angle)
{
	int32_t a = 0x10000, b = 0;
	memset(m, 0, 36);
	if (angle == 90) {
		a = 0;
		b = 0x10000;
	} else if (angle == 180) {
		a = -0x10000;
	} else if (angle == 270) {
		a = 0;
		b = -0x10000;
	}
	put32(m, a);
	put32(m + 4, b);
	put32(m + 12, -b);
	put32(m + 16, a);
	put32(m + 32, 0x40000000);
}

static int get_angle(const unsigned char *m)
{
	int32_t a = (int32_t) get32(m), b = (int32_t) get32(m + 4);
	if (b > 0)
		return 90;
	if (b < 0)
		return 270;
	return a < 0 ? 180 : 0;
}

static void scan(FILE *f, long long pos, long long end, media_info *mi)
{
	unsigned char h[96];
	while (pos + 8 <= end) {
		long long size;
		int hl = 8, v;
		fseeko(f, pos, SEEK_SET);
		if (fread(h, 1, 8, f) != 8)
			return;
		size = get32(h);
		if (size == 1) {
			if (fread(h + 8, 1, 8, f) != 8)
				return;
			size = get64(h + 8);
			hl = 16;
		} else if (size == 0) {
			size = end - pos;
		}
		if (size < hl || pos + size > end)
			return;
		if (!memcmp(h + 4, "moov", 4) || !memcmp(h + 4, "trak", 4)) {
			if (!memcmp(h + 4, "moov", 4) && mi->data_len == 0)
				mi->moov_first = 1;
			scan(f, pos + hl, pos + size, mi);
		} else if (!memcmp(h + 4, "mvhd", 4) && fread(h, 1, 32, f) == 32) {
			v = h[0] == 1 ? 1 : 0;
			mi->ctime = v ? get64(h + 4) : get32(h + 4);
			mi->mtime = v ? get64(h + 12) : get32(h + 8);
			if (get32(h + (v ? 20 : 12)) > 0)
				mi->total = (double) (v ? get64(h + 24) : get32(h + 16)) / get32(h + (v ? 20 : 12));
		} else if (!memcmp(h + 4, "tkhd", 4) && mi->width == 0 && fread(h, 1, 96, f) >= 84) {
			v = h[0] == 1 ? 12 : 0;
			mi->width = get32(h + 76 + v) >> 16;
			mi->height = get32(h + 80 + v) >> 16;
			mi->angle = get_angle(h + 40 + v);
			mi->matrix_pos = pos + hl + 40 + v;
		} else if (!memcmp(h + 4, "mdat", 4) && mi->data_len == 0) {
			mi->data_off = pos + hl;
			mi->data_len = size - hl;
		}
		pos += size;
	}
}

int media_read(const char *path, media_info *mi)
{
	unsigned char h[8];
	long long end;
	FILE *f = fopen(path, "rb");
	memset(mi, 0, sizeof(*mi));
	mi->total = -1;
	if (f == NULL)
		return -1;
	fseeko(f, 0, SEEK_END);
	end = ftello(f);
	fseeko(f, 0, SEEK_SET);
	if (fread(h, 1, 8, f) == 8 && !memcmp(h + 4, "ftyp", 4)) {
		scan(f, 0, end, mi);
	} else {
		mi->data_len = end;
	}
	fclose(f);
	if (mi->total < 0)
		mi->total = mi->data_len / MEDIA_BYTES_PER_SECOND;
	return 0;
}

static void header(unsigned char *h, const media_out *out)
{
	uint32_t ms = (uint32_t) (out->len * 1000 / (long long) MEDIA_BYTES_PER_SECOND);
	memset(h, 0, HEAD_LEN);
	put32(h, 20);
	memcpy(h + 4, "ftypisom", 8);
	put32(h + 12, 0x200);
	memcpy(h + 16, "isom", 4);
	put32(h + 20, 216);
	memcpy(h + 24, "moov", 4);
	put32(h + 28, 108);
	memcpy(h + 32, "mvhd", 4);
	put32(h + 40, (uint32_t) out->time);
	put32(h + 44, (uint32_t) out->time);
	put32(h + 48, 1000);
	put32(h + 52, ms);
	put32(h + 56, 0x10000);
	h[60] = 1;
	put_matrix(h + 72, 0);
	put32(h + 132, 2);
	put32(h + 136, 100);
	memcpy(h + 140, "trak", 4);
	put32(h + 144, 92);
	memcpy(h + 148, "tkhd", 4);
	put32(h + 152, 3);
	put32(h + 156, (uint32_t) out->time);
	put32(h + 160, (uint32_t) out->time);
	put32(h + 164, 1);
	put32(h + 172, ms);
	put_matrix(h + 192, out->angle);
	put32(h + 228, (uint32_t) out->width << 16);
	put32(h + 232, (uint32_t) out->height << 16);
	put32(h + 236, (uint32_t) (out->len + 8));
	memcpy(h + 240, "mdat", 4);
}

int media_create(media_out *out, const char *path, int width, int height, int angle)
{
	unsigned char h[HEAD_LEN];
	out->f = fopen(path, "wb");
	out->width = width;
	out->height = height;
	out->angle = angle;
	out->len = 0;
	out->time = time(NULL) + MP4_EPOCH;
	if (out->f == NULL)
		return -1;
	header(h, out);
	fwrite(h, 1, HEAD_LEN, out->f);
	return 0;
}

int media_append(media_out *out, const void *buf, long long n)
{
	if (out->f == NULL || fwrite(buf, 1, n, out->f) != (size_t) n)
		return -1;
	out->len += n;
	return 0;
}

int media_copy(media_out *out, const char *path, long long off, long long len)
{
	char buf[65536];
	FILE *in = fopen(path, "rb");
	if (in == NULL)
		return -1;
	fseeko(in, off, SEEK_SET);
	while (len > 0) {
		size_t n = fread(buf, 1, len < (long long) sizeof(buf) ? len : sizeof(buf), in);
		if (n == 0)
			break;
		media_append(out, buf, n);
		len -= n;
	}
	fclose(in);
	return 0;
}

int media_close(media_out *out)
{
	unsigned char h[HEAD_LEN];
	if (out->f == NULL)
		return -1;
	header(h, out);
	fseeko(out->f, 0, SEEK_SET);
	fwrite(h, 1, HEAD_LEN, out->f);
	fclose(out->f);
	out->f = NULL;
	return 0;
}

int media_write_angle(const char *path, int angle)
{
	unsigned char m[36];
	media_info mi;
	FILE *f;
	if (media_read(path, &mi) != 0 || mi.matrix_pos == 0 || (f = fopen(path, "r+b")) == NULL)
		return -1;
	put_matrix(m, angle);
	fseeko(f, mi.matrix_pos, SEEK_SET);
	fwrite(m, 1, 36, f);
	fclose(f);
	return 0;
}

/* Peak of a block of PCM16 samples, scaled to 0..1000. */
short media_peak(const unsigned char *pcm, int samples)
{
	int i, peak = 0;
	for (i = 0; i < samples; i++) {
		int v = (int16_t) (pcm[2 * i] | pcm[2 * i + 1] << 8);
		if (v < 0)
			v = -v;
		if (v > peak)
			peak = v;
	}
	return (short) (peak * 1000 / 32768);
}

/* One amplitude for each block of 256 samples between s and e seconds; e < 0 is the end. */
short *media_waveform(const char *path, const media_info *mi, double s, double e, int *count)
{
	unsigned char buf[MEDIA_BLOCK * 2];
	long long blocks = mi->data_len / sizeof(buf), from, to, i;
	short *out;
	FILE *f;
	from = s > 0 ? (long long) (s * MEDIA_RATE) / MEDIA_BLOCK : 0;
	to = e >= 0 ? (long long) (e * MEDIA_RATE) / MEDIA_BLOCK : blocks;
	if (to > blocks)
		to = blocks;
	*count = to > from ? (int) (to - from) : 0;
	out = malloc(sizeof(short) * (*count + 1));
	if ((f = fopen(path, "rb")) == NULL) {
		*count = 0;
		return out;
	}
	fseeko(f, mi->data_off + from * sizeof(buf), SEEK_SET);
	for (i = 0; i < *count && fread(buf, 1, sizeof(buf), f) == sizeof(buf); i++)
		out[i] = media_peak(buf, MEDIA_BLOCK);
	*count = (int) i;
	fclose(f);
	return out;
}

void events_setup(JNIEnv *env, jclass cls, jobject weak, media_events *ev)
{
	ev->ref = (*env)->NewGlobalRef(env, weak);
	ev->cls = (*env)->NewGlobalRef(env, cls);
	ev->post = (*env)->GetStaticMethodID(env, cls, "postEventFromNative",
			"(Ljava/lang/Object;IIILjava/lang/Object;)V");
}

void events_post(JNIEnv *env, media_events *ev, int what, int arg1, int arg2, jobject obj)
{
	if (ev->cls != NULL && ev->post != NULL)
		(*env)->CallStaticVoidMethod(env, ev->cls, ev->post, ev->ref, what, arg1, arg2, obj);
}

/* Numbers go to Java as strings: it reads them with ""+obj. */
void events_post_number(JNIEnv *env, media_events *ev, int what, double value)
{
	char s[32];
	jstring str;
	snprintf(s, sizeof(s), "%.3f", value);
	str = (*env)->NewStringUTF(env, s);
	events_post(env, ev, what, 0, 0, str);
	(*env)->DeleteLocalRef(env, str);
}

void events_free(JNIEnv *env, media_events *ev)
{
	if (ev->ref != NULL)
		(*env)->DeleteGlobalRef(env, ev->ref);
	if (ev->cls != NULL)
		(*env)->DeleteGlobalRef(env, ev->cls);
	memset(ev, 0, sizeof(*ev));
}
