/*
 * Runs a one-time background sync of a remote content catalog into a cache under the external
 * files dir, and later copies or links that cache into the game's doc root through
 * HarikiContentCore. start() spawns a daemon thread that builds a signed request body, calls the
 * core sync with an HTTPS transport, stores a one-line result and releases a latch. await() lets
 * callers block on that latch for a bounded time, and lastResult() reads the stored line. Network
 * access goes through Tls, which admits only allow-listed HTTPS hosts on port 443 and checks the
 * server chain and host name against the platform trust store before sending any data.
 */
package com.netease.neox;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Android side of HarikiContentCore: syncs the content cache on a background
 * thread and places the cached content into the game's doc root.
 */
public final class HarikiContent {
    static final String TAG = "HarikiContent";
    /** Directory under the app's files dir holding the sync state. */
    static final String STATE_DIR = "hariki_content";

    /** The catalog key handed to the core's sync and place steps. */
    static final String PIN = HarikiContentCore.PUB_HEX;

    /** Default wait for the content sync, in milliseconds. */
    public static final long PLAY_WAIT_MS = 5000;

    /**
     * Written by the sync thread before the latch is released; volatile so a caller returning from
     * await() sees it.
     */
    private static volatile String sResult;
    /**
     * Guarded by the class lock in both start() and await(), so a second start() is ignored and
     * await() knows whether there is anything to wait for.
     */
    private static boolean sStarted;
    /**
     * Counted down exactly once, in the sync thread's finally block, whether the sync succeeds,
     * fails or is skipped.
     */
    private static final CountDownLatch sSynced = new CountDownLatch(1);

    private HarikiContent() {}

    static File stateDir(Context ctx) { return new File(ctx.getFilesDir(), STATE_DIR); }

    static File cacheDir(Context ctx) {
        // getExternalFilesDir can return null when external storage is unavailable; callers treat
        // a null cache dir as a reason to skip.
        File ext = ctx.getExternalFilesDir(null);
        return ext == null ? null : new File(ext, "content");
    }

    /** Background thread, started once per process — never blocks the caller. */
    public static synchronized void start(final Context ctx) {
        if (sStarted || ctx == null) return;
        // Set before the thread starts and never cleared, so a failed sync is not retried within
        // the same process.
        sStarted = true;
        // Keeps the application context, so an Activity passed in is not held by the long-lived
        // thread.
        final Context appCtx = ctx.getApplicationContext() != null
            ? ctx.getApplicationContext() : ctx;
        Thread t = new Thread(new Runnable() {
            public void run() {
                HarikiContentCore.Run r = null;
                File state = null, cache = null;
                try {
                    state = stateDir(appCtx);
                    cache = cacheDir(appCtx);
                    if (cache == null) {
                        sResult = TAG + ": sync skipped (no external files dir)";
                        // Returning here still runs the finally block, so the latch is released
                        // and waiters are not stuck for the full timeout.
                        return;
                    }
                    r = HarikiContentCore.sync(state, cache, body(appCtx), new Tls(),
                        System.currentTimeMillis(), PIN);
                    sResult = r.line;
                } catch (Throwable th) {
                    sResult = TAG + ": sync failed (" + th + ")";
                } finally {
                    // Counted down before the rehash below, so await() returns as soon as the sync
                    // result is known and does not wait for the rehash.
                    sSynced.countDown();
                    Log.i(TAG, String.valueOf(sResult));
                    // Runs only when the sync returned a catalog; an early return or an exception
                    // leaves r null and skips it.
                    if (r != null && r.catalog != null) {
                        Log.i(TAG, HarikiContentCore.rehash(state, cache, r.catalog, r.fresh));
                    }
                }
            }
        }, "hariki-content");
        // Daemon, so the thread never keeps the process alive on its own.
        t.setDaemon(true);
        t.start();
    }

    /** Signed request body for the content sync, or null without a stored session. */
    static String body(Context ctx) throws Exception {
        String session = RosAuth.readSession(ctx);
        // A missing or empty session gives a null body, which is handed to the core sync
        // unchanged.
        if (session == null || session.length() == 0) return null;
        // Timestamp is in whole seconds; the nonce comes from RosAc.randomHex(16).
        return HarikiSign.contentBody(RosAc.acKey(), System.currentTimeMillis() / 1000,
            RosAc.randomHex(16), session, build(ctx));
    }

    /** Build id read from the ros_build.txt asset; empty when missing. */
    static String build(Context ctx) {
        try {
            InputStream in = ctx.getAssets().open("ros_build.txt");
            try {
                byte[] b = new byte[32];
                // A single read of at most 32 bytes: a longer id is cut at 32 bytes, and a short
                // read also shortens it.
                int r = in.read(b);
                // trim() drops a trailing newline; any failure, including a missing asset, falls
                // through to the empty string.
                return r <= 0 ? "" : new String(b, 0, r, "UTF-8").trim();
            } finally { in.close(); }
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Waits for the background sync. Returns true when the sync was never
     * started or finished within the given time.
     */
    public static boolean await(long ms) {
        // Never started means nothing to wait for, so it reports done at once.
        synchronized (HarikiContent.class) { if (!sStarted) return true; }
        try {
            // Math.max keeps the wait at least 1 ms, so 0 or a negative value still gives a true
            // poll rather than an immediate false.
            return sSynced.await(Math.max(1, ms), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller, then reports whether the sync had
            // already finished.
            Thread.currentThread().interrupt();
            return sSynced.getCount() == 0;
        }
    }

    public static String lastResult() { return sResult; }

    /** Places the local content cache into the given doc root. */
    static void place(Context ctx, File docRoot) {
        File cache = cacheDir(ctx);
        if (cache == null || docRoot == null) {
            Log.i(TAG, "place skipped (no external files dir / root)");
            return;
        }
        final AssetManager am = ctx.getAssets();
        HarikiContentCore.Assets assets = new HarikiContentCore.Assets() {
            // Tests for an asset by opening and closing it; any IOException, including "not
            // found", counts as absent.
            public boolean has(String relPath) {
                try { am.open(relPath).close(); return true; }
                catch (IOException e) { return false; }
            }
        };
        Log.i(TAG, HarikiContentCore.place(stateDir(ctx), cache, docRoot, assets, FS,
            PIN));
    }

    /** Hard links and file identity (st_dev:st_ino) through android.system.Os. */
    static final HarikiContentCore.Fs FS = new HarikiContentCore.Fs() {
        public boolean link(File src, File dest) {
            try {
                // Resolved by reflection, so on a platform without android.system.Os the call
                // fails into the catch and reports false instead of throwing.
                Class<?> os = Class.forName("android.system.Os");
                os.getMethod("link", String.class, String.class)
                  .invoke(null, src.getAbsolutePath(), dest.getAbsolutePath());
                return true;
            } catch (Throwable t) {
                return false;
            }
        }
        public int same(File a, File b) {
            String da = id(a), db = id(b);
            // -1 means identity could not be read for one of the files, 1 same inode on the same
            // device, 0 different.
            if (da == null || db == null) return -1;
            return da.equals(db) ? 1 : 0;
        }
        public String id(File f) {
            try {
                Class<?> os = Class.forName("android.system.Os");
                Object st = os.getMethod("stat", String.class).invoke(null,
                    f.getAbsolutePath());
                Class<?> sc = st.getClass();
                long dev = sc.getField("st_dev").getLong(st);
                long ino = sc.getField("st_ino").getLong(st);
                // For example dev 64769 and ino 1234 give "64769:1234"; two paths with equal
                // strings point at the same file.
                return dev + ":" + ino;
            } catch (Throwable t) {
                return null;
            }
        }
    };

    /** HTTPS transport limited to allowed hosts, validated against the platform trust store. */
    static final class Tls implements HarikiContentCore.Net {
        /**
         * Stored lowercased; lookups in open() lowercase the URL host so the match ignores case.
         */
        private final Set<String> hosts = new HashSet<String>();
        /**
         * Built lazily on first use and then reused; trust is set in the same step and read later
         * by verify().
         */
        private SSLSocketFactory factory;
        private X509TrustManager trust;

        Tls() { hosts.add(HarikiContentCore.CATALOG_HOST); }

        public synchronized void allow(String host) {
            hosts.add(host.toLowerCase(Locale.ROOT));
        }

        private synchronized SSLSocketFactory factory() throws IOException {
            if (factory == null) {
                try {
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init((KeyStore) null);
                    for (TrustManager tm : tmf.getTrustManagers())
                        if (tm instanceof X509TrustManager) trust = (X509TrustManager) tm;
                    if (trust == null) throw new IOException("tls: no platform X509 trust manager");
                    SSLContext ctx = SSLContext.getInstance("TLS");
                    // Null key managers: no client certificate is offered.
                    ctx.init(null, tmf.getTrustManagers(), null);
                    factory = new Sockets(ctx.getSocketFactory());
                } catch (GeneralSecurityException e) {
                    throw new IOException("tls: " + e);
                }
            }
            return factory;
        }

        private HttpsURLConnection open(String url) throws IOException {
            URL u = new URL(url);
            boolean known;
            synchronized (this) {
                known = hosts.contains(u.getHost().toLowerCase(Locale.ROOT));
            }
            // Rejects plain http, hosts not in the set, and any explicit port other than 443; -1
            // means the URL has no port and defaults to 443.
            if (!"https".equals(u.getProtocol()) || !known
                || (u.getPort() != -1 && u.getPort() != 443))
                throw new IOException("not an allowed host: " + u.getHost());
            HttpsURLConnection c = (HttpsURLConnection) u.openConnection();
            c.setSSLSocketFactory(factory());
            // The SAN-only verifier replaces the platform default, so the handshake itself also
            // rejects a certificate whose DNS names do not match.
            c.setHostnameVerifier(new San());
            // Redirects are not followed, so a 3xx reply surfaces as a non-200 code and the caller
            // throws instead of reaching a host outside the list.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            c.setUseCaches(false);
            c.setRequestProperty("User-Agent", "ROS-Hariki-v2");
            return c;
        }

        // Checks the server chain and host once connected; every failure surfaces
        // as an IOException prefixed with "tls: ".
        private void verify(HttpsURLConnection c) throws IOException {
            String host = c.getURL().getHost();
            try {
                Certificate[] chain = c.getServerCertificates();
                if (chain == null || chain.length == 0)
                    throw new IOException("no server certificates");
                X509Certificate[] xs = new X509Certificate[chain.length];
                for (int i = 0; i < chain.length; i++) xs[i] = (X509Certificate) chain[i];
                // The auth type given to the trust manager follows the leaf key: an EC key gives
                // ECDHE_ECDSA, anything else ECDHE_RSA.
                String auth = "EC".equals(xs[0].getPublicKey().getAlgorithm())
                    ? "ECDHE_ECDSA" : "ECDHE_RSA";
                X509TrustManager tm;
                Object ext;
                synchronized (this) {
                    tm = trust;
                }
                try {
                    // X509TrustManagerExtensions is looked up by reflection; when it can be built,
                    // its three-argument check also receives the host, and when it cannot, the
                    // plain two-argument check is used.
                    ext = Class.forName("android.net.http.X509TrustManagerExtensions")
                        .getConstructor(X509TrustManager.class).newInstance(tm);
                } catch (Throwable t) { ext = null; }
                if (ext == null) {
                    tm.checkServerTrusted(xs, auth);
                } else {
                    try {
                        ext.getClass().getMethod("checkServerTrusted", X509Certificate[].class,
                            String.class, String.class).invoke(ext, xs, auth, host);
                    } catch (InvocationTargetException ie) {
                        // Unwraps the reflection wrapper so the real trust failure reaches the
                        // outer catch and its message.
                        throw ie.getCause() != null ? ie.getCause() : ie;
                    }
                }
                // The leaf certificate must also carry a DNS SAN that matches the host, on top of
                // the chain check.
                if (!San.matches(host, xs[0]))
                    throw new IOException("certificate is not for " + host);
            } catch (IOException ie) {
                throw new IOException("tls: " + ie.getMessage());
            } catch (Throwable t) {
                throw new IOException("tls: " + t);
            }
        }

        public String post(String url, String body, int cap) throws IOException {
            HttpsURLConnection c = open(url);
            try {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                byte[] data = body.getBytes("UTF-8");
                // Fixed-length mode sends a Content-Length header instead of buffering or chunking
                // the body.
                c.setFixedLengthStreamingMode(data.length);
                c.connect();
                // The chain is checked after connect() and before the body is written, so the
                // signed body only goes out after the certificate passes.
                verify(c);
                OutputStream out = c.getOutputStream();
                try { out.write(data); } finally { out.close(); }
                int code = c.getResponseCode();
                if (code != 200) throw new IOException("HTTP " + code);
                InputStream in = c.getInputStream();
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    int r;
                    while ((r = in.read(buf)) > 0) {
                        bos.write(buf, 0, r);
                        // Checked after each chunk, so the reply is rejected once it passes cap
                        // bytes; with cap 65536, the read that reaches 65537 bytes throws.
                        if (bos.size() > cap) throw new IOException("reply too large");
                    }
                    return bos.toString("UTF-8");
                } finally { in.close(); }
            } finally { c.disconnect(); }
        }

        public void download(String url, File dest, long size) throws IOException {
            // An existing partial file sets the resume offset; a missing file or a directory
            // counts as 0.
            long have = dest.isFile() ? dest.length() : 0;
            HttpsURLConnection c = open(url);
            try {
                // Asks for the rest only when the partial file is shorter than the listed size; an
                // empty file or one at or above size is fetched from the start.
                if (have > 0 && have < size)
                    c.setRequestProperty("Range", "bytes=" + have + "-");
                c.connect();
                verify(c);
                int code = c.getResponseCode();
                // A resume counts only if the server answered 206 and its Content-Range starts at
                // the offset asked for. Example: have 400, size 1000, Range "bytes=400-", reply
                // "bytes 400-999/1000" resumes. A 206 starting elsewhere throws below.
                boolean resumed = have > 0 && have < size && code == 206
                    && String.valueOf(c.getHeaderField("Content-Range"))
                        .startsWith("bytes " + have + "-");
                // After the delete the code is still neither 200 nor a resume, so the next line
                // throws and the next attempt starts from zero.
                if (code == 416) dest.delete(); // unusable partial file: delete it
                if (code != 200 && !resumed) throw new IOException("HTTP " + code);
                InputStream in = c.getInputStream();
                try {
                    // Appends on a resume; on a plain 200 the file is truncated and rewritten from
                    // the start.
                    OutputStream out = new FileOutputStream(dest, resumed);
                    try {
                        byte[] buf = new byte[65536];
                        // Counting from the resume offset keeps the size check below against the
                        // full file length, not just this reply.
                        long got = resumed ? have : 0;
                        int r;
                        while ((r = in.read(buf)) > 0) {
                            got += r;
                            if (got > size) throw new IOException("file larger than listed");
                            out.write(buf, 0, r);
                        }
                    } finally { out.close(); }
                } finally { in.close(); }
            } finally { c.disconnect(); }
        }
    }

    /** Socket factory that enables only the supported TLS protocols. */
    static final class Sockets extends SSLSocketFactory {
        private final SSLSocketFactory inner;
        Sockets(SSLSocketFactory inner) { this.inner = inner; }
        private Socket fix(Socket s) {
            if (s instanceof SSLSocket) {
                SSLSocket ss = (SSLSocket) s;
                List<String> keep = new ArrayList<String>();
                for (String p : ss.getSupportedProtocols())
                    if (p.startsWith("TLS")) keep.add(p);
                if (!keep.isEmpty())
                    ss.setEnabledProtocols(keep.toArray(new String[keep.size()]));
            }
            return s;
        }
        public String[] getDefaultCipherSuites() { return inner.getDefaultCipherSuites(); }
        public String[] getSupportedCipherSuites() { return inner.getSupportedCipherSuites(); }
        public Socket createSocket(Socket s, String h, int p, boolean ac) throws IOException {
            return fix(inner.createSocket(s, h, p, ac));
        }
        public Socket createSocket(String h, int p) throws IOException {
            return fix(inner.createSocket(h, p));
        }
        public Socket createSocket(String h, int p, InetAddress a, int lp) throws IOException {
            return fix(inner.createSocket(h, p, a, lp));
        }
        public Socket createSocket(InetAddress a, int p) throws IOException {
            return fix(inner.createSocket(a, p));
        }
        public Socket createSocket(InetAddress a, int p, InetAddress la, int lp) throws IOException {
            return fix(inner.createSocket(a, p, la, lp));
        }
    }

    /** Host check against the certificate's DNS subject alternative names. */
    static final class San implements HostnameVerifier {
        public boolean verify(String host, SSLSession session) {
            try {
                // The leaf certificate is the first peer certificate; any failure, including a
                // session with no peer certificates, gives false.
                return matches(host, (X509Certificate) session.getPeerCertificates()[0]);
            } catch (Throwable t) {
                return false;
            }
        }
        static boolean matches(String host, X509Certificate cert) throws Exception {
            Collection<List<?>> sans = cert.getSubjectAlternativeNames();
            List<String> names = new ArrayList<String>();
            if (sans != null)
                for (List<?> s : sans)
                    if (s.size() >= 2 && Integer.valueOf(2).equals(s.get(0))
                        && s.get(1) instanceof String)
                        names.add((String) s.get(1));
            return HarikiContentCore.sanMatches(host, names);
        }
    }
}
