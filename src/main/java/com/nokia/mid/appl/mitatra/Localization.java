/*
 * Builds a 109-entry text table on the first lookup and serves it, with placeholders filled, until
 * reset drops it. load uses a locale resource when Lang.binaryLocale names one that can be read;
 * otherwise it reads the English file and passes each text through Lang.t.
 */
package com.nokia.mid.appl.mitatra;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import mitatra.core.Lang;
import mitatra.core.RLog;

/**
 * The game's numbered texts, ids 0 to 108, from /text/en.properties. The English texts go through
 * Lang.t, so the /i18n translation files translate them too; for a Chinese language
 * (Lang.binaryLocale) the table of that locale is read instead. {0}, {1}, ... take the
 * arguments, and '|' breaks a line.
 */
final class Localization {
    static final int COUNT = 109;

    private static String[] table;

    private Localization() {}

    /**
     * Synchronized so the lazy load and reset cannot interleave.
     */
    static synchronized String getFormatted(int id, String[] args) {
        if (table == null) table = load();
        // Ids outside 0..108 give "" instead of failing.
        String s = (id >= 0 && id < COUNT) ? table[id] : "";
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                // Arguments are replaced in order, so an argument containing "{1}" is expanded
                // again by the next pass; a null argument becomes "".
                s = s.replace("{" + i + "}", args[i] == null ? "" : args[i]);
            }
        }
        return s;
    }

    static String getString(int id) {
        return getFormatted(id, null);
    }

    /** Drops the loaded table, so that the next lookup follows the language just set. */
    static synchronized void reset() {
        table = null;
    }

    private static String[] load() {
        String locale = Lang.binaryLocale();
        // Falls back to English when the locale table is absent or unreadable. locale is cleared
        // so that the English texts then go through Lang.t.
        Properties p = read(locale != null ? "/text/" + locale + ".properties" : null);
        if (p == null) {
            locale = null;
            p = read("/text/en.properties");
        }
        String[] t = new String[COUNT];
        for (int i = 0; i < COUNT; i++) {
            String s = p == null ? null : p.getProperty(String.valueOf(i));
            // A missing key becomes "", and so does every entry when neither file loads.
            if (s == null) s = "";
            t[i] = locale == null ? Lang.t(s) : s;
        }
        return t;
    }

    private static Properties read(String path) {
        if (path == null) return null;
        try (InputStream in = Localization.class.getResourceAsStream(path)) {
            if (in == null) {
                RLog.w("lang", "missing text table " + path);
                return null;
            }
            Properties p = new Properties();
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            return p;
        } catch (Exception e) {
            RLog.caught("Localization.read", e);
            return null;
        }
    }
}
