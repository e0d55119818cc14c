/*
 * Feeds touch samples straight into GestureEngine at density 1 and collects the emitted events
 * through a sink backed by a list. In these tests phase 0 starts a touch, 1 moves it, 2 lifts it
 * and 3 cancels it, and times are in milliseconds. Each test builds a timeline of samples and
 * compares the resulting event names, and some check the event deltas too.
 */
package com.torneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torneno.app.core.GestureEngine;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The touchpad's gesture rules at density 1 (slop 8 px, tap 220 ms, double tap 300 ms). */
public class GestureEngineTest {
    private final GestureEngine engine = new GestureEngine(1f);
    private final List<GestureEngine.Event> events = new ArrayList<>();
    private final GestureEngine.Sink sink = events::add;

    /**
     * Sends one sample, with pointers as the finger count at that moment.
     */
    private void touch(int phase, int pointers, float x, float y, long t) {
        engine.onTouch(phase, pointers, x, y, t, sink);
    }

    /**
     * Joins the event type names so a whole sequence can be checked as one string.
     */
    private String types() {
        StringBuilder sb = new StringBuilder();
        for (GestureEngine.Event e : events) sb.append(GestureEngine.Event.nameOf(e.type)).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void tapThenQuickTapIsDoubleTapAndSlowTapIsNot() {
        // The second tap starts 150 ms after the first lift, within the 300 ms window, and 2 px
        // away, inside the slop, so it becomes DOUBLE_TAP. The third starts 700 ms after the
        // previous lift and is a plain TAP.
        touch(0, 1, 10, 10, 0);
        touch(2, 1, 10, 10, 100);
        touch(0, 1, 12, 10, 250);
        touch(2, 1, 12, 10, 300);
        touch(0, 1, 12, 10, 1000);
        touch(2, 1, 12, 10, 1100);
        assertEquals("TAP DOUBLE_TAP TAP", types());
        // The first TAP carries pendingDouble, since a second tap could still follow it.
        assertTrue(events.get(0).pendingDouble);
    }

    @Test
    public void pressMoveAfterTapDragsAndCancelEndsTheDrag() {
        touch(0, 1, 10, 10, 0);
        touch(2, 1, 10, 10, 50);
        // A press 150 ms after the tap's lift that then moves 20 px starts a drag instead of a
        // move. dx is 30−10 = 20, then 35−30 = 5, and the cancel emits DRAG_END before CANCEL.
        touch(0, 1, 10, 10, 200);
        touch(1, 1, 30, 10, 220);
        touch(1, 1, 35, 12, 240);
        touch(3, 1, 35, 12, 260);
        assertEquals("TAP DRAG_START DRAG_MOVE DRAG_MOVE DRAG_END CANCEL", types());
        assertEquals(20f, events.get(2).dx, 0f);
        assertEquals(5f, events.get(3).dx, 0f);
        assertFalse(engine.isDragging());
    }

    @Test
    public void holdingStillIsOneLongPressAndMovingIsNot() {
        touch(0, 1, 10, 10, 0);
        // The long press fires once between 400 and 520 ms of holding still, and the check returns
        // false afterwards. The lift at 950 ms adds no event.
        assertFalse(engine.checkLongPress(400, sink));
        assertTrue(engine.checkLongPress(520, sink));
        assertFalse(engine.checkLongPress(900, sink));
        touch(2, 1, 10, 10, 950);
        touch(0, 1, 10, 10, 2000);
        // This touch moves 20 px, past the slop, so it is a MOVE and no long press fires at 2600
        // ms.
        touch(1, 1, 30, 10, 2100);
        assertFalse(engine.checkLongPress(2600, sink));
        touch(2, 1, 30, 10, 2700);
        assertEquals("LONG_PRESS MOVE", types());
    }

    @Test
    public void twoFingersScrollByNotchesKeepingFractionsAndNaturalDirection() {
        touch(0, 1, 0, 200, 0);
        touch(0, 2, 0, 200, 10);
        touch(1, 2, 0, 180, 20);   // past 12 px: locks vertical, 20 px = 1.5 notches
        touch(1, 2, 0, 172, 30);     // 8 px = 0.6 notch, with 0.5 kept: one more
        touch(2, 2, 0, 172, 40);
        assertEquals("SCROLL SCROLL", types());
        assertEquals(1f, events.get(0).dy, 0f);   // natural: fingers up scroll down
        assertEquals(1f, events.get(1).dy, 0f);
        events.clear();
        engine.getConfig().naturalScroll = false;
        touch(0, 1, 0, 200, 100);
        touch(0, 2, 0, 200, 110);
        // A 60 px move right with a 2 px vertical drift scrolls horizontally, giving 4 whole
        // notches in dx and none in dy.
        touch(1, 2, 60, 198, 120);
        touch(2, 2, 60, 198, 130);
        assertEquals("SCROLL", types());
        assertEquals(4f, events.get(0).dx, 0f);
        assertEquals(0f, events.get(0).dy, 0f);
    }

    @Test
    public void multiFingerTapsAndSwipes() {
        // Two and three fingers lifted within 90 ms are taps. Four fingers moving 80 px up make
        // FOUR_SWIPE with dy −1, and three fingers moving 100 px right make THREE_SWIPE with dx 1.
        touch(0, 1, 0, 0, 0);
        touch(0, 2, 0, 0, 10);
        touch(2, 2, 0, 0, 100);
        touch(0, 1, 0, 0, 1000);
        touch(0, 3, 0, 0, 1010);
        touch(2, 3, 0, 0, 1100);
        touch(0, 1, 0, 0, 2000);
        touch(0, 4, 100, 100, 2010);
        touch(1, 4, 100, 20, 2100);
        touch(2, 4, 100, 20, 2200);
        touch(0, 1, 0, 0, 3000);
        touch(0, 3, 100, 100, 3010);
        touch(1, 3, 200, 120, 3100);
        touch(2, 3, 200, 120, 3400);
        touch(0, 1, 0, 0, 4000);
        touch(0, 3, 0, 0, 4010);
        touch(2, 3, 0, 0, 4400);    // too slow for a tap, too short for a swipe
        touch(0, 1, 0, 0, 5000);
        touch(1, 1, 15, 0, 5030);   // one finger moves first, then three land and lift
        touch(0, 3, 15, 0, 5040);
        touch(2, 3, 15, 0, 5120);
        assertEquals("TWO_FINGER_TAP THREE_FINGER_TAP FOUR_SWIPE THREE_SWIPE MOVE THREE_FINGER_TAP", types());
        assertEquals(-1f, events.get(2).dy, 0f);
        assertEquals(1f, events.get(3).dx, 0f);
    }
}
