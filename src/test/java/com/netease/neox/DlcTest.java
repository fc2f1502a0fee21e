/*
 * Robolectric tests of HarikiDlc and HarikiDlcCore against the app's external files dir. They
 * cover restoring cached packs into the game's Documents/res, wiping the app root while keeping
 * packs, music and its state, and the counter behind the PLAY marker. Files are set up with
 * Start.write, and results are read back from disk, the status line and the log.
 */
package com.netease.neox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/** DLC restore, the app root wipe and the PLAY marker. */
@RunWith(RobolectricTestRunner.class)
public class DlcTest {
    Context app = RuntimeEnvironment.getApplication();

    @Test public void restorePlacesTheCachedPacksAndDropsThe8kPackOnAWeakGpu() throws Exception {
        File ext = app.getExternalFilesDir(null);
        // The test expects this GPU name to make restore drop the 8K pack.
        Start.write(new File(ext, HarikiLowMem.GPU_FILE), "Mali-G57 MC2".getBytes("UTF-8"));
        Start.write(new File(ext, "dlc_cache/dlcfps.npk"), "the fps pack".getBytes("UTF-8"));
        Start.write(new File(ext, "dlc_cache/dlc8k.npk"), "the 8K pack".getBytes("UTF-8"));
        File res = new File(ext, "netease/h45na/Documents/res");
        // A copy of the 8K pack already sits in res, so the test shows restore deletes it rather
        // than just not copying it.
        Start.write(new File(res, "dlc8k.npk"), "the 8K pack".getBytes("UTF-8"));

        HarikiDlc.restoreNow(app);

        assertArrayEquals("the fps pack".getBytes("UTF-8"), Files.readAllBytes(new File(res, "dlcfps.npk").toPath()));
        assertFalse(new File(res, "dlc8k.npk").exists());
        // The size figures follow from the bodies: "the 8K pack" is 11 bytes and "the fps pack"
        // 12. res=- shows dlc8k.npk is gone from res, while dlcfps.npk is placed with its check
        // recorded as bad, both in the .restored record and in the status line.
        assertTrue(HarikiDlcCore.readText(new File(ext, "dlc_cache/dlcfps.npk.restored")).endsWith("\tbad"));
        assertEquals("dlc8k.npk cache=11 res=- sha=? dlcfps.npk cache=12 res=12 sha=bad",
                HarikiDlcCore.status(new File(ext, "dlc_cache"), res));
    }

    @Test public void wipeRootKeepsThePacksTheMusicAndItsState() throws Exception {
        File root = new File(app.getExternalFilesDir(null), "netease/h45na");
        // The kept cases test case-insensitive matching (DLCFPS.npk, .FSB) and a name written with
        // backslashes, which on this JVM is a single file directly in root. The gone cases cover a
        // hidden music file, a nested music folder, a non-.fsb file, hariki_music.txt outside
        // root, and an ordinary resource.
        String[] kept = {"Documents/res/DLCFPS.npk", "hariki_music.txt", "Documents/res/sound/music/music_a.FSB",
            "Documents\\res\\sound\\music\\music_d.fsb"};
        String[] gone = {"Documents/res/sound/music/.music_b.fsb", "Documents/res/sound/music/x/music_c.fsb",
            "Documents/res/sound/music/music_e.ogg", "Documents/x/hariki_music.txt", "Documents/res/ui/a.png"};
        for (String p : kept) Start.write(new File(root, p), new byte[1]);
        for (String p : gone) Start.write(new File(root, p), new byte[1]);

        assertTrue(HarikiDlc.wipeRoot(root.getPath()));

        for (String p : kept) assertTrue(p, new File(root, p).isFile());
        for (String p : gone) assertFalse(p, new File(root, p).exists());
        // The ui folder left empty by the wipe must be removed too. The logged counts, 5 deleted
        // and 4 kept, match the two arrays.
        assertFalse(new File(root, "Documents/res/ui").exists());
        assertTrue(ShadowLog.getLogsForTag(HarikiDlc.TAG).get(0).msg
                .startsWith("removeOldApp " + root + ": wipe: 5 file(s) deleted, 4 kept: "));

        // When the root path names a file, that file itself must be deleted.
        File file = new File(root, "hariki_music.txt");   // a root that is a file
        HarikiDlc.wipeRoot(file.getPath());
        assertFalse(file.exists());
    }

    @Test public void thePlayMarkerIsSetTwiceInARowUntilTheSignInScreenShows() throws Exception {
        // Two keepPlay calls in a row create DEPLOY_MARKER and bring the count to 2. A third
        // leaves it at 2, signInShown starts it over at 1, and an unreadable count ("-3" or "two")
        // is also treated as a fresh start at 1.
        File count = new File(app.getFilesDir(), HarikiDlcCore.KEEP_PLAY_COUNT);
        HarikiDlc.keepPlay(app);
        HarikiDlc.keepPlay(app);
        assertTrue(new File(app.getFilesDir(), HarikiDlc.DEPLOY_MARKER).isFile());
        assertEquals("2", HarikiDlcCore.readText(count));
        HarikiDlc.keepPlay(app);
        assertEquals("2", HarikiDlcCore.readText(count));
        HarikiDlc.signInShown(app);
        HarikiDlc.keepPlay(app);
        assertEquals("1", HarikiDlcCore.readText(count));
        for (String unreadable : new String[] {"-3", "two"}) {
            HarikiDlcCore.writeText(count, unreadable);
            HarikiDlc.keepPlay(app);
            assertEquals("1", HarikiDlcCore.readText(count));
        }
    }
}
