/*
 * Stand-in for the TV box's native library "ws" (libws.so) behind com.pridelix.jni.WsJniNative.
 * The real library talks to the box over the Wi-Fi; here the box is played by two files:
 *   WS_DEVICES  lines "name,address,mac": the devices on the Wi-Fi, read again at each search, at each
 *               GetDevicesList while a search is started, and at each GetConnectDevice / Post* call
 *               (a connected device gone from the file drops its connection).
 *   WS_EVENTS   each Post* call that reaches the connected device appends one line: the method name,
 *               then its arguments separated by spaces (ints %d, long %lld, floats %g, strings as given).
 * StartDeviceSearch: -1 when WS_DEVICES is unset, else 1. StopDeviceSearch always returns 0.
 * PostScreenCapEvent answers through WsJniNative.onReceive with a header chunk "Start@@W@@H@@SIZE@@"
 * and one chunk of SIZE = W/2*H/2*3 bytes: RGB colour bars of (W/2)x(H/2) pixels.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libws.so ws.c
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <stdarg.h>
#include <pthread.h>
#include <ifaddrs.h>
#include <netinet/in.h>
#include <arpa/inet.h>

#define MAX_DEV 64
#define FLD 128
#define CAP_W 64
#define CAP_H 36

typedef struct { char name[FLD], address[FLD], mac[FLD]; } dev_t_;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static dev_t_ list[MAX_DEV];	/* 搜索到的设备 */
static int list_n = 0;
static int searching = 0;
static dev_t_ conn;		/* 当前连接的设备 */
static int connected = 0;

/* reads WS_DEVICES into out; returns the count (0 when unset or unreadable) */
static int read_devices(dev_t_ *out) {
	const char *path = getenv("WS_DEVICES");
	char line[3 * FLD + 8];
	int n = 0;
	FILE *f;
	if (path == NULL || (f = fopen(path, "r")) == NULL) return 0;
	while (n < MAX_DEV && fgets(line, sizeof line, f) != NULL) {
		char *a, *m;
		line[strcspn(line, "\r\n")] = 0;
		if ((a = strchr(line, ',')) == NULL || (m = strchr(a + 1, ',')) == NULL || strchr(m + 1, ','))
			continue;
		*a++ = 0;
		*m++ = 0;
		snprintf(out[n].name, FLD, "%s", line);
		snprintf(out[n].address, FLD, "%s", a);
		snprintf(out[n].mac, FLD, "%s", m);
		n++;
	}
	fclose(f);
	return n;
}

/* drops the connection when its device is no longer in WS_DEVICES; call with lock held */
static void check_connection(void) {
	dev_t_ now[MAX_DEV];
	int i, n;
	if (!connected) return;
	n = read_devices(now);
	for (i = 0; i < n; i++)
		if (strcasecmp(now[i].mac, conn.mac) == 0) return;
	connected = 0;
}

/* appends one event line when a device is connected; returns JNI_TRUE then */
static jboolean post(const char *fmt, ...) {
	jboolean res = JNI_FALSE;
	pthread_mutex_lock(&lock);
	check_connection();
	if (connected) {
		const char *path = getenv("WS_EVENTS");
		FILE *f = path ? fopen(path, "a") : NULL;
		if (f != NULL) {
			va_list ap;
			va_start(ap, fmt);
			vfprintf(f, fmt, ap);
			va_end(ap);
			fputc('\n', f);
			fclose(f);
		}
		res = JNI_TRUE;
	}
	pthread_mutex_unlock(&lock);
	return res;
}

static jstring fmt_dev(JNIEnv *env, const dev_t_ *d) {
	char buf[3 * FLD + 4];
	snprintf(buf, sizeof buf, "%s,%s,%s", d->name, d->address, d->mac);
	return (*env)->NewStringUTF(env, buf);
}

/* copies a Java string (null => "") */
static void jstr(JNIEnv *env, jstring s, char *out, size_t size) {
	const char *c;
	out[0] = 0;
	if (s == NULL) return;
	c = (*env)->GetStringUTFChars(env, s, NULL);
	if (c == NULL) return;
	snprintf(out, size, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT jint JNICALL Java_com_pridelix_jni_WsJniNative_StartDeviceSearch(JNIEnv *env, jclass cls) {
	if (getenv("WS_DEVICES") == NULL) return -1;
	pthread_mutex_lock(&lock);
	searching = 1;
	list_n = read_devices(list);
	pthread_mutex_unlock(&lock);
	return 1;
}

JNIEXPORT jint JNICALL Java_com_pridelix_jni_WsJniNative_StopDeviceSearch(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	searching = 0;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_pridelix_jni_WsJniNative_GetWifiIp(JNIEnv *env, jclass cls) {
	struct ifaddrs *ifs, *i;
	char ip[INET_ADDRSTRLEN] = "127.0.0.1";
	if (getifaddrs(&ifs) == 0) {
		for (i = ifs; i != NULL; i = i->ifa_next) {
			if (i->ifa_addr == NULL || i->ifa_addr->sa_family != AF_INET) continue;
			inet_ntop(AF_INET, &((struct sockaddr_in *) i->ifa_addr)->sin_addr, ip, sizeof ip);
			if (strncmp(ip, "127.", 4) != 0) break;
		}
		freeifaddrs(ifs);
	}
	return (*env)->NewStringUTF(env, ip);
}

JNIEXPORT jstring JNICALL Java_com_pridelix_jni_WsJniNative_GetVersion(JNIEnv *env, jclass cls) {
	return (*env)->NewStringUTF(env, "ws-stub 1.0");
}

JNIEXPORT jstring JNICALL Java_com_pridelix_jni_WsJniNative_GetConnectDevice(JNIEnv *env, jclass cls) {
	dev_t_ d;
	int c;
	pthread_mutex_lock(&lock);
	check_connection();
	c = connected;
	d = conn;
	pthread_mutex_unlock(&lock);
	return c ? fmt_dev(env, &d) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_pridelix_jni_WsJniNative_GetDevicesList(JNIEnv *env, jclass cls) {
	char buf[MAX_DEV * (3 * FLD + 4)];
	size_t len = 0;
	int i;
	buf[0] = 0;
	pthread_mutex_lock(&lock);
	if (searching) list_n = read_devices(list);
	for (i = 0; i < list_n; i++)
		len += snprintf(buf + len, sizeof buf - len, "%s%s,%s,%s", i ? ";" : "",
				list[i].name, list[i].address, list[i].mac);
	pthread_mutex_unlock(&lock);
	return len ? (*env)->NewStringUTF(env, buf) : NULL;
}

JNIEXPORT jboolean JNICALL Java_com_pridelix_jni_WsJniNative_ClearDevicesList(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	list_n = 0;
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_pridelix_jni_WsJniNative_SetConnectDevice(JNIEnv *env, jclass cls,
		jstring name, jstring address, jstring mac) {
	char n[FLD], m[FLD];
	dev_t_ now[MAX_DEV];
	int i, cnt;
	jboolean res = JNI_FALSE;
	jstr(env, name, n, sizeof n);
	jstr(env, mac, m, sizeof m);
	pthread_mutex_lock(&lock);
	if (n[0] == 0) {	/* 空设备: 断开连接 */
		connected = 0;
		res = JNI_TRUE;
	} else {
		cnt = read_devices(now);
		for (i = 0; i < cnt; i++) {
			if (strcasecmp(now[i].mac, m) == 0) {
				conn = now[i];
				connected = 1;
				res = JNI_TRUE;
				break;
			}
		}
	}
	pthread_mutex_unlock(&lock);
	return res;
}

JNIEXPORT jboolean JNICALL Java_com_pridelix_jni_WsJniNative_PostSoftKeyEvent(JNIEnv *env, jclass cls, jint action, jint keycode) {
	return post("PostSoftKeyEvent %d %d", (int) action, (int) keycode);
}

JNIEXPORT jboolean JNICALL Java_com_pridelix_jni_WsJniNative_PostGsensorEvent(JNIEnv *env, jclass cls, jlong ts,
		jint type, jint accuracy, jfloat x, jfloat y, jfloat z) {
	return post("PostGsensorEvent %lld %d %d %g %g %g", (long long) ts, (int) type, (int) accuracy,
			(double) x, (double) y, (double) z);
}

JNIEXPORT jboolean JNICALL Java_com_pridelix_jni_WsJniNative_PostGyroscopeEvent(JNIEnv *env, jclass cls, jlong ts,
		jint type, jint accuracy, jfloat x, jfloat y, jfloat z) {
	return post("PostGyroscopeEvent %lld %d %d %g %g %g", (long long) ts, (int) type, (int) accuracy,
			(double) x, (double) y, (double) z);
}

JNIEXPORT jboolean JNICALL Java_com_pridelix_jni_WsJniNative_PostJoyStickKeycodeEvent(JNIEnv *env, jclass cls, jint action, jint keycode) {
	return post("PostJoyStickKeycodeEvent %d %d", (int) action, (int) keycode);
}

JNIEXPORT jboolean JNICALL Java_com_pridelix_jni_WsJniNative_PostJoyStickRockerEvent(JNIEnv *env, jclass cls, jint action, jfloat x, jfloat y) {
	return post("PostJoyStickRockerEvent %d %g %g", (int) action, (double) x, (double) y);
}

JNIEXPORT jboolean JNICALL Java_com_pridelix_jni_WsJniNative_PostTouchEvent(JNIEnv *env, jclass cls, jint action, jint num, jstring data) {
	char d[1024];
	jstr(env, data, d, sizeof d);
	return post("PostTouchEvent %d %d %s", (int) action, (int) num, d);
}

JNIEXPORT jboolean JNICALL Java_com_pridelix_jni_WsJniNative_PostTextInputStateEvent(JNIEnv *env, jclass cls, jint state) {
	return post("PostTextInputStateEvent %d", (int) state);
}

JNIEXPORT jboolean JNICALL Java_com_pridelix_jni_WsJniNative_PostMouseClickEvent(JNIEnv *env, jclass cls, jint action, jint keycode) {
	return post("PostMouseClickEvent %d %d", (int) action, (int) keycode);
}

JNIEXPORT jboolean JNICALL Java_com_pridelix_jni_WsJniNative_PostJoyStickDeleteEvent(JNIEnv *env, jclass cls) {
	return post("PostJoyStickDeleteEvent");
}

JNIEXPORT jboolean JNICALL Java_com_pridelix_jni_WsJniNative_PostHideMouseEvent(JNIEnv *env, jclass cls) {
	return post("PostHideMouseEvent");
}

JNIEXPORT jboolean JNICALL Java_com_pridelix_jni_WsJniNative_PostSlideMouseEvent(JNIEnv *env, jclass cls, jint x, jint y) {
	return post("PostSlideMouseEvent %d %d", (int) x, (int) y);
}

JNIEXPORT jboolean JNICALL Java_com_pridelix_jni_WsJniNative_PostAppInfoListEvent(JNIEnv *env, jclass cls) {
	return post("PostAppInfoListEvent");
}

JNIEXPORT jboolean JNICALL Java_com_pridelix_jni_WsJniNative_PostTextEvent(JNIEnv *env, jclass cls, jstring text) {
	char t[1024];
	jstr(env, text, t, sizeof t);
	return post("PostTextEvent %s", t);
}

/* hands one chunk to WsJniNative.onReceive(int, byte[], int) */
static void deliver(JNIEnv *env, jclass cls, jmethodID cb, const char *data, int len) {
	jbyteArray arr = (*env)->NewByteArray(env, len);
	if (arr == NULL) return;
	(*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *) data);
	(*env)->CallStaticVoidMethod(env, cls, cb, (jint) 0, arr, (jint) len);
	(*env)->DeleteLocalRef(env, arr);
}

JNIEXPORT jboolean JNICALL Java_com_pridelix_jni_WsJniNative_PostScreenCapEvent(JNIEnv *env, jclass cls) {
	/* 彩条: white yellow cyan green magenta red blue black */
	static const unsigned char bars[8][3] = { {255,255,255}, {255,255,0}, {0,255,255}, {0,255,0},
			{255,0,255}, {255,0,0}, {0,0,255}, {0,0,0} };
	enum { PW = CAP_W / 2, PH = CAP_H / 2, SIZE = PW * PH * 3 };
	char header[64], frame[SIZE];
	jmethodID cb;
	int x, y;
	if (!post("PostScreenCapEvent")) return JNI_FALSE;
	cb = (*env)->GetStaticMethodID(env, cls, "onReceive", "(I[BI)V");
	if (cb == NULL) return JNI_FALSE;
	for (y = 0; y < PH; y++)
		for (x = 0; x < PW; x++)
			memcpy(frame + (y * PW + x) * 3, bars[x * 8 / PW], 3);
	deliver(env, cls, cb, header, snprintf(header, sizeof header, "Start@@%d@@%d@@%d@@", CAP_W, CAP_H, SIZE));
	if (!(*env)->ExceptionCheck(env))
		deliver(env, cls, cb, frame, SIZE);
	return JNI_TRUE;
}
