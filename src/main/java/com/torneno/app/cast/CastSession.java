/*
 * Runs the control side of a cast while the activity is visible. It observes Conn, sends hello,
 * start and a state subscription once per active connection, and each second reports stats
 * gathered from CastWsSink. Incoming server messages are decoded with CastControl and turned into
 * Host callbacks, routed by postUi onto the main thread and dropped once the activity is
 * finishing. A started message stores the media session id and binds CastWsSink to it before the
 * host hears of it. Calls must follow the activity lifecycle: onResume registers the observer and
 * starts stats, onPause undoes both, and onDestroy also sends stop.
 */
package com.torneno.app.cast;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.torneno.app.Conn;

import java.util.Map;

/**
 * 投屏会话编排：连接可用时发 hello+start → 收到 cast.started 绑定 msid →
 * 掉线后再连上时重发 hello+start → 每秒 cast.stats。
 * <p>
 * 生命周期：{@link #onResume()} / {@link #onPause()} / {@link #onDestroy()}。
 * {@link #retry()} 强制重连。
 * <p>
 * 给 Host 的回调通过 Activity.runOnUiThread 投递到主线程。
 */
public final class CastSession implements Conn.Observer {

    private static final String T_STATE = "state";
    private static final long STATS_INTERVAL_MS = 1000;

    /** UI / 画质回调接口（主线程回调）。 */
    public interface Host {
        void onConnectivity(boolean connected, int retryCount);

        void onSessionId(long mediaSessionId);

        void onCastError(int code, String message);

        void onCastEnded();

        /** state 消息中的实际投屏画质（用于对齐电脑端切档）。 */
        void onCastQuality(int width, int jpeg);

        Conn conn();
    }

    private final Activity activity;
    private final Host host;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 0 while connected, 1 on the first refresh after losing the connection, then raised by
     * retry().
     */
    private int retryCount;
    private volatile long mediaSessionId;
    /**
     * Prevents resending hello/start on repeated refreshes of one connection; cleared on resume
     * and whenever the connection is inactive, so the next active refresh sends them again.
     */
    private boolean helloSent;
    /**
     * Whether the previous refresh saw no active connection; separates a fresh loss from a
     * continuing one.
     */
    private boolean lastLost;
    private volatile boolean resumed;

    private final Runnable statsTick = new Runnable() {
        @Override
        public void run() {
            // Returning without rescheduling ends the loop; startStats starts it again.
            if (!resumed || !alive()) return;
            // The sink's stats are ticked before they are read for the report.
            CastWsSink.get().tick();
            Conn c = host.conn();
            if (c != null && c.isActive()) {
                c.send(CastControl.stats(mediaSessionId, CastWsSink.get().stats(), c.getLatency()));
            }
            // Reschedules itself, giving one report per STATS_INTERVAL_MS while resumed.
            handler.postDelayed(this, STATS_INTERVAL_MS);
        }
    };

    public CastSession(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
    }

    public long mediaSessionId() {
        return mediaSessionId;
    }

    public int retryCount() {
        return retryCount;
    }

    public void onResume() {
        resumed = true;
        // Cleared so the refresh below sends hello/start again after any pause.
        helloSent = false;
        Conn c = host.conn();
        if (c != null) c.addObserver(this);
        refresh();
        startStats();
    }

    public void onPause() {
        stopStats();
        resumed = false;
        Conn c = host.conn();
        if (c != null) c.removeObserver(this);
    }

    public void onDestroy() {
        stopStats();
        handler.removeCallbacksAndMessages(null);
        Conn c = host.conn();
        if (c != null) {
            c.removeObserver(this);
            // Stop goes out only over an active connection and carries the last known session id,
            // which is 0 if no started message arrived.
            if (c.isActive()) c.send(CastControl.stop(mediaSessionId, "user"));
        }
    }

    /** 强制重连，重试计数加一。 */
    public void retry() {
        // Example: already disconnected with count 1, retry shows 2, and later refreshes keep it
        // because lastLost is true; if the connection was still up, the refresh after it drops
        // resets the count to 1.
        retryCount++;
        Conn c = host.conn();
        if (c != null) c.reconnectNow();
        host.onConnectivity(false, retryCount);
    }

    // ---------------- Conn.Observer ----------------

    @Override
    public void onConnChanged() {
        // refresh runs through postUi, so helloSent, lastLost and retryCount are updated on the
        // main thread.
        postUi(new Runnable() {
            @Override public void run() { refresh(); }
        });
    }

    @Override
    public void onLatency(long ms) {
        // 延迟在 tick 里采样，这里不单独转发
    }

    @Override
    public void onServerMessage(final Map<String, Object> obj) {
        if (obj == null) return;
        // State reports are matched before isCastMessage and never reach the cast branches below;
        // reports without quality data are ignored.
        if (T_STATE.equals(CastControl.type(obj))) {
            final int[] qualityState = CastControl.stateCastQuality(obj);
            if (qualityState == null) return;
            postUi(new Runnable() {
                @Override public void run() {
                    host.onCastQuality(qualityState[0], qualityState[1]);
                }
            });
            return;
        }
        if (!CastControl.isCastMessage(obj)) return;
        String type = CastControl.type(obj);
        if (CastControl.T_STARTED.equals(type)) {
            final long sid = CastControl.startedSessionId(obj);
            // Stored and bound on the calling thread before postUi, so stats and frame assembly
            // use the new id even if the host callback is skipped.
            mediaSessionId = sid;
            // 帧组装器与 cast.* 消息使用同一会话号
            CastWsSink.get().bindSession(sid);
            // Like the other host callbacks, this goes through postUi to the main thread.
            postUi(new Runnable() {
                @Override public void run() { host.onSessionId(sid); }
            });
            return;
        }
        if (CastControl.T_ERROR.equals(type)) {
            final int code = CastControl.errorCode(obj);
            final String msg = CastControl.errorMessage(obj);
            postUi(new Runnable() {
                @Override public void run() { host.onCastError(code, msg); }
            });
            return;
        }
        // Either an explicit stop or a status whose state is error ends the cast from the host's
        // view.
        if (CastControl.T_STOP.equals(type)
                || (CastControl.T_STATUS.equals(type) && "error".equals(CastControl.statusState(obj)))) {
            postUi(new Runnable() {
                @Override public void run() { host.onCastEnded(); }
            });
        }
    }

    // ---------------- 内部 ----------------

    private void refresh() {
        Conn c = host.conn();
        boolean active = c != null && c.isActive();
        if (active && !helloSent) {
            sendHelloStart(c);
            helloSent = true;
        }
        if (!active) {
            helloSent = false;
            // 刚掉线时占位显示"第1次"（用户立刻看到有重试动作），后续累加
            if (!lastLost) retryCount = 1;
        } else {
            retryCount = 0;
        }
        lastLost = !active;
        // The host is notified on every refresh, even when nothing changed.
        host.onConnectivity(active, retryCount);
    }

    private void sendHelloStart(Conn c) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        // hello(屏幕尺寸) + start + 订阅 state
        c.send(CastControl.hello(w, h, 30, MediaFrameHeader.MAX_FRAG_PAYLOAD, 50));
        c.send(CastControl.start(CastControl.CODEC_JPEG, 30, true));
        c.send(CastControl.stateSub(true));
    }

    private void startStats() {
        // Any pending tick is cleared first, so repeated onResume calls never run two loops.
        stopStats();
        handler.postDelayed(statsTick, STATS_INTERVAL_MS);
    }

    private void stopStats() {
        handler.removeCallbacks(statsTick);
    }

    private void postUi(final Runnable r) {
        if (!alive()) return;
        // On the main thread the callback runs synchronously; otherwise it is posted, and liveness
        // is rechecked when it runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (alive()) r.run();
                }
            });
        }
    }

    private boolean alive() {
        return !activity.isFinishing() && !activity.isDestroyed();
    }
}
