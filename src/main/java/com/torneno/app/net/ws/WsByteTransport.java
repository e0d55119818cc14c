package com.torneno.app.net.ws;

import com.torneno.app.net.ytp.ByteTransport;

import java.io.IOException;

/** Wi-Fi 通道：ws://host:port/path 上的 {@link WebSocketClient}，实现 {@link ByteTransport}。 */
public final class WsByteTransport implements ByteTransport {

    private final String host;
    private final int port;
    private final String path;
    private final int timeoutMs;
    private Listener listener;
    private volatile WebSocketClient client;

    public WsByteTransport(String host, int port, String path, int timeoutMs) {
        this.host = host;
        this.port = port;
        this.path = path;
        this.timeoutMs = timeoutMs;
    }

    @Override public void setListener(Listener listener) { this.listener = listener; }

    @Override public void open() throws IOException {
        WebSocketClient c = new WebSocketClient(host, port, path, timeoutMs, listener);
        client = c;
        c.connect();
    }

    @Override public void close(String reason) {
        WebSocketClient c = client;
        if (c != null) c.close(reason);
    }

    @Override public boolean send(String text) {
        WebSocketClient c = client;
        return c != null && c.sendText(text);
    }

    @Override public void ping() {
        WebSocketClient c = client;
        if (c != null) c.ping();
    }

    @Override public boolean isOpen() {
        WebSocketClient c = client;
        return c != null && c.isOpen();
    }

    @Override public String channelName() { return "Wi-Fi"; }
}
