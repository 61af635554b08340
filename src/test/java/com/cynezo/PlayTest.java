/*
 * Tests the game screen after play: the arguments nativeStart receives, the surface buffer size,
 * the status text and frame badge, focus and background calls, touch control options and a
 * configuration change. child reads the activity's layout by index and badge takes index 2.
 * Private fields and methods are reached by reflection through host.controller. Several tests call
 * play or launch more than once, and each call starts a new activity through the same host.
 */
package com.cynezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Color;
import android.view.HapticFeedbackConstants;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynezo.host.ShadowHostSurfaceView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class PlayTest extends AppCase {

    /**
     * Index 1 is the status text and index 2 the frame badge, as the tests below read them.
     */
    private View child(int index) {
        ViewGroup root = (ViewGroup) ((ViewGroup) host.controller.get()
                .findViewById(android.R.id.content)).getChildAt(0);
        return root.getChildAt(index);
    }

    private TextView badge() {
        return (TextView) child(2);
    }

    @Test
    public void withoutGameDataTheScreenSaysHowToCopyIt() throws Exception {
        launch("");
        forget();
        // Without game data the screen shows copy instructions, and neither play nor the key nor
        // the focus change sends any game call.
        step("play XPORT_STATUS=1");
        step("key pad BUTTON_A down");
        step("focus off");
        assertTrue(find(TextView.class).getText().toString().startsWith(
                "Falta el disco del juego.\n\nCópialo con:\nadb shell cp -r "));
        assertEquals(list(), calls());
    }

    @Test
    public void theGameGetsItsFoldersDisplayCacheAndSettingsLastWinning() throws Exception {
        gameData();
        launch("XPORT_FPS=2");
        step("play XPORT_FPS=0");
        String external = app.getExternalFilesDir(null).getAbsolutePath();
        // The display size and texture cache come first, then play's XPORT_FPS=0, then launch's
        // XPORT_FPS=2 last, so the launch value wins.
        assertEquals("nativeStart(\"" + external + "/game\", \"" + external + "/save\", "
                + "\"XPORT_DISPLAY_SIZE=470x320 XPORT_TEXTURE_CACHE_DIR="
                + app.getFilesDir() + "/texture_cache XPORT_FPS=0 XPORT_FPS=2\")",
                last("nativeStart("));
        assertEquals(View.VISIBLE, badge().getVisibility());
        assertNotNull(badge().getBackground());
        forget();
        // XPORT_LAUNCHER=0 starts the game at launch itself, with the launch options at the end.
        launch("XPORT_LAUNCHER=0 XPORT_STATUS=1");
        assertTrue(last("nativeStart(").endsWith("XPORT_LAUNCHER=0 XPORT_STATUS=1\")"));
    }

    @Test
    public void theSurfaceScaleSetsTheBufferSize() throws Exception {
        gameData();
        // 0.5 halves the 470x320 display to 235x160, 0 gives 1057x720, and 1 or a negative scale
        // sets no fixed size; under the halo3 package the default gives 940x640.
        String[][] cases = {
            {"XPORT_SURFACE_SCALE=0.5", "235x160"},
            {"XPORT_SURFACE_SCALE=0", "1057x720"},
            {"XPORT_SURFACE_SCALE=1", "none"},
            {"XPORT_SURFACE_SCALE=-2", "none"},
        };
        for (String[] scale : cases) {
            launch("XPORT_LAUNCHER=0 " + scale[0]);
            SurfaceView surface = find(SurfaceView.class);
            assertEquals(scale[0], scale[1],
                    ((ShadowHostSurfaceView.Holder) surface.getHolder()).fixedSize());
        }
        packageName("com.cynezo.halo3");
        gameData();
        launch("XPORT_LAUNCHER=0");
        assertEquals("940x640",
                ((ShadowHostSurfaceView.Holder) find(SurfaceView.class).getHolder()).fixedSize());
    }

    @Test
    public void theStatusShowsOnlyWithStatusOneAndFollowsTheGame() throws Exception {
        play("XPORT_STATUS=1");
        TextView status = find(TextView.class);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertTrue(status.getText().toString().contains("surface none"));
        step("surface");
        step("wait 500");
        assertTrue(status.getText().toString().contains("surface held"));
        // XPORT_STATUS=2 hides the status text at index 1.
        play("XPORT_STATUS=2");
        assertEquals(View.GONE, ((TextView) child(1)).getVisibility());
    }

    @Test
    public void theFrameBadgeShowsTheRateInItsColour() throws Exception {
        play("XPORT_FPS=0");
        assertEquals(View.GONE, badge().getVisibility());
        play("");
        // The surface of an earlier game goes; this one has none yet.
        ShadowHostSurfaceView.Holder holder =
                (ShadowHostSurfaceView.Holder) find(SurfaceView.class).getHolder();
        // With the surface destroyed there are no frames, so the badge shows "-- FPS" in grey with
        // no background.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        step("wait 500");
        assertEquals("-- FPS", badge().getText().toString());
        assertEquals(Color.rgb(180, 180, 180), badge().getCurrentTextColor());
        assertNull(badge().getBackground());
        // Pairs of rate and colour: green from 60 down to 28.5, yellow at 25, orange at 20, red at
        // 17. showFrameCounter is private and is called by reflection with 9 as its second
        // argument.
        float[][] rates = {{60, Color.rgb(0, 230, 118)}, {28.5f, Color.rgb(0, 230, 118)},
            {25, Color.rgb(255, 214, 0)}, {20, Color.rgb(255, 145, 0)},
            {17, Color.rgb(255, 23, 68)}};
        for (float[] rate : rates) {
            ReflectionHelpers.callInstanceMethod(host.controller.get(), "showFrameCounter",
                    ClassParameter.from(float.class, rate[0]), ClassParameter.from(float.class, 9f));
            assertEquals(rate[0] + " FPS", (int) rate[1], badge().getCurrentTextColor());
        }
        play("XPORT_FPS=2");
        // Battery 312 appears as "BAT 31 °C" in the full badge.
        step("battery 312");
        step("surface");
        step("wait 2500");
        assertTrue(badge().getText().toString(), badge().getText().toString().matches(
                "60 FPS\n17 ms  max 17\nCPU \\d+ %\nRAM \\d+\\.\\d GB\nBAT 31 °C"));
    }

    @Test
    public void focusAndBackgroundReachTheGameAndTheCountersPauseWhileStopped()
            throws Exception {
        play("XPORT_FPS=2");
        forget();
        step("focus off");
        step("focus on");
        step("stop");
        // counterTick stays still while stopped; after start, 2000 ms adds 4 ticks, one per 500
        // ms.
        int ticks = ReflectionHelpers.getField(host.controller.get(), "counterTick");
        step("wait 2000");
        assertEquals(ticks, (int) ReflectionHelpers.getField(host.controller.get(), "counterTick"));
        step("start");
        step("wait 2000");
        assertEquals(ticks + 4, (int) ReflectionHelpers.getField(host.controller.get(), "counterTick"));
        assertEquals(list("nativeSetFocus(false)", "nativeSetFocus(true)",
                "nativeSetBackground(true)", "nativeSetBackground(false)"), calls());
    }

    @Test
    public void touchOptionsModeAlphaScaleAndHaptics() throws Exception {
        // Alpha 5 clamps to 1 and scale 0.1 to 0.5; mode 2 hides the controls while a controller
        // is connected, and a touch at 45, 425 gives VIRTUAL_KEY feedback.
        play("XPORT_TOUCH=2 XPORT_TOUCH_ALPHA=5 XPORT_TOUCH_SCALE=0.1");
        TouchControls controls = find(TouchControls.class);
        assertEquals(1f, controls.getAlpha(), 0f);
        assertEquals(0.5f, (float) ReflectionHelpers.getField(controls, "scale"), 0f);
        step("controller Pad");
        assertEquals(View.GONE, controls.getVisibility());
        step("controller none");
        assertEquals(View.VISIBLE, controls.getVisibility());
        step("touch down 0 45 425");
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY,
                shadowOf(controls).lastHapticFeedbackPerformed());
        // Alpha 0 clamps to 0.1 and scale 9 to 1.5; mode 1 keeps the controls shown with a
        // controller, and XPORT_TOUCH_HAPTIC=0 stops the feedback.
        play("XPORT_TOUCH=1 XPORT_TOUCH_ALPHA=0 XPORT_TOUCH_SCALE=9 XPORT_TOUCH_HAPTIC=0");
        controls = find(TouchControls.class);
        step("controller Pad");
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals(0.1f, controls.getAlpha(), 0f);
        assertEquals(1.5f, (float) ReflectionHelpers.getField(controls, "scale"), 0f);
        step("touch down 0 135 335");
        assertFalse(shadowOf(controls).lastHapticFeedbackPerformed()
                == HapticFeedbackConstants.VIRTUAL_KEY);
    }

    @Test
    public void aControllerOrARotationKeepsTheGameRunning() throws Exception {
        MainActivity activity = play("");
        forget();
        // A D-pad navigation change and a rotation arrive in one change; the same activity and no
        // game calls show that it is handled without recreating the activity.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.navigation = Configuration.NAVIGATION_DPAD;
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        host.controller.configurationChange(config);
        assertSame(activity, host.controller.get());
        assertEquals(list(), calls());
    }
}
