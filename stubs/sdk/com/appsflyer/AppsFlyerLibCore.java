/*
 * Stand-in for the attribution SDK's core class, which is not rebuilt: only the members that
 * AppsFlyerLibCore$9 uses. Values are kept in this app's SharedPreferences; the attribution map
 * goes to the listener the app set in г.
 */
package com.appsflyer;

import android.content.Context;

import java.util.Map;

public final class AppsFlyerLibCore {
    /** Preferences file the kept values live in. */
    static final String PREFS = "appsflyer-data";

    /** The app's attribution listener; null when none is set. */
    public static Listener г;

    private AppsFlyerLibCore() {}

    /** Receives the attribution map, or the reason there is none. */
    public interface Listener {
        void onAttribution(Map<String, String> attribution);

        void onAttributionFailure(String message);
    }

    /** Keeps value under key for this context. */
    static void access$13900(Context context, String key, String value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /** Hands the attribution map to the listener, when one is set. */
    static void access$14500(Map<String, String> attribution) {
        if (г != null) г.onAttribution(attribution);
    }
}
