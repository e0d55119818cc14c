/*
 * Holds every app setting as public fields, together with the known devices, and round-trips them
 * as one JSON string stored under a single KV key. The constructor calls load. load resets the
 * fields to defaults, lets migrate overlay the stored values that pass range and whitelist checks,
 * and then makes sure a 32-character client id exists. The device and gesture helpers write the
 * whole tree back through save, which rebuilds it with toMap. Code that assigns fields directly
 * must call save itself for the change to persist.
 */
package com.torneno.app.data;

import com.torneno.app.core.ActionCatalog;
import com.torneno.app.net.ytp.YtpClient;
import com.torneno.app.util.Hex;
import com.torneno.app.util.MiniJson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 单文件设置仓库（数据层）。
 *
 * 整棵设置树存成一个 JSON blob，持久化走窄口 {@link KV}。
 */
public final class SettingsStore {

    // ---------------- 数据模型 ----------------

    public static final class Device {
        public String serverId;
        public String name;
        public String host;
        public int port = YtpClient.DEFAULT_PORT;
        public String token = "";    // 空 = 未配对
        public long lastUsed;

        public Device() {}
        public Device(String serverId, String name, String host, int port, String token) {
            this.serverId = serverId;
            this.name = name;
            this.host = host;
            this.port = port;
            this.token = token == null ? "" : token;
        }

        /**
         * A null token and an empty token both count as unpaired.
         */
        public boolean paired() { return token != null && token.length() > 0; }

        /**
         * Null strings become empty strings and port is widened to long, so fromMap can read these
         * same keys back.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("serverId", serverId == null ? "" : serverId);
            m.put("name", name == null ? "" : name);
            m.put("host", host == null ? "" : host);
            m.put("port", (long) port);
            m.put("token", token == null ? "" : token);
            m.put("lastUsed", lastUsed);
            return m;
        }

        public static Device fromMap(Map<String, Object> m) {
            if (m == null) return null;
            String host = MiniJson.str(m, "host", "");
            // An entry with a missing or empty host becomes null, and migrate leaves it out of the
            // device list.
            if (host.length() == 0) return null;
            Device d = new Device(MiniJson.str(m, "serverId", ""),
                    MiniJson.str(m, "name", "未知电脑"),
                    host,
                    MiniJson.integer(m, "port", YtpClient.DEFAULT_PORT),
                    MiniJson.str(m, "token", ""));
            d.lastUsed = MiniJson.lng(m, "lastUsed", 0L);
            return d;
        }

        public String display() { return name + " (" + host + ":" + port + ")"; }
    }

    // ---------------- 设置字段 ----------------

    public String clientId = "";              // 32 位十六进制
    public String clientName = "";
    public String theme = "system";           // light | dark | system
    public boolean haptics = true;
    public boolean tts = false;
    public float sensitivity = 1f;            // 鼠标指针倍率
    public float scrollScale = 1f;            // 滚动倍率
    public boolean naturalScroll = true;
    /** 用户是否主动改过 naturalScroll。 */
    public boolean naturalScrollSetByUser;
    public int longPressMs = 500;
    public int doubleTapMs = 300;
    public int swipeThresholdDp = 72;
    public boolean autoDiscover = true;
    public String manualAddress = "";
    public int lastMode = 0;                  // 取值 0..2
    /** 遥控模式方向键解释：arrow / mouse / volume / custom。 */
    public String remoteDirectionMode = "arrow";
    /** 自定义组合的快捷键值；用于 remoteDirectionMode=custom。 */
    public String remoteCustomCombo = "";
    public String lastServerId = "";

    /** 键 → 动作 id 字符串。 */
    public Map<String, String> mediaGestures = new LinkedHashMap<>();
    public Map<String, String> touchpadGestures = new LinkedHashMap<>();
    public List<ActionCatalog.Button> panel = new ArrayList<>();
    public List<Device> devices = new ArrayList<>();

    // ---------------- 加载 / 保存 ----------------

    static final String KEY_SETTINGS = "ytp.settings.v1";

    /**
     * Every read and write of the settings blob goes through this store, and load and save swallow
     * its runtime exceptions.
     */
    private final KV kv;

    public SettingsStore(KV kv) {
        if (kv == null) throw new IllegalArgumentException("kv 不能为空");
        this.kv = kv;
        load();
    }

    /** 从 KV 读取并解析持久化 JSON。 */
    public void load() {
        // Resetting first means any key absent from the stored JSON keeps its default, because
        // migrate only overwrites the fields it reads. applyDefaults does not touch clientId or
        // clientName.
        applyDefaults();
        String raw = null;
        try { raw = kv.get(KEY_SETTINGS, null); } catch (RuntimeException ignored) {}
        if (raw == null || raw.length() == 0) {
            ensureClientId();
            return;
        }
        try {
            Map<String, Object> m = MiniJson.parseObject(raw);
            migrate(m);
        } catch (RuntimeException e) {
            // 损坏的持久化值：用默认值重置并删除该键。
            applyDefaults();
            try { kv.remove(KEY_SETTINGS); } catch (RuntimeException ignored) {}
        }
        // This runs after both the parsed path and the corrupt path, so a missing or malformed id
        // is replaced and saved here.
        ensureClientId();
    }

    @SuppressWarnings("unchecked")
    private void migrate(Map<String, Object> m) {
        if (m == null) return;
        String cid = MiniJson.str(m, "clientId", "");
        // Only a 32-character id is taken, and it is lowercased with a fixed locale. Any other
        // value leaves clientId unchanged, for ensureClientId to replace.
        if (cid.length() == 32) clientId = cid.toLowerCase(Locale.US);
        clientName = MiniJson.str(m, "clientName", clientName);
        String t = MiniJson.str(m, "theme", "system");
        // A theme name outside the three listed ones leaves theme at its default.
        if ("light".equals(t) || "dark".equals(t) || "system".equals(t)) theme = t;
        haptics = MiniJson.bool(m, "haptics", haptics);
        tts = MiniJson.bool(m, "tts", tts);
        // Both multipliers are clamped to the range 0.4–3. For example, a stored 5.0 becomes 3.0,
        // and a stored NaN becomes 0.4.
        sensitivity = clamp((float) MiniJson.dbl(m, "sensitivity", sensitivity), 0.4f, 3f);
        scrollScale = clamp((float) MiniJson.dbl(m, "scrollScale", scrollScale), 0.4f, 3f);
        naturalScroll = MiniJson.bool(m, "naturalScroll", naturalScroll);
        naturalScrollSetByUser = MiniJson.bool(m, "naturalScrollSetByUser", false);
        // 未被用户改过时回正到 true。
        boolean migrated = migrateNaturalScroll(naturalScroll, naturalScrollSetByUser);
        // For example, a stored naturalScroll of false with setByUser false migrates to true.
        // resave then becomes true, and the corrected value is written at the end.
        boolean resave = migrated != naturalScroll;
        naturalScroll = migrated;
        // Timings and distances are clamped to fixed ranges. For example, a stored longPressMs of
        // 1000 becomes 900, and a doubleTapMs of 100 becomes 200.
        longPressMs = clampInt(MiniJson.integer(m, "longPressMs", longPressMs), 300, 900);
        doubleTapMs = clampInt(MiniJson.integer(m, "doubleTapMs", doubleTapMs), 200, 500);
        swipeThresholdDp = clampInt(MiniJson.integer(m, "swipeThresholdDp", swipeThresholdDp), 48, 160);
        autoDiscover = MiniJson.bool(m, "autoDiscover", autoDiscover);
        manualAddress = MiniJson.str(m, "manualAddress", manualAddress);
        lastMode = clampInt(MiniJson.integer(m, "lastMode", lastMode), 0, 2);
        String mode = MiniJson.str(m, "remoteDirectionMode", remoteDirectionMode);
        if ("arrow".equals(mode) || "mouse".equals(mode) || "volume".equals(mode) || "custom".equals(mode)) {
            remoteDirectionMode = mode;
        }
        remoteCustomCombo = MiniJson.str(m, "remoteCustomCombo", remoteCustomCombo);
        lastServerId = MiniJson.str(m, "lastServerId", lastServerId);

        // Stored gestures are merged into the default maps that applyDefaults set, rather than
        // replacing them. A value that fails validAction is skipped, and that key keeps its
        // default.
        Map<String, Object> mg = MiniJson.map(m, "mediaGestures");
        if (mg != null) {
            for (Map.Entry<String, Object> e : mg.entrySet()) {
                String v = String.valueOf(e.getValue());
                if (validAction(v)) mediaGestures.put(e.getKey(), v);
            }
        }
        Map<String, Object> tg = MiniJson.map(m, "touchpadGestures");
        if (tg != null) {
            for (Map.Entry<String, Object> e : tg.entrySet()) {
                String v = String.valueOf(e.getValue());
                if (validAction(v)) touchpadGestures.put(e.getKey(), v);
            }
        }
        List<Object> panelRaw = MiniJson.list(m, "panel");
        if (panelRaw != null) {
            List<ActionCatalog.Button> out = new ArrayList<>();
            for (Object o : panelRaw) {
                if (!(o instanceof Map)) continue;
                ActionCatalog.Button b = ActionCatalog.buttonFromMap((Map<String, Object>) o);
                if (b != null && validAction(b.actionId)) out.add(b);
            }
            // An empty or fully invalid panel list leaves the default panel in place.
            if (!out.isEmpty()) panel = out;
        }
        List<Object> devRaw = MiniJson.list(m, "devices");
        if (devRaw != null) {
            List<Device> out = new ArrayList<>();
            for (Object o : devRaw) {
                if (!(o instanceof Map)) continue;
                Device d = Device.fromMap((Map<String, Object>) o);
                if (d != null) out.add(d);
            }
            // Unlike the panel, the device list is replaced even when it is empty, so a stored
            // empty array means no devices.
            devices = out;
        }
        if (resave) save();   // 值有变化时，全部字段读完后立即持久化
    }

    /**
     * A raw key action needs at least one character after the key: prefix, so key:a passes and
     * key: alone fails. Any other value must be an id that ActionCatalog.byId recognizes.
     */
    private static boolean validAction(String v) {
        if (v == null || v.length() == 0) return false;
        if (v.startsWith("key:")) return v.length() > 4;
        return ActionCatalog.byId(v) != null;
    }

    private void applyDefaults() {
        theme = "system"; haptics = true; tts = false;
        sensitivity = 1f; scrollScale = 1f; naturalScroll = true;
        // naturalScroll was set to true just above, so this call yields true whatever the flag
        // holds.
        naturalScroll = migrateNaturalScroll(naturalScroll, naturalScrollSetByUser);
        longPressMs = 500; doubleTapMs = 300; swipeThresholdDp = 72;
        autoDiscover = true; manualAddress = ""; lastMode = 0; remoteDirectionMode = "arrow";
        remoteCustomCombo = ""; lastServerId = "";
        mediaGestures = ActionCatalog.defaultMediaGestures();
        touchpadGestures = ActionCatalog.defaultTouchpadGestures();
        panel = ActionCatalog.defaultPanel();
        devices = new ArrayList<>();
    }

    private void ensureClientId() {
        // A null or wrongly sized id is replaced by Hex.randomHex(16) and saved at once, so later
        // loads keep the same id.
        if (clientId == null || clientId.length() != 32) {
            clientId = Hex.randomHex(16);
            save();
        }
    }

    /** 持久化当前状态，成功返回 true。 */
    public boolean save() {
        // Each call serializes the whole tree. A runtime failure from stringify or from the store
        // is returned as false instead of being thrown.
        try {
            kv.put(KEY_SETTINGS, MiniJson.stringify(toMap()));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Writes the same keys that migrate reads, in a fixed insertion order. Ints are widened to
     * long and floats to double, and several nullable strings get fallbacks.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("clientId", clientId);
        m.put("clientName", clientName);
        m.put("theme", theme);
        m.put("haptics", haptics);
        m.put("tts", tts);
        m.put("sensitivity", (double) sensitivity);
        m.put("scrollScale", (double) scrollScale);
        m.put("naturalScroll", naturalScroll);
        m.put("naturalScrollSetByUser", naturalScrollSetByUser);
        m.put("longPressMs", (long) longPressMs);
        m.put("doubleTapMs", (long) doubleTapMs);
        m.put("swipeThresholdDp", (long) swipeThresholdDp);
        m.put("autoDiscover", autoDiscover);
        m.put("manualAddress", manualAddress == null ? "" : manualAddress);
        m.put("lastMode", (long) lastMode);
        m.put("remoteDirectionMode", remoteDirectionMode == null ? "arrow" : remoteDirectionMode);
        m.put("remoteCustomCombo", remoteCustomCombo == null ? "" : remoteCustomCombo);
        m.put("lastServerId", lastServerId == null ? "" : lastServerId);
        Map<String, Object> mg = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : mediaGestures.entrySet()) mg.put(e.getKey(), e.getValue());
        m.put("mediaGestures", mg);
        Map<String, Object> tg = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : touchpadGestures.entrySet()) tg.put(e.getKey(), e.getValue());
        m.put("touchpadGestures", tg);
        List<Object> pl = new ArrayList<>();
        for (ActionCatalog.Button b : panel) pl.add(ActionCatalog.buttonToMap(b));
        m.put("panel", pl);
        List<Object> devs = new ArrayList<>();
        for (Device d : devices) devs.add(d.toMap());
        m.put("devices", devs);
        return m;
    }

    // ---------------- 设备辅助函数 ----------------

    /** 按 serverId（其次 host:port）查已知设备。 */
    public Device findDevice(String serverId, String host, int port) {
        // Every device is checked for a serverId match before any host:port match is tried, so an
        // id match wins even when another device shares the address. A null or empty serverId goes
        // straight to the address pass.
        for (Device d : devices) {
            if (serverId != null && serverId.length() > 0 && serverId.equals(d.serverId)) return d;
        }
        for (Device d : devices) {
            if (host != null && host.equals(d.host) && port == d.port) return d;
        }
        return null;
    }

    /**
     * Updates the device that findDevice returns, or appends a new one. On an update, an empty
     * name, token or serverId never overwrites the stored value, while host and port always take
     * the new ones. In both cases lastUsed is stamped, lastServerId points at this device, and the
     * settings are saved.
     */
    public Device upsertDevice(String serverId, String name, String host, int port, String token) {
        Device d = findDevice(serverId, host, port);
        if (d == null) {
            d = new Device(serverId, name, host, port, token);
            devices.add(d);
        } else {
            if (name != null && name.length() > 0) d.name = name;
            d.host = host; d.port = port;
            if (token != null && token.length() > 0) d.token = token;
            if (serverId != null && serverId.length() > 0) d.serverId = serverId;
        }
        d.lastUsed = System.currentTimeMillis();
        lastServerId = d.serverId == null ? "" : d.serverId;
        save();
        return d;
    }

    public void removeDevice(Device d) {
        if (d == null) return;
        // 按身份删除：只移除这个精确对象，不删字段相同的其它对象。
        for (int i = devices.size() - 1; i >= 0; i--) {
            // Iterating from the end means a removal never shifts an index that is still to be
            // visited.
            if (devices.get(i) == d) devices.remove(i);
        }
        save();
    }

    public void renameDevice(Device d, String name) {
        if (d == null || name == null) return;
        // The name is trimmed first. A name made only of spaces leaves the device unchanged and
        // nothing is saved.
        String n = name.trim();
        if (n.length() == 0) return;
        d.name = n;
        save();
    }

    /** 恢复默认手势（两个 map）。 */
    public void resetGestures() {
        mediaGestures = ActionCatalog.defaultMediaGestures();
        touchpadGestures = ActionCatalog.defaultTouchpadGestures();
        save();
    }

    public void resetPanel() {
        panel = ActionCatalog.defaultPanel();
        save();
    }

    public String gestureAction(String key) {
        // The media map is checked first, so a key present in both maps resolves to its media
        // action. A key found in neither map yields ActionCatalog.ID_NONE.
        String v = mediaGestures.get(key);
        if (v == null) v = touchpadGestures.get(key);
        return v == null ? ActionCatalog.ID_NONE : v;
    }

    public void setGestureAction(String key, String actionId) {
        if (key == null) return;
        // A key goes to the touchpad map if it is already there or starts with touchpad.; every
        // other key goes to the media map. actionId is stored without validAction, so the next
        // load skips it if it is invalid.
        if (touchpadGestures.containsKey(key) || key.startsWith("touchpad.")) {
            touchpadGestures.put(key, actionId);
        } else {
            mediaGestures.put(key, actionId);
        }
        save();
    }

    // ---------------- 辅助函数 ----------------

    private static float clamp(float v, float lo, float hi) {
        // NaN fails both comparisons below, so it is mapped to the lower bound explicitly.
        if (Float.isNaN(v)) return lo;
        return v < lo ? lo : (v > hi ? hi : v);
    }

    private static int clampInt(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /**
     * 用户未显式设置过（setByUser=false）时返回 true；已显式设过的值保持不变。
     */
    public static boolean migrateNaturalScroll(boolean naturalScroll, boolean setByUser) {
        return setByUser ? naturalScroll : true;
    }
}
