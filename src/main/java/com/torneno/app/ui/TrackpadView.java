/*
 * Turns touches on a drawn pad into remote mouse commands: onTouchEvent reduces each MotionEvent
 * to a phase, a finger count and the centroid of all fingers and feeds that to a GestureEngine,
 * which calls back onGestureEvent with recognized gestures. Pointer and drag movement is scaled by
 * the current sensitivity, summed in pendingDx and pendingDy, and sent as a single conn.move per
 * flush window, while taps, scrolls, drags and multi-finger gestures become clicks, button
 * presses, scrolls or actions the user assigned in settings. Touch callbacks and the Handler both
 * run on the main thread, so fields are shared without locking. While the connection is inactive,
 * touches are consumed without reaching the engine. release() cancels all timers, sends leftover
 * movement and lets go of a held left button.
 */
package com.torneno.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.torneno.app.Conn;
import com.torneno.app.core.ActionCatalog;
import com.torneno.app.core.GestureEngine;
import com.torneno.app.data.SettingsStore;

import java.lang.ref.WeakReference;

/**
 * 触控板视图。它把触摸翻译为相对移动并发送给远端光标。
 *
 * 手势模型：
 *   - 点：单击 | 双击 | 双指点=右键 | 三指点=中键 | 四指点（默认右键）
 *   - 拖：长按后拖动=按住左键拖动 | 双指滑=滚动 | 三指 / 四指滑=按方向执行分配的动作
 *
 * 移动增量通过 ~8ms 定时器批量合并发送，而不是每个 MOVE 事件都发一条消息；
 * 增量乘以 settings.sensitivity。
 */
public class TrackpadView extends View implements GestureEngine.Sink {

    /**
     * All movement that arrives within this window is summed and sent as one move message.
     */
    private static final long FLUSH_INTERVAL_MS = 8; // 合并发送的间隔

    private final Conn conn;
    private final SettingsStore settings;
    private final GestureEngine engine;
    /**
     * Bound to the main looper, so flushes, delayed clicks and long-press checks run on the same
     * thread as touch events and can touch the fields directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint watermarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Theme.Palette palette;

    /**
     * Movement already multiplied by sensitivity that has not been sent yet; only flushNow clears
     * it.
     */
    private float pendingDx, pendingDy;
    /**
     * Set while flushRunnable is posted, so a burst of moves posts it only once per window.
     */
    private boolean flushScheduled;
    private boolean leftPressed; // 左键当前是否按着（长按拖动 / 保底释放）
    // 当前指组的原始质心（屏幕像素），用于可读的滚动方向日志
    private float rawCx, rawCy, rawDownX, rawDownY;
    // 延迟单击：排队的单击 runnable，等待 doubleTapMs，被双击取消
    private Runnable pendingTapRunnable;
    /**
     * A single reusable instance, so removeCallbacks can find it; the flag is cleared before
     * flushing so the next movement schedules a new window.
     */
    private final Runnable flushRunnable = new Runnable() {
        @Override public void run() { flushScheduled = false; flushNow(); }
    };

    public TrackpadView(Context ctx, Conn conn, SettingsStore settings) {
        super(ctx);
        this.conn = conn;
        this.settings = settings;
        final float density = getResources().getDisplayMetrics().density;
        // Engine thresholds are copied from settings once here; applySettings later updates the
        // same Config object in place.
        GestureEngine.Config cfg = new GestureEngine.Config(density);
        cfg.longPressMs = settings.longPressMs;
        cfg.doubleTapMs = settings.doubleTapMs;
        cfg.naturalScroll = settings.naturalScroll;
        cfg.scrollScale = settings.scrollScale;
        this.engine = new GestureEngine(cfg);

        palette = Theme.palette(ctx);
        bgPaint.setColor(Theme.PAD_BOTTOM); // onDraw 里会被渐变覆盖
        // Elevation is a dp level from Theme and is converted to pixels first.
        setElevation(Ui.dpf(ctx, Theme.ELEV_3));
        watermarkPaint.setColor(Theme.PAD_WATERMARK);
        // Text sizes are multiplied by density here, since setTextSize takes raw pixels.
        watermarkPaint.setTextSize(12 * density);
        hintPaint.setColor(Theme.PAD_HINT);
        hintPaint.setTextSize(14 * density);
        hintPaint.setTextAlign(Paint.Align.CENTER);
        setFocusable(true);
        setClickable(true);
        // 屏幕朗读描述：把触控板的操作方式直白告诉用户。
        setContentDescription("触控区，单指滑动移动鼠标，轻点左键，双指滑动滚动");
    }

    /** 换用新色板并重绘。 */
    public void applyPalette(Theme.Palette p) {
        // Stores the palette and invalidates; the watermark keeps the fixed PAD_WATERMARK color in
        // every mode.
        palette = p;
        watermarkPaint.setColor(Theme.PAD_WATERMARK);
        invalidate();
    }

    /** 设置变更后从当前 settings 重新读取手势参数（灵敏度在每次移动时实时读取）。 */
    public void applySettings() {
        // Mutates the engine's live Config rather than building a new engine, so gesture state in
        // progress is kept.
        GestureEngine.Config cfg = engine.getConfig();
        cfg.longPressMs = settings.longPressMs;
        cfg.doubleTapMs = settings.doubleTapMs;
        cfg.naturalScroll = settings.naturalScroll;
        cfg.scrollScale = settings.scrollScale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 圆角垂直渐变背景。
        final float r = Ui.dpf(getContext(), Theme.RADIUS_28_BIG_CARD);

        // The gradient is rebuilt on each draw so it spans the current height; at height 0 the
        // solid PAD_BOTTOM color set in the constructor is used.
        if (getHeight() > 0) {
            LinearGradient grad = new LinearGradient(0, 0, 0, getHeight(),
                    Theme.PAD_TOP, Theme.PAD_BOTTOM, Shader.TileMode.CLAMP);
            bgPaint.setShader(grad);
        }
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), r, r, bgPaint);
        // Right-aligns the watermark by subtracting its measured width, with a 16 dp inset from
        // the right and bottom edges.
        float watermarkWidth = watermarkPaint.measureText("触控区");
        canvas.drawText("触控区", getWidth() - watermarkWidth - Ui.dpf(getContext(), Theme.SP_16),
                getHeight() - Ui.dpf(getContext(), Theme.SP_16), watermarkPaint);
        // With center alignment, the hint's x is its midpoint and y is its baseline at half
        // height.
        if (!conn.isActive()) {
            canvas.drawText("未连接到电脑，触控暂不可用",
                    getWidth() / 2f, getHeight() / 2f, hintPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning true while inactive consumes every touch so nothing reaches parent views; the
        // toast only appears when notifyControlBlocked returns true.
        if (!conn.isActive()) {
            // 说明为何触控不动：未连接时给出轻提示，而不是无声无息。
            if (conn.notifyControlBlocked()) {
                // A failing toast is swallowed so the event is still consumed.
                try {
                    Toast.makeText(getContext(),
                            Conn.controlBlockedMessage(),
                            Toast.LENGTH_SHORT).show();
                } catch (RuntimeException ignored) {
                    // 提示失败不能中断触控处理。
                }
            }
            return true;
        }

        int action = ev.getActionMasked();
        int pointers = ev.getPointerCount();
        float cx = 0, cy = 0;
        // The centroid averages all current fingers, e.g. fingers at (100, 200) and (300, 400)
        // give (200, 300).
        for (int i = 0; i < pointers; i++) { cx += ev.getX(i); cy += ev.getY(i); }
        cx /= pointers; cy /= pointers;
        // Event time uses the uptime clock, the same base SystemClock.uptimeMillis gives to
        // checkLongPress later.
        final long now = ev.getEventTime();
        rawCx = cx; rawCy = cy; // 追踪质心供方向日志使用

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // A DOWN always carries one finger, so its own coordinates are passed with a count
                // of 1.
                rawDownX = ev.getX(); rawDownY = ev.getY(); // 第一指落点
                engine.onTouch(GestureEngine.P_DOWN, 1, ev.getX(), ev.getY(), now, this);
                scheduleLongPressCheck(now);
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                engine.onTouch(GestureEngine.P_DOWN, pointers, cx, cy, now, this);
                break;
            // During POINTER_UP the pointer count still includes the lifting finger, so the engine
            // sees it as a move with the previous count.
            case MotionEvent.ACTION_POINTER_UP:
                engine.onTouch(GestureEngine.P_MOVE, pointers, cx, cy, now, this);
                break;
            case MotionEvent.ACTION_MOVE:
                engine.onTouch(GestureEngine.P_MOVE, pointers, cx, cy, now, this);
                break;
            case MotionEvent.ACTION_UP:
                engine.onTouch(GestureEngine.P_UP, pointers, cx, cy, now, this);
                break;
            case MotionEvent.ACTION_CANCEL:
                engine.onTouch(GestureEngine.P_CANCEL, pointers, cx, cy, now, this);
                break;
        }
        return true;
    }

    private void scheduleLongPressCheck(long downTime) {
        // Fires 20 ms after the long-press threshold, reading longPressMs at schedule time; the
        // runnable is not removed on lift, only release() clears it, so whether anything happens
        // is up to checkLongPress.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                engine.checkLongPress(SystemClock.uptimeMillis(), TrackpadView.this);
            }
        }, settings.longPressMs + 20);
    }

    /** 取消轻点后排队的延迟单击（双击或拖动开始时）。 */
    private void cancelQueuedTap() {
        if (pendingTapRunnable != null) {
            handler.removeCallbacks(pendingTapRunnable);
            pendingTapRunnable = null;
        }
    }

    @Override
    public void onGestureEvent(GestureEngine.Event ev) {
        switch (ev.type) {
            case GestureEngine.EV_MOVE: // 指针移动
                // Sensitivity is read on every event, so changes apply without applySettings, e.g.
                // dx 4 at sensitivity 1.5 adds 6 to pendingDx.
                pendingDx += ev.dx * settings.sensitivity;
                pendingDy += ev.dy * settings.sensitivity;
                scheduleFlush();
                break;
            case GestureEngine.EV_TAP: { // 轻点
                // 排队一次延迟单击。在 doubleTapMs 内再次轻点会取消它并改发双击。
                pendingTapRunnable = new Runnable() {
                    @Override public void run() {
                        pendingTapRunnable = null;
                        conn.click("left", 1);
                        conn.vibrateTick();
                    }
                };
                // Waits 10 ms past the double-tap window, so a second tap (reported as EV_DOUBLE_TAP
                // within that window) can cancel this click before it is sent.
                handler.postDelayed(pendingTapRunnable, settings.doubleTapMs + 10);
                break;
            }
            case GestureEngine.EV_DOUBLE_TAP: // 双击
                // 取消排队的单击，使电脑收到双击而不是额外的单击。
                cancelQueuedTap();
                // Sends one click with count 2 instead of two separate clicks.
                conn.click("left", 2);
                conn.vibrateAction();
                break;
            case GestureEngine.EV_LONG_PRESS: // 长按
                // 按分配的动作执行（mouse_drag_toggle 时切换按住左键）。
                handleLongPressGesture();
                break;
            case GestureEngine.EV_SCROLL: { // 双指滚动
                // The finger direction runs from the first finger's down point to the current
                // centroid and only feeds the log; it does not change what is sent.
                float dxRaw = rawCx - rawDownX, dyRaw = rawCy - rawDownY;
                boolean horizontal = Math.abs(dxRaw) > Math.abs(dyRaw);
                String fingerDir;
                if (horizontal) fingerDir = dxRaw > 0 ? "手指向右" : "手指向左";
                else            fingerDir = dyRaw > 0 ? "手指向下" : "手指向上";
                Log.d("ytp-scroll",
                        fingerDir + " (finger dx=" + Math.round(dxRaw) + " dy=" + Math.round(dyRaw) + "px)"
                        + " -> scroll dx=" + Math.round(ev.dx) + " dy=" + Math.round(ev.dy)
                        + " naturalScroll=" + settings.naturalScroll
                        + "  [dy>0=向下滚动/看到更下方, dy<0=向上滚动/看到更上方]");
                // Engine deltas are rounded per event, so fractional scroll amounts under 0.5 send
                // 0 for that axis.
                conn.scroll(Math.round(ev.dx), Math.round(ev.dy));
                break;
            }
            case GestureEngine.EV_DRAG_START: // 拖动开始
                // 轻点后立即按住拖动：取消排队的单击，拖动不附带额外单击。
                cancelQueuedTap();
                // 先把待发的移动刷出去，再在该位置按住左键。
                flushNow();
                conn.press("left");
                leftPressed = true;
                conn.vibrateAction();
                break;
            case GestureEngine.EV_DRAG_MOVE: // 拖动中
                // Drag movement takes the same accumulate-and-flush path as plain pointer
                // movement.
                pendingDx += ev.dx * settings.sensitivity;
                pendingDy += ev.dy * settings.sensitivity;
                scheduleFlush();
                break;
            case GestureEngine.EV_DRAG_END: // 拖动结束
                // 松手：刷出位移，释放左键。
                flushNow();
                // The release is conditional on leftPressed, so an end without a matching press
                // sends nothing.
                if (leftPressed) { conn.release("left"); leftPressed = false; }
                break;
            case GestureEngine.EV_CANCEL: // 取消
                // 手势中止：刷出残留位移，放掉保持的左键。
                flushNow();
                if (leftPressed) { conn.release("left"); leftPressed = false; }
                break;
            case GestureEngine.EV_TWO_FINGER_TAP: // 双指点击
                // 双指点击 → 右键（默认）或用户分配的动作。
                runTouchpadAction(ActionCatalog.G_TP_TWO_TAP, "right");
                break;
            case GestureEngine.EV_THREE_FINGER_TAP: // 三指点击
                // 三指点击 → 中键（默认）或用户分配的动作。
                runTouchpadAction(ActionCatalog.G_TP_THREE_TAP, "middle");
                break;
            case GestureEngine.EV_FOUR_TAP: // 四指点击
                runTouchpadAction(ActionCatalog.G_TP_FOUR_TAP, "right");
                break;
            case GestureEngine.EV_THREE_SWIPE: // 三指滑动
                runMultiSwipe(ActionCatalog.G_TP_THREE_UP, ActionCatalog.G_TP_THREE_DOWN,
                        ActionCatalog.G_TP_THREE_LEFT, ActionCatalog.G_TP_THREE_RIGHT, ev.dx, ev.dy);
                break;
            case GestureEngine.EV_FOUR_SWIPE: // 四指滑动
                runMultiSwipe(ActionCatalog.G_TP_FOUR_UP, ActionCatalog.G_TP_FOUR_DOWN,
                        ActionCatalog.G_TP_FOUR_LEFT, ActionCatalog.G_TP_FOUR_RIGHT, ev.dx, ev.dy);
                break;
        }
    }

    /** 长按手势：按分配的动作执行（mouse_drag_toggle 为按住型）。 */
    private void handleLongPressGesture() {
        String id = settings.gestureAction(ActionCatalog.G_TP_LONG_PRESS);
        // Toggle mode presses on one long press and releases on the next; leftPressed is shared
        // with dragging, so a drag end, cancel or release() also lets go.
        if ("mouse_drag_toggle".equals(id)) {
            // 切换左键按住 / 松开。
            if (leftPressed) {
                conn.release("left");
                leftPressed = false;
            } else {
                conn.press("left");
                leftPressed = true;
            }
            conn.vibrateAction();
            return;
        }
        // A mouse-type action clicks its named button once; every other id, including one that
        // resolves to none, goes to performAction.
        ActionCatalog.Action a = ActionCatalog.byIdOrNone(id);
        if (ActionCatalog.TYPE_MOUSE.equals(a.type)) {
            conn.click(a.value, 1);
            conn.vibrateAction();
        } else {
            conn.performAction(a, false);
            conn.vibrateAction();
        }
    }

    /** 多指滑动手势：取主方向（左/右/上/下），执行该方向分配的动作。 */
    private void runMultiSwipe(String upId, String downId, String leftId, String rightId,
                               float dx, float dy) {
        // 取主方向：哪个轴幅度更大。
        String id;
        // The larger axis wins and ties go to vertical, e.g. dx -30 and dy 10 select the left
        // action, while dx 10 and dy 10 select down.
        if (Math.abs(dx) > Math.abs(dy)) {
            id = dx > 0 ? rightId : leftId;
        } else {
            id = dy > 0 ? downId : upId;
        }
        ActionCatalog.Action a = ActionCatalog.byIdOrNone(settings.gestureAction(id));
        // An unassigned direction returns early, so no vibration is given.
        if (a.isNone()) return;
        if (ActionCatalog.TYPE_MOUSE.equals(a.type)) {
            conn.click(a.value, 1);
        } else {
            conn.performAction(a, false);
        }
        conn.vibrateAction();
    }

    /**
     * 运行一个可配置的触控板操作（双指点击/三指点击/四指点击）。
     * 若用户把它分配为鼠标点击，点击该按钮；
     * 若未分配，则回落到默认按钮；
     * 否则经 performAction 执行。
     */
    private void runTouchpadAction(String gestureKey, String defaultButton) {
        // Mouse-type actions click their button, an unassigned gesture clicks the default button,
        // and anything else runs through performAction; all three end with a tick vibration.
        ActionCatalog.Action a = ActionCatalog.byIdOrNone(settings.gestureAction(gestureKey));
        if (ActionCatalog.TYPE_MOUSE.equals(a.type)) {
            conn.click(a.value, 1);
        } else if (a.isNone()) {
            conn.click(defaultButton, 1);
        } else {
            conn.performAction(a, false);
        }
        conn.vibrateTick();
    }

    private void scheduleFlush() {
        if (flushScheduled) return;
        flushScheduled = true;
        handler.postDelayed(flushRunnable, FLUSH_INTERVAL_MS);
    }

    private void flushNow() {
        // The accumulators are zeroed before sending, so movement arriving during conn.move starts
        // a fresh batch.
        float dx = pendingDx, dy = pendingDy;
        pendingDx = 0; pendingDy = 0;
        if (dx == 0 && dy == 0) return;
        conn.move(dx, dy);
    }

    /** 松开 / 重置：保底放掉按着的左键，刷出残留位移。 */
    public void release() {
        // Clearing every callback also drops a queued single click and any pending long-press
        // checks, not just the flush.
        handler.removeCallbacksAndMessages(null);
        flushScheduled = false;  // its runnable was just removed
        flushNow();
        if (leftPressed) { conn.release("left"); leftPressed = false; }
        // The engine is reset last, after the button and movement state are settled.
        engine.reset(this);
    }

    // -------------------------------------------------------------
    // 静态访问当前附着在窗口上的 TrackpadView（弱引用）。
    // -------------------------------------------------------------
    private static WeakReference<TrackpadView> sCurrent;

    /**
     * Returns null when no view is attached or the referenced view has been collected.
     */
    public static TrackpadView currentView() {
        return sCurrent == null ? null : sCurrent.get();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The most recently attached view becomes current.
        sCurrent = new WeakReference<>(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears the reference only if it still points at this view, so detaching an older view
        // cannot erase a newer one.
        if (currentView() == this) sCurrent = null;
        super.onDetachedFromWindow();
    }
}
