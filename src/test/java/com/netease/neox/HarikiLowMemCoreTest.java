package com.netease.neox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

/** The tier rules: GPU names, RAM, escalation from lobby deaths, and what apply writes. */
public class HarikiLowMemCoreTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File notes, state, game;

    @Before public void dirs() throws Exception {
        notes = tmp.newFolder("files");
        state = tmp.newFolder("external");
        game = tmp.newFolder("game");
        HarikiLowMemCore.pendingBack = HarikiLowMemCore.pendingDied = false;
        HarikiLowMemCore.pendingQuit = HarikiLowMemCore.pendingStep = false;
    }

    @Test public void weakGpuMatchesWholeTokensPrefixesAndCoreCounts() {
        for (String weak : new String[] {"Adreno (TM) 618", "Mali-G57 MC2", "Mali-G57", "Mali-G76", "PowerVR GE8320",
                "PowerVR GE8300 Rogue", "ARM Mali-G52 MC2", "IMG BXM-8-256"}) {
            assertTrue(weak, HarikiLowMemCore.weakGpu(weak));
        }
        for (String strong : new String[] {"Adreno (TM) 6180", "Mali-G57 MC3", "Mali-G76 MP10", "Adreno (TM) 740",
                "", null}) {
            assertFalse(strong, HarikiLowMemCore.weakGpu(strong));
        }
    }

    @Test public void theTierComesFromRamThenTheGpuThenTheEscalation() {
        assertEquals("lite", HarikiLowMemCore.tier(3_000_000_000L, "Adreno (TM) 740", "auto", 0));
        assertEquals("low", HarikiLowMemCore.tier(4_000_000_000L, null, "auto", 0));
        assertEquals("safe", HarikiLowMemCore.tier(6_000_000_000L, "Adreno (TM) 618", "auto", 0));
        assertEquals("normal", HarikiLowMemCore.tier(0, "Adreno (TM) 740", "on", 0));
        assertEquals("lite", HarikiLowMemCore.tier(6_000_000_000L, "Adreno (TM) 618", "auto", 5));
        assertEquals("off", HarikiLowMemCore.tier(3_000_000_000L, null, " Off", 2));
        assertTrue(HarikiLowMemCore.no8k("off", true));
        assertFalse(HarikiLowMemCore.no8k("off", false));
        assertTrue(HarikiLowMemCore.no8k("normal", false, false));
        assertEquals("off", HarikiLowMemCore.modeOf(4_000_000_000L, "off"));
        assertEquals("normal", HarikiLowMemCore.modeOf(6_000_000_000L, "off"));
        assertEquals(2, HarikiLowMemCore.frameRateLevel("low", false, false, null));
        assertEquals(0, HarikiLowMemCore.frameRateLevel("low", true, false, null));
        assertEquals(2, HarikiLowMemCore.frameRateLevel("lite", true, true, HarikiLowMemCore.lowJson(3)));
        assertEquals(1, HarikiLowMemCore.frameRateLevel("lite", true, true, HarikiLowMemCore.lowJson(1)));
    }

    @Test public void lobbyDeathsStepTheTierUnlessTheExitWasOnPurpose() throws Exception {
        File flag = new File(state, HarikiLowMemCore.HALL_FLAG);
        long ram = 6_000_000_000L;
        String gpu = "Adreno (TM) 740";
        HarikiLowMemCore.writeText(new File(notes, HarikiLowMemCore.FORGIVEN), "");
        HarikiLowMemCore.writeText(flag, "");
        assertEquals(0, HarikiLowMemCore.settle(ram, gpu, "auto", notes, state));
        assertEquals(1, HarikiLowMemCore.readInt(new File(state, HarikiLowMemCore.DEATHS)));
        assertFalse(flag.exists());
        HarikiLowMemCore.writeText(flag, "");
        assertEquals(1, HarikiLowMemCore.settle(ram, gpu, "auto", notes, state));
        assertFalse(new File(state, HarikiLowMemCore.DEATHS).exists());
        assertEquals("died step", HarikiLowMemCore.readText(new File(notes, HarikiLowMemCore.NOTE)));

        HarikiLowMemCore.writeText(flag, "");
        HarikiLowMemCore.writeText(new File(notes, HarikiLowMemCore.EXIT_LAST),
                (flag.lastModified() - 1000) + " USER_REQUESTED 1");
        assertEquals(1, HarikiLowMemCore.settle(ram, gpu, "auto", notes, state));
        assertFalse(new File(state, HarikiLowMemCore.DEATHS).exists());
        assertTrue(HarikiLowMemCore.pendingQuit);

        // Off never steps; the deaths still count.
        HarikiLowMemCore.writeText(flag, "");
        HarikiLowMemCore.writeText(new File(notes, HarikiLowMemCore.EXIT_LAST), "1 CRASH 0");
        HarikiLowMemCore.writeText(new File(state, HarikiLowMemCore.DEATHS), "5");
        assertEquals(1, HarikiLowMemCore.settle(ram, gpu, "off", notes, state));
        assertEquals(6, HarikiLowMemCore.readInt(new File(state, HarikiLowMemCore.DEATHS)));
    }

    @Test public void forgiveClearsANormalPhonesEscalationOnceAndNoteKillStepsLowRamAtOnce() {
        File esc = new File(notes, HarikiLowMemCore.ESCALATION);
        HarikiLowMemCore.writeText(esc, "2");
        assertEquals(0, HarikiLowMemCore.settle(6_000_000_000L, "Adreno (TM) 740", "auto", notes, state));
        assertTrue(HarikiLowMemCore.pendingBack);
        HarikiLowMemCore.writeText(esc, "2");
        assertEquals(2, HarikiLowMemCore.settle(6_000_000_000L, "Adreno (TM) 740", "auto", notes, state));

        esc.delete();
        HarikiLowMemCore.noteKill(4_000_000_000L, null, "auto", notes, state);
        assertEquals(1, HarikiLowMemCore.readInt(esc));
        HarikiLowMemCore.noteKill(4_000_000_000L, null, "auto", notes, state);   // lite: no further step
        assertEquals(1, HarikiLowMemCore.readInt(esc));
        HarikiLowMemCore.noteKill(6_000_000_000L, null, "auto", notes, state);
        assertTrue(new File(state, HarikiLowMemCore.HALL_FLAG).isFile());
    }

    @Test public void applyWritesTheSafeSettingsOnceAndRewritesLowSettingsKeepingTheUsersRate() {
        File settings = new File(game, HarikiLowMemCore.SETTINGS);
        String line = HarikiLowMemCore.apply(6_000_000_000L, "auto", "Mali-G57", notes, state, game, 2L << 30);
        assertEquals(HarikiLowMemCore.SAFE_JSON, HarikiLowMemCore.readText(settings));
        assertTrue(line, line.contains(" applied=ok tier=safe gpu=weak ") && line.contains(" fps=45 ")
                && line.contains(" storage=2048MB "));
        HarikiLowMemCore.writeText(settings, "mine");
        assertTrue(HarikiLowMemCore.apply(6_000_000_000L, "auto", "Mali-G57", notes, state, game).contains(" applied=- "));
        assertEquals("mine", HarikiLowMemCore.readText(settings));

        HarikiLowMemCore.apply(4_000_000_000L, "auto", "Adreno (TM) 740", notes, state, game);
        assertEquals(HarikiLowMemCore.lowJson(2), HarikiLowMemCore.readText(settings));
        HarikiLowMemCore.writeText(settings, HarikiLowMemCore.lowJson(1));
        HarikiLowMemCore.apply(4_000_000_000L, "auto", "Adreno (TM) 740", notes, state, game);
        assertEquals(HarikiLowMemCore.lowJson(1), HarikiLowMemCore.readText(settings));
        assertEquals("low ok", HarikiLowMemCore.readText(new File(state, HarikiLowMemCore.FPS_TIER)));
    }
}
