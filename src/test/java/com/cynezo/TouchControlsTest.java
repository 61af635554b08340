package com.cynezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
        assertEquals(list(), calls());
    }

    @Test
    public void noTouchControlsWithTouchOff() throws Exception {
        play("XPORT_TOUCH=0");
        assertNull(find(TouchControls.class));
        forget();
        step("touch down 0 230 279");
        assertEquals(list(), calls());
    }
}
