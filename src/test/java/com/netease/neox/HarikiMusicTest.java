/*
 * Tests HarikiMusic, which reads a JSON list of tracks, downloads each into a music directory,
 * checks its size and SHA-256, and records the slots it installed in a state file so that later
 * syncs remove only those. The first test runs the whole flow against StandInServer, with
 * Start.files preparing the served files; start launches the sync and await waits up to
 * PLAY_WAIT_MS for it. The second test checks parseList's per-entry rules and its refusal of
 * malformed documents.
 */
package com.netease.neox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

/** The music sync, and the list and directory rules it rests on. */
public class HarikiMusicTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static String sha(String s) throws Exception { return HarikiContentCore.sha256(s.getBytes("UTF-8")); }

    /**
     * Builds one list entry; size is inserted unquoted as given, so a quoted string or a decimal
     * can be passed to test the type checks.
     */
    static String track(String slot, String url, Object size, String sha) {
        return "{\"slot\":\"" + slot + "\",\"url\":\"" + url + "\",\"size\":" + size + ",\"sha256\":\"" + sha + "\"}";
    }

    @Test public void theListIsFetchedFromTheMusicServerAndItsTracksDownloaded() throws Exception {
        Start.files(100);
        StandInServer.up();
        File root = tmp.getRoot(), dir = HarikiMusic.musicDir(root), state = new File(root, HarikiMusic.STATE);
        HarikiMusic.start(root);
        assertTrue(HarikiMusic.await(HarikiMusic.PLAY_WAIT_MS));
        // The summary counts listed, downloaded, kept and removed slots, adding failed only when
        // nonzero.
        assertEquals("music: 2 listed, 2 downloaded, 0 kept, 0 removed", HarikiMusic.lastResult());
        assertArrayEquals("track music_lobby".getBytes("UTF-8"),
                Files.readAllBytes(new File(dir, "music_lobby.fsb").toPath()));
        assertEquals(2, HarikiMusic.readState(state).size());

        // The next sync keeps what matches, keeps the installed track when a new body fails its
        // check, and removes only a slot of its own that left the list.
        Start.write(new File(StandInServer.FILES, "music-list.example/v2/ros/tracks/music_battle.fsb"),
                "TRACK music_battle".getBytes("UTF-8"));
        Start.write(new File(dir, "music_battle.fsb"), "installed".getBytes("UTF-8"));
        Start.write(new File(dir, "music_gone.fsb"), "dropped".getBytes("UTF-8"));
        Start.write(new File(dir, "music_theirs.fsb"), "not ours".getBytes("UTF-8"));
        // Appends a state entry that makes music_gone the sync's own, plus a malformed line that
        // must be ignored.
        Files.write(state.toPath(), ("music_gone " + sha("dropped") + "\nbroken line\n").getBytes("UTF-8"),
                StandardOpenOption.APPEND);
        // music_lobby is kept as matching, music_battle's new body fails its check so the
        // installed file stays and counts as failed, music_gone is removed, and nothing is
        // downloaded.
        assertEquals("music: 2 listed, 0 downloaded, 1 kept, 1 removed, 1 failed",
                HarikiMusic.sync(HarikiMusic.LIST_URL, root, HarikiMusic.HTTP));
        assertEquals("installed", new String(Files.readAllBytes(new File(dir, "music_battle.fsb").toPath()), "UTF-8"));
        // Left are music_lobby, music_battle and music_theirs, which had no state entry.
        assertEquals(Arrays.asList(dir.list()).toString(), 3, dir.list().length);   // gone went, no temp file left
        assertTrue(new File(dir, "music_theirs.fsb").exists());
        // The state keeps list order and drops the broken line and the removed slot.
        assertEquals(Arrays.asList("music_lobby", "music_battle"), Arrays.asList(HarikiMusic.readState(state).keySet().toArray()));

        // A file the game shipped that matches its slot is used but not owned: it stays when the
        // slot leaves the list.
        File shipped = new File(dir, "music_intro.fsb"), introState = new File(root, "intro.txt");
        Start.write(shipped, "intro".getBytes("UTF-8"));
        // A shipped file whose size 5 and hash match is kept without a download and is not
        // recorded as owned, so the empty list that follows leaves it in place.
        assertEquals("music: 1 listed, 0 downloaded, 1 kept, 0 removed", HarikiMusic.apply(Arrays.asList(
                new HarikiMusic.Track("music_intro", HarikiMusic.LIST_URL, 5, sha("intro"))), dir, introState, null));
        HarikiMusic.apply(Arrays.<HarikiMusic.Track>asList(), dir, introState, null);
        assertTrue(shipped.exists());
    }

    @Test public void parseListSkipsBadEntriesAndRefusesABadDocument() throws Exception {
        String good = sha("a");
        String json = "{\"tracks\":[" + String.join(",", Arrays.asList(
                track("music_a", "a.fsb", 1, good),
                track("music_a", "b.fsb", 1, good),                 // a repeated slot
                track("Music_b", "b.fsb", 1, good),                 // not a safe slot
                track("music_c", "c.fsb", "\"1\"", good),           // size not a number
                track("music_d", "d.fsb", 1.5, good),               // size not whole
                track("music_e", "e.fsb", HarikiMusic.MAX_FILE + 1, good),
                track("music_f", "f.fsb", 1, good.toUpperCase()),
                track("music_g", "http://music-list.example/g.fsb", 1, good),
                track("music_h", "https://cdn.example/h.fsb", 2, good))) + "]}";
        // Of nine entries only music_a and music_h survive: a repeated slot, a capitalised slot, a
        // quoted or fractional size, a size over MAX_FILE, an uppercase hash and a plain http URL
        // are each skipped, and a relative URL is resolved against the list URL's directory.
        List<HarikiMusic.Track> tracks = HarikiMusic.parseList(json, HarikiMusic.LIST_URL);
        assertEquals(2, tracks.size());
        assertEquals("https://music-list.example/v2/ros/a.fsb", tracks.get(0).url);
        assertEquals("music_h", tracks.get(1).slot);
        assertEquals(2, tracks.get(1).size);
        // A top-level array, a missing tracks key, trailing text and a trailing comma each raise
        // IOException.
        for (String bad : new String[] {"[]", "{\"list\":[]}", "{\"tracks\":[]} x", "{\"tracks\":[1,]}"}) {
            try {
                HarikiMusic.parseList(bad, HarikiMusic.LIST_URL);
                fail(bad);
            } catch (IOException expected) { }
        }
    }

}
