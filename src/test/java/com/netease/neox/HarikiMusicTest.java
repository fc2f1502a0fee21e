package com.netease.neox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job 13, the music sync, and the list and directory rules it rests on. */
public class HarikiMusicTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static String sha(String s) throws Exception { return HarikiContentCore.sha256(s.getBytes("UTF-8")); }

    static String track(String slot, String url, Object size, String sha) {
        return "{\"slot\":\"" + slot + "\",\"url\":\"" + url + "\",\"size\":" + size + ",\"sha256\":\"" + sha + "\"}";
    }

    /** Serves bodies by URL; anything else fails like a 404. */
    static final class Net implements HarikiMusic.Net {
        final Map<String, String> bodies = new HashMap<String, String>();
        public String text(String url, int maxBytes) throws IOException { return get(url); }
        public void download(String url, File dest, long maxBytes) throws IOException {
            Files.write(dest.toPath(), get(url).getBytes("UTF-8"));
        }
        String get(String url) throws IOException {
            if (!bodies.containsKey(url)) throw new IOException("HTTP 404 " + url);
            return bodies.get(url);
        }
    }

    @Test public void theListIsFetchedFromTheMusicServerAndItsTracksDownloaded() throws Exception {
        Start.files(100);
        StandInServer.up();
        File root = tmp.getRoot();
        HarikiMusic.start(root);
        assertTrue(HarikiMusic.await(HarikiMusic.PLAY_WAIT_MS));
        assertEquals("music: 2 listed, 2 downloaded, 0 kept, 0 removed", HarikiMusic.lastResult());
        assertArrayEquals("track music_lobby".getBytes("UTF-8"),
                Files.readAllBytes(new File(HarikiMusic.musicDir(root), "music_lobby.fsb").toPath()));
        assertEquals(2, HarikiMusic.readState(new File(root, HarikiMusic.STATE)).size());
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
        List<HarikiMusic.Track> tracks = HarikiMusic.parseList(json, HarikiMusic.LIST_URL);
        assertEquals(2, tracks.size());
        assertEquals("https://music-list.example/v2/ros/a.fsb", tracks.get(0).url);
        assertEquals("music_h", tracks.get(1).slot);
        assertEquals(2, tracks.get(1).size);
        for (String bad : new String[] {"[]", "{\"list\":[]}", "{\"tracks\":[]} x", "{\"tracks\":[1,]}"}) {
            try {
                HarikiMusic.parseList(bad, HarikiMusic.LIST_URL);
                fail(bad);
            } catch (IOException expected) { }
        }
    }

    @Test public void applyKeepsMatchesReplacesMismatchesAndRemovesOnlyWhatItOwns() throws Exception {
        File dir = tmp.newFolder("music"), state = new File(tmp.getRoot(), HarikiMusic.STATE);
        Files.write(new File(dir, "music_kept.fsb").toPath(), "kept".getBytes("UTF-8"));
        Files.write(new File(dir, "music_new.fsb").toPath(), "old".getBytes("UTF-8"));
        Files.write(new File(dir, "music_down.fsb").toPath(), "installed".getBytes("UTF-8"));
        Files.write(new File(dir, "music_gone.fsb").toPath(), "dropped".getBytes("UTF-8"));
        Files.write(new File(dir, "music_theirs.fsb").toPath(), "not ours".getBytes("UTF-8"));
        Files.write(state.toPath(), ("music_down " + sha("installed") + "\nmusic_gone " + sha("dropped")
                + "\nbroken line\n").getBytes("UTF-8"));
        Net net = new Net();
        net.bodies.put("https://h/new", "new");
        net.bodies.put("https://h/short", "shor");
        List<HarikiMusic.Track> list = Arrays.asList(
                new HarikiMusic.Track("music_kept", "https://h/kept", 4, sha("kept")),
                new HarikiMusic.Track("music_new", "https://h/new", 3, sha("new")),
                new HarikiMusic.Track("music_down", "https://h/missing", 3, sha("new")),
                new HarikiMusic.Track("music_short", "https://h/short", 5, sha("short")));

        assertEquals("music: 4 listed, 1 downloaded, 1 kept, 1 removed, 2 failed",
                HarikiMusic.apply(list, dir, state, net));

        assertEquals("new", new String(Files.readAllBytes(new File(dir, "music_new.fsb").toPath()), "UTF-8"));
        assertEquals("installed", new String(Files.readAllBytes(new File(dir, "music_down.fsb").toPath()), "UTF-8"));
        assertFalse(new File(dir, "music_gone.fsb").exists());
        assertTrue(new File(dir, "music_theirs.fsb").exists());
        assertFalse(new File(dir, "music_short.fsb").exists());
        assertEquals(Arrays.asList(dir.list()).toString(), 4, dir.list().length);   // no temp file left
        Map<String, String> now = HarikiMusic.readState(state);
        assertEquals(Arrays.asList("music_kept", "music_new", "music_down"), Arrays.asList(now.keySet().toArray()));
        assertEquals(sha("installed"), now.get("music_down"));
    }
}
