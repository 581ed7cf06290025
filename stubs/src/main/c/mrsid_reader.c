/*
 * Stand-in for the native mrsid_reader library (MrSID decoding through the LizardTech codec,
 * which no registry serves): reads a binary PNM image with its world file instead; see
 * raster_standin.h for the format. An RGB (P6) image has colour space 1, a grey (P5) one colour
 * space 4 with one byte per pixel.
 */
#include "raster_standin.h"

#define MRSID_EXCEPTION "com/zalberio/dp/mrsid/MrSIDException"

STANDIN_READER_NATIVES(com_zalberio_dp_mrsid_MrSIDImageReader, MrSID, MRSID_EXCEPTION)

STANDIN_GETTER(com_zalberio_dp_mrsid_MrSIDImageReader, MRSID_EXCEPTION, jint, getColorSpace,
               img->channels == 3 ? 1 : 4)
STANDIN_GETTER(com_zalberio_dp_mrsid_MrSIDImageReader, MRSID_EXCEPTION, jint, getBytesPerPixel, 1)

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

