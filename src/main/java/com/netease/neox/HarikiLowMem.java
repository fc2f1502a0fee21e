/*
 * Chooses and applies a graphics and memory tier for the device from its total RAM, its GPU
 * renderer string and a user setting kept in a small file. The decision rules and the file I/O are
 * handed to HarikiLowMemCore. The renderer is read once per process through a throwaway EGL
 * pbuffer context, then kept in a static field and in a file under the external files dir. tier
 * runs HarikiLowMemCore.settle to get the escalation level, while currentTier and the helpers
 * built on it read the stored level instead. apply writes the tier's settings into the given
 * config directory and then hands over to HarikiPerf.
 */
package com.netease.neox;

import android.app.ActivityManager;
import android.content.Context;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Per-device graphics / memory tier selection.
 *
 * The Settings selector stores one of auto|normal|safe|lite|off; the active tier
 * is derived from it together with the device RAM and the GPU renderer.
 *
 * The GPU is read through a raw EGL pbuffer probe (once, then a GPU_FILE cache).
 */
public final class HarikiLowMem {
    static final String TAG = "RosLowMem";
    static final String PREF_FILE = "ros_lowmem_mode";   // setting: auto|normal|safe|lite|off
    static final String GPU_FILE = "hariki_gpu.txt";     // cached GL_RENDERER line
    /**
     * Standard EGL values for requesting an OpenGL ES 2 config and context, which the EGL10
     * interface does not provide itself.
     */
    static final int EGL_OPENGL_ES2_BIT = 0x0004;
    static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    /**
     * null means no probe has run yet in this process; once the field is set, renderer never
     * probes again until the process restarts.
     */
    private static String renderer;                      // memoized GL renderer; "" = probe failed
    private static boolean storageWarned;                // low-storage warning once per process

    private HarikiLowMem() {}

    /** Device RAM in bytes via ActivityManager; 0 if unknown. */
    public static long totalMem(Context context) {
        // Any failure, including a missing service, is logged and reported as 0.
        try {
            ActivityManager am =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            return mi.totalMem;
        } catch (Throwable t) {
            Log.e(TAG, "totalMem: " + t);
        }
        return 0;
    }

    /** Stored setting, normalized by HarikiLowMemCore; "auto" on error. */
    public static String setting(Context context) {
        try {
            return HarikiLowMemCore.norm(HarikiLowMemCore.readText(new File(context.getFilesDir(), PREF_FILE)));
        } catch (Throwable ignore) {
            return "auto";
        }
    }

    /** Persist a setting and reset the state kept by HarikiLowMemCore. */
    public static void setSetting(Context context, String value) {
        try {
            // The normalized value is written first; reset then receives both the internal and
            // external files dirs, so the next tier computation starts from the new setting.
            HarikiLowMemCore.writeText(new File(context.getFilesDir(), PREF_FILE), HarikiLowMemCore.norm(value));
            HarikiLowMemCore.reset(context.getFilesDir(), context.getExternalFilesDir(null));
        } catch (Throwable t) {
            Log.e(TAG, "setSetting: " + t);
        }
    }

    /** Whether the 8K map pack is enabled; true on error. */
    public static boolean map8kOn(Context context) {
        try {
            return HarikiLowMemCore.map8kOn(context.getFilesDir());
        } catch (Throwable t) {
            return true;
        }
    }

    /** Persist the 8K map pack choice. */
    public static void setMap8k(Context context, boolean on) {
        try {
            // Stored as the text on or off in its own file next to the tier setting; map8kOn reads
            // it back through HarikiLowMemCore.
            HarikiLowMemCore.writeText(new File(context.getFilesDir(), HarikiLowMemCore.MAP8K_FILE), on ? "on" : "off");
        } catch (Throwable t) {
            Log.e(TAG, "setMap8k: " + t);
        }
    }

    /** Whether the 8K pack is ruled out by the current tier and the GPU, regardless of the stored choice. */
    static boolean no8kAnyway(Context context) {
        // Uses the stored escalation through currentTier, so no settle step runs here; a null
        // renderer is passed straight on to weakGpu.
        String tier = currentTier(context);
        String renderer = renderer(context);
        return HarikiLowMemCore.no8k(tier, HarikiLowMemCore.weakGpu(renderer));
    }

    public static boolean lowRam(Context context) {
        return HarikiLowMemCore.lowRam(totalMem(context));
    }

    /** GL renderer string, or null if unavailable. Probed once per process and cached to disk. */
    public static synchronized String renderer(Context context) {
        // An empty string records a failed probe; it is reported as null and never triggers a
        // second probe.
        if (renderer != null) {
            return renderer.length() != 0 ? renderer : null;
        }
        File cache = null;
        try {
            File ext = context.getExternalFilesDir(null);
            // Without external storage there is no disk cache; the probe still runs and only the
            // static field keeps its result.
            cache = ext == null ? null : new File(ext, GPU_FILE);
            String cached = HarikiLowMemCore.readText(cache);
            // A blank cache file is ignored and leads to a fresh probe.
            if (cached != null && cached.trim().length() > 0) {
                renderer = cached.trim();
                return renderer;
            }
        } catch (Throwable t) {
            Log.e(TAG, "renderer: " + t);
        }
        String probed = probe();
        // A failed probe is stored as an empty string so later calls in this process skip the EGL
        // work.
        renderer = probed == null ? "" : probed.trim();
        // Failures are never written to disk, so a later process probes again.
        if (renderer.length() > 0 && cache != null) {
            HarikiLowMemCore.writeText(cache, renderer + "\n");
        }
        Log.i(TAG, "GL renderer (EGL probe): " + renderer);
        return renderer.length() != 0 ? renderer : null;
    }

    /** One-shot EGL pbuffer context creation + glGetString(GL_RENDERER). Always tears down. */
    static String probe() {
        // Each handle starts as its EGL no-object sentinel so the finally block can tell which
        // ones were actually created.
        EGL10 egl = null;
        EGLDisplay display = EGL10.EGL_NO_DISPLAY;
        EGLContext context = EGL10.EGL_NO_CONTEXT;
        EGLSurface surface = EGL10.EGL_NO_SURFACE;
        try {
            egl = (EGL10) EGLContext.getEGL();
            display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (display == EGL10.EGL_NO_DISPLAY) {
                return null;
            }
            // The version out-array is required by the call but its contents are not used.
            if (!egl.eglInitialize(display, new int[2])) {
                return null;
            }
            int[] configAttribs = {
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                    EGL10.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            // Asks for one ES2-capable config that supports pbuffer surfaces; zero matches ends
            // the probe with null.
            if (!egl.eglChooseConfig(display, configAttribs, configs, 1, numConfigs) || numConfigs[0] < 1) {
                return null;
            }
            int[] contextAttribs = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
            // The context and a 1x1 pbuffer surface are both created before either is checked, so
            // whichever one succeeded is still destroyed in finally.
            context = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT, contextAttribs);
            int[] surfaceAttribs = {EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE};
            surface = egl.eglCreatePbufferSurface(display, configs[0], surfaceAttribs);
            if (context == null || context == EGL10.EGL_NO_CONTEXT
                    || surface == null || surface == EGL10.EGL_NO_SURFACE) {
                return null;
            }
            // glGetString only answers while a context is current on the calling thread, so the
            // pbuffer is bound first.
            if (!egl.eglMakeCurrent(display, surface, surface, context)) {
                return null;
            }
            return GLES20.glGetString(GLES20.GL_RENDERER);
        } catch (Throwable t) {
            Log.e(TAG, "probe: " + t);
            return null;
        } finally {
            try {
                if (egl != null && display != EGL10.EGL_NO_DISPLAY) {
                    // Unbinds first so the context and surface are no longer current on this
                    // thread when they are destroyed.
                    egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                    if (surface != null && surface != EGL10.EGL_NO_SURFACE) {
                        egl.eglDestroySurface(display, surface);
                    }
                    if (context != null && context != EGL10.EGL_NO_CONTEXT) {
                        egl.eglDestroyContext(display, context);
                    }
                }
            } catch (Throwable ignore) {
            }
        }
    }

    /** Active tier key for the current device and setting, after HarikiLowMemCore.settle. */
    public static String tier(Context context) {
        HarikiExit.check(context);
        // Gathers RAM, renderer and setting, then passes settle's result to HarikiLowMemCore.tier
        // as the escalation level; unlike currentTier, this runs settle on every call.
        long totalMem = totalMem(context);
        String renderer = renderer(context);
        String setting = setting(context);
        return HarikiLowMemCore.tier(totalMem, renderer, setting,
                HarikiLowMemCore.settle(totalMem, renderer, setting,
                        context.getFilesDir(), context.getExternalFilesDir(null)));
    }

    /** Tier from the stored escalation level, without calling settle. */
    static String currentTier(Context context) {
        // Reads the escalation level from the ros_gfx_escalation file instead of computing it.
        return HarikiLowMemCore.tier(totalMem(context), renderer(context), setting(context),
                HarikiLowMemCore.readInt(new File(context.getFilesDir(), HarikiLowMemCore.ESCALATION)));
    }

    /** Whether the current tier writes graphics settings itself. */
    static boolean writesSettings(Context context) {
        return HarikiLowMemCore.writesSettings(currentTier(context));
    }

    /**
     * Applies the active tier's settings through HarikiLowMemCore, shows a toast when
     * the result asks for one, then applies the HarikiPerf defaults.
     */
    public static void apply(Context context, File cfgDir) {
        try {
            HarikiExit.check(context);
            // HarikiLowMemCore.apply also receives the free-space figure, and returns a log line
            // that is then scanned for flags.
            String result = HarikiLowMemCore.apply(totalMem(context), setting(context), renderer(context),
                    context.getFilesDir(), context.getExternalFilesDir(null), cfgDir, freeBytes(context));
            Log.i(TAG, result);
            // Matched with the surrounding spaces so only the whole toast=yes token triggers the
            // toast.
            if (result.contains(" toast=yes ")) {
                // Prefers the application context so the posted Runnable does not hold on to the
                // caller's context.
                final Context app = context.getApplicationContext() != null
                        ? context.getApplicationContext() : context;
                // Posting to the main looper lets the toast appear whatever thread apply runs on.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        try {
                            Toast.makeText(app, HarikiLowMemCore.TOAST,
                                    Toast.LENGTH_LONG).show();
                        } catch (Throwable t) {
                            Log.e(TAG, "toast: " + t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            Log.e(TAG, "apply: " + t);
        }
        // Sits outside the try, so the performance defaults are applied even when the tier step
        // fails.
        HarikiPerf.apply(context, cfgDir);
    }

    /**
     * Usable bytes on the volume hosting files/ or the external files dir,
     * whichever is smaller. Negative = unknown.
     */
    static long freeBytes(Context context) {
        File internal = context.getFilesDir();
        File external = context.getExternalFilesDir(null);
        long min = -1L;
        // Keeps the smaller positive value: 5 GB internal and 2 GB external give 2 GB. A null dir
        // or a reported 0 is skipped, and if neither gives a value the result stays -1.
        for (File dir : new File[]{internal, external}) {
            if (dir == null) continue;
            try {
                long free = dir.getUsableSpace();
                if (free > 0 && (min < 0 || free < min)) min = free;
            } catch (Throwable ignore) {
                // unknown path/volume: skip this probe, keep the other
            }
        }
        return min;
    }

    /** Device-log entry and a dialog, once per process, if free storage is low. */
    static synchronized void storageWarning(Context context) {
        if (storageWarned) {
            return;
        }
        // Set before the check, so only the first call in a process decides, whether storage turns
        // out low, not low, or the check throws.
        storageWarned = true;
        try {
            long free = freeBytes(context);
            if (!HarikiLowMemCore.lowStorage(free)) {
                return;
            }
            // Shifting by 20 divides by 1,048,576: 524,288,000 bytes gives 500 MB.
            long freeMb = free >> 20;
            Log.i(TAG, "low storage: " + freeMb + " MB free");
            HarikiUpdate.dialog(context, "Low storage",
                    HarikiLowMemCore.LOW_STORAGE + " (" + freeMb + " MB free)", null);
        } catch (Throwable t) {
            Log.e(TAG, "storage: " + t);
        }
    }

    /** Display name of the active tier; null for normal and off. */
    static String activeName(Context context) {
        String tier = currentTier(context);
        // Both normal and off leave the player's settings alone, so they have no active name to
        // show.
        return ("normal".equals(tier) || "off".equals(tier)) ? null : HarikiLowMemCore.tierName(tier);
    }

    /** One-line human summary of the device and the active tier. */
    public static String describe(Context context) {
        long bytes = totalMem(context);
        // Decimal gigabytes in a fixed US locale so the separator is always a dot: 3,800,000,000
        // bytes prints 3.8 GB.
        String ram = bytes > 0 ? String.format(Locale.US, "%.1f GB", bytes / 1e9) : "unknown";
        String renderer = renderer(context);
        // The renderer text goes through clean before display and is left out entirely when
        // unknown.
        String gpuPart = renderer == null ? "" : ", " + HarikiLowMemCore.clean(renderer);
        String spec = ram + " RAM" + gpuPart;
        String tier = currentTier(context);
        if ("off".equals(tier)) {
            if (HarikiLowMemCore.weakGpu(renderer)) {
                return "Off: the game starts with your own graphics settings, without the 8K map pack"
                        + " on this GPU (" + spec + "). Auto is safer for this phone.";
            }
            return "Off: the game starts with your own graphics settings (" + spec + ").";
        }
        if ("normal".equals(tier)) {
            return "Auto, active: Normal (" + spec + "). Your graphics settings are never changed.";
        }
        if ("safe".equals(tier)) {
            String extra = HarikiLowMemCore.weakGpu(renderer) ? ", the first start at Smooth / 45 FPS" : "";
            return "Auto, active: GPU-safe (" + spec + "): render resolution capped at 720p, no 8K map pack"
                    + extra + ". Your own choices in the game are kept.";
        }
        // Every tier other than off, normal and safe reaches this line; only lite adds the note
        // about textures and effects.
        String detail = "lite".equals(tier) ? ", with lighter textures and effects." : ".";
        return "Auto, active: " + HarikiLowMemCore.tierName(tier) + " (" + spec
                + "): the game starts at the lowest graphics" + detail
                + " You can still raise them in the game.";
    }
}
