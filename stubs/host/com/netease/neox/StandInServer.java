/*
 * Stand-in for the game's servers, which are not rebuilt: one HTTPS server on 127.0.0.1:443 for
 * every fixed host name the launcher opens (the build's hosts file points them here, its
 * certificate names them). GET serves files/<host>/<path>, with Range answered by 206, and the
 * bytes of the content folder by sha256 under the catalog's base. The catalog POST is answered
 * with a catalog of the content folder, signed with this server's own Ed25519 key.
 */
package com.netease.neox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    /** What it serves, under target/standin: files/<host>/<path>, and content/<game path>. */
    public static final File FILES = new File("target/standin/files");
    public static final File CONTENT = new File("target/standin/content");

    private static StandInServer sUp;

    private final KeyPair key;
    /** The content files by sha256, as the last catalog listed them. */
    private final Map<String, File> bySha = new HashMap<String, File>();

    private StandInServer(KeyPair key) { this.key = key; }

    /** Starts the server once per class loader and returns it. */
    public static synchronized StandInServer up() throws Exception {
        if (sUp != null) return sUp;
        char[] pass = System.getProperty("standin.pass").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(System.getProperty("standin.keystore"));
        try { ks.load(in, pass); } finally { in.close(); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        final StandInServer s = new StandInServer(KeyPairGenerator.getInstance("Ed25519").generateKeyPair());
        HttpsServer http = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.createContext("/", exchange -> {
            try { s.handle(exchange); } catch (Throwable t) { exchange.sendResponseHeaders(500, -1); }
            exchange.close();
        });
        http.start();
        FILES.mkdirs();
        CONTENT.mkdirs();
        return sUp = s;
    }

    /** The Ed25519 public key the catalog is signed with, as 64 hex digits. */
    public String publicHex() {
        byte[] x509 = key.getPublic().getEncoded();
        return HarikiContentCore.hex(Arrays.copyOfRange(x509, x509.length - 32, x509.length));
    }

    private void handle(HttpExchange x) throws Exception {
        String host = x.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        if ("POST".equals(x.getRequestMethod())) {
            byte[] reply = catalog(new String(x.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(200, reply.length);
            x.getResponseBody().write(reply);
            return;
        }
        String path = x.getRequestURI().getPath();
        File f = new File(new File(FILES, host), path);
        String base = new URL(HarikiContentCore.DEFAULT_BASE).getPath();
        synchronized (this) {
            if (path.startsWith(base) && bySha.containsKey(path.substring(base.length()))) {
                f = bySha.get(path.substring(base.length()));
            }
        }
        if (path.contains("..") || !f.isFile()) { x.sendResponseHeaders(404, -1); return; }
        long from = 0, size = f.length();
        String range = x.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            from = Long.parseLong(range.substring(6, range.length() - 1));
            if (from >= size) { x.sendResponseHeaders(416, -1); return; }
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
        }
        x.sendResponseHeaders(from > 0 ? 206 : 200, size - from);
        RandomAccessFile in = new RandomAccessFile(f, "r");
        try {
            in.seek(from);
            OutputStream out = x.getResponseBody();
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } finally { in.close(); }
    }

    /** The reply to a catalog request: a logout without a session, else the signed envelope. */
    private synchronized String catalog(String body) throws Exception {
        Object request = new HarikiMusic.Json(body).value();
        Object session = request instanceof Map ? ((Map<?, ?>) request).get("session") : null;
        if (!(session instanceof String) || ((String) session).isEmpty()) {
            return "{\"success\":false,\"logout\":true}";
        }
        Map<String, Object> files = new TreeMap<String, Object>();
        long newest = 1;
        bySha.clear();
        for (File f : list(CONTENT)) {
            String sha = HarikiMusic.sha256(f);
            Map<String, Object> entry = new TreeMap<String, Object>();
            entry.put("sha256", sha);
            entry.put("size", (double) f.length());
            files.put(CONTENT.toURI().relativize(f.toURI()).getPath(), entry);
            bySha.put(sha, f);
            newest = Math.max(newest, f.lastModified() / 1000);
        }
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder catalog = new StringBuilder("{\"format\":1,\"platform\":\"mobile\",\"serial\":")
                .append(newest).append(",\"catalog\":").append(files.size())
                .append(",\"published\":\"").append(utc.format(new Date()))
                .append("\",\"ui\":{},\"items\":{},\"off\":[],\"files\":");
        HarikiContentCore.json(files, catalog);
        String text = catalog.append('}').toString();
        Signature sign = Signature.getInstance("Ed25519");
        sign.initSign(key.getPrivate());
        sign.update(text.getBytes("US-ASCII"));
        return "{\"success\":true,\"envelope\":{\"key\":" + HarikiSign.quote(HarikiContentCore.kidOf(publicHex()))
                + ",\"sig\":" + HarikiSign.quote(HarikiContentCore.hex(sign.sign()))
                + ",\"catalog\":" + HarikiSign.quote(text) + "}}";
    }

    private static java.util.List<File> list(File dir) {
        java.util.List<File> out = new java.util.ArrayList<File>();
        File[] fs = dir.listFiles();
        if (fs != null) for (File f : fs) {
            if (f.isDirectory()) out.addAll(list(f)); else out.add(f);
        }
        return out;
    }
}
