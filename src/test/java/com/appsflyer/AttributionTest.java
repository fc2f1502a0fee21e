/*
 * Robolectric test of AppsFlyerLibCore$9, built from a stored parameter map (campaign "old",
 * install_time "day one") and a weak reference to the application. One test sets a listener,
 * passes received parameters and then a failure, and checks what the listener hears and what lands
 * under "deeplinkAttribution" in the PREFS file. The other checks that a failure with no listener
 * saves nothing. The @After hook sets г back to null, so a listener from one test never carries
 * into the next.
 */
package com.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The deep-link callbacks of AppsFlyerLibCore$9. */
@RunWith(RobolectricTestRunner.class)
public class AttributionTest {
    final Context app = RuntimeEnvironment.getApplication();
    final List<Object> heard = new ArrayList<Object>();
    final AppsFlyerLibCore.Listener listener = new AppsFlyerLibCore.Listener() {
        public void onAttribution(Map<String, String> attribution) { heard.add(new HashMap<String, String>(attribution)); }
        public void onAttributionFailure(String message) { heard.add(message); }
    };

    SharedPreferences prefs() { return app.getSharedPreferences(AppsFlyerLibCore.PREFS, Context.MODE_PRIVATE); }

    /**
     * Built fresh on every call, so each use starts from the same stored campaign "old" and
     * install_time "day one".
     */
    AppsFlyerLibCore$9 callback() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("campaign", "old");
        params.put("install_time", "day one");
        return new AppsFlyerLibCore$9(params, new WeakReference<Context>(app));
    }

    @After public void noListener() { AppsFlyerLibCore.г = null; }

    @Test public void receivedParametersAreMergedSavedAndHandedOnAndAFailureIsReported() throws Exception {
        AppsFlyerLibCore.г = listener;
        Map<String, String> received = new HashMap<String, String>();
        received.put("campaign", "winter");
        received.put("media_source", "mail");
        callback().ɩ(received);
        // received carried no install_time, so adding "day one" here means the listener is
        // expected to get received merged with the stored install_time, with received's campaign
        // "winter" taking the place of "old".
        received.put("install_time", "day one");
        assertEquals(received, heard.get(0));
        JSONObject saved = new JSONObject(prefs().getString("deeplinkAttribution", null));
        assertEquals("winter", saved.getString("campaign"));
        assertEquals("mail", saved.getString("media_source"));
        assertEquals("day one", saved.getString("install_time"));

        // Clearing the prefs means the check below sees only what the failure path wrote, which is
        // expected to be the stored parameters with campaign "old".
        prefs().edit().clear().commit();
        callback().ı("no link");
        assertEquals("no link", heard.get(1));
        assertEquals("old", new JSONObject(prefs().getString("deeplinkAttribution", null)).getString("campaign"));
    }

    @Test public void withoutAListenerAFailureSavesNothing() {
        callback().ı("no link");
        assertFalse(prefs().contains("deeplinkAttribution"));
    }
}
