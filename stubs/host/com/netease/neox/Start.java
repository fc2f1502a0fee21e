/*
 * Starts the program: `mvn -B test -Dtest=Start`. Android, the host of this launcher, is
 * Robolectric here. Writes the stand-in server's input, starts it, then launches RosAuth twice
 * with the Android log on stdout: the first launch ends in the update gate's restart, the second
 * goes through the launch steps. Then it prints the lines the steps left.
 */
package com.netease.neox;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /** What System.exit throws while launch() runs. */
    static final class Exit extends SecurityException {
        Exit() { super("System.exit trapped"); }
    }

    @Test public void start() throws Exception {
        ShadowLog.stream = System.out;
        Context app = RuntimeEnvironment.getApplication();
        input(app);
        System.out.println("stand-in server up, catalog key " + StandInServer.up().publicHex());

        System.out.println("--- first launch");
        System.out.println("--- first launch ended: " + launch());
        System.out.println("--- second launch");
        launch();
        File ext = app.getExternalFilesDir(null);
        for (File f : new File[] {new File(ext, HarikiLowMemCore.STATUS), new File(ext, "hariki_perf.txt")}) {
            System.out.println(f.getName() + ": " + String.valueOf(HarikiLowMemCore.readText(f)).trim());
        }
        System.out.println(HarikiMusic.lastResult());
        System.out.println(HarikiContent.lastResult());
    }

    /** The stand-in's input, and on the device a stored session. */
    static void input(Context app) throws Exception {
        files(RosUpdater.build(app));
        write(new File(app.getFilesDir(), RosAuth.SESSION), "session-of-the-signed-in-player".getBytes("UTF-8"));
        // The device: its data partition, which Robolectric leaves uncreated, and its GPU, as
        // HarikiLowMem's EGL probe leaves it: Robolectric has no EGL.
        Environment.getDataDirectory().mkdirs();
        write(new File(app.getExternalFilesDir(null), HarikiLowMem.GPU_FILE), "Mali-G57 MC2".getBytes("UTF-8"));
    }

    /**
     * The stand-in servers' files: an update manifest for the build the app has, perf.json, a
     * music list of two tracks and a content file.
     */
    static void files(int build) throws Exception {
        manifest(build, ("an APK of build " + build).getBytes("UTF-8"), null);
        write(new File(StandInServer.FILES, "cdn.sample-host.example/android/v2/perf.json"),
                "{\"heat\":1,\"light\":0.8,\"poll_s\":2.5}".getBytes("UTF-8"));
        StringBuilder list = new StringBuilder("{\"tracks\":[");
        String comma = "";
        for (String slot : new String[] {"music_lobby", "music_battle"}) {
            byte[] track = ("track " + slot).getBytes("UTF-8");
            write(new File(StandInServer.FILES, "music-list.example/v2/ros/tracks/" + slot + ".fsb"), track);
            list.append(comma).append("{\"slot\":\"").append(slot)
                    .append("\",\"url\":\"tracks/").append(slot).append(".fsb\",\"size\":").append(track.length)
                    .append(",\"sha256\":\"").append(HarikiContentCore.sha256(track)).append("\"}");
            comma = ",";
        }
        write(new File(StandInServer.FILES, "music-list.example/v2/ros/music"), list.append("]}").toString().getBytes("UTF-8"));
        write(new File(StandInServer.CONTENT, "ui/hariki/banner.png"), "a banner".getBytes("UTF-8"));
    }

    /** The update manifest for build, with its APK; sha256 null means the APK's own. */
    static void manifest(int build, byte[] apk, String sha256) throws Exception {
        write(new File(StandInServer.FILES, "cdn.example/android/v2/ROS-Hariki-" + build + ".apk"), apk);
        write(new File(StandInServer.FILES, "cdn.example/android/v2/version.json"), ("{\"build\":" + build
                + ",\"size\":" + apk.length + ",\"apk\":\"ROS-Hariki-" + build + ".apk\",\"sha256\":\""
                + (sha256 != null ? sha256 : HarikiContentCore.sha256(apk)) + "\"}").getBytes("UTF-8"));
    }

    /**
     * Launches RosAuth and lets every step it starts finish; returns the activity, or the trapped
     * System.exit of the gate's restart.
     */
    static Object launch() throws Exception {
        SecurityManager was = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new Exit(); }
        });
        try {
            Activity a = Robolectric.buildActivity(RosAuth.class).setup().get();
            settle();
            return a;
        } catch (Exit e) {
            return e;
        } finally {
            System.setSecurityManager(was);
        }
    }

    /** Runs the main looper until the launcher's own threads are done. */
    static void settle() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                String n = t.getName();
                busy |= t.isAlive() && (n.startsWith("ros-") || n.startsWith("hariki-") || n.equals("RosPerfJson"));
            }
            // idled after the look, so what a thread posted before it ended runs
            ShadowLooper.idleMainLooper();
            if (!busy) return;
            Thread.sleep(50);
        }
    }

    static void write(File f, byte[] data) throws Exception {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        try { out.write(data); } finally { out.close(); }
    }
}
