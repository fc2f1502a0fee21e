/*
 * Exercises HarikiPerf on a phone set up with 120 Hz modes and an Adreno GPU name. Before each
 * test the display gets three modes: the active size at 60 Hz, double size at 120 Hz, and the
 * active size at 120 Hz. A correct pick therefore has to match both the size and the rate. One
 * test drives the fast command on a resumed activity along with the thermal and graphics helpers;
 * the other checks that apply raises a stored level once.
 */
package com.netease.neox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;
import android.view.Display;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** Display modes, the raise to 120 Hz and heat on a 120 Hz phone with a strong GPU. */
@RunWith(RobolectricTestRunner.class)
public class PerfDisplayTest {
    Context app;

    @Before public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Start.write(new File(app.getExternalFilesDir(null), HarikiLowMem.GPU_FILE), "Adreno (TM) 740".getBytes("UTF-8"));
        // The active mode's physical size is read first, so that mode 3 can copy it exactly.
        Display.Mode active = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMode();
        int w = active.getPhysicalWidth(), h = active.getPhysicalHeight();
        // Mode 2 has 120 Hz at twice the size, so a choice made by rate alone could land on it.
        // The expected pick is mode 3.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                ShadowDisplayManager.ModeBuilder.modeBuilder(1).setWidth(w).setHeight(h).setRefreshRate(60f).build(),
                ShadowDisplayManager.ModeBuilder.modeBuilder(2).setWidth(w * 2).setHeight(h * 2).setRefreshRate(120f).build(),
                ShadowDisplayManager.ModeBuilder.modeBuilder(3).setWidth(w).setHeight(h).setRefreshRate(120f).build());
    }

    @Test public void aFastRequestPicksThe120HzModeAtTheActiveSizeAndHeatIsWritten() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // THERMAL_STATUS_MODERATE is Android's status 2, which the thermal file is expected to
        // report as status=2.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
        // The commands below are expected to act on the window of the activity resumed here.
        HarikiPerf.onResume(game);
        HarikiPerf.command(app, "hariki-perf:fast=120");
        // The looper is idled so that a window change posted to the main thread has been applied
        // before the attributes are read.
        ShadowLooper.idleMainLooper();
        assertEquals(3, game.getWindow().getAttributes().preferredDisplayModeId);
        HarikiPerf.command(app, "hariki-perf:fast=60");
        ShadowLooper.idleMainLooper();
        // fast=60 clears the request. A preferredDisplayModeId of 0 means the window has no mode
        // preference in Android.
        assertEquals(0, game.getWindow().getAttributes().preferredDisplayModeId);

        HarikiPerf.heat(app);
        assertEquals("thermal headroom=0.67 status=2 charging=no\n",
                HarikiLowMemCore.readText(new File(app.getExternalFilesDir(null), "hariki_thermal.txt")));
        // graphicsJson(2) is expected to be lowJson(-1) with only its RESOLUTION field changed
        // from 0 to 2.
        assertEquals(HarikiLowMemCore.lowJson(-1).replace("\"RESOLUTION\" : 0", "\"RESOLUTION\" : 2"),
                HarikiPerf.graphicsJson(2));
    }

    @Test public void aStored60LevelIsRaisedTo120Once() throws Exception {
        File data = new File(app.getExternalFilesDir(null), "netease/h45na");
        File settings = new File(data, HarikiLowMemCore.SETTINGS);
        // On this 120 Hz phone, a stored level 2 is expected to be raised to 3, and the perf line
        // then reports hz=120.0 and lobby=60.
        Start.write(settings, HarikiLowMemCore.lowJson(2).getBytes("UTF-8"));
        HarikiPerf.apply(app, data);
        assertEquals(HarikiLowMemCore.lowJson(3), HarikiLowMemCore.readText(settings));
        assertTrue(HarikiLowMemCore.readText(new File(app.getExternalFilesDir(null), "hariki_perf.txt"))
                .startsWith("perf preset=- hz=120.0 high=yes lobby=60 modes=60/120 "));
    }
}
