package com.netease.neox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The catalog's envelope and shape, its paths, the sync into the cache and the place ledger. */
public class HarikiContentCoreTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    static final KeyPair KEY;
    static final String PUB;
    static {
        try {
            KEY = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
            byte[] x509 = KEY.getPublic().getEncoded();
            PUB = HarikiContentCore.hex(Arrays.copyOfRange(x509, x509.length - 32, x509.length));
        } catch (Exception e) { throw new AssertionError(e); }
    }

    static String sha(String s) throws Exception { return HarikiContentCore.sha256(s.getBytes("UTF-8")); }

    static String catalog(long serial, String files, String extra) {
        return "{\"format\":1,\"platform\":\"mobile\",\"serial\":" + serial + ",\"catalog\":3,"
                + "\"published\":\"2026-12-01T10:00:00Z\",\"ui\":{},\"items\":{},\"off\":[],\"files\":{" + files + "}"
                + extra + "}";
    }

    static String file(String path, String body) throws Exception {
        return HarikiSign.quote(path) + ":{\"sha256\":\"" + sha(body) + "\",\"size\":" + body.length() + "}";
    }

    static String envelope(String catalog) throws Exception {
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(KEY.getPrivate());
        s.update(catalog.getBytes("US-ASCII"));
        return "{\"key\":\"" + HarikiContentCore.kidOf(PUB) + "\",\"sig\":\"" + HarikiContentCore.hex(s.sign())
                + "\",\"catalog\":" + HarikiSign.quote(catalog) + "}";
    }

    static void refused(String envelope, String reason) {
        try {
            HarikiContentCore.openText(envelope, PUB, HarikiContentCore.PLATFORM);
            fail(reason);
        } catch (HarikiContentCore.Refused e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(reason));
        }
    }

    /** The catalog server and the CDN, from the test's own bodies. */
    static final class Net implements HarikiContentCore.Net {
        String reply;
        int posts;
        final Map<String, String> files = new HashMap<String, String>();
        public String post(String url, String session, int cap) { posts++; return reply; }
        public void download(String url, File target, long size) throws IOException {
            String body = files.get(url.substring(url.lastIndexOf('/') + 1));
            if (body == null) throw new IOException("HTTP 404");
            Files.write(target.toPath(), body.getBytes("UTF-8"));
        }
        public void allow(String host) { }
    }

    static final HarikiContentCore.Fs COPIES = new HarikiContentCore.Fs() {
        public String id(File file) { return null; }
        public int same(File a, File b) { return -1; }
        public boolean link(File from, File to) { return false; }
    };
    static final HarikiContentCore.Assets NONE = new HarikiContentCore.Assets() {
        public boolean has(String path) { return path.endsWith("/shipped.png"); }
    };

    @Before public void noReserve() { HarikiContentCore.downloadReserve = HarikiContentCore.copyReserve = 0; }
    @After public void reserve() { HarikiContentCore.downloadReserve = HarikiContentCore.copyReserve = 1_000_000_000L; }

    @Test public void anEnvelopeIsOpenedOnlyWithThePinnedKeyAndAValidSignature() throws Exception {
        String good = catalog(5, file("a.png", "a"), "");
        assertEquals(5, HarikiContentCore.openText(envelope(good), PUB, "mobile").serial);
        refused(envelope(good).replace(HarikiContentCore.kidOf(PUB), "0123456789abcdef"), "the envelope names key");
        refused(envelope(good).replace("\"serial\\\":5", "\"serial\\\":6"), "bad signature");
        refused(envelope(good).replace("{\"key\"", "{\"x\":\"y\",\"key\""), "the envelope must be");
        refused(envelope(good.replace("a.png", "\u00e4.png")), "the catalog text is not printable ASCII");
        refused("{\"key\":", "the envelope is not JSON");
        String odd = "a \"quoted\" \\ path\n\u0001";
        assertEquals(odd, new HarikiMusic.Json(HarikiSign.quote(odd)).value());
    }

    @Test public void aCatalogOfTheWrongShapeIsRefused() throws Exception {
        String f = file("a.png", "a");
        refused(envelope(catalog(5, f, "").replace("\"catalog\":3", "\"catalog\":3.0")), "a number in the catalog is not");
        refused(envelope(catalog(5, f, ",\"extra\":1")), "the catalog has keys");
        refused(envelope(catalog(5, f, "").replace(",\"off\":[]", "")), "the catalog has no off");
        refused(envelope(catalog(5, f, "").replace("\"mobile\"", "\"pc\"")), "platform pc is not mobile");
        refused(envelope(catalog(5, f, "").replace("\"format\":1", "\"format\":2")), "format 2.0 is not 1");
        refused(envelope(catalog(0, f, "")), "serial 0.0 is not a whole number");
        refused(envelope(catalog(5, f, "").replace("\"items\":{}", "\"items\":{\"a\":1}")), "items / off (catalog rows) must be empty");
        refused(envelope(catalog(5, f, ",\"base\":\"https://cdn.example:8443/f/\"")), "base https://cdn.example:8443/f/");
        refused(envelope(catalog(5, f, ",\"base\":\"https://cdn.example/./f/\"")), "base https://cdn.example/./f/: a '.'");
        refused(envelope(catalog(5, f + "," + file("A.png", "b"), "")), "path A.png: another path differs only in case");
        refused(envelope(catalog(5, file("a.png", ""), "")), "path a.png: size 0.0 is not");
        refused(envelope(catalog(5, "\"a.png\":{\"sha256\":\"" + sha("a") + "\",\"size\":1,\"x\":1}", "")), "path a.png: want");
        refused(envelope(catalog(5, f, "").replace("\"ui\":{}", "\"ui\":{\"theme\":1}")), "ui may only hold hud_logo");
        refused(envelope(catalog(5, file("ui/hariki/l.pkm", "p"), "").replace("\"ui\":{}",
                "\"ui\":{\"hud_logo\":\"ui/hariki/l.png\"}")), "ui.hud_logo: its .pkm / .alpha.pkm are not in files");
        assertEquals("https://cdn.example/v2/", HarikiContentCore.openText(envelope(catalog(5, f,
                ",\"base\":\"https://cdn.example/v2/\"")), PUB, "mobile").base);
    }

    @Test public void onlyPlainGamePathsOutsideWhatTheLauncherKeepsAreAllowed() {
        for (String ok : new String[] {"a.png", "ui/hariki/x_1-2.ktx", "ui/hariki/ros_hariki_logo.jpg"}) {
            assertEquals(ok, "", HarikiContentCore.pathProblem(ok));
        }
        for (String bad : new String[] {"", "/a.png", ".a.png", "a/.b.png", "a/../b.png", "a//b.png", "a b.png",
                "a.exe", "x/dlc8k.npk", "Sound/Music/a.png", "sound/music/a.fsb", "ui/hariki/hud/ros_hariki_logo.alpha.pkm"}) {
            assertFalse(bad, HarikiContentCore.pathProblem(bad).isEmpty());
        }
        assertTrue(HarikiContentCore.sanMatches("CDN.example", Arrays.asList(null, "cdn.example")));
        assertTrue(HarikiContentCore.sanMatches("a.b.c", Arrays.asList("*.b.c")));
        assertFalse(HarikiContentCore.sanMatches("x.a.b.c", Arrays.asList("*.b.c")));
        assertFalse(HarikiContentCore.sanMatches("a.c", Arrays.asList("*.c")));
        assertFalse(HarikiContentCore.sanMatches("b.c", Arrays.asList("*.b.c")));
    }

    @Test public void syncStoresANewerCatalogAndKeepsTheCacheInStepWithIt() throws Exception {
        File state = tmp.newFolder("state"), root = tmp.newFolder("root"), cache = new File(root, "f");
        Net net = new Net();
        assertEquals("HarikiContent: sync none fetch=no-session",
                HarikiContentCore.sync(state, root, null, net, 1000, PUB).line);
        net.reply = "{\"success\":false,\"logout\":true}";
        assertEquals("HarikiContent: sync none fetch=refused (logout)",
                HarikiContentCore.sync(state, root, "{}", net, 1000, PUB).line);

        net.reply = "{\"success\":true,\"envelope\":" + envelope(catalog(5, file("a.png", "a") + ","
                + file("b.png", "b") + "," + file("c.png", "a"), "")) + "}";
        net.files.put(sha("a"), "a");
        assertEquals("HarikiContent: sync partial serial=5 files=3 new=1 failed=1 fetch=ok",
                HarikiContentCore.sync(state, root, "{}", net, 1000, PUB).line);
        net.files.put(sha("b"), "b");
        assertEquals("HarikiContent: sync ok serial=5 files=3 new=1 fetch=throttled",
                HarikiContentCore.sync(state, root, "{}", net, 2000, PUB).line);
        assertEquals(2, net.posts);

        File b = new File(cache, sha("b"));
        Files.write(b.toPath(), "B".getBytes("UTF-8"));     // changed since its stamp
        b.setLastModified(b.lastModified() - 10000);
        Files.write(new File(cache, "stray").toPath(), "x".getBytes("UTF-8"));
        net.reply = "{\"success\":true,\"envelope\":" + envelope(catalog(4, file("a.png", "a"), "")) + "}";
        HarikiContentCore.Run run = HarikiContentCore.sync(state, root, "{}", net, 2000 + HarikiContentCore.THROTTLE_MS, PUB);
        assertEquals("HarikiContent: sync ok serial=5 files=3 new=1 fetch=refused (serial 4 < 5)", run.line);
        assertEquals("b", new String(Files.readAllBytes(new File(cache, sha("b")).toPath()), "UTF-8"));
        assertFalse(new File(cache, "stray").exists());
        assertEquals(new java.util.HashSet<String>(Arrays.asList(sha("b"))), run.fresh);
    }

    @Test public void placeReplacesAndRemovesOnlyWhatItsLedgerSaysItPlaced() throws Exception {
        File state = tmp.newFolder("state"), root = tmp.newFolder("root"), game = tmp.newFolder("game");
        File res = new File(game, "Documents/res");
        Net net = new Net();
        net.files.put(sha("a"), "a");
        net.files.put(sha("b"), "b");
        net.reply = "{\"success\":true,\"envelope\":" + envelope(catalog(5, file("a.png", "a") + ","
                + file("x/b.png", "b") + "," + file("mine.png", "b") + "," + file("x/shipped.png", "a"), "")) + "}";
        HarikiContentCore.sync(state, root, "{}", net, 1000, PUB);
        res.mkdirs();
        Files.write(new File(res, "mine.png").toPath(), "the player's".getBytes("UTF-8"));

        assertTrue(HarikiContentCore.place(state, root, game, NONE, COPIES, PUB)
                .matches("HarikiContent: place serial=5 ui=0 linked=2 removed=0 skipped=2 ms=\\d+ kept=0"));
        assertEquals("the player's", new String(Files.readAllBytes(new File(res, "mine.png").toPath()), "UTF-8"));
        assertFalse(new File(res, "x/shipped.png").exists());
        assertEquals("{\"format\":1,\"serial\":5,\"catalog\":3,\"ui\":{},\"items\":{}}\n",
                HarikiContentCore.text(new File(res, HarikiContentCore.STATE_JSON)));
        assertEquals(2, HarikiContentCore.readPlaced(new File(root, HarikiContentCore.PLACED)).size());
        assertTrue(HarikiContentCore.place(state, root, game, NONE, COPIES, PUB).endsWith(" kept=2"));

        // The player changes a.png; the next catalog drops both files.
        Files.write(new File(res, "a.png").toPath(), "edited".getBytes("UTF-8"));
        net.reply = "{\"success\":true,\"envelope\":" + envelope(catalog(6, file("c.png", "a"), "")) + "}";
        HarikiContentCore.sync(state, root, "{}", net, 1000 + HarikiContentCore.THROTTLE_MS, PUB);
        assertTrue(HarikiContentCore.place(state, root, game, NONE, COPIES, PUB).contains(" linked=1 removed=1 "));
        assertTrue(new File(res, "a.png").isFile());
        assertFalse(new File(res, "x/b.png").exists());

        // A digest that cannot be written leaves the checked catalog in use.
        File verified = new File(state, HarikiContentCore.VERIFIED);
        verified.delete();
        new File(verified, "x").mkdirs();
        assertTrue(HarikiContentCore.place(state, root, game, NONE, COPIES, PUB).contains(" removed=0 "));
        assertTrue(new File(res, "c.png").isFile());

        new File(state, HarikiContentCore.ENVELOPE).delete();
        assertTrue(HarikiContentCore.place(state, root, game, NONE, COPIES, PUB).contains(" removed=1 "));
        assertFalse(new File(res, "c.png").exists());
        assertFalse(new File(res, HarikiContentCore.STATE_JSON).exists());
        assertNull(HarikiContentCore.stored(state, PUB));
    }
}
