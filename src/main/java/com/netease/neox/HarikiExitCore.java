/*
 * Turns one app exit record into a short text report, and keeps small text ledgers that tie exits
 * to known sites. report() writes the header line. For a native crash it decodes the tombstone
 * protobuf through tombstone(), which walks it with Pb, reads thread entries via mapEntry(), the
 * signal via signalLine() and frames via frames(), ranges() and mapping(). Otherwise it scans
 * printable byte runs with lines() and lib(). addSite() appends timestamped site lines, sites()
 * matches them to deaths by time, and picks() and onPurpose() decide which deaths count as
 * unplanned. Everything is static and stateless, and the parallel arrays callers pass must line up
 * index for index.
 */
package com.netease.neox;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Android-free core of the exit-reason report, with a minimal protobuf decoder for the
 * signal line and a few native frames of a tombstone. */
public final class HarikiExitCore {

    private HarikiExitCore() {}

    public static final String FILE = "hariki_exit.txt";
    public static final String PY_SITE = "hariki_exit_site.txt";
    public static final String SEEN = "ros_exit_seen";
    public static final String SITE = "ros_exit_site";
    public static final String PLAY = "RosAuth.deployAndRestart";
    public static final int HISTORY = 8;

    // Exit sites that restart the app on purpose; picks() skips deaths attributed to them.
    static final String[] RESTARTS = {"RosAuth.deployAndRestart", "RosAc$8.run", "RosUpdater$5.run", "DlcDownloader$5.run", "ObbDownloader$5.run"};
    /**
     * Restart sites whose deaths keepsGate() accepts; this is RESTARTS without RosUpdater$5.run.
     */
    static final String[] KEEP_GATE  = {"RosAuth.deployAndRestart", "RosAc$8.run",
            "DlcDownloader$5.run", "ObbDownloader$5.run"};
    /**
     * Inclusive app-id range that helper() treats as an isolated process, compared after the uid
     * is reduced modulo PER_USER_RANGE.
     */
    static final int FIRST_ISOLATED = 90000, LAST_ISOLATED = 99999;
    static final int PER_USER_RANGE = 100000;
    /**
     * Caps for the plain trace: at most TRACE_LINES lines and TRACE_KEEP characters go into the
     * report, and TRACE_READ bytes are scanned.
     */
    static final int TRACE_LINES = 40, TRACE_KEEP = 4096, TRACE_READ = 64 * 1024;
    /**
     * NATIVE_READ is the larger byte budget for a tombstone, and MAPS_MAX caps how many TB_MAPS
     * spans tombstone() collects; any further ones are skipped.
     */
    static final int NATIVE_READ = 8 * 1024 * 1024, MAPS_MAX = 16384;
    /**
     * Frame caps: FRAMES_MAX backtrace entries are decoded, but only FRAME_LINES rows totalling
     * FRAME_KEEP characters reach the report.
     */
    static final int FRAME_LINES = 24, FRAMES_MAX = 256, FRAME_KEEP = 3072;

    /** Match the ApplicationExitInfo reason codes. */
    public static final int EXIT_SELF = 1, LOW_MEMORY = 3, CRASH = 4, CRASH_NATIVE = 5, ANR = 6;
    public static final int OTHER = 13;

    /**
     * addSite() keeps SITE_KEEP lines in all, and sites() accepts a death from 2 s before to 15 s
     * after a witness timestamp.
     */
    static final int SITE_KEEP = 4;
    static final long SITE_EARLY_MS = 2_000, SITE_LATE_MS = 15_000;
    /** ApplicationExitInfo reason names, indexed by reason code. */
    static final String[] REASONS = {
        "UNKNOWN", "EXIT_SELF", "SIGNALED", "LOW_MEMORY", "CRASH", "CRASH_NATIVE", "ANR",
        "INITIALIZATION_FAILURE", "PERMISSION_CHANGE", "EXCESSIVE_RESOURCE_USAGE",
        "USER_REQUESTED", "USER_STOPPED", "DEPENDENCY_DIED", "OTHER", "FREEZER",
        "PACKAGE_STATE_CHANGE", "PACKAGE_UPDATED",
    };
    // Reasons that are deliberate by definition: permission change, user requested/stopped,
    // package state change and package updated.
    static final int[] ON_PURPOSE = {8, 10, 11, 15, 16};
    static final String[] SYSTEM_LIBS = {"libc.so", "libc++.so", "libc++_shared.so", "libart.so", "libbase.so"};

    /**
     * Protobuf field numbers compared against tag >>> 3, grouped by message: memory map, signal,
     * tombstone root, thread and backtrace frame.
     */
    static final int MAP_BEGIN = 1, MAP_END = 2, MAP_BUILD_ID = 8, MAP_NAME = 7;
    static final int SIG_NUMBER = 1, SIG_NAME = 2, SIG_CODE = 3, SIG_CODE_NAME = 4, SIG_HAS_FAULT = 8, SIG_FAULT = 9;
    static final int TB_TID = 6, TB_SIGNAL = 10, TB_ABORT = 14, TB_THREADS = 16, TB_MAPS = 17;
    static final int TH_BACKTRACE = 4;
    static final int FR_REL_PC = 1, FR_PC = 2, FR_FUNCTION = 4, FR_OFFSET = 5, FR_FILE = 6, FR_BUILD_ID = 8;

    /** Reason code -> name for the report header (unknown codes stay numeric). */
    public static String reasonName(int reason) {
        // Codes outside the table stay numeric, so 5 gives CRASH_NATIVE while 42 gives REASON_42
        // and -1 gives REASON_-1.
        return reason >= 0 && reason < REASONS.length ? REASONS[reason] : "REASON_" + reason;
    }

    /** The site witness file shape: the last few kept sites plus the new one, one
     * `site timestamp` per line, newest last. */
    public static String addSite(String witness, String site, long nowMs) {
        // A null or blank witness splits into one empty element, which the trim check below drops.
        String[] old = (witness == null ? "" : witness.trim()).split("\n");
        StringBuilder out = new StringBuilder();
        // Only the last SITE_KEEP - 1 old lines survive, so with five old lines the loop starts at
        // index 2 and the result holds three old lines plus the new one.
        for (int i = Math.max(0, old.length - (SITE_KEEP - 1)); i < old.length; i++) {
            if (old[i].trim().length() > 0) out.append(old[i].trim()).append('\n');
        }
        // Spaces and anything outside printable ASCII become '_', so the site is a single token
        // and sites() can split each line into exactly site and timestamp.
        return out.append(site.replaceAll("[^!-~]", "_")).append(' ').append(nowMs).append('\n').toString();
    }

    /** Whether a death at this restart site is kept. */
    public static boolean keepsGate(String runnable) {
        return java.util.Arrays.asList(KEEP_GATE).contains(runnable);
    }

    /** Keeps a death whose process name differs from the package name, a death in an isolated
     * process, or an isolated-process idle reap. */
    public static boolean helper(String processName, String packageName, int uid, String description) {
        // The app id is the uid within its user; for example, uid 1099123 gives 99123, which lies
        // in the isolated range.
        int appId = uid % PER_USER_RANGE;
        // A blank process name never counts as differing from the package name, so only a named
        // process other than packageName qualifies on this test.
        return (processName != null && processName.length() > 0 && !processName.equals(packageName))
                || (appId >= FIRST_ISOLATED && appId <= LAST_ISOLATED)
                || (description != null && description.contains(ISOLATED_KILL));
    }

    static final String ISOLATED_KILL = "isolated not needed";

    /** Assigns each witness line's site to the earliest unassigned, unkept death that lies
     * between SITE_EARLY_MS before and SITE_LATE_MS after the witness timestamp. */
    public static String[] sites(long[] ms, boolean[] kept, String witness) {
        String[] out = new String[ms.length];
        java.util.Arrays.fill(out, "-");
        // Each line stands alone; blank or malformed lines fail the timestamp parse and are
        // skipped.
        for (String line : (witness == null ? "" : witness).split("\n")) {
            String[] parts = line.trim().split(" ");
            long witMs;
            try {
                // The timestamp is the last token, so a line whose site was lost still parses here
                // but is rejected by the two-token check below.
                witMs = Long.parseLong(parts[parts.length - 1]);
            } catch (NumberFormatException e) {
                continue;
            }
            int owner = -1;
            for (int i = 0; i < ms.length; i++) {
                // Deaths that are kept, or that an earlier witness line already claimed, are never
                // reassigned.
                if (kept[i] || !"-".equals(out[i])) continue;
                // Example: a witness at 10000 and deaths at 9000 and 12000 give d = -1000 and
                // 2000; both fit, and the earlier 9000 wins.
                long d = ms[i] - witMs;
                if (d < -SITE_EARLY_MS || d > SITE_LATE_MS) continue;
                if (owner < 0 || ms[i] < ms[owner]) owner = i;
            }
            // The owner is only written when the line is exactly `site timestamp` with a non-empty
            // site; otherwise that death stays unassigned for later lines.
            if (owner >= 0 && parts.length == 2 && parts[0].length() > 0) out[owner] = parts[0];
        }
        return out;
    }

    /** Indices of unkept deaths after seenMs that are not at a restart site, oldest first. */
    public static int[] picks(long[] ms, boolean[] kept, final String[] anchors, long seenMs) {
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < ms.length; i++) {
            // anchors must line up with ms and kept; an anchor naming a restart site drops the
            // death, and a null anchor never matches.
            if (ms[i] > seenMs && !kept[i] && !java.util.Arrays.asList(RESTARTS).contains(anchors[i])) {
                idx.add(i);
            }
        }
        // Collections.sort is stable, so deaths with equal times keep their index order.
        java.util.Collections.sort(idx, new java.util.Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return ms[a] < ms[b] ? -1 : (ms[a] > ms[b] ? 1 : 0);
            }
        });
        int[] out = new int[idx.size()];
        for (int i = 0; i < out.length; i++) out[i] = idx.get(i);
        return out;
    }

    /**
     * Reason codes in ON_PURPOSE count as deliberate outright, an OTHER exit counts when its
     * description mentions removing the task, and a self exit counts only when a site is recorded;
     * "-" is the placeholder sites() uses for none.
     */
    public static boolean onPurpose(int reason, String description, String site) {
        for (int r : ON_PURPOSE) if (r == reason) return true;
        if (reason == OTHER && description != null
                && description.toLowerCase(Locale.US).contains("remove task")) return true;
        // A self exit counts as deliberate only when it is attributed to a known site.
        return reason == EXIT_SELF && site != null && site.length() > 0
                && !"-".equals(site);
    }

    /** One history line: `epochMs reasonName on_purpose`. */
    public static String lastLine(long epochMs, int reason, String description, String site) {
        // For example, reason 4 with no site gives `123 CRASH 0` when epochMs is 123.
        return epochMs + " " + reasonName(reason) + " "
                + (onPurpose(reason, description, site) ? 1 : 0);
    }

    /** Reads at most {@code cap} bytes, growing the buffer from TRACE_READ as needed. */
    public static byte[] head(java.io.InputStream in, int cap) throws java.io.IOException {
        // The buffer starts at min(cap, TRACE_READ) and doubles up to cap; with cap = NATIVE_READ
        // it grows 64 KiB, 128 KiB and so on up to 8 MiB.
        byte[] out = new byte[Math.min(cap, TRACE_READ)];
        int n = 0;
        while (n < cap) {
            if (n == out.length) out = java.util.Arrays.copyOf(out, (int) Math.min(cap, 2L * out.length));
            int r = in.read(out, n, out.length - n);
            // End of stream stops the read early, and the copy below trims the buffer to the bytes
            // actually read.
            if (r <= 0) break;
            n += r;
        }
        return java.util.Arrays.copyOf(out, n);
    }

    /** Distinct printable-ASCII runs of at least four characters. With {@code allowlist}
     * only runs naming a shared library, an abort, a signal or a fault address are kept. */
    static Set<String> lines(byte[] data, boolean allowlist) {
        Set<String> out = new LinkedHashSet<>();
        StringBuilder ln = new StringBuilder();
        // The loop runs one index past the end and feeds a newline there, so the final run is
        // flushed like any other.
        for (int i = 0; i <= data.length; i++) {
            int c = i < data.length ? data[i] & 0xff : '\n';
            if (c >= ' ' && c < 0x7f) { ln.append((char) c); continue; }
            String l = ln.toString().trim();
            ln.setLength(0);
            // Runs shorter than four characters after trimming are noise and dropped.
            if (l.length() < 4) continue;
            // "bort" catches both "Abort" and "abort"; the LinkedHashSet keeps first-seen order
            // and drops repeats.
            if (allowlist && !(l.contains(".so") || l.contains("bort") || l.contains("SIG")
                    || l.contains("signal") || l.contains("fault addr"))) continue;
            out.add(l);
        }
        return out;
    }

    static String lib(Set<String> trace) {
        for (String a : trace) {
            int end = a.indexOf(".so");
            if (end < 0) continue;
            int start = end;
            while (start > 0 && "/ \t(".indexOf(a.charAt(start - 1)) < 0) start--;
            String lib = a.substring(start, end + 3);
            boolean system = false;
            for (String v : SYSTEM_LIBS) system |= v.equals(lib);
            // A bare ".so" has length 3 and is rejected, as are the listed system libraries; the
            // first other library in trace order wins.
            if (!system && lib.length() > 3) return lib;
        }
        return "-";
    }

    /** What a native tombstone yields: the signal line, a few frames and the first
     * non-system library among them. */
    static final class Tomb {
        /**
         * lib keeps "-" until frames() finds a non-system .so; signal stays null when the
         * tombstone has no signal field.
         */
        String lib = "-", signal;
        final List<String> frames = new ArrayList<>();
    }

    /** Thrown when a read runs past the end of a truncated file, as opposed to a
     * malformed length inside it. */
    static final class Cut extends RuntimeException {
        private static final long serialVersionUID = 5300L;
        Cut() { super("cut"); }
    }

    /**
     * Checks the low three bits of a tag against the wire type the field needs; a mismatch throws,
     * which tombstone() turns into no result.
     */
    static void want(final int tag, final int wire) {
        final int got = tag & 7;
        if (got != wire) throw new IllegalArgumentException("field " + (tag >>> 3) + " wire " + got);
    }

    /**
     * A cursor over buf from pos up to end, so nested messages are read as sub-ranges of the same
     * array without copying.
     */
    static final class Pb {
        final byte[] buf;
        int pos;
        final int end;
        Pb(byte[] b, int p, int e) { buf = b; pos = p; end = e; }
        Pb(byte[] b, int[] span) { this(b, span[0], span[1]); }
        boolean more() { return pos < end; }
        long varint() {
            long r = 0;
            // At most ten bytes are read (shifts 0 to 63); a longer varint is malformed.
            for (int i = 0; i < 64; i += 7) {
                if (pos >= end) throw cutOrBad();
                int b = buf[pos++] & 0xff;
                r |= (long) (b & 0x7f) << i;
                if (b < 0x80) return r;
            }
            throw new IllegalArgumentException("varint");
        }
        int tag() {
            long raw = varint();
            int wire = (int) (raw & 7);
            long field = raw >>> 3;
            // Field 0, field numbers above 2^29 - 1, the group wire types 3 and 4 and wire types
            // above 5 are rejected outright.
            if (field == 0 || field > 0x1FFFFFFF || wire == 3 || wire == 4 || wire > 5)
                throw new IllegalArgumentException("tag " + raw);
            return (int) raw;
        }
        int[] slice(final boolean complete) {
            long len = varint();
            if (len < 0 || len > Integer.MAX_VALUE) throw new IllegalArgumentException("length " + len);
            int start = (int) pos;
            // When the length runs past end, a caller passing complete = true accepts a clamp to
            // end, but only when end is the real end of the data; otherwise the length is
            // malformed.
            if (len > end - pos) {
                if (!complete) throw cutOrBad();
                if (end != buf.length) throw new IllegalArgumentException("length " + len);
                // A message cut off by the real file end keeps what arrived; a field
                // that must be fully present stays a cut.
                pos = end;
            } else {
                pos = (int) (pos + len);
            }
            // Returns {start, stop} offsets into buf; the span is what the Pb(byte[], int[])
            // constructor takes.
            return new int[] {start, (int) pos};
        }
        String string() {
            final int[] span = slice(false);
            return new String(buf, span[0], span[1] - span[0], java.nio.charset.Charset.forName("UTF-8"));
        }
        void skip(final int wire) {
            if (wire == 0) { varint(); return; }
            if (wire == 2) { slice(false); return; }
            // Wire 1 is a fixed 64-bit value and wire 5 a fixed 32-bit value.
            int size = wire == 1 ? 8 : 4;
            if (end - pos < size) throw cutOrBad();
            pos += size;
        }
        RuntimeException cutOrBad() {
            // Only a reader whose end is the end of the data can be cut short; running off a
            // nested sub-range means a bad length, not truncation.
            return end == buf.length ? new Cut() : new IllegalArgumentException("past the end");
        }
    }

    static Tomb tombstone(byte[] data) {
        // Any decoding failure yields no tombstone.
        if (data == null || data.length == 0) return null;
        try {
            Pb root = new Pb(data, 0, data.length);
            long tid = -1;
            List<long[]> threads = new ArrayList<>();
            List<int[]> maps = new ArrayList<>();
            int[] signal = null;
            String abort = null;
            try {
                while (root.more()) {
                    int tag = root.tag();
                    int f = tag >>> 3;
                    // Field 16 entries go through mapEntry() into threads as {tid, start, stop},
                    // and field 17 spans go into maps; frames() later decodes the chosen thread
                    // span and looks up pcs in maps.
                    if (f == TB_TID) { want(tag, 0); tid = root.varint() & 0xFFFFFFFFL; }
                    else if (f == TB_SIGNAL) { want(tag, 2); signal = root.slice(true); }
                    else if (f == TB_ABORT) { want(tag, 2); abort = root.string(); }
                    else if (f == TB_THREADS) {
                        want(tag, 2);
                        long[] thread = mapEntry(data, root.slice(true));
                        if (thread != null) threads.add(thread);
                    } else if (f == TB_MAPS && maps.size() < MAPS_MAX) {
                        want(tag, 2);
                        maps.add(root.slice(false));
                    } else root.skip(tag & 7);
                }
            } catch (Cut ignored) { /* truncated file: keep what was read */ }
            Tomb tomb = new Tomb();
            if (signal != null) tomb.signal = signalLine(data, signal, abort);
            // Prefer the crashed thread's backtrace, otherwise the first thread listed.
            long[] crashed = null;
            // Takes the first entry, then switches to the first one whose tid matches the root
            // tid; with tids 5 and 9 and root tid 9, the entry for 9 is chosen.
            for (long[] thread : threads) if (crashed == null || (thread[0] == tid && crashed[0] != tid)) crashed = thread;
            if (crashed != null) frames(data, new int[] {(int) crashed[1], (int) crashed[2]}, maps, tomb);
            // A tombstone with neither a signal line nor any frame counts as none, and report()
            // then falls back to the plain scan.
            return tomb.signal != null || !tomb.frames.isEmpty() ? tomb : null;
        } catch (Throwable invalidPrivateRecord) {
            return null;
        }
    }

    static long[] mapEntry(byte[] data, int[] span) {
        Pb entry = new Pb(data, span);
        long tid = -1;
        int[] value = null;
        try {
            while (entry.more()) {
                int tag = entry.tag();
                int f = tag >>> 3;
                // Reads a key/value entry: field 1 is an unsigned 32-bit key and field 2 the value
                // span, which may be clamped when the data is cut; an entry without a value is
                // dropped.
                if (f == 1) { want(tag, 0); tid = entry.varint() & 0xFFFFFFFFL; }
                else if (f == 2) { want(tag, 2); value = entry.slice(true); }
                else entry.skip(tag & 7);
            }
        } catch (Cut ignored) { /* truncated file: keep what was read */ }
        return value == null ? null : new long[] {tid, value[0], value[1]};
    }

    static String signalLine(byte[] data, int[] span, String abort) {
        Pb root = new Pb(data, span);
        // number stays -1 until seen, and the fault address is printed only when the has-fault
        // flag is set.
        long number = -1, code = 0, faultLow = 0; boolean faultHigh = false;
        String name = null, codeName = null;
        while (true) {
            try {
                if (!root.more()) break;
                int tag = root.tag();
                int f = tag >>> 3;
                if (f == SIG_NUMBER || f == SIG_CODE || f == SIG_HAS_FAULT || f == SIG_FAULT) {
                    // Facts must have the same types as the real field.
                    want(tag, 0);
                    long v = root.varint();
                    // Values are narrowed to int, so a varint encoding a negative number keeps its
                    // sign.
                    if (f == SIG_NUMBER) number = (int) v;
                    else if (f == SIG_CODE) code = (int) v;
                    else if (f == SIG_HAS_FAULT) faultHigh = v != 0;
                    else faultLow = v;
                } else if (f == SIG_NAME || f == SIG_CODE_NAME) {
                    want(tag, 2);
                    String value = root.string();
                    if (f == SIG_NAME) { name = value; } else codeName = value;
                } else root.skip(tag & 7);
            } catch (Cut ignored) { break; }
        }
        // Example: name SIGSEGV, code name SEGV_MAPERR, flag set and address 16 give "SIGSEGV
        // SEGV_MAPERR fault_addr=0x10"; missing names fall back to signal_<n> or the numeric code.
        String line = word(name, number < 0 ? "-" : "signal_" + number) + " "
                + word(codeName, String.valueOf(code)) + " fault_addr="
                + (faultHigh ? "0x" + Long.toHexString(faultLow) : "-");
        // A non-blank abort message is appended, reduced to printable ASCII and cut to 200
        // characters.
        return abort == null || abort.trim().length() == 0 ? line : line + " abort=" + clean(abort, 200);
    }

    static void frames(byte[] data, int[] threadSpan, List<int[]> maps, Tomb tomb) {
        Pb thread = new Pb(data, threadSpan);
        int frames = 0, written = 0;
        // Build the map range index only when a frame lacks its file or build id.
        long[] ranges = null;
        try {
            // Counting stops at FRAMES_MAX entries, while the emitted rows are capped separately
            // below.
            while (thread.more() && frames < FRAMES_MAX) {
                int tag = thread.tag();
                if (tag >>> 3 != TH_BACKTRACE) { thread.skip(tag & 7); continue; }
                want(tag, 2);
                Pb frame = new Pb(data, thread.slice(false));
                long pc = 0, rel = 0, offset = 0; String file = null, buildId = null, function = null;
                while (frame.more()) {
                    tag = frame.tag();
                    int f = tag >>> 3;
                    if (f == FR_REL_PC || f == FR_PC || f == FR_OFFSET) {
                        want(tag, 0);
                        long v = frame.varint();
                        if (f == FR_REL_PC) rel = v; else if (f == FR_PC) pc = v; else offset = v;
                    } else if (f == FR_FUNCTION || f == FR_FILE || f == FR_BUILD_ID) {
                        want(tag, 2);
                        String value = frame.string();
                        if (f == FR_FUNCTION) function = value;
                        else if (f == FR_FILE) file = value; else buildId = value;
                    } else frame.skip(tag & 7);
                }
                // Fill a missing file or build id from the map that contains the pc.
                if ((empty(file) || empty(buildId)) && !maps.isEmpty()) {
                    // Spans are decoded once per call into begin/end pairs and reused for every
                    // later frame that needs a lookup.
                    if (ranges == null) ranges = ranges(data, maps);
                    String[] mapped = mapping(data, maps, ranges, pc);
                    if (mapped != null) {
                        if (empty(file)) file = mapped[0];
                        if (empty(buildId)) buildId = mapped[1];
                    }
                }
                // Keeps only the part after the last '/' or '!', so
                // "base.apk!/lib/arm64/libgame.so" becomes "libgame.so".
                file = base(file);
                // The first non-system .so met in frame order becomes the library, which report()
                // prefers over the plain scan.
                if ("-".equals(tomb.lib) && file.contains(".so") && !java.util.Arrays.asList(SYSTEM_LIBS).contains(file)) tomb.lib = file;
                // A row looks like "#00 libgame.so rel_pc=0x1a2b func+16 buildid"; function and
                // offset show only when a function name exists.
                String row = clean(String.format(
                        Locale.US, "#%02d %s rel_pc=0x%x %s %s",
                        frames,
                        file,
                        rel,
                        empty(function) ? "-" : word(function, "-") + "+" + offset,
                        word(buildId, "-")
                ), 240);
                // A row that would exceed the character budget is dropped without stopping the
                // loop, so a later shorter row can still fit, and the frame number keeps counting.
                if (tomb.frames.size() < FRAME_LINES && row.length() + written <= FRAME_KEEP) {
                    tomb.frames.add(row);
                    written += row.length();
                }
                frames++;
            }
        } catch (Cut ignored) { /* truncated file: keep the frames read so far */ }
    }

    static long[] ranges(byte[] data, List<int[]> maps) {
        long[] out = new long[maps.size() * 2];
        for (int i = 0; i < maps.size(); i++) {
            Pb map = new Pb(data, maps.get(i));
            while (map.more()) {
                int tag = map.tag();
                int f = tag >>> 3;
                if (f != MAP_BEGIN && f != MAP_END) { map.skip(tag & 7); continue; }
                want(tag, 0);
                // A span with no begin or end field leaves 0 in that slot.
                out[i * 2 + (f == MAP_BEGIN ? 0 : 1)] = map.varint();
            }
        }
        return out;
    }

    /** Name and build id of the first map whose [begin, end) holds pc, compared unsigned. */
    static String[] mapping(byte[] data, List<int[]> maps, long[] ranges, long pc) {
        for (int i = 0; i < maps.size(); i++) {
            if (Long.compareUnsigned(pc, ranges[i * 2]) < 0 || Long.compareUnsigned(pc, ranges[i * 2 + 1]) >= 0) continue;
            Pb map = new Pb(data, maps.get(i));
            String name = null, buildId = null;
            while (map.more()) {
                int tag = map.tag();
                int f = tag >>> 3;
                if (f != MAP_NAME && f != MAP_BUILD_ID) { map.skip(tag & 7); continue; }
                want(tag, 2);
                String value = map.string();
                if (f == MAP_NAME) name = value; else buildId = value;
            }
            // Either value may be null when the map lacks that field; the caller then keeps its
            // own value.
            return new String[] {name, buildId};
        }
        return null;
    }

    static boolean empty(String s) { return s == null || s.trim().length() == 0; }
    static String word(String s, String fallback) {
        // Blank input gives the fallback; otherwise the text is made printable, cut to 160
        // characters and spaces become '_', so it stays one token in a row.
        return empty(s) ? fallback : clean(s, 160).replace(' ', '_');
    }
    static String base(String s) {
        if (empty(s)) return "-";
        String p = s.trim();
        return word(p.substring(Math.max(p.lastIndexOf('/'), p.lastIndexOf('!')) + 1), "-");
    }

    /** Only crashes, native crashes and ANRs come with a trace worth scanning. */
    public static boolean wantsTrace(int reason) {
        return reason == CRASH || reason == CRASH_NATIVE || reason == ANR;
    }

    /** How many trace bytes the caller may read: native crashes get a larger read so the
     * tombstone can be decoded. */
    public static int traceRead(int reason) {
        return reason == CRASH_NATIVE ? NATIVE_READ : TRACE_READ;
    }

    /** Importance 1..200 (foreground or visible) counts as in front. */
    public static boolean inFront(int importance) {
        // Zero or negative importance and anything above 200 count as not in front.
        return importance > 0 && importance <= 200;
    }

    public static String report(int reason, int exitCode, int importance, long pss, long rss, long nowMs,
            String description, byte[] traceHead, int api, String site) {
        // The tombstone is decoded from the full read before the head is cut back to TRACE_READ
        // for the plain scan below.
        Tomb tomb = reason == CRASH_NATIVE ? tombstone(traceHead) : null;
        if (traceHead != null && traceHead.length > TRACE_READ) traceHead = java.util.Arrays.copyOf(traceHead, TRACE_READ);
        Set<String> trace = traceHead == null || !wantsTrace(reason)
                ? new LinkedHashSet<String>()
                : lines(traceHead, reason == CRASH_NATIVE);
        // Non-native reasons always print lib=-; a native crash prefers the tombstone's library
        // and otherwise scans the trace lines.
        String lib = reason != CRASH_NATIVE ? "-"
                : (tomb == null || "-".equals(tomb.lib) ? lib(trace) : tomb.lib);
        String out = String.format(
                Locale.US,
                "HarikiExit: reason=%s status=%d importance=%d front=%s pss=%dMB rss=%dMB at=%s api=%d lib=%s exit_site=%s desc=%s",
                reasonName(reason), exitCode, importance, inFront(importance) ? "yes" : "no", pss >> 10, rss >> 10,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(nowMs)), api, lib,
                clean(site, 80).replace(' ', '_'), clean(description, 160)
        );
        StringBuilder report = new StringBuilder(out);
        if (tomb != null) {
            if (tomb.signal != null) report.append("\nHarikiExit signal: ").append(tomb.signal);
            for (String frame : tomb.frames) report.append("\nHarikiExit frame: ").append(frame);
        }
        int kept = 0, traces = 0;
        for (String line : trace) {
            line = clean(line, 200);
            // Stops at the first line that would pass TRACE_LINES lines or TRACE_KEEP characters,
            // unlike the frame rows, which skip and go on.
            if (traces >= TRACE_LINES || line.length() + kept > TRACE_KEEP) break;
            report.append("\nHarikiExit trace: ").append(line);
            kept += line.length();
            traces++;
        }
        return report.append('\n').toString();
    }

    static String clean(String value, int max) {
        // Null or blank values print as "-", so every report field is non-empty.
        if (value == null || value.trim().length() == 0) return "-";
        // Every character outside printable ASCII, including newlines, becomes '?', which keeps
        // each report entry on one line.
        value = value.replaceAll("[^ -~]", "?").trim();
        return value.length() > max ? value.substring(0, max) : value;
    }

    static long readLong(File file) {
        try {
            String s = HarikiLowMemCore.readText(file);
            // Any failure, whether a null read, non-numeric text or an exception, yields 0.
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (Throwable ignored) { return 0; }
    }
}
