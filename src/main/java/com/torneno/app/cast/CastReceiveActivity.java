/*
 * Full-screen receiver screen that wires the cast pieces together. CastSession drives the control
 * handshake over Conn, and CastWsSink hands incoming JPEG frames to onJpeg. onJpeg queues them on
 * a CastRenderThread that is created for each surface, and that thread reports the drawn rectangle
 * back so CastInputForwarder can map touches onto the image. Lifecycle order matters: onResume
 * installs and attaches the sink before resuming the session, onPause only detaches without
 * stopping the cast, and onDestroy stops rendering, lets the session send stop, then uninstalls
 * the sink. Quality tiers live in three parallel arrays indexed by qualityIndex, changed either by
 * the user or by state reports from the computer.
 */
package com.torneno.app.cast;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.torneno.app.App;
import com.torneno.app.Conn;
import com.torneno.app.ui.Theme;

/**
 * 镜像接收全屏页；粘合 Session/WsSink/Decoder/RenderThread/Overlay/Forwarder。
 * 返回键二次确认 -> finish -> onDestroy 释放全部资源。
 */
public class CastReceiveActivity extends Activity implements CastSession.Host, CastWsSink.Consumer,
        CastRenderThread.FrameRectListener, CastInputForwarder.OverlayListener, CastOverlay.Listener, SurfaceHolder.Callback {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Conn conn;
    private CastSession session;
    private CastRenderThread renderThread;
    private CastDecoder decoder;
    private SurfaceView surfaceView;
    private CastInputForwarder forwarder;
    private CastOverlay overlay;
    private Theme.Palette pal;
    /**
     * Read by onJpeg and surfaceCreated to decide whether frames are accepted and whether a new
     * render thread starts paused.
     */
    private volatile boolean resumed;
    /**
     * Kept as an unsigned 32-bit value (see onSessionId) and sent with every quality request;
     * stays 0 until the first started message arrives.
     */
    private volatile long mediaSessionId;
    /**
     * True only during the BACK_EXIT_WINDOW_MS after a first back press; a second press inside
     * that window finishes the activity.
     */
    private boolean backArmed;
    private static final long BACK_EXIT_WINDOW_MS = 2000;

    /**
     * Direction qualityIndex moves on each tap; with -1 the cycle runs downward 2, 1, 0 and then
     * wraps back to 2.
     */
    private static final int QUALITY_STEP = -1;

    @Override
    protected void onCreate(Bundle b) {
        Theme.apply(this);
        super.onCreate(b);
        App app = App.get(this);
        conn = app == null ? null : app.conn;
        pal = Theme.palette(this);
        session = new CastSession(this, this);
        // Built before buildUi because the input layer installs the forwarder as its touch
        // listener.
        forwarder = new CastInputForwarder(this, conn, this);
        applyImmersive();
        setContentView(buildUi());
        // Registered last, once surfaceView exists; the render thread is only created when the
        // surface appears.
        surfaceView.getHolder().addCallback(this);
    }

    private View buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Theme.PAD_BOTTOM);
        surfaceView = new SurfaceView(this);
        root.addView(surfaceView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 透明输入层覆盖整个 SurfaceView 接收触控
        View inputLayer = new View(this);
        inputLayer.setBackgroundColor(Color.TRANSPARENT);
        inputLayer.setOnTouchListener(forwarder);
        root.addView(inputLayer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        overlay = new CastOverlay(this, pal, this);
        root.addView(overlay.build(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // qualityIndex and QUALITY_NAMES are already set here, since field initializers run at
        // construction, before onCreate.
        overlay.setQualityLabel(QUALITY_NAMES[qualityIndex],
                "切换投屏画质：当前 " + QUALITY_NAMES[qualityIndex] + "，点按切下一档");
        return root;
    }

    private void applyImmersive() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) applyImmersive();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyImmersive();
    }

    // ---------------- Surface 生命周期 ----------------

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        decoder = new CastDecoder.JpegDecoder();
        renderThread = new CastRenderThread(holder, decoder, CastWsSink.get().stats(), this);
        // The surface can be created before or after onResume, so the thread starts paused unless
        // the activity is already resumed.
        renderThread.setPaused(!resumed);
        // The initial size comes from the view; surfaceChanged later supplies the exact surface
        // dimensions.
        renderThread.setSize(surfaceView.getWidth(), surfaceView.getHeight());
        renderThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (renderThread != null) renderThread.setSize(w, h);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // 停渲染线程，并清掉未拼完的帧
        stopRenderThread();
        CastWsSink.get().assembler().clearPending();
    }

    private void stopRenderThread() {
        // The field is cleared before stopping, so onJpeg, which reads renderThread once, sees
        // null and counts frames as dropped instead of offering them to a stopping thread.
        CastRenderThread t = renderThread;
        renderThread = null;
        if (t == null) return;
        t.shutDown();
        // Waits at most 300 ms for the loop to end; the thread releases the decoder itself on
        // exit.
        t.joinQuietly(300);
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // The sink is installed and reset before attach, so this activity starts consuming from
        // fresh session state.
        CastWsSink.install();
        CastWsSink.get().resetForNewSession();
        CastWsSink.get().attach(this);
        if (renderThread != null) renderThread.setPaused(false);
        if (overlay != null) overlay.setPaused(false);
        // Runs after the sink is attached, so the consumer is in place before the session sends
        // hello and start.
        session.onResume();
    }

    @Override
    protected void onPause() {
        // Reverse order of onResume: session and stats stop first, then rendering pauses and the
        // sink consumer is removed.
        session.onPause();
        if (renderThread != null) renderThread.setPaused(true);
        // 暂停时只摘下 WS 消费者，不 stop 镜像
        CastWsSink.get().detach();
        if (overlay != null) overlay.setPaused(true);
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending backArmed reset so it cannot run after destruction.
        handler.removeCallbacksAndMessages(null);
        stopRenderThread();
        // The session sends its stop message while conn may still be active; the sink is reset and
        // uninstalled only afterwards.
        session.onDestroy();
        if (forwarder != null) forwarder.release();
        CastWsSink.get().resetForNewSession();
        CastWsSink.uninstall();
        super.onDestroy();
    }

    // ---------------- 返回键二次确认 ----------------

    @Override
    public void onBackPressed() {
        // Collapsing the overlay does not return, so this press also counts toward the two-press
        // exit.
        if (overlay != null && overlay.isExpanded()) {
            overlay.setExpanded(false);
        }
        if (backArmed) {
            finish();
            return;
        }
        backArmed = true;
        Toast.makeText(this, "再按一次结束投屏", Toast.LENGTH_SHORT).show();
        // Disarms after 2000 ms: presses at 0 ms and 1500 ms exit, presses at 0 ms and 2500 ms
        // only re-arm.
        handler.postDelayed(new Runnable() {
            @Override public void run() { backArmed = false; }
        }, BACK_EXIT_WINDOW_MS);
    }

    /**
     * Liveness is checked twice, before posting and again on the UI thread, since the activity may
     * finish in between.
     */
    private void safeUi(final Runnable r) {
        if (isFinishing() || isDestroyed()) return;
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (!isFinishing() && !isDestroyed()) r.run();
            }
        });
    }

    // ---------------- CastSession.Host ----------------

    @Override public Conn conn() { return conn; }

    @Override
    public void onSessionId(long sid) {
        // Masked to the low 32 bits, so a value of -1 is stored as 4294967295; the forwarder
        // receives the unmasked value.
        mediaSessionId = sid & 0xFFFFFFFFL;
        if (forwarder != null) forwarder.setMediaSessionId(sid);
    }

    @Override
    public void onConnectivity(boolean connected, int retry) {
        if (overlay != null) overlay.setDisconnected(!connected, retry);
    }

    @Override
    public void onCastError(int code, String message) {
        String title = CastControl.errorName(code);
        Toast.makeText(this, message != null && message.length() > 0 ? title + "：" + message : title,
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCastEnded() {
        // Shows the disconnected state together with the session's current retry count.
        if (overlay != null) overlay.setDisconnected(true, session.retryCount());
    }

    // ---------------- CastWsSink.Consumer ----------------

    @Override
    public void onJpeg(byte[] jpeg, long seq) {
        CastRenderThread t = renderThread;
        // Frames arriving with no running render thread or while paused are counted as dropped, so
        // stats still reflect the loss.
        if (t == null || !resumed || !t.isRunning()) {
            CastWsSink.get().stats().noteDropped();
            return;
        }
        t.offer(jpeg, seq);
    }

    // ---------------- 渲染矩形回调 ----------------

    @Override
    public void onFrameRect(int left, int top, int right, int bottom) {
        if (forwarder != null) forwarder.setFrameRect(left, top, right, bottom);
    }

    // ---------------- 输入层回调（控制栏切换 / 单击唤出） ----------------

    @Override
    public void onToggleControlBar() {
        safeUi(new Runnable() { @Override public void run() {
            if (overlay != null) overlay.setExpanded(!overlay.isExpanded());
        } });
    }

    @Override
    public void onShowControlBar() {
        safeUi(new Runnable() { @Override public void run() {
            if (overlay != null) overlay.setExpanded(true);
        } });
    }

    // ---------------- CastOverlay.Listener ----------------

    @Override
    public void onBack() {
        finish();
    }

    @Override
    public void onToggleMode() {
        // The overlay holds the current mode; the render thread receives the new value after each
        // flip.
        boolean next = !overlay.isFitCenter();
        overlay.setFitCenter(next);
        if (renderThread != null) renderThread.setFitCenter(next);
    }

    @Override
    public void onToggleTouch() {
        boolean next = !overlay.isTouchEnabled();
        overlay.setTouchEnabled(next);
        if (forwarder != null) forwarder.setEnabled(next);
        Toast.makeText(this, next ? "触控回传：已开启（在画面上滑动可操作电脑）"
                : "触控回传：已关闭（画面只读）", Toast.LENGTH_SHORT).show();
    }

    // 默认极清档
    private int qualityIndex = 2;
    private static final String[] QUALITY_NAMES = {"流畅", "清晰", "极清"};
    private static final int[] QUALITY_WIDTH = {1280, 1920, 2560};
    private static final int[] QUALITY_JPEG = {70, 85, 92};

    // 用户手动切档后的一小段时间内，忽略电脑端回报的不同档位
    private long qualityTouchedAtMs;
    private static final long QUALITY_STATE_GRACE_MS = 1500;

    @Override
    public void onCycleQuality() {
        // Adding the array length before the modulo keeps the result non-negative: from 0, (0 + 3
        // - 1) % 3 = 2; from 2, (2 + 3 - 1) % 3 = 1.
        int idx = (qualityIndex + QUALITY_NAMES.length + QUALITY_STEP) % QUALITY_NAMES.length;
        qualityIndex = idx;
        String name = QUALITY_NAMES[idx];
        String detail = QUALITY_WIDTH[idx] + "px / Q" + QUALITY_JPEG[idx];
        // Starts the grace window in which onCastQuality ignores a differing tier reported by the
        // computer.
        qualityTouchedAtMs = SystemClock.elapsedRealtime();
        if (overlay != null) {
            overlay.setQualityLabel(name, "切换投屏画质：当前 " + name + "（" + detail + "），再点切下一档");
        }
        // The request is sent only while connected; offline, the index and label still change
        // locally.
        if (conn != null && conn.isActive()) {
            conn.send(CastControl.quality(mediaSessionId, QUALITY_WIDTH[idx], QUALITY_JPEG[idx]));
        }
        Toast.makeText(this, "画质：" + name + "（" + detail + "）", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRetry() {
        session.retry();
    }

    /**
     * Last width and JPEG quality shown from a state report, compared to skip rebuilding an
     * unchanged label.
     */
    private int lastSyncedWidth;
    private int lastSyncedJpeg;

    @Override
    public void onCastQuality(int width, int jpeg) {
        int idx = qualityIndexForWidth(width);
        // Example: the user taps to tier 1 at time t; a report of width 2560 (tier 2) at t+800 ms
        // is ignored, while the same report at t+1600 ms switches back to tier 2.
        if (idx != qualityIndex
                && SystemClock.elapsedRealtime() - qualityTouchedAtMs < QUALITY_STATE_GRACE_MS) return;
        boolean tierChanged = idx != qualityIndex;
        if (tierChanged) {
            Log.i("ytp-cast", "画质对齐电脑端：w=" + width + " q=" + jpeg + " 档位 "
                    + qualityIndex + "→" + idx);
            qualityIndex = idx;
        }
        // The label is rebuilt only when the tier or the reported width or JPEG quality changes.
        if (!tierChanged && width == lastSyncedWidth && jpeg == lastSyncedJpeg) return;
        lastSyncedWidth = width;
        lastSyncedJpeg = jpeg;
        String name = QUALITY_NAMES[idx];
        if (overlay != null) {
            overlay.setQualityLabel(name, "当前 " + name + "（" + width + "px / Q" + jpeg + "）");
        }
    }

    /**
     * Maps any width to a tier using thresholds between the nominal widths: 1280 gives 0, 1600 and
     * 2176 give 1, 2560 or more gives 2.
     */
    private static int qualityIndexForWidth(int width) {
        if (width <= 1408) return 0; // 桌面级流畅 1280
        if (width <= 2176) return 1; // 桌面级清晰 1920
        return 2;                    // 桌面级极清/原生 2560
    }
}
