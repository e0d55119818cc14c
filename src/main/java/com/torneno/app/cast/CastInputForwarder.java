/*
 * Turns touches on the cast view into cast.input messages for the remote screen. onTouch averages
 * the pointers, normalises that point against the frame rectangle and feeds a GestureEngine, which
 * calls back onGestureEvent; moves, taps, long presses, drags and scrolls there become mouse
 * events, while two and three finger taps go to the overlay listener. Taps and long presses depend
 * on timers on the main looper, and a left button held by a drag is tracked so that drag end,
 * cancel, disable or release can let it go. Messages are sent only while forwarding is enabled and
 * the connection is active, stamped with the current media session id.
 */
package com.torneno.app.cast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.torneno.app.Conn;
import com.torneno.app.core.GestureEngine;

import java.util.Map;

/**
 * 反控：触摸经本地 GestureEngine 识别后，以相对画面矩形归一化的 (x,y)
 * 作为 cast.input 走长连接发送。
 */
public final class CastInputForwarder implements View.OnTouchListener, GestureEngine.Sink {

    /**
     * overlay may be null, and then two and three finger taps do nothing.
     */
    public interface OverlayListener {
        void onShowControlBar();

        void onToggleControlBar();
    }

    private final Context ctx;
    private final Conn conn;
    private final OverlayListener overlay;
    private final GestureEngine.Config cfg;
    private final GestureEngine engine;
    /**
     * The delayed-tap and long-press timers are posted to the main looper, the thread that
     * delivers touch events.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private volatile long mediaSessionId;
    private volatile boolean enabled = true;
    private volatile FrameRect frameRect;
    /**
     * Frame size in pixels used to turn engine deltas into fractions; it starts at 1 so a division
     * made before any frame is known cannot divide by zero.
     */
    private volatile int frameW = 1;
    private volatile int frameH = 1;
    private volatile float normX;
    private volatile float normY;
    /**
     * Set when a drag pressed the left button, so releaseLeft sends exactly one up for it.
     */
    private boolean leftPressed;
    // 单击延迟发出以便区分双击；点击坐标取首指按下时的落点。
    private volatile float tapNormX;
    private volatile float tapNormY;
    private Runnable pendingTap;

    private final Runnable longPressRunnable = new Runnable() {
        @Override public void run() {
            engine.checkLongPress(SystemClock.uptimeMillis(), CastInputForwarder.this);
        }
    };

    public CastInputForwarder(Context ctx, Conn conn, OverlayListener overlay) {
        this.ctx = ctx;
        this.conn = conn;
        this.overlay = overlay;
        float density = ctx.getResources().getDisplayMetrics().density;
        this.cfg = new GestureEngine.Config(density);
        this.engine = new GestureEngine(cfg);
    }

    public void setMediaSessionId(long id) {
        // Masked to 32 bits to match the ids read by CastControl.startedSessionId.
        this.mediaSessionId = id & 0xFFFFFFFFL;
    }

    public void setEnabled(boolean enabled) {
        if (!enabled) {
            // Disabling cancels pending timers, releases a held left button (sent while still
            // enabled) and resets the gesture engine.
            releaseGestures();
        }
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** 设置画面矩形（view 坐标）。 */
    public void setFrameRect(int left, int top, int right, int bottom) {
        // An empty or inverted rect is still stored but leaves frameW and frameH unchanged;
        // updateNorm then uses the whole view instead.
        FrameRect r = new FrameRect(left, top, right, bottom);
        this.frameRect = r;
        if (r.valid) {
            this.frameW = r.r - r.l;
            this.frameH = r.b - r.t;
        }
    }

    /** 发送按键事件。 */
    public void sendKey(int keyCode) {
        send(CastControl.KIND_KEY, -1, 0f, 0f, keyCode);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!enabled) {
            // Returning false leaves the event to the view's own touch handling while forwarding
            // is off.
            return false;
        }
        // All pointers are averaged into one point; two fingers at x 100 and 300 give px 200.
        int pc = event.getPointerCount();
        float sx = 0f, sy = 0f;
        for (int i = 0; i < pc; i++) {
            sx += event.getX(i);
            sy += event.getY(i);
        }
        float px = sx / pc;
        float py = sy / pc;
        updateNorm(px, py, v);
        // 事件时间交给手势引擎判定。
        long tsMs = event.getEventTime();

        // 手势引擎动作：0=按下，1=移动，2=抬起，3=取消。
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 记下首指落点作为点击目标。
                tapNormX = normX;
                tapNormY = normY;
                // The first finger's raw position is used, which equals the average while only one
                // pointer is down; the timer then calls checkLongPress even if the finger stays
                // still and no more events arrive.
                engine.onTouch(GestureEngine.P_DOWN, 1, event.getX(), event.getY(), tsMs, this);
                scheduleLongPress();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                engine.onTouch(GestureEngine.P_DOWN, pc, px, py, tsMs, this);
                break;
            case MotionEvent.ACTION_MOVE:
                engine.onTouch(GestureEngine.P_MOVE, pc, px, py, tsMs, this);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // A finger lifting while others stay down is passed to the engine as a move with
                // the new pointer count, not as an up.
                engine.onTouch(GestureEngine.P_MOVE, pc, px, py, tsMs, this);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // The long-press timer is cancelled first so it cannot fire after the gesture has
                // ended.
                cancelLongPress();
                boolean cancelled = event.getActionMasked() == MotionEvent.ACTION_CANCEL;
                engine.onTouch(
                        cancelled ? GestureEngine.P_CANCEL : GestureEngine.P_UP,
                        pc, px, py, tsMs, this);
                break;
            }
            default:
                break;
        }
        return true;
    }

    /** 落点归一化到画面矩形（越界夹到 [0,1]），并更新用于换算位移的画面尺寸。 */
    private void updateNorm(float px, float py, View v) {
        FrameRect r = frameRect;
        // Without a valid frame rect, the whole view is used as the frame.
        int l = 0, t = 0, rr = v.getWidth(), b = v.getHeight();
        if (r != null && r.valid) {
            l = r.l;
            t = r.t;
            rr = r.r;
            b = r.b;
        }
        // A zero-size view also takes this path: the point is sent as the top-left corner and
        // frameW and frameH are left unchanged.
        if (rr <= l || b <= t) {
            normX = 0f;
            normY = 0f;
            return;
        }
        int fw = rr - l;
        int fh = b - t;
        // With a frame from x 100 to 1100, a touch at 600 gives 0.5 and a touch at 50 clamps to 0.
        normX = clamp01((px - l) / fw);
        normY = clamp01((py - t) / fh);
        // 位移换算与归一化用同一矩形。
        frameW = fw;
        frameH = fh;
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /** 把 GestureEngine 事件映射为 cast.input 消息或浮层操作。 */
    @Override
    public void onGestureEvent(GestureEngine.Event e) {
        switch (e.type) {
            case GestureEngine.EV_MOVE:
            case GestureEngine.EV_DRAG_MOVE:
                // Engine deltas are in view pixels and become fractions of the frame, so a dx of
                // 54 over a frame 1080 wide is sent as 0.05; the position sent is the last
                // normalised touch point.
                send(CastControl.KIND_MOVE, -1, e.dx / frameW, e.dy / frameH, -1);
                break;
            case GestureEngine.EV_TAP: {
                // 单击延迟发出，留出双击判定窗口；双击到来时取消。
                cancelPendingTap();
                final float tx = tapNormX;
                final float ty = tapNormY;
                pendingTap = new Runnable() {
                    @Override public void run() {
                        // Cleared before clicking so a later cancelPendingTap has nothing to
                        // remove.
                        pendingTap = null;
                        clickAt(CastControl.BTN_LEFT, 1, tx, ty);
                    }
                };
                // If a double tap arrives first, this click is removed; otherwise one left click
                // fires at the first finger's position 10 ms after the double-tap window closes.
                handler.postDelayed(pendingTap, cfg.doubleTapMs + 10L);
                break;
            }
            case GestureEngine.EV_DOUBLE_TAP:
                cancelPendingTap();
                // A double tap sends two down/up pairs at the first finger's position.
                clickAt(CastControl.BTN_LEFT, 2, tapNormX, tapNormY);
                break;
            case GestureEngine.EV_LONG_PRESS:
                cancelPendingTap();
                // A long press becomes a single right click at the first finger's position.
                clickAt(CastControl.BTN_RIGHT, 1, tapNormX, tapNormY);
                break;
            case GestureEngine.EV_DRAG_START:
                // 拖拽开始：按下左键。
                send(CastControl.KIND_DOWN, CastControl.BTN_LEFT, 0f, 0f, -1);
                leftPressed = true;
                break;
            case GestureEngine.EV_DRAG_END:
            case GestureEngine.EV_CANCEL:
                releaseLeft();
                break;
            case GestureEngine.EV_SCROLL:
                // 滚轮：位移原样发送，不按画面尺寸换算。
                send(CastControl.KIND_SCROLL, -1, e.dx, e.dy, -1);
                break;
            case GestureEngine.EV_THREE_FINGER_TAP:
                if (overlay != null) {
                    overlay.onShowControlBar();
                }
                break;
            case GestureEngine.EV_TWO_FINGER_TAP:
                if (overlay != null) {
                    overlay.onToggleControlBar();
                }
                break;
            default:
                break;
        }
    }

    private void clickAt(int btn, int n, float x, float y) {
        // Each of the n clicks is a down followed at once by an up at the same point; the zero
        // deltas mean dx and dy are left out of the message.
        for (int i = 0; i < n; i++) {
            sendCoords(CastControl.KIND_DOWN, btn, 0f, 0f, -1, x, y);
            sendCoords(CastControl.KIND_UP, btn, 0f, 0f, -1, x, y);
        }
    }

    private void releaseLeft() {
        if (leftPressed) {
            send(CastControl.KIND_UP, CastControl.BTN_LEFT, 0f, 0f, -1);
            leftPressed = false;
        }
    }

    private void send(String kind, int buttons, float dx, float dy, int keyCode) {
        sendCoords(kind, buttons, dx, dy, keyCode, normX, normY);
    }

    private void sendCoords(String kind, int buttons, float dx, float dy, int keyCode, float x, float y) {
        // Messages are dropped silently while forwarding is disabled.
        if (!enabled) {
            return;
        }
        if (conn == null || !conn.isActive()) {
            // With no connection or an inactive one, the message is dropped; a toast appears only
            // when notifyControlBlocked returns true, and any runtime exception from showing it is
            // ignored.
            if (conn != null && conn.notifyControlBlocked()) {
                try {
                    Toast.makeText(ctx, Conn.controlBlockedMessage(), Toast.LENGTH_SHORT).show();
                } catch (RuntimeException ignored) {
                }
            }
            return;
        }
        Map<String, Object> msg = CastControl.input(mediaSessionId, kind, x, y,
                buttons, dx, dy, keyCode, CastControl.nowTsUs());
        conn.send(msg);
    }

    private void scheduleLongPress() {
        cancelLongPress();
        // Fires 20 ms after the configured long-press time, so the engine's own threshold has
        // already passed when it checks.
        handler.postDelayed(longPressRunnable, cfg.longPressMs + 20L);
    }

    private void cancelLongPress() {
        handler.removeCallbacks(longPressRunnable);
    }

    private void cancelPendingTap() {
        if (pendingTap != null) {
            handler.removeCallbacks(pendingTap);
            pendingTap = null;
        }
    }

    private void releaseGestures() {
        // The timers are cancelled before the button is released and the engine reset, so no
        // delayed click or long press fires into the cleared state.
        cancelLongPress();
        cancelPendingTap();
        releaseLeft();
        engine.reset(this);
    }

    public void release() {
        // Every callback on this handler is removed, then releaseGestures lets go of any held
        // button, which is only sent if forwarding is still enabled.
        handler.removeCallbacksAndMessages(null);
        releaseGestures();
    }

    /** 画面矩形（view 坐标）。 */
    private static final class FrameRect {
        final int l;
        final int t;
        final int r;
        final int b;
        final boolean valid;

        FrameRect(int l, int t, int r, int b) {
            this.l = l;
            this.t = t;
            this.r = r;
            this.b = b;
            // Valid needs a positive width and height; a rect whose right equals its left is
            // invalid.
            this.valid = r > l && b > t;
        }
    }
}
