package com.cynezo.host;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;

/**
 * Stand-in for ParcelFileDescriptor.detachFd, which fails under Robolectric: it hands out the
 * real descriptor number, which from then on belongs to the caller alone (neither closing nor
 * collecting the Java file closes it). Registered in robolectric.properties.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowHostParcelFileDescriptor extends ShadowParcelFileDescriptor {

    @RealObject
    private ParcelFileDescriptor real;

    @Implementation
    protected int detachFd() {
        int fd = getFd();
        FileDescriptor descriptor = getFileDescriptor();
        ReflectionHelpers.callInstanceMethod(descriptor, "unregisterCleanup");
        ReflectionHelpers.setField(descriptor, "fd", -1);
        // As on Android, a detached descriptor leaves nothing for the object to close.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(real, "mGuard"), "close");
        return fd;
    }
}
