/*
 * Downloads the manifest's APK on a background thread with up to three attempts, and marks a good
 * download with a ".ok" file beside the APK once its SHA-256 matches the manifest. After the loop
 * it clears RosUpdater.sBusy and dismisses the progress dialog with RosUpdater.done(). It then
 * either offers the install or shows the failure dialog with the last error.
 */
package com.netease.neox;

import android.content.Context;
import android.util.Log;

import java.io.File;

/** Background download worker: fetch, verify, up to three attempts with a pause between them */
class DownloadTask implements Runnable {
    final Context context;
    final RosUpdater.Manifest manifest;
    final boolean forced;
    DownloadTask(Context context, RosUpdater.Manifest manifest, boolean forced) {
        this.context = context; this.manifest = manifest; this.forced = forced;
    }
    @Override public void run() {
        File apk = RosUpdater.apkFile(context, manifest.build);
        boolean ok = false; String err = "";
        // Runs attempts 0, 1 and 2 and stops at the first verified file; err keeps only the most
        // recent failure's text.
        for (int a = 0; a < 3 && !ok; a++) {
            try {
                RosUpdater.fetch(context, manifest, apk);
                // Deleting a mismatched APK means the next fetch finds no .part file and downloads
                // from byte zero. A mismatch does not pause before the next attempt.
                if (!RosUpdater.sha256(apk).equals(manifest.sha256)) { err = "checksum mismatch"; apk.delete(); }
                else { new File(apk.getPath() + ".ok").createNewFile(); ok = true; }
            } catch (Throwable t) {
                err = String.valueOf(t.getMessage());
                Log.w("RosUpdate", "download attempt " + a + ": " + t);
                // An interrupt during the pause returns at once, skipping the remaining attempts
                // and every step after the loop.
                try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
            }
        }
        RosUpdater.sBusy = false;
        RosUpdater.done();          // the bar disappears, install or failure dialog takes over
        if (ok) RosUpdater.offerInstall(context, apk, manifest.build, forced, manifest.notes);
        else RosUpdater.failed(context, manifest, forced, err);
    }
}
