/*
 * Checks HarikiLowMem on a Robolectric device whose GPU name file says Mali-G57 MC2 and whose
 * total RAM each test sets through the ActivityManager shadow. The first test calls apply
 * repeatedly and reads the settings and status files it writes. It covers the tier chosen by RAM,
 * keeping the player's edited settings, and stepping down after a lobby death. The second test
 * drives the phone-mode setting helpers and their descriptions.
 */
package com.netease.neox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The graphics tier applied at launch, and the phone-mode settings. */
@RunWith(RobolectricTestRunner.class)
public class LowMemTest {
    Context app;
    File ext, root;

    @Before public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ext = app.getExternalFilesDir(null);
        // The game data folder, where apply writes the settings file.
        root = new File(ext, "netease/h45na");
        // The GPU name is written before every test, and the status lines below expect it to count
        // as gpu=weak.
        Start.write(new File(ext, HarikiLowMem.GPU_FILE), "Mali-G57 MC2".getBytes("UTF-8"));
    }

    /**
     * Only totalMem is set, and the other MemoryInfo fields keep their defaults.
     */
    void ram(long bytes) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = bytes;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
    }

    String status() { return HarikiLowMemCore.readText(new File(ext, HarikiLowMemCore.STATUS)); }

    @Test public void eachLaunchWritesTheTiersSettingsKeepsThePlayersOwnAndStepsUpAfterASecondLobbyDeath()
            throws Exception {
        File settings = new File(root, HarikiLowMemCore.SETTINGS);
        // 3 GB is expected to choose the lite tier, written as lowJson(0).
        ram(3_000_000_000L);
        HarikiLowMem.apply(app, root);
        assertEquals(HarikiLowMemCore.lowJson(0), HarikiLowMemCore.readText(settings));
        assertTrue(status(), status().startsWith("mode=low ram=3.00GB setting=auto lobby_died=no applied=ok tier=lite gpu=weak"));
        assertTrue(status(), status().matches("(?s).* storage=\\d+MB .*"));
        assertTrue(new File(ext, "hariki_perf.txt").isFile());
        // A stored lowJson(1) survives the next apply, so this tier does not overwrite a level
        // that is already set.
        HarikiLowMemCore.writeText(settings, HarikiLowMemCore.lowJson(1));
        HarikiLowMem.apply(app, root);
        assertEquals(HarikiLowMemCore.lowJson(1), HarikiLowMemCore.readText(settings));

        // The GPU-safe settings are written once; the player's own stay after that.
        ram(6_000_000_000L);
        // At 6 GB the tier becomes safe. Its settings replace the earlier ones, and the status
        // line reports fps=45.
        HarikiLowMem.apply(app, root);
        assertEquals(HarikiLowMemCore.SAFE_JSON, HarikiLowMemCore.readText(settings));
        assertTrue(status(), status().contains(" applied=ok tier=safe gpu=weak ") && status().contains(" fps=45 "));
        HarikiLowMemCore.writeText(settings, "mine");
        HarikiLowMem.apply(app, root);
        assertEquals("mine", HarikiLowMemCore.readText(settings));

        // The hall flag file and a death count of 1 are expected to count as a second lobby death.
        // The status line then shows the tier stepped down to low, deaths reset to 0 and
        // escalation 1.
        Start.write(new File(ext, HarikiLowMemCore.HALL_FLAG), new byte[0]);
        Start.write(new File(ext, HarikiLowMemCore.DEATHS), "1".getBytes("UTF-8"));
        HarikiLowMem.apply(app, root);
        // The main looper is idled so that a toast posted there has been shown before ShadowToast
        // is read.
        ShadowLooper.idleMainLooper();
        assertTrue(status(), status().contains(" lobby_died=yes applied=ok tier=low gpu=weak deaths=0 escalation=1 toast=yes "));
        assertEquals(HarikiLowMemCore.TOAST, ShadowToast.getTextOfLatestToast());
        assertEquals(HarikiLowMemCore.lowJson(0), HarikiLowMemCore.readText(settings));
    }

    @Test public void phoneModeSettingsAreKeptAndDescribed() throws Exception {
        ram(6_000_000_000L);
        // At 6 GB, auto is expected to pick GPU-safe. It does not rewrite settings, but it still
        // drops the 8K map pack on this GPU.
        assertEquals("auto", HarikiLowMem.setting(app));
        assertEquals("GPU-safe", HarikiLowMem.activeName(app));
        assertFalse(HarikiLowMem.writesSettings(app));
        assertTrue(HarikiLowMem.no8kAnyway(app));
        assertFalse(HarikiLowMem.lowRam(app));
        assertEquals("Auto, active: GPU-safe (6.0 GB RAM, Mali-G57 MC2): render resolution capped at 720p,"
                + " no 8K map pack, the first start at Smooth / 45 FPS. Your own choices in the game are kept.",
                HarikiLowMem.describe(app));

        // An escalation count of 2 overrides the RAM-based choice and names Super Lite.
        Start.write(new File(app.getFilesDir(), HarikiLowMemCore.ESCALATION), "2".getBytes("UTF-8"));
        assertEquals("Super Lite", HarikiLowMem.activeName(app));
        // The value is expected to be trimmed and lower-cased. Choosing off also deletes the
        // stored escalation.
        HarikiLowMem.setSetting(app, " OFF ");
        assertEquals("off", HarikiLowMem.setting(app));
        assertFalse(new File(app.getFilesDir(), HarikiLowMemCore.ESCALATION).exists());
        assertEquals("off", HarikiLowMem.tier(app));
        assertNull(HarikiLowMem.activeName(app));
        assertTrue(HarikiLowMem.describe(app).startsWith("Off: the game starts with your own graphics settings,"
                + " without the 8K map pack on this GPU"));

        // The 8K map pack is on by default and is expected to turn off when set to false.
        assertTrue(HarikiLowMem.map8kOn(app));
        HarikiLowMem.setMap8k(app, false);
        assertFalse(HarikiLowMem.map8kOn(app));
    }
}
