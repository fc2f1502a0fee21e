/*
 * Robolectric tests of the content sync against StandInServer, plus placing what it synced. Each
 * test calls Start.input(app) and brings the server up first. The first runs the full
 * HarikiContent.start and await path, which checks against HarikiContent.PIN, and so expects a
 * refusal because the server signs with its own key. The second calls HarikiContentCore.sync and
 * place directly with the server's public key, then checks the placed file and a rehash.
 */
package com.netease.neox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** The content sync against the catalog stand-in, and placing what it synced. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    Context app = RuntimeEnvironment.getApplication();

    @Test public void theSyncPostsASignedBodyAndRefusesACatalogSignedWithAnotherKey() throws Exception {
        Start.input(app);
        StandInServer server = StandInServer.up();
        HarikiContent.start(app);
        // lastResult is read only after await has returned true within 15000 ms.
        assertTrue(HarikiContent.await(15000));
        // The expected line gives the key id of the server's key next to that of the pinned key,
        // and "sync none" means nothing was stored.
        assertEquals("HarikiContent: sync none fetch=refused (the envelope names key "
                + HarikiContentCore.kidOf(server.publicHex()) + ", not " + HarikiContentCore.kidOf(HarikiContent.PIN)
                + ")", HarikiContent.lastResult());
    }

    @Test public void aCatalogSignedWithAKeyHandedInIsSyncedPlacedAndRehashed() throws Exception {
        Start.input(app);
        StandInServer server = StandInServer.up();
        File state = HarikiContent.stateDir(app), cache = HarikiContent.cacheDir(app);
        File game = new File(app.getExternalFilesDir(null), "netease/h45na");

        // Handing in server.publicHex() as the key is what lets this sync accept the same catalog
        // the first test saw refused.
        HarikiContentCore.Run run = HarikiContentCore.sync(state, cache, HarikiContent.body(app),
                new HarikiContent.Tls(), System.currentTimeMillis(), server.publicHex());

        assertTrue(run.line, run.line.startsWith("HarikiContent: sync ok serial="));
        assertTrue(run.line, run.line.endsWith(" fetch=ok"));
        // Cached files are named by the SHA-256 of their content inside CACHE_DIR, so the banner's
        // body "a banner" gives its file name.
        String banner = HarikiContentCore.sha256("a banner".getBytes("UTF-8"));
        assertTrue(new File(cache, HarikiContentCore.CACHE_DIR + "/" + banner).isFile());

        // Reports no path as shipped, so no catalog file is skipped on that account; the place
        // line must then show skipped=0 and linked equal to the catalog's file count.
        HarikiContentCore.Assets none = new HarikiContentCore.Assets() {
            public boolean has(String path) { return false; }
        };
        String placed = HarikiContentCore.place(state, cache, game, none, HarikiContent.FS, server.publicHex());
        assertTrue(placed, placed.contains(" linked=" + run.catalog.files.size() + " removed=0 skipped=0 "));
        assertArrayEquals("a banner".getBytes("UTF-8"),
                Files.readAllBytes(new File(game, "Documents/res/ui/hariki/banner.png").toPath()));
        assertTrue(new File(game, "Documents/res/" + HarikiContentCore.STATE_JSON).isFile());

        // Overwriting the cached blob with "changed" breaks its digest against the catalog, so
        // rehash with an empty set must count exactly one bad file.
        Files.write(new File(cache, HarikiContentCore.CACHE_DIR + "/" + banner).toPath(), "changed".getBytes("UTF-8"));
        assertTrue(HarikiContentCore.rehash(state, cache, run.catalog, Collections.<String>emptySet())
                .endsWith(" bad=1"));
    }
}
