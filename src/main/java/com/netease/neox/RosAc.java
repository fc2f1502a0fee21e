package com.netease.neox;

import java.security.SecureRandom;

/** The launcher's client credentials for signed requests: its key and fresh nonces. */
public final class RosAc {
    /** The client key request bodies are signed with; the catalog server holds the same. */
    static final String AC_KEY = "ros-hariki-client-v2";

    private static final SecureRandom RANDOM = new SecureRandom();

    private RosAc() {}

    static String acKey() { return AC_KEY; }

    /** n random bytes as lowercase hex. */
    static String randomHex(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return HarikiContentCore.hex(b);
    }
}
