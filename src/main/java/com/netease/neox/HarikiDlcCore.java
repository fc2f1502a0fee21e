package com.netease.neox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * Android-free helpers for the DLC packs: mirroring them from the cache dir
 * into the restore dir, checking their sha256, and wiping the external store
 * down to what must be kept.
 */
public final class HarikiDlcCore {
    private HarikiDlcCore() {}

    /** Pack names, matched case-insensitively. */
    public static final String[] NAMES = { "dlc8k.npk", "dlcfps.npk" };

    // Expected sha256 per entry of NAMES; sync reports a mismatch but still
    // mirrors the file.
    public static final String[] SHA256 = {
        "b1cdb4d1fad7db16399b7db0ce99ec8cbda092093f7214d92a98c9a346339331",
        "dd557dfe4b83576563e7a7911781ee227ae4c944d4a536f8659f69d38ebb9efe"
    };

    /** Music state file, kept by the wipe. */
    static final String MUSIC_STATE = "hariki_music.txt";

    /** The game's own music dir, relative to the external store root. */
    static final String MUSIC_DIR = "Documents/res/sound/music/";

    /** keepPlayStop stops once this many download restarts went on in a row. */
    public static final int KEEP_PLAY_MAX = 2;

    /** Name of the counter file. */
    public static final String KEEP_PLAY_COUNT = "ros_keepplay";

    /** Free space that must remain after a place() copy. */
    static long minFreeAfterCopy = 1_000_000_000L;

    /**
     * Expected sha256 by name, or null when the name is not one of the pinned
     * dlc packs. Matching ignores case.
     */
    public static String expected(String name) {
        for (int i = 0; i < NAMES.length; i++)
            if (NAMES[i].equalsIgnoreCase(name)) return SHA256[i];
        return null;
    }

    /** The stamp that sits beside a cached file: path.restored. */
    static File stampOf(File dst) {
        return new File(dst.getPath() + ".restored");
    }

    /** Memo key for the sha256 check: sizes and mtimes of both files. */
    static String key(File src, File dst) {
        return src.length() + " " + src.lastModified() + " "
                + dst.length() + " " + dst.lastModified();
    }

    /** Mirror every .npk in the cache dir into the restore dir. */
    public static String[] syncAll(File cacheDir, File restoreDir) {
        return syncAll(cacheDir, restoreDir, null);
    }

    /** skip names a file to leave out of the pass, matched case-insensitively. */
    public static String[] syncAll(File cacheDir, File restoreDir, String skip) {
        File[] cache = cacheDir == null ? null : cacheDir.listFiles();
        if (cache == null) return new String[] { "no dlc cache at " + cacheDir };
        ArrayList<String> lines = new ArrayList<String>();
        for (File s : cache) {
            if (s.isFile() && s.getName().toLowerCase().endsWith(".npk")
                    && !s.getName().equalsIgnoreCase(skip))
                try { lines.add(sync(s, new File(restoreDir, s.getName()))); }
                catch (Throwable t) { lines.add("FAILED " + s.getName() + ": " + t); }
        }
        if (lines.isEmpty()) lines.add("no .npk in " + cacheDir);
        return lines.toArray(new String[0]);
    }

    /**
     * Mirror one file from the cache dir to the restore dir: check the cache
     * copy against its pinned sha256, then hard-link or copy it over. A stamp
     * whose key still matches skips the hashing.
     */
    public static String sync(File src, File dst) throws Exception {
        File stamp = stampOf(src);
        String current = key(src, dst);
        String[] old = readText(stamp).split("\t");
        if (dst.isFile() && stamp.isFile() && current.equals(old[0]))
            return dst.getName() + ": ok (verified before, "
                + dst.length() + " B, sha " + (old.length > 1 ? old[1] : "?") + ")";

        String pin = expected(src.getName());
        String hash = sha256(src);
        String verdict = pin == null ? "unknown" : pin.equals(hash) ? "ok" : "bad";
        String warn = pin != null && !pin.equals(hash)
                ? " WARNING cache sha256 " + hash + " != expected " + pin : "";

        String how;
        if (dst.isFile() && dst.length() == src.length() && hash.equals(sha256(dst)))
            how = "ok (sha256 matches)";
        else {
            String was = dst.isFile() ? "replaced a different " + dst.length()
                    + " B file" : "was missing";
            boolean linked = place(src, dst);
            // A copy that does not hash like its source is deleted.
            if (!linked && !hash.equals(sha256(dst))) {
                dst.delete();
                throw new Exception("copy of " + src.getName()
                    + " does not match its sha256");
            }
            how = (linked ? "hard-linked" : "copied") + " (" + was + ")";
        }
        writeText(stamp, key(src, dst) + "\t" + verdict);
        return dst.getName() + ": " + how
            + ", sha256 " + hash + ", " + src.length() + " B -> " + dst + warn;
    }

    /**
     * Make dst a real file holding src's bytes: a hard link when the
     * filesystem allows, else a copy that must leave minFreeAfterCopy free.
     * Returns true for a hard link.
     */
    static boolean place(File src, File dst) throws Exception {
        File d = dst.getParentFile();
        if (d != null && !d.isDirectory()) d.mkdirs();
        if (dst.exists() && !dst.delete())
            throw new Exception("cannot delete " + dst);
        // Os.link is looked up by reflection; any failure falls through to the copy.
        try {
            Class.forName("android.system.Os").getMethod("link",
                    String.class, String.class).invoke(null,
                    src.getAbsolutePath(), dst.getAbsolutePath());
            if (dst.isFile() && dst.length() == src.length()) return true;
        } catch (Throwable ignored) {}
        dst.delete();   // a half-made link
        long free = d == null ? 0 : d.getUsableSpace();
        if (free < src.length() + minFreeAfterCopy)
            throw new Exception("not copied: " + (free >> 20)
                + " MB free, needs " + ((src.length() + minFreeAfterCopy) >> 20)
                + " MB (pack + 1 GB)");
        // Copy through .part and rename into place, so a crash never leaves a
        // half file under the real name.
        File part = new File(dst.getPath() + ".part");
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] b = new byte[65536];
                for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
            } finally { out.close(); }
        } finally { in.close(); }
        if (!part.renameTo(dst)) {
            part.delete();
            throw new Exception("cannot rename " + part + " -> " + dst);
        }
        return false;
    }

    /**
     * Whether a path relative to the external store root survives the wipe:
     * the dlc packs, the music state file and the .fsb files directly in the
     * music dir.
     */
    public static boolean kept(String path) {
        String p = path.replace('\\', '/');
        for (String n : NAMES)
            if (p.equalsIgnoreCase("Documents/res/" + n)) return true;
        if (p.equals(MUSIC_STATE)) return true;
        if (!p.startsWith(MUSIC_DIR)) return false;
        String name = p.substring(MUSIC_DIR.length());
        // Only files directly in the music dir, no hidden ones, .fsb only.
        return name.indexOf('/') < 0 && !name.startsWith(".")
            && name.toLowerCase().endsWith(".fsb");
    }

    /** Empty the external tree, leaving only what kept() accepts; returns a report line. */
    public static String wipeRoot(File root) {
        int[] n = new int[2];
        StringBuilder audit = new StringBuilder();
        try {
            if (root == null || !root.exists()) return "wipe: no root " + root;
            if (!root.isDirectory()) return "wipe: root was a file, deleted="
                + root.delete();
            wipe(root, "", n, audit);
        } catch (Throwable t) { return "wipe: " + t; }
        return "wipe: " + n[0] + " file(s) deleted, " + n[1] + " kept" + audit;
    }

    private static boolean wipe(File dir, String rel, int[] n, StringBuilder audit) {
        boolean empty = true;
        File[] c = dir.listFiles();
        if (c != null) for (File f : c) {
            String r = rel + f.getName();
            if (f.isDirectory()) empty &= wipe(f, r + '/', n, audit);
            // Kept files are listed in the report.
            else if (kept(r)) {
                audit.append(++n[1] == 1 ? ": " : ", ")
                    .append(r).append(' ').append(f.length());
                empty = false;
            }
            else if (f.delete()) n[0]++; else empty = false;
        }
        return empty && dir.delete();
    }

    /**
     * Log-ready snapshot: per pack, its size in the cache and restore dirs and
     * the sha verdict from the stamp.
     */
    public static String status(File cacheDir, File restoreDir) {
        StringBuilder s = new StringBuilder();
        for (String n : NAMES) {
            File c = cacheDir == null ? null : new File(cacheDir, n);
            File d = restoreDir == null ? null : new File(restoreDir, n);
            String[] stamp = readText(c == null ? null : stampOf(c)).split("\t");
            s.append(s.length() == 0 ? "" : " ").append(n)
                .append(" cache=").append(c == null || !c.isFile() ? "-" : String.valueOf(c.length()))
                .append(" res=").append(d == null || !d.isFile() ? "-" : String.valueOf(d.length()))
                .append(" sha=").append(stamp.length > 1 ? stamp[1] : "?");
        }
        return s.toString();
    }

    /** Streaming sha256 of a file. */
    public static String sha256(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        InputStream in = new FileInputStream(f);
        try {
            byte[] b = new byte[65536];
            for (int n; (n = in.read(b)) > 0;) md.update(b, 0, n);
        } finally { in.close(); }
        StringBuilder s = new StringBuilder();
        for (byte x : md.digest()) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    /** Why the download restarts stop, or null to go on. */
    public static String keepPlayStop(int count, boolean lowSpace) {
        return lowSpace ? "low storage, the sign-in screen shows its dialog"
                : count >= KEEP_PLAY_MAX
                ? count + " download restarts in a row went on already" : null;
    }

    /** Counter file content to count; 0 on anything unparseable. */
    public static int keepPlayCount(String s) {
        try { return Math.max(0, Integer.parseInt(s.trim())); }
        catch (Throwable t) { return 0; }
    }

    static String readText(File f) {
        try {
            InputStream in = new FileInputStream(f);
            try {
                byte[] b = new byte[256];
                int n = in.read(b);
                return n <= 0 ? "" : new String(b, 0, n, "UTF-8").trim();
            } finally { in.close(); }
        } catch (Exception e) { return ""; }
    }

    static void writeText(File f, String s) {
        try {
            OutputStream out = new FileOutputStream(f);
            try { out.write(s.getBytes("UTF-8")); } finally { out.close(); }
        } catch (Exception ignored) {}
    }
}
