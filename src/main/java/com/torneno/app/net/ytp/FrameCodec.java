/*
 * Wraps text messages in a 4-byte big-endian length prefix and recovers them from a byte stream.
 * encode checks a message and builds its frame; readLength and isLengthValid read and check a
 * prefix; rawFrame builds a prefix with no checks at all. Decoder keeps leftover bytes between
 * feed calls, so a frame split across reads, or several frames in one read, come out whole and in
 * order. A Decoder's buffer and error state belong to one stream, and after a bad prefix reset()
 * must be called before it accepts input again.
 */
package com.torneno.app.net.ytp;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Length-prefixed frame encoding/decoding:
 * <pre>
 *   byte[0..3] = payload length (big-endian)
 *   byte[4..]  = UTF-8 payload
 * </pre>
 *
 * <p>Valid payload lengths are 1..{@link #MAX_PAYLOAD}. The {@link Decoder} accepts arbitrary
 * chunks and returns every complete frame.
 */
public final class FrameCodec {

    private FrameCodec() {
    }

    /** Maximum payload length. */
    public static final int MAX_PAYLOAD = 1 << 16;

    private static final Charset UTF8 = StandardCharsets.UTF_8;

    /**
     * Encoding result: on success {@link #bytes} is set, on failure {@link #error}.
     */
    public static final class Encoded {

        /** Encoded frame on success, otherwise null. */
        public final byte[] bytes;

        /** Failure reason, null on success. */
        public final String error;

        private Encoded(byte[] bytes, String error) {
            this.bytes = bytes;
            this.error = error;
        }

        /** True on success. */
        public boolean ok() {
            return error == null;
        }
    }

    /**
     * Encodes {@code msg} as {@code [4B big-endian length | UTF-8 payload]}.
     * Fails for null, an empty payload, or a payload larger than {@link #MAX_PAYLOAD}.
     */
    public static Encoded encode(String msg) {
        if (msg == null) {
            return new Encoded(null, "消息为 null");
        }
        // The limit counts UTF-8 bytes, not characters: 30,000 three-byte CJK characters make
        // 90,000 bytes and are rejected.
        byte[] payload = msg.getBytes(UTF8);
        if (payload.length == 0) {
            return new Encoded(null, "负载为空（长度前缀不能为 0）");
        }
        if (payload.length > MAX_PAYLOAD) {
            return new Encoded(null, "负载 " + payload.length + " 字节超过上限 " + MAX_PAYLOAD);
        }

        byte[] frame = new byte[4 + payload.length];
        // Example: a 300-byte payload gives prefix bytes 00 00 01 2C; each byte cast keeps only
        // the low 8 bits of its shift.
        frame[0] = (byte) (payload.length >>> 24);
        frame[1] = (byte) (payload.length >>> 16);
        frame[2] = (byte) (payload.length >>> 8);
        frame[3] = (byte) (payload.length);
        System.arraycopy(payload, 0, frame, 4, payload.length);
        return new Encoded(frame, null);
    }

    /**
     * Reads the big-endian 4-byte length at {@code buf[off]}.
     */
    public static int readLength(byte[] buf, int off) {
        // Masking with 0xFF stops sign extension of bytes 0x80 and above; a first byte of 0x80 or
        // more makes the result negative, which isLengthValid rejects.
        return ((buf[off] & 0xFF) << 24)
                | ((buf[off + 1] & 0xFF) << 16)
                | ((buf[off + 2] & 0xFF) << 8)
                | (buf[off + 3] & 0xFF);
    }

    /** Whether the length is in 1..{@link #MAX_PAYLOAD}. */
    public static boolean isLengthValid(int len) {
        // MAX_PAYLOAD itself is allowed: 65536 passes, while 65537 and 0 fail.
        return len > 0 && len <= MAX_PAYLOAD;
    }

    /**
     * Builds a frame from an arbitrary length prefix and payload, without validation.
     */
    public static byte[] rawFrame(int len, byte[] payload) {
        // Nothing is checked: len may be 0, negative or different from payload.length, and a null
        // payload gives the 4-byte prefix alone.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write((len >>> 24) & 0xFF);
        bos.write((len >>> 16) & 0xFF);
        bos.write((len >>> 8) & 0xFF);
        bos.write(len & 0xFF);
        if (payload != null) {
            bos.write(payload, 0, payload.length);
        }
        return bos.toByteArray();
    }

    // ===== Streaming decoder =====

    /**
     * Stateful stream decoder. Buffers leftover bytes between {@link #feed} calls. An invalid
     * length prefix marks the decoder broken and every later {@link #feed} throws until
     * {@link #reset()}.
     */
    public static final class Decoder {

        /**
         * Set by feed on a bad prefix; while it is non-null every feed throws with this text, and
         * only reset() clears it.
         */
        private String fatalError;

        /** Accumulation buffer; [0, len) is valid. Grows as needed. */
        private byte[] buf = new byte[1024];
        /**
         * After every feed that returns normally, the valid bytes hold less than one complete
         * frame, because feed decodes every complete frame before returning.
         */
        private int len;

        /** Fatal format error, or null. */
        public String getFatalError() {
            return fatalError;
        }

        /** Whether a fatal format error has occurred. */
        public boolean isBroken() {
            return fatalError != null;
        }

        /** Number of buffered, not yet decoded bytes. */
        public int buffered() {
            return len;
        }

        /** Clears the buffer and the error state. */
        public void reset() {
            // Setting len to 0 discards any partial frame as well, so reset starts from an empty
            // stream.
            len = 0;
            fatalError = null;
        }

        /** Appends {@code b[off, off+n)} and returns all complete frames. */
        public String[] feed(byte[] b, int off, int n) {
            if (fatalError != null) {
                // Once broken, the decoder refuses all input rather than searching for a new frame
                // boundary.
                throw new IllegalStateException(fatalError);
            }
            // Null or empty input returns nothing and leaves the buffer alone; the buffered bytes
            // cannot complete a frame without more data anyway.
            if (b == null || n <= 0) {
                return new String[0];
            }

            // Grow before copying, because len + n can exceed the current array.
            ensureCapacity(len + n);
            System.arraycopy(b, off, buf, len, n);
            len += n;

            List<String> frames = new ArrayList<String>();
            int pos = 0; // [0,pos) has been consumed.
            // A prefix needs 4 bytes; fewer stay buffered for the next call.
            while (len - pos >= 4) {
                int plen = readLength(buf, pos);
                if (!isLengthValid(plen)) {
                    // The bad prefix stays in the buffer, and frames already decoded in this call
                    // are not returned, because the throw leaves the method.
                    fatalError = "非法长度前缀 " + plen + "（合法范围 1…" + MAX_PAYLOAD + "）";
                    throw new IllegalStateException(fatalError);
                }
                // Example: 6 buffered bytes 00 00 00 05 'a' 'b' give plen 5 with only 2 payload
                // bytes present, so the loop stops and they wait for more data.
                if (len - pos - 4 < plen) {
                    break; // incomplete frame; wait for more data
                }
                // Malformed UTF-8 sequences become U+FFFD instead of raising an error.
                frames.add(new String(buf, pos + 4, plen, UTF8));
                pos += 4 + plen;
            }

            // Move the unconsumed remainder to the start of the buffer.
            if (pos > 0) {
                // Example: a 6-byte frame for "hi" followed by 2 bytes of the next prefix returns
                // ["hi"] and leaves len 2, with those bytes moved to index 0.
                System.arraycopy(buf, pos, buf, 0, len - pos);
                len -= pos;
            }
            return frames.toArray(new String[0]);
        }

        /** Appends the whole array and returns all complete frames. */
        public String[] feed(byte[] b) {
            // A null array becomes n = 0, which returns an empty result.
            return feed(b, 0, b == null ? 0 : b.length);
        }

        private void ensureCapacity(int needed) {
            if (needed <= buf.length) {
                return;
            }
            int cap = buf.length;
            while (cap < needed) {
                // Capacity doubles until it fits: 1024 with 1500 needed becomes 2048. Only the
                // valid [0, len) part is copied into the new array.
                cap <<= 1;
            }
            byte[] nb = new byte[cap];
            System.arraycopy(buf, 0, nb, 0, len);
            buf = nb;
        }
    }
}
