/*
 * xngif: the capture slots of CameraFragment, their composition into one animation, and the
 * GIF writer (giflib). Frames are kept turned, as ARGB pixels (Android's int colours).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <gif_lib.h>

#define MAX_SLOTS 4
#define FRAME_DELAY_MS 100

typedef struct {
	int width, height;
	jint *pixels;
} Frame;

typedef struct {
	int orientation;
	int count, capacity;
	Frame *frames;
} Slot;

static int gLayout = -1;
static int gSlots = 0;
static int gFilming = -1;
static int gWidth = 0, gHeight = 0;
static Slot gSlot[MAX_SLOTS];

static GifFileType *gGif = NULL;

static void clear_slot(Slot *slot)
{
	for (int i = 0; i < slot->count; i++)
		free(slot->frames[i].pixels);
	slot->count = 0;
}

static int number_of_frames(void)
{
	int n = 0;
	for (int i = 0; i < gSlots; i++)
		if (gSlot[i].count > n)
			n = gSlot[i].count;
	return n;
}

static jint clamp(int v)
{
	return v < 0 ? 0 : v > 255 ? 255 : v;
}

/* NV21 (full range, as the camera gives it) to an ARGB colour */
static jint nv21_pixel(const unsigned char *nv21, int width, int height, int x, int y)
{
	int Y = nv21[y * width + x];
	const unsigned char *vu = nv21 + width * height + (y / 2) * width + (x / 2) * 2;
	int V = vu[0] - 128, U = vu[1] - 128;
	return 0xFF000000 | clamp(Y + ((359 * V) >> 8)) << 16
			| clamp(Y - ((88 * U + 183 * V) >> 8)) << 8 | clamp(Y + ((454 * U) >> 8));
}

/* Composes frame number frame at w x h: each slot's frames in its cell, or slot index alone */
static void compose(int index, int frame, int effect, jint *out, int w, int h)
{
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			int col = 2 * x >= w, row = 2 * y >= h, slot = 0;
			if (gLayout == 0)
				slot = row * 2 + col;
			else if (gLayout == 1)
				slot = col;
			else if (gLayout == 2)
				slot = row;
			jint c = 0xFF000000;
			if ((index < 0 || index == slot) && gSlot[slot].count > 0) {
				Slot *s = &gSlot[slot];
				Frame *f = &s->frames[frame < s->count ? frame : s->count - 1];
				int sx, sy;
				if (gLayout == 0) {
					/* the whole frame shrunk into its quarter */
					sx = (long) (2 * x - col * w) * f->width / w;
					sy = (long) (2 * y - row * h) * f->height / h;
				} else {
					/* the part of the frame that lies in the cell */
					sx = (long) x * f->width / w;
					sy = (long) y * f->height / h;
				}
				c = f->pixels[sy * f->width + sx];
			}
			if (effect == 1) {
				int l = (299 * ((c >> 16) & 0xFF) + 587 * ((c >> 8) & 0xFF) + 114 * (c & 0xFF)) / 1000;
				c = 0xFF000000 | l << 16 | l << 8 | l;
			}
			out[y * w + x] = c;
		}
	}
}

/* Nearest-neighbour scaling of ARGB pixels */
static void scale(const jint *in, int iw, int ih, jint *out, int w, int h)
{
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++)
			out[y * w + x] = in[(long) y * ih / h * iw + (long) x * iw / w];
}

static GifFileType *gif_open(const char *path, int width, int height)
{
	int error;
	GifFileType *gif = EGifOpenFileName(path, false, &error);
	if (gif == NULL)
		return NULL;
	EGifSetGifVersion(gif, true);
	if (EGifPutScreenDesc(gif, width, height, 8, 0, NULL) == GIF_ERROR
			|| EGifPutExtensionLeader(gif, APPLICATION_EXT_FUNC_CODE) == GIF_ERROR
			|| EGifPutExtensionBlock(gif, 11, "NETSCAPE2.0") == GIF_ERROR
			|| EGifPutExtensionBlock(gif, 3, "\1\0\0") == GIF_ERROR
			|| EGifPutExtensionTrailer(gif) == GIF_ERROR) {
		EGifCloseFile(gif, &error);
		return NULL;
	}
	return gif;
}

/* Appends ARGB pixels of the GIF's size as one image, quantized to 256 colours */
static int gif_put(GifFileType *gif, const jint *argb, int delay_ms)
{
	int w = gif->SWidth, h = gif->SHeight, n = w * h, size = 256, ret = -1;
	GifByteType *rgb = malloc(4 * (size_t) n);
	GifColorType colors[256] = { { 0 } };
	GraphicsControlBlock gcb = { DISPOSAL_UNSPECIFIED, false, delay_ms / 10, NO_TRANSPARENT_COLOR };
	GifByteType ext[4];
	if (rgb == NULL)
		return -1;
	for (int i = 0; i < n; i++) {
		rgb[i] = argb[i] >> 16;
		rgb[n + i] = argb[i] >> 8;
		rgb[2 * n + i] = argb[i];
	}
	if (GifQuantizeBuffer(w, h, &size, rgb, rgb + n, rgb + 2 * n, rgb + 3 * n, colors) == GIF_OK) {
		ColorMapObject *map = GifMakeMapObject(256, colors);
		EGifGCBToExtension(&gcb, ext);
		ret = 0;
		if (EGifPutExtension(gif, GRAPHICS_EXT_FUNC_CODE, 4, ext) == GIF_ERROR
				|| EGifPutImageDesc(gif, 0, 0, w, h, false, map) == GIF_ERROR)
			ret = -1;
		for (int y = 0; y < h && ret == 0; y++)
			if (EGifPutLine(gif, rgb + 3 * n + y * w, w) == GIF_ERROR)
				ret = -1;
		GifFreeMapObject(map);
	}
	free(rgb);
	return ret;
}

static int gif_close(GifFileType *gif)
{
	int error;
	return EGifCloseFile(gif, &error) == GIF_OK ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_pellevan_XnGifParty_CameraFragment_invokeInit(JNIEnv *env,
		jclass clazz, jint layout, jstring path, jint quality, jint rotation, jint flip)
{
	static const int slots[] = { 4, 2, 2, 1 };
	if (layout < 0 || layout > 3)
		return -1;
	for (int i = 0; i < MAX_SLOTS; i++) {
		clear_slot(&gSlot[i]);
		gSlot[i].orientation = rotation;
	}
	gLayout = layout;
	gSlots = slots[layout];
	gFilming = -1;
	gWidth = gHeight = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_pellevan_XnGifParty_CameraFragment_invokeStart(JNIEnv *env,
		jclass clazz, jint index, jint orientation)
{
	if (index < 0 || index >= gSlots)
		return -1;
	clear_slot(&gSlot[index]);
	gSlot[index].orientation = orientation;
	gFilming = index;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_pellevan_XnGifParty_CameraFragment_invokeAddFrame(JNIEnv *env,
		jclass clazz, jint index, jbyteArray buffer, jint width, jint height)
{
	if (index < 0 || index >= gSlots)
		return -1;
	if (index != gFilming)
		return -2;
	if ((*env)->GetArrayLength(env, buffer) < (jsize) ((long) width * height * 3 / 2))
		return -3;
	Slot *s = &gSlot[index];
	int o = s->orientation, turned = o >= 5 && o <= 8;
	Frame f = { turned ? height : width, turned ? width : height, NULL };
	f.pixels = malloc(sizeof(jint) * width * height);
	if (f.pixels == NULL)
		return -4;
	if (s->count == s->capacity) {
		Frame *frames = realloc(s->frames, sizeof(Frame) * (s->capacity + 20));
		if (frames == NULL) {
			free(f.pixels);
			return -4;
		}
		s->frames = frames;
		s->capacity += 20;
	}
	jbyte *nv21 = (*env)->GetByteArrayElements(env, buffer, NULL);
	for (int y = 0; y < f.height; y++) {
		for (int x = 0; x < f.width; x++) {
			int sx, sy;
			switch (o) {
			case 2: sx = width - 1 - x; sy = y; break;
			case 3: sx = width - 1 - x; sy = height - 1 - y; break;
			case 4: sx = x; sy = height - 1 - y; break;
			case 5: sx = y; sy = x; break;
			case 6: sx = y; sy = height - 1 - x; break;
			case 7: sx = width - 1 - y; sy = height - 1 - x; break;
			case 8: sx = width - 1 - y; sy = x; break;
			default: sx = x; sy = y; break;
			}
			f.pixels[y * f.width + x] = nv21_pixel((unsigned char *) nv21, width, height, sx, sy);
		}
	}
	(*env)->ReleaseByteArrayElements(env, buffer, nv21, JNI_ABORT);
	if (gWidth == 0) {
		gWidth = f.width;
		gHeight = f.height;
	}
	s->frames[s->count++] = f;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_pellevan_XnGifParty_CameraFragment_invokeFinish(JNIEnv *env,
		jclass clazz)
{
	gFilming = -1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_pellevan_XnGifParty_CameraFragment_invokeGetNumberOfFrames(
		JNIEnv *env, jclass clazz)
{
	return number_of_frames();
}

JNIEXPORT jint JNICALL Java_com_pellevan_XnGifParty_CameraFragment_invokeGetFrameWidth(
		JNIEnv *env, jclass clazz)
{
	return gWidth;
}

JNIEXPORT jint JNICALL Java_com_pellevan_XnGifParty_CameraFragment_invokeGetFrameHeight(
		JNIEnv *env, jclass clazz)
{
	return gHeight;
}

JNIEXPORT jint JNICALL Java_com_pellevan_XnGifParty_CameraFragment_invokeSwap(JNIEnv *env,
		jclass clazz, jint index1, jint index2)
{
	if (index1 < 0 || index1 >= gSlots || index2 < 0 || index2 >= gSlots)
		return -1;
	Slot s = gSlot[index1];
	gSlot[index1] = gSlot[index2];
	gSlot[index2] = s;
	return 0;
}

/* Calls Bitmap.getPixels or setPixels(pixels, 0, width, 0, 0, width, height) */
static void bitmap_pixels(JNIEnv *env, jobject bitmap, const char *method, jintArray pixels,
		int width, int height)
{
	jclass clazz = (*env)->GetObjectClass(env, bitmap);
	jmethodID id = (*env)->GetMethodID(env, clazz, method, "([IIIIIII)V");
	(*env)->CallVoidMethod(env, bitmap, id, pixels, 0, width, 0, 0, width, height);
}

static int bitmap_size(JNIEnv *env, jobject bitmap, const char *method)
{
	jclass clazz = (*env)->GetObjectClass(env, bitmap);
	return (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, clazz, method, "()I"));
}

JNIEXPORT jint JNICALL Java_com_pellevan_XnGifParty_CameraFragment_invokeGetFrame(JNIEnv *env,
		jclass clazz, jint index, jint frame, jobject bitmap, jint effect)
{
	if (index < -1 || index >= gSlots)
		return -1;
	if (frame < 0 || frame >= number_of_frames())
		return -2;
	int w = bitmap_size(env, bitmap, "getWidth"), h = bitmap_size(env, bitmap, "getHeight");
	jint *out = malloc(sizeof(jint) * w * h);
	if (out == NULL)
		return -4;
	compose(index, frame, effect, out, w, h);
	jintArray pixels = (*env)->NewIntArray(env, w * h);
	(*env)->SetIntArrayRegion(env, pixels, 0, w * h, out);
	free(out);
	bitmap_pixels(env, bitmap, "setPixels", pixels, w, h);
	(*env)->DeleteLocalRef(env, pixels);
	return (*env)->ExceptionCheck(env) ? -3 : 0;
}

JNIEXPORT jint JNICALL Java_com_pellevan_XnGifParty_CameraFragment_invokeCheckSize(JNIEnv *env,
		jclass clazz, jint width, jint height)
{
	return number_of_frames() > 0 && width == gWidth && height == gHeight ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_pellevan_XnGifParty_CameraFragment_invokeGifCreate(JNIEnv *env,
		jclass clazz, jstring path, jint width, jint height, jint effector)
{
	int n = number_of_frames(), ret = 0;
	if (n == 0)
		return -1;
	jint *argb = malloc(sizeof(jint) * width * height);
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	GifFileType *gif = argb != NULL ? gif_open(name, width, height) : NULL;
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (gif == NULL) {
		free(argb);
		return -2;
	}
	for (int f = 0; f < n && ret == 0; f++) {
		compose(-1, f, effector, argb, width, height);
		ret = gif_put(gif, argb, FRAME_DELAY_MS);
	}
	free(argb);
	if (gif_close(gif) != 0)
		ret = -1;
	return ret;
}

JNIEXPORT jint JNICALL Java_com_pellevan_XnGifParty_CameraFragment_invokeGifCreateStart(
		JNIEnv *env, jclass clazz, jstring path, jint width, jint height)
{
	if (gGif != NULL)
		gif_close(gGif);
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	gGif = gif_open(name, width, height);
	(*env)->ReleaseStringUTFChars(env, path, name);
	return gGif != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_pellevan_XnGifParty_CameraFragment_invokeGifCreateStep(
		JNIEnv *env, jclass clazz, jint frame, jint delay, jobject bitmap)
{
	if (gGif == NULL)
		return -1;
	int w = bitmap_size(env, bitmap, "getWidth"), h = bitmap_size(env, bitmap, "getHeight");
	int gw = gGif->SWidth, gh = gGif->SHeight;
	jint *in = malloc(sizeof(jint) * w * h), *out = malloc(sizeof(jint) * gw * gh);
	int ret = -4;
	if (in != NULL && out != NULL) {
		jintArray pixels = (*env)->NewIntArray(env, w * h);
		bitmap_pixels(env, bitmap, "getPixels", pixels, w, h);
		(*env)->GetIntArrayRegion(env, pixels, 0, w * h, in);
		(*env)->DeleteLocalRef(env, pixels);
		scale(in, w, h, out, gw, gh);
		ret = gif_put(gGif, out, delay);
	}
	free(in);
	free(out);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_pellevan_XnGifParty_CameraFragment_invokeGifCreateFinish(
		JNIEnv *env, jclass clazz)
{
	if (gGif == NULL)
		return -1;
	int ret = gif_close(gGif);
	gGif = NULL;
	return ret;
}
