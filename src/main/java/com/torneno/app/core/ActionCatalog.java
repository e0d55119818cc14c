/*
 * Defines a fixed catalog of remote actions, along with the gesture event names and the default
 * button layout that refer to those actions by id. A static block fills an ordered list and an id
 * index once; lookups resolve ids, including dynamic "key:" shortcut ids, and fall back to the
 * "none" action. comboProblem and isMainKey validate shortcut expressions before a custom key
 * action is built. toCommand turns an Action into a MiniJson map whose "t" field is the action
 * type. Button stores only an action id and resolves it through the same lookups each time;
 * buttonToMap and buttonFromMap use the same four keys, so a button survives a round trip.
 */
package com.torneno.app.core;

import com.torneno.app.util.MiniJson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 动作目录：定义"可以做什么"。
 * 每个动作有稳定 id、友好中文名、执行语义、副作用说明。
 * 同一套动作既用于手势映射，也用于快捷按钮。
 */
public final class ActionCatalog {

    /**
     * These type strings are compared in toCommand and are also written out as the "t" field of
     * each command, so renaming one changes what the PC receives.
     */
    public static final String TYPE_KEY = "key";
    public static final String TYPE_MEDIA = "media";
    public static final String TYPE_VOLUME = "volume";
    public static final String TYPE_SYSTEM = "system";
    public static final String TYPE_APP = "app";
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_NONE = "none";
    public static final String TYPE_MOUSE = "mouse";

    /**
     * Besides naming the "do nothing" entry, this id is the fallback target of byIdOrNone and the
     * default action in buttonFromMap.
     */
    public static final String ID_NONE = "none";

    // 稳定的手势事件名
    public static final String G_SWIPE_UP = "media.swipe_up";
    /**
     * The event names are keys in gestureNames and in the default mapping tables, and are kept
     * verbatim on the wire.
     */
    public static final String G_SWIPE_DOWN = "media.swipe_down";
    public static final String G_SWIPE_LEFT = "media.swipe_left";
    public static final String G_SWIPE_RIGHT = "media.swipe_right";
    public static final String G_TAP = "media.tap";
    public static final String G_DOUBLE_TAP = "media.double_tap";
    public static final String G_TWO_UP = "media.two_up";
    public static final String G_TWO_DOWN = "media.two_down";
    public static final String G_LONG_PRESS = "media.long_press";

    // 触控板模式：长按/双指/多指轻点与多指滑向
    public static final String G_TP_LONG_PRESS = "touchpad.long_press";
    public static final String G_TP_TWO_TAP = "touchpad.two_finger_tap";
    public static final String G_TP_THREE_TAP = "touchpad.three_finger_tap";
    public static final String G_TP_THREE_UP = "touchpad.three_up";
    public static final String G_TP_THREE_DOWN = "touchpad.three_down";
    public static final String G_TP_THREE_LEFT = "touchpad.three_left";
    public static final String G_TP_THREE_RIGHT = "touchpad.three_right";
    public static final String G_TP_FOUR_TAP = "touchpad.four_tap";
    public static final String G_TP_FOUR_UP = "touchpad.four_up";
    public static final String G_TP_FOUR_DOWN = "touchpad.four_down";
    public static final String G_TP_FOUR_LEFT = "touchpad.four_left";
    public static final String G_TP_FOUR_RIGHT = "touchpad.four_right";

    /** 快捷键语义模型：修饰键集合与主键集合（配置时校验用）。 */
    private static final Set<String> MODIFIERS =
            new HashSet<>(Arrays.asList("ctrl", "alt", "shift", "win"));
    /**
     * isMainKey consults this set. "win" is listed here, but comboProblem rejects any modifier in
     * the last position before isMainKey is reached, so "win" on its own is never a valid main
     * key.
     */
    private static final Set<String> NAMED_KEYS = new HashSet<>(Arrays.asList(
            "esc", "enter", "tab", "space", "backspace", "delete", "insert",
            "home", "end", "pgup", "pgdn", "up", "down", "left", "right",
            "capslock", "numlock", "scrolllock", "printscreen", "pause", "sleep",
            "comma", "period", "slash", "semicolon", "quote", "bracketleft", "bracketright",
            "backslash", "minus", "equal", "grave",
            "win", "apps", "browser_back", "browser_forward", "browser_refresh",
            "browser_home", "browser_search", "browser_favorites",
            "media_play_pause", "media_next", "media_prev", "media_stop", "media_mute",
            "volume_up", "volume_down", "mute",
            "numpadadd", "numpadsub", "numpadmul", "numpaddiv", "numpaddecimal", "numpadenter"));

    /**
     * Action objects are immutable once built; the catalog entries are shared instances handed out
     * by all(), grouped() and the lookups.
     */
    public static final class Action {
        public final String id;
        public final String name;
        public final String type;
        public final String value;
        public final boolean dangerous;
        public final String category;
        public final String note;

        Action(String id, String name, String type, String value,
               boolean dangerous, String category, String note) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.value = value;
            this.dangerous = dangerous;
            this.category = category;
            // A null note is stored as "", so readers of note never see null.
            this.note = note == null ? "" : note;
        }

        /**
         * "None" is decided by type rather than by id, so any action with TYPE_NONE counts as
         * empty.
         */
        public boolean isNone() { return TYPE_NONE.equals(type); }

        @Override public String toString() { return name; }
    }

    /**
     * ALL keeps insertion order, which all() and grouped() expose; BY_ID serves id lookups. add
     * writes to both, so a repeated id would appear twice in ALL while BY_ID keeps only the later
     * entry.
     */
    private static final List<Action> ALL = new ArrayList<>();
    private static final Map<String, Action> BY_ID = new LinkedHashMap<>();

    private static void add(String id, String name, String type, String value,
                            boolean dangerous, String category, String note) {
        Action a = new Action(id, name, type, value, dangerous, category, note);
        ALL.add(a);
        BY_ID.put(id, a);
    }

    static {
        // —— 媒体 ——
        add(ID_NONE, "关闭此手势", TYPE_NONE, "", false, "其他",
                "该手势不执行任何动作");
        // Entries with the same value but different ids, such as enter_key and fullscreen_enter
        // both sending "enter", are distinct catalog items.
        add("play_pause", "播放/暂停", TYPE_MEDIA, "play_pause", false, "媒体", "");
        add("next", "下一个", TYPE_MEDIA, "next", false, "媒体",
                "系统媒体键不一定等于网页里的下一集");
        add("prev", "上一个", TYPE_MEDIA, "prev", false, "媒体",
                "系统媒体键不一定等于网页里的上一个");
        add("seek_fwd", "快进 10 秒", TYPE_MEDIA, "seek_fwd", false, "媒体",
                "依赖播放器是否响应快进键");
        add("seek_back", "快退 10 秒", TYPE_MEDIA, "seek_back", false, "媒体",
                "依赖播放器是否响应快退键");
        add("media_stop", "停止播放", TYPE_MEDIA, "stop", false, "媒体", "");
        // —— 音量 ——
        add("vol_up", "音量 +", TYPE_VOLUME, "up", false, "音量", "");
        add("vol_down", "音量 −", TYPE_VOLUME, "down", false, "音量", "");
        add("mute", "静音", TYPE_VOLUME, "mute", false, "音量", "");
        // —— 系统（危险类需二次确认）——
        add("show_desktop", "显示桌面", TYPE_SYSTEM, "show_desktop", false, "系统", "");
        add("screenshot", "截图", TYPE_SYSTEM, "screenshot", false, "系统", "");
        add("taskmgr", "任务管理器", TYPE_SYSTEM, "taskmgr", false, "系统", "");
        // The dangerous flag set here is what makes toCommand attach "confirm" and
        // Button.dangerous() return true.
        add("lock", "锁定电脑", TYPE_SYSTEM, "lock", true, "系统", "执行前需二次确认");
        add("sleep", "电脑睡眠", TYPE_SYSTEM, "sleep", true, "系统", "执行前需二次确认");
        add("shutdown", "关机", TYPE_SYSTEM, "shutdown", true, "系统", "执行前需二次确认");
        add("restart", "重启", TYPE_SYSTEM, "restart", true, "系统", "执行前需二次确认");
        add("signout", "注销", TYPE_SYSTEM, "signout", true, "系统", "执行前需二次确认");
        // —— 快捷键 ——
        add("taskview", "任务视图（Win+Tab）", TYPE_KEY, "win+tab", false, "快捷键", "");
        add("show_desktop_key", "显示桌面（Win+D）", TYPE_KEY, "win+d", false, "快捷键", "");
        add("action_center", "操作中心（Win+A）", TYPE_KEY, "win+a", false, "快捷键", "");
        add("desktop_left", "上一个虚拟桌面（Ctrl+Win+←）", TYPE_KEY, "ctrl+win+left", false, "快捷键", "");
        add("desktop_right", "下一个虚拟桌面（Ctrl+Win+→）", TYPE_KEY, "ctrl+win+right", false, "快捷键", "");
        add("enter_key", "回车键", TYPE_KEY, "enter", false, "快捷键", "");
        add("key_up", "方向上", TYPE_KEY, "up", false, "快捷键", "");
        add("key_down", "方向下", TYPE_KEY, "down", false, "快捷键", "");
        add("key_left", "方向左", TYPE_KEY, "left", false, "快捷键", "");
        add("key_right", "方向右", TYPE_KEY, "right", false, "快捷键", "");
        add("back", "返回（Alt+←）", TYPE_KEY, "alt+left", false, "快捷键",
                "浏览器/资源管理器里的返回；部分应用不响应");
        add("switch_window", "切换窗口", TYPE_KEY, "alt+tab", false, "快捷键", "");
        add("close_window", "关闭当前窗口", TYPE_KEY, "alt+f4", false, "快捷键", "");
        add("copy", "复制", TYPE_KEY, "ctrl+c", false, "快捷键", "");
        add("paste", "粘贴", TYPE_KEY, "ctrl+v", false, "快捷键", "");
        add("undo", "撤销", TYPE_KEY, "ctrl+z", false, "快捷键", "");
        add("escape", "Esc", TYPE_KEY, "esc", false, "快捷键", "");
        add("fullscreen_f", "全屏（F 键）", TYPE_KEY, "f", false, "快捷键",
                "浏览器网页视频常用 F；本地播放器多为 Enter，可在设置里改绑");
        add("fullscreen_enter", "全屏（Enter 键）", TYPE_KEY, "enter", false, "快捷键", "");
        add("space", "空格", TYPE_KEY, "space", false, "快捷键", "");
        // —— 应用 ——
        add("open_browser", "打开浏览器", TYPE_APP, "browser", false, "应用", "");
        add("open_calc", "打开计算器", TYPE_APP, "calc", false, "应用", "");
        add("open_explorer", "打开资源管理器", TYPE_APP, "explorer", false, "应用", "");
        add("open_notepad", "打开记事本", TYPE_APP, "notepad", false, "应用", "");
        add("open_settings", "打开系统设置", TYPE_APP, "settings", false, "应用", "");
        add("open_snipping", "打开截图工具", TYPE_APP, "snipping", false, "应用", "");
        add("open_mediaplayer", "打开媒体播放器", TYPE_APP, "mediaplayer", false, "应用", "");
        // —— 鼠标模拟 ——
        add("mouse_left", "鼠标左键", TYPE_MOUSE, "left", false, "鼠标", "");
        add("mouse_right", "鼠标右键", TYPE_MOUSE, "right", false, "鼠标", "");
        add("mouse_middle", "鼠标中键", TYPE_MOUSE, "middle", false, "鼠标", "");
        add("mouse_drag_toggle", "切换拖拽", TYPE_MOUSE, "drag_toggle", false, "鼠标",
                "长按触发拖拽：按下左键保持，再点一次松开");
    }

    private ActionCatalog() {}

    /**
     * Returns a fresh list, so callers may reorder or remove items without touching the catalog;
     * the Action objects themselves are shared.
     */
    public static List<Action> all() { return new ArrayList<>(ALL); }

    /** 按分类有序分组。 */
    public static Map<String, List<Action>> grouped() {
        // Group order follows each category's first appearance in ALL. Because the none entry is
        // added first, "其他" comes before "媒体", "音量" and the rest.
        Map<String, List<Action>> map = new LinkedHashMap<>();
        for (Action a : ALL) {
            List<Action> l = map.get(a.category);
            if (l == null) { l = new ArrayList<>(); map.put(a.category, l); }
            l.add(a);
        }
        return map;
    }

    public static Action byId(String id) {
        // A null id returns null without consulting the map.
        return id == null ? null : BY_ID.get(id);
    }

    /** 兜底：未知 id 返回"无动作"。 */
    public static Action byIdOrNone(String id) {
        // A "key:" id is parsed instead of looked up. For example, "key:Ctrl+Shift+S" yields the
        // combo "Ctrl+Shift+S", which passes validation, and customKey returns an action whose id
        // is "key:ctrl+shift+s". The returned id can therefore differ in case from the one passed
        // in.
        if (id != null && id.startsWith("key:")) {
            String combo = id.substring(4);
            if (isValidCombo(combo)) return customKey(combo);          // 自定义快捷键动态 id
            return BY_ID.get(ID_NONE);                                  // 非法组合：降级为无动作
        }
        Action a = byId(id);
        return a == null ? BY_ID.get(ID_NONE) : a;
    }

    // --------- 快捷键语义模型 ---------

    /**
     * 校验 "修饰键+主键" 组合，返回 null 表示合法，否则返回可读原因。
     * 规则：用 '+' 分隔，0~4 个修饰键（ctrl/alt/shift/win 不重复），
     * 最后一位必须是支持的主键。这里只做表达式/语义校验。
     */
    public static String comboProblem(String combo) {
        // Null, empty and whitespace-only input all stop here. The rest of the method works on the
        // trimmed, US-locale lowercased text.
        if (combo == null || combo.trim().isEmpty()) return "快捷键不能为空";
        // String.split drops trailing empty strings, so "+" or "++" produce an empty array (caught
        // on the next line), and "ctrl+" becomes ["ctrl"].
        String[] parts = combo.trim().toLowerCase(Locale.US).split("\\+");
        if (parts.length == 0) return "快捷键不能为空";
        // The last part is the main key. With "ctrl+" the main key is "ctrl", which is reported as
        // a modifier in the last position.
        String main = parts[parts.length - 1];
        if (main.length() == 0) return "缺少主键（不能以 + 结尾）";
        if (MODIFIERS.contains(main)) return "最后一位必须是主键，不能是修饰键：" + main;
        // Example: "Ctrl+Alt+Del" fails here with "del", because only "delete" is a named key.
        if (!isMainKey(main)) return "不支持的主键：" + main;
        Set<String> seen = new HashSet<>();
        // Every part before the last must be a distinct modifier. A leading or doubled "+", as in
        // "+a" or "ctrl++a", leaves an empty part that the next check reports.
        for (int i = 0; i < parts.length - 1; i++) {
            String m = parts[i];
            if (m.length() == 0) return "出现空的修饰键（有没有连续的 +？）";
            if (!MODIFIERS.contains(m)) return "不支持的修饰键：" + m;
            if (!seen.add(m)) return "修饰键重复：" + m;
            if (seen.size() > 4) return "修饰键过多";
        }
        return null;
    }

    public static boolean isValidCombo(String combo) { return comboProblem(combo) == null; }

    /**
     * A main key is accepted if it is a named key, a single a–z or 0–9 character, f1–f24, or
     * numpad0–numpad9. Anything else, such as "F" before lowercasing or "f25", is rejected.
     */
    private static boolean isMainKey(String k) {
        if (NAMED_KEYS.contains(k)) return true;
        if (k.length() == 1) {
            char c = k.charAt(0);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) return true;
        }
        // String.matches must match the whole string, so "f1" passes while "f0", "f25" and "f100"
        // do not.
        if (k.matches("f([1-9]|1[0-9]|2[0-4])")) return true;          // f1..f24
        if (k.matches("numpad[0-9]")) return true;
        return false;
    }

    /** 自定义快捷键（id 前缀 key:，按需动态生成，非固定目录项）。 */
    public static Action customKey(String combo) {
        // No validation happens here; byIdOrNone checks the combo before calling. A null combo
        // gives the id "key:" and an empty value.
        String c = combo == null ? "" : combo.trim().toLowerCase(Locale.US);
        // Custom keys always have type key, are never dangerous, and sit in their own "自定义"
        // category, so Button.dangerous() is false for them.
        return new Action("key:" + c, "快捷键 " + c, TYPE_KEY, c, false, "自定义", "");
    }

    /** 把动作解析为发给 PC 的命令体。dangerous 的系统动作带 confirm。 */
    public static Map<String, Object> toCommand(Action a, boolean confirmed) {
        // Null input and the none action both produce no command. Callers must handle a null
        // result.
        if (a == null || a.isNone()) return null;
        if (TYPE_MEDIA.equals(a.type)) {
            return MiniJson.obj("t", TYPE_MEDIA, "a", a.value);
        } else if (TYPE_VOLUME.equals(a.type)) {
            if ("mute".equals(a.value)) return MiniJson.obj("t", TYPE_VOLUME, "a", "mute");
            // Up and down carry a numeric step of 2 as a Long; mute carries no step.
            return MiniJson.obj("t", TYPE_VOLUME, "a", a.value, "step", 2L);
        } else if (TYPE_SYSTEM.equals(a.type)) {
            Map<String, Object> m = MiniJson.obj("t", TYPE_SYSTEM, "a", a.value);
            // "confirm" is present only on dangerous system actions. For example, lock with
            // confirmed=false gives {"t":"system","a":"lock","confirm":false}, while screenshot
            // has no confirm key at all.
            if (a.dangerous) m.put("confirm", confirmed);
            return m;
        } else if (TYPE_KEY.equals(a.type)) {
            // Key actions send their combo string as-is, whether it comes from a catalog entry
            // like "win+tab" or from a custom, already lowercased combo.
            return MiniJson.obj("t", TYPE_KEY, "combo", a.value);
        } else if (TYPE_APP.equals(a.type)) {
            // Apps use a fixed "a" of "launch", with the app name in "app".
            return MiniJson.obj("t", TYPE_APP, "a", "launch", "app", a.value);
        } else if (TYPE_TEXT.equals(a.type)) {
            return MiniJson.obj("t", TYPE_TEXT, "text", a.value);
        }
        // Any type without a branch above, including TYPE_MOUSE, falls through to null.
        return null;
    }

    /** 不带确认的命令体。 */
    public static Map<String, Object> toCommand(Action a) {
        // For dangerous system actions this sends confirm=false.
        return toCommand(a, false);
    }

    // --------- 默认手势映射 ---------

    /** 事件 -> 中文名（界面/日志用；线协议中保持稳定事件名）。 */
    public static Map<String, String> gestureNames() {
        // A new map is built on each call. Labels are not unique: both long-press events map to
        // "长按", so use the map key, not the label, to tell events apart.
        Map<String, String> m = new LinkedHashMap<>();
        m.put(G_SWIPE_UP, "上滑");
        m.put(G_SWIPE_DOWN, "下滑");
        m.put(G_SWIPE_LEFT, "左滑");
        m.put(G_SWIPE_RIGHT, "右滑");
        m.put(G_TAP, "单击");
        m.put(G_DOUBLE_TAP, "双击");
        m.put(G_TWO_UP, "双指上滑");
        m.put(G_TWO_DOWN, "双指下滑");
        m.put(G_LONG_PRESS, "长按");
        // 触控板模式事件
        m.put(G_TP_LONG_PRESS, "长按");
        m.put(G_TP_TWO_TAP, "双指轻点");
        m.put(G_TP_THREE_TAP, "三指轻点");
        m.put(G_TP_THREE_UP, "三指上滑");
        m.put(G_TP_THREE_DOWN, "三指下滑");
        m.put(G_TP_THREE_LEFT, "三指左滑");
        m.put(G_TP_THREE_RIGHT, "三指右滑");
        m.put(G_TP_FOUR_TAP, "四指轻点");
        m.put(G_TP_FOUR_UP, "四指上滑");
        m.put(G_TP_FOUR_DOWN, "四指下滑");
        m.put(G_TP_FOUR_LEFT, "四指左滑");
        m.put(G_TP_FOUR_RIGHT, "四指右滑");
        return m;
    }

    /** 默认媒体模式手势映射（事件 -> 动作 id）。 */
    public static Map<String, String> defaultMediaGestures() {
        // Values are catalog ids, resolved later through byIdOrNone. A new map is returned on each
        // call, so callers may edit their copy.
        Map<String, String> m = new LinkedHashMap<>();
        m.put(G_SWIPE_UP, "next");
        m.put(G_SWIPE_DOWN, "prev");
        m.put(G_SWIPE_LEFT, "seek_back");
        m.put(G_SWIPE_RIGHT, "seek_fwd");
        m.put(G_TAP, "play_pause");
        m.put(G_DOUBLE_TAP, "fullscreen_f");
        m.put(G_TWO_UP, "vol_up");
        m.put(G_TWO_DOWN, "vol_down");
        m.put(G_LONG_PRESS, "show_desktop");
        return m;
    }

    /** 默认触控板模式手势映射（事件 -> 动作 id）。 */
    public static Map<String, String> defaultTouchpadGestures() {
        Map<String, String> m = new LinkedHashMap<>();
        // Several gestures may share one action, as long press and two-finger tap both do here
        // with the right mouse button.
        m.put(G_TP_LONG_PRESS, "mouse_right");      // 长按 = 右键
        m.put(G_TP_TWO_TAP, "mouse_right");         // 双指轻点 = 右键
        m.put(G_TP_THREE_TAP, "mouse_middle");      // 三指轻点 = 中键
        m.put(G_TP_THREE_UP, "taskview");           // 三指上滑 = 任务视图
        m.put(G_TP_THREE_DOWN, "show_desktop_key"); // 三指下滑 = 显示桌面
        m.put(G_TP_THREE_LEFT, "desktop_left");     // 三指左滑 = 上一个虚拟桌面
        m.put(G_TP_THREE_RIGHT, "desktop_right");   // 三指右滑 = 下一个虚拟桌面
        m.put(G_TP_FOUR_TAP, "action_center");      // 四指轻点 = 操作中心
        m.put(G_TP_FOUR_UP, "vol_up");              // 四指上滑 = 音量 +
        m.put(G_TP_FOUR_DOWN, "vol_down");          // 四指下滑 = 音量 −
        m.put(G_TP_FOUR_LEFT, "desktop_left");      // 四指左滑 = 上一个虚拟桌面
        m.put(G_TP_FOUR_RIGHT, "desktop_right");    // 四指右滑 = 下一个虚拟桌面
        return m;
    }

    // --------- 默认快捷按钮 ---------

    public static final class Button {
        public String id;
        public String label;
        public String actionId;
        public String note;

        public Button(String id, String label, String actionId, String note) {
            this.id = id; this.label = label; this.actionId = actionId;
            this.note = note == null ? "" : note;
        }

        /**
         * The action is resolved on every call, so rebinding actionId takes effect right away; an
         * unknown or invalid id resolves to the none action.
         */
        public Action action() { return ActionCatalog.byIdOrNone(actionId); }

        public boolean dangerous() {
            // This uses byId, not byIdOrNone, so "key:" ids and unknown ids count as not
            // dangerous.
            Action a = ActionCatalog.byId(actionId);
            return a != null && a.dangerous;
        }
    }

    /**
     * Each call builds new Button objects, so edits to the returned panel do not affect later
     * defaults.
     */
    public static List<Button> defaultPanel() {
        List<Button> p = new ArrayList<>();
        p.add(new Button("b_desktop", "显示桌面", "show_desktop", ""));
        p.add(new Button("b_switch", "切换窗口", "switch_window", "Alt+Tab"));
        p.add(new Button("b_lock", "锁定电脑", "lock", "需二次确认"));
        p.add(new Button("b_browser", "打开浏览器", "open_browser", ""));
        p.add(new Button("b_shot", "截图", "screenshot", ""));
        p.add(new Button("b_play", "播放/暂停", "play_pause", ""));
        p.add(new Button("b_mute", "静音", "mute", ""));
        p.add(new Button("b_volup", "音量 +", "vol_up", ""));
        p.add(new Button("b_voldown", "音量 −", "vol_down", ""));
        return p;
    }

    // --------- Button <-> Map ---------

    public static Map<String, Object> buttonToMap(Button b) {
        // The map key "action" holds actionId. buttonFromMap reads the same four keys back.
        return MiniJson.obj(
                "id", b.id,
                "label", b.label,
                "action", b.actionId,
                "note", b.note == null ? "" : b.note
        );
    }

    public static Button buttonFromMap(Map<String, Object> m) {
        if (m == null) return null;
        String id = MiniJson.str(m, "id", null);
        // Entries without a usable id return null, and callers are expected to drop them.
        if (id == null || id.length() == 0) return null;          // 缺 id 的条目跳过
        String label = MiniJson.str(m, "label", "未命名");
        // An unknown action id is kept as given and only turns into the none action when
        // Button.action() resolves it.
        String action = MiniJson.str(m, "action", ID_NONE);
        String note = MiniJson.str(m, "note", "");
        return new Button(id, label, action, note);
    }
}
