/*
 * Guards RosUpdater's self-update at three points: before a download, before an APK is handed to
 * the installer, and after the installer reports a failure. Each point first calls sweep, which
 * reads this app's PackageInstaller sessions, lets HarikiUpdateCore.plan choose which to abandon,
 * and keeps a ledger of when each session was first seen. HarikiUpdateCore makes the space, wait
 * and retry decisions; this class gathers the platform facts and acts on the answer with dialogs,
 * toasts or a delayed re-run of RosUpdater's install. The attempt marker written before an install
 * is read back after a failure to find the target build and APK.
 */
package com.netease.neox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Storage and install-session housekeeping around RosUpdater's self-update.
 *
 * Before a download or an install it sweeps stale package installer sessions,
 * cleans old files out of the update directory and checks for free space.
 * When something is in the way it shows a dialog with a way to retry instead
 * of letting the updater go on.
 */
public final class HarikiUpdate {
    /** RosUpdater's internals, reached through reflection. */
    static final String UPDATER = "com.netease.neox.RosUpdater";
    /**
     * Used through cls to build the download signature; if the nested class is missing, cls yields
     * Object.class, the method lookup fails and call only logs it.
     */
    static final String MANIFEST = UPDATER + "$Manifest";

    /** PackageInstaller.EXTRA_* - quoted by value so this file builds on every SDK. */
    static final String EXTRA_STATUS = "android.content.pm.extra.STATUS";
    static final String EXTRA_MESSAGE = "android.content.pm.extra.STATUS_MESSAGE";
    static final String EXTRA_SESSION = "android.content.pm.extra.SESSION_ID";

    /**
     * Shared by every log line of the update flow.
     */
    static final String TAG = "RosUpdate";

    /** Dialog theme: AlertDialog.THEME_DEVICE_DEFAULT_LIGHT. */
    static final int THEME_LIGHT = 5;

    /** Log names of HarikiUpdateCore.decide()'s results. */
    private static final String[] WHAT =
            {"install", "wait", "ask", "hold"};

    /** Build whose install the user just retried from a dialog. */
    private static volatile int sApproved;
    /** A delayed install re-check is already scheduled. */
    private static volatile boolean sRecheck;
    /** When the last install was handed on; 0 when none is pending. */
    private static volatile long sStartedAt;

    /**
     * Static helpers only; no instances.
     */
    private HarikiUpdate() {}

    /**
     * Called before the updater downloads an update. Cleans up the update
     * directory and checks that the download fits; when it does not, shows a
     * dialog that retries the download and returns false.
     */
    public static boolean beforeDownload(final Context ctx, final Object manifest,
                                         final boolean forced) {
        try {
            // Both fields are read reflectively; a missing field throws into the catch below, so
            // the download then goes ahead unchecked.
            final int build = intField(manifest, "build");
            final long size = longField(manifest, "size");

            final File stage = updateDir(ctx);
            // An abandonId of -1 names no extra session to abandon; failed is false because nothing
            // has gone wrong yet.
            final HarikiUpdateCore.Plan plan = sweep(ctx, -1, false);
            // files are only removed when no install session is left over
            Log.i(TAG, "before download " + build + ": " +
                    (plan.left > 0 ? "cleanup skipped, " + plan
                                 : HarikiUpdateCore.cleanupExcept(stage, build)));
            // The bytes still needed come from HarikiUpdateCore, given the manifest size and what
            // have reports for this build in the update directory.
            final long need = HarikiUpdateCore.downloadNeed(size, HarikiUpdateCore.have(stage, build));
            // Checks the need against both the update directory and the data partition; free gives
            // -1 when a size cannot be read. A positive result is the number of bytes missing.
            final long missing = HarikiUpdateCore.shortBy(need, free(stage), free(dataDir()));
            // Zero or less means the download fits.
            if (missing <= 0) return true;

            Log.w(TAG, "download " + build + ": " + missing + " B short (need " + need + ")");
            // Retry calls RosUpdater's download with the same manifest and forced flag.
            dialog(ctx, "Not enough storage", HarikiUpdateCore.freeUpText(missing, need), new Runnable() {
                @Override public void run() {
                    call(ctx, "download", new Class<?>[] { Context.class, cls(MANIFEST), boolean.class },
                            manifest, forced);
                }
            });
            // False tells the updater not to download now; the dialog's Retry takes over.
            return false;
        } catch (Throwable t) {
            Log.e(TAG, "beforeDownload: " + t);
            return true;   // never make things worse: let the updater go on
        }
    }

    /**
     * Called before the downloaded APK is handed to the installer.
     *
     * Depending on the pending sessions and the last recorded attempt it
     * installs, waits for a running install, asks whether to try again, or
     * holds off and looks again later. Before an install it cleans up the
     * update directory, checks for free space and records the attempt.
     */
    public static boolean beforeInstall(final Context ctx, final File apk, final int build,
                                        final boolean forced, final String notes) {
        try {
            // sApproved matches only after retryInstall ran for this build, and it is cleared at
            // once, so one approval covers a single call.
            final boolean retry = sApproved == build;
            sApproved = 0;
            final long now = System.currentTimeMillis();
            final HarikiUpdateCore.Plan plan = sweep(ctx, -1, false);
            // 0 when RosUpdater cannot report the running build.
            final int own = ownBuild(ctx);
            // The same marker file is read by sessionFailed and onStatus to find the build and APK
            // of the last attempt.
            final File mark = new File(ctx.getFilesDir(), HarikiUpdateCore.MARKER);
            final String marked = HarikiLowMemCore.readText(mark);
            // The elapsed time is -1 unless an install was handed on in this process and not yet
            // reset by a failure. The result indexes WHAT: 0 install, 1 wait, 2 ask, 3 hold.
            final int decision = HarikiUpdateCore.decide(plan,
                    sStartedAt > 0 ? now - sStartedAt : -1L,
                    retry, marked, build, own, now);
            Log.i(TAG, "before install " + build + " (own " + own + (retry ? ", Retry" : "") + "): " + plan
                    + " -> " + WHAT[decision]);

            // another install is still in progress
            if (decision == HarikiUpdateCore.WAIT) {
                // With a live session the user is only told to wait; otherwise install is called
                // again after 90 s plus recheck's extra second.
                if (plan.live) toast(ctx, HarikiUpdateCore.WAIT_TEXT);
                else recheck(ctx, apk, build, forced, notes, HarikiUpdateCore.START_GRACE_MS);
                return false;
            }
            if (decision == HarikiUpdateCore.HOLD) {
                // Holds for the time holdLeft derives from the marker, then calls install again.
                recheck(ctx, apk, build, forced, notes, HarikiUpdateCore.holdLeft(marked, now));
                return false;
            }

            // A null APK counts as 0 bytes, so the later space check uses installNeed(0).
            final long apkSize = apk == null ? 0 : apk.length();
            final long free = free(dataDir());
            // One Runnable serves both the "not finished" and the storage dialogs; pressing Retry
            // sets sApproved, so the next call for this build sees retry as true.
            final Runnable again = retryInstall(ctx, apk, build, forced, notes);
            if (decision == HarikiUpdateCore.ASK) {
                Log.w(TAG, "install " + build + " did not finish last time (still " + own + ")");
                // The marker shows an earlier install that never finished, because the running
                // build is still own.
                dialog(ctx, "Update not finished", HarikiUpdateCore.againText(build, free, apkSize), again);
                return false;
            }

            // keeps the files of the build about to be installed
            Log.i(TAG, "cleanup: " + HarikiUpdateCore.cleanupExcept(updateDir(ctx), build));

            // Without install permission this returns true before the space check and before the
            // attempt is recorded, so no marker or start time is written.
            if (!canInstall(ctx)) return true;
            // Only the APK size feeds the need here, and it is checked against the data partition
            // alone.
            final long need = HarikiUpdateCore.installNeed(apkSize);
            final long missing = HarikiUpdateCore.shortBy(need, free);
            if (missing > 0) {
                Log.w(TAG, "install " + build + ": " + missing + " B short (need " + need + ")");
                dialog(ctx, "Not enough storage", HarikiUpdateCore.freeUpText(missing, need), again);
                return false;
            }
            // record the attempt so the next start can tell whether it finished
            HarikiLowMemCore.writeText(mark,
                    HarikiUpdateCore.marker(build, own, apk == null ? "" : apk.getPath(), now));
            // Lets the next beforeInstall pass the elapsed time to decide; sessionFailed and a
            // failed status reset it to 0.
            sStartedAt = now;
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "beforeInstall: " + t);
            return true;
        }
    }

    /** Runs the updater's install again, marked as approved by the user. */
    private static Runnable retryInstall(final Context ctx, final File apk,
                                         final int build, final boolean forced, final String notes) {
        // A live Activity is preferred as the context for RosUpdater's install, with the given
        // context as fallback. sApproved is set before the call so the next beforeInstall for this
        // build counts as a user retry.
        return new Runnable() {
            @Override public void run() {
                sApproved = build;
                final Activity host = host(ctx);
                call(host != null ? host : ctx, "install",
                        new Class<?>[] { Context.class, File.class, int.class, boolean.class, String.class },
                        apk, build, forced, notes);
            }
        };
    }

    /** Runs the updater's install again after a delay; only one is scheduled at a time. */
    private static void recheck(final Context ctx, final File apk, final int build,
                                final boolean forced, final String notes, final long waited) {
        // sRecheck is cleared only when the delayed Runnable runs, so at most one recheck is
        // pending; later requests are dropped, not rescheduled.
        if (sRecheck) return;
        sRecheck = true;
        // Whole seconds only: 90000 ms logs as 90 s, and the run starts at 91 s.
        Log.i(TAG, "look again in " + waited / 1000 + " s");
        // Posted to the main looper, so this can be called from any thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                sRecheck = false;
                final Activity host = host(ctx);
                call(host != null ? host : ctx, "install",
                        new Class<?>[] { Context.class, File.class, int.class, boolean.class, String.class },
                        apk, build, forced, notes);
            }
        }, waited + 1000);
    }

    /** Whether the app may request package installs; true when it cannot be told. */
    static boolean canInstall(Context ctx) {
        // Below API 26 there is no per-app install permission to check. The method is looked up
        // reflectively, and any failure counts as allowed.
        if (Build.VERSION.SDK_INT < 26) return true;
        try {
            PackageManager pm = ctx.getPackageManager();
            return (Boolean) pm.getClass().getMethod("canRequestPackageInstalls").invoke(pm);
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Posts to the main looper so callers on any thread can show a toast; failures are only
     * logged.
     */
    static void toast(final Context ctx, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                try {
                    Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
                } catch (Throwable t) {
                    Log.w(TAG, "toast: " + t);
                }
            }
        });
    }

    /**
     * Opening the install session failed. Sweeps sessions, cleans up and
     * returns an exception whose message explains the failure with the free
     * space and the APK size.
     */
    public static Exception sessionFailed(Context ctx, Throwable t) {
        // Worked out before the try, so the fallback exception still has a text; with no message
        // it uses the throwable's own string form.
        final String why = String.valueOf(t.getMessage() != null ? t.getMessage() : t);
        try {
            // No install is pending any more, so the next beforeInstall passes -1 as elapsed time.
            sStartedAt = 0L;
            // failed=true lets the plan treat the remaining sessions as broken.
            Log.e(TAG, "session: " + t + "; " + sweep(ctx, -1, true));
            File apk = null;
            final File attempt = new File(ctx.getFilesDir(), HarikiUpdateCore.MARKER);
            final String mark = HarikiLowMemCore.readText(attempt);
            // markerTarget is above 0 only when the marker names a build; cleanup then keeps that
            // build's files.
            final int build = HarikiUpdateCore.markerTarget(mark);
            if (build > 0)
                HarikiUpdateCore.cleanupExcept(updateDir(ctx), build);
            final String kept = HarikiUpdateCore.markerPath(mark);
            if (kept != null) apk = new File(kept);
            // With no recorded path the APK size is 0; File.length also gives 0 for a file that no
            // longer exists.
            return new Exception(HarikiUpdateCore.failureText(why, free(dataDir()),
                    apk != null ? apk.length() : 0), t);
        } catch (Throwable ignored) {
            // Any failure while gathering details still yields an exception with the original
            // cause.
            return new Exception(why, t);
        }
    }

    /** Handles a status broadcast from the package installer. */
    public static void onStatus(Context ctx, Intent i) {
        try {
            // -999 stands in when the extra is missing; it matches neither branch below and is
            // handled as a failure.
            final int status = i.getIntExtra(EXTRA_STATUS, -999);
            final String message = i.getStringExtra(EXTRA_MESSAGE);
            Log.i(TAG, "install status " + status + " " + message);

            // success
            if (status == 0) return;

            // the installer needs the user's confirmation
            if (status == -1) {
                // The installer's own confirmation intent gets NEW_TASK because ctx need not be an
                // Activity.
                Parcelable p = i.getParcelableExtra(Intent.EXTRA_INTENT);
                if (p instanceof Intent) {
                    ((Intent) p).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity((Intent) p);
                }
                return;
            }

            // failed: abandon the session, clean up and offer a retry
            sStartedAt = 0L;
            // The session id from the broadcast is abandoned as well as whatever the plan gives
            // up; -1 when the extra is missing names none.
            Log.w(TAG, "install failed: "
                    + sweep(ctx, i.getIntExtra(EXTRA_SESSION, -1), false));
            final File attempt = new File(ctx.getFilesDir(), HarikiUpdateCore.MARKER);
            final String mark = HarikiLowMemCore.readText(attempt);
            // The marker supplies both the target build and the APK path; either may be missing.
            final int build = HarikiUpdateCore.markerTarget(mark);
            final String apk = HarikiUpdateCore.markerPath(mark);
            if (build > 0)
                Log.i(TAG, "after failure: " + HarikiUpdateCore.cleanupExcept(updateDir(ctx), build));

            final String why = HarikiUpdateCore.failureText(message,
                    free(dataDir()), apk != null ? new File(apk).length() : 0);
            // Retry is offered only when the marker names a build and its APK still exists,
            // reinstalling with forced=true and no notes. With no host Activity, dialog returns
            // false and a toast shows the text instead.
            if (!dialog(ctx, "Update not installed", why,
                    build > 0 && apk != null && new File(apk).isFile()
                            ? retryInstall(ctx, new File(apk), build, true, null) : null))
                Toast.makeText(ctx, why, Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
            Log.e(TAG, "onStatus: " + t);
        }
    }

    /**
     * Looks at this app's package installer sessions, abandons the ones the
     * plan gives up (and the given session, if any) and remembers when each
     * remaining session was first seen.
     */
    static HarikiUpdateCore.Plan sweep(Context ctx, int abandonId, boolean failed) {
        // Every installer call goes through reflection; any failure here returns an empty Plan, so
        // callers never see an exception.
        try {
            final long now = System.currentTimeMillis();
            PackageManager pm = ctx.getPackageManager();
            Object installer = pm.getClass().getMethod("getPackageInstaller").invoke(pm);
            List<?> mine = (List<?>) installer.getClass().getMethod("getMySessions").invoke(installer);

            // session id -> when it was first seen
            final File ledger = new File(ctx.getFilesDir(), HarikiUpdateCore.SEEN);
            // The ledger keeps first-seen times across restarts, keyed by session id.
            final Map<Integer, Long> seen = HarikiUpdateCore.parseSeen(HarikiLowMemCore.readText(ledger));
            List<HarikiUpdateCore.Session> out = new ArrayList<HarikiUpdateCore.Session>();
            Map<Integer, Long> keep = new HashMap<Integer, Long>();
            // Each session is read in its own try, so one unreadable entry is skipped. Its id is
            // already in keep by then, so it stays in the ledger.
            for (Object s : mine) {
                try {
                    final int id = (Integer) s.getClass().getMethod("getSessionId").invoke(s);
                    final Long when = seen.get(id);
                    // Sessions seen before keep their first time; new ones are stamped now.
                    keep.put(id, when != null ? when : now);
                    // tri gives 1, 0 or -1 for unknown. active is true only on a definite 1, while
                    // committed and sealed pass all three states to the plan; sealed falls back to
                    // the private field.
                    final boolean active = tri(s, "isActive", null) == 1;
                    final int committed = tri(s, "isCommitted", null);
                    final int sealed = tri(s, "isSealed", "sealed");
                    final float progress = progress(s);
                    try {
                        // longCall gives 0 when the creation time cannot be read; age then works
                        // from the ledger time.
                        final long age = HarikiUpdateCore.age(longCall(s, "getCreatedMillis"),
                                when, now);
                        out.add(new HarikiUpdateCore.Session(id, active, committed, sealed, progress, age));
                    } catch (Throwable ignored) {}
                } catch (Throwable ignored) {}
            }
            // The plan sees every readable session along with abandonId and the failed flag.
            final HarikiUpdateCore.Plan plan = HarikiUpdateCore.plan(out, abandonId, failed);
            Log.i(TAG, "sessions " + out + ": " + plan);
            final Method abandon = installer.getClass().getMethod("abandonSession", int.class);
            // Ids are dropped from the ledger even when abandoning fails; sessions no longer
            // listed by getMySessions never enter keep, so they drop out too.
            for (int id : plan.abandon) {
                try { abandon.invoke(installer, id); } catch (Throwable t) {
                    Log.w(TAG, "abandon " + id + ": " + t);
                }
                keep.remove(id);
            }
            // the given session is abandoned as well, unless the plan already did
            if (abandonId >= 0 && !plan.abandon.contains(abandonId)) {
                try { abandon.invoke(installer, abandonId); } catch (Throwable ignored) {}
            }
            // Rewrites the ledger with only the sessions still held.
            HarikiLowMemCore.writeText(ledger, HarikiUpdateCore.formatSeen(keep));
            return plan;
        } catch (Throwable t) {
            Log.w(TAG, "sessions: " + t);
            return new HarikiUpdateCore.Plan();
        }
    }

    /**
     * A boolean getter as 1 or 0, falling back to the given field when the
     * method fails; -1 when neither can be read.
     */
    static int tri(Object o, String method, String field) {
        // For example, with isSealed unavailable the private "sealed" field is read instead; if
        // neither can be read the result is -1.
        try {
            return (Boolean) o.getClass().getMethod(method).invoke(o) ? 1 : 0;
        } catch (Throwable t) {
            if (field != null) try {
                Field f = o.getClass().getDeclaredField(field);
                f.setAccessible(true);
                return f.getBoolean(o) ? 1 : 0;
            } catch (Throwable ignored) {}
            return -1;
        }
    }

    /**
     * 0 when the progress cannot be read.
     */
    static float progress(Object o) {
        try { return (Float) o.getClass().getMethod("getProgress").invoke(o); }
        catch (Throwable t) { return 0f; }
    }

    /**
     * Reads a long getter reflectively; 0 when it fails or returns no Long.
     */
    static long longCall(Object o, String m) {
        try { return (Long) o.getClass().getMethod(m).invoke(o); }
        catch (Throwable t) { return 0L; }
    }

    /** The updater's download directory. */
    static File updateDir(Context ctx) {
        // Relative to the app's external files directory.
        return new File(ctx.getExternalFilesDir(null), "update");
    }

    /**
     * The data partition that installs are checked against.
     */
    static File dataDir() { return Environment.getDataDirectory(); }

    /**
     * -1 marks an unknown size, for a null file or a failed query.
     */
    static long free(File f) {
        if (f == null) return -1;
        try { return f.getUsableSpace(); } catch (Throwable t) { return -1; }
    }

    /** The build that is running, as RosUpdater reports it; 0 when unknown. */
    static int ownBuild(Context ctx) {
        // Calls RosUpdater.build(Context); a failed call returns null, which becomes 0.
        Object b = call(ctx, "build", new Class<?>[] { Context.class });
        return b instanceof Integer ? (Integer) b : 0;
    }

    /**
     * Object.class as fallback keeps signatures buildable; the later method lookup then fails and
     * is logged.
     */
    static Class<?> cls(String name) {
        try { return Class.forName(name); } catch (Throwable t) { return Object.class; }
    }

    /** Calls a static RosUpdater method with the context as first argument. */
    static Object call(Context ctx, String name, Class<?>[] args, Object... rest) {
        try {
            // args must list Context first and then the types of rest in order. Any failure,
            // including one thrown inside the method, is logged and gives null.
            Method m = Class.forName(UPDATER).getDeclaredMethod(name, args);
            m.setAccessible(true);
            // The context is put in front of the caller's arguments to match the first entry of
            // args.
            Object[] full = new Object[rest.length + 1];
            full[0] = ctx;
            System.arraycopy(rest, 0, full, 1, rest.length);
            return m.invoke(null, full);
        } catch (Throwable t) {
            Log.e(TAG, "call " + name + ": " + t);
            return null;
        }
    }

    /**
     * Throws on a missing field so the caller's catch decides what happens.
     */
    static int intField(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    /**
     * Same as intField, for long fields.
     */
    static long longField(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getLong(o);
    }

    /**
     * An Activity that can show a dialog: the context itself, or one of
     * RosUpdater's remembered activities; null when none is usable.
     */
    static Activity host(Context ctx) {
        // A finishing Activity cannot host a dialog. After the context itself, sTop is tried
        // before sDialogHost.
        if (ctx instanceof Activity && !((Activity) ctx).isFinishing()) return (Activity) ctx;
        for (final String f : new String[] { "sTop", "sDialogHost" }) {
            try {
                final Field field = Class.forName(UPDATER).getDeclaredField(f);
                field.setAccessible(true);
                final Object o = field.get(null);
                if (o instanceof Activity && !((Activity) o).isFinishing()) return (Activity) o;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    static boolean dialog(Context ctx, String title, String message, Runnable retry) {
        // By default the dialog also offers the storage settings button.
        return dialog(ctx, title, message, retry, true);
    }

    /**
     * Shows a dialog with an optional Retry button and, when asked for, a
     * button to the storage settings. Returns false when there is no
     * activity to show it on.
     */
    static boolean dialog(final Context ctx, final String title, final String message,
                          final Runnable retry, final boolean space) {
        // Without a usable Activity nothing is shown, and the false result lets callers fall back,
        // for example to a toast.
        final Activity a = host(ctx);
        if (a == null) return false;
        a.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    // Not cancelable, so the user has to press one of the buttons.
                    AlertDialog.Builder b = new AlertDialog.Builder(a, THEME_LIGHT)
                            .setTitle(title)
                            .setMessage(message)
                            .setCancelable(false);
                    if (retry != null)
                        b.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) { retry.run(); }
                        });
                    if (space)
                        b.setNegativeButton("Storage settings", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) {
                                try {
                                    a.startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
                                } catch (Throwable t) {
                                    Log.w(TAG, "storage settings: " + t);
                                }
                            }
                        });
                    // OK is added only when there is no Retry, so the dialog always has a button
                    // that closes it.
                    if (retry == null) b.setNeutralButton("OK", null);
                    b.show();
                } catch (Throwable t) {
                    Log.e(TAG, "dialog: " + t);
                }
            }
        });
        // True means the dialog was posted to the UI thread; a failure while showing it is only
        // logged.
        return true;
    }
}
