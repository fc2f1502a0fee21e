/*
 * Keeps the game's music directory in step with a published JSON list of tracks. start runs sync
 * once on a daemon thread. sync fetches the list through Net.text and validates it with parseList
 * and the inner Json parser. apply then checks each slot's file against its size and SHA-256,
 * downloads mismatches into a hidden temp file, verifies them and renames them into place. A state
 * file under the game root records which slots this code installed, so later passes can remove
 * slots dropped from the list; the outcome is one line read through lastResult, and await bounds
 * how long callers wait.
 */
package com.netease.neox;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the installed music files (res/sound/music/music_*.fsb) in line with a
 * published list that names, per slot, a download URL, size and sha256. Only
 * slots whose file does not match are downloaded; size and hash are verified
 * before a file is swapped in with a rename. A listed slot that cannot be
 * downloaded keeps its current file.
 *
 * Everything is best effort; failures are reported in the result line.
 */
public final class HarikiMusic {

    /**
     * Besides being fetched, this URL is the base that parseList resolves relative track URLs
     * against.
     */
    public static final String LIST_URL = "https://music-list.example/v2/ros/music";

    /**
     * Lives directly under the game root, not in the music directory, with one "slot sha256" line
     * per slot this code owns.
     */
    static final String STATE = "hariki_music.txt";
    /**
     * 32 MiB, 33554432 bytes; a listed size above this makes parseList skip the entry.
     */
    static final long MAX_FILE = 32L * 1024 * 1024;
    /**
     * 65536 bytes; text throws once the list body grows past this.
     */
    static final int MAX_LIST = 64 * 1024;
    public static final long PLAY_WAIT_MS = 15000L;

    /**
     * One entry that passed parseList: url is absolute https, size is a whole byte count in
     * 1..MAX_FILE, sha256 is 64 lowercase hex digits.
     */
    static final class Track {
        final String slot, url, sha256;
        final long size;

        Track(String slot, String url, long size, String sha256) {
            this.slot = slot;
            this.url = url;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    /** Network access used by the sync. */
    interface Net {
        /**
         * sync relies on this throwing rather than truncating; the HTTP version throws once more
         * than maxBytes bytes have arrived.
         */
        String text(String url, int maxBytes) throws IOException;

        /**
         * apply passes the listed size as maxBytes, so an oversized body is cut off here, while a
         * short body is only caught by apply's length check afterwards.
         */
        void download(String url, File dest, long maxBytes) throws IOException;
    }

    /**
     * sync takes a Net parameter, but start always passes this HttpURLConnection-based one.
     */
    static final Net HTTP = new Net() {
        // Any status other than 200 disconnects and throws, so text and download only ever read a
        // successful body.
        private HttpURLConnection open(String url) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // 8 s to connect; the 15 s read timeout applies to each read call, not to the whole
            // transfer.
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            c.setRequestProperty("User-Agent", "ROS-Hariki-v2");
            c.setUseCaches(false);
            int code = c.getResponseCode();
            if (code != 200) {
                c.disconnect();
                throw new IOException("HTTP " + code + " " + url);
            }
            return c;
        }

        @Override
        public String text(String url, int maxBytes) throws IOException {
            HttpURLConnection c = open(url);
            InputStream in = null;
            try {
                in = c.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    // Checked after writing, so a body of exactly maxBytes passes and one byte
                    // more fails; with 65536 the limit is hit at 65537.
                    if (out.size() > maxBytes) throw new IOException("list too large");
                }
                return out.toString("UTF-8");
            } finally {
                close(in);
                c.disconnect();
            }
        }

        @Override
        public void download(String url, File dest, long maxBytes) throws IOException {
            HttpURLConnection c = open(url);
            InputStream in = null;
            FileOutputStream out = null;
            try {
                in = c.getInputStream();
                out = new FileOutputStream(dest);
                byte[] buf = new byte[65536];
                long total = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    // Checked before writing, so dest never holds more than maxBytes; a partial
                    // file left by the throw is deleted by apply's finally.
                    if (total > maxBytes) throw new IOException("file larger than listed");
                    out.write(buf, 0, n);
                }
            } finally {
                // The helper swallows close errors, so a failure closing out cannot skip closing
                // the stream or disconnecting.
                close(out);
                close(in);
                c.disconnect();
            }
        }
    };

    /**
     * Guarded by the class lock and never cleared, so start runs sync at most once per process,
     * even after it has finished.
     */
    private static Thread sThread;
    /**
     * Volatile so lastResult sees the worker's write; it stays null until sync returns.
     */
    private static volatile String sResult;

    private HarikiMusic() {
    }

    /**
     * Runs the music sync in the background. Starts at most once per process.
     *
     * @param neoxRoot The game's root directory.
     */
    public static synchronized void start(final File neoxRoot) {
        // A null root does not set sThread, so a later call with a real root can still start the
        // sync.
        if (sThread != null || neoxRoot == null) return;
        sThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // sync catches every Throwable, so the thread always stores a result line.
                sResult = sync(LIST_URL, neoxRoot, HTTP);
            }
        }, "hariki-music");
        // Daemon, so a download still running does not keep the process alive.
        sThread.setDaemon(true);
        sThread.start();
    }

    /** Waits for the background sync, true once it has finished or never started. */
    public static boolean await(long maxMs) {
        Thread t;
        synchronized (HarikiMusic.class) {
            // Read under the same lock start writes it with.
            t = sThread;
        }
        if (t == null) return true;
        try {
            // join(0) would wait forever, so the wait is at least 1 ms; await(0) waits 1 ms.
            t.join(Math.max(1, maxMs));
        } catch (InterruptedException ignored) {
            // The interrupt flag is restored; the caller then sees false if the sync is still
            // alive.
            Thread.currentThread().interrupt();
        }
        return !t.isAlive();
    }

    public static String lastResult() {
        return sResult;
    }

    static File musicDir(File neoxRoot) {
        return new File(neoxRoot, "Documents/res/sound/music");
    }

    /** One complete pass: fetch the list, converge the directory. */
    static String sync(String listUrl, File neoxRoot, Net http) {
        List<Track> tracks;
        try {
            // A failed fetch or parse returns before apply, so neither the music files nor the
            // state file are touched.
            tracks = parseList(http.text(listUrl, MAX_LIST), listUrl);
        } catch (Throwable e) {
            return "music: no list (" + e + "), kept what is installed";
        }
        try {
            File dir = musicDir(neoxRoot);
            return apply(tracks, dir, new File(neoxRoot, STATE), http);
        } catch (Throwable e) {
            return "music: " + e;
        }
    }

    /** Converges dir to the list, returns a one line result. */
    static String apply(List<Track> tracks, File dir, File state, Net http) {
        // had holds only slots this code recorded earlier; next is built up to become the new
        // state file.
        Map<String, String> had = readState(state);
        Map<String, String> next = new LinkedHashMap<String, String>();
        // Returning here skips writeState, so the old state is kept as it was.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return "music: cannot create " + dir;
        }

        int done = 0, kept = 0, failed = 0;
        for (Track t : tracks) {
            // The slot matched safeSlot, so this name has no dots or path separators and stays
            // inside dir.
            File dest = new File(dir, t.slot + ".fsb");
            // A file that already matches the published size and hash is used as
            // is, no download. It stays owned only if this code recorded it, so a file the game
            // shipped is never removed.
            if (dest.isFile() && dest.length() == t.size
                    && t.sha256.equals(sha256(dest))) {
                if (had.containsKey(t.slot)) next.put(t.slot, t.sha256);
                kept++;
                continue;
            }
            // The leading dot and .tmp suffix keep this name from ever matching another slot's
            // .fsb file.
            File tmp = new File(dir, "." + t.slot + ".fsb.tmp");
            try {
                // The body goes to tmp, never straight to dest, so the old file stays intact until
                // the new one is verified.
                http.download(t.url, tmp, t.size);
                // The length test catches bodies shorter than listed, which download does not
                // reject.
                if (tmp.length() != t.size || !t.sha256.equals(sha256(tmp))) {
                    throw new IOException("size / sha256 mismatch");
                }
                // If renaming over an existing dest fails, dest is deleted and the rename retried;
                // should the retry also fail, the catch finds no dest and the slot drops out of
                // the new state.
                if (!tmp.renameTo(dest) && !(dest.delete() && tmp.renameTo(dest))) {
                    throw new IOException("rename failed");
                }
                next.put(t.slot, t.sha256);
                done++;
            } catch (Throwable e) {
                failed++;
                // A file already in place is left as is, its slot stays mapped.
                if (had.containsKey(t.slot) && dest.isFile()) {
                    // A failed slot that was never in had is not recorded, so a later pass never
                    // removes a file this code did not own.
                    next.put(t.slot, had.get(t.slot));
                }
            } finally {
                // Runs on success too, where tmp was already renamed and no longer exists;
                // deleteOnExit covers a tmp that cannot be deleted now.
                if (tmp.exists() && !tmp.delete()) tmp.deleteOnExit();
            }
        }

        // Slots dropped from the list are removed again. Files this module never
        // fetched are not touched.
        int removed = 0;
        for (String slot : had.keySet()) {
            if (!next.containsKey(slot)) {
                File f = new File(dir, slot + ".fsb");
                // A file that is already gone counts as removed; one that cannot be deleted stays
                // in the state, so the next pass tries again.
                if (!f.exists() || f.delete()) removed++;
                else next.put(slot, had.get(slot));
            }
        }
        // Written even when some slots failed, so the slots that succeeded are recorded.
        writeState(state, next);

        // For example "music: 3 listed, 1 downloaded, 2 kept, 0 removed", with ", N failed" added
        // only when something failed.
        return "music: " + tracks.size() + " listed, " + done + " downloaded, "
                + kept + " kept, " + removed + " removed"
                + (failed > 0 ? ", " + failed + " failed" : "");
    }

    static boolean safeSlot(String s) {
        // "music_" plus 1 to 60 of lowercase letters, digits, underscore or hyphen:
        // music_battle_01 passes, Music_1 and music_a.b fail. The list and the state file are both
        // checked with this.
        return s != null && s.matches("music_[a-z0-9_\\-]{1,60}");
    }

    /** Strict parse; entries with any invalid field are skipped. */
    @SuppressWarnings("rawtypes")
    static List<Track> parseList(String json, String base) throws Exception {
        // A syntax error or trailing data throws and loses the whole list, while a bad entry below
        // is only skipped.
        Object root = new Json(json).value();
        if (!(root instanceof Map)) throw new IOException("not an object");
        Object entries = ((Map) root).get("tracks");
        if (!(entries instanceof List)) throw new IOException("no tracks");

        List<Track> out = new ArrayList<Track>();
        // With a duplicate slot the first valid entry wins and later ones are skipped.
        List seen = new ArrayList();
        for (Object o : (List) entries) {
            if (!(o instanceof Map)) continue;
            Map m = (Map) o;
            Object slot = m.get("slot"), url = m.get("url"), size = m.get("size"),
                    sha = m.get("sha256");
            if (!(slot instanceof String) || !safeSlot((String) slot)
                    || seen.contains(slot)) continue;
            // Json returns every number as a Double, so a size given as a string is skipped.
            if (!(url instanceof String) || !(size instanceof Double)
                    || !(sha instanceof String)) continue;
            if (!((String) sha).matches("[0-9a-f]{64}")) continue;
            double s = (Double) size;
            // Size must be a whole number from 1 to MAX_FILE; 0, 1.5 and 33554433 are skipped.
            if (s < 1 || s > MAX_FILE || s != Math.floor(s)) continue;
            // Relative URLs resolve against the list URL; a URL that cannot be parsed throws out
            // of parseList, and sync then reports no list.
            URL u = new URL(new URL(base), (String) url);
            // Only https survives, whether it was given directly or resolved from a relative URL.
            if (!"https".equals(u.getProtocol())) continue;
            seen.add(slot);
            out.add(new Track((String) slot, u.toString(), (long) s, (String) sha));
        }
        return out;
    }

    /** Installed state, slot to sha256, junk lines ignored. */
    static Map<String, String> readState(File f) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        // No state file means an empty map, so the first pass owns nothing and removes nothing.
        if (!f.isFile()) return m;
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) {
                // Split on single spaces; a line with extra fields or a malformed hash is ignored.
                String[] p = line.trim().split(" ");
                if (p.length == 2 && safeSlot(p[0]) && p[1].matches("[0-9a-f]{64}")) {
                    m.put(p[0], p[1]);
                }
            }
        } catch (IOException ignored) {
        } finally {
            close(r);
        }
        return m;
    }

    static void writeState(File f, Map<String, String> m) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : m.entrySet()) {
            sb.append(e.getKey()).append(' ').append(e.getValue()).append('\n');
        }
        // Written beside f and renamed over it, so f is never left half written.
        File tmp = new File(f.getPath() + ".tmp");
        FileOutputStream out = null;
        try {
            File dir = f.getParentFile();
            // Every failure here is silent, leaving the previous state file as it was.
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) return;
            out = new FileOutputStream(tmp);
            out.write(sb.toString().getBytes("UTF-8"));
            // Closed before the rename so the data is flushed and the handle released; nulling out
            // stops the finally from closing it again.
            out.close();
            out = null;
            if (!tmp.renameTo(f) && !(f.delete() && tmp.renameTo(f))) {
                throw new IOException("rename");
            }
        } catch (IOException ignored) {
        } finally {
            close(out);
        }
    }

    /**
     * Returns 64 lowercase hex digits, or an empty string on any error, which never equals a valid
     * expected hash.
     */
    static String sha256(File f) {
        FileInputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            in = new FileInputStream(f);
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // forDigit gives lowercase, matching the [0-9a-f] form required in the list and
                // the state; byte 0xA3 becomes "a3".
                sb.append(Character.forDigit((b >> 4) & 0xf, 16))
                        .append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        } finally {
            close(in);
        }
    }

    /**
     * Null is allowed and close errors are swallowed, so callers can use this in finally blocks.
     */
    static void close(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }

    /** Minimal JSON parser: objects, arrays, strings, numbers, booleans and null. */
    static final class Json {
        private final String s;
        /**
         * Cursor into s; every read advances it past what it consumed.
         */
        private int p;

        Json(String s) {
            // Null input is parsed as empty text, so value throws "end of input".
            this.s = s == null ? "" : s;
        }

        Object value() throws IOException {
            Object v = read();
            ws();
            // Anything but whitespace after the first value is rejected, so "{} x" fails.
            if (p != s.length()) throw new IOException("trailing data");
            return v;
        }

        private void ws() {
            while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++;
        }

        @SuppressWarnings("unchecked")
        private Object read() throws IOException {
            ws();
            if (p >= s.length()) throw new IOException("end of input");
            char c = s.charAt(p);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                p++;
                ws();
                if (p < s.length() && s.charAt(p) == '}') {
                    p++;
                    return m;
                }
                while (true) {
                    ws();
                    if (p >= s.length() || s.charAt(p) != '"') throw new IOException("key expected");
                    String key = str();
                    ws();
                    expect(':');
                    // A repeated key replaces the earlier value.
                    m.put(key, read());
                    ws();
                    if (p < s.length() && s.charAt(p) == ',') {
                        p++;
                        continue;
                    }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<Object>();
                p++;
                ws();
                if (p < s.length() && s.charAt(p) == ']') {
                    p++;
                    return l;
                }
                while (true) {
                    // A trailing comma such as "[1,]" fails here, since ']' is not a value.
                    l.add(read());
                    ws();
                    if (p < s.length() && s.charAt(p) == ',') {
                        p++;
                        continue;
                    }
                    expect(']');
                    return l;
                }
            }
            if (c == '"') return str();
            // Literals are matched by prefix only; in "trueX" the X is rejected afterwards as
            // unexpected data.
            if (s.startsWith("true", p)) {
                p += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", p)) {
                p += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", p)) {
                p += 4;
                return null;
            }
            int start = p;
            while (p < s.length() && "+-0123456789.eE".indexOf(s.charAt(p)) >= 0) p++;
            if (start == p) throw new IOException("bad value at " + start);
            try {
                return Double.valueOf(s.substring(start, p));
            } catch (NumberFormatException e) {
                throw new IOException("bad number at " + start);
            }
        }

        private void expect(char c) throws IOException {
            if (p >= s.length() || s.charAt(p) != c) throw new IOException("'" + c + "' expected at " + p);
            p++;
        }

        private String str() throws IOException {
            StringBuilder sb = new StringBuilder();
            // Skips the opening quote, which the caller has already checked.
            p++;
            while (p < s.length()) {
                char c = s.charAt(p++);
                if (c == '"') return sb.toString();
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                if (p >= s.length()) break;
                c = s.charAt(p++);
                if (c == 'u') {
                    if (p + 4 > s.length()) break;
                    try {
                        sb.append((char) Integer.parseInt(s.substring(p, p + 4), 16));
                    } catch (NumberFormatException e) {
                        throw new IOException("bad escape");
                    }
                    p += 4;
                    continue;
                }
                int i = "\"\\/bfnrt".indexOf(c);
                if (i < 0) throw new IOException("bad escape");
                // The index maps an escape letter to its character: 'n' is index 5, giving '\n'.
                sb.append("\"\\/\b\f\n\r\t".charAt(i));
            }
            throw new IOException("unterminated string");
        }
    }
}
