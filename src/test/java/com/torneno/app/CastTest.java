/*
 * Runs the screen-cast receiver against a desktop stub over a paired connection, then tests the
 * cast overlay on its own. The first test follows the protocol in order: hello, start and state
 * subscription reach the stub, a session id is bound, decoded frames are drawn into a
 * SurfaceHolder backed by a bitmap, touches and quality changes go back as messages, stats arrive,
 * and tearing down the activity sends a stop. The second test builds the overlay with a listener
 * that records its calls, so labels can be clicked and the calls checked in order.
 */
package com.torneno.app;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torneno.app.cast.CastOverlay;
import com.torneno.app.cast.CastReceiveActivity;
import com.torneno.app.cast.CastWsSink;
import com.torneno.app.ui.Theme;
import com.torneno.app.ui.Ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import desktop.DesktopStub;

/** The screen-cast receiver end to end against the stand-in, and its overlay's controls. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CastTest {
    /**
     * Kept in a field so tearDown can stop it even when a test fails midway. It is null when a
     * test never starts one.
     */
    private DesktopStub stub;

    @After public void tearDown() {
        // Disconnects the shared app connection before the stub stops, so the next test does not
        // begin with a live link.
        Harness.app().conn.disconnect();
        if (stub != null) stub.stop();
    }

    /** The display's side of the SurfaceView: a surface whose frames land in a bitmap. */
    private static final class Display implements SurfaceHolder {
        /**
         * The 640×360 size matches getSurfaceFrame and the size passed to surfaceChanged, so pixel
         * coordinates read in the test are in frame coordinates.
         */
        final Bitmap screen = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        /**
         * Reports itself valid so the receiver treats the surface as drawable.
         */
        final Surface surface = new Surface() {
            @Override public boolean isValid() { return true; }
        };
        /** What the last posted frame put on screen. */
        volatile Bitmap shown;

        @Override public Canvas lockCanvas() { return new Canvas(screen); }
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        /**
         * Each post takes a snapshot of the bitmap, so later drawing into screen does not change
         * the frame already captured in shown.
         */
        @Override public void unlockCanvasAndPost(Canvas canvas) { shown = screen.copy(Bitmap.Config.ARGB_8888, false); }
        @Override public Surface getSurface() { return surface; }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, 640, 360); }
        @Override public boolean isCreating() { return false; }
        /**
         * Callbacks are ignored because the test calls surfaceCreated and surfaceChanged on the
         * activity directly.
         */
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
    }

    @Test
    public void castStreamsDecodesForwardsTouchChangesQualitySendsStatsAndStops() throws Exception {
        stub = Harness.startStub(false);
        Harness.pair(stub);
        ActivityController<CastReceiveActivity> c = Robolectric.buildActivity(CastReceiveActivity.class).setup();
        CastReceiveActivity a = c.get();
        assertNotNull(stub.await("cast.hello", 5000));
        assertNotNull(stub.await("cast.start", 5000));
        assertNotNull(stub.await("state.sub", 5000));
        // Polls until the sink reports a positive session id, which marks the stub's cast.started
        // reply as bound.
        Harness.until("cast.started bound", () -> CastWsSink.get().sessionId() > 0);

        Display display = new Display();
        a.surfaceCreated(display);
        a.surfaceChanged(display, 0, 640, 360);
        Harness.until("a decoded frame on screen", () -> CastWsSink.get().stats().decoded() > 0 && display.shown != null);
        // Pixel (20, 180) is near the left edge and halfway down the frame. The check wants blue
        // above 0x60 and red below 0x80, which leaves room for codec error.
        int desktopBlue = display.shown.getPixel(20, 180);
        assertTrue(Integer.toHexString(desktopBlue), (desktopBlue & 0xFF) > 0x60 && (desktopBlue >> 16 & 0xFF) < 0x80);

        // The touch layer is taken as the second child of the activity's root layout, so this line
        // depends on the receiver's view order.
        View input = ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        // The tap is sent in view pixels, and the stub must receive both x and y normalised to
        // 0.25, within 0.01.
        new Touch(input).send(ACTION_DOWN, 160, 90).after(40).send(ACTION_UP, 160, 90).after(400);
        Map<String, Object> down = stub.await("cast.input", 5000);
        assertEquals("down", down.get("kind"));
        assertEquals(0.25, (Double) down.get("x"), 0.01);
        assertEquals(0.25, (Double) down.get("y"), 0.01);
        assertEquals("up", stub.await("cast.input", 5000).get("kind"));

        // Clicking the quality button must send cast.quality with width 1920 and q 85. JSON
        // numbers arrive from the stub as Long, hence the 1920L and 85L.
        Views.click(a, "画质：极清");
        Map<String, Object> q = stub.await("cast.quality", 5000);
        assertEquals(1920L, q.get("w"));
        assertEquals(85L, q.get("q"));

        // Idles for over a second so a stats report has time to go out before the wait for
        // cast.stats.
        Touch.idle(1100);
        assertNotNull(stub.await("cast.stats", 5000));

        // Runs the activity through pause, stop and destroy, after which the stub must see
        // cast.stop.
        c.pause().stop().destroy();
        assertNotNull(stub.await("cast.stop", 5000));
    }

    @Test
    public void overlayControlsReachTheirListener() {
        // Records listener calls in click order, so one list comparison checks both the wiring and
        // the order.
        final List<String> calls = new ArrayList<>();
        CastOverlay overlay = new CastOverlay(Harness.app(), Theme.LIGHT, new CastOverlay.Listener() {
            @Override public void onBack() { calls.add("back"); }
            @Override public void onToggleMode() { calls.add("mode"); }
            @Override public void onToggleTouch() { calls.add("touch"); }
            @Override public void onCycleQuality() { calls.add("quality"); }
            @Override public void onRetry() { calls.add("retry"); }
        });
        View root = overlay.build();
        // The quality label is set first so the button text exists to click. setDisconnected(true,
        // 2) shows the retry control and a banner naming attempt 2.
        overlay.setQualityLabel("清晰", "切换投屏画质");
        overlay.setDisconnected(true, 2);
        for (String label : new String[]{"← 返回", "适应屏幕", "触控：开", "画质：清晰", "重试"}) {
            Views.click(root, label);
        }
        assertEquals(List.of("back", "mode", "touch", "quality", "retry"), calls);
        TextView banner = Views.withText(root, "与电脑的连接已断开，正在第 2 次重试…");
        // Measures the overlay at exactly 360×640 dp, so the banner is laid out at phone width
        // before its heights are compared.
        root.measure(View.MeasureSpec.makeMeasureSpec(Ui.dp(Harness.app(), 360), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Ui.dp(Harness.app(), 640), View.MeasureSpec.EXACTLY));
        // Equal heights mean the banner's measured height fits its whole text layout, so no line
        // is clipped.
        assertEquals("every line of the banner's text shows", banner.getLayout().getHeight(), banner.getMeasuredHeight());

        overlay.setTouchEnabled(false);
        overlay.setFitCenter(false);
        Views.withText(root, "触控：关");
        Views.withText(root, "原始大小");
        // After collapsing, the back label must be gone from the view dump.
        overlay.setExpanded(false);
        assertFalse(overlay.isExpanded());
        assertFalse(Views.describe(root).contains("← 返回"));
    }
}
