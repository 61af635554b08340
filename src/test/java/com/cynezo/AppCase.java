package com.cynezo;

import static org.junit.Assert.fail;

import android.app.Application;
import android.view.View;

import com.cynezo.host.Host;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * MainActivity as Android runs it, driven through the start's commands; what reached the game
 * is read from the libgame stand-in's log.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

    private static final File LOG = new File(System.getenv("GAME_STUB_LOG"));
    final Application app = RuntimeEnvironment.getApplication();
    final Start host = new Start();
    private long mark;

    /** A fresh process: Patches and the library flag start over, as after a restart. */
    @Before
    public void freshProcess() throws IOException {
        Host.prepare();
        for (String name : new String[]{"decided", "gameStarted"}) {
            ReflectionHelpers.setStaticField(Patches.class, name, false);
        }
        ReflectionHelpers.setStaticField(Patches.class, "loaded", null);
        for (String name : new String[]{"patches", "notices"}) {
            ReflectionHelpers.<List<?>>getStaticField(Patches.class, name).clear();
        }
        ReflectionHelpers.<Map<?, ?>>getStaticField(Patches.class, "state").clear();
        ReflectionHelpers.setStaticField(MainActivity.class, "libraryLoaded", false);
        mark = LOG.length();
    }

    MainActivity launch(String env) throws Exception {
        return host.launch(env);
    }

    /** The game data where the app looks for it. */
    void gameData() throws IOException {
        write(new File(app.getExternalFilesDir(null), "game/default.xex"), new byte[]{1});
    }

    /** The launcher's play button with the game data present. */
    MainActivity play(String options) throws Exception {
        gameData();
        MainActivity activity = launch("");
        step("play " + options);
        return activity;
    }

    void step(String line) throws Exception {
        host.step(line);
    }

    /** The calls that reached the game since the last forget(), "libgame: " cut off. */
    List<String> calls() throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(LOG, "r")) {
            byte[] data = new byte[(int) (file.length() - mark)];
            file.seek(mark);
            file.readFully(data);
            List<String> lines = new ArrayList<>();
            for (String line : new String(data, StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith("libgame: ")) {
                    lines.add(line.substring(9));
                }
            }
            return lines;
        }
    }

    void forget() {
        mark = LOG.length();
    }

    /** The last call that starts with prefix. */
    String last(String prefix) throws IOException {
        String found = null;
        for (String call : calls()) {
            if (call.startsWith(prefix)) {
                found = call;
            }
        }
        if (found == null) {
            fail("no " + prefix + " in " + calls());
        }
        return found;
    }

    <T extends View> T find(Class<T> type) {
        return Start.find(host.controller.get().getWindow().getDecorView(), type);
    }

    /** Android names the app's package so. */
    void packageName(String name) {
        ReflectionHelpers.setField(ReflectionHelpers.getField(app, "mLoadedApk"), "mPackageName",
                name);
    }

    File patches(String name) {
        return new File(app.getFilesDir(), "patches/" + name);
    }

    List<String> lista() throws IOException {
        return Files.readAllLines(patches("lista.txt").toPath());
    }

    static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    static List<String> list(String... items) {
        return Arrays.asList(items);
    }
}
