/*
 * Stand-in for the image decoding of the ECW and MrSID codec libraries, which no registry
 * serves. The ecw_reader and mrsid_reader stand-ins read a plain binary PNM image instead:
 * P6 (RGB) or P5 (grey), 8 bits per sample. Its georeferencing comes from the world file next
 * to it (same name, extension ".wld": x resolution, two rotation terms, y resolution, x and y
 * of the upper left pixel centre), whose optional seventh line "EPSG:<code>" names the
 * coordinate system. Without a world file the origin is 0,0 and the resolutions are 1 and -1.
 *
 * The readers keep one decoded image per Java reader object.
 */
#ifndef RASTER_STANDIN_H
#define RASTER_STANDIN_H

#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

typedef struct {
    jweak owner;
    int width, height, channels;   /* channels: 3 for RGB, 1 for grey */
    unsigned char *pixels;
    double x_origin, y_origin, x_res, y_res;
    int epsg;
} standin_image;

#define STANDIN_MAX 64
static standin_image standin_images[STANDIN_MAX];

static void standin_throw(JNIEnv *env, const char *exception_class, const char *message)
{
    jclass c = (*env)->FindClass(env, exception_class);
    if (c != NULL)
        (*env)->ThrowNew(env, c, message);
}

/* The image of a reader object, or NULL (with an exception thrown) if it was not initialized. */
static standin_image *standin_find(JNIEnv *env, jobject obj, const char *exception_class)
{
    int i;
    for (i = 0; i < STANDIN_MAX; i++) {
        if (standin_images[i].owner != NULL && (*env)->IsSameObject(env, standin_images[i].owner, obj))
            return &standin_images[i];
    }
    standin_throw(env, exception_class, "reader not initialized");
    return NULL;
}

static int standin_read_int(FILE *f)
{
    int c, v = 0, digits = 0;
    do {
        c = fgetc(f);
        if (c == '#') {
            while (c != '\n' && c != EOF)
                c = fgetc(f);
        }
    } while (c != EOF && isspace(c));
    while (c != EOF && isdigit(c)) {
        v = v * 10 + (c - '0');
        digits++;
        c = fgetc(f);
    }
    return digits ? v : -1;
}

static void standin_read_world_file(standin_image *img, const char *path)
{
    char wld[4096];
    char line[256];
    double v[6];
    const char *dot = strrchr(path, '.');
    const char *slash = strrchr(path, '/');
    size_t base = (dot != NULL && (slash == NULL || dot > slash)) ? (size_t)(dot - path) : strlen(path);
    FILE *f;
    int i;

    img->x_origin = 0; img->y_origin = 0; img->x_res = 1; img->y_res = -1; img->epsg = 0;
    if (base + 5 >= sizeof(wld))
        return;
    memcpy(wld, path, base);
    strcpy(wld + base, ".wld");
    f = fopen(wld, "r");
    if (f == NULL)
        return;
    for (i = 0; i < 6; i++) {
        if (fgets(line, sizeof(line), f) == NULL)
            break;
        v[i] = atof(line);
    }
    if (i == 6) {
        img->x_res = v[0];
        img->y_res = v[3];
        img->x_origin = v[4];
        img->y_origin = v[5];
        if (fgets(line, sizeof(line), f) != NULL && strncmp(line, "EPSG:", 5) == 0)
            img->epsg = atoi(line + 5);
    }
    fclose(f);
}

/*
 * Opens the image for a reader object. The data providers drop the leading '/' of a file URL
 * path (for drive letter paths), so a relative name that cannot be opened is tried again with
 * the '/' put back.
 */
static void standin_open(JNIEnv *env, jobject obj, jstring file_name, const char *exception_class)
{
    const char *name = (*env)->GetStringUTFChars(env, file_name, NULL);
    char path[4096];
    FILE *f;
    int magic1, magic2, w, h, maxval, channels, i, slot = -1;
    size_t size;
    unsigned char *pixels;

    if (name == NULL)
        return;
    strncpy(path, name, sizeof(path) - 2);
    path[sizeof(path) - 2] = 0;
    (*env)->ReleaseStringUTFChars(env, file_name, name);

    f = fopen(path, "rb");
    if (f == NULL && path[0] != '/') {
        memmove(path + 1, path, strlen(path) + 1);
        path[0] = '/';
        f = fopen(path, "rb");
    }
    if (f == NULL) {
        standin_throw(env, exception_class, "cannot open image file");
        return;
    }
    magic1 = fgetc(f);
    magic2 = fgetc(f);
    if (magic1 != 'P' || (magic2 != '6' && magic2 != '5')) {
        fclose(f);
        standin_throw(env, exception_class, "not a binary PNM (P5 or P6) image");
        return;
    }
    channels = magic2 == '6' ? 3 : 1;
    w = standin_read_int(f);
    h = standin_read_int(f);
    maxval = standin_read_int(f);
    if (w <= 0 || h <= 0 || maxval <= 0 || maxval > 255) {
        fclose(f);
        standin_throw(env, exception_class, "unsupported PNM header");
        return;
    }
    size = (size_t)w * (size_t)h * (size_t)channels;
    pixels = (unsigned char *)malloc(size);
    if (pixels == NULL || fread(pixels, 1, size, f) != size) {
        free(pixels);
        fclose(f);
        standin_throw(env, exception_class, "image data too short");
        return;
    }
    fclose(f);

    for (i = 0; i < STANDIN_MAX; i++) {
        if (standin_images[i].owner != NULL && (*env)->IsSameObject(env, standin_images[i].owner, obj)) {
            slot = i;
            break;
        }
    }
    if (slot < 0) {
        for (i = 0; i < STANDIN_MAX && slot < 0; i++) {
            /* free the slots of readers that were garbage collected */
            if (standin_images[i].owner != NULL && (*env)->IsSameObject(env, standin_images[i].owner, NULL)) {
                (*env)->DeleteWeakGlobalRef(env, standin_images[i].owner);
                free(standin_images[i].pixels);
                memset(&standin_images[i], 0, sizeof(standin_image));
            }
            if (standin_images[i].owner == NULL)
                slot = i;
        }
        if (slot < 0) {
            free(pixels);
            standin_throw(env, exception_class, "too many open readers");
            return;
        }
        standin_images[slot].owner = (*env)->NewWeakGlobalRef(env, obj);
    }
    free(standin_images[slot].pixels);
    standin_images[slot].pixels = pixels;
    standin_images[slot].width = w;
    standin_images[slot].height = h;
    standin_images[slot].channels = channels;
    standin_read_world_file(&standin_images[slot], path);
}

/*
 * The source sample of output pixel (i, j) of a block whose corner is (x, y) in pixels of the
 * image reduced by magnification (1 = full size, 0.5 = half size); -1 outside the image.
 */
static long standin_source_index(const standin_image *img, int x, int y, int i, int j, double magnification)
{
    int sx, sy;
    if (magnification <= 0)
        magnification = 1;
    sx = (int)((x + i) / magnification);
    sy = (int)((y + j) / magnification);
    if (sx < 0 || sy < 0 || sx >= img->width || sy >= img->height)
        return -1;
    return ((long)sy * img->width + sx) * img->channels;
}

/* Red in the low byte, green in the middle byte, blue in the third byte. */
static jint standin_rgb(const standin_image *img, long index)
{
    const unsigned char *p;
    if (index < 0)
        return 0;
    p = img->pixels + index;
    if (img->channels == 1)
        return p[0] | (p[0] << 8) | (p[0] << 16);
    return p[0] | (p[1] << 8) | (p[2] << 16);
}

static jint standin_decode_rgb(JNIEnv *env, const standin_image *img, jint x, jint y, jint w, jint h,
                               jdouble magnification, jintArray out)
{
    jint *buffer;
    int i, j;
    if ((*env)->GetArrayLength(env, out) < (jsize)w * h)
        return -1;
    buffer = (*env)->GetIntArrayElements(env, out, NULL);
    if (buffer == NULL)
        return -1;
    for (j = 0; j < h; j++)
        for (i = 0; i < w; i++)
            buffer[j * w + i] = standin_rgb(img, standin_source_index(img, x, y, i, j, magnification));
    (*env)->ReleaseIntArrayElements(env, out, buffer, 0);
    return 0;
}


/*
 * A native getter of the reader class whose JNI name is CLASS (e.g.
 * com_zalberio_dp_ecw_ECWImageReader): VALUE, an expression of the reader's image img, or 0
 * (with EXCEPTION thrown) if the reader was not initialized.
 */
#define STANDIN_GETTER(CLASS, EXCEPTION, TYPE, NAME, VALUE) \
JNIEXPORT TYPE JNICALL Java_##CLASS##_##NAME(JNIEnv *env, jobject obj) \
{ \
    standin_image *img = standin_find(env, obj, EXCEPTION); \
    return img == NULL ? 0 : (VALUE); \
}

/*
 * The natives both readers have, for the reader class whose JNI name is CLASS, whose decode
 * methods carry the codec name CODEC and whose errors are thrown as EXCEPTION: initialize,
 * getWidth, getHeight, getXOrigin, getYOrigin, getXResolution, getYResolution,
 * decode<CODEC>ToMemory, decode<CODEC>TileToMemory and getFileBufferSize (the number of pixels
 * of the whole image, the size of the buffer decode<CODEC>ToMemory fills).
 */
#define STANDIN_READER_NATIVES(CLASS, CODEC, EXCEPTION) \
JNIEXPORT void JNICALL Java_##CLASS##_initialize(JNIEnv *env, jobject obj, jstring fileName) \
{ \
    standin_open(env, obj, fileName, EXCEPTION); \
} \
\
STANDIN_GETTER(CLASS, EXCEPTION, jint, getWidth, img->width) \
STANDIN_GETTER(CLASS, EXCEPTION, jint, getHeight, img->height) \
STANDIN_GETTER(CLASS, EXCEPTION, jdouble, getXOrigin, img->x_origin) \
STANDIN_GETTER(CLASS, EXCEPTION, jdouble, getYOrigin, img->y_origin) \
STANDIN_GETTER(CLASS, EXCEPTION, jdouble, getXResolution, img->x_res) \
STANDIN_GETTER(CLASS, EXCEPTION, jdouble, getYResolution, img->y_res) \
STANDIN_GETTER(CLASS, EXCEPTION, jint, getFileBufferSize, img->width * img->height) \
\
JNIEXPORT jint JNICALL Java_##CLASS##_decode##CODEC##ToMemory(JNIEnv *env, jobject obj, jintArray pixels) \
{ \
    standin_image *img = standin_find(env, obj, EXCEPTION); \
    if (img == NULL) \
        return -1; \
    return standin_decode_rgb(env, img, 0, 0, img->width, img->height, 1.0, pixels); \
} \
\
JNIEXPORT jint JNICALL Java_##CLASS##_decode##CODEC##TileToMemory(JNIEnv *env, jobject obj, \
    jint x, jint y, jint w, jint h, jdouble magnification, jintArray pixels) \
{ \
    standin_image *img = standin_find(env, obj, EXCEPTION); \
    if (img == NULL) \
        return -1; \
    return standin_decode_rgb(env, img, x, y, w, h, magnification, pixels); \
}

#endif
