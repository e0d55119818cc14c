/*
 * Wraps payloads in a self-contained AES-256-GCM envelope whose key comes from a token and whose
 * authentication is bound to a caller-supplied sequence number. keyFromToken hashes the salted,
 * lowercased token into the 32-byte key that both seal and open check. seal draws a random 12-byte
 * nonce and hands off to sealWithNonce, which puts the nonce in front of the ciphertext and tag
 * and Base64-encodes the result. open splits that layout apart and succeeds only with the same key
 * and sequence, because aad feeds the sequence into the tag. No state is kept between calls.
 */
package com.torneno.app.net.ytp;

import com.torneno.app.util.Base64Codec;
import com.torneno.app.util.Hex;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * YTP —— 极简 AES-GCM 信封加密。
 *
 * 只做三件事：
 *   1) token 派生 32 字节会话密钥；2) seal —— 随机 12B nonce +
 *      AES-256-GCM（16B 标签），输出 Base64；
 *   3) open —— Base64 解码，前 12B 为 nonce、余下为密文+标签。
 *
 * <p>所有接口均为无状态、纯同步。序号由调用方管理，并作为 AAD 参与认证。</p>
 */
public final class YtpCrypto {

    private static final int KEY_LEN = 32;          // AES-256
    private static final int NONCE_LEN = 12;        // GCM 推荐 nonce
    private static final int TAG_LEN = 16;          // 128 位标签
    private static final String KEY_SALT = "YTP1-KEY:";
    private static final byte[] AAD_PREFIX = ascii("YTP1");
    private static final Charset UTF8 = StandardCharsets.UTF_8;

    private YtpCrypto() {}

    /**
     * Used only for the fixed AAD prefix; the checked exception from the charset-name overload
     * becomes an AssertionError, so the static field initialiser does not have to declare it.
     */
    private static byte[] ascii(String s) {
        try {
            return s.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            // US-ASCII 始终被支持；不可达。
            throw new AssertionError(e);
        }
    }

    /**
     * UTF-8 工具：明文字符串统一走这里编码/解码。
     */
    public static byte[] utf8(String s) { return s.getBytes(UTF8); }

    /** UTF-8 工具。 */
    public static String fromUtf8(byte[] b) { return new String(b, UTF8); }

    /**
     * JVM 内置的 SHA-256 摘要。
     */
    public static byte[] sha256(byte[] data) {
        try {
            // A new MessageDigest is obtained on every call, so concurrent callers share no digest
            // state.
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("JVM 缺少 SHA-256", e);
        }
    }

    /** JVM 内置的 SHA-1 摘要。 */
    public static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("JVM 缺少 SHA-1", e);
        }
    }

    // ----- 密钥 --------------------------------------------------------

    /**
     * 从 token 派生会话密钥。token 先转小写，再拼接盐值后取 SHA-256，
     * 得到 32 字节 AES-256 密钥。
     */
    public static byte[] keyFromToken(String token) {
        if (token == null || token.length() == 0) {
            throw new IllegalArgumentException("token 不能为空");
        }
        // Lowercasing with Locale.US makes tokens that differ only in ASCII case produce the same
        // key on every device, whatever the default locale is.
        return sha256(utf8(KEY_SALT + token.toLowerCase(Locale.US)));
    }

    // ----- AAD ---------------------------------------------------------

    /**
     * 认证附加数据："YTP1" 前缀 + 序号的低 32 位（大端）。
     */
    static byte[] aad(long seq) {
        // The layout is the 4 prefix bytes followed by 4 sequence bytes, 8 bytes in total.
        byte[] a = new byte[AAD_PREFIX.length + 4];
        System.arraycopy(AAD_PREFIX, 0, a, 0, AAD_PREFIX.length);
        // u32 计数器，大端。
        int s = (int) (seq & 0xFFFFFFFFL);
        a[AAD_PREFIX.length]     = (byte) (s >>> 24);
        a[AAD_PREFIX.length + 1] = (byte) (s >>> 16);
        a[AAD_PREFIX.length + 2] = (byte) (s >>> 8);
        a[AAD_PREFIX.length + 3] = (byte) s;
        return a;
    }

    /** 测试辅助：合成任意序号的 AAD。 */
    public static byte[] aadForTest(long seq) { return aad(seq); }

    // ----- 密封 --------------------------------------------------------

    /**
     * 使用 `key` 把 `plain` 密封到序号 `seq`，返回一段 Base64 信封。
     *
     * @param key 32 字节会话密钥
     * @param seq 序号，作为 AAD 参与认证；nonce 为随机 12 字节
     * @param plain 要密封的载荷
     */
    public static String seal(byte[] key, long seq, byte[] plain) {
        // Every call draws a fresh nonce, so sealing the same plaintext twice yields different
        // envelopes.
        return sealWithNonce(key, seq, Hex.randomBytes(NONCE_LEN), plain);
    }

    /** 用显式 nonce 密封。长度必须是 12 字节。 */
    public static String sealWithNonce(byte[] key, long seq, byte[] nonce, byte[] plain) {
        checkKey(key);
        // checkKey runs first, so a bad key is reported before a bad nonce.
        if (nonce == null || nonce.length != NONCE_LEN) {
            throw new IllegalArgumentException("nonce 必须是 " + NONCE_LEN + " 字节");
        }
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(TAG_LEN * 8, nonce));
            // The AAD must be supplied before doFinal. It is authenticated but not written into
            // the envelope, so the receiver must know seq on its own.
            c.updateAAD(aad(seq));
            byte[] ctAndTag = c.doFinal(plain);
            // The raw layout is nonce(12) + ciphertext + tag(16). A 5-byte plaintext gives 33 raw
            // bytes, which encode to 44 Base64 characters.
            ByteArrayOutputStream out = new ByteArrayOutputStream(NONCE_LEN + ctAndTag.length);
            out.write(nonce, 0, nonce.length);
            out.write(ctAndTag, 0, ctAndTag.length);
            return Base64Codec.encode(out.toByteArray());
        } catch (Exception e) {
            // Provider or parameter failures surface as IllegalStateException, whereas open
            // reports its failures as CryptoException.
            throw new IllegalStateException("AES-GCM 加密失败: " + e.getMessage(), e);
        }
    }

    /** 密封一段 UTF-8 字符串载荷。 */
    public static String sealText(byte[] key, long seq, String text) {
        return seal(key, seq, utf8(text));
    }

    // ----- 开启 --------------------------------------------------------

    /** 信封无法解开（为空、Base64 损坏、过短或认证失败）。 */
    public static final class CryptoException extends RuntimeException {
        public CryptoException(String msg) { super(msg); }
    }

    /**
     * 解开序号为 `seq` 的 Base64 信封。密文被改、密钥不匹配或长度过短时抛出
     * {@link CryptoException}（GCM 认证检查在内部完成）。
     */
    public static byte[] open(byte[] key, long seq, String sealed) {
        checkKey(key);
        if (sealed == null) throw new CryptoException("信封为空");
        byte[] raw;
        try {
            raw = Base64Codec.decode(sealed);
        } catch (RuntimeException e) {
            throw new CryptoException("信封 Base64 损坏: " + e.getMessage());
        }
        // 28 bytes is the floor because an empty plaintext seals to just the nonce and the tag;
        // anything shorter is rejected before the Cipher sees it.
        if (raw.length < NONCE_LEN + TAG_LEN) {
            throw new CryptoException("信封长度不足: " + raw.length);
        }
        byte[] nonce = Arrays.copyOfRange(raw, 0, NONCE_LEN);
        byte[] ctAndTag = Arrays.copyOfRange(raw, NONCE_LEN, raw.length);
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(TAG_LEN * 8, nonce));
            // This must be the seq used when sealing; a different sequence fails authentication in
            // the same way as tampered data.
            c.updateAAD(aad(seq));
            // GCM checks the tag inside doFinal and returns no plaintext unless it matches.
            return c.doFinal(ctAndTag);
        } catch (Exception e) {
            // AEADBadTagException 表示认证不符。
            throw new CryptoException("AES-GCM 认证失败: " + e.getClass().getSimpleName());
        }
    }

    /** 开启信封并按 UTF-8 解码。 */
    public static String openText(byte[] key, long seq, String sealed) {
        // new String with a Charset replaces malformed UTF-8 sequences instead of throwing.
        return fromUtf8(open(key, seq, sealed));
    }

    private static void checkKey(byte[] key) {
        // Exactly 32 bytes are required, so 16- or 24-byte AES keys are refused even though
        // SecretKeySpec would accept them.
        if (key == null || key.length != KEY_LEN) {
            throw new IllegalArgumentException(
                    "密钥必须是 " + KEY_LEN + " 字节，实际 " + (key == null ? "null" : key.length));
        }
    }
}
