/*
 * Exposes never-throwing entry points for the game around the DLC pack cache, the content cache
 * and a PLAY marker file. restore() copies DLC packs from a cache under the external files dir
 * into the game's res folder through HarikiDlcCore, first dropping the 8K map pack when the
 * device's memory tier, GPU or the 8K setting calls for it. keepPlay() and signInShown() share a
 * consecutive-set counter file in the internal files dir: keepPlay() creates the marker and raises
 * the counter unless the core reports a stop reason, and signInShown() resets the counter.
 * content() hands placement of the synced content cache to HarikiContent.
 */
package com.netease.neox;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Android glue for the DLC pack restore and the PLAY marker; the logic lives
 * in HarikiDlcCore.
 */
public final class HarikiDlc {
    static final String TAG = "RosDlc";
    /** Marker file set by keepPlay(). */
    static final String DEPLOY_MARKER = "ros_deploy";

    private HarikiDlc() {}

    /** Restores the DLC packs into the app root; never throws. */
    public static void restore(Context ctx, File appRoot) {
        try {
            File cache = ctx.getExternalFilesDir(null);
            if (cache == null || appRoot == null) {
                Log.e(TAG, "restore: no external files dir / doc root");
                return;
            }
            // The packs go under Documents/res inside the given app root.
            File root = new File(appRoot, "Documents/res");

            // Low-memory tiers, weak GPUs or the 8K map setting turned off
            // drop the 8K map pack and keep it out of the sync.
            String tier = HarikiLowMem.tier(ctx);
            boolean weakGpu = HarikiLowMemCore.weakGpu(HarikiLowMem.renderer(ctx));
            String skip = null;
            if (HarikiLowMemCore.no8k(tier, weakGpu, HarikiLowMem.map8kOn(ctx))) {
                // The two-argument no8k leaves out the 8K setting; if it is false, the drop came
                // only from the setting being off. Otherwise the reason names the tier: "off"
                // becomes "off, weak gpu", any other tier "gpu-safe".
                String reason = !HarikiLowMemCore.no8k(tier, weakGpu)
                    ? "8K map details off" : ("off".equals(tier) ? "off, weak gpu" : "gpu-safe");
                // Passed to syncAll below as well, so the pack just dropped is not placed again by
                // the sync.
                skip = HarikiLowMemCore.PACK_8K;
                Log.i(TAG, "restore: " + HarikiLowMemCore.dropPacks(root, new String[] { skip },
                    reason + ": 8K pack not placed"));
            }

            // Lines reporting FAILED or WARNING are logged as errors.
            String[] lines = HarikiDlcCore.syncAll(new File(cache, "dlc_cache"), root, skip);
            for (String line : lines) {
                if (line.contains("FAILED") || line.contains("WARNING")) Log.e(TAG, "restore: " + line);
                else Log.i(TAG, "restore: " + line);
            }
            Log.i(TAG, "status: " + HarikiDlcCore.status(new File(cache, "dlc_cache"), root));
        } catch (Throwable t) {
            Log.e(TAG, "restore: " + t);
        }
    }

    /** Wipes the given app root and logs the outcome; always returns true. */
    public static boolean wipeRoot(String appRoot) {
        try {
            File root = appRoot == null ? null : new File(appRoot);
            // A null appRoot reaches the core as a null File; the line logs whatever result string
            // the core returns.
            Log.i(TAG, "removeOldApp " + appRoot + ": " + HarikiDlcCore.wipeRoot(root));
        } catch (Throwable t) {
            Log.e(TAG, "wipeRoot: " + t);
        }
        // Returns true even when the wipe threw, so callers cannot tell success from failure here.
        return true;
    }

    /** Runs restore() on the default app root under the external files dir. */
    public static void restoreNow(Context ctx) {
        try {
            File ext = ctx.getExternalFilesDir(null);
            // Without an external files dir the root is null, and restore() logs that and returns.
            File appRoot = ext != null ? new File(ext, "netease/h45na") : null;
            restore(ctx, appRoot);
        } catch (Throwable t) {
            Log.e(TAG, "restoreNow: " + t);
        }
    }

    /**
     * Sets the PLAY marker (ros_deploy) and counts consecutive sets in
     * ros_keepplay; skips it when HarikiDlcCore.keepPlayStop reports a reason
     * (too many in a row or low free storage). Never throws.
     */
    public static void keepPlay(Context ctx) {
        try {
            long freeMem = HarikiLowMem.freeBytes(ctx);
            File strikes = new File(ctx.getFilesDir(), HarikiDlcCore.KEEP_PLAY_COUNT);
            // Reads the stored count of consecutive sets; the stop check uses the count before
            // this call is added.
            int count = HarikiDlcCore.keepPlayCount(HarikiDlcCore.readText(strikes));
            String why = HarikiDlcCore.keepPlayStop(count,
                HarikiLowMemCore.lowStorage(freeMem));
            if (why != null) {
                Log.i(TAG, "keepPlay: PLAY marker not set (" + why + ", "
                    + (freeMem >> 20) + " MB free)");
                return;
            }
            count += 1;
            // The counter is written before the marker is created, so a later marker failure still
            // leaves the count raised.
            HarikiDlcCore.writeText(strikes, String.valueOf(count));
            // createNewFile returns false when the marker already exists, so a repeat call reuses
            // it.
            boolean fresh = new File(ctx.getFilesDir(), DEPLOY_MARKER).createNewFile();
            Log.i(TAG, "keepPlay: " + (fresh ? "PLAY marker set" : "PLAY marker already there")
                + " (" + count + " in a row), the restart after the download goes on into the game");
        } catch (Throwable t) {
            Log.e(TAG, "keepPlay: " + t);
        }
    }

    /** Resets the keep-play counter once the sign-in screen is shown. */
    public static void signInShown(Context ctx) {
        try {
            // Only the counter goes; the PLAY marker is left in place.
            new File(ctx.getFilesDir(), HarikiDlcCore.KEEP_PLAY_COUNT).delete();
        } catch (Throwable t) {
            Log.e(TAG, "signInShown: " + t);
        }
    }

    /** Places the synced content cache into the doc root; never throws. */
    public static void content(Context ctx, File docRoot) {
        try { HarikiContent.place(ctx, docRoot); }
        catch (Throwable t) { try { Log.e(TAG, "content: " + t); } catch (Throwable ignored) {} }
    }
}
