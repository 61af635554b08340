/*
 * Turns fingers on controls drawn over the game into one pad state and hands it to a Listener.
 * place lays every control out from the view size, density and scale. onTouchEvent binds each new
 * finger to the first free control under it, moves stick knobs as fingers drag, and frees controls
 * as fingers lift. report then rebuilds all seven values from which controls hold a finger and
 * where the knobs sit, and calls the listener only when they differ from the last report. onDraw
 * paints from the same pointer and knob fields, and redrawStick spaces out the redraws that stick
 * drags cause.
 */
package com.cynezo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An on-screen controller drawn over the game. Touches become the same pad
 * state as GamepadInput's: XInput button bits, triggers 0..255 and sticks
 * -32768..32767 with up positive.
 */
final class TouchControls extends View {

    /** Hears the whole pad state once for each change. */
    interface Listener {
        /**
         * report passes the values in this order from its state array; a touch trigger only ever
         * reads 0 or 255, since it has no depth.
         */
        void onPad(int button, int leftTrigger, int rightTrigger,
                int leftX, int leftY, int rightX, int rightY);
    }

    /**
     * A BUTTON adds its bit while held, a TRIGGER reads 255 while held, and a STICK reports its
     * knob offset; the last two carry bit 0.
     */
    private static final int BUTTON = 0;
    private static final int TRIGGER = 1;
    private static final int STICK = 2;

    /**
     * ARGB colours: IDLE fills a free control, PRESSED fills a held button or a held stick's knob,
     * and OUTLINE strokes every shape.
     */
    private static final int IDLE = Color.argb(150, 30, 34, 42);
    private static final int PRESSED = Color.argb(220, 0, 150, 136);
    private static final int OUTLINE = Color.argb(200, 255, 255, 255);

    /** One control: a circle of radius halfWidth, or a rectangle. */
    private static final class Control {
        /**
         * The label, drawn centred on the knob position, which for anything but a stick is the
         * centre.
         */
        final String word;
        final int kind;
        final int bit;
        /**
         * Chooses both the circle hit test and circle drawing; a round control uses halfWidth as
         * its radius and ignores halfHeight.
         */
        final boolean round;
        /**
         * Centre in view pixels, set by place.
         */
        float cx;
        float cy;
        float halfWidth;
        float halfHeight;
        /** The finger that went down on it, or -1. */
        int pointer = -1;
        /** A stick's knob, offset from the centre. */
        float knobX;
        float knobY;

        Control(String word, int kind, int bit, boolean round) {
            this.word = word;
            this.kind = kind;
            this.bit = bit;
            this.round = round;
        }

        void place(float x, float y, float halfWidth, float halfHeight) {
            cx = x;
            cy = y;
            this.halfWidth = halfWidth;
            this.halfHeight = halfHeight;
        }

        /**
         * Edges count as inside. For a circle it compares squared distances, so no square root is
         * needed: centre (100,100) and radius 50 with a touch at (130,140) gives 900 + 1600 =
         * 2500, which is not above 2500, so it hits.
         */
        boolean contains(float x, float y) {
            float dx = x - cx;
            float dy = y - cy;
            return round ? dx * dx + dy * dy <= halfWidth * halfWidth
                    : Math.abs(dx) <= halfWidth && Math.abs(dy) <= halfHeight;
        }
    }

    /**
     * Its order is both the hit-test order and the draw order, so the sticks are tried first and
     * painted first. It must be declared before the controls below, whose initialisers append to
     * it through add.
     */
    private final List<Control> all = new ArrayList<>();
    private final Control leftStick = add("L", STICK, 0, true);
    private final Control rightStick = add("R", STICK, 0, true);
    /**
     * The d-pad labels are arrow characters written as Unicode escapes.
     */
    private final Control up = add("\u2191", BUTTON, GamepadInput.DPAD_UP, false);
    private final Control down = add("\u2193", BUTTON, GamepadInput.DPAD_DOWN, false);
    private final Control left = add("\u2190", BUTTON, GamepadInput.DPAD_LEFT, false);
    private final Control right = add("\u2192", BUTTON, GamepadInput.DPAD_RIGHT, false);
    private final Control a = add("A", BUTTON, GamepadInput.A, true);
    private final Control b = add("B", BUTTON, GamepadInput.B, true);
    private final Control x = add("X", BUTTON, GamepadInput.X, true);
    private final Control y = add("Y", BUTTON, GamepadInput.Y, true);
    private final Control lb = add("LB", BUTTON, GamepadInput.LEFT_SHOULDER, false);
    private final Control rb = add("RB", BUTTON, GamepadInput.RIGHT_SHOULDER, false);
    /**
     * Triggers carry no bit; report reads whether lt and rt hold a finger.
     */
    private final Control lt = add("LT", TRIGGER, 0, false);
    private final Control rt = add("RT", TRIGGER, 0, false);
    private final Control back = add("BACK", BUTTON, GamepadInput.BACK, false);
    private final Control start = add("START", BUTTON, GamepadInput.START, false);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The last reported values; it starts all zero, so a first report with nothing held calls no
     * one.
     */
    private final int[] state = new int[7];
    private float scale = 1f;
    private boolean haptics = true;
    /**
     * 0 by default, so until set every stick move redraws.
     */
    private int stickRedrawLimit;
    private long lastDraw;
    /**
     * Keeps at most one delayed invalidate queued; onDraw clears it.
     */
    private boolean redrawPosted;
    private Listener listener;

    TouchControls(Context context) {
        super(context);
        // With centre alignment the x passed to drawText is the middle of the label.
        paint.setTextAlign(Paint.Align.CENTER);
    }

    private Control add(String word, int kind, int bit, boolean round) {
        Control control = new Control(word, kind, bit, round);
        all.add(control);
        return control;
    }

    /**
     * Lays out again at the current size; before the first layout that size is 0, and
     * onSizeChanged lays out again once the real size is known.
     */
    void setScale(float scale) {
        this.scale = scale;
        place(getWidth(), getHeight());
        invalidate();
    }

    void setHaptics(boolean haptics) {
        this.haptics = haptics;
    }

    /** Stick movement redraws at most once in this many milliseconds; 0 redraws every move. */
    void setStickRedrawLimit(int milliseconds) {
        stickRedrawLimit = milliseconds;
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        place(w, h);
    }

    /** Sizes come from the view's height and the density, times the scale. */
    private void place(int w, int h) {
        // u is one layout unit: a tenth of the height, at most 36 dp, times the scale. Height 1080
        // at density 3 gives min(108, 108) = 108 px; height 720 gives 72 px.
        float u = Math.min(h / 10f, 36f * getResources().getDisplayMetrics().density) * scale;
        leftStick.place(2.5f * u, h - 2.5f * u, 2f * u, 2f * u);
        rightStick.place(w - 2.5f * u, h - 2.5f * u, 2f * u, 2f * u);
        // The sticks reach from h - 4.5u to h - 0.5u, so a row at 6.5u above the bottom keeps the
        // d-pad and face buttons clear of them.
        float padY = h - 6.5f * u;
        up.place(2.5f * u, padY - u, 0.5f * u, 0.5f * u);
        down.place(2.5f * u, padY + u, 0.5f * u, 0.5f * u);
        left.place(1.5f * u, padY, 0.5f * u, 0.5f * u);
        right.place(3.5f * u, padY, 0.5f * u, 0.5f * u);
        a.place(w - 2.5f * u, padY + 1.2f * u, 0.6f * u, 0.6f * u);
        b.place(w - 1.3f * u, padY, 0.6f * u, 0.6f * u);
        x.place(w - 3.7f * u, padY, 0.6f * u, 0.6f * u);
        y.place(w - 2.5f * u, padY - 1.2f * u, 0.6f * u, 0.6f * u);
        // The shoulder row along the top: rectangles 2u wide and 1u high, triggers on the outside.
        lt.place(1.5f * u, 0.8f * u, u, 0.5f * u);
        lb.place(3.9f * u, 0.8f * u, u, 0.5f * u);
        rb.place(w - 3.9f * u, 0.8f * u, u, 0.5f * u);
        rt.place(w - 1.5f * u, 0.8f * u, u, 0.5f * u);
        back.place(w / 2f - 1.5f * u, h - 0.8f * u, 1.2f * u, 0.45f * u);
        start.place(w / 2f + 1.5f * u, h - 0.8f * u, 1.2f * u, 0.45f * u);
        // Text and outline grow with u; the stroke never drops below 1 px.
        paint.setTextSize(0.55f * u);
        paint.setStrokeWidth(Math.max(1f, 0.06f * u));
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        boolean stickMoved = false;
        // A new finger takes the first control in list order that is free and under it.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            int index = e.getActionIndex();
            Control control = null;
            for (Control c : all) {
                if (c.pointer < 0 && c.contains(e.getX(index), e.getY(index))) {
                    control = c;
                    break;
                }
            }
            if (control == null) {
                // A first finger on no control is left to the views below (the status tap).
                return action != MotionEvent.ACTION_DOWN;
            }
            // The pointer id, not the index, is kept, because indexes shift as other fingers lift;
            // moves look the index up again.
            control.pointer = e.getPointerId(index);
            // A stick's knob jumps to where the finger landed; for other kinds this changes
            // nothing.
            moveKnob(control, e.getX(index), e.getY(index));
            if (haptics) {
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
            invalidate();
        } else if (action == MotionEvent.ACTION_MOVE) {
            for (Control c : all) {
                // findPointerIndex answers -1 when the finger is not in this event, and such
                // controls are skipped.
                int index = c.pointer < 0 ? -1 : e.findPointerIndex(c.pointer);
                if (index >= 0 && moveKnob(c, e.getX(index), e.getY(index))) {
                    stickMoved = true;
                }
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            // Frees only the control held by the finger that lifted.
            release(e.getPointerId(e.getActionIndex()));
        } else if (action == MotionEvent.ACTION_CANCEL) {
            release(-1);
        }
        // Only stick drags go through the throttle; presses and releases invalidate at once.
        if (stickMoved) {
            redrawStick();
        }
        // Runs after every event, even one that changed nothing, because report itself drops
        // unchanged states.
        report();
        return true;
    }

    /** Lifts the control that this finger owns, or every control for -1. */
    private void release(int pointer) {
        for (Control c : all) {
            // -1 matches every held control; free controls are left alone.
            if (c.pointer >= 0 && (pointer < 0 || c.pointer == pointer)) {
                c.pointer = -1;
                // A stick springs back to its centre.
                c.knobX = 0;
                c.knobY = 0;
                invalidate();
            }
        }
    }

    /** A stick follows its finger within its radius; answers whether the knob moved. */
    private boolean moveKnob(Control c, float px, float py) {
        if (c.kind != STICK) {
            return false;
        }
        // The offset is scaled back onto the rim when the finger is outside the radius: radius 100
        // and offset (300, 400) give length 500 and a knob at (60, 80).
        float dx = px - c.cx;
        float dy = py - c.cy;
        float length = (float) Math.hypot(dx, dy);
        if (length > c.halfWidth) {
            dx = dx * c.halfWidth / length;
            dy = dy * c.halfWidth / length;
        }
        // Exact comparison, so a finger that keeps still on the rim reports no move.
        boolean moved = dx != c.knobX || dy != c.knobY;
        c.knobX = dx;
        c.knobY = dy;
        return moved;
    }

    private void redrawStick() {
        // Milliseconds left until the limit has passed since the last draw: limit 16, last draw at
        // 1000 and now 1010 give 6, so an invalidate is posted for 6 ms later; at 1020 it is -4
        // and the view invalidates now.
        long wait = lastDraw + stickRedrawLimit - SystemClock.uptimeMillis();
        if (stickRedrawLimit <= 0 || wait <= 0) {
            invalidate();
        } else if (!redrawPosted) {
            redrawPosted = true;
            postInvalidateDelayed(wait);
        }
    }

    /** Calls the listener with the whole state when it changed. */
    private void report() {
        // Held buttons are OR'ed together, so several may be down at once.
        int buttons = 0;
        for (Control c : all) {
            if (c.kind == BUTTON && c.pointer >= 0) {
                buttons |= c.bit;
            }
        }
        // The knob divided by the radius gives -1..1, with Y negated because screen Y points down.
        // A knob at (60, 80) on radius 100 gives 0.6 and -0.8, which stick turns into 19660 and
        // -26214.
        int[] now = {buttons, lt.pointer >= 0 ? 255 : 0, rt.pointer >= 0 ? 255 : 0,
                GamepadInput.stick(leftStick.knobX / leftStick.halfWidth),
                GamepadInput.stick(-leftStick.knobY / leftStick.halfWidth),
                GamepadInput.stick(rightStick.knobX / rightStick.halfWidth),
                GamepadInput.stick(-rightStick.knobY / rightStick.halfWidth)};
        if (Arrays.equals(now, state)) {
            return;
        }
        // Copied into state, so the next report compares against these values.
        System.arraycopy(now, 0, state, 0, now.length);
        if (listener != null) {
            listener.onPad(now[0], now[1], now[2], now[3], now[4], now[5], now[6]);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The time of this draw is the base of the next throttle wait.
        lastDraw = SystemClock.uptimeMillis();
        redrawPosted = false;
        for (Control c : all) {
            boolean stick = c.kind == STICK;
            float kx = c.cx + c.knobX;
            float ky = c.cy + c.knobY;
            paint.setStyle(Paint.Style.FILL);
            // A stick's body always uses the idle colour; a held stick shows only on its knob.
            paint.setColor(c.pointer >= 0 && !stick ? PRESSED : IDLE);
            shape(canvas, c, c.cx, c.cy, 1f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(OUTLINE);
            shape(canvas, c, c.cx, c.cy, 1f);
            if (stick) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(c.pointer >= 0 ? PRESSED : IDLE);
                shape(canvas, c, kx, ky, 0.45f);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(OUTLINE);
                shape(canvas, c, kx, ky, 0.45f);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            // Subtracting half of ascent plus descent, with ascent negative, puts the middle of
            // the text on ky.
            canvas.drawText(c.word, kx, ky - (paint.ascent() + paint.descent()) / 2f, paint);
        }
    }

    private void shape(Canvas canvas, Control c, float cx, float cy, float size) {
        if (c.round) {
            canvas.drawCircle(cx, cy, c.halfWidth * size, paint);
        } else {
            // size scales only circles; rectangles are drawn here only at size 1.
            float corner = c.halfHeight * 0.5f;
            canvas.drawRoundRect(cx - c.halfWidth, cy - c.halfHeight,
                    cx + c.halfWidth, cy + c.halfHeight, corner, corner, paint);
        }
    }
}
