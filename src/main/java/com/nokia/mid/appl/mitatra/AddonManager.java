/*
 * Keeps a shared list of add-on zip packs found in the add-ons folder and its maps/cars/wheels
 * sub-folders, and stores which packs are enabled as relative paths, one per line, in enabled.txt.
 * rescan is the main path. It creates the folders, reads the enabled set, migrates the legacy
 * folder and drops stale copies. It then collects the zips, reuses unchanged AddonPack objects or
 * parses new ones, sorts intact packs into the folder of their kind, and replaces the list.
 * setEnabled and delete change flags or the list and rewrite enabled.txt, and the query methods
 * filter the list. revision rises when the list or a flag changes, so readers can notice updates
 * without locking.
 */
package com.nokia.mid.appl.mitatra;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mitatra.core.RLog;
import mitatra.core.Trace;
import mitatra.desktop.Platform;

/**
 * Manager of the add-ons folder: directory scanning + validation,
 * enable/disable flags persisted in enabled.txt. One file = one pack.
 */
final class AddonManager {

    /** Cap on the number of enabled add-on cars. */
    static final int MAX_LOCAL_CARS = 24;

    /** Kind sub-folders (0 = maps/, 1 = cars/, 2 = wheels/). */
    static final String[] KIND_DIRS = { "maps", "cars", "wheels" };

    /**
     * Shared state, read and changed only by synchronized methods of this class; rescan refills it
     * in place (clear, then addAll), so the same list object lives for the whole run, in scan
     * order: root zips sorted, then maps/, cars/, wheels/ each sorted.
     */
    static final ArrayList<AddonPack> packs = new ArrayList<AddonPack>();

    /** Bumped whenever the pack list or an enable flag changes. */
    static volatile int revision = 1;

    private AddonManager() {}

    /** Creates the add-ons folder and its maps/cars/wheels/ sub-folders,
     *  returning the top-level folder. */
    static synchronized File ensureDirs() {
        long t_ = Trace.in(328);
        try {
            File d = Platform.addonsDir();
            if (d == null) return null;
            // The second isDirectory covers a folder created by someone else between the first
            // check and mkdirs, which then returns false.
            if (!d.isDirectory() && !d.mkdirs() && !d.isDirectory()) {
                RLog.e("addon", "cannot create add-ons folder " + d);
                // On failure the folder is still returned; only a null from Platform stops
                // callers, so later listing or writing fails on its own.
                return d;
            }
            for (int i = 0; i < KIND_DIRS.length; i++) {
                File s = new File(d, KIND_DIRS[i]);
                if (!s.isDirectory() && !s.mkdirs() && !s.isDirectory()) {
                    RLog.e("addon", "cannot create folder " + s);
                }
            }
            return d;
        } finally { Trace.out(328, t_); }
    }

    /** Top-level folder (maps/cars/wheels are created with it). */
    static File dir() {
        // Every call goes through ensureDirs, so missing folders are recreated each time.
        return ensureDirs();
    }

    /**
     * Tries the SafeFile candidates in order; the first one that reads without error decides the
     * whole set, and an empty set comes back if none does.
     */
    private static java.util.Set<String> readEnabled(File d) {
        long t_ = Trace.in(259);
        try {
            java.util.Set<String> out = new java.util.HashSet<String>();
            File[] cand = mitatra.core.SafeFile.candidates(new File(d, "enabled.txt"));
            for (int c = 0; c < cand.length; c++) {
                if (!cand[c].isFile()) continue;
                // An IOException here only skips this candidate and moves on to the next.
                try {
                    byte[] t = mitatra.core.SafeFile.read(cand[c]);
                    String ts = new String(t, "UTF-8");
                    String[] ls = ts.split("\n");
                    for (String l : ls) {
                        // Backslashes become slashes so an entry such as cars\a.zip matches the
                        // cars/a.zip key built by rescan; trim also strips a trailing carriage
                        // return.
                        String f = l.trim().replace('\\', '/');
                        if (f.length() > 0) out.add(f);
                    }
                    return out;
                } catch (IOException e) { RLog.caught("AddonManager.readEnabled", e); }
            }
            return out;
        } finally { Trace.out(259, t_); }
    }

    /**
     * Rewrites the whole file from packs, listing only enabled packs with a file, so disabled or
     * deleted packs simply drop out; callers hold the class lock.
     */
    private static void saveEnabled() {
        long t_ = Trace.in(260);
        try {
            File d = ensureDirs();
            if (d == null) return;
            StringBuilder sb = new StringBuilder();
            for (AddonPack p : packs) {
                if (p.enabled && p.file != null) sb.append(p.file).append('\n');
            }
            try {
                mitatra.core.SafeFile.write(new File(d, "enabled.txt"),
                        sb.toString().getBytes("UTF-8"));
            } catch (IOException e) {
                // keep the in-memory flags; just warn
                RLog.caught("AddonManager.saveEnabled", e);
                // The flags stay as set in memory, but a later rescan takes them from the file
                // again.
                RLog.e("addon", "cannot save enabled.txt: " + e);
            }
        } finally { Trace.out(260, t_); }
    }

    private static byte[] readAll(File f) throws IOException {
        long t_ = Trace.in(261);
        try {
            // The size check runs before any buffer is allocated, so an oversized file never gets
            // one.
            if (f.length() > AddonPack.MAX_BYTES) {
                throw new IOException(mitatra.core.Lang.t("zip too big (max ")
                        + "65536" + mitatra.core.Lang.t(" KB)"));
            }
            FileInputStream in = new FileInputStream(f);
            try {
                byte[] b = new byte[(int) f.length()];
                int off = 0;
                // read may return fewer bytes than asked, so the loop keeps filling from the last
                // offset.
                while (off < b.length) {
                    int rd = in.read(b, off, b.length - off);
                    if (rd <= 0) break;
                    off += rd;
                }
                return b;
            } finally {
                in.close();
            }
        } finally { Trace.out(261, t_); }
    }

    private static boolean isZip(File f) {
        // Only regular files count, so a directory named x.zip is ignored; Locale.ROOT keeps the
        // case folding independent of the default locale.
        return f.isFile() && f.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".zip");
    }

    /** Moves src into dstDir under a unique name (atomic rename, copy as
     *  fallback). Returns the target file, null on failure. */
    private static File moveInto(File src, File dstDir, String name) {
        long t_ = Trace.in(329);
        try {
            if (!dstDir.isDirectory() && !dstDir.mkdirs() && !dstDir.isDirectory()) return null;
            File dst = new File(dstDir, name);
            // The name is tried as is first; on a clash, e.g. Car.ZIP, the base Car gets
            // Car-2.zip, Car-3.zip and so on until a free name is found.
            String base = name.replaceAll("(?i)\\.zip$", "");
            int n = 2;
            while (dst.exists()) dst = new File(dstDir, base + "-" + (n++) + ".zip");
            try {
                // An atomic move can fail, e.g. across file systems; the copy and delete below
                // then take over.
                java.nio.file.Files.move(src.toPath(), dst.toPath(),
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE);
                return dst;
            } catch (IOException atomicFailed) {
                // copy+delete instead
                RLog.caught("AddonManager.moveInto", atomicFailed);
                RLog.caught("AddonManager.moveInto", atomicFailed);
            }
            // Without REPLACE_EXISTING, the copy throws if dst has appeared meanwhile; the catch
            // below then returns null.
            java.nio.file.Files.copy(src.toPath(), dst.toPath());
            if (src.delete()) return dst;
            // If the source cannot be deleted, the copy is removed so the same pack is not listed
            // twice; the caller keeps using the original file.
            java.nio.file.Files.deleteIfExists(dst.toPath());
            return null;
        } catch (IOException e) {
            RLog.caught("AddonManager.moveInto", e);
            RLog.w("addon", "cannot move " + src + ": " + e);
            return null;
        } finally { Trace.out(329, t_); }
    }

    /** Migration of the legacy flat desktop folder into the root. */
    private static void migrateLegacy(File root, java.util.Set<String> enabled) {
        long t_ = Trace.in(330);
        try {
            File legacy = Platform.legacyAddonsDir();
            // Skipped when the legacy folder is the root itself, so files are never moved onto
            // themselves.
            if (legacy == null || !legacy.isDirectory() || legacy.equals(root)) return;
            File[] ls = legacy.listFiles();
            if (ls == null) return;
            int moved = 0;
            // Zips land flat in the root; rescan then sorts them into their kind folders.
            for (File f : ls) if (isZip(f) && moveInto(f, root, f.getName()) != null) moved++;
            // Legacy flags are flat file names, which match the rel keys rescan gives root-level
            // zips.
            enabled.addAll(readEnabled(legacy));
            ls = legacy.listFiles();
            boolean leftover = false;
            if (ls != null) for (File f : ls) {
                String nm = f.getName();
                // Removes enabled.txt and every enabled.txt.* sibling; any other file, including a
                // zip that failed to move, counts as a leftover.
                if (nm.equals("enabled.txt") || nm.startsWith("enabled.txt.")) f.delete();
                else leftover = true;
            }
            // The legacy folder is deleted only when nothing else remains in it.
            if (!leftover) legacy.delete();
            if (moved > 0) RLog.i("addon", "migrated " + moved + " zip(s) from " + legacy + " to " + root);
        } finally { Trace.out(330, t_); }
    }

    /** Interrupted copies leave .part/.tmp siblings - never fake packs. */
    private static void deleteStale(File d) {
        long t_ = Trace.in(331);
        try {
            File[] ls = d.listFiles();
            if (ls == null) return;
            for (File f : ls) {
                // The enabled.txt prefix test keeps names such as enabled.txt.tmp; only files
                // directly in d are checked.
                if (f.isFile() && (f.getName().endsWith(".part") || f.getName().endsWith(".tmp"))
                        && !f.getName().startsWith("enabled.txt")) {
                    f.delete();
                }
            }
        } finally { Trace.out(331, t_); }
    }

    /**
     * Blocking rescan of the add-ons root + maps/cars/wheels/ (reparsing only
     * what changed). Moves intact packs into the folder of their kind
     * (enable flags follow the move), migrates the legacy flat layout,
     * and enforces <= 1 enabled wheel pack.
     */
    static synchronized void rescan() {
        long t_ = Trace.in(262);
        try {
        File root = ensureDirs();
        if (root == null) return;
        java.util.Set<String> enabled = readEnabled(root);
        // Runs after the root enabled set is read, so legacy flags merge into that set.
        migrateLegacy(root, enabled);
        deleteStale(root);
        for (int s = 0; s < KIND_DIRS.length; s++) deleteStale(new File(root, KIND_DIRS[s]));
        ArrayList<File> zips = new ArrayList<File>();
        File[] ls = root.listFiles();
        if (ls != null) {
            // Sorting fixes the order of packs, and with it which wheel pack wins and which cars
            // fall under the cap.
            java.util.Arrays.sort(ls);
            for (File f : ls) if (isZip(f)) zips.add(f);
        }
        for (int s = 0; s < KIND_DIRS.length; s++) {
            File sd = new File(root, KIND_DIRS[s]);
            File[] sl = sd.listFiles();
            if (sl == null) continue;
            java.util.Arrays.sort(sl);
            for (File f : sl) if (isZip(f)) zips.add(f);
        }

        boolean enabledDirty = false;
        boolean changed = false;
        ArrayList<AddonPack> fresh = new ArrayList<AddonPack>();
        for (File f : zips) {
            boolean flat = f.getParentFile() != null && f.getParentFile().equals(root);
            String sdir  = flat ? "" : f.getParentFile().getName();
            // rel is the key used both in enabled.txt and as pack.file, e.g. cars/a.zip or a.zip
            // for a root-level file.
            String rel  = flat ? f.getName() : sdir + "/" + f.getName();

            AddonPack pack = null;
            for (AddonPack old : packs) {
                // An unchanged file (same key, length and mtime) keeps its old object, which makes
                // the identity check after the loop see no change and skips a reparse.
                if (rel.equals(old.file) && old.zip != null
                        && old.zip.length == f.length() && old.mtime == f.lastModified()) {
                    pack = old; break;
                }
            }
            if (pack == null) {
                try {
                    pack = AddonPack.parse(readAll(f), rel);
                    pack.mtime = f.lastModified();
                    // A pack that failed to parse before its name was read is listed by its file's
                    // name, as a pack whose read failed.
                    if (pack.error != null && pack.name.length() == 0) pack.name = f.getName();
                } catch (IOException e) {
                    RLog.caught("AddonManager.rescan", e);
                    // A read failure (too big or unreadable) still yields a listed pack that
                    // carries the message; String.valueOf turns a null message into "null".
                    pack = new AddonPack();
                    pack.file  = rel;
                    pack.name  = f.getName();
                    pack.error = String.valueOf(e.getMessage());
                    pack.sha   = new byte[16];
                    pack.mtime = f.lastModified();
                }
            }

            // Normalize placement: intact packs -> folder of their kind;
            // broken packs stay in their sub-folder, flat ones go to cars/.
            String dest = (pack.error == null) ? KIND_DIRS[kindOf(pack)]
                    : (flat ? KIND_DIRS[1] : sdir);
            String key = rel;
            // Example: an intact wheels pack in the root has sdir "" and dest wheels, so it moves
            // and its key becomes wheels/x.zip; a broken root pack goes to cars/.
            if (!dest.equals(sdir)) {
                File moved = moveInto(f, new File(root, dest), f.getName());
                // If the move fails, key stays rel and the file stays put; the next rescan tries
                // again.
                if (moved != null) {
                    key = dest + "/" + moved.getName();
                    f = moved;
                    RLog.i("addon", "sorted " + rel + " -> " + key);
                    // The flag follows the file: the new key is added only if the old one was
                    // enabled, and the old key is always dropped.
                    if (enabled.contains(rel)) { enabled.add(key); }
                    enabled.remove(rel);
                    enabledDirty = true;
                    pack.file  = key;   // flags/zip unchanged - avoids reparse
                    pack.mtime = f.lastModified();
                }
            }
            // A broken pack is never enabled, even if enabled.txt lists it.
            pack.enabled = enabled.contains(key) && pack.error == null;
            fresh.add(pack);
        }

        // A change is seen when the size differs, any slot holds a different object, or any flag
        // differs from its wasEnabled from the last scan.
        if (fresh.size() != packs.size()) changed = true;
        if (!changed) {
            for (int i = 0; i < fresh.size(); i++) {
                if (fresh.get(i) != packs.get(i)) { changed = true; break; }
            }
        }
        if (!changed) {
            for (AddonPack p : fresh) if (p.enabled != p.wasEnabled) { changed = true; break; }
        }
        for (AddonPack p : fresh) p.wasEnabled = p.enabled;

        // Single-enable wheel rule: keep the first one found.
        boolean seenWheels = false;
        // The first enabled wheel pack in scan order wins; e.g. with wheels/a.zip and wheels/b.zip
        // both enabled, b is turned off and the file is rewritten.
        for (AddonPack p : fresh) {
            if (p.enabled && p.wheelsOnly) {
                if (seenWheels) { p.enabled = false; p.wasEnabled = false; enabledDirty = true; changed = true; }
                seenWheels = true;
            }
        }

        // The list must be refilled before saveEnabled, which writes from packs.
        packs.clear();
        packs.addAll(fresh);
        // revision rises only on a real change, so a rescan with nothing new keeps it the same.
        if (changed) revision++;
        if (enabledDirty) saveEnabled();
        RLog.i("addon", "scan: " + packs.size() + " zip(s), " + enabledCars().size()
                + " car(s) enabled, folder " + root);
        } finally { Trace.out(262, t_); }
    }

    /** Flips the enable flag and saves immediately. */
    static synchronized void setEnabled(AddonPack p, boolean on) {
        long t_ = Trace.in(263);
        try {
            // Broken packs cannot be toggled; enabling one would break the rule that enabled packs
            // have no error.
            if (p == null || p.error != null) return;
            p.enabled = on;
            p.wasEnabled = on;
            // Wheel packs are single-enable: enabling one disables the rest.
            if (on && p.wheelsOnly) {
                // The other wheel packs are only turned off in memory here; the saveEnabled call
                // below persists them together with p.
                for (AddonPack o : packs) {
                    if (o != p && o.wheelsOnly && o.enabled) {
                        o.enabled = false; o.wasEnabled = false;
                    }
                }
            }
            // Raised even when on matches the old flag.
            revision++;
            saveEnabled();
            RLog.i("addon", (on ? "ENABLED " : "disabled ") + p.file + " (" + p.name + ")");
        } finally { Trace.out(263, t_); }
    }

    /** Deletes the zip (and any interrupted .part copy) from the folder. */
    static synchronized boolean delete(AddonPack p) {
        long t_ = Trace.in(264);
        try {
            File d = ensureDirs();
            if (d == null || p == null || p.file == null) return false;
            // p.file is relative to the top folder, e.g. wheels/x.zip.
            File target = new File(d, p.file);
            boolean ok = true;
            if (target.exists()) {
                // If File.delete fails, NIO deleteIfExists is tried once, and ok then depends on
                // the file being really gone.
                ok = target.delete();
                if (!ok) {
                    // fall back to NIO
                    try {
                        java.nio.file.Files.deleteIfExists(target.toPath());
                        ok = !target.exists();
                    } catch (IOException e) { RLog.caught("AddonManager.delete", e); RLog.e("addon", "cannot delete " + target + ": " + e); ok = false; }
                }
            }
            // The .part sibling is removed whether or not the main delete worked.
            new File(target.getPath() + ".part").delete();
            // Only forget the pack once the file is really gone.
            if (ok) {
                // A file that was already missing leaves ok true, so its pack is forgotten too.
                p.enabled = false;
                p.wasEnabled = false;
                packs.remove(p);
                revision++;
                saveEnabled();
            }
            RLog.i("addon", "deleted " + p.file + " ok=" + ok);
            return ok;
        } finally { Trace.out(264, t_); }
    }

    /** Copy of the current list (caller iterates off-lock). */
    static synchronized ArrayList<AddonPack> snapshot() {
        // The list is new, but the AddonPack objects are shared, so their flags may still change
        // after the copy.
        return new ArrayList<AddonPack>(packs);
    }

    /** Enabled, valid packs ready to be a selectable car (capped). */
    static synchronized List<AddonPack> enabledCars() {
        long t_ = Trace.in(265);
        try {
            ArrayList<AddonPack> out = new ArrayList<AddonPack>();
            for (AddonPack p : packs) {
                // Wheel and map packs are excluded; once 24 are taken, later ones in scan order
                // are skipped, e.g. 30 enabled cars give the first 24.
                if (p.enabled && p.error == null && !p.wheelsOnly && !p.mapOnly && out.size() < MAX_LOCAL_CARS) out.add(p);
            }
            return out;
        } finally { Trace.out(265, t_); }
    }

    /** First enabled wheels-only pack, or null. */
    static synchronized AddonPack enabledWheels() {
        for (AddonPack p : packs) {
            // rescan and setEnabled keep at most one wheel pack enabled, so the first match is the
            // one in use.
            if (p.enabled && p.error == null && p.wheelsOnly) return p;
        }
        return null;
    }

    /** Enabled, valid maps-only packs. */
    static synchronized List<AddonPack> enabledMaps() {
        long t_ = Trace.in(295);
        try {
            ArrayList<AddonPack> out = new ArrayList<AddonPack>();
            for (AddonPack p : packs) {
                if (p.enabled && p.error == null && p.mapOnly) out.add(p);
            }
            return out;
        } finally { Trace.out(295, t_); }
    }

    /** All packs of one kind (0 maps, 1 cars, 2 wheels). */
    static synchronized List<AddonPack> ofKind(int kind) {
        long t_ = Trace.in(296);
        try {
            ArrayList<AddonPack> out = new ArrayList<AddonPack>();
            // Includes disabled and broken packs, unlike the enabled queries.
            for (AddonPack p : packs) if (kindOf(p) == kind) out.add(p);
            return out;
        } finally { Trace.out(296, t_); }
    }

    /** Kind of a pack: 0 maps, 1 cars, 2 wheels. A broken pack trusts its
     *  folder; an intact pack goes by its own flags, which rescan's
     *  sorting follows too. */
    static int kindOf(AddonPack p) {
        long t_ = Trace.in(332);
        try {
            // A broken pack's flags come from a failed parse, so its path prefix decides; a
            // root-level or cars/ path counts as a car.
            if (p.error != null && p.file != null) {
                if (p.file.startsWith("maps/")) return 0;
                if (p.file.startsWith("wheels/")) return 2;
                return 1;
            }
            // mapOnly is tested first, so a pack with both flags counts as a map.
            return p.mapOnly ? 0 : (p.wheelsOnly ? 2 : 1);
        } finally { Trace.out(332, t_); }
    }
}
