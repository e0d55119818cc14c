package com.torneno.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.speech.tts.TextToSpeech;

import com.torneno.app.ui.Tts;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import desktop.DesktopStub;

/** Test helper: the desktop stand-in on a free loopback port, and waiting while the main looper runs. */
final class Harness {
    private Harness() {}

    static DesktopStub startStub(boolean plaintext) throws IOException {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        DesktopStub stub = new DesktopStub(port, plaintext);
        stub.start();
        return stub;
    }

    /** Starts the stand-in before each test; after it, disconnects the app and stops the stand-in. */
    static final class Desktop extends ExternalResource {
        private final boolean plaintext;
        DesktopStub stub;

        Desktop(boolean plaintext) {
            this.plaintext = plaintext;
        }

        @Override protected void before() throws IOException {
            stub = startStub(plaintext);
        }

        @Override protected void after() {
            app().conn.disconnect();
            stub.stop();
        }
    }

    /** A fresh speech engine whose initialisation has finished, as the system reports it. */
    static TextToSpeech readySpeech() {
        Tts.shutdown();
        Tts.speak(app(), "预热");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(tts).clearLastSpokenText();
        return tts;
    }

    static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (its clock moves with real time) until {@code cond} holds, 15 s at most. */
    static void until(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Pairs with the stand-in and opens the main page on the given tab. */
    static MainActivity mainPage(DesktopStub stub, String tab) {
        pair(stub);
        MainActivity a = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        Views.click(a, tab);
        return a;
    }

    /** Presses a dialog button; the dialog hands the click to its listener through the main looper. */
    static void press(android.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Connects the app's Conn to the stand-in and pairs with its code, up to ACTIVE. */
    static Conn pair(DesktopStub stub) {
        Conn conn = app().conn;
        conn.connect("127.0.0.1", stub.port, "");
        until("NEED_PAIR", () -> conn.needsPair() && conn.getState() == com.torneno.app.net.ytp.YtpClient.State.NEED_PAIR);
        conn.pair(stub.code);
        // ACTIVE as the main thread has seen it: the paired computer is saved there.
        until("ACTIVE", () -> conn.isActive() && app().settings.findDevice(stub.serverId, null, 0) != null);
        return conn;
    }
}
