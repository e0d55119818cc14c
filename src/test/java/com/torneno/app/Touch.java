package com.torneno.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

/** Test helper: feeds a view touch streams the way the input system does, on the main looper's clock. */
final class Touch {
    private final View view;
    private long down;

    Touch(View view) {
        this.view = view;
    }

    /** Sends one event with the given pointers (x, y pairs); a pointer action names pointer 1. */
    Touch send(int action, float... xy) {
        int n = xy.length / 2;
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) down = now;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        int a = action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP
                ? action | ((n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : action;
        MotionEvent e = MotionEvent.obtain(down, now, a, n, props, coords, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
        return this;
    }

    /** Lets {@code ms} pass on the main looper, running what falls due. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    Touch after(long ms) {
        idle(ms);
        return this;
    }

    Touch tap(float x, float y) {
        return send(MotionEvent.ACTION_DOWN, x, y).after(40).send(MotionEvent.ACTION_UP, x, y);
    }
}
