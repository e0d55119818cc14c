/*
 * Injects synthetic multi-finger touch gestures into the visible trackpad, for debuggable builds
 * only. A broadcast's "gesture" extra is mapped to a finger count and either a swipe direction or
 * a tap. MotionEvents are then fed to the view returned by TrackpadView.currentView(). Presses are
 * sent at once. Releases, and for swipes the moves, are posted on a main-looper Handler. Every
 * event of one gesture shares a single downTime, and each event is built by one of the two
 * buildEvent overloads.
 */
package com.torneno.app.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.torneno.app.ui.TrackpadView;

/**
 * 调试用手势注入：向当前可见的触控板分发合成的多指手势（两指/三指滑动、三指/四指轻点）。
 *
 * <p>手势由 {@code adb shell am broadcast -a com.torneno.app.DEBUG_REPLAY
 * --es gesture two_finger_swipe_up} 注入。仅当 {@code FLAG_DEBUGGABLE} 时生效，其它构建忽略。</p>
 */
public final class DebugReplayReceiver extends BroadcastReceiver {
    private static final String TAG = "ytp-debug";
    public static final String ACTION = "com.torneno.app.DEBUG_REPLAY";

    /**
     * Together with STEP_MS this sets swipe timing: moves are posted at 18, 36, … 180 ms after the
     * presses, so the last move and the lifts land about 180 ms in.
     */
    private static final int STEPS = 10;              // 总 step 数
    private static final long STEP_MS = 18;           // 每 step 间隔
    /**
     * Distances and gaps are in view pixels; any swipe that is not two-finger uses
     * THREE_FINGER_DIST.
     */
    private static final float TWO_FINGER_DIST = 260f;
    private static final float TWO_FINGER_GAP = 60f;
    private static final float THREE_FINGER_DIST = 300f;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // This flag is checked before anything in the intent is read, so on other builds the
        // broadcast is only logged.
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (!debuggable) {
            Log.w(TAG, "忽略：非 debuggable 构建");
            return;
        }
        // Only the DEBUG_REPLAY action is handled; any other action is dropped silently.
        if (intent == null || !ACTION.equals(intent.getAction())) return;
        final String gesture = intent.getStringExtra("gesture");
        if (gesture == null || gesture.length() == 0) {
            Log.w(TAG, "缺少 gesture 参数");
            return;
        }
        // currentView() can return null when no trackpad is on screen; then the gesture is only
        // logged.
        final TrackpadView view = TrackpadView.currentView();
        if (view == null) {
            Log.w(TAG, "没有可见的触控板，忽略 gesture=" + gesture);
            return;
        }
        // dx and dy are unit directions that dispatchSwipe later scales by the distance; screen y
        // grows downward, so "up" is dy = -1.
        float dx = 0, dy = 0;
        boolean tap = false;
        int fingers = 2;
        if ("two_finger_swipe_up".equals(gesture))         { dy = -1f; fingers = 2; }
        else if ("two_finger_swipe_down".equals(gesture))  { dy =  1f; fingers = 2; }
        else if ("two_finger_swipe_left".equals(gesture))  { dx = -1f; fingers = 2; }
        else if ("two_finger_swipe_right".equals(gesture)) { dx =  1f; fingers = 2; }
        else if ("three_finger_swipe_up".equals(gesture))       { dy = -1f; fingers = 3; }
        else if ("three_finger_swipe_down".equals(gesture))     { dy =  1f; fingers = 3; }
        else if ("three_finger_swipe_left".equals(gesture))     { dx = -1f; fingers = 3; }
        else if ("three_finger_swipe_right".equals(gesture))    { dx =  1f; fingers = 3; }
        else if ("three_finger_tap".equals(gesture))            { tap = true; fingers = 3; }
        else if ("four_finger_tap".equals(gesture))             { tap = true; fingers = 4; }
        else {
            Log.w(TAG, "未知 gesture=" + gesture);
            return;
        }
        Log.i(TAG, "注入 gesture=" + gesture + " fingers=" + fingers
                + " view=" + view.getWidth() + "x" + view.getHeight());
        // Taps ignore dx and dy; swipes also get the gesture name so the completion log can name
        // it.
        if (tap) {
            dispatchTap(view, fingers);
        } else {
            dispatchSwipe(view, fingers, dx, dy, gesture);
        }
    }

    /** 发 fingers 指短按（DOWN → short delay → UP）。 */
    private void dispatchTap(final TrackpadView view, final int fingers) {
        // The Handler uses the main looper, so the delayed release runs on the main thread
        // whichever thread posted it.
        final Handler main = new Handler(Looper.getMainLooper());
        final long downTime = SystemClock.uptimeMillis();
        // Tap pointers are spread around the view centre by buildEvent's spread rule. For example,
        // three fingers on a 1000 px wide view land at x = 420, 500 and 580.
        final float cx = view.getWidth() / 2f;
        final float cy = view.getHeight() / 2f;

        // DOWN：事件里带上全部指
        MotionEvent down = buildEvent(downTime, downTime, MotionEvent.ACTION_DOWN,
                fingers, cx, cy, 0, 0, fingers);
        // The initial ACTION_DOWN already lists all `fingers` pointers. Each later POINTER_DOWN
        // repeats the same full set, with the pointer index i packed into the action via
        // ACTION_POINTER_INDEX_SHIFT.
        view.dispatchTouchEvent(down);
        // POINTER_DOWN 后续指
        for (int i = 1; i < fingers; i++) {
            send(view, downTime,
                    MotionEvent.ACTION_POINTER_DOWN | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    fingers, cx, cy, 0, 0, fingers);
        }
        // 延迟 90ms 后全部 UP — 模拟"短 TAP"
        main.postDelayed(new Runnable() {
            @Override public void run() {
                // Pointers are lifted from the highest index down to 1, each event still listing
                // every finger. The final ACTION_UP then ends the gesture 90 ms after the press.
                for (int i = fingers - 1; i >= 1; i--) {
                    send(view, downTime,
                            MotionEvent.ACTION_POINTER_UP | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                            fingers, cx, cy, 0, 0, fingers);
                }
                send(view, downTime, MotionEvent.ACTION_UP,
                        fingers, cx, cy, 0, 0, fingers);
                Log.i(TAG, "注入完成 tap fingers=" + fingers);
            }
        }, 90L);
    }

    /**
     * All fingers start at the view's vertical centre and are pressed one by one. STEPS moves
     * along (dx, dy) are then scheduled, and the last of them also lifts the fingers and sends
     * ACTION_UP.
     */
    private void dispatchSwipe(final TrackpadView view, final int fingers,
                               final float dx, final float dy, final String name) {
        final Handler main = new Handler(Looper.getMainLooper());
        final long downTime = SystemClock.uptimeMillis();
        final float cx = view.getWidth() / 2f;
        final float cy = view.getHeight() / 2f;
        // Only two-finger swipes use the shorter distance. For example, a three-finger swipe left
        // travels 300 px in 30 px steps.
        final float dist = fingers == 2 ? TWO_FINGER_DIST : THREE_FINGER_DIST;

        // 构造初始坐标：2 指横向平行，3 指也并排。
        final float[] startX = new float[fingers];
        // For example, with cx = 400, two fingers start at 340 and 460, and three fingers at 320,
        // 400 and 480.
        for (int i = 0; i < fingers; i++) {
            if (fingers == 2) {
                startX[i] = cx + (i == 0 ? -TWO_FINGER_GAP : TWO_FINGER_GAP);
            } else {
                startX[i] = cx + (i - 1) * 80f;  // 3 指并排 80px 间距
            }
        }

        // DOWN 第一指
        dispatchTouch(view, downTime, MotionEvent.ACTION_DOWN,
                1, startX, cy, 0, 0);
        // POINTER_DOWN 后续指
        for (int i = 1; i < fingers; i++) {
            // The pointer count grows with each press (2, then 3). The new finger's index i is
            // always the last in the list, and that index is encoded in the action.
            dispatchTouch(view, downTime,
                    MotionEvent.ACTION_POINTER_DOWN | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    i + 1, startX, cy, 0, 0);
        }

        // MOVE 序列
        for (int s = 1; s <= STEPS; s++) {
            // Each runnable captures its own step and computes its offset from the fixed start
            // positions, so steps do not accumulate rounding from earlier moves.
            final int step = s;
            main.postDelayed(new Runnable() {
                @Override public void run() {
                    // For example, a two-finger swipe up at step 4 gives offDy = -1 × 260 × 4 / 10
                    // = -104 px, and step 10 reaches the full -260 px.
                    float offDx = dx * dist * step / STEPS;
                    float offDy = dy * dist * step / STEPS;
                    dispatchTouch(view, downTime, MotionEvent.ACTION_MOVE,
                            fingers, startX, cy, offDx, offDy);
                    // 最后一步收指
                    if (step == STEPS) {
                        // k runs from the highest index down to 1. Each lift sends k + 1 pointers,
                        // so the one being lifted is the last in the list, and all fingers stay at
                        // the final offset.
                        for (int k = fingers - 1; k >= 1; k--) {
                            // Each lift carries only the fingers still down, the lifting one last.
                            dispatchTouch(view, downTime,
                                    MotionEvent.ACTION_POINTER_UP | (k << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                                    k + 1, startX, cy, offDx, offDy);
                        }
                        // The closing ACTION_UP carries only pointer 0, the first finger pressed.
                        dispatchTouch(view, downTime, MotionEvent.ACTION_UP,
                                1, startX, cy, offDx, offDy);
                        Log.i(TAG, "注入完成 " + name);
                    }
                }
            }, step * STEP_MS);
        }
    }

    /**
     * Stamps the current uptime as the event time, dispatches synchronously and recycles the
     * event. Any Throwable is logged and swallowed, so one failed step does not cancel the moves
     * already posted.
     */
    private void dispatchTouch(TrackpadView view, long downTime, int action, int fingers,
                                float[] startX, float cy, float dx, float dy) {
        try {
            MotionEvent ev = buildEvent(downTime, SystemClock.uptimeMillis(), action,
                    fingers, startX, cy, dx, dy);
            view.dispatchTouchEvent(ev);
            ev.recycle();
        } catch (Throwable t) {
            Log.w(TAG, "分发失败 action=" + action + " : " + t);
        }
    }

    /**
     * This is the tap counterpart of dispatchTouch: finger positions come from cx and the spread
     * count rather than a start array.
     */
    private void send(TrackpadView view, long downTime, int action, int fingers,
                      float cx, float cy, float dx, float dy, int spread) {
        try {
            MotionEvent ev = buildEvent(downTime, SystemClock.uptimeMillis(), action,
                    fingers, cx, cy, dx, dy, spread);
            view.dispatchTouchEvent(ev);
            ev.recycle();
        } catch (Throwable t) {
            Log.w(TAG, "分发失败 action=" + action + " : " + t);
        }
    }

    /**
     * 构造单个 MotionEvent：所有指 TOOL_TYPE_FINGER，按 spread 指数围绕 cx 横向排开
     * （2 指 ±60px，3 指及以上 80px 间距，其余叠在 cx 上）。目前只用于 tap。
     */
    private MotionEvent buildEvent(long downTime, long eventTime, int action, int pointers,
                                    float cx, float cy, float dx, float dy, int spread) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            float x;
            // With spread 2, pointer 0 sits at cx - 60 and every other pointer at cx + 60. With
            // spread 3 or more, index i sits at cx + (i - 1) × 80. A smaller spread stacks all
            // pointers on cx.
            if (spread == 2) {
                x = cx + (i == 0 ? -TWO_FINGER_GAP : TWO_FINGER_GAP);
            } else if (spread >= 3) {
                x = cx + (i - 1) * 80f;
            } else {
                x = cx;
            }
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indices, so a finger keeps the same id across the press,
            // move and lift events of one gesture.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + dx;
            coords[i].y = cy + dy;
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        // After the coords come metaState 0, buttonState 0, x/y precision 1, deviceId 0, edgeFlags
        // 0, a touchscreen source and flags 0.
        return MotionEvent.obtain(downTime, eventTime, action, pointers, props, coords,
                0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** 给定每指初始 x 坐标与当次偏移，构造 MotionEvent。 */
    private MotionEvent buildEvent(long downTime, long eventTime, int action, int pointers,
                                    float[] startX, float cy, float dx, float dy) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // startX must hold at least `pointers` entries; pointer i always starts at startX[i].
            coords[i].x = startX[i] + dx;
            coords[i].y = cy + dy;
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        return MotionEvent.obtain(downTime, eventTime, action, pointers, props, coords,
                0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
