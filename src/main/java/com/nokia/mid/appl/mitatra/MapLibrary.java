package com.nokia.mid.appl.mitatra;

import java.io.File;

import mitatra.core.Lang;
import mitatra.core.RLog;
import mitatra.core.SafeFile;
import mitatra.core.Trace;
import mitatra.desktop.Platform;

/**
 * The map library: the bridge between {@link AddonManager} (which knows WHAT
 * custom maps exist) and the game (which needs an int track id, scores, etc.).
 * It gives every downloadable map a stable synthetic id, the menu's map list,
 * per-map personal bests and medals.
 */
final class MapLibrary {

    private MapLibrary() {}

    // ---- track ids ----------------------------------------------------------

    /**
     * Ids >= {@link #CUSTOM_BASE} denote custom maps; smaller ids are the
     * stock tracks.
     */
    static final int CUSTOM_BASE = 1000000;

    static final int MP_MARK = 100;

    static boolean isCustom(int trackId) {
        return trackId >= CUSTOM_BASE;
    }

    /** Stable session/record id of a pack: a hash of name+author, always custom. */
    static int idOf(AddonPack mp) {
        return idOf(mp.name, mp.author);
    }

    /**
     * Stable id derived from the name and author by a fixed algorithm (CRC32 of
     * the trimmed, lower-cased pair) - NOT from {@code String.hashCode()}, so
     * the id of a map is identical on every platform. The
     * (case/space-insensitive) name+author is the map's identity whatever file
     * or folder it lives in.
     */
    static int idOf(String name, String author) {
        // The finally block makes Trace.out run on every return and throw.
        long _tin = Trace.in(459);
        try {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        try {
            // name and author must be non-null.
            crc.update((name.trim().toLowerCase(java.util.Locale.ROOT) + "|"
                    + author.trim().toLowerCase(java.util.Locale.ROOT)).getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) { RLog.caught("MapLibrary.idOf", e); }
        // 22-bit hash with the lowest bit cleared: the id stays above the stock
        // ids and always below TEST_ID.
        return CUSTOM_BASE + (int) (crc.getValue() & 0x3FFFFEL);
        } finally { Trace.out(459, _tin); }
    }

    // ---- session registry ---------------------------------------------------

    private static final java.util.HashMap<Integer, AddonPack> session =
            new java.util.HashMap<Integer, AddonPack>();

    /**
     * The id need not equal idOf(mp). byId returns this pack for it until it is removed.
     */
    static synchronized void putSession(int trackId, AddonPack mp) {
        session.put(new Integer(trackId), mp);
    }

    static synchronized void removeSession(int trackId) {
        session.remove(new Integer(trackId));
    }

    static synchronized void clearSession() {
        session.clear();
    }

    /** Resolve a custom track id to its pack (session cache or the enabled list). */
    static synchronized AddonPack byId(int trackId) {
        long _tin = Trace.in(460);
        try {
        // A pack registered with putSession wins over the enabled list for that id. The fallback
        // scans every enabled pack and recomputes its CRC.
        AddonPack mp = (AddonPack) session.get(new Integer(trackId));
        if (mp != null) return mp;
        java.util.List<AddonPack> all = AddonManager.enabledMaps();
        for (int i = 0; i < all.size(); i++) {
            AddonPack p = (AddonPack) all.get(i);
            // Packs with the same case- and space-insensitive name and author share one id, and
            // the first one listed is returned.
            if (idOf(p) == trackId) return p;
        }
        return null;
        } finally { Trace.out(460, _tin); }
    }

    /**
     * The custom maps that get a main-menu button, sorted by name and capped
     * at {@link #MAX_MENU_MAPS}. Only packs with a map.bin are listed.
     */
    static final int MAX_MENU_MAPS = 40;

    static java.util.List<AddonPack> menuMaps() {
        long _tin = Trace.in(461);
        try {
        // The list is filtered, then sorted, then trimmed, so the 40 kept are the alphabetically
        // first maps that have a map.bin.
        java.util.ArrayList<AddonPack> out = new java.util.ArrayList<AddonPack>();
        java.util.List<AddonPack> all = AddonManager.enabledMaps();
        for (int i = 0; i < all.size(); i++) {
            AddonPack p = (AddonPack) all.get(i);
            if (p.mapBin != null) out.add(p);
        }
        // Stable alphabetical order: the menu must not reshuffle between runs.
        java.util.Collections.sort(out, new java.util.Comparator<AddonPack>() {
            public int compare(AddonPack a, AddonPack b) {
                // Names equal apart from case keep their enabled-list order, because
                // Collections.sort is stable.
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        while (out.size() > MAX_MENU_MAPS) out.remove(out.size() - 1);
        return out;
        } finally { Trace.out(461, _tin); }
    }

    /** Human name of a track id, for menus, reports and highscores. */
    static String nameOf(int trackId) {
        long _tin = Trace.in(462);
        try {
        if (!isCustom(trackId)) {
            // Negative or out-of-range stock ids give "?". An unresolved custom id gives "Custom
            // map".
            return (trackId >= 0 && trackId < Texts.trackNames.length)
                    ? Texts.trackNames[trackId] : "?";
        }
        AddonPack mp = byId(trackId);
        return mp == null ? "Custom map" : mp.name;
        } finally { Trace.out(462, _tin); }
    }

    // ---- personal bests -----------------------------------------------------

    /*
     * 5194303 (CUSTOM_BASE + 2^22 - 1) is the id of a test-driven map: its
     * records and medals are never saved. No real map id can equal it.
     */
    static final int TEST_ID = 5194303;

    /**
     * Best times per track, kept in a small text file next to the addons/
     * folder, not inside it.
     * Line format: trackId|slot|time|name
     */
    private static File recordFile() {
        long _tin = Trace.in(463);
        try {
        File ad = Platform.addonsDir();
        // With no add-ons folder or no parent, this is null, and records live only in memory for
        // the session.
        File root = ad == null ? null : ad.getParentFile();
        return root == null ? null : new File(root, "maprecords.txt");
        } finally { Trace.out(463, _tin); }
    }

    private static java.util.HashMap<Integer, String[]> recNames = new java.util.HashMap<Integer, String[]>();
    private static java.util.HashMap<Integer, int[]> recTimes = new java.util.HashMap<Integer, int[]>();
    private static boolean recLoaded;

    private static synchronized void loadRecords() {
        long _tin = Trace.in(464);
        try {
        if (recLoaded) return;
        // The flag is set before reading, so a missing or unreadable file is not retried until
        // reloadFromDisk.
        recLoaded = true;
        File f = recordFile();
        if (f == null) return;
        // The first readable candidate file wins.
        for (File src : SafeFile.candidates(f)) {
            if (!src.isFile()) continue;
            try {
                String text = new String(SafeFile.read(src), "UTF-8");
                String[] lines = text.split("\n");
                for (int i = 0; i < lines.length; i++) {
                    // The limit of 4 keeps any further '|' inside the name field.
                    String[] p = lines[i].split("\\|", 4);
                    if (p.length < 4) continue;
                    try {
                        int id = Integer.parseInt(p[0].trim());
                        int slot = Integer.parseInt(p[1].trim());
                        int ms = Integer.parseInt(p[2].trim());
                        // Only slots 0..4 fit the five-entry arrays. Other slots are dropped, and
                        // a later line for the same id and slot overwrites an earlier one.
                        if (slot < 0 || slot > 4) continue;
                        ensure(id);
                        recNames.get(new Integer(id))[slot] = p[3].trim();
                        recTimes.get(new Integer(id))[slot] = ms;
                    } catch (NumberFormatException nfe) { RLog.caught("MapLibrary.loadRecords", nfe); /* corrupt line */ }
                }
                // Only the first candidate that reads without an IOException is used. Corrupt
                // lines inside it are skipped, not treated as a failure.
                return;
            } catch (java.io.IOException ioe) { RLog.caught("MapLibrary.loadRecords", ioe); /* unreadable: try next candidate */ }
        }
        } finally { Trace.out(464, _tin); }
    }

    /**
     * This is not synchronized itself. It relies on its synchronized callers holding the class
     * lock.
     */
    private static void ensure(int id) {
        long _tin = Trace.in(465);
        try {
        Integer k = new Integer(id);
        if (recNames.containsKey(k)) return;
        String[] n = new String[5];
        int[] t = new int[5];
        // "-" and -1 are the empty-slot values that saveRecords skips.
        for (int i = 0; i < 5; i++) { n[i] = "-"; t[i] = -1; }
        recNames.put(k, n);
        recTimes.put(k, t);
        } finally { Trace.out(465, _tin); }
    }

    static final int NO_MEDAL = 3;   // sentinel for "no medal earned yet"

    // ---- records (names + times) --------------------------------------------

    static synchronized String[] bestNames(int trackId) {
        loadRecords();
        // Querying any id creates an empty entry for it.
        ensure(trackId);
        // This returns the cached array itself. Changes to it are written only by a later setBest.
        return recNames.get(new Integer(trackId));
    }

    static synchronized int[] bestTimes(int trackId) {
        loadRecords();
        ensure(trackId);
        return recTimes.get(new Integer(trackId));
    }

    static synchronized void setBest(int trackId, String[] names, int[] times) {
        long _tin = Trace.in(466);
        try {
        if (trackId == TEST_ID) return;
        loadRecords();
        ensure(trackId);
        String[] n = recNames.get(new Integer(trackId));
        int[] t = recTimes.get(new Integer(trackId));
        // names and times must hold at least five entries each.
        for (int i = 0; i < 5; i++) {
            // '|' and newline would break the id|slot|time|name line format, so they become
            // spaces. A null name becomes "-".
            n[i] = names[i] == null ? "-"
                    : names[i].replace('|', ' ').replace('\n', ' ');
            t[i] = times[i];
        }
        saveRecords();
        } finally { Trace.out(466, _tin); }
    }

    private static void saveRecords() {
        long _tin = Trace.in(467);
        try {
        File f = recordFile();
        if (f == null) return;
        StringBuilder sb = new StringBuilder();
        // Line order follows HashMap iteration. The loader does not depend on it.
        java.util.Iterator it = recTimes.keySet().iterator();
        while (it.hasNext()) {
            Integer id = (Integer) it.next();
            String[] n = recNames.get(id);
            int[] t = recTimes.get(id);
            for (int i = 0; i < 5; i++) {
                // A negative time marks an empty slot, so untouched entries created by ensure()
                // are never written.
                if (t[i] < 0) continue;
                sb.append(id.intValue()).append('|').append(i).append('|')
                        .append(t[i]).append('|').append(n[i]).append('\n');
            }
        }
        try {
            // The whole name/time set is written in one go.
            SafeFile.write(f, sb.toString().getBytes("UTF-8"));
        } catch (java.io.IOException e) {
            RLog.caught("MapLibrary.saveRecords", e);
            RLog.e("map", "cannot save map records: " + e);
        }
        } finally { Trace.out(467, _tin); }
    }

    // ---- medals ---------------------------------------------------------------

    /*
     * A medal is the BEST BAND EVER REACHED on a map - ratchet rule: banking
     * another medal can only improve it. Stored next to addons/ like the
     * records.
     */
    private static final java.util.HashMap<Integer, Integer> medals = new java.util.HashMap<Integer, Integer>();
    private static boolean medalsLoaded;

    private static File medalFile() {
        long _tin = Trace.in(723);
        try {
        File ad = Platform.addonsDir();
        File root = ad == null ? null : ad.getParentFile();
        return root == null ? null : new File(root, "mapmedals.txt");
        } finally { Trace.out(723, _tin); }
    }

    private static synchronized void loadMedals() {
        long _tin = Trace.in(724);
        try {
        if (medalsLoaded) return;
        medalsLoaded = true;
        File f = medalFile();
        if (f == null) return;
        for (File src : SafeFile.candidates(f)) {
            if (!src.isFile()) continue;
            try {
                String text = new String(SafeFile.read(src), "UTF-8");
                String[] lines = text.split("\n");
                for (int i = 0; i < lines.length; i++) {
                    // There is no split limit here. Fields after the second are ignored.
                    String[] p = lines[i].trim().split("\\|");   // id|medal
                    if (p.length < 2) continue;
                    try {
                        int id = Integer.parseInt(p[0].trim());
                        int mk = Integer.parseInt(p[1].trim());
                        // Only custom ids and bands 0..2 are loaded, so NO_MEDAL is never stored.
                        if (isCustom(id) && mk >= 0 && mk < NO_MEDAL)
                            medals.put(new Integer(id), new Integer(mk));
                    } catch (NumberFormatException nfe) { RLog.caught("MapLibrary.loadMedals", nfe); }
                }
                return;
            } catch (java.io.IOException e) { RLog.caught("MapLibrary.loadMedals", e); }
        }
        } finally { Trace.out(724, _tin); }
    }

    private static void saveMedals() {
        long _tin = Trace.in(725);
        try {
        File f = medalFile();
        if (f == null) return;
        StringBuilder sb = new StringBuilder();
        java.util.Iterator it = medals.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry en = (java.util.Map.Entry) it.next();
            sb.append(en.getKey()).append('|').append(en.getValue()).append('\n');
        }
        try {
            SafeFile.write(f, sb.toString().getBytes("UTF-8"));
        } catch (java.io.IOException e) {
            RLog.caught("MapLibrary.saveMedals", e);
            RLog.e("map", "cannot save map medals: " + e);
        }
        } finally { Trace.out(725, _tin); }
    }

    /** Banked medal 0..2 (NO_MEDAL when none yet). */
    static synchronized int medalOf(int trackId) {
        long _tin = Trace.in(726);
        try {
        loadMedals();
        Integer m = medals.get(new Integer(trackId));
        return m == null ? NO_MEDAL : m.intValue();
        } finally { Trace.out(726, _tin); }
    }

    /** Ratchet up: a medal is stored only if the band improves. */
    static synchronized void setMedal(int trackId, int medal) {
        long _tin = Trace.in(727);
        try {
        // Stock tracks and the test id never receive medals.
        if (trackId == TEST_ID || !isCustom(trackId) || medal < 0 || medal >= NO_MEDAL) return;
        loadMedals();
        // A lower number is a better medal and NO_MEDAL (3) means none, so any band 0..2 beats an
        // empty slot. With 2 stored, banking 1 replaces it, while banking 2 again or 3 is skipped.
        if (medalOf(trackId) <= medal) return;   // not an improvement
        medals.put(new Integer(trackId), new Integer(medal));
        saveMedals();
        } finally { Trace.out(727, _tin); }
    }

    /** Forget cached records and medals so the files are read again. */
    static synchronized void reloadFromDisk() {
        // Every change is saved immediately, so clearing loses only changes whose save failed.
        recNames.clear();
        recTimes.clear();
        recLoaded = false;
        medals.clear();
        medalsLoaded = false;
    }

    /** True if any map has a banked medal. */
    static synchronized boolean hasMedals() {
        loadMedals();
        return !medals.isEmpty();
    }

    /** Forget every banked medal. */
    static synchronized void resetMedals() {
        loadMedals();
        // Loading first sets the loaded flag, so the cleared map stays authoritative even if the
        // write fails.
        medals.clear();
        saveMedals();
    }

    /**
     * Medal cutpoints for a map. A "par=" line in map.txt (seconds) must lie
     * within 5 s .. 1 h and ascend, or it is ignored with a warning. Without
     * it the par is derived from the given reference value.
     */
    static int[] parTimes(AddonPack mp, int refSec) {
        long _tin = Trace.in(728);
        try {
        if (mp != null && mp.mapProps != null) {
            String p = mp.mapProps.getProperty("par");
            if (p != null) {
                String[] part = p.split(",");
                // Any count other than four falls through to the derived par without a warning.
                if (part.length == 4) {
                    int[] ok = new int[4];
                    boolean valid = true;
                    for (int i = 0; i < 4 && valid; i++) {
                        try {
                            ok[i] = Math.round(Float.parseFloat(
                                    part[i].trim().replace(',', '.')) * 10f);
                        } catch (NumberFormatException e) { RLog.caught("MapLibrary.parTimes", e); valid = false; }
                        // Values are tenths of a second, so 5 s..1 h is 50..36000. Equal
                        // neighbours pass the ascending check. For example, par=60,66,75,86 gives
                        // {600, 660, 750, 860}. A failed parse leaves 0 here, which also fails the
                        // range check.
                        if (ok[i] < 50 || ok[i] > 36000
                                || (i > 0 && ok[i] < ok[i - 1])) valid = false;
                    }
                    if (valid) return ok;
                    RLog.w("map", "ignoring bad 'par' in map '" + mp.name
                            + "' (need 4 ascending seconds, e.g. par=60,66,75,86)");
                }
            }
        }
        // The reference is floored at 30. For example, refSec 20 gives ref 30 and par {117, 129,
        // 147, 171}, and refSec 100 gives {390, 430, 490, 570}.
        int ref = Math.max(30, refSec);   // no absurd/zero reference
        float[] c = {3.9f, 4.3f, 4.9f, 5.7f}; // gold/silver/bronze/limit
        int[] par = new int[4];
        for (int i = 0; i < 4; i++) par[i] = Math.round(ref * c[i]);
        return par;
        } finally { Trace.out(728, _tin); }
    }

    // ---- installation -------------------------------------------------------

    /**
     * Install downloaded bytes as a map zip under addons/maps/ and rescan.
     * The bytes are validated by AddonPack.parse first.
     */
    static AddonPack install(byte[] data) throws java.io.IOException {
        long _tin = Trace.in(468);
        try {
        // The bytes are parsed before anything touches the disk, so a pack with a parse error
        // never creates a file.
        AddonPack probe = AddonPack.parse(data, null);
        if (probe.error != null) throw new java.io.IOException(probe.error);
        File root = AddonManager.ensureDirs();
        if (root == null) throw new java.io.IOException(Lang.t("no add-ons folder"));
        File maps = new File(root, "maps");
        if (!maps.isDirectory() && !maps.mkdirs()) {
            throw new java.io.IOException("cannot create " + maps);
        }
        String slug = MapData.slug(probe.name);
        File out = null;
        // Candidates are slug.zip, then slug-2.zip through slug-99.zip. If all 99 exist and hold
        // other maps, out stays null.
        for (int i = 1; i < 100; i++) {
            File cand = new File(maps, slug + (i == 1 ? "" : "-" + i) + ".zip");
            if (!cand.exists()) { out = cand; break; }
            try {
                AddonPack q = AddonPack.parse(java.nio.file.Files.readAllBytes(
                        cand.toPath()), null);
                // An existing zip holding a broken pack, or the same name+author identity, is
                // overwritten, so installing a map again replaces its file instead of adding
                // slug-2.zip.
                if (q.error != null || MapLibrary.idOf(q) == MapLibrary.idOf(probe)) {
                    out = cand;   // broken file or same map again: overwrite
                    break;
                }
            } catch (java.io.IOException ioe) { RLog.caught("MapLibrary.install", ioe); out = cand; break; }
        }
        if (out == null) throw new java.io.IOException(Lang.t("too many maps with this name"));
        SafeFile.write(out, data);
        AddonManager.rescan();
        String rel = "maps/" + out.getName();
        java.util.List snap = AddonManager.snapshot();
        for (int i = 0; i < snap.size(); i++) {
            AddonPack p = (AddonPack) snap.get(i);
            // The new pack is found by its relative path under the add-ons folder. It is enabled
            // only if the rescan parsed it without error, but it is returned either way.
            if (rel.equals(p.file)) {
                if (p.error == null) AddonManager.setEnabled(p, true);
                RLog.i("map", "installed map '" + probe.name + "' as " + rel
                        + " (" + data.length + " bytes)");
                return p;
            }
        }
        // The zip was written but the rescan does not list it.
        throw new java.io.IOException("saved, but the pack was not found after rescan");
        } finally { Trace.out(468, _tin); }
    }

}
