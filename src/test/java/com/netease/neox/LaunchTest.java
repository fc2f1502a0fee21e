/*
 * Runs the whole launch twice under Robolectric, against StandInServer on the local machine. The
 * first Start.launch() is expected to return an Exit after writing the update gate file, and the
 * second to produce RosAuth. The test then checks what each launch step left on disk, and that the
 * steps' log lines appear in a fixed order.
 */
package com.netease.neox;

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
import java.util.List;

/** RosAuth's launch, behind the update gate, with the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void theFirstLaunchRestartsBehindTheGateAndTheSecondRunsTheStepsInOrder() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Start.input(app);
        StandInServer.up();
        // A keep-play count of 1 is written so the test can check that the launch removes it.
        Start.write(new File(app.getFilesDir(), HarikiDlcCore.KEEP_PLAY_COUNT), "1".getBytes("UTF-8"));
        File ext = app.getExternalFilesDir(null);

        // The first launch is expected to restart rather than open the game, leaving gate_ok.txt
        // for the second one.
        assertTrue(Start.launch() instanceof Start.Exit);
        assertTrue(new File(ext, "update/gate_ok.txt").isFile());
        assertTrue(Start.launch() instanceof RosAuth);

        assertTrue(HarikiLowMemCore.readText(new File(ext, HarikiLowMemCore.STATUS)).contains(" tier=safe "));
        assertTrue(HarikiLowMemCore.readText(new File(ext, "hariki_perf.txt")).contains(" poll=2.5s"));
        assertEquals("music: 2 listed, 2 downloaded, 0 kept, 0 removed", HarikiMusic.lastResult());
        // The music step is expected to place its downloaded file under the game data folder.
        assertTrue(new File(ext, "netease/h45na/Documents/res/sound/music/music_lobby.fsb").isFile());
        assertTrue(HarikiContent.lastResult().contains("fetch=refused (the envelope names key "));
        assertFalse(new File(app.getFilesDir(), HarikiDlcCore.KEEP_PLAY_COUNT).exists());
        String[] steps = {"gate: covered", "launch: ", "mode=", "perf preset=", "deferred task goes ahead",
            "play: ", "restore: ", "HarikiContent: place ", "music: 2 listed"};
        List<ShadowLog.LogItem> log = ShadowLog.getLogs();
        // at is never reset, so each step is searched for only after the previous match. A step
        // logged only earlier in the sequence makes the assertion fail.
        int at = 0;
        for (String step : steps) {
            while (at < log.size() && !log.get(at).msg.contains(step)) at++;
            assertTrue("step " + step, at < log.size());
        }
    }
}
