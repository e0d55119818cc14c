/*
 * Shared sink that WebSocketClient hands binary messages to: each message is parsed as a media
 * frame header and fed to a FrameAssembler, and a completed JPEG payload goes to the attached
 * Consumer along with its seq. The consumer is held through a WeakReference, so when none is
 * attached or it has been collected, a finished frame is counted as dropped instead of delivered.
 * Assembler drop counts are mirrored into CastStats by syncDrops after every add and every tick.
 */
package com.torneno.app.cast;

import com.torneno.app.net.ws.WebSocketClient;

import java.lang.ref.WeakReference;

/**
 * 投屏“oneway”旁路：接管 WebSocketClient 的二进制帧，重组后交给 {@link Consumer}。
 */
public final class CastWsSink implements WebSocketClient.BinarySink {

    public interface Consumer {
        void onJpeg(byte[] jpeg, long seq);
    }

    private static final CastWsSink INSTANCE = new CastWsSink();

    private final FrameAssembler assembler = new FrameAssembler();
    private final CastStats stats = new CastStats();
    /**
     * Weak, so the sink never keeps the consumer alive by itself.
     */
    private volatile WeakReference<Consumer> consumerRef = new WeakReference<>(null);
    private volatile long sessionId = -1;
    /**
     * Assembler droppedTotal as of the last sync, so that only the increase is added to stats.
     */
    private volatile long lastAssemblerDrops = 0;

    private CastWsSink() {}

    public static CastWsSink get() { return INSTANCE; }

    /** 安装到当前 WebSocketClient（idempotent）。 */
    public static void install() {
        WebSocketClient.setBinarySink(get());
    }

    /** 卸载（仅当当前 sink 为本实例时清除），并解除 consumer。 */
    public static void uninstall() {
        // Clears only when this instance is installed, so another sink is left in place; detach
        // runs either way.
        if (WebSocketClient.binarySink() == get()) {
            WebSocketClient.setBinarySink(null);
        }
        get().detach();
    }

    public void attach(Consumer consumer) {
        this.consumerRef = new WeakReference<>(consumer);
    }

    public void detach() {
        this.consumerRef = new WeakReference<>(null);
    }

    /** 绑定 sessionId（取低 32 位；其它会话的二进制帧被丢弃）。 */
    public void bindSession(long sid) {
        this.assembler.bindSession(sid);
        // Reads the masked value back: bindSession(0x100000005L) stores 5.
        this.sessionId = assembler.boundSession();
    }

    public long sessionId() { return sessionId; }

    /** 新会话开始：清空组装器与指标。 */
    public void resetForNewSession() {
        assembler.reset();
        stats.reset();
        sessionId = -1;
        lastAssemblerDrops = 0;
    }

    public void reset() {
        resetForNewSession();
    }

    @Override public void onBinary(byte[] bytes) {
        // Counted before parsing, so messages that fail to parse still show up as received.
        stats.noteReceived();

        // parse returns null for bytes that are not this protocol; add counts that as an invalid
        // drop.
        MediaFrameHeader h = MediaFrameHeader.parse(bytes);
        byte[] full = assembler.add(h, bytes, System.currentTimeMillis());
        syncDrops();
        if (full == null) return;

        Consumer c = consumerRef.get();
        if (c == null) {
            stats.noteDropped();
            return;
        }
        // h is non-null here because add returns null whenever the header is null.
        c.onJpeg(full, h.seq);
    }

    /** 主动清理超时分片（由调用方低频调用）。 */
    public void tick() {
        assembler.purgeExpired(System.currentTimeMillis());
        syncDrops();
    }

    /** 统计指标（非控制语义）。 */
    public CastStats stats() { return stats; }
    public FrameAssembler assembler() { return assembler; }

    /** 把组装器新增的丢帧数累加到统计中。 */
    private synchronized void syncDrops() {
        // Example: assembler total 7, last seen 4, so stats gets 3 and last becomes 7.
        long after = assembler.droppedTotal();
        if (after > lastAssemblerDrops) {
            stats.noteDropped(after - lastAssemblerDrops);
            lastAssemblerDrops = after;
        }
    }
}
