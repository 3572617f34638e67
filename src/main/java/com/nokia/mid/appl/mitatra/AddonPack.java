/*
 * Turns one add-on zip held in memory into a pack object. parse hashes the bytes, then read walks
 * the zip entries, keeps the known files by exact name, loads addon.properties into the name and
 * tuning fields, and checks the meshes and textures. Any failure becomes the pack's error text
 * instead of an exception, so callers test error before using the byte arrays. checkSyn is
 * package-visible, so mesh bytes from elsewhere can go through the same check.
 */
package com.nokia.mid.appl.mitatra;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import mitatra.core.Lang;
import mitatra.core.RLog;
import mitatra.core.Trace;

/**
 * One parsed add-on zip: a car, a wheels pack or a map. parse never throws; whatever is wrong
 * with the zip ends up in error as a text for the player, and such a pack is never enabled.
 */
final class AddonPack {
    /** Largest zip, and largest single entry: 64 MiB. */
    static final int MAX_BYTES = 67108864;

    /** Add-ons-relative key with '/', as in enabled.txt; null for a pack held in memory. */
    String file;
    String name = "";
    String author = "";
    String desc = "";
    /** null for a valid pack. */
    String error;
    byte[] zip;
    /** MD5 of the zip bytes. */
    byte[] sha = new byte[16];
    long mtime;
    boolean enabled;
    boolean wasEnabled;

    boolean mapOnly;
    boolean wheelsOnly;

    /** Stock car the pack builds on, 0..3 (1..4 in addon.properties). */
    int base;
    /** Top speed; 0 or less means the base car's. */
    int speed;
    float accel = 1.0f;
    float steer = 1.0f;
    float steerMax = 1.0f;
    float grip = 1.0f;

    byte[] syn;
    byte[] skin;
    byte[] wheelSyn;
    byte[] wheelPng;
    byte[] rcm;

    byte[] mapBin;
    byte[] mapBg;
    byte[] mapRoad;
    Properties mapProps;
    byte[][] mapSpritePng = new byte[4][];
    byte[][] mapSpriteOff = new byte[4][];

    /**
     * Never throws. A null zip still gets the MD5 of zero bytes. Fields that read filled before a
     * failure stay set, and error holds the exception's message, or its toString when the message
     * is null.
     */
    static AddonPack parse(byte[] zip, String file) {
        AddonPack p = new AddonPack();
        p.zip = zip;
        p.file = file;
        p.sha = md5(zip == null ? new byte[0] : zip);
        try {
            p.read(zip);
        } catch (Exception e) {
            RLog.caught("AddonPack.parse", e);
            p.error = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        return p;
    }

    private void read(byte[] data) throws IOException {
        // Null and empty input are both refused here, before any ZipInputStream is opened.
        if (data == null || data.length == 0) throw new IOException(Lang.t("empty file"));
        if (data.length > MAX_BYTES) {
            // The 65536 KB in the message is MAX_BYTES (64 × 1024 × 1024 bytes) expressed in
            // kilobytes.
            throw new IOException(Lang.t("zip too big (max ") + "65536" + Lang.t(" KB)"));
        }
        Properties props = null;
        // Counts every entry, directories included; input from which ZipInputStream reads no entry
        // at all is reported as not a zip below.
        int entries = 0;
        ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(data));
        try {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                entries++;
                if (e.isDirectory()) continue;
                // Names must match exactly, so a file under a folder such as "car/car.png" is read
                // and then dropped, as are unknown names. A later entry with the same name
                // replaces an earlier one. For sprites, charAt(6) is the digit, so "sprite3.png"
                // goes to slot '3' - '1' = 2.
                String n = e.getName();
                byte[] b = readLimited(zin);
                if (n.equals("addon.properties")) {
                    props = new Properties();
                    props.load(new InputStreamReader(new ByteArrayInputStream(b),
                            StandardCharsets.UTF_8));
                } else if (n.equals("car.syn")) syn = b;
                else if (n.equals("car.png")) skin = b;
                else if (n.equals("wheel.syn")) wheelSyn = b;
                else if (n.equals("wheel.png")) wheelPng = b;
                else if (n.equals("car.rcm")) rcm = b;
                else if (n.equals("track.bin")) mapBin = b;
                else if (n.equals("background.png")) mapBg = b;
                else if (n.equals("squares.png")) mapRoad = b;
                else if (n.matches("sprite[1-4]\\.png")) mapSpritePng[n.charAt(6) - '1'] = b;
                else if (n.matches("sprite[1-4]\\.off")) mapSpriteOff[n.charAt(6) - '1'] = b;
            }
        } finally {
            // The finally block closes the stream even when readLimited throws for an oversized
            // entry.
            zin.close();
        }
        if (entries == 0) throw new IOException(Lang.t("not a zip file"));
        if (props == null) throw new IOException(Lang.t("addon.properties is missing"));

        // A missing type means car, and so does any type other than map or wheels (compared
        // case-insensitively).
        String type = props.getProperty("type", "car").trim();
        mapOnly = type.equalsIgnoreCase("map");
        wheelsOnly = type.equalsIgnoreCase("wheels");
        name = clip(props.getProperty("name", ""), 40);
        author = clip(props.getProperty("author", ""), 40);
        desc = clip(props.getProperty("description", ""), 200);
        // base 1..4 becomes index 0..3 and is clamped. For example, base=2.6 rounds to 3 and gives
        // 2; base=9 gives 3; an unreadable value falls back to 1 and so gives 0.
        base = Math.max(0, Math.min(3, Math.round(num(props, "base", 1)) - 1));
        // speed is rounded, e.g. 180.5 gives 181; the four factors below are taken as written,
        // with no range check.
        speed = Math.round(num(props, "speed", 0));
        accel = num(props, "accel", 1.0f);
        steer = num(props, "steer", 1.0f);
        steerMax = num(props, "steerMax", 1.0f);
        grip = num(props, "grip", 1.0f);

        if (mapOnly) {
            // A map pack keeps the whole properties object, so any extra keys it holds stay
            // reachable through mapProps.
            mapProps = props;
            if (mapBin == null) throw new IOException(Lang.t("track.bin is missing"));
            // squares.png may be absent, because checkPng lets null pass.
            checkPng(mapRoad, "squares.png");
            for (int i = 0; i < 4; i++) {
                // A present .off file needs at least 48 bytes; an absent one passes.
                if (mapSpriteOff[i] != null && mapSpriteOff[i].length < 48) {
                    throw new IOException("sprite" + (i + 1) + ".off" + Lang.t(" is damaged"));
                }
            }
        } else if (wheelsOnly && wheelSyn == null && wheelPng == null) {
            // A wheels pack needs at least one of its two wheel files; no car file is required
            // here.
            throw new IOException(Lang.t("wheels pack without wheel.png or wheel.syn"));
        }
        // These checks run for every pack type, so a map pack carrying a broken car.syn is refused
        // as well.
        if (syn != null) checkSyn(syn, "car.syn");
        if (wheelSyn != null) checkSyn(wheelSyn, "wheel.syn");
        checkPng(skin, "car.png");
        checkPng(wheelPng, "wheel.png");
    }

    /**
     * Copies the current entry in 8 KiB reads and fails once the running total would pass
     * MAX_BYTES. This bounds each entry's unpacked size, which the limit on the zip's own length
     * does not.
     */
    private static byte[] readLimited(ZipInputStream in) throws IOException {
        long t_ = Trace.in(268);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                // The check comes before the write, so the buffer never grows past MAX_BYTES.
                if (out.size() + n > MAX_BYTES) {
                    throw new IOException(Lang.t("zip too big (max ") + "65536" + Lang.t(" KB)"));
                }
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally { Trace.out(268, t_); }
    }

    /** A number from the properties; missing or unreadable gives the default. */
    private static float num(Properties p, String key, float def) {
        long t_ = Trace.in(269);
        try {
            String v = p.getProperty(key);
            if (v == null) return def;
            try {
                // Surrounding blanks are trimmed; a comma decimal such as "1,5" does not parse and
                // gives def.
                return Float.parseFloat(v.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        } finally { Trace.out(269, t_); }
    }

    /** Trimmed text, cut to max characters. */
    private static String clip(String s, int max) {
        long t_ = Trace.in(297);
        try {
            s = s.trim();
            // The cut text is trimmed again so a cut after a space leaves no trailing blank; e.g.
            // "ab cd" with max 3 gives "ab".
            return s.length() > max ? s.substring(0, max).trim() : s;
        } finally { Trace.out(297, t_); }
    }

    static byte[] md5(byte[] data) {
        long t_ = Trace.in(267);
        try {
            // A fresh MessageDigest is taken per call. MD5 is required of every Java platform, so
            // the catch is not expected to run.
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } finally { Trace.out(267, t_); }
    }

    String shaHex() {
        long t_ = Trace.in(266);
        try {
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits, 32 characters for the 16-byte digest; b
            // & 0xff stops negative bytes from printing with a sign.
            for (byte b : sha) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } finally { Trace.out(266, t_); }
    }

    /**
     * Ghost and record key of an add-on car: 4 and up (0..3 are the stock cars), from the
     * case-insensitive name and author only, so it is the same on every machine.
     */
    int carKey() {
        long t_ = Trace.in(722);
        try {
            CRC32 crc = new CRC32();
            // Name and author are trimmed and lowercased with Locale.ROOT, so the default locale's
            // casing rules cannot change the key. The '|' separator makes "ab"+"c" and "a"+"bc"
            // hash differently.
            crc.update((name.trim().toLowerCase(java.util.Locale.ROOT) + "|"
                    + author.trim().toLowerCase(java.util.Locale.ROOT))
                    .getBytes(StandardCharsets.UTF_8));
            // Masking to 30 bits keeps the result non-negative and within int range, at most 4 +
            // 1073741823. Two packs whose CRCs agree in those bits share a key.
            return 4 + (int) (crc.getValue() & 0x3FFFFFFFL);
        } finally { Trace.out(722, t_); }
    }

    /**
     * Refuses mesh bytes that the .syn reader cannot read whole: a 24-byte header with the vertex
     * count, positions, UVs, optional normals, then an index count and indices below the vertex
     * count.
     */
    static void checkSyn(byte[] syn, String what) throws IOException {
        long t_ = Trace.in(270);
        try {
            // 28 bytes is the 24-byte header plus the 4-byte index count of a mesh with no
            // vertices.
            if (syn == null || syn.length < 28) throw new IOException(what + Lang.t(" is damaged"));
            // A nonzero little-endian word at byte 16 marks normals; the vertex count is the
            // 16-bit little-endian value at bytes 20..21, so 0..65535.
            boolean normals = le32(syn, 16) != 0;
            int v = (syn[20] & 0xff) | (syn[21] & 0xff) << 8;
            // Each vertex takes 16 bytes, or 28 with normals; e.g. v=10 with normals puts the
            // index count at 24 + 280 = 304.
            long at = 24L + v * (normals ? 28L : 16L);
            if (at + 4 > syn.length) throw new IOException(what + Lang.t(" is damaged"));
            int n = le32(syn, (int) at);
            // A negative count is refused, then 2 bytes per index must fit; e.g. n=6 at offset 304
            // needs at least 304 + 4 + 12 = 320 bytes.
            if (n < 0 || at + 4 + 2L * n > syn.length) throw new IOException(what + Lang.t(" is damaged"));
            for (int i = 0; i < n; i++) {
                int k = (int) at + 4 + 2 * i;
                // Every 16-bit little-endian index must be below v, so a mesh with v=0 is refused
                // as soon as it has any index.
                if (((syn[k] & 0xff) | (syn[k + 1] & 0xff) << 8) >= v) {
                    throw new IOException(what + Lang.t(" is damaged"));
                }
            }
        } finally { Trace.out(270, t_); }
    }

    private static int le32(byte[] b, int o) {
        // Reads a signed 32-bit little-endian int; the caller must make sure bytes o..o+3 exist.
        return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8 | (b[o + 2] & 0xff) << 16 | (b[o + 3] & 0xff) << 24;
    }

    /** A texture must be a PNG with power-of-two sides up to 1024; null passes. */
    private static void checkPng(byte[] png, String what) throws IOException {
        long t_ = Trace.in(271);
        try {
            if (png == null) return;
            // Only the first four signature bytes are compared, plus a 24-byte minimum so the
            // width and height words can be read.
            if (png.length < 24 || (png[0] & 0xff) != 0x89 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') {
                throw new IOException(what + Lang.t(" is not a PNG image"));
            }
            // In a PNG, the IHDR width and height are big-endian ints at bytes 16 and 20.
            int w = be32(png, 16), h = be32(png, 20);
            // A bitCount of 1 means a power of two; e.g. 256×128 passes, while 300×256 or
            // 2048×2048 fails.
            if (w <= 0 || h <= 0 || w > 1024 || h > 1024 || Integer.bitCount(w) != 1 || Integer.bitCount(h) != 1) {
                throw new IOException(what + Lang.t(": sides must be 16, 32, 64 ... 1024 pixels"));
            }
        } finally { Trace.out(271, t_); }
    }

    private static int be32(byte[] b, int o) {
        return (b[o] & 0xff) << 24 | (b[o + 1] & 0xff) << 16 | (b[o + 2] & 0xff) << 8 | (b[o + 3] & 0xff);
    }
}
