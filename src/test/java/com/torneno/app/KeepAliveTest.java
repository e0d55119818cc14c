/*
 * Pairs the app's shared Conn with a DesktopStub on loopback and checks how the link stays alive
 * and recovers. It covers latency from ping replies, the spoken loss and back-off reconnect when
 * the stub stops and starts again, a second client carrying this phone's id and token closing the
 * first link, and plaintext commands in a debuggable build. Each test starts its own stub and
 * pairs through Harness.pair. tearDown then disconnects the Conn, which lives on the Application
 * and outlives the test, and stops the stub.
 */
package com.torneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.speech.tts.TextToSpeech;

import com.torneno.app.net.ytp.YtpClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import desktop.DesktopStub;

/** Keep-alive and recovery: latency, back-off reconnect, being replaced, plaintext dev mode. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    /**
     * Stays null when a test fails before starting its stub, which is why tearDown checks it.
     */
    private DesktopStub stub;

    /**
     * The Conn is disconnected before the stub stops, so the next test finds it idle and not still
     * attached to this stub.
     */
    @After public void tearDown() {
        Harness.app().conn.disconnect();
        if (stub != null) stub.stop();
    }

    @Test
    public void pingGivesLatencyAndALostConnectionBacksOffReconnectsAndIsSpoken() throws Exception {
        stub = Harness.startStub(false);
        Conn conn = Harness.pair(stub);
        // ping() only reports the send; latency comes later from the reply, so the wait treats a
        // negative getLatency as "no reply yet".
        assertTrue(conn.ping());
        Harness.until("latency", () -> conn.getLatency() >= 0);

        // The engine has to be ready and speech switched on before the loss, or the loss
        // announcement would not be recorded by the shadow engine.
        TextToSpeech tts = Harness.readySpeech();
        Harness.app().settings.tts = true;
        // This page is built only to read the back-off line it shows while the Conn reconnects.
        ConnectionSettingsActivity page = Robolectric.buildActivity(ConnectionSettingsActivity.class).setup().get();

        stub.stop();
        Harness.until("loss spoken", () -> "连接已断开，正在重连".equals(shadowOf(tts).getLastSpokenText()));
        // Either attempt number is accepted because a first retry can already have failed by the
        // time the page text is read.
        Harness.until("back-off line", () -> Views.describe(page.getWindow().getDecorView()).contains("重连退避：第 1 次")
                || Views.describe(page.getWindow().getDecorView()).contains("重连退避：第 2 次"));
        // Keeps the port closed for a while so retries run against nothing before the stub comes
        // back on the same port it was built with.
        Thread.sleep(1200);
        stub.start();
        Harness.until("reconnect spoken", () -> "重连成功".equals(shadowOf(tts).getLastSpokenText()));
        // Checked after the "reconnect succeeded" message, so the spoken status and the state
        // agree.
        assertTrue(conn.isActive());
    }

    @Test
    public void anotherConnectionOfThisPhoneReplacesItWithoutReconnecting() throws Exception {
        stub = Harness.startStub(false);
        Conn conn = Harness.pair(stub);
        QuietListener quiet = new QuietListener();
        // A second client with the app's own clientId and the saved token looks like the same
        // phone to the desktop; its listener ignores every callback, since only isActive is
        // checked.
        YtpClient other = new YtpClient(quiet, Harness.app().settings.clientId, "另一台", "x");
        other.setToken(Harness.app().settings.findDevice(stub.serverId, null, 0).token);
        other.connect("127.0.0.1", stub.port, "/");
        Harness.until("replaced", () -> conn.getState() == YtpClient.State.CLOSED);
        // The second wait after a pause shows the replaced Conn did not start a reconnect of its
        // own.
        Thread.sleep(1000);
        Harness.until("stays closed", () -> conn.getState() == YtpClient.State.CLOSED);
        assertTrue(other.isActive());
        other.disconnect();
    }

    @Test
    public void plaintextDevModeSendsPlainCommands() throws Exception {
        stub = Harness.startStub(true);
        Conn conn = Harness.pair(stub);
        // The stub was started in plaintext mode and the test build is debuggable, so the Conn
        // accepts plain commands.
        assertTrue(conn.isPlaintextMode());
        assertTrue(conn.move(3, -4));
        Map<String, Object> move = stub.await("move", 5000);
        // Numbers come back from the stub as Double, compared exactly with delta 0.
        assertEquals(3.0, (Double) move.get("dx"), 0);
        assertTrue(conn.ping());
        Harness.until("latency", () -> conn.getLatency() >= 0);
        assertFalse(conn.isBluetooth());

        // A build that is not debuggable keeps its commands sealed whatever the server declares.
        Harness.app().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        // Reconnecting makes the handshake run again, and this time it reads the cleared
        // debuggable flag.
        conn.connect("127.0.0.1", stub.port, "");
        Harness.until("ACTIVE again", conn::isActive);
        assertFalse(conn.isPlaintextMode());
        assertTrue(conn.move(5, 6));
        // The stub still decodes the sealed move, so dx 5 arrives just as the plain 3 did.
        assertEquals(5.0, (Double) stub.await("move", 5000).get("dx"), 0);
    }

    /** A bare listener for the second client. */
    private static final class QuietListener implements YtpClient.Listener {
        @Override public void onState(YtpClient.State state, String detail) { }
        @Override public void onAuthed(YtpClient.ServerInfo server, String session) { }
        @Override public void onHelloAck(YtpClient.ServerInfo server, String needAuth, String[] features) { }
        @Override public void onPaired(String token, YtpClient.ServerInfo server) { }
        @Override public void onMessage(Map<String, Object> message) { }
        @Override public void onLatency(long millis) { }
        @Override public void onAuthError(String code, String message) { }
    }
}
