/*
 * Turns raw touch events on a drawn remote-control disc into discrete gestures delivered to a
 * Sink. On down, onTouchEvent records the position and time and starts a long-press timer on a
 * main-thread Handler; a second pointer or enough movement cancels it. On up, finishGesture
 * classifies the gesture by total displacement, pointer count and duration. Single taps are held
 * back for the double-tap window so that a second tap can turn them into one onDoubleTap, and
 * onZoneEnter/onZoneExit bracket each touch sequence. release should be called when the view is
 * discarded so pending timers do not fire later.
 */
package com.torneno.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * 主界面遥控触控板。
 *
 * <ul>
 *   <li>四方向轻滑（单指） → {@link Sink#onSwipe}</li>
 *   <li>单击 → {@link Sink#onTap}</li>
 *   <li>双击 → {@link Sink#onDoubleTap}</li>
 *   <li>长按 → {@link Sink#onLongPress}</li>
 *   <li>双指上/下滑 → {@link Sink#onTwoFingerSwipe}</li>
 * </ul>
 *
 * 位移超过阈值算作方向手势；否则按住时间不超过 {@code tapMaxMs} 时按单击处理，
 * 两次单击间隔不超过 {@code doubleTapMs} 算作双击。
 */
public class RemotePadView extends View {

    /**
     * Callbacks arrive on the main thread, either straight from touch dispatch or from Handler
     * posts.
     */
    public interface Sink {
        void onSwipe(int direction);
        void onTap();
        void onDoubleTap();
        void onLongPress();
        void onTwoFingerSwipe(int direction);
        void onZoneEnter();
        void onZoneExit();
    }

    public static final int DIR_UP = 0;
    public static final int DIR_DOWN = 1;
    public static final int DIR_LEFT = 2;
    public static final int DIR_RIGHT = 3;

    private final Sink sink;
    /**
     * The posted runnables read and write the same fields as onTouchEvent, which works without
     * locking because both run on the main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Theme.Palette palette;
    private float thresholdPx;
    /**
     * Unlike the other timings, no constructor argument or setter changes this value.
     */
    private long tapMaxMs = 220;
    private long doubleTapMs = 300;
    private long longPressMs = 500;
    /**
     * Reset to 1 on each down and raised by ACTION_POINTER_DOWN, so it records whether a second
     * finger ever joined the gesture.
     */
    private int pointersAtDown = 1;
    private boolean firedLongPress;
    private boolean tracking;
    private long downTime;
    private float downX, downY;
    private Runnable longPressRunnable;
    /**
     * Long.MIN_VALUE means no tap is pending; any other value is the up time of a tap that may
     * still become the first half of a double tap.
     */
    private long lastTapTime = Long.MIN_VALUE;

    public RemotePadView(Context ctx, Sink sink, Theme.Palette palette,
                         int thresholdDp, int doubleTapMs, int longPressMs) {
        super(ctx);
        this.sink = sink;
        // Converts dp to pixels; for example, 24 dp at density 2.75 gives a 66 px threshold.
        this.thresholdPx = thresholdDp * getResources().getDisplayMetrics().density;
        this.doubleTapMs = doubleTapMs;
        this.longPressMs = longPressMs;
        applyPalette(palette);
        setContentDescriptionForMode("arrow");
        setClickable(true);
        setFocusable(true);
    }

    /** 注入当前调色板。 */
    public void applyPalette(Theme.Palette p) {
        this.palette = p;
        bgPaint.setColor(p.warm);
        discPaint.setShader(new RadialGradient(0.5f, 0.5f, 0.5f,
            new int[] { Theme.alpha(p.primary, 0.10f), Theme.alpha(p.primary, 0.02f) },
            null, Shader.TileMode.CLAMP));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(1.5f * getResources().getDisplayMetrics().density);
        ringPaint.setColor(Theme.alpha(p.textSecondary, 0.28f));
        centerPaint.setColor(p.primary);
        glyphPaint.setColor(Theme.alpha(p.text, 0.85f));
        glyphPaint.setTextSize(26 * getResources().getDisplayMetrics().density);
        glyphPaint.setTextAlign(Paint.Align.CENTER);
        hintPaint.setColor(Theme.alpha(p.textSecondary, 0.75f));
        hintPaint.setTextSize(11 * getResources().getDisplayMetrics().density);
        hintPaint.setTextAlign(Paint.Align.CENTER);
        // Redraws so a palette change shows immediately.
        invalidate();
    }

    public void setContentDescriptionForMode(String mode) {
        String touchMode;
        if ("mouse".equals(mode)) {
            touchMode = "上下左右滑动移动电脑鼠标指针";
        } else if ("volume".equals(mode)) {
            touchMode = "上滑增加音量，下滑降低音量";
        } else if ("custom".equals(mode)) {
            touchMode = "上下左右滑动执行自定义快捷键";
        } else {
            touchMode = "上下左右滑动控制电脑方向键";
        }
        // Sets the accessibility text for the pad; any unrecognised mode falls back to the
        // arrow-key wording.
        setContentDescription(
            "遥控器方向区：" + touchMode + "，中心单击回车，中心双击播放暂停，"
                + "双指上下滑调音量，长按执行自定义动作");
    }

    public void setThresholdDp(int dp) {
        // thresholdPx is read on every move and up event, so a change also affects a gesture
        // already in progress.
        this.thresholdPx = dp * getResources().getDisplayMetrics().density;
    }

    public void setLongPressMs(int ms) {
        // Only timers scheduled on a later ACTION_DOWN use the new delay; a timer that is already
        // running keeps the old one.
        this.longPressMs = ms;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        float cx = w / 2f;
        float cy = h / 2f;

        // 全画布暖色圆角底
        float r = Ui.dpf(getContext(), Theme.RADIUS_28_BIG_CARD);
        canvas.drawRoundRect(0, 0, w, h, r, r, bgPaint);

        // 圆盘光环 + 描边
        float discR = Math.min(w, h) * 0.42f;
        canvas.save();
        canvas.translate(cx - discR, cy - discR);
        canvas.scale(discR * 2f, discR * 2f);
        canvas.drawCircle(0.5f, 0.5f, 0.5f, discPaint);
        canvas.restore();
        canvas.drawCircle(cx, cy, discR, ringPaint);

        // 四向箭头位置（圆环尺寸的 0.72 倍，避免贴边）
        float armR = discR * 0.72f;
        // Moving the baseline down by about a third of the text size makes each glyph sit visually
        // centred on its anchor point.
        float tb = glyphPaint.getTextSize() * 0.35f;
        canvas.drawText("↑", cx, cy - armR + tb, glyphPaint);
        canvas.drawText("↓", cx, cy + armR + tb, glyphPaint);
        canvas.drawText("←", cx - armR, cy + tb, glyphPaint);
        canvas.drawText("→", cx + armR, cy + tb, glyphPaint);

        // 中心 OK 主色实心圆 + 高亮色 OK 字（无调色板时为白色）
        float okR = discR * 0.26f;
        canvas.drawCircle(cx, cy, okR, centerPaint);
        Paint okPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        okPaint.setColor(Theme.alpha(palette == null ? Theme.N5 : palette.highlight, 0.55f));
        okPaint.setTextAlign(Paint.Align.CENTER);
        okPaint.setTextSize(okR * 0.72f);
        canvas.drawText("OK", cx, cy + okR * 0.26f, okPaint);
    }

    private int paletteText() {
        return glyphPaint.getColor();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = getParent();
                // Stops scrolling parents from taking over the gesture while a finger is on the
                // pad; this is released again on up or cancel.
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                tracking = true;
                downTime = ev.getEventTime();
                downX = ev.getX();
                downY = ev.getY();
                // Per-gesture state is reset so the pointer count and long-press flag from the
                // previous touch do not leak into this one.
                pointersAtDown = 1;
                firedLongPress = false;
                if (sink != null) sink.onZoneEnter();
                scheduleLongPress();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Any extra finger cancels the long press and switches finishGesture to two-finger
                // classification.
                pointersAtDown = ev.getPointerCount();
                cancelLongPressTimer();
                return true;
            case MotionEvent.ACTION_MOVE:
                // 位移超过半个阈值就取消长按定时器：手势变成方向滑动了。
                float dx = Math.abs(ev.getX() - downX);
                float dy = Math.abs(ev.getY() - downY);
                // Movement of half the threshold cancels the long press; with a 66 px threshold,
                // the timer stops after 33 px even though a swipe needs more than 66 px.
                if (dx > thresholdPx * 0.5f || dy > thresholdPx * 0.5f) {
                    cancelLongPressTimer();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                ViewParent p = getParent();
                if (p != null) p.requestDisallowInterceptTouchEvent(false);
                cancelLongPressTimer();
                // An up or cancel without a tracked down is ignored, so gesture and zone-exit
                // callbacks fire at most once per down.
                if (!tracking) {
                    return true;
                }
                tracking = false;
                // A cancel ends the zone but emits no gesture.
                if (action == MotionEvent.ACTION_CANCEL) {
                    if (sink != null) sink.onZoneExit();
                    return true;
                }
                finishGesture(ev);
                if (sink != null) sink.onZoneExit();
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private void finishGesture(MotionEvent up) {
        float totalDx = up.getX() - downX;
        float totalDy = up.getY() - downY;
        long dt = up.getEventTime() - downTime;

        float adx = Math.abs(totalDx);
        float ady = Math.abs(totalDy);

        // With two or more fingers, only a mostly vertical move beyond the threshold counts.
        // Horizontal or short two-finger gestures produce nothing, never a tap, and getX/getY here
        // read the first pointer.
        if (pointersAtDown >= 2) {
            if (ady > thresholdPx && ady >= adx) {
                if (sink != null)
                    sink.onTwoFingerSwipe(
                        totalDy < 0 ? DIR_UP : DIR_DOWN);
            }
            return;
        }

        if (ady > thresholdPx || adx > thresholdPx) {
            // Ties go to vertical, so a 100 px by 100 px move is a vertical swipe; a negative dy
            // means up because screen y grows downward.
            if (ady >= adx) {
                if (sink != null)
                    sink.onSwipe(totalDy < 0 ? DIR_UP : DIR_DOWN);
            } else {
                if (sink != null)
                    sink.onSwipe(totalDx < 0 ? DIR_LEFT : DIR_RIGHT);
            }
            return;
        }

        // 长按已经发出：本轮不再追加单击/双击。
        if (firedLongPress) return;

        // 位移小于阈值，归类为单击/双击：相隔 ≤ doubleTapMs 视为双击。
        if (dt > tapMaxMs) {
            // 按住太久，不算单击；忽略。
            return;
        }
        // Only taps held for at most tapMaxMs reach this point. Taps released at 1000 ms and 1250
        // ms, with doubleTapMs 300, give one onDoubleTap and no onTap.
        long now = up.getEventTime();
        if (lastTapTime != Long.MIN_VALUE && now - lastTapTime <= doubleTapMs) {
            // Clearing the stamp stops a third tap from pairing with this one and turns the
            // pending single-tap runnable into a no-op.
            lastTapTime = Long.MIN_VALUE;
            if (sink != null) sink.onDoubleTap();
        } else {
            lastTapTime = now;
            // 延迟 doubleTapMs + 10ms 后提交单击；期间若出现第二次单击，
            // lastTapTime 被清空或换成新单击的时间，不再触发本次 onTap。
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 10 ms after the double-tap window closes, so a second tap arriving
                    // exactly at doubleTapMs has already cleared the stamp.
                    if (lastTapTime == now && sink != null) {
                        sink.onTap();
                    }
                }
            }, doubleTapMs + 10);
        }
    }

    private void scheduleLongPress() {
        // Any previous timer is cancelled first, so at most one long-press runnable is ever
        // pending.
        cancelLongPressTimer();
        longPressRunnable = new Runnable() {
            @Override
            public void run() {
                // The flag is set before the callback so the following up skips tap
                // classification.
                firedLongPress = true;
                if (sink != null) sink.onLongPress();
            }
        };
        handler.postDelayed(longPressRunnable, longPressMs);
    }

    private void cancelLongPressTimer() {
        if (longPressRunnable != null) {
            handler.removeCallbacks(longPressRunnable);
            // Nulling the field makes a later cancel a no-op.
            longPressRunnable = null;
        }
    }

    public void release() {
        // Removes every pending long-press and deferred-tap runnable, so no Sink callback arrives
        // after release.
        handler.removeCallbacksAndMessages(null);
    }
}
