/*
 * Checks a signed content catalog, keeps a local content cache in step with it, and places its
 * files under the game's Documents/res. sync posts the session, opens the reply envelope with open
 * (key id, Ed25519 signature, then check), and stores it in the state folder with its serial,
 * digest and fetch time. It then downloads each catalog sha256 into the cache and records size and
 * mtime stamps in files.txt. place later reads the stored catalog back through stored, links or
 * copies proven cache files into res, and rewrites the placed.txt ledger. Only ledger files that
 * own still recognises are ever replaced or removed. rehash re-verifies cache files that this run
 * did not verify.
 */
package com.netease.neox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The signed content catalog: checking it, keeping the content cache in step
 * with it and placing its files under Documents/res. Free of android.*.
 *
 * A catalog is one JSON text {format, platform, serial, catalog, published, ui,
 * items, off, files[, base]}. Its file paths are game paths under Documents/res,
 * cache files are named by their sha256, and the place step only replaces or
 * removes files its own ledger (placed.txt) says it placed.
 */
public final class HarikiContentCore {

    /**
     * The only catalog format check accepts; any other whole number is refused.
     */
    static final int FORMAT = 1;
    /**
     * A catalog path is relative, does not start with / or . , has no '..', '//',
     * '/.' or trailing '/', uses only A-Z a-z 0-9 _ . / - , is at most MAX_PATH
     * characters and ends in one of EXTENSIONS.
     */
    static final int MAX_PATH = 200;
    /**
     * Upper bound on the length of a catalog's own base URL, checked before the regex runs.
     */
    static final int MAX_BASE = 256;
    /**
     * Most entries a catalog's files object may hold.
     */
    static final int MAX_FILES = 4096;
    /**
     * 4 << 20 = 4194304 bytes: the cap on a catalog reply and on the envelope.json that stored
     * reads back.
     */
    static final int MAX_REPLY = 4 << 20;
    /**
     * 32 MiB (33554432 bytes), the largest size one catalog file may declare.
     */
    static final long MAX_FILE = 32L * 1024 * 1024;
    /**
     * 512 MiB, the cap on the sum of all declared file sizes. With 4096 files of at most 32 MiB
     * the sum stays far below the long range.
     */
    static final long MAX_TOTAL = 512L * 1024 * 1024;
    /**
     * 2^53 - 1 = 9007199254740991, the largest whole number a double holds exactly, so serial and
     * catalog numbers survive the Double decoding unchanged.
     */
    static final long MAX_WHOLE = (1L << 53) - 1;
    /** Minimum time between two catalog fetches. */
    public static final long THROTTLE_MS = 10L * 60 * 1000;
    /**
     * The shape of a file id that writePlaced and readPlaced accept after "L=": two optionally
     * negative decimal numbers joined by a colon.
     */
    static final String ID = "-?\\d{1,20}:-?\\d{1,20}";
    /**
     * One lower-case DNS label of 1 to 63 characters that neither starts nor ends with a hyphen.
     */
    static final String BASE_LABEL = "[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?";
    /**
     * At least two host labels, then zero or more folders that each end in '/'. The string
     * therefore always ends in '/', and port, user info, query and fragment cannot appear.
     */
    static final String BASE_RE =
            "https://" + BASE_LABEL + "(?:\\." + BASE_LABEL + ")+/(?:[A-Za-z0-9._~-]+/)*";
    /** The HUD logo the APK itself carries - no catalog file may take its name. */
    static final String APK_LOGO = "ui/hariki/hud/ros_hariki_logo";
    static final String[] EXTENSIONS = {".gim", ".mesh", ".mtg", ".gis", ".dds",
            ".ktx", ".pkm", ".png", ".jpg", ".xml"};
    /** Names no catalog file may have: the UI mirror, the music list and the DLC packs. */
    static final String[] RESERVED = {"hariki_content.json", "hariki_music.txt",
            "dlc8k.npk", "dlcfps.npk"};
    /** A folder the launcher keeps, so no catalog file may go there. */
    static final String RESERVED_DIR = "sound/music/";
    /**
     * The extensions that, appended to APK_LOGO, give names pathProblem refuses, so the catalog
     * cannot shadow the logo the APK carries.
     */
    static final String[] APK_LOGO_EXT = {".png", ".pkm", ".alpha.pkm", ".ktx"};

    // files in the state folder
    static final String SERIAL = "serial.txt";
    /**
     * Holds the sha256 of the envelope.json bytes whose signature was last checked; stored skips
     * the signature check while that digest still matches.
     */
    static final String VERIFIED = "verified.txt";
    /**
     * The envelope as envelopeText writes it; stored reads it back.
     */
    static final String ENVELOPE = "envelope.json";
    /**
     * The time in ms of the last successful fetch, which the throttle compares against.
     */
    static final String FETCHED = "fetched.txt";
    /**
     * One "<sha256> <size> <mtime>" stamp per verified cache file.
     */
    static final String FILES = "files.txt";
    // the ledger, beside the cache folder
    static final String PLACED = "placed.txt";
    // the content cache folder under the cache root
    static final String CACHE_DIR = "f";
    // the UI read mirror under Documents/res
    static final String STATE_JSON = "hariki_content.json";

    /** Free space a download must leave behind. */
    static long downloadReserve = HarikiDlcCore.minFreeAfterCopy;
    /** Free space a copy must leave behind. */
    static long copyReserve = HarikiDlcCore.minFreeAfterCopy;

    /** The platform a catalog must name. */
    public static final String PLATFORM = "mobile";
    /**
     * The host of CATALOG_URL, the endpoint sync posts the session to.
     */
    public static final String CATALOG_HOST = "catalog.example";
    public static final String CATALOG_URL = "https://" + CATALOG_HOST + "/assets/v1/mobile/catalog";
    /** The CDN folder a catalog's own base overrides. */
    public static final String DEFAULT_BASE =
            "https://cdn.example/v1/f/";
    /**
     * The Ed25519 catalog key. Every envelope is checked against it before
     * anything else is read.
     */
    public static final String PUB_HEX =
            "2bc8a62ffb593f6b0b8bb82e288953f791df6f384164fa6b31fd4aa7d38ad3e6";

    /**
     * The key id an envelope names: the first 16 hex digits of the key's sha256.
     */
    static String kidOf(String publicKeyHex) throws Exception {
        // The key is decoded from hex, and anything that does not decode to exactly 32 bytes is
        // refused before hashing.
        byte[] key = HarikiEd25519.unhex(publicKeyHex);
        if (key == null || key.length != 32) {
            throw new IllegalArgumentException("an ed25519 public key is 64 hex");
        }
        // The 32-byte SHA-256 digest becomes 64 hex digits; the first 16 of them (8 bytes) are the
        // id an envelope's "key" must equal.
        return hex(MessageDigest.getInstance("SHA-256").digest(key)).substring(0, 16);
    }

    /** An envelope or catalog that fails a check. */
    static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;

        Refused(String message) {
            super(message);
        }
    }

    /** The file-system operations placement needs. */
    interface Fs {

        /** A file id, null if it cannot be read. */
        String id(File file);

        /** Whether two paths are one file - 1 yes, 0 no, -1 unknown. */
        int same(File a, File b);

        /** Hard-links from to to, false if that did not work. */
        boolean link(File from, File to);
    }

    /** What the APK itself ships. */
    interface Assets {
        /**
         * Asked by place with "rospatch/res/" + catalog path; a true answer makes place skip that
         * path.
         */
        boolean has(String path);
    }

    /** A ledger line: a file the place step put on disk. */
    static final class Placed {
        /**
         * The sha256 of the catalog entry that was placed, used to find its cache file when
         * ownership is checked.
         */
        final String sha256;
        final long size;
        final long mtime;
        final boolean link;
        /** the file id of a link, null for a copy */
        final String id;

        Placed(String sha256, long size, long mtime, boolean link, String id) {
            this.sha256 = sha256;
            this.size = size;
            this.mtime = mtime;
            this.link = link;
            // A copy never keeps an id, and neither does a link whose id could not be read. own
            // then falls back to fs.same or to size + mtime.
            this.id = id == null || !link ? null : id;
        }
    }

    /** A checked catalog. */
    static final class Catalog {
        /**
         * 1..MAX_WHOLE; sync refuses a fetched catalog whose serial is below the highest one it
         * knows.
         */
        long serial;
        /** the catalog number */
        long number;
        /** where the files are fetched from, the built-in default or its own */
        String base = DEFAULT_BASE;
        /** the ui object - only hud_logo is allowed in it */
        Map<String, Object> ui = new LinkedHashMap<>();
        /**
         * check refuses any non-empty items, so after a check this is always empty.
         */
        Map<String, Object> items = new LinkedHashMap<>();
        /** path -> file, every path checked */
        final TreeMap<String, Entry> files = new TreeMap<>();

        /** The HUD logo of this catalog, null if it names none. */
        String hudLogo() {
            // check only lets hud_logo through when it is a string that passes logoProblem; a
            // non-string gives null here.
            Object logo = ui.get("hud_logo");
            return logo instanceof String ? (String) logo : null;
        }
    }

    /** What a sync attempt returns. */
    static final class Run {
        /** the stored catalog the sync knows now, fetched or kept */
        Catalog catalog;
        /** sha256 of the cache files verified or downloaded this run */
        final Set<String> fresh = new HashSet<>();
        /**
         * The one-line outcome of the run, set on every return path.
         */
        String line;
    }

    /** A catalog file's sha256 and size. */
    static final class Entry {
        final String sha256;
        final long size;

        Entry(String sha256, long size) {
            this.sha256 = sha256;
            this.size = size;
        }
    }

    /** The network a sync uses. */
    interface Net {

        /** Posts the session to url and returns the reply body, at most cap bytes. */
        String post(String url, String session, int cap) throws IOException;

        /** Downloads url into target, which is to hold size bytes. */
        void download(String url, File target, long size) throws IOException;

        /** Allows downloads from host. */
        void allow(String host);
    }

    private HarikiContentCore() {
    }

    /** Empty if every number in the JSON text is whole (no '.' or exponent), else the problem. */
    static String numberProblem(String text) {
        // Tracks whether the scan is inside a JSON string. Dots and e/E are only judged outside
        // strings, because string text may hold them freely.
        boolean inString = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inString) {
                if (c == '\\') {
                    // Skips the escaped character so that \" does not end the string.
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (text.startsWith("true", i) || text.startsWith("null", i)) {
                // Jumps past the literal so that the 'e' in true and false is not taken for an
                // exponent. With i++ from the loop, +3 and +4 land just after the word.
                i += 3;
            } else if (text.startsWith("false", i)) {
                i += 4;
            } else if (c == '.' || c == 'e' || c == 'E') {
                return "a number in the catalog is not a whole number (no '.' or exponent)";
            }
        }
        return "";
    }

    /** A JSON number that must be a whole number in low..high - anything else is refused. */
    static long whole(Object value, long low, long high, String what) throws Refused {
        // Only a Double is accepted, so any value the JSON reader decodes as a type other than
        // Double is refused as not a number.
        if (!(value instanceof Double)) {
            throw new Refused(what + " is not a number");
        }
        double number = (Double) value;
        // NaN, the infinities, fractions and out-of-range values are all refused. With low=1 and
        // high=MAX_WHOLE, 0 or 2^53 fail and 5 passes.
        if (Double.isNaN(number) || Double.isInfinite(number) || number != Math.floor(number)
                || number < low || number > high) {
            throw new Refused(what + " " + value + " is not a whole number in " + low + ".." + high);
        }
        // The value is whole and within a range of at most ±2^53 - 1 here, so the cast is exact.
        return (long) number;
    }

    /**
     * Narrows a decoded JSON value to an object map; any other type is refused under the name
     * given in what.
     */
    static Map<String, Object> object(Object value, String what) throws Refused {
        if (!(value instanceof Map)) {
            throw new Refused(what + " is not an object");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) value;
        return map;
    }

    /** Parses an envelope text and opens it with its signature checked. */
    static Catalog openText(String text, String publicKeyHex, String platform)
            throws Refused {
        Object parsed;
        try {
            // Any parse failure becomes a Refused; after that, open always verifies the signature.
            parsed = new HarikiMusic.Json(text).value();
        } catch (IOException e) {
            throw new Refused("the envelope is not JSON: " + e.getMessage());
        }
        return open(parsed, publicKeyHex, platform, true);
    }

    /** Checks the envelope's key id and, when verify is set, its signature - then {@link #check}. */
    static Catalog open(Object parsed, String publicKeyHex, String platform, boolean verify)
            throws Refused {
        // The envelope must hold exactly the three string keys key, sig and catalog, with no
        // others.
        Map<String, Object> envelope = object(parsed, "the envelope");
        Object kid = envelope.get("key");
        Object sig = envelope.get("sig");
        Object catalogText = envelope.get("catalog");
        if (envelope.size() != 3 || !(kid instanceof String) || !(sig instanceof String)
                || !(catalogText instanceof String)) {
            throw new Refused("the envelope must be {\"key\", \"sig\", \"catalog\"} strings");
        }
        try {
            // The key id is compared first, so an envelope for another key is refused before any
            // signature work.
            if (!kid.equals(kidOf(publicKeyHex))) {
                throw new Refused("the envelope names key " + kid + ", not " + kidOf(publicKeyHex));
            }
            // Only characters 0x20..0x7E are allowed. This lets the US-ASCII bytes below be
            // exactly the text that was signed, and it keeps control characters out of the
            // catalog.
            for (int i = 0; i < ((String) catalogText).length(); i++) {
                char c = ((String) catalogText).charAt(i);
                if (c > '~' || c < ' ') {
                    throw new Refused("the catalog text is not printable ASCII");
                }
            }
            String sigHex = (String) sig;
            // The signature must be 128 lowercase hex digits (64 bytes) even when verify is false.
            // Only verify decides whether the Ed25519 check itself runs.
            if (!sigHex.matches("[0-9a-f]{128}")
                    || verify && !HarikiEd25519.verify(HarikiEd25519.unhex(publicKeyHex),
                    ((String) catalogText).getBytes("US-ASCII"), HarikiEd25519.unhex(sigHex))) {
                throw new Refused("bad signature");
            }
        } catch (Refused e) {
            throw e;
        } catch (Exception e) {
            throw new Refused("envelope: " + e);
        }
        // Runs on the raw text before parsing, because once decoded as a Double a value such as
        // 1.0 can no longer be told apart from 1.
        String problem = numberProblem((String) catalogText);
        if (problem.length() > 0) {
            throw new Refused(problem);
        }
        Object catalogJson;
        try {
            catalogJson = new HarikiMusic.Json((String) catalogText).value();
        } catch (IOException e) {
            throw new Refused("the catalog is not JSON: " + e.getMessage());
        }
        // The signed catalog text is parsed a second time as its own JSON and handed to check.
        return check(catalogJson, platform);
    }

    /** Checks the catalog's shape, files and ui. */
    static Catalog check(Object parsed, String platform) throws Refused {
        // Every listed key must be present, and the count then allows only "base" as an extra. For
        // example, 9 keys plus base makes 10, and any tenth key other than base is refused.
        Map<String, Object> catalog = object(parsed, "the catalog");
        String[] shape = {"format", "platform", "serial", "catalog", "published",
                "ui", "items", "off", "files"};
        for (String key : shape) {
            if (!catalog.containsKey(key)) {
                throw new Refused("the catalog has no " + key);
            }
        }
        if (catalog.size() != shape.length + (catalog.containsKey("base") ? 1 : 0)) {
            throw new Refused("the catalog has keys " + catalog.keySet()
                    + ", want only these (+ an optional base): " + Arrays.toString(shape));
        }
        // format is read as a whole number first, so a string "1" fails as not a number rather
        // than as a wrong format.
        if (whole(catalog.get("format"), 0, Integer.MAX_VALUE, "format") != FORMAT) {
            throw new Refused("format " + catalog.get("format") + " is not 1");
        }
        if (!platform.equals(catalog.get("platform"))) {
            throw new Refused("platform " + catalog.get("platform") + " is not " + platform);
        }
        Catalog result = new Catalog();
        // serial starts at 1, while the catalog number may be 0.
        result.serial = whole(catalog.get("serial"), 1, MAX_WHOLE, "serial");
        result.number = whole(catalog.get("catalog"), 0, MAX_WHOLE, "catalog");
        Object published = catalog.get("published");
        // Only the text shape of the timestamp is checked; the value is not parsed or stored.
        if (!(published instanceof String)
                || !((String) published).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ")) {
            throw new Refused("published must be YYYY-MM-DDTHH:MM:SSZ");
        }
        result.items = object(catalog.get("items"), "items");
        // items must be an empty object and off an empty list; anything else is refused.
        if (!result.items.isEmpty() || !(catalog.get("off") instanceof List)
                || !((List<?>) catalog.get("off")).isEmpty()) {
            throw new Refused("items / off (catalog rows) must be empty: items {} and off [] only");
        }
        if (catalog.containsKey("base")) {
            result.base = checkBase(catalog.get("base"));
        }
        // The files object gets the MAX_FILES check before any path is examined.
        Map<String, Object> files = object(catalog.get("files"), "files");
        if (files.size() > MAX_FILES) {
            throw new Refused("more than " + MAX_FILES + " files");
        }
        long total = 0;
        Set<String> seen = new HashSet<>();
        for (Map.Entry<String, Object> file : files.entrySet()) {
            String path = file.getKey();
            String problem = pathProblem(path);
            if (problem.length() > 0) {
                throw new Refused("path " + path + ": " + problem);
            }
            // Paths are compared lower-cased, so "A.png" and "a.png" cannot both appear and end up
            // as one file on a file system that ignores case.
            if (!seen.add(path.toLowerCase(java.util.Locale.ROOT))) {
                throw new Refused("path " + path + ": another path differs only in case");
            }
            Map<String, Object> fields = object(file.getValue(), "path " + path);
            Object digest = fields.get("sha256");
            // A file entry must be exactly {sha256, size}. The sha256 must be lowercase, matching
            // hex() and the cache file names.
            if (fields.size() != 2 || !(digest instanceof String)
                    || !((String) digest).matches("[0-9a-f]{64}")) {
                throw new Refused("path " + path + ": want {\"sha256\": <64 lowercase hex>, \"size\": n}");
            }
            // Sizes run from 1 to MAX_FILE, so an empty file is refused.
            long size = whole(fields.get("size"), 1, MAX_FILE, "path " + path + ": size");
            total += size;
            result.files.put(path, new Entry((String) digest, size));
        }
        if (total > MAX_TOTAL) {
            throw new Refused("the catalog holds " + total + " bytes, more than " + MAX_TOTAL);
        }
        // ui is checked after files because logoProblem needs the finished path map to find the
        // logo's .pkm pair.
        result.ui = object(catalog.get("ui"), "ui");
        for (String key : result.ui.keySet()) {
            if (!"hud_logo".equals(key)) {
                throw new Refused("ui may only hold hud_logo, not " + key);
            }
        }
        if (result.ui.containsKey("hud_logo")) {
            String problem = logoProblem(result.ui.get("hud_logo"), result.files);
            if (problem.length() > 0) {
                throw new Refused("ui.hud_logo: " + problem);
            }
        }
        return result;
    }

    /** A catalog's own CDN folder - https://<host>/<folders>/ with no dot folders, port, user, query or fragment. */
    static String checkBase(Object value) throws Refused {
        // The regex runs after the length cap, so an overlong string is refused before matching.
        if (!(value instanceof String)) {
            throw new Refused("base is not a string");
        }
        String base = (String) value;
        if (base.length() > MAX_BASE || !base.matches(BASE_RE)) {
            throw new Refused("base " + base + " is not https://<lower-case host>/<path>/"
                    + " (no port, user, query or fragment)");
        }
        for (String folder : base.substring("https://".length()).split("/")) {
            if (folder.equals(".") || folder.equals("..")) {
                throw new Refused("base " + base + ": a '.' or '..' folder in the path");
            }
        }
        try {
            java.net.URL url = new java.net.URL(base);
            if (!"https".equals(url.getProtocol()) || !base.endsWith("/")
                    || url.getHost().length() == 0 || url.getUserInfo() != null
                    || url.getQuery() != null || url.getRef() != null
                    || !base.startsWith("https://"
                    + url.getHost().toLowerCase(java.util.Locale.ROOT) + "/")) {
                throw new Refused("base " + base + " is not https://<host>/.../");
            }
        } catch (IOException e) {
            throw new Refused("base " + base + ": " + e.getMessage());
        }
        return base;
    }

    /** Empty if path is an allowed catalog path, else the problem. */
    static String pathProblem(String path) {
        // Checks run cheapest first: empty or null, length, then characters.
        if (path == null || path.length() == 0) {
            return "not a path";
        }
        if (path.length() > MAX_PATH) {
            return "longer than " + MAX_PATH + " characters";
        }
        // The first character may not be '.', '/' or '-', so hidden names and absolute paths are
        // refused.
        if (!path.matches("[A-Za-z0-9_][A-Za-z0-9_./-]*")) {
            return "only A-Z a-z 0-9 _ . / - are allowed, not starting with / or .";
        }
        // "/." also refuses dot-files inside folders, such as "a/.b". Together with the
        // first-character rule, no segment can start with '.'.
        if (path.contains("..") || path.contains("//") || path.endsWith("/")
                || path.contains("/.")) {
            return "'..', '//', '/.' or a trailing '/'";
        }
        String lower = path.toLowerCase(java.util.Locale.ROOT);
        // The last path segment: a reserved name is refused both as the whole path and as a file
        // name inside any folder, for example "x/hariki_music.txt".
        String base = lower.substring(lower.lastIndexOf('/') + 1);
        for (String reserved : RESERVED) {
            if (lower.equals(reserved) || base.equals(reserved)) {
                return "a reserved name";
            }
        }
        // The test asks HarikiDlcCore.kept with the path as it would sit under Documents/res.
        if (HarikiDlcCore.kept("Documents/res/" + path)) {
            return "a path the launcher wipe keeps";
        }
        // Compared lower-cased, so "Sound/Music/x.png" is refused too.
        if (lower.startsWith(RESERVED_DIR)) {
            return "under a folder the launcher keeps (" + RESERVED_DIR + ")";
        }
        for (String ext : APK_LOGO_EXT) {
            if (lower.equals(APK_LOGO + ext)) {
                return "the APK's own HUD logo name";
            }
        }
        // The extension test comes last; a path that passes every earlier check but ends in none
        // of EXTENSIONS is refused.
        for (String ext : EXTENSIONS) {
            if (lower.endsWith(ext)) {
                return "";
            }
        }
        return "extension not allowed";
    }

    /** Empty if ui.hud_logo is a .png name the HUD reader accepts with its .pkm pair in files, else the problem. */
    static String logoProblem(Object value, Map<String, Entry> files) {
        // Returns the reason as text; check wraps a non-empty result into a Refused.
        if (!(value instanceof String)) {
            return "not a string";
        }
        String path = (String) value;
        // "ui/hariki/" plus ".png" is 14 characters, so the length must exceed 14 to leave a name.
        // For example, "ui/hariki/a.png" (15) passes this test.
        if (path.length() <= 14
                || path.length() > 120
                || !path.startsWith("ui/hariki/") || !path.endsWith(".png")
                || path.contains("..") || path.contains("//")
                || !path.matches("[A-Za-z0-9_][A-Za-z0-9_./-]*")) {
            return "not a name the HUD reader accepts";
        }
        String stem = path.substring(0, path.length() - ".png".length());
        // Both companions must be catalog files. For "ui/hariki/a.png" they are "ui/hariki/a.pkm"
        // and "ui/hariki/a.alpha.pkm"; the .png itself need not be listed.
        if (!files.containsKey(stem + ".pkm") || !files.containsKey(stem + ".alpha.pkm")) {
            return "its .pkm / .alpha.pkm are not in files";
        }
        return "";
    }

    /** Exact host, or *.domain.tld - a wildcard covers exactly one label. */
    static boolean sanMatches(String host, List<String> sans) {
        // Comparison is case-insensitive, and null entries in sans are skipped.
        if (host == null || sans == null) {
            return false;
        }
        String name = host.toLowerCase(java.util.Locale.ROOT);
        for (String san : sans) {
            if (san == null) {
                continue;
            }
            String pattern = san.toLowerCase(java.util.Locale.ROOT);
            if (pattern.equals(name)) {
                return true;
            }
            // Only one leading '*' is allowed, and a further dot must follow it, so "*.c" is never
            // a wildcard match.
            if (pattern.startsWith("*.") && pattern.indexOf('*', 1) < 0
                    && pattern.indexOf('.', 2) > 0) {
                // The host's first label is cut off and the rest must equal the pattern after its
                // '*'. For example, "a.b.c" gives ".b.c" and matches "*.b.c", while "x.a.b.c"
                // gives ".a.b.c" and does not.
                int dot = name.indexOf('.');
                if (dot > 0 && name.substring(dot).equals(pattern.substring(1))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The stored catalog, null if there is none or it fails - its signature is checked again only when its digest differs from verified.txt. An envelope that cannot be read throws. */
    static Catalog stored(File state, String publicKeyHex) throws IOException {
        // Without envelope.json there is no stored catalog, and the caller proceeds as if none was
        // ever fetched.
        File file = new File(state, ENVELOPE);
        if (!file.isFile()) {
            return null;
        }
        // Read outside the try, so a read error is not taken for a missing catalog.
        byte[] bytes = readAll(file, MAX_REPLY);
        try {
            String digest = sha256(bytes);
            // The digest is over the raw file bytes. A missing or unreadable verified.txt reads as
            // "" and never equals a digest, which forces a full check.
            boolean cached = digest.equals(HarikiDlcCore.readText(new File(state, VERIFIED)).trim());
            // Even a cached envelope still goes through the key-id, printable-text,
            // signature-format and full catalog checks; only the Ed25519 step is skipped.
            Catalog catalog = open(new HarikiMusic.Json(new String(bytes, "UTF-8")).value(),
                    publicKeyHex, PLATFORM, !cached);
            if (!cached) {
                // After a successful full check, the new digest is recorded so the next call can
                // skip the signature; if it cannot be written, the next call checks in full again.
                try {
                    writeAtomic(new File(state, VERIFIED), digest.getBytes("UTF-8"));
                } catch (IOException ignored) {
                    // the catalog was checked all the same
                }
            }
            return catalog;
        } catch (Throwable t) {
            return null;
        }
    }

    /** The envelope as written to envelope.json. */
    static String envelopeText(Map<?, ?> envelope) {
        // A fixed key order with quoted values. sync hashes exactly these bytes into verified.txt,
        // so stored later finds a matching digest.
        return "{\"catalog\":" + HarikiSign.quote((String) envelope.get("catalog"))
                + ",\"key\":" + HarikiSign.quote((String) envelope.get("key"))
                + ",\"sig\":" + HarikiSign.quote((String) envelope.get("sig"))
                + "}\n";
    }

    /**
     * One sync: fetches the signed catalog unless there is no session or the
     * last fetch is too recent, then brings the content cache to the stored
     * catalog. Never throws; the outcome is in the returned line.
     */
    static Run sync(File state, File root, String session, Net net, long now, String publicKeyHex) {
        // Run.catalog stays null and Run.fresh empty until a catalog is known.
        Run run = new Run();
        try {
            // && binds tighter than ||: each folder fails only when it is missing and mkdirs also
            // fails.
            if (!state.isDirectory() && !state.mkdirs()
                    || !new File(root, CACHE_DIR).isDirectory()
                    && !new File(root, CACHE_DIR).mkdirs()) {
                run.line = "HarikiContent: sync failed (cannot create " + state + " / " + root + ")";
                return run;
            }
            Catalog kept = stored(state, publicKeyHex);
            // The known serial is the larger of the stored catalog's serial and serial.txt, each 0
            // when absent. Either one alone keeps an older catalog from replacing a newer one.
            long known = Math.max(kept == null ? 0 : kept.serial,
                    parseLong(HarikiDlcCore.readText(new File(state, SERIAL))));
            long last = parseLong(HarikiDlcCore.readText(new File(state, FETCHED)));

            String fetch;
            if (session == null) {
                fetch = "no-session";
            } else if (last > 0 && now >= last && now - last < THROTTLE_MS) {
                fetch = "throttled";
            } else {
                try {
                    Map<String, Object> reply = object(
                            new HarikiMusic.Json(net.post(CATALOG_URL, session, MAX_REPLY)).value(),
                            "the reply");
                    // A reply without success=true is reported with its logout or retry hint, and
                    // the kept catalog stays in use.
                    if (!Boolean.TRUE.equals(reply.get("success"))) {
                        fetch = "refused (" + (Boolean.TRUE.equals(reply.get("logout")) ? "logout"
                                : Boolean.TRUE.equals(reply.get("retry")) ? "retry" : "no") + ")";
                    } else {
                        Map<String, Object> envelope = object(reply.get("envelope"), "envelope");
                        Catalog fetched = open(envelope, publicKeyHex, PLATFORM, true);
                        // An equal serial is accepted and rewrites the stored files; only a lower
                        // one is refused.
                        if (fetched.serial < known) {
                            fetch = "refused (serial " + fetched.serial + " < " + known + ")";
                        } else {
                            byte[] stored = envelopeText(envelope).getBytes("UTF-8");
                            // The envelope goes first and its digest right after, so a run cut off
                            // between them leaves a digest mismatch that makes stored re-verify.
                            writeAtomic(new File(state, ENVELOPE), stored);
                            writeAtomic(new File(state, VERIFIED), sha256(stored).getBytes("UTF-8"));
                            writeAtomic(new File(state, SERIAL), String.valueOf(fetched.serial).getBytes("UTF-8"));
                            writeAtomic(new File(state, FETCHED), String.valueOf(now).getBytes("UTF-8"));
                            kept = fetched;
                            fetch = "ok";
                        }
                    }
                } catch (Refused e) {
                    fetch = "refused (" + e.getMessage() + ")";
                } catch (Throwable t) {
                    fetch = "error (" + t + ")";
                }
            }
            // If a fetch is refused or fails, the previously stored catalog, if any, is still
            // brought into the cache below.
            run.catalog = kept;
            if (kept == null) {
                run.line = "HarikiContent: sync none fetch=" + fetch;
                return run;
            }

            // The content cache to the catalog. files.txt keeps size + mtime per
            // file, so a file verified once is not re-hashed on every run
            File cache = new File(root, CACHE_DIR);
            Map<String, long[]> stamps = readStamps(state);
            // Keyed by sha256, so paths that share content are fetched once. The order follows the
            // TreeMap, that is, path order.
            Map<String, Long> wanted = new LinkedHashMap<>();
            for (Entry f : kept.files.values()) {
                wanted.put(f.sha256, f.size);
            }
            int added = 0;
            int failed = 0;
            boolean lowSpace = false;
            try {
                // Downloads are allowed only from the catalog base's host. A catalog that passed
                // check always has a parseable base.
                net.allow(new java.net.URL(kept.base).getHost().toLowerCase(java.util.Locale.ROOT));
            } catch (IOException ignored) {
                // a base that is not a URL allows no host
            }
            for (Map.Entry<String, Long> want : wanted.entrySet()) {
                String sha = want.getKey();
                long size = want.getValue();
                File file = new File(cache, sha);
                // A cache file of the right size is trusted without hashing when its stamp's size
                // and mtime still match. Otherwise it is hashed now, and a mismatch falls through
                // to download.
                if (file.isFile() && file.length() == size) {
                    long[] stamp = stamps.get(sha);
                    if (stamp != null && stamp[0] == size && stamp[1] == file.lastModified()) {
                        continue; // size + mtime unchanged - verified in an earlier run
                    }
                    if (sha.equals(HarikiMusic.sha256(file))) {
                        stamps.put(sha, new long[]{size, file.lastModified()});
                        run.fresh.add(sha);
                        continue; // verified now, stamped for the next
                    }
                }
                // The stamp is dropped before the download, so a failure leaves no stamp vouching
                // for a stale file.
                stamps.remove(sha);
                File part = new File(cache, sha + ".part");
                try {
                    // The download needs at least twice its size plus downloadReserve free. For
                    // example, a 10 MiB file needs 20 MiB + reserve. After one low-space refusal,
                    // every later file in the run fails without asking again.
                    if (lowSpace || cache.getUsableSpace() < 2 * size + downloadReserve) {
                        lowSpace = true;
                        throw new IOException("low storage");
                    }
                    // A shorter .part is left in place and handed to download as is; one at or
                    // above the full size is discarded.
                    long have = part.length();
                    if (have >= size) {
                        part.delete(); // not a resumable size, start over
                    }
                    net.download(kept.base + sha, part, size);
                    // The download counts only when length and hash both match; otherwise it
                    // counts as failed.
                    if (part.length() != size || !sha.equals(HarikiMusic.sha256(part))) {
                        throw new IOException("size / sha256 mismatch");
                    }
                    // If a plain rename fails, for instance because the target exists, the old
                    // file is deleted and the rename tried once more.
                    if (!part.renameTo(file) && (!file.delete() || !part.renameTo(file))) {
                        throw new IOException("rename failed");
                    }
                    stamps.put(sha, new long[]{size, file.lastModified()});
                    writeStamps(state, stamps); // progress survives an interrupted run
                    run.fresh.add(sha);
                    added++;
                } catch (Throwable t) {
                    failed++; // a failing file is skipped, the rest keep their turn
                } finally {
                    // A .part at full size here failed verification or renaming, so it is removed.
                    // If deletion fails it is scheduled for deletion at exit. A shorter .part
                    // stays for resumption.
                    if (part.exists() && part.length() >= size && !part.delete()) {
                        part.deleteOnExit();
                    }
                }
            }
            // forget the stamps of files the catalog no longer names
            stamps.keySet().retainAll(wanted.keySet());
            // files.txt is rewritten even when nothing changed, so stamps for files that were
            // verified by hashing are kept.
            writeStamps(state, stamps);
            // drop cache files the catalog no longer names - the .part of a
            // file still missing stays so its download can resume
            for (File leftover : cache.listFiles() == null ? new File[0] : cache.listFiles()) {
                String name = leftover.getName();
                // For "x.part", of is "x"; for any other name it is null.
                String of = name.endsWith(".part")
                        ? name.substring(0, name.length() - ".part".length()) : null;
                // A cache entry survives only when its name is wanted, or when it is the .part of
                // a wanted sha256 whose finished file does not exist yet.
                if (!wanted.containsKey(name)
                        && !(of != null && wanted.containsKey(of)
                        && !new File(cache, of).isFile())) {
                    leftover.delete();
                }
            }

            // ok only when no file failed; partial otherwise, with the failure count and a
            // low-storage note when space ran out.
            run.line = "HarikiContent: sync " + (failed == 0 ? "ok" : "partial")
                    + " serial=" + kept.serial
                    + " files=" + kept.files.size()
                    + " new=" + added
                    + (failed > 0 ? " failed=" + failed + (lowSpace ? " (low storage)" : "") : "")
                    + " fetch=" + fetch;
            return run;
        } catch (Throwable t) {
            run.line = "HarikiContent: sync failed (" + t + ")";
            return run;
        }
    }

    /**
     * Re-hashes the catalog's cache files that are not in keep and deletes
     * every one that no longer matches its sha256.
     */
    static String rehash(File state, File root, Catalog catalog, Set<String> keep) {
        // Never throws; a failure is reported in the returned line.
        try {
            if (catalog == null) {
                return "HarikiContent: rehash checked=0 bad=0";
            }
            Map<String, long[]> stamps = readStamps(state);
            Set<String> hashes = new LinkedHashSet<>();
            for (Entry f : catalog.files.values()) {
                hashes.add(f.sha256);
            }
            int checked = 0;
            int bad = 0;
            // Distinct hashes only: paths that share content are hashed once.
            for (String sha : hashes) {
                File file = new File(new File(root, CACHE_DIR), sha);
                // keep is typically Run.fresh from sync, whose files were just hashed; absent
                // files are not counted.
                if (keep.contains(sha) || !file.isFile()) {
                    continue;
                }
                checked++;
                if (!sha.equals(HarikiMusic.sha256(file))) {
                    bad++;
                    // A mismatching file and its stamp are both removed, so the next sync
                    // downloads it again instead of trusting the stamp.
                    file.delete();
                    stamps.remove(sha);
                }
            }
            // files.txt is rewritten only when something was removed.
            if (bad > 0) {
                writeStamps(state, stamps);
            }
            return "HarikiContent: rehash checked=" + checked + " bad=" + bad;
        } catch (Throwable t) {
            return "HarikiContent: rehash failed (" + t + ")";
        }
    }

    /** Whether file is still the one its ledger line placed: by file id, by link, or by size + mtime. */
    static boolean own(File file, Placed old, File source, Fs fs) {
        // Anything that is not a regular file, including a missing one, is never ours.
        if (!file.isFile()) {
            return false;
        }
        // A recorded id decides alone whenever fs.id can read the current one. Only an unreadable
        // id falls back to size + mtime.
        if (old.id != null) {
            String real = fs.id(file);
            if (real != null) {
                return real.equals(old.id);
            }
        } else if (old.link && source.isFile() && old.id == null
                && fs.same(file, source) == 1) {
            return true;
        }
        // The last test: length and mtime must both equal what the ledger recorded.
        return file.length() == old.size && file.lastModified() == old.mtime;
    }

    /**
     * Mirrors the stored catalog into game/Documents/res from the content cache:
     * links or copies catalog files in, replaces and removes only files the
     * ledger says were placed, and writes the UI read mirror.
     *
     * @param state the state folder
     * @param root  the cache root - the content cache and the ledger live there
     * @param game  the game root; only its Documents/res is written
     * @param side  what the APK already ships - a path under rospatch/res/ is
     *              never placed
     * @return a log line
     */
    static String place(File state, File root, File game, Assets side, Fs fs, String publicKeyHex) {
        // every exit, a fault included, reports itself in the returned line
        long t0 = System.nanoTime();
        // Any missing argument skips placement without touching the disk or the ledger.
        if (state == null || root == null || game == null || side == null || fs == null
                || publicKeyHex == null) {
            return "HarikiContent: place skipped (no state / cache / root)";
        }
        int linked = 0;
        int removed = 0;
        int skipped = 0;
        int kept = 0;
        long serial = 0;
        try {
            File res = new File(game, "Documents/res");
            // A null catalog, whether absent or refused, still runs the ledger loop below, which
            // then removes every file that is still ours.
            Catalog catalog = stored(state, publicKeyHex);

            // The disk ledger to this catalog - an incremental mirror. A
            // verified cache file is linked in, a file that left the catalog is
            // removed, a file still wanted is kept - but only files the ledger
            // says were placed are ever replaced or removed
            File ledger = new File(root, PLACED);
            // was is the previous ledger and keep becomes the new one; placed collects the paths
            // present in res after this run.
            Map<String, Placed> was = readPlaced(ledger);
            Map<String, Placed> keep = new TreeMap<>();
            Map<String, long[]> stamps = readStamps(state);
            File cache = new File(root, CACHE_DIR);
            Set<String> placed = new HashSet<>();
            // a placement never escapes res
            String rootPath = res.getCanonicalPath() + File.separator;
            serial = catalog == null ? 0 : catalog.serial;
            // a path the APK ships under rospatch/res/ is its own copy and wins
            if (catalog != null) {
                for (Map.Entry<String, Entry> item : catalog.files.entrySet()) {
                    String path = item.getKey();
                    Entry entry = item.getValue();
                    File target = new File(res, path);
                    File source = new File(cache, entry.sha256);
                    Placed old = was.get(path);
                    // the cache file still matches the stamp of its verification
                    long[] stamp = stamps.get(entry.sha256);
                    // proven is true only when the cache file still has the size and mtime it was
                    // stamped with at verification, so an unverified or altered cache file is
                    // never placed.
                    boolean proven = source.isFile() && stamp != null
                            && source.length() == entry.size
                            && stamp[0] == entry.size
                            && source.lastModified() == stamp[1];
                    // the target is still what its ledger line placed
                    boolean own = old != null && own(target,
                            old, new File(cache, old.sha256), fs);
                    // A path that resolves outside res, or that the APK carries itself, is never
                    // written. Its ledger line stays only while the file is still ours.
                    if (!target.getCanonicalPath().startsWith(rootPath)
                            || side.has("rospatch/res/" + path)) {
                        if (own) {
                            keep.put(path, old);
                        }
                        skipped++;
                        continue;
                    }
                    // The file is kept as it is when it is ours, has the same content, and that
                    // content is proven. For a link, fs.same must not answer 0; an unknown answer
                    // (-1) is accepted.
                    if (own && old.sha256.equals(entry.sha256)
                            // a link must not be known to be another file
                            && proven && (!old.link || fs.same(target, source) != 0)) {
                        keep.put(path, old);
                        placed.add(path);
                        kept++;
                        continue;
                    }
                    // An outdated file of ours is removed first. If removal fails, its old line
                    // stays so a later run can try again.
                    if (own) {
                        if (!target.delete()) {
                            keep.put(path, old); // still ours, its line stays
                            skipped++;
                            continue;
                        }
                        removed++;
                    }
                    // Only a free target is filled: a file that existed without being ours is
                    // never overwritten and counts as skipped.
                    if (proven && !target.exists()) {
                        Placed fresh = put(source, target, entry, fs);
                        if (fresh != null) {
                            keep.put(path, fresh);
                            placed.add(path);
                            linked++;
                            continue;
                        }
                    }
                    skipped++;
                }
            }
            // Ledger paths that are neither kept nor named by the catalog: files still ours are
            // deleted. Lines for files no longer ours are dropped without touching the file.
            for (Map.Entry<String, Placed> item : was.entrySet()) {
                String path = item.getKey();
                if (keep.containsKey(path)
                        || catalog != null && catalog.files.containsKey(path)) {
                    continue;
                }
                File target = new File(res, path);
                // A ledger line resolving outside res is dropped without deleting anything.
                if (!target.getCanonicalPath().startsWith(rootPath)) {
                    continue;
                }
                Placed old = item.getValue();
                if (own(target, old, new File(cache, old.sha256), fs)) {
                    if (target.delete()) {
                        removed++;
                    } else {
                        // A file that cannot be deleted keeps its line, so a later run tries
                        // again.
                        keep.put(path, old);
                    }
                }
            }
            // The ledger is written before the mirror, so a mirror failure cannot lose track of
            // placed files.
            writePlaced(ledger, keep);

            // the UI read mirror - written for every stored catalog, removed
            // without one; ui= tells whether the logo files are placed
            boolean ui = false;
            File uiFile = new File(res, STATE_JSON);
            if (catalog != null) {
                String logo = catalog.hudLogo();
                // For "ui/hariki/a.png", pkm is "ui/hariki/a.pkm" and the alpha name is
                // "ui/hariki/a.alpha.pkm". ui=1 only when both are in res after this run.
                String pkm = logo == null ? null
                        : logo.substring(0, logo.length() - ".png".length()) + ".pkm";
                ui = pkm != null && placed.contains(pkm)
                        && placed.contains(pkm.substring(0, pkm.length() - ".pkm".length()) + ".alpha.pkm");
                // The mirror is only written when res exists or can be created, and every stored
                // catalog rewrites it.
                if (res.isDirectory() || res.mkdirs()) {
                    writeAtomic(uiFile, stateJson(catalog).getBytes("UTF-8"));
                }
            } else {
                // Without a stored catalog the mirror is removed, along with the files the ledger
                // loop deleted.
                uiFile.delete();
            }
            return "HarikiContent: place serial=" + serial
                    + " ui=" + (ui ? 1 : 0)
                    + " linked=" + linked + " removed=" + removed
                    + " skipped=" + skipped
                    + " ms=" + (System.nanoTime() - t0) / 1_000_000
                    + " kept=" + kept;
        } catch (Throwable t) {
            // A fault still reports the counts reached so far; the ledger may be left unwritten in
            // that case.
            return "HarikiContent: place failed (" + t + ") serial=" + serial
                    + " linked=" + linked + " removed=" + removed
                    + " ms=" + (System.nanoTime() - t0) / 1_000_000;
        }
    }

    /** Hard-links source to target, else copies it; null when neither works. */
    static Placed put(File source, File target, Entry entry, Fs fs) {
        // Missing parent folders are created first; when they cannot be, nothing is placed.
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return null;
        }
        // A link counts only when the target then exists with the catalog size. Its file id is
        // recorded for own.
        if (fs.link(source, target) && target.isFile()
                && target.length() == entry.size) {
            return new Placed(entry.sha256, entry.size, target.lastModified(), true, fs.id(target));
        }
        // Clears whatever a failed link attempt may have left before copying.
        target.delete();
        // A copy needs entry.size + copyReserve of free space; below that nothing is placed and
        // the path counts as skipped.
        if (parent != null && parent.getUsableSpace() >= entry.size + copyReserve) {
            File part = new File(target.getPath() + ".part");
            try {
                copy(source, part);
                // The copy is written to "<target>.part" and renamed only when its length is
                // exact, so res never shows a half-written file under the catalog name.
                if (part.length() == entry.size && part.renameTo(target)) {
                    return new Placed(entry.sha256, entry.size, target.lastModified(), false, null);
                }
                throw new IOException("copy");
            } catch (IOException ignored) {
                // A failed copy leaves no .part behind.
                part.delete();
            }
        }
        return null;
    }

    /** The UI read mirror content - format, serial, catalog number, ui and items. */
    static String stateJson(Catalog catalog) {
        // Only format, serial, catalog number, ui and items reach the mirror; files and base do
        // not.
        StringBuilder json = new StringBuilder();
        json.append("{\"format\":").append(FORMAT)
                .append(",\"serial\":").append(catalog.serial)
                .append(",\"catalog\":").append(catalog.number)
                .append(",\"ui\":");
        json(catalog.ui, json);
        json.append(",\"items\":");
        json(catalog.items, json);
        return json.append("}\n").toString();
    }

    /** A decoded tree serialized back to JSON - maps keep their order, whole doubles print plain. */
    static void json(Object value, StringBuilder out) {
        // Maps keep their iteration order, which is insertion order for the LinkedHashMap fields
        // of Catalog.
        if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(first ? "" : ",").append(HarikiSign.quote(String.valueOf(entry.getKey())))
                        .append(':');
                json(entry.getValue(), out);
                first = false;
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) {
                out.append(first ? "" : ",");
                json(item, out);
                first = false;
            }
            out.append(']');
        } else if (value instanceof String) {
            out.append(HarikiSign.quote((String) value));
        } else if (value instanceof Double) {
            double number = (Double) value;
            // Whole doubles below 9e15 in magnitude print as longs, for example 3.0 as "3". Others
            // keep Double's own text.
            out.append(number == Math.floor(number) && Math.abs(number) < 9e15
                    ? String.valueOf((long) number) : String.valueOf(number));
        } else {
            // Booleans and null print as true, false and null.
            out.append(String.valueOf(value));
        }
    }

    // "<sha256> <size> <mtime>" per file, unparsable lines are skipped - a bad
    // line means one download-and-verify, never a wrong verdict
    static Map<String, long[]> readStamps(File state) {
        // A missing or unreadable files.txt reads as "" and gives no stamps, so every cache file
        // is hashed once more.
        Map<String, long[]> stamps = new HashMap<>();
        for (String line : text(new File(state, FILES)).split("\n")) {
            String[] parts = line.trim().split(" ");
            // Size is at most 12 digits and mtime at most 19 digits with an optional sign.
            if (parts.length == 3 && parts[0].matches("[0-9a-f]{64}")
                    && parts[1].matches("\\d{1,12}") && parts[2].matches("-?\\d{1,19}")) {
                stamps.put(parts[0], new long[]{
                        Long.parseLong(parts[1]), Long.parseLong(parts[2])});
            }
        }
        return stamps;
    }

    static void writeStamps(File state, Map<String, long[]> stamps) throws IOException {
        StringBuilder out = new StringBuilder();
        // Sorted by sha256, so the same stamps always give the same file.
        for (Map.Entry<String, long[]> stamp : new TreeMap<>(stamps).entrySet()) {
            out.append(stamp.getKey()).append(' ').append(stamp.getValue()[0])
                    .append(' ').append(stamp.getValue()[1]).append('\n');
        }
        // Rewritten whole through a temp file, so a reader never sees half a list.
        writeAtomic(new File(state, FILES), out.toString().getBytes("UTF-8"));
    }

    // "<sha256> <size> <mtime> <L|L=id|C> <path>" per line - unparsable lines
    // and lines with a path the catalog grammar refuses are skipped
    static Map<String, Placed> readPlaced(File placed) {
        // A TreeMap keeps the paths sorted, and writePlaced then writes them in that order.
        Map<String, Placed> files = new TreeMap<>();
        for (String line : text(placed).split("\n")) {
            String[] parts = line.trim().split(" ");
            // The path must pass pathProblem again, so no ledger line can make place touch a path
            // the catalog grammar refuses.
            if (parts.length != 5 || !parts[0].matches("[0-9a-f]{64}")
                    || !parts[1].matches("\\d{1,12}") || !parts[2].matches("-?\\d{1,19}")
                    || !(parts[3].matches("L|L=" + ID) || parts[3].equals("C"))
                    || pathProblem(parts[4]).length() > 0) {
                continue;
            }
            // "L" and "L=id" both mean a link; only "L=" carries an id. "C" means a copy with no
            // id.
            files.put(parts[4], new Placed(parts[0], Long.parseLong(parts[1]),
                    Long.parseLong(parts[2]), parts[3].startsWith("L"),
                    parts[3].startsWith("L=") ? parts[3].substring(2) : null));
        }
        return files;
    }

    // the ledger in the form readPlaced reads, one line per placed file
    static void writePlaced(File placed, Map<String, Placed> files) throws IOException {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, Placed> entry : files.entrySet()) {
            Placed f = entry.getValue();
            // An id is written only when it matches ID, so every line written can be read back. A
            // link with any other id is written as plain "L".
            out.append(f.sha256).append(' ').append(f.size).append(' ').append(f.mtime)
                    .append(' ').append(!f.link ? "C"
                    : f.id != null && f.id.matches(ID) ? "L=" + f.id : "L")
                    .append(' ').append(entry.getKey()).append('\n');
        }
        // The ledger sits in the cache root, which is created here when missing.
        File parent = placed.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        writeAtomic(placed, out.toString().getBytes("UTF-8"));
    }

    /**
     * Reads at most 1 MiB (1 << 20 bytes); a missing file or any read error gives "".
     */
    static String text(File file) {
        try {
            return file.isFile()
                    ? new String(readAll(file, 1 << 20), "UTF-8") : "";
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Blank or unparseable text gives 0, so a missing serial.txt or fetched.txt counts as never.
     */
    static long parseLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Reads in 8 KiB chunks and fails as soon as more than cap bytes have arrived; exactly cap
     * bytes is still accepted.
     */
    static byte[] readAll(File file, int cap) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int read;
            while ((read = in.read(buf)) > 0) {
                out.write(buf, 0, read);
                if (out.size() > cap) {
                    throw new IOException(file + " is too large");
                }
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Writes the bytes to a temp file and moves it over file, so a reader sees the old content or
     * the new, never a partial write.
     */
    static void writeAtomic(File file, byte[] bytes) throws IOException {
        // The temp file sits in the same folder as its target, so the rename stays within one
        // directory.
        File temp = new File(file.getParentFile(), "." + file.getName() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
        // If a plain rename fails, the target is deleted and the rename tried once more. If that
        // fails too, the temp file is removed and the write fails.
        if (!temp.renameTo(file) && (!file.delete() || !temp.renameTo(file))) {
            temp.delete();
            throw new IOException("cannot rename " + temp + " -> " + file);
        }
    }

    /**
     * Streams in 64 KiB chunks; both streams are closed even when a read or write fails.
     */
    static void copy(File source, File target) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buf = new byte[65536];
                int read;
                while ((read = in.read(buf)) > 0) {
                    out.write(buf, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Lowercase hex via hex(), the same form the catalog's sha256 values and the cache file names
     * use.
     */
    static String sha256(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // High nibble first; Character.forDigit gives lowercase letters, so byte 0xAB becomes
            // "ab".
            out.append(Character.forDigit((b >> 4) & 0xf, 16))
                    .append(Character.forDigit(b & 0xf, 16));
        }
        return out.toString();
    }
}
