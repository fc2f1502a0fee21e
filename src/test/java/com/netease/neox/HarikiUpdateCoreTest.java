/*
 * Unit-tests the pure helpers of HarikiUpdateCore, which need no Android. plan picks the installer
 * sessions to abandon, and decide turns a plan, the elapsed time and the install marker into WAIT,
 * INSTALL, HOLD or ASK. The marker and the seen-session ledger are checked to read back their
 * tab-separated text, and the space helpers are checked to produce shortfalls and user messages.
 * Only the last test touches disk, through a TemporaryFolder, to check which update APK files
 * cleanup keeps.
 */
package com.netease.neox;

import static com.netease.neox.HarikiUpdateCore.ASK;
import static com.netease.neox.HarikiUpdateCore.HOLD;
import static com.netease.neox.HarikiUpdateCore.INSTALL;
import static com.netease.neox.HarikiUpdateCore.MB;
import static com.netease.neox.HarikiUpdateCore.WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The space, session, wait and marker rules behind the self-update. */
public class HarikiUpdateCoreTest {
    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so the cleanup test
     * always starts from an empty directory.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Fills the fourth constructor argument with -1. The failure plan below needs 1 there, so it
     * calls the constructor directly.
     */
    static HarikiUpdateCore.Session s(int id, boolean active, int committed, float progress, long ageMs) {
        return new HarikiUpdateCore.Session(id, active, committed, -1, progress, ageMs);
    }

    @Test public void planAbandonsTheNamedStaleAndOnFailureUncommittedSessions() {
        // All ages are in milliseconds, so min is one minute.
        long min = 60 * 1000;
        HarikiUpdateCore.Plan p = HarikiUpdateCore.plan(Arrays.asList(
                s(1, false, 0, 0f, 3 * min),          // uncommitted, 3 min: stale
                s(2, false, -1, 0f, 9 * min),         // commit state unknown: 10 min limit
                s(3, false, -1, 0f, 10 * min),
                s(4, false, 0, 0.8f, 29 * min),       // 80% done counts as live
                s(5, true, 0, 0f, 30 * min),          // live, but given up after 30 min
                s(6, false, 0, 0f, -1),               // unknown age is never stale
                s(7, true, 1, 0f, 0)), 7, false);     // the named session
        // Sessions 1, 3 and 5 are expected to go by their age rules, and 7 because its id is the
        // second argument. Session 2 (9 min, under its 10 min limit), session 4 and session 6
        // survive, which gives left = 3.
        assertEquals(Arrays.asList(1, 3, 5, 7), p.abandon);
        assertEquals(3, p.left);
        // live is expected to be true while a surviving session, such as session 4 at 80%, counts
        // as live.
        assertTrue(p.live);

        // The last argument is true and no session is named (-1). The uncommitted session 1 is
        // then abandoned even at age 0 and 90% progress, while session 2, which has 1 in the
        // fourth argument, stays.
        HarikiUpdateCore.Plan failed = HarikiUpdateCore.plan(Arrays.asList(
                s(1, true, 0, 0.9f, 0), new HarikiUpdateCore.Session(2, false, 1, 1, 0f, 0)), -1, true);
        assertEquals(Collections.singletonList(1), failed.abandon);
        assertEquals(1, failed.left);
        assertTrue(failed.live);
        // 10000 - 4000 = 6000. With 9000 as the first argument, the expected age drops to 10000 -
        // 9000 = 1000. A null second argument gives 0.
        assertEquals(6000, HarikiUpdateCore.age(0, 4000L, 10000));
        assertEquals(0, HarikiUpdateCore.age(0, null, 10000));
        assertEquals(1000, HarikiUpdateCore.age(9000, 4000L, 10000));
    }

    @Test public void decideWaitsInstallsHoldsOrAsksAndHoldLeftIsClamped() {
        // A fresh Plan is expected to have left = 0, so none stands for no remaining sessions and
        // one for a single remaining session.
        HarikiUpdateCore.Plan none = new HarikiUpdateCore.Plan(), one = new HarikiUpdateCore.Plan();
        one.left = 1;
        // The marker names target build 42, installed from build 41, with its APK path and the
        // time 5000.
        String marker = HarikiUpdateCore.marker(42, 41, "/u/ROS-Hariki-42.apk", 5000);
        // A remaining session means WAIT even when the elapsed time is unknown (-1) and the
        // boolean flag is true.
        assertEquals(WAIT, HarikiUpdateCore.decide(one, -1, true, null, 42, 41, 0));
        // With no sessions and no marker, 89999 ms still waits and 90000 ms installs, so the limit
        // is reached exactly at 90 seconds.
        assertEquals(WAIT, HarikiUpdateCore.decide(none, 89999, false, null, 42, 41, 0));
        assertEquals(INSTALL, HarikiUpdateCore.decide(none, 90000, false, null, 42, 41, 0));
        // A matching marker still installs when the flag is true, and also when the current build
        // already equals the target.
        assertEquals(INSTALL, HarikiUpdateCore.decide(none, -1, true, marker, 42, 41, 65000));
        assertEquals(INSTALL, HarikiUpdateCore.decide(none, -1, false, marker, 42, 42, 65000));
        // Marker time 5000 and now 65000 are 60 s apart, which gives HOLD. At 125000 the gap is
        // 120 s, which gives ASK.
        assertEquals(HOLD, HarikiUpdateCore.decide(none, -1, false, marker, 42, 41, 65000));
        assertEquals(ASK, HarikiUpdateCore.decide(none, -1, false, marker, 42, 41, 125000));
        // A marker of only three fields, with no time, is expected to give ASK at once.
        assertEquals(ASK, HarikiUpdateCore.decide(none, -1, false, "42\t41\t/a.apk", 42, 41, 65000));
        // holdLeft counts down from the marker time. At 65000 (60000 ms after 5000), 60000 ms are
        // left. Far past the marker the result is floored at 1000, and a clock before the marker
        // time is capped at ASK_AFTER_MS.
        assertEquals(60000, HarikiUpdateCore.holdLeft(marker, 65000));
        assertEquals(1000, HarikiUpdateCore.holdLeft(marker, 200000));
        assertEquals(HarikiUpdateCore.ASK_AFTER_MS, HarikiUpdateCore.holdLeft(marker, 0));
    }

    @Test public void theMarkerAndTheSessionLedgerReadBackWhatWasWritten() {
        String m = HarikiUpdateCore.marker(42, 41, "/u/a.apk", 5000);
        assertEquals(42, HarikiUpdateCore.markerTarget(m));
        assertEquals("/u/a.apk", HarikiUpdateCore.markerPath(m));
        assertEquals(5000, HarikiUpdateCore.markerTime(m));
        assertTrue(HarikiUpdateCore.installedBefore(m, 42, 41));
        assertFalse(HarikiUpdateCore.installedBefore(m, 43, 41));
        // A null path is expected to read back as null rather than as text.
        assertNull(HarikiUpdateCore.markerPath(HarikiUpdateCore.marker(42, 41, null, 5000)));
        // A null marker and a non-numeric time field both give 0 instead of throwing.
        assertEquals(0, HarikiUpdateCore.markerTarget(null));
        assertEquals(0, HarikiUpdateCore.markerTime("42\t41\tx\tsoon"));

        Map<Integer, Long> seen = new HashMap<Integer, Long>();
        seen.put(3, 100L);
        seen.put(9, 200L);
        // The two malformed lines ("7\tx" and a lone "8") appended after the formatted ledger are
        // expected to be skipped, so only entries 3 and 9 parse back.
        assertEquals(seen, HarikiUpdateCore.parseSeen(HarikiUpdateCore.formatSeen(seen) + "7\tx\n8\n"));
    }

    @Test public void spaceIsCheckedAgainstEveryKnownVolumeAndExplainedInWholeMegabytes() throws Exception {
        // The need of 300 is checked against each volume. The -1 volume is unknown and is passed
        // over, and the tightest known one, 250, leaves a shortfall of 50.
        assertEquals(50, HarikiUpdateCore.shortBy(300, 250, -1, 400));
        // When the only volume is unknown, no shortfall is reported.
        assertEquals(0, HarikiUpdateCore.shortBy(300, -1));
        // Both expectations fit three times the first size minus the second, floored at zero: 300
        // - 40 = 260 MB, while 300 - 400 gives 0.
        assertEquals(260 * MB, HarikiUpdateCore.downloadNeed(100 * MB, 40 * MB));
        assertEquals(0, HarikiUpdateCore.downloadNeed(100 * MB, 400 * MB));
        // Megabytes are rounded up, with a minimum of 1: one byte over 1 MB reports 2, and 0 bytes
        // reports 1.
        assertEquals(2, HarikiUpdateCore.mbUp(MB + 1));
        assertEquals(1, HarikiUpdateCore.mbUp(0));
        // A blank reason is expected to become "the installer stopped". With 150 MB free against
        // the 200 MB named, the message asks for the 50 MB difference.
        assertEquals("The update was not installed (the installer stopped). Free up 50 MB of storage to update"
                + " ROS Hariki. The update needs about 200 MB free: delete some videos, photos or apps you do not"
                + " use, then tap Retry.", HarikiUpdateCore.failureText(" ", 150 * MB, 100 * MB));
        // An unknown free size (-1) is shown as 0 MB, with the general advice instead of a
        // shortfall.
        assertEquals("The update was not installed (x). Free storage: 0 MB. If it fails again, free some space,"
                + " then tap Retry.", HarikiUpdateCore.failureText("x", -1, 100 * MB));
        assertEquals("The update to build 42 did not finish last time. Tap Retry to install it.",
                HarikiUpdateCore.againText(42, -1, MB));

        File dir = tmp.getRoot();
        // Each file is 10 bytes, so the deleted total rounds down to 0 MB.
        for (String n : new String[] {"ROS-Hariki-42.apk", "ROS-Hariki-42.apk.part", "ROS-Hariki-42.apk.ok",
                "ROS-Hariki-41.apk", "ROS-Hariki-420.apk"}) {
            java.nio.file.Files.write(new File(dir, n).toPath(), new byte[10]);
        }
        // The sub folder makes sure cleanup copes with a directory among the files.
        new File(dir, "sub").mkdir();
        assertEquals("deleted 2 file(s), 0 MB", HarikiUpdateCore.cleanupExcept(dir, 42));
        // Four entries remain, the sub folder included, after two of the five files are removed.
        assertEquals(4, dir.list().length);
        // have is expected to report the 10 bytes already on disk for build 42.
        assertEquals(10, HarikiUpdateCore.have(dir, 42));
    }
}
