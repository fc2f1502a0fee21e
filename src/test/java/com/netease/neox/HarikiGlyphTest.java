/*
 * Renders each HarikiGlyph kind from HOME to INFO in red onto a bitmap under Robolectric's native
 * graphics mode, so drawing produces real pixels. draw lays the view out to the bitmap's size
 * before drawing. The test requires more than 20 painted pixels and a distinct image per kind,
 * then checks that a wide view draws its icon in a centred square of the shorter side.
 */
package com.netease.neox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashSet;
import java.util.Set;

/** Each of the twelve line icons draws, and draws differently. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HarikiGlyphTest {
    static Bitmap draw(int kind, int w, int h) {
        HarikiGlyph g = new HarikiGlyph(RuntimeEnvironment.getApplication(), kind, Color.RED);
        // layout gives the view the bounds its icon is sized and placed from.
        g.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        g.draw(new Canvas(b));
        return b;
    }

    @Test public void everyKindDrawsItsOwnIconCentredOnTheShortSide() {
        Set<Integer> seen = new HashSet<Integer>();
        for (int kind = HarikiGlyph.HOME; kind <= HarikiGlyph.INFO; kind++) {
            Bitmap b = draw(kind, 48, 48);
            int[] px = new int[48 * 48];
            b.getPixels(px, 0, 48, 0, 0, 48, 48);
            int red = 0;
            for (int p : px) if (Color.alpha(p) > 0) red++;
            assertTrue("kind " + kind, red > 20);
            // Hashing the pixel array catches two kinds drawing the same image; a hash collision
            // between different images would also fail here.
            assertTrue("kind " + kind, seen.add(java.util.Arrays.hashCode(px)));
        }
        // A 96x48 view draws the 48x48 icon in its middle: the side strips stay empty.
        Bitmap wide = draw(HarikiGlyph.PLUS, 96, 48);
        for (int y = 0; y < 48; y++) {
            // Columns 5 and 90 lie outside the centred 48x48 square, which spans columns 24 to 71.
            assertEquals(0, Color.alpha(wide.getPixel(5, y)));
            assertEquals(0, Color.alpha(wide.getPixel(90, y)));
        }
        assertTrue(Color.alpha(wide.getPixel(48, 24)) > 0);
    }
}
