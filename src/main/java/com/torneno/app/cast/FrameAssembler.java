/*
 * Rebuilds JPEG frames from fragments kept in an insertion-ordered map keyed by "sessionId:seq",
 * so when eight frames are pending the oldest is evicted first. Each add first purges entries
 * older than FRAG_TIMEOUT_MS, then filters by type, encryption, bound session, replay and size,
 * stores the fragment, and when the last missing index arrives concatenates all parts in index
 * order. Delivering a frame advances lastAcceptedSeq; each rejection increments one of four drop
 * counters whose sum is droppedTotal. Every method is synchronized on the instance.
 */
package com.torneno.app.cast;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 投屏侧分片重组器（协议状态机）。
 *
 * <p><b>纯协议库语义，无 Android API 或 UI/控制模块依赖。</b>
 *
 * <p>重组规则：
 * <ul>
 *   <li>单 session 内维持 {@code lastAcceptedSeq}（上一个成功交付整帧的 seq）。</li>
 *   <li>{@code seq < lastAcceptedSeq}，或 {@code seq == lastAcceptedSeq} 且无待组装条目 → 丢弃（计入 replayDropped）。</li>
 *   <li>不做跨 session 迟到 seq 回退：session 切换时清空。</li>
 *   <li>分片组装成功交付整帧 → {@code lastAcceptedSeq = 该 seq}。</li>
 *   <li>待组装分片超时（{@link #FRAG_TIMEOUT_MS}）→ 整组丢弃，计入 timeoutDropped。</li>
 *   <li>同一 seq 重复分片索引 → 丢弃该分片（invalidDropped）。</li>
 *   <li>payloadLen 超过 {@link MediaFrameHeader#MAX_FRAG_PAYLOAD} → 丢弃该分片（invalidDropped）。</li>
 *   <li>整帧累计超过 {@link MediaFrameHeader#MAX_FRAME_PAYLOAD} → 整组丢弃（invalidDropped）。</li>
 *   <li>保留 4 字节 {@code sessionId} 低 32 位，跨 session 同 seq 不串帧。</li>
 * </ul>
 */
public final class FrameAssembler {
    public static final int MAX_PENDING_FRAMES = 8;
    public static final long FRAG_TIMEOUT_MS = 40;

    private final LinkedHashMap<String, Pending> pending = new LinkedHashMap<>();
    /**
     * -1 means unbound; the first accepted header then binds its session.
     */
    private long boundSessionId = -1;
    private long lastAcceptedSeq = -1;

    private long replayDropped;
    private long timeoutDropped;
    private long invalidDropped;
    private long sessionMismatch;
    private long assembled;

    /**
     * parts is indexed by fragIndex and got marks filled slots so duplicates are rejected;
     * received counts filled slots, totalBytes is the running size checked against
     * MAX_FRAME_PAYLOAD, and the timeout is measured from startedAtMs, the first fragment's time.
     */
    private static final class Pending {
        final long seq;
        final int fragCount;
        final byte[][] parts;
        final boolean[] got;
        int received;
        int totalBytes;
        final long startedAtMs;
        Pending(long seq, int fragCount, long startedAtMs) {
            this.seq = seq;
            this.fragCount = fragCount;
            this.parts = new byte[fragCount][];
            this.got = new boolean[fragCount];
            this.startedAtMs = startedAtMs;
        }
    }

    /** 清空全部状态与计数（reset 清空 lastAcceptedSeq，不跨 session）。 */
    public synchronized void reset() {
        pending.clear();
        boundSessionId = -1;
        lastAcceptedSeq = -1;
        replayDropped = timeoutDropped = invalidDropped = sessionMismatch = assembled = 0;
    }

    /** 绑定 sessionId（低32位）。旧会话缓存不串入新会话。 */
    public synchronized void bindSession(long sid) {
        // Masks to unsigned 32 bits, e.g. -1L becomes 4294967295. Rebinding the same session keeps
        // pending entries and lastAcceptedSeq.
        long low = sid & 0xFFFFFFFFL;
        if (low != boundSessionId) {
            pending.clear();
            // 换会话后清零，避免误杀新会话首帧。
            lastAcceptedSeq = -1;
        }
        boundSessionId = low;
    }

    public synchronized long boundSession() { return boundSessionId; }

    public synchronized long lastAcceptedSeq() { return lastAcceptedSeq; }

    public synchronized long droppedTotal() {
        // assembled is not a drop and is left out of the sum.
        return replayDropped + timeoutDropped + invalidDropped + sessionMismatch;
    }

    /** 待组装条目数（仅用于测试/观察）。 */
    public synchronized long pendingCount() { return pending.size(); }

    /**
     * 接收一个二进制分片帧。返回 null 表示尚未组成整帧或被丢弃；
     * 否则返回完整压缩帧 payload（不含 32 字节头）。
     */
    public synchronized byte[] add(MediaFrameHeader h, byte[] raw, long nowMs) {
        // Purge runs before any check, so even a rejected fragment expires stale entries.
        purgeExpired(nowMs);
        if (h == null || raw == null || !h.isJpeg() || h.isEncrypted()) {
            invalidDropped++;
            return null;
        }
        // sessionId 已在 MediaFrameHeader.parse 取低32位；若绑定会话不匹配则丢弃
        if (boundSessionId >= 0 && h.sessionId != boundSessionId) {
            sessionMismatch++;
            return null;
        }
        // While unbound, the first header's session is adopted; other sessions then count as
        // mismatches until bindSession or reset.
        if (boundSessionId < 0) {
            boundSessionId = h.sessionId;
        }
        String key = h.sessionId + ":" + h.seq;
        Pending p = pending.get(key);

        // 重放/旧帧直接丢弃
        if (h.seq < lastAcceptedSeq) {
            replayDropped++;
            return null;
        }
        if (h.seq == lastAcceptedSeq && p == null) {
            replayDropped++;
            return null;
        }
        if (h.payloadLen > MediaFrameHeader.MAX_FRAG_PAYLOAD) {
            invalidDropped++;
            return null;
        }
        // Single fragments skip the map; remove discards any pending multi-fragment entry under
        // the same key.
        if (h.fragCount == 1) {
            // 单分片：直接交付
            pending.remove(key);
            lastAcceptedSeq = h.seq;
            assembled++;
            return h.payload(raw);
        }
        if (p == null) {
            // 待组装超限 → 按插入顺序淘汰最老一条
            if (pending.size() >= MAX_PENDING_FRAMES) {
                Map.Entry<String, Pending> first = pending.entrySet().iterator().next();
                pending.remove(first.getKey());
                timeoutDropped++;
            }
            // The first fragment seen for a key fixes fragCount for the whole entry.
            p = new Pending(h.seq, h.fragCount, nowMs);
            pending.put(key, p);
        }
        // A fragment disagreeing on fragCount is rejected but the entry stays pending.
        if (h.fragCount != p.fragCount || h.fragIndex >= p.got.length) {
            invalidDropped++;
            return null;
        }
        if (p.got[h.fragIndex]) {
            invalidDropped++;
            return null;
        }
        byte[] part = h.payload(raw);
        // Exceeding the frame limit drops the whole entry, so later fragments of that seq start a
        // fresh one.
        if (p.totalBytes + part.length > MediaFrameHeader.MAX_FRAME_PAYLOAD) {
            pending.remove(key);
            invalidDropped++;
            return null;
        }
        p.parts[h.fragIndex] = part;
        p.got[h.fragIndex] = true;
        p.received++;
        p.totalBytes += part.length;
        // Arrival order does not matter: with fragCount 3, the third distinct index completes the
        // frame.
        if (p.received < p.fragCount) return null;

        // Every part is non-null here, since each index is counted once and received equals
        // fragCount.
        byte[] full = new byte[p.totalBytes];
        int off = 0;
        for (int i = 0; i < p.fragCount; i++) {
            System.arraycopy(p.parts[i], 0, full, off, p.parts[i].length);
            off += p.parts[i].length;
        }
        pending.remove(key);
        lastAcceptedSeq = h.seq;
        assembled++;
        return full;
    }

    /** 主动清掉当前 pending。 */
    public synchronized void clearPending() {
        pending.clear();
    }

    /** 清理超时的待组装条目；由 {@link #add} 在写入前自动调用。 */
    public synchronized void purgeExpired(long nowMs) {
        Iterator<Map.Entry<String, Pending>> it = pending.entrySet().iterator();
        while (it.hasNext()) {
            Pending p = it.next().getValue();
            // Strictly greater: an entry started at 100 ms survives at 140 and is dropped at 141.
            if (nowMs - p.startedAtMs > FRAG_TIMEOUT_MS) {
                it.remove();
                timeoutDropped++;
            }
        }
    }

    public synchronized long replayDropped() { return replayDropped; }
    public synchronized long timeoutDropped() { return timeoutDropped; }
    public synchronized long invalidDropped() { return invalidDropped; }
    public synchronized long sessionMismatch() { return sessionMismatch; }
    public synchronized long assembled() { return assembled; }
}
