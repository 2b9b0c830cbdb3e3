/*
 * Stand-in for the vendor's WLT photo decoder (libwlt2bmp), which can't be had. It does no real
 * decoding: it turns the 1024 WLT bytes into a visible 24-bit BMP of w x h pixels, each pixel a
 * grey taken from the WLT bytes in turn. Returns the BMP's size, or -1 when the buffer is too
 * small.
 */
#include <jni.h>
#include <string.h>

static void put32(unsigned char *p, unsigned int v) {
	p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

JNIEXPORT jint JNICALL Java_com_mibelor_jni_JniCall_wlt2bmp(JNIEnv *env, jobject self, jbyteArray data,
		jint length, jbyteArray image_buf, jint w, jint h) {
	int row = (w * 3 + 3) / 4 * 4;
	int size = 54 + row * h;
	if (length <= 0 || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, image_buf) < size
			|| (*env)->GetArrayLength(env, data) < length) {
		return -1;
	}
	jbyte *wlt = (*env)->GetByteArrayElements(env, data, NULL);
	jbyte *bmp = (*env)->GetByteArrayElements(env, image_buf, NULL);
	unsigned char *b = (unsigned char *) bmp;
	memset(b, 0, size);
	b[0] = 'B'; b[1] = 'M';
	put32(b + 2, size);
	put32(b + 10, 54);
	put32(b + 14, 40);
	put32(b + 18, w);
	put32(b + 22, h);
	b[26] = 1;
	b[28] = 24;
	put32(b + 34, row * h);
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			unsigned char grey = (unsigned char) wlt[(y * w + x) % length];
			unsigned char *p = b + 54 + y * row + x * 3;
			p[0] = p[1] = p[2] = grey;
		}
	}
	(*env)->ReleaseByteArrayElements(env, data, wlt, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, image_buf, bmp, 0);
	return size;
}
