/*
 * Merges received deep-link parameters into the map given at construction, saves it as JSON under
 * "deeplinkAttribution" through a weakly held Context, then passes it to AppsFlyerLibCore; on
 * error it saves the map and reports to the static listener г.
 */
package com.appsflyer;

import android.content.Context;

import com.appsflyer.internal.aa;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLibCore$9 implements aa.a {

    private WeakReference contextRef;

    private Map params;

    AppsFlyerLibCore$9(Map map, WeakReference reference) {

        params = map;
        contextRef = reference;
    }

    @Override
    public final void ɩ(Map<String, String> deepLinksParams_) {
        // Incoming values overwrite existing entries that share a key.
        for (String key : deepLinksParams_.keySet())
            params.put(key, deepLinksParams_.get(key));
        cacheDeepLinkAttribution(params);
        AppsFlyerLibCore.access$14500(params);
    }

    @Override
    public final void ı(String errorMessage) {
        // With no listener set, it returns before caching, so nothing is saved.
        if (AppsFlyerLibCore.г == null) {
            return;
        }
        cacheDeepLinkAttribution(params);
        AFLogger.afDebugLog("Calling onAttributionFailure with:\n" + errorMessage);
        AppsFlyerLibCore.г.onAttributionFailure(errorMessage);
    }

    private void cacheDeepLinkAttribution(Map<String, String> deepLinksParams) {
        // If the Context was already collected, saving is skipped without notice.
        if (contextRef.get() == null) {
            return;
        }
        String json = new JSONObject(deepLinksParams).toString();
        AppsFlyerLibCore.access$13900((Context) contextRef.get(), "deeplinkAttribution", json);
    }
}
