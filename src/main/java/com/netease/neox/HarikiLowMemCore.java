/*
 * Chooses a low-memory graphics tier and reports it. Each launch calls apply, which runs settle
 * first. settle folds the previous session into a stored escalation count, using the hall-loading
 * flag, the last exit record, a deaths counter and a one-time forgiveness marker. apply then maps
 * RAM, GPU and escalation to a tier, rewrites the game's graphics settings for the tiers that need
 * it, and stamps what it wrote. The static pending flags carry settle and noteKill outcomes to
 * apply within one process, and the note file carries them across processes. All file I/O is
 * size-bounded, swallows failures and uses small text files under noteDir, stateDir and gameDir.
 */
package com.netease.neox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Low-memory mode. Picks a graphics tier from total RAM, the GPU name and
 * the lobby deaths seen so far, writes corrective graphics settings for the
 * tiers that need them and records a one-line status file.
 */
public final class HarikiLowMemCore {
    private HarikiLowMemCore() {}

    public static final String AUTO = "auto";
    public static final String OFF = "off";
    public static final String ON = "on";
    /**
     * Decimal bytes, so 4.5 GB. lowRam treats only positive values below it as low.
     */
    public static final long LOW_RAM_BYTES = 4_500_000_000L;
    /** Below this much free storage the game is told to free space. */
    public static final long LOW_STORAGE_BYTES = 1_000_000_000L;
    public static final String LOW_STORAGE =
            "Low storage: free up space so the game can run and update.";
    /**
     * Single status line that apply rewrites in stateDir on every call.
     */
    public static final String STATUS = "hariki_lowmem.txt";
    /**
     * Space-separated tags (died, quit, step, back) that persist outcomes until the next apply
     * reports them and deletes the file.
     */
    public static final String NOTE = "ros_lobby_note";
    /**
     * Parsed by onPurposeAfter: the first field is a millisecond time compared with the flag's
     * mtime, and the third field must be "1" for an on-purpose exit.
     */
    public static final String EXIT_LAST = "ros_exit_last";
    /**
     * Plain integer count of tier steps. Values that are missing, negative or unparseable read as
     * 0.
     */
    public static final String ESCALATION = "ros_gfx_escalation";
    /**
     * Marker file whose mere existence means forgive has already run for this noteDir.
     */
    public static final String FORGIVEN = "ros_gfx_esc_4750";
    /**
     * The game's graphics settings, relative to the game dir that apply writes them under.
     */
    public static final String SETTINGS = "Documents/graphics_settings.txt";
    /**
     * The stamp apply writes and compares for the GPU-safe tier.
     */
    public static final String SAFE_KEY = "safe weak";
    public static final String TOAST = "Safe graphics mode on (Settings to change)";
    public static final String OFF_WEAK_TITLE = "Phone mode Off";
    public static final String OFF_WEAK_GPU = "This phone's GPU may crash the game with the 8K map pack and higher graphics settings. Auto keeps it safe. You can keep Off: the 8K map pack still stays out on this GPU, and your own graphics settings are used.";
    /** Below this much RAM the base tier is Super Lite. */
    public static final long LITE_RAM_BYTES = 3_200_000_000L;
    /** FRAME_RATE_LEVEL -> frames per second. */
    public static final int[] FPS_OF_LEVEL = {30, 45, 60, 120};
    /** FRAME_RATE_LEVEL for 60 FPS. */
    public static final int LEVEL_60 = 2;
    /** Lowest graphics settings; lowJson fills in the frame rate level. */
    public static final String LOW_JSON = "{\n    \"AOI_8K_LEVEL\" : 0,\n    \"CSM_LEVEL\" : 0,\n    \"FRAME_RATE_LEVEL\" : 0,\n    \"GRAPHIC_LEVEL\" : 0,\n    \"IS_MSAA_ON\" : false,\n    \"RESOLUTION\" : 0,\n    \"USE_NEXT_GEN_BAKE\" : false\n}\n";
    /** Graphics settings written for the GPU-safe tier on a weak GPU. */
    public static final String SAFE_JSON = HarikiPerfCore.graphicsJson(0, false, 1);

    /**
     * Captures one digit only, so a value such as 12 would read as 1.
     */
    private static final Pattern FRAME_RATE = Pattern.compile("\"FRAME_RATE_LEVEL\"\\s*:\\s*(\\d)");

    /** Set while settling the last session and reported once by apply. */
    static boolean pendingBack;
    /**
     * settle sets pendingDied on a lobby death and pendingQuit on an on-purpose exit. settle or
     * noteKill sets pendingStep when escalation grows. apply ORs each flag with the matching
     * persisted tag.
     */
    static boolean pendingDied;
    static boolean pendingQuit;
    static boolean pendingStep;

    /** @param unknownGpu true when the renderer is unknown or a weak GPU */
    public static int frameRateLevel(String tier, boolean unknownGpu,
            boolean stampCurrent, String existingJson) {
        // Settings written under the current tier stamp keep their own frame
        // rate level, capped at 60 FPS
        if (stampCurrent && existingJson != null) {
            // Takes the first match. The min caps a stored 3 (120 FPS) at 2 (60 FPS), so the
            // result always indexes FPS_OF_LEVEL within 0..2.
            Matcher m = FRAME_RATE.matcher(existingJson);
            if (m.find()) {
                return Math.min(Integer.parseInt(m.group(1)), LEVEL_60);
            }
        }
        // Low tier on a known, strong GPU gets 60 FPS; everything else 30
        return "low".equals(tier) && !unknownGpu ? LEVEL_60 : 0;
    }

    /**
     * LOW_JSON contains the exact text "FRAME_RATE_LEVEL" : 0 once. For example, lowJson(2) yields
     * the low settings at 60 FPS, with every other key unchanged.
     */
    public static String lowJson(int frameRateLevel) {
        return LOW_JSON.replace("\"FRAME_RATE_LEVEL\" : 0",
                "\"FRAME_RATE_LEVEL\" : " + frameRateLevel);
    }

    /** "Mali-G76 MC4" -> "mali g76 mc4". */
    public static String normGpu(String gpu) {
        // A null name normalizes to "", and weakGpu never counts that as weak.
        if (gpu == null) return "";
        // Locale.US keeps lowercasing independent of the device locale. Runs of non-alphanumerics
        // collapse to a single space, so "Adreno (TM) 618" becomes "adreno 618".
        return gpu.toLowerCase(Locale.US)
                .replace("(tm)", " ")
                .replaceAll("[^a-z0-9]+", " ")
                .trim();
    }

    /** Matched as whole words of the normalized GPU name. A trailing "*"
     *  matches any name starting with the token; a trailing "$" matches the
     *  token only when no core count (mcN/mpN) follows it. */
    public static final String[] WEAK_GPUS = {
        "adreno 505","adreno 506","adreno 508","adreno 509","adreno 512",
        "adreno 610","adreno 612","adreno 613","adreno 618",
        "mali g51","mali g52 mc1","mali g52 mc2",
        "mali g57 mc1","mali g57 mc2","mali g57$","mali g72 mp3","mali g76 mc4","mali g76$",
        "gm9446",
        "ge83*",
        "ge8100",
        "ge8300",
        "ge8320",
        "bxm 8 256",
    };

    public static boolean weakGpu(String gpu) {
        String g = normGpu(gpu);
        if (g.length() == 0) return false;
        // Padding both ends puts a space before and after every word. That lets the charAt check
        // below read past any match without overrunning the string.
        g = " " + g + " ";
        for (String token : WEAK_GPUS) {
            // A "*" token is a prefix match. For example, "ge83*" matches "ge8300" as well as
            // "ge83".
            boolean whole = token.endsWith("*");
            boolean cores = token.endsWith("$");
            if (whole || cores) {
                // Strips the marker so only the bare token is searched for.
                token = token.substring(0, token.length() - 1);
            }
            String need = " " + normGpu(token);
            // The leading space keeps matches at word starts
            for (int at = g.indexOf(need); at >= 0; at = g.indexOf(need, at + 1)) {
                int tokenEnd = at + need.length();
                if (whole) return true;
                // Without "*", the token must end a word, so "adreno 610" does not match "adreno
                // 6100".
                if (g.charAt(tokenEnd) != ' ') continue;
                if (!cores) return true;
                // Example: "Mali-G57 MC3" normalizes to "mali g57 mc3". The mc1 and mc2 tokens
                // miss, and "mali g57$" matches but is followed by mc3. The name is therefore not
                // weak, while a bare "mali g57" is.
                if (!coreCount(g, tokenEnd + 1)) return true;
            }
        }
        return false;
    }

    /**
     * Reads the single word starting at tokenStart. When the token ended the name, tokenStart
     * equals the length, the word is "", and the name counts as having no core count.
     */
    private static boolean coreCount(String g, int tokenStart) {
        int end = g.indexOf(' ', tokenStart);
        String word = end < 0 ? "" : g.substring(tokenStart, end);
        return word.matches("m[cp][0-9]+");
    }

    /** Lobby deaths that step the tier up once. */
    public static final int DEATHS_TO_STEP = 2;
    /**
     * Order is severity. tier() indexes this array as base tier plus escalation, capped at the
     * last entry.
     */
    public static final String[] TIERS = {"normal", "safe", "low", "lite"};
    public static final String[] TIER_NAMES = {"Normal", "GPU-safe", "Low", "Super Lite"};
    /**
     * noteKill creates this flag in stateDir. settle reads its mtime and deletes it on the next
     * launch.
     */
    public static final String HALL_FLAG = "hariki_hall_loading.flag";
    /**
     * Count of lobby deaths since the last step, reset by deleting the file.
     */
    public static final String DEATHS = "hariki_lobby_deaths.txt";
    /**
     * Stamp of "tier gpuClass" for the graphics settings last written by apply.
     */
    public static final String FPS_TIER = "hariki_fps_tier.txt";
    /** Holds "off" to keep the 8K map pack out; anything else means on. */
    public static final String MAP8K_FILE = "ros_8k_mode";
    public static final String MAP8K_NOTE = "Applies next time you start the game";
    public static final String PACK_8K = "dlc8k.npk";

    /** Index into TIERS from RAM and GPU alone. */
    public static int baseTier(long ramBytes, String renderer) {
        // Zero or negative RAM means unknown and skips both RAM checks. For example, 3.0e9 gives 3
        // (lite), 4.0e9 gives 2 (low), and 6e9 with an "Adreno 618" gives 1 (safe).
        if (ramBytes > 0 && ramBytes < LITE_RAM_BYTES) return 3;
        if (lowRam(ramBytes)) return 2;
        return weakGpu(renderer) ? 1 : 0;
    }

    public static String tier(long ramBytes, String renderer, String setting, int escalation) {
        if (OFF.equals(norm(setting))) return OFF;
        // Example: base 1 with escalation 5 gives min(3, 6), which is "lite". A negative
        // escalation adds nothing.
        return TIERS[Math.min(TIERS.length - 1, baseTier(ramBytes, renderer) + Math.max(0, escalation))];
    }

    public static String tierName(String tier) {
        for (int i = 0; i < TIERS.length; i++) {
            if (TIERS[i].equals(tier)) return TIER_NAMES[i];
        }
        // Any unlisted value, including "off", names as "Off".
        return "Off";
    }

    /** Tiers that overwrite the game's graphics settings. */
    public static boolean writesSettings(String tier) {
        return "low".equals(tier) || "lite".equals(tier);
    }

    public static boolean no8k(String tier, boolean weakGpu) {
        // && binds tighter than ||, so a weak GPU only matters when the tier is off. The normal
        // tier, and off on a strong GPU, allow the 8K pack here.
        return "safe".equals(tier) || writesSettings(tier) || OFF.equals(tier) && weakGpu;
    }

    public static String map8k(String value) {
        // Only "off" (trimmed, any case) keeps the pack out. A missing or unreadable file gives
        // null and so means on.
        return value != null && OFF.equalsIgnoreCase(value.trim()) ? OFF : ON;
    }

    public static boolean map8kOn(File noteDir) {
        return ON.equals(map8k(noteDir == null ? null : readText(new File(noteDir, MAP8K_FILE))));
    }

    public static boolean no8k(String tier, boolean weakGpu, boolean map8kOn) {
        // The stored 8K choice can only add exclusion, never remove it.
        return no8k(tier, weakGpu) || !map8kOn;
    }

    public static String modeOf(long ramBytes, String tier) {
        if (writesSettings(tier)) return "low";
        // "off" is reported only for a low-RAM phone. An off setting on a roomier phone reports
        // "normal".
        if (OFF.equals(tier) && lowRam(ramBytes)) return OFF;
        return "normal";
    }

    public static String norm(String setting) {
        // Anything other than off, including null and "on", normalizes to auto.
        return setting != null && "off".equalsIgnoreCase(setting.trim()) ? "off" : "auto";
    }

    static int readInt(File file) {
        try {
            String text = readText(file);
            // readText returns null for a missing or oversized file. A parse failure is caught
            // below, so any bad content yields 0.
            return text == null ? 0 : Math.max(0, Integer.parseInt(text.trim()));
        } catch (Throwable ignore) {
            return 0;
        }
    }

    /**
     * Fold the last session into the escalation count. A hall-loading flag
     * still standing means the lobby load died, unless an on-purpose exit was
     * recorded after the flag was set. Every DEATHS_TO_STEP deaths step the
     * tier up once.
     */
    public static int settle(long ramBytes, String renderer, String setting, File noteDir, File stateDir) {
        // Without a noteDir there is no escalation file, so the count stays 0 and can never step.
        File escFile = noteDir == null ? null : new File(noteDir, ESCALATION);
        int esc = readInt(escFile);
        try {
            // Runs before the flag is examined, so a cleared count is the base for any step below.
            esc = forgive(ramBytes, renderer, noteDir, escFile, esc);
            File flag = stateDir == null ? null : new File(stateDir, HALL_FLAG);
            if (flag != null && flag.isFile()) {
                // The mtime must be captured before delete, since onPurposeAfter compares exit
                // time against it.
                long marked = flag.lastModified();
                // Deleting the flag before judging it keeps a single death from being counted on
                // two launches.
                flag.delete();
                if (onPurposeAfter(noteDir, marked)) {
                    pendingQuit = true;
                    note(noteDir, "quit");
                    return esc;
                }
                pendingDied = true;
                note(noteDir, "died");
                File deathsFile = new File(stateDir, DEATHS);
                int deaths = readInt(deathsFile) + 1;
                String tier = tier(ramBytes, renderer, setting, esc);
                // Example with DEATHS_TO_STEP 2: the first death stores 1, and the second reaches
                // 2, raises escalation by one and resets the count. Off and lite never step, but
                // deaths still accumulate.
                if (deaths >= DEATHS_TO_STEP && !"off".equals(tier) && !"lite".equals(tier)
                        && escFile != null) {
                    esc++;
                    writeText(escFile, String.valueOf(esc));
                    pendingStep = true;
                    note(noteDir, "step");
                    deaths = 0;
                }
                // A zero count is stored by deleting the file rather than writing "0".
                if (deaths == 0) {
                    deathsFile.delete();
                    return esc;
                }
                writeText(deathsFile, String.valueOf(deaths));
            }
        } catch (Throwable ignore) {}
        return esc;
    }

    static final long MARK_SLACK_MS = 2_000L;

    /** True when the last recorded exit was on purpose and not older than
     *  markTime (less a small slack). */
    static boolean onPurposeAfter(File noteDir, long markTime) {
        // A mark of 0 or less, such as an unknown mtime, never counts as an on-purpose exit.
        String exit = noteDir == null || markTime <= 0 ? null
                : readText(new File(noteDir, EXIT_LAST));
        if (exit == null) return false;
        String[] f = exit.trim().split(" ");
        try {
            // Example: flag mtime 10000 and exit "9000 x 1" gives 9000 >= 8000, which is true. An
            // exit up to 2 s before the flag still counts.
            return f.length >= 3 && "1".equals(f[2])
                    && Long.parseLong(f[0]) >= markTime - MARK_SLACK_MS;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** One-time clearing of escalation on phones whose base tier is normal. */
    static int forgive(long ramBytes, String renderer, File noteDir, File escFile, int esc) {
        File forgiven = noteDir == null ? null : new File(noteDir, FORGIVEN);
        // Only the marker's presence is checked, so deleting it re-arms the clearing.
        if (forgiven == null || forgiven.exists()) return esc;
        // Clears only when the stored count is positive and the delete succeeds. Otherwise esc
        // keeps its value.
        if (esc > 0 && baseTier(ramBytes, renderer) == 0 && escFile != null && escFile.delete()) {
            pendingBack = true;
            note(noteDir, "back");
            esc = 0;
        }
        // The marker is written whether or not anything was cleared, so the check runs once per
        // noteDir.
        writeText(forgiven, "");
        return esc;
    }

    static void note(File noteDir, String tag) {
        if (noteDir == null) return;
        File note = new File(noteDir, NOTE);
        String old = readText(note);
        // Tags are kept unique, so repeated outcomes before a report appear once.
        if (!has(old, tag)) {
            writeText(note, (old == null ? "" : old.trim() + " ") + tag);
        }
    }

    static boolean has(String notes, String tag) {
        // Space padding makes this a whole-word test, so "step" does not match inside a longer
        // word.
        return notes != null && (" " + notes.trim() + " ").contains(" " + tag + " ");
    }

    public static void noteKill(long ramBytes, String renderer, String setting, File noteDir, File stateDir) {
        try {
            // Phones that are not low on RAM only raise the hall flag and leave the judgement to
            // settle on the next launch.
            if (!lowRam(ramBytes)) {
                if (stateDir != null) writeText(new File(stateDir, HALL_FLAG), "");
                return;
            }
            File escFile = noteDir == null ? null : new File(noteDir, ESCALATION);
            int esc = readInt(escFile);
            String tier = tier(ramBytes, renderer, setting, esc);
            // Low-RAM phones step escalation at once, with no death counting and no note tag. The
            // step is reported only through pendingStep in this process.
            if (escFile != null && !"off".equals(tier) && !"lite".equals(tier)) {
                writeText(escFile, String.valueOf(esc + 1));
                pendingStep = true;
            }
        } catch (Throwable ignore) {}
    }

    public static void reset(File noteDir, File stateDir) {
        try {
            // Clears the count and deaths but leaves the forgiveness marker and note file in
            // place.
            if (noteDir != null) new File(noteDir, ESCALATION).delete();
            if (stateDir != null) new File(stateDir, DEATHS).delete();
        } catch (Throwable ignore) {}
    }

    /** Keeps the renderer name to printable ASCII, at most 64 characters,
     *  so it cannot break the status line. */
    static String clean(String renderer) {
        if (renderer == null || renderer.trim().length() == 0) return "?";
        // The character class keeps only space through tilde, so tabs, newlines and non-ASCII
        // become "?".
        String s = renderer.replaceAll("[^ -~]", "?").trim();
        return s.length() > 64 ? s.substring(0, 64) : s;
    }

    public static String apply(long ramBytes, String setting, String renderer,
            File noteDir, File stateDir, File gameDir) {
        // -1: free storage unknown
        return apply(ramBytes, setting, renderer, noteDir, stateDir, gameDir, -1);
    }

    public static String apply(long ramBytes, String setting, String renderer,
            File noteDir, File stateDir, File gameDir, long storageFreeBytes) {
        // These defaults are what gets reported when settle or the writes throw.
        String applied = "-", tier = "normal";
        String fps = "-";
        int escalation = 0;
        try {
            // settle must come first, so the tier includes the last session's outcome.
            escalation = settle(ramBytes, renderer, setting, noteDir, stateDir);
            tier = tier(ramBytes, renderer, setting, escalation);
            if (writesSettings(tier)) {
                File file = gameDir == null ? null
                        : new File(gameDir, SETTINGS);
                // Stamp: tier and GPU class the settings were last written for
                String stamp = tier + " "
                        + (renderer == null || renderer.trim().length() == 0 ? "unknown"
                                : weakGpu(renderer) ? "weak" : "ok");
                File tierFile = stateDir == null ? null
                        : new File(stateDir, FPS_TIER);
                String prior = readText(tierFile);
                // The stamp must match exactly. "low ok" followed by "low ok" keeps the user's
                // frame rate, while a change to "lite ok" or "low weak" resets it.
                boolean current = prior != null && stamp.equals(prior.trim());
                // An empty or missing renderer is treated like a weak GPU, so it gets 30 FPS.
                int level = frameRateLevel(tier,
                        renderer == null || renderer.trim().length() == 0
                                || weakGpu(renderer),
                        current, current ? readText(file) : null);
                // These tiers overwrite the settings file on every launch, not just when the tier
                // changes.
                applied = writeText(file, lowJson(level)) ? "ok" : "failed";
                // The stamp is written even when the settings write failed.
                writeText(tierFile, stamp);
                fps = String.valueOf(FPS_OF_LEVEL[level]);
            } else if ("safe".equals(tier) && weakGpu(renderer)) {
                // Written once per device; the stamp keeps later choices
                File tierFile = stateDir == null ? null
                        : new File(stateDir, FPS_TIER);
                String prior = readText(tierFile);
                // Skips the write when the stamp already says "safe weak", leaving applied as "-".
                // A different stamp, such as one from a low tier, triggers a fresh write.
                if (prior == null || !SAFE_KEY.equals(prior.trim())) {
                    if (writeText(gameDir == null ? null
                            : new File(gameDir, SETTINGS),
                            SAFE_JSON)) {
                        applied = "ok";
                    } else {
                        applied = "failed";
                    }
                    if ("ok".equals(applied)) {
                        // The stamp follows only a successful write, so a failed write is retried
                        // on the next launch.
                        writeText(tierFile, SAFE_KEY);
                        fps = "45";
                    }
                }
            }
        } catch (Throwable t) {
            // The field then shows the exception type, for example "error IOException".
            applied = "error " + t.getClass().getSimpleName();
        }
        // Notes from this or earlier launches are reported once, then cleared
        String notes = noteDir == null ? null
                : readText(new File(noteDir, NOTE));
        // The in-memory flags cover this process, and the note tags cover launches that ended
        // before apply reported them.
        boolean died = pendingDied || has(notes, "died");
        boolean stepped = pendingStep || has(notes, "step");
        boolean gone = pendingQuit || has(notes, "quit");
        boolean backward = pendingBack || has(notes, "back");
        // Cleared so a second apply in the same process does not report the same events again.
        pendingDied = false; pendingStep = false; pendingQuit = false; pendingBack = false;
        if (notes != null) new File(noteDir, NOTE).delete();
        String gpuClass = renderer == null || renderer.trim().length() == 0 ? "unknown"
                : weakGpu(renderer) ? "weak" : "ok";
        boolean give8k = map8kOn(noteDir);
        // Locale.US keeps a dot decimal separator. For example, 4_000_000_000 bytes prints
        // ram=4.00GB, and 1_073_741_824 free bytes prints storage=1024MB. A death outranks a quit
        // in lobby_died.
        String fields = String.format(Locale.US,
                "mode=%s ram=%.2fGB setting=%s lobby_died=%s applied=%s tier=%s gpu=%s deaths=%d escalation=%d toast=%s no8k=%s fps=%s back=%s storage=%s map8k=%s renderer=%s",
                modeOf(ramBytes, tier), ramBytes / 1_000_000_000.0, norm(setting),
                died ? "yes" : gone ? "quit" : "no",
                applied, tier, gpuClass,
                readInt(stateDir == null ? null
                        : new File(stateDir, DEATHS)), escalation,
                stepped ? "yes" : "no", no8k(tier, weakGpu(renderer), give8k) ? "yes" : "no",
                fps, backward ? "yes" : "no",
                storageFreeBytes < 0 ? "?" : (storageFreeBytes >> 20) + "MB",
                give8k ? "on" : "off",
                clean(renderer));
        if (stateDir != null) {
            // Truncating rewrite, so the file always holds only the latest line.
            try { writeText(new File(stateDir, STATUS), fields + "\n"); } catch (Throwable ignore) {}
        }
        return fields;
    }

    public static String dropPacks(File gameDir) {
        return dropPacks(gameDir, HarikiDlcCore.NAMES, "low memory: DLC packs not placed");
    }

    public static String dropPacks(File gameDir, String[] names, String lead) {
        StringBuilder out = new StringBuilder(lead);
        for (String name : names) {
            // Partial ".part" files are checked alongside each finished pack.
            for (String f : new String[] {name, name + ".part"}) {
                File file = new File(gameDir, f);
                if (file.exists()) {
                    // The size is read before delete so the summary can still report it, giving
                    // for example ", removed name 123".
                    long size = file.length();
                    out.append(file.delete()
                            ? ", removed " : ", could not remove ")
                            .append(file.getName()).append(' ').append(size);
                }
            }
        }
        return out.toString();
    }

    static boolean writeText(File file, String text) {
        if (file == null) return false;
        FileOutputStream out = null;
        try {
            File parent = file.getParentFile();
            // Missing parent directories are created. If that fails, the write reports false.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return false;
            out = new FileOutputStream(file); // truncates, so an older longer note can't linger
            out.write(text.getBytes("UTF-8"));
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            if (out != null) try { out.close(); } catch (Throwable ignore) {}
        }
    }

    /** Reads a file of at most 4096 bytes as UTF-8; null if it is missing,
     *  larger or unreadable. */
    static String readText(File file) {
        FileInputStream in = null;
        try {
            // The 4096-byte cap bounds the buffer allocated below.
            if (file == null || !file.isFile() || file.length() > 4096) return null;
            in = new FileInputStream(file);
            int n = (int) file.length(), got = 0;
            byte[] buf = new byte[n]; // bounded by 4096 above
            // read may return fewer bytes than asked, so this loops. A file that shrinks meanwhile
            // ends the loop early with what was read.
            while (got < n) {
                int r = in.read(buf, got, n - got);
                if (r < 0) break;
                got += r;
            }
            return new String(buf, 0, got, "UTF-8");
        } catch (Throwable t) {
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Throwable ignore) {}
        }
    }

    public static boolean lowRam(long totalRamBytes) {
        // Zero or negative means unknown and is never low.
        return totalRamBytes > 0 && totalRamBytes < LOW_RAM_BYTES;
    }

    /** A negative value means unknown and does not count as low storage. */
    public static boolean lowStorage(long freeBytes) {
        // Example: 999_999_999 free bytes is low, and exactly 1_000_000_000 is not.
        return freeBytes >= 0 && freeBytes < LOW_STORAGE_BYTES;
    }

}
