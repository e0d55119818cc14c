/*
 * Builds the Bluetooth device list shown to the user, along with the hint and error text around
 * it. merge does the core work: it validates addresses, collapses current and incoming entries by
 * address into an insertion-ordered map, and then sorts the result. Entry supplies the display
 * strings used both by the sort and by the list, and borrows BtStatus.maskMac for the shortened
 * address. The remaining static methods return fixed user-facing text or map a raw failure string
 * to one.
 */
package com.torneno.app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * 蓝牙设备名单的纯归并逻辑（无 android.* 依赖 -> 可单测）。
 *
 * 来源有两个，互补：
 *   - current：系统已配对设备，无需连上即可列出。
 *   - incoming：扫描到的附近设备。
 * 两者按地址归并，名称取较长者，bonded 标志只升不降，最终稳定排序，避免列表乱动。
 */
public final class BtDevices {

    /** 没有近期 RSSI 时的占位值：0 表示"未知"。 */
    public static final int RSSI_UNKNOWN = 0;

    private BtDevices() {}

    /** 名单项。address 已规范化（去空白、大写）。 */
    public static final class Entry {
        public final String  address;
        public final String  name;   // 可为空
        public final boolean bonded;
        public final int     rssi;

        public Entry(String address, String name, boolean bonded, int rssi) {
            // Normalizing in the constructor means every Entry, including the copies rebuilt in
            // merge, keys the map by the same trimmed uppercase form.
            this.address = normalizeAddress(address);
            this.name = name == null ? "" : name.trim();
            this.bonded = bonded;
            this.rssi = rssi;
        }

        public String displayName() {
            // An empty name falls back to a generated label, so every entry has a non-empty
            // display name for sorting and for the list.
            return name.length() == 0 ? ("未命名设备 " + BtStatus.maskMac(address)) : name;
        }

        /** 列表副标题：是否已配对。 */
        public String badge() {
            return bonded ? "已配对" : "未配对";
        }

        /** 列表主标签：名称 + 尾 5 位 MAC + 配对状态。 */
        public String label() {
            return displayName() + " (" + BtStatus.maskMac(address) + ") · " + badge();
        }

        public boolean sameAs(Entry other) {
            // Identity depends only on the normalized address; name, bonded and rssi are ignored.
            return other != null && address.equals(other.address);
        }
    }

    /** 规范化地址：去空白 + 大写。null -> ""（永远非空、永远非法名单项）。 */
    public static String normalizeAddress(String address) {
        if (address == null) return "";
        return address.trim().toUpperCase(Locale.US);
    }

    /** 蓝牙 MAC 形如 "AA:BB:CC:DD:EE:FF"。仅接受此格式，防止垃圾地址入名单。 */
    public static boolean isValidAddress(String address) {
        String a = normalizeAddress(address);
        // Example: "aa:bb:cc:dd:ee:ff" is uppercased and passes, while "AABBCCDDEEFF" fails here
        // because its length is 12.
        if (a.length() != 17) return false;
        for (int i = 0; i < 17; i++) {
            char c = a.charAt(i);
            // Positions 2, 5, 8, 11 and 14 must be colons and every other position must be a hex
            // digit. isHex accepts only uppercase, which is enough because the address was already
            // uppercased.
            if (i % 3 == 2) {
                if (c != ':') return false;
            } else if (!isHex(c)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F');
    }

    /**
     * 把 current 与 incoming 按地址归并。
     * - 地址必须形如 AA:BB:...（格式非法丢弃）。
     * - current 中的设备视为已配对；地址相同视为同一台设备；较长的名称胜出；
     *   rssi 以新值为准（新值未知时沿用旧值）。
     * - 输出按已配对在前排序，再按显示名、地址。
     * current/incoming/内部元素任一为 null 都安全跳过。
     */
    public static List<Entry> merge(List<Entry> current, List<Entry> incoming) {
        LinkedHashMap<String, Entry> byAddr = new LinkedHashMap<String, Entry>();

        if (current != null) {
            for (Entry e : current) {
                if (e != null && isValidAddress(e.address)) {
                    // Current entries are rebuilt with bonded forced to true; a duplicate address
                    // later in current replaces the earlier one.
                    byAddr.put(e.address, new Entry(e.address, e.name, true, e.rssi));
                }
            }
        }
        if (incoming != null) {
            for (Entry e : incoming) {
                if (e == null || !isValidAddress(e.address)) continue;
                Entry prev = byAddr.get(e.address);
                if (prev == null) {
                    // A device first seen in incoming is stored as not bonded, whatever its own
                    // flag says.
                    byAddr.put(e.address, new Entry(e.address, e.name, false, e.rssi));
                } else {
                    // On equal name lengths the earlier name is kept. For rssi, if prev holds -60,
                    // an incoming RSSI_UNKNOWN keeps -60 and an incoming -45 gives -45. bonded is
                    // copied from prev, so a device also listed in current stays bonded.
                    String name = (e.name.length() > prev.name.length()) ? e.name : prev.name;
                    int rssi = (e.rssi != RSSI_UNKNOWN) ? e.rssi : prev.rssi;
                    byAddr.put(e.address, new Entry(e.address, name, prev.bonded, rssi));
                }
            }
        }

        ArrayList<Entry> out = new ArrayList<Entry>(byAddr.values());
        Collections.sort(out, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                // Bonded entries sort first, then by case-insensitive display name, then by
                // address. Addresses are unique map keys, so no two entries compare equal.
                if (a.bonded != b.bonded) return a.bonded ? -1 : 1;
                int byName = a.displayName().compareToIgnoreCase(b.displayName());
                return byName != 0 ? byName : a.address.compareTo(b.address);
            }
        });
        return out;
    }

    /** 扫描进行中的提示。 */
    public static String scanningHint() {
        return "正在扫描附近的电脑…（最多 12 秒）";
    }

    /** 扫描结果为空时的排错引导。 */
    public static String emptyHint() {
        return "没有发现附近的电脑。请确认：电脑端蓝牙已开启并允许被发现"
                + "（Windows 设置 → 蓝牙和其他设备 → 添加设备）；"
                + "若已配对却看不到，请点「打开系统蓝牙设置」检查";
    }

    /** 无法扫描（缺少扫描权限或蓝牙未开启）时的提示。 */
    public static String scanBlockedHint() {
        return "无法扫描：需要蓝牙扫描权限且蓝牙已开启。授权后点「重新扫描」即可，不影响 Wi-Fi";
    }

    /**
     * 把底层失败原因翻成用户能动手的话。
     */
    public static String linkFailureReason(String reason) {
        // Matching is done on the lowercased text and the first matching branch wins, so the check
        // order settles overlaps: a reason containing both "permission" and "timeout" gets the
        // permission message.
        String r = reason == null ? "" : reason.toLowerCase(Locale.US);
        if (r.contains("securityexception") || r.contains("permission")) {
            return "缺少蓝牙权限：请在弹窗里允许蓝牙访问后重试（不影响 Wi-Fi）";
        }
        if (r.contains("bt_off") || r.contains("bluetooth is off") || r.contains("adapter")) {
            return "蓝牙未开启：请先打开蓝牙再连接";
        }
        if (r.contains("service discovery failed") || r.contains("sdp")) {
            return "电脑端未提供服务：请确认电脑端已开启蓝牙服务并允许被发现";
        }
        if (r.contains("read failed") || r.contains("socket closed") || r.contains("reset")) {
            return "连接被中断：可能已在别处连接，或电脑端服务已关闭，请重试";
        }
        if (r.contains("timeout")) {
            return "连接超时：请靠近电脑、确认对端可被发现后重试";
        }
        if (r.contains("pair") || r.contains("auth")) {
            return "配对码无效或已过期：请在电脑端重新获取 6 位配对码后再试";
        }
        // An unmatched reason is appended in its original case; a null or empty reason adds
        // nothing.
        return "蓝牙连接失败" + (reason == null || reason.length() == 0 ? "" : "：" + reason);
    }

    /**
     * 是否需要在发现前申请"蓝牙扫描运行时权限"（Android 12，即 API 31 起）。
     */
    public static boolean needsScanPermission(int sdkInt) {
        return sdkInt >= 31;
    }
}
