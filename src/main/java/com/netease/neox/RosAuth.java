package com.netease.neox;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

/**
 * The sign-in screen, the launcher activity. Behind the update gate it sets the graphics tier,
 * starts the music and content syncs, and once the update check has answered restores the DLC
 * packs and places the content. The sign-in itself and the game are the engine's.
 */
public class RosAuth extends Activity {
    static final String TAG = "RosAuth";
    /** The session stored after sign-in, in the files dir. */
    static final String SESSION = "ros_session";

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (RosUpdater.gate(this)) {
            Log.i(TAG, "gate: covered until the update check answers, then a restart");
            return;
        }
        File ext = getExternalFilesDir(null);
        final File root = ext == null ? null : new File(ext, "netease/h45na");
        Log.i(TAG, "launch: graphics tier, storage, music and content sync, sign-in shown");
        HarikiLowMem.apply(this, root);
        HarikiLowMem.storageWarning(this);
        HarikiMusic.start(root);
        HarikiContent.start(this);
        HarikiDlc.signInShown(this);
        RosUpdater.whenChecked(new Runnable() { public void run() {
            new Thread(new Runnable() { public void run() {
                HarikiMusic.await(HarikiMusic.PLAY_WAIT_MS);
                HarikiContent.await(HarikiContent.PLAY_WAIT_MS);
                Log.i(TAG, "play: DLC restore and content place");
                HarikiDlc.restoreNow(RosAuth.this);
                HarikiDlc.content(RosAuth.this, root);
                Log.i(TAG, String.valueOf(HarikiMusic.lastResult()));
                Log.i(TAG, String.valueOf(HarikiContent.lastResult()));
            } }, "ros-auth-play").start();
        } });
    }

    @Override protected void onResume() {
        super.onResume();
        HarikiPerf.onResume(this);
    }

    /** The session stored after sign-in; null when there is none. */
    static String readSession(Context ctx) {
        String s = HarikiLowMemCore.readText(new File(ctx.getFilesDir(), SESSION));
        return s == null ? null : s.trim();
    }
}
