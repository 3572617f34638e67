package mitatra.desktop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import mitatra.core.LogView;
import mitatra.core.RLog;

/**
 * Console/log and crash-diagnostics facility of the desktop build.
 *
 * <p>Every diagnostic issued through the game's {@code RLog} facade goes to the
 * original stdout/stderr and to size-capped, rotating files in the log
 * directory (the {@code mitatra.logDir} property, or the game's own directory).
 * The in-game {@link mitatra.core.LogView} can export this file-backed log.
 *
 * <ul>
 *   <li>{@code System.out} / {@code System.err} are redirected into the log line by line;</li>
 *   <li>a default uncaught exception handler records every uncaught crash with its stack trace.</li>
 * </ul>
 */
public final class LogConsole {

    private LogConsole() {}

    /** Persistent file logger (5 MB x 3 rotation). */
    private static final Logger FILE = Logger.getLogger("mitatra.file");
    private static volatile File activeLogFile;
    private static boolean installed;

    /** Install the log redirection + crash capture. Idempotent. Call earliest in {@code main}. */
    public static synchronized void install() {
        // A second call returns here; redirecting again would capture the already-redirected
        // streams as the "real" ones and make the sink feed RLog back into itself.
        if (installed) return;
        installed = true;

        // Captured before System.setOut/setErr below, so the sink prints to the original console
        // and not back into LineOutputStream.
        final PrintStream realOut = System.out;
        final PrintStream realErr = System.err;

        // Records are written only by the file handler added here, not also by the parent
        // handlers.
        FILE.setUseParentHandlers(false);
        FILE.setLevel(Level.ALL);
        try {
            File dir = logDirectory();
            // Generation 0 is the current file under FileHandler's %g rotation; collectLog locates
            // the other generations from its directory.
            activeLogFile = new File(dir, "mitatra-0.log");
            // 5 * 1024 * 1024 = 5,242,880 bytes per file, 3 generations (mitatra-0..2), and
            // append=true keeps earlier sessions' lines.
            FileHandler fh = new FileHandler(new File(dir, "mitatra-%g.log").getAbsolutePath(),
                    5 * 1024 * 1024, 3, true);
            fh.setEncoding("UTF-8");
            fh.setFormatter(new Formatter() {
                private final DateTimeFormatter date = DateTimeFormatter
                        .ofPattern("yyyy-MM-dd ", Locale.ENGLISH)
                        .withZone(ZoneId.systemDefault());
                public String format(LogRecord r) {
                    return date.format(Instant.ofEpochMilli(r.getMillis()))
                            + r.getMessage() + "\n";
                }
            });
            fh.setLevel(Level.ALL);
            FILE.addHandler(fh);
        } catch (Exception ex) {
            // Cleared so collectLog returns null and the startup message reports that file logging
            // is unavailable.
            activeLogFile = null;
            realErr.println("Could not enable file logging: " + ex);
        }

        // One shared sink for RLog: level 0 prints to the original stdout, others to
        // the original stderr; every record also goes to the file log.
        RLog.setSink((level, message) -> {
            (level == 0 ? realOut : realErr).println(message);
            // Level 2 maps to SEVERE, 1 to WARNING, and any other value to INFO.
            FILE.log(level == 2 ? Level.SEVERE
                    : level == 1 ? Level.WARNING
                    : Level.INFO, message);
        });
        // Stream levels 0 and 1 match the sink, so stdout text returns to the original stdout and
        // stderr text to the original stderr.
        System.setOut(new PrintStream(new LineOutputStream(0), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new LineOutputStream(1), true, StandardCharsets.UTF_8));

        // Full stack trace for any exception reaching a thread boundary.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            RLog.e("uncaught", "Uncaught exception on thread " + t.getName(), e);
        });

        RLog.i("log", "Logging started; Java " + System.getProperty("java.version")
                + ", " + System.getProperty("os.name")
                + ", CPU threads=" + Runtime.getRuntime().availableProcessors());
        RLog.i("log", activeLogFile == null ? "File logging unavailable"
                : "Log file: " + activeLogFile.getAbsolutePath());
    }

    /** Value for the LogView export command, or {@code null} when no log is available. */
    static byte[] collectLog() throws IOException {
        // Read once into a local because install writes this volatile field.
        File active = activeLogFile;
        if (active == null) return null;
        // Flush so that the latest records are on disk before the files are read.
        for (Handler h : FILE.getHandlers()) h.flush();
        File dir = active.getParentFile();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Oldest generation first (2, 1, 0) gives chronological order; missing files are skipped.
        // A file is appended only while under 16 MB has been collected, so the result can exceed
        // 16 MB by one file.
        for (int i = 2; i >= 0; i--) {
            File f = new File(dir, "mitatra-" + i + ".log");
            if (f.isFile() && bos.size() < 16 * 1024 * 1024) {
                bos.write(Files.readAllBytes(f.toPath()));
            }
        }
        // Empty array, not null, when no generation file exists.
        return bos.toByteArray();
    }

    private static File logDirectory() {
        String override = System.getProperty("mitatra.logDir");
        File dir;
        // A blank or whitespace-only property counts as unset.
        if (override != null && !override.trim().isEmpty()) {
            dir = new File(override);
        } else {
            File base = null;
            try {
                // Location of the jar or class directory; for a jar file its parent directory is
                // used.
                base = new File(LogConsole.class.getProtectionDomain()
                        .getCodeSource().getLocation().toURI());
                if (!base.isDirectory()) base = base.getAbsoluteFile().getParentFile();
            } catch (Exception ignored) {
                // Falls back to the working directory below.
            }
            if (base == null) base = new File(System.getProperty("user.dir"));
            dir = base;
        }
        // install catches this and continues without file logging.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Cannot create " + dir);
        }
        return dir;
    }

    /** Event sites, routed through RLog to console + file. */
    public static void info(String tag, String msg) { RLog.i(tag, msg); }
    public static void warning(String tag, String msg, Throwable t) { RLog.w(tag, msg, t); }
    public static void error(String tag, String msg, Throwable t) { RLog.e(tag, msg, t); }

    // ----- in-game view (F1) ----------------------------------

    /** Toggle the in-game log view. */
    public static void toggle() {
        // Read before toggling, so the message names the state being entered.
        info("log", "in-game log " + (LogView.visible ? "closed" : "opened"));
        LogView.toggle();
    }

    /**
     * Splits a raw {@link System} stream into lines on one log level. Bytes are
     * accumulated (UTF-8) and passed to RLog only on line breaks, so the
     * common "print a piece, then println a newline" pattern shows as one line
     * instead of leaking a leading blank line.
     */
    private static final class LineOutputStream extends OutputStream {
        private final int level;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream(256);
        LineOutputStream(int level) { this.level = level; }
        /**
         * Only '\n' ends a line; '\r' is dropped so CRLF and LF give the same text. Bytes are
         * decoded together in emit, so multi-byte UTF-8 characters split across writes stay
         * intact.
         */
        public synchronized void write(int b) {
            if (b == '\n') emit();
            else if (b != '\r') line.write(b);
        }
        public synchronized void write(byte[] b, int off, int len) {
            // & 0xff turns a signed byte into the 0..255 value write(int) expects.
            for (int i = off; i < off + len; i++) write(b[i] & 0xff);
        }
        /**
         * A partial line is emitted as its own line; an empty buffer emits nothing, so a flush
         * right after '\n' adds no blank line.
         */
        public synchronized void flush() { if (line.size() > 0) emit(); }
        private void emit() {
            String s = line.toString(StandardCharsets.UTF_8);
            line.reset();
            // Both streams use the "stdout" tag; only the level distinguishes them.
            RLog.log(level, "stdout", s, null);
        }
    }
}
