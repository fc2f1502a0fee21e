/*
 * Tests the download side of RosUpdater. The first test leaves a .part file whose bytes differ
 * from the server's, and sets the manifest hash to that part followed by the rest of the served
 * bytes. After the offer is accepted, it expects the verified APK, its .ok file, and a permission
 * prompt that opens the unknown-sources settings. The second test runs a DownloadTask directly
 * with a hash that cannot match and expects the retry dialog.
 */
package com.netease.neox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Arrays;

/** The update download, resumed from a kept part, verified, and its failure dialog. */
@RunWith(RobolectricTestRunner.class)
public class UpdateDownloadTest {
    @Test public void updateDownloadsResumingTheKeptPartThenAsksForInstallPermission() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Start.input(app);
        int build = RosUpdater.build(app) + 1;
        byte[] served = new byte[200000];
        Arrays.fill(served, (byte) 's');
        byte[] kept = "kept bytes that the server does not have".getBytes("UTF-8");
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        whole.write(kept);
        // whole has the same 200000 bytes as served, with the kept text in place of its first
        // bytes.
        whole.write(served, kept.length, served.length - kept.length);
        // Only a download that resumes after the kept part matches the manifest.
        Start.manifest(build, served, HarikiContentCore.sha256(whole.toByteArray()));
        File apk = RosUpdater.apkFile(app, build);
        // The .part file beside the APK path is the partial download that is expected to be
        // resumed.
        Start.write(new File(apk.getPath() + ".part"), kept);
        StandInServer.up();

        Activity auth = (Activity) Start.launch();
        // Accepting the offer starts the download, and settling waits for it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();

        assertEquals(HarikiContentCore.sha256(whole.toByteArray()), RosUpdater.sha256(apk));
        // The .ok file is expected only after the hash has matched.
        assertTrue(new File(apk.getPath() + ".ok").isFile());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("One-time permission", shadowOf(prompt).getTitle());
        // Robolectric records the started settings activity on the shadow instead of opening it,
        // so its action can be read there.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(auth).getNextStartedActivity().getAction());
    }

    @Test public void aChecksumMismatchEndsInTheRetryDialog() throws Exception {
        Activity top = Robolectric.buildActivity(Activity.class).setup().get();
        // sTop names the activity the failure dialog is expected to appear on.
        RosUpdater.sTop = top;
        int build = RosUpdater.build(top) + 2;
        byte[] apk = "an APK that does not hash as listed".getBytes("UTF-8");
        Start.manifest(build, apk, null);
        StandInServer.up();
        // The no-argument Manifest constructor is reached through reflection with access checks
        // turned off, so the test can fill the fields one by one.
        Constructor<RosUpdater.Manifest> make = RosUpdater.Manifest.class.getDeclaredConstructor();
        make.setAccessible(true);
        RosUpdater.Manifest m = make.newInstance();
        m.build = build;
        m.size = apk.length;
        m.apk = "ROS-Hariki-" + build + ".apk";
        // The hash of other bytes ensures that verification fails.
        m.sha256 = HarikiContentCore.sha256("other bytes".getBytes("UTF-8"));

        // run() is called on the test thread, and the main looper is then idled so the posted
        // dialog shows.
        new DownloadTask(top, m, false).run();
        ShadowLooper.idleMainLooper();

        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update failed", shadowOf(failed).getTitle());
        assertEquals("The download did not complete (checksum mismatch).", shadowOf(failed).getMessage());
        assertEquals("Retry", failed.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("Later", failed.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // After the mismatch, no APK file is expected to be left for this build.
        assertFalse(RosUpdater.apkFile(top, build).exists());
    }
}
