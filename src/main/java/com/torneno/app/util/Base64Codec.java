/*
 * Converts between raw bytes and Base64 text. encode packs each 3 bytes into a 24-bit int and
 * emits four 6-bit alphabet characters, then pads a 1- or 2-byte tail with '='. decode counts the
 * meaningful characters to size its output, then feeds 6-bit values through a bit buffer and emits
 * a byte each time 8 bits are available. Both directions use the tables set up once in the static
 * block.
 */
package com.torneno.app.util;

public final class Base64Codec {
    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    // Decode lookup: index -> value.  '+' 与 '-' 同语义，'/' 与 '_' 同语义，
    // 这样 URL-safe 与 standard 输入都能解码。-1 = 非法字符。
    private static final int[]    LOOKUP;

    static {
        LOOKUP = new int[128];
        // Every slot starts at -1, so any char not assigned below is rejected by decode.
        for (int i = 0; i < LOOKUP.length; i++) LOOKUP[i] = -1;
        for (int i = 0; i < ALPHABET.length; i++) LOOKUP[ALPHABET[i]] = i;
        LOOKUP['-'] = 62;   // URL-safe '+'
        LOOKUP['_'] = 63;   // URL-safe '/'
    }

    private Base64Codec() {}

    /** 编码为标准 Base64（无 line-wrapping，无 MIME 分行）。null 输入返回空串。 */
    public static String encode(byte[] input) {
        if (input == null) return "";
        // Capacity is the exact output size: 4 input bytes give ((4+2)/3)*4 = 8 characters.
        StringBuilder sb = new StringBuilder(((input.length + 2) / 3) * 4);
        int i = 0;
        while (i + 2 < input.length) {
            int b = ((input[i] & 0xFF) << 16)
                  | ((input[i + 1] & 0xFF) << 8)
                  | (input[i + 2] & 0xFF);
            sb.append(ALPHABET[(b >>> 18) & 0x3F])
              .append(ALPHABET[(b >>> 12) & 0x3F])
              .append(ALPHABET[(b >>> 6)  & 0x3F])
              .append(ALPHABET[b & 0x3F]);
            i += 3;
        }
        int rem = input.length - i;
        // One leftover byte holds 8 bits, enough for two characters, so two '=' complete the
        // group; two leftover bytes hold 16 bits, giving three characters and one '='.
        if (rem == 1) {
            int b = (input[i] & 0xFF) << 16;
            sb.append(ALPHABET[(b >>> 18) & 0x3F])
              .append(ALPHABET[(b >>> 12) & 0x3F])
              .append("==");
        } else if (rem == 2) {
            int b = ((input[i] & 0xFF) << 16) | ((input[i + 1] & 0xFF) << 8);
            sb.append(ALPHABET[(b >>> 18) & 0x3F])
              .append(ALPHABET[(b >>> 12) & 0x3F])
              .append(ALPHABET[(b >>> 6)  & 0x3F])
              .append('=');
        }
        return sb.toString();
    }

    /**
     * 解码 Base64。允许 standard / URL-safe / 去除 padding / 含空白 4 类变体。
     * 非法字符或非法长度（剩余单字符）抛 IllegalArgumentException。
     */
    public static byte[] decode(String input) {
        if (input == null) throw new IllegalArgumentException("Base64 输入为 null");

        // 第一遍：统计有效字符数并校验长度
        int validLen = 0;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // '=' is skipped wherever it appears, not only at the end, so padded and unpadded
            // input give the same count.
            if (c == ' ' || c == '\r' || c == '\n' || c == '\t' || c == '=') continue;
            validLen++;
        }
        if (validLen == 0) return new byte[0];
        // A remainder of 1 leaves only 6 bits, less than a byte; remainders 2 and 3 carry 12 and
        // 18 bits, which is 1 and 2 bytes.
        if (validLen % 4 == 1) {
            throw new IllegalArgumentException("Base64 长度非法: " + validLen);
        }

        // Example: 2 meaningful characters give 2*3/4 = 1 byte, and 7 give 21/4 = 5.
        int outLen = validLen * 3 / 4;
        byte[] out = new byte[outLen];
        int outI = 0;
        int buf = 0;
        int bits = 0;

        for (int k = 0; k < input.length(); k++) {
            char c = input.charAt(k);
            if (c == ' ' || c == '\r' || c == '\n' || c == '\t' || c == '=') continue;
            // The c >= 128 test comes first so LOOKUP is never indexed past its 128 slots.
            if (c >= 128 || LOOKUP[c] < 0) {
                throw new IllegalArgumentException("非法 Base64 字符: '" + c + "'");
            }
            buf = (buf << 6) | LOOKUP[c];
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out[outI++] = (byte) ((buf >>> bits) & 0xFF);
            }
        }
        // 末尾可能剩余少于 8bit 的填充位（应全 0），忽略——宽容方案
        if (outI != outLen) {
            // 实际输出少于估算时裁剪返回
            byte[] trimmed = new byte[outI];
            System.arraycopy(out, 0, trimmed, 0, outI);
            return trimmed;
        }
        return out;
    }
}
