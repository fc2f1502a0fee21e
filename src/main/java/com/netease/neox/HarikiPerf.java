/*
 * Gathers display, memory and GPU facts into static state and uses them to choose a frame-rate
 * preset, rewrite the saved fps setting, pick a display mode and watch thermal status. init fills
 * the shared volatile fields, and every other entry point reads them, calling init first when
 * needed. apply writes a summary line and starts a one-time background fetch of tuning values
 * ("knobs"), which later replace the built-in ones and rewrite the line. onResume starts a daemon
 * polling thread that reads the current knobs on each pass to decide whether to sample heat and
 * how long to sleep, and command and displayMode turn a requested fps into a preferred display
 * mode id.
 */
package com.netease.neox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Measures and observes.
 */
public final class HarikiPerf {

    static final String TAG = "RosPerf";

    /** Command prefix. */
    static final String SCHEME = "hariki-perf:";

    /**
     * Set only at the end of a successful init, so ensure calls init again on a later entry point
     * if an earlier attempt threw.
     */
    private static volatile boolean ready;
    /** Max supported refresh rate. */
    private static volatile float hz = 60f;
    /** Whether this is a high-refresh device. */
    private static volatile boolean high;
    /** Lobby live frame rate. */
    private static volatile int lobby = HarikiPerfCore.LOBBY_FPS;
    /** Supported display modes summary. */
    private static volatile String modes = "-";
    /** Device manufacturer and model. */
    private static volatile String model = "?";
    /** Packaged preset fps. -1 means do not change settings. */
    private static volatile int presetFps = -1;

    /** Remote tuning values. */
    private static volatile double[] knobs = HarikiPerfCore.knobs(null);
    /** Whether remote fetch has finished or is in progress. */
    private static volatile boolean fetched;

    /** Last observed thermal headroom API support state. */
    private static int headroomApi = -1;

    /** Last observed thermal state. */
    private static int lastStatus = -2;

    /**
     * Weak so that command can reach the last resumed activity without keeping a finished activity
     * alive.
     */
    private static volatile WeakReference<Activity> game = new WeakReference<Activity>(null);
    /** Requested preferred refresh rate. */
    private static volatile int fastFps;

    /** Whether the thermal polling loop has started. */
    private static volatile boolean polling;
    /**
     * Holds only static state and is never instantiated.
     */
    private HarikiPerf() {}

    /** Builds local perf observation state. */
    static synchronized void init(Context a) {
        // Any failure is logged and leaves ready false, so fields keep their defaults (60 Hz,
        // lobby 30, presetFps -1) until a later init succeeds.
        try {
            hz = maxRefresh(a);
            File files = a.getFilesDir();
            long mem = HarikiLowMem.totalMem(a);
            String gpu = HarikiLowMem.renderer(a);
            int escalation = HarikiLowMemCore.readInt(new File(files, HarikiLowMemCore.ESCALATION));
            // high and lobby use the tier computed with the literal "auto" setting, so the user's
            // own setting never changes them; only presetFps below follows the effective setting.
            String autoTier = HarikiLowMemCore.tier(mem, gpu, "auto", escalation);
            high = HarikiPerfCore.highFps(autoTier, hz);
            lobby = HarikiPerfCore.lobbyFps(autoTier, hz);

            // Effective tier decides the packaged fps; an unknown renderer counts as weak.
            String tier = HarikiLowMemCore.tier(mem, gpu, HarikiLowMem.setting(a), escalation);
            boolean weakGpu = gpu == null || gpu.trim().length() == 0 || HarikiLowMemCore.weakGpu(gpu);
            // presetFps stays -1 whenever the effective tier does not write settings, which
            // graphicsJson passes on as "do not change settings".
            presetFps = HarikiLowMemCore.writesSettings(tier)
                    ? HarikiLowMemCore.frameRateLevel(tier, weakGpu, false, null) : -1;

            modes = modesOf(a);
            model = Build.MANUFACTURER + "_" + Build.MODEL;
            ready = true;
        } catch (Throwable e) {
            Log.e(TAG, "init: " + e);
        }
    }

    /**
     * Not synchronized itself: the volatile flag gives a cheap check, and init's lock keeps two
     * concurrent first calls from running at once.
     */
    private static void ensure(Context a) {
        if (!ready) {
            init(a);
        }
    }

    /** Produces graphics JSON for the renderer. */
    public static String graphicsJson(int resolveFactor) {
        // Reads whatever high and presetFps hold now, so it returns the defaults (false, -1) if
        // init has not yet succeeded.
        return HarikiPerfCore.graphicsJson(resolveFactor, high, presetFps);
    }

    /** Gets the highest supported active-display refresh rate. */
    static float maxRefresh(Context a) {
        Display d = ((WindowManager) a.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The current rate can be lower than what the panel supports; for example, a panel running
        // at 60 with a 120 Hz mode at the same size yields 120 from the max below.
        float max = d.getRefreshRate();
        Object best = bestMode(d);
        if (best != null) {
            try {
                float m = (Float) best.getClass().getMethod("getRefreshRate").invoke(best);
                max = Math.max(max, m);
            } catch (Throwable ignored) {
            }
        }
        return max;
    }

    /** Finds the highest-rate mode for the active resolution. */
    static Object bestMode(Display d) {
        // Display modes appeared in API 23; on older devices maxRefresh falls back to the current
        // refresh rate only.
        if (Build.VERSION.SDK_INT < 23) {
            return null;
        }
        try {
            Object active = Display.class.getMethod("getMode").invoke(d);
            Object[] all = (Object[]) Display.class.getMethod("getSupportedModes").invoke(d);
            // Starting from the active mode guarantees the result is never slower than the current
            // mode, and only modes with the same physical size can win.
            Object best = active;
            for (Object m : all) {
                if (size(m) == size(active) && rate(m) > rate(best)) {
                    best = m;
                }
            }
            return best;
        } catch (Throwable e) {
            Log.e(TAG, "modes: " + e);
            return null;
        }
    }

    /**
     * Returns mode table as [sizes, rates, ids, activeSize].
     */
    static Object[] modeTable(Display d) {
        if (Build.VERSION.SDK_INT < 23) {
            return null;
        }
        try {
            Object active = Display.class.getMethod("getMode").invoke(d);
            Object[] all = (Object[]) Display.class.getMethod("getSupportedModes").invoke(d);
            // The three arrays are parallel: index i of sizes, rates and ids describes the same
            // supported mode, which is how pickMode's index maps back to an id.
            long[] sizes = new long[all.length];
            float[] rates = new float[all.length];
            int[] ids = new int[all.length];
            for (int i = 0; i < all.length; i++) {
                sizes[i] = size(all[i]);
                rates[i] = rate(all[i]);
                ids[i] = (Integer) all[i].getClass().getMethod("getModeId").invoke(all[i]);
            }
            // The active size is autoboxed to a Long, which is why callers cast t[3] with (Long).
            return new Object[]{sizes, rates, ids, size(active)};
        } catch (Throwable e) {
            Log.e(TAG, "mode table: " + e);
            return null;
        }
    }

    /** Summarizes the default display's modes, or "-" when unavailable. */
    static String modesOf(Context a) {
        try {
            Object[] t = modeTable(
                    ((WindowManager) a.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
            return t == null ? "-"
                    : HarikiPerfCore.modesWord((long[]) t[0], (float[]) t[1], (Long) t[3]);
        } catch (Throwable e) {
            return "-";
        }
    }

    private static long size(Object m) throws Exception {
        int w = (Integer) m.getClass().getMethod("getPhysicalWidth").invoke(m);
        int h = (Integer) m.getClass().getMethod("getPhysicalHeight").invoke(m);
        // Packs width into the high 32 bits and height into the low ones so one long comparison
        // checks both; 1080x2400 becomes (1080 << 32) | 2400.
        return ((long) w << 32) | h;
    }

    private static float rate(Object m) throws Exception {
        return (Float) m.getClass().getMethod("getRefreshRate").invoke(m);
    }

    /** Returns recorded preset name (HarikiPerfCore.presetName). */
    static String preset(Context a) {
        return HarikiPerfCore.presetName(
                HarikiLowMemCore.readText(new File(a.getFilesDir(), "ros_gfx_tier")));
    }

    /**
     * Records the perf line, starts the remote fetch and adjusts the
     * saved fps setting once per marker file.
     */
    public static void apply(Context ctx, File data) {
        try {
            init(ctx);
            // Built-in knobs until the remote fetch has started.
            if (!fetched) {
                // Once a fetch has started, knobs are left alone here so built-in values never
                // overwrite fetched ones.
                knobs = light(ctx, HarikiPerfCore.knobs(null));
            }
            writeLine(ctx);
            fetch(ctx.getApplicationContext());

            // When the setting is "off" both blocks below still create their marker files, so the
            // saved settings file is never revisited later.
            boolean off = "off".equals(HarikiLowMem.setting(ctx));
            // Reset a stored 120 fps setting to 60 once.
            File rolled = new File(ctx.getFilesDir(), "ros_fps60");
            // The marker file makes this run once per install; it is written only when there was
            // nothing to change or the rewrite succeeded, so a failed write is retried on the next
            // apply.
            if (data != null && !rolled.exists()) {
                File gs = new File(data, HarikiLowMemCore.SETTINGS);
                String back = off ? null // Phone mode off: leave the file alone.
                        : HarikiPerfCore.resetFps(HarikiLowMemCore.readText(gs));
                if (back == null || HarikiLowMemCore.writeText(gs, back)) {
                    HarikiLowMemCore.writeText(rolled, "");
                    Log.i(TAG, "fps reset: "
                            + (off ? "phone mode off"
                            : (back == null ? "nothing to change" : "120 -> 60")));
                }
            }

            File raised = new File(ctx.getFilesDir(), "ros_fps120");
            // Runs after the reset block, so it reads the settings file as the reset left it, and
            // only on devices init judged high-refresh.
            if (high && data != null && !raised.exists()) {
                File gs = new File(data, HarikiLowMemCore.SETTINGS);
                String up = off ? null : HarikiPerfCore.raiseFps(HarikiLowMemCore.readText(gs));
                if (up == null || HarikiLowMemCore.writeText(gs, up)) {
                    HarikiLowMemCore.writeText(raised, "");
                    Log.i(TAG, "fps raise: "
                            + (off ? "phone mode off"
                            : (up != null ? "60 -> 120" : "nothing to change")));
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "apply: " + e);
        }
    }

    /** Emits one line. */
    static void writeLine(Context a) {
        // Combines the recorded preset with the current knobs, so calling it again after the fetch
        // records the fetched values.
        String line = HarikiPerfCore.line(preset(a), hz, high, knobs, model, lobby, modes);
        // getExternalFilesDir returns null when shared storage is unavailable; the line is then
        // only logged.
        File d = a.getExternalFilesDir(null);
        if (d != null) {
            HarikiLowMemCore.writeText(new File(d, "hariki_perf.txt"), line + "\n");
        }
        Log.i(TAG, line);
    }

    /**
     * Applies the system's light thermal headroom threshold to the knobs when available.
     */
    static double[] light(Context a, double[] base) {
        // getThermalHeadroomThresholds exists only from API 35, so it is reached by reflection and
        // any failure returns base unchanged.
        if (Build.VERSION.SDK_INT >= 35) {
            try {
                PowerManager pm = (PowerManager) a.getSystemService(Context.POWER_SERVICE);
                Object t = pm.getClass()
                        .getMethod("getThermalHeadroomThresholds").invoke(pm);
                Object light = t instanceof Map ? ((Map<?, ?>) t).get(1) : null; // SEVERITY_LIGHT
                if (light instanceof Float) {
                    return HarikiPerfCore.withLight(base, (Float) light);
                }
            } catch (Throwable e) {
                Log.e(TAG, "thresholds: " + e);
            }
        }
        return base;
    }

    /** Fetches remote knobs once per process on a background thread. */
    static void fetch(final Context a) {
        if (fetched) {
            return;
        }
        // Set before the thread starts so later apply calls return at once, whether the fetch
        // succeeds or fails.
        fetched = true;
        Thread t = new Thread(new Runnable() {
            public void run() {
                String json = null;
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection)
                            new URL("https://cdn.sample-host.example/android/v2/perf.json").openConnection();
                    // Short timeouts bound how long the background thread waits; a timeout lands
                    // in the catch and falls back to built-in knobs.
                    c.setConnectTimeout(2000);
                    c.setReadTimeout(2000);
                    c.setUseCaches(false);
                    if (c.getResponseCode() == 200) {
                        InputStream in = c.getInputStream();
                        try {
                            ByteArrayOutputStream b = new ByteArrayOutputStream();
                            byte[] buf = new byte[4096];
                            // Reading stops at end of stream or once at least 16384 bytes are
                            // buffered, so a large response is cut off rather than fully read.
                            for (int n; (n = in.read(buf)) > 0 && b.size() < 16384; ) {
                                b.write(buf, 0, n);
                            }
                            json = b.toString("UTF-8");
                        } finally {
                            in.close();
                        }
                    }
                } catch (Throwable e) {
                    Log.i(TAG, "perf.json: " + e);
                } finally {
                    if (c != null) {
                        c.disconnect();
                    }
                }
                // Runs on both success and failure; with json null the knobs are the built-in
                // ones, as in apply.
                knobs = light(a, HarikiPerfCore.knobs(json));
                Log.i(TAG, "perf.json " + (json != null ? "loaded" : "none: built-in knobs"));
                writeLine(a);
            }
        }, "RosPerfJson");
        // Daemon so this thread never keeps the process alive.
        t.setDaemon(true);
        t.start();
    }

    /** Activity resume entry: begins polling and updates window mode. */
    public static void onResume(final Activity a) {
        try {
            ensure(a);
            game = new WeakReference<Activity>(a);
            // Sustained performance mode exists from API 24 and is only requested when the
            // PowerManager reports support.
            if (Build.VERSION.SDK_INT >= 24) {
                // Request sustained performance mode when supported.
                PowerManager pm = (PowerManager) a.getSystemService(Context.POWER_SERVICE);
                boolean supported = (Boolean) pm.getClass()
                        .getMethod("isSustainedPerformanceModeSupported").invoke(pm);
                if (supported) {
                    Window.class
                            .getMethod("setSustainedPerformanceMode", boolean.class)
                            .invoke(a.getWindow(), true);
                }
            }
            // Passes the application context so the long-lived polling thread holds no reference
            // to this activity.
            poll(a.getApplicationContext());
        } catch (Throwable e) {
            Log.e(TAG, "onResume: " + e);
        }
        // Outside the try so the window mode is still updated when the sustained-mode request
        // throws; displayMode catches its own errors.
        displayMode(a);
    }

    /**
     * Handles hariki-perf: commands. Only `fast=` is acted on;
     * other text after the prefix is only logged.
     */
    public static void command(Context a, String value) {
        // SCHEME is 12 characters, so "hariki-perf:fast=120" yields "120" from offset 17 below;
        // any other text after the prefix is only logged.
        if (!value.startsWith(SCHEME + "fast=")) {
            Log.i(TAG, value.substring(SCHEME.length()));
            return;
        }
        int fps = 0;
        try {
            // An unparsable value leaves fps at 0, which displayMode treats as a request for the
            // default mode.
            fps = Integer.parseInt(value.substring(SCHEME.length() + 5).trim());
        } catch (Throwable ignored) {
        }
        // 1 asks for the highest available rate.
        fastFps = fps == 1 ? 1000 : fps;
        // Without an activity the value is only stored and takes effect at the next onResume,
        // which calls displayMode.
        final Activity c = a instanceof Activity ? (Activity) a : game.get();
        if (c != null) {
            // Window attributes are changed on the UI thread.
            c.runOnUiThread(new Runnable() {
                public void run() {
                    HarikiPerf.displayMode(c);
                }
            });
        }
    }

    /**
     * Requests a fast display mode at the active size through preferredDisplayModeId
     * when a rate above 60 is asked for, otherwise the default mode.
     * Skips the update when the window already has that mode.
     */
    static void displayMode(Activity a) {
        try {
            int want = 0;
            // Rates of 60 or below, or a device not judged high-refresh, always fall through with
            // want 0, which clears any preferred mode.
            if (fastFps > 60 && high) {
                Object[] t = modeTable(a.getWindowManager().getDefaultDisplay());
                int idx = t == null ? -1
                        : HarikiPerfCore.pickMode(
                        (long[]) t[0], (float[]) t[1], (Long) t[3], fastFps);
                if (idx >= 0) {
                    // Maps the chosen index in the parallel arrays back to the system mode id; a
                    // negative index keeps want at 0.
                    want = ((int[]) t[2])[idx];
                }
            }

            Window w = a.getWindow();
            WindowManager.LayoutParams lp = w.getAttributes();
            Field f =
                    WindowManager.LayoutParams.class.getField("preferredDisplayModeId");
            // Skipping an identical value avoids a needless setAttributes and window relayout on
            // every resume.
            if (f.getInt(lp) == want) {
                return;
            }
            f.setInt(lp, want);
            w.setAttributes(lp);
            Log.i(TAG, "display mode " + want + " (fps=" + fastFps + ")");
        } catch (Throwable e) {
            Log.e(TAG, "display mode: " + e);
        }
    }

    /** Start once. Runs until interrupted. */
    static void poll(final Context a) {
        // The flag is never cleared, so even after an interrupt ends the loop no new polling
        // thread is started.
        if (polling) {
            return;
        }
        polling = true;
        Thread t = new Thread(new Runnable() {
            public void run() {
                for (; ; ) {
                    // Reading the volatile array once per pass lets a fetch that finishes mid-run
                    // take effect on the next cycle.
                    double[] k = knobs; // Reflect latest remote fetched value.
                    // The first knob acts as a switch: values below 1 keep the loop sleeping
                    // without sampling heat.
                    if (k[HarikiPerfCore.HEAT] >= 1) {
                        heat(a);
                    }
                    try {
                        // The knob at index 19 is a period in seconds; 2.5 sleeps for 2500 ms.
                        Thread.sleep((long) (k[HarikiPerfCore.POLL] * 1000L));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "RosPerfHeat");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Writes the thermal line and logs thermal status changes.
     */
    static void heat(Context a) {
        try {
            PowerManager pm = (PowerManager) a.getSystemService(Context.POWER_SERVICE);
            // getCurrentThermalStatus exists from API 29; older devices report -1.
            int status = Build.VERSION.SDK_INT >= 29
                    ? (Integer) pm.getClass().getMethod("getCurrentThermalStatus").invoke(pm)
                    : -1;

            // While unsupported, stop calling and keep status-only tuning.
            float headroom = Float.NaN;
            // headroomApi starts at -1 (untested); the first reading decides between 1 (works) and
            // 0 (never called again), and a NaN or non-positive value counts as unsupported.
            if (Build.VERSION.SDK_INT >= 30 && headroomApi != 0) {
                headroom = (Float) pm.getClass()
                        .getMethod("getThermalHeadroom", int.class).invoke(pm, 10);
                if (headroomApi < 0) {
                    headroomApi = headroom > 0 ? 1 : 0;
                    Log.i(TAG, "thermal headroom "
                            + (headroomApi == 1 ? "works" : "unsupported: " + headroom));
                }
            }

            // Charging state from the sticky battery broadcast.
            Intent b = a.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // A null receiver returns the sticky battery intent without registering; "plugged" is
            // 0 when running on battery.
            boolean charging = b != null && b.getIntExtra("plugged", 0) != 0;

            String line = HarikiPerfCore.thermalLine(
                    HarikiPerfCore.headroom(headroom, headroomApi == 1, status), status, charging);
            File d = a.getExternalFilesDir(null);
            if (d != null) {
                HarikiLowMemCore.writeText(new File(d, "hariki_thermal.txt"), line + "\n");
            }
            // Emit logs only when system thermal state changes.
            if (status != lastStatus) {
                lastStatus = status;
                Log.i(TAG, "heat " + line);
            }
        } catch (Throwable e) {
            Log.e(TAG, "heat: " + e);
        }
    }

}
