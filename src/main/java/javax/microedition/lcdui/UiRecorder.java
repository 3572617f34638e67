package javax.microedition.lcdui;

import java.util.Arrays;

/** One frame's drawing, as flat parallel arrays: ints in {@code ops}, objects
 *  (images, strings, fonts, captured rgb arrays) in {@code refs}. */
public final class UiRecorder {
    public static final int CLEAR = 0, CLIP = 1, FILL = 2, LINE = 3,
                            IMAGE = 4, STRING = 5, RGB = 6;

    /** Packed ints: [op, args...]. */
    public int[] ops = new int[8192];
    /**
     * Count of valid ints in ops.
     */
    public int n;
    /** Referenced objects, first {@link #nr} valid. */
    public Object[] refs = new Object[512];
    public int nr;
    /** Commands dropped because the buffer hit its size cap. */
    public int overflow;

    private static final int MAX_INTS = 4_000_000;

    /**
     * Grown arrays are kept for reuse. overflow is not cleared here, so it counts across frames.
     */
    public void reset() {
        n = 0;
        // release last frame's references
        Arrays.fill(refs, 0, nr, null);
        nr = 0;
    }

    /** Grows {@code ops} up to MAX_INTS; false if the command does not fit. */
    private boolean room(int add) {
        // Doubling from 8192 reaches the cap after nine steps: 8192*2^9 is 4,194,304, which min
        // cuts to 4,000,000.
        if (n + add <= ops.length) {
            return true;
        }
        if (ops.length >= MAX_INTS) {
            overflow++;
            return false;            // full: drop the command
        }
        ops = Arrays.copyOf(ops, Math.min(MAX_INTS, ops.length * 2));
        // Re-checked after one growth step; a command that still does not fit is dropped and
        // counted.
        if (n + add <= ops.length) {
            return true;
        }
        overflow++;
        return false;
    }

    private int ref(Object o) {
        // refs has no cap, unlike ops.
        if (nr >= refs.length) {
            refs = Arrays.copyOf(refs, refs.length * 2);
        }
        refs[nr] = o;
        return nr++;
    }

    public void clear() {
        if (!room(1)) {
            return;
        }
        ops[n++] = CLEAR;
    }

    public void clip(int x, int y, int w, int h) {
        if (!room(5)) {
            return;
        }
        ops[n++] = CLIP;
        ops[n++] = x;
        ops[n++] = y;
        ops[n++] = w;
        ops[n++] = h;
    }

    public void fill(int x, int y, int w, int h, int rgba) {
        if (!room(6)) {
            return;
        }
        ops[n++] = FILL;
        ops[n++] = x;
        ops[n++] = y;
        ops[n++] = w;
        ops[n++] = h;
        ops[n++] = rgba;
    }

    public void line(int x1, int y1, int x2, int y2, int rgba) {
        if (!room(6)) {
            return;
        }
        ops[n++] = LINE;
        ops[n++] = x1;
        ops[n++] = y1;
        ops[n++] = x2;
        ops[n++] = y2;
        ops[n++] = rgba;
    }

    public void image(Image img, int x, int y, int sx, int sy, int sw, int sh,
                      int anchor, int transform) {
        if (!room(10)) {
            return;
        }
        ops[n++] = IMAGE;
        ops[n++] = ref(img);
        ops[n++] = x;
        ops[n++] = y;
        ops[n++] = sx;
        ops[n++] = sy;
        ops[n++] = sw;
        ops[n++] = sh;
        ops[n++] = anchor;
        ops[n++] = transform;
    }

    public void string(String str, Font font, int x, int y, int anchor) {
        if (!room(6)) {
            return;
        }
        ops[n++] = STRING;
        ops[n++] = ref(str);
        ops[n++] = ref(font);
        ops[n++] = x;
        ops[n++] = y;
        ops[n++] = anchor;
    }

    /** Capture only the read window, compacted to width*height. */
    public void rgb(int[] rgb, int off, int scan, int w, int h, boolean alpha,
                    int x, int y, int anchor, int transform) {
        // Space is checked before the window is copied, so a dropped command costs no allocation.
        if (!room(9)) {
            return;
        }
        // Copies only the window; e.g. w=3, h=2, scan=5, off=1 copies rgb[1..3] and rgb[6..8].
        int[] win = new int[w * h];
        for (int r = 0; r < h; r++) {
            System.arraycopy(rgb, off + r * scan, win, r * w, w);
        }
        ops[n++] = RGB;
        ops[n++] = ref(win);
        ops[n++] = w;
        ops[n++] = h;
        ops[n++] = alpha ? 1 : 0;
        ops[n++] = x;
        ops[n++] = y;
        ops[n++] = anchor;
        ops[n++] = transform;
    }
}
