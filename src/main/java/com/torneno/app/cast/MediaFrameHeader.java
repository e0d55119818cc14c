/*
 * Reads and writes the 32-byte big-endian header laid out above. parse reads every field first,
 * widening unsigned ones, then returns null unless magic, version and header size match, the
 * fragment index and count are consistent, and payloadLen equals the bytes after the header.
 * Parsed headers are immutable; payload copies the fragment bytes out of the same array. build
 * does the reverse for one fragment, truncating each value to its field width.
 */
package com.torneno.app.cast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 二进制媒体帧头解析。32 字节 big-endian 头：
 * <pre>
 * offset size field
 *   0   4  magic(u32) = 'YTPM' (0x59 0x54 0x50 0x4D)
 *   4   1  version(1)
 *   5   1  headerSize(32)
 *   6   2  flags(u16)
 *   8   4  sessionId(u32)  // 存为 long，取低 32 位（无符号）
 *  12   4  seq(u32)        // 同上
 *  16   8  timestampUs(u64)
 *  24   2  frameType(u16)  // 0 h264,1 h265,2 jpeg,3 input_ack,4 control
 *  26   1  fragIndex(u8)
 *  27   1  fragCount(u8)
 *  28   4  payloadLen(u32) // 仅分片载荷长度，不含 headerSize
 * </pre>
 *
 * <p><b>纯协议库：无 Android API 依赖。</b>
 *
 * <p><b>字段类型说明</b>：
 * <ul>
 *   <li>{@code sessionId} / {@code seq} 存为 {@code long}，只取 u32 低 32 位（{@code & 0xFFFFFFFFL}）。</li>
 *   <li>{@code timestampUs} 为 u64，存 {@code long}，语义为微秒。</li>
 *   <li>{@code frameType / flags / fragIndex / fragCount / payloadLen} 用 {@code int}；
 *       payloadLen 必须 &le; {@link #MAX_FRAG_PAYLOAD}。</li>
 * </ul>
 */
public final class MediaFrameHeader {
    /**
     * Must also equal the headerSize byte for parse to accept a frame.
     */
    public static final int HEADER_SIZE = 32;
    public static final int MAGIC = 0x5954504D;
    public static final int VERSION = 1;
    /**
     * 61440 bytes per fragment; the 8 MiB (8388608 bytes) frame limit is applied by FrameAssembler
     * across fragments.
     */
    public static final int MAX_FRAG_PAYLOAD = 60 * 1024;
    public static final int MAX_FRAME_PAYLOAD = 8 * 1024 * 1024;

    public static final int TYPE_H264 = 0;
    public static final int TYPE_H265 = 1;
    public static final int TYPE_JPEG = 2;
    public static final int TYPE_INPUT_ACK = 3;
    public static final int TYPE_CONTROL = 4;

    /**
     * Bits of the flags field; of these, only KEYFRAME and ENCRYPTED are read in this class.
     */
    public static final int FLAG_KEYFRAME = 0x0001;
    public static final int FLAG_CODEC_CONFIG = 0x0002;
    public static final int FLAG_LAST_FRAG = 0x0004;
    public static final int FLAG_ENCRYPTED = 0x0008;
    public static final int FLAG_DROPABLE = 0x0010;

    public final int magic;
    public final int version;
    public final int headerSize;
    public final int flags;
    /** u32，取低 32 位。 */
    public final long sessionId;
    /** u32，取低 32 位；顺序靠 (sessionId, seq) 复合键保证。 */
    public final long seq;
    /** u64，语义为微秒；不做有符号解释，不用于比较。 */
    public final long timestampUs;
    public final int frameType;
    public final int fragIndex;
    public final int fragCount;
    public final int payloadLen;

    private MediaFrameHeader(int magic, int version, int headerSize, int flags,
                             long sessionId, long seq, long timestampUs, int frameType,
                             int fragIndex, int fragCount, int payloadLen) {
        this.magic = magic;
        this.version = version;
        this.headerSize = headerSize;
        this.flags = flags;
        this.sessionId = sessionId;
        this.seq = seq;
        this.timestampUs = timestampUs;
        this.frameType = frameType;
        this.fragIndex = fragIndex;
        this.fragCount = fragCount;
        this.payloadLen = payloadLen;
    }

    public boolean isEncrypted() {
        return (flags & FLAG_ENCRYPTED) != 0;
    }

    public boolean isJpeg() {
        return frameType == TYPE_JPEG;
    }

    /** 是否为关键帧。 */
    public boolean isKeyframe() {
        return (flags & FLAG_KEYFRAME) != 0;
    }

    /** 解析二进制帧；返回 null 表示非本协议或结构非法。 */
    public static MediaFrameHeader parse(byte[] b) {
        if (b == null || b.length < HEADER_SIZE) return null;
        // The buffer covers only the first 32 bytes, so header reads never touch the payload.
        ByteBuffer bb = ByteBuffer.wrap(b, 0, HEADER_SIZE).order(ByteOrder.BIG_ENDIAN);
        int magic = bb.getInt();
        int version = bb.get() & 0xFF;
        int headerSize = bb.get() & 0xFF;
        int flags = bb.getShort() & 0xFFFF;
        // Masking turns a raw int of -1 into 4294967295 instead of a negative long.
        long session = bb.getInt() & 0xFFFFFFFFL;
        long seq = bb.getInt() & 0xFFFFFFFFL;
        // Kept as a raw signed long; values above Long.MAX_VALUE read as negative.
        long timestampUs = bb.getLong();
        int frameType = bb.getShort() & 0xFFFF;
        int fragIndex = bb.get() & 0xFF;
        int fragCount = bb.get() & 0xFF;
        // Read as long so a value above Integer.MAX_VALUE stays positive and fails the checks
        // below instead of wrapping negative.
        long payloadLen = bb.getInt() & 0xFFFFFFFFL;
        if (magic != MAGIC) return null;
        if (version != VERSION) return null;
        if (headerSize != HEADER_SIZE) return null;
        // fragCount 0 is rejected, and fragIndex must be below fragCount, so count 3 allows
        // indexes 0 to 2.
        if (fragCount < 1 || fragCount > 255) return null;
        if (fragIndex >= fragCount) return null;
        if (payloadLen > MAX_FRAG_PAYLOAD) return null;
        // A 1000-byte message must declare 968; this also keeps the copy in payload within the
        // array.
        if (payloadLen != b.length - HEADER_SIZE) return null;
        // The int cast cannot overflow because payloadLen is at most 61440 here.
        return new MediaFrameHeader(magic, version, headerSize, flags, session, seq, timestampUs,
                frameType, fragIndex, fragCount, (int) payloadLen);
    }

    /**
     * Expects the array given to parse; a shorter array makes arraycopy throw
     * IndexOutOfBoundsException.
     */
    public byte[] payload(byte[] b) {
        byte[] out = new byte[payloadLen];
        System.arraycopy(b, HEADER_SIZE, out, 0, payloadLen);
        return out;
    }

    /**
     * 组装单个分片（头 + 载荷）。seq 入参会被裁到 u32。
     */
    public static byte[] build(int sessionId, long seq, long timestampUs, int frameType,
                               int flags, int fragIndex, int fragCount, byte[] payload) {
        // A null payload builds a header-only fragment with payloadLen 0.
        if (payload == null) payload = new byte[0];
        byte[] out = new byte[HEADER_SIZE + payload.length];
        ByteBuffer bb = ByteBuffer.wrap(out).order(ByteOrder.BIG_ENDIAN);
        bb.putInt(MAGIC);
        bb.put((byte) VERSION);
        bb.put((byte) HEADER_SIZE);
        // Casts keep only the low bits: flags 16, fragIndex and fragCount 8, seq 32, so fragCount
        // 256 is written as 0, which parse rejects.
        bb.putShort((short) flags);
        bb.putInt(sessionId);
        bb.putInt((int) seq);
        bb.putLong(timestampUs);
        bb.putShort((short) frameType);
        bb.put((byte) fragIndex);
        bb.put((byte) fragCount);
        // Length is not checked here; a payload over MAX_FRAG_PAYLOAD builds, but parse returns
        // null for it.
        bb.putInt(payload.length);
        System.arraycopy(payload, 0, out, HEADER_SIZE, payload.length);
        return out;
    }
}
