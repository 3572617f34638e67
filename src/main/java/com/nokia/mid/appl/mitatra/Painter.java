/*
 * Runs a pixel-art editor on an ARGB array that it edits in place, with `w` by `h` pixels stored
 * row by row at index `y * w + x`. Pointer, wheel, key and panel input flow through
 * `down`/`move`/`up`, `wheel`, `rawKey` and `action` into the drawing routines. Every edit first
 * calls `snapshot`, and the routines that change `px` set `dirtyView` so that `draw` rebuilds the
 * zoomed `view` buffer. `draw` also measures the side panel: it records the slider rectangles in
 * `sl` and the content height in `panelContent`, and `down`/`move`/`wheel` read these later for
 * hit-testing and scroll clamping, so a `draw` must come before the sliders can be grabbed. List
 * pickers are opened through `showList` with ids 50 to 54; the chosen entries are applied by
 * `template`, `copyStock`, `bgTemplate`, `roadTemplate` and `importPng`.
 */
package com.nokia.mid.appl.mitatra;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import javax.microedition.lcdui.Graphics;

import mitatra.core.Lang;
import mitatra.core.RLog;
import mitatra.core.Trace;

/**
 * Pixel-art editor for sprites, backgrounds and road tiles - with undo/redo,
 * line/rectangle/oval, fill, mirror and zoom/pan.
 */
final class Painter {
    /**
     * Kinds of art being edited. `K_ROAD` changes how `roll` and `importPng` work and is the only
     * kind `roadTemplate` accepts; `K_BG` is the only kind `bgTemplate` accepts, and `draw` picks
     * the kind-specific buttons from it.
     */
    static final int K_SPRITE = 1, K_BG = 2, K_ROAD = 3;

    /**
     * Stored only for the owning editor; the painting code itself never reads `kind` for slot
     * purposes.
     */
    final int kind;
    final int slot;
    /**
     * Art size in pixels; `px` must hold exactly `w * h` entries, because every index is computed
     * as `y * w + x`.
     */
    final int w, h;
    /** The art being painted, by reference - edits land directly in it. */
    final int[] px;
    /**
     * When false, `put` and `flood` force the alpha byte to `0xFF`, the eraser is neither offered
     * nor reachable by key, and CLEAR fills with the opaque sky colour instead of transparent 0.
     */
    private final boolean alpha;
    private final MapEditor ed;
    private final String title;

    /**
     * Index into `TOOL_NAMES`: 0 pencil, 1 eraser, 2 fill, 3 pick, and 4 to 6 the shapes
     * (`T_LINE`, `T_RECT`, `T_OVAL`).
     */
    private int tool;
    /**
     * Side length of the square `stamp`, from 1 to 3, set by the three brush buttons.
     */
    private int brush = 1;
    private int color = 0xFFE02020;
    /**
     * Mirror mode makes `stamp` and `span` also paint at `w - 1 - x`.
     */
    private boolean mirror;
    private boolean painting;
    private boolean panning;
    /**
     * Set by anything that changes `px` (or by `setZoom`); `draw` rebuilds `view` only while it is
     * true or the zoom differs from `viewZoom`.
     */
    private boolean dirtyView = true;
    private boolean shapeFill;
    /**
     * Copy of `px` taken when a shape drag starts. Each move copies it back before redrawing, so
     * the live preview never piles up earlier previews.
     */
    private int[] shapeBase;

    /**
     * `panelContent` is measured by `draw`; scrolling is clamped to 0 up to `panelContent - (H -
     * TB)`, and that range is 0 when everything fits.
     */
    private int panelScroll, panelContent;

    /** Drag state of the three colour sliders: which one each pointer grabbed. */
    private final int[] sliderDrag = {-1, -1, -1};
    /**
     * Per pointer slot: the press landed in the side panel but on no slider, so its vertical drags
     * scroll the panel.
     */
    private final boolean[] pnl = new boolean[3];
    /**
     * Slider hit rectangles `{x, y, width, height}` written by `draw`. An entry is null while that
     * slider is not fully inside the panel's visible area, which makes it ungrabbable.
     */
    private final int[][] sl = new int[3][];
    /**
     * The PNG list last shown by `openImport`; `importPng` receives an index into it.
     */
    private File[] importFiles;

    /**
     * Screen pixels per art pixel. The constructor picks 1 to 12; `setZoom` allows 1 to 16.
     */
    private int zoom;
    /**
     * Offsets added to the centred image origin in `ox()`/`oy()`.
     */
    private int panX, panY;
    /**
     * Art pixel where the freehand stroke last ended; the next move draws a line from here.
     */
    private int lastX = -1, lastY = -1;
    /** The slot whose pointer started the current stroke. */
    private int strokeSlot = -1;
    /**
     * Art pixel where the current shape drag began.
     */
    private int shapeX, shapeY;
    /**
     * Zoom that `view` was built for; -1 forces the first build.
     */
    private int viewZoom = -1;
    /**
     * Whole-image copies of `px`, newest last, capped at 25 by `snapshot`.
     */
    private final ArrayList<int[]> undo = new ArrayList<int[]>();
    private final ArrayList<int[]> redo = new ArrayList<int[]>();
    /**
     * Zoomed copy of `px` (`vw2` by `vh2`), with a checkerboard composited under transparent
     * pixels, ready for `drawRGB`.
     */
    private int[] view;
    private int vw2, vh2;
    /** Per pointer: last position and whether it is down on the canvas. */
    private final int[] fx = new int[3];
    private final int[] fy = new int[3];
    private final boolean[] fdown = new boolean[3];

    /**
     * Distance between the two canvas pointers at the last pinch step, or 0 when no pinch is
     * active.
     */
    private double pinch;

    /**
     * Panel action ids. `draw` registers them as `actionCode(id)` (2000 + id) and `action` takes
     * the bare id. `P_TOOL`, `P_BRUSH` and `P_COL` are range bases: tools 10 to 16, brushes 20 to
     * 22, colours 100 to 123.
     */
    static final int P_UNDO = 1, P_REDO = 2, P_CANCEL = 3, P_DONE = 4;
    static final int P_TOOL = 10, P_BRUSH = 20, P_MIRROR = 30, P_CLEAR = 31, P_TEMPL = 32;
    static final int P_STOCK = 33, P_ZIN = 34, P_ZOUT = 35, P_FLIPH = 36, P_FLIPV = 37;
    static final int P_ROLL = 38, P_SHAPEFILL = 39, P_HEX = 40, P_IMPORT = 41, P_BGTPL = 42;
    static final int P_ROADTPL = 43, P_SEAM = 44, P_COL = 100;

    /**
     * Order must match the `tool` values, since `draw` and `action` index this array with `tool`.
     */
    private static final String[] TOOL_NAMES = {"PENCIL","ERASER","FILL","PICK","LINE","RECT","OVAL"};
    private static final int T_LINE = 4, T_RECT = 5, T_OVAL = 6;
    static final String[] TEMPLATES = {"TREE", "PINE", "BUSH", "ROCK", "POLE + SIGN", "HOUSE"};
    static final String[] STOCK = {
        "SPRITE 1 (THEME)", "SPRITE 2 (THEME)", "SPRITE 3 (THEME)", "FINISH GATE", "CHECKPOINT POST", "SPECTATOR"
    };
    /**
     * Parallel to `STOCK`: entry k gives the sprite type passed to `stockSprite` for list entry k.
     */
    private static final int[] STOCK_TYPES = {0, 1, 2, 3, 5, 6};

    /**
     * 24 swatches; `draw` lays them out six per row, giving four rows.
     */
    private final int[] pal = {
        0xFF000000, 0xFF404040, 0xFF808080, 0xFFC0C0C0, 0xFFFFFFFF, 0xFF7A4A28,
        0xFFB07840, 0xFFE8C898, 0xFF800000, 0xFFE02020, 0xFFFF8020, 0xFFFFE030,
        0xFF206020, 0xFF30B030, 0xFF90E050, 0xFF106060, 0xFF2050C0, 0xFF50A0FF,
        0xFFA0D8FF, 0xFF402080, 0xFF9050E0, 0xFFE070C0, 0xFF603030, 0xFFFFC8C8
    };

    /**
     * Starts with the largest whole zoom at which the art fits the available area, using 40 as the
     * minimum for each extent. Example: an available area of 400 by 300 with a 32x32 image gives
     * min(12, 9) = 9, which is then clamped to the range 1 to 12.
     */
    Painter(MapEditor ed, int kind, int slot, int[] px, int w, int h, boolean alpha, String title) {
        this.ed = ed; this.kind = kind; this.slot = slot;
        this.px = px; this.w = w; this.h = h; this.alpha = alpha; this.title = title;
        int avW = Math.max(40, ed.W0() - ed.PW), avH = Math.max(40, ed.H0() - ed.TB);
        zoom = Math.max(1, Math.min(12, Math.min(avW / w, avH / h)));
    }

    /**
     * Called before each edit. A new edit invalidates the redo chain, and the oldest copy is
     * dropped once there are more than 25.
     */
    private void snapshot() {
        undo.add(px.clone());
        if (undo.size() > 25) {
            undo.remove(0);
        }
        redo.clear();
    }

    /**
     * Saves the current image to `redo`, then copies the newest undo copy back into `px` with
     * `arraycopy`. Copying into the array, rather than swapping arrays, keeps `px` the same array
     * that the editor handed in.
     */
    private void doUndo() {
        long trace = Trace.in(469);
        try {
            if (undo.isEmpty()) {
                return;
            }
            redo.add(px.clone());
            System.arraycopy(undo.remove(undo.size() - 1), 0, px, 0, px.length);
            dirtyView = true;
        } finally {
            Trace.out(469, trace);
        }
    }

    /**
     * The reverse of `doUndo`. It bypasses `snapshot`, so the remaining redo entries survive and a
     * chain of redos can continue.
     */
    private void doRedo() {
        long trace = Trace.in(470);
        try {
            if (redo.isEmpty()) {
                return;
            }
            undo.add(px.clone());
            System.arraycopy(redo.remove(redo.size() - 1), 0, px, 0, px.length);
            dirtyView = true;
        } finally {
            Trace.out(470, trace);
        }
    }

    /**
     * Writes one pixel, silently ignoring coordinates outside the image; this is what lets
     * brushes, mirror and shapes run past the edges.
     */
    private void put(int x, int y, int c) {
        if (x < 0 || y < 0 || x >= w || y >= h) {
            return;
        }
        px[y * w + x] = alpha ? c : c | 0xFF000000;
    }

    /**
     * Paints a brush-sized square at an art pixel. The eraser writes 0, which `put` turns into
     * opaque black when the art has no alpha.
     */
    private void stamp(int x, int y) {
        long trace = Trace.in(471);
        try {
            int c = tool == 1 ? 0 : color;
            // Offsets of the square: brush 1 covers 0..0, brush 2 covers 0..1 (because `-(1)/2`
            // truncates to 0), and brush 3 covers -1..1, so even sizes extend right and down.
            int off = -(brush - 1) / 2, end = brush / 2;
            for (int dy = off; dy <= end; dy++) {
                for (int dx = off; dx <= end; dx++) {
                    put(x + dx, y + dy, c);
                    if (mirror) {
                        put(w - 1 - (x + dx), y + dy, c);
                    }
                }
            }
            dirtyView = true;
        } finally {
            Trace.out(471, trace);
        }
    }

    /** Bresenham line so fast drags leave no gaps. */
    private void line(int x0, int y0, int x1, int y1) {
        long trace = Trace.in(472);
        try {
            // Integer Bresenham line with `dy` kept negative: `err` tracks the combined error and
            // `e2` decides whether to step in x, in y, or in both (a diagonal step). Every visited
            // pixel is stamped with the brush.
            int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0);
            int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1, err = dx + dy, i;
            // The 4000-step cap bounds the loop; a longer line stops after 4000 stamps.
            for (i = 0; i < 4000; i++) {
                stamp(x0, y0);
                if (x0 == x1 && y0 == y1) {
                    break;
                }
                int e2 = 2 * err;
                if (e2 >= dy) {
                    err += dy;
                    x0 += sx;
                }
                if (e2 <= dx) {
                    err += dx;
                    y0 += sy;
                }
            }
        } finally {
            Trace.out(472, trace);
        }
    }

    /**
     * Four-connected flood fill that replaces every pixel reachable from (x, y) whose ARGB value
     * exactly equals the starting pixel's value.
     */
    private void flood(int x, int y) {
        long trace = Trace.in(473);
        try {
            if (x < 0 || y < 0 || x >= w || y >= h) {
                return;
            }
            int target = px[y * w + x], fill = alpha ? color : color | 0xFF000000;
            // Needed for termination: if the fill colour equals the target, filled pixels would
            // still match and keep being pushed.
            if (target == fill) {
                return;
            }
            // The stack holds pixel indices, not coordinates. A pixel can be pushed again by
            // several neighbours before it is filled, so the array has room for four pushes per
            // pixel and the guard below never drops one.
            int[] stack = new int[w * h * 4 + 8];
            int sp = 0;
            stack[sp++] = y * w + x;
            while (sp > 0) {
                int p = stack[--sp];
                // A pixel may be queued more than once; the duplicate pops after the first copy
                // has been filled, and this check skips it.
                if (px[p] != target) {
                    continue;
                }
                px[p] = fill;
                // The index is turned back into a column and row to decide which neighbours exist;
                // the column check stops the fill from wrapping from one row's edge onto the next
                // row.
                int px2 = p % w, py = p / w;
                if (px2 > 0 && sp < stack.length - 4) {
                    stack[sp++] = p - 1;
                }
                if (px2 < w - 1 && sp < stack.length - 4) {
                    stack[sp++] = p + 1;
                }
                if (py > 0 && sp < stack.length - 4) {
                    stack[sp++] = p - w;
                }
                if (py < h - 1 && sp < stack.length - 4) {
                    stack[sp++] = p + w;
                }
            }
            dirtyView = true;
        } finally {
            Trace.out(473, trace);
        }
    }

    /**
     * Width of the image area, left of the side panel.
     */
    private int areaW() {
        return ed.W - ed.PW;
    }

    /**
     * Screen x of art column 0: the image is centred in the area and then shifted by the pan.
     * Example: area 400, w 32, zoom 9 gives (400 - 288) / 2 = 56 plus `panX`.
     */
    private int ox() {
        return (areaW() - w * zoom) / 2 + panX;
    }

    /**
     * Same as `ox()` vertically, but centred in the region below the top bar, which starts at
     * `TB`.
     */
    private int oy() {
        return ed.TB + (ed.H - ed.TB - h * zoom) / 2 + panY;
    }

    /**
     * Uses floor rather than integer division so that points left of the image map to negative
     * columns. Example: 3 screen pixels left of `ox()` at zoom 9 gives -1 instead of 0, so `put`
     * rejects the point.
     */
    private int pixX(int sx) {
        return (int) Math.floor((sx - ox()) / (double) zoom);
    }

    private int pixY(int sy) {
        return (int) Math.floor((sy - oy()) / (double) zoom);
    }

    /**
     * Routes a press. The top bar is ignored; in the side panel a press either grabs a slider or
     * starts a panel scroll; on the canvas it starts a pan, pick, fill, shape or freehand stroke,
     * in that order of precedence.
     */
    void down(int slot, int x, int y, int button, int modifiers) {
        long trace = Trace.in(474);
        try {
            fx[slot] = x;
            fy[slot] = y;
            // Clears any state the slot kept from its previous press before the press is
            // classified again.
            sliderDrag[slot] = -1;
            pnl[slot] = false;
            if (y < ed.TB) {
                return;
            }
            if (x >= areaW()) {
                //got a slider ?
                for (int k = 0; k < 3; k++) {
                    int[] u = sl[k];
                    if (u != null && x >= u[0] && x < u[0] + u[2] && y >= u[1] && y < u[1] + u[3]) {
                        sliderDrag[slot] = k;
                        setChannel(k, x);
                        return;
                    }
                }
                pnl[slot] = true;
                return;
            }
            // The pointer is marked down before counting, so a second finger sees a count of 2.
            fdown[slot] = true;
            //any button but the first, or a second finger, pans
            if (canvasPointers() >= 2 || button != 1) {
                panning = true;
                painting = false;
                shapeBase = null;
                pinch = pinchNow();
                return;
            }
            // Pick samples at once without a snapshot, because it does not change `px`.
            if (tool == 3) {
                pickAt(x, y);
                return;
            }

            int ix = pixX(x), iy = pixY(y);

            // Fill is a one-shot edit: one snapshot, one flood, and no stroke state.
            if (tool == 2) {
                snapshot();
                flood(ix, iy);
                return;
            }

            snapshot();
            // Shapes keep a clean copy of the image, taken after the snapshot, so each move can
            // redraw the preview over it. The first call draws the one-pixel preview at the
            // anchor.
            if (tool >= T_LINE) {
                shapeBase = px.clone();
                shapeX = ix;
                shapeY = iy;
                painting = true;
                strokeSlot = slot;
                drawShape(ix, iy, ix, iy);
            } else {
                painting = true;
                strokeSlot = slot;
                lastX = ix;
                lastY = iy;
                stamp(ix, iy);
            }
        } finally {
            Trace.out(474, trace);
        }
    }

    /**
     * Handles a drag for one pointer slot, using the branch that its `down` set up. The new
     * position is stored before any branch so that `pinchNow` measures current positions.
     */
    void move(int slot, int x, int y, int buttons) {
        long trace = Trace.in(475);
        try {
            int ox2 = fx[slot], oy2 = fy[slot];
            fx[slot] = x;
            fy[slot] = y;
            if (sliderDrag[slot] >= 0) {
                setChannel(sliderDrag[slot], x);
                return;
            }
            // Dragging up (y decreasing) raises `panelScroll`, which moves the content up, and the
            // result is clamped to the scrollable range.
            if (pnl[slot]) {
                panelScroll = Math.max(0, Math.min(Math.max(0, panelContent - (ed.H - ed.TB)),
                        panelScroll - (y - oy2)));
                return;
            }
            int fingers = canvasPointers();
            // Pinch zoom scales the zoom by the ratio of finger distances. Example: zoom 6, with
            // the distance going from 100 to 150, gives round(9.0) = 9. Distances of 8 or less are
            // ignored.
            if (fingers >= 2 || panning) {
                if (fingers >= 2) {
                    double d = pinchNow();
                    if (pinch > 8 && d > 8) {
                        int nz = (int) Math.round(zoom * d / pinch);
                        if (nz != zoom) {
                            setZoom(nz);
                        }
                    }
                    pinch = d;
                }
                // With two fingers, each finger's move adds its delta, so halving each delta makes
                // the pan roughly follow their average. The halving uses integer division, so a
                // move of 1 pixel adds nothing.
                panX += (x - ox2) / (fingers >= 2 ? 2 : 1);
                panY += (y - oy2) / (fingers >= 2 ? 2 : 1);
                return;
            }
            // Only the pointer that started the stroke extends it; other pointers cannot add to
            // it.
            if (painting && slot == strokeSlot) {
                int ix = pixX(x), iy = pixY(y);
                if (shapeBase != null) {
                    System.arraycopy(shapeBase, 0, px, 0, px.length);
                    drawShape(shapeX, shapeY, ix, iy);
                    dirtyView = true;
                } else {
                    // Joins the previous point to the current one so that fast drags leave no
                    // gaps.
                    line(lastX, lastY, ix, iy);
                    lastX = ix;
                    lastY = iy;
                }
            } else if (tool == 3 && x < areaW() && y >= ed.TB) {
                //held eyedropper samples as it drags
                pickAt(x, y);
            }
        } finally {
            Trace.out(475, trace);
        }
    }

    /**
     * Releases a pointer slot. The stroke ends only if this slot owned it. Panning stays on while
     * any canvas pointer is still down, so lifting one finger of a two-finger pan leaves the other
     * finger panning.
     */
    void up(int slot, int x, int y) {
        long trace = Trace.in(476);
        try {
            fdown[slot] = false;
            sliderDrag[slot] = -1;
            pnl[slot] = false;
            if (slot == strokeSlot) {
                painting = false;

                strokeSlot = -1;
                shapeBase = null;
            }
            int n = 0;
            for (int k = 0; k < fdown.length; k++) {
                if (fdown[k]) {
                    n++;
                }
            }
            if (n == 0) {
                panning = false;

                pinch = 0;
            } else if (n < 2) {
                pinch = 0;
            }
        } finally {
            Trace.out(476, trace);
        }
    }

    /**
     * Returns the distance between the lowest-numbered down pointer and the highest-numbered one
     * (`second` is overwritten by later slots), or 0 when fewer than two pointers are down.
     */
    private double pinchNow() {
        long trace = Trace.in(477);
        try {
            int first = -1, second = -1;
            for (int k = 0; k < fdown.length; k++) {
                if (fdown[k]) {
                    if (first < 0) {
                        first = k;
                    } else {
                        second = k;
                    }
                }
            }
            if (second < 0) {
                return 0;
            }
            return Math.hypot(fx[first] - fx[second], fy[first] - fy[second]);
        } finally {
            Trace.out(477, trace);
        }
    }

    /**
     * Copies a canvas pixel into the current colour. Fully transparent pixels and points off the
     * image are ignored, and the result is always made opaque.
     */
    private void pickAt(int x, int y) {
        long trace = Trace.in(478);
        try {
            int ix = pixX(x), iy = pixY(y);
            if (ix < 0 || iy < 0 || ix >= w || iy >= h) {
                return;
            }
            int c = px[iy * w + ix];
            if ((c >>> 24) == 0) {
                return;
            }
            color = c | 0xFF000000;
            if (tool == 3) {
                tool = 0;
            }
        } finally {
            Trace.out(478, trace);
        }
    }

    /**
     * The single place where zoom is clamped to 1..16. It marks the view dirty so that `draw`
     * rebuilds it.
     */
    private void setZoom(int z) {
        zoom = Math.max(1, Math.min(16, z));
        dirtyView = true;
    }

    /** Mouse wheel - over the image it zooms, over the panel it scrolls. */
    void wheel(int clicks, int x, int y) {
        long trace = Trace.in(538);
        try {
            if (x >= areaW()) {
                panelScroll = Math.max(0, Math.min(Math.max(0, panelContent - (ed.H - ed.TB)),
                        panelScroll + clicks * 14));
            } else {
                setZoom(zoom - clicks);
            }
        } finally {
            Trace.out(538, trace);
        }
    }

    /**
     * Counts pointers that are down on the canvas. Panel and slider presses never set `fdown`, so
     * they are not counted.
     */
    private int canvasPointers() {
        int n = 0;
        for (int k = 0; k < fdown.length; k++) {
            if (fdown[k]) {
                n++;
            }
        }
        return n;
    }

    /**
     * Hands back to the MapEditor's `painterClosed`. `px` itself is not restored here.
     */
    void cancel() {
        ed.painterClosed();
    }

    /**
     * Keyboard handling. With ctrl, Z undoes, shift+Z or Y redoes, and every other ctrl key is
     * swallowed. Without ctrl, letters choose tools or toggle mirror and solid shapes, and the
     * listed codes change the zoom or call `cancel`.
     */
    void rawKey(int k, boolean ctrl, boolean shift) {
        long trace = Trace.in(479);
        try {
            if (ctrl) {
                switch (k) {
                    case 'Z':
                        if (shift) {
                            doRedo();
                        } else {
                            doUndo();
                        }
                        break;
                    case 'Y':
                        doRedo();
                        break;
                    default:
                        break;
                }
                return;
            }
            switch (k) {
                case 'P':
                    tool = 0;
                    break;
                case 'E':
                    // The eraser key does nothing when the art has no alpha, matching the panel,
                    // which does not list the eraser then.
                    if (alpha) {
                        tool = 1;
                    }
                    break;
                case 'F':
                    tool = 2;
                    break;
                case 'I':
                    tool = 3;
                    break;
                case 'L':
                    tool = T_LINE;
                    break;
                case 'R':
                    tool = T_RECT;
                    break;
                case 'O':
                    tool = T_OVAL;
                    break;
                case 'M':
                    mirror = !mirror;
                    break;
                case 'X':
                    shapeFill = !shapeFill;
                    break;
                case '=':
                case 107:
                case 521:
                    setZoom(zoom + 1);
                    break;
                case '-':
                case 109:
                    setZoom(zoom - 1);
                    break;
                case 27:
                    cancel();
                    break;
                default:
                    break;
            }
        } finally {
            Trace.out(479, trace);
        }
    }

    /**
     * Handles a panel button by bare id. The palette, tool and brush ranges are checked before the
     * switch; brushes 20 to 22 map to sizes 1 to 3.
     */
    void action(int id, int extra) {
        long trace = Trace.in(480);
        try {
            if (id >= P_COL && id < P_COL + pal.length) {
                color = pal[id - P_COL];
                // Choosing a colour while erasing or picking switches to the pencil so that the
                // next stroke paints with that colour.
                if (tool == 1 || tool == 3) {
                    tool = 0;
                }
                return;
            }
            if (id >= P_TOOL && id < P_TOOL + TOOL_NAMES.length) {
                tool = id - P_TOOL;
                return;
            }
            if (id >= P_BRUSH && id < P_BRUSH + 3) {
                brush = 1 + (id - P_BRUSH);
                return;
            }
            switch (id) {
                case P_UNDO:
                    doUndo();
                    break;
                case P_REDO:
                    doRedo();
                    break;
                case P_CANCEL:
                    cancel();
                    break;
                case P_DONE:
                    ed.painterDone(this);
                    break;
                case P_MIRROR:
                    mirror = !mirror;
                    break;
                case P_CLEAR:
                    // CLEAR can be undone. Alpha art becomes fully transparent; opaque art takes
                    // the sky colour with its alpha forced to `0xFF`.
                    snapshot();
                    Arrays.fill(px, alpha ? 0 : 0xFF000000 | ed.md.skyColor());
                    dirtyView = true;
                    break;
                case P_TEMPL:
                    // List ids 50 to 53 passed to `showList` identify which picker was opened.
                    ed.showList(Lang.t("TEMPLATE"), Lang.tl(TEMPLATES), 50);
                    break;
                case P_STOCK:
                    ed.showList(Lang.t("COPY A STOCK SPRITE"), Lang.tl(STOCK), 51);
                    break;
                case P_ZIN:
                    setZoom(zoom + 1);
                    break;
                case P_ZOUT:
                    setZoom(zoom - 1);
                    break;
                case P_FLIPH:
                    flip(true);
                    break;
                case P_FLIPV:
                    flip(false);
                    break;
                case P_ROLL:
                    roll();
                    break;
                case P_SHAPEFILL:
                    shapeFill = !shapeFill;
                    break;
                case P_HEX:
                    hexColor();
                    break;
                case P_IMPORT:
                    openImport();
                    break;
                case P_BGTPL:
                    ed.showList(Lang.t("BACKGROUND TEMPLATE"), Lang.tl(MapTemplates.BG_NAMES), 52);
                    break;
                case P_ROADTPL:
                    ed.showList(Lang.t("ROAD SURFACE (TILES 0 + 5)"), Lang.tl(MapTemplates.ROAD_NAMES), 53);
                    break;
                case P_SEAM:
                    seamless();
                    break;
                default:
                    break;
            }
        } finally {
            Trace.out(480, trace);
        }
    }

    /**
     * Replaces the whole image with a drawn preset. `kind` here is the template index, not the art
     * kind, and the image is cleared to transparent first. Sizes are percentages of `w` and `h`,
     * so presets scale with the box. Example: for the TREE in a 32x48 box, cx = 16 and the trunk
     * half-width is max(1, 32/12) = 2, so the trunk covers x 14..18 from y 26 to 47, and its left
     * column is lighter.
     */
    void template(int kind) {
        long trace = Trace.in(481);
        try {
            snapshot();
            Arrays.fill(px, 0);
            int cx = w / 2;
            switch (kind) {
                case 0:
                    //TREE
                    rect(cx - Math.max(1, w / 12), h * 55 / 100, cx + Math.max(1, w / 12), h - 1,
                            0xFF6A4020);
                    rect(cx - Math.max(1, w / 12), h * 55 / 100, cx - Math.max(1, w / 12) + 1, h - 1,
                            0xFF8A5A30);
                    ellipse(cx, h * 32 / 100, w * 46 / 100, h * 30 / 100, 0xFF1F7A2A);
                    ellipse(cx - w / 12, h * 28 / 100, w * 30 / 100, h * 20 / 100, 0xFF35A83C);
                    ellipse(cx - w / 6, h * 22 / 100, w * 12 / 100, h * 8 / 100, 0xFF70D060);
                    break;
                case 1:
                    //PINE
                    rect(cx - Math.max(1, w / 14), h * 80 / 100, cx + Math.max(1, w / 14), h - 1,
                            0xFF5A3A1E);
                    // PINE: three stacked triangles, each lower one starting further down and
                    // reaching wider and deeper (tops at 6%, 28% and 50%, half-widths 22%, 34% and
                    // 46%). The middle layer has its own colour.
                    for (int k = 0; k < 3; k++) {
                        tri(cx, h * (6 + k * 22) / 100, w * (22 + k * 12) / 100, h * (36 + k * 22) / 100,
                                k == 1 ? 0xFF1E6A32 : 0xFF175A28, 0xFF2E8A44);
                    }
                    break;
                case 2:
                    //BUSH
                    ellipse(cx, h * 62 / 100, w * 46 / 100, h * 34 / 100, 0xFF1F7A2A);
                    ellipse(cx - w / 5, h * 66 / 100, w * 26 / 100, h * 26 / 100, 0xFF2E9A38);
                    ellipse(cx + w / 5, h * 64 / 100, w * 26 / 100, h * 28 / 100, 0xFF2E9A38);
                    ellipse(cx - w / 8, h * 52 / 100, w * 14 / 100, h * 10 / 100, 0xFF70D060);
                    break;
                case 3:
                    //ROCK
                    ellipse(cx, h * 66 / 100, w * 44 / 100, h * 30 / 100, 0xFF6E6E74);
                    ellipse(cx - w / 10, h * 58 / 100, w * 30 / 100, h * 20 / 100, 0xFF9A9AA2);
                    ellipse(cx + w / 3, h * 80 / 100, w * 16 / 100, h * 14 / 100, 0xFF5A5A60);
                    ellipse(cx - w / 7, h * 52 / 100, w * 10 / 100, h * 7 / 100, 0xFFCACAD2);
                    break;
                case 4:
                    //POLE + SIGN
                    rect(cx - 1, h * 20 / 100, cx, h - 1, 0xFF808080);
                    rect(cx - w * 30 / 100, h * 4 / 100, cx + w * 30 / 100, h * 26 / 100,
                            0xFFE02020);
                    rect(cx - w * 26 / 100, h * 8 / 100, cx + w * 26 / 100, h * 22 / 100, 0xFFFFFFFF);
                    rect(cx - w * 18 / 100, h * 12 / 100, cx + w * 18 / 100, h * 18 / 100,
                            0xFFE02020);
                    break;
                default:
                    //HOUSE
                    rect(w * 12 / 100, h * 45 / 100, w * 88 / 100, h - 1, 0xFFD8C8A0);
                    tri(cx, h * 8 / 100, w * 52 / 100, h * 40 / 100, 0xFF9A3A2A, 0xFFC05A3A);
                    rect(w * 40 / 100, h * 66 / 100, w * 60 / 100, h - 1, 0xFF6A4020);
                    rect(w * 18 / 100, h * 54 / 100, w * 32 / 100, h * 66 / 100, 0xFF80C0E0);
                    rect(w * 68 / 100, h * 54 / 100, w * 82 / 100, h * 66 / 100, 0xFF80C0E0);
                    break;
            }
            dirtyView = true;
        } finally {
            Trace.out(481, trace);
        }
    }

    /** Copies a themed stock sprite, scaled to fit, onto the box. */
    void copyStock(int which) {
        long trace = Trace.in(482);
        try {
            int[] size = new int[2];
            int[] src = ed.stockSprite(STOCK_TYPES[which], ed.md.theme, size);
            if (src == null) {
                return;
            }
            snapshot();
            Arrays.fill(px, 0);
            double k = Math.min(w / (double) size[0], h / (double) size[1]);
            int tw = Math.max(1, (int) Math.round(size[0] * k));
            int th = Math.max(1, (int) Math.round(size[1] * k));
            int[] sc = PngCodec.scale(src, size[0], size[1], tw, th);

            int ox = (w - tw) / 2, oy = h - th;
            for (int y = 0; y < th; y++) {
                for (int x = 0; x < tw; x++) {
                    px[(oy + y) * w + ox + x] = sc[y * tw + x];
                }
            }
            dirtyView = true;
        } finally {
            Trace.out(482, trace);
        }
    }

    /**
     * Fills an inclusive rectangle, clipped to the image, writing the colour as given with no
     * alpha forcing and no mirror.
     */
    private void rect(int x0, int y0, int x1, int y1, int c) {
        long trace = Trace.in(483);
        try {
            for (int y = Math.max(0, y0); y <= Math.min(h - 1, y1); y++) {
                for (int x = Math.max(0, x0); x <= Math.min(w - 1, x1); x++) {
                    px[y * w + x] = c;
                }
            }
        } finally {
            Trace.out(483, trace);
        }
    }

    /**
     * Fills pixels whose normalised distance from the centre is at most 1. Radii below 1 are
     * raised to 1 so that the division is safe and at least a small cross is drawn.
     */
    private void ellipse(int cx, int cy, int rx, int ry, int c) {
        long trace = Trace.in(484);
        try {
            rx = Math.max(1, rx);
            ry = Math.max(1, ry);
            for (int y = Math.max(0, cy - ry); y <= Math.min(h - 1, cy + ry); y++) {
                for (int x = Math.max(0, cx - rx); x <= Math.min(w - 1, cx + rx); x++) {
                    double dx = (x - cx) / (double) rx, dy = (y - cy) / (double) ry;
                    if (dx * dx + dy * dy <= 1.0) {
                        px[y * w + x] = c;
                    }
                }
            }
        } finally {
            Trace.out(484, trace);
        }
    }

    /**
     * Triangle whose half-width grows linearly from its top row. The centre column and the right
     * half get `colR`, and the left half gets `colL`. Example: bw 10, bh 20 gives half-width 0 on
     * the first row (0.5 truncated) and 10 on the last.
     */
    private void tri(int cx, int top, int bw, int bh, int colR, int colL) {
        long trace = Trace.in(485);
        try {
            for (int y = top; y < Math.min(h, top + bh); y++) {
                int hw = Math.max(0, (int) ((y - top + 1) * (double) bw / bh));
                for (int x = cx - hw; x <= cx + hw; x++) {
                    if (x < 0 || x >= w || y < 0) {
                        continue;
                    }
                    px[y * w + x] = x < cx ? colL : colR;
                }
            }
        } finally {
            Trace.out(485, trace);
        }
    }

    /**
     * Horizontal run in the current colour, used for solid shapes. It ignores the brush size and
     * eraser, but honours mirror.
     */
    private void span(int y, int x0, int x1) {
        long trace = Trace.in(539);
        try {
            for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
                put(x, y, color);
                if (mirror) {
                    put(w - 1 - x, y, color);
                }
            }
            dirtyView = true;
        } finally {
            Trace.out(539, trace);
        }
    }

    /** Line/rect/oval in one place so it previews live while dragging. */
    private void drawShape(int x0, int y0, int x1, int y1) {
        long trace = Trace.in(540);
        try {
            if (tool == T_LINE) {
                line(x0, y0, x1, y1);
                return;
            }
            // Normalises the two corners so that dragging in any direction gives the same box.
            int rx0 = Math.min(x0, x1), rx1 = Math.max(x0, x1);
            int ry0 = Math.min(y0, y1), ry1 = Math.max(y0, y1);
            if (tool == T_RECT) {
                if (shapeFill) {
                    for (int y = ry0; y <= ry1; y++) {
                        span(y, rx0, rx1);
                    }
                } else {
                    line(rx0, ry0, rx1, ry0);
                    line(rx0, ry1, rx1, ry1);
                    line(rx0, ry0, rx0, ry1);
                    line(rx1, ry0, rx1, ry1);
                }
                return;
            }
            //oval inside the bounds
            double cx = (rx0 + rx1) / 2.0, cy = (ry0 + ry1) / 2.0;
            double a = (rx1 - rx0) / 2.0, b = (ry1 - ry0) / 2.0;
            // A box that is flat in either direction cannot form an oval, so a line is drawn
            // instead.
            if (a < 0.5 || b < 0.5) {
                line(rx0, ry0, rx1, ry1);
                return;
            }
            for (int y = ry0; y <= ry1; y++) {
                double t = (y - cy) / b;
                double rr = a * Math.sqrt(Math.max(0, 1 - t * t));
                int xa = (int) Math.round(cx - rr);
                int xb = (int) Math.round(cx + rr);
                if (shapeFill) {
                    span(y, xa, xb);
                    continue;
                }
                stamp(xa, y);
                stamp(xb, y);
            }
            //top and bottom arcs
            if (!shapeFill) {
                for (int x = rx0; x <= rx1; x++) {
                    double t = (x - cx) / a;
                    double rr = b * Math.sqrt(Math.max(0, 1 - t * t));
                    stamp(x, (int) Math.round(cy - rr));
                    stamp(x, (int) Math.round(cy + rr));
                }
            }
        } finally {
            Trace.out(540, trace);
        }
    }

    /**
     * Swaps mirrored pixel pairs in place, after a snapshot. When the size is odd, the middle
     * column or row is left as it is.
     */
    private void flip(boolean horizontal) {
        long trace = Trace.in(541);
        try {
            snapshot();
            if (horizontal) {
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w / 2; x++) {
                        int a = y * w + x, b = y * w + (w - 1 - x);
                        int t = px[a];
                        px[a] = px[b];
                        px[b] = t;
                    }
                }
            } else {
                for (int y = 0; y < h / 2; y++) {
                    for (int x = 0; x < w; x++) {
                        int a = y * w + x, b = (h - 1 - y) * w + x;
                        int t = px[a];
                        px[a] = px[b];
                        px[b] = t;
                    }
                }
            }
            dirtyView = true;
        } finally {
            Trace.out(541, trace);
        }
    }

    /**
     * Cyclic shift - road tiles move down by 8 rows, everything else moves
     * right by a quarter of its width.
     */
    private void roll() {
        long trace = Trace.in(542);
        try {
            snapshot();
            int[] c = px.clone();
            if (kind == K_ROAD) {
                for (int y = 0; y < h; y++) {
                    System.arraycopy(c, ((y + h - 8) % h) * w, px, y * w, w);
                }
            } else {
                int amt = w / 4;
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        px[y * w + x] = c[y * w + (x + w - amt) % w];
                    }
                }
            }
            dirtyView = true;
        } finally {
            Trace.out(542, trace);
        }
    }

    /**
     * Blends the left and right edges so the picture repeats without a seam.
     */
    private void seamless() {
        long trace = Trace.in(543);
        try {
            snapshot();
            int[] c = px.clone();
            int band = Math.max(4, w / 6);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < band; x++) {
                    double t = 0.5 * (1 - x / (double) band);
                    px[y * w + x] = mixc(c[y * w + x], c[y * w + w - 1 - x], t);
                    px[y * w + w - 1 - x] = mixc(c[y * w + w - 1 - x], c[y * w + x], t);
                }
            }
            dirtyView = true;
            ed.say(Lang.t("Edges blended - the picture repeats smoothly"));
        } finally {
            Trace.out(543, trace);
        }
    }

    /**
     * Per-channel linear blend, rounded, with alpha included. t = 0 returns `a` and t = 1 returns
     * `b`.
     */
    private static int mixc(int a, int b, double t) {
        long trace = Trace.in(544);
        try {
            return (((int) Math.round(((a >>> 24)) * (1 - t) + (b >>> 24) * t)) << 24)
                    | (((int) Math.round((((a >> 16) & 0xFF)) * (1 - t) + (((b >> 16) & 0xFF)) * t)) << 16)
                    | (((int) Math.round((((a >> 8) & 0xFF)) * (1 - t) + (((b >> 8) & 0xFF)) * t)) << 8)
                    | ((int) Math.round(((a & 0xFF)) * (1 - t) + ((b & 0xFF)) * t));
        } finally {
            Trace.out(544, trace);
        }
    }

    /** Channel 0..2 = R,G,B. Eraser and pick switch back to the pencil. */
    private void setChannel(int ch, int x) {
        long trace = Trace.in(545);
        try {
            int[] s = sl[ch];
            if (s == null) {
                return;
            }
            int v = Math.max(0, Math.min(255, (x - s[0]) * 255 / Math.max(1, s[2] - 1)));
            int sh = 16 - ch * 8;
            color = 0xFF000000 | (color & ~(0xFF << sh) & 0xFFFFFF) | (v << sh);
            if (tool == 1 || tool == 3) {
                tool = 0;
            }
        } finally {
            Trace.out(545, trace);
        }
    }

    /**
     * Colour by hex. Accepts 6 digits RRGGBB, optionally with a leading #,
     * or a 3-digit shorthand.
     */
    private void hexColor() {
        long trace = Trace.in(546);
        try {
            String cur = Integer.toHexString(color & 0xFFFFFF).toUpperCase(Locale.ROOT);
            while (cur.length() < 6) {
                cur = "0" + cur;
            }
            String s = ed.askText(Lang.t("Colour (hex RRGGBB)"), "#", cur, 7);
            if (s == null) {
                return;
            }
            s = s.trim();
            if (s.startsWith("#")) {
                s = s.substring(1);
            }
            // Example: F80 becomes FF8800.
            if (s.length() == 3) {
                //short form RGB -> RRGGBB
                s = "" + s.charAt(0) + s.charAt(0) + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2);
            }
            try {
                // Input that is not hex is reported and leaves the colour unchanged.
                color = 0xFF000000 | Integer.parseInt(s, 16);
            } catch (NumberFormatException e) {
                RLog.caught("Painter.hexColor", e);
                ed.say("Not a hex colour: " + s);
                return;
            }
            if (s.length() != 6) {
                ed.say(Lang.t("Use 6 hex digits, e.g. 3A7BD5"));
                return;
            }
            if (tool == 1 || tool == 3) {
                tool = 0;
            }
        } finally {
            Trace.out(546, trace);
        }
    }

    /** The import folder inside the addon folder, created if missing. */
    static File importDir() {
        File d = new File(AddonManager.dir(), "import");
        d.mkdirs();
        return d;
    }

    /**
     * For display only: the home directory prefix becomes ~, and backslashes become forward
     * slashes. A home of one character or less is not abbreviated.
     */
    private static String shown(File f) {
        long trace = Trace.in(547);
        try {
            String s = String.valueOf(f);
            String home = System.getProperty("user.home");
            if (home != null && home.length() > 1 && s.startsWith(home)) {
                s = "~" + s.substring(home.length());
            }
            return s.replace('\\', '/');
        } finally {
            Trace.out(547, trace);
        }
    }

    /** Lists the PNG files of the import folder. */
    private void openImport() {
        long trace = Trace.in(548);
        try {
            File d = importDir();
            File[] all = d.listFiles();
            ArrayList<File> pngs = new ArrayList<File>();
            if (all != null) {
                for (File f : all) {
                    if (f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(".png")) {
                        pngs.add(f);
                    }
                }
            }
            Collections.sort(pngs);
            if (pngs.isEmpty()) {
                ed.say(Lang.t("No PNG files. Put them into ") + shown(d));
                return;
            }
            while (pngs.size() > 60) {
                pngs.remove(pngs.size() - 1);
            }
            importFiles = pngs.toArray(new File[0]);
            String[] n = new String[importFiles.length];
            for (int k = 0; k < n.length; k++) {
                n[k] = importFiles[k].getName();
            }
            //the path as list title
            ed.showList(Lang.t("IMPORT PNG (") + shown(d) + ")", n, 54);
        } finally {
            Trace.out(548, trace);
        }
    }

    /**
     * Loads the chosen PNG and places it according to the art kind, after a snapshot. Out-of-range
     * indices and files over 1,536,000 bytes are rejected before the file is read.
     */
    void importPng(int which) {
        long trace = Trace.in(549);
        try {
            if (importFiles == null || which < 0 || which >= importFiles.length) {
                return;
            }
            File f = importFiles[which];
            if (f.length() > 1536000L) {
                ed.say(Lang.t("PNG too big (max 1.5 MB): ") + f.getName());
                return;
            }
            byte[] png;
            try {
                FileInputStream in = new FileInputStream(f);
                try {
                    png = new byte[(int) f.length()];
                    int got = 0, r;
                    // Reads until the buffer is full or `read` returns 0 or -1; a short file
                    // leaves the rest of the buffer as zero bytes.
                    while (got < png.length && (r = in.read(png, got, png.length - got)) > 0) {
                        got += r;
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                RLog.caught("Painter.importPng", e);
                ed.say("Cannot read " + f.getName());
                return;
            }
            int[] dim = new int[2];
            int[] src = PngCodec.decode(png, dim);
            // A null result from `PngCodec.decode` means the file could not be used. `dim`
            // receives the width and height otherwise.
            if (src == null) {
                ed.say(Lang.t("Not a usable PNG (max 1024x1024): ") + f.getName());
                return;
            }
            int sw = dim[0], sh = dim[1];
            snapshot();
            if (kind == K_SPRITE) {
                //an integer upscale keeps pixel art crisp; only a sprite bigger than the box gets a filtered scale
                Arrays.fill(px, 0);
                // Example: a 16x16 PNG into a 48x64 box gives k = min(3, 4) = 3, so it is upscaled
                // by whole pixels to 48x48 and placed at ox = 0, oy = 16 (bottom-aligned). A k of
                // 1.5 would leave the image at its own size.
                double k = Math.min((double) w / sw, (double) h / sh);
                int tw, th;
                int[] sc;
                if (k >= 2.0) {
                    //nearest neighbour
                    int k2 = (int) k;
                    tw = sw * k2;
                    th = sh * k2;
                    sc = new int[tw * th];
                    for (int y = 0; y < th; y++) {
                        for (int x = 0; x < tw; x++) {
                            sc[y * tw + x] = src[(y / k2) * sw + x / k2];
                        }
                    }
                } else if (k >= 1.0) {
                    //fits as it is
                    tw = sw;
                    th = sh;
                    sc = src;
                } else {
                    tw = Math.max(1, (int) Math.round(sw * k));
                    th = Math.max(1, (int) Math.round(sh * k));
                    sc = PngCodec.scale(src, sw, sh, tw, th);
                }
                int ox = (w - tw) / 2, oy = h - th;
                for (int y = 0; y < th; y++) {
                    for (int x = 0; x < tw; x++) {
                        px[(oy + y) * w + ox + x] = sc[y * tw + x];
                    }
                }
            } else if (kind == K_BG) {
                // Backgrounds are stretched to exactly `w` by `h`, ignoring proportions, and
                // forced opaque.
                int[] sc = PngCodec.scale(src, sw, sh, w, h);
                for (int k = 0; k < px.length; k++) {
                    px[k] = sc[k] | 0xFF000000;
                }
            } else {
                //a wide picture fills the whole strip; anything else becomes a
                //32px road tile, copied into tiles 0 and 5, plus the centre line
                if (sw >= sh * 6) {
                    int[] sc = PngCodec.scale(src, sw, sh, w, h);
                    for (int k = 0; k < px.length; k++) {
                        px[k] = sc[k] | 0xFF000000;
                    }
                } else {
                    int[] sc = PngCodec.scale(src, sw, sh, 32, 32);
                    for (int y = 0; y < 32; y++) {
                        for (int x = 0; x < 32; x++) {
                            px[y * w + x] = sc[y * 32 + x] | 0xFF000000;
                            px[y * w + 160 + x] = sc[y * 32 + x] | 0xFF000000;
                        }
                    }
                    MapTemplates.centreLine(px, w, 0xFFF2F2EC);
                }
            }
            dirtyView = true;
            ed.say(Lang.t("Imported ") + f.getName());
        } finally {
            Trace.out(549, trace);
        }
    }

    /**
     * Only applies to backgrounds. The template is used as a 128x128 array: it is copied as is
     * when the sizes match and scaled otherwise.
     */
    void bgTemplate(int which) {
        long trace = Trace.in(550);
        try {
            if (kind != K_BG) {
                return;
            }
            snapshot();
            int[] bw = MapTemplates.background(which);
            if (w == 128 && h == 128) {
                System.arraycopy(bw, 0, px, 0, px.length);
            } else {
                System.arraycopy(PngCodec.scale(bw, 128, 128, w, h), 0, px, 0, px.length);
            }
            dirtyView = true;
            ed.say(Lang.t(MapTemplates.BG_NAMES[which]) + Lang.t(" background (repeats left-right)"));
        } finally {
            Trace.out(550, trace);
        }
    }

    /**
     * Only runs for a 256x32 road strip; any other kind or size leaves `px` and the undo history
     * untouched.
     */
    void roadTemplate(int which) {
        long trace = Trace.in(551);
        try {
            if (kind != K_ROAD || w != 256 || h != 32) {
                return;
            }
            snapshot();
            MapTemplates.road(which, px, w);
            dirtyView = true;
            ed.say(Lang.t(MapTemplates.ROAD_NAMES[which]) + Lang.t(" in tiles 0 + 5 (roadside tiles untouched)"));
        } finally {
            Trace.out(551, trace);
        }
    }

    /**
     * Builds the zoomed display buffer by nearest-neighbour upscaling, reallocating only when the
     * size changes. Opaque pixels are copied; transparent ones show a checkerboard; partly
     * transparent ones are blended over it.
     */
    private void rebuildView() {
        long trace = Trace.in(486);
        try {
            vw2 = w * zoom;
            vh2 = h * zoom;
            if (view == null || view.length != vw2 * vh2) {
                view = new int[vw2 * vh2];
            }
            for (int y = 0; y < vh2; y++) {
                int sy = y / zoom;
                for (int x = 0; x < vw2; x++) {
                    int c = px[sy * w + x / zoom];
                    int a = c >>> 24;
                    if (a == 255) {
                        view[y * vw2 + x] = c;
                        continue;
                    }
                    //checkerboard behind transparency so holes are visible
                    int chk = ((x / Math.max(1, zoom * 2 / 3) + y / Math.max(1, zoom * 2 / 3)) & 1) == 0
                            ? 0xFF505860 : 0xFF3A4048;
                    if (a == 0) {
                        view[y * vw2 + x] = chk;
                    } else {
                        // Example: red 255 at alpha 128 over the checker's red 0x50 (80) gives
                        // (255*128 + 80*127) / 255 = 167.
                        int r = (((c >> 16) & 0xFF) * a + ((chk >> 16) & 0xFF) * (255 - a)) / 255;
                        int g = (((c >> 8) & 0xFF) * a + ((chk >> 8) & 0xFF) * (255 - a)) / 255;
                        int b = ((c & 0xFF) * a + (chk & 0xFF) * (255 - a)) / 255;
                        view[y * vw2 + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
                    }
                }
            }
            viewZoom = zoom;
            dirtyView = false;
        } finally {
            Trace.out(486, trace);
        }
    }

    /**
     * Paints the image area, the top bar and the scrollable side panel. Panel buttons are
     * registered through `button`/`addBtn` as they are drawn, and the slider rectangles and panel
     * height are recorded for the input handlers.
     */
    void draw(Graphics g) {
        long trace = Trace.in(487);
        try {
            int W = ed.W, H = ed.H, TB = ed.TB, PW = ed.PW, sh = ed.sh;
            // The view is rebuilt only when it is stale, so idle frames just blit the cached
            // buffer.
            if (dirtyView || viewZoom != zoom) {
                rebuildView();
            }
            //image area
            g.setClip(0, TB, W - PW, H - TB);
            ed.fill(g, 0, TB, W - PW, H - TB, 0xFF12181D);
            int ox = ox(), oy = oy();
            g.drawRGB(view, 0, vw2, ox, oy, vw2, vh2, false);
            ed.frame(g, ox - 1, oy - 1, vw2 + 2, vh2 + 2, 0xFFFFFFFF);
            // At zoom 6 or more, a grid line is drawn every 8 art pixels to help with alignment.
            if (zoom >= 6) {
                g.setColor(0x000000);
                for (int x = 1; x < w; x++) {
                    if (x % 8 == 0) {
                        g.drawLine(ox + x * zoom, oy, ox + x * zoom, oy + vh2 - 1);
                    }
                }
                for (int y = 1; y < h; y++) {
                    if (y % 8 == 0) {
                        g.drawLine(ox, oy + y * zoom, ox + vw2 - 1, oy + y * zoom);
                    }
                }
            }
            if (mirror) {
                g.setColor(0xFF8020);
                g.drawLine(ox + vw2 / 2, oy, ox + vw2 / 2, oy + vh2 - 1);
            }
            g.setClip(0, 0, W, H);
            //top bar: undo, redo, cancel, done and the title
            ed.fill(g, 0, 0, W, TB, 0xFF26323C);
            g.setColor(0x5A7088);
            g.drawLine(0, TB - 1, W, TB - 1);
            // Every top-bar button shares one width: at least 34, or wide enough for the
            // translated CANCEL label plus 10.
            int bwf = Math.max(34, ed.textW(Lang.t("CANCEL"), true) + 10);
            int bhf = TB - 3;
            ed.button(g, W - 2 - bwf, 1, bwf, bhf, Lang.t("DONE"), actionCode(P_DONE), 0, true);
            ed.button(g, W - 4 - bwf * 2, 1, bwf, bhf, Lang.t("CANCEL"), actionCode(P_CANCEL), 0, false);
            ed.button(g, 2, 1, bwf, bhf, Lang.t("UNDO"), actionCode(P_UNDO), 0, false);
            ed.button(g, 4 + bwf, 1, bwf, bhf, Lang.t("REDO"), actionCode(P_REDO), 0, false);
            ed.text(g, title + " " + w + "x" + h + "  x" + zoom, 8 + bwf * 2, (TB - sh) / 2, 0xFFFFFFAA, true);
            int px0 = W - PW;
            ed.fill(g, px0, TB, PW, H - TB, 0xFF26323C);
            g.setColor(0x5A7088);
            g.drawLine(px0, TB, px0, H);
            //zoom controls hug the image area's right edge
            ed.button(g, W - PW - 26, TB + 3, 22, 18, "+", actionCode(P_ZIN), 0, false);
            ed.button(g, W - PW - 26, TB + 23, 22, 18, "-", actionCode(P_ZOUT), 0, false);
            //side panel
            g.setClip(px0 + 1, TB, PW - 1, H - TB);
            int x = px0 + 3, bw = PW - 6, bh = sh + 7;
            int y = TB + 3 - panelScroll;
            int clipTop = TB, clipBot = H;
            // Swatch size, so that six swatches span the panel's inner width.
            int cell = (PW - 6) / 6;
            for (int k = 0; k < pal.length; k++) {
                int sx = x + (k % 6) * cell, sy = y + (k / 6) * cell;
                ed.fill(g, sx, sy, cell - 1, cell - 1, pal[k]);
                if (pal[k] == color) {
                    ed.frame(g, sx, sy, cell - 1, cell - 1, 0xFFFFFFFF);
                }
                //only a swatch fully in view can be tapped
                if (sy >= clipTop && sy + cell <= clipBot) {
                    ed.addBtn(sx, sy, cell - 1, cell - 1, actionCode(P_COL + k), 0);
                }
            }
            // Skips past the swatch rows: (24 + 5) / 6 = 4 rows.
            y += ((pal.length + 5) / 6) * cell + 3;
            ed.fill(g, x, y, 14, 10, 0xFF000000 | color);
            ed.frame(g, x, y, 14, 10, 0xFFFFFFFF);
            ed.text(g, Lang.t(TOOL_NAMES[tool]) + (tool >= T_RECT ? shapeFill ? Lang.t(" SOLID") : Lang.t(" LINE") : ""),
                    x + 18, y - 1, 0xFFFFFFAA, true);
            y += Math.max(12, sh + 2);
            //three colour sliders - tap or drag
            String[] ch = {"R", "G", "B"};
            int[] chc = {0xFFE04040, 0xFF40C040, 0xFF4080F0};
            for (int k = 0; k < 3; k++) {
                int sx2 = x + 9, sw2 = bw - 9, v = (color >> (16 - k * 8)) & 0xFF;
                ed.text(g, ch[k], x, y, 0xFFFFFFAA, true);
                ed.fill(g, sx2, y, sw2, sh + 2, 0xFF141C22);
                // Bar length is proportional to the channel value, with at least one pixel so the
                // bar stays visible at 0.
                ed.fill(g, sx2, y, Math.max(1, (sw2 - 1) * v / 255), sh + 2, (chc[k] & 0xFFFFFF) | 0xA0000000);
                ed.frame(g, sx2, y, sw2, sh + 2, 0xFF5A7088);
                ed.textC(g, String.valueOf(v), sx2 + sw2 / 2, y + 1, 0xFFFFFFFF, true);
                // Stores the rectangle only when the slider is fully visible; otherwise null,
                // which `down` and `setChannel` treat as not grabbable.
                sl[k] = y >= clipTop && y + sh + 2 <= clipBot
                        ? new int[]{sx2, y, sw2, sh + 2} : null;
                y += sh + 4;
            }
            int half = (PW - 8) / 2;
            y = pb(g, x, y, bw, bh, Lang.t("HEX COLOUR..."), actionCode(P_HEX), false) + 2;
            // Tools are laid out two per row; the eraser is left out when the art has no alpha.
            int[] tools = alpha ? new int[]{0, 1, 2, 3, 4, 5, 6} : new int[]{0, 2, 3, 4, 5, 6};
            for (int k = 0; k < tools.length; k += 2) {
                pb(g, x, y, half, bh, Lang.t(TOOL_NAMES[tools[k]]), actionCode(P_TOOL + tools[k]), tool == tools[k]);
                if (k + 1 < tools.length) {
                    pb(g, x + half + 2, y, half, bh, Lang.t(TOOL_NAMES[tools[k + 1]]), actionCode(P_TOOL + tools[k + 1]), tool == tools[k + 1]);
                }
                y += bh + 2;
            }
            y = pb(g, x, y, bw, bh, shapeFill ? Lang.t("RECT / OVAL: SOLID") : Lang.t("RECT / OVAL: LINE"),
                    actionCode(P_SHAPEFILL), shapeFill) + 2;
            int bwb = (PW - 10) / 3;
            for (int k = 0; k < 3; k++) {
                pb(g, x + k * (bwb + 2), y, bwb, bh, String.valueOf(k + 1), actionCode(P_BRUSH + k), brush == k + 1);
            }
            y += bh + 2;
            pb(g, x, y, half, bh, Lang.t("MIRROR"), actionCode(P_MIRROR), mirror);
            pb(g, x + half + 2, y, half, bh, Lang.t("CLEAR"), actionCode(P_CLEAR), false);
            y += bh + 2;
            pb(g, x, y, half, bh, Lang.t("FLIP H"), actionCode(P_FLIPH), false);
            pb(g, x + half + 2, y, half, bh, Lang.t("FLIP V"), actionCode(P_FLIPV), false);
            y += bh + 2;
            if (kind == K_SPRITE) {
                pb(g, x, y, half, bh, Lang.t("TEMPLATE"), actionCode(P_TEMPL), false);
                pb(g, x + half + 2, y, half, bh, Lang.t("STOCK"), actionCode(P_STOCK), false);
                y += bh + 2;
            } else if (kind == K_BG) {
                pb(g, x, y, half, bh, Lang.t("TEMPLATE"), actionCode(P_BGTPL), false);
                pb(g, x + half + 2, y, half, bh, Lang.t("ROLL"), actionCode(P_ROLL), false);
                y += bh + 2;
                y = pb(g, x, y, bw, bh, Lang.t("MAKE SEAMLESS"), actionCode(P_SEAM), false) + 2;
            } else {
                pb(g, x, y, half, bh, Lang.t("ROAD SET"), actionCode(P_ROADTPL), false);
                pb(g, x + half + 2, y, half, bh, Lang.t("ROLL"), actionCode(P_ROLL), false);
                y += bh + 2;
            }
            y = pb(g, x, y, bw, bh, Lang.t("IMPORT PNG..."), actionCode(P_IMPORT), false);
            y += 4;
            if (kind == K_ROAD) {
                ed.text(g, Lang.t("tile 0 = road, 5 = centre line"), x, y, 0xFFB7B7B7, true);
                y += sh + 2;
            }
            // `y` is now the scrolled bottom of the content. Adding `panelScroll` back and
            // subtracting `TB` gives the unscrolled content height that the scroll clamps use.
            panelContent = y + panelScroll - TB + 2;
            g.setClip(0, 0, W, H);
            //scrollbar of the side panel
            if (panelContent > H - TB) {
                // Knob length is track²/content, at least 10, and its position follows the scroll
                // fraction. Example: track 300 and content 600 give a knob of 150; at scroll 150
                // it sits at TB + 150 * 150 / 300 = TB + 75.
                int track = H - TB, knob = Math.max(10, track * track / panelContent);
                int ky = TB + (track - knob) * panelScroll / Math.max(1, panelContent - track);
                ed.fill(g, W - 2, ky, 2, knob, 0xB0FFFFAA);
            }
        } finally {
            Trace.out(487, trace);
        }
    }

    /** A side panel button; returns the y below it. */
    private int pb(Graphics g, int x, int y, int w, int h, String text, int code, boolean selected) {
        long trace = Trace.in(552);
        try {
            if (y + h <= ed.TB || y >= ed.H) {
                //out of sight: no paint, no hit
            } else if (y < ed.TB || y + h > ed.H) {
                //partially off screen: a plain block instead of the button
                ed.fill(g, x, y, w, h, 0xFF34475A);
            } else {
                ed.button(g, x, y, w, h, text, code, 0, selected);
            }
            return y + h + 2;
        } finally {
            Trace.out(552, trace);
        }
    }

    /**
     * Offsets panel ids by 2000 for button registration; `action` is given the plain id.
     */
    private static int actionCode(int id) {
        return 2000 + id;
    }
}
