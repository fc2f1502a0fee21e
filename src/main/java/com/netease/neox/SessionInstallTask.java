/*
 * Runs RosUpdater.session on its own thread, then clears sBusy and dismisses the progress dialog
 * whether or not the session threw. Only on failure does it present an "Install failed" dialog
 * with the exception text. A successful commit shows nothing here, since the session reports
 * through its broadcast.
 */
package com.netease.neox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import java.io.File;

/** Runs the PackageInstaller session off the UI thread, shows the error if it fails */
class SessionInstallTask implements Runnable {
    final Context context;
    final File file;
    SessionInstallTask(Context context, File file) { this.context = context; this.file = file; }
    @Override public void run() {
        String err = null;
        try { RosUpdater.session(context, file); }
        catch (Throwable t) { err = String.valueOf(t); Log.e("RosUpdate", "install: " + t); }
        RosUpdater.sBusy = false;
        RosUpdater.done();          // dismiss the progress dialog
        if (err != null) {
            final String error = err;
            // Using present() makes the error replace any dialog and reappear on each resume until
            // OK calls done().
            RosUpdater.present(new Runnable() {
                @Override public void run() {
                    RosUpdater.sDialog = new AlertDialog.Builder(RosUpdater.sTop, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setTitle("Install failed").setMessage(error)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int b) { RosUpdater.done(); }
                        }).show();
                }
            });
        }
    }
}
