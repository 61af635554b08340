/*
 * Plays the app under different settings, feeds it touch steps, and checks the nativeSetPad calls
 * the game receives, the status text's visibility and the redraws of the touch controls. Each test
 * calls forget before the steps whose calls it compares, so calls holds only what those steps
 * caused.
 */
package com.cynezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class TouchControlsTest extends AppCase {

    @Test
    public void touchesOnAAndTheLeftStickReachTheGameMergedWithAController() throws Exception {
        play("");
        step("key pad BUTTON_B down");
        forget();
        step("touch down 0 230 279");
        step("touch down 1 90 380");
        step("touch move 1 190 380");
        step("touch up 0 230 279");
        step("touch up 1 190 380");
        // There is no call for the stick press at 90,380. The 100 px move right gives 32767, and
        // the B held on the pad stays in each mask: 0x3000 while A is down, then 0x2000.
        assertEquals(list("nativeSetPad(0x3000, 0, 0, 0, 0, 0, 0)",
                "nativeSetPad(0x3000, 0, 0, 32767, 0, 0, 0)",
                "nativeSetPad(0x2000, 0, 0, 32767, 0, 0, 0)",
                "nativeSetPad(0x2000, 0, 0, 0, 0, 0, 0)"), calls());
    }

    @Test
    public void aTapOnEmptySpaceTogglesTheStatusText() throws Exception {
        play("XPORT_STATUS=1");
        TextView status = find(TextView.class);
        forget();
        step("touch down 0 160 200");
        step("touch up 0 160 200");
        assertEquals(View.GONE, status.getVisibility());
        step("touch down 0 160 200");
        step("touch up 0 160 200");
        assertEquals(View.VISIBLE, status.getVisibility());
        // Taps on empty space send nothing to the game.
        assertEquals(list(), calls());
    }

    @Test
    public void noTouchControlsWithTouchOff() throws Exception {
        play("XPORT_TOUCH=0");
        assertNull(find(TouchControls.class));
        forget();
        step("touch down 0 230 279");
        // Without controls, a touch where A would lie sends nothing.
        assertEquals(list(), calls());
    }

    @Test
    public void underTheTwoPackagesStickMovesRedrawAtMostOnceInTheLimit() throws Exception {
        packageName("com.cynezo.gears_of_war_3");
        play("XPORT_TOUCH_REDRAW_MS=100");
        TouchControls controls = find(TouchControls.class);
        step("touch down 0 90 380");
        // The system draws the frame that the press asked for.
        controls.draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        // This is cleared so that only the later moves can mark the view invalidated.
        shadowOf(controls).clearWasInvalidated();
        forget();
        step("touch move 0 90 370");
        step("touch move 0 90 360");
        // Both moves reach the game at once, but no redraw is asked for within the 100 ms limit.
        assertEquals(2, calls().size());
        assertFalse(shadowOf(controls).wasInvalidated());
        step("wait 100");
        assertTrue(shadowOf(controls).wasInvalidated());
    }
}
