/*
 * Converts bytes to lowercase hex and back, produces random bytes or random hex from one shared
 * SecureRandom, and compares strings without stopping at the first differing character.
 */
package com.torneno.app.util;

import java.security.SecureRandom;

/**
 * 十六进制 + 安全随机数。零外部依赖。
 */
public final class Hex {

    private static final char[] LOWER = "0123456789abcdef".toCharArray();
    private static final SecureRandom RNG = new SecureRandom();

    private Hex() {}

    /** byte[] -> 小写十六进制字符串，null 返回空串。 */
    public static String encode(byte[] data) {
        if (data == null) return "";
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            int v = data[i] & 0xFF;
            // The high nibble comes first: byte 0xA5 gives 'a' and then '5'.
            out[i * 2]     = LOWER[v >>> 4];
            out[i * 2 + 1] = LOWER[v & 0x0F];
        }
        return new String(out);
    }

    /**
     * 十六进制字符串 -> byte[]。大小写不敏感；长度必须为偶且所有字符均属十六进制。
     * 任一非法抛 IllegalArgumentException（绝不静默归零）。
     */
    public static byte[] decode(String hex) {
        if (hex == null) throw new IllegalArgumentException("hex 为 null");
        int n = hex.length();
        if ((n & 1) != 0) {
            throw new IllegalArgumentException("hex 长度必须为偶数: " + n);
        }
        byte[] out = new byte[n / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = digit(hex.charAt(i * 2));
            int lo = digit(hex.charAt(i * 2 + 1));
            // Each output byte takes two characters, so decode("0aFF") yields {0x0A, (byte) 0xFF}.
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    private static int digit(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return 10 + (c - 'a');
        if (c >= 'A' && c <= 'F') return 10 + (c - 'A');
        throw new IllegalArgumentException("非法十六进制字符: '" + c + "'");
    }

    /** 生成 bytes 字节的随机字节再编码（2*bytes 字符小写 hex）。 */
    public static String randomHex(int bytes) {
        // The result has twice as many characters as bytes; randomHex(16) returns 32 characters.
        if (bytes <= 0) throw new IllegalArgumentException("bytes 必须 > 0");
        byte[] buf = new byte[bytes];
        RNG.nextBytes(buf);
        return encode(buf);
    }

    /** 返回 bytes 随机字节（raw）。 */
    public static byte[] randomBytes(int bytes) {
        if (bytes <= 0) throw new IllegalArgumentException("bytes 必须 > 0");
        byte[] buf = new byte[bytes];
        RNG.nextBytes(buf);
        return buf;
    }

    /**
     * 常量时间比较两个字符串（防时序侧信道）。
     * 任一为 null 或长度不同直接返回 false。
     */
    public static boolean safeEquals(String a, String b) {
        if (a == null || b == null || a.length() != b.length()) return false;
        int diff = 0;
        // Each char pair is XORed and ORed into diff, so any mismatch leaves diff non-zero, and
        // the loop always visits every position of equal-length inputs.
        for (int i = 0; i < a.length(); i++) diff |= a.charAt(i) ^ b.charAt(i);
        return diff == 0;
    }
}
