/*
 * Checks HarikiPerfCore's pure helpers: parsing a JSON knob object into a double array indexed by
 * constants such as HEAT, LIGHT and POLL, judging whether a panel counts as high refresh and which
 * lobby frame rate to use, rewriting FRAME_RATE_LEVEL in graphics settings text, summarising and
 * picking display modes, and formatting the perf and thermal lines. BUILT_IN, the knobs for null
 * input, is the baseline invalid values fall back to.
 */
package com.netease.neox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Knobs, the high-refresh judgement, settings text, the mode table and the perf and heat lines. */
public class HarikiPerfCoreTest {
    static final double[] BUILT_IN = HarikiPerfCore.knobs(null);

    @Test public void knobsTakeValidValuesAndKeepTheBuiltInForTheRest() {
        assertEquals(1, BUILT_IN[HarikiPerfCore.HEAT], 0);
        assertEquals(5, BUILT_IN[HarikiPerfCore.POLL], 0);
        // heat 0 and poll_s 2.5 are taken, while light 7 is rejected and keeps the built-in 0.9.
        double[] k = HarikiPerfCore.knobs("{\"heat\":0,\"light\":7,\"poll_s\":2.5}");
        assertEquals(0, k[HarikiPerfCore.HEAT], 0);
        assertEquals(BUILT_IN[HarikiPerfCore.LIGHT], k[HarikiPerfCore.LIGHT], 0);
        assertEquals(2.5, k[HarikiPerfCore.POLL], 0);
        // A quoted number or a zero poll is rejected for that key alone; malformed JSON or a
        // non-object falls back to the whole built-in set, even for keys that were valid.
        assertEquals(BUILT_IN[HarikiPerfCore.POLL], HarikiPerfCore.knobs("{\"poll_s\":\"2\"}")[HarikiPerfCore.POLL], 0);
        assertEquals(BUILT_IN[HarikiPerfCore.POLL], HarikiPerfCore.knobs("{\"poll_s\":0}")[HarikiPerfCore.POLL], 0);
        assertArrayEquals(BUILT_IN, HarikiPerfCore.knobs("{\"heat\":0,\"poll_s\":2"), 0);
        assertArrayEquals(BUILT_IN, HarikiPerfCore.knobs("[0]"), 0);
        // withLight returns a changed copy: BUILT_IN still holds 0.9 afterwards.
        double[] lit = HarikiPerfCore.withLight(BUILT_IN, 0.75f);
        assertEquals(0.75, lit[HarikiPerfCore.LIGHT], 0);
        assertEquals(0.9, BUILT_IN[HarikiPerfCore.LIGHT], 0);
    }

    @Test public void onlyANormalTierPhoneWithAFastPanelCountsAsHighRefresh() {
        // 119.88 Hz counts as high refresh on a normal tier, 90 does not, and the safe tier at 120
        // does not.
        assertTrue(HarikiPerfCore.highFps("normal", 119.88f));
        assertFalse(HarikiPerfCore.highFps("normal", 90f));
        assertFalse(HarikiPerfCore.highFps("safe", 120f));
        // The lobby gets 60 when a normal-tier panel runs near 60, as 59.94 does, otherwise 30.
        assertEquals(60, HarikiPerfCore.lobbyFps("normal", 59.94f));
        assertEquals(30, HarikiPerfCore.lobbyFps("normal", 50f));
        assertEquals(30, HarikiPerfCore.lobbyFps("low", 120f));
    }

    @Test public void settingsTextKeepsTheLowLayoutAndMovesOnlyItsFrameRateLevel() {
        String safe = HarikiLowMemCore.SAFE_JSON;
        assertTrue(safe.contains("\"FRAME_RATE_LEVEL\" : 1,") && safe.contains("\"RESOLUTION\" : 0,"));
        // The first argument sets RESOLUTION; with the flag false a level of 3 becomes 2, with it
        // true 3 is kept, and -1 passes through.
        assertEquals(HarikiLowMemCore.lowJson(2).replace("\"RESOLUTION\" : 0", "\"RESOLUTION\" : 1"),
                HarikiPerfCore.graphicsJson(1, false, 3));
        assertEquals(HarikiLowMemCore.lowJson(3), HarikiPerfCore.graphicsJson(0, true, 3));
        assertEquals(HarikiLowMemCore.lowJson(-1), HarikiPerfCore.graphicsJson(0, false, -1));
        // resetFps lowers 3 to 2 and raiseFps raises 2 to 3; each returns null when nothing
        // changes: a level already at 2, a level of 23, no key, or null text.
        assertEquals(HarikiLowMemCore.lowJson(2), HarikiPerfCore.resetFps(HarikiLowMemCore.lowJson(3)));
        assertEquals("{\"FRAME_RATE_LEVEL\":3}", HarikiPerfCore.raiseFps("{\"FRAME_RATE_LEVEL\":2}"));
        assertNull(HarikiPerfCore.resetFps(HarikiLowMemCore.lowJson(2)));
        assertNull(HarikiPerfCore.raiseFps("{\"FRAME_RATE_LEVEL\":23}"));
        assertNull(HarikiPerfCore.resetFps("{}"));
        assertNull(HarikiPerfCore.raiseFps(null));
    }

    @Test public void theModeTableIsSummedUpAndAFastRequestGetsTheSlowestModeThatReachesIt() {
        // Each size packs the width in the high 32 bits and the height in the low, so big is 1080
        // by 2400.
        long big = 1080L << 32 | 2400, small = 720L << 32 | 1600;
        long[] sizes = {big, small, big, big};
        float[] rates = {60f, 144f, 119.88f, 90f};
        // Only modes of the given size are summarised, 119.88 rounding to 120, in ascending order;
        // no match gives "-".
        assertEquals("60/90/120", HarikiPerfCore.modesWord(sizes, rates, big));
        assertEquals("-", HarikiPerfCore.modesWord(sizes, rates, 1));
        // The slowest rate at or above the request wins: 120 picks index 2 (119.88) and 90 index
        // 3; past every rate the fastest is used; the small size has only index 1; no match gives
        // -1.
        assertEquals(2, HarikiPerfCore.pickMode(sizes, rates, big, 120));
        assertEquals(3, HarikiPerfCore.pickMode(sizes, rates, big, 90));
        assertEquals(2, HarikiPerfCore.pickMode(sizes, rates, big, 1000));
        assertEquals(1, HarikiPerfCore.pickMode(sizes, rates, small, 120));
        assertEquals(-1, HarikiPerfCore.pickMode(sizes, rates, 1, 120));
    }

    @Test public void thePerfAndThermalLinesShowWhatIsInForce() {
        // Blank text gives "-", and a space becomes an underscore.
        assertEquals("-", HarikiPerfCore.presetName(" \n"));
        assertEquals("Smooth_45", HarikiPerfCore.presetName("Smooth 45\n"));
        // Hz is shown to one decimal, heat 0 as off, poll with an s, and the model's space as an
        // underscore.
        assertEquals("perf preset=- hz=119.9 high=yes lobby=60 modes=60/120 model=Pixel_9 heat=off light=0.75 poll=2.5s",
                HarikiPerfCore.line("-", 119.88f, true,
                        HarikiPerfCore.withLight(HarikiPerfCore.knobs("{\"heat\":0,\"poll_s\":2.5}"), 0.75f),
                        "Pixel 9", 60, "60/120"));
        // A number passes through; NaN becomes 1 with status 3 but stays NaN with status -1.
        assertEquals(0.42f, HarikiPerfCore.headroom(0.42f, true, 5), 0);
        assertEquals(1f, HarikiPerfCore.headroom(Float.NaN, false, 3), 0);
        assertTrue(Float.isNaN(HarikiPerfCore.headroom(Float.NaN, false, -1)));
        // NaN headroom prints as ?, other values to two decimals.
        assertEquals("thermal headroom=? status=-1 charging=yes", HarikiPerfCore.thermalLine(Float.NaN, -1, true));
        assertEquals("thermal headroom=0.33 status=1 charging=no", HarikiPerfCore.thermalLine(1 / 3f, 1, false));
    }
}
