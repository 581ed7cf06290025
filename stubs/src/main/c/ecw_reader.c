/*
 * Stand-in for the native ecw_reader library (ECW decoding through the ER Mapper codec, which
 * no registry serves): reads a binary PNM image with its world file instead; see
 * raster_standin.h for the format.
 */
#include "raster_standin.h"

#define ECW_EXCEPTION "com/zalberio/dp/ecw/ECWException"

JNIEXPORT void JNICALL Java_com_zalberio_dp_ecw_ECWImageReader_initialize(JNIEnv *env, jobject obj, jstring fileName)
{
    standin_open(env, obj, fileName, ECW_EXCEPTION);
}

JNIEXPORT jint JNICALL Java_com_zalberio_dp_ecw_ECWImageReader_getWidth(JNIEnv *env, jobject obj)
{
    standin_image *img = standin_find(env, obj, ECW_EXCEPTION);
    return img == NULL ? 0 : img->width;
}

JNIEXPORT jint JNICALL Java_com_zalberio_dp_ecw_ECWImageReader_getHeight(JNIEnv *env, jobject obj)
{
    standin_image *img = standin_find(env, obj, ECW_EXCEPTION);
    return img == NULL ? 0 : img->height;
}

JNIEXPORT jdouble JNICALL Java_com_zalberio_dp_ecw_ECWImageReader_getXOrigin(JNIEnv *env, jobject obj)
{
    standin_image *img = standin_find(env, obj, ECW_EXCEPTION);
    return img == NULL ? 0 : img->x_origin;
}

JNIEXPORT jdouble JNICALL Java_com_zalberio_dp_ecw_ECWImageReader_getYOrigin(JNIEnv *env, jobject obj)
{
    standin_image *img = standin_find(env, obj, ECW_EXCEPTION);
    return img == NULL ? 0 : img->y_origin;
}

JNIEXPORT jdouble JNICALL Java_com_zalberio_dp_ecw_ECWImageReader_getXResolution(JNIEnv *env, jobject obj)
{
    standin_image *img = standin_find(env, obj, ECW_EXCEPTION);
    return img == NULL ? 0 : img->x_res;
}

JNIEXPORT jdouble JNICALL Java_com_zalberio_dp_ecw_ECWImageReader_getYResolution(JNIEnv *env, jobject obj)
{
    standin_image *img = standin_find(env, obj, ECW_EXCEPTION);
    return img == NULL ? 0 : img->y_res;
}

/* The ECW names of the datum and projection: geodetic WGS84 for EPSG:4326, else RAW. */
JNIEXPORT jstring JNICALL Java_com_zalberio_dp_ecw_ECWImageReader_getDatum(JNIEnv *env, jobject obj)
{
    standin_image *img = standin_find(env, obj, ECW_EXCEPTION);
    if (img == NULL)
        return NULL;
    return (*env)->NewStringUTF(env, img->epsg == 4326 ? "WGS84" : "RAW");
}

JNIEXPORT jstring JNICALL Java_com_zalberio_dp_ecw_ECWImageReader_getProjection(JNIEnv *env, jobject obj)
{
    standin_image *img = standin_find(env, obj, ECW_EXCEPTION);
    if (img == NULL)
        return NULL;
    return (*env)->NewStringUTF(env, img->epsg == 4326 ? "GEODETIC" : "RAW");
}

JNIEXPORT jint JNICALL Java_com_zalberio_dp_ecw_ECWImageReader_getEPSGCode(JNIEnv *env, jobject obj)
{
    standin_image *img = standin_find(env, obj, ECW_EXCEPTION);
    return img == NULL ? 0 : img->epsg;
}

JNIEXPORT jint JNICALL Java_com_zalberio_dp_ecw_ECWImageReader_decodeECWToMemory(JNIEnv *env, jobject obj, jintArray pixels)
{
    standin_image *img = standin_find(env, obj, ECW_EXCEPTION);
    if (img == NULL)
        return -1;
    return standin_decode_rgb(env, img, 0, 0, img->width, img->height, 1.0, pixels);
}

JNIEXPORT jint JNICALL Java_com_zalberio_dp_ecw_ECWImageReader_decodeECWTileToMemory(JNIEnv *env, jobject obj,
    jint x, jint y, jint w, jint h, jdouble magFactor, jintArray pixels)
{
    standin_image *img = standin_find(env, obj, ECW_EXCEPTION);
    if (img == NULL)
        return -1;
    return standin_decode_rgb(env, img, x, y, w, h, magFactor, pixels);
}

/* The number of pixels of the whole image, the size of the buffer decodeECWToMemory fills. */
JNIEXPORT jint JNICALL Java_com_zalberio_dp_ecw_ECWImageReader_getFileBufferSize(JNIEnv *env, jobject obj)
{
    standin_image *img = standin_find(env, obj, ECW_EXCEPTION);
    return img == NULL ? 0 : img->width * img->height;
}
