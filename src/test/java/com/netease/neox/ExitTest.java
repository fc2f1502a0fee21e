/*
 * Robolectric test of HarikiExit.check and HarikiExit.site, using exit records added to the shadow
 * ActivityManager. There are two earlier exits: a low-memory kill at foreground importance 60 s
 * ago, and a user request 30 s ago. The check is expected to write one report line per exit,
 * oldest first, to HarikiExitCore.FILE. It should also record the newer exit in EXIT_LAST and SEEN
 * and create HALL_FLAG. site() is then expected to note the calling test method in SITE.
 */
package com.netease.neox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import java.io.File;

/** The exit reasons of earlier runs, and the exit sites noted before a restart. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {
    @Test public void earlierExitsAreReportedOnceAndAFrontLowMemoryKillIsNoted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        long now = System.currentTimeMillis();
        // PSS and RSS are given in kB (512 << 10 = 524288 kB), so the report shows 512MB and
        // 600MB. Importance 100 is the foreground level, which the report prints as front=yes.
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(app.getPackageName()).setTimestamp(now - 60000)
                .setReason(ApplicationExitInfo.REASON_LOW_MEMORY).setImportance(100)
                .setPss(512 << 10).setRss(600 << 10).setDescription("lmk").build());
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(app.getPackageName()).setTimestamp(now - 30000)
                .setReason(ApplicationExitInfo.REASON_USER_REQUESTED).setImportance(400).build());
        File ext = app.getExternalFilesDir(null);
        Start.write(new File(ext, HarikiLowMem.GPU_FILE), "Adreno (TM) 740".getBytes("UTF-8"));

        HarikiExit.check(app);

        String report = HarikiLowMemCore.readText(new File(ext, HarikiExitCore.FILE));
        String[] lines = report.split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].startsWith("HarikiExit: reason=LOW_MEMORY status=0 importance=100 front=yes pss=512MB rss=600MB"));
        assertTrue(lines[1], lines[1].startsWith("HarikiExit: reason=USER_REQUESTED "));
        // The last-exit record holds the newer exit's timestamp and reason name, followed by 1.
        assertEquals((now - 30000) + " USER_REQUESTED 1",
                HarikiLowMemCore.readText(new File(app.getFilesDir(), HarikiLowMemCore.EXIT_LAST)));
        // SEEN holds the newest timestamp reported, which the test relies on for each exit being
        // reported only once.
        assertEquals(now - 30000, HarikiExitCore.readLong(new File(app.getFilesDir(), HarikiExitCore.SEEN)));
        assertTrue(new File(ext, HarikiLowMemCore.HALL_FLAG).isFile());   // settled at the next launch

        // Called straight from this test method, so SITE must start with "ExitTest." plus the
        // method name and a space.
        HarikiExit.site();
        assertTrue(HarikiLowMemCore.readText(new File(app.getFilesDir(), HarikiExitCore.SITE))
                .startsWith("ExitTest.earlierExitsAreReportedOnceAndAFrontLowMemoryKillIsNoted "));
    }
}
