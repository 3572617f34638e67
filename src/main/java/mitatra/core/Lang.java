package mitatra.core;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class Lang {
    private Lang() {}

    /** code → native name (native names never need translating). */
    public static final String[][] LANGS = {
        {"en", "English"},
        {"ru", "Русский"},
        {"uk", "Українська"},
        {"de", "Deutsch"},
        {"it", "Italiano"},
        {"fr", "Français"},
        {"es", "Español"},
        {"zh-CN", "中文 (简体)"},
        {"zh-TW", "中文 (繁體)"},
    };

    private static volatile String code = "en";
    private static volatile Map<String, String> table = new HashMap<>();

    public static String code() { return code; }
    public static int indexOf(String c) {
        if (c == null) return -1;
        for (int i = 0; i < LANGS.length; i++) if (LANGS[i][0].equals(c)) return i;
        return -1;
    }
    public static boolean isKnown(String c) { return indexOf(c) >= 0; }
    public static String name() { int i = indexOf(code); return LANGS[i < 0 ? 0 : i][1]; }

    /** Platform-language detection clamped to a shipped LANGS code; unknown or
     *  any detection failure → "en". Chinese platform locales resolve to
     *  zh-TW only for an explicit Taiwan/Hong Kong/Hant marker, otherwise zh-CN. */
    public static String detect() {
        try {
            Locale l = Locale.getDefault();
            String lang = l.getLanguage() == null ? "" : l.getLanguage().toLowerCase(Locale.ROOT);
            // A Belarusian/Kazakh machine gets the Russian texts
            if (lang.equals("zh")) {
                String full = l.toString(); // zh_TW / zh_HK / zh-Hant-TW
                // Matches on a substring of Locale.toString, so the region or script marker can
                // appear anywhere in it.
                return (full.contains("TW") || full.contains("HK") || full.contains("Hant")) ? "zh-TW" : "zh-CN";
            }
            // Both Belarusian and Kazakh map to "ru".
            if (lang.equals("be") || lang.equals("kk")) return "ru";
            return isKnown(lang) ? lang : "en";
        } catch (Throwable t) {
            return "en";
        }
    }

    /** The current code for Chinese languages, null otherwise. */
    public static String binaryLocale() {
        // Returns "zh-CN" or "zh-TW", otherwise null.
        return code.startsWith("zh") ? code : null;
    }

    /** Switches the language; unknown codes fall back to English. A missing
     *  translation file leaves an empty table, so texts stay in English. */
    public static synchronized void set(String c) {
        if (!isKnown(c)) c = "en";
        Map<String, String> m = new HashMap<>();
        // English has no table file — the English source literal IS the text;
        // Chinese loads no table either.
        if (!c.equals("en") && !c.startsWith("zh")) load(c, m);
        // The table is assigned before the code. A reader that sees the new code in t() therefore
        // also sees its table.
        table = m;
        code = c;
        RLog.i("lang", "language " + c + " (" + m.size() + " texts)");
    }

    private static void load(String c, Map<String, String> m) {
        InputStream in = null;
        try {
            in = Lang.class.getResourceAsStream("/i18n/" + c + ".txt");
            if (in == null) { RLog.w("lang", "no translation file for " + c); return; }
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) {
                if (line.length() == 0 || line.charAt(0) == '#') continue;
                int tab = line.indexOf('\t');
                // A line without a tab, or with a tab at index 0 (empty key), is skipped. Any
                // later tabs stay in the value. For duplicate keys the last line wins.
                if (tab <= 0) continue;
                m.put(unescape(line.substring(0, tab)), unescape(line.substring(tab + 1)));
            }
        } catch (Throwable t) {
            // a broken file degrades to English: never a crash
            RLog.caught("Lang.load", t);
        } finally {
            if (in != null) try { in.close(); } catch (Throwable ignored) {}
        }
    }

    /** Decodes backslash escapes: \n, \t, and any other escaped character as itself. */
    private static String unescape(String s) {
        // An escape such as "a\\b" decodes to "a\b". A lone trailing backslash is kept as it is.
        if (s.indexOf('\\') < 0) return s;
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                b.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
            } else b.append(c);
        }
        return b.toString();
    }

    /** Translation lookup. English and any untranslated text return the
     *  literal itself — the literal IS the key. */
    public static String t(String s) {
        // A null key is returned as null.
        if (s == null || code.equals("en")) return s;
        String v = table.get(s);
        return v != null ? v : s;
    }

    /** t over an array. */
    public static String[] tl(String[] en) {
        if (en == null) return null;
        String[] out = new String[en.length];
        for (int i = 0; i < en.length; i++) out[i] = t(en[i]);
        return out;
    }

    /** Translates the key, then replaces {0}, {1}, ... with the arguments. */
    public static String f(String key, Object... args) {
        String s = t(key);
        if (args == null) return s;
        for (int i = 0; i < args.length; i++) {
            // Replacements run in order, so text inserted for {0} that itself contains "{1}" is
            // replaced on the next pass. Placeholders with no matching argument stay as they are.
            s = s.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return s;
    }
}
