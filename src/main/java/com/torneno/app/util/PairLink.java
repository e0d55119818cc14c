package com.torneno.app.util;

import com.torneno.app.net.ytp.YtpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 配对链接（深链 / 二维码内容）解析：
 * {@code ytp://pair?host=…&port=…&name=…&serverId=…&code=…}，值按 URL 编码。
 *
 * <p>键与 PairActivity 读取的 extras 同名；缺 port 时取 8787。纯 Java，无 android.* 依赖。
 */
public final class PairLink {

    private static final String PREFIX = "ytp://pair";

    public final boolean ok;
    /** 解析失败原因（中文短句）；成功时为 null。 */
    public final String error;
    public final String host;
    public final int port;
    public final String name;
    public final String serverId;
    public final String code;

    private PairLink(String error, String host, int port, String name, String serverId, String code) {
        this.ok = error == null;
        this.error = error;
        this.host = host;
        this.port = port;
        this.name = name;
        this.serverId = serverId;
        this.code = code;
    }

    private static PairLink fail(String error) {
        return new PairLink(error, "", 0, "", "", "");
    }

    public static PairLink parseQuery(String raw) {
        String s = raw == null ? "" : raw.trim();
        if (!s.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) return fail("不是配对链接");
        String rest = s.substring(PREFIX.length());
        if (rest.startsWith("/")) rest = rest.substring(1);
        if (rest.length() > 0 && !rest.startsWith("?")) return fail("不是配对链接");
        String host = "", name = "", serverId = "", code = "", port = "";
        for (String pair : rest.isEmpty() ? new String[0] : rest.substring(1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String v = decode(pair.substring(eq + 1));
            if (v == null) return fail("链接编码有误");
            switch (pair.substring(0, eq)) {
                case "host": host = v.trim(); break;
                case "port": port = v.trim(); break;
                case "name": name = v; break;
                case "serverId": serverId = v; break;
                case "code": code = v.trim(); break;
                default: break;
            }
        }
        if (host.isEmpty()) return fail("链接缺少电脑地址");
        int p = YtpClient.DEFAULT_PORT;
        if (!port.isEmpty()) {
            try {
                p = Integer.parseInt(port);
            } catch (NumberFormatException e) {
                return fail("端口无效");
            }
            if (p < 1 || p > 65535) return fail("端口无效");
        }
        return new PairLink(null, host, p, name, serverId, code);
    }

    private static String decode(String v) {
        try {
            return URLDecoder.decode(v, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return null;
        }
    }
}
