/*
 * Exercises the launcher screen before any game starts. Touches, keys and joystick directions
 * arrive as nativeLauncherTouch and nativeLauncherKey calls, and the controller name and display
 * insets arrive as calls of their own. The report copy, restart and exit commands act on the
 * clipboard, the process and the activity. Most tests launch, forget the calls made at launch,
 * step commands and compare calls().
 */
package com.cynezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.util.stream.Collectors.toList;

import android.content.ClipData;
import android.content.ClipboardManager;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class LauncherTest extends AppCase {

    @Test
    public void theLauncherGetsTheFirstFingersPhasesOnly() throws Exception {
        launch("");
        forget();
        // Phases follow the first finger of a gesture whatever its pointer id: 0 on its down, 2 on
        // its up, 3 on a cancel. In the first gesture the second finger's down and move bring one
        // phase-1 call at the first finger's point, 10, 20.
        for (String touch : new String[]{"down 0 10 20", "down 1 50 60", "move 1 55 65",
                "up 1 55 65", "up 0 12 22", "down 1 5 5", "cancel 1 6 6", "down 0 1 1",
                "down 1 2 2", "cancel 0 1 1", "down 2 3 3"}) {
            step("touch " + touch);
        }
        assertEquals(list("nativeLauncherTouch(0, 10.0, 20.0)", "nativeLauncherTouch(1, 10.0, 20.0)",
                "nativeLauncherTouch(2, 12.0, 22.0)", "nativeLauncherTouch(0, 5.0, 5.0)",
                "nativeLauncherTouch(3, 6.0, 6.0)", "nativeLauncherTouch(0, 1.0, 1.0)",
                "nativeLauncherTouch(3, 1.0, 1.0)", "nativeLauncherTouch(0, 3.0, 3.0)"), calls());
    }

    @Test
    public void keysAndDirectionChangesMapThroughTheLauncherKeyMap() throws Exception {
        launch("");
        forget();
        // The repeated DPAD_UP down and the volume key send nothing; ENTER and BUTTON_A map to 5,
        // and ESCAPE and BUTTON_B map to 6.
        for (String key : new String[]{"keyboard DPAD_UP down", "keyboard DPAD_UP down 1",
                "keyboard DPAD_UP up", "keyboard ENTER down", "keyboard ESCAPE up",
                "pad BUTTON_B down", "pad BUTTON_A up", "keyboard VOLUME_UP down"}) {
            step("key " + key);
        }
        // Direction calls go out only on change: HAT_Y=-1 presses 1, adding HAT_X=1 presses 4,
        // X=-0.3 Y=0.5 releases both, and X=-0.9 with HAT_Y=0.4 presses 3.
        for (String joy : new String[]{"HAT_Y=-1", "HAT_Y=-1 HAT_X=1", "X=-0.3 Y=0.5",
                "X=-0.9 HAT_Y=0.4"}) {
            step("joy " + joy);
        }
        assertEquals(list("nativeLauncherKey(1, true)", "nativeLauncherKey(1, false)",
                "nativeLauncherKey(5, true)", "nativeLauncherKey(6, false)",
                "nativeLauncherKey(6, true)", "nativeLauncherKey(5, false)",
                "nativeLauncherKey(1, true)", "nativeLauncherKey(4, true)",
                "nativeLauncherKey(1, false)", "nativeLauncherKey(4, false)",
                "nativeLauncherKey(3, true)"), calls());
    }

    @Test
    public void anErrorReportIsCopiedOnlyUnderTheTwoPackageNames() throws Exception {
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        launch("");
        // Under the default package name the copy leaves the clipboard empty; under each of the
        // two names set through packageName the report text is copied.
        step("copy report");
        assertNull(clipboard.getPrimaryClip());
        for (String name : new String[]{"com.cynezo.halo3", "com.cynezo.gears_of_war_3"}) {
            packageName(name);
            step("copy report under " + name);
            ClipData clip = clipboard.getPrimaryClip();
            assertEquals("report under " + name, clip.getItemAt(0).getText().toString());
        }
    }

    @Test
    public void restartStartsANewTaskAndEndsTheProcess() throws Exception {
        // Restart ends the process, so it runs in a separate JVM that reads its commands on stdin.
        // Exit code 0, the printed intent and the absence of the "show" echo show that the process
        // stopped right after restart.
        ProcessBuilder start = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "@target/start.args").redirectErrorStream(true);
        start.environment().remove("GAME_STUB_LOG");
        Process process = start.start();
        process.getOutputStream().write("restart\nshow\n".getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, process.waitFor());
        assertTrue(out, out.contains("> restart\nstart: the process ends; the app asked the "
                + "system to start Intent { act=android.intent.action.MAIN "
                + "cat=[android.intent.category.LAUNCHER] flg=0x10008000 "
                + "cmp=com.cynezo/.MainActivity }"));
        assertFalse(out, out.contains("> show"));
    }

    @Test
    public void exitIsACleanExitAndEndsTheActivity() throws Exception {
        MainActivity activity = launch("");
        // A pending file and game data are put in place so the test can see that exit deletes
        // pendiente.txt and that the later play sends nothing to the destroyed activity.
        write(patches("pendiente.txt"), "lib\n".getBytes(StandardCharsets.UTF_8));
        gameData();
        forget();
        step("exit");
        step("play ");
        assertTrue(activity.isDestroyed());
        assertFalse(patches("pendiente.txt").exists());
        assertEquals(list(), calls());
    }

    @Test
    public void insetsAndTheControllerNameReachTheLauncher() throws Exception {
        launch("");
        // The first empty controller name comes from launch itself, since nothing was forgotten;
        // after play, the last "controller none" sends no launcher call, and the cutout's four
        // numbers arrive unchanged.
        for (String command : new String[]{"controller Pad One", "cutout 40 0 30 5",
                "controller none", "controller Pad Two", "play ", "controller none"}) {
            step(command);
        }
        assertEquals(list("nativeLauncherGamepad(\"\")", "nativeLauncherGamepad(\"Pad One\")",
                "nativeLauncherGamepad(\"\")", "nativeLauncherGamepad(\"Pad Two\")"),
                calls().stream().filter(call -> call.startsWith("nativeLauncherGamepad("))
                .collect(toList()));
        assertEquals("nativeLauncherInsets(40, 0, 30, 5)", last("nativeLauncherInsets("));
    }
}
