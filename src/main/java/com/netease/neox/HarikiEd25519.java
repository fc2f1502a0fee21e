package com.netease.neox;

import java.math.BigInteger;
import java.security.MessageDigest;

/** Ed25519 signature verification (RFC 8032 §5.1.7), written out with BigInteger. */
public final class HarikiEd25519 {

    // Field prime 2^255 - 19; base point (x even) of order L = 2^252 + 27742317777372353535851937790883648493; twisted Edwards curve -x^2 + y^2 = 1 + d*x^2*y^2.
    static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    static final BigInteger L = BigInteger.ONE.shiftLeft(252)
            .add(new BigInteger("27742317777372353535851937790883648493"));
    static final BigInteger TWO = BigInteger.valueOf(2);
    // d = -121665 / 121666, 2d and sqrt(-1) = 2^((P-1)/4).
    static final BigInteger D = BigInteger.valueOf(-121665)
            .multiply(inv(BigInteger.valueOf(121666))).mod(P);
    static final BigInteger D2 = D.multiply(TWO).mod(P);
    static final BigInteger SQRT_M1 = TWO.modPow(
            P.subtract(BigInteger.ONE).shiftRight(2), P);
    // B = (x, 4/5) with even x, as extended coordinates (X, Y, Z=1, T=X*Y)
    static final BigInteger[] B;
    static {
        BigInteger by = BigInteger.valueOf(4).multiply(inv(BigInteger.valueOf(5))).mod(P);
        BigInteger bx = recoverX(by, 0);
        B = new BigInteger[] { bx, by, BigInteger.ONE, bx.multiply(by).mod(P) };
    }

    private HarikiEd25519() {}

    static BigInteger inv(BigInteger a) {      // a^(P-2) mod P, P prime
        return a.modPow(P.subtract(TWO), P);
    }

    /** RFC 8032 §5.1.3. x recovered from y and the parity of x; null when y is not on the curve. bit is 0 or 1. */
    static BigInteger recoverX(BigInteger y, int bit) {
        if (y.compareTo(P) >= 0) return null;
        BigInteger y2 = y.multiply(y).mod(P);
        BigInteger xx = y2.subtract(BigInteger.ONE).mod(P)
                .multiply(inv(D.multiply(y2).add(BigInteger.ONE).mod(P))).mod(P);
        if (xx.signum() == 0) return bit == 0 ? BigInteger.ZERO : null;
        // candidate root x = xx^((P+3)/8)
        BigInteger x = xx.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P);
        if (x.multiply(x).subtract(xx).mod(P).signum() != 0)
            x = x.multiply(SQRT_M1).mod(P);
        if (x.multiply(x).subtract(xx).mod(P).signum() != 0) return null;
        if (x.testBit(0) != (bit == 1)) x = P.subtract(x);
        return x;
    }

    // RFC 8032 encodes every integer little-endian, BigInteger works big-endian.
    static BigInteger le(byte[] b, int off, int n) {
        byte[] r = new byte[n];
        for (int i = 0; i < n; i++) r[i] = b[off + n - 1 - i];
        return new BigInteger(1, r);
    }

    /** Decompress a curve point (RFC 8032 §5.1.3). Null when it is not a point on the curve. */
    static BigInteger[] decode(byte[] s, int off) {
        byte[] e = new byte[32];
        System.arraycopy(s, off, e, 0, 32);
        int signX = (e[31] >> 7) & 1;   // top bit is the parity bit of the x coordinate
        e[31] = (byte)(e[31] & 0x7f);
        BigInteger y = le(e, 0, 32);
        BigInteger x = recoverX(y, signX);
        if (x == null) return null;
        return new BigInteger[] { x, y, BigInteger.ONE, x.multiply(y).mod(P) };
    }

    /** Canonical 32-byte encoding, RFC 8032 §5.1.2: y little-endian, parity of x in the top bit. */
    static byte[] encode(BigInteger[] P4) {
        BigInteger zi = inv(P4[2]);
        BigInteger x = P4[0].multiply(zi).mod(P);
        BigInteger y = P4[1].multiply(zi).mod(P);
        byte[] s = new byte[32];
        byte[] be = y.toByteArray();
        for (int i = 0; i < 32 && i < be.length; i++) s[i] = be[be.length - 1 - i];
        if (x.testBit(0)) s[31] |= 0x80;
        return s;
    }

    /** Unified twisted Edwards addition, extended coordinates (a = -1). Complete: doubling works too. */
    static BigInteger[] add(BigInteger[] Q, BigInteger[] R) {
        BigInteger A = Q[1].subtract(Q[0]).multiply(R[1].subtract(R[0])).mod(P);
        BigInteger B_ = Q[1].add(Q[0]).multiply(R[1].add(R[0])).mod(P);
        BigInteger C = Q[3].multiply(D2).multiply(R[3]).mod(P);
        BigInteger D_ = Q[2].multiply(TWO).multiply(R[2]).mod(P);
        BigInteger E = B_.subtract(A), F = D_.subtract(C), G = D_.add(C), H = B_.add(A);
        return new BigInteger[] {
            E.multiply(F).mod(P), G.multiply(H).mod(P),
            F.multiply(G).mod(P), E.multiply(H).mod(P) };
    }

    /** Double-and-add over k's bits, MSB first. */
    static BigInteger[] mul(BigInteger k, BigInteger[] Pt) {
        BigInteger[] R = { BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO };
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            R = add(R, R);
            if (k.testBit(i)) R = add(R, Pt);
        }
        return R;
    }

    /** Projective comparison: the same point under different (X,Y,Z,T) scaling is still the same point. */
    static boolean same(BigInteger[] Q, BigInteger[] R) {
        BigInteger dx = Q[0].multiply(R[2]).subtract(R[0].multiply(Q[2])).mod(P);
        BigInteger dy = Q[1].multiply(R[2]).subtract(R[1].multiply(Q[2])).mod(P);
        return dx.signum() == 0 && dy.signum() == 0;
    }

    // LE(SHA-512(parts...)) mod L, the challenge hash of RFC 8032.
    static BigInteger sha512modL(byte[]... parts) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-512");
        for (byte[] p : parts) md.update(p);
        return le(md.digest(), 0, 64).mod(L);
    }

    /**
     * RFC 8032 §5.1.7 verification: checks [S]B = R + [h]A with
     * h = SHA-512(R || A || message) mod L. Anything malformed answers false
     * instead of throwing.
     */
    public static boolean verify(byte[] publicKey, byte[] message, byte[] signature) {
        try {
            if (publicKey == null || message == null || signature == null) return false;
            if (publicKey.length != 32 || signature.length != 64) return false;
            BigInteger[] A = decode(publicKey, 0);
            BigInteger[] R = decode(signature, 0);
            if (A == null || R == null) return false;       // not points on the curve
            BigInteger S = le(signature, 32, 32);
            if (S.compareTo(L) >= 0) return false;          // 0 <= S < L
            byte[] rs = new byte[32];
            System.arraycopy(signature, 0, rs, 0, 32);
            BigInteger h = sha512modL(rs, publicKey, message);
            return same(mul(S, B), add(R, mul(h, A))); // [h]A
        } catch (Throwable t) {
            return false;
        }
    }

    /** Lowercase hex to bytes; null on anything malformed. */
    static byte[] unhex(String s) {
        if (s == null || (s.length() & 1) != 0) return null;
        byte[] o = new byte[s.length() / 2];
        for (int i = 0; i < o.length; i++) {
            int a = Character.digit(s.charAt(2 * i), 16), b = Character.digit(s.charAt(2 * i + 1), 16);
            // Uppercase digits are rejected.
            if (a < 0 || b < 0 || Character.isUpperCase(s.charAt(2 * i))
                    || Character.isUpperCase(s.charAt(2 * i + 1))) return null;
            o[i] = (byte)((a << 4) | b);
        }
        return o;
    }
}
