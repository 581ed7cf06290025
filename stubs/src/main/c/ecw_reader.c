/*
 * Stand-in for the native ecw_reader library (ECW decoding through the ER Mapper codec, which
 * no registry serves): reads a binary PNM image with its world file instead; see
 * raster_standin.h for the format.
 */
#include "raster_standin.h"

#define ECW_EXCEPTION "com/zalberio/dp/ecw/ECWException"

STANDIN_READER_NATIVES(com_zalberio_dp_ecw_ECWImageReader, ECW, ECW_EXCEPTION)

STANDIN_GETTER(com_zalberio_dp_ecw_ECWImageReader, ECW_EXCEPTION, jint, getEPSGCode, img->epsg)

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
