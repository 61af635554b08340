/*
 * Drives MainActivity under Robolectric from standard input and prints what each command changes.
 * run launches the activity, then reads lines: step splits each into a verb and the rest, command
 * acts on it, and settle idles the main looper and joins the threads the command started. screen
 * then lists the visible views, the clipboard and the rows of lista.txt, and run prints items that
 * vanished with "-" and new ones with "+". The fingers map and touchDown carry one multi-finger
 * gesture across touch commands, and controller holds the activity that every command acts on.
 */
package com.cynezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DisplayCutout;
import android.view.IWindow;
import android.view.InputDevice;
import android.view.InsetsSourceControl;
import android.view.InsetsState;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.TextView;

import com.cynezo.host.DocumentProvider;
import com.cynezo.host.Host;
import com.cynezo.host.ShadowHostSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The start: MainActivity under Robolectric, set up as Android would start it, with the libgame
 * stand-in. Standard input plays the parts that are not this app's, one command a line: the
 * native launcher's buttons, the system and the user (see the README). After each command it
 * prints what changed on screen; the stand-in prints what reached the game.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The input device id of the controller that the start connects. */
    static final int CONTROLLER = 7;

    /**
     * The application Robolectric created; used for broadcasts, system services and the activity
     * the app asked to start.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by launch and read by every later command.
     */
    ActivityController<MainActivity> controller;
    /** The fingers on the screen, in the order they went down: id to {x, y}. */
    private final Map<Integer, float[]> fingers = new LinkedHashMap<>();
    /**
     * The time the gesture's first finger went down, passed as the down time of each event in that
     * gesture.
     */
    private long touchDown;
    /**
     * Written by the input loop and read from the shutdown hook's thread, hence volatile; it tells
     * the hook whether input reached its end.
     */
    private volatile boolean ended;

    @Test
    public void run() throws Exception {
        Host.prepare();
        // If the JVM shuts down before the input ends, the hook prints the activity the app last
        // asked the system to start and its flags.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (!ended) {
                Intent next = shadowOf(app).getNextStartedActivity();
                System.out.println("start: the process ends; the app asked the system to start "
                        + (next == null ? "nothing" : next + " flags 0x"
                        + Integer.toHexString(next.getFlags())));
            }
        }));
        // The system property intent.env is empty by default, and empty means no env extra.
        launch(System.getProperty("intent.env", ""));
        List<String> shown = new ArrayList<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in,
                StandardCharsets.UTF_8));
        // Starting empty makes the first pass run no command and print the whole starting screen
        // as "+" items.
        String line = "";
        do {
            line = line.trim();
            if (!line.isEmpty()) {
                System.out.println("> " + line);
                try {
                    step(line);
                } catch (Exception e) {
                    System.out.println("start: " + e);
                }
            }
            List<String> now = screen();
            for (String item : shown) {
                // After "show" the whole list is printed instead of the difference, so nothing is
                // marked as gone.
                if (!now.contains(item) && !line.equals("show")) {
                    System.out.println("  - " + item);
                }
            }
            for (String item : now) {
                if (line.equals("show")) {
                    System.out.println("  " + item);
                } else if (!shown.contains(item)) {
                    System.out.println("  + " + item);
                }
            }
            shown = now;
        } while ((line = in.readLine()) != null);
        ended = true;
    }

    /** Android starts MainActivity, with the intent extra env when it is not empty. */
    MainActivity launch(String env) throws InterruptedException {
        Intent intent = new Intent(app, MainActivity.class);
        if (!env.isEmpty()) {
            intent.putExtra("env", env);
        }
        // Threads alive now are left out, so settle waits only for the ones this launch starts.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        // setup takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle(before);
        return controller.get();
    }

    /** One command, then the main looper runs and the threads that it started end. */
    void step(String line) throws Exception {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        // A limit of 2 keeps every space after the verb in rest, so file paths and copied text may
        // contain spaces.
        String[] parts = line.split(" ", 2);
        command(parts[0], parts.length > 1 ? parts[1] : "");
        settle(before);
        // When the app finished itself, the controller drives the lifecycle calls Android would
        // make; the check on isDestroyed keeps this from running twice.
        if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
            // Android takes a finished activity through pause, stop and destroy.
            controller.pause().stop().destroy();
            settle(before);
            System.out.println("start: the activity is destroyed");
        }
    }

    private void command(String verb, String rest) throws Exception {
        MainActivity activity = controller.get();
        // A command with no argument gives words a single empty string.
        String[] words = rest.split(" ");
        switch (verb) {
        case "play":
            // These static MainActivity calls play the launcher's buttons.
            MainActivity.launcherPlay(rest);
            break;
        case "pick-patch":
            MainActivity.launcherPickPatch();
            // The launcher call asks for a picker activity, and pick answers it.
            pick(rest);
            break;
        case "pick-driver":
            MainActivity.launcherPickDriver();
            pick(rest);
            break;
        case "pick-iso":
            MainActivity.launcherPickIso();
            pick(rest);
            break;
        case "patch":
            MainActivity.launcherPatchAction(rest);
            break;
        case "copy":
            MainActivity.launcherCopyText(rest);
            break;
        case "restart":
            MainActivity.launcherRestart();
            break;
        case "exit":
            MainActivity.launcherExit();
            break;
        case "surface":
            // The first visible SurfaceView gets its surface at the view's current size.
            SurfaceView view = find(activity.getWindow().getDecorView(), SurfaceView.class);
            ((ShadowHostSurfaceView.Holder) view.getHolder()).show(view.getWidth(),
                    view.getHeight());
            break;
        case "focus":
            controller.windowFocusChanged(rest.equals("on"));
            break;
        case "stop":
            // stop and start pair up: restart and resume bring a stopped activity back.
            controller.pause().stop();
            break;
        case "start":
            controller.restart().resume();
            break;
        case "battery":
            // The sticky broadcast stays for later receivers; the extra is in tenths of a degree
            // Celsius, so "battery 450" is 45.0 degrees.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.parseInt(rest)));
            break;
        case "key": {
            // key pad|keyboard NAME down|up [REPEAT], NAME as in KeyEvent.KEYCODE_NAME
            int code = KeyEvent.class.getField("KEYCODE_" + words[1]).getInt(null);
            // Only the pad source carries SOURCE_GAMEPAD, which GamepadInput.fromPad needs; a
            // keyboard key lacks it.
            int source = words[0].equals("pad")
                    ? InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_KEYBOARD
                    : InputDevice.SOURCE_KEYBOARD;
            long now = SystemClock.uptimeMillis();
            // The arguments after the key code are repeat count, meta state 0, device id 1, scan
            // code 0, flags 0 and the source.
            activity.dispatchKeyEvent(new KeyEvent(now, now, words[2].equals("down")
                    ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, code,
                    words.length > 3 ? Integer.parseInt(words[3]) : 0, 0, 1, 0, 0, source));
            break;
        }
        case "joy": {
            // joy AXIS=VALUE ..., AXIS as in MotionEvent.AXIS_AXIS
            MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
            for (String pair : words) {
                String[] axis = pair.split("=");
                coords.setAxisValue(MotionEvent.class.getField("AXIS_" + axis[0]).getInt(null),
                        Float.parseFloat(axis[1]));
            }
            MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
            properties.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
            long now = SystemClock.uptimeMillis();
            activity.dispatchGenericMotionEvent(MotionEvent.obtain(now, now,
                    MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{properties},
                    new MotionEvent.PointerCoords[]{coords}, 0, 0, 1f, 1f, 1, 0,
                    InputDevice.SOURCE_JOYSTICK, 0));
            break;
        }
        case "touch":
            // touch down|move|up|cancel ID X Y
            touch(activity, words[0], Integer.parseInt(words[1]), Float.parseFloat(words[2]),
                    Float.parseFloat(words[3]));
            break;
        case "wait":
            // Moves the looper's clock forward and runs whatever falls due in that span, such as
            // delayed redraws.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(rest)));
            break;
        case "game": {
            // The user copies the game data (a folder holding default.xex) where the app looks.
            Path from = new File(rest).toPath();
            Path to = new File(activity.getExternalFilesDir(null), "game").toPath();
            try (Stream<Path> files = Files.walk(from)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Files.copy(file, to.resolve(from.relativize(file).toString()));
                }
            }
            break;
        }
        case "controller": {
            // controller NAME|none: the device table changes, and InputManager tells the
            // listeners registered with it (1 added, 2 removed), as on the system's callback.
            InputManager input = app.getSystemService(InputManager.class);
            // An existing controller is removed first, so a new name shows as a removal then an
            // addition.
            if (input.getInputDevice(CONTROLLER) != null) {
                shadowOf(input).removeInputDevice(CONTROLLER);
                devicesChanged(2);
            }
            if (!rest.equals("none")) {
                // The device has gamepad and joystick sources and a motion range for AXIS_X only.
                shadowOf(input).addInputDevice(new InputDevice.Builder().setId(CONTROLLER)
                        .setName(rest)
                        .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                        .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0,
                                0, 0)
                        .build());
                devicesChanged(1);
            }
            break;
        }
        case "cutout": {
            // cutout LEFT TOP RIGHT BOTTOM: the window manager hands the window new insets state.
            ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
            // A copy of the window's current insets state, changed only in its cutout.
            InsetsState state = new InsetsState(root.getInsetsController().getState(), true);
            state.setDisplayCutout(new DisplayCutout(Insets.of(Integer.parseInt(words[0]),
                    Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                    Integer.parseInt(words[3])), null, null, null, null));
            // The private window field gets the call, as when the window manager pushes new
            // insets.
            ReflectionHelpers.<IWindow>getField(root, "mWindow").insetsControlChanged(state,
                    new InsetsSourceControl.Array());
            break;
        }
        case "show":
            break;
        default:
            System.out.println("start: unknown command " + verb);
        }
    }

    /**
     * Calls InputManagerGlobal's private listener dispatch by reflection, with the controller's
     * device id.
     */
    private static void devicesChanged(int message) {
        ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(),
                "sendMessageToInputDeviceListenersLocked", ClassParameter.from(int.class, message),
                ClassParameter.from(int.class, CONTROLLER));
    }

    /** The picker answers with the file through the document provider, or is cancelled. */
    private void pick(String file) {
        // Idling first lets the picker request posted by the launcher call get started before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity activity = shadowOf(controller.get());
        ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
        if (file.isEmpty()) {
            // An empty file name cancels the picker.
            activity.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        } else {
            // The answer's data is the URI that DocumentProvider gives for this file.
            activity.receiveResult(request.intent, Activity.RESULT_OK,
                    new Intent().setData(DocumentProvider.uri(new File(file))));
        }
    }

    /** A touch event with every finger on the screen, as the system sends it. */
    private void touch(Activity activity, String phase, int id, float x, float y) {
        long now = SystemClock.uptimeMillis();
        int action;
        if (phase.equals("down")) {
            // The map keeps down order, so pointer indexes follow the order fingers went down.
            fingers.put(id, new float[]{x, y});
            action = fingers.size() == 1 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_POINTER_DOWN;
            if (fingers.size() == 1) {
                touchDown = now;
            }
        } else {
            // The lifting or moving finger's position is updated and it stays in this event; it is
            // removed only after dispatch.
            fingers.put(id, new float[]{x, y});
            action = phase.equals("move") ? MotionEvent.ACTION_MOVE
                    : phase.equals("cancel") ? MotionEvent.ACTION_CANCEL
                    : fingers.size() == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP;
        }
        int count = fingers.size();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        int index = 0;
        int actionIndex = 0;
        for (Map.Entry<Integer, float[]> finger : fingers.entrySet()) {
            properties[index] = new MotionEvent.PointerProperties();
            properties[index].id = finger.getKey();
            properties[index].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[index] = new MotionEvent.PointerCoords();
            coords[index].x = finger.getValue()[0];
            coords[index].y = finger.getValue()[1];
            coords[index].pressure = 1f;
            coords[index].size = 1f;
            // The acting finger's index among the pointers, needed for pointer down and up.
            if (finger.getKey() == id) {
                actionIndex = index;
            }
            index++;
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            // The index goes into the action's upper bits: index 1 with ACTION_POINTER_DOWN 5 and
            // shift 8 gives 0x105.
            action |= actionIndex << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }
        // Every event of a gesture shares touchDown as its down time; device id 0 and a touch
        // screen source.
        activity.dispatchTouchEvent(MotionEvent.obtain(touchDown, now, action, count, properties,
                coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        if (phase.equals("cancel")) {
            // A cancel ends the whole gesture, every finger in it.
            fingers.clear();
        } else if (!phase.equals("down") && !phase.equals("move")) {
            // After an up the finger leaves the map, so later events no longer list it.
            fingers.remove(id);
        }
    }

    /** Runs the main looper and waits for the threads that the command started. */
    private static void settle(Set<Thread> before) throws InterruptedException {
        // Idles, joins each new non-daemon thread for up to 10 s, then idles again for work those
        // threads posted.
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && !thread.isDaemon()) {
                thread.join(10000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What the screen shows, a line an item: the activity's visible views until it is destroyed,
     * clipboard and lista.txt.
     */
    private List<String> screen() throws Exception {
        List<String> items = new ArrayList<>();
        // A destroyed activity lists no views.
        if (controller != null && !controller.get().isDestroyed()) {
            views(controller.get().getWindow().getDecorView(), items);
        }
        ClipData clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip();
        // The clipboard line is always present, empty when there is no clip.
        items.add("clipboard: " + (clip == null ? "" : clip.getItemAt(0).getText()));
        // The rows of files/patches/lista.txt, when that file exists.
        File list = new File(app.getFilesDir(), "patches/lista.txt");
        if (list.isFile()) {
            for (String row : Files.readAllLines(list.toPath())) {
                items.add("lista.txt: " + row);
            }
        }
        return items;
    }

    private static void views(View view, List<String> items) {
        // An invisible view and everything under it are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // Newlines become " | " so each text stays one item and the diff compares whole texts.
            items.add("TextView: " + ((TextView) view).getText().toString().replace("\n", " | "));
        } else if (view instanceof SurfaceView) {
            items.add("SurfaceView: fixed size "
                    + ((ShadowHostSurfaceView.Holder) ((SurfaceView) view).getHolder()).fixedSize());
        } else if (view instanceof TouchControls) {
            items.add("TouchControls: shown");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), items);
            }
        }
    }

    /**
     * Depth first, the first visible match; an invisible group that is not the type is still
     * searched, so a visible child inside it can be found.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
