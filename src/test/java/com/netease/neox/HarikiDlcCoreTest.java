/*
 * Exercises HarikiDlcCore's pack mirror: syncAll copies .npk packs from a cache directory into a
 * resource directory, returns one line per pack with its SHA-256 verdict, leaves a stamp beside
 * each cache file, and refuses a copy when the free space left would fall under minFreeAfterCopy.
 * That floor is a static shared by every test, so the test sets it as each step needs and relies
 * on the @After method to put it back. keepPlayStop is checked for the low-storage case.
 */
package com.netease.neox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

/** The DLC pack mirror and the PLAY marker's low-storage stop. */
public class HarikiDlcCoreTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Puts the shared static free-space floor back after every test, so the zero or huge values
     * set below do not carry into later tests.
     */
    @After public void reserve() { HarikiDlcCore.minFreeAfterCopy = 1_000_000_000L; }

    /**
     * Sorts in place and returns the same array, so assertions can index lines in name order
     * whatever order syncAll lists the directory in.
     */
    static String[] sorted(String[] lines) {
        java.util.Arrays.sort(lines);
        return lines;
    }

    @Test public void syncCopiesReportsTheShaVerdictAndSkipsWhatItVerifiedBefore() throws Exception {
        // A zero floor lets every copy pass the free-space check.
        HarikiDlcCore.minFreeAfterCopy = 0;
        File cache = tmp.newFolder("cache"), res = new File(tmp.getRoot(), "res");
        Files.write(new File(cache, "DLCFPS.npk").toPath(), "fps".getBytes("UTF-8"));
        Files.write(new File(cache, "extra.npk").toPath(), "extra".getBytes("UTF-8"));
        Files.write(new File(cache, "notes.txt").toPath(), "x".getBytes("UTF-8"));
        res.mkdirs();
        Files.write(new File(res, "extra.npk").toPath(), "older".getBytes("UTF-8"));

        // Naming EXTRA.NPK leaves extra.npk out of this run despite the case difference, and
        // notes.txt is never listed, so the only line is for DLCFPS.npk, whose content does not
        // match the SHA256[1] value the line quotes.
        String[] lines = HarikiDlcCore.syncAll(cache, res, "EXTRA.NPK");
        assertEquals(1, lines.length);
        assertTrue(lines[0], lines[0].startsWith("DLCFPS.npk: copied (was missing), sha256 "));
        assertTrue(lines[0], lines[0].endsWith(" != expected " + HarikiDlcCore.SHA256[1]));
        // The second run finds the stamp left by the first, so DLCFPS.npk is skipped as verified
        // but still reports its bad hash, while extra.npk, no longer excluded, replaces the 5-byte
        // "older" file.
        lines = sorted(HarikiDlcCore.syncAll(cache, res));
        assertTrue(lines[0], lines[0].startsWith("DLCFPS.npk: ok (verified before, 3 B, sha bad)"));
        assertTrue(lines[1], lines[1].startsWith("extra.npk: copied (replaced a different 5 B file)"));
        // A pack with no expected hash records unknown as the last tab-separated field of its
        // stamp.
        assertTrue(HarikiDlcCore.readText(HarikiDlcCore.stampOf(new File(cache, "extra.npk"))).endsWith("\tunknown"));
        assertArrayEquals("extra".getBytes("UTF-8"), Files.readAllBytes(new File(res, "extra.npk").toPath()));

        Files.write(new File(res, "extra.npk").toPath(), "EXTRA".getBytes("UTF-8"));
        // The changed target makes extra.npk differ again, and a floor of Long.MAX_VALUE / 2 makes
        // the space check fail, so the copy is refused with an exception and no .part file is
        // left.
        HarikiDlcCore.minFreeAfterCopy = Long.MAX_VALUE / 2;
        lines = sorted(HarikiDlcCore.syncAll(cache, res));
        assertTrue(lines[1], lines[1].startsWith("FAILED extra.npk: java.lang.Exception: not copied: "));
        assertFalse(new File(res, "extra.npk.part").exists());
        // A missing cache directory yields a single line naming the path instead of throwing.
        assertEquals("no dlc cache at " + new File(tmp.getRoot(), "none"),
                HarikiDlcCore.syncAll(new File(tmp.getRoot(), "none"), res)[0]);
    }

    @Test public void lowStorageStopsThePlayMarkerWhateverTheCount() {
        assertEquals("low storage, the sign-in screen shows its dialog", HarikiDlcCore.keepPlayStop(0, true));
    }
}
