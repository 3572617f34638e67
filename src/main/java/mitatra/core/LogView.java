/*
 * Holds shared overlay state in static volatile fields and computes button and panel geometry from
 * the screen size. hit maps a touch to a button id using rect and exportRect, drag turns finger
 * motion into whole-row scrolling, and panelTap claims touches inside the open panel.
 */
package mitatra.core;

public final class LogView {
    private LogView() {}

    public static volatile boolean visible;
    public static volatile boolean mpRace;
    public static volatile boolean pauseButton;
    public static volatile boolean tabHeld;
    public static volatile boolean showLogButton = true;
    public static volatile int menuRowLogical = 18;

    public static final int BTN_LOG = 0;
    public static final int BTN_TAB = 1;

    public static volatile int filter;
    public static volatile boolean exportButton;
    public static final int BTN_EXPORT = 2;

    /**
     * Normally the row height plus 4; with the export button it grows to 8% of the screen height,
     * e.g. h=480 and rowH=9 give max(13, 38) = 38.
     */
    public static int headerH(int h, int rowH) {
        return exportButton ? Math.max(rowH + 4, (int) (h * 0.08f)) : rowH + 4;
    }

    /**
     * Lines up with panelTap's right edge (w - w/20) and top (20% of h); the width is at least 40
     * and at most the smaller of w/4 and four header heights.
     */
    public static void exportRect(int w, int h, int[] r) {
        int right = w - w / 20;
        int py = (int) (h * 0.2f);
        int hdr = headerH(h, rowLogical) - 2;
        int bw = Math.max(40, Math.min(w / 4, hdr * 4));
        r[0] = right - bw - 2;
        r[1] = py + 1;
        r[2] = bw;
        r[3] = hdr;
    }

    public static volatile int rowLogical = 9;
    public static volatile int scroll;
    private static float dragRemainder;

    public static void toggle() {
        visible = !visible;
        scroll = 0;
    }

    /**
     * Buttons are square, 12% of the height (at least 14) with 5% padding; for w=800, h=480 and no
     * pause button the log button starts at x=719 and the tab button at x=638.
     */
    public static void rect(int which, int w, int h, int[] r) {
        long T = Trace.in(0);
        try {
            int pad = Math.max(2, (int) (h * 0.05f));
            int size = Math.max(14, (int) (h * 0.12f));
            int pauseLeft = w - pad - (pauseButton ? size + pad : 0);
            // the tab button sits further left when the log button is shown
            int shift = which != BTN_LOG && showLogButton ? 1 : 0;
            r[0] = pauseLeft - size * (shift + 1) - pad * shift;
            r[1] = pad;
            r[2] = size;
            r[3] = size;
        } finally {
            Trace.out(0, T);
        }
    }

    public static int hit(int x, int y, int w, int h) {
        long T = Trace.in(1);
        try {
            int[] r = new int[4];
            // Each rectangle is widened by 2% of the height (at least 2 px) on every side.
            int slop = Math.max(2, (int) (h * 0.02f));
            for (int which = 0; which < 2; which++) {
                // The tab button counts only while mpRace is set, and the log button only while it
                // is shown; the log button is tested first, so it wins where the widened areas
                // overlap.
                if ((which == BTN_TAB && !mpRace) || (which == BTN_LOG && !showLogButton)) continue;
                rect(which, w, h, r);
                if (x >= r[0] - slop && x < r[0] + r[2] + slop && y >= r[1] - slop && y < r[1] + r[3] + slop) return which;
            }
            if (!visible || !exportButton) return -1;
            exportRect(w, h, r);
            if (x >= r[0] - slop && x < r[0] + r[2] + slop && y >= r[1] - slop && y < r[1] + r[3] + slop) return BTN_EXPORT;
            return -1;
        } finally {
            Trace.out(1, T);
        }
    }

    /**
     * Fractions carry over in dragRemainder: with rowLogical 9, a 4-pixel move scrolls nothing and
     * a following 5-pixel move scrolls one row, and scroll stays at 0 or above.
     */
    public static void drag(float logicalPixels) {
        long T = Trace.in(233);
        try {
            dragRemainder += logicalPixels / Math.max(1, rowLogical);
            int whole = (int) dragRemainder;
            if (whole == 0) return;
            dragRemainder -= whole;
            scroll = Math.max(0, scroll + whole);
        } finally {
            Trace.out(233, T);
        }
    }

    public static boolean panelTap(int x, int y, int w, int h) {
        long T = Trace.in(2);
        try {
            int px = w / 20, py = (int) (h * 0.2f), right = w - w / 20, bottom = h - (h / 40);
            if (x < px || x >= right || y < py || y >= bottom) return false;
            // Taps in the top 8% of the height inside the panel cycle filter through 0, 1 and 2
            // and jump back to the top.
            if (y < py + (int) (h * 0.08f)) {
                filter = (filter + 1) % 3;
                scroll = 0;
            }
            dragRemainder = 0;
            return true;
        } finally {
            Trace.out(2, T);
        }
    }
}
