/*
 * Stand-in for the native mrsid_reader library (MrSID decoding through the LizardTech codec,
 * which no registry serves): reads a binary PNM image with its world file instead; see
 * raster_standin.h for the format. An RGB (P6) image has colour space 1, a grey (P5) one colour
 * space 4 with one byte per pixel.
 */
#include "raster_standin.h"

#define MRSID_EXCEPTION "com/zalberio/dp/mrsid/MrSIDException"

JNIEXPORT void JNICALL Java_com_zalberio_dp_mrsid_MrSIDImageReader_initialize(JNIEnv *env, jobject obj, jstring fileName)
{
    standin_open(env, obj, fileName, MRSID_EXCEPTION);
}

JNIEXPORT jint JNICALL Java_com_zalberio_dp_mrsid_MrSIDImageReader_getWidth(JNIEnv *env, jobject obj)
{
    standin_image *img = standin_find(env, obj, MRSID_EXCEPTION);
    return img == NULL ? 0 : img->width;
}

JNIEXPORT jint JNICALL Java_com_zalberio_dp_mrsid_MrSIDImageReader_getHeight(JNIEnv *env, jobject obj)
{
    standin_image *img = standin_find(env, obj, MRSID_EXCEPTION);
    return img == NULL ? 0 : img->height;
}

JNIEXPORT jdouble JNICALL Java_com_zalberio_dp_mrsid_MrSIDImageReader_getXOrigin(JNIEnv *env, jobject obj)
{
    standin_image *img = standin_find(env, obj, MRSID_EXCEPTION);
    return img == NULL ? 0 : img->x_origin;
}

JNIEXPORT jdouble JNICALL Java_com_zalberio_dp_mrsid_MrSIDImageReader_getYOrigin(JNIEnv *env, jobject obj)
{
    standin_image *img = standin_find(env, obj, MRSID_EXCEPTION);
    return img == NULL ? 0 : img->y_origin;
}

JNIEXPORT jdouble JNICALL Java_com_zalberio_dp_mrsid_MrSIDImageReader_getXResolution(JNIEnv *env, jobject obj)
{
    standin_image *img = standin_find(env, obj, MRSID_EXCEPTION);
    return img == NULL ? 0 : img->x_res;
}

JNIEXPORT jdouble JNICALL Java_com_zalberio_dp_mrsid_MrSIDImageReader_getYResolution(JNIEnv *env, jobject obj)
{
    standin_image *img = standin_find(env, obj, MRSID_EXCEPTION);
    return img == NULL ? 0 : img->y_res;
}

JNIEXPORT jint JNICALL Java_com_zalberio_dp_mrsid_MrSIDImageReader_getColorSpace(JNIEnv *env, jobject obj)
{
    standin_image *img = standin_find(env, obj, MRSID_EXCEPTION);
    if (img == NULL)
        return 0;
    return img->channels == 3 ? 1 : 4;
}

JNIEXPORT jint JNICALL Java_com_zalberio_dp_mrsid_MrSIDImageReader_getBytesPerPixel(JNIEnv *env, jobject obj)
{
    standin_image *img = standin_find(env, obj, MRSID_EXCEPTION);
    return img == NULL ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_com_zalberio_dp_mrsid_MrSIDImageReader_decodeMrSIDToMemory(JNIEnv *env, jobject obj, jintArray pixels)
{
    standin_image *img = standin_find(env, obj, MRSID_EXCEPTION);
    if (img == NULL)
        return -1;
    return standin_decode_rgb(env, img, 0, 0, img->width, img->height, 1.0, pixels);
}

JNIEXPORT jint JNICALL Java_com_zalberio_dp_mrsid_MrSIDImageReader_decodeMrSIDTileToMemory(JNIEnv *env, jobject obj,
    jint x, jint y, jint w, jint h, jdouble magnification, jintArray pixels)
{
    standin_image *img = standin_find(env, obj, MRSID_EXCEPTION);
    if (img == NULL)
        return -1;
    return standin_decode_rgb(env, img, x, y, w, h, magnification, pixels);
}

JNIEXPORT jint JNICALL Java_com_zalberio_dp_mrsid_MrSIDImageReader_decodeMrSIDTileToMemoryGS8(JNIEnv *env, jobject obj,
    jint x, jint y, jint w, jint h, jdouble magnification, jbyteArray pixels)
{
    standin_image *img = standin_find(env, obj, MRSID_EXCEPTION);
    jbyte *buffer;
    int i, j;
    if (img == NULL || (*env)->GetArrayLength(env, pixels) < (jsize)w * h)
        return -1;
    buffer = (*env)->GetByteArrayElements(env, pixels, NULL);
    if (buffer == NULL)
        return -1;
    for (j = 0; j < h; j++)
        for (i = 0; i < w; i++) {
            long index = standin_source_index(img, x, y, i, j, magnification);
            buffer[j * w + i] = (jbyte)(index < 0 ? 0 : img->pixels[index]);
        }
    (*env)->ReleaseByteArrayElements(env, pixels, buffer, 0);
    return 0;
}

/* 16-bit grey: the 8-bit samples scaled to the full 16-bit range. */
JNIEXPORT jint JNICALL Java_com_zalberio_dp_mrsid_MrSIDImageReader_decodeMrSIDTileToMemoryGS16(JNIEnv *env, jobject obj,
    jint x, jint y, jint w, jint h, jdouble magnification, jshortArray pixels)
{
    standin_image *img = standin_find(env, obj, MRSID_EXCEPTION);
    jshort *buffer;
    int i, j;
    if (img == NULL || (*env)->GetArrayLength(env, pixels) < (jsize)w * h)
        return -1;
    buffer = (*env)->GetShortArrayElements(env, pixels, NULL);
    if (buffer == NULL)
        return -1;
    for (j = 0; j < h; j++)
        for (i = 0; i < w; i++) {
            long index = standin_source_index(img, x, y, i, j, magnification);
            buffer[j * w + i] = (jshort)(index < 0 ? 0 : img->pixels[index] * 257);
        }
    (*env)->ReleaseShortArrayElements(env, pixels, buffer, 0);
    return 0;
}

/* The number of pixels of the whole image, the size of the buffer decodeMrSIDToMemory fills. */
JNIEXPORT jint JNICALL Java_com_zalberio_dp_mrsid_MrSIDImageReader_getFileBufferSize(JNIEnv *env, jobject obj)
{
    standin_image *img = standin_find(env, obj, MRSID_EXCEPTION);
    return img == NULL ? 0 : img->width * img->height;
}
