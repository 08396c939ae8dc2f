/*
 * Stand-in for the native port library brjpos (parallel and USB ports of PortObj), which can't be
 * had here. A parallel port is the path that the system property port.<name> names (or the name
 * itself), opened for reading and writing, as a parallel port is on Linux. The USB cash drawer and
 * the USB display are the path that port.USB names.
 */
#include <jni.h>
#include <fcntl.h>
#include <poll.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static int cr_fd = -1;      /* USB cash drawer */
static int pd_fd = -1;      /* USB display */
static int cr_state = 1;    /* last byte the drawer sent; bit 0 set = closed */

/* open the path that port.<name> names, or the name itself */
static int open_port(JNIEnv *env, jstring name) {
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
			"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	char key[256] = "port.";
	strncat(key, n, sizeof(key) - 6);
	(*env)->ReleaseStringUTFChars(env, name, n);
	jstring p = (jstring)(*env)->CallStaticObjectMethod(env, sys, get,
			(*env)->NewStringUTF(env, key), name);
	const char *path = (*env)->GetStringUTFChars(env, p, NULL);
	int fd = open(path, O_RDWR | O_NOCTTY);
	(*env)->ReleaseStringUTFChars(env, p, path);
	return fd;
}

static int write_all(int fd, const jbyte *b, jsize len) {
	jsize done = 0;
	while (done < len) {
		ssize_t n = write(fd, b + done, len - done);
		if (n < 0)
			return -1;
		done += n;
	}
	return done;
}

/* the first len bytes of a Java array (all of it when it is shorter) written whole; the count, or -1 */
static int write_array(JNIEnv *env, int fd, jbyteArray b, jlong len) {
	jsize n = (*env)->GetArrayLength(env, b);
	jbyte *p = (*env)->GetByteArrayElements(env, b, NULL);
	int rc = write_all(fd, p, len < n ? (jsize)len : n);
	(*env)->ReleaseByteArrayElements(env, b, p, JNI_ABORT);
	return rc;
}

/* what has come, without waiting: the count, 0 when nothing came */
static int read_now(int fd, jbyte *b, jsize len) {
	struct pollfd pf = { fd, POLLIN, 0 };
	if (poll(&pf, 1, 0) < 1 || !(pf.revents & POLLIN))
		return 0;
	int n = read(fd, b, len);
	return n < 0 ? 0 : n;
}

JNIEXPORT jlong JNICALL Java_braverex_jpos_PortObj_openLpt(JNIEnv *env, jobject o, jstring name) {
	return open_port(env, name);
}

JNIEXPORT void JNICALL Java_braverex_jpos_PortObj_closeLpt(JNIEnv *env, jobject o, jlong h) {
	close((int)h);
}

JNIEXPORT jlong JNICALL Java_braverex_jpos_PortObj_readLpt(JNIEnv *env, jobject o, jlong h, jbyteArray b) {
	jsize len = (*env)->GetArrayLength(env, b);
	jbyte *p = (*env)->GetByteArrayElements(env, b, NULL);
	int n = read_now((int)h, p, len);
	(*env)->ReleaseByteArrayElements(env, b, p, 0);
	return n;
}

JNIEXPORT jlong JNICALL Java_braverex_jpos_PortObj_writeLpt(JNIEnv *env, jobject o, jlong h, jbyteArray b) {
	return write_array(env, (int)h, b, (*env)->GetArrayLength(env, b));
}

static jlong open_usb(JNIEnv *env, int *fd) {
	*fd = open_port(env, (*env)->NewStringUTF(env, "USB"));
	return *fd < 0 ? 1 : 0;
}

static jlong close_usb(int *fd) {
	int rc = close(*fd);
	*fd = -1;
	return rc;
}

JNIEXPORT jlong JNICALL Java_braverex_jpos_PortObj_openUSBcr(JNIEnv *env, jobject o) {
	cr_state = 1;
	return open_usb(env, &cr_fd);
}

JNIEXPORT jlong JNICALL Java_braverex_jpos_PortObj_closeUSBcr(JNIEnv *env, jobject o) {
	return close_usb(&cr_fd);
}

JNIEXPORT jlong JNICALL Java_braverex_jpos_PortObj_openUSBpd(JNIEnv *env, jobject o) {
	return open_usb(env, &pd_fd);
}

JNIEXPORT jlong JNICALL Java_braverex_jpos_PortObj_closeUSBpd(JNIEnv *env, jobject o) {
	return close_usb(&pd_fd);
}

/* the display's first len bytes: 0 when all are written */
JNIEXPORT jlong JNICALL Java_braverex_jpos_PortObj_sendu(JNIEnv *env, jobject o, jbyteArray b, jlong len) {
	return write_array(env, pd_fd, b, len) < 0 ? 1 : 0;
}

/* the drawer number, as one byte: 0 when written */
JNIEXPORT jlong JNICALL Java_braverex_jpos_PortObj_openUsbDrawer(JNIEnv *env, jobject o, jlong n) {
	jbyte b = (jbyte)n;
	return write_all(cr_fd, &b, 1) == 1 ? 0 : 1;
}

/* the last byte the drawer sent, 1 (closed) until it has sent one */
JNIEXPORT jlong JNICALL Java_braverex_jpos_PortObj_getUsbDrawerState(JNIEnv *env, jobject o, jlong n) {
	jbyte b[64];
	int got;
	while ((got = read_now(cr_fd, b, sizeof(b))) > 0)
		cr_state = b[got - 1] & 0xff;
	return cr_state;
}
