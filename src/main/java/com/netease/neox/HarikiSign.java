package com.netease.neox;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** JSON string literals, and the signed body of the content request. Free of android.*. */
public final class HarikiSign {
    private HarikiSign() {}

    /**
     * s as a JSON string literal that HarikiMusic.Json reads back to s: quote and backslash are
     * escaped, control characters become \\u00XX.
     */
    static String quote(String s) {
        StringBuilder out = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < ' ') out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    /**
     * {"session", "build", "ts", "nonce", "sig"}: sig is the lowercase hex HMAC-SHA256, by key,
     * of session, build, ts and nonce in that order, each followed by a newline.
     */
    static String contentBody(String key, long ts, String nonce, String session, String build)
            throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
        String signed = session + "\n" + build + "\n" + ts + "\n" + nonce + "\n";
        return "{\"session\":" + quote(session) + ",\"build\":" + quote(build) + ",\"ts\":" + ts
                + ",\"nonce\":" + quote(nonce) + ",\"sig\":"
                + quote(HarikiContentCore.hex(mac.doFinal(signed.getBytes("UTF-8")))) + "}";
    }
}
