/*
 * Stand-in for the app's proprietary decoder library "dorlaro" (libdorlaro.so), which can't be had.
 * It implements DorlaRoReaderApp.DecodeDorlaRo with Debian's libzbar: the buffer holds a frame's
 * luminance plane (the Y plane of NV21, width x height bytes); zbar looks for a QR code with its binary
 * data kept whole (text, a 0 byte, then picture or zip bytes). The payload is written back into the same
 * buffer (bounded by its capacity), followed by a 0 byte when it holds none, and its length is returned;
 * 0 means nothing was found. A null buffer releases the scanner (Exit). A size of 0,0 (HDSecurLink)
 * decodes the buffer once more at the last frame's size. Calls take turns: Exit, on the UI thread, waits for
 * a decode still running on the background thread.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <zbar.h>

static zbar_image_scanner_t *scanner;
static int lastX, lastY;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static jint decode(JNIEnv *env, jobject imageBuffer, jint canvasSizeX, jint canvasSizeY)
{
    if (imageBuffer == NULL) {
        if (scanner != NULL)
            zbar_image_scanner_destroy(scanner);
        scanner = NULL;
        return 0;
    }
    unsigned char *buf = (*env)->GetDirectBufferAddress(env, imageBuffer);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, imageBuffer);
    if (canvasSizeX == 0 && canvasSizeY == 0) {
        canvasSizeX = lastX;
        canvasSizeY = lastY;
    }
    if (buf == NULL || canvasSizeX <= 0 || canvasSizeY <= 0 ||
            (jlong) canvasSizeX * canvasSizeY > capacity)
        return 0;
    lastX = canvasSizeX;
    lastY = canvasSizeY;
    if (scanner == NULL) {
        scanner = zbar_image_scanner_create();
        zbar_image_scanner_set_config(scanner, 0, ZBAR_CFG_ENABLE, 0);
        zbar_image_scanner_set_config(scanner, ZBAR_QRCODE, ZBAR_CFG_ENABLE, 1);
        zbar_image_scanner_set_config(scanner, ZBAR_QRCODE, ZBAR_CFG_BINARY, 1);
    }

    zbar_image_t *image = zbar_image_create();
    zbar_image_set_format(image, zbar_fourcc('Y', '8', '0', '0'));
    zbar_image_set_size(image, canvasSizeX, canvasSizeY);
    zbar_image_set_data(image, buf, (unsigned long) canvasSizeX * canvasSizeY, NULL);
    jint count = 0;
    if (zbar_scan_image(scanner, image) > 0) {
        const zbar_symbol_t *symbol = zbar_image_first_symbol(image);
        jlong length = zbar_symbol_get_data_length(symbol);
        const char *data = zbar_symbol_get_data(symbol);
        int hasZero = memchr(data, 0, length) != NULL;
        if (length + !hasZero > capacity)
            length = capacity - !hasZero;
        memmove(buf, data, length);
        if (!hasZero)
            buf[length++] = 0;
        count = (jint) length;
    }
    zbar_image_destroy(image);
    return count;
}

JNIEXPORT jint JNICALL Java_com_dorlaro_printmaker_DorlaRoReaderApp_DecodeDorlaRo(
        JNIEnv *env, jobject self, jobject imageBuffer, jint canvasSizeX, jint canvasSizeY)
{
    pthread_mutex_lock(&lock);
    jint count = decode(env, imageBuffer, canvasSizeX, canvasSizeY);
    pthread_mutex_unlock(&lock);
    return count;
}
