/*
 * Stand-in for the attribution SDK's logger, which is not rebuilt: debug lines go to the Android
 * log.
 */
package com.appsflyer;

import android.util.Log;

public final class AFLogger {
    private AFLogger() {}

    public static void afDebugLog(String message) {
        Log.d("AppsFlyer", message);
    }
}
