/*
 * Decides what HarikiPerf does with the facts it gathers, using only values the caller passes in.
 * knobs() reads the tuning values from perf.json and withLight() puts the system's light thermal
 * threshold among them. highFps() and lobbyFps() judge the device from its tier and refresh rate,
 * graphicsJson(), resetFps() and raiseFps() write graphics settings text, modesWord() and
 * pickMode() read the display mode table, and line(), headroom() and thermalLine() make the perf
 * and thermal lines.
 */
package com.netease.neox;

import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure decision logic behind HarikiPerf. No android.* API is touched. */
public final class HarikiPerfCore {

    private HarikiPerfCore() {}

    /** How many knobs there are: the poll loop reads up to index 19. */
    public static final int KNOB_COUNT = 20;
    /** Knob indices: heat sampling switch (>= 1 samples), light thermal threshold, poll period in seconds. */
    public static final int HEAT = 0, LIGHT = 1, POLL = 19;
    /** perf.json's keys for the knobs above, in the same order as KNOB_AT, LOW and HIGH. */
    static final String[] KNOB_NAMES = {"heat", "light", "poll_s"};
    static final int[] KNOB_AT = {HEAT, LIGHT, POLL};
    /** Allowed range of each named knob; a value outside it keeps the built-in. */
    static final double[] LOW = {0, 0.1, 0.5};
    static final double[] HIGH = {1, 2, 600};
    /** Built-in values: heat sampled, light at 0.9 of the headroom, a poll every 5 s. */
    static final double[] BUILT_IN = {1, 0.9, 5};

    /** A panel this fast (120 Hz, some report 119.x) counts as high-refresh. */
    public static final float HIGH_HZ = 119f;
    /** Lobby frame rates: the field's default, and the one a normal-tier 60 Hz panel gets. */
    public static final int LOBBY_FPS = 30, LOBBY_FAST = 60;
    /** A panel this fast (60 Hz, some report 59.x) can run the lobby at LOBBY_FAST. */
    public static final float LOBBY_FAST_HZ = 59f;
    /** How far below a requested rate a mode may be and still serve it (119.9 Hz serves 120). */
    public static final float RATE_SLACK = 1f;
    /** FRAME_RATE_LEVEL of 120 FPS (HarikiLowMemCore.FPS_OF_LEVEL[3]). */
    public static final int LEVEL_120 = 3;
    /** Thermal status at which the headroom API reports 1.0 (PowerManager.THERMAL_STATUS_SEVERE). */
    public static final int STATUS_SEVERE = 3;

    private static final Pattern LEVEL = Pattern.compile("\"FRAME_RATE_LEVEL\"\\s*:\\s*(\\d+)");

    /**
     * The tuning values. json is perf.json's body, {"heat": n, "light": n, "poll_s": n}; null,
     * text that is no JSON object, or a cut body gives the built-in values, and a key that is
     * missing, not a number or out of its range keeps its built-in. Knobs without a key stay 0.
     */
    public static double[] knobs(String json) {
        double[] k = new double[KNOB_COUNT];
        Object doc = null;
        try { doc = new HarikiMusic.Json(json).value(); } catch (Exception ignored) {}
        for (int i = 0; i < KNOB_AT.length; i++) {
            Object v = doc instanceof Map ? ((Map<?, ?>) doc).get(KNOB_NAMES[i]) : null;
            boolean ok = v instanceof Double && (Double) v >= LOW[i] && (Double) v <= HIGH[i];
            k[KNOB_AT[i]] = ok ? (Double) v : BUILT_IN[i];
        }
        return k;
    }

    /** A copy of base with the system's light thermal headroom threshold in the LIGHT knob. */
    public static double[] withLight(double[] base, float light) {
        double[] k = base.clone();
        k[LIGHT] = light;
        return k;
    }

    /** High-refresh: a normal-tier device whose panel reaches HIGH_HZ. */
    public static boolean highFps(String tier, float hz) {
        return "normal".equals(tier) && hz >= HIGH_HZ;
    }

    /** LOBBY_FAST for a normal-tier device whose panel reaches LOBBY_FAST_HZ, else LOBBY_FPS. */
    public static int lobbyFps(String tier, float hz) {
        return "normal".equals(tier) && hz >= LOBBY_FAST_HZ ? LOBBY_FAST : LOBBY_FPS;
    }

    /**
     * HarikiLowMemCore.LOW_JSON with RESOLUTION resolveFactor and FRAME_RATE_LEVEL presetFps,
     * capped at 60 FPS unless the device is high-refresh; -1 ("do not change settings") stays.
     */
    public static String graphicsJson(int resolveFactor, boolean high, int presetFps) {
        return HarikiLowMemCore.lowJson(high ? presetFps : Math.min(presetFps, HarikiLowMemCore.LEVEL_60))
                .replace("\"RESOLUTION\" : 0", "\"RESOLUTION\" : " + resolveFactor);
    }

    /** The rounded refresh rates of the modes at the active size, ascending, as "60/120"; "-" for none. */
    public static String modesWord(long[] sizes, float[] rates, long activeSize) {
        TreeSet<Integer> hz = new TreeSet<Integer>();
        for (int i = 0; i < sizes.length; i++) if (sizes[i] == activeSize) hz.add(Math.round(rates[i]));
        StringBuilder out = new StringBuilder();
        for (int r : hz) out.append(out.length() == 0 ? "" : "/").append(r);
        return out.length() == 0 ? "-" : out.toString();
    }

    /**
     * Among the modes at the active size, the slowest that reaches fps (within RATE_SLACK), else
     * the fastest; 1000 thus asks for the fastest. -1 when none has that size.
     */
    public static int pickMode(long[] sizes, float[] rates, long activeSize, int fps) {
        int reach = -1, fastest = -1;
        for (int i = 0; i < sizes.length; i++) {
            if (sizes[i] != activeSize) continue;
            if (fastest < 0 || rates[i] > rates[fastest]) fastest = i;
            if (rates[i] >= fps - RATE_SLACK && (reach < 0 || rates[i] < rates[reach])) reach = i;
        }
        return reach >= 0 ? reach : fastest;
    }

    /** The recorded preset as one printable word; "-" when none is recorded. */
    public static String presetName(String recorded) {
        return recorded == null || recorded.trim().length() == 0 ? "-"
                : HarikiLowMemCore.clean(recorded.trim()).replace(" ", "_");
    }

    /** The perf line: preset, refresh, high-refresh, lobby rate, modes, model and the knobs in force. */
    public static String line(String preset, float hz, boolean high, double[] knobs, String model,
                              int lobby, String modes) {
        return String.format(Locale.US,
                "perf preset=%s hz=%.1f high=%s lobby=%d modes=%s model=%s heat=%s light=%.2f poll=%.1fs",
                preset, hz, high ? "yes" : "no", lobby, modes, HarikiLowMemCore.clean(model).replace(' ', '_'),
                knobs[HEAT] >= 1 ? "on" : "off", knobs[LIGHT], knobs[POLL]);
    }

    /** settings with a stored 120 FPS level set back to 60; null when there is nothing to change. */
    public static String resetFps(String settings) {
        return level(settings, LEVEL_120, HarikiLowMemCore.LEVEL_60);
    }

    /** settings with a stored 60 FPS level raised to 120; null when there is nothing to change. */
    public static String raiseFps(String settings) {
        return level(settings, HarikiLowMemCore.LEVEL_60, LEVEL_120);
    }

    /** Replaces the first FRAME_RATE_LEVEL when it is from; null for null text, no level or another one. */
    static String level(String settings, int from, int to) {
        Matcher m = settings == null ? null : LEVEL.matcher(settings);
        if (m == null || !m.find() || !String.valueOf(from).equals(m.group(1))) return null;
        return settings.substring(0, m.start(1)) + to + settings.substring(m.end(1));
    }

    /**
     * The headroom to report: the API's when it works, else the status scaled so that
     * STATUS_SEVERE gives 1.0, as the API does; NaN when neither is known.
     */
    public static float headroom(float headroom, boolean works, int status) {
        if (works) return headroom;
        return status < 0 ? Float.NaN : status / (float) STATUS_SEVERE;
    }

    /** The line written to hariki_thermal.txt. */
    public static String thermalLine(float headroom, int status, boolean charging) {
        return "thermal headroom=" + (Float.isNaN(headroom) ? "?" : String.format(Locale.US, "%.2f", headroom))
                + " status=" + status + " charging=" + (charging ? "yes" : "no");
    }
}
