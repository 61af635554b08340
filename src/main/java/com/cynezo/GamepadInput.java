package com.cynezo;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * The physical controllers' state in the game's pad layout (XInput): button
 * bits, triggers 0..255 and sticks -32768..32767 with up positive.
 * MainActivity merges it with the touch pad in sendPad.
 */
final class GamepadInput {

    static final int DPAD_UP = 0x0001;
    static final int DPAD_DOWN = 0x0002;
    static final int DPAD_LEFT = 0x0004;
    static final int DPAD_RIGHT = 0x0008;
    static final int START = 0x0010;
    static final int BACK = 0x0020;
    static final int LEFT_THUMB = 0x0040;
    static final int RIGHT_THUMB = 0x0080;
    static final int LEFT_SHOULDER = 0x0100;
    static final int RIGHT_SHOULDER = 0x0200;
    static final int A = 0x1000;
    static final int B = 0x2000;
    static final int X = 0x4000;
    static final int Y = 0x8000;

    private static final int DPAD = DPAD_UP | DPAD_DOWN | DPAD_LEFT | DPAD_RIGHT;

    int buttons;
    int leftTrigger;
    int rightTrigger;
    int lx;
    int ly;
    int rx;
    int ry;

    /** The event comes from a gamepad or joystick, not a keyboard or touch screen. */
    static boolean fromPad(int source) {
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /** The pad bit of a controller key, or 0 for a key that is not a button. */
    private static int button(int keyCode) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
            return DPAD_UP;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            return DPAD_DOWN;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            return DPAD_LEFT;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            return DPAD_RIGHT;
        case KeyEvent.KEYCODE_BUTTON_START:
            return START;
        case KeyEvent.KEYCODE_BUTTON_SELECT:
            return BACK;
        case KeyEvent.KEYCODE_BUTTON_THUMBL:
            return LEFT_THUMB;
        case KeyEvent.KEYCODE_BUTTON_THUMBR:
            return RIGHT_THUMB;
        case KeyEvent.KEYCODE_BUTTON_L1:
            return LEFT_SHOULDER;
        case KeyEvent.KEYCODE_BUTTON_R1:
            return RIGHT_SHOULDER;
        case KeyEvent.KEYCODE_BUTTON_A:
            return A;
        case KeyEvent.KEYCODE_BUTTON_B:
            return B;
        case KeyEvent.KEYCODE_BUTTON_X:
            return X;
        case KeyEvent.KEYCODE_BUTTON_Y:
            return Y;
        default:
            return 0;
        }
    }

    boolean isPadKey(int keyCode) {
        return button(keyCode) != 0 || keyCode == KeyEvent.KEYCODE_BUTTON_L2
                || keyCode == KeyEvent.KEYCODE_BUTTON_R2;
    }

    /**
     * Presses a mapped key on ACTION_DOWN and releases it on ACTION_UP. Keys it
     * does not map answer false, so the activity's default handling gets them.
     */
    boolean onKey(KeyEvent event) {
        int code = event.getKeyCode();
        if (!isPadKey(code)) {
            return false;
        }
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (code == KeyEvent.KEYCODE_BUTTON_L2) {
            leftTrigger = down ? 255 : 0;
        } else if (code == KeyEvent.KEYCODE_BUTTON_R2) {
            rightTrigger = down ? 255 : 0;
        } else if (down) {
            buttons |= button(code);
        } else {
            buttons &= ~button(code);
        }
        return true;
    }

    /** Joystick moves: both sticks, both triggers and the hat as the d-pad. */
    boolean onMotion(MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
                || event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            return false;
        }
        // Android's Y axes point down; the game's point up.
        lx = stick(event.getAxisValue(MotionEvent.AXIS_X));
        ly = stick(-event.getAxisValue(MotionEvent.AXIS_Y));
        rx = stick(event.getAxisValue(MotionEvent.AXIS_Z));
        ry = stick(-event.getAxisValue(MotionEvent.AXIS_RZ));
        // Axes that the controller lacks read 0: its digital triggers and key d-pad stay as
        // onKey set them.
        InputDevice device = InputDevice.getDevice(event.getDeviceId());
        if (has(device, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_BRAKE)) {
            leftTrigger = trigger(Math.max(event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                    event.getAxisValue(MotionEvent.AXIS_BRAKE)));
        }
        if (has(device, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_GAS)) {
            rightTrigger = trigger(Math.max(event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                    event.getAxisValue(MotionEvent.AXIS_GAS)));
        }
        if (!has(device, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y)) {
            return true;
        }
        float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        int hat = 0;
        if (hatY < -0.5f) {
            hat |= DPAD_UP;
        } else if (hatY > 0.5f) {
            hat |= DPAD_DOWN;
        }
        if (hatX < -0.5f) {
            hat |= DPAD_LEFT;
        } else if (hatX > 0.5f) {
            hat |= DPAD_RIGHT;
        }
        buttons = (buttons & ~DPAD) | hat;
        return true;
    }

    /** The device has one of the two axes; an unknown device counts as having both. */
    private static boolean has(InputDevice device, int axis, int other) {
        return device == null || device.getMotionRange(axis) != null
                || device.getMotionRange(other) != null;
    }

    /** Nothing held. */
    void reset() {
        buttons = 0;
        leftTrigger = 0;
        rightTrigger = 0;
        lx = 0;
        ly = 0;
        rx = 0;
        ry = 0;
    }

    /** -1..1 to -32768..32767. */
    static int stick(float value) {
        return Math.max(-32768, Math.min(32767, Math.round(value * 32767f)));
    }

    /** 0..1 to 0..255. */
    static int trigger(float value) {
        return Math.max(0, Math.min(255, Math.round(value * 255f)));
    }
}
