/*
 * Runs HarikiPerf.apply on Robolectric's default 60 Hz display with the local server up. It
 * compares the first logged perf line with the line later written to hariki_perf.txt, and checks
 * that a stored level 3 is lowered to 2 only on the first apply.
 */
package com.netease.neox;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** Perf tuning at launch on a 60 Hz phone. */
@RunWith(RobolectricTestRunner.class)
public class PerfTest {
    @Test public void thePerfLineShowsBuiltInThenFetchedKnobsAndA120LevelIsResetOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Start.input(app);
        StandInServer.up();
        File data = new File(app.getExternalFilesDir(null), "netease/h45na");
        File settings = new File(data, HarikiLowMemCore.SETTINGS);
        Start.write(settings, HarikiLowMemCore.lowJson(3).getBytes("UTF-8"));

        HarikiPerf.apply(app, data);
        // The file line is expected to differ from the first log line in light and poll (0.80 and
        // 2.5s against 0.90 and 5.0s), so it is read only after settling.
        Start.settle();

        String first = null;
        // Only the first perf line logged under RosPerf is kept, which gives the values before any
        // later update.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("RosPerf")) if (first == null && l.msg.startsWith("perf ")) first = l.msg;
        assertEquals("perf preset=- hz=60.0 high=no lobby=30 modes=- model=robolectric_robolectric"
                + " heat=on light=0.90 poll=5.0s", first);
        assertEquals("perf preset=- hz=60.0 high=no lobby=30 modes=- model=robolectric_robolectric"
                + " heat=on light=0.80 poll=2.5s\n",
                HarikiLowMemCore.readText(new File(app.getExternalFilesDir(null), "hariki_perf.txt")));
        assertEquals(HarikiLowMemCore.lowJson(2), HarikiLowMemCore.readText(settings));

        // Writing level 3 back and applying again leaves it in place, so the reset happens only
        // once.
        Start.write(settings, HarikiLowMemCore.lowJson(3).getBytes("UTF-8"));
        HarikiPerf.apply(app, data);
        assertEquals(HarikiLowMemCore.lowJson(3), HarikiLowMemCore.readText(settings));
    }
}
