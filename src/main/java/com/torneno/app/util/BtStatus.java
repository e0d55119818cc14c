/*
 * Turns Bluetooth readiness inputs into a single status code, then maps that code to user text and
 * a one-tap fix label. of picks the code, and message and actionLabel read it. The remaining
 * helpers format device labels and failure strings on their own.
 */
package com.torneno.app.util;

/**
 * 蓝牙就绪状态 -> 用户能立刻读懂的话。
 *
 * 失败时给用户明确的下一步。
 *
 * 纯静态工具、无 android.* 依赖。
 */
public final class BtStatus {

    /** 蓝牙可用，且有已配对的电脑。 */
    public static final int OK = 0;
    /** 这台设备没有蓝牙硬件。 */
    public static final int NO_HARDWARE = 1;
    /** 蓝牙开关是关的。 */
    public static final int DISABLED = 2;
    /** 没有读取已配对设备的权限。 */
    public static final int NO_PERMISSION = 3;
    /** 蓝牙开着、权限也有，就是还没有已配对的电脑。 */
    public static final int NO_BONDED = 4;

    private BtStatus() {}

    /**
     * The checks run in a fixed priority and the first unmet condition is reported: of(true,
     * false, false, 0) gives DISABLED, not NO_PERMISSION.
     */
    public static int of(boolean hasHardware, boolean enabled, boolean hasPermission, int bondedCount) {
        if (!hasHardware) return NO_HARDWARE;
        if (!enabled) return DISABLED;
        if (!hasPermission) return NO_PERMISSION;
        if (bondedCount <= 0) return NO_BONDED;
        return OK;
    }

    public static boolean needsAction(int status) { return status != OK; }

    public static String message(int status) {
        switch (status) {
            case OK:            return "选择一台已配对的电脑，点击即通过蓝牙连接";
            case NO_HARDWARE:   return "这台设备没有蓝牙，请使用 Wi-Fi 连接";
            case DISABLED:      return "蓝牙未开启。开启后可与已配对的电脑直连，不需要 Wi-Fi";
            case NO_PERMISSION: return "需要蓝牙权限才能列出已配对的电脑。拒绝也不影响 Wi-Fi 连接";
            case NO_BONDED:     return "还没有已配对的电脑。请先在系统设置里与电脑配对，再回来点刷新";
            default:            return "蓝牙不可用";
        }
    }

    /**
     * 一键修复动作的标签；为 null 表示没有可用动作（如硬件缺失）。
     */
    public static String actionLabel(int status) {
        switch (status) {
            case DISABLED:      return "开启蓝牙";
            case NO_PERMISSION: return "授予蓝牙权限";
            case NO_BONDED:     return "打开蓝牙设置";
            // OK, NO_HARDWARE and any unknown code get no action label.
            default:            return null;
        }
    }

    /**
     * MAC 的显示形式：只露尾 5 位。
     * 长度不超过 5 时原样返回；null 按空串处理。
     */
    public static String maskMac(String mac) {
        if (mac == null) return "";
        mac = mac.trim();
        // The string is trimmed before the length check; "AA:BB:CC:DD:EE:FF" becomes "…EE:FF".
        return mac.length() <= 5 ? mac : "…" + mac.substring(mac.length() - 5);
    }

    /**
     * 给出"名称 (尾 5 位 MAC)"；名称为空时用"未命名设备"。
     */
    public static String formatDevice(String name, String mac) {
        String n = (name == null || name.trim().length() == 0) ? "未命名设备" : name.trim();
        String m = maskMac(mac);
        // A null or blank mac leaves out the parentheses entirely.
        return m.length() == 0 ? n : n + " (" + m + ")";
    }

    /**
     * 把 connect 抛出的原始 reason 翻成用户能看懂、能照着做的话。
     */
    public static String connectFailureReason(String thrown) {
        if (thrown == null) return "连接失败";
        // Matching is case-sensitive and runs in order, so text containing both SecurityException
        // and IOException gets the permission message.
        if (thrown.contains("SecurityException")) return "缺少蓝牙权限，请授权后重试";
        if (thrown.contains("IOException"))       return "连接被拒绝或超时：请确认电脑端已开启蓝牙服务、且已在系统里完成配对";
        if (thrown.contains("NullPointer"))       return "未选择蓝牙设备";
        return "连接失败（" + thrown + "）";
    }
}
