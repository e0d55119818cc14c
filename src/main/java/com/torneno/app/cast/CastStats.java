/*
 * Keeps cast-session counters in atomics so threads can update and read them without locks:
 * received, decoded and dropped frame counts, the latest buffer and decode durations, and the
 * highest decoded seq. noteReceived stamps the arrival time that noteDecoded later uses to derive
 * bufferMs, so bufferMs is only updated after a frame has been received since the last reset.
 * reset restores the initial values when a session starts.
 */
package com.torneno.app.cast;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 投屏观察统计口径（非控制语义）：收帧/解码/丢帧/buffer/解码耗时。
 */
public final class CastStats {
    private final AtomicLong receivedFrames = new AtomicLong();
    private final AtomicLong decodedFrames = new AtomicLong();
    private final AtomicLong droppedFrames = new AtomicLong();
    private final AtomicLong bufferMs = new AtomicLong();
    private final AtomicLong decodeMs = new AtomicLong();
    /**
     * -1 means nothing decoded yet, so a first seq of 0 is still recorded.
     */
    private final AtomicLong lastSeq = new AtomicLong(-1);
    private final AtomicLong lastArrivalMs = new AtomicLong();

    public void noteReceived() {
        receivedFrames.incrementAndGet();
        lastArrivalMs.set(System.currentTimeMillis());
    }

    /**
     * decodeMs holds only the latest value, not a sum. bufferMs is now minus the last arrival:
     * arrival at 1000 ms and decode at 1030 ms gives 30.
     */
    public void noteDecoded(long decodeTimeMs, long seq) {
        decodedFrames.incrementAndGet();
        decodeMs.set(Math.max(0, decodeTimeMs));
        // lastSeq only moves forward; a smaller or equal seq leaves it as is.
        if (seq > lastSeq.get()) lastSeq.set(seq);
        long last = lastArrivalMs.get();
        // Zero means nothing has been received since reset, so bufferMs is left unchanged.
        if (last > 0) {
            bufferMs.set(Math.max(0, System.currentTimeMillis() - last));
        }
    }

    public void noteDropped() {
        droppedFrames.incrementAndGet();
    }

    public void noteDropped(long delta) {
        if (delta > 0) droppedFrames.addAndGet(delta);
    }

    public void noteBuffer(long ms) {
        bufferMs.set(Math.max(0, ms));
    }

    /** 开始/重置一次投屏会话时调用。 */
    public void reset() {
        receivedFrames.set(0);
        decodedFrames.set(0);
        droppedFrames.set(0);
        bufferMs.set(0);
        decodeMs.set(0);
        lastSeq.set(-1);
        lastArrivalMs.set(0);
    }

    public long received() { return receivedFrames.get(); }
    public long decoded() { return decodedFrames.get(); }
    public long dropped() { return droppedFrames.get(); }
    public long bufferMs() { return bufferMs.get(); }
    public long decodeMs() { return decodeMs.get(); }
    public long lastSeq() { return lastSeq.get(); }

    @Override public String toString() {
        return "CastStats{recv=" + received() + ", decoded=" + decoded()
                + ", dropped=" + dropped() + ", bufferMs=" + bufferMs()
                + ", lastSeq=" + lastSeq() + "}";
    }
}
