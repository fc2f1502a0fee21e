/*
 * Checks a remote JSON manifest once per process and compares its build number with the one in
 * assets/ros_build.txt. When the remote build is newer, it leads the user through dialogs to
 * download, verify and install that APK. check() records the foreground activity in sTop, starts
 * the background checkNow thread and a main-thread watchdog, and re-presents the pending step
 * sStep whenever an activity resumes. present() and done() keep at most one dialog in sDialog.
 * gate() can cover the first screen until the check settles and then restart the app, while
 * whenChecked() holds other work until checkDone() releases it. DownloadTask and
 * SessionInstallTask do the slow work and share sBusy and the progress fields with this class.
 */
package com.netease.neox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * In-place updater: reads the manifest from the CDN, downloads and verifies the
 * newer APK, then installs it through PackageInstaller.
 */
public final class RosUpdater {
    private static final String TAG = "RosUpdate";
    private static final String CDN = "https://cdn.example/android/v2/";
    private static final String MANIFEST = "version.json";

    /**
     * Filled only by fetchManifest. sha256 is lower-cased there so it compares equal to the
     * lowercase hex that sha256(File) returns.
     */
    static final class Manifest {
        int build; int min; long size; String apk; String sha256; String notes;

        private Manifest() { }
    }

    private static final int CONNECT_MS = 5000;
    private static final int READ_MS = 15000;

    /**
     * -1 means not read yet. build() caches whatever it gets, including 0 after a failed read, so
     * a failed read is not retried in the same process.
     */
    private static int sBuild = -1;
    private static boolean sChecked;
    static volatile Activity sTop;         // foreground activity, updated via lifecycle callbacks
    static volatile Runnable sStep;        // current "present" callback, re-runnable on resume
    static Dialog sDialog;                 // at most one dialog on screen at a time
    static volatile boolean sBusy;         // download or install running
    private static ProgressDialog sProgress;// progress dialog currently shown, if any
    /**
     * sDetail and sPer1000 keep the last progress values, so a progress dialog re-created on a new
     * activity starts from the current position instead of zero.
     */
    private static String sDetail = "";
    private static int sPer1000;

    /** The build baked into THIS apk (assets/ros_build.txt). */
    public static int build(Context ctx) {
        if (sBuild >= 0) return sBuild;
        int b = 0;
        try {
            InputStream in = ctx.getAssets().open("ros_build.txt");
            // A single read of at most 64 bytes. On an empty file n is -1, so max(0, n) gives an
            // empty string, parseInt throws and b stays 0. For example, "1234\n" becomes 1234
            // after trim.
            byte[] buf = new byte[64]; int n = in.read(buf); in.close();
            b = Integer.parseInt(new String(buf, 0, Math.max(0, n), "UTF-8").trim());
        } catch (Throwable t) { Log.e(TAG, "ros_build.txt: " + t); }
        // 0 means unknown. checkNowInner and newestReadyApk never offer an update while the build
        // is 0.
        sBuild = b;
        return b;
    }

    private RosUpdater() { }

    public static void check(final Activity a) {
        // The flag is set before anything else, so a second call from another activity returns at
        // once, even if the registration or thread start below failed.
        if (sChecked) return;             // one check per process
        sChecked = true;
        sTop = a;
        // Track the foreground activity and re-show a pending step when one resumes.
        try {
            a.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityResumed(Activity x) {
                    sTop = x;
                    // present() posts the step to the resumed activity and drops it there if a
                    // newer step or activity has taken over.
                    if (sStep != null) present(sStep);      // re-show the pending dialog on the fresh activity
                }
                // Clearing sTop keeps present() and done() from posting to a destroyed activity.
                @Override public void onActivityDestroyed(Activity x) { if (sTop == x) sTop = null; }
                @Override public void onActivityCreated(Activity x, Bundle s) { }
                @Override public void onActivityStarted(Activity x) { }
                @Override public void onActivityPaused(Activity x) { }
                @Override public void onActivityStopped(Activity x) { }
                @Override public void onActivitySaveInstanceState(Activity x, Bundle s) { }
            });
        } catch (Throwable t) { Log.e(TAG, "lifecycle: " + t); }
        try {
            new Thread(new Runnable() { public void run() { checkNow(a); } }, "ros-update").start();
        } catch (Throwable t) { Log.e(TAG, "check: " + t); }
        startWatchdog(a);
    }

    // ---- watchdog: every 5s, up to 24 ticks ----

    /** Releases a stalled check and re-presents an update prompt that is not on the current activity. */
    private static void startWatchdog(final Context ctx) {
        // A main-looper Handler runs every tick on the UI thread, the same thread that present()
        // uses for dialog state.
        final Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            int ticks;
            public void run() {
                // Tick n runs (n+1)*5 s after start, so the release below first fires on tick 6,
                // 35 s in. checkDone() called again later by checkNowReal finds an empty queue and
                // only sets the flag.
                try {
                    // (1) the check itself is late: release whoever waits on it
                    if (!sCheckDone && ticks >= 6) {
                        Log.w(TAG, "watchdog: update check stalled - releasing the login path");
                        checkDone();
                    }
                    // (2) the check is settled but the prompt is not on the live activity
                    Activity a = sTop;
                    // Re-presents only when the check has settled, an update manifest is
                    // remembered, nothing is downloading or installing, and a live activity exists
                    // that does not host the current dialog.
                    if (sCheckDone && sPendingManifest != null && !sBusy && a != null
                            && !a.isFinishing() && (sDialog == null || sDialogHost != a)) {
                        Log.w(TAG, "watchdog: update prompt not on the current activity - re-presenting");
                        final Manifest m = sPendingManifest; final boolean f = sPendingForced;
                        // off the main thread: offerDownload may hash a downloaded apk
                        new Thread(new Runnable() { public void run() { offerDownload(ctx, m, f); } }, "ros-update").start();
                    }
                } catch (Throwable t) { Log.e(TAG, "watchdog: " + t); }
                // ticks counts completed runs, so the watchdog stops after 24 runs, which covers
                // 120 s.
                if (++ticks < 24) h.postDelayed(this, 5000);
            }
        }, 5000);
    }

    /** True while an update step is waiting for the user. */
    public static boolean updatePending() { return sStep != null; }

    // ===================== gate =====================

    private static final String GATE_MARKER = "gate_ok.txt"; // time of the last clean check, kept in the update dir
    /**
     * gateFresh() skips the cover when the marker was written less than 90 s ago.
     */
    private static final long GATE_TTL_MS = 90 * 1000;
    private static final boolean DEV_CDN_OVERRIDE = false;
    /**
     * Can become true without a finished check, because the watchdog's stall release also sets it.
     */
    private static volatile boolean sCheckDone;    // check finished, or released by the watchdog
    /**
     * Set only after checkNowReal returns, so keepGate can tell a real answer from a watchdog
     * release.
     */
    private static volatile boolean sCheckFinished; // checkNow returned
    /**
     * Guarded by the RosUpdater.class lock in both whenChecked and checkDone.
     */
    private static final List<Runnable> sAfterCheck = new ArrayList<Runnable>();

    private static String sCdn;
    /**
     * Computed once and cached. Every manifest and APK URL is built from this base.
     */
    private static String cdn(Context c) {
        if (sCdn != null) return sCdn;
        sCdn = CDN;
        return sCdn;
    }

    /**
     * Covers the activity until the update check answers, then restarts the app.
     * Returns true when the cover is up; false means the caller carries on with
     * check() already started. Never throws.
     */
    public static boolean gate(final Activity a) {
        try {
            // Falls back to the activity itself when no application context is returned.
            final Context ctx = a.getApplicationContext() != null ? a.getApplicationContext() : a;
            // The gate marker lives in dir(), under the external files dir, so without external
            // storage the gate has nowhere to record a clean check.
            if (ctx.getExternalFilesDir(null) == null) { check(a); return false; }  // no external storage: no gate marker
            if (gateFresh(ctx)) { check(a); return false; }     // checked recently: no cover
            // A failed cover is ignored, and the gate still waits and restarts.
            try { a.setContentView(cover(a)); } catch (Throwable t) { }
            check(a);
            new Thread(new Runnable() { public void run() {
                // The deadline is 5000 + 15000 + 2000 = 22 s from now: one connect timeout plus
                // one read timeout plus a 2 s margin. This wait can therefore end on time before
                // the watchdog releases the check at 35 s.
                long bail = System.currentTimeMillis() + CONNECT_MS + READ_MS + 2000;
                // Polls every 100 ms. An interrupt ends the thread with the cover still up and no
                // restart.
                while (!sCheckDone && System.currentTimeMillis() < bail) {
                    try { Thread.sleep(100); } catch (InterruptedException e) { return; }
                }
                // With a step pending, no marker is written and no restart happens, so the update
                // dialog shows over the cover.
                if (updatePending()) return;                        // an update prompt is showing: stay covered
                writeGate(ctx);                                     // remember the clean check
                resume(a);                                          // restart the app
            } }, "ros-update-gate").start();
            return true;
        } catch (Throwable t) { Log.e(TAG, "gate: " + t); return false; }  // fail open
    }

    /**
     * Fresh only if the marker exists and holds a time less than GATE_TTL_MS before now. Any read
     * or parse error counts as not fresh.
     */
    private static boolean gateFresh(Context ctx) {
        try {
            File f = new File(dir(ctx), GATE_MARKER);
            if (!f.isFile()) return false;
            BufferedReader r = new BufferedReader(new FileReader(f));
            try {
                String s = r.readLine();
                // An empty file gives t = 0, so the age is huge and the result is false.
                long t = s == null ? 0 : Long.parseLong(s.trim());
                return System.currentTimeMillis() - t < GATE_TTL_MS;
            } finally { r.close(); }
        } catch (Throwable t) { return false; }
    }

    private static void writeGate(Context ctx) {
        try {
            // Overwrites the marker with the current epoch milliseconds as decimal text, the
            // format gateFresh parses.
            FileOutputStream out = new FileOutputStream(new File(dir(ctx), GATE_MARKER));
            try { out.write(Long.toString(System.currentTimeMillis()).getBytes("UTF-8")); }
            finally { out.close(); }
        } catch (Throwable t) { Log.e(TAG, "writeGate: " + t); }
    }

    /** The opaque cover, drawn by the gate before the first check. */
    private static View cover(final Activity a) {
        FrameLayout f = new FrameLayout(a);
        f.setBackgroundColor(Color.WHITE);
        return f;
    }

    /** Relaunch the app's launcher activity in a fresh task, then end this process. */
    private static void resume(final Activity a) {
        a.runOnUiThread(new Runnable() { public void run() {
            try {
                Intent i = a.getPackageManager().getLaunchIntentForPackage(a.getPackageName());
                // NEW_TASK with CLEAR_TASK starts the launcher activity in a fresh task and clears
                // the activities of the existing one.
                if (i != null) { i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); a.startActivity(i); }
            } catch (Throwable t) { Log.e(TAG, "resume: " + t); }   // even a failed start lets the kill run
            // Exiting the process means the relaunched activity runs in a new process, so static
            // state here, such as sChecked and sBuild, starts over.
            HarikiExit.site(); System.exit(0);
        } });
    }

    /**
     * Runs r once the update check has answered. While the check runs, r waits;
     * when an update is pending, r is dropped.
     */
    public static void whenChecked(Runnable r) {
        // Under the same lock as checkDone, so each task either joins sAfterCheck before checkDone
        // drains the list or sees sCheckDone already true. No task falls between the two.
        synchronized (RosUpdater.class) {
            if (!sCheckDone) { Log.i(TAG, "waiting for the update check"); sAfterCheck.add(r); return; }
        }
        // The task runs on the caller's thread, and only if no step is waiting for the user at
        // this moment.
        if (updatePending()) { Log.i(TAG, "update pending - deferred task dropped"); return; }
        Log.i(TAG, "no update pending - deferred task goes ahead");
        r.run();
    }

    /** Marks the check as done and hands the waiting tasks back to whenChecked on the main thread. */
    private static void checkDone() {
        // The task list is copied and cleared under the lock, then run outside it, so whenChecked
        // can lock again without nesting.
        final Runnable[] tasks; synchronized (RosUpdater.class) {
            sCheckDone = true;
            tasks = sAfterCheck.toArray(new Runnable[0]);
            sAfterCheck.clear();
        }
        if (tasks.length == 0) return;
        // Each task goes back through whenChecked on the main thread, so the updatePending test is
        // made when the task actually runs, not when it was queued.
        new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
            for (Runnable t : tasks) whenChecked(t);
        } });
    }

    private static volatile Activity sDialogHost;              // activity the current dialog was shown on
    private static volatile Manifest sPendingManifest;         // manifest of the update being offered
    private static volatile boolean sPendingForced;

    /** Present a step on the live activity; re-run on resume (onResume delivers the fresh activity). */
    static void present(final Runnable step) {
        // sStep is set before the activity test, so a step given while no activity is live is
        // still shown by onActivityResumed later.
        sStep = step;
        final Activity a = sTop;
        if (a == null || a.isFinishing()) return;
        a.runOnUiThread(new Runnable() { public void run() {
            // Example: if a step is posted, and a newer step replaces sStep before this runnable
            // runs, the old one returns here without touching dialogs.
            if (sStep != step || sTop != a || a.isFinishing()) return;   // stale: a newer step or activity took over
            // Dismiss errors are ignored, such as those from a dialog whose activity window is
            // already gone.
            try { if (sDialog != null) sDialog.dismiss(); } catch (Throwable t) { }
            sDialog = null; sProgress = null;
            // Recorded so the watchdog can tell whether the current dialog sits on the live
            // activity.
            sDialogHost = a;
            try { step.run(); } catch (Throwable t) { Log.e(TAG, "present: " + t); }
        } });
    }

    /** Clears the current step and dismisses its dialog. */
    static void done() {
        // With sStep null, updatePending() turns false, and resumed activities stop re-showing
        // this step.
        sStep = null;
        final Dialog d = sDialog;
        sDialog = null; sProgress = null;
        final Activity a = sTop;
        // Without a dialog or a live activity there is nothing to dismiss. The fields above are
        // cleared either way.
        if (d == null || a == null) return;
        a.runOnUiThread(new Runnable() { public void run() { try { d.dismiss(); } catch (Throwable t) { } } });
    }

    // ===================== manifest =====================

    private static void checkNow(Activity a) {
        checkNowReal(a);
        // Set only after checkNowReal, and so after checkDone has released any waiting tasks.
        sCheckFinished = true;
    }

    private static void checkNowReal(Activity a) {
        try { checkNowInner(a); } catch (Throwable t) { Log.e(TAG, "check: " + t); }
        finally { checkDone(); }
    }

    private static void checkNowInner(Activity a) {
        Manifest m = null;
        // Any network, HTTP or JSON error is treated as having no manifest.
        try { m = fetchManifest(a); } catch (Throwable t) { Log.w(TAG, "manifest: " + t); }
        if (m == null) {
            // Offline or broken cdn: an already downloaded update must still be installable
            File apk = newestReadyApk(a);
            // forced is true, so offerInstall skips its prompt and goes straight to install.
            if (apk != null) offerInstall(a, apk, buildOf(apk), true, null);
            return;
        }
        int ours = build(a);
        Log.i(TAG, "manifest build=" + m.build + " min=" + m.min + " ours=" + ours);
        // A 0 for our own build means unknown and never triggers an offer. Every offer made here
        // is forced, which removes the "Later" button.
        if (ours != 0 && m.build > ours) {
            // Remembered so the watchdog can re-offer the update if its dialog is lost.
            sPendingManifest = m;
            sPendingForced = true;
            offerDownload(a, m, true);
        } else {
            // No newer build, so downloads at or below our build are deleted.
            cleanup(a, ours);
        }
    }

    private static Manifest fetchManifest(Context ctx) throws Exception {
        // The timestamp query makes each manifest URL distinct. Together with Cache-Control:
        // no-cache, this keeps a cached copy from being returned.
        HttpURLConnection c = (HttpURLConnection) new URL(cdn(ctx) + MANIFEST + "?_=" + System.currentTimeMillis()).openConnection();
        c.setConnectTimeout(CONNECT_MS); c.setReadTimeout(READ_MS);
        c.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (c.getResponseCode() != 200) throw new Exception("http " + c.getResponseCode());
            InputStream in = c.getInputStream();
            byte[] b = new byte[8192]; ByteArrayOutputStream s = new ByteArrayOutputStream(); int n;
            while ((n = in.read(b)) > 0) s.write(b, 0, n);
            in.close();
            JSONObject j = new JSONObject(s.toString("UTF-8"));
            Manifest m = new Manifest();
            m.build = j.getInt("build");
            // build, size, apk and sha256 are required, and getInt or getString throws if they are
            // missing. min and notes fall back to 0 and "".
            m.min = j.optInt("min", 0);
            m.size = j.getLong("size");
            m.apk = j.getString("apk");
            m.sha256 = j.getString("sha256").toLowerCase();
            m.notes = j.optString("notes", "");
            // m.apk is appended to the base URL in fetch, so a name containing '/' or ".." is
            // refused.
            if (m.apk.indexOf('/') >= 0 || m.apk.indexOf("..") >= 0) throw new Exception("bad apk name");
            return m;
        } finally { c.disconnect(); }
    }

    // ===================== downloads =====================

    /** Download folder under the app's external files dir. */
    private static File dir(Context ctx) {
        File d = new File(ctx.getExternalFilesDir(null), "update");
        d.mkdirs();
        return d;
    }

    /**
     * buildOf reverses this name pattern.
     */
    static File apkFile(Context ctx, int build) { return new File(dir(ctx), "ROS-Hariki-" + build + ".apk"); }

    private static int buildOf(File apk) {
        // Parses the digits between the prefix and ".apk". A name from apkFile for build 1234
        // gives 1234. Names ending ".part" or ".ok", or names too short for the slice, throw and
        // give 0.
        try { String n = apk.getName(); return Integer.parseInt(n.substring("ROS-Hariki-".length(), n.length() - ".apk".length())); }
        catch (Throwable t) { return 0; }
    }

    /** Highest-build verified apk, or null. */
    private static File newestReadyApk(Context ctx) {
        // With our build unknown, no candidate is considered.
        int ours = build(ctx); if (ours == 0) return null;
        File best = null, dir = dir(ctx);
        File[] fs = dir.listFiles(); if (fs == null) return null;
        // Starting the best value at our build means only strictly newer builds qualify.
        int bestB = ours;
        for (File f : fs) {
            int b = buildOf(f);
            // The ".ok" file is written by DownloadTask only after the hash matched.
            if (b > bestB && f.getName().endsWith(".apk") && new File(f.getPath() + ".ok").exists()) { bestB = b; best = f; }
        }
        return best;
    }

    /** Deletes downloads (with their .part/.ok files) at or below the given build. */
    private static void cleanup(Context ctx, int ours) {
        File[] fs = dir(ctx).listFiles(); if (fs == null) return;
        for (File f : fs) {
            // The suffixes are stripped first, so "X.apk.part" and "X.apk.ok" map to X.apk's build
            // and are deleted along with it.
            int b = buildOf(new File(f.getName().replace(".part", "").replace(".ok", "")));
            // b != 0 leaves files whose names do not follow the apkFile pattern.
            if (b != 0 && b <= ours) f.delete();
        }
    }

    private static final String[] UNIT = {"B", "KB", "MB", "GB"};

    private static String human(long bytes) {
        double v = bytes; int u = 0;
        // Divides by 1024 until below 1024 or at GB. For example, 1536 gives 1.5 KB and 3221225472
        // gives 3.0 GB.
        while (v >= 1024.0 && u < UNIT.length - 1) { v /= 1024.0; u++; }
        return String.format("%.1f %s", v, UNIT[u]);
    }

    // ===================== dialogs =====================

    private static void offerDownload(final Context ctx, final Manifest m, final boolean forced) {
        // While a download or install runs, no new offer is made.
        if (sBusy) return;
        File apk = apkFile(ctx, m.build);
        // Both the marker and a fresh size and hash check are required. Hashing can be slow, which
        // is why the watchdog calls this off the main thread.
        if (new File(apk.getPath() + ".ok").exists() && matches(apk, m)) {   // already downloaded and verified
            offerInstall(ctx, apk, m.build, forced, m.notes);
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("A new version of ROS Hariki is available (").append(human(m.size)).append(").");
        if (m.notes != null && m.notes.length() > 0) sb.append("\n\n").append(m.notes);
        if (forced) sb.append("\n\nThis update is required to play.");
        final String text = sb.toString();
        present(new Runnable() { public void run() {
            // This runs inside present's UI-thread runnable, where sTop was just confirmed live
            // and not finishing.
            AlertDialog.Builder b = new AlertDialog.Builder(sTop, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle("Update available")
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    // done() comes first so download's progress dialog replaces this prompt and
                    // sStep no longer points at it.
                    public void onClick(DialogInterface dd, int w) { done(); download(ctx, m, forced); }
                });
            // Forced offers get only "Update", and the dialog cannot be cancelled.
            if (!forced) b.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dd, int w) { done(); }
            });
            // Recorded so the next present or done call dismisses it.
            sDialog = b.show();
        } });
    }

    /** True when the file on disk has the manifest's size and SHA-256. */
    private static boolean matches(File apk, Manifest m) {
        // && evaluates the length first, so the file is hashed only when the size already matches.
        try { return apk.length() == m.size && sha256(apk).equals(m.sha256); }
        catch (Throwable t) { Log.w(TAG, "verify: " + t); return false; }
    }

    private static void showProgress(final String title) {
        present(new Runnable() { public void run() {
            ProgressDialog p = new ProgressDialog(sTop, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            p.setTitle(title);
            p.setMessage(sDetail.length() == 0 ? "Starting..." : sDetail);
            p.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Max 1000 means progress is in per-mille, matching the per1000 value computed in
            // fetch.
            p.setMax(1000);
            p.setProgress(sPer1000);
            p.setCancelable(false);
            p.show();
            sDialog = p;
            // sProgress lets progress() update this dialog from the download thread.
            sProgress = p;
        } });
    }

    private static void progress(final int per1000, final String detail) {
        // Values are stored first, so a dialog created later by showProgress starts from them.
        sPer1000 = per1000; sDetail = detail;
        final Activity a = sTop;
        final ProgressDialog p = sProgress;
        if (a == null || p == null) return;
        a.runOnUiThread(new Runnable() { public void run() {
            // If present or done replaced the dialog in the meantime, the stale update is dropped.
            if (sProgress != p) return;
            try { p.setProgress(per1000); p.setMessage(detail); } catch (Throwable t) { }
        } });
    }

    // ===================== download =====================

    private static void download(Context ctx, Manifest m, boolean forced) {
        // downloadReal runs only when HarikiUpdate.beforeDownload returns true.
        if (HarikiUpdate.beforeDownload(ctx, m, forced)) downloadReal(ctx, m, forced);
    }

    private static void downloadReal(final Context ctx, final Manifest m, final boolean forced) {
        // sBusy is set before the thread starts, so the watchdog and offerDownload do not launch a
        // second download.
        sBusy = true;
        sPer1000 = 0; sDetail = "";         // the bar paints from zero
        showProgress("Downloading update");
        new Thread(new DownloadTask(ctx, m, forced), "ros-update-dl").start();
    }

    static void failed(Context ctx, final Manifest m, final boolean forced, final String err) {
        // Retry goes through download() again, so beforeDownload is consulted on every retry.
        present(new Runnable() { public void run() {
            AlertDialog.Builder b = new AlertDialog.Builder(sTop, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle("Update failed")
                .setMessage("The download did not complete (" + err + ").")
                .setCancelable(false)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dd, int w) { done(); download(ctx, m, forced); }
                });
            if (!forced) b.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dd, int w) { done(); }
            });
            sDialog = b.show();
        } });
    }

    /** Bytes stream to a .part file, resuming a kept partial via HTTP Range, then it is renamed to apk. */
    static void fetch(Context ctx, Manifest m, File apk) throws Exception {
        File part = new File(apk.getPath() + ".part");
        // Example with size 1000: a 1200-byte .part is deleted and the download restarts, while a
        // 1000-byte .part is only renamed, with no request.
        long have = part.exists() ? part.length() : 0;
        if (have > m.size) { part.delete(); have = 0; }
        if (have == m.size) { if (!part.renameTo(apk)) throw new Exception("rename"); return; }
        HttpURLConnection c = (HttpURLConnection) new URL(cdn(ctx) + m.apk).openConnection();
        c.setConnectTimeout(CONNECT_MS); c.setReadTimeout(READ_MS);
        // Asks for bytes from the current length onward. The server answers 206 when it honours
        // the Range.
        if (have > 0) c.setRequestProperty("Range", "bytes=" + have + "-");
        try {
            int code = c.getResponseCode();
            if (code == 200 && have > 0) { have = 0; part.delete(); }   // server ignored the Range: start over
            else if (code != 200 && code != 206) throw new Exception("http " + code);
            long total = m.size, done = have;                           // % and speed count from the resumed offset
            long lastTap = 0; long resumeAt = System.currentTimeMillis(); long resumeDone = done;
            RandomAccessFile out = new RandomAccessFile(part, "rw");
            InputStream in = c.getInputStream();
            try {
                // After a 200 with a prior partial, have is 0 and the old .part was deleted, so
                // writing starts at byte 0 of a new file.
                out.seek(have);
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n); done += n;
                    long now = System.currentTimeMillis();
                    // Progress updates are limited to about one every 250 ms.
                    if (now - lastTap > 250) {
                        lastTap = now;
                        // The 1 ms floor keeps the speed division finite at the first update.
                        double dt = Math.max(0.001, (now - resumeAt) / 1000.0);
                        // Example: 3 MB done of 12 MB gives 1000*3/12 = 250. max(1, total) avoids
                        // dividing by zero when size is 0.
                        int per1000 = (int) (1000 * done / Math.max(1, total));
                        progress(per1000, human(done) + " / " + human(total)
                                + "   " + human((long) ((done - resumeDone) / dt)) + "/s");
                    }
                }
            } finally { in.close(); out.close(); }
            // The .part keeps the bytes received so far, so the next attempt resumes from that
            // length.
            if (done != total) throw new Exception("short read " + done + "/" + total);
            if (!part.renameTo(apk)) throw new Exception("rename");
        } finally { c.disconnect(); }
    }

    /**
     * Reads in 1 MiB chunks and returns 64 lowercase hex characters, the form Manifest.sha256 is
     * normalised to.
     */
    static String sha256(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        InputStream in = new FileInputStream(f);
        try {
            byte[] b = new byte[1048576]; int n;
            while ((n = in.read(b)) > 0) md.update(b, 0, n);
        } finally { in.close(); }
        StringBuilder s = new StringBuilder();
        // & 0xff turns each signed byte into 0..255, so -1 prints as "ff" and not as a
        // sign-extended value.
        for (byte v : md.digest()) s.append(String.format("%02x", v & 0xff));
        return s.toString();
    }

    // ===================== install =====================

    static void offerInstall(final Context ctx, final File apk, final int build, final boolean forced, final String notes) {
        // A forced install skips the confirmation dialog entirely.
        if (forced) { install(ctx, apk, build, forced, notes); return; }
        StringBuilder sb = new StringBuilder();
        sb.append("ROS Hariki build ").append(build).append(" is ready to install. The game will restart.");
        if (notes != null && notes.length() > 0) sb.append("\n\n").append(notes);
        final String text = sb.toString();
        present(new Runnable() { public void run() {
            AlertDialog.Builder b = new AlertDialog.Builder(sTop, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle("Update ready")
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton("Install", new DialogInterface.OnClickListener() {
                    // done() clears this prompt before install may present the permission prompt
                    // or the progress dialog.
                    public void onClick(DialogInterface dd, int w) { done(); install(ctx, apk, build, forced, notes); }
                });
            if (!forced) b.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dd, int w) { done(); }
            });
            sDialog = b.show();
        } });
    }

    private static void install(Context ctx, File apk, int build, boolean forced, String notes) {
        // installReal runs only when HarikiUpdate.beforeInstall returns true.
        if (HarikiUpdate.beforeInstall(ctx, apk, build, forced, notes)) installReal(ctx, apk, build, forced, notes);
    }

    private static void installReal(final Context ctx, final File apk, final int build, final boolean forced, final String notes) {
        // From API 26 the app needs the per-app install permission before it can hand over APKs.
        // Without it, the prompt is shown instead and retries this step on return.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !ctx.getPackageManager().canRequestPackageInstalls()) {
            // One-time capability screen: after allowing, our onResume re-shows exactly this step
            present(new InstallPermissionPrompt(ctx, apk, build, forced, notes));
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // No PackageInstaller sessions before API 21: hand the APK to the system installer.
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
            } catch (Throwable t) { Log.e(TAG, "legacy install: " + t); }
            return;
        }
        // sBusy stays set until SessionInstallTask clears it.
        sBusy = true;
        sPer1000 = 0; sDetail = "Preparing install...";
        showProgress("Installing update");
        new Thread(new SessionInstallTask(ctx, apk), "ros-update-install").start();
    }

    /** Installs through a PackageInstaller session; failures are passed to HarikiUpdate.sessionFailed. */
    static void session(Context ctx, File apk) throws Exception {
        // Any throwable from sessionReal is passed to HarikiUpdate.sessionFailed, and whatever
        // that returns is thrown.
        try { sessionReal(ctx, apk); }
        catch (Throwable t) { throw HarikiUpdate.sessionFailed(ctx, t); }
    }

    /**
     * Writes the APK as 'base.apk' into a new PackageInstaller session and commits it;
     * the result goes to RosUpdateReceiver.
     */
    private static void sessionReal(Context ctx, File apk) throws Exception {
        PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams sp = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Declaring the full size up front lets the installer reserve space for the session.
        sp.setSize(apk.length());
        int id = pi.createSession(sp);
        PackageInstaller.Session s = pi.openSession(id);
        try {
            // Writes the entire file as one entry from offset 0, with its known length.
            OutputStream out = s.openWrite("base.apk", 0, apk.length());
            InputStream in = new FileInputStream(apk);
            try {
                byte[] b = new byte[65536]; int n;
                while ((n = in.read(b)) > 0) out.write(b, 0, n);
                // fsync flushes the written bytes to the session before the stream closes and
                // commit is called.
                s.fsync(out);
            } finally { in.close(); out.close(); }
            Intent ri = new Intent(ctx, RosUpdateReceiver.class).setAction("com.roshariki.game.UPDATE_STATUS");
            // API 31 and later require an explicit mutability flag. Mutable lets the installer add
            // its status extras to the broadcast.
            int fl = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                    : PendingIntent.FLAG_UPDATE_CURRENT;
            // The session id is used as the request code, so each session gets its own
            // PendingIntent instead of updating an earlier one.
            PendingIntent pr = PendingIntent.getBroadcast(ctx, id, ri, fl);
            // commit returns without waiting. The outcome arrives later as a broadcast to
            // RosUpdateReceiver.
            s.commit(pr.getIntentSender());
        } finally { s.close(); }
    }

    /** Writes the gate marker only when the check has finished and no update is pending or downloaded. */
    public static void keepGate(Context ctx) {
        // Errors are swallowed, so callers are never interrupted by this method.
        try {
            String s;
            if (ctx == null) {
                s = "keepGate: no context, gate_ok.txt left alone";
            } else if (!sCheckFinished) {
                s = "keepGate: update check not finished, gate_ok.txt left alone";
            } else if (!updatePending() && sPendingManifest == null && !sBusy && newestReadyApk(ctx) == null) {
                writeGate(ctx);
                s = "keepGate: check finished, no update - gate_ok.txt written before our restart";
            } else {
                s = "keepGate: an update is pending or downloaded, gate_ok.txt left alone";
            }
            Log.i(TAG, s);
        } catch (Throwable t) { }
    }
}
