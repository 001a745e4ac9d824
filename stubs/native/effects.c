/*
 * Stand-in for the native media engine (libeffect_Effects.so): effect.XEffects and
 * XEffects.XEffect. A list of tagged effects; on a bitmap, an effect with a mosaic level n
 * pixelates its process rect in n x n blocks, any other effect turns its table rect grey.
 */
#include "media.h"

#include <stdint.h>
#include <stdlib.h>

#define EFFECTS 32

typedef struct {
	int tag, mosaic;
	int table[4], process[4];
} effect;

typedef struct {
	effect *items[EFFECTS];
	int n;
} effect_list;

static effect_list *list(JNIEnv *env, jobject thiz)
{
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativeEffectList", "J");
	return (effect_list *) (intptr_t) (*env)->GetLongField(env, thiz, id);
}

static effect *fx(JNIEnv *env, jobject thiz)
{
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativeEffect", "J");
	return (effect *) (intptr_t) (*env)->GetLongField(env, thiz, id);
}

JNIEXPORT jlong JNICALL Java_effect_XEffects_native_1CreateEffectList(JNIEnv *env, jobject thiz)
{
	effect_list *l = calloc(1, sizeof(effect_list));
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativeEffectList", "J");
	(*env)->SetLongField(env, thiz, id, (jlong) (intptr_t) l);
	return (jlong) (intptr_t) l;
}

JNIEXPORT void JNICALL Java_effect_XEffects_native_1DestroyEffectList(JNIEnv *env, jobject thiz)
{
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativeEffectList", "J");
	free(list(env, thiz));
	(*env)->SetLongField(env, thiz, id, 0);
}

/* A null or empty cfg makes no effect. */
JNIEXPORT jlong JNICALL Java_effect_XEffects_00024XEffect_native_1CreateEffectWithCfg(JNIEnv *env, jobject thiz,
		jstring cfg)
{
	effect *e;
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativeEffect", "J");
	if (cfg == NULL || (*env)->GetStringLength(env, cfg) == 0)
		return 0;
	e = calloc(1, sizeof(effect));
	(*env)->SetLongField(env, thiz, id, (jlong) (intptr_t) e);
	return (jlong) (intptr_t) e;
}

JNIEXPORT void JNICALL Java_effect_XEffects_00024XEffect_native_1SetEffectTag(JNIEnv *env, jobject thiz, jint tag)
{
	effect *e = fx(env, thiz);
	if (e != NULL)
		e->tag = tag;
}

JNIEXPORT void JNICALL Java_effect_XEffects_00024XEffect_native_1SetEffectMosaic(JNIEnv *env, jobject thiz, jint n)
{
	effect *e = fx(env, thiz);
	if (e != NULL)
		e->mosaic = n;
}

JNIEXPORT void JNICALL Java_effect_XEffects_00024XEffect_native_1SetEffectAngle(JNIEnv *env, jobject thiz, jint a)
{
}

static void set_rect(int *r, int left, int top, int width, int height)
{
	r[0] = left;
	r[1] = top;
	r[2] = width;
	r[3] = height;
}

JNIEXPORT void JNICALL Java_effect_XEffects_00024XEffect_native_1SetProcessRect(JNIEnv *env, jobject thiz,
		jint left, jint top, jint width, jint height)
{
	effect *e = fx(env, thiz);
	if (e != NULL)
		set_rect(e->process, left, top, width, height);
}

JNIEXPORT void JNICALL Java_effect_XEffects_00024XEffect_native_1SetTableRect(JNIEnv *env, jobject thiz,
		jint left, jint top, jint width, jint height)
{
	effect *e = fx(env, thiz);
	if (e != NULL)
		set_rect(e->table, left, top, width, height);
}

/* Tag -1 keeps the effect's own tag. */
JNIEXPORT jint JNICALL Java_effect_XEffects_native_1AddEffectsInBackWithTag(JNIEnv *env, jobject thiz,
		jlong handle, jint tag)
{
	effect_list *l = list(env, thiz);
	effect *e = (effect *) (intptr_t) handle;
	if (l == NULL || e == NULL || l->n == EFFECTS)
		return -1;
	if (tag != -1)
		e->tag = tag;
	l->items[l->n++] = e;
	return 0;
}

JNIEXPORT jint JNICALL Java_effect_XEffects_native_1RemoveEffectsUseTag(JNIEnv *env, jobject thiz, jint tag)
{
	effect_list *l = list(env, thiz);
	int i, kept = 0;
	if (l == NULL)
		return -1;
	for (i = 0; i < l->n; i++) {
		if (l->items[i]->tag != tag)
			l->items[kept++] = l->items[i];
	}
	l->n = kept;
	return 0;
}

JNIEXPORT jint JNICALL Java_effect_XEffects_native_1HaveTheEffectWithTag(JNIEnv *env, jobject thiz, jint tag)
{
	effect_list *l = list(env, thiz);
	int i;
	for (i = 0; l != NULL && i < l->n; i++) {
		if (l->items[i]->tag == tag)
			return 1;
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_effect_XEffects_native_1ReplaceEffectsWithTag(JNIEnv *env, jobject thiz,
		jlong handle, jint tag)
{
	effect_list *l = list(env, thiz);
	effect *e = (effect *) (intptr_t) handle;
	int i;
	for (i = 0; l != NULL && e != NULL && i < l->n; i++) {
		if (l->items[i]->tag == tag) {
			e->tag = tag;
			l->items[i] = e;
			return 0;
		}
	}
	return -1;
}

/* Clips rect r to w x h; 0 when nothing is left. */
static int clip(const int *r, int w, int h, int *x0, int *y0, int *x1, int *y1)
{
	*x0 = r[0] > 0 ? r[0] : 0;
	*y0 = r[1] > 0 ? r[1] : 0;
	*x1 = r[0] + r[2] < w ? r[0] + r[2] : w;
	*y1 = r[1] + r[3] < h ? r[1] + r[3] : h;
	return *x1 > *x0 && *y1 > *y0;
}

static void grey(jint *px, int w, int h, const int *r)
{
	int x, y, x0, y0, x1, y1;
	if (!clip(r, w, h, &x0, &y0, &x1, &y1))
		return;
	for (y = y0; y < y1; y++) {
		for (x = x0; x < x1; x++) {
			unsigned int p = px[y * w + x];
			unsigned int v = (((p >> 16) & 255) * 299 + ((p >> 8) & 255) * 587 + (p & 255) * 114) / 1000;
			px[y * w + x] = (p & 0xff000000) | v << 16 | v << 8 | v;
		}
	}
}

/* Each n x n block of the rect takes the mean colour of its pixels. */
static void mosaic(jint *px, int w, int h, const int *r, int n)
{
	int bx, by, x, y, x0, y0, x1, y1;
	if (!clip(r, w, h, &x0, &y0, &x1, &y1))
		return;
	for (by = y0; by < y1; by += n) {
		for (bx = x0; bx < x1; bx += n) {
			unsigned long long sum[4] = { 0, 0, 0, 0 }, count = 0;
			unsigned int mean = 0;
			int c;
			for (y = by; y < by + n && y < y1; y++) {
				for (x = bx; x < bx + n && x < x1; x++, count++) {
					for (c = 0; c < 4; c++)
						sum[c] += ((unsigned int) px[y * w + x] >> (c * 8)) & 255;
				}
			}
			for (c = 0; c < 4; c++)
				mean |= (unsigned int) (sum[c] / count) << (c * 8);
			for (y = by; y < by + n && y < y1; y++) {
				for (x = bx; x < bx + n && x < x1; x++)
					px[y * w + x] = (jint) mean;
			}
		}
	}
}

static jint process(JNIEnv *env, jobject thiz, jobject src, jobject dst)
{
	effect_list *l = list(env, thiz);
	jclass cls = (*env)->GetObjectClass(env, src);
	jmethodID width = (*env)->GetMethodID(env, cls, "getWidth", "()I");
	jmethodID height = (*env)->GetMethodID(env, cls, "getHeight", "()I");
	jmethodID get = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
	jmethodID set = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
	int w = (*env)->CallIntMethod(env, src, width), h = (*env)->CallIntMethod(env, src, height), i;
	jintArray array;
	jint *px;
	if (l == NULL || w <= 0 || h <= 0)
		return -1;
	array = (*env)->NewIntArray(env, w * h);
	(*env)->CallVoidMethod(env, src, get, array, 0, w, 0, 0, w, h);
	px = (*env)->GetIntArrayElements(env, array, NULL);
	for (i = 0; i < l->n; i++) {
		if (l->items[i]->mosaic > 0)
			mosaic(px, w, h, l->items[i]->process, l->items[i]->mosaic);
		else
			grey(px, w, h, l->items[i]->table);
	}
	(*env)->ReleaseIntArrayElements(env, array, px, 0);
	(*env)->CallVoidMethod(env, dst, set, array, 0, w, 0, 0, w, h);
	(*env)->DeleteLocalRef(env, array);
	return (*env)->ExceptionCheck(env) ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_effect_XEffects_native_1ProcessBitmap1(JNIEnv *env, jobject thiz, jobject bitmap)
{
	return process(env, thiz, bitmap, bitmap);
}

JNIEXPORT jint JNICALL Java_effect_XEffects_native_1ProcessBitmap2(JNIEnv *env, jobject thiz, jobject bitmap,
		jobject out)
{
	return process(env, thiz, bitmap, out);
}
