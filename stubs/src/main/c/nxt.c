/*
 * Stand-in for the Windows DLLs SerialInterface.dll, NXTCommunicationChannel.dll and
 * FantomInterface.dll (built as libSerialInterface, libNXTCommunicationChannel and
 * libFantomInterface from this one file).
 *
 * The machine's ports are the entries of the folder named by the environment variable
 * NXT_PORTS: Unix-domain sockets, each served by a brick stand-in and named as Windows names the
 * port ("COM5", "BTH::NXT::00:16:53:01:94:67::1", ...). Entries named COM... are serial ports;
 * the others are the resources the Fantom driver would find. On the wire every telegram is framed
 * as on NXT Bluetooth: two bytes of little-endian length, then the telegram.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <poll.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/eventfd.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

#define MAX_TELEGRAM 65535
#define REPLY_TIMEOUT_MS 1000

static char lasterror[256] = "no error";

static void fail(const char *what) {
	snprintf(lasterror, sizeof lasterror, "%s: %s", what, strerror(errno));
}

/* Connects to the entry of the ports folder; returns the descriptor, or -1. */
static int open_entry(const char *name) {
	struct sockaddr_un addr = { .sun_family = AF_UNIX };
	const char *dir = getenv("NXT_PORTS");
	if (dir == NULL) {
		snprintf(lasterror, sizeof lasterror, "NXT_PORTS is not set");
		return -1;
	}
	if (snprintf(addr.sun_path, sizeof addr.sun_path, "%s/%s", dir, name) >= (int) sizeof addr.sun_path) {
		errno = ENAMETOOLONG;
		fail(name);
		return -1;
	}
	int fd = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
	if (fd < 0 || connect(fd, (struct sockaddr *) &addr, sizeof addr) < 0) {
		fail(addr.sun_path);
		if (fd >= 0) close(fd);
		return -1;
	}
	return fd;
}

static int aborted(int abortfd) {
	struct pollfd p = { abortfd, POLLIN, 0 };
	return abortfd >= 0 && poll(&p, 1, 0) > 0;
}

/* Reads n bytes; 0 when done, -1 once the abort is set, -2 when the peer has gone or
 * timeout_ms (-1: none) passed without data. */
static int read_exact(int fd, int abortfd, int timeout_ms, unsigned char *buf, int n) {
	while (n > 0) {
		struct pollfd p[2] = { { fd, POLLIN, 0 }, { abortfd, POLLIN, 0 } };
		int r = poll(p, abortfd >= 0 ? 2 : 1, timeout_ms);
		if (r < 0 && errno == EINTR) continue;
		if (abortfd >= 0 && (p[1].revents & POLLIN)) return -1;
		if (r <= 0) return -2;
		ssize_t got = read(fd, buf, n);
		if (got < 0 && errno == EINTR) continue;
		if (got <= 0) return -2;
		buf += got;
		n -= got;
	}
	return 0;
}

/* Receives one telegram into a buffer of this thread's, which *telegram then points at; returns
 * its length, or as read_exact. */
static int receive_telegram(int fd, int abortfd, int timeout_ms, unsigned char **telegram) {
	static __thread unsigned char buf[MAX_TELEGRAM];
	unsigned char header[2];
	int r = read_exact(fd, abortfd, timeout_ms, header, 2);
	if (r < 0) return r;
	int length = header[0] | header[1] << 8;
	r = read_exact(fd, abortfd, timeout_ms, buf, length);
	if (r < 0) return r;
	*telegram = buf;
	return length;
}

/* Copies a received telegram into the Java array, as much as fits. */
static void deliver(JNIEnv *env, jbyteArray array, const unsigned char *telegram, int length) {
	int cap = (*env)->GetArrayLength(env, array);
	(*env)->SetByteArrayRegion(env, array, 0, length < cap ? length : cap, (const jbyte *) telegram);
}

/* Frames and writes a telegram; returns its length, or -1. */
static int send_telegram(int fd, const unsigned char *buf, int length) {
	unsigned char frame[MAX_TELEGRAM + 2];
	if (fd < 0 || length < 0 || length > MAX_TELEGRAM) return -1;
	frame[0] = length & 0xff;
	frame[1] = length >> 8;
	memcpy(frame + 2, buf, length);
	for (int done = 0; done < length + 2;) {
		ssize_t put = send(fd, frame + done, length + 2 - done, MSG_NOSIGNAL);
		if (put < 0 && errno == EINTR) continue;
		if (put < 0) { fail("send"); return -1; }
		done += put;
	}
	return length;
}

/* ---- serial ports: the natives of SerialInterface, OldSerialInterface and
 * OldCommunicationChannel ---- */

static jstring s_enumerate(JNIEnv *env) {
	char list[8192] = "";
	const char *dir = getenv("NXT_PORTS");
	DIR *d = dir ? opendir(dir) : NULL;
	for (struct dirent *e; d && (e = readdir(d)) != NULL;) {
		if (strncmp(e->d_name, "COM", 3) == 0) {
			size_t used = strlen(list);
			snprintf(list + used, sizeof list - used, "%s/%s=%s;", dir, e->d_name, e->d_name);
		}
	}
	if (d) closedir(d);
	return (*env)->NewStringUTF(env, list);
}

static jint s_open(JNIEnv *env, jstring port) {
	const char *name = (*env)->GetStringUTFChars(env, port, NULL);
	int fd = open_entry(strncmp(name, "//./", 4) == 0 ? name + 4 : name);
	(*env)->ReleaseStringUTFChars(env, port, name);
	return fd;
}

static jint s_getaborthandle(void) {
	int fd = eventfd(0, EFD_CLOEXEC);
	if (fd < 0) fail("eventfd");
	return fd;
}

static void s_abort(int abortfd) {
	uint64_t one = 1;
	if (write(abortfd, &one, sizeof one) < 0) fail("abort");
}

static jint s_close(int fd, int abortfd) {
	if (fd >= 0) close(fd);
	if (abortfd >= 0) close(abortfd);
	return 0;
}

/* Blocks until a whole telegram arrives or the abort is set; once the peer has gone it waits,
 * as a serial line with nothing attached does, for the abort. */
static jint s_receive(JNIEnv *env, int fd, jbyteArray buffer, int abortfd) {
	unsigned char *telegram;
	int length = receive_telegram(fd, abortfd, -1, &telegram);
	if (length == -2) {
		struct pollfd p = { abortfd, POLLIN, 0 };
		while (poll(&p, 1, -1) < 0 && errno == EINTR);
		return -1;
	}
	if (length < 0) return -1;
	deliver(env, buffer, telegram, length);
	return length;
}

static jint s_send(JNIEnv *env, int fd, jbyteArray buffer, int length, int abortfd) {
	unsigned char buf[MAX_TELEGRAM];
	if (aborted(abortfd) || length < 0 || length > MAX_TELEGRAM) return -1;
	(*env)->GetByteArrayRegion(env, buffer, 0, length, (jbyte *) buf);
	return send_telegram(fd, buf, length);
}

#define SERIAL_NATIVES(cls) \
	JNIEXPORT jstring JNICALL Java_prilano_nxt_##cls##_nlasterror(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, lasterror); } \
	JNIEXPORT jstring JNICALL Java_prilano_nxt_##cls##_nenumerateserialports(JNIEnv *env, jclass c) { return s_enumerate(env); } \
	JNIEXPORT jint JNICALL Java_prilano_nxt_##cls##_nopen(JNIEnv *env, jclass c, jstring port) { return s_open(env, port); } \
	JNIEXPORT jint JNICALL Java_prilano_nxt_##cls##_ngetaborthandle(JNIEnv *env, jclass c) { return s_getaborthandle(); } \
	JNIEXPORT void JNICALL Java_prilano_nxt_##cls##_nabort(JNIEnv *env, jclass c, jint a) { s_abort(a); } \
	JNIEXPORT jint JNICALL Java_prilano_nxt_##cls##_nclose(JNIEnv *env, jclass c, jint h, jint a) { return s_close(h, a); } \
	JNIEXPORT jint JNICALL Java_prilano_nxt_##cls##_ninvalid(JNIEnv *env, jclass c) { return -1; } \
	JNIEXPORT jint JNICALL Java_prilano_nxt_##cls##_nhandlesize(JNIEnv *env, jclass c) { return sizeof(int); } \
	JNIEXPORT jint JNICALL Java_prilano_nxt_##cls##_nreceive(JNIEnv *env, jclass c, jint h, jbyteArray b, jint a) { return s_receive(env, h, b, a); } \
	JNIEXPORT jint JNICALL Java_prilano_nxt_##cls##_nsend(JNIEnv *env, jclass c, jint h, jbyteArray b, jint n, jint a) { return s_send(env, h, b, n, a); }

SERIAL_NATIVES(SerialInterface)
SERIAL_NATIVES(OldSerialInterface)
SERIAL_NATIVES(OldCommunicationChannel)

/* ---- the Fantom driver: the natives of FantomInterface, over one link at a time ---- */

static int link_fd = -1;
static DIR *scan;

JNIEXPORT jstring JNICALL Java_prilano_nxt_FantomInterface_scanNext(JNIEnv *env, jclass c) {
	for (struct dirent *e; scan && (e = readdir(scan)) != NULL;) {
		if (e->d_name[0] != '.' && strncmp(e->d_name, "COM", 3) != 0)
			return (*env)->NewStringUTF(env, e->d_name);
	}
	if (scan) closedir(scan);
	scan = NULL;
	return NULL;
}

JNIEXPORT jstring JNICALL Java_prilano_nxt_FantomInterface_scanFirst(JNIEnv *env, jclass c) {
	const char *dir = getenv("NXT_PORTS");
	if (scan) closedir(scan);
	scan = dir ? opendir(dir) : NULL;
	return Java_prilano_nxt_FantomInterface_scanNext(env, c);
}

JNIEXPORT void JNICALL Java_prilano_nxt_FantomInterface_disconnect(JNIEnv *env, jclass c) {
	if (link_fd >= 0) close(link_fd);
	link_fd = -1;
}

/* Like a Bluetooth connect, a failing one takes its time: it tries for about a second. */
JNIEXPORT jint JNICALL Java_prilano_nxt_FantomInterface_connect(JNIEnv *env, jclass c, jstring resource) {
	const char *name = (*env)->GetStringUTFChars(env, resource, NULL);
	Java_prilano_nxt_FantomInterface_disconnect(env, c);
	for (int tries = 0; tries < 10 && link_fd < 0; tries++) {
		if (tries > 0) usleep(100 * 1000);
		link_fd = open_entry(name);
	}
	(*env)->ReleaseStringUTFChars(env, resource, name);
	return link_fd >= 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_prilano_nxt_FantomInterface_rawsend(JNIEnv *env, jclass c, jbyteArray buffer, jint length) {
	return s_send(env, link_fd, buffer, length, -1) < 0 ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_prilano_nxt_FantomInterface_rawreceive(JNIEnv *env, jclass c, jbyteArray buffer) {
	unsigned char *telegram;
	int length = link_fd < 0 ? -1 : receive_telegram(link_fd, -1, REPLY_TIMEOUT_MS, &telegram);
	if (length < 0) return -1;
	deliver(env, buffer, telegram, length);
	return length;
}

/* Sends command as a direct command (0x00 when a reply is wanted, else 0x80) and copies the
 * reply without its leading 0x02; returns the bytes copied, or a negative status. */
JNIEXPORT jint JNICALL Java_prilano_nxt_FantomInterface_directCommand(JNIEnv *env, jclass c, jbyteArray command, jint length, jbyteArray reply, jint reply_length) {
	unsigned char buf[MAX_TELEGRAM];
	if (length < 0 || length >= MAX_TELEGRAM) return -1;
	buf[0] = reply_length > 0 ? 0x00 : 0x80;
	(*env)->GetByteArrayRegion(env, command, 0, length, (jbyte *) buf + 1);
	if (send_telegram(link_fd, buf, length + 1) < 0) return -1;
	if (reply_length <= 0) return 0;
	unsigned char *telegram;
	int got = receive_telegram(link_fd, -1, REPLY_TIMEOUT_MS, &telegram);
	if (got < 1 || telegram[0] != 0x02) return -1;
	int copied = got - 1 < reply_length ? got - 1 : reply_length;
	(*env)->SetByteArrayRegion(env, reply, 0, copied, (jbyte *) telegram + 1);
	return copied;
}
