/*
 * Sends controller key and joystick commands to a game started with play and compares the
 * nativeSetPad calls in the log, each a hexadecimal field followed by six numbers. forget() before
 * each batch keeps earlier calls out of calls(), while the input state they set stays in the
 * activity.
 */
package com.cynezo;

import static org.junit.Assert.assertEquals;

import android.view.InputDevice;
import android.view.MotionEvent;

import org.junit.Test;

public class GamepadInputTest extends AppCase {

    @Test
    public void aControllerReachesTheGameMergedWithTheTouchPad() throws Exception {
        play("");
        forget();
        step("key pad BUTTON_A down");
        step("key pad BUTTON_A up");
        step("joy HAT_X=1");
        assertEquals(list("nativeSetPad(0x1000, 0, 0, 0, 0, 0, 0)",
                "nativeSetPad(0x0000, 0, 0, 0, 0, 0, 0)",
                "nativeSetPad(0x0008, 0, 0, 0, 0, 0, 0)"), calls());
        // The touch stick half up and LT held; the controller's stick right and its triggers.
        step("touch down 0 90 380");
        step("touch move 0 90 344");
        step("touch down 1 54 29");
        forget();
        step("joy X=0.4 LTRIGGER=0.2 RTRIGGER=0.6");
        step("joy X=1 Y=0.2 LTRIGGER=0.2 RTRIGGER=0.6");
        assertEquals(list("nativeSetPad(0x0000, 255, 153, 0, 16384, 0, 0)",
                "nativeSetPad(0x0000, 255, 153, 32767, -6553, 0, 0)"), calls());
    }

    @Test
    public void aRepeatedPadKeyIsSwallowedAndAKeyboardKeyIsNoPadKey() throws Exception {
        play("");
        forget();
        // The trailing 1 marks a repeated key, which is swallowed; the same button from a keyboard
        // and a volume key from the pad send nothing either.
        step("key pad BUTTON_X down 1");
        step("key keyboard BUTTON_X down");
        step("key pad VOLUME_UP down");
        assertEquals(list(), calls());
    }

    @Test
    public void aRemovedControllerReleasesEverything() throws Exception {
        play("");
        step("controller Pad");
        step("key pad BUTTON_R2 down");
        step("joy Z=-1 RZ=1");
        forget();
        // Removal sends one call with every value zero, dropping the R2 and the stick values set
        // before forget.
        step("controller none");
        assertEquals(list("nativeSetPad(0x0000, 0, 0, 0, 0, 0, 0)"), calls());
    }

    @Test
    public void keysThatTheControllerHasNoAxisForStayHeldWhileItsStickMoves() throws Exception {
        play("");
        step("controller Pad");
        step("key pad BUTTON_L2 down");
        step("key pad DPAD_UP down");
        forget();
        // Pad's stick: it has an X axis but no hat and no trigger axes.
        MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1f, 0f, 1f, 1f, 0,
                1f, 1f, Start.CONTROLLER, 0);
        move.setSource(InputDevice.SOURCE_JOYSTICK);
        host.controller.get().dispatchGenericMotionEvent(move);
        assertEquals(list("nativeSetPad(0x0001, 255, 0, 32767, 0, 0, 0)"), calls());
    }
}
