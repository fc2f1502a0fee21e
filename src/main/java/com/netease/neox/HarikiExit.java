/*
 * Reads why earlier runs of this app's process died and notes the code sites that led to an exit.
 * site() saves the caller's short class and method name, with the current time, into a files-dir
 * file through HarikiExitCore.addSite, and may keep the updater gate. check() runs once per
 * process. On API 30 and above it pulls the exit history through reflection and merges it with the
 * saved sites. It then writes a report for the entries HarikiExitCore.picks selects, and on a
 * foreground low-memory kill it records that kill.
 */
package com.netease.neox;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * Exit reasons via ApplicationExitInfo, read by reflection, plus the exit
 * sites noted before the process died. No-op below API 30.
 */
public final class HarikiExit {

    private HarikiExit() {}

    /** Invokes a no-arg method by name. */
    private static Object call(Object o, String m) throws Exception {
        // getMethod only finds public methods, so a name that is missing on this API level throws
        // NoSuchMethodException, and the caller's catch handles it.
        return o.getClass().getMethod(m).invoke(o);
    }

    private static Object optional(Object o, String m) {
        // Any failure gives null. Callers cast the result, so a getter that is missing or throws
        // still lets the entry through with a null field.
        try { return call(o, m); } catch (Throwable t) { return null; }
    }

    // Context fallback when ActivityThread has no current application.
    private static Context app;

    private static Context app() {
        try {
            // If this lookup fails or finds no application, the context saved by check() is used.
            // Before check() has run that context is null, and site() then ends in its catch and
            // logs.
            Object a = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return a != null ? (Context) a : app;
        } catch (Throwable t) { return app; }
    }

    /**
     * Note the calling method as an exit site in ros_exit_site, and keep the
     * gate when HarikiExitCore says that site needs it.
     */
    public static void site() {
        String at = null;
        try {
            // Index 0 is site() itself, so index 1 is the caller. A call from com.x.Foo.bar
            // records "Foo.bar".
            StackTraceElement f = new Throwable().getStackTrace()[1];
            String cls = f.getClassName();
            at = cls.substring(cls.lastIndexOf('.') + 1) + "." + f.getMethodName();
            File s = new File(app().getFilesDir(), HarikiExitCore.SITE);
            HarikiLowMemCore.writeText(s, HarikiExitCore.addSite(HarikiLowMemCore.readText(s),
                at, System.currentTimeMillis()));
        } catch (Throwable t) {
            Log.e("RosLowMem", "exit site: " + t);
        }
        try {
            // This step has its own try, so a failed site write still reaches the gate check. When
            // the stack lookup failed, at is null here.
            if (HarikiExitCore.keepsGate(at)) RosUpdater.keepGate(app());
        } catch (Throwable t) {
            Log.e("RosLowMem", "keep gate: " + t);
        }
    }

    private static boolean checked;
    static synchronized void check(Context c) {
        if (checked) return;
        // The flag is set before any work, so a failing check is not retried within the same
        // process.
        checked = true;
        app = c.getApplicationContext();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return; // getHistoricalProcessExitReasons needs API 30
        try {
            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            @SuppressWarnings("unchecked")
            List<Object> rs = (List<Object>) am.getClass().getMethod(
                "getHistoricalProcessExitReasons",
                String.class, int.class, int.class).invoke(am, c.getPackageName(), 0, HarikiExitCore.HISTORY);
            if (rs == null || rs.isEmpty()) return;
            long[] ts = new long[rs.size()];
            boolean[] helper = new boolean[rs.size()];
            long newest = 0;
            for (int i = 0; i < ts.length; i++) {
                Object r = rs.get(i);
                // getTimestamp is required: if the call fails, the catch at the end aborts the
                // whole check.
                ts[i] = (Long) call(r, "getTimestamp");
                newest = Math.max(newest, ts[i]);
                // -1 stands in for the uid when getRealUid is missing or does not return an
                // Integer.
                Object uid = optional(r, "getRealUid");
                helper[i] = HarikiExitCore.helper((String) optional(r, "getProcessName"), c.getPackageName(),
                    uid instanceof Integer ? (Integer) uid : -1, (String) optional(r, "getDescription"));
            }
            File dev = c.getExternalFilesDir(null);
            // Sites saved on external storage and in the files dir.
            String saved = HarikiLowMemCore.readText(dev == null ? null
                : new File(dev, HarikiExitCore.PY_SITE)) + "\n"
                + HarikiLowMemCore.readText(new File(c.getFilesDir(), HarikiExitCore.SITE));
            String[] sites = HarikiExitCore.sites(ts, helper, saved);
            File seen = new File(c.getFilesDir(), HarikiExitCore.SEEN);
            int[] pick = HarikiExitCore.picks(ts, helper, sites, HarikiExitCore.readLong(seen));
            // The newest timestamp is written right after picks has read the old one, so an
            // exception later in the loop still moves the seen mark forward.
            HarikiLowMemCore.writeText(seen, String.valueOf(newest)); // newest entry seen
            StringBuilder sb = new StringBuilder();
            boolean gameKill = false;
            String last = null;
            for (int i : pick) {
                Object r = rs.get(i);
                int reason = (Integer) call(r, "getReason");
                int importance = (Integer) call(r, "getImportance");
                last = HarikiExitCore.lastLine(ts[i], reason, (String) optional(r, "getDescription"),
                    sites[i]);
                // Trace read capped by HarikiExitCore.traceRead.
                byte[] trace = null;
                if (HarikiExitCore.wantsTrace(reason)) {
                    InputStream in = (InputStream) call(r, "getTraceInputStream");
                    // The stream is closed in finally even when head throws.
                    if (in != null) try {
                        trace = HarikiExitCore.head(in, HarikiExitCore.traceRead(reason));
                    } finally { in.close(); }
                }
                String line = HarikiExitCore.report(reason, (Integer) call(r, "getStatus"),
                    importance, (Long) call(r, "getPss"),
                    (Long) call(r, "getRss"), ts[i], (String) call(r, "getDescription"),
                    trace, Build.VERSION.SDK_INT, sites[i]);
                sb.append(line);
                // Only the first line goes to the log, while the whole report line is appended for
                // the file.
                Log.i("RosLowMem", line.split("\n")[0]);
                // A low-memory kill while in front.
                gameKill |= reason == ApplicationExitInfo.REASON_LOW_MEMORY
                    && HarikiExitCore.inFront(importance);
            }
            // Without an external files dir the report is not written, but the last line and the
            // kill note below still are.
            if (sb.length() > 0 && dev != null)
                HarikiLowMemCore.writeText(new File(dev, HarikiExitCore.FILE), sb.toString());
            if (last != null) HarikiLowMemCore.writeText(
                new File(c.getFilesDir(), HarikiLowMemCore.EXIT_LAST), last);
            // gameKill is ORed over all picked entries, so noteKill runs at most once per check
            // even when several of them match.
            if (gameKill) HarikiLowMemCore.noteKill(HarikiLowMem.totalMem(c),
                HarikiLowMem.renderer(c), HarikiLowMem.setting(c), c.getFilesDir(), dev);
        } catch (Throwable t) {
            Log.e("RosLowMem", "exit reason: " + t);
        }
    }

}
