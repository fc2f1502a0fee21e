/*
 * Stand-in for the attribution SDK's internal class aa, which is not rebuilt: only the nested
 * callback interface that AppsFlyerLibCore$9 implements.
 */
package com.appsflyer.internal;

import java.util.Map;

public final class aa {
    private aa() {}

    /** Deep-link lookup callback: the received parameters, or the error. */
    public interface a {
        void ɩ(Map<String, String> deepLinksParams);

        void ı(String errorMessage);
    }
}
