/*
 * Decides how a self-update proceeds, using only values the caller passes in. It checks free space
 * before download and before install, and it reads and writes a tab-separated marker recording an
 * install attempt. plan() splits installer sessions into those to abandon and those still counted.
 * decide() combines that plan with the youngest session age and the marker to pick INSTALL, WAIT,
 * HOLD or ASK, and holdLeft() times the HOLD. marker() writes the fields that installedBefore,
 * markerTime, markerPath and markerTarget read back by splitting the trimmed text on tabs.
 */
package com.netease.neox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Pure decision logic behind hariki self-update.
 *
 *  Everything here operates on plain values handed in by the caller. No
 *  android.* API is touched, so this whole file compiles and runs anywhere a
 *  plain desktop JDK does.
 */
public final class HarikiUpdateCore {

    private HarikiUpdateCore() {}

    /** Results of {@link #decide}. */
    public static final int INSTALL = 0;
    public static final int WAIT = 1;
    public static final int ASK = 2;
    public static final int HOLD = 3;

    /**
     * 1,048,576 bytes; every megabyte figure in the texts comes from dividing by this.
     */
    public static final long MB = 1L << 20;
    /** A session without progress older than this is abandoned. */
    public static final long STALE_MS = 3L * 60 * 1000;
    /** A session younger than this may still fire its commit callback. */
    public static final long START_GRACE_MS = 90L * 1000;
    /** How long somebody installing is waited out before the question comes. */
    public static final long ASK_AFTER_MS = 2L * 60 * 1000;
    /** After this even a live session is treated as stale. */
    public static final long LIVE_GIVE_UP_MS = 30L * 60 * 1000;
    /** Stale limit for a session whose commit state is unknown. */
    public static final long UNKNOWN_STALE_MS = 10L * 60 * 1000;

    public static final String PREFIX = "ROS-Hariki-";
    public static final String MARKER = "hariki_update_attempt";
    public static final String SEEN = "hariki_update_sessions";

    public static final String WAIT_TEXT =
        "Update installing... please wait. Stay on the installer screen until it says "
            + "App installed, then open ROS Hariki again.";

    /**
     * True only for this build's apk name and its in-flight forms
     * (".part" and ".ok").
     */
    public static boolean ofBuild(String name, int build) {
        // Matching is exact. For build 42, only PREFIX + "42.apk", "42.apk.part" and "42.apk.ok"
        // pass, so other builds' files and any other names are rejected.
        String file = PREFIX + build + ".apk";
        return name.equals(file) || name.equals(file + ".part") || name.equals(file + ".ok");
    }

    /**
     * Delete every file in {@code dir} except this build's updater files.
     * A missing directory counts as "nothing deleted".
     * Returns a human summary for the log.
     */
    public static String cleanupExcept(java.io.File dir, int keepBuild) {
        int deleted = 0;
        long freed = 0;
        // A null dir, or a listFiles() that returns null, skips the loop and reports zero
        // deletions.
        java.io.File[] entries = dir == null ? null : dir.listFiles();
        if (entries != null) {
            for (java.io.File f : entries) {
                // Only regular files are candidates; subdirectories and their contents are never
                // touched.
                if (f.isFile() && !ofBuild(f.getName(), keepBuild)) {
                    // The size is read before deleting, since a deleted file no longer reports its
                    // length.
                    long size = f.length();
                    // A file that fails to delete adds nothing to either the count or the freed
                    // total.
                    if (f.delete()) {
                        deleted++;
                        freed += size;
                    }
                }
            }
        }
        // Freed bytes are truncated, so 1.5 MB is reported as "1 MB".
        return "deleted " + deleted + " file(s), " + (freed / MB) + " MB";
    }

    /**
     * Bytes already on disk for this build: the larger of the finished apk
     * and its partial .apk.part download.
     */
    public static long have(java.io.File dir, int build) {
        long best = 0;
        // If both the finished apk and the partial download exist, the larger one counts, not
        // their sum.
        for (String suffix : new String[] { ".apk", ".apk.part" }) {
            java.io.File f = new java.io.File(dir, PREFIX + build + suffix);
            if (f.isFile()) {
                best = Math.max(best, f.length());
            }
        }
        return best;
    }

    /**
     * The largest shortfall below {@code needed} among the known
     * {@code available} values; negative values count as unknown and are
     * skipped. Zero means no checked location is short.
     */
    public static long shortBy(long needed, long... available) {
        long shortage = 0;
        for (long a : available) {
            // Example: needed 300 with available 250, -1 and 400 skips -1, accepts 400 and gives a
            // shortage of 50.
            if (a >= 0 && a < needed) {
                shortage = Math.max(shortage, needed - a);
            }
        }
        return shortage;
    }

    /**
     * Free space required before downloading: three times the package size,
     * less what is already on disk for this build. Never negative.
     */
    public static long downloadNeed(long needed, long have) {
        // Example: a 100 MB package with 40 MB already on disk needs 260 MB free; 300 MB or more
        // on disk gives 0. A negative have counts as 0.
        return Math.max(0, needed * 3 - Math.max(0, have));
    }

    /** Bytes rounded up to whole megabytes, never less than 1. */
    public static long mbUp(long bytes) {
        // Rounds up so the user is never told to free less than is missing: 1 byte gives 1,
        // 1,048,577 bytes gives 2, and 0 still gives 1.
        return Math.max(1, (bytes + MB - 1) / MB);
    }

    /** The "free up storage" prose both install paths show. */
    public static String freeUpText(long shortage, long needed) {
        // Locale.US keeps the digits in ASCII whatever the device locale is.
        return String.format(java.util.Locale.US,
            "Free up %d MB of storage to update ROS Hariki. The update needs about "
                + "%d MB free: delete some videos, photos or apps you do not use, then tap Retry.",
            mbUp(shortage), mbUp(needed));
    }

    /**
     * True when the marker records an install attempt of {@code target}
     * started from {@code current}, and the running build is still that
     * older {@code current}, i.e. the attempt never completed.
     */
    public static boolean installedBefore(String marker, int target, int current) {
        if (marker == null) {
            return false;
        }
        // trim() removes the trailing newline that marker() appends before the fields are split.
        String[] p = marker.trim().split("\t");
        try {
            // Example: a marker starting "42\t41" with target 42 and current 41 is true. Once the
            // running build reaches 42, current < target fails and the attempt no longer counts as
            // unfinished.
            return p.length >= 2 && Integer.parseInt(p[0]) == target
                && Integer.parseInt(p[1]) == current && current < target;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The record of an install attempt: target, current build, apk path and start time. */
    public static String marker(int target, int current, String apk, long nowMs) {
        // A null apk writes an empty third field, which markerPath reads back as null.
        return target + "\t" + current + "\t" + (apk == null ? "" : apk) + "\t" + nowMs + "\n";
    }

    /**
     * When the install was started, or 0 for a marker without a time field.
     * Mis-parsing reads as 0 ("unknown").
     */
    public static long markerTime(String marker) {
        if (marker == null) {
            return 0;
        }
        String[] p = marker.trim().split("\t");
        try {
            // Markers with fewer than four fields, such as target, current and path only, give 0.
            return p.length >= 4 ? Long.parseLong(p[3].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A snapshot of one installer session as the caller reports it. For committed and sealed, only
     * the value 1 counts as set. A committed value of 0 selects the short stale limit, and any
     * other value selects the longer one.
     */
    public static final class Session {
        public final int id;
        public final boolean active;
        public final int committed;
        public final int sealed;
        public final float progress;
        public final long ageMs;

        public Session(int id, boolean active, int committed, int sealed,
                float progress, long ageMs) {
            this.id = id;
            this.active = active;
            this.committed = committed;
            this.sealed = sealed;
            this.progress = progress;
            this.ageMs = ageMs;
        }

        /**
         * An installer still working: active, committed, sealed or at least
         * 80% done.
         */
        public boolean live() {
            // The progress threshold is inclusive, so exactly 0.8 counts as live.
            return active || committed == 1 || sealed == 1 || progress >= 0.8f;
        }

        public boolean stale() {
            // A negative age means unknown, and such a session is never judged stale.
            if (ageMs < 0) {
                return false;
            }
            // A live session is dropped only after 30 minutes. A non-live one with committed 0
            // goes after 3 minutes, and one with any other non-1 value goes after 10 minutes.
            return live() ? ageMs >= LIVE_GIVE_UP_MS
                : ageMs >= (committed == 0 ? STALE_MS : UNKNOWN_STALE_MS);
        }

        @Override public String toString() {
            return id + (active ? " active" : "") + (committed == 1 ? " committed" : "")
                + (sealed == 1 ? " sealed" : "") + " "
                + Math.round(progress * 100) + "% " + (ageMs / 1000) + "s";
        }
    }

    /**
     * The result of plan(). left counts the sessions not abandoned, and live is set if any of them
     * is live.
     */
    public static final class Plan {
        /** Ids of sessions to abandon. */
        public final List<Integer> abandon = new ArrayList<>();
        public int left;
        public boolean live;

        @Override public String toString() {
            return "abandon " + abandon + ", " + left + " left" + (live ? " (live)" : "");
        }
    }

    public static Plan plan(List<Session> sessions, int abandonId, boolean failed) {
        Plan p = new Plan();
        for (Session s : sessions) {
            // The session whose id equals abandonId goes into the abandon list; a negative
            // abandonId matches no session.
            boolean named = abandonId >= 0 && s.id == abandonId;
            // When failed is set, every uncommitted session is rejected, so only committed,
            // non-stale sessions can remain counted.
            boolean reject = (failed && s.committed != 1) || s.stale();
            if (named || reject) {
                p.abandon.add(s.id);
            } else {
                p.left++;
                p.live |= s.live();
            }
        }
        return p;
    }

    /**
     * One session's age. A session that reports no update time is aged from
     * the moment it was first seen; unknown sessions are age 0.
     */
    public static long age(long updatedMs, Long firstSeen, long nowMs) {
        // An update time of 0 or less is treated as unreported. Example: with now 10000 and
        // firstSeen 4000, the age is 6000.
        if (updatedMs > 0) {
            return nowMs - updatedMs;
        }
        // A session never seen before is age 0, so stale() cannot reject it yet.
        return firstSeen == null ? 0 : nowMs - firstSeen;
    }

    /**
     * {@link #plan} answers what to cancel; this answers what to do:
     * WAIT while sessions remain or one started recently, INSTALL unless the
     * marker shows an unfinished attempt, otherwise HOLD within
     * {@link #ASK_AFTER_MS} of that attempt and ASK after it.
     */
    public static int decide(Plan plan, long youngestMs, boolean retry,
            String marker, int build, int running, long now) {
        // Any remaining session wins over every other check.
        if (plan.left > 0) {
            return WAIT;
        }
        // A negative age means unknown and does not hold us back.
        if (youngestMs >= 0 && youngestMs < START_GRACE_MS) {
            return WAIT;
        }
        // retry skips the marker entirely, so no HOLD or ASK can follow.
        if (retry || !installedBefore(marker, build, running)) {
            return INSTALL;
        }
        // Don't ask "try again" right after the attempt started.
        long mark = markerTime(marker);
        long ago = now - mark;
        // Example: a marker time of 5000 with now 65000 gives ago 60000, under 120000, so HOLD; at
        // now 130000 it is ASK. A missing time (0) or a negative ago goes straight to ASK.
        return mark > 0 && ago >= 0 && ago < ASK_AFTER_MS ? HOLD : ASK;
    }

    /**
     * How long HOLD has left before the question is due, clamped to
     * between one second and {@link #ASK_AFTER_MS}.
     */
    public static long holdLeft(String marker, long now) {
        // A marker without a time gives due = ASK_AFTER_MS, so the result clamps to 1000. Example:
        // time 5000 with now 65000 leaves 60000.
        long due = markerTime(marker) + ASK_AFTER_MS;
        return Math.max(1000L, Math.min(ASK_AFTER_MS, due - now));
    }

    /** Session id -> the epoch it was first seen, as lines of "id\tms". */
    public static Map<Integer, Long> parseSeen(String text) {
        Map<Integer, Long> epochs = new HashMap<>();
        if (text == null) {
            return epochs;
        }
        // Lines without exactly two fields, or with unparsable numbers, are dropped silently. A
        // repeated id keeps its last value.
        for (String line : text.split("\n")) {
            String[] p = line.trim().split("\t");
            try {
                if (p.length == 2) {
                    epochs.put(Integer.parseInt(p[0]), Long.parseLong(p[1]));
                }
            } catch (NumberFormatException ignored) { }
        }
        return epochs;
    }

    public static String formatSeen(Map<Integer, Long> epochs) {
        StringBuilder out = new StringBuilder();
        // Lines follow HashMap iteration order, which parseSeen does not depend on.
        for (Map.Entry<Integer, Long> e : epochs.entrySet()) {
            out.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
        }
        return out.toString();
    }

    /** The apk path in the third field of a marker, or null if absent or empty. */
    public static String markerPath(String marker) {
        if (marker == null) {
            return null;
        }
        String[] p = marker.trim().split("\t");
        // An empty path field, as in "42\t41\t\t5000", yields null.
        return p.length >= 3 && p[2].length() > 0 ? p[2] : null;
    }

    /** The build a marker says was installed, 0 if unreadable. */
    public static int markerTarget(String marker) {
        try {
            // Catching Exception also turns a null or blank marker into 0.
            return Integer.parseInt(marker.trim().split("\t")[0]);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Free space needed to install a package: twice its size. */
    public static long installNeed(long pkgBytes) {
        // A 100 MB package needs 200 MB free, compared with three times its size before download.
        return pkgBytes * 2;
    }

    /**
     * What the user is told after a failed install.
     *
     * {@code freeBytes} is negative when the device would not say; then no
     * shortfall is claimed and 0 MB is reported.
     */
    public static String failureText(String reason, long freeBytes, long pkgBytes) {
        // A null or blank reason is replaced with a generic cause.
        String cause = reason == null || reason.trim().isEmpty()
            ? "the installer stopped" : reason.trim();
        long need = installNeed(pkgBytes);
        StringBuilder out = new StringBuilder();
        out.append("The update was not installed (").append(cause).append(").");
        // Example: a 100 MB package with 150 MB free needs 200 MB, so the text asks the user to
        // free 50 MB.
        if (freeBytes >= 0 && freeBytes < need) {
            out.append(' ').append(freeUpText(need - freeBytes, need));
        } else {
            out.append(String.format(java.util.Locale.US,
                " Free storage: %d MB. If it fails again, free some space, then tap Retry.",
                freeBytes >= 0 ? freeBytes / MB : 0));
        }
        return out.toString();
    }

    /** The text shown when an earlier install attempt of {@code build} did not finish. */
    public static String againText(int build, long freeBytes, long pkgBytes) {
        long need = installNeed(pkgBytes);
        String out = "The update to build " + build + " did not finish last time.";
        // When free space is unknown or already enough, only a plain retry is offered.
        if (freeBytes < 0 || freeBytes >= need) {
            return out + " Tap Retry to install it.";
        }
        return out + " " + freeUpText(need - freeBytes, need);
    }
}
