/*
 * What Robolectric lacks of the system, from this machine's C library: setenv and unsetenv
 * (Robolectric leaves libcore's as no-ops), so that the variables reach native code such as the
 * libgame stand-in; and the clock tick and page size that Os.sysconf answers on a device.
 * The environment calls answer 0 or the errno of the failure.
 */
#include <errno.h>
#include <jni.h>
#include <stdlib.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_com_cynezo_host_ShadowEnvLinux_set(JNIEnv *env, jclass type,
		jstring name, jstring value, jboolean overwrite)
{
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	const char *v = (*env)->GetStringUTFChars(env, value, NULL);
	int result = setenv(n, v, overwrite) == 0 ? 0 : errno;
	(*env)->ReleaseStringUTFChars(env, value, v);
	(*env)->ReleaseStringUTFChars(env, name, n);
	return result;
}

JNIEXPORT jint JNICALL Java_com_cynezo_host_ShadowEnvLinux_unset(JNIEnv *env, jclass type,
		jstring name)
{
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	int result = unsetenv(n) == 0 ? 0 : errno;
	(*env)->ReleaseStringUTFChars(env, name, n);
	return result;
}

JNIEXPORT jlong JNICALL Java_com_cynezo_host_Host_clockTick(JNIEnv *env, jclass type)
{
	return sysconf(_SC_CLK_TCK);
}

JNIEXPORT jlong JNICALL Java_com_cynezo_host_Host_pageSize(JNIEnv *env, jclass type)
{
	return sysconf(_SC_PAGESIZE);
}
