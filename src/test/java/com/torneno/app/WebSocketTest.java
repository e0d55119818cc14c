/*
 * Runs Conn's connect job over real loopback sockets: against a DesktopStub through hello, pairing
 * and a cast, against a port with nothing listening, and against a bare server that answers the
 * WebSocket upgrade with HTTP 404. Each test waits on Conn's state and last error. tearDown clears
 * the static binary sink, disconnects the app's shared Conn and stops the stub, so no test leaks
 * into the next.
 */
package com.torneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torneno.app.cast.CastControl;
import com.torneno.app.cast.MediaFrameHeader;
import com.torneno.app.net.ws.WebSocketClient;
import com.torneno.app.net.ytp.YtpClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import desktop.DesktopStub;

/** The connect job through Conn, YtpClient and the app's own WebSocket client. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketTest {
    private DesktopStub stub;

    @After public void tearDown() {
        WebSocketClient.setBinarySink(null);
        Harness.app().conn.disconnect();
        if (stub != null) stub.stop();
    }

    @Test
    public void helloReachesNeedPairAndBinaryMessagesReachTheSink() throws Exception {
        stub = Harness.startStub(false);
        Conn conn = Harness.app().conn;
        // With an empty token and a new stub that knows no client, the stub's hello_ack asks for
        // pairing, so Conn stops at NEED_PAIR.
        conn.connect("127.0.0.1", stub.port, "");
        Harness.until("NEED_PAIR", () -> conn.getState() == YtpClient.State.NEED_PAIR);
        // The name comes from the server info in the stub's hello_ack.
        assertEquals("桌面替身", conn.getServerName());
        assertEquals("Wi-Fi", conn.channelLabel());

        // The stub checks this six-digit code, replies with a token and from then on expects
        // sealed envelopes unless it runs in plaintext mode.
        conn.pair(stub.code);
        Harness.until("ACTIVE", conn::isActive);
        LinkedBlockingQueue<byte[]> got = new LinkedBlockingQueue<>();
        WebSocketClient.setBinarySink(got::add);
        // At 5 fps the stub answers cast.started and its caster sends JPEG fragments as binary
        // messages; the first one that arrives must carry a header that parses as JPEG.
        conn.send(CastControl.start("jpeg", 5, false));
        byte[] first = got.poll(10, TimeUnit.SECONDS);
        assertNotNull(first);
        MediaFrameHeader h = MediaFrameHeader.parse(first);
        assertNotNull(h);
        assertTrue(h.isJpeg());
    }

    @Test
    public void refusedPortEndsClosedWithReason() throws Exception {
        int port;
        // Port 0 picks a free port, and closing the socket leaves nothing listening there, so the
        // connect is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Conn conn = Harness.app().conn;
        conn.connect("127.0.0.1", port, "");
        Harness.until("CLOSED", () -> conn.getState() == YtpClient.State.CLOSED && conn.getLastError() != null);
        // The reason names the host and port that were tried.
        assertTrue(conn.getLastError(), conn.getLastError().startsWith("无法连接 127.0.0.1:" + port));
    }

    @Test
    public void failedUpgradeEndsClosedWithReason() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            Thread t = new Thread(() -> {
                try (Socket s = server.accept()) {
                    // One read takes at least the start of the client's upgrade request before the
                    // reply is sent.
                    s.getInputStream().read(new byte[1024]);
                    OutputStream o = s.getOutputStream();
                    // A 404 in place of a 101 switch fails the WebSocket handshake.
                    o.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    o.flush();
                    // Keeps the socket open briefly so the client reads the status before the
                    // connection closes.
                    Thread.sleep(500);
                } catch (Exception ignored) {
                    // the test's assertions tell
                }
            });
            t.start();
            Conn conn = Harness.app().conn;
            conn.connect("127.0.0.1", server.getLocalPort(), "");
            Harness.until("CLOSED", () -> conn.getState() == YtpClient.State.CLOSED && conn.getLastError() != null);
            assertTrue(conn.getLastError(), conn.getLastError().contains("握手失败"));
            // Joining inside the try block lets the server thread finish before the server socket
            // closes.
            t.join();
        }
    }
}
