/*
 * Serves a manifest for the next build with a 3 MB APK and follows the update prompt. The launch
 * is expected to return RosAuth without a restart. The offer dialog is then required, with no
 * negative button, and the launch callback and the gate stay held. Finally the dialog is expected
 * to come back after it has been dropped.
 */
package com.netease.neox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** The update check at launch offers a newer build and holds the gate and the launch. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Test public void aNewerBuildIsOfferedAsRequiredAndTheLaunchWaitsForIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Start.input(app);
        // 3 << 20 bytes is exactly 3 MB, which the offer message shows as 3.0 MB.
        Start.manifest(RosUpdater.build(app) + 1, new byte[3 << 20], null);
        StandInServer.up();

        assertTrue(Start.launch() instanceof RosAuth);   // covered, no restart
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update available", shadowOf(offer).getTitle());
        assertEquals("A new version of ROS Hariki is available (3.0 MB).\n\nThis update is required to play.",
                shadowOf(offer).getMessage());
        // A hidden negative button leaves no way to decline the required update.
        assertEquals(View.GONE, offer.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        final boolean[] ran = {false};
        // The callback is expected not to run while the update check still holds the launch.
        RosUpdater.whenChecked(new Runnable() { public void run() { ran[0] = true; } });
        assertFalse(ran[0]);
        RosUpdater.keepGate(app);
        assertFalse(new File(app.getExternalFilesDir(null), "update/gate_ok.txt").exists());
        // No status file is expected yet, so the low-memory step has not run behind the held gate.
        assertTrue(HarikiLowMemCore.readText(new File(app.getExternalFilesDir(null), HarikiLowMemCore.STATUS)) == null);

        // The watchdog puts a prompt that went missing back on the live activity.
        RosUpdater.sDialog = null;
        // Five seconds of main-looper time is enough for the watchdog to run. The dialog it shows
        // must be a new instance, not the old one.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Start.settle();
        assertNotSame(offer, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Update available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
