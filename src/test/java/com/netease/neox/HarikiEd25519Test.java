/*
 * Checks HarikiEd25519.verify, which takes a public key, a message and a signature as byte arrays,
 * against three fixed vectors of hex key, message and signature. Flipping one bit in any nonempty
 * part must make verification fail. Malformed inputs (a non-canonical S, a short signature, a null
 * key, a key with no curve point) must return false rather than throw, and unhex must return null
 * for uppercase or odd-length hex.
 */
package com.netease.neox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Ed25519 verification against RFC 8032's test vectors. */
public class HarikiEd25519Test {
    static final String[][] RFC8032 = {
        {"d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a", "",
         "e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e065224901555fb8821590a33bacc61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b"},
        {"3d4017c3e843895a92b70aa74d1b7ebc9c982ccf2ec4968cc0cd55f12af4660c", "72",
         "92a009a9f0d4cab8720e820b5f642540a2b27b5416503f8fb3762223ebdb69da085ac1e43e15996e458f3613d0f11d8c387b2eaeb4302aeeb00d291612bb0c00"},
        {"fc51cd8e6218a1a38da47ed00230f0580816ed13ba3303ac5deb911548908025", "af82",
         "6291d657deec24024827e69c3abe01a30ce548a284743a445e3680d7db5ac3ac18ff9b538d16f290ae67f760984dc6594a7c15e9716ed28dc027beceea1ec40a"},
    };

    static byte[] hex(String s) { return HarikiEd25519.unhex(s); }

    @Test public void theRfcVectorsVerifyAndAChangedByteDoesNot() {
        for (String[] v : RFC8032) {
            assertTrue(HarikiEd25519.verify(hex(v[0]), hex(v[1]), hex(v[2])));
            // Each pass decodes fresh copies so only one part is altered; the first vector's empty
            // message is skipped, and the bit flipped is in the middle byte.
            for (int i : new int[] {0, 1, 2}) {
                byte[][] parts = {hex(v[0]), hex(v[1]), hex(v[2])};
                if (parts[i].length == 0) continue;
                parts[i][parts[i].length / 2] ^= 0x01;
                assertFalse(HarikiEd25519.verify(parts[0], parts[1], parts[2]));
            }
        }
    }

    @Test public void malformedInputIsRefusedWithoutThrowing() {
        String[] v = RFC8032[0];
        byte[] sig = hex(v[2]);
        // S = S + L is the same point equation but not canonical.
        byte[] big = sig.clone();
        // le reads the 32 little-endian bytes at offset 32, the S half; adding the group order L
        // gives a value that satisfies the same equation but lies outside the canonical range, and
        // the loop writes it back little-endian.
        java.math.BigInteger s = HarikiEd25519.le(sig, 32, 32).add(HarikiEd25519.L);
        for (int i = 0; i < 32; i++) big[32 + i] = s.shiftRight(8 * i).byteValue();
        assertFalse(HarikiEd25519.verify(hex(v[0]), new byte[0], big));
        // 63 bytes is one short of a full signature.
        assertFalse(HarikiEd25519.verify(hex(v[0]), new byte[0], java.util.Arrays.copyOf(sig, 63)));
        assertFalse(HarikiEd25519.verify(null, new byte[0], sig));
        byte[] offCurve = hex(v[0]);
        offCurve[0] = 2;   // y = 2 has no x on the curve
        // Zeroing the other bytes leaves a little-endian y of 2 with the sign bit clear.
        java.util.Arrays.fill(offCurve, 1, 32, (byte) 0);
        assertFalse(HarikiEd25519.verify(offCurve, new byte[0], sig));
        assertNull(HarikiEd25519.unhex("AB"));
        assertNull(HarikiEd25519.unhex("abc"));
    }
}
