/*
 * Plain JUnit checks of the protocol helpers, with no Robolectric runner. They cover YtpCrypto
 * sealing with a key from the token and a sequence number, FrameCodec framing across split input
 * and its broken state, and FrameAssembler joining media fragments per session and sequence with a
 * counter for each drop. MediaFrameHeader's parse refusals and CodeEntry's six-digit buffer are
 * checked too.
 */
package com.torneno.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.app.cast.FrameAssembler;
import com.torneno.app.cast.MediaFrameHeader;
import com.torneno.app.net.ytp.FrameCodec;
import com.torneno.app.net.ytp.YtpCrypto;
import com.torneno.app.util.CodeEntry;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** The wire rules the jobs rest on: envelopes, RFCOMM framing, media fragments, the code keypad. */
public class ProtocolRulesTest {

    @Test
    public void envelopesOpenOnlyWithTheSameKeyAndSequence() {
        byte[] key = YtpCrypto.keyFromToken("ABCDEF");
        // Tokens differing only in letter case give the same key.
        assertArrayEquals(key, YtpCrypto.keyFromToken("abcdef"));
        String env = YtpCrypto.sealText(key, 7, "{\"t\":\"move\"}");
        // Sealing the same text twice gives different envelopes, yet each one opens to the same
        // text.
        assertNotEquals(env, YtpCrypto.sealText(key, 7, "{\"t\":\"move\"}"));
        assertEquals("{\"t\":\"move\"}", YtpCrypto.openText(key, 7, env));
        // A wrong sequence, another key, a truncated envelope or undecodable text each throw
        // CryptoException.
        for (Runnable bad : new Runnable[]{
                () -> YtpCrypto.openText(key, 8, env),
                () -> YtpCrypto.openText(YtpCrypto.keyFromToken("other"), 7, env),
                () -> YtpCrypto.openText(key, 7, env.substring(0, 20)),
                () -> YtpCrypto.openText(key, 7, "!!!")}) {
            try {
                bad.run();
                fail();
            } catch (YtpCrypto.CryptoException expected) {
                // refused
            }
        }
    }

    @Test
    public void framesSurviveSplitsAndABadPrefixBreaksTheStreamUntilReset() {
        byte[] a = FrameCodec.encode("你好").bytes;
        byte[] b = FrameCodec.encode("{}").bytes;
        byte[] both = new byte[a.length + b.length];
        System.arraycopy(a, 0, both, 0, a.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        FrameCodec.Decoder d = new FrameCodec.Decoder();
        // The first 3 bytes give no frame and stay buffered. The rest then give both frames in
        // order and leave nothing buffered.
        assertEquals(0, d.feed(both, 0, 3).length);
        assertArrayEquals(new String[]{"你好", "{}"}, d.feed(both, 3, both.length - 3));
        assertEquals(0, d.buffered());
        // Empty and oversized payloads are refused through the error field, not by throwing.
        assertTrue(FrameCodec.encode("").error != null);
        assertTrue(FrameCodec.encode(new String(new char[FrameCodec.MAX_PAYLOAD + 1]).replace('\0', 'x')).error != null);
        try {
            // A frame declaring zero length throws, and the decoder stays broken until reset() is
            // called.
            d.feed(FrameCodec.rawFrame(0, new byte[0]));
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(d.isBroken());
        }
        d.reset();
        assertArrayEquals(new String[]{"{}"}, d.feed(b));
    }

    /**
     * Builds fragment i of n, a JPEG fragment for session sid and frame seq.
     */
    private static byte[] frag(int sid, long seq, int i, int n, String payload) {
        return MediaFrameHeader.build(sid, seq, 0, MediaFrameHeader.TYPE_JPEG, 0, i, n,
                payload.getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] add(FrameAssembler fa, byte[] raw, long now) {
        return fa.add(MediaFrameHeader.parse(raw), raw, now);
    }

    @Test
    public void mediaFragmentsAssembleInAnyOrderAndStaleOrForeignOnesDrop() {
        FrameAssembler fa = new FrameAssembler();
        fa.bindSession(5);
        // Fragment 1 arrives first and gives null. Fragment 0 then completes the frame, and the
        // bytes come out in index order as ABCDEF.
        assertNull(add(fa, frag(5, 2, 1, 2, "DEF"), 0));
        assertEquals("ABCDEF", new String(add(fa, frag(5, 2, 0, 2, "ABC"), 10), StandardCharsets.US_ASCII));
        // Sequence 1 is older than the completed 2, so it counts as a replay.
        assertNull(add(fa, frag(5, 1, 0, 1, "old"), 20));
        assertEquals(1, fa.replayDropped());
        // Session 6 does not match the bound session 5.
        assertNull(add(fa, frag(6, 3, 0, 1, "x"), 20));
        assertEquals(1, fa.sessionMismatch());
        assertNull(add(fa, frag(5, 4, 0, 2, "a"), 20));
        // A repeated fragment 0 for frame 4 is counted as invalid.
        assertNull(add(fa, frag(5, 4, 0, 2, "a"), 21));
        assertEquals(1, fa.invalidDropped());
        // Fragment 1 arrives at 70, 50 after frame 4 began at 20, and by then the partial frame
        // has expired.
        assertNull(add(fa, frag(5, 4, 1, 2, "b"), 70));
        assertEquals(1, fa.timeoutDropped());
        // A newer frame of one fragment completes at once.
        assertEquals("z", new String(add(fa, frag(5, 9, 0, 1, "z"), 80), StandardCharsets.US_ASCII));

        byte[] raw = frag(5, 1, 0, 1, "abc");
        // A buffer one byte short, a changed first byte or index 2 of 2 each make parse return
        // null.
        assertNull(MediaFrameHeader.parse(java.util.Arrays.copyOf(raw, raw.length - 1)));
        raw[0] = 0;
        assertNull(MediaFrameHeader.parse(raw));
        assertNull(MediaFrameHeader.parse(frag(5, 1, 2, 2, "abc")));
    }

    @Test
    public void codeEntryTakesSixDigitsAndLocksOnceSubmitted() {
        CodeEntry e = new CodeEntry();
        // setCode keeps only the digits and stops at six of them.
        assertEquals("123456", e.setCode(" 12-34 5678"));
        assertTrue(e.complete());
        // A full entry refuses more digits.
        assertEquals(false, e.append("9"));
        e.markSubmitted();
        // After markSubmitted, backspace still drops the last digit, leaving 12345, and the
        // submitted flag stays set.
        e.backspace();
        assertTrue(e.isSubmitted());
        assertEquals("12345", e.value());
        e.clear();
        // After clear, a non-digit is still refused and the length stays 0.
        assertEquals(false, e.append("x"));
        assertEquals(0, e.length());
        assertEquals(false, CodeEntry.isCompleteCode("12a456"));
    }
}
