/*
 * Records function entries and exits when the mitatra.trace system property is true; callers pair
 * in(id) with out(id, the value in returned) in a finally block. Each thread gets a TS, registered
 * in ALL so reports can find other threads' data, holding a ring of recent events and a stack of
 * open calls. Per-id arrays sized from FnTable.NAMES collect call counts and total and maximum
 * times. tick mutes ids called more than 1500 times a second, so they are still counted but no
 * longer timed.
 */
package mitatra.core;

import java.util.ArrayList;

public final class Trace {
    private Trace() {}

    public static final boolean ON = Boolean.getBoolean("mitatra.trace");
    private static final int RING = 256;
    private static final int HOT_PER_SEC = 1500;
    private static final int MAX_STACK = 64;

    public interface FullSink { void line(String s); }

    public static volatile boolean full;
    public static volatile FullSink fullSink;

    /**
     * ring holds id+1 on entry and -(id+1) on exit, so id 0 stays distinguishable from an empty
     * slot; RING is a power of two, so p & (RING - 1) wraps the index. Calls nested deeper than 64
     * raise depth but are not stored.
     */
    public static final class TS {
        public final Thread thread = Thread.currentThread();
        final int[] ring = new int[RING];
        final long[] ringT = new long[RING];
        volatile int pos;
        final int[] stack = new int[MAX_STACK];
        final long[] stackT = new long[MAX_STACK];
        volatile int depth;
    }

    private static final ThreadLocal<TS> LOCAL = new ThreadLocal<TS>() {
        @Override
        protected TS initialValue() {
            TS t = new TS();
            synchronized (ALL) { ALL.add(t); }
            return t;
        }
    };
    private static final ArrayList<TS> ALL = new ArrayList<TS>();

    private static final int N = FnTable.NAMES.length;
    private static final int[] calls = new int[N + 1];
    private static final long[] totalNs = new long[N + 1];
    private static final long[] maxNs = new long[N + 1];
    private static final boolean[] muted = new boolean[N + 1];
    private static final int[] windowCalls = new int[N + 1];
    private static long windowStart = System.nanoTime();

    // returns 0 when the call is not timed, so out() ignores it
    public static long in(int id) {
        if (!ON) return 0L;
        calls[id]++;
        windowCalls[id]++;
        // Muted ids are still counted above; full mode times them anyway.
        if (muted[id] && !full) return 0L;
        TS t = LOCAL.get();
        long now = System.nanoTime();
        int p = t.pos;
        t.ring[p & (RING - 1)] = id + 1;
        t.ringT[p & (RING - 1)] = now;
        t.pos = p + 1;
        int d = t.depth;
        if (d < MAX_STACK) { t.stack[d] = id; t.stackT[d] = now; }
        t.depth = d + 1;
        FullSink s = fullSink;
        if (full && s != null) s.line(indent(d) + "> " + FnTable.NAMES[id]);
        // A timestamp of exactly 0 becomes 1, since out treats 0 as not timed.
        return now == 0 ? 1 : now;
    }

    public static void out(int id, long tIn) {
        if (!ON || tIn == 0) return;
        TS t = LOCAL.get();
        long now = System.nanoTime();
        int p = t.pos;
        t.ring[p & (RING - 1)] = -(id + 1);
        t.ringT[p & (RING - 1)] = now;
        t.pos = p + 1;
        // depth never goes below 0, and the exit line uses the lowered depth so it is indented
        // like its entry line.
        int d = t.depth - 1;
        t.depth = d < 0 ? 0 : d;
        long took = now - tIn;
        totalNs[id] += took;
        if (took > maxNs[id]) maxNs[id] = took;
        FullSink s = fullSink;
        if (full && s != null) s.line(indent(d) + "< " + FnTable.NAMES[id] + " " + (took / 1000) + "us");
        if (took > FnTable.SLOW_NS[id])
            RLog.w("slow", FnTable.NAMES[id] + " took " + (took / 1000000) + " ms");
    }

    private static String indent(int d) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(d, 20); i++) sb.append("  ");
        return sb.toString();
    }

    public static void tick() {
        long now = System.nanoTime();
        long dt = now - windowStart;
        // Rates are measured over windows of at least 0.9 s; 1600 calls in a 1 s window is 1600/s,
        // above 1500, so the id is muted, and nothing here unmutes it.
        if (dt < 900000000L) return;
        for (int id = 0; id < N; id++) {
            int c = windowCalls[id];
            if (!muted[id] && c * 1000000000L / dt > HOT_PER_SEC) {
                muted[id] = true;
                RLog.i("trace", "auto-muted hot function (timing off, counting only): "
                        + FnTable.NAMES[id] + " ~" + (c * 1000L / (dt / 1000000)) + "/s");
            }
            windowCalls[id] = 0;
        }
        windowStart = now;
    }

    /**
     * Clears counts and timings only; muted flags and the rate window are kept.
     */
    public static void resetStats() {
        for (int id = 0; id < N; id++) { calls[id] = 0; totalNs[id] = 0; maxNs[id] = 0; }
    }

    public static String topSummary(int n) {
        boolean[] used = new boolean[N];
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < n; k++) {
            int best = -1;
            for (int id = 0; id < N; id++) {
                if (used[id] || totalNs[id] <= 0) continue;
                if (best < 0 || totalNs[id] > totalNs[best]) best = id;
            }
            if (best < 0) break;
            used[best] = true;
            sb.append("\n    ").append(FnTable.NAMES[best])
                .append("  calls=").append(calls[best])
                .append(" total=").append(totalNs[best] / 1000000).append("ms")
                .append(" max=").append(maxNs[best] / 1000).append("us");
        }
        return sb.toString();
    }

    public static String recent(Thread t, int tail) {
        TS ts = null;
        synchronized (ALL) {
            for (TS c : ALL) if (c.thread == t) { ts = c; break; }
        }
        if (ts == null) return "    (no trace for thread " + (t == null ? "?" : t.getName()) + ")";
        int p = ts.pos;
        // Before the ring wraps, only pos events exist; a negative pos counts as a full ring. With
        // pos 300 and tail 10 it prints events 290 to 299, oldest first, each with its age in ms.
        int avail = p < 0 || p >= RING ? RING : p;
        int from = p - Math.min(tail, avail);
        StringBuilder sb = new StringBuilder();
        long now = System.nanoTime();
        for (int e = from; e < p; e++) {
            int v = ts.ring[e & (RING - 1)];
            long age = (now - ts.ringT[e & (RING - 1)]) / 1000000;
            sb.append("\n    -").append(age).append("ms ")
                .append(v > 0 ? "> " : "< ").append(FnTable.NAMES[Math.abs(v) - 1]);
        }
        return sb.toString();
    }

    public static String stack(Thread t) {
        TS ts = null;
        synchronized (ALL) {
            for (TS c : ALL) if (c.thread == t) { ts = c; break; }
        }
        if (ts == null) return "    (none)";
        int d = Math.min(ts.depth, MAX_STACK);
        long now = System.nanoTime();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < d; i++) {
            sb.append("\n    ").append(FnTable.NAMES[ts.stack[i]])
                .append("  (running ").append((now - ts.stackT[i]) / 1000000).append(" ms)");
        }
        return d == 0 ? "    (empty)" : sb.toString();
    }
}
