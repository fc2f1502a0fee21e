/*
 * Shows a non-cancelable dialog explaining the one-time install permission, and its button opens
 * the system "install unknown apps" screen for this package. Before leaving the app, the button
 * stores a step in RosUpdater.sStep that calls offerInstall again. When the user comes back, the
 * resume callback registered in RosUpdater.check presents that step, and the install is retried.
 * The prompt itself runs through RosUpdater.present, which dismisses any earlier dialog first.
 */
package com.netease.neox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import java.io.File;

/** API 26+ one-time unknown-sources gate: state its purpose, then open the exact settings screen */
class InstallPermissionPrompt implements Runnable {
    final Context context;
    final File file;
    final int build;
    final boolean forced;
    final String notes;
    InstallPermissionPrompt(Context context, File file, int build, boolean forced, String notes) {
        this.context = context; this.file = file; this.build = build; this.forced = forced; this.notes = notes;
    }
    @Override public void run() {
        // Kept in sDialog so the next present or done call can dismiss it. sTop is the activity
        // that present has just confirmed is live.
        RosUpdater.sDialog = new AlertDialog.Builder(RosUpdater.sTop, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
            .setTitle("One-time permission")
            .setMessage("Allow ROS Hariki to install updates on the next screen, then come back.")
            .setCancelable(false)
            .setPositiveButton("Open settings", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int b) {
                    RosUpdater.done();
                    // Assigned after done(), because done() sets sStep to null. In the other order
                    // the retry step would be erased before the user returns.
                    RosUpdater.sStep = new Runnable() {
                        @Override public void run() { RosUpdater.offerInstall(context, file, build, forced, notes); }
                    };
                    try {
                        Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + context.getPackageName()));
                        // NEW_TASK lets startActivity work even when context is not an Activity.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    } catch (Throwable t) { Log.e("RosUpdate", "settings: " + t); }
                }
            })
            .show();
    }
}
