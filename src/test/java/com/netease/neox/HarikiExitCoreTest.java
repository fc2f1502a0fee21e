/*
 * Covers HarikiExitCore: a short log of exit sites with timestamps, matching those sites to
 * recorded deaths by time, deciding which exits were on purpose or came from helper processes, and
 * building a text report that decodes a tombstone protobuf for native crashes. The static helpers
 * write protobuf wire format by hand (varints, numeric fields and length-delimited messages) so
 * tombstone() can build a crash record with a signal, an abort message, threads with backtrace
 * frames and a memory mapping. The last test checks that decoding keeps what it can from a
 * truncated buffer and that the report falls back to a plain byte scan when a length is
 * inconsistent.
 */
package com.netease.neox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** Exit sites, which deaths count, and the report with its tombstone decoding. */
public class HarikiExitCoreTest {
    /**
     * Expected start of the report's first line for the arguments the tests pass; the time after
     * at= varies, so tests match only the prefix and suffix.
     */
    static final String WALL = "HarikiExit: reason=CRASH_NATIVE status=6 importance=100 front=yes pss=0MB rss=0MB at=";

    // protobuf writing, enough for a tombstone
    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }
    static byte[] varint(long v) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes seven bits per byte, low bits first, setting the high bit while more remain; the
        // unsigned shift means a negative value takes ten bytes.
        for (; (v & ~0x7fL) != 0; v >>>= 7) out.write((int) (v & 0x7f) | 0x80);
        out.write((int) v);
        return out.toByteArray();
    }
    /**
     * Wire type 0: the key field << 3, then the varint value.
     */
    static byte[] num(int field, long v) { return cat(varint(field << 3), varint(v)); }
    static byte[] msg(int field, byte[]... body) {
        byte[] b = cat(body);
        // Wire type 2: key, body length, then the body bytes.
        return cat(varint(field << 3 | 2), varint(b.length), b);
    }
    static byte[] str(int field, String s) { return msg(field, s.getBytes()); }

    static byte[] tombstone() {
        // The crashed thread's two frames: field 1 is the rel_pc, 4 the function name, 5 the
        // offset and 6 the file, so the first prints as libc.so rel_pc=0x1a2b abort+16; the second
        // has only rel_pc 0x40 and pc 0x9040.
        byte[] crashed = msg(2,
                msg(4, num(1, 0x1a2b), num(2, 0x7000), str(4, "abort"), num(5, 16), str(6, "/apex/libc.so")),
                msg(4, num(1, 0x40), num(2, 0x9040)));
        // Field 6 holds 9, the id of the thread whose frames are reported rather than thread 5;
        // field 10 is the signal, 14 the abort message, and 17 a mapping from 0x9000 to 0xa000
        // with a file path and build id.
        return cat(num(6, 9),
                msg(10, num(1, 11), str(2, "SIGSEGV"), num(3, 1), str(4, "SEGV_MAPERR"), num(8, 1), num(9, 16)),
                str(14, "boom"),
                msg(16, num(1, 5), msg(2, msg(4, str(6, "/other.so")))),
                msg(16, num(1, 9), crashed),
                msg(17, num(1, 0x9000), num(2, 0xa000), str(7, "/data/app/x/base.apk!/lib/arm64/libgame.so"),
                        str(8, "b1d")));
    }

    @Test public void sitesAreMatchedToDeathsByTimeAndRestartsAreNotPicked() {
        String witness = HarikiExitCore.addSite(HarikiExitCore.addSite(null, "RosUpdater$5.run", 10000),
                "Ros Auth.play", 50000);
        // A space in a site name becomes an underscore, and each entry is one "name millis" line.
        assertEquals("RosUpdater$5.run 10000\nRos_Auth.play 50000\n", witness);
        long[] ms = {9000, 12000, 30000, 52000, 70000};
        boolean[] kept = {false, false, false, true, false};
        // The junk line is ignored. 12000, two seconds after the first site, gets it; 9000 comes
        // before it and 30000 gets none; 52000, marked kept, gets none either, though it follows
        // the second site by two seconds.
        String[] sites = HarikiExitCore.sites(ms, kept, witness + "junk\n");
        assertArrayEquals(new String[] {"RosUpdater$5.run", "-", "-", "-", "-"}, sites);
        // With 9500, index 0 (at 9000) and the kept index 3 are not picked.
        assertArrayEquals(new int[] {1, 2, 4}, HarikiExitCore.picks(ms, kept, sites, 9500));
        String five = "a 1\nb 2\nc 3\nd 4\ne 5\n";
        // The log keeps only the last four entries, so adding f to five drops a and b.
        assertEquals("c 3\nd 4\ne 5\nf 6\n", HarikiExitCore.addSite(five, "f", 6));
        assertTrue(HarikiExitCore.keepsGate("RosAc$8.run"));
        assertFalse(HarikiExitCore.keepsGate("RosUpdater$5.run"));
        // A process name other than the package, an empty name with uid 1099123, or a description
        // mentioning isolated counts as a helper; the main process with a crash description does
        // not.
        assertTrue(HarikiExitCore.helper("com.roshariki.game:remote", "com.roshariki.game", 10123, null));
        assertTrue(HarikiExitCore.helper("", "com.roshariki.game", 1099123, null));
        assertTrue(HarikiExitCore.helper(null, "x", 10123, "isolated not needed"));
        assertFalse(HarikiExitCore.helper("com.roshariki.game", "com.roshariki.game", 10123, "crash"));
    }

    @Test public void onPurposeExitsAreUserActionsARemovedTaskOrASelfExitAtAKnownSite() {
        // Reason 10 counts alone; 13 only with the description Remove Task; 1 only when the exit
        // site is a known self-exit rather than "-".
        assertTrue(HarikiExitCore.onPurpose(10, null, null));
        assertTrue(HarikiExitCore.onPurpose(13, "Remove Task", null));
        assertFalse(HarikiExitCore.onPurpose(13, "other", null));
        assertTrue(HarikiExitCore.onPurpose(1, null, "RosAuth.deployAndRestart"));
        assertFalse(HarikiExitCore.onPurpose(1, null, "-"));
        // Reason 4 is written as CRASH after the time, with a trailing 0 for these null arguments.
        assertEquals("123 CRASH 0", HarikiExitCore.lastLine(123, 4, null, null));
        // Codes with no name fall back to REASON_ plus the number.
        assertEquals("REASON_42", HarikiExitCore.reasonName(42));
        // The trace read limit is 64 KiB for ANR and 8 MiB for a native crash.
        assertEquals(64 * 1024, HarikiExitCore.traceRead(HarikiExitCore.ANR));
        assertEquals(8 << 20, HarikiExitCore.traceRead(HarikiExitCore.CRASH_NATIVE));
        // Importance 0 and 300 both count as not in front, while the 100 passed to report shows
        // front=yes.
        assertFalse(HarikiExitCore.inFront(0));
        assertFalse(HarikiExitCore.inFront(300));
    }

    @Test public void aNativeCrashReportsTheSignalAndTheCrashedThreadsFrames() throws Exception {
        byte[] data = tombstone();
        // head returns the whole stream when it is shorter than the limit.
        assertArrayEquals(data, HarikiExitCore.head(new ByteArrayInputStream(data), 1 << 20));
        // lib= names libgame.so, reached through the mapping, not the first frame's libc.so, and
        // the description's newline prints as ?.
        String report = HarikiExitCore.report(5, 6, 100, 0, 0, 0, "crash\n", data, 35, "-");
        String[] lines = report.split("\n");
        assertTrue(lines[0], lines[0].startsWith(WALL) && lines[0].endsWith(" api=35 lib=libgame.so exit_site=- desc=crash?"));
        assertEquals("HarikiExit signal: SIGSEGV SEGV_MAPERR fault_addr=0x10 abort=boom", lines[1]);
        assertEquals("HarikiExit frame: #00 libc.so rel_pc=0x1a2b abort+16 -", lines[2]);
        // The second frame's pc 0x9040 lies in the mapping from 0x9000 to 0xa000, which supplies
        // the file libgame.so and build id b1d; a missing part prints as "-".
        assertEquals("HarikiExit frame: #01 libgame.so rel_pc=0x40 - b1d", lines[3]);
        assertTrue(lines[4], lines[4].startsWith("HarikiExit trace: "));
    }

    @Test public void aCutTombstoneKeepsWhatArrivedAndABadLengthFallsBackToThePlainScan() {
        byte[] data = tombstone();
        // Cutting the last 20 bytes lands inside the mapping, so the signal and both frames
        // survive but frame #01 loses its file and build id.
        HarikiExitCore.Tomb cut = HarikiExitCore.tombstone(Arrays.copyOf(data, data.length - 20));
        assertEquals("SIGSEGV SEGV_MAPERR fault_addr=0x10 abort=boom", cut.signal);
        assertEquals(2, cut.frames.size());
        assertEquals("#01 - rel_pc=0x40 - -", cut.frames.get(1));

        // The inner thread field declares length 1 but the frame after it is longer, so parsing
        // fails and tombstone returns null.
        byte[] bad = cat(num(6, 9), msg(16, num(1, 9), cat(varint(2 << 3 | 2), varint(1), msg(4, num(1, 1)))),
                "x /system/lib64/libbad.so y".getBytes());
        assertNull(HarikiExitCore.tombstone(bad));
        // A key with wire type 3 is also refused.
        assertNull(HarikiExitCore.tombstone(cat(varint(1 << 3 | 3))));
        // Without a parsed tombstone the report scans the raw bytes for a .so path, giving
        // lib=libbad.so, and prints the bytes as the trace line; a null description shows as "-".
        String report = HarikiExitCore.report(5, 6, 100, 0, 0, 0, null, bad, 35, null);
        assertTrue(report, report.split("\n")[0].contains(" lib=libbad.so exit_site=- desc=-"));
        assertEquals("HarikiExit trace: x /system/lib64/libbad.so y", report.split("\n")[1]);
    }
}
