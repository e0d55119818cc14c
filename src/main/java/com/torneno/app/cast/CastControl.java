/*
 * Builds and reads the JSON maps of the cast.* screen-casting protocol carried over the long-lived
 * connection. Every encoder returns a map made with MiniJson.obj, with the type in t; all of them
 * except stateSub also carry version V in v, and ints are widened to long and floats to double
 * before going in. Media session ids are masked to their low 32 bits both when written and when
 * read back from cast.started, so both directions use the same unsigned value. The parsers each
 * read one field from a received map with a fixed fallback, and errorName turns an error code into
 * a Chinese label for the user.
 */
package com.torneno.app.cast;

import com.torneno.app.util.MiniJson;

import java.util.Map;

/**
 * 投屏 cast.* 协议消息的构造与解析（长连接 JSON）。
 */
public final class CastControl {
    private CastControl() {}

    // 消息类型。
    public static final String T_HELLO = "cast.hello";
    public static final String T_START = "cast.start";
    public static final String T_STARTED = "cast.started";
    public static final String T_STATUS = "cast.status";
    public static final String T_INPUT = "cast.input";
    public static final String T_QUALITY = "cast.quality";
    public static final String T_STOP = "cast.stop";
    public static final String T_STATS = "cast.stats";
    public static final String T_ERROR = "cast.error";
    public static final String T_CONFIG = "cast.config";
    /** 状态订阅开关。 */
    public static final String T_STATE_SUB = "state.sub";

    /**
     * Protocol version written into the v field of every message built here except stateSub.
     */
    public static final int V = 1;

    /** 输入事件类型。 */
    public static final String KIND_MOVE = "move";
    public static final String KIND_DOWN = "down";
    public static final String KIND_UP = "up";
    public static final String KIND_SCROLL = "scroll";
    public static final String KIND_KEY = "key";

    public static final String CODEC_JPEG = "jpeg";

    /** 鼠标按钮位掩码。 */
    public static final int BTN_LEFT = 1;
    /**
     * The button values are separate bits so they can be combined; left plus right is 1 | 2 = 3.
     */
    public static final int BTN_RIGHT = 2;
    public static final int BTN_MIDDLE = 4;

    // 错误码。
    public static final int ERR_UNSUPPORTED_CODEC = 4001;
    public static final int ERR_NOT_AUTHORIZED = 4002;
    public static final int ERR_BAD_MEDIA_SESSION = 4003;
    public static final int ERR_DRIVER_NOT_READY = 4004;
    public static final int ERR_DRIVER_INSTALL_FAILED = 4005;
    public static final int ERR_CAPTURE_FAILED = 4006;
    public static final int ERR_PAYLOAD_TOO_LARGE = 4007;
    public static final int ERR_REPLAY_DETECTED = 4008;
    public static final int ERR_BACKPRESSURE_DROP = 4009;
    public static final int ERR_CONFIG_REJECTED = 4010;
    public static final int ERR_PLATFORM_UNSUPPORTED = 4011;
    public static final int ERR_INTERNAL_ERROR = 4099;

    public static boolean isCastMessage(Map<String, Object> msg) {
        // A null map returns false before type is read; state.sub does not have the cast. prefix,
        // so it is never counted as a cast message.
        return msg != null && type(msg).startsWith("cast.");
    }

    public static String type(Map<String, Object> msg) {
        return MiniJson.str(msg, "t", "");
    }

    public static boolean isType(Map<String, Object> msg, String type) {
        return type.equals(type(msg));
    }

    /** 当前墙钟时间，单位微秒（毫秒精度）。 */
    public static long nowTsUs() {
        // Milliseconds times 1000 gives microseconds whose last three digits are always zero;
        // 1,700 ms becomes 1,700,000 µs.
        return System.currentTimeMillis() * 1000L;
    }

    // ---- 编码 ----

    public static Map<String, Object> hello(int maxW, int maxH, int maxFps, int maxPayload, int jitterMs) {
        // The hello advertises only the JPEG codec and the cast and input features; the limits are
        // passed through exactly as the caller gives them, with no range check.
        return MiniJson.obj(
                "t", T_HELLO, "v", (long) V,
                "features", new String[]{"cast", "input"},
                "codecs", new String[]{CODEC_JPEG},
                "maxWidth", (long) maxW, "maxHeight", (long) maxH, "maxFps", (long) maxFps,
                "maxPayloadBytes", (long) maxPayload,
                "platform", "android", "jitterMs", (long) jitterMs);
    }

    public static Map<String, Object> start(String codec, int fps, boolean wantInput) {
        // A null codec falls back to JPEG, and mode is always mirror.
        return MiniJson.obj(
                "t", T_START, "v", (long) V, "mode", "mirror",
                "codec", codec != null ? codec : CODEC_JPEG,
                "fps", (long) fps, "wantInput", wantInput);
    }

    public static Map<String, Object> stop(long mediaSessionId, String reason) {
        // Masking keeps the low 32 bits, so an id of -1 goes out as 4294967295; a null reason is
        // sent as user.
        return MiniJson.obj(
                "t", T_STOP, "v", (long) V,
                "mediaSessionId", mediaSessionId & 0xFFFFFFFFL,
                "reason", reason != null ? reason : "user");
    }

    /**
     * 坐标 (x,y) 夹到 [0,1]；buttons、keyCode 为负时省略，dx/dy 全为 0 时省略。
     */
    public static Map<String, Object> input(long mediaSessionId, String kind,
                                            float x, float y, int buttons,
                                            float dx, float dy, int keyCode, long tsUs) {
        // tsUs is sent exactly as given; the other optional fields are added to this map only
        // after it is built.
        Map<String, Object> m = MiniJson.obj(
                "t", T_INPUT, "v", (long) V,
                "mediaSessionId", mediaSessionId & 0xFFFFFFFFL,
                "kind", kind,
                "x", (double) clamp01(x), "y", (double) clamp01(y),
                "tsUs", tsUs);
        if (buttons >= 0) {
            m.put("buttons", (long) buttons);
        }
        // The pair is kept whenever either part is nonzero, so a move with dx 0 and dy 0.02 still
        // sends both values.
        if (dx != 0f || dy != 0f) {
            m.put("dx", (double) dx);
            m.put("dy", (double) dy);
        }
        if (keyCode >= 0) {
            m.put("keyCode", (long) keyCode);
        }
        return m;
    }

    public static Map<String, Object> quality(long mediaSessionId, int longEdgePx, int quality) {
        return MiniJson.obj(
                "t", T_QUALITY, "v", (long) V,
                "mediaSessionId", mediaSessionId & 0xFFFFFFFFL,
                "w", (long) longEdgePx, "q", (long) quality);
    }

    public static Map<String, Object> stats(long mediaSessionId, CastStats st, long rttMs) {
        // Negative rttMs and lastSeq are raised to 0; the other counters are copied from CastStats
        // without change.
        return MiniJson.obj(
                "t", T_STATS, "v", (long) V,
                "mediaSessionId", mediaSessionId & 0xFFFFFFFFL,
                "receivedFrames", st.received(), "decodedFrames", st.decoded(),
                "droppedFrames", st.dropped(), "bufferMs", st.bufferMs(),
                "rttMs", Math.max(0L, rttMs), "decodeMs", st.decodeMs(),
                "lastSeq", Math.max(0L, st.lastSeq()));
    }

    /** 状态订阅开关。 */
    public static Map<String, Object> stateSub(boolean on) {
        // This toggle has no v field and no session id, unlike the cast messages above.
        return MiniJson.obj("t", T_STATE_SUB, "on", on);
    }

    /** 取状态中 cast 的画质 {w,q}；缺失或 w 无效时返回 null。 */
    public static int[] stateCastQuality(Map<String, Object> state) {
        // For {cast: {w: 1280, q: 70}} this returns [1280, 70]; a missing cast object or a w of 0
        // or below gives null, and q is read with 0 as its fallback.
        Map<String, Object> c = MiniJson.map(state, "cast");
        if (c == null) return null;
        int w = MiniJson.integer(c, "w", 0);
        if (w <= 0) return null;
        return new int[]{w, MiniJson.integer(c, "q", 0)};
    }

    public static Map<String, Object> error(int code, String message,
                                            long mediaSessionId, boolean retryable) {
        return MiniJson.obj(
                "t", T_ERROR, "v", (long) V,
                "code", (long) code, "message", message != null ? message : "",
                "mediaSessionId", mediaSessionId & 0xFFFFFFFFL,
                "retryable", retryable);
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    // ---- 解析 ----

    public static long startedSessionId(Map<String, Object> m) {
        // The same 32-bit mask as on send, so this id matches the ids written by stop, input,
        // quality, stats and error.
        return MiniJson.lng(m, "mediaSessionId", 0L) & 0xFFFFFFFFL;
    }

    public static String startedCodec(Map<String, Object> m) {
        return MiniJson.str(m, "codec", "");
    }

    public static int startedWidth(Map<String, Object> m) {
        return MiniJson.integer(m, "width", 0);
    }

    public static int startedHeight(Map<String, Object> m) {
        return MiniJson.integer(m, "height", 0);
    }

    public static int startedFps(Map<String, Object> m) {
        return MiniJson.integer(m, "fps", 0);
    }

    public static int startedMaxPayload(Map<String, Object> m) {
        // When maxPayloadBytes is absent, the fragment limit from MediaFrameHeader is passed as
        // the fallback.
        return MiniJson.integer(m, "maxPayloadBytes", MediaFrameHeader.MAX_FRAG_PAYLOAD);
    }

    public static String statusState(Map<String, Object> m) {
        return MiniJson.str(m, "state", "");
    }

    public static int errorCode(Map<String, Object> m) {
        return MiniJson.integer(m, "code", 0);
    }

    public static String errorMessage(Map<String, Object> m) {
        return MiniJson.str(m, "message", "");
    }

    public static boolean errorRetryable(Map<String, Object> m) {
        return MiniJson.bool(m, "retryable", false);
    }

    /** 错误码 → 可读中文。 */
    public static String errorName(int code) {
        // Every ERR_ constant has its own label; any other code, including the 0 fallback from
        // errorCode, maps to the unknown-error text.
        switch (code) {
            case ERR_UNSUPPORTED_CODEC: return "编码格式不支持";
            case ERR_NOT_AUTHORIZED: return "会话未授权投屏";
            case ERR_BAD_MEDIA_SESSION: return "媒体会话无效";
            case ERR_DRIVER_NOT_READY: return "扩展屏驱动未就绪";
            case ERR_DRIVER_INSTALL_FAILED: return "驱动安装失败";
            case ERR_CAPTURE_FAILED: return "画面采集失败";
            case ERR_PAYLOAD_TOO_LARGE: return "媒体分片超限";
            case ERR_REPLAY_DETECTED: return "媒体序号回退";
            case ERR_BACKPRESSURE_DROP: return "拥塞主动丢帧";
            case ERR_CONFIG_REJECTED: return "投屏参数越界";
            case ERR_PLATFORM_UNSUPPORTED: return "平台不支持";
            case ERR_INTERNAL_ERROR: return "内部错误";
            default: return "未知错误";
        }
    }
}
