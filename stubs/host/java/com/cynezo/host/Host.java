package com.cynezo.host;

import android.app.ActivityManager;
import android.app.Application;
import android.system.OsConstants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowOs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for what Android's package manager and kernel hand an installed app, which
 * Robolectric does not: the native library folder (where the libgame stand-in lies), this
 * machine's clock tick and page size for Os.sysconf, its memory for ActivityManager, and the
 * document provider behind the pickers. The start and the tests call it before they start MainActivity.
 * With the property app.data=DIR, the app's data outlive the process as on a device: its files and
 * external files folders are links to DIR/files and DIR/external.
 */
public final class Host {

    static {
        System.loadLibrary("host");
    }

    private Host() {
    }

    public static void prepare() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        String path = System.getProperty("java.library.path");
        app.getApplicationInfo().nativeLibraryDir =
                new File(path.split(File.pathSeparator)[0]).getAbsolutePath();
        ShadowOs.setSysconfValue(OsConstants._SC_CLK_TCK, clockTick());
        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, pageSize());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            String[] field = line.split("\\s+");
            if (field[0].equals("MemTotal:")) {
                memory.totalMem = Long.parseLong(field[1]) * 1024;
            } else if (field[0].equals("MemAvailable:")) {
                memory.availMem = Long.parseLong(field[1]) * 1024;
            }
        }
        Shadows.shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        Robolectric.setupContentProvider(DocumentProvider.class, DocumentProvider.AUTHORITY);
        String data = System.getProperty("app.data");
        if (data != null) {
            keep(app.getFilesDir(), new File(data, "files"));
            keep(app.getExternalFilesDir(null), new File(data, "external"));
        }
    }

    /** The new, empty folder becomes a link to the kept one, made on the first start. */
    private static void keep(File folder, File kept) throws IOException {
        kept.mkdirs();
        Files.delete(folder.toPath());
        Files.createSymbolicLink(folder.toPath(), kept.getAbsoluteFile().toPath());
    }

    private static native long clockTick();

    private static native long pageSize();
}
