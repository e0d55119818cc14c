/*
 * Runs one client session over a ByteTransport. It opens the channel, does the hello and then the
 * pair or auth handshake, and after that sends each command as a numbered AES-GCM envelope, or as
 * plain JSON when a plaintext mode declared by the server is allowed. Replies are decoded and
 * handed to the Listener. Connection setup and outgoing writes run on one daemon IO thread, a
 * heartbeat thread pings while ACTIVE, and a reconnect thread retries after a delay taken from a
 * table. The flags userClosed and defunct stop reconnects and stale listener events after a
 * disconnect, a kick or a security failure.
 */
package com.torneno.app.net.ytp;

import com.torneno.app.core.ActionCatalog;
import com.torneno.app.net.ws.WsByteTransport;
import com.torneno.app.util.Hex;
import com.torneno.app.util.MiniJson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 客户端协议栈：
 * <ul>
 *   <li>连接状态机：IDLE → CONNECTING → HANDSHAKING → NEED_PAIR/AUTHENTICATING → ACTIVE →
 *       RECONNECTING → CLOSED；</li>
 *   <li>握手：hello→hello_ack→(auth|pair)→auth_ok/pair_ok，之后派生 token 密钥并启用 GCM；</li>
 *   <li>保活：15s ping/pong、延迟统计；退避重连 500ms→1s→2s→4s→8s→后续固定 10s；</li>
 *   <li>发送：调用方只负责构造命令 Map，本类负责序号、加密、互斥队列（串行 IO 线程）。</li>
 * </ul>
 * <p>
 * 安全：解密失败或未认证就收到加密信封时主动断开。
 */
public class YtpClient {

    /** 连接状态。 */
    public enum State { IDLE, CONNECTING, HANDSHAKING, NEED_PAIR, AUTHENTICATING, ACTIVE, RECONNECTING, CLOSED }

    /** 对外暴露以便连接页默认填充。 */
    public static final int DEFAULT_PORT = 8787;
    /**
     * Sent as a long in hello, pair and auth, and compared with the "v" of hello_ack. Any other
     * value there raises unsupported_version and stops the handshake at that point.
     */
    public static final int PROTOCOL_VERSION = 1;
    /** 心跳间隔（毫秒）与超限重连退避表。 */
    public static final int HEARTBEAT_MS = 15_000;
    /**
     * Indexed by backoffIndex, clamped to the last slot. After the fifth delay in a row every
     * later retry waits 10 s, until a successful onOpen resets the index to 0.
     */
    public static final int[] BACKOFF_MS = new int[]{500, 1_000, 2_000, 4_000, 8_000, 10_000};
    /**
     * Used only when openSocket builds a WsByteTransport. A transport handed to
     * connectWithTransport does not receive this timeout.
     */
    public static final int CONNECT_TIMEOUT_MS = 6_000;

    /** 收到的 hello_ack 中的服务端描述，配对页据此展示设备名/平台/能力。 */
    public static final class ServerInfo {
        public final String id;
        public final String name;
        public final String platform;
        public final String version;
        public final String[] features;
        public ServerInfo(String id, String name, String platform, String version, String[] features) {
            // Null fields get defaults here so readers never need to null-check. The features
            // array reference is stored as given.
            this.id = id == null ? "" : id;
            this.name = name == null ? "" : name;
            this.platform = platform == null ? "windows" : platform;
            this.version = version == null ? "" : version;
            this.features = features == null ? new String[0] : features;
        }
        /**
         * Exact-match linear scan. With an empty features array it returns false without touching
         * f.
         */
        public boolean hasFeature(String f) {
            for (String x : features) { if (f.equals(x)) return true; }
            return false;
        }
        // 静态工厂：直接从服务端描述 Map 解析
        static ServerInfo parse(Map<String, Object> message) {
            // Reads the identity fields and the features from one flat map, with the same defaults
            // as the constructor. Null input yields null.
            if (message == null) return null;
            return new ServerInfo(
                    MiniJson.str(message, "id", ""),
                    MiniJson.str(message, "name", ""),
                    MiniJson.str(message, "platform", "windows"),
                    MiniJson.str(message, "ver", ""),
                    MiniJson.strArray(message, "features"));
        }
        /**
         * Identity fields come from the nested "server" map, but features come from the top-level
         * message. A null result makes callers keep the previously stored server.
         */
        static ServerInfo parseFromMessage(Map<String, Object> m) {
            if (m == null) return null;
            Map<String, Object> srv = MiniJson.map(m, "server");
            if (srv == null) return null;
            return new ServerInfo(
                    MiniJson.str(srv, "id", ""),
                    MiniJson.str(srv, "name", ""),
                    MiniJson.str(srv, "platform", "windows"),
                    MiniJson.str(srv, "ver", ""),
                    MiniJson.strArray(m, "features"));
        }
    }

    /** 客户端→调用方 的事件回调（不保证在主线程触发；调用方自行切换 UI 线程）。 */
    public interface Listener {
        /** 状态变化，detail 为人类可读说明。 */
        void onState(State state, String detail);
        /** 认证完成（auth_ok），携带服务端信息与会话 id。 */
        void onAuthed(ServerInfo server, String session);
        /** hello_ack，让 UI 知道要走哪种流程。 */
        void onHelloAck(ServerInfo server, String needAuth, String[] features);
        /** 已配对（pair_ok）。 */
        void onPaired(String token, ServerInfo server);
        /** 业务消息（鉴权后收到的回传 Map）。 */
        void onMessage(Map<String, Object> message);
        /** 延迟刷新（millis）。*/
        void onLatency(long millis);
        /** 协议模式识别日志（tag/message 仅展示，不含 token 本身）。 */
        default void onProtocolLog(String tag, String message) {}
        /** 错误（版本不兼容 / 认证失败 / 服务端返回 err）。 */
        void onAuthError(String code, String message);
    }

    // ---------------------------------------------------------------- 状态字段

    private final Listener listener;
    /**
     * Sent verbatim in every handshake frame. Unlike name and model it gets no default.
     */
    private final String clientId;
    private final String clientName;
    private final String model;

    /**
     * Current channel, or null after closeSocket. Only openSocket assigns it.
     */
    private ByteTransport transport;
    /** connectWithTransport 给定的通道；重连时重开它（null 表示按 host/port 走 WebSocket）。 */
    private volatile ByteTransport given;
    /**
     * Volatile because the heartbeat thread polls it to decide whether to keep looping.
     */
    private volatile State state = State.IDLE;

    private String host;
    private int port = DEFAULT_PORT;
    private String path = "/";
    private volatile ServerInfo server;
    private volatile String token;          // 已配对后才有
    private volatile byte[] key;   // 认证后才有；SYMMETRIC 密钥（AES-GCM）
    private volatile boolean serverPlaintextMode;          // 服务端声明为明文（--plaintext-dev），命令不加密
    private volatile String plaintextReason = "";            // 服务端声明的明文说明
    /**
     * Last sequence number assigned to an outgoing envelope. openSocket and activate reset it to
     * 0, so the first envelope of a session carries s=1. Increments happen under sendLock.
     */
    private long seqSend;
    private long seqRecvMax;       // 乱序防重放：丢弃 <= 已见最大值的入站帧
    /**
     * Written by ping(). handlePong measures round-trip time from the ts echoed in the pong, not
     * from this field.
     */
    private long lastPingSentAt;
    /**
     * -1 means no valid pong has been measured yet. openSocket resets it for every new connection.
     */
    private volatile long latency = -1;

    /**
     * Position in BACKOFF_MS for the next scheduled retry. Advanced by scheduleReconnect and reset
     * by onOpen.
     */
    private volatile int backoffIndex;

    /**
     * Handle kept only so stopHeartbeat can interrupt the loop. startHeartbeat replaces it.
     */
    private Thread heartbeatThread;
    private volatile boolean userClosed;  // 用户主动断开 → 不自动重连
    /** 已释放（disconnect 后）→ 此后不再向 listener 派发事件，防陈旧回调污染新会话。 */
    private volatile boolean defunct;
    /** 调用方可关闭退避重连。 */
    private volatile boolean autoReconnect = true;
    /** 是否接受服务端声明的明文模式（仅调试构建）；否则握手里的 plaintext 标志不能让命令降级为明文。 */
    private volatile boolean plaintextAllowed;

    /** 单线程 IO 执行器，连接与发送操作串行化（互斥）。 */
    private final ExecutorService io = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            // Daemon thread, so queued IO never keeps the process alive. Because this executor has
            // one thread, submitted tasks run strictly in submission order.
            Thread t = new Thread(r, "ytp-io");
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Ensures at most one reconnect timer thread exists at a time. The timer clears it on every
     * exit path, including failure, before any new schedule.
     */
    private final AtomicBoolean reconnectScheduled = new AtomicBoolean(false);

    public YtpClient(Listener listener, String clientId, String clientName, String model) {
        // Every event path calls the listener, so it is required. The name defaults to "Android",
        // the model to "" and clientId is left as given.
        if (listener == null) throw new IllegalArgumentException("listener 不能为空");
        this.listener = listener;
        this.clientId = clientId;
        this.clientName = clientName == null ? "Android" : clientName;
        this.model = model == null ? "" : model;
    }

    /** 当前使用的通道名称，诊断用；无通道时为空串。 */
    public String channelName() {
        // Local snapshot so the transport cannot become null between the check and the call.
        ByteTransport w = transport;
        return w == null ? "" : w.channelName();
    }

    // ---------------------------------------------------------------- 只读状态

    public State getState() { return state; }

    /**
     * Only this state lets send() and the shortcut commands go out.
     */
    public boolean isActive() { return state == State.ACTIVE; }

    public ServerInfo getServer() { return server; }

    public String getToken() { return token; }

    public long getLatency() { return latency; }

    public String getHost() { return host; }

    public int getPort() { return port; }

    /** 服务端是否处于明文 debug 模式（--plaintext-dev）。true 时命令不加密。 */
    public boolean isServerPlaintextMode() { return serverPlaintextMode; }

    /** 服务端声明的明文模式原因文案，UI/日志展示用；未启用时为空串。 */
    public String getPlaintextReason() { return plaintextReason; }

    /**
     * Read only in onClose. With it off, a dropped connection ends in CLOSED instead of
     * RECONNECTING.
     */
    public void setAutoReconnect(boolean on) { this.autoReconnect = on; }

    /**
     * Takes effect at the next applyPlaintextFlag call. It does not change a mode that is already
     * in force.
     */
    public void setPlaintextAllowed(boolean on) { this.plaintextAllowed = on; }

    /**
     * Lower-cased with Locale.US, like the token taken from pair_ok, so keyFromToken sees one
     * canonical form. Null becomes "", which sendAuth treats as no token.
     */
    public void setToken(String t) { this.token = t == null ? "" : t.toLowerCase(Locale.US); }

    // ---------------------------------------------------------------- 状态流转

    private void setState(State s, String detail) {
        if (defunct) return;  // 已释放：不再向陈旧 listener 派发，防旧回调污染新会话
        this.state = s;
        // The state field is already stored before the callback, so a throwing listener cannot
        // leave the machine half-updated.
        try {
            listener.onState(s, detail);
        } catch (RuntimeException ignored) {
            /* 防御：监听异常不影响状态机 */
        }
    }

    /** 连接到指定地址。 */
    public void connect(final String host, final int port, final String path) {
        // Records the target with defaults (port 8787, path "/") and clears given, so openSocket
        // builds a WebSocket transport. A failure here ends in CLOSED without automatic retry.
        this.host = host;
        this.port = port <= 0 ? DEFAULT_PORT : port;
        this.path = (path == null || path.length() == 0) ? "/" : path;
        given = null;
        userClosed = false;
        io.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    openSocket();
                } catch (IOException e) {
                    setState(State.CLOSED, "无法连接 " + host + ":" + port + "（" + e.getMessage() + "）");
                } catch (Throwable t) { // 兜底：确保连接线程永不崩溃
                    setState(State.CLOSED, "连接失败（" + t.getClass().getSimpleName() + ": " + t.getMessage() + "）");
                }
            }
        });
    }

    /** 主动重连上次地址。 */
    public void reconnect() {
        // Reuses the stored target. After connectWithTransport, host holds the label and given is
        // still set, so the same caller channel is reopened.
        if (host == null) {
            setState(State.CLOSED, "没有上一次的连接地址");
            return;
        }
        userClosed = false;
        io.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Unlike connect, a failed manual reconnect enters the backoff schedule
                    // instead of going straight to CLOSED.
                    openSocket();
                } catch (IOException e) {
                    if (!userClosed) scheduleReconnect(-1, "重连失败：" + e.getMessage());
                } catch (Throwable t) {
                    if (!userClosed) scheduleReconnect(-1, "重连失败");
                }
            }
        });
    }

    private void openSocket() throws IOException {
        // Closing first also stops the heartbeat. Clearing the key, counters, latency and
        // plaintext flag keeps nothing from the previous session alive into the new one. It runs
        // on the IO thread or on a reconnect timer thread.
        closeSocket();
        key = null;
        seqSend = 0;
        seqRecvMax = 0;
        latency = -1;
        serverPlaintextMode = false;
        plaintextReason = "";
        setState(State.CONNECTING, host + ":" + port);
        // A caller-supplied channel wins over host and port, so every reconnect after
        // connectWithTransport reopens that same object.
        ByteTransport t = given != null ? given
                : new WsByteTransport(host, port, path, CONNECT_TIMEOUT_MS);
        t.setListener(new TransportListener());
        transport = t;  // 放在 open() 之前：onOpen 中的 sendHello 需要 transport 非空
        t.open();
    }

    /** 以调用方已建好的通道接管本客户端，跳过 host/port 连接；通道 onOpen 后发起握手 hello。 */
    public void connectWithTransport(final ByteTransport t, final String label) {
        // The label stands in for host in status text and satisfies the host != null checks in
        // reconnect and onClose. Port 0 marks that no address was used.
        host = label;
        port = 0;
        path = "";
        given = t;
        userClosed = false;
        io.execute(new Runnable() {
            @Override public void run() {
                try {
                    openSocket();  // 先关旧通道与心跳、清旧会话的密钥与序号，再打开给定通道
                } catch (Throwable th) { // 兜底：确保连接线程永不崩溃
                    setState(State.CLOSED, "连接失败（" + th.getClass().getSimpleName() + (th.getMessage() == null ? "" : ": " + th.getMessage()) + "）");
                }
            }
        });
    }

    private void closeSocket() {
        ByteTransport t = transport;
        // The field is cleared before close, so sendRaw tasks queued later see null and drop their
        // frame instead of writing to a closing channel.
        transport = null;
        stopHeartbeat();
        if (t != null) {
            // The close reason carries this client's identity hash, which tells sessions apart in
            // transport logs. Close exceptions are swallowed so teardown always finishes.
            try { t.close("client close#" + System.identityHashCode(this)); } catch (RuntimeException ignored) { }
        }
    }

    /** 主动断开（不触发自动重连）。 */
    public void disconnect() {
        // userClosed must be set first so the resulting onClose does not schedule a reconnect. The
        // bye frame is queued on the single IO thread ahead of the closeSocket task, so it is
        // written before the channel closes.
        userClosed = true;
        if (state == State.ACTIVE) {
            sendCommand(MiniJson.obj("t", "bye", "reason", "user"));
        }
        setState(State.CLOSED, "已断开");
        // Set after the CLOSED event so that event still reaches the listener. defunct is never
        // cleared, so this instance emits no further events afterwards.
        defunct = true;          // 陈旧 onClose 事件不再向 listener 派发
        io.execute(new Runnable() { @Override public void run() { closeSocket(); } });
    }

    // ---------------------------------------------------------------- 握手

    private void sendHello() {
        // Sent in plaintext before any key exists. "ver" is the client app version, separate from
        // the protocol "v".
        Map<String, Object> client = new LinkedHashMap<>();
        client.put("id", clientId);
        client.put("name", clientName);
        client.put("platform", "android");
        client.put("model", model);
        client.put("ver", "1.0.0");

        Map<String, Object> hello = new LinkedHashMap<>();
        hello.put("t", "hello");
        hello.put("v", (long) PROTOCOL_VERSION);
        hello.put("client", client);

        sendRaw(MiniJson.stringify(hello));
    }

    private void sendPair(String pin) {
        // Same client descriptor as hello but without "ver". The state switches to AUTHENTICATING
        // before the frame is queued.
        Map<String, Object> client = new LinkedHashMap<>();
        client.put("id", clientId);
        client.put("name", clientName);
        client.put("platform", "android");
        client.put("model", model);

        Map<String, Object> pair = new LinkedHashMap<>();
        pair.put("t", "pair");
        pair.put("v", (long) PROTOCOL_VERSION);
        pair.put("code", pin);
        pair.put("client", client);
        setState(State.AUTHENTICATING, "正在配对");
        sendRaw(MiniJson.stringify(pair));
    }

    private void sendAuth() {
        // Silently does nothing without a token. The hello_ack branch checks this before calling.
        if (token == null || token.length() == 0) return;
        Map<String, Object> client = new LinkedHashMap<>();
        client.put("id", clientId);
        client.put("name", clientName);
        client.put("platform", "android");
        client.put("model", model);
        client.put("ver", "1.0.0");

        Map<String, Object> auth = new LinkedHashMap<>();
        auth.put("t", "auth");
        auth.put("v", (long) PROTOCOL_VERSION);
        auth.put("token", token);
        auth.put("client", client);
        setState(State.AUTHENTICATING, "正在认证");
        sendRaw(MiniJson.stringify(auth));
    }

    /** 由 UI 触发的配对动作（输入 6 位码）。 */
    public boolean pair(String pin) {
        // Only the trimmed length is checked. For example " 123456 " is sent as "123456" and
        // "12345" returns false. true only means the pair frame was queued.
        if (pin == null) return false;
        String p = pin.trim();
        if (p.length() != 6) return false;
        sendPair(p);
        return true;
    }

    // ---------------------------------------------------------------- 接收

    private void handleIncoming(String text) {
        Map<String, Object> m;
        try {
            // Runs on the transport's callback thread. Unparseable text is dropped and the
            // connection stays up.
            m = MiniJson.parseObject(text);
        } catch (RuntimeException e) {
            // 解析失败忽略（不断连，防协议误伤）
            return;
        }

        // Any object with an "e" key is treated as an envelope, whatever its other fields.
        if (m.containsKey("e")) {
            handleEncrypted(m);
            return;
        }
        // 加密会话中未经 GCM 认证的明文帧不交给上层
        if (key != null && !serverPlaintextMode) return;

        String t = MiniJson.str(m, "t", null);
        // Frames without a type are dropped.
        if (t == null) return;

        if ("hello_ack".equals(t)) {
            long v = MiniJson.lng(m, "v", 0);
            // On a mismatch only the error callback fires. The state stays HANDSHAKING and the
            // channel stays open.
            if (v != PROTOCOL_VERSION) {
                try { listener.onAuthError("unsupported_version", "服务端协议版本不兼容"); } catch (RuntimeException ignored) { }
                return;
            }
            ServerInfo srv = ServerInfo.parseFromMessage(m);
            if (srv != null) this.server = srv;
            // needAuth defaults to "pair". Only an explicit "token" together with a stored token
            // takes the auth route.
            String needAuth = MiniJson.str(m, "needAuth", "pair");
            String[] features = MiniJson.strArray(m, "features");
            // The plaintext decision is applied before auth, so a later activate already knows
            // whether to derive a key.
            applyPlaintextFlag(m, "hello_ack");

            try { listener.onHelloAck(srv, needAuth, features); } catch (RuntimeException ignored) { }

            if ("token".equals(needAuth) && token != null && token.length() > 0) {
                sendAuth();
            } else {
                // 需要配对码：引导用户输入（UI 触发 pair(pin)）
                setState(State.NEED_PAIR, "需要配对码");
            }
            return;
        }

        if ("pair_ok".equals(t)) {
            // The server info and plaintext flag are applied even when the token is missing, and
            // in that case the state stays where it was.
            String tok = MiniJson.str(m, "token", null);
            ServerInfo srv = ServerInfo.parseFromMessage(m);
            if (srv != null) this.server = srv;
            applyPlaintextFlag(m, "pair_ok");
            if (tok == null || tok.length() == 0) {
                try { listener.onAuthError("bad_token", "服务端未返回 token"); } catch (RuntimeException ignored) { }
                return;
            }
            // activate runs before onPaired, so the listener first sees ACTIVE with the key ready
            // and then receives the token to store.
            this.token = tok.toLowerCase(Locale.US);
            // 配对成功后直接派生密钥（无需再走 auth 往返）
            activate();
            try { listener.onPaired(token, srv); } catch (RuntimeException ignored) { }
            return;
        }

        if ("auth_ok".equals(t)) {
            ServerInfo srv = ServerInfo.parseFromMessage(m);
            if (srv != null) this.server = srv;
            // A missing session id reaches onAuthed as "".
            String sessionId = MiniJson.str(m, "session", "");
            applyPlaintextFlag(m, "auth_ok");
            activate();
            try { listener.onAuthed(srv, sessionId); } catch (RuntimeException ignored) { }
            return;
        }

        if ("err".equals(t)) {
            // Every server error goes to onAuthError without a state change. Only the listener
            // decides what to do next.
            String code = MiniJson.str(m, "code", "internal");
            String detail = MiniJson.str(m, "msg", "未知错误");
            try { listener.onAuthError(code, detail); } catch (RuntimeException ignored) { }
            return;
        }

        if ("kicked".equals(t)) {
            handleKicked(m);
            return;
        }

        // The latency is updated first, and the pong is then also passed on as an ordinary
        // message.
        if ("pong".equals(t)) {
            handlePong(m);
            deliver(m);
            return;
        }

        // 其它回传原样交给 UI 层
        deliver(m);
    }

    private void applyPlaintextFlag(Map<String, Object> m, String source) {
        // An absent "plaintext" key leaves the mode unchanged. A present key is honoured only when
        // plaintextAllowed is set. For example, with allowed=false a plaintext:true still yields
        // encrypted mode.
        if (m == null || !m.containsKey("plaintext")) return;
        boolean plaintext = plaintextAllowed && MiniJson.bool(m, "plaintext", false);
        boolean changed = plaintext != serverPlaintextMode;
        serverPlaintextMode = plaintext;
        plaintextReason = plaintext ? "服务端声明明文调试模式（来源：" + source + "）" : "";
        // The log fires only on a real change, so repeated flags across hello_ack, pair_ok and
        // auth_ok do not repeat it.
        if (changed) {
            protocolLog("ytp-mode", (plaintext
                    ? "协议模式切换为【明文】（服务端 --plaintext-dev，本次会话不加密）"
                    : "协议模式切换为【加密】（AES-256-GCM 信封）") + "；来源=" + source);
        }
    }

    private void protocolLog(String tag, String message) {
        // Default listener method, so implementations may ignore it.
        try {
            listener.onProtocolLog(tag, message);
        } catch (RuntimeException ignored) {
            // 只用于 UI 日志，异常不影响会话
        }
    }

    private void handleEncrypted(Map<String, Object> m) {
        // A missing "s" reads as -1 and is rejected by the field check below.
        long seq = MiniJson.lng(m, "s", -1);
        String envelope = MiniJson.str(m, "e", null);
        if (key == null) {
            // In plaintext mode activate leaves the key null. The key is derived here only when
            // the server still sends an envelope.
            if (serverPlaintextMode && token != null && token.length() > 0) {
                try {
                    key = YtpCrypto.keyFromToken(token);
                    protocolLog("ytp-mode", "明文模式下收到加密信封，按需补出密钥以兼容服务端回包");
                } catch (RuntimeException ignored) {
                    // token 异常时 key 仍为空，下方主动断开
                }
            }
            if (key == null) {
                // 未认证就收到加密消息：协议异常，主动断
                failSecure("未认证就收到加密消息");
                return;
            }
        }
        // Checked after the key test, so a malformed envelope before authentication still reports
        // the unauthenticated case.
        if (seq <= 0 || envelope == null) {
            failSecure("加密信封缺字段");
            return;
        }
        // 防重放/乱序：seq 必须严格递增
        if (seq <= seqRecvMax) {
            return; // 静默丢弃
        }
        String plain;
        try {
            plain = YtpCrypto.openText(key, seq, envelope);
        } catch (RuntimeException e) {
            // GCM 校验失败主动断开，且不自动重连
            failSecure("解密失败，主动断开: " + e.getMessage());
            return;
        }
        // The window only advances after GCM verification succeeds.
        seqRecvMax = seq;
        Map<String, Object> inner;
        try {
            // An unparseable inner JSON is dropped, but its sequence number is already consumed.
            inner = MiniJson.parseObject(plain);
        } catch (RuntimeException e) {
            return;
        }
        String t = MiniJson.str(inner, "t", null);
        // A kick sent inside an envelope closes the session like a plain one.
        if ("kicked".equals(t)) {
            handleKicked(inner);
            return;
        }
        if ("pong".equals(t)) {
            handlePong(inner);
        }
        deliver(inner);
    }

    /** 被服务端踢下线（如被新连接顶替），不自动重连。 */
    private void handleKicked(Map<String, Object> m) {
        // The reason defaults to "replaced". userClosed stops the resulting onClose from
        // scheduling a reconnect.
        String reason = MiniJson.str(m, "reason", "replaced");
        userClosed = true;  // 被顶替，不自动重连
        setState(State.CLOSED, "已在其它设备接管 (" + reason + ")");
        closeSocket();
    }

    private void handlePong(Map<String, Object> m) {
        // ts is the client's own timestamp echoed back, so both ends of the subtraction use the
        // local clock.
        long ts = MiniJson.lng(m, "ts", 0);
        if (ts <= 0) return;
        long rtt = System.currentTimeMillis() - ts;
        // Example: ts=1000 and now=1120 give 120 ms. Negative values or values of 60 s or more are
        // discarded.
        if (rtt >= 0 && rtt < 60_000) {
            this.latency = rtt;
            try { listener.onLatency(rtt); } catch (RuntimeException ignored) { }
        }
    }

    /** 把服务端回传的消息交给 UI。 */
    private void deliver(Map<String, Object> m) {
        // Listener exceptions are swallowed so one bad handler cannot break the receive path.
        try { listener.onMessage(m); } catch (RuntimeException ignored) { }
    }

    private void failSecure(String reason) {
        // Blocks automatic reconnect. Only a later connect, reconnect or connectWithTransport
        // clears userClosed.
        userClosed = true;
        setState(State.CLOSED, reason);
        closeSocket();
    }

    private void activate() {
        // 新会话：重置回放与序号，发送从 1 起
        seqSend = 0;
        seqRecvMax = 0;
        if (serverPlaintextMode) {
            // A null key also lets handleIncoming accept plain frames from now on.
            key = null;
            // ACTIVE must be set before startHeartbeat, because the heartbeat loop exits as soon
            // as the state is not ACTIVE.
            setState(State.ACTIVE, "已认证（明文模式）");
            startHeartbeat();
            sendCommand(MiniJson.obj("t", "state.sub", "on", Boolean.TRUE));
            return;
        }

        // Derived from the lower-cased token, so pair and auth sessions produce the same key for
        // one token.
        key = YtpCrypto.keyFromToken(token);
        setState(State.ACTIVE, "已认证");
        startHeartbeat();
        // 握手完成立即订阅状态
        sendCommand(MiniJson.obj("t", "state.sub", "on", Boolean.TRUE));
    }

    // ---------------------------------------------------------------- 发送（互斥队列）

    /** 串行 IO 写入（无活动连接则放弃）。 */
    private void sendRaw(final String text) {
        // Checked on the caller thread and again on the IO thread, since the channel may be closed
        // or replaced before the task runs. A frame that cannot be written is silently dropped.
        if (transport == null) return;
        io.execute(new Runnable() {
            @Override
            public void run() {
                ByteTransport w = transport;
                if (w == null || !w.isOpen()) return;
                w.send(text);
            }
        });
    }

    /** 发送一条命令（仅 ACTIVE 时发送，否则返回 false）。 */
    public boolean send(Map<String, Object> cmd) {
        // Returns false outside ACTIVE, and so does every shortcut command below that goes through
        // here.
        if (!isActive()) return false;
        return sendCommand(cmd);
    }

    /**
     * The mode is fixed by the last applied plaintext flag, not by this call.
     */
    private boolean sendCommand(final Map<String, Object> cmd) {
        if (serverPlaintextMode) {
            return sendPlain(cmd);
        }
        return sendEncrypted(cmd);
    }

    private boolean sendPlain(final Map<String, Object> cmd) {
        ByteTransport w = transport;
        // true only means the frame was queued, not that it was written.
        if (w == null || !w.isOpen()) return false;
        // 明文调试模式：不维护 s 序列、不加密，直接把命令 JSON 作为文本帧发送。
        // 仅服务端声明明文时使用。
        sendRaw(MiniJson.stringify(cmd));
        return true;
    }

    private boolean sendEncrypted(final Map<String, Object> cmd) {
        // Snapshot, so a concurrent onClose that clears the key cannot change it in the middle of
        // sealing.
        final byte[] k = key;
        if (k == null) return false;
        ByteTransport w = transport;
        if (w == null || !w.isOpen()) return false;
        // 序号自增 + 加密在调用线程内完成（串行入队前分配序号，保证服务端 s 严格递增）
        synchronized (sendLock) {
            long s = seqSend + 1;
            seqSend = s;
            String json = MiniJson.stringify(cmd);
            String envelope;
            try {
                envelope = YtpCrypto.sealText(k, s, json);
            } catch (RuntimeException e) {
                // The sequence number was already consumed, so a seal failure leaves a gap instead
                // of reusing it.
                return false;
            }
            Map<String, Object> wire = new LinkedHashMap<>();
            wire.put("s", s);
            wire.put("e", envelope);
            sendRaw(MiniJson.stringify(wire));  // 经 io 线程执行（内部自校验 transport）
            return true;
        }
    }

    /**
     * Guards seqSend only. Declared after its use, but it is still initialised before any method
     * can run.
     */
    private final Object sendLock = new Object();

    // ---------------------------------------------------------------- 快捷命令

    public boolean move(float dx, float dy) {
        // Floats are widened to double and ints to long for the JSON encoding.
        return send(MiniJson.obj("t", "move", "dx", (double) dx, "dy", (double) dy));
    }

    public boolean click(String button, int n) {
        // n is the click count. performAction passes 1.
        return send(MiniJson.obj("t", "click", "b", button, "n", (long) n));
    }

    public boolean press(String button) {
        return send(MiniJson.obj("t", "press", "b", button));
    }

    public boolean release(String button) {
        return send(MiniJson.obj("t", "release", "b", button));
    }

    public boolean scroll(int dx, int dy) {
        return send(MiniJson.obj("t", "scroll", "dx", (long) dx, "dy", (long) dy));
    }

    public boolean key(String combo) {
        return send(MiniJson.obj("t", "key", "combo", combo));
    }

    public boolean text(String text) {
        if (text == null) return false;
        // 单条上限 512 字符；超出截断
        String t = text.length() > 512 ? text.substring(0, 512) : text;
        // Example: a 600-character input sends only its first 512 characters.
        return send(MiniJson.obj("t", "text", "text", t));
    }

    public boolean media(String action) {
        return send(MiniJson.obj("t", "media", "a", action));
    }

    public boolean volume(String action, int step) {
        // "mute" and "set" go out without a step.
        if ("mute".equals(action) || "set".equals(action)) {
            // mute/set 不带 step
            return send(MiniJson.obj("t", "volume", "a", action));
        }
        // A non-positive step becomes 2. For example volume("up", 0) sends step 2.
        return send(MiniJson.obj("t", "volume", "a", action, "step", step <= 0 ? 2L : (long) step));
    }

    public boolean system(String action, boolean confirm) {
        // confirm is attached only for the four actions isDangerousSystem lists. For other actions
        // the argument is ignored.
        Map<String, Object> m = MiniJson.obj("t", "system", "a", action);
        if (isDangerousSystem(action)) m.put("confirm", confirm);
        return send(m);
    }

    public static boolean isDangerousSystem(String action) {
        // Static so the UI can ask before calling system() whether to prompt for confirmation.
        return "sleep".equals(action) || "shutdown".equals(action) || "restart".equals(action) || "signout".equals(action);
    }

    public boolean launchApp(String app) {
        return send(MiniJson.obj("t", "app", "a", "launch", "app", app));
    }

    /** 用户自定义功能映射（键盘组合 / 系统动作 / 媒体键 / 音量）。 */
    public boolean act(String type, String value, boolean confirm) {
        // confirm is included only for the "system" type.
        Map<String, Object> m = MiniJson.obj("t", "act", "type", type, "value", value);
        if ("system".equals(type)) m.put("confirm", confirm);
        return send(m);
    }

    // ---------------------------------------------------------------- 统一动作触达

    /**
     * 统一动作触达：mouse 类动作经 {@link #click} 单击发出；
     * 其余类别经 {@code ActionCatalog.toCommand} 转成命令后发送。
     * 特例：mouse:drag_toggle 不是「发一次」语义，此处拒绝，须由调用处另行处理。
     * <p>无法转成命令的动作不发送，返回 false。
     *
     * @param a    目录动作（null / none → false）
     * @param confirm 危险系统动作的确认态
     * @return 是否已发送
     */
    public boolean performAction(ActionCatalog.Action a, boolean confirm) {
        // Mouse actions are sent as a single click of the named button. Every other type depends
        // on ActionCatalog.toCommand returning a non-null map.
        if (a == null || a.isNone()) return false;
        if (ActionCatalog.TYPE_MOUSE.equals(a.type)) {
            if ("drag_toggle".equals(a.value)) return false;   // 拖拽切换交由调用处处理
            return click(a.value, 1);                          // 单击
        }
        Map<String, Object> cmd = ActionCatalog.toCommand(a, confirm);
        if (cmd == null) return false;
        return send(cmd);
    }

    // ---------------------------------------------------------------- 保活

    public boolean ping() {
        // The timestamp is recorded even if the send is refused because the state is not ACTIVE.
        lastPingSentAt = System.currentTimeMillis();
        return send(MiniJson.obj("t", "ping", "ts", lastPingSentAt));
    }

    public long getLastPingSentAt() { return lastPingSentAt; }

    private void startHeartbeat() {
        stopHeartbeat();
        // 15s ping（握手完成后开始；断开/失败时停止）
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Sleeping first means the first ping goes out 15 s after activation. The state is
                // rechecked after waking, because the session may have ended during the sleep.
                while (state == State.ACTIVE) {
                    try {
                        Thread.sleep(HEARTBEAT_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (state != State.ACTIVE) return;
                    ByteTransport w = transport;
                    // Skipped while the channel is closed, but the loop keeps waiting as long as
                    // the state stays ACTIVE.
                    if (w != null && w.isOpen()) {
                        w.ping();  // 通道级保活
                        ping();  // 应用层心跳（延迟测量）
                    }
                }
            }
        });
        t.setName("ytp-heartbeat");
        t.setDaemon(true);
        heartbeatThread = t;
        t.start();
    }

    private void stopHeartbeat() {
        // Interrupts without waiting. Even if the old thread has not yet stopped, it exits at its
        // next state check once the state is no longer ACTIVE.
        Thread t = heartbeatThread;
        heartbeatThread = null;
        if (t != null) {
            t.interrupt();
        }
    }

    /** 通道关闭/错误 → 按退避调度重连（用户主动断开不触发）。 */
    private void scheduleReconnect(int code, String reason) {
        // The code only appears in the status text. Every caller shown passes -1.
        if (userClosed) return;
        if (!reconnectScheduled.compareAndSet(false, true)) return;
        // 指数退避：500ms → 1s → 2s → 4s → 8s → 后续固定 10s
        int idx = Math.min(backoffIndex, BACKOFF_MS.length - 1);
        final int delay = BACKOFF_MS[idx];
        backoffIndex = Math.min(backoffIndex + 1, BACKOFF_MS.length - 1);
        setState(State.RECONNECTING, "连接已断开(" + code + ")，" + (delay / 1000.0) + " 秒后重连");
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    reconnectScheduled.set(false);
                    return;
                }
                if (userClosed) {
                    reconnectScheduled.set(false);
                    return;
                }
                try {
                    // Runs openSocket on this timer thread, not on the IO executor. A failure
                    // schedules the next, longer delay.
                    openSocket();
                    reconnectScheduled.set(false);
                } catch (Throwable t) { // 兜底：重连线程永不崩溃（含 Error）
                    reconnectScheduled.set(false);
                    if (!userClosed) scheduleReconnect(-1, "重连失败");
                }
            }
        });
        t.setName("ytp-reconnect");
        t.setDaemon(true);
        t.start();
    }

    /** 输出当前退避等级（诊断用）。 */
    public int getBackoffAttempt() { return backoffIndex; }

    // ---------------------------------------------------------------- 工具

    /** 客户端自生成的稳定标识（首用生成并持久化由调用方负责）。 */
    public static String newClientId() {
        // The result must be persisted by the caller, since each call produces a new random value.
        return Hex.randomHex(16);
    }

    /** 简短状态摘要（用于诊断/清单）。 */
    public String describe() {
        // Reads fields without locking, so under concurrent changes the snapshot may mix two
        // states.
        return "YtpClient{" + host + ":" + port + ", state=" + state
                + ", server=" + (server == null ? "-" : server.name)
                + ", mode=" + (serverPlaintextMode ? "plaintext" : "encrypted")
                + ", latency=" + latency + "ms}";
    }

    /** 解析 JSON 文本并发送；解析失败返回 false。*/
    public boolean sendJson(String json) {
        try {
            // Returns false both for text that is not a JSON object and for sends refused outside
            // ACTIVE.
            return send(MiniJson.parseObject(json));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** 供表现层判断是否允许发送控制命令：已认证且可加密或处于明文模式。 */
    public boolean canControl() {
        // Stricter than send(). It also requires either a derived key or an active plaintext mode.
        return state == State.ACTIVE && (key != null || serverPlaintextMode);
    }

    /** 服务端能力列表的副本；尚无服务端信息时为空。 */
    public List<String> features() {
        // A fresh list on every call, so callers cannot change the stored features array through
        // it.
        List<String> out = new ArrayList<>();
        ServerInfo s = server;
        if (s != null) {
            for (String f : s.features) out.add(f);
        }
        return out;
    }

    // ---------------------------------------------------------------- ByteTransport 桥

    private final class TransportListener implements ByteTransport.Listener {
        @Override
        public void onOpen() {
            // The backoff resets as soon as the channel opens, before the handshake succeeds.
            if (defunct) return;
            backoffIndex = 0;
            setState(State.HANDSHAKING, "已连接，正在握手");
            // Queued through sendRaw. This needs the transport field set before open(), which
            // openSocket does.
            sendHello();
        }

        @Override
        public void onText(String text) {
            if (defunct) return;
            // Every received frame goes through handleIncoming, which drives the state machine.
            handleIncoming(text);
        }

        @Override
        public void onClose(String reason) {
            if (defunct) return; // 已释放会话的陈旧关闭事件：不据此重连、不改状态（防串扰新会话）
            // The key is dropped so an envelope arriving late cannot be decrypted with the old
            // session key.
            stopHeartbeat();
            key = null;
            // The branches give three outcomes: a user or security close ends CLOSED,
            // auto-reconnect with a known target retries, and otherwise (for example with
            // setAutoReconnect(false)) the state is CLOSED "连接已断开".
            if (userClosed) {
                setState(State.CLOSED, "已断开");
            } else if (autoReconnect && host != null) {
                scheduleReconnect(-1, reason);
            } else {
                setState(State.CLOSED, "连接已断开");
            }
        }

        @Override
        public void onError(Throwable e) {
            // Errors are ignored here. Recovery relies on the onClose that the transport is
            // expected to deliver.
            if (defunct) return; // 陈旧错误事件不影响新会话
            // 错误在 onClose 中体现，此处不处理
        }
    }
}
