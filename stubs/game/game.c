/*
 * Stand-in for libgame, the game's engine and renderer, which this repository does not hold.
 * It implements every native method of com.cynezo.MainActivity, prints one line a call with
 * the arguments it received (to the file named by GAME_STUB_LOG when that is set, else to
 * standard output) and keeps what it is handed, so that nativeStatus and nativeFrameCounter
 * answer from that state. It draws nothing and runs no game.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* The rate the stand-in reports while it could show frames. */
#define NOMINAL_RATE 60.0f

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *out;
static int focus = 1;
static int background;
static int surfaceHeld;
static int surfaceValid;
static int pad[7];

static FILE *output(void)
{
	if (out == NULL) {
		const char *path = getenv("GAME_STUB_LOG");
		out = path != NULL && path[0] != '\0' ? fopen(path, "a") : NULL;
		if (out == NULL)
			out = stdout;
	}
	return out;
}

/* One line, flushed, so that it shows at once and in order. */
static void say(const char *format, ...)
{
	va_list args;
	va_start(args, format);
	FILE *f = output();
	fputs("libgame: ", f);
	vfprintf(f, format, args);
	fputc('\n', f);
	fflush(f);
	va_end(args);
}

/* A Java string, quoted, with tabs and line ends shown as \t and \n; the caller frees it. */
static char *quote(JNIEnv *env, jstring value)
{
	if (value == NULL)
		return strdup("null");
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	size_t length = strlen(chars);
	char *text = malloc(length * 2 + 3);
	char *p = text;
	*p++ = '"';
	for (const char *c = chars; *c; c++) {
		if (*c == '\t' || *c == '\n') {
			*p++ = '\\';
			*p++ = *c == '\t' ? 't' : 'n';
		} else {
			*p++ = *c;
		}
	}
	*p++ = '"';
	*p = '\0';
	(*env)->ReleaseStringUTFChars(env, value, chars);
	return text;
}

/* Surface.isValid() of the handed surface; 0 for null. */
static int valid(JNIEnv *env, jobject surface)
{
	if (surface == NULL)
		return 0;
	jclass type = (*env)->GetObjectClass(env, surface);
	jmethodID isValid = (*env)->GetMethodID(env, type, "isValid", "()Z");
	return isValid != NULL && (*env)->CallBooleanMethod(env, surface, isValid);
}

static const char *env_or_unset(const char *name)
{
	const char *value = getenv(name);
	return value != NULL ? value : "(unset)";
}

JNIEXPORT void JNICALL Java_com_cynezo_MainActivity_nativeStart(JNIEnv *env, jclass type,
		jstring gameRoot, jstring saveRoot, jstring options)
{
	char *game = quote(env, gameRoot), *save = quote(env, saveRoot), *opts = quote(env, options);
	pthread_mutex_lock(&lock);
	say("nativeStart(%s, %s, %s)", game, save, opts);
	say("env XPORT_NATIVE_LIB_DIR=%s", env_or_unset("XPORT_NATIVE_LIB_DIR"));
	say("env XPORT_PATCH_SHADERS=%s", env_or_unset("XPORT_PATCH_SHADERS"));
	say("env XPORT_PATCH_CVARS=%s", env_or_unset("XPORT_PATCH_CVARS"));
	pthread_mutex_unlock(&lock);
	free(game);
	free(save);
	free(opts);
}

JNIEXPORT void JNICALL Java_com_cynezo_MainActivity_nativeSetFocus(JNIEnv *env, jclass type,
		jboolean hasFocus)
{
	pthread_mutex_lock(&lock);
	focus = hasFocus;
	say("nativeSetFocus(%s)", hasFocus ? "true" : "false");
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_cynezo_MainActivity_nativeSetBackground(JNIEnv *env, jclass type,
		jboolean value)
{
	pthread_mutex_lock(&lock);
	background = value;
	say("nativeSetBackground(%s)", value ? "true" : "false");
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_cynezo_MainActivity_nativeSetSurface(JNIEnv *env, jclass type,
		jobject surface)
{
	int isValid = valid(env, surface);
	pthread_mutex_lock(&lock);
	surfaceHeld = surface != NULL;
	surfaceValid = isValid;
	say("nativeSetSurface(%s)", surface == NULL ? "null" : isValid ? "valid" : "invalid");
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_cynezo_MainActivity_nativeSetPad(JNIEnv *env, jclass type,
		jint buttons, jint leftTrigger, jint rightTrigger,
		jint leftX, jint leftY, jint rightX, jint rightY)
{
	pthread_mutex_lock(&lock);
	int values[7] = { buttons, leftTrigger, rightTrigger, leftX, leftY, rightX, rightY };
	memcpy(pad, values, sizeof pad);
	say("nativeSetPad(0x%04x, %d, %d, %d, %d, %d, %d)", buttons, leftTrigger, rightTrigger,
		leftX, leftY, rightX, rightY);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_cynezo_MainActivity_nativeStatus(JNIEnv *env, jclass type)
{
	char text[256];
	pthread_mutex_lock(&lock);
	snprintf(text, sizeof text,
		"focus %s, background %s, surface %s\npad 0x%04x LT %d RT %d L %d,%d R %d,%d",
		focus ? "on" : "off", background ? "yes" : "no",
		!surfaceHeld ? "none" : surfaceValid ? "held" : "invalid",
		pad[0], pad[1], pad[2], pad[3], pad[4], pad[5], pad[6]);
	pthread_mutex_unlock(&lock);
	return (*env)->NewStringUTF(env, text);
}

/* {rate, worst frame ms}: the nominal rate while a valid surface shows and the app is in front. */
JNIEXPORT jfloatArray JNICALL Java_com_cynezo_MainActivity_nativeFrameCounter(JNIEnv *env,
		jclass type)
{
	pthread_mutex_lock(&lock);
	float rate = surfaceValid && !background ? NOMINAL_RATE : 0.0f;
	pthread_mutex_unlock(&lock);
	float values[2] = { rate, rate > 0 ? 1000.0f / rate : 0.0f };
	jfloatArray counter = (*env)->NewFloatArray(env, 2);
	(*env)->SetFloatArrayRegion(env, counter, 0, 2, values);
	return counter;
}

JNIEXPORT void JNICALL Java_com_cynezo_MainActivity_nativeLauncherStart(JNIEnv *env, jclass type,
		jobject assets, jstring externalDir, jstring internalDir, jstring libDir,
		jstring compat, jstring device, jstring language, jfloat density,
		jlong memAvail, jlong memTotal)
{
	char *external = quote(env, externalDir), *internal = quote(env, internalDir);
	char *lib = quote(env, libDir), *version = quote(env, compat);
	char *model = quote(env, device), *lang = quote(env, language);
	pthread_mutex_lock(&lock);
	say("nativeLauncherStart(%s, %s, %s, %s, %s, %s, %s, %.2f, %lld, %lld)",
		assets != NULL ? "assets" : "null", external, internal, lib, version, model, lang,
		density, (long long) memAvail, (long long) memTotal);
	pthread_mutex_unlock(&lock);
	free(external);
	free(internal);
	free(lib);
	free(version);
	free(model);
	free(lang);
}

JNIEXPORT void JNICALL Java_com_cynezo_MainActivity_nativeLauncherSurface(JNIEnv *env, jclass type,
		jobject surface)
{
	int isValid = valid(env, surface);
	pthread_mutex_lock(&lock);
	say("nativeLauncherSurface(%s)", surface == NULL ? "null" : isValid ? "valid" : "invalid");
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_cynezo_MainActivity_nativeLauncherTouch(JNIEnv *env, jclass type,
		jint phase, jfloat x, jfloat y)
{
	pthread_mutex_lock(&lock);
	say("nativeLauncherTouch(%d, %.1f, %.1f)", phase, x, y);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_cynezo_MainActivity_nativeLauncherInsets(JNIEnv *env, jclass type,
		jint left, jint top, jint right, jint bottom)
{
	pthread_mutex_lock(&lock);
	say("nativeLauncherInsets(%d, %d, %d, %d)", left, top, right, bottom);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_cynezo_MainActivity_nativeLauncherKey(JNIEnv *env, jclass type,
		jint key, jboolean down)
{
	pthread_mutex_lock(&lock);
	say("nativeLauncherKey(%d, %s)", key, down ? "true" : "false");
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_cynezo_MainActivity_nativeLauncherGamepad(JNIEnv *env, jclass type,
		jstring name)
{
	char *text = quote(env, name);
	pthread_mutex_lock(&lock);
	say("nativeLauncherGamepad(%s)", text);
	pthread_mutex_unlock(&lock);
	free(text);
}

JNIEXPORT void JNICALL Java_com_cynezo_MainActivity_nativeLauncherDriverImported(JNIEnv *env,
		jclass type, jstring name, jboolean ok)
{
	char *text = quote(env, name);
	pthread_mutex_lock(&lock);
	say("nativeLauncherDriverImported(%s, %s)", text, ok ? "true" : "false");
	pthread_mutex_unlock(&lock);
	free(text);
}

/* Takes over the descriptor: reads the file through it to its end, then closes it. */
JNIEXPORT void JNICALL Java_com_cynezo_MainActivity_nativeLauncherIsoPicked(JNIEnv *env,
		jclass type, jint fd, jstring name)
{
	char *text = quote(env, name);
	long long size = -1;
	if (fd >= 0) {
		char buffer[65536];
		ssize_t got;
		size = 0;
		while ((got = read(fd, buffer, sizeof buffer)) > 0)
			size += got;
		if (got < 0)
			size = -1;
		close(fd);
	}
	pthread_mutex_lock(&lock);
	say("nativeLauncherIsoPicked(%d, %s) size %lld", fd, text, size);
	pthread_mutex_unlock(&lock);
	free(text);
}

JNIEXPORT void JNICALL Java_com_cynezo_MainActivity_nativeLauncherPatches(JNIEnv *env, jclass type,
		jstring summary, jboolean ok)
{
	char *text = quote(env, summary);
	pthread_mutex_lock(&lock);
	say("nativeLauncherPatches(%s, %s)", text, ok ? "true" : "false");
	pthread_mutex_unlock(&lock);
	free(text);
}
