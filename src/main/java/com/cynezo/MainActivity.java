/*
 * Hosts a native game and its native launcher in one activity: creation loads the game library,
 * then either shows a launcher surface or starts the game at once when the intent's "env" extra
 * sets XPORT_LAUNCHER=0. While the launcher is up, touches, keys, joystick directions, cutout
 * insets and the results of the document pickers (driver archives, patch archives, disc images) go
 * to native launcher callbacks, and slow imports run on their own threads. Static entry points
 * find the live activity through instance and do their work on the UI thread. Starting the game
 * removes the launcher view, builds the game surface, overlays and touch controls, and from then
 * on merges controller and touch input into one pad state for nativeSetPad. Main-thread runnables
 * poll native status and frame counters and confirm pending patches once frames are seen.
 */
package com.cynezo;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.GameManager;
import android.app.GameState;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Launcher key codes passed to nativeLauncherKey; KEY_UP to KEY_RIGHT also serve as bit
     * positions in padDirection, so bits 1 to 4 are used and bit 0 stays clear.
     */
    private static final int KEY_UP = 1;
    private static final int KEY_DOWN = 2;
    private static final int KEY_LEFT = 3;
    private static final int KEY_RIGHT = 4;
    private static final int KEY_ACCEPT = 5;
    private static final int KEY_BACK = 6;
    /**
     * Request codes for startActivityForResult; onActivityResult uses them to choose between the
     * driver import, the disc image opener and the patch import.
     */
    private static final int PICK_DRIVER = 1;
    private static final int PICK_ISO = 2;
    private static final int PICK_PATCH = 3;

    /**
     * The activity the static entry points act on; set in onCreate and cleared in onDestroy only
     * while it still points at the same activity.
     */
    private static MainActivity instance;
    /**
     * Static, so it holds for the whole process: a recreated activity does not load a library a
     * second time.
     */
    private static boolean libraryLoaded;

    /**
     * Main-looper handler for the launcher notice, status and frame counter refresh, the patch
     * check and input device callbacks, so all of their runnables run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView text;
    private TextView fps;
    private SurfaceView launcherView;
    private FrameLayout root;
    private TouchControls controls;
    private InputManager inputManager;
    private InputManager.InputDeviceListener inputListener;
    /**
     * Raw "env" extra of the launching intent; read by optionFloat for XPORT_LAUNCHER and appended
     * last to the game settings, so its keys come after launcher and patch options.
     */
    private String intentOptions;
    /**
     * Frame rate to declare on the game surface; zero or a negative value turns the declaration
     * off.
     */
    private float surfaceFps;
    /**
     * 0 hides the frame badge, 1 shows only the rate, 2 and above add the background plus the
     * timing and system lines.
     */
    private int fpsMode;
    /**
     * Latest rate read by frameCounter; patchCheck uses it while that counter runs, since it is
     * not updated when fpsMode is 0.
     */
    private float lastFrameRate;
    /**
     * Counts frame counter updates in extended mode, so system counters are read on every fourth
     * one.
     */
    private int counterTick;
    /**
     * Previous CPU sample: utime plus stime in clock ticks, and the elapsed-realtime milliseconds
     * it was taken at; a time of 0 means no sample yet, so the first read prints no CPU line.
     */
    private long counterCpuJiffies;
    private long counterCpuTime;
    /**
     * Set only after nativeStart; pad input, focus and background reports and the counter handling
     * in onStart and onStop all wait for it, so nothing reaches the game before it runs.
     */
    private boolean started;
    /**
     * Bit mask of the launcher directions a joystick currently holds, compared with each new
     * motion so only changes are sent.
     */
    private int padDirection;
    /** Active launcher pointer, so a second finger cannot steal the click. */
    private int launcherPointer = -1;
    /**
     * Number of five-second checks that saw more than one frame per second; it is never reset, so
     * the four need not be in a row.
     */
    private int patchGoodChecks;
    /**
     * System counter lines cached between the reads done on every fourth tick; empty until the
     * first read.
     */
    private String counterSystem = "";

    // 0 = off, 1 = always shown, 2 = shown only without a controller.
    private int touchMode = 1;

    // State of the physical controllers, merged with the touch pad in sendPad.
    private final GamepadInput gamepad = new GamepadInput();

    /**
     * Last values reported by the touch controls; sendPad merges them with the controller state,
     * so they persist between touch events.
     */
    private int touchButtons;

    private int touchLeftTrigger;

    private int touchRightTrigger;

    private int touchLX;

    private int touchLY;

    private int touchRX;

    private int touchRY;

    /**
     * Loads the game library once: the one returned by Patches.startup when it
     * loads, otherwise the bundled libgame.
     */
    private void loadGameLibrary() {
        // The flag is raised before loading, so even a failed load is not tried again in this
        // process.
        if (libraryLoaded) {
            return;
        }
        libraryLoaded = true;
        try {
            // Exported before either library loads, so native code can find the app's native
            // library folder in the environment; a failure is only logged.
            Os.setenv("XPORT_NATIVE_LIB_DIR",
                    getApplicationInfo().nativeLibraryDir, true);
        } catch (ErrnoException e) {
            Log.w("xport", "XPORT_NATIVE_LIB_DIR not set: " + e);
        }
        // Patches.startup gives the path of a library to load or null; when it is null or
        // System.load throws, the failure goes to Patches and the bundled "game" library is loaded
        // instead.
        String built = Patches.startup(this, versionName());
        boolean loaded = false;
        if (built != null) {
            try {
                System.load(built);
                loaded = true;
            } catch (Throwable t) {
                Patches.loadFailed(t);
            }
        }
        if (!loaded) {
            System.loadLibrary("game");
        }
        // Runs in both cases, after whichever library was loaded.
        Patches.writeList();
    }

    /** The app's version name, or an empty string when unknown. */
    private String versionName() {
        try {
            // Passed to Patches.startup; a missing package gives an empty string rather than an
            // exception.
            return getPackageManager().getPackageInfo(getPackageName(), 0)
                    .versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("xport", "no version name: " + e);
            return "";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the library loads and the launcher starts, so static entry points reached
        // from native code already find this activity.
        instance = this;
        loadGameLibrary();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Minimal post-processing is requested only on API 30 and above, where the call exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setPreferMinimalPostProcessing(true);
        }

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Lets the window extend into the display cutout on the short edges; the launcher is then
        // told the cutout insets so it can keep its content clear of them.
        params.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(params);

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(16, 18, 22));
        setContentView(root);

        // Called here and again on every focus gain in onWindowFocusChanged, because the system
        // can bring the bars back.
        hideSystemBars();
        inputManager = getSystemService(InputManager.class);
        // Every device added, changed or removed updates the launcher's controller name and the
        // touch controls' visibility.
        inputListener = new InputManager.InputDeviceListener() {
            @Override
            public void onInputDeviceAdded(int id) {
                gamepadsChanged();
            }

            @Override
            public void onInputDeviceRemoved(int id) {
                // Release whatever the removed controller was holding.
                gamepad.reset();
                // Sends the cleared state, so no button or stick stays held in the game; before
                // the game starts sendPad does nothing.
                sendPad();
                gamepadsChanged();
            }

            @Override
            public void onInputDeviceChanged(int id) {
                gamepadsChanged();
            }
        };
        if (inputManager != null) {
            // Passing the main handler makes these callbacks run on the UI thread, alongside the
            // other state they touch.
            inputManager.registerInputDeviceListener(inputListener, handler);
        }

        intentOptions = getIntent().getStringExtra("env");
        // XPORT_LAUNCHER defaults to 1; only an explicit 0, or an unparseable value that
        // optionFloat turns into 0, skips the launcher and starts the game with no launcher
        // settings.
        if (optionFloat(intentOptions, "XPORT_LAUNCHER", 1) == 0) {
            startGame("");
            return;
        }
        showLauncher();
    }

    private void showLauncher() {
        // The launcher draws into its own surface; creation and every change hand the current
        // Surface to native code, and destruction hands null so it stops drawing.
        launcherView = new SurfaceView(this);
        launcherView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder h) {
                nativeLauncherSurface(h.getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
                nativeLauncherSurface(h.getSurface());
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder h) {
                nativeLauncherSurface(null);
            }
        });
        launcherView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Touch phases sent natively: 0 down, 1 move, 2 up, 3 cancel. The first finger's
                // pointer id is kept so the events of other fingers are ignored.
                int action = e.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    launcherPointer = e.getPointerId(0);
                    nativeLauncherTouch(0, e.getX(0), e.getY(0));
                    return true;
                }
                // Gives -1 when no finger is tracked or the tracked one is not in this event, such
                // as after it lifted; the event is then consumed and ignored.
                int index = e.findPointerIndex(launcherPointer);
                if (index < 0) {
                    return true;
                }
                if (action == MotionEvent.ACTION_MOVE) {
                    nativeLauncherTouch(1, e.getX(index), e.getY(index));
                } else if (action == MotionEvent.ACTION_UP
                        || (action == MotionEvent.ACTION_POINTER_UP
                        && e.getActionIndex() == index)) {
                    // A pointer-up counts only for the tracked finger; a second finger lifting
                    // leaves the drag going.
                    nativeLauncherTouch(2, e.getX(index), e.getY(index));
                    launcherPointer = -1;
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    nativeLauncherTouch(3, e.getX(index), e.getY(index));
                    launcherPointer = -1;
                }
                return true;
            }
        });
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // Cutout insets in pixels; without a cutout all four are 0. The insets are
                // returned unchanged for the rest of the view tree.
                DisplayCutout cutout = insets.getDisplayCutout();
                if (cutout != null) {
                    nativeLauncherInsets(cutout.getSafeInsetLeft(),
                            cutout.getSafeInsetTop(),
                            cutout.getSafeInsetRight(),
                            cutout.getSafeInsetBottom());
                } else {
                    nativeLauncherInsets(0, 0, 0, 0);
                }
                return insets;
            }
        });
        root.addView(launcherView);
        // Asks for insets now, so the listener runs once even before anything changes.
        root.requestApplyInsets();

        File external = getExternalFilesDir(null);
        String compat = Patches.shownVersion();
        // If ActivityManager is missing the fields stay at 0, and the launcher gets 0 for both
        // memory values.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ActivityManager manager = getSystemService(ActivityManager.class);
        if (manager != null) {
            manager.getMemoryInfo(memory);
        }
        // Gives the launcher the asset manager, the external and internal files folders, the
        // native library folder, the version Patches shows, the device name, the language code,
        // display density, and available and total memory in bytes.
        nativeLauncherStart(getAssets(), external.getAbsolutePath(),
                getFilesDir().getAbsolutePath(),
                getApplicationInfo().nativeLibraryDir, compat,
                Build.MANUFACTURER + " " + Build.MODEL,
                Locale.getDefault().getLanguage(),
                getResources().getDisplayMetrics().density,
                memory.availMem, memory.totalMem);
        // Unpacking runs on its own thread; the launcher hears of it only when the driver folder
        // changed, under the name "bundled".
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (installBundledDrivers()) {
                    nativeLauncherDriverImported("bundled", true);
                }
            }
        }, "BundledDrivers").start();
        // Current controller name, or empty, so the launcher knows it from the start.
        nativeLauncherGamepad(connectedGamepad());

        // Cancelled by startGame and onDestroy, so Patches hears of it only if the launcher stays
        // up for five seconds.
        handler.postDelayed(launcherShown, 5000);
    }

    /** Tells Patches the launcher has been up for five seconds. */
    private final Runnable launcherShown = new Runnable() {
        @Override
        public void run() {
            Patches.launcherShown();
        }
    };

    /**
     * Static entry point that hands the launcher's option string to the game. With no live
     * activity it does nothing; otherwise, on the UI thread, the launcher view goes first, which
     * also switches key and motion routing to the game, and then the game starts.
     */
    static void launcherPlay(String options) {
        final MainActivity a = instance;
        if (a == null) {
            return;
        }
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                a.closeLauncher();
                a.startGame(options);
            }
        });
    }

    /** Restarts the app in a fresh process. */
    static void launcherRestart() {
        // Patches.cleanExit runs before the restart task is started, and the process then exits,
        // so the new task comes up in a new process that loads the libraries afresh.
        final MainActivity a = instance;
        if (a == null) {
            return;
        }
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Patches.cleanExit();
                a.startActivity(Intent.makeRestartActivityTask(
                        new ComponentName(a, MainActivity.class)));
                Runtime.getRuntime().exit(0);
            }
        });
    }

    /**
     * Finishes the activity; the process is ended too only when Patches reports a restart is
     * needed, otherwise it is left to the system.
     */
    static void launcherExit() {
        final MainActivity a = instance;
        if (a == null) {
            return;
        }
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Patches.cleanExit();
                a.finish();
                if (Patches.restartNeeded()) {
                    Runtime.getRuntime().exit(0);
                }
            }
        });
    }

    /** Opens the picker for a patch archive. */
    static void launcherPickPatch() {
        // Only zip and generic binary types are offered; without a picker the launcher gets
        // "error\tpicker" with ok false.
        final MainActivity a = instance;
        if (a == null) {
            return;
        }
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                        "application/zip", "application/x-zip-compressed",
                        "application/octet-stream"});
                try {
                    a.startActivityForResult(intent, PICK_PATCH);
                } catch (ActivityNotFoundException e) {
                    nativeLauncherPatches("error\tpicker", false);
                }
            }
        });
    }

    /** Runs a patch action off the UI thread and reports the result to the launcher. */
    static void launcherPatchAction(final String action) {
        // Patches.action may be slow, so it runs on its own thread; ok is true unless the result
        // starts with "error".
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = Patches.action(action);
                nativeLauncherPatches(result, !result.startsWith("error"));
            }
        }, "PatchAction").start();
    }

    /** Native request to copy an error report to the clipboard. */
    static void launcherCopyText(final String text) {
        // Ignored unless the package is one of the two names listed; the clipboard is written on
        // the UI thread.
        MainActivity a = instance;
        if (a == null || (!a.getPackageName().equals("com.cynezo.gears_of_war_3")
                && !a.getPackageName().equals("com.cynezo.halo3"))) {
            return;
        }
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager)
                        a.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(
                            "Informe de error", text));
                }
            }
        });
    }

    /**
     * Opens the picker for a driver archive or library. ACTION_OPEN_DOCUMENT
     * needs no storage permission: the bytes arrive through the content
     * provider.
     */
    static void launcherPickDriver() {
        final MainActivity a = instance;
        if (a == null) {
            return;
        }
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The same three MIME types as the patch picker: zip archives, plus generic
                // binaries so a raw library can be picked too. The Uri arrives in onActivityResult
                // under PICK_DRIVER.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                        "application/zip", "application/x-zip-compressed",
                        "application/octet-stream"});
                try {
                    a.startActivityForResult(intent, PICK_DRIVER);
                } catch (ActivityNotFoundException e) {
                    // No picker available: report the failure to the launcher.
                    nativeLauncherDriverImported("picker", false);
                }
            }
        });
    }

    /** Opens the picker for a disc image. */
    static void launcherPickIso() {
        // No MIME filter, so any file can be chosen; the Uri goes to openIso, and without a picker
        // the launcher gets fd -1 with the reason "picker".
        final MainActivity a = instance;
        if (a == null) {
            return;
        }
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                try {
                    a.startActivityForResult(intent, PICK_ISO);
                } catch (ActivityNotFoundException e) {
                    nativeLauncherIsoPicked(-1, "picker");
                }
            }
        });
    }

    private void closeLauncher() {
        // Setting launcherView to null is what sends keys, motion and controller changes to the
        // game instead of the launcher. The insets listener goes too, so insets stop reaching the
        // native launcher.
        if (launcherView != null) {
            root.removeView(launcherView);
            launcherView = null;
        }
        root.setOnApplyWindowInsetsListener(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with a Uri starts work. Each kind runs on its own thread, so slow
        // provider reads stay off the UI thread.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            final Uri uri = data.getData();
            if (requestCode == PICK_PATCH) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String result = Patches.importPatch(MainActivity.this, uri);
                        nativeLauncherPatches(result, !result.startsWith("error"));
                    }
                }, "PatchImport").start();
                return;
            }
            if (requestCode == PICK_ISO) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        openIso(uri);
                    }
                }, "IsoOpen").start();
                return;
            }
            // Unknown request codes are ignored.
            if (requestCode != PICK_DRIVER) {
                return;
            }
            // Importing is slow and runs off the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    importDriver(uri);
                }
            }, "DriverImport").start();
            return;
        }
        // Only the patch picker reports a cancel; a cancelled driver or disc image pick sends the
        // launcher nothing.
        if (requestCode == PICK_PATCH) {
            // Picker cancelled: tell the launcher.
            nativeLauncherPatches("cancel", false);
        }
    }

    /**
     * Unpacks the driver archives carried in assets/drivers into
     * filesDir/drivers, keeping only those that fit the GPU: panvk- archives
     * on Mali, the others on Adreno.
     *
     * <p>Each archive is unpacked into a staging folder beside the target and
     * then renamed into place. Its .bundled marker holds the archive size, so
     * an unchanged archive is skipped. Bundled drivers the APK no longer
     * carries are removed.</p>
     *
     * @return true if the driver folder changed
     */
    private synchronized boolean installBundledDrivers() {
        // The GPU is judged by its device node: /dev/kgsl-3d0 wins when present, /dev/mali0 counts
        // only without it, and with neither node no archive is wanted, so every bundled folder is
        // removed.
        boolean adreno = new File("/dev/kgsl-3d0").exists();
        boolean mali = !adreno && new File("/dev/mali0").exists();
        File drivers = new File(getFilesDir(), "drivers");
        String[] list;
        try {
            list = getAssets().list("drivers");
        } catch (IOException absent) {
            return false;
        }
        if (list == null) {
            list = new String[0];
        }
        // Example: assets "panvk-a.zip" and "b.zip" give wanted = {"b"} on a device with
        // /dev/kgsl-3d0 and {"panvk-a"} on one with only /dev/mali0. Names not ending in .zip are
        // skipped, and the four characters of ".zip" are cut off to give the folder name.
        Set<String> wanted = new HashSet<>();
        for (String asset : list) {
            if (!asset.endsWith(".zip")) {
                continue;
            }
            String name = asset.substring(0, asset.length() - 4);
            boolean mesa = name.startsWith("panvk-");
            if (mesa ? !mali : !adreno) {
                continue;
            }
            wanted.add(name);
        }

        boolean changed = false;
        // Whatever was unpacked from a bundled archive that is no longer
        // carried for this GPU goes.
        File[] existing = drivers.listFiles();
        // Only folders holding a .bundled marker are touched, so drivers from importDriver, which
        // get no marker, are kept.
        if (existing != null) {
            for (File dir : existing) {
                if (new File(dir, ".bundled").isFile()
                        && !wanted.contains(dir.getName())) {
                    deleteTree(dir);
                    Log.i("xport", "bundled driver removed: " + dir);
                    changed = true;
                }
            }
        }
        for (String asset : list) {
            if (!asset.endsWith(".zip")) {
                continue;
            }
            String name = asset.substring(0, asset.length() - 4);
            if (!wanted.contains(name)) {
                // Not for this GPU.
                continue;
            }
            File dir = new File(drivers, name);
            File marker = new File(dir, ".bundled");
            // Hidden staging folder beside the target.
            File staging = new File(drivers, ".bundled-" + name);
            try {
                // The archive length as a decimal string is the stamp; a marker with the same text
                // skips the archive, so a bundled driver is unpacked again only when its size
                // changes.
                String stamp;
                try (AssetFileDescriptor info = getAssets().openFd("drivers/" + asset)) {
                    stamp = String.valueOf(info.getLength());
                }
                if (marker.isFile() && stamp.equals(new String(
                        Files.readAllBytes(marker.toPath()), "UTF-8"))) {
                    continue;
                }
                // Leftovers of an earlier failed run are cleared before staging is made again.
                deleteTree(staging);
                if (!staging.mkdirs()) {
                    throw new IOException("folder");
                }
                // Every entry's canonical path must start with this prefix; the trailing separator
                // keeps a sibling such as ".bundled-name2" from passing as inside ".bundled-name".
                String limit = staging.getCanonicalPath() + File.separator;
                byte[] buffer = new byte[65536];
                try (InputStream in = getAssets().open("drivers/" + asset);
                        ZipInputStream zip = new ZipInputStream(in)) {
                    ZipEntry entry;
                    while ((entry = zip.getNextEntry()) != null) {
                        File target = new File(staging, entry.getName());
                        // A tampered archive must not write outside the staging folder.
                        if (!target.getCanonicalPath().startsWith(limit)) {
                            // One bad entry aborts the whole archive; the catch below removes
                            // staging.
                            throw new IOException("path");
                        }
                        if (entry.isDirectory()) {
                            target.mkdirs();
                            continue;
                        }
                        // Parent folders are created here because an archive need not list its
                        // folders before their files.
                        target.getParentFile().mkdirs();
                        try (OutputStream out = new FileOutputStream(target)) {
                            int read;
                            // Reads only the current entry's data and stops at its end.
                            while ((read = zip.read(buffer)) > 0) {
                                out.write(buffer, 0, read);
                            }
                        }
                    }
                }
                // An archive may nest the driver in a single top folder.
                File root = staging;
                if (!new File(root, "meta.json").isFile()) {
                    File[] children = staging.listFiles();
                    if (children != null && children.length == 1
                            && children[0].isDirectory()) {
                        root = children[0];
                    }
                }
                if (!new File(root, "meta.json").isFile()) {
                    throw new IOException("meta");
                }
                // The marker is written inside root before the move, so it travels with the driver
                // and the removal pass above recognises the folder later.
                try (OutputStream out = new FileOutputStream(
                        new File(root, ".bundled"))) {
                    out.write(stamp.getBytes("UTF-8"));
                }
                // Replace the whole folder, so no file of an earlier version
                // survives beside what is unpacked now.
                deleteTree(dir);
                if (!root.renameTo(dir)) {
                    throw new IOException("move");
                }
                // After the rename, staging is either gone (root was staging) or an empty parent
                // (root was its child); deleteTree handles both.
                deleteTree(staging);
                changed = true;
                Log.i("xport", "bundled driver unpacked: " + dir);
            } catch (Exception e) {
                // A failure is logged and the loop goes on with the next archive; changed counts
                // only completed unpacks and removals.
                deleteTree(staging);
                Log.w("xport", "bundled driver " + asset + " not unpacked: " + e);
            }
        }
        return changed;
    }

    /**
     * Copies the content behind an ACTION_OPEN_DOCUMENT Uri into the driver
     * import area, checks its meta.json and library and only then moves it
     * into the drivers folder by rename. Any failure leaves no partial driver
     * behind and is reported to the launcher.
     */
    private void importDriver(Uri uri) {
        File drivers = new File(getFilesDir(), "drivers");
        File staging = new File(drivers, ".import");
        try {
            // Example: "My Driver v2.zip" loses ".zip", matched without regard to case, giving "My
            // Driver v2", then each character other than letters, digits, dot, underscore and
            // hyphen becomes "_", giving "My_Driver_v2". Other extensions stay in the name.
            String source = displayName(uri);
            String lower = source.toLowerCase(Locale.ROOT);
            String name = lower.endsWith(".zip") || lower.endsWith(".so")
                    ? source.substring(0, source.lastIndexOf('.')) : source;
            name = name.replaceAll("[^A-Za-z0-9._-]", "_");
            // Keeps the folder name non-empty and not hidden.
            if (name.isEmpty() || name.startsWith(".")) {
                // For example "" becomes "driver" and ".x" becomes "driver.x".
                name = "driver" + name;
            }

            // The one ".import" folder is cleared first, so leftovers of an earlier import cannot
            // mix into this one.
            deleteTree(staging);
            if (!staging.mkdirs()) {
                throw new IOException("folder");
            }
            String limit = staging.getCanonicalPath() + File.separator;

            // copied totals the bytes written over all entries and is held to 512 MiB, that is
            // 536,870,912 bytes; going past it stops the import with "size".
            long copied = 0;
            byte[] buffer = new byte[1 << 16];
            // The buffered stream supports mark, so the first four bytes can be peeked and given
            // back by reset, leaving both the raw copy and the ZipInputStream to start at byte 0.
            try (InputStream in = getContentResolver().openInputStream(uri);
                    BufferedInputStream buffered = new BufferedInputStream(in, 1 << 16);
                    ZipInputStream zip = new ZipInputStream(buffered)) {
                buffered.mark(4);
                byte[] magic = new byte[4];
                int got = 0, r;
                // read may return fewer bytes than asked, so it loops until four arrive or the
                // stream ends; a shorter stream is never taken as a library.
                while (got < 4 && (r = buffered.read(magic, got, 4 - got)) >= 0) {
                    got += r;
                }
                buffered.reset();
                // 0x7f followed by "ELF" is the ELF header, so the content is copied as is under
                // the derived name.
                if (got == 4 && magic[0] == 0x7f && magic[1] == 'E'
                        && magic[2] == 'L' && magic[3] == 'F') {
                    // A raw library: store it with a generated meta.json.
                    String library = name + ".so";
                    try (OutputStream out = new FileOutputStream(
                            new File(staging, library))) {
                        int read;
                        // The copy reads the buffered stream directly; the ZipInputStream is
                        // opened but not read on this path.
                        while ((read = buffered.read(buffer)) > 0) {
                            copied += read;
                            if (copied > 512L * 1024 * 1024) {
                                throw new IOException("size");
                            }
                            out.write(buffer, 0, read);
                        }
                    }
                    // The generated meta.json names the copied file in libraryName, so a raw
                    // library meets the same checks below as an unpacked archive.
                    JSONObject meta = new JSONObject();
                    meta.put("schemaVersion", 1);
                    meta.put("name", name);
                    meta.put("description", "Imported as a library: " + source);
                    meta.put("libraryName", library);
                    try (OutputStream out = new FileOutputStream(
                            new File(staging, "meta.json"))) {
                        // toString(2) writes the JSON indented by two spaces.
                        out.write(meta.toString(2).getBytes("UTF-8"));
                    }
                } else {
                    ZipEntry entry;
                    // Same extraction as for bundled drivers, with the size limit added.
                    while ((entry = zip.getNextEntry()) != null) {
                        File target = new File(staging, entry.getName());
                        // A tampered archive must not write outside the import.
                        if (!target.getCanonicalPath().startsWith(limit)) {
                            throw new IOException("path");
                        }
                        if (entry.isDirectory()) {
                            target.mkdirs();
                            continue;
                        }
                        target.getParentFile().mkdirs();
                        try (OutputStream out = new FileOutputStream(target)) {
                            int read;
                            while ((read = zip.read(buffer)) > 0) {
                                copied += read;
                                if (copied > 512L * 1024 * 1024) {
                                    throw new IOException("size");
                                }
                                out.write(buffer, 0, read);
                            }
                        }
                    }
                }
            }

            // An archive may nest the driver in a single top folder or carry
            // the files loose. Accept both before moving anything.
            File root = staging;
            if (!new File(root, "meta.json").isFile()) {
                File[] children = staging.listFiles();
                if (children != null && children.length == 1
                        && children[0].isDirectory()) {
                    root = children[0];
                }
            }
            // Only now, with the folder complete, is anything read from it to decide whether it is
            // a driver.
            File meta = new File(root, "meta.json");
            if (!meta.isFile()) {
                throw new IOException("meta");
            }
            // meta.json must be valid JSON; a parse error ends in the catch like any other
            // failure.
            JSONObject info = new JSONObject(
                    new String(Files.readAllBytes(meta.toPath()), "UTF-8"));
            // libraryName must be non-empty and name a file relative to root.
            String library = info.optString("libraryName", "");
            if (library.isEmpty() || !new File(root, library).isFile()) {
                throw new IOException("library");
            }

            // An existing driver with the same folder name is replaced as a whole.
            File target = new File(drivers, name);
            deleteTree(target);
            if (!root.renameTo(target)) {
                throw new IOException("move");
            }
            deleteTree(staging);
            // The launcher hears the meta.json name when there is one, otherwise the folder name.
            String driver = info.optString("name", name);
            Log.i("xport", "driver imported: " + driver + " in " + target);
            nativeLauncherDriverImported(driver, true);
        } catch (Exception e) {
            deleteTree(staging);
            Log.w("xport", "driver import failed: " + e);
            // The message is the short reason given to the IOExceptions above, such as "size",
            // "path", "meta", "library", "move" or "folder"; a null message becomes the text
            // "null".
            nativeLauncherDriverImported(String.valueOf(e.getMessage()), false);
        }
    }

    /**
     * Hands the native side a descriptor on the chosen disc image. The
     * descriptor is detached, so the native side owns it from then on.
     */
    private void openIso(Uri uri) {
        // Runs on the IsoOpen thread. detachFd hands over the raw descriptor so that closing it is
        // left to the native side; any failure gives the launcher fd -1 and "open".
        try {
            ParcelFileDescriptor pfd =
                    getContentResolver().openFileDescriptor(uri, "r");
            if (pfd == null) {
                throw new IOException("no descriptor");
            }
            nativeLauncherIsoPicked(pfd.detachFd(), displayName(uri));
        } catch (Exception e) {
            Log.w("xport", "the disc image could not be opened: " + e);
            nativeLauncherIsoPicked(-1, "open");
        }
    }

    /** The name the provider gives to what the user picked, for the dialog. */
    private String displayName(Uri uri) {
        // Asks the provider for its display name; a missing cursor, an empty result or a null
        // value falls through to the Uri.
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            Log.w("xport", "no display name for " + uri + ": " + e);
        }
        String segment = uri.getLastPathSegment();
        // Example: a last segment "primary:Download/game.iso" gives "game.iso"; without a '/' the
        // whole segment is kept, and with no segment the name is "driver".
        return segment == null ? "driver" : segment.substring(segment.lastIndexOf('/') + 1);
    }

    /**
     * The name of the first physical joystick with an X axis, or an empty
     * string. Devices whose name starts with "uinput" are skipped.
     */
    private static String connectedGamepad() {
        // Devices are checked in the order getDeviceIds gives; the first that is not virtual,
        // reports the whole joystick source and has an X axis wins.
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null && !device.isVirtual()
                    && (device.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                    && device.getMotionRange(MotionEvent.AXIS_X) != null
                    && !device.getName().startsWith("uinput")) {
                return device.getName();
            }
        }
        return "";
    }

    /** Deletes a file or folder tree; a missing tree is no error. */
    private static void deleteTree(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion; the
        // result of delete is not checked.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /**
     * A controller was added, removed or changed: the launcher and the touch
     * controls are updated.
     */
    private void gamepadsChanged() {
        // The launcher is told only while it shows; the touch controls are updated in both states.
        String name = connectedGamepad();
        if (launcherView != null) {
            nativeLauncherGamepad(name);
        }
        updateTouchControls(name);
    }

    /** Touch shows in mode 1 always, in mode 2 only while no controller is connected. */
    private void updateTouchControls(String gamepad) {
        // controls exists only after startGame created it with a touch mode other than 0.
        if (controls == null) {
            return;
        }
        boolean show = touchMode == 1
                || (touchMode == 2 && gamepad.isEmpty());
        controls.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void sendPad() {
        // No pad state is sent before nativeStart has run.
        if (!started) {
            return;
        }

        // Each stick takes the stronger deflection of controller and touch.
        int sx;
        int sy;
        int srx;
        int sry;
        // Squared lengths compare deflections without a square root, computed in long so large
        // axis values do not overflow int. Example: controller (3000, 4000) gives 25,000,000
        // against touch (0, 0) giving 0, so the controller stick is sent; on a tie the touch stick
        // wins.
        long padSquared = gamepad.lx * (long) gamepad.lx + gamepad.ly * (long) gamepad.ly;
        long touchSquared = touchLX * (long) touchLX + touchLY * (long) touchLY;
        if (padSquared > touchSquared) {
            sx = gamepad.lx;
            sy = gamepad.ly;
        } else {
            sx = touchLX;
            sy = touchLY;
        }
        padSquared = gamepad.rx * (long) gamepad.rx + gamepad.ry * (long) gamepad.ry;
        touchSquared = touchRX * (long) touchRX + touchRY * (long) touchRY;
        if (padSquared > touchSquared) {
            srx = gamepad.rx;
            sry = gamepad.ry;
        } else {
            srx = touchRX;
            sry = touchRY;
        }
        
        // A button held on either source counts as held, and each trigger takes the larger of its
        // two values.
        int buttons = gamepad.buttons | touchButtons;
        int leftTrigger = Math.max(touchLeftTrigger, gamepad.leftTrigger);
        int rightTrigger = Math.max(touchRightTrigger, gamepad.rightTrigger);
        
        nativeSetPad(buttons, leftTrigger, rightTrigger, sx, sy, srx, sry);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // In game, when GamepadInput.fromPad accepts the event's source, the controller state
        // decides first.
        if (launcherView == null && started
                && GamepadInput.fromPad(event.getSource())) {
            // A repeat of a pad key is consumed without reaching GamepadInput; repeats of other
            // keys fall through to the normal handling.
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() > 0) {
                // Repeats of pad keys are swallowed.
                if (gamepad.isPadKey(event.getKeyCode())) {
                    return true;
                }
            } else if (gamepad.onKey(event)) {
                // A key the controller state accepted is sent at once and consumed.
                sendPad();
                return true;
            }
        }
        // While the launcher is visible its keys go to the native launcher,
        // consumed on both press and release.
        if (launcherView != null) {
            // 0 means the key is not the launcher's, so it goes to the default handling.
            int key = launcherKey(event.getKeyCode());
            if (key != 0) {
                boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
                // Key repeats are not forwarded to the launcher.
                if (!down || event.getRepeatCount() == 0) {
                    nativeLauncherKey(key, down);
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // In game, a motion event GamepadInput accepts is merged and sent right away.
        if (launcherView == null && started && gamepad.onMotion(event)) {
            sendPad();
            return true;
        }
        if (launcherView != null
                && (event.getSource() & InputDevice.SOURCE_JOYSTICK) != 0) {
            // Only moves carry axis values to read here.
            if (event.getActionMasked() != MotionEvent.ACTION_MOVE) {
                return super.onGenericMotionEvent(event);
            }
            // The hat is read first; the left stick when the hat is centred.
            float ax = event.getAxisValue(MotionEvent.AXIS_HAT_X);
            float ay = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
            // Below 0.5 on both hat axes the hat counts as centred and the left stick is read
            // instead; a direction needs more than 0.6 either way.
            if (Math.abs(ax) < 0.5f && Math.abs(ay) < 0.5f) {
                ax = event.getAxisValue(MotionEvent.AXIS_X);
                ay = event.getAxisValue(MotionEvent.AXIS_Y);
            }
            // Example: a stick at x 0.8, y -0.1 gives only the RIGHT bit; if padDirection held the
            // UP bit, UP is sent as released and RIGHT as pressed.
            int pressed = 0;
            if (ay < -0.6f) {
                pressed |= 1 << KEY_UP;
            } else if (ay > 0.6f) {
                pressed |= 1 << KEY_DOWN;
            }
            if (ax < -0.6f) {
                pressed |= 1 << KEY_LEFT;
            } else if (ax > 0.6f) {
                pressed |= 1 << KEY_RIGHT;
            }
            // Only direction changes are sent to the launcher.
            for (int key = KEY_UP; key <= KEY_RIGHT; key++) {
                int bit = 1 << key;
                if ((pressed & bit) != (padDirection & bit)) {
                    nativeLauncherKey(key, (pressed & bit) != 0);
                }
            }
            // Stored so the next event is compared with this one; the event is consumed even when
            // nothing changed.
            padDirection = pressed;
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * The native launcher's key map, shared by the keyboard and a controller:
     * arrows move, Enter, d-pad centre and A accept, Back, Escape and B go
     * back. Any other key gives 0.
     */
    private static int launcherKey(int keyCode) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
            return KEY_UP;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            return KEY_DOWN;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            return KEY_LEFT;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            return KEY_RIGHT;
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_BUTTON_A:
        case KeyEvent.KEYCODE_ENTER:
            return KEY_ACCEPT;
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_ESCAPE:
        case KeyEvent.KEYCODE_BUTTON_B:
            return KEY_BACK;
        default:
            return 0;
        }
    }

    private void startGame(String launcherSettings) {
        // The launcher's five-second notice no longer applies once the game starts.
        handler.removeCallbacks(launcherShown);
        // Options from installed patches are passed along with the launcher's.
        String patched = Patches.gameStarting();
        String settings;
        if (patched.isEmpty()) {
            settings = launcherSettings;
        } else if (launcherSettings.isEmpty()) {
            settings = patched;
        } else {
            // Patch options last: the last value of a key wins.
            settings = launcherSettings + " " + patched;
        }
        // Example: launcher "A=1", patches "B=2" and intent "C=3" give "A=1 B=2 C=3"; as
        // optionFloat keeps the last match, intent options override patch options, which override
        // the launcher's.
        if (intentOptions != null && !intentOptions.isEmpty()) {
            settings = settings.isEmpty() ? intentOptions
                    : settings + " " + intentOptions;
        }

        SurfaceView surface = new SurfaceView(this);
        // Creation and each change first declare the frame rate, then hand the surface to the
        // game; destruction passes null so the game stops using it.
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder h) {
                declareFrameRate(h.getSurface());
                nativeSetSurface(h.getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
                declareFrameRate(h.getSurface());
                nativeSetSurface(h.getSurface());
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder h) {
                nativeSetSurface(null);
            }
        });

        // Status text overlay, refreshed every 500 ms and visible only when XPORT_STATUS=1 allows
        // it.
        text = new TextView(this);
        text.setTypeface(Typeface.MONOSPACE);
        text.setTextSize(11);
        text.setTextColor(Color.rgb(220, 220, 220));
        text.setShadowLayer(3, 1, 1, Color.BLACK);
        text.setPadding(32, 24, 32, 24);

        // The frame rate badge sits at the top right; its translucent
        // background is kept in the tag until a mode asks for it.
        fps = new TextView(this);
        fps.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        fps.setTextSize(15);
        fps.setShadowLayer(4, 1, 1, Color.BLACK);
        fps.setGravity(Gravity.END);
        fps.setPadding(26, 12, 26, 12);
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(Color.argb(215, 14, 18, 26));
        pill.setCornerRadius(16);
        pill.setStroke(2, Color.argb(85, 255, 255, 255));
        fps.setTag(pill);
        fps.setVisibility(View.GONE);

        // Added in this order, so the text draws over the game surface and the badge over both;
        // the touch controls, added later, sit on top.
        root.addView(surface);
        root.addView(text);
        FrameLayout.LayoutParams badge = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        badge.setMargins(0, 28, 48, 0);
        root.addView(fps, badge);

        File external = getExternalFilesDir(null);
        File gameRoot = new File(external, "game");
        // default.xex under the external "game" folder marks the game data; without it the message
        // is shown, Patches is told of a clean exit and nothing native starts, so started stays
        // false.
        if (!new File(gameRoot, "default.xex").exists()) {
            // No game data: show how to copy it.
            String to = external.getAbsolutePath();
            text.setText("Falta el disco del juego.\n\n"
                    + "Cópialo con:\n"
                    + "adb shell cp -r /data/local/tmp/xport/game "
                    + to + "/\n");
            Patches.cleanExit();
            return;
        }

        // Frame rate declared for the game surface, 120 unless set.
        surfaceFps = optionFloat(settings, "XPORT_SURFACE_FPS", 120f);

        // Long and short side of the real display size, whatever the rotation; 2400 by 1080 gives
        // "XPORT_DISPLAY_SIZE=2400x1080".
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(point);
        String options = "XPORT_DISPLAY_SIZE="
                + Math.max(point.x, point.y) + "x" + Math.min(point.x, point.y);
        int deviceWidth = Math.max(point.x, point.y);
        int deviceHeight = Math.min(point.x, point.y);
        // XPORT_SURFACE_SCALE between 0 and 1 fixes the surface buffer at that
        // fraction of the display; values >= 1 keep the window's size.
        float surfaceScale = optionFloat(settings, "XPORT_SURFACE_SCALE", 0f);
        // Example: a scale of 0.5 on 2400x1080 sets the buffer to 1200x540. Negative values and
        // values of 1 or more match neither branch and keep the window's size.
        if (surfaceScale > 0f && surfaceScale < 1f) {
            surface.getHolder().setFixedSize(
                    Math.round(deviceWidth * surfaceScale),
                    Math.round(deviceHeight * surfaceScale));
        } else if (surfaceScale == 0f) {
            // Default: the display's aspect fitted inside 1280x720; Halo 3
            // uses a 640-line buffer instead.
            long width720 = deviceWidth * 720L;
            // Comparing cross products keeps the maths in integers: 2400x1080 gives 1,728,000 for
            // width720 against 1,382,400 for height1280, so the width limits and the buffer is
            // 1280x576; 2048x1536 gives 1,474,560 against 1,966,080 and a 960x720 buffer.
            long height1280 = deviceHeight * 1280L;
            // For this package the height is 640 and the width follows the aspect: 2400x1080 gives
            // 1422x640.
            if (getPackageName().equals("com.cynezo.halo3")) {
                surface.getHolder().setFixedSize(
                        (int) (deviceWidth * 640L / deviceHeight), 640);
            } else if (height1280 > width720) {
                surface.getHolder().setFixedSize(
                        (int) (width720 / deviceHeight), 720);
            } else {
                surface.getHolder().setFixedSize(
                        1280, (int) (height1280 / deviceWidth));
            }
        }
        String cacheDir = new File(getFilesDir(), "texture_cache").getAbsolutePath();
        options += " XPORT_TEXTURE_CACHE_DIR=" + cacheDir;
        // A substring test, so XPORT_STATUS=1 counts anywhere in the settings; when absent, the
        // text starts hidden and taps do nothing.
        final boolean statusAllowed = settings.contains("XPORT_STATUS=1");
        // The status text shows only with XPORT_STATUS=1; a tap toggles it.
        if (!statusAllowed) {
            text.setVisibility(View.GONE);
        }
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!statusAllowed) {
                    return;
                }
                text.setVisibility(text.getVisibility() == View.VISIBLE
                        ? View.GONE : View.VISIBLE);
                Log.i("xport", "status text "
                        + (text.getVisibility() == View.VISIBLE
                        ? "shown" : "hidden") + " by a tap");
            }
        });
        // Rounded, so 1.6 gives 2; any value other than 0 creates the controls.
        touchMode = Math.round(optionFloat(settings, "XPORT_TOUCH", 1f));
        if (touchMode != 0) {
            controls = new TouchControls(this);
            // Alpha is held to 0.1 through 1 and scale to 0.5 through 1.5; haptics stay on unless
            // their option is 0.
            controls.setAlpha(Math.max(0.1f, Math.min(1f,
                    optionFloat(settings, "XPORT_TOUCH_ALPHA", 1f))));
            controls.setScale(Math.max(0.5f, Math.min(1.5f,
                    optionFloat(settings, "XPORT_TOUCH_SCALE", 1f))));
            controls.setHaptics(optionFloat(settings, "XPORT_TOUCH_HAPTIC", 1f)
                    != 0);
            // Only for these two package names is a stick redraw limit set, 33 unless
            // XPORT_TOUCH_REDRAW_MS gives another value.
            if (getPackageName().equals("com.cynezo.gears_of_war_3")
                    || getPackageName().equals("com.cynezo.halo3")) {
                controls.setStickRedrawLimit(Math.round(
                        optionFloat(settings, "XPORT_TOUCH_REDRAW_MS", 33f)));
            }
            controls.setListener(new TouchControls.Listener() {
                @Override
                public void onPad(int button, int leftTrigger, int rightTrigger,
                        int leftX, int leftY, int rightX, int rightY) {
                    // Each callback replaces the whole touch state, then the merged pad is sent.
                    touchButtons = button;
                    touchLeftTrigger = leftTrigger;
                    touchRightTrigger = rightTrigger;
                    touchLX = leftX;
                    touchLY = leftY;
                    touchRX = rightX;
                    touchRY = rightY;
                    sendPad();
                }
            });
            root.addView(controls);
            // Visibility follows the mode and whether a controller is connected now.
            updateTouchControls(connectedGamepad());
        }

        // The activity's own display size and cache folder keys come first and the settings after
        // them.
        nativeStart(gameRoot.getAbsolutePath(),
                new File(external, "save").getAbsolutePath(),
                settings.isEmpty() ? options : options + " " + settings);
        // Set after nativeStart, so pad, focus and background calls reach the game only once it
        // runs.
        started = true;
        // Report the current focus to the system from the start.
        reportGameState(hasWindowFocus());

        // Defaults to 1, the plain rate; the badge background comes from the tag set above.
        fpsMode = Math.round(optionFloat(settings, "XPORT_FPS", 1f));
        if (fpsMode != 0) {
            fps.setVisibility(View.VISIBLE);
            if (fpsMode >= 2) {
                // Mode 2 and above add the background.
                fps.setBackground((Drawable) fps.getTag());
            }
        }
        startCounters();
        // With pending patches, patchCheck begins five seconds later.
        if (Patches.pending()) {
            handler.postDelayed(patchCheck, 5000);
        }
    }

    /** Restarts the status and frame counter refresh without posting them twice. */
    private void startCounters() {
        // Each runnable posts itself again, so removing before posting keeps a single chain of
        // each; frameCounter runs only while the badge is on.
        handler.removeCallbacks(refresh);
        handler.removeCallbacks(frameCounter);
        handler.post(refresh);
        if (fpsMode != 0) {
            handler.post(frameCounter);
        }
    }

    /** Stops the counters and tells the game it went to the background. */
    @Override
    protected void onStop() {
        // Polling stops while hidden and the game is told it is in the background; before the game
        // starts nothing is sent.
        if (started) {
            handler.removeCallbacks(refresh);
            handler.removeCallbacks(frameCounter);
            nativeSetBackground(true);
        }
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (started) {
            nativeSetBackground(false);
            startCounters();
        }
    }

    /**
     * Scans space-separated KEY=value tokens; the last match wins and an unparseable value gives
     * 0. Example: "XPORT_FPS=2 XPORT_FPS=x" yields 0, and "XPORT_TOUCH" does not match
     * "XPORT_TOUCH_ALPHA=0.5" because "=" must follow the key at once. Null options or no match
     * give dflt.
     */
    private static float optionFloat(String options, String key, float dflt) {
        if (options == null) {
            return dflt;
        }
        float value = dflt;
        for (String token : options.split(" ")) {
            if (!token.startsWith(key + "=")) {
                continue;
            }
            try {
                value = Float.parseFloat(token.substring(key.length() + 1));
            } catch (NumberFormatException e) {
                value = 0;
            }
        }
        return value;
    }

    /**
     * Declares the surface frame rate to the system on API 30 and above when
     * XPORT_SURFACE_FPS is positive.
     */
    private void declareFrameRate(Surface surface) {
        // Called from both surface callbacks, so the rate is declared again on each surface
        // change.
        if (surfaceFps <= 0 || surface == null || !surface.isValid()
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        surface.setFrameRate(surfaceFps, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
        Log.i("xport", "surface frame rate declared: " + surfaceFps);
    }

    private void hideSystemBars() {
        // Immersive sticky mode lets a swipe show the bars for a moment, after which they hide by
        // themselves.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Hides the system bars again on focus and, once the game runs, reports
     * the focus to the game and to the system.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemBars();
        }
        if (!started) {
            return;
        }
        // Both the native game and the system hear each focus change; before the game runs only
        // the bars are handled.
        nativeSetFocus(hasFocus);
        reportGameState(hasFocus);
        Log.i("xport", "window focus " + (hasFocus ? "regained" : "lost"));
    }

    /**
     * Reports the game state to GameManager on API 33 and above: uninterruptible
     * gameplay with focus, interruptible without.
     */
    private void reportGameState(boolean hasFocus) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        GameManager game = getSystemService(GameManager.class);
        if (game != null) {
            // The first argument marks the game as not loading.
            game.setGameState(new GameState(false, hasFocus
                    ? GameState.MODE_GAMEPLAY_UNINTERRUPTIBLE
                    : GameState.MODE_GAMEPLAY_INTERRUPTIBLE));
        }
    }

    private void showFrameCounter(float rate, float max) {
        int color;
        // Bands: 28.5 and up green, 23.5 yellow, 17.5 orange, below that red; 30 is green, 25
        // yellow, 20 orange and 15 red. At 0.1 or below the rate reads "-- FPS".
        if (rate <= 0.1f) {
            // No frames: gray, not red.
            color = Color.rgb(180, 180, 180);
        } else if (rate >= 28.5f) {
            color = Color.rgb(0, 230, 118);
        } else if (rate >= 23.5f) {
            color = Color.rgb(255, 214, 0);
        } else if (rate >= 17.5f) {
            color = Color.rgb(255, 145, 0);
        } else {
            color = Color.rgb(255, 23, 68);
        }
        String number = rate <= 0.1f ? "-- FPS"
                : String.format(Locale.ROOT, "%.0f FPS", rate);
        // Mode 1 shows only the coloured rate.
        if (fpsMode == 1) {
            fps.setText(number);
            fps.setTextColor(color);
            return;
        }
        // CPU, RAM and temperature are read every fourth tick only.
        if (counterTick++ % 4 == 0) {
            counterSystem = readSystemCounters();
        }
        // Frame time is 1000 divided by the rate, so 30 FPS gives "33 ms", followed by the
        // counter's second value after "max".
        String interval = rate <= 0.1f ? "-- ms"
                : String.format(Locale.ROOT, "%.0f ms  max %.0f", 1000f / rate, max);
        SpannableString line = new SpannableString(number + "\n" + interval
                + counterSystem);
        // Only the rate part is coloured and enlarged; the rest takes the light text colour set
        // below.
        line.setSpan(new ForegroundColorSpan(color), 0, number.length(), 0);
        // The rate is drawn larger than the other counters.
        line.setSpan(new RelativeSizeSpan(1.35f), 0, number.length(), 0);
        fps.setText(line);
        fps.setTextColor(Color.rgb(225, 230, 238));
    }

    /**
     * CPU and RAM use of this process and the battery temperature, for the
     * extended frame counter.
     */
    private String readSystemCounters() {
        StringBuilder extra = new StringBuilder();
        try {
            String stat = readProcLine("/proc/self/stat");
            // comm can contain spaces and parentheses; the fields resume after
            // the last ')', and utime/stime are the 12 and 13 of that part.
            String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
            // utime plus stime, in clock ticks.
            long jiffies = Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
            long now = SystemClock.elapsedRealtime();
            // The first call only stores a sample.
            if (counterCpuTime != 0 && now > counterCpuTime) {
                // Share of all cores together.
                double ticks = Os.sysconf(OsConstants._SC_CLK_TCK);
                // Example: 400 ticks more at 100 ticks per second over 2000 ms on 8 cores gives
                // 400*100 / (100*2*8) = 25, shown as "CPU 25 %".
                double pct = (jiffies - counterCpuJiffies) * 100L
                        / (ticks * ((now - counterCpuTime) / 1000.0)
                        * Runtime.getRuntime().availableProcessors());
                extra.append(String.format(Locale.ROOT, "\nCPU %.0f %%", pct));
            }
            counterCpuJiffies = jiffies;
            counterCpuTime = now;
            // The second field of statm is the resident page count: 262,144 pages of 4096 bytes
            // divided by 2^30 give "RAM 1.0 GB".
            long pages = Long.parseLong(readProcLine("/proc/self/statm").split(" ")[1]);
            extra.append(String.format(Locale.ROOT, "\nRAM %.1f GB",
                    (double) pages * Os.sysconf(OsConstants._SC_PAGESIZE) / 1073741824.0));
        } catch (IOException | RuntimeException e) {
            Log.w("xport", "counter: " + e);
        }
        // The sticky battery broadcast carries the temperature in tenths of a degree.
        Intent battery = registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Example: 312 gives "BAT 31 °C"; a missing broadcast or extra gives -1 and no line.
        int tenths = battery == null ? -1
                : battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        if (tenths >= 0) {
            extra.append(String.format(Locale.ROOT, "\nBAT %.0f °C", tenths / 10.0));
        }
        return extra.toString();
    }

    private static String readProcLine(String path) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            // Only the first line is read; an empty file gives null, which fails in the caller's
            // parsing and is caught there.
            return reader.readLine();
        }
    }

    @Override
    protected void onDestroy() {
        // All four self-posting runnables are removed so none runs after the activity is gone.
        handler.removeCallbacks(frameCounter);
        handler.removeCallbacks(refresh);
        handler.removeCallbacks(patchCheck);
        handler.removeCallbacks(launcherShown);
        // The system service outlives this activity: the listener must go.
        if (inputManager != null) {
            inputManager.unregisterInputDeviceListener(inputListener);
        }
        // A newer activity may already have replaced instance, so it is cleared only while it
        // still points here.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Confirms pending patches once the game has shown frames over four checks. */
    private final Runnable patchCheck = new Runnable() {
        @Override
        public void run() {
            // When fpsMode is 0, frameCounter never runs and lastFrameRate is not updated, so the
            // counter is read directly.
            float rate = lastFrameRate;
            if (fpsMode == 0) {
                float[] counter = nativeFrameCounter();
                rate = counter != null && counter.length == 2 ? counter[0] : 0f;
            }
            if (rate > 1f) {
                // Four checks above one frame per second, at least 20 seconds after the start,
                // confirm the patches and end the chain; otherwise it checks again five seconds
                // later.
                if (++patchGoodChecks >= 4) {
                    Patches.confirm();
                    return;
                }
            }
            handler.postDelayed(this, 5000);
        }
    };

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            // Status text is fetched every 500 ms, whether or not the text is visible.
            text.setText(nativeStatus());
            handler.postDelayed(this, 500);
        }
    };

    private final Runnable frameCounter = new Runnable() {
        @Override
        public void run() {
            float[] counter = nativeFrameCounter();
            // Expects the rate and a second value; any other shape skips this update but the
            // polling goes on.
            if (counter != null && counter.length == 2) {
                lastFrameRate = counter[0];
                showFrameCounter(counter[0], counter[1]);
            }
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Starts the game with its data folder, the save folder under the external files folder, and
     * the combined option string.
     */
    private static native void nativeStart(String gameRoot, String saveRoot, String launcherOptions);

    private static native void nativeSetFocus(boolean hasFocus);

    private static native void nativeSetBackground(boolean background);

    private static native void nativeSetSurface(Surface surface);

    private static native void nativeSetPad(int buttons, int leftTrigger, int rightTrigger,
            int leftX, int leftY, int rightX, int rightY);

    private static native String nativeStatus();

    /**
     * Two values are expected: the rate and the value shown after "max".
     */
    private static native float[] nativeFrameCounter();

    private static native void nativeLauncherStart(AssetManager assets,
            String externalDir, String internalDir, String libDir, String compat,
            String device, String language, float density, long memAvail, long memTotal);

    private static native void nativeLauncherSurface(Surface surface);

    /**
     * phase is 0 down, 1 move, 2 up or 3 cancel, with view coordinates in pixels.
     */
    private static native void nativeLauncherTouch(int phase, float x, float y);

    private static native void nativeLauncherInsets(int left, int top,
            int right, int bottom);

    /**
     * key is one of KEY_UP through KEY_BACK; down false is a release.
     */
    private static native void nativeLauncherKey(int key, boolean down);

    private static native void nativeLauncherGamepad(String name);

    private static native void nativeLauncherDriverImported(String name, boolean ok);

    /**
     * fd is a detached descriptor the receiver owns, or -1 with a reason in name.
     */
    private static native void nativeLauncherIsoPicked(int fd, String name);

    /**
     * summary is the text from Patches; ok is false for errors and for a cancelled pick.
     */
    private static native void nativeLauncherPatches(String summary, boolean ok);
}
