package com.cynezo.host;

import android.system.ErrnoException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.util.Objects;

/**
 * Stand-in for libcore's setenv and unsetenv, which Robolectric leaves as no-ops: they call
 * this machine's C library, so the variables reach native code. Robolectric's ShadowLinux
 * still serves every other call. Registered in robolectric.properties.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowEnvLinux extends ShadowLinux {

    static {
        System.loadLibrary("host");
    }

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) throws ErrnoException {
        // Like Android's, a null name or value is refused before it reaches the C library.
        check("setenv", set(Objects.requireNonNull(name), Objects.requireNonNull(value),
                overwrite));
    }

    @Implementation
    protected void unsetenv(String name) throws ErrnoException {
        check("unsetenv", unset(Objects.requireNonNull(name)));
    }

    private static void check(String call, int errno) throws ErrnoException {
        if (errno != 0) {
            throw new ErrnoException(call, errno);
        }
    }

    private static native int set(String name, String value, boolean overwrite);

    private static native int unset(String name);
}
