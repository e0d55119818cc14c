/*
 * Keeps one YtpClient at a time and puts connection setup, pairing, input commands and haptics
 * behind a single object for the UI. The client's listener callbacks arrive off the main thread.
 * All of them except onProtocolLog are posted to the main handler, which updates the cached fields
 * and then notifies observers. The target fields (pendingHost, pendingPort, pendingName) are
 * shared by connect, connectBluetooth, reconnectNow and the callbacks. Pairing and reaching ACTIVE
 * store the server through SettingsStore.upsertDevice. A Bluetooth switch keeps the previous
 * client in pendingOldClient until the new one reaches ACTIVE, and switches back to it if the new
 * one closes first.
 */
package com.torneno.app;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;

import com.torneno.app.core.ActionCatalog;
import com.torneno.app.data.SettingsStore;
import com.torneno.app.net.bt.RfcommByteTransport;
import com.torneno.app.net.ytp.YtpClient;
import com.torneno.app.ui.Theme;
import com.torneno.app.ui.Tts;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds ONE active YtpClient and exposes connect/pair/disconnect
 * + input calls behind a single, approachable surface.
 *
 * <p>All observer notifications are posted to the main thread so the UI can update directly.
 */
public class Conn implements YtpClient.Listener {

    /** Observer surface — main-thread callbacks. */
    public interface Observer {
        /**
         * Fired after nearly every state, message, latency, pairing or auth change, so observers
         * should re-read the query methods rather than expect details in the call.
         */
        void onConnChanged();
        void onServerMessage(Map<String, Object> msg);
        void onLatency(long rttMs);
    }

    /**
     * Used by logMode, and by onProtocolLog when the protocol layer passes a null tag.
     */
    public static final String MODE_LOG_TAG = "ytp-mode";

    private final App app;
    private final SettingsStore settings;
    /**
     * Every listener callback except onProtocolLog posts through this handler, so the fields they
     * change are written on the main thread in arrival order.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write iteration walks a snapshot, so an observer may add or remove itself during a
     * notification without a ConcurrentModificationException.
     */
    private final List<Observer> observers = new CopyOnWriteArrayList<>();

    /**
     * Replaced by each connect and connectBluetooth call, and set back to the previous instance
     * when a Bluetooth attempt fails. Stays non-null after disconnect, so later states come from
     * the spent client.
     */
    private YtpClient client;

    // Target of the current/pending connection (serverId is learned from the server).
    private String pendingHost;
    /**
     * connect turns any port of zero or below into DEFAULT_PORT, and connectBluetooth stores 0
     * here.
     */
    private int pendingPort = YtpClient.DEFAULT_PORT;
    private String pendingName;
    /** Last error string (cleared when a new connection starts). */
    private String lastError;
    /** Last authentication error string (rate_limited / unauthorized / bad code). */
    private volatile String lastAuthError;
    /** The most recent `state` message for live telemetry. */
    private volatile Map<String, Object> lastState;
    /** Last latency reading, ms; -1 if never measured. */
    private volatile long latency = -1L;
    /** True from a lost connection until it is back (main thread only). */
    private boolean lost;

    /**
     * No connection starts here; getState reports IDLE until connect or connectBluetooth creates a
     * client.
     */
    public Conn(App app, SettingsStore settings) {
        this.app = app;
        this.settings = settings;
    }

    // ---- Observer plumbing ----

    public void addObserver(Observer o) {
        // Null is ignored and the contains check drops duplicates, so an observer added twice
        // still gets one callback per event.
        if (o == null) return;
        if (!observers.contains(o)) observers.add(o);
    }

    public void removeObserver(Observer o) {
        observers.remove(o);
    }

    private void notifyChanged() {
        for (Observer o : observers) {
            // A RuntimeException thrown by one observer is swallowed so the observers after it are
            // still notified. The two loops below follow the same rule.
            try { o.onConnChanged(); } catch (RuntimeException ignored) {}
        }
    }

    private void notifyMessage(Map<String, Object> msg) {
        for (Observer o : observers) {
            try { o.onServerMessage(msg); } catch (RuntimeException ignored) {}
        }
    }

    private void notifyLatency(long rttMs) {
        for (Observer o : observers) {
            try { o.onLatency(rttMs); } catch (RuntimeException ignored) {}
        }
    }

    // ---- Queries ----

    public YtpClient.State getState() {
        // IDLE only means no client was ever created. After disconnect the client remains, and its
        // own state (for example CLOSED) is reported.
        return client == null ? YtpClient.State.IDLE : client.getState();
    }

    public boolean isActive() {
        return client != null && client.isActive();
    }

    /** True when the current connection used 开发模式 明文（服务端 --plaintext-dev）. */
    public boolean isPlaintextMode() {
        return client != null && client.isServerPlaintextMode();
    }

    /**
     * Only the three setup stages count as busy; RECONNECTING and NEED_PAIR do not.
     */
    public boolean isBusy() {
        YtpClient.State s = getState();
        return s == YtpClient.State.CONNECTING
                || s == YtpClient.State.HANDSHAKING
                || s == YtpClient.State.AUTHENTICATING;
    }

    /** True if a client exists and is neither CLOSED nor IDLE. */
    public boolean isLive() {
        // Unlike isActive, this also counts setup, NEED_PAIR and RECONNECTING as live.
        if (client == null) return false;
        YtpClient.State s = client.getState();
        return s != YtpClient.State.CLOSED && s != YtpClient.State.IDLE;
    }

    /** True while pairing is required or no connection has been started. */
    public boolean needsPair() {
        YtpClient.State s = getState();
        // IDLE is included, so this is also true before any connection has been attempted.
        return s == YtpClient.State.NEED_PAIR || s == YtpClient.State.IDLE;
    }

    public String getServerName() {
        YtpClient.ServerInfo info = client == null ? null : client.getServer();
        // The name the server reports wins. Otherwise pendingName is used, which onHelloAck may
        // have updated, and the result is never null.
        if (info != null && info.name.length() != 0) return info.name;
        return pendingName == null ? "" : pendingName;
    }

    public String getServerId() {
        YtpClient.ServerInfo info = client == null ? null : client.getServer();
        // Empty until the client has server info; connectBluetooth reads this before it swaps
        // clients.
        return info == null ? "" : info.id;
    }

    public long getLatency() { return latency; }
    public String getLastError() { return lastError; }
    public String getLastAuthError() { return lastAuthError; }
    public Map<String, Object> getLastState() { return lastState; }
    public String getPendingHost() { return pendingHost; }
    /**
     * Reports 0 when no client exists.
     */
    public int getBackoffAttempt() { return client == null ? 0 : client.getBackoffAttempt(); }
    public int getPendingPort() { return pendingPort; }

    /** Chinese label for the current state. */
    public String stateLabel() {
        switch (getState()) {
            // The ACTIVE label depends on isBluetooth, which compares the client's channel name.
            // IDLE and any state not listed fall through to the default label.
            case ACTIVE: return isBluetooth() ? "已连接（蓝牙）" : "已连接";
            case CONNECTING: return "连接中";
            case HANDSHAKING: return "握手中";
            case AUTHENTICATING: return "认证中";
            case NEED_PAIR: return "需要配对";
            case RECONNECTING: return "重连中";
            case CLOSED: return "未连接";
            default: return "未连接";
        }
    }

    /** Color for current state. */
    public int stateColor(Theme.Palette palette) {
        // NEED_PAIR uses the neutral secondary color, the same as CLOSED and IDLE.
        switch (getState()) {
            case ACTIVE: return palette.success;
            case RECONNECTING:
            case CONNECTING:
            case HANDSHAKING:
            case AUTHENTICATING: return palette.warning;
            default: return palette.textSecondary;
        }
    }

    // ---- Lifecycle ----

    /** Open (or re-open) a connection WiFi-first. */
    public void connect(String host, int port, String deviceName) {
        // The target is stored first so reconnectNow and the ACTIVE and pairing callbacks persist
        // this address. Both errors are cleared so the UI stops showing stale failures.
        pendingHost = host;
        // For example, port 0 or -1 becomes DEFAULT_PORT. The device lookup below uses the
        // adjusted port.
        pendingPort = port <= 0 ? YtpClient.DEFAULT_PORT : port;
        pendingName = deviceName;
        lastError = null;
        lastAuthError = null;

        // If we already know this device, use its paired token so we skip pairing.
        SettingsStore.Device known = settings.findDevice(null, host, pendingPort);
        // Only a paired saved entry supplies a token. Otherwise the new client gets an empty token
        // and has to go through pairing.
        String existingToken = (known == null || !known.paired()) ? "" : known.token;

        // Any unfinished Bluetooth switch is dropped first, so its kept client is closed and the
        // close of the replaced client cannot trigger a rollback. A RuntimeException from the old
        // client's disconnect must not block the new connection.
        abandonBluetoothSwitch();
        if (client != null) {
            try { client.disconnect(); } catch (RuntimeException ignored) {}
        }

        // The device model, or "Android" when it is null, is sent as the device name. It is also
        // the client name when the saved clientName is null or empty.
        String safeName = Build.MODEL == null ? "Android" : Build.MODEL;
        String clientName = settings.clientName == null || settings.clientName.length() == 0
                ? safeName
                : settings.clientName;
        // Each connect builds a new client with this object as its listener, so callbacks for it
        // pass through onState and the other handlers below.
        client = new YtpClient(this, settings.clientId, clientName, safeName);
        client.setToken(existingToken);
        client.setAutoReconnect(true);
        client.setPlaintextAllowed(app.isDebuggable());  // 服务端声明的明文开发模式只在调试构建中生效

        // Any Throwable thrown while starting becomes lastError. For example, an
        // IllegalArgumentException with message "bad host" gives 连接失败：IllegalArgumentException（bad
        // host）. Observers are then notified directly.
        try {
            client.connect(host, pendingPort, "/");
        } catch (Throwable t) {
            lastError = "连接失败：" + t.getClass().getSimpleName()
                    + (t.getMessage() == null ? "" : "（" + t.getMessage() + "）");
            notifyChanged();
        }
    }

    // ---- Bluetooth RFCOMM 通道 ----

    /** 上一个 WLAN 地址（蓝牙失败回滚目标）。 */
    private volatile String rollbackHost;
    /**
     * The rollback port and name are only used when rollbackHost is non-null; onState checks that
     * before restoring them.
     */
    private volatile int rollbackPort;
    private volatile String rollbackName;
    /** true 表示「当前正在尝试蓝牙，失败需回滚」。 */
    private volatile boolean btAttempting;
    /** 通道切换前的旧实例（新实例进入 ACTIVE 后才淘汰）。 */
    private volatile YtpClient pendingOldClient;

    /** 经已配对的系统蓝牙设备建立 RFCOMM 连接。 */
    public void connectBluetooth(android.bluetooth.BluetoothDevice device) {
        // With no device, the current client and target are left as they are and only the error is
        // shown.
        if (device == null) {
            lastError = "未选择蓝牙设备";
            notifyChanged();
            return;
        }
        // 从 WLAN 切蓝牙时记住旧地址以便失败回滚（已是蓝牙则不覆盖回滚点）。
        boolean canRollback = isActive() && !isBluetooth()
                && pendingHost != null && !pendingHost.startsWith("bt:");
        // A rollback point is recorded only when leaving an active Wi-Fi link. In other cases
        // rollbackHost is cleared, and a failed attempt then restores the old client but keeps the
        // "bt:" target.
        if (canRollback) {
            rollbackHost = pendingHost;
            rollbackPort = pendingPort;
            rollbackName = pendingName;
        } else {
            rollbackHost = null;
        }

        // If the address cannot be read, the target becomes "bt:unknown".
        String addr = safeAddress(device);
        String deviceName = null;
        try {
            // BluetoothDevice.getName needs BLUETOOTH_CONNECT on API 31+; fall back if missing.
            deviceName = device.getName();
        } catch (SecurityException ignored) {}
        String name = deviceName == null || deviceName.length() == 0 ? "蓝牙电脑" : deviceName;

        // The "bt:" prefix marks a Bluetooth target; canRollback checks it, and port 0 stands for
        // no network port.
        pendingHost = "bt:" + addr;
        pendingPort = 0;
        pendingName = name;
        lastError = null;
        lastAuthError = null;
        // Set before the new client starts, so that client's CLOSED callback in onState is treated
        // as a failed attempt that rolls back.
        btAttempting = true;

        // 保留旧实例现场；新实例只在 ACTIVE 后才淘汰旧的，切流失败时旧 Wi-Fi 链路完全不受影响。
        pendingOldClient = client;

        String safeName = Build.MODEL == null ? "Android" : Build.MODEL;
        String clientName = settings.clientName == null || settings.clientName.length() == 0
                ? safeName
                : settings.clientName;
        String serverId = getServerId();  // 换实例前读：新实例尚无服务端信息
        client = new YtpClient(this, settings.clientId, clientName, safeName);

        // 蓝牙按已配对设备复用 token：能找到同一 serverId 的 token 就用它；
        // 否则回落到任意已配对设备的 token；仍无 token 才走首次配对。
        String existingToken = "";
        // Token choice: first the paired entry for the server currently connected. For example, a
        // Wi-Fi link to server id "A" reuses A's token. Otherwise the first paired device in
        // settings.devices order is used.
        if (serverId != null && serverId.length() > 0) {
            SettingsStore.Device d = settings.findDevice(serverId, null, 0);
            if (d != null && d.paired()) existingToken = d.token;
        }
        if (existingToken.length() == 0) {
            for (SettingsStore.Device d : settings.devices) {
                if (d.paired()) { existingToken = d.token; break; }
            }
        }
        if (existingToken.length() > 0) {
            client.setToken(existingToken);
        } else {
            // With no token at all, the pairing hint is set in advance so the UI can prompt for a
            // code.
            lastAuthError = "首次通过蓝牙连接需要输入配对码（请在电脑端显示配对码后重试）";
        }
        client.setAutoReconnect(true);
        client.setPlaintextAllowed(app.isDebuggable());
        // The "bt:" host string is given to the client as the connection label. Observers are
        // notified right away so the UI shows the new target before any state callback arrives.
        client.connectWithTransport(new RfcommByteTransport(device), pendingHost);
        notifyChanged();
    }

    /**
     * If reading the address fails the permission check, "unknown" is used instead of an
     * exception.
     */
    private String safeAddress(android.bluetooth.BluetoothDevice device) {
        try {
            String a = device.getAddress();
            return a == null ? "unknown" : a;
        } catch (SecurityException e) {
            return "unknown";
        }
    }

    public boolean isBluetooth() {
        // Bluetooth is detected only by the client's channel name being exactly "蓝牙".
        return "蓝牙".equals(client == null ? "" : client.channelName());
    }

    /** 当前传输通道描述，供状态页显示。 */
    public String channelLabel() { return client == null ? "" : client.channelName(); }

    public void pair(String code) {
        // With no client, nothing happens. A format the client rejects gives the six-digit hint
        // right away. An accepted code only clears the error, and the outcome later arrives
        // through onPaired or onAuthError.
        if (client == null) return;
        lastAuthError = null;
        if (!client.pair(code)) {
            lastAuthError = "配对码必须是 6 位数字";
            notifyChanged();
        }
    }

    public void disconnect() {
        // The client object is kept; reconnectNow sees its CLOSED state and builds a fresh one.
        abandonBluetoothSwitch();
        if (client != null) client.disconnect();
        notifyChanged();
    }

    /** 放弃未完成的蓝牙切换：断开保留的旧实例，新实例的关闭不再当作蓝牙失败回滚。 */
    private void abandonBluetoothSwitch() {
        // Cleared first so that a later close of the current client is not taken as a Bluetooth
        // failure. The kept instance is disconnected only if it is not the current client, which
        // it can be after a rollback.
        btAttempting = false;
        YtpClient old = pendingOldClient;
        pendingOldClient = null;
        if (old != null && old != client) old.disconnect();
    }

    public void reconnectNow() {
        // A client closed by disconnect() is spent, so a fresh one connects and authenticates.
        if (client != null && pendingHost != null && client.getState() != YtpClient.State.CLOSED) {
            client.reconnect();
        } else if (pendingHost != null) {
            connect(pendingHost, pendingPort, pendingName);
        }
    }

    /** Turn the client's built-in reconnect on/off. */
    public void setAutoReconnect(boolean enabled) {
        // Applies only to the current client; every connect and connectBluetooth call turns
        // auto-reconnect back on for the new client.
        if (client != null) client.setAutoReconnect(enabled);
    }

    // ---- Outbound commands (each goes via the client, false if there is none) ----
    // 统一调试日志 tag：ytp-cmd。每次指令发出前写一行 Log.i(TAG, "send <摘要>")。
    public static final String CMD_LOG_TAG = "ytp-cmd";

    /** 安全调用 Log.i，异常吞掉。 */
    private void logCmd(String msg) {
        // Every summary line is prefixed with "send ", and a RuntimeException from logging is
        // dropped so a command is never blocked by its log line.
        try { Log.i(CMD_LOG_TAG, "send " + msg); } catch (RuntimeException ignored) {}
    }

    /** 按 map["t"] 为经 {@link #send(Map)} 发出的指令写一行摘要日志。 */
    private void logCommandMap(Map<String, Object> msg) {
        if (msg == null) return;
        // String.valueOf logs a missing type as "null". For example, {t=scroll, dx=0, dy=-3} logs
        // "send scroll dx=0 dy=-3". Text commands log only the length, never the content.
        String t = String.valueOf(msg.get("t"));
        if ("key".equals(t)) {
            logCmd("key combo=" + msg.get("combo"));
        } else if ("scroll".equals(t)) {
            logCmd("scroll dx=" + msg.get("dx") + " dy=" + msg.get("dy"));
        } else if ("move".equals(t)) {
            logCmd("move dx=" + msg.get("dx") + " dy=" + msg.get("dy"));
        } else if ("media".equals(t)) {
            logCmd("media a=" + msg.get("a"));
        } else if ("volume".equals(t)) {
            logCmd("volume a=" + msg.get("a"));
        } else if ("system".equals(t)) {
            logCmd("system a=" + msg.get("a") + " confirm=" + msg.get("confirm"));
        } else if ("click".equals(t)) {
            logCmd("click b=" + msg.get("b") + " n=" + msg.get("n"));
        } else if ("press".equals(t) || "release".equals(t)) {
            logCmd(t + " b=" + msg.get("b"));
        } else if ("app".equals(t)) {
            logCmd("app " + msg.get("app"));
        } else if ("text".equals(t)) {
            logCmd("text len=" + (msg.get("text") == null ? 0 : String.valueOf(msg.get("text")).length()));
        } else {
            logCmd(t);
        }
    }

    /** 通过 Map 直接发指令的入口。 */
    public boolean send(Map<String, Object> msg) {
        // The line is logged even when there is no client, and false is returned in that case.
        logCommandMap(msg);
        return client != null && client.send(msg);
    }

    public boolean performAction(ActionCatalog.Action action, boolean confirm) {
        // Unlike the other commands, nothing is logged when the client or action is null. The
        // confirm flag is only added for dangerous actions, for example "action key:x
        // (confirm=true)".
        if (client == null || action == null) return false;
        String suffix = action.dangerous ? " (confirm=" + confirm + ")" : "";
        logCmd("action " + action.type + ":" + action.value + suffix);
        return client.performAction(action, confirm);
    }

    public boolean move(float dx, float dy) {
        // The rounding is only for the log; the float deltas are passed to the client unchanged.
        logCmd("move dx=" + Math.round(dx) + " dy=" + Math.round(dy));
        return client != null && client.move(dx, dy);
    }

    public boolean click(String button, int count) {
        logCmd("click b=" + button + " n=" + count);
        return client != null && client.click(button, count);
    }

    public boolean press(String button) {
        logCmd("press b=" + button);
        return client != null && client.press(button);
    }

    public boolean release(String button) {
        logCmd("release b=" + button);
        return client != null && client.release(button);
    }

    public boolean scroll(int dx, int dy) {
        logCmd("scroll dx=" + dx + " dy=" + dy);
        return client != null && client.scroll(dx, dy);
    }

    public boolean key(String combo) {
        logCmd("key combo=" + combo);
        return client != null && client.key(combo);
    }

    public boolean text(String t) {
        // Only the length is logged, and a null text logs 0.
        logCmd("text len=" + (t == null ? 0 : t.length()));
        return client != null && client.text(t);
    }

    public boolean media(String action) {
        logCmd("media a=" + action);
        return client != null && client.media(action);
    }

    public boolean volume(String action, int steps) {
        // The step count is not logged.
        logCmd("volume a=" + action);
        return client != null && client.volume(action, steps);
    }

    public boolean system(String action, boolean confirm) {
        logCmd("system a=" + action + " confirm=" + confirm);
        return client != null && client.system(action, confirm);
    }

    public boolean launchApp(String appId) {
        logCmd("app " + appId);
        return client != null && client.launchApp(appId);
    }

    /**
     * Pings are not logged.
     */
    public boolean ping() {
        return client != null && client.ping();
    }

    // ---- Haptics ----

    /**
     * 轻微触感。{@code durationMs} 指振动时长；关闭 {@link SettingsStore#haptics} 时跳过。
     * 无振动器时安全忽略，不抛。
     */
    public void vibrate(int durationMs) {
        // Returns at once when haptics are off. Durations are clamped to at least 1 ms, so 0 or -5
        // vibrates for 1 ms.
        if (settings == null || !settings.haptics) return;
        try {
            Vibrator vib = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
            if (vib == null || !vib.hasVibrator()) return;
            vib.vibrate(Math.max(1, durationMs));
        } catch (RuntimeException ignored) {
            // Vibrator not available or permission denied — skip silently.
        }
    }

    /** 极轻振动（10ms）。 */
    public void vibrateTick() { vibrate(10); }

    /** 轻振动（15ms）。 */
    public void vibrateAction() { vibrate(15); }

    /** 稍强振动（60ms）。 */
    public void vibrateHeavy() { vibrate(60); }

    /** 上次触控被 {@link #notifyControlBlocked} 记录的时间，已节流避免冲刷 logcat。 */
    private long lastControlBlockedHintAt = 0;
    /** 节流窗口：在窗口内重复调触控被拒只打一次日志。 */
    private static final long CONTROL_BLOCKED_HINT_MS = 2500L;

    /**
     * 某触控手势被拒：当前未连接。先留一行可检索日志，
     * 便于排查"为何按钮没反应"。
     *
     * @return true 表示此调用实际写了日志（未被节流），false 表示被节流。
     */
    public boolean notifyControlBlocked() {
        // Uptime is used as the clock. Calls at 10000, 11000 and 12600 ms log, skip (1000 < 2500)
        // and log again (2600 ≥ 2500). The first call logs once uptime is at least 2500 ms,
        // because the last time starts at 0.
        long now = android.os.SystemClock.uptimeMillis();
        if (now - lastControlBlockedHintAt < CONTROL_BLOCKED_HINT_MS) return false;
        lastControlBlockedHintAt = now;
        try {
            Log.i(CMD_LOG_TAG, "触控被拒：当前未连接（state=" + getState() + "）");
        } catch (RuntimeException ignored) {}
        return true;
    }

    /** 未连接时的触控提示文案。 */
    public static String controlBlockedMessage() {
        // The static UI text that goes with notifyControlBlocked.
        return "未连接到电脑，触控暂不可用（请先完成配对）";
    }

    // ---- YtpClient.Listener (off main thread -> post to main) ----

    @Override
    public void onState(final YtpClient.State state, final String detail) {
        // All handling runs on the main thread, so these field updates do not race with the UI.
        main.post(new Runnable() {
            public void run() {
                // On ACTIVE, the instance kept by a Bluetooth switch is retired, with
                // auto-reconnect turned off first. Then the latency is read and the current host,
                // port, id, name and token are upserted into the saved devices.
                if (state == YtpClient.State.ACTIVE) {
                    // 新实例进入 ACTIVE 才淘汰旧实例（蓝牙首次配对失败时旧 Wi-Fi 连接仍可用）。
                    YtpClient old = pendingOldClient;
                    pendingOldClient = null;
                    if (old != null && old != client) {
                        Log.i("ytp-bt", "关闭旧实例 instance=" + System.identityHashCode(old)
                                + " 新实例=" + System.identityHashCode(client));
                        try { old.setAutoReconnect(false); old.disconnect(); } catch (RuntimeException ignored) {}
                    }
                    // Active — record latency and persist the server into history.
                    latency = client == null ? -1 : client.getLatency();
                    String host = client == null ? pendingHost : client.getHost();
                    int port = client == null ? pendingPort : client.getPort();
                    String serverId = getServerId();
                    String serverName = getServerName();
                    String token = client == null ? "" : client.getToken();
                    if (host != null) {
                        settings.upsertDevice(serverId, serverName, host, port, token);
                    }
                }
                // A null detail keeps any earlier error text.
                if (state == YtpClient.State.CLOSED && detail != null) {
                    lastError = detail;
                }
                // 语音播报：断线（进入重连）与重连成功各播一次。
                if (state == YtpClient.State.RECONNECTING && !lost) {
                    lost = true;
                    if (settings.tts) Tts.speak(app, "连接已断开，正在重连");
                } else if (state == YtpClient.State.ACTIVE && lost) {
                    lost = false;
                    if (settings.tts) Tts.speak(app, "重连成功");
                }
                // Once ACTIVE, a later close of this client is a normal close, not a failed
                // switch.
                if (state == YtpClient.State.ACTIVE) {
                    btAttempting = false;
                }
                // Only the Bluetooth client's own close counts: the kept Wi-Fi client may close first
                // (replaced by the new link on the computer) while the new client is still live.
                if (state == YtpClient.State.CLOSED && btAttempting
                        && client != null && client.getState() == YtpClient.State.CLOSED) {
                    // 蓝牙尝试失败：Wi-Fi 原连接本就未被动（新实例从未 disconnect 过旧实例），切回旧实例与回滚地址。
                    btAttempting = false;
                    // The kept client becomes current again, and the target is restored only if a
                    // rollback point was recorded. With a null detail and a kept client, the error
                    // reads 蓝牙连接失败；已保留原 Wi-Fi 连接.
                    YtpClient old = pendingOldClient;
                    boolean oldExists = old != null;
                    pendingOldClient = null;
                    if (oldExists) {
                        client = old;
                        if (rollbackHost != null) {
                            pendingHost = rollbackHost;
                            pendingPort = rollbackPort;
                            pendingName = rollbackName;
                        }
                    }
                    lastError = (detail == null ? "蓝牙连接失败" : detail)
                            + (oldExists ? "；已保留原 Wi-Fi 连接" : "");
                }
                // Observers are notified for every state, including the ones handled above.
                notifyChanged();
            }
        });
    }

    @Override
    public void onHelloAck(final YtpClient.ServerInfo server, String mode, String[] capabilities) {
        // Logged on the listener's thread before posting, using whatever client is current at that
        // moment.
        logMode("hello_ack");
        main.post(new Runnable() {
            public void run() {
                // A non-empty server name becomes the fallback that getServerName returns.
                if (server != null && server.name.length() > 0) {
                    pendingName = server.name;
                }
                notifyChanged();
            }
        });
    }

    @Override
    public void onPaired(final String token, final YtpClient.ServerInfo server) {
        logMode("pair_ok");
        main.post(new Runnable() {
            public void run() {
                // The new token is stored under the current client's address. The id is empty, and
                // the name falls back to pendingName, when no server info came with it.
                String host = client == null ? pendingHost : client.getHost();
                int port = client == null ? pendingPort : client.getPort();
                String id = server == null ? "" : server.id;
                String name = server == null ? pendingName : server.name;
                settings.upsertDevice(id, name, host, port, token);
                notifyChanged();
            }
        });
    }

    @Override
    public void onAuthed(YtpClient.ServerInfo server, final String mode) {
        // Only logs and notifies; the ACTIVE processing happens in onState.
        logMode("auth_ok");
        main.post(new Runnable() {
            public void run() { notifyChanged(); }
        });
    }

    /** 把协议层日志写入 logcat；tag 为空时用 {@code ytp-mode}。 */
    @Override
    public void onProtocolLog(String tag, String detail) {
        // Runs on the caller's thread without posting, since it only writes to logcat.
        try {
            Log.i(tag == null ? MODE_LOG_TAG : tag, detail);
        } catch (RuntimeException ignored) {
        }
    }

    /** 在 hello_ack / pair_ok / auth_ok 时输出一行「本次是否明文」的模式日志（tag 为 ytp-mode）。 */
    private void logMode(String trigger) {
        // A local copy keeps both calls on the same instance even if client is reassigned on the
        // main thread meanwhile.
        YtpClient c = client;
        if (c == null) return;
        try {
            boolean plaintext = c.isServerPlaintextMode();
            Log.i(MODE_LOG_TAG, trigger + "：本次连接为 "
                    + (plaintext ? "【明文模式】（服务端 --plaintext-dev，命令不加密）"
                                 : "【加密模式】（AES-256-GCM 信封）")
                    + "；" + c.describe());
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public void onAuthError(final String code, final String message) {
        main.post(new Runnable() {
            public void run() {
                // Any code not listed gets the wrong-code text. For unsupported_version the
                // server's own message is shown as given.
                lastAuthError = "配对码错误，请重试";
                if ("rate_limited".equals(code)) {
                    lastAuthError = "尝试过于频繁，请稍后再试";
                } else if ("unauthorized".equals(code)) {
                    lastAuthError = "配对已失效，请在电脑端重新生成";
                } else if ("unsupported_version".equals(code)) {
                    lastAuthError = message;
                }
                notifyChanged();
            }
        });
    }

    @Override
    public void onMessage(final Map<String, Object> msg) {
        main.post(new Runnable() {
            public void run() {
                // Null messages are dropped. State messages are cached before observers run, so
                // getLastState already returns the new one inside their callbacks.
                if (msg == null) return;
                if ("state".equals(msg.get("t"))) {
                    lastState = msg;
                }
                notifyMessage(msg);
                notifyChanged();
            }
        });
    }

    @Override
    public void onLatency(final long rttMs) {
        main.post(new Runnable() {
            public void run() {
                // The measured value is cached for getLatency; the ACTIVE handling in onState
                // later overwrites it with the client's own reading.
                latency = rttMs;
                notifyLatency(rttMs);
                notifyChanged();
            }
        });
    }
}
