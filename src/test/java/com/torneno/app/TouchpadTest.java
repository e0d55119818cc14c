/*
 * Pairs the app with a DesktopStub, opens MainActivity on its trackpad and feeds TrackpadView
 * touch streams through Touch. Each gesture's command is then read from the stub in order: a
 * one-finger move, a tap click, a two-finger scroll, a tap followed by a drag, the on-screen right
 * button and a release in mid-stroke. Because await skips commands of other types, each step
 * checks only the kind it expects.
 */
package com.torneno.app;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.torneno.app.ui.TrackpadView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import desktop.DesktopStub;

/** Touchpad mode: gestures on the trackpad and its buttons arrive at the computer as commands. */
@RunWith(RobolectricTestRunner.class)
public class TouchpadTest {
    @Rule public final Harness.Desktop desktop = new Harness.Desktop(false);

    @Test
    public void gesturesAndButtonsBecomeCommands() throws Exception {
        DesktopStub stub = desktop.stub;
        Harness.pair(stub);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TrackpadView pad = TrackpadView.currentView();
        assertNotNull(pad);
        Touch t = new Touch(pad);

        // A 60 by 30 px stroke must arrive unscaled as dx 60 and dy 30 with the settings in effect
        // here.
        t.send(ACTION_DOWN, 100, 100).after(30).send(ACTION_MOVE, 160, 130).after(20).send(ACTION_UP, 160, 130);
        Map<String, Object> move = stub.await("move", 5000);
        assertEquals(60.0, (Double) move.get("dx"), 0.01);
        assertEquals(30.0, (Double) move.get("dy"), 0.01);

        // The 400 ms idle lets the tap come out as one left click.
        t.tap(100, 100).after(400);
        Map<String, Object> click = stub.await("click", 5000);
        assertEquals("left", click.get("b"));
        assertEquals(1L, click.get("n"));

        // The second pointer joins at (140, 200), and Touch marks that ACTION_POINTER_DOWN as
        // pointer 1; both fingers then rise 100 px.
        t.send(ACTION_DOWN, 100, 200).send(ACTION_POINTER_DOWN, 100, 200, 140, 200).after(20)
                .send(ACTION_MOVE, 100, 100, 140, 100).after(20).send(ACTION_UP, 100, 100, 140, 100);
        Map<String, Object> scroll = stub.await("scroll", 5000);
        assertTrue("natural scroll turns fingers moving up into scrolling down: " + scroll,
                (Long) scroll.get("dy") > 0);

        // A tap, then at once press and drag: press, move, release, and no queued click.
        t.tap(100, 100).after(60).send(ACTION_DOWN, 100, 100).after(30).send(ACTION_MOVE, 160, 130)
                .after(30).send(ACTION_UP, 160, 130).after(400);
        // The drag right after a tap must arrive as press, move and release; the tap's click must
        // not follow, which is checked by the next click being the right button.
        assertEquals("left", stub.await("press", 5000).get("b"));
        assertNotNull(stub.await("move", 5000));
        assertNotNull(stub.await("release", 5000));

        // A finger where 右键 is drawn reaches the button through the window, not the pad beneath.
        View right = Views.withText(a, "右键");
        int[] at = new int[2];
        // getLocationInWindow gives the button's top-left corner in window coordinates, so adding
        // half its size aims the tap at its centre through the decor view.
        right.getLocationInWindow(at);
        new Touch(a.getWindow().getDecorView())
                .tap(at[0] + right.getWidth() / 2f, at[1] + right.getHeight() / 2f).after(400);
        assertEquals("the next click, with no extra one from the drag", "right", stub.await("click", 5000).get("b"));

        // A release with a flush still queued sends what is pending, and later movement still flows.
        t.send(ACTION_DOWN, 100, 100).after(30).send(ACTION_MOVE, 160, 130);
        // The stroke has no ACTION_UP; release is called while its movement is still pending.
        pad.release();
        assertNotNull(stub.await("move", 5000));
        // A fresh stroke of 30 px must still arrive as dx 30, so the pad works after release.
        t.send(ACTION_DOWN, 100, 100).after(30).send(ACTION_MOVE, 130, 100).after(20).send(ACTION_UP, 130, 100).after(100);
        assertEquals(30.0, (Double) stub.await("move", 5000).get("dx"), 0.01);
    }
}
