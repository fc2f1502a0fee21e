/*
 * Covers the install side. The first test sets up an APK for the next build that is already
 * verified (its .ok file exists) and lets the launch open a PackageInstaller session and write the
 * marker. It then delivers a storage failure to RosUpdateReceiver and expects the retry dialog and
 * the session abandoned. The second test calls HarikiUpdate.sessionFailed directly and expects the
 * message, with only the APK named in the marker kept.
 */
package com.netease.neox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

/** A downloaded update goes through a PackageInstaller session; the installer's answer comes back. */
@RunWith(RobolectricTestRunner.class)
public class UpdateInstallTest {
    @Test public void aDownloadedUpdateIsCommittedAndAFailedStatusOffersRetry() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Installs are allowed up front, so the permission prompt seen in UpdateDownloadTest does
        // not appear.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Start.input(app);
        int ours = RosUpdater.build(app), build = ours + 1;
        byte[] apk = "the APK of the next build".getBytes("UTF-8");
        Start.manifest(build, apk, null);
        File kept = RosUpdater.apkFile(app, build);
        Start.write(kept, apk);
        // The empty .ok file marks the kept APK as verified.
        Start.write(new File(kept.getPath() + ".ok"), new byte[0]);
        StandInServer.up();

        Start.launch();

        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        List<PackageInstaller.SessionInfo> sessions = installer.getMySessions();
        // The launch is expected to open exactly one installer session.
        assertEquals(1, sessions.size());
        // The marker is expected to name the target build and the kept APK's path.
        String marker = HarikiLowMemCore.readText(new File(app.getFilesDir(), HarikiUpdateCore.MARKER));
        assertEquals(build, HarikiUpdateCore.markerTarget(marker));
        assertEquals(kept.getPath(), HarikiUpdateCore.markerPath(marker));

        // This broadcast carries the status, message and session id the receiver reads. The id
        // ties the failure to the session the launch opened.
        app.sendBroadcast(new Intent(app, RosUpdateReceiver.class).setAction("com.roshariki.game.UPDATE_STATUS")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INSUFFICIENT_STORAGE")
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessions.get(0).getSessionId()));
        ShadowLooper.idleMainLooper();

        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update not installed", shadowOf(failed).getTitle());
        assertTrue(shadowOf(failed).getMessage().toString()
                .startsWith("The update was not installed (INSTALL_FAILED_INSUFFICIENT_STORAGE)."));
        assertEquals("Retry", failed.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals(0, installer.getMySessions().size());   // the failed session is abandoned
    }

    @Test public void aSessionThatFailsToOpenIsExplainedAndOnlyTheAttemptedBuildIsKept() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The marker names build 101 as the target from 100, while an older APK for build 99 sits
        // beside it.
        File apk = RosUpdater.apkFile(app, 101), older = RosUpdater.apkFile(app, 99);
        Start.write(apk, new byte[10]);
        Start.write(older, new byte[10]);
        Start.write(new File(app.getFilesDir(), HarikiUpdateCore.MARKER),
                HarikiUpdateCore.marker(101, 100, apk.getPath(), 1L).getBytes("UTF-8"));

        // The IOException's message is expected to appear in parentheses at the start of the
        // explanation.
        Exception e = HarikiUpdate.sessionFailed(app, new java.io.IOException("Failed to allocate"));

        assertTrue(e.getMessage().startsWith("The update was not installed (Failed to allocate)."));
        assertTrue(apk.isFile());
        assertFalse(older.exists());
    }
}
