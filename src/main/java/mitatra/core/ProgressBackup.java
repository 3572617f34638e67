/*
 * Packs progress folders into an in-memory zip and writes such a zip back to disk. create walks
 * the rms and ghosts folders, the addons folder and a few named files, with addDir recursing and
 * addFile applying the size and count limits. restore reads every allowed entry into memory before
 * writing anything, so a limit error leaves the disk untouched, then maps each name to a folder
 * and writes it with SafeFile. allowed accepts the name shapes create produces.
 */
package mitatra.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class ProgressBackup {
    private ProgressBackup() {}

    /**
     * 256 MiB for a whole backup and 64 MiB for any single file.
     */
    public static final long MAX_TOTAL = 268435456L;
    public static final long MAX_ENTRY = 67108864L;
    private static final int MAX_ENTRIES = 2000;
    private static final String[] BASE_DIRS = {"rms", "ghosts"};
    private static final String ADDONS_PREFIX = "base/addons/";
    private static final String[] EXTRA_FILES = {
            "maprecords.txt", "maprecords.txt.bak", "mapmedals.txt", "mapmedals.txt.bak"};

    /**
     * Temporary, partial and corrupt-marked files never go into a backup.
     */
    private static boolean skip(String name) {
        return name.endsWith(".tmp") || name.endsWith(".part") || name.endsWith(".corrupt");
    }

    public static byte[] create(File base, File addons, File extra) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(buf);
        long[] total = {0};
        int[] entries = {0};
        for (String d : BASE_DIRS) addDir(zip, new File(base, d), "base/" + d, 0, total, entries);
        if (addons != null) addDir(zip, addons, "base/addons", 0, total, entries);
        addFile(zip, new File(base, "settings.properties"), "base/settings.properties", total, entries);
        if (extra != null) {
            for (String f : EXTRA_FILES) addFile(zip, new File(extra, f), "extra/" + f, total, entries);
        }
        zip.close();
        return buf.toByteArray();
    }

    private static void addDir(ZipOutputStream zip, File dir, String prefix, int depth,
                               long[] total, int[] entries) throws IOException {
        File[] kids = dir.listFiles();
        // Starting folders are depth 0 and recursion stops past depth 4, so five directory levels
        // are included; folders named export are left out.
        if (kids == null || depth > 4) return;
        for (File f : kids) {
            String name = prefix + "/" + f.getName();
            if (f.isDirectory()) {
                if (f.getName().equals("export")) continue;
                addDir(zip, f, name, depth + 1, total, entries);
            } else addFile(zip, f, name, total, entries);
        }
    }

    private static void addFile(ZipOutputStream zip, File f, String name, long[] total, int[] entries)
            throws IOException {
        if (!f.isFile() || skip(f.getName())) return;
        long len = f.length();
        // One oversized file is only skipped with a warning, but crossing the total size or 2000
        // entries aborts the whole backup.
        if (len > MAX_ENTRY) {
            RLog.w("backup", "skipped (too big): " + name);
            return;
        }
        if (total[0] + len > MAX_TOTAL || ++entries[0] > MAX_ENTRIES)
            throw new IOException("progress folder too big for one backup (over 256 MB)");
        byte[] data = new byte[(int) len];
        FileInputStream in = new FileInputStream(f);
        try {
            int n = 0, got;
            while (n < data.length && (got = in.read(data, n, data.length - n)) > 0) n += got;
            // Getting fewer bytes than the reported length fails the backup rather than storing a
            // truncated entry.
            if (n != data.length) throw new IOException("short read: " + f);
        } finally { in.close(); }
        total[0] += len;
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /**
     * Accepts only names that cannot climb out of their folder and that match what create writes:
     * base/settings.properties, any file under base/addons/, files under base/rms/ or
     * base/ghosts/, and the exact extra/ files; "base/rms/a.rms" passes, while "base/rms/" and
     * "base/../x" do not.
     */
    static boolean allowed(String name) {
        if (name.indexOf("..") >= 0 || name.indexOf('\\') >= 0 || name.indexOf(':') >= 0
                || name.startsWith("/") || name.endsWith("/")) return false;
        if (name.startsWith("extra/")) {
            String tail = name.substring("extra/".length());
            for (String f : EXTRA_FILES) if (f.equals(tail)) return true;
            return false;
        }
        if (!name.startsWith("base/")) return false;
        String tail = name.substring("base/".length());
        if (tail.equals("settings.properties")) return true;
        if (name.startsWith(ADDONS_PREFIX) && name.length() > ADDONS_PREFIX.length()) return true;
        for (String d : BASE_DIRS) if (tail.startsWith(d + "/") && tail.length() > d.length() + 1) return true;
        return false;
    }

    public static int restore(byte[] data, File base, File addons, File extra) throws IOException {
        // 22 bytes is the size of an empty zip's end-of-central-directory record, the smallest
        // valid zip.
        if (data == null || data.length < 22) throw new IOException("not a backup file");
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<byte[]> payloads = new ArrayList<byte[]>();
        long total = 0;
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
        try {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                // Only accepted files count toward the entry limit; directories and rejected names
                // are passed over.
                if (names.size() >= MAX_ENTRIES) throw new IOException("too many files in backup");
                if (e.isDirectory()) continue;
                String name = e.getName();
                if (!allowed(name)) continue;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                int n;
                while ((n = zip.read(buf)) > 0) {
                    total += n;
                    // The limits apply to the decompressed bytes actually read, not to sizes the
                    // entry headers claim.
                    if (total > MAX_TOTAL || out.size() + n > MAX_ENTRY)
                        throw new IOException("backup is too big");
                    out.write(buf, 0, n);
                }
                names.add(name);
                payloads.add(out.toByteArray());
            }
        } finally { zip.close(); }
        if (names.isEmpty()) throw new IOException("no progress data inside (is this a MitaTra backup?)");
        int written = 0;
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            File target;
            // base/addons/ entries go under the addons folder without that prefix, extra/ entries
            // go under extra, and other base/ entries keep their subfolder, so base/rms/a becomes
            // rms/a under base; a null folder skips its entries.
            if (name.startsWith(ADDONS_PREFIX)) {
                if (addons == null) continue;
                target = new File(addons, name.substring(ADDONS_PREFIX.length()));
            } else if (name.startsWith("extra/")) {
                if (extra == null) continue;
                target = new File(extra, name.substring(name.indexOf('/') + 1));
            } else {
                if (base == null) continue;
                target = new File(base, name.substring(name.indexOf('/') + 1));
            }
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                throw new IOException("cannot create " + parent);
            SafeFile.write(target, payloads.get(i));
            written++;
        }
        return written;
    }
}
