/*
 * STAND-IN for the desktop program. The real desktop side (it moves the computer's mouse, keys and
 * volume and streams its screen) is a separate program that is not in this repository and is not
 * rebuilt here. This plain stand-in is written from what the app's code sends and expects, so that
 * every job of the app runs on this machine over loopback:
 *   - WebSocket on 127.0.0.1 (port 8787 unless an argument names another): hello / pair / auth,
 *     then sealed YTP envelopes both ways (or plain JSON with --plaintext), ping/pong, state;
 *   - screen cast: cast.start streams a drawn desktop as JPEG fragments with MediaFrameHeader;
 *   - LAN discovery: answers ytp.discover on UDP 127.0.0.1:8788;
 *   - a pair of byte streams framed by FrameCodec (what the app's RFCOMM channel carries).
 * It prints one line per command it receives. Start: mvn -q test-compile exec:exec@stub
 * (arguments through -Dstub.args="8787 --plaintext").
 */
package desktop;

import com.torneno.app.cast.MediaFrameHeader;
import com.torneno.app.net.ytp.FrameCodec;
import com.torneno.app.net.ytp.YtpCrypto;
import com.torneno.app.util.Hex;
import com.torneno.app.util.MiniJson;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public final class DesktopStub {

    public static final int DEFAULT_PORT = 8787;
    public static final int DISCOVER_PORT = 8788;

    public final int port;
    public final boolean plaintext;
    public final String serverId = Hex.randomHex(8);
    public final String name = "桌面替身";
    public final String code = String.format("%06d", new SecureRandom().nextInt(1_000_000));

    /** clientId → token of every paired phone. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    /** Every command received after authentication, in order (for whoever drives the stand-in). */
    private final BlockingQueue<Map<String, Object>> received = new LinkedBlockingQueue<>();

    private volatile int volume = 50;
    private volatile boolean muted;
    private volatile int castWidth = 1280;
    private volatile int castQuality = 70;

    private volatile WebSocketServer ws;
    private DatagramSocket udp;

    public DesktopStub(int port, boolean plaintext) {
        this.port = port;
        this.plaintext = plaintext;
    }

    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        boolean plain = false;
        for (String a : args) {
            if ("--plaintext".equals(a)) plain = true;
            else if (a.matches("\\d+")) port = Integer.parseInt(a);
        }
        DesktopStub stub = new DesktopStub(port, plain);
        stub.start();
        System.out.println("配对码：" + stub.code);
        System.out.println("配对链接：" + stub.pairLink());
        Thread.currentThread().join();
    }

    public String pairLink() {
        try {
            return "ytp://pair?host=127.0.0.1&port=" + port + "&name=" + URLEncoder.encode(name, "UTF-8")
                    + "&serverId=" + serverId + "&code=" + code;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the WebSocket server and the discovery responder; returns once both listen. */
    public void start() throws IOException {
        final CountDownLatch ready = new CountDownLatch(1);
        final IOException[] failure = new IOException[1];
        ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
            @Override public void onStart() { ready.countDown(); }

            @Override public void onOpen(final WebSocket conn, ClientHandshake handshake) {
                conn.setAttachment(new Session(new Peer() {
                    @Override public void text(String s) { if (conn.isOpen()) conn.send(s); }
                    @Override public void binary(byte[] b) { if (conn.isOpen()) conn.send(b); }
                    @Override public void close() { conn.close(); }
                }));
            }

            @Override public void onMessage(WebSocket conn, String message) {
                Session s = conn.getAttachment();
                if (s != null) s.onText(message);
            }

            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                Session s = conn.getAttachment();
                if (s != null) s.closed();
            }

            @Override public void onError(WebSocket conn, Exception ex) {
                if (conn == null) {
                    failure[0] = new IOException("WebSocket 端口不可用：" + ex, ex);
                    ready.countDown();
                }
            }
        };
        ws.setReuseAddr(true);
        ws.start();
        try {
            ready.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) throw failure[0];
        startFlusher(ws);
        startDiscovery();
        log("已启动 ws://127.0.0.1:" + port + "/" + (plaintext ? "（明文模式）" : ""));
    }

    public void stop() {
        for (Session s : sessions) s.closed();
        WebSocketServer server = ws;
        ws = null;
        try {
            if (server != null) server.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (udp != null) udp.close();
    }

    /**
     * Java-WebSocket 1.6.0 can strand a frame: its selector thread may set a connection back to
     * OP_READ just after another thread queued a frame and asked for OP_WRITE, and the frame then
     * waits for the next read. While this server runs, any frame left queued is asked for again.
     */
    private void startFlusher(final WebSocketServer server) {
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                while (ws == server) {
                    for (WebSocket c : server.getConnections()) {
                        try {
                            if (!((WebSocketImpl) c).outQueue.isEmpty()) server.onWriteDemand(c);
                        } catch (RuntimeException ignored) {
                            // the connection or the server is closing
                        }
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "stub-flusher");
        t.setDaemon(true);
        t.start();
    }

    private void startDiscovery() {
        try {
            udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", DISCOVER_PORT));
        } catch (IOException e) {
            log("UDP " + DISCOVER_PORT + " 不可用，不应答发现：" + e.getMessage());
            return;
        }
        final DatagramSocket sock = udp;
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                byte[] buf = new byte[2048];
                while (!sock.isClosed()) {
                    try {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        sock.receive(p);
                        Map<String, Object> m = MiniJson.parseObject(
                                new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                        if (!"ytp.discover".equals(MiniJson.str(m, "t", ""))) continue;
                        byte[] reply = MiniJson.stringify(MiniJson.obj("t", "ytp.announce", "v", 1L,
                                "nonce", MiniJson.str(m, "nonce", ""), "server", serverInfo(),
                                "port", (long) port)).getBytes(StandardCharsets.UTF_8);
                        sock.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                        log("发现请求来自 " + p.getSocketAddress() + "，已应答");
                    } catch (IOException | RuntimeException e) {
                        if (!sock.isClosed()) log("发现应答失败：" + e.getMessage());
                    }
                }
            }
        }, "stub-discovery");
        t.setDaemon(true);
        t.start();
    }

    /** Serves one connection over a pair of byte streams framed by FrameCodec (the RFCOMM channel). */
    public void serveStreams(final InputStream in, final OutputStream out) {
        final Session s = new Session(new Peer() {
            @Override public void text(String text) {
                FrameCodec.Encoded e = FrameCodec.encode(text);
                if (!e.ok()) return;
                synchronized (out) {
                    try {
                        out.write(e.bytes);
                        out.flush();
                    } catch (IOException ex) {
                        log("字节流写入失败：" + ex.getMessage());
                    }
                }
            }
            @Override public void binary(byte[] b) { /* the framed channel carries text only */ }
            @Override public void close() {
                try { out.close(); } catch (IOException ignored) { }
            }
        });
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                FrameCodec.Decoder decoder = new FrameCodec.Decoder();
                byte[] buf = new byte[4096];
                try {
                    for (int n; (n = in.read(buf)) >= 0; ) {
                        for (String text : decoder.feed(buf, 0, n)) s.onText(text);
                    }
                } catch (IOException | IllegalStateException e) {
                    log("字节流结束：" + e.getMessage());
                }
                s.closed();
            }
        }, "stub-streams");
        t.setDaemon(true);
        t.start();
    }

    /** Waits for the next received command of type {@code t}, skipping others; null on timeout. */
    public Map<String, Object> await(String t, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        for (long left = timeoutMs; left > 0; left = end - System.currentTimeMillis()) {
            Map<String, Object> m = received.poll(left, TimeUnit.MILLISECONDS);
            if (m != null && t.equals(m.get("t"))) return m;
        }
        return null;
    }

    public int volume() { return volume; }

    private Map<String, Object> serverInfo() {
        return MiniJson.obj("id", serverId, "name", name, "platform", "linux", "ver", "1.0.0-stub");
    }

    private Map<String, Object> stateMessage() {
        return MiniJson.obj("t", "state",
                "volume", MiniJson.obj("level", (long) volume, "muted", muted),
                "cast", MiniJson.obj("w", (long) castWidth, "q", (long) castQuality));
    }

    private void broadcastState() {
        for (Session s : sessions) {
            if (s.stateSub) s.send(stateMessage());
        }
    }

    private static void log(String line) {
        System.out.println("[桌面替身] " + line);
    }

    private interface Peer {
        void text(String s);
        void binary(byte[] b);
        void close();
    }

    /** One phone connection: handshake, then commands. */
    private final class Session {
        final Peer peer;
        String clientId = "";
        boolean authed;
        byte[] key;
        long recvMax;
        long sendSeq;
        volatile boolean stateSub;
        Caster caster;

        Session(Peer peer) {
            this.peer = peer;
        }

        void onText(String text) {
            Map<String, Object> m;
            try {
                m = MiniJson.parseObject(text);
            } catch (RuntimeException e) {
                log("无法解析的消息：" + e.getMessage());
                return;
            }
            if (m.containsKey("e")) {
                m = open(m);
                if (m == null) return;
            } else if (authed && !plaintext) {
                log("已认证会话收到明文消息，忽略：" + MiniJson.str(m, "t", "?"));
                return;
            }
            String t = MiniJson.str(m, "t", "");
            if (!authed) {
                handshake(t, m);
                return;
            }
            log("收到 " + t + " " + MiniJson.stringify(m));
            received.add(m);
            command(t, m);
        }

        /** Opens an envelope with the token's key; s must rise strictly. */
        private Map<String, Object> open(Map<String, Object> env) {
            long s = MiniJson.lng(env, "s", -1);
            if (!authed || key == null) {
                reply(MiniJson.obj("t", "err", "code", "unauthorized", "msg", "未认证"));
                return null;
            }
            if (s <= recvMax) {
                log("丢弃序号未递增的信封 s=" + s);
                return null;
            }
            try {
                Map<String, Object> inner = MiniJson.parseObject(YtpCrypto.openText(key, s, MiniJson.str(env, "e", "")));
                recvMax = s;
                return inner;
            } catch (RuntimeException e) {
                log("信封无法解开，断开：" + e.getMessage());
                peer.close();
                return null;
            }
        }

        private void handshake(String t, Map<String, Object> m) {
            Map<String, Object> client = MiniJson.map(m, "client");
            if (client != null) clientId = MiniJson.str(client, "id", clientId);
            log("收到 " + t + "（客户端 " + clientId + "）");
            if ("hello".equals(t)) {
                if (MiniJson.lng(m, "v", 0) != 1) {
                    reply(MiniJson.obj("t", "err", "code", "unsupported_version", "msg", "协议版本不兼容"));
                    return;
                }
                reply(withMode(MiniJson.obj("t", "hello_ack", "v", 1L, "server", serverInfo(),
                        "features", new String[]{"input", "media", "volume", "system", "app", "state", "cast"},
                        "needAuth", tokens.containsKey(clientId) ? "token" : "pair")));
            } else if ("pair".equals(t)) {
                if (!code.equals(MiniJson.str(m, "code", ""))) {
                    reply(MiniJson.obj("t", "err", "code", "bad_code", "msg", "配对码错误"));
                    peer.close();
                    return;
                }
                String token = Hex.randomHex(16);
                tokens.put(clientId, token);
                reply(withMode(MiniJson.obj("t", "pair_ok", "v", 1L, "token", token, "server", serverInfo())));
                authenticated(token);
            } else if ("auth".equals(t)) {
                String token = MiniJson.str(m, "token", "");
                if (token.isEmpty() || !tokens.containsValue(token)) {
                    reply(MiniJson.obj("t", "err", "code", "unauthorized", "msg", "token 无效"));
                    peer.close();
                    return;
                }
                reply(withMode(MiniJson.obj("t", "auth_ok", "v", 1L, "server", serverInfo(),
                        "session", Hex.randomHex(8))));
                authenticated(token);
            } else {
                reply(MiniJson.obj("t", "err", "code", "unauthorized", "msg", "请先配对或认证"));
            }
        }

        private Map<String, Object> withMode(Map<String, Object> m) {
            if (plaintext) m.put("plaintext", Boolean.TRUE);
            return m;
        }

        private void authenticated(String token) {
            // A newer connection of the same phone replaces the older one.
            for (Session other : sessions) {
                if (other != this && other.clientId.equals(clientId)) {
                    other.send(MiniJson.obj("t", "kicked", "reason", "replaced"));
                    other.peer.close();
                    other.closed();
                }
            }
            key = YtpCrypto.keyFromToken(token);
            authed = true;
            sessions.add(this);
        }

        private void command(String t, Map<String, Object> m) {
            switch (t) {
                case "ping":
                    send(MiniJson.obj("t", "pong", "ts", MiniJson.lng(m, "ts", 0)));
                    break;
                case "state.sub":
                    stateSub = MiniJson.bool(m, "on", true);
                    if (stateSub) send(stateMessage());
                    break;
                case "volume":
                    volume(MiniJson.str(m, "a", ""), MiniJson.integer(m, "step", 2));
                    break;
                case "act":
                    if ("volume".equals(MiniJson.str(m, "type", ""))) volume(MiniJson.str(m, "value", ""), 2);
                    break;
                case "cast.start":
                    startCast(m);
                    break;
                case "cast.quality":
                    castWidth = Math.max(320, Math.min(3840, MiniJson.integer(m, "w", castWidth)));
                    castQuality = Math.max(10, Math.min(100, MiniJson.integer(m, "q", castQuality)));
                    broadcastState();
                    break;
                // cast.input only moves the red marker drawn into later frames. It moves no
                // pointer on this computer, unlike the desktop program, which moves the computer's
                // mouse.
                case "cast.input":
                    if (caster != null) {
                        caster.markX = (float) MiniJson.dbl(m, "x", caster.markX);
                        caster.markY = (float) MiniJson.dbl(m, "y", caster.markY);
                    }
                    break;
                case "cast.stop":
                    stopCast();
                    break;
                default:
                    break;
            }
        }

        private void volume(String a, int step) {
            if ("up".equals(a)) volume = Math.min(100, volume + Math.max(1, step));
            else if ("down".equals(a)) volume = Math.max(0, volume - Math.max(1, step));
            else if ("mute".equals(a)) muted = !muted;
            else return;
            broadcastState();
        }

        private void startCast(Map<String, Object> m) {
            stopCast();
            if (!"jpeg".equals(MiniJson.str(m, "codec", "jpeg"))) {
                send(MiniJson.obj("t", "cast.error", "v", 1L, "code", 4001L, "message", "只支持 jpeg",
                        "mediaSessionId", 0L, "retryable", false));
                return;
            }
            int fps = Math.max(1, Math.min(30, MiniJson.integer(m, "fps", 15)));
            caster = new Caster(this, new SecureRandom().nextInt(Integer.MAX_VALUE - 1) + 1, fps);
            send(MiniJson.obj("t", "cast.started", "v", 1L, "mediaSessionId", (long) caster.sessionId,
                    "codec", "jpeg", "width", (long) castWidth, "height", (long) (castWidth * 9 / 16),
                    "fps", (long) fps, "maxPayloadBytes", (long) MediaFrameHeader.MAX_FRAG_PAYLOAD));
            caster.start();
        }

        private void stopCast() {
            if (caster != null) caster.running = false;
            caster = null;
        }

        /** Handshake replies and errors before authentication go out as plain JSON. */
        private void reply(Map<String, Object> m) {
            peer.text(MiniJson.stringify(m));
        }

        /** After authentication: a sealed envelope with this side's rising s (plain in plaintext mode). */
        synchronized void send(Map<String, Object> m) {
            String json = MiniJson.stringify(m);
            if (plaintext || key == null) {
                peer.text(json);
                return;
            }
            long s = ++sendSeq;
            peer.text(MiniJson.stringify(MiniJson.obj("s", s, "e", YtpCrypto.sealText(key, s, json))));
        }

        void closed() {
            sessions.remove(this);
            Caster c = caster;
            if (c != null) c.running = false;
        }
    }

    /** Draws a desktop at the asked fps and sends it as JPEG fragments with MediaFrameHeader. */
    private final class Caster extends Thread {
        final Session session;
        final int sessionId;
        final int fps;
        volatile boolean running = true;
        volatile float markX = 0.5f;
        volatile float markY = 0.5f;

        Caster(Session session, int sessionId, int fps) {
            super("stub-cast");
            setDaemon(true);
            this.session = session;
            this.sessionId = sessionId;
            this.fps = fps;
        }

        @Override public void run() {
            long frame = 0;
            while (running) {
                long t0 = System.currentTimeMillis();
                try {
                    byte[] jpeg = jpeg(draw(castWidth, ++frame), castQuality);
                    int max = MediaFrameHeader.MAX_FRAG_PAYLOAD;
                    int count = (jpeg.length + max - 1) / max;
                    for (int i = 0; i < count && running; i++) {
                        byte[] part = Arrays.copyOfRange(jpeg, i * max, Math.min(jpeg.length, (i + 1) * max));
                        int flags = MediaFrameHeader.FLAG_KEYFRAME | (i == count - 1 ? MediaFrameHeader.FLAG_LAST_FRAG : 0);
                        session.peer.binary(MediaFrameHeader.build(sessionId, frame, t0 * 1000L,
                                MediaFrameHeader.TYPE_JPEG, flags, i, count, part));
                    }
                } catch (IOException | RuntimeException e) {
                    log("投屏帧发送失败：" + e.getMessage());
                    return;
                }
                long wait = 1000L / fps - (System.currentTimeMillis() - t0);
                if (wait > 0) {
                    try { Thread.sleep(wait); } catch (InterruptedException e) { return; }
                }
            }
        }

        /**
         * Each frame is drawn here: a gradient background, a window, a bar, a red marker and the
         * frame number. Nothing is captured from a screen, unlike the desktop program, which
         * streams its own screen.
         */
        private BufferedImage draw(int w, long frame) {
            int h = w * 9 / 16;
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setPaint(new GradientPaint(0, 0, new Color(0x1E3679), 0, h, new Color(0x4D6ABB)));
            g.fillRect(0, 0, w, h);
            g.setColor(new Color(0xF7F9FD));
            g.fillRect(w / 8, h / 8, w / 2, h / 2);
            g.setColor(new Color(0x2F5FE0));
            g.fillRect(w / 8, h / 8, w / 2, h / 24);
            g.setColor(new Color(0x101828));
            g.fillRect(0, h - h / 16, w, h / 16);
            int r = Math.max(4, w / 80);
            g.setColor(new Color(0xC0392B));
            g.fillOval(Math.round(markX * w) - r, Math.round(markY * h) - r, 2 * r, 2 * r);
            drawNumber(g, frame, w / 40, w / 40, Math.max(2, w / 320));
            g.dispose();
            return img;
        }

        /** Digits from a 3x5 pixel font, each pixel a square of the given size. */
        private void drawNumber(Graphics2D g, long n, int x, int y, int px) {
            final int[] font = {0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF};
            String digits = Long.toString(n);
            g.setColor(Color.WHITE);
            g.fillRect(x - px, y - px, digits.length() * 4 * px + px, 7 * px);
            g.setColor(Color.BLACK);
            for (int d = 0; d < digits.length(); d++) {
                int bits = font[digits.charAt(d) - '0'];
                for (int i = 0; i < 15; i++) {
                    if ((bits >> (14 - i) & 1) != 0) g.fillRect(x + (d * 4 + i % 3) * px, y + (i / 3) * px, px, px);
                }
            }
        }

        private byte[] jpeg(BufferedImage img, int quality) throws IOException {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
                ImageWriteParam param = writer.getDefaultWriteParam();
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(quality / 100f);
                writer.setOutput(out);
                writer.write(null, new IIOImage(img, null, null), param);
            } finally {
                writer.dispose();
            }
            return bytes.toByteArray();
        }
    }
}
