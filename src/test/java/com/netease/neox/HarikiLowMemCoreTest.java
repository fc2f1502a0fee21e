/*
 * Tests HarikiLowMemCore's choice of a tier (normal, safe, low, lite or off) from RAM, the GPU
 * name, a user mode and an escalation count, and the settle and noteKill steps that move that
 * escalation through marker files. notes holds the escalation, forgiveness, note and last-exit
 * files; state holds the hall flag and the death count. settle reads a hall flag left from the
 * previous run as a lobby death and returns the resulting escalation. The pending flags are static
 * and shared between tests, so they are cleared before each one.
 */
package com.netease.neox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

/** The tier rules: GPU names, RAM and escalation from lobby deaths. */
public class HarikiLowMemCoreTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File notes, state;

    @Before public void dirs() throws Exception {
        notes = tmp.newFolder("files");
        state = tmp.newFolder("external");
        // These flags persist across calls to settle, so a previous test could leave one set.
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
        // 3 GB gives lite whatever the GPU, 4 GB low, 6 GB with a weak GPU safe; RAM 0 with mode
        // on gives normal; an escalation of 5 pushes the 6 GB weak case to lite; " Off" is trimmed
        // and matched regardless of case.
        assertEquals("lite", HarikiLowMemCore.tier(3_000_000_000L, "Adreno (TM) 740", "auto", 0));
        assertEquals("low", HarikiLowMemCore.tier(4_000_000_000L, null, "auto", 0));
        assertEquals("safe", HarikiLowMemCore.tier(6_000_000_000L, "Adreno (TM) 618", "auto", 0));
        assertEquals("normal", HarikiLowMemCore.tier(0, "Adreno (TM) 740", "on", 0));
        assertEquals("lite", HarikiLowMemCore.tier(6_000_000_000L, "Adreno (TM) 618", "auto", 5));
        assertEquals("off", HarikiLowMemCore.tier(3_000_000_000L, null, " Off", 2));
        assertTrue(HarikiLowMemCore.no8k("off", true));
        assertFalse(HarikiLowMemCore.no8k("off", false));
        assertTrue(HarikiLowMemCore.no8k("normal", false, false));
        // modeOf keeps off at 4 GB but gives normal at 6 GB.
        assertEquals("off", HarikiLowMemCore.modeOf(4_000_000_000L, "off"));
        assertEquals("normal", HarikiLowMemCore.modeOf(6_000_000_000L, "off"));
        // For low the level is 2, or 0 with the second flag set; for lite with both flags it
        // follows the settings text, FRAME_RATE_LEVEL 3 giving 2 and 1 giving 1.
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
        // With an empty FORGIVEN file, the leftover flag counts as one lobby death: the escalation
        // stays 0, the count becomes 1 and the flag is removed.
        assertEquals(0, HarikiLowMemCore.settle(ram, gpu, "auto", notes, state));
        assertEquals(1, HarikiLowMemCore.readInt(new File(state, HarikiLowMemCore.DEATHS)));
        assertFalse(flag.exists());
        HarikiLowMemCore.writeText(flag, "");
        // A second death steps the escalation to 1, deletes the count and writes the note "died
        // step".
        assertEquals(1, HarikiLowMemCore.settle(ram, gpu, "auto", notes, state));
        assertFalse(new File(state, HarikiLowMemCore.DEATHS).exists());
        assertEquals("died step", HarikiLowMemCore.readText(new File(notes, HarikiLowMemCore.NOTE)));

        HarikiLowMemCore.writeText(flag, "");
        // A USER_REQUESTED exit one second before the flag's time makes the death on purpose: the
        // escalation stays 1, nothing is counted and pendingQuit is set.
        HarikiLowMemCore.writeText(new File(notes, HarikiLowMemCore.EXIT_LAST),
                (flag.lastModified() - 1000) + " USER_REQUESTED 1");
        assertEquals(1, HarikiLowMemCore.settle(ram, gpu, "auto", notes, state));
        assertFalse(new File(state, HarikiLowMemCore.DEATHS).exists());
        assertTrue(HarikiLowMemCore.pendingQuit);

        // Off never steps; the deaths still count.
        HarikiLowMemCore.writeText(flag, "");
        HarikiLowMemCore.writeText(new File(notes, HarikiLowMemCore.EXIT_LAST), "1 CRASH 0");
        HarikiLowMemCore.writeText(new File(state, HarikiLowMemCore.DEATHS), "5");
        // In off mode the escalation stays 1 though the count goes from 5 to 6.
        assertEquals(1, HarikiLowMemCore.settle(ram, gpu, "off", notes, state));
        assertEquals(6, HarikiLowMemCore.readInt(new File(state, HarikiLowMemCore.DEATHS)));
    }

    @Test public void forgiveClearsANormalPhonesEscalationOnceAndNoteKillStepsLowRamAtOnce() {
        File esc = new File(notes, HarikiLowMemCore.ESCALATION);
        HarikiLowMemCore.writeText(esc, "2");
        // With no FORGIVEN file, a 6 GB phone with a strong GPU has its escalation of 2 cleared to
        // 0 and pendingBack set; written again, the 2 is kept, since forgiveness happens once.
        assertEquals(0, HarikiLowMemCore.settle(6_000_000_000L, "Adreno (TM) 740", "auto", notes, state));
        assertTrue(HarikiLowMemCore.pendingBack);
        HarikiLowMemCore.writeText(esc, "2");
        assertEquals(2, HarikiLowMemCore.settle(6_000_000_000L, "Adreno (TM) 740", "auto", notes, state));

        esc.delete();
        // At 4 GB a kill steps the escalation from none to 1 at once; the next kill keeps 1
        // because the tier is already lite; at 6 GB a kill only sets the hall flag.
        HarikiLowMemCore.noteKill(4_000_000_000L, null, "auto", notes, state);
        assertEquals(1, HarikiLowMemCore.readInt(esc));
        HarikiLowMemCore.noteKill(4_000_000_000L, null, "auto", notes, state);   // lite: no further step
        assertEquals(1, HarikiLowMemCore.readInt(esc));
        HarikiLowMemCore.noteKill(6_000_000_000L, null, "auto", notes, state);
        assertTrue(new File(state, HarikiLowMemCore.HALL_FLAG).isFile());
    }

}
