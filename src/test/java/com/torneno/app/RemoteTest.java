/*
 * Drives the remote page of MainActivity against a DesktopStub and checks what each control makes
 * the stub receive and what the page shows. Every check reads the stub's queue through await,
 * which skips commands of other types and gives null once its timeout runs out, so an assertNull
 * there proves that no further command of that type came.
 */
package com.torneno.app;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.view.View;

import com.torneno.app.ui.RemotePadView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import desktop.DesktopStub;

/** Remote mode: media buttons, swipes per direction mode, volume with its read-out, spoken actions. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    @Rule public final Harness.Desktop desktop = new Harness.Desktop(false);
    private DesktopStub stub;
    private MainActivity a;

    @Before public void setUp() {
        stub = desktop.stub;
        a = Harness.mainPage(stub, "遥控器");
    }

    @Test
    public void buttonsSwipesAndVolumeReachTheComputerAndTheReadOut() throws Exception {
        Views.click(a, "播放/暂停");
        assertEquals("play_pause", stub.await("media", 5000).get("a"));

        Touch pad = new Touch(Views.find(a.getWindow().getDecorView(), RemotePadView.class));
        // An upward stroke of 150 px within 60 ms; in the direction mode the test starts with, it
        // arrives as the key combo up.
        pad.send(ACTION_DOWN, 150, 300).after(60).send(ACTION_UP, 150, 150).after(10);
        assertEquals("up", stub.await("key", 5000).get("combo"));

        Harness.app().settings.remoteDirectionMode = "volume";
        // The same stroke now arrives as a volume command: the stub starts at 50 and a 2-point
        // step takes it to 52, which the page's read-out must show.
        pad.send(ACTION_DOWN, 150, 300).after(60).send(ACTION_UP, 150, 150).after(10);
        assertEquals("up", stub.await("volume", 5000).get("a"));
        Harness.until("read-out", () -> Views.describe(a.getWindow().getDecorView()).contains("[音量 52%]"));

        View plus = Views.withText(a, "音量 +");
        // The long press plus 440 ms of looper time repeats volume up; from 52 the stub must end
        // at 60, so the number of repeats inside that time is pinned.
        plus.performLongClick();
        Touch.idle(200 + 80 * 3);
        // A hand-made ACTION_UP ends the hold, and the 500 ms after it let any step still due run,
        // so a late repeat would show as a level above 60.
        plus.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, ACTION_UP, 0, 0, 0));
        Touch.idle(500);
        Harness.until("volume state", () -> Views.describe(a.getWindow().getDecorView()).contains("[音量 60%]"));
        assertEquals(60, stub.volume());

        // Mute toggles the stub's muted flag but leaves the level, so the read-out keeps 60% and
        // adds the muted note.
        Views.click(a, "静音");
        Harness.until("muted", () -> Views.describe(a.getWindow().getDecorView()).contains("[音量 60%（已静音）]"));
    }

    @Test
    public void doubleTapRunsItsBindingAndATapRightAfterItIsOneTap() throws Exception {
        Touch pad = new Touch(Views.find(a.getWindow().getDecorView(), RemotePadView.class));
        Touch.idle(1000);  // the tab switch's animation moves the clock while it runs
        // The first two taps, 100 ms apart, form a double tap, which is bound to f here; the
        // third, 50 ms later, must count as a plain tap, which is bound to enter.
        pad.tap(150, 300).after(100).tap(150, 300).after(50).tap(150, 300).after(1000);
        assertEquals("f", stub.await("key", 5000).get("combo"));
        assertEquals("enter", stub.await("key", 5000).get("combo"));
        assertNull(stub.await("key", 1000));
    }

    @Test
    public void actionsAreSpokenOnlyWithTheSwitchOn() throws Exception {
        // Spoken text is read back through Robolectric's TextToSpeech shadow.
        TextToSpeech tts = Harness.readySpeech();

        Views.click(a, "上一个");
        // Waiting for the media command gives the click time to be handled before the speech
        // check, so the null that follows means nothing was spoken.
        stub.await("media", 5000);
        assertNull(shadowOf(tts).getLastSpokenText());

        Harness.app().settings.tts = true;
        Views.click(a, "下一个");
        assertEquals("next", stub.await("media", 5000).get("a"));
        assertEquals("下一个", shadowOf(tts).getLastSpokenText());
        assertTrue(Harness.app().conn.isActive());
    }
}
