/*
 * Keeps an in-memory history of the last 600 formatted log lines and forwards each line to a
 * pluggable Sink. When no sink is set, info goes to standard output and warnings and errors to
 * standard error. All logging funnels through the synchronized log, which also guards recent and
 * count. caught rate-limits repeated exceptions, and threadReport combines a thread's Java stack
 * with the call records kept by Trace.
 */
package mitatra.core;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public final class RLog {
    private RLog() {}

    private static volatile Sink sink;

    public static final int INFO = 0;
    public static final int WARN = 1;
    public static final int ERROR = 2;

    public interface Sink { void write(int level, String line); }

    public static void setSink(Sink s) { sink = s; }

    private static final ArrayDeque<String> RECENT = new ArrayDeque<String>();
    private static final int MAX_RECENT = 600;
    private static int total;
    private static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm:ss.SSS");

    public static void i(String tag, String msg) { log(INFO, tag, msg, null); }
    public static void w(String tag, String msg) { log(WARN, tag, msg, null); }
    public static void w(String tag, String msg, Throwable t) { log(WARN, tag, msg, t); }
    public static void e(String tag, String msg) { log(ERROR, tag, msg, null); }
    public static void e(String tag, String msg, Throwable t) { log(ERROR, tag, msg, t); }

    public static synchronized void log(int level, String tag, String msg, Throwable t) {
        StringBuilder sb = new StringBuilder(128);
        // SimpleDateFormat is not thread-safe, so its use is guarded by its own lock.
        synchronized (TIME) { sb.append(TIME.format(new Date())); }
        sb.append(level == ERROR ? " E " : level == WARN ? " W " : " I ");
        sb.append('[').append(tag).append("] ").append(msg);
        sb.append("  {").append(Thread.currentThread().getName()).append('}');
        if (t != null) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            sb.append('\n').append(sw.toString().trim());
        }
        String line = sb.toString();
        RECENT.addLast(line);
        // total counts every line ever logged, so it keeps rising after old lines fall out of
        // RECENT.
        total++;
        while (RECENT.size() > MAX_RECENT) RECENT.removeFirst();
        Sink s = sink;
        if (s != null) {
            // A failing sink is ignored so that logging never throws into the caller.
            try { s.write(level, line); } catch (Throwable ignored) { }
        } else if (level == INFO) {
            System.out.println(line);
        } else {
            System.err.println(line);
        }
    }

    public static synchronized int count() { return total; }

    /**
     * Returns the last n lines, oldest first, taken from a copy so that later logging does not
     * change the result.
     */
    public static synchronized List<String> recent(int n) {
        List<String> all = new ArrayList<String>(RECENT);
        int from = Math.max(0, all.size() - n);
        return all.subList(from, all.size());
    }

    private static final HashMap<String, int[]> CAUGHT = new HashMap<String, int[]>();

    public static void caught(String where, Throwable t) {
        if (t == null) return;
        if (t instanceof SocketTimeoutException) return;
        // Repeats are grouped by place, exception class and message; SocketTimeoutException is
        // never logged here.
        String key = where + "|" + t.getClass().getName() + "|" + t.getMessage();
        int n;
        synchronized (CAUGHT) {
            int[] c = CAUGHT.get(key);
            if (c == null) {
                // To bound memory, the whole table is dropped once it holds over 500 keys, which
                // restarts every count.
                if (CAUGHT.size() > 500) CAUGHT.clear();
                c = new int[1];
                CAUGHT.put(key, c);
            }
            n = ++c[0];
        }
        // log the first occurrence with its stack trace, then only every 50th repeat
        if (n == 1) log(WARN, "caught", where + ": " + t, t);
        else if (n % 50 == 0)
            log(WARN, "caught", where + ": " + t + "  (repeated " + n + " times)", null);
    }

    public static String threadReport(Thread t, int tail) {
        StringBuilder sb = new StringBuilder();
        sb.append("thread ").append(t.getName()).append(" state=").append(t.getState());
        StackTraceElement[] st = t.getStackTrace();
        // Only the top 25 Java frames are kept.
        for (int i = 0; i < Math.min(st.length, 25); i++) sb.append("\n    at ").append(st[i]);
        sb.append("\n  traced call stack:").append(Trace.stack(t));
        sb.append("\n  last ").append(tail).append(" traced calls:").append(Trace.recent(t, tail));
        return sb.toString();
    }
}
