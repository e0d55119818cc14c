/*
 * Background render loop that keeps only the most recent JPEG. offer atomically swaps a frame into
 * latest; run takes it out, decodes it, draws it on the locked surface canvas and recycles the
 * bitmap. The loop sleeps 8 ms whenever it is paused, has a zero size, lacks a valid surface or
 * has no frame. Other threads configure it through volatile fields (size, fit mode, paused), and
 * shutDown ends the loop, which then releases the decoder. After each draw, the image's on-screen
 * rectangle goes to the FrameRectListener.
 */
package com.torneno.app.cast;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.SurfaceHolder;

import com.torneno.app.ui.Theme;

import java.util.concurrent.atomic.AtomicReference;

/**
 * 取最新一帧 JPEG → 解码 → SurfaceHolder.lockCanvas 绘制。
 * <p>
 * 只保留「最新一帧」{@link Frame}（原子替换），被替换的中间帧计为丢弃。
 * 线程退出时释放 decoder。
 */
public final class CastRenderThread extends Thread {

    /** 绘制后把画面矩形回传给输入转发器定坐标。 */
    public interface FrameRectListener {
        void onFrameRect(int left, int top, int right, int bottom);
    }

    private static final class Frame {
        final byte[] jpeg;
        final long seq;

        Frame(byte[] jpeg, long seq) {
            this.jpeg = jpeg;
            this.seq = seq;
        }
    }

    private final AtomicReference<Frame> latest = new AtomicReference<>(null);
    private final SurfaceHolder holder;
    private final CastDecoder decoder;
    private final CastStats stats;
    private final FrameRectListener rectListener;

    /**
     * Starts true, so isRunning reports true even before start(); only shutDown clears it.
     */
    private volatile boolean running = true;
    private volatile boolean fitCenter = true;
    private volatile boolean paused;
    private volatile int width;
    private volatile int height;

    private final Paint bgPaint = new Paint();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public CastRenderThread(SurfaceHolder holder, CastDecoder decoder, CastStats stats,
                            FrameRectListener rectListener) {
        super("ytp-cast-render");
        this.holder = holder;
        this.decoder = decoder;
        this.stats = stats;
        this.rectListener = rectListener;
        // Daemon, so the thread does not hold up JVM exit if it is never joined.
        setDaemon(true);
    }

    /** 原子替换最新一帧；被替换的旧帧计为丢弃。 */
    public void offer(byte[] jpeg, long seq) {
        Frame prev = latest.getAndSet(new Frame(jpeg, seq));
        // A non-null previous frame was never drawn; e.g. three offers between two loop passes
        // count two drops.
        if (prev != null) stats.noteDropped();
    }

    public void setSize(int w, int h) {
        // Negative sizes clamp to 0, which keeps the loop idle until a real size arrives.
        width = Math.max(0, w);
        height = Math.max(0, h);
    }

    public void setFitCenter(boolean fit) {
        fitCenter = fit;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isRunning() {
        return running;
    }

    public void shutDown() {
        running = false;
        paused = true;
        latest.set(null);
        // Interrupt cuts any 8 ms sleep short; the loop then exits because running is already
        // false.
        interrupt();
    }

    public void joinQuietly(long timeoutMs) {
        try {
            join(timeoutMs);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag so the calling thread can still observe it.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        while (running) {
            if (paused || width <= 0 || height <= 0 || !surfaceUsable()) {
                sleepQuietly(8);
                continue;
            }
            // getAndSet(null) takes the frame out of the slot, so the same frame is never drawn
            // twice.
            Frame f = latest.getAndSet(null);
            if (f == null) {
                sleepQuietly(8);
                continue;
            }
            long t0 = System.currentTimeMillis();
            Bitmap bmp = decoder.decode(f.jpeg);
            // A failed decode counts as dropped, and the loop retries at once without sleeping.
            if (bmp == null) {
                stats.noteDropped();
                continue;
            }
            stats.noteDecoded(System.currentTimeMillis() - t0, f.seq);
            Canvas c = null;
            try {
                c = holder.lockCanvas();
                if (c != null) draw(c, bmp);
            } catch (IllegalStateException e) {
                // surface 已失效，本帧作废，下一帧重试
            } catch (IllegalArgumentException e) {
                // 同上，本帧作废
            } finally {
                if (c != null) {
                    try {
                        holder.unlockCanvasAndPost(c);
                    } catch (IllegalStateException ignored) {
                    }
                }
            }
            // Recycled after every pass, whether or not drawing succeeded, so each decoded bitmap
            // serves exactly one frame.
            if (!bmp.isRecycled()) bmp.recycle();
        }
        // 退出前再清一次，防中途到达的帧泄漏
        latest.set(null);
        decoder.release();
    }

    private void draw(Canvas c, Bitmap bmp) {
        int cw = width;
        int ch = height;
        if (ch > 0) {
            // Rebuilt for each frame from the current height, running top to bottom between the
            // two theme pad colors.
            bgPaint.setShader(new LinearGradient(0, 0, 0, ch,
                    Theme.PAD_TOP, Theme.PAD_BOTTOM, Shader.TileMode.CLAMP));
        } else {
            bgPaint.setShader(null);
        }
        c.drawRect(0, 0, cw, ch, bgPaint);
        int bw = bmp.getWidth();
        int bh = bmp.getHeight();
        if (bw <= 0 || bh <= 0) return;
        // Fit scale, e.g. a 1920x1080 bitmap on a 1080x2400 surface gives min(0.5625, 2.22) =
        // 0.5625, so it is drawn 1080x607.5 at top 896.25; with fitCenter off, a 640x360 bitmap
        // there would get 1.6875 capped to 1 and be drawn at its own size.
        float scale = Math.min(cw / (float) bw, ch / (float) bh);
        if (!fitCenter) {
            // 非铺满：只缩小，不放大
            scale = Math.min(1f, scale);
        }
        float dw = bw * scale;
        float dh = bh * scale;
        float left = (cw - dw) / 2f;
        float top = (ch - dh) / 2f;
        RectF dst = new RectF(left, top, left + dw, top + dh);
        c.drawBitmap(bmp, null, dst, bitmapPaint);
        if (rectListener != null) {
            // Rounded to whole pixels, e.g. top 896.25 becomes 896 and bottom 1503.75 becomes
            // 1504.
            rectListener.onFrameRect(Math.round(left), Math.round(top),
                    Math.round(left + dw), Math.round(top + dh));
        }
    }

    /**
     * Any runtime exception from the holder is treated as an unusable surface, which keeps the
     * loop idle.
     */
    private boolean surfaceUsable() {
        try {
            return holder.getSurface() != null && holder.getSurface().isValid();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }
}
