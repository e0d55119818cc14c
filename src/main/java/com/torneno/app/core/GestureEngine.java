/*
 * Turns raw touch samples (phase, finger count, coordinates, time) into trackpad-style gesture
 * events delivered to a caller-supplied Sink. onTouch routes each sample to onDown, onMove, onUp
 * or onCancel, which share one state field plus the down point, the last point, the farthest
 * distance from the down point and the scroll accumulators. onDown picks the starting state,
 * onMove may promote it to moving, scrolling or dragging, and onUp decides taps, double taps,
 * swipes or drag end before returning to idle. Long press needs the caller to poll checkLongPress
 * with the current time, since nothing inside runs on a timer. lastTapTime outlives each gesture
 * and links one tap to the next.
 */
package com.torneno.app.core;

/**
 * 将原始触摸流转换为触控板语义的结构化事件。
 *
 * <ol>
 *   <li><b>单指 MOVE</b>：超过 slop 后发出每次移动的 delta。</li>
 *   <li><b>TAP</b>：短时间且未移动的单指点击，带 pendingDouble 标记，表示它可能是双击的第一次点击。</li>
 *   <li><b>DOUBLE_TAP</b>：双击窗口内的第二次点击。</li>
 *   <li><b>LONG_PRESS</b>：按住时触发一次。</li>
 *   <li><b>SCROLL</b>：双指移动，累积 delta 后按整数刻度发出，小数部分保留累加。
 *       scrollScale 控制灵敏度，naturalScroll 控制方向。</li>
 *   <li><b>多指</b>：双指点击 → TWO_FINGER_TAP，三指/四指点击 → THREE_FINGER_TAP / FOUR_TAP，
 *       三/四指滑动 → THREE_SWIPE / FOUR_SWIPE。</li>
 *   <li><b>DRAG</b>：点击后在双击窗口内再次按住并移动，进入拖动。</li>
 * </ol>
 *
 * 双击窗口长度为 {@link Config#doubleTapMs}，可通过 {@link #getDoubleTapWindowMs()} 获取。
 */
public class GestureEngine {

    // —— 事件类型 ——  
    public static final int EV_MOVE = 1;
    public static final int EV_TAP = 2;
    public static final int EV_DOUBLE_TAP = 3;
    public static final int EV_LONG_PRESS = 4;
    /** 双指滑动换算出的滚轮刻度。 */
    public static final int EV_SCROLL = 5;
    public static final int EV_TWO_FINGER_TAP = 6;
    public static final int EV_THREE_FINGER_TAP = 7;
    public static final int EV_DRAG_START = 8;
    public static final int EV_DRAG_MOVE = 9;
    public static final int EV_DRAG_END = 10;
    public static final int EV_CANCEL = 11;
    /** 三指滑动，dx/dy 为方向（-1/0/1）。 */
    public static final int EV_THREE_SWIPE = 12;
    /** 四指及以上滑动，dx/dy 为方向（-1/0/1）。 */
    public static final int EV_FOUR_SWIPE = 13;
    /** 四指及以上点击。 */
    public static final int EV_FOUR_TAP = 14;

    /**
     * {@link #onTouch} 的触摸阶段；其他值按取消处理。
     */
    public static final int P_DOWN = 0;
    public static final int P_MOVE = 1;
    public static final int P_UP = 2;
    public static final int P_CANCEL = 3;

    /** 手势事件。 */
    public static final class Event {
        /**
         * Meaning of dx/dy depends on type: pixel offsets for MOVE and DRAG_MOVE, whole notches
         * for SCROLL, -1/0/1 directions for swipes, and zero for every other type.
         */
        public final int type;
        public final float dx;
        public final float dy;
        /**
         * 仅在 {@link #EV_TAP} 上为 true：该点击可能是双击的第一次点击。
         */
        public final boolean pendingDouble;

        Event(int type, float dx, float dy, boolean pendingDouble) {
            this.type = type;
            this.dx = dx;
            this.dy = dy;
            this.pendingDouble = pendingDouble;
        }

        @Override
        public String toString() {
            return "Event{" + "type=" + nameOf(type) + ", dx=" + dx + ", dy=" + dy
                    + (pendingDouble ? ", pending" : "") + '}';
        }

        /**
         * Used by toString; an unrecognised type yields a label such as "UNKNOWN(99)" instead of
         * throwing.
         */
        public static String nameOf(int type) {
            switch (type) {
                case EV_MOVE:
                    return "MOVE";
                case EV_TAP:
                    return "TAP";
                case EV_DOUBLE_TAP:
                    return "DOUBLE_TAP";
                case EV_LONG_PRESS:
                    return "LONG_PRESS";
                case EV_SCROLL:
                    return "SCROLL";
                case EV_TWO_FINGER_TAP:
                    return "TWO_FINGER_TAP";
                case EV_THREE_FINGER_TAP:
                    return "THREE_FINGER_TAP";
                case EV_THREE_SWIPE:
                    return "THREE_SWIPE";
                case EV_FOUR_SWIPE:
                    return "FOUR_SWIPE";
                case EV_FOUR_TAP:
                    return "FOUR_TAP";
                case EV_DRAG_START:
                    return "DRAG_START";
                case EV_DRAG_MOVE:
                    return "DRAG_MOVE";
                case EV_DRAG_END:
                    return "DRAG_END";
                case EV_CANCEL:
                    return "CANCEL";
                default:
                    return "UNKNOWN(" + type + ")";
            }
        }
    }

    /**
     * 手势识别的阈值参数，默认值按屏幕 density 缩放。
     */
    public static final class Config {
        /**
         * Fields are public and mutable, and the engine reads them on each sample, so edits made
         * through getConfig apply from the next touch.
         */
        public float slopPx;
        public long tapMaxMs;
        public long doubleTapMs;
        public long longPressMs;
        public float twoFingerScrollPx;
        public float multiTapTolerancePx;
        public float scrollPxPerNotch;
        public float dragStartPx;
        /** 自然滚动：垂直滚动方向取反。默认 true。 */
        public boolean naturalScroll;
        /** 滚动刻度的灵敏度乘数（1.0=基线）。 */
        public float scrollScale;
        /** 识别多指滑动所需的最小位移。 */
        public float multiSwipeThresholdPx;

        public Config(float density) {
            this.slopPx = 8f * density;
            this.tapMaxMs = 220;
            this.doubleTapMs = 300;
            this.longPressMs = 500;
            this.twoFingerScrollPx = 12f * density;
            this.multiTapTolerancePx = twoFingerScrollPx;
            // At density 3 this gives 40 px of finger travel per scroll notch.
            this.scrollPxPerNotch = 40f * density / 3f;
            this.dragStartPx = slopPx;
            this.naturalScroll = true;
            this.scrollScale = 1f;
            this.multiSwipeThresholdPx = 72f * density;
        }

        /**
         * 多指点击的最长持续时间（毫秒）。
         */
        public long multiTapMaxMs() {
            // A fixed 250 ms that, unlike the fields, neither scales with density nor can be
            // changed per instance.
            return 250;
        }
    }

    private final Config cfg;

    /** 事件消费者。 */
    public interface Sink {
        void onGestureEvent(Event event);
    }

    /**
     * 使用按 density 缩放的默认 {@link Config}。
     */
    public GestureEngine(float density) {
        this(new Config(density));
    }

    /**
     * 使用给定的配置；config 为 null 时抛出 {@link IllegalArgumentException}。
     */
    public GestureEngine(Config config) {
        if (config == null) throw new IllegalArgumentException("config 不能为空");
        // The config is held by reference, not copied.
        this.cfg = config;
    }

    /**
     * 返回当前配置。
     */
    public Config getConfig() {
        return cfg;
    }

    /**
     * 双击窗口时长（毫秒）。
     */
    public long getDoubleTapWindowMs() {
        return cfg.doubleTapMs;
    }

    /**
     * 是否处于拖动状态。
     */
    public boolean isDragging() {
        return state == ST_DRAGGING;
    }

    /**
     * 回到空闲状态；若正在拖动且 sink 非空，先发出 DRAG_END。
     */
    public void reset(Sink sink) {
        // Only an active drag gets a closing DRAG_END; lastTapTime is left as is, so a down right
        // after reset can still arm a drag.
        if (state == ST_DRAGGING && sink != null) {
            sink.onGestureEvent(new Event(EV_DRAG_END, 0, 0, false));
        }
        state = ST_IDLE;
        pointersAtDown = 0;
        maxDist = 0f;
        scrollAccum = 0f;
        scrollFrac = 0f;
        scrollFracX = 0f;
        resetScrollAxis();
        longPressFired = false;
    }

    /**
     * 输入一次触摸。
     *
     * @param type    P_DOWN, P_MOVE, P_UP；其他值视为取消
     */
    public void onTouch(int type, int pointerCount, float x, float y, long timeMs, Sink sink) {
        // Any phase outside 0..2 goes to onCancel, which calls sink without a null check, unlike
        // reset.
        switch (type) {
            case P_DOWN:
                onDown(pointerCount, x, y, timeMs, sink);
                break;
            case P_MOVE:
                onMove(pointerCount, x, y, timeMs, sink);
                break;
            case P_UP:
                onUp(pointerCount, x, y, timeMs, sink);
                break;
            default:
                onCancel(sink);
                break;
        }
    }

    // —— 状态 ——  

    private static final int ST_IDLE = 0;
    private static final int ST_DOWN = 1;        // 单指按下
    private static final int ST_MOVING = 2;      // 单指移动
    private static final int ST_MULTI = 3;       // 多指按下
    private static final int ST_SCROLLING = 4;   // 双指滚动
    private static final int ST_LONG = 5;        // 已触发长按
    private static final int ST_DRAG_MAYBE = 6;  // 双击窗口内再次按下，等待移动
    private static final int ST_DRAGGING = 7;    // 正在拖动

    /**
     * Only onDown leaves ST_IDLE; onUp and onCancel always return here.
     */
    private int state = ST_IDLE;

    // —— 手势数据 ——  

    private float downX, downY;          // 按下点坐标（多指时为最后一次按下）
    private float lastX, lastY;          // 上一次移动的坐标
    private long downTime;               // 按下时间
    private float maxDist;               // 距按下点的最大距离
    private int pointersAtDown;          // 按下时的手指数
    private float scrollAccum;           // 滚动累计
    private float scrollFrac;            // 垂直滚动的小数部分（刻度）
    private float scrollFracX;           // 水平滚动的小数部分（刻度）
    private int scrollAxis;              // 0=未锁定，1=垂直（↑↓），2=水平（←→）
    private float axisAccumDx, axisAccumDy; // 锁定轴之前的累计位移
    private boolean longPressFired;

    /**
     * Long.MIN_VALUE means no tap is recorded; it is tested before subtracting because nowMs -
     * Long.MIN_VALUE overflows to a negative value that would otherwise pass the window check.
     */
    private long lastTapTime = Long.MIN_VALUE;
    private long dragArmTime = Long.MIN_VALUE;

    /**
     * 单指按住超过 longPressMs 且未移动时发出 LONG_PRESS；返回是否触发。
     */
    public boolean checkLongPress(long nowMs, Sink sink) {
        // Fires only from ST_DOWN, so drag-armed and multi-finger presses never long-press here.
        // Example: downTime 1000 and longPressMs 500 fire on the first poll at 1500 or later,
        // provided maxDist stayed under slopPx. Switching to ST_LONG makes the later up emit
        // nothing.
        if (longPressFired) return false;
        if (state != ST_DOWN) return false;
        if (maxDist >= cfg.slopPx) return false;
        if (nowMs - downTime < cfg.longPressMs) return false;

        longPressFired = true;
        state = ST_LONG;
        sink.onGestureEvent(new Event(EV_LONG_PRESS, 0, 0, false));
        return true;
    }

    /**
     * 给定时间是否仍在上次点击的双击窗口内。
     */
    public boolean inDoubleTapWindow(long nowMs) {
        return lastTapTime != Long.MIN_VALUE && nowMs - lastTapTime <= cfg.doubleTapMs;
    }

    private void onDown(int pointerCount, float x, float y, long nowMs, Sink sink) {
        // A count of 0 is handled as a single finger.
        if (pointerCount <= 1) {
            // 单指按下
            downX = x;
            downY = y;
            lastX = x;
            lastY = y;
            downTime = nowMs;
            maxDist = 0f;
            longPressFired = false;
            pointersAtDown = 1;
            // 上次点击后在双击窗口内再次按下：可能是按住拖动
            if (lastTapTime != Long.MIN_VALUE && nowMs - lastTapTime <= cfg.doubleTapMs) {
                state = ST_DRAG_MAYBE;
                dragArmTime = nowMs;
                // DRAG_START 等到移动超过阈值后才发出；不移动直接抬起则为双击
            } else {
                state = ST_DOWN;
            }
        } else {
            // 多指按下：以最后一次按下的位置重新开始
            downX = x;
            downY = y;
            lastX = x;
            lastY = y;
            downTime = nowMs;
            maxDist = 0f;
            pointersAtDown = pointerCount;
            state = ST_MULTI;
            scrollAccum = 0f;
            scrollFrac = 0f;
            longPressFired = false;
        }
    }

    private void onMove(int pointerCount, float x, float y, long nowMs, Sink sink) {
        // lastX/lastY are updated before the state switch so per-step deltas stay correct in every
        // state, while d always measures from the down point.
        float dx = x - lastX;
        float dy = y - lastY;
        lastX = x;
        lastY = y;
        float d = (float) Math.hypot(x - downX, y - downY);
        if (d > maxDist) maxDist = d;

        switch (state) {
            case ST_DOWN:
                // The first MOVE carries the whole offset from the down point so the slop distance
                // is not lost: with slopPx 8, reaching 10 px to the right emits MOVE(10, 0).
                if (d > cfg.slopPx) {
                    state = ST_MOVING;
                    sink.onGestureEvent(
                        new Event(EV_MOVE, x - downX, y - downY, false));
                    lastX = x;
                    lastY = y;
                }
                break;

            case ST_MOVING:
                // 单指移动：发出相对上次的位移
                if (dx != 0 || dy != 0) {
                    sink.onGestureEvent(new Event(EV_MOVE, dx, dy, false));
                }
                break;

            case ST_MULTI:
                // Only two-finger presses scroll; three or more stay in ST_MULTI and are judged as
                // tap or swipe on release.
                if (pointersAtDown <= 2 && d > cfg.twoFingerScrollPx) {
                    state = ST_SCROLLING;
                    scrollFrac = 0f;
                    scrollFracX = 0f;
                    resetScrollAxis();
                    // 从按下点开始计算，包含超过阈值之前的位移
                    emitScrollFromPixels(x - downX, y - downY, sink);
                }
                break;

            case ST_SCROLLING:
                emitScrollFromPixels(dx, dy, sink);
                break;

            case ST_DRAG_MAYBE:
                // d here is measured from the second press, not from the earlier tap.
                if (d > cfg.dragStartPx) {
                    state = ST_DRAGGING;
                    sink.onGestureEvent(new Event(EV_DRAG_START, 0, 0, false));
                    // 首次位移从按下点算起，阈值内的移动不会丢失
                    sink.onGestureEvent(new Event(EV_DRAG_MOVE, x - downX, y - downY, false));
                } else if (d > cfg.slopPx) {
                    // 介于 slop 和 dragStartPx 之间：同样开始拖动
                    state = ST_DRAGGING;
                    sink.onGestureEvent(new Event(EV_DRAG_START, 0, 0, false));
                    sink.onGestureEvent(new Event(EV_DRAG_MOVE, x - downX, y - downY, false));
                }
                break;

            case ST_DRAGGING:
                // 拖动中：发出每次移动的位移
                if (dx != 0 || dy != 0) {
                    sink.onGestureEvent(new Event(EV_DRAG_MOVE, dx, dy, false));
                }
                break;

            default:
                break;
        }
    }

    /**
     * 将双指位移换算为滚轮刻度。先累计位移以锁定轴（水平位移需超过垂直的 1.5 倍才锁定为水平），
     * 然后在该轴上累积小数刻度，满一格即发出 SCROLL。naturalScroll 使垂直方向取反。
     * scrollPxPerNotch 非正时不发出任何事件。
     */
    private void emitScrollFromPixels(float dx, float dy, Sink sink) {
        // With a non-positive notch size nothing accumulates, so no SCROLL is emitted.
        if (cfg.scrollPxPerNotch <= 0f) return; // 避免除以零
        float sign = cfg.naturalScroll ? -1f : 1f;

        if (scrollAxis == 0) {
            // 累计位移达到阈值后再锁定轴
            axisAccumDx += dx;
            axisAccumDy += dy;
            float ax = Math.abs(axisAccumDx), ay = Math.abs(axisAccumDy);
            // Locking waits for combined travel of two thirds of twoFingerScrollPx, 8 px at
            // density 1. Horizontal needs ax > 1.5 × ay: ax 9, ay 5 locks horizontal (9 > 7.5), ax
            // 6, ay 5 locks vertical. Once locked, the other axis is ignored until
            // resetScrollAxis.
            if (ax + ay < cfg.twoFingerScrollPx * 0.6666667f) return;
            scrollAxis = ax > ay * 1.5f ? 2 : 1;
            // The buffered travel is replayed as this step's movement, so the pixels before the
            // lock still count.
            dx = axisAccumDx;
            dy = axisAccumDy;
            axisAccumDx = 0f;
            axisAccumDy = 0f;
        }

        if (scrollAxis == 2) {
            // 水平滚动不受 naturalScroll 影响
            scrollFracX += (dx / cfg.scrollPxPerNotch) * cfg.scrollScale;
            int n = (int) scrollFracX;
            if (n != 0) {
                scrollFracX -= n;
                sink.onGestureEvent(new Event(EV_SCROLL, n, 0, false));
            }
        } else {
            // Example at density 3 with naturalScroll: fingers moving 60 px down add -1.5, the
            // cast truncates toward zero to -1, and -0.5 stays, so remainders carry in both
            // directions.
            scrollFrac += (dy / cfg.scrollPxPerNotch) * sign * cfg.scrollScale;
            int n = (int) scrollFrac; // 向零取整，余数留待下次累积
            if (n != 0) {
                scrollFrac -= n;
                sink.onGestureEvent(new Event(EV_SCROLL, 0, n, false));
            }
        }
    }

    private void resetScrollAxis() {
        scrollAxis = 0;
        axisAccumDx = 0f;
        axisAccumDy = 0f;
    }

    private void onUp(int pointerCount, float x, float y, long nowMs, Sink sink) {
        // For multi-finger gestures downTime is the last finger's down, so dur runs from there.
        long dur = nowMs - downTime;

        switch (state) {
            case ST_DOWN:
                // With defaults a tap must stay under slopPx and last at most 220 ms.
                if (maxDist < cfg.slopPx && dur <= cfg.tapMaxMs) {
                    if (lastTapTime != Long.MIN_VALUE && nowMs - lastTapTime <= cfg.doubleTapMs) {
                        // 双击
                        lastTapTime = Long.MIN_VALUE;
                        dragArmTime = Long.MIN_VALUE;
                        sink.onGestureEvent(new Event(EV_DOUBLE_TAP, 0, 0, false));
                    } else {
                        // 单击：pendingDouble 表示可能成为双击
                        lastTapTime = nowMs;
                        sink.onGestureEvent(new Event(EV_TAP, 0, 0, true));
                    }
                } else if (!longPressFired && maxDist < cfg.slopPx && dur > cfg.tapMaxMs) {
                    // 按住超过 tapMaxMs 且未移动：抬起时补发长按
                    longPressFired = true;
                    sink.onGestureEvent(new Event(EV_LONG_PRESS, 0, 0, false));
                }
                break;

            case ST_MULTI:
                // 时间短且几乎未移动为多指点击，按手指数区分；否则可能是多指滑动
                if (dur <= cfg.multiTapMaxMs() && maxDist < cfg.multiTapTolerancePx) {
                    if (pointersAtDown == 2) {
                        sink.onGestureEvent(new Event(EV_TWO_FINGER_TAP, 0, 0, false));
                    } else if (pointersAtDown == 3) {
                        sink.onGestureEvent(new Event(EV_THREE_FINGER_TAP, 0, 0, false));
                    } else if (pointersAtDown >= 4) {
                        sink.onGestureEvent(new Event(EV_FOUR_TAP, 0, 0, false));
                    }
                } else if (pointersAtDown >= 3 && maxDist >= cfg.multiSwipeThresholdPx) {
                    // 三/四指滑动：方向取位移较大的轴
                    float dx = x - downX, dy = y - downY;
                    // Direction compares the release point with the last down point, and ties go
                    // vertical: dx -100, dy 30 gives (-1, 0). A swipe also needs maxDist of at
                    // least multiSwipeThresholdPx, 72 px at density 1.
                    boolean horizontal = Math.abs(dx) > Math.abs(dy);
                    int dirA = horizontal ? (dx > 0 ? 1 : -1) : 0; // +1=右
                    int dirB = horizontal ? 0 : (dy > 0 ? 1 : -1);  // +1=下
                    int ev = pointersAtDown >= 4 ? EV_FOUR_SWIPE : EV_THREE_SWIPE;
                    sink.onGestureEvent(new Event(ev, dirA, dirB, false));
                }
                break;

            case ST_DRAGGING:
                // Drag end is reported on any release while dragging, whatever the distance or
                // duration.
                sink.onGestureEvent(new Event(EV_DRAG_END, 0, 0, false));
                break;

            case ST_DRAG_MAYBE:
                // A release before the drag starts counts as the double tap, with no limit on how
                // long the second press was held.
                if (maxDist < cfg.dragStartPx) {
                    // 未开始拖动就抬起：视为双击
                    lastTapTime = Long.MIN_VALUE;
                    dragArmTime = Long.MIN_VALUE;
                    sink.onGestureEvent(new Event(EV_DOUBLE_TAP, 0, 0, false));
                }
                break;

            default:
                break;
        }

        // Every release returns to idle, even when the count says fingers remain down.
        state = ST_IDLE;
        pointersAtDown = 0;
        maxDist = 0f;
        scrollAccum = 0f;
        scrollFrac = 0f;
        scrollFracX = 0f;
        resetScrollAxis();
        longPressFired = false;

        // 双击窗口已过期则清除上次点击
        if (lastTapTime != Long.MIN_VALUE && nowMs - lastTapTime > cfg.doubleTapMs) {
            lastTapTime = Long.MIN_VALUE;
        }
    }

    private void onCancel(Sink sink) {
        // DRAG_END is sent before CANCEL so a consumer always sees the drag closed first;
        // lastTapTime is kept across the cancel.
        if (state == ST_DRAGGING) {
            // 拖动中取消时先结束拖动
            sink.onGestureEvent(new Event(EV_DRAG_END, 0, 0, false));
        }
        sink.onGestureEvent(new Event(EV_CANCEL, 0, 0, false));
        state = ST_IDLE;
        pointersAtDown = 0;
        maxDist = 0f;
        scrollAccum = 0f;
        scrollFrac = 0f;
        longPressFired = false;
    }
}
