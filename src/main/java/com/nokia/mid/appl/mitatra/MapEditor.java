/*
 * Runs an interactive track editor that takes over the game's menu screen until the player exits.
 * run() loops over g.renderFrame() and then drains the pointer, wheel and key queues. Each event
 * goes to the part of the screen it started in (view, strip, side panel, top bar) or to whichever
 * modal is open (dialog, list, colour palette or painter). Every change to the MapData in md is
 * preceded by push(), which stores a full copy on a bounded undo stack; cancelPush() takes that
 * copy back when the edit turns out to change nothing. draw() rebuilds the screen and the list of
 * tappable buttons on every frame, and tapAt() resolves taps against that list. Actions that
 * replace the map go through settle() and proceed() so unsaved work can be saved first. Save, test
 * drive, fly view and export first validate the map and pack it as a zip, and those that hand the
 * screen to the game call reenter() afterwards.
 */
package com.nokia.mid.appl.mitatra;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mitatra.core.Lang;
import mitatra.core.RLog;
import mitatra.core.Trace;
import mitatra.desktop.Platform;

/**
 * Map editor: a top-down view of the track, a height chart, a selection strip and a side tool panel.
 * It runs inside the game's menu loop and draws with the game's fonts.
 */
final class MapEditor {

    // Palette
    static final int YEL = 0xFFFFFFAA;
    /**
     * Colours are ARGB: fill() uses a plain fillRect when the top byte is 0xFF and fillRectAlpha
     * otherwise, while frame() and text() keep only the low 24 bits.
     */
    static final int WHITE = 0xFFFFFFFF;
    static final int DIM = 0xFFB7B7B7;
    static final int BG = 0xFF1B2229;
    static final int PANEL = 0xFF26323C;
    static final int BTN = 0xFF34475A;
    static final int BTN_ON = 0xFF6A8AA6;
    static final int RED = 0xFFE05050;
    static final int GREEN = 0xFF60D060;
    static final int BLACK = 0xFF000000;
    static final int GRID = 0xFF2C3A46;

    // ---- modes ----
    static final int M_PATH = 0, M_HEIGHT = 1, M_LAND = 2, M_PROPS = 3, M_MARKS = 4, M_WORLD = 5;
    /**
     * Indexed by the M_ constants; setMode() clamps any index to 0..5 and the Tab key steps
     * through them modulo 6.
     */
    static final String[] MODE_NAMES = { "PATH", "HEIGHT", "LAND", "PROPS", "MARKS", "WORLD" };
    /**
     * One colour per entry of MapData.TERRAIN, looked up through terrainIndex(); the five entries
     * match the five roadside buttons in LAND mode, which send A_TERR + 0..4.
     */
    static final int[] TERRAIN_COLORS = { 0xFF5A9E4B, 0xFF9A9A9A, 0xFF566892, 0xFFC08040, 0xFF9A6AB8 };

    // ---- action ids (passed as button arg) ----
    static final int A_FILE = 1, A_UNDO = 2, A_REDO = 3, A_TEST = 4, A_SAVE = 5;
    /**
     * The mode tabs send 10..15; action() tests this range before its switch, so nothing else may
     * use those six ids.
     */
    static final int A_MODE = 10; // + mode
    /**
     * A_EXT toggles extendTool, which decides whether a tap on empty ground in PATH mode grows the
     * road.
     */
    static final int A_FIT = 20, A_ZIN = 21, A_ZOUT = 22, A_EXT = 100;
    /**
     * A bend button sends 110 plus its index into PIECES; the default branch of action() accepts
     * the range 110 to 110 + PIECES.length - 1.
     */
    static final int A_PIECE = 110; // + piece index
    static final int A_TURNL = 130, A_TURNR = 131, A_STRAIGHT = 132, A_DELETE = 133, A_TRIM = 134, A_INS = 135;
    /**
     * heightOp() receives 0..7: raise, lower, hill, valley, flatten, smooth, whole road flat, and
     * 7, which only refits the chart.
     */
    static final int A_H = 150; // 150..157 handled in HEIGHT section
    static final int A_TERR = 170; // + terrain index
    /**
     * 180 turns the centre line off and 181 turns it on, since action() passes a - A_CENTER to
     * setCenter; 190..192 set propSide.
     */
    static final int A_CENTER = 180, A_SIDE = 190; // side 0..2 = L,R,both
    /**
     * The argument is an index into SPRITE_TYPES, not a sprite type; action() looks the type up.
     */
    static final int A_SPR = 200; // + SPRITE_TYPES index
    static final int A_LANE = 230;
    static final int A_EVERY = 240;
    static final int A_APPLY = 250, A_CLEARP = 251;
    static final int A_PAINTSPR = 260; // 260..263 open sprite painter
    /**
     * action() writes md.cp[a - A_CP]; panelMarks sends A_CP + k - 1 for markers 1..4, so 280..282
     * are the checkpoints and 283 is the finish.
     */
    static final int A_CP = 280; // 280..282 set marker s+1, 283 = finish
    static final int A_CPAUTO = 290;
    /**
     * 295 jumps to the start, which is fixed at segment 5; 296..299 jump to md.effCp(0..3).
     */
    static final int A_CPGO = 295; // + marker index -> jump to it
    static final int A_THEME = 300;
    static final int A_BG = 310, A_ROAD = 320;
    /**
     * Opens the colour palette with palKind 0, 1 or 2 (sky, ground, HUD).
     */
    static final int A_COLOR = 330; // 330..332
    static final int A_COLAUTO = 345;
    static final int A_INFO = 340; // 340 name, 341 author, 342 desc
    /**
     * The modal ranges are tested from the highest base down (A_P, A_PAL, A_LIST, A_DLG), so each
     * range must stay below the next base: the 24 palette colours fit between 1500 and 2000, and a
     * list can hold up to 500 items.
     */
    static final int A_DLG = 900; // + index
    static final int A_LIST = 1000; // + index
    static final int A_PAL = 1500; // + colour index
    static final int A_P = 2000; // painter clicks: A_P + painter action
    // toolbar and clipboard
    static final int A_FLY = 6, A_COPY = 7, A_CUT = 8, A_PASTE = 9, A_DUP = 16, A_ALL = 17, A_HELP = 18;

    /**
     * The game that owns the screen, fonts, input queues and the text, test-drive and fly screens
     * the editor borrows.
     */
    private final RallyGame g;

    // ---- map state ----
    MapData md;
    /**
     * Full MapData copies, oldest first; push() keeps at most 40 by dropping index 0.
     */
    private final ArrayList<MapData> undo = new ArrayList<>();
    /**
     * Filled by doUndo() and emptied by every push(), so redo only works until the next edit.
     */
    private final ArrayList<MapData> redo = new ArrayList<>();
    /**
     * md.revision at the last save or load; dirty() compares it with the current revision.
     */
    private int savedRev;
    private int mode = M_PATH;
    /**
     * setSel() and clampSel() keep 0 <= selA <= selB <= md.n - 1; almost every tool works on this
     * range.
     */
    int selA = 6, selB = 13; // selected segment range (inclusive)
    /**
     * Read only by viewTap(), so it only matters for taps on empty ground in PATH mode.
     */
    private boolean extendTool = true;

    // ---- viewport ----
    // path mode: world units to screen
    private double camX, camZ, zoom = 0.06; // px per unit
    // height mode: segments to x, height to y (bottom up)
    private double hOff, hPx = 3;
    /**
     * vOff is the height at the bottom edge of the chart, and vPx is pixels per height unit.
     */
    private double vOff = -20, vPx = 1;

    // ---- layout ----
    int W, H, TB = 16, SB = 24, PW = 112;
    /**
     * The map or chart area: everything left of the panel, between the top bar and the strip.
     */
    int vx, vy, vw, vh; // viewport
    int fh; // big font height
    int sh; // small font height
    /**
     * Rebuilt in draw order on every frame, so the last entry is the one drawn on top; tapAt() and
     * drawHint() scan it backwards for that reason.
     */
    private final ArrayList<int[]> btns = new ArrayList<>(); // x,y,w,h,action,arg (screen space, rebuilt each frame)
    /**
     * Panel scroll in pixels, clamped against panelContent, which is the content height that
     * drawPanel() measured on the last draw.
     */
    private int panelScroll;
    private int panelContent;

    // ---- pointers (up to 3 touches / mouse buttons) ----
    private final int[] pid = { -1, -1, -1 };
    private final int[] px = new int[3], py = new int[3];
    private final int[] dx0 = new int[3], dy0 = new int[3];
    /**
     * Fixed at pointer-down for the whole gesture, so a drag that leaves its area still goes to
     * the handler it started in.
     */
    private final int[] region = new int[3]; // 1 view, 2 strip, 3 panel, 4 top bar, 8 painter, 9 dialog
    /**
     * Index of the height control point held by this pointer in HEIGHT mode, or -1.
     */
    private final int[] dragK = new int[3]; // -1, or height point for a drag
    /**
     * Button pressed at pointer-down; it is passed to tapAt() when the pointer is released.
     */
    private final int[] pbtn = new int[3];
    /**
     * Set once the pointer travels more than 5 px (|dx| + |dy|) from where it went down; after
     * that the release no longer counts as a tap.
     */
    private final boolean[] pmoved = new boolean[3];
    /**
     * Time of pointer-down; a release counts as a tap only within 900 ms.
     */
    private final long[] pt0 = new long[3];
    /**
     * stripAnchor is the segment where a range drag on the strip began, and the selection spans
     * from it to the pointer's segment.
     */
    private int hoverX = -1, hoverY = -1, stripAnchor;
    private long hoverT; // when the pointer last moved (for tooltips)
    /**
     * Distance between the two view pointers on the previous move, or 0 when no pinch is running.
     */
    private double pinchDist;

    // ---- toast ----
    private String toast;
    /**
     * Toast display ends at this time in milliseconds; say() sets it 2600 ms ahead.
     */
    private long toastUntil;

    // ---- modal: dialog / list / palette / painter ----
    private String dlgTitle;
    /**
     * While dlgTitle is non-null a dialog is open; its lines are wrapped at draw time and each
     * button sends A_DLG + index.
     */
    private String[] dlgLines, dlgBtns;
    /**
     * dlgPick() reads this to choose between the unsaved-changes and help behaviour.
     */
    private int dlgKind; // 1 discard-check, 3 help
    private String listTitle;
    private String[] listItems;
    /**
     * For the sprite size list the slot is encoded as 100 + slot * 10, and listPick() decodes it
     * as (kind - 100) / 10.
     */
    private int listKind; // 1 file menu, 2 stock, 3 installed, 4 track template, 50..54 painter lists, 100+ sprite size
    private int listScroll;
    /**
     * When non-null, the colour grid modal is open; it is set to PAL_COLORS and closed by a pick,
     * by Esc or by any game key.
     */
    private int[] palette;
    private int palKind; // 0 sky, 1 ground, 2 hud
    /**
     * When non-null the painter owns the whole screen: draw(), pointers, the wheel and keys all go
     * to it first.
     */
    Painter painter;
    private int propSide = 2; // 0 L, 1 R, 2 both
    private int propSprite = -1;
    private int propLane = 1;
    private int propEvery = 2;
    /**
     * Working copy of the height control points during a chart drag; each move writes one point
     * and refits the heights from it.
     */
    private float[] dragCtrl;
    /**
     * 0 when no drag is running; only the slot in dragSlot may move the ball or the strip handles.
     */
    private int dragKind; // 1 end ball, 2 left strip handle, 3 right strip handle
    private int dragSlot = -1;
    /**
     * The selection when a strip handle drag began; each trimDrag() step computes from these, not
     * from the current selection.
     */
    private int trimSelA, trimSelB;
    /**
     * Map copy taken when the drag began; endDrag() and trimDrag() restore it on each move so
     * every step is worked out from the same start instead of adding up.
     */
    private MapData dragSnap;
    /**
     * Height control points sampled when the drag began, passed to refitAfterResize() so heights
     * follow the added or removed segments.
     */
    private float[] dragOldCtrl;
    /**
     * Static, so the clipboard outlives one editor session and is still there when the editor is
     * opened again in the same process.
     */
    private static MapData.Clip clip;
    /**
     * Set by proceed() for the exit action; run() checks it once per frame.
     */
    private boolean exit;
    private final ArrayList<MapData> savedRedo = new ArrayList<>(); // redo stack before the last push, restored by cancelPush
    /**
     * dlgMax is the largest scroll the dialog body allows; drawOverlays() recomputes it on each
     * frame.
     */
    private int dlgScroll, dlgMax;
    // sprite choices in the PROPS panel: -2 none, -1 random, 7.. the painted slots
    private static final int[] SPRITE_TYPES = { -2, -1, 0, 1, 2, 5, 6, 3, 7, 8, 9, 10 };

    /**
     * Reused each frame for pollRawKey(): key code, modifier mask and character.
     */
    private final int[] rawKeyBuf = new int[3];

    // Screen size the editor lays itself out to.
    int W0() { return g.width; }
    int H0() { return g.height; }

    MapEditor(RallyGame g) { this.g = g; }

    // ============================================================ lifecycle

    /** Blocks the menu loop. Returns when the player leaves the editor (Exit on the file menu). */
    void run(AddonPack pack) {
        // Each traced method pairs Trace.in with Trace.out in a finally block and hands back the
        // value in() returned, so the pair closes even on an early return or an exception.
        long tr = Trace.in(389);
        try {
            // fromPack() can yield null, and then the editor starts from a blank MapData instead.
            md = pack != null ? MapData.fromPack(pack) : null;
            if (md == null) md = new MapData();
            savedRev = md.revision;

            // take over the menu screen until the editor exits
            int savedMode = g.screenMode;
            // The same screen takeover as reenter(), except that pointer slots are not reset here
            // because none are held yet.
            g.beginMenu(Lang.t("Map Editor"));
            g.menuHeaderStatic = false;
            g.menuSlide = 0;
            // The caller's screen mode is restored in the inner finally, whatever way the loop
            // ends.
            g.screenMode = 2;
            g.mapEditor = this;
            g.snapshotKeys();
            // Raw pointer mode makes touches and mouse events queue for pollRaw(); clearRaw()
            // drops anything left over from the menu.
            Canvas.rawPointer = true;
            g.clearRaw();

            // fitTop() and fitChart() call layout() themselves, so the view fits the real viewport
            // size before the first frame.
            fitAll();
            say(Lang.t("Tap ? for help. Tap the road to select a segment."));

            // Event layout from pollRaw(): type, x, y, pointer id, button.
            int[] ev = new int[5];
            try {
                while (!exit) {
                    g.redrawBackground = false;
                    // Each frame draws first and then drains every queued event, so input handled
                    // here shows on the next frame.
                    g.renderFrame();
                    while (g.pollRaw(ev))
                        pointer(ev[0], ev[1], ev[2], ev[3], ev[4]);
                    // Wheel ticks go to the painter, an open modal, the panel or the view,
                    // depending on what is under the hover point.
                    int wh = g.consumePointerWheel();
                    if (wh != 0) wheel(wh);
                    // key-DOWN events give Ctrl / Shift / repeats; g.keys keeps the bitmask for arrows etc
                    int[] rk = rawKeyBuf;
                    while (g.pollRawKey(rk))
                        rawKey(rk[0], rk[1], rk[2]);
                    // Game-style key bits go to key(); desktop key codes were already handled by
                    // rawKey() just above.
                    int keys = g.pollNewKeys();
                    if (keys != 0) key(keys);
                    // any game single key pause is meaningless here; swallow it
                    if (g.paused) {
                        g.paused = false;
                        g.clearKeys();
                    }
                }
            } finally {
                // Runs even if an edit throws, so the game never keeps the editor hook or raw
                // pointer mode after leaving.
                Canvas.rawPointer = false;
                g.clearRaw();
                g.mapEditor = null;
                g.screenMode = savedMode;
                g.redrawBackground = true;
            }
        } finally {
            Trace.out(389, tr);
        }
    }

    /**
     * Only one toast exists; a newer message replaces the current one and restarts its 2600 ms.
     */
    void say(String s) {
        toast = s;
        toastUntil = System.currentTimeMillis() + 2600;
    }

    // ============================================================ undo / redo

    void push() {
        // Call before changing md: it stores a copy of the current state as the undo step and
        // clears redo, keeping the old redo list in savedRedo.
        long tr = Trace.in(557);
        try {
            undo.add(md.copy());
            // Caps history at 40 steps by dropping the oldest.
            if (undo.size() > 40) undo.remove(0);
            // Keeps the redo list that this push is about to clear, so cancelPush() can put it
            // back when the edit changes nothing.
            savedRedo.clear();
            savedRedo.addAll(redo);
            redo.clear();
        } finally {
            Trace.out(557, tr);
        }
    }

    /**
     * Only valid straight after push(): it drops the newest undo entry and restores redo from
     * savedRedo, so a call at any other time would throw away a real step.
     */
    void cancelPush() {
        if (!undo.isEmpty()) undo.remove(undo.size() - 1);
        redo.clear();
        redo.addAll(savedRedo);
    }

    private void doUndo() {
        long tr = Trace.in(390);
        try {
            if (undo.isEmpty()) {
                say(Lang.t("Nothing to undo"));
                return;
            }
            // The current state goes onto redo before the older state is restored into md.
            redo.add(md.copy());
            md.restore(undo.remove(undo.size() - 1));
            // -9 never equals a theme number, so the sprite thumbnails are rebuilt; the restored
            // map may hold other painted sprites.
            thumbTheme = -9;
            // The restored map may have fewer segments, so the selection is clamped back into
            // range.
            clampSel();
        } finally {
            Trace.out(390, tr);
        }
    }

    private void doRedo() {
        long tr = Trace.in(391);
        try {
            if (redo.isEmpty()) {
                say(Lang.t("Nothing to redo"));
                return;
            }
            // Mirror of doUndo(): the current state goes onto undo, then the newest redo state is
            // restored.
            undo.add(md.copy());
            md.restore(redo.remove(redo.size() - 1));
            thumbTheme = -9;
            clampSel();
        } finally {
            Trace.out(391, tr);
        }
    }

    /**
     * Any edit that calls md.touch() or otherwise raises md.revision makes the map dirty until the
     * next save or load.
     */
    boolean dirty() { return md.revision != savedRev; }

    /**
     * Pulls the selection back inside the road after it shrinks; for example n = 40 with selA = 50
     * and selB = 55 gives selA = 39 and selB = max(39, min(39, 55)) = 39.
     */
    void clampSel() {
        selA = Math.max(0, Math.min(md.n - 1, selA));
        selB = Math.max(selA, Math.min(md.n - 1, selB));
    }

    // ============================================================ input

    private int slot(int id) {
        // Linear search over the three slots; -1 means the pointer id is not tracked.
        for (int s = 0; s < 3; s++)
            if (pid[s] == id) return s;
        return -1;
    }

    private int activePointers() {
        int c = 0;
        for (int s = 0; s < 3; s++)
            if (pid[s] >= 0) c++;
        return c;
    }

    /**
     * The order of the tests matters: an open modal takes the whole screen, then the painter; the
     * top bar spans the full width, the panel everything right of W - PW below it, and only then
     * are the view and the strip split at H - SB.
     */
    private int regionAt(int x, int y) {
        long tr = Trace.in(392);
        try {
            if (dlgTitle != null || listItems != null || palette != null) return 9;
            if (painter != null) return 8;
            if (y < TB) return 4;
            if (x >= W - PW) return 3;
            if (y < H - SB) return 1;
            return 2;
        } finally {
            Trace.out(392, tr);
        }
    }

    /** type: 0 down, 1 move, 2 up; btn 1 = primary button. */
    private void pointer(int type, int x, int y, int id, int btn) {
        long tr = Trace.in(393);
        try {
            // Every event type updates the hover point and time that drawHint() and wheel() use.
            hoverX = x;
            hoverY = y;
            hoverT = System.currentTimeMillis();
            int s = slot(id);
            if (type == 0) {
                // A repeated down for a pointer that is already tracked is ignored, and so is a
                // fourth pointer while all three slots are busy.
                if (s >= 0) return;
                for (int i = 0; i < 3; i++)
                    if (pid[i] < 0) {
                        s = i;
                        break;
                    }
                if (s < 0) return;
                pid[s] = id;
                // dx0/dy0 keep the down point for the 5 px tap test, and px/py follow the pointer.
                dx0[s] = px[s] = x;
                dy0[s] = py[s] = y;
                pmoved[s] = false;
                pt0[s] = System.currentTimeMillis();
                pbtn[s] = btn;
                // Cleared at each down so an old height drag index cannot carry over into a new
                // gesture.
                dragK[s] = -1;
                // Fixed for the whole gesture; later moves and the release use this region, not
                // the one under the pointer.
                region[s] = regionAt(x, y);
                // The painter also gets the number of active pointers, which includes this new
                // one.
                if (region[s] == 8)
                    painter.down(s, x, y, btn, activePointers());
                else if (region[s] == 2) {
                    // stripHandleAt() returns 1 or 2, so h + 1 gives dragKind 2 (left handle) or 3
                    // (right handle).
                    int h = stripHandleAt(x);
                    if (h != 0)
                        beginDrag(s, h + 1); // 2 = left handle, 3 = right handle
                    else {
                        // A press on the strip away from the handles selects that one segment and
                        // anchors a range drag there.
                        stripAnchor = segAtStrip(x);
                        setSel(stripAnchor, stripAnchor);
                    }
                } else if (region[s] == 1 && mode != M_HEIGHT && btn == 1
                        && activePointers() == 1 && endBallHit(x, y))
                    beginDrag(s, 1); // drag the ball at the end of the road
                else if (region[s] == 1 && mode == M_HEIGHT && btn == 1 && activePointers() == 1) {
                    // A height point is grabbed only with the primary button and a single pointer;
                    // a second finger starts a pinch instead.
                    int k = ctrlAt(x, y);
                    if (k >= 0) {
                        dragK[s] = k;
                        // The undo step is stored before the first change, so a whole drag undoes
                        // in one step; if the pointer never moves, the release cancels it.
                        push();
                        dragCtrl = md.sampleCtrl();
                    }
                }
                // A second finger in the view records the starting distance for pinch zoom.
                if (region[s] == 1 && activePointers() == 2) pinchDist = pinchNow();
                return;
            }
            // Moves and releases from a pointer that has no slot are ignored.
            if (s < 0) return;
            if (type == 1) {
                // The previous position is kept so the handlers below get the delta since the last
                // move.
                int odx = px[s], ody = py[s];
                px[s] = x;
                py[s] = y;
                // Until the pointer travels more than 5 px the move is ignored, so small jitter
                // neither pans nor spoils a tap.
                if (!pmoved[s] && Math.abs(x - dx0[s]) + Math.abs(y - dy0[s]) > 5) pmoved[s] = true;
                if (!pmoved[s]) return;
                switch (region[s]) {
                    case 1:
                        // Only the pointer that grabbed the end ball drives it; other view
                        // pointers pan or pinch.
                        if (dragKind == 1 && s == dragSlot) endDrag(x, y);
                        else
                            viewDrag(s, x - odx, y - ody, x, y);
                        break;
                    case 2:
                        if ((dragKind == 2 || dragKind == 3) && s == dragSlot) trimDrag(x);
                        else {
                            // Selection runs from the anchor to the segment under the pointer, in
                            // either direction.
                            int sg = segAtStrip(x);
                            setSel(Math.min(stripAnchor, sg), Math.max(stripAnchor, sg));
                        }
                        break;
                    case 3:
                        // Clamped using the last measured content height and the panel's visible
                        // height. drawPanel() clamps again after each draw.
                        panelScroll = Math.max(0,
                                Math.min(Math.max(0, panelContent - (pbottom - ptop)), panelScroll - (y - ody)));
                        break;
                    case 8:
                        painter.move(s, x, y, activePointers());
                        break;
                    case 9:
                        // In a modal, dragging scrolls the open dialog or list.
                        listDrag(y - ody);
                        break;
                }
                return;
            }
            if (type == 2) {
                // A tap is a release with no move past the threshold, within 900 ms of the press.
                boolean tap = !pmoved[s] && System.currentTimeMillis() - pt0[s] < 900;
                int reg = region[s];
                // Read before dragK is reset just below.
                boolean wasHeightDrag = dragK[s] >= 0 && dragCtrl != null;
                pid[s] = -1;
                dragK[s] = -1;
                // A height point that was pressed but never moved changed nothing, so the undo
                // step it pushed is dropped.
                if (wasHeightDrag && !pmoved[s]) cancelPush();
                if (s == dragSlot) {
                    // Likewise a ball or handle press without movement: beginDrag() pushed a step
                    // that holds no change.
                    if (!pmoved[s] && dragKind != 0) cancelPush();
                    dragKind = 0;
                    dragSlot = -1;
                    // Drops the snapshot so the next drag takes a fresh one.
                    dragSnap = null;
                    dragOldCtrl = null;
                }
                if (reg == 8) painter.up(s, x, y);
                // A release in the view ends any height drag, including one from another pointer.
                if (reg == 1 && dragCtrl != null) dragCtrl = null;
                // Runs after the drag state is cleared, so an action started by the tap sees no
                // drag in progress.
                if (tap) tapAt(x, y, reg, pbtn[s]);
                // With fewer than two pointers left, the next two-finger gesture starts a new
                // pinch baseline.
                if (activePointers() < 2) pinchDist = 0;
            }
        } finally {
            Trace.out(393, tr);
        }
    }

    /**
     * Distance between the first two slots that are down in the view region, or 0 if there are
     * fewer than two.
     */
    private double pinchNow() {
        long tr = Trace.in(394);
        try {
            int a = -1, b = -1;
            for (int s = 0; s < 3; s++)
                if (pid[s] >= 0 && region[s] == 1) {
                    if (a < 0) a = s;
                    else
                        b = s;
                }
            if (b < 0) return 0;
            return Math.hypot(px[a] - px[b], py[a] - py[b]);
        } finally {
            Trace.out(394, tr);
        }
    }

    /**
     * With two or more pointers this pinches and pans. A held height point moves to the pointer's
     * height. Otherwise the view pans with the drag.
     */
    private void viewDrag(int s, int dx, int dy, int x, int y) {
        long tr = Trace.in(395);
        try {
            if (activePointers() >= 2) {
                double d = pinchNow();
                // Both distances must exceed 8 px so a tiny baseline cannot give a huge factor;
                // going from 100 px to 120 px zooms by 1.2 around the moving pointer.
                if (pinchDist > 8 && d > 8) zoomView(d / pinchDist, x, y);
                pinchDist = d;
                // Each of the two fingers calls this on its own moves, so each contributes half of
                // its movement to the pan.
                panView(dx / 2, dy / 2);
            } else if (dragK[s] >= 0 && dragCtrl != null) {
                // Inverse of the chart mapping y = vy + vh - (h - vOff) * vPx; with vOff = -20,
                // vPx = 1 and the pointer 120 px above the bottom, h = -20 + 120 = 100.
                double h = vOff + (vy + vh - y) / vPx;
                // Heights are clamped to -1500..2500.
                dragCtrl[dragK[s]] = (float) Math.max(-1500, Math.min(2500, h));
                // Control point 0 is pinned at height 0, whatever was dragged.
                dragCtrl[0] = 0;
                md.fitHeights(dragCtrl);
            } else
                panView(dx, dy);
        } finally {
            Trace.out(395, tr);
        }
    }

    /**
     * Moves content with the pointer. In the chart a drag to the right lowers hOff. In the top
     * view camX grows by dx / zoom, because sx() mirrors world x and that shift moves every point
     * right by dx on screen.
     */
    private void panView(int dx, int dy) {
        if (mode == M_HEIGHT) {
            hOff -= dx / hPx;
            vOff += dy / vPx;
        } else {
            camX += dx / zoom;
            camZ += dy / zoom;
        }
    }

    /**
     * Keeps the point under (ax, ay) fixed while zooming. For the chart, hOff = 10, hPx = 4 and ax
     * - vx = 40 give seg = 20; doubling to hPx = 8 sets hOff = 20 - 5 = 15, so segment 20 stays
     * under ax. The limits are 0.4..40 px per segment and 0.01..2.5 px per world unit.
     */
    private void zoomView(double f, int ax, int ay) {
        long tr = Trace.in(396);
        try {
            if (mode == M_HEIGHT) {
                double seg = hOff + (ax - vx) / hPx;
                hPx = Math.max(0.4, Math.min(40, hPx * f));
                hOff = seg - (ax - vx) / hPx;
            } else {
                // Converts the anchor to world coordinates with the same inverse of sx()/sy() that
                // viewTap() uses.
                double wx = camX - (ax - (vx + vw / 2)) / zoom, wz = camZ - (ay - (vy + vh / 2)) / zoom;
                zoom = Math.max(0.01, Math.min(2.5, zoom * f));
                camX = wx + (ax - (vx + vw / 2)) / zoom;
                camZ = wz + (ay - (vy + vh / 2)) / zoom;
            }
        } finally {
            Trace.out(396, tr);
        }
    }

    /**
     * Wheel ticks go by priority: painter, then an open list or dialog (12 px per tick), then the
     * panel (14 px per tick), then zoom around the hover point in the view.
     */
    private void wheel(int ticks) {
        long tr = Trace.in(397);
        try {
            int x = hoverX, y = hoverY;
            if (painter != null) {
                painter.wheel(ticks, x, y);
                return;
            }
            if (listItems != null || dlgTitle != null) {
                listDrag(-ticks * 12);
                return;
            }
            if (x >= W - PW && y > TB) {
                panelScroll = Math.max(0, Math.min(Math.max(0, panelContent - (pbottom - ptop)), panelScroll + ticks * 14));
                return;
            }
            // 1.18 to the power of -ticks: one tick with ticks = 1 zooms out to about 0.85x, and
            // ticks = -1 zooms in by 1.18x.
            if (regionAt(x, y) == 1) zoomView(Math.pow(1.18, -ticks), x, y);
        } finally {
            Trace.out(397, tr);
        }
    }

    /** Game key bits: 0x200 pause/back, 4 left, 0x20 right, 2 up, 0x40 down. */
    private void key(int keys) {
        long tr = Trace.in(398);
        try {
            if (painter != null) {
                if ((keys & 0x200) != 0) painter.cancel();
            } else if (dlgTitle != null) {
                // The last dialog button is CANCEL or CLOSE in both dialogs this class opens.
                if ((keys & 0x200) != 0) dlgPick(dlgBtns.length - 1);
            } else if (listItems != null) {
                if ((keys & 0x200) != 0) listClose();
            } else if (palette != null)
                palette = null;
            else if ((keys & 0x200) != 0)
                fileMenu();
            else if ((keys & 4) != 0) setSel(selA - 1, selA - 1);
            else if ((keys & 0x20) != 0) setSel(selB + 1, selB + 1);
            else if ((keys & 2) != 0) setSel(selA - 10, selA - 10);
            else if ((keys & 0x40) != 0) setSel(selB + 10, selB + 10);
        } finally {
            Trace.out(398, tr);
        }
    }

    /**
     * Clamps both ends into 0..n-1 and then orders them, so setSel(-3, 2) gives 0..2 and setSel(9,
     * 4) gives 4..9.
     */
    void setSel(int a, int b) {
        long tr = Trace.in(399);
        try {
            a = Math.max(0, Math.min(md.n - 1, a));
            b = Math.max(0, Math.min(md.n - 1, b));
            selA = Math.min(a, b);
            selB = Math.max(a, b);
        } finally {
            Trace.out(399, tr);
        }
    }

    /**
     * The strip starts at x = 4 and is W - PW - 8 px wide; the long product avoids overflow, and
     * with bw = 200 and n = 100, x = 104 maps to segment 50.
     */
    private int segAtStrip(int x) {
        int bw = W - PW - 8;
        return Math.max(0, Math.min(md.n - 1, (int) ((long) (x - 4) * md.n / Math.max(1, bw))));
    }

    /**
     * Control points sit every 4 segments (point k at segment k * 4). The nearest one within 15 px
     * wins, and a hit on point 0 counts as none because that point is pinned.
     */
    private int ctrlAt(int x, int y) {
        long tr = Trace.in(400);
        try {
            float[] ctrl = md.sampleCtrl();
            int best = -1;
            double bd = 15;
            for (int k = 0; k < ctrl.length; k++) {
                double sx = vx + (k * 4 - hOff) * hPx, sy = vy + vh - (ctrl[k] - vOff) * vPx;
                double d = Math.hypot(sx - x, sy - y);
                if (d < bd) {
                    bd = d;
                    best = k;
                }
            }
            return best <= 0 ? -1 : best; // the first point is not draggable
        } finally {
            Trace.out(400, tr);
        }
    }

    /** Taps in the top view and height chart, cell hits in the panel/dialogs/painter. */
    private void tapAt(int x, int y, int reg, int btn) {
        long tr = Trace.in(401);
        try {
            for (int i = btns.size() - 1; i >= 0; i--) { // last added = topmost
                int[] b = btns.get(i);
                if (x >= b[0] && x < b[0] + b[2] && y >= b[1] && y < b[1] + b[3]) {
                    if (reg == 9 && (b[4] < A_DLG || b[4] >= A_P)) return;
                    action(b[4], b[5]);
                    return;
                }
            }
            if (reg == 9) return;
            if (reg == 1) viewTap(x, y);
            else if (reg == 2) {
                int seg = segAtStrip(x);
                setSel(seg, seg);
            }
        } finally {
            Trace.out(401, tr);
        }
    }

    /**
     * A tap in the chart selects the segment nearest the tap x. In the top view it selects the
     * nearest segment within 18 px, or grows the road towards the tap.
     */
    private void viewTap(int x, int y) {
        long tr = Trace.in(402);
        try {
            if (mode == M_HEIGHT) {
                int seg = (int) Math.round(hOff + (x - vx) / hPx);
                setSel(seg, seg);
                return;
            }
            // Screen to world: the inverse of sx() and sy().
            double wx = camX - (x - (vx + vw / 2)) / zoom, wz = camZ - (y - (vy + vh / 2)) / zoom;
            // The 18 px hit radius is converted to world units, so it stays the same on screen at
            // every zoom level.
            int near = nearestSegment(wx, wz, 18 / zoom);
            if (near >= 0) {
                setSel(near, near);
                return;
            }
            // empty ground in the top view: grow the road towards it
            if (mode == M_PATH && extendTool) {
                // The undo step and the height control points are taken before extendToward()
                // changes the segment count.
                push();
                float[] c = md.sampleCtrl();
                int old = md.n;
                int added = md.extendToward(wx, wz);
                // extendToward() returning 0 or less means nothing was added, so the undo step is
                // dropped.
                if (added <= 0) {
                    cancelPush();
                    say(Lang.t("Too close to the road end, or behind it"));
                } else {
                    // Heights are refitted so the control points keep their places along the road
                    // after the new segments.
                    md.refitAfterResize(c, old, added);
                    setSel(old, md.n - 1);
                    say("+" + added + Lang.t(" segments (") + md.n + Lang.t(" total)"));
                }
            } else
                say(Lang.t("Tap the road to select a segment"));
        } finally {
            Trace.out(402, tr);
        }
    }

    /**
     * Needs md.geo() for the gx/gz point arrays, which hold n + 1 entries. Each segment is scored
     * by the smaller of its distance to its start point and to its midpoint. The result is -1 when
     * nothing lies closer than maxDist.
     */
    int nearestSegment(double wx, double wz, double maxDist) {
        long tr = Trace.in(403);
        try {
            md.geo();
            int best = -1;
            double bd = maxDist;
            for (int k = 0; k < md.n; k++) {
                double mx = (md.gx[k] + md.gx[k + 1]) / 2, mz = (md.gz[k] + md.gz[k + 1]) / 2;
                double d = Math.min(Math.hypot(md.gx[k] - wx, md.gz[k] - wz), Math.hypot(mx - wx, mz - wz));
                if (d < bd) {
                    bd = d;
                    best = k;
                }
            }
            return best;
        } finally {
            Trace.out(403, tr);
        }
    }

    // ============================================================ view fit

    private void fitAll() {
        // Used on entry and after loading a map, so both views suit the new road.
        fitTop();
        fitChart();
    }

    /**
     * Refits only the view on screen; the other keeps its camera.
     */
    private void fitView() {
        if (mode == M_HEIGHT) fitChart();
        else
            fitTop();
    }

    /** Top view onto the whole track, keeping the current aspect ratio (no stretching). */
    private void fitTop() {
        long tr = Trace.in(404);
        try {
            md.geo();
            double minX = 1e9, maxX = -1e9, minZ = 1e9, maxZ = -1e9;
            for (int k = 0; k <= md.n; k++) {
                minX = Math.min(minX, md.gx[k]);
                maxX = Math.max(maxX, md.gx[k]);
                minZ = Math.min(minZ, md.gz[k]);
                maxZ = Math.max(maxZ, md.gz[k]);
            }
            // layout() runs before vw and vh are read, since this can run before the first draw.
            layout();
            camX = (minX + maxX) / 2;
            camZ = (minZ + maxZ) / 2;
            double w = Math.max(200, maxX - minX + 160), h = Math.max(200, maxZ - minZ + 160);
            zoom = Math.max(0.01, Math.min(1.2, Math.min(vw / w, vh / h)));
        } finally {
            Trace.out(404, tr);
        }
    }

    /** Height chart: segments fill the width, heights fill the height. */
    private void fitChart() {
        long tr = Trace.in(558);
        try {
            md.geo();
            double lo = 0, hi = 0;
            for (int k = 0; k <= md.n; k++) {
                lo = Math.min(lo, md.gh[k]);
                hi = Math.max(hi, md.gh[k]);
            }
            layout();
            hOff = -2;
            hPx = Math.max(0.6, (vw - 24) / (double) (md.n + 6));
            vOff = lo - 25;
            vPx = Math.max(0.05, (vh - 30) / Math.max(60, hi - lo + 50));
        } finally {
            Trace.out(558, tr);
        }
    }

    // ============================================================ layout

    private void layout() {
        long tr = Trace.in(405);
        try {
            W = W0();
            H = H0();
            fh = g.fontBoldHeight;
            sh = g.fontSmallHeight;
            // bars grow with the font so labels fit
            TB = Math.max(16, sh + 6);
            SB = Math.max(22, sh + 12);
            PW = Math.max(104, Math.min(132, W * 30 / 100));
            vx = 0;
            vy = TB;
            vw = W - PW;
            vh = H - TB - SB;
        } finally {
            Trace.out(405, tr);
        }
    }

    // ============================================================ actions

    // each piece: arcs of { degrees, segments }
    private static final int[][][] PIECES = {
        { { 0, 6 } },
        { { -45, 8 } },
        { { 45, 8 } },
        { { -90, 10 } },
        { { 90, 10 } },
        { { -180, 12 } },
        { { 180, 12 } },
        { { -40, 7 }, { 40, 7 } },
        { { 30, 5 }, { -60, 8 }, { 30, 5 } } };
    /**
     * Parallel to PIECES; panelPath() shows entry 0 on its own row and then pairs 1-2, 3-4, 5-6
     * and 7-8.
     */
    static final String[] PIECE_NAMES = { "STRAIGHT", "LEFT 45", "RIGHT 45", "LEFT 90", "RIGHT 90", "HAIRPIN L", "HAIRPIN R", "S-BEND",
            "CHICANE" };
    /**
     * Spacing choices for props; the button sends its index and action() stores the value.
     */
    private static final int[] EVERY = { 1, 2, 3, 5, 8 };
    /**
     * 24 colours, laid out 8 per row in the palette modal, so three rows.
     */
    private static final int[] PAL_COLORS = { 0xFF000000, 0xFF404040, 0xFF808080, 0xFFC0C0C0, 0xFFFFFFFF, 0xFF7A4A28, 0xFFB07840, 0xFFE8C898,
            0xFF800000, 0xFFE02020, 0xFFFF8020, 0xFFFFE030, 0xFF206020, 0xFF30B030, 0xFF90E050, 0xFF106060, 0xFF2050C0, 0xFF50A0FF, 0xFFA0D8FF,
            0xFF402080, 0xFF9050E0, 0xFFE070C0, 0xFF603030, 0xFFFFC8C8 };
    /**
     * List and dialog kinds; listPick() and dlgPick() compare against the same literal numbers.
     */
    static final int LK_FILE = 1;
    static final int LK_STOCK = 2;
    static final int LK_OPEN = 3;
    static final int LK_TRACKTPL = 4;
    static final int LK_TEMPLATE = 50;
    static final int LK_STOCKSPR = 51;
    static final int LK_BGTPL = 52;
    static final int LK_ROADTPL = 53;
    static final int LK_IMPORT = 54;
    static final int LK_SPRSIZE = 100;
    static final int DG_DISCARD = 1;
    static final int DG_INFO = 2;
    static final int DG_HELP = 3;

    /**
     * Runs one button action. Modal id ranges are matched from the highest base down, then the
     * mode tabs, then the fixed ids in the switch, and lastly the ranged ids in the default
     * branch.
     */
    private void action(int a, int arg) {
        long tr = Trace.in(406);
        try {
            // Painter ids arrive only from buttons the painter registered; they are ignored if the
            // painter has already closed.
            if (a >= A_P) {
                if (painter != null) painter.action(a - A_P, arg);
                return;
            }
            if (a >= A_PAL) {
                colorPicked(a - A_PAL);
                return;
            }
            if (a >= A_LIST) {
                listPick(a - A_LIST);
                return;
            }
            if (a >= A_DLG) {
                dlgPick(a - A_DLG);
                return;
            }
            if (a >= A_MODE && a < A_MODE + 6) {
                setMode(a - A_MODE);
                return;
            }
            switch (a) {
            case A_FILE:
                fileMenu();
                break;
            case A_UNDO:
                doUndo();
                break;
            case A_REDO:
                doRedo();
                break;
            case A_TEST:
                testDrive();
                break;
            case A_SAVE:
                save();
                break;
            case A_FLY:
                flyDrive();
                break;
            case A_COPY:
                copySel();
                break;
            case A_CUT:
                cutSel();
                break;
            case A_PASTE:
                pasteSel();
                break;
            case A_DUP:
                dupSel();
                break;
            case A_ALL:
                setSel(0, md.n - 1);
                break;
            case A_HELP:
                showHelp(0);
                break;
            case A_FIT:
                fitView();
                break;
            case A_ZIN:
                zoomView(1.4, vx + vw / 2, vy + vh / 2);
                break;
            case A_ZOUT:
                zoomView(0.7142857142857143, vx + vw / 2, vy + vh / 2);
                break;
            case A_EXT:
                extendTool = !extendTool;
                break;
            case A_STRAIGHT:
                // Turning and straightening change yaw across the selection in one undo step; the
                // left and right turns add -3 and 3 yaw units per press.
                push();
                md.setYaw(selA, selB, 0);
                break;
            case A_TURNL:
                push();
                md.addYaw(selA, selB, -3);
                break;
            case A_TURNR:
                push();
                md.addYaw(selA, selB, 3);
                break;
            case A_DELETE:
                deleteRange(selA, selB);
                break;
            case A_TRIM:
                // The trim needs at least one segment after the selection; deleteRange() still
                // refuses if fewer than 30 segments would remain.
                if (selB >= md.n - 1) say(Lang.t("Nothing after the selection"));
                else
                    deleteRange(selB + 1, md.n - 1);
                break;
            case A_CENTER:
            case A_CENTER + 1:
                push();
                md.setCenter(selA, selB, a - A_CENTER);
                break;
            case A_APPLY:
                if (propSprite == -9) {
                    say(Lang.t("Pick a sprite first"));
                    break;
                }
                push();
                md.paintProps(selA, selB, propSide, propSprite, propLane, propEvery);
                // Sprite -2 means none, so placing it clears props.
                say(propSprite == -2 ? Lang.t("Props removed")
                        : Lang.t("Props placed on ") + (selB - selA + 1) + Lang.t(" segments"));
                break;
            case A_CLEARP:
                push();
                // Clears both sides (side 2) with sprite -2, lane 0 and every 1 segment.
                md.paintProps(selA, selB, 2, -2, 0, 1);
                break;
            case A_CPAUTO:
                push();
                // The finish marker is set to -1 before the checkpoints are spread again.
                md.cp[3] = -1;
                md.autoCheckpoints();
                say(Lang.t("Checkpoints spread evenly"));
                break;
            case A_THEME:
            case A_THEME + 1:
            case A_THEME + 2:
            case A_THEME + 3:
                push();
                md.theme = a - A_THEME;
                md.touch();
                break;
            case A_BG:
            case A_BG + 1:
            case A_BG + 2:
            case A_BG + 3:
            case A_BG + 4:
            case A_BG + 5:
                int bi = a - A_BG;
                // Option 5 opens the painter without pushing; painterDone() pushes when the
                // picture is stored. Option 4 sets bgFrom to -1, which panelWorld() shows as
                // THEME'S.
                if (bi == 5) openBgPainter();
                else {
                    push();
                    // Choosing a stock background drops any painted one.
                    md.bgPng = null;
                    md.bgFrom = bi == 4 ? -1 : bi;
                    md.touch();
                }
                break;
            case A_ROAD:
            case A_ROAD + 1:
            case A_ROAD + 2:
            case A_ROAD + 3:
            case A_ROAD + 4:
            case A_ROAD + 5:
                int ri = a - A_ROAD;
                // Same layout as the background options: 0..3 pick a theme's road texture, 4
                // follows the map theme, 5 opens the painter.
                if (ri == 5) openRoadPainter();
                else {
                    push();
                    md.roadPng = null;
                    md.roadFrom = ri == 4 ? -1 : ri;
                    md.touch();
                }
                break;
            case A_COLAUTO:
                push();
                // Turns custom colours off; colorPicked() turns them on again and copies the
                // theme's colours in first.
                md.customColors = false;
                md.touch();
                break;
            case A_TERR:
            case A_TERR + 1:
            case A_TERR + 2:
            case A_TERR + 3:
            case A_TERR + 4:
                push();
                // The button index picks the terrain value from MapData.TERRAIN for the whole
                // selection.
                md.setTerrain(selA, selB, MapData.TERRAIN[a - A_TERR]);
                break;
            case A_SIDE:
            case A_SIDE + 1:
            case A_SIDE + 2:
                propSide = a - A_SIDE;
                break;
            case A_LANE:
            case A_LANE + 1:
            case A_LANE + 2:
            case A_LANE + 3:
                propLane = a - A_LANE;
                break;
            case A_CPGO:
            case A_CPGO + 1:
            case A_CPGO + 2:
            case A_CPGO + 3:
            case A_CPGO + 4: {
                int ci = a - A_CPGO;
                // Index 0 is the start, fixed at segment 5; the other four read the effective
                // marker positions.
                int seg = ci == 0 ? 5 : md.effCp(ci - 1);
                setSel(seg, seg);
                centerOn(seg);
                break;
            }
            case A_CP:
            case A_CP + 1:
            case A_CP + 2:
            case A_CP + 3:
                push();
                // The marker takes the first selected segment, and any validation message replaces
                // the confirmation; the marker stays even when validation fails, and undo can take
                // it back.
                md.cp[a - A_CP] = selA;
                md.touch();
                String bad = md.validate();
                say(bad == null ? Lang.t("Marker set at segment ") + selA : bad);
                break;
            case A_COLOR:
            case A_COLOR + 1:
            case A_COLOR + 2:
                // Opens the palette; the pick arrives as A_PAL + colour index.
                palKind = a - A_COLOR;
                palette = PAL_COLORS;
                break;
            case A_INFO:
            case A_INFO + 1:
            case A_INFO + 2:
                editInfo(a - A_INFO);
                break;
            case A_PAINTSPR:
            case A_PAINTSPR + 1:
            case A_PAINTSPR + 2:
            case A_PAINTSPR + 3:
                openSpritePainter(a - A_PAINTSPR);
                break;
            default:
                if (a >= A_PIECE && a < A_PIECE + PIECES.length) {
                    insertPiece(a - A_PIECE);
                    break;
                }
                if (a >= A_H && a < A_H + 8) {
                    heightOp(a - A_H);
                    break;
                }
                if (a >= A_SPR && a < A_SPR + SPRITE_TYPES.length) {
                    int t = SPRITE_TYPES[a - A_SPR];
                    // An empty custom slot opens the painter instead of being selected, and
                    // painterDone() selects it once painted.
                    if (t >= 7 && md.spritePx[t - 7] == null) {
                        openSpritePainter(t - 7);
                        break;
                    }
                    propSprite = t;
                    break;
                }
                if (a >= A_EVERY && a < A_EVERY + EVERY.length) {
                    propEvery = EVERY[a - A_EVERY];
                    break;
                }
                break;
            }
        } finally {
            Trace.out(406, tr);
        }
    }

    private void setMode(int m) {
        // Scroll resets because each mode has different panel content.
        mode = Math.max(0, Math.min(5, m));
        panelScroll = 0;
    }

    private void centerOn(int seg) {
        long tr = Trace.in(407);
        try {
            md.geo();
            // The chart scrolls so seg sits at the horizontal centre; the top view centres on the
            // segment's start point, clamped to n because gx has n + 1 entries.
            if (mode == M_HEIGHT) hOff = seg - (vw / 2) / hPx;
            else {
                camX = md.gx[Math.min(md.n, seg)];
                camZ = md.gz[Math.min(md.n, seg)];
            }
        } finally {
            Trace.out(407, tr);
        }
    }

    /**
     * Inserts a piece after the selection, or appends it when the last segment is selected, then
     * selects the new segments. With selB = 20 and n = 100, at = 21, and an S-bend adds 7 + 7 = 14
     * segments, selecting 21..34.
     */
    private void insertPiece(int p) {
        long tr = Trace.in(408);
        try {
            push();
            float[] ctrl = md.sampleCtrl();
            // append at the very end when the selection is the last segment
            int at = selB >= md.n - 1 ? md.n : selB + 1;
            int old = md.n;
            int pos = at;
            // pos advances by what insertArc() actually added, so each arc follows the previous
            // one even if the map hit its size limit part-way.
            for (int[] pc : PIECES[p]) {
                int before = md.n;
                md.insertArc(pos, pc[0], pc[1]);
                pos += md.n - before;
            }
            int added = md.n - old;
            // Nothing added means the segment limit was reached, so the undo step is dropped.
            if (added <= 0) {
                cancelPush();
                say(Lang.t("Map is at the size limit (") + MapData.MAX_SEGS + ")");
                return;
            }
            md.refitAfterResize(ctrl, at, added);
            setSel(at, at + added - 1);
            say(Lang.t(PIECE_NAMES[p]) + ": +" + added + Lang.t(" segments"));
        } finally {
            Trace.out(408, tr);
        }
    }

    /**
     * Removes segments a..b unless fewer than 30 would remain; n = 40 with 15 selected gives 25
     * and is refused before any undo step is made. Afterwards the selection moves to the segment
     * just before the cut.
     */
    private void deleteRange(int a, int b) {
        long tr = Trace.in(409);
        try {
            int count = b - a + 1;
            if (md.n - count < 30) {
                say(Lang.t("A map needs at least ") + "30" + Lang.t(" segments"));
                return;
            }
            push();
            float[] ctrl = md.sampleCtrl();
            md.delete(a, b);
            // A negative count tells the refit that segments were removed at a.
            md.refitAfterResize(ctrl, a, -count);
            clampSel();
            setSel(Math.max(0, a - 1), Math.max(0, a - 1));
            say(Lang.t("Deleted ") + count + Lang.t(" segments"));
        } finally {
            Trace.out(409, tr);
        }
    }

    /**
     * Height tools work on control points, which are spaced every 4 segments. The range c0..c1
     * covers the selection: c0 = selA / 4 but at least 1, so point 0 stays pinned, and c1 =
     * ceil(selB / 4). With selA = 6 and selB = 13 that is points 1..4.
     */
    private void heightOp(int op) {
        long tr = Trace.in(410);
        try {
            if (op == 7) {
                fitChart();
                return;
            }
            push();
            float[] c = md.sampleCtrl();
            int c0 = Math.max(1, selA / 4), c1 = Math.min(c.length - 1, (selB + 4 - 1) / 4);
            if (c1 < c0) c1 = c0;
            switch (op) {
            case 0:
                for (int k = c0; k <= c1; k++)
                    c[k] += 10;
                break;
            case 1:
                for (int k = c0; k <= c1; k++)
                    c[k] -= 10;
                break;
            case 2:
            case 3: // hill / valley: sine over the range
                int cnt = c1 - c0 + 1;
                for (int k = c0; k <= c1; k++)
                    c[k] += (op == 2 ? 45 : -45) * Math.sin(Math.PI * ((k - c0 + 0.5) / cnt));
                break;
            case 4:
                for (int k = c0; k <= c1; k++)
                    c[k] = c[c0 - 1 >= 0 ? c0 - 1 : c0];
                break;
            case 5: {
                // The clone keeps the original neighbours, so a 1-2-1 average over earlier points
                // does not feed into later ones.
                float[] t = c.clone();
                for (int k = c0; k <= c1; k++)
                    c[k] = (t[Math.max(0, k - 1)] + t[k] * 2 + t[Math.min(t.length - 1, k + 1)]) / 4f;
                break;
            }
            case 6:
                for (int k = 1; k < c.length; k++)
                    c[k] = 0;
                break;
            }
            // Point 0 is reset to 0 after every operation, then heights are rebuilt from the
            // control points.
            c[0] = 0;
            md.fitHeights(c);
        } finally {
            Trace.out(410, tr);
        }
    }

    // ============================================================ text entry (native dialog)

    /** Asks for a line of text in the game's text dialog, then gives the screen back to the editor. */
    String askText(String title, String prompt, String initial, int max) {
        long tr = Trace.in(411);
        try {
            Canvas.rawPointer = false;
            g.mapEditor = null;
            String v;
            try {
                v = g.editTextInGame(title, prompt, initial, max);
            } finally {
                reenter();
            }
            return v == null ? null : v.trim();
        } finally {
            Trace.out(411, tr);
        }
    }

    /** Back into the editor after a native dialog: take the screen again, re-grab the pointer and forget pointers that were down. */
    private void reenter() {
        long tr = Trace.in(412);
        try {
            g.beginMenu(Lang.t("Map Editor"));
            g.menuHeaderStatic = false;
            g.menuSlide = 0;
            g.screenMode = 2;
            g.mapEditor = this;
            g.snapshotKeys();
            Canvas.rawPointer = true;
            g.clearRaw();
            for (int i = 0; i < 3; i++)
                pid[i] = -1;
            pinchDist = 0;
        } finally {
            Trace.out(412, tr);
        }
    }

    /**
     * Edits name, author or description with limits of 24, 24 and 60 characters. A cancelled entry
     * or an unchanged value makes no undo step, and an empty name is refused.
     */
    private void editInfo(int which) {
        long tr = Trace.in(413);
        try {
            String[] ttl = { Lang.t("Map name"), Lang.t("Author"), Lang.t("Description") };
            String[] pre = { Lang.t("Name: "), Lang.t("Author: "), Lang.t("Text: ") };
            int[] mx = { 24, 24, 60 };
            String cur = which == 0 ? md.name : which == 1 ? md.author : md.desc;
            String v = askText(ttl[which], pre[which], cur, mx[which]);
            if (v == null) return;
            if (which == 0 && v.length() == 0) {
                say(Lang.t("The name cannot be empty"));
                return;
            }
            if (v.equals(cur)) return;
            push();
            if (which == 0) md.name = v;
            else if (which == 1) md.author = v;
            else
                md.desc = v;
            md.touch();
        } finally {
            Trace.out(413, tr);
        }
    }

    // ============================================================ colour picker

    private void colorPicked(int ci) {
        long tr = Trace.in(414);
        try {
            int col = PAL_COLORS[ci];
            push();
            if (!md.customColors) { // switching to custom starts from the theme's own colours
                md.customColors = true;
                md.sky = md.skyColor();
                md.ground = md.groundColor();
                md.hud = md.hudColor();
            }
            if (palKind == 0) md.sky = col;
            else if (palKind == 1) md.ground = col;
            else
                md.hud = col;
            md.touch();
            palette = null;
        } finally {
            Trace.out(414, tr);
        }
    }

    // ============================================================ sprite / background / road painters

    private void openSpritePainter(int slot) {
        long tr = Trace.in(415);
        try {
            palette = null;
            int[] px = md.spritePx[slot];
            if (px != null) painter = new Painter(this, 1, slot, px.clone(), md.spriteW[slot], md.spriteH[slot], true, Lang.t("SPRITE ") + (slot + 1));
            else { // ask for the size first
                listTitle = Lang.t("NEW SPRITE ") + (slot + 1) + Lang.t(" - SIZE");
                listItems = new String[] { Lang.t("BUSH 32x24"), Lang.t("SHRUB 32x32"), Lang.t("TREE 40x64"),
                        Lang.t("TALL TREE 48x96"), Lang.t("POLE 16x48") };
                listKind = 100 + slot * 10;
                listScroll = 0;
            }
        } finally {
            Trace.out(415, tr);
        }
    }

    /**
     * Picks the picture to edit in three steps: the map's own background if it decodes to 128 x
     * 128, else the chosen or theme stock background, else a blank image in the sky colour with
     * full alpha.
     */
    private void openBgPainter() {
        long tr = Trace.in(416);
        try {
            int[] dim = new int[2];
            int[] px = md.bgPng != null ? PngCodec.decode(md.bgPng, dim) : null;
            if (px == null || dim[0] != 128 || dim[1] != 128) {
                px = stockImage(MapData.THEME_DIRS[md.bgFrom >= 0 ? md.bgFrom : md.theme] + "/background.png", dim);
                if (px == null || dim[0] != 128 || dim[1] != 128) {
                    px = new int[128 * 128];
                    Arrays.fill(px, md.skyColor() | 0xFF000000);
                }
            }
            painter = new Painter(this, 2, 0, px, 128, 128, false, Lang.t("BACKGROUND"));
        } finally {
            Trace.out(416, tr);
        }
    }

    /**
     * Same steps as the background painter for the 256 x 32 road texture, ending with plain grey.
     */
    private void openRoadPainter() {
        long tr = Trace.in(417);
        try {
            int[] dim = new int[2];
            int[] px = md.roadPng != null ? PngCodec.decode(md.roadPng, dim) : null;
            if (px == null || dim[0] != 256 || dim[1] != 32) {
                px = stockImage(MapData.THEME_DIRS[md.roadFrom >= 0 ? md.roadFrom : md.theme] + "/squares.png", dim);
                if (px == null || dim[0] != 256 || dim[1] != 32) {
                    px = new int[256 * 32];
                    Arrays.fill(px, 0xFF707070);
                }
            }
            painter = new Painter(this, 3, 0, px, 256, 32, false, Lang.t("ROAD TEXTURE"));
        } finally {
            Trace.out(417, tr);
        }
    }

    /** A bundled .png as ARGB (null if missing). */
    int[] stockImage(String path, int[] dim) {
        long tr = Trace.in(418);
        try {
            Image img = Image.createImage(path);
            int w = img.getWidth(), h = img.getHeight();
            int[] px = new int[w * h];
            img.getRGB(px, 0, w, 0, 0, w, h);
            dim[0] = w;
            dim[1] = h;
            return px;
        } catch (IOException e) {
            RLog.caught("MapEditor.stockImage", e);
            return null;
        } finally {
            Trace.out(418, tr);
        }
    }

    /** A stock prop as ARGB, cropped to the size in its .off file. kind 0-2 = the theme's billboards, 3 and 5 shared ones, others billboard7. */
    int[] stockSprite(int kind, int theme, int[] dim) {
        long tr = Trace.in(419);
        try {
            String dir = MapData.THEME_DIRS[theme];
            String base;
            if (kind <= 2) base = dir + "/billboard" + (kind + 1);
            else if (kind == 3) base = "/billboard4";
            else if (kind == 5) base = "/billboard6";
            else
                base = "/billboard7";
            int[] dim2 = new int[2];
            int[] png = stockImage(base + ".png", dim2);
            if (png == null) return null;
            try {
                InputStream in = MapEditor.class.getResourceAsStream(base + ".off");
                byte[] b = new byte[48];
                int n = 0;
                // A missing .off resource leaves in null, so n stays 0 and the size check below
                // returns null.
                while (in != null && n < 48) {
                    int r = in.read(b, n, 48 - n);
                    if (r <= 0) break;
                    n += r;
                }
                if (in != null) in.close();
                if (n < 48) return null;
                int w = (b[24] & 0xFF) | ((b[25] & 0xFF) << 8);
                int h = (b[36] & 0xFF) | ((b[37] & 0xFF) << 8);
                if (w <= 0 || h <= 0 || w > dim2[0] || h > dim2[1]) return null;
                int[] out = new int[w * h];
                for (int y = 0; y < h; y++)
                    System.arraycopy(png, y * dim2[0], out, y * w, w);
                dim[0] = w;
                dim[1] = h;
                return out;
            } catch (IOException e) {
                RLog.caught("MapEditor.stockSprite", e);
                return null;
            }
        } finally {
            Trace.out(419, tr);
        }
    }

    // ============================================================ painter results

    void painterDone(Painter p) {
        long tr = Trace.in(420);
        try {
            push();
            try {
                if (p.kind == 1) {
                    md.spritePx[p.slot] = p.px;
                    md.spriteW[p.slot] = p.w;
                    md.spriteH[p.slot] = p.h;
                    thumbTheme = -9;
                    propSprite = 7 + p.slot;
                } else if (p.kind == 2) {
                    md.bgPng = PngCodec.encode(p.px, p.w, p.h);
                    md.bgFrom = -1;
                } else {
                    md.roadPng = PngCodec.encode(p.px, p.w, p.h);
                    md.roadFrom = -1;
                }
                md.touch();
                say(Lang.t("Image saved in the map"));
            } catch (IOException e) {
                RLog.caught("MapEditor.painterDone", e);
                say(Lang.t("Cannot store the image: ") + e.getMessage());
            }
            painter = null;
        } finally {
            Trace.out(420, tr);
        }
    }

    /**
     * Closes the painter without storing anything and without an undo step.
     */
    void painterClosed() { painter = null; }

    // ============================================================ modal lists

    void showList(String title, String[] items, int kind) {
        listTitle = title;
        listItems = items;
        listKind = kind;
        listScroll = 0;
    }


    /**
     * Registers a hit area as given, without the panel or list clipping that addHit() applies.
     */
    void addBtn(int x, int y, int w, int h, int act, int arg) {
        btns.add(new int[] { x, y, w, h, act, arg });
    }

    /**
     * The order of items must match the switch on the index in listPick().
     */
    private void fileMenu() {
        long tr = Trace.in(421);
        try {
            listTitle = Lang.t("FILE");
            listItems = new String[] { Lang.t("Save + install map"), Lang.t("Export zip..."), Lang.t("Test drive"),
                    Lang.t("Fly view"), Lang.t("Map info (name, author, text)"), Lang.t("New blank map"),
                    Lang.t("New from a template..."), Lang.t("New from a stock track..."),
                    Lang.t("Open an installed map..."), Lang.t("How to use"), Lang.t("Exit editor") };
            listKind = 1;
            listScroll = 0;
        } finally {
            Trace.out(421, tr);
        }
    }

    private void listClose() {
        listItems = null;
        listKind = 0;
    }

    private void openTemplateList() {
        long tr = Trace.in(520);
        try {
            listTitle = Lang.t("NEW FROM A TEMPLATE");
            listItems = Lang.tl(MapTemplates.TRACK_NAMES);
            listKind = 4;
            listScroll = 0;
        } finally {
            Trace.out(520, tr);
        }
    }

    private void openStockList() {
        long tr = Trace.in(521);
        try {
            listTitle = Lang.t("COPY A STOCK TRACK");
            listItems = Texts.trackNames.clone();
            listKind = 2;
            listScroll = 0;
        } finally {
            Trace.out(521, tr);
        }
    }

    // Installed map packs behind the open-a-map list
    private java.util.ArrayList<AddonPack> openList;

    /**
     * Rescans the installed add-ons and lists only kind-0 packs that loaded without error and
     * carry map data. openList keeps them in list order, and proceed() uses the picked index to
     * open one.
     */
    private void openInstalledList() {
        long tr = Trace.in(522);
        try {
            openList = new java.util.ArrayList<>();
            AddonManager.rescan();
            for (AddonPack p : AddonManager.ofKind(0))
                if (p.error == null && p.mapBin != null) openList.add(p);
            if (openList.isEmpty()) {
                say(Lang.t("No installed maps yet - save one first"));
                return;
            }
            listItems = new String[openList.size()];
            for (int i = 0; i < listItems.length; i++)
                listItems[i] = openList.get(i).name;
            listTitle = Lang.t("OPEN A MAP");
            listKind = 3;
            listScroll = 0;
        } finally {
            Trace.out(522, tr);
        }
    }

    /** Scrolls whichever modal is open by a drag/wheel delta in screen px. */
    private void listDrag(int dy) {
        long tr = Trace.in(559);
        try {
            if (dlgTitle != null) dlgScroll = Math.max(0, Math.min(dlgMax, dlgScroll - dy));
            else
                listScroll = Math.max(0, listScroll - dy);
        } finally {
            Trace.out(559, tr);
        }
    }

    /**
     * The list closes before the pick is handled, so a pick that opens another list (templates,
     * stock tracks, installed maps) is not closed straight after.
     */
    private void listPick(int idx) {
        long tr = Trace.in(422);
        try {
            int kind = listKind;
            listClose();
            if (kind == 1) { // file menu
                switch (idx) {
                case 0: // save + install
                    save();
                    break;
                case 1: // export zip
                    exportZip();
                    break;
                case 2: // test drive
                    testDrive();
                    break;
                case 3: // fly view
                    flyDrive();
                    break;
                case 4: // map info
                    mode = M_WORLD;
                    panelScroll = 0;
                    break; // name/author editors live in the panel
                case 5: // new blank
                    // Settle kinds: 1 blank map, 2 stock track, 3 installed map, 4 exit, 5
                    // template.
                    settle(1, 0);
                    break;
                case 6: // template
                    openTemplateList();
                    break;
                case 7: // stock track
                    openStockList();
                    break;
                case 8: // open
                    openInstalledList();
                    break;
                case 9: // help
                    showHelp(0);
                    break;
                default: // exit
                    settle(4, 0);
                    break;
                }
            } else if (kind == 2) settle(2, idx); // stock
            else if (kind == 3) settle(3, idx); // installed
            else if (kind == 4) settle(5, idx); // template
            else if (kind == 52) { if (painter != null) painter.bgTemplate(idx); } // background template
            else if (kind == 53) { if (painter != null) painter.roadTemplate(idx); } // road template
            else if (kind == 54) { if (painter != null) painter.importPng(idx); } // import a PNG
            else if (kind == 50) { if (painter != null) painter.template(idx); } // sprite template
            else if (kind == 51) { if (painter != null) painter.copyStock(idx); } // copy a stock sprite
            else if (kind >= 100) { // sprite size pick
                // Decodes the slot stored by openSpritePainter(); dims follows the order of the
                // size names in that list.
                int slot = (kind - 100) / 10;
                int[][] dims = { { 32, 24 }, { 32, 32 }, { 40, 64 }, { 48, 96 }, { 16, 48 } };
                painter = new Painter(this, 1, slot, new int[dims[idx][0] * dims[idx][1]], dims[idx][0],
                        dims[idx][1], true, Lang.t("SPRITE ") + (slot + 1));
            }
        } finally {
            Trace.out(422, tr);
        }
    }

    // ============================================================ file actions

    // ----------------------------------------------------------- help

    private static final String[] HELP_TITLES = { "VIEW + SELECT", "STRETCH LIKE A CLIP", "THE SIX MODES",
            "SHORTCUTS 1", "SHORTCUTS 2", "FLY + TEST", "PAINTER", "SAVE + SHARE" };
    /**
     * Each page is a few paragraphs that are translated together and word-wrapped in the dialog,
     * with a small gap between paragraphs.
     */
    private static final String[][] HELP = {
        {   "Drag empty ground = move the view. Wheel, pinch or + / - = zoom. "
          + "FIT (or F) shows the whole map.",
            "Tap the road = select a segment. Drag along the bottom strip = select "
          + "a range. The yellow block on the strip is the selection and every "
          + "tool works on it.",
            "Two fingers (or the wheel) zoom around the point you touch. FIT only "
          + "refits the view you are looking at (map or height chart).",
            "Hover a button with the mouse for a one-line hint. The ? button in "
          + "the top bar opens this help." },
        {   "ORANGE BALL at the end of the road: drag it anywhere. The road grows "
          + "that way and the terrain, props and centre line of its last segment "
          + "continue. Drag it back over the road to shorten.",
            "YELLOW HANDLES on both ends of the selection on the strip: drag "
          + "outwards and the edge segment is repeated (everything attached to "
          + "it stretches), drag inwards and the road is cut - like trimming a "
          + "clip in a video editor." },
        {   "PATH: grow the road, add bends, turn, delete, clipboard. HEIGHT: "
          + "drag the squares on the chart.",
            "LAND: roadside terrain and centre line. PROPS: sprites left / "
          + "right, 4 painted sprites of your own.",
            "MARKS: start, 3 checkpoints, finish. WORLD: theme, background, "
          + "road texture, colours, name, author." },
        {   "Ctrl+Z undo   Ctrl+Y or Ctrl+Shift+Z redo",
            "Ctrl+C copy   Ctrl+X cut   Ctrl+V paste (after the selection)   "
          + "Ctrl+D duplicate",
            "Ctrl+A select all   Del or Backspace delete the selection",
            "Arrows: left / right = previous / next segment (Shift = extend "
          + "the selection), up / down = 10 segments. PgUp / PgDn also jump "
          + "10. Home / End = first / last segment." },
        {   "Ctrl+S save + install   Ctrl+E export zip   Ctrl+T test drive   "
          + "Ctrl+F fly view",
            "Ctrl+N new map   Ctrl+O open an installed map   Esc = file menu",
            "1..6 = mode (PATH, HEIGHT, LAND, PROPS, MARKS, WORLD)   "
          + "Tab / Shift+Tab = next / previous mode",
            "F = fit the view   + / - = zoom   H = this help" },
        {   "FLY: your own camera in the real game renderer, no car. PC: W A S "
          + "D move, Space or E up, Q or C down, Shift fast, Ctrl slow, drag "
          + "the mouse to look, Home / End = start / finish, Esc leaves.",
            "Phone: joystick on the left half, drag anywhere else to look, "
          + "UP / DOWN buttons, FAST, bottom bar jumps along the road.",
            "TEST drives the map with a car (time trial rules, no records)." },
        {   "Tools: PENCIL, ERASER (sprites), FILL, PICK, LINE, RECT, OVAL "
          + "(FILL toggle = solid), brush 1-3, MIRROR, FLIP H / V, ROLL "
          + "(shifts the picture sideways to check seams).",
            "Colours: palette, RGB sliders or HEX. IMPORT reads PNG files from "
          + "the folder addons/import (Android: Android/data/com.mitatra."
          + "android/files/addons/import).",
            "Backgrounds repeat left-right, so use the seamless templates. "
          + "Road atlas = 8 tiles of 32 px: tile 0 plain road, tile 5 road "
          + "with the centre line, the rest is the roadside." },
        {   "SAVE installs the map: it is listed FIRST in Time Trial, Ghost "
          + "Race and Multiplayer. EXPORT ZIP writes a copy anywhere (PC dialog "
          + "/ Android save dialog).",
            "Give the zip to anybody: Add-ons > + ZIP. There is no practical "
          + "size limit for map zips.",
            "NEW FROM A TEMPLATE has 7 ready tracks to start from." } };

    /** Opens the help at its first page. */
    private void help() { showHelp(0); }

    /**
     * The page wraps around, so PREV on the first page opens the last one: page -1 gives (-1 + 8)
     * % 8 = 7.
     */
    private void showHelp(int page) {
        long tr = Trace.in(523);
        try {
            helpPage = (page + HELP.length) % HELP.length;
            dlgTitle = Lang.t("HELP ") + (helpPage + 1) + "/" + HELP.length + "  " + Lang.t(HELP_TITLES[helpPage]);
            dlgLines = Lang.tl(HELP[helpPage]);
            dlgBtns = new String[] { Lang.t("PREV"), Lang.t("NEXT"), Lang.t("CLOSE") };
            dlgKind = 3;
            dlgScroll = 0;
        } finally {
            Trace.out(523, tr);
        }
    }

    private int helpPage;

    /** Asks to save when dirty, then runs the pending destructive action. */
    private void settle(int kind, int arg) {
        long tr = Trace.in(424);
        try {
            pendKind = kind;
            pendArg = arg;
            if (!dirty()) {
                proceed();
                return;
            }
            dlgTitle = Lang.t("UNSAVED CHANGES");
            dlgLines = new String[] { Lang.t("The current map has changes that are not saved.") };
            dlgBtns = new String[] { Lang.t("SAVE"), Lang.t("DISCARD"), Lang.t("CANCEL") };
            dlgKind = 1;
            dlgScroll = 0;
        } finally {
            Trace.out(424, tr);
        }
    }

    private int pendKind, pendArg;

    /**
     * The dialog is cleared before acting, so proceed() or showHelp() can open a new one. In the
     * unsaved dialog, SAVE continues only if saving succeeded and CANCEL does nothing. In help,
     * button 2 (CLOSE) just closes.
     */
    private void dlgPick(int b) {
        long tr = Trace.in(425);
        try {
            int kind = dlgKind;
            dlgTitle = null;
            dlgLines = null;
            dlgBtns = null;
            if (kind == 1) {
                if (b == 0) {
                    if (save()) proceed();
                } else if (b == 1) proceed();
            } else if (kind == 3) {
                if (b == 0) showHelp(helpPage - 1);
                else if (b == 1) showHelp(helpPage + 1);
            }
        } finally {
            Trace.out(425, tr);
        }
    }

    /**
     * Carries out the pending action. A new map resets undo and redo history, the saved revision,
     * the selection, the thumbnails and both views. If an installed map fails to open, the current
     * map stays as it was.
     */
    private void proceed() {
        long tr = Trace.in(426);
        try {
            switch (pendKind) {
            case 1:
                md = new MapData();
                break;
            case 2:
                md = MapData.fromStock(pendArg);
                break;
            case 5:
                md = MapTemplates.track(pendArg);
                break;
            case 3: {
                MapData opened = MapData.fromPack(openList.get(pendArg));
                if (opened == null) {
                    say(Lang.t("Cannot open this map"));
                    return;
                }
                md = opened;
                break;
            }
            default:
                // Kind 4 (exit) ends run()'s loop after this frame.
                exit = true;
                return;
            }
            undo.clear();
            redo.clear();
            savedRev = md.revision;
            selA = 6;
            selB = 13;
            thumbTheme = -9;
            fitAll();
            say(pendKind == 5 ? Lang.t("Template: ") + md.name + " - " + md.desc : pendKind == 1 ? Lang.t("New blank map")
                    : pendKind == 2 ? Lang.t("Stock track copied: ") + md.name : Lang.t("Opened: ") + md.name);
        } finally {
            Trace.out(426, tr);
        }
    }

    /** Validates and installs the map as a normal Add-on (listed first everywhere). */
    boolean save() {
        long tr = Trace.in(427);
        try {
            String bad = md.validate();
            if (bad != null) {
                say(bad);
                return false;
            }
            try {
                byte[] zip = md.toZip();
                AddonPack p = MapLibrary.install(zip);
                savedRev = md.revision;
                say(Lang.t("Saved ") + p.file + " (" + (zip.length / 1024 + 1) + Lang.t(" KB). First in the track lists."));
                return true;
            } catch (IOException e) {
                RLog.caught("MapEditor.save", e);
                say(Lang.t("Cannot save: ") + e.getMessage());
                return false;
            }
        } finally {
            Trace.out(427, tr);
        }
    }

    /** Plays the map with the real game. */
    private void testDrive() {
        long tr = Trace.in(428);
        try {
            String bad = md.validate();
            if (bad != null) {
                say(bad);
                return;
            }
            AddonPack p;
            try {
                p = AddonPack.parse(md.toZip(), null);
            } catch (IOException e) {
                RLog.caught("MapEditor.testDrive", e);
                say(e.getMessage());
                return;
            }
            if (p.error != null) {
                say(Lang.t("Map error: ") + p.error);
                return;
            }
            Canvas.rawPointer = false;
            g.mapEditor = null;
            try {
                g.testDriveMap(p);
            } finally {
                reenter();
            }
        } finally {
            Trace.out(428, tr);
        }
    }


    /** Camera fly-through of the map at the selection's first segment. */
    private void flyDrive() {
        long tr = Trace.in(524);
        try {
            String bad = md.validate();
            if (bad != null) {
                say(bad);
                return;
            }
            AddonPack p;
            try {
                p = AddonPack.parse(md.toZip(), null);
            } catch (IOException e) {
                RLog.caught("MapEditor.flyDrive", e);
                say(e.getMessage());
                return;
            }
            if (p.error != null) {
                say(Lang.t("Map error: ") + p.error);
                return;
            }
            Canvas.rawPointer = false;
            g.mapEditor = null;
            try {
                g.flyMap(p, Math.max(0, Math.min(md.n - 1, selA)));
            } catch (RuntimeException e) {
                RLog.caught("MapEditor.flyDrive", e);
                RLog.e("map", "fly failed: " + e);
                say("Fly view failed: " + e.getMessage());
            } finally {
                reenter();
            }
        } finally {
            Trace.out(524, tr);
        }
    }


    /** Export the map as a standalone .zip (same format as an add-on; installable via + ZIP). */
    void exportZip() {
        long tr = Trace.in(525);
        try {
            String bad = md.validate();
            if (bad != null) { say(bad); return; }
            byte[] zip;
            try {
                zip = md.toZip();
            } catch (IOException e) {
                RLog.caught("MapEditor.exportZip", e);
                say("Cannot export: " + e.getMessage());
                return;
            }
            Canvas.rawPointer = false;
            g.mapEditor = null;
            String where;
            try {
                where = Platform.exportFile(MapData.slug(md.name) + ".zip", zip);
            } finally {
                reenter();
            }
            if (where == null) say(Lang.t("Export cancelled"));
            else {
                say("Exported " + where + " (" + (zip.length / 1024 + 1) + " KB). Add it in Add-ons > + ZIP");
                RLog.i("map", "exported map zip " + where + " " + zip.length + " bytes");
            }
        } finally {
            Trace.out(525, tr);
        }
    }


    // ============================================================ strip handles and drags

    /** Which selection handle on the strip is under x: 0 none, 1 left, 2 right. */
    private int stripHandleAt(int x) {
        long tr = Trace.in(429);
        try {
            int bw = W - PW - 8;
            int l = 4 + (int) ((long) selA * bw / md.n);
            int r = Math.max(l + 3, 4 + (int) ((long) (selB + 1) * bw / md.n));
            int dl = Math.abs(x - l), dr = Math.abs(x - r);
            if (dl > 9 && dr > 9) return 0;
            return dr <= dl ? 2 : 1;
        } finally {
            Trace.out(429, tr);
        }
    }

    /** Hit test of the ball at the end of the road in the top view. */
    private boolean endBallHit(int x, int y) {
        md.geo();
        return Math.hypot(sx(md.gx[md.n]) - x, sy(md.gz[md.n]) - y) <= 15;
    }

    /** Starts a drag: one undo step, a snapshot of the map and its height control points before any edit. */
    private void beginDrag(int slot, int kind) {
        long tr = Trace.in(430);
        try {
            push();
            dragKind = kind;
            dragSlot = slot;
            dragSnap = md.copy();
            dragOldCtrl = md.sampleCtrl();
            trimSelA = selA;
            trimSelB = selB;
        } finally {
            Trace.out(430, tr);
        }
    }

    /** End ball drag: rebuilds from the snapshot, growing the road towards the pointer or cutting it where the pointer is over the road. */
    private void endDrag(int x, int y) {
        long tr = Trace.in(431);
        try {
            md.restore(dragSnap);
            double wx = camX - (x - (vx + vw / 2)) / zoom, wz = camZ - (y - (vy + vh / 2)) / zoom;
            int old = md.n;
            int near = nearestSegment(wx, wz, 16 / zoom);
            if (near >= 0 && near < old - 2) { // cut that way, like a video clip
                // Keeping segments 0..cut with cut at least 29 leaves n = cut + 1, which is at
                // least 30.
                int cut = Math.max(29, near);
                if (cut < old - 1) {
                    md.delete(cut + 1, old - 1);
                    md.refitAfterResize(dragOldCtrl, cut + 1, -(old - 1 - cut));
                }
                setSel(md.n - 1, md.n - 1);
                return;
            }
            int d = md.extendToward(wx, wz);
            if (d > 0) {
                md.inheritProps(old, md.n - 1);
                md.refitAfterResize(dragOldCtrl, old, d);
                setSel(old, md.n - 1);
            } else
                setSel(old - 1, old - 1);
        } finally {
            Trace.out(431, tr);
        }
    }

    /** One end of the selection follows the drag (the other stays); the stretch repeats the end segment, the cut removes up to and including it. */
    private void trimDrag(int x) {
        long tr = Trace.in(432);
        try {
            int bw = W - PW - 8;
            int old = dragSnap.n;
            // Uses the snapshot's segment count, since md may still hold the previous step's
            // result.
            int seg = (int) Math.round((double) (x - 4) * old / bw);
            md.restore(dragSnap);
            if (dragKind == 3) { // right end: a = the left end, b = the dragged end
                // The right end stays between one past trimSelA and the road length; with trimSelB
                // = 20, dragging to segment 25 gives d = 25 - 21 = 4.
                int t = Math.max(trimSelA + 1, Math.min(old, seg));
                int d = t - (trimSelB + 1);
                if (d > 0) { // repeat the end segment: everything attached stretches
                    int added = md.stretch(trimSelB, trimSelB + 1, d);
                    md.refitAfterResize(dragOldCtrl, trimSelB + 1, added);
                    setSel(trimSelA, trimSelB + added);
                } else if (d < 0) { // cut from the dragged position to the end
                    // The cut is limited so that at least old - cut = 30 segments remain.
                    int cut = Math.min(-d, Math.max(0, old - 30));
                    if (cut > 0) {
                        md.delete(trimSelB + 1 - cut, trimSelB);
                        md.refitAfterResize(dragOldCtrl, trimSelB + 1 - cut, -cut);
                    }
                    setSel(trimSelA, trimSelB - cut);
                } else
                    setSel(trimSelA, trimSelB);
            } else { // left end: a = the dragged end, b = the right end
                // The left end can move from 0 up to trimSelB; moving it left by d repeats the
                // first selected segment d times.
                int t = Math.max(0, Math.min(trimSelB, seg));
                int d = trimSelA - t;
                if (d > 0) { // repeat the end segment: everything attached stretches
                    int added = md.stretch(trimSelA, trimSelA, d);
                    md.refitAfterResize(dragOldCtrl, trimSelA, added);
                    setSel(trimSelA, trimSelB + added);
                } else if (d < 0) {
                    int cut = Math.min(-d, Math.max(0, old - 30));
                    if (cut > 0) {
                        // Dragging the left handle inwards deletes segments starting at trimSelA,
                        // and the selection end moves back by the same count.
                        md.delete(trimSelA, trimSelA + cut - 1);
                        md.refitAfterResize(dragOldCtrl, trimSelA, -cut);
                    }
                    setSel(trimSelA, trimSelB - cut);
                } else
                    setSel(trimSelA, trimSelB);
            }
        } finally {
            Trace.out(432, tr);
        }
    }

    // ============================================================ raw keys

    /** Desktop key codes; modMask bits: 1 Ctrl, 2 Shift, 8 key released. */
    private void rawKey(int code, int modMask, int kch) {
        long tr = Trace.in(433);
        try {
            if ((modMask & 8) != 0 || code < 0) return;
            boolean ctrl = (modMask & 1) != 0, shift = (modMask & 2) != 0;
            if (painter != null) {
                painter.rawKey(code, ctrl, shift);
                return;
            }
            if (dlgTitle != null) {
                if (dlgKind == 3) { // the help screen pages
                    // In help, Esc closes, up and down scroll by two lines, left and PgUp go back,
                    // and right, PgDn, Enter and Space go forward; Enter on the last page closes
                    // instead.
                    if (code == 27) dlgPick(2); // Esc
                    else if (code == 38) listDrag(sh * 2); // up
                    else if (code == 40) listDrag(-sh * 2); // down
                    else if (code == 37 || code == 33) dlgPick(0); // left, page up
                    else if (code == 39 || code == 34 || code == 10 || code == 32) // right, page down, Enter, Space
                        dlgPick(helpPage >= HELP.length - 1 && code == 10 ? 2 : 1);
                    return;
                }
                // Other dialogs: Esc picks the last button and Enter the first.
                if (code == 27) dlgPick(dlgBtns.length - 1);
                else if (code == 10) dlgPick(0);
                return;
            }
            if (listItems != null) {
                if (code == 27) listClose();
                return;
            }
            if (palette != null) {
                if (code == 27) palette = null;
                return;
            }
            // Ctrl shortcuts compare against upper-case letter codes; any other Ctrl combination
            // is swallowed.
            if (ctrl) {
                switch (code) {
                case 'S':
                    save();
                    break;
                case 'T':
                    testDrive();
                    break;
                case 'F':
                    flyDrive();
                    break;
                case 'E':
                    exportZip();
                    break;
                case 'Z':
                    if (shift) doRedo();
                    else
                        doUndo();
                    break;
                case 'Y':
                    doRedo();
                    break;
                case 'C':
                    copySel();
                    break;
                case 'X':
                    cutSel();
                    break;
                case 'V':
                    pasteSel();
                    break;
                case 'D':
                    dupSel();
                    break;
                case 'A':
                    setSel(0, md.n - 1);
                    break;
                case 'N':
                    settle(1, 0);
                    break;
                case 'O':
                    openInstalledList();
                    break;
                }
                return;
            }
            switch (code) {
            case 37: // left
                // Shift+Left shrinks from the right end but never below one segment; Shift+Right
                // extends it.
                if (shift) setSel(selA, Math.max(selA, selB - 1));
                else
                    setSel(selA - 1, selA - 1);
                break;
            case 39: // right
                if (shift) setSel(selA, selB + 1);
                else
                    setSel(selB + 1, selB + 1);
                break;
            case 38: // up
            case 33: // page up
                setSel(selA - 10, selA - 10);
                break;
            case 40: // down
            case 34: // page down
                setSel(selB + 10, selB + 10);
                break;
            case 36: // home
                if (shift) setSel(0, selB);
                else
                    setSel(0, 0);
                // The view follows the jump so the chosen end is in sight.
                centerOn(0);
                break;
            case 35: // end
                if (shift) setSel(selA, md.n - 1);
                else
                    setSel(md.n - 1, md.n - 1);
                centerOn(md.n - 1);
                break;
            case 127: // delete
            case 8: // backspace
                deleteRange(selA, selB);
                break;
            case 107: // numpad +
            case '=':
            case 521: // +
                zoomView(1.4, vx + vw / 2, vy + vh / 2);
                break;
            case 45: // -
            case 109: // numpad -
                zoomView(0.7142857142857143, vx + vw / 2, vy + vh / 2);
                break;
            case 'F':
                fitView();
                break;
            case 'H':
                help();
                break;
            case 9: // tab
                // Adding 5 modulo 6 steps back one mode, so Shift+Tab from PATH goes to WORLD.
                setMode((mode + (shift ? 5 : 1)) % 6);
                break;
            case 27: // Esc
                fileMenu();
                break;
            default:
                if (code >= '1' && code <= '6') setMode(code - '1');
                else if (code >= 97 && code <= 102) setMode(code - 97); // numpad 1-6
                break;
            }
        } finally {
            Trace.out(433, tr);
        }
    }

    // ============================================================ clipboard (path mode)

    private void copySel() {
        clip = md.copyRange(selA, selB);
        say(Lang.t("Copied ") + clip.n + Lang.t(" segments"));
    }

    private void cutSel() {
        long tr = Trace.in(526);
        try {
            // Checked before copying, so a refused cut leaves the clipboard as it was.
            if (md.n - (selB - selA + 1) < 30) {
                say(Lang.t("A map needs at least ") + "30" + Lang.t(" segments"));
                return;
            }
            clip = md.copyRange(selA, selB);
            int k = clip.n;
            deleteRange(selA, selB);
            say(Lang.t("Cut ") + k + Lang.t(" segments - Ctrl+V pastes them"));
        } finally {
            Trace.out(526, tr);
        }
    }

    /**
     * Inserts a copy of the selection right after it, leaving the clipboard untouched.
     */
    private void dupSel() {
        pasteClip(md.copyRange(selA, selB), Lang.t("Duplicated"));
    }

    private void pasteSel() {
        long tr = Trace.in(434);
        try {
            if (clip == null || clip.n == 0) {
                say(Lang.t("Clipboard is empty - Ctrl+C a selection first"));
                return;
            }
            pasteClip(clip, Lang.t("Pasted"));
        } finally {
            Trace.out(434, tr);
        }
    }

    /**
     * Works like insertPiece(): it inserts after the selection or appends at the end, drops the
     * undo step when nothing fits, refits heights and selects what was inserted.
     */
    private void pasteClip(MapData.Clip c, String what) {
        long tr = Trace.in(563);
        try {
            push();
            float[] ctrl = md.sampleCtrl();
            int at = selB >= md.n - 1 ? md.n : selB + 1;
            int added = md.pasteRange(c, at);
            if (added <= 0) {
                cancelPush();
                say(Lang.t("Map is at the size limit (") + MapData.MAX_SEGS + ")");
                return;
            }
            md.refitAfterResize(ctrl, at, added);
            setSel(at, at + added - 1);
            say(what + " " + added + Lang.t(" segments"));
        } finally {
            Trace.out(563, tr);
        }
    }

    // ============================================================ drawing tools

    /** Solid or alpha rectangle. */
    void fill(Graphics gr, int x, int y, int w, int h, int argb) {
        long tr = Trace.in(435);
        try {
            if (w <= 0 || h <= 0) return;
            if (argb >>> 24 == 0xFF) {
                gr.setColor(argb & 0xFFFFFF);
                gr.fillRect(x, y, w, h);
            } else
                gr.fillRectAlpha(x, y, w, h, argb);
        } finally {
            Trace.out(435, tr);
        }
    }

    int textW(String s, boolean small) {
        return (small ? g.fontSmall : g.fontBold).stringWidth(s);
    }

    /** Text with a black drop shadow in one of the game's two fonts. */
    void text(Graphics gr, String s, int x, int y, int col, boolean small) {
        long tr = Trace.in(436);
        try {
            gr.setFont(small ? g.fontSmall : g.fontBold);
            gr.setColor(0);
            gr.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            gr.setColor(col & 0xFFFFFF);
            gr.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        } finally {
            Trace.out(436, tr);
        }
    }

    /**
     * Centres on cx using the width measured in the same font.
     */
    void textC(Graphics gr, String s, int cx, int y, int col, boolean small) {
        text(gr, s, cx - textW(s, small) / 2, y, col, small);
    }

    /**
     * A 1 px outline inside the w x h box, so it lines up with fill() of the same box.
     */
    void frame(Graphics gr, int x, int y, int w, int h, int argb) {
        long tr = Trace.in(437);
        try {
            gr.setColor(argb & 0xFFFFFF);
            gr.drawLine(x, y, x + w - 1, y);
            gr.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
            gr.drawLine(x, y, x, y + h - 1);
            gr.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
        } finally {
            Trace.out(437, tr);
        }
    }

    /** A panel button; registers itself for hit testing. */
    void button(Graphics gr, int x, int y, int w, int h, String label, int act, int arg, boolean on) {
        buttonX(gr, x, y, w, h, label, act, arg, on, true);
    }

    /**
     * Disabled buttons are drawn dim but still register their hit area. The label is cut one
     * character at a time until it fits in w - 4, keeping at least one character.
     */
    void buttonX(Graphics gr, int x, int y, int w, int h, String label, int act, int arg, boolean on,
            boolean enabled) {
        long tr = Trace.in(438);
        try {
            fill(gr, x, y, w, h, !enabled ? 0xFF2A3540 : on ? BTN_ON : BTN);
            frame(gr, x, y, w, h, !enabled ? 0xFF3E4C5A : on ? WHITE : 0xFF5A7088);
            String lab = label;
            while (lab.length() > 1 && textW(lab, true) > w - 4)
                lab = lab.substring(0, lab.length() - 1); // translated labels must fit
            textC(gr, lab, x + w / 2, y + (h - sh) / 2, !enabled ? DIM : on ? YEL : WHITE, true);
            addHit(x, y, w, h, act, arg);
        } finally {
            Trace.out(438, tr);
        }
    }

    /** Registers a hit clipped to the visible panel / list area (hidden buttons must not respond). */
    private void addHit(int x, int y, int w, int h, int act, int arg) {
        long tr = Trace.in(560);
        try {
            if (clipY0 >= 0) {
                int y1 = Math.max(y, clipY0), y2 = Math.min(y + h, clipY1);
                if (y2 - y1 < 4) return;
                y = y1;
                h = y2 - y1;
            }
            btns.add(new int[] { x, y, w, h, act, arg });
        } finally {
            Trace.out(560, tr);
        }
    }

    /**
     * Set by drawPanel() and the list overlay while they draw, and reset to -1 afterwards.
     */
    private int clipY0 = -1, clipY1 = -1; // visible y range while drawing the panel or a list, -1 = none

    /**
     * A frame with a black 1 px outer edge, used by the modals.
     */
    private void box(Graphics gr, int x, int y, int w, int h) {
        fill(gr, x - 1, y - 1, w + 2, h + 2, BLACK);
        fill(gr, x, y, w, h, 0xFF2E3E4C);
        frame(gr, x, y, w, h, WHITE);
    }

    // ============================================================ render

    void draw(Graphics gr) {
        long tr = Trace.in(439);
        try {
            layout();
            btns.clear();
            gr.setClip(0, 0, W, H);
            fill(gr, 0, 0, W, H, BG);
            if (painter != null) painter.draw(gr);
            else {
                gr.setClip(vx, vy, vw, vh);
                if (mode == M_HEIGHT) drawHeight(gr);
                else
                    drawTop(gr);
                gr.setClip(0, 0, W, H);
                drawViewTools(gr);
                drawStrip(gr);
                drawPanel(gr);
                drawTopBar(gr);
                drawHint(gr);
            }
            drawOverlays(gr);
            if (toast != null && System.currentTimeMillis() < toastUntil) {
                // The toast sits above the strip, at most W - 8 px wide.
                int tw = Math.min(W - 8, textW(toast, true) + 12), tx = (W - tw) / 2, ty = H - SB - 2 * sh - 22;
                fill(gr, tx, ty, tw, sh + 6, 0xE0101820);
                frame(gr, tx, ty, tw, sh + 6, YEL);
                String s2 = toast;
                // Characters are cut until the text fits inside the toast box.
                while (s2.length() > 3 && textW(s2, true) > tw - 8) // never wider than the toast
                    s2 = s2.substring(0, s2.length() - 1);
                textC(gr, s2, W / 2, ty + 3, YEL, true);
            }
        } finally {
            Trace.out(439, tr);
        }
    }

    /**
     * Indexed by mode; shown when the pointer is not over a button that has a tip.
     */
    private static final String[] MODE_HINTS = { "PATH: tap road = select. Drag orange ball = grow road.",
            "HEIGHT: drag the yellow squares. Red road = too steep.", "LAND: select on the strip, then pick a roadside type.",
            "PROPS: select, pick a sprite, press PLACE.", "MARKS: select a segment, then press SET.", "WORLD: theme, background, road, colours, name." };

    /** Hover hint for an action id, or null if it has none. */
    private String tipFor(int act) {
        long tr = Trace.in(561);
        try {
            if (act >= A_MODE && act < A_MODE + 6)
                return Lang.t(MODE_NAMES[act - A_MODE]) + Lang.t(" mode  (key ") + (act - A_MODE + 1) + ")";
            if (act >= A_PIECE && act < A_PIECE + PIECES.length)
                return Lang.t("Insert ") + Lang.t(PIECE_NAMES[act - A_PIECE]) + Lang.t(" after the selection");
            switch (act) {
            case A_FILE:    return Lang.t("File menu: save, export, new, open, help  (Esc)");
            case A_UNDO:    return Lang.t("Undo  (Ctrl+Z)");
            case A_REDO:    return Lang.t("Redo  (Ctrl+Y)");
            case A_TEST:    return Lang.t("Drive the map with a car  (Ctrl+T)");
            case A_SAVE:    return Lang.t("Save and install the map  (Ctrl+S)");
            case A_FLY:     return Lang.t("Free camera fly-through  (Ctrl+F)");
            case A_COPY:    return Lang.t("Copy the selection  (Ctrl+C)");
            case A_CUT:     return Lang.t("Cut the selection  (Ctrl+X)");
            case A_PASTE:   return Lang.t("Paste after the selection  (Ctrl+V)");
            case A_DUP:     return Lang.t("Duplicate the selection  (Ctrl+D)");
            case A_ALL:     return Lang.t("Select the whole road  (Ctrl+A)");
            case A_HELP:    return Lang.t("How to use the editor  (H)");
            case A_FIT:     return Lang.t("Fit the whole map in view  (F)");
            case A_ZIN:     return Lang.t("Zoom in  (+ or wheel)");
            case A_ZOUT:    return Lang.t("Zoom out  (- or wheel)");
            case A_EXT:     return Lang.t("ON: tapping empty ground grows the road towards it");
            case A_STRAIGHT:return Lang.t("Remove all turning from the selection");
            case A_TURNL:   return Lang.t("Turn the selected segments a bit to the left");
            case A_TURNR:   return Lang.t("Turn the selected segments a bit to the right");
            case A_DELETE:  return Lang.t("Delete the selected segments  (Del)");
            case A_TRIM:    return Lang.t("Delete everything after the selection");
            case A_APPLY:   return Lang.t("Put the chosen sprite on the selected segments");
            case A_CLEARP:  return Lang.t("Remove all props from the selection");
            case A_CPAUTO:  return Lang.t("Spread the 3 checkpoints evenly");
            case A_COLAUTO: return Lang.t("Use the theme's own sky / ground / HUD colours");
            }
            if (act >= A_H && act < A_H + 8) {
                String[] hh = { "Raise the selected part by 10", "Lower the selected part by 10",
                    "Make a hill over the selection", "Make a valley over the selection",
                    "Level the selection with the point before it", "Smooth out bumps in the selection",
                    "Set the whole road to height 0", "Fit the chart in view" };
                return Lang.t(hh[act - A_H]);
            }
            if (act >= A_CP && act < A_CP + 4) return Lang.t("Put this marker on the selected segment");
            if (act >= A_CPGO && act < A_CPGO + 5) return Lang.t("Jump to this marker");
            return null;
        } finally {
            Trace.out(561, tr);
        }
    }

    /** Hint line at the bottom of the view: the hovered button's tip, else the mode hint. */
    private void drawHint(Graphics gr) {
        long tr = Trace.in(562);
        try {
            String s = null;
            boolean hovered = false;
            if (dlgTitle == null && listItems == null && palette == null && painter == null
                    && hoverX >= 0 && System.currentTimeMillis() - hoverT < 2500) {
                for (int i = btns.size() - 1; i >= 0; i--) {
                    int[] b = btns.get(i);
                    if (hoverX >= b[0] && hoverX < b[0] + b[2] && hoverY >= b[1] && hoverY < b[1] + b[3]) {
                        s = tipFor(b[4]);
                        break;
                    }
                }
                hovered = s != null;
            }
            if (s == null) s = Lang.t(MODE_HINTS[mode]);
            int w = vw - 8, y = vy + vh - sh - 6;
            fill(gr, vx + 4, y - 2, w, sh + 4, hovered ? 0xE0203040 : 0xA0101820);
            if (textW(s, true) > w - 8) {
                while (s.length() > 3 && textW(s + "...", true) > w - 8)
                    s = s.substring(0, s.length() - 1);
                s += "...";
            }
            text(gr, s, vx + 8, y, hovered ? WHITE : YEL, true);
        } finally {
            Trace.out(562, tr);
        }
    }

    private void drawTopBar(Graphics gr) {
        long tr = Trace.in(440);
        try {
            fill(gr, 0, 0, W, TB, PANEL);
            gr.setColor(0x5A7088);
            gr.drawLine(0, TB - 1, W, TB - 1);
            // Padding is 8 px on screens narrower than 420 and 12 px otherwise; every wide button
            // takes the width of the TEST label.
            int bw = W < 420 ? 8 : 12;
            int pitch = 2, off = 2, row = TB - 3;
            int wWide = Math.max(28, textW(Lang.t("TEST"), true) + bw);
            int wHint = Math.max(row, textW("?", true) + bw);

            int x = off;
            buttonX(gr, x, 1, wWide, row, Lang.t("FILE"), A_FILE, 0, false, true);
            x += wWide + pitch;
            // UNDO and REDO are drawn disabled when their stacks are empty, but they still respond
            // and say there is nothing to do.
            buttonX(gr, x, 1, wWide, row, Lang.t("UNDO"), A_UNDO, 0, false, !undo.isEmpty());
            x += wWide + pitch;
            buttonX(gr, x, 1, wWide, row, Lang.t("REDO"), A_REDO, 0, false, !redo.isEmpty());
            x += wWide + pitch;
            int nameX = x; // name fills whatever is left between redo and the buttons

            x = W - off - wWide;
            button(gr, x, 1, wWide, row, Lang.t("SAVE"), A_SAVE, 0, dirty());
            x -= wWide + pitch;
            button(gr, x, 1, wWide, row, Lang.t("TEST"), A_TEST, 0, false);
            x -= wWide + pitch;
            button(gr, x, 1, wWide, row, Lang.t("FLY"), A_FLY, 0, false);
            x -= wHint + pitch;
            button(gr, x, 1, wHint, row, "?", A_HELP, 0, false);
            String name = md.name + (dirty() ? " *" : "");
            // The map name fills the gap between REDO and the ? button and is shown only when that
            // gap is over 24 px.
            int avail = x - nameX - 8;
            if (avail > 24) {
                while (name.length() > 3 && textW(name, true) > avail)
                    name = name.substring(0, name.length() - 1);
                text(gr, name, nameX + 6, (TB - sh) / 2, YEL, true);
            }
        } finally {
            Trace.out(440, tr);
        }
    }

    /** Zoom / fit buttons and the status line at the top of the viewport. */
    private void drawViewTools(Graphics gr) {
        long tr = Trace.in(441);
        try {
            int bw = 26, bh = 22, x = vx + vw - bw - 3, y = vy + 3;
            button(gr, x, y, bw, bh, "+", A_ZIN, 0, false);
            button(gr, x, y + bh + 2, bw, bh, "-", A_ZOUT, 0, false);
            button(gr, x, y + (bh + 2) * 2, bw, bh, Lang.t("FIT"), A_FIT, 0, false);
            md.geo();
            int a = Math.max(0, Math.min(md.n - 1, selA)), b = Math.max(a, Math.min(md.n - 1, selB));
            String st = Lang.t("SEG ") + a + (b > a ? "-" + b : "") + "/" + md.n + "  H " + Math.round(md.heightAt(a)) + Lang.t("  GRADE ")
                    + Math.round(md.slopeAt(a) / 4.0 * 100) + Lang.t("%  TURN ") + Math.round(md.yaw[a] * 0.703125) + "\u00b0";
            fill(gr, vx + 2, vy + 2, Math.min(vw - 30, textW(st, true) + 8), sh + 4, 0xB0101820);
            text(gr, st, vx + 6, vy + 4, WHITE, true);
            int bad = md.firstSteep(2.6);
            if (bad >= 0 && mode != M_HEIGHT)
                text(gr, Lang.t("TOO STEEP at segment ") + bad + Lang.t(" (HEIGHT mode)"), vx + 6, vy + sh + 8, RED, true);
        } finally {
            Trace.out(441, tr);
        }
    }

    // ---- path view geometry -> screen ----

    private int sx(double wx) { return (int) Math.round(vx + vw / 2 - (wx - camX) * zoom); }

    private int sy(double wz) { return (int) Math.round(vy + vh / 2 - (wz - camZ) * zoom); }

    /** Top-view dot colour for a prop type. */
    private int propColor(int t) {
        long tr = Trace.in(442);
        try {
            if (t == -1) return 0xFF70D070;
            if (t == 0) return 0xFF30A040;
            if (t == 1) return 0xFF208060;
            if (t == 2) return 0xFFB09060;
            if (t == 3) return 0xFFFFFFFF;
            if (t == 5) return 0xFFFF9030;
            if (t == 6) return 0xFFFF80C0;
            return 0xFF40D0F0;
        } finally {
            Trace.out(442, tr);
        }
    }

    /**
     * Draws the top view: the dimmed ground colour with a grid, then the road segment by segment
     * with selection, terrain, centre line and prop dots, then the markers, the end ball and a
     * scale bar.
     */
    private void drawTop(Graphics gr) {
        long tr = Trace.in(443);
        try {
            // the ground colour, dimmed, with a grid
            int bgc = md.groundColor();
            // Each channel becomes a third plus 20, so 0x90C060 turns into 68, 84, 52.
            int r = (bgc >> 16 & 0xFF) / 3 + 20, gg = (bgc >> 8 & 0xFF) / 3 + 20, b = (bgc & 0xFF) / 3 + 20;
            fill(gr, vx, vy, vw, vh, 0xFF000000 | r << 16 | gg << 8 | b);
            md.geo();
            // Grid lines are 500 world units apart, or 2000 when zoomed out below 0.03.
            double unit = zoom < 0.03 ? 2000 : 500; // big steps when zoomed out
            double left = camX - vw / 2 / zoom, right = camX + vw / 2 / zoom, top = camZ - vh / 2 / zoom, bot = camZ + vh / 2 / zoom;
            gr.setColor(0x2C3A46);
            for (double gx = Math.floor(left / unit) * unit; gx <= right; gx += unit) {
                int x = sx(gx);
                gr.drawLine(x, vy, x, vy + vh);
            }
            for (double gz = Math.floor(top / unit) * unit; gz <= bot; gz += unit) {
                int y = sy(gz);
                gr.drawLine(vx, y, vx + vw, y);
            }
            // Road half-width is 7 * zoom rounded and clamped to 1..3 px, so zoom 0.2 gives 1;
            // selected segments get one pixel more.
            int rw = (int) Math.max(1, Math.min(3, Math.round(7 * zoom)));
            boolean centres = zoom > 0.035;
            for (int k = 0; k < md.n; k++) {
                int ax = sx(md.gx[k]), ay = sy(md.gz[k]), bx = sx(md.gx[k + 1]), by = sy(md.gz[k + 1]);
                // Segments whose bounding box lies more than 4 px outside the view are skipped.
                if (Math.max(ax, bx) < vx - 4 || Math.min(ax, bx) > vx + vw + 4 || Math.max(ay, by) < vy - 4
                        || Math.min(ay, by) > vy + vh + 4) continue;
                boolean sel = k >= selA && k <= selB;
                int col = sel ? 0xFFFFE040
                        : mode == M_LAND ? TERRAIN_COLORS[terrainIndex(md.tgt[k])] : 0xFFD4D4D4;
                gr.setColor(col & 0xFFFFFF);
                double len = Math.max(1, Math.hypot(bx - ax, by - ay)), nx = (bx - ax) / len, ny = (by - ay) / len;
                int half = rw + (sel ? 1 : 0);
                // A thick road is several parallel lines offset along the screen normal (-ny, nx).
                for (int o = -half; o <= half; o++)
                    gr.drawLine((int) Math.round(ax - ny * o), (int) Math.round(ay + nx * o),
                            (int) Math.round(bx - ny * o), (int) Math.round(by + nx * o));
                if (mode == M_LAND && md.cm[k] != 0 && half >= 1) { // the centre line
                    gr.setColor(0xFFFFFF);
                    gr.drawLine(ax, ay, bx, by);
                }
                // Prop dots appear only above zoom 0.035. They sit 9 world units plus 7 per lane
                // beside the segment start, on the left or right of its direction; type -2 means
                // no prop.
                if (centres && (md.lt[k] != -2 || md.rt[k] != -2)) {
                    double hz = Math.hypot(md.gdx[k], md.gdz[k]);
                    double plx = md.gdz[k] / hz, plz = -md.gdx[k] / hz, side = 9 + md.ll[k] * 7, rr = 9 + md.rl[k] * 7;
                    if (md.lt[k] != -2)
                        dot(gr, sx(md.gx[k] + plx * side), sy(md.gz[k] + plz * side), propColor(md.lt[k]));
                    if (md.rt[k] != -2)
                        dot(gr, sx(md.gx[k] - plx * rr), sy(md.gz[k] - plz * rr), propColor(md.rt[k]));
                }
            }
            // markers
            marker(gr, 5, "S", GREEN);
            for (int c = 0; c < 3; c++)
                marker(gr, md.effCp(c), String.valueOf(c + 1), YEL);
            marker(gr, md.effCp(3), "F", RED);
            // end ball
            int ex = sx(md.gx[md.n]), ey = sy(md.gz[md.n]);
            // While the ball is dragged a crosshair marks it.
            if (dragKind == 1) { // crosshair while the ball is dragged
                gr.setColor(0xFFFFFF);
                gr.drawLine(ex - 14, ey, ex + 14, ey);
                gr.drawLine(ex, ey - 14, ex, ey + 14);
            }
            fill(gr, ex - 6, ey - 6, 13, 13, 0xFFFF8020);
            fill(gr, ex - 4, ey - 4, 9, 9, 0xFFFFC060);
            frame(gr, ex - 6, ey - 6, 13, 13, BLACK);
            // scale bar
            int metre = (int) Math.round(200 * zoom);
            int byy = vy + vh - sh - 18;
            gr.setColor(0xFFFFFF);
            gr.drawLine(vx + 8, byy, vx + 8 + metre, byy);
            gr.drawLine(vx + 8, byy - 3, vx + 8, byy + 3);
            gr.drawLine(vx + 8 + metre, byy - 3, vx + 8 + metre, byy + 3);
            text(gr, "~150 m", vx + 12, byy - sh - 2, WHITE, true);
        } finally {
            Trace.out(443, tr);
        }
    }

    private void dot(Graphics gr, int x, int y, int argb) {
        gr.setColor(argb & 0xFFFFFF);
        gr.fillRect(x - 1, y - 1, 3, 3);
    }

    /**
     * Accepts segments 0..n, since the point arrays have n + 1 entries, and skips markers more
     * than 8 px outside the view.
     */
    private void marker(Graphics gr, int seg, String label, int col) {
        long tr = Trace.in(444);
        try {
            if (seg < 0 || seg > md.n) return;
            int x = sx(md.gx[seg]), y = sy(md.gz[seg]);
            if (x < vx - 8 || x > vx + vw + 8 || y < vy - 8 || y > vy + vh + 8) return;
            fill(gr, x - 5, y - 5, 11, 11, col);
            frame(gr, x - 5, y - 5, 11, 11, BLACK);
            textC(gr, label, x, y - sh / 2, BLACK, true);
        } finally {
            Trace.out(444, tr);
        }
    }

    /**
     * Unknown terrain values map to index 0.
     */
    static int terrainIndex(int t) {
        for (int i = 0; i < MapData.TERRAIN.length; i++)
            if (MapData.TERRAIN[i] == t) return i;
        return 0;
    }

    // ---- height chart ----

    private void drawHeight(Graphics gr) {
        long tr = Trace.in(445);
        try {
            fill(gr, vx, vy, vw, vh, 0xFF141C22);
            md.geo();
            int base = vy + vh;
            // grid every 50 height units
            double lo = vOff, hi = vOff + vh / vPx;
            gr.setColor(0x2C3A46);
            for (double m = Math.ceil(lo / 50) * 50; m <= hi; m += 50) {
                int y = (int) Math.round(base - (m - vOff) * vPx);
                gr.drawLine(vx, y, vx + vw, y);
                text(gr, String.valueOf((int) m), vx + 2, y - sh - 1, DIM, true);
            }
            // selection band
            int x0 = (int) Math.round(vx + (selA - hOff) * hPx), x1 = (int) Math.round(vx + (selB + 1 - hOff) * hPx);
            // The band covers segments selA to selB + 1 and is at least 2 px wide.
            fill(gr, x0, vy, Math.max(2, x1 - x0), vh, 0x40FFFFAA);
            // markers
            int[] mk = { 5, md.effCp(0), md.effCp(1), md.effCp(2), md.effCp(3) };
            String[] ml = { "S", "1", "2", "3", "F" };
            for (int k = 0; k < 5; k++) {
                int x = (int) Math.round(vx + (mk[k] - hOff) * hPx);
                gr.setColor(k == 0 ? 0x60D060 : k == 4 ? 0xE05050 : 0xFFFFAA);
                gr.drawLine(x, vy, x, base);
                text(gr, ml[k], x + 2, vy + 2, k == 0 ? GREEN : k == 4 ? RED : YEL, true);
            }
            // road (per-segment slope colour)
            for (int k = 0; k < md.n; k++) {
                int a = (int) Math.round(vx + (k - hOff) * hPx), b = (int) Math.round(vx + (k + 1 - hOff) * hPx);
                if (b < vx || a > vx + vw) continue;
                int ya = (int) Math.round(base - (md.gh[k] - vOff) * vPx), yb = (int) Math.round(base - (md.gh[k + 1] - vOff) * vPx);
                gr.setColor(Math.abs(md.gs[k]) > 2.6 ? 0xFF4040 : 0xE8E8E8);
                gr.drawLine(a, ya, b, yb);
                gr.drawLine(a, ya + 1, b, yb + 1);
            }
            // control points (drag them)
            float[] c = md.sampleCtrl();
            for (int k = 0; k < c.length; k++) {
                int cx = (int) Math.round(vx + (k * 4 - hOff) * hPx), cy = (int) Math.round(base - (c[k] - vOff) * vPx);
                if (cx < vx - 6 || cx > vx + vw + 6) continue;
                fill(gr, cx - 4, cy - 4, 9, 9, k == 0 ? 0xFF808080 : YEL);
                frame(gr, cx - 4, cy - 4, 9, 9, BLACK);
            }
        } finally {
            Trace.out(445, tr);
        }
    }

    // ============================================================ selection strip

    private void drawStrip(Graphics gr) {
        long tr = Trace.in(446);
        try {
            int y = H - SB, bw = W - PW - 8;
            fill(gr, 0, y, W - PW, SB, PANEL);
            gr.setColor(0x5A7088);
            gr.drawLine(0, y, W - PW, y);
            int by = y + 3, bh = SB - 6;
            // terrain colours per pixel column (nearest segment)
            for (int x = 0; x < bw; x++) {
                int k = Math.min(md.n - 1, (int) ((long) x * md.n / bw));
                gr.setColor(TERRAIN_COLORS[terrainIndex(md.tgt[k])] & 0xFFFFFF);
                gr.drawLine(4 + x, by, 4 + x, by + bh - 1);
            }
            // height ribbon
            md.geo();
            double lo = 0, hi = 1;
            for (int k = 0; k <= md.n; k++) {
                lo = Math.min(lo, md.gh[k]);
                hi = Math.max(hi, md.gh[k]);
            }
            gr.setColor(0xFFFFFF);
            int prev = -1;
            for (int x = 0; x < bw; x++) {
                int k = Math.min(md.n, (int) ((long) x * md.n / bw));
                // lo stays at most 0 and hi at least 1, and the divisor is at least 1, so a flat
                // road draws a line along the bottom rather than dividing by zero.
                int h = by + bh - 1 - (int) ((md.gh[k] - lo) / Math.max(1, hi - lo) * (bh - 1));
                if (prev >= 0) gr.drawLine(3 + x, prev, 4 + x, h);
                prev = h;
            }
            // selection
            int s0 = 4 + (int) ((long) selA * bw / md.n), s1 = 4 + (int) ((long) (selB + 1) * bw / md.n);
            fill(gr, s0, by - 2, Math.max(3, s1 - s0), bh + 4, 0x70FFFFAA);
            frame(gr, s0, by - 2, Math.max(3, s1 - s0), bh + 4, YEL);
            int[] mk = { 5, md.effCp(0), md.effCp(1), md.effCp(2), md.effCp(3) };
            for (int k = 0; k < 5; k++) {
                int mx = 4 + (int) ((long) mk[k] * bw / md.n);
                gr.setColor(k == 0 ? 0x60D060 : k == 4 ? 0xE05050 : 0xFFFFAA);
                gr.drawLine(mx, y + 1, mx, y + SB - 2);
            }
            // the selection's handles: drag one to stretch or cut the road
            int hw = 5;
            fill(gr, s0 - hw + 1, by - 3, hw, bh + 6, YEL);
            frame(gr, s0 - hw + 1, by - 3, hw, bh + 6, BLACK);
            fill(gr, Math.max(s0 + 3, s1) - 1, by - 3, hw, bh + 6, YEL);
            frame(gr, Math.max(s0 + 3, s1) - 1, by - 3, hw, bh + 6, BLACK);
        } finally {
            Trace.out(446, tr);
        }
    }

    // ============================================================ side panel

    private int pcx, pcy, pcw, ptop, pbottom;

    /** Button height scaled to the font. */
    private int bh() { return sh + 8; }

    /** Package-visible view of the button height. */
    int bh0() { return bh(); }

    /**
     * Section heading: a single yellow wrapped line with a little space above and below.
     */
    private void label(Graphics gr, String s) {
        pcy += 3;
        wrapText(gr, s, YEL, 1);
        pcy += 2;
    }

    private void note(Graphics gr, String s, int col) {
        wrapText(gr, s, col, 3);
    }

    /** Word-wrapped small text in the panel column. */
    private void wrapText(Graphics gr, String s, int col, int gap) {
        long tr = Trace.in(447);
        try {
            int maxW = pcw;
            String line = "";
            for (String w : s.split(" ")) {
                String t = line.length() == 0 ? w : line + " " + w;
                if (textW(t, true) > maxW && line.length() != 0) {
                    if (pcy + sh > ptop && pcy < pbottom) text(gr, line, pcx, pcy, col, true);
                    pcy += sh + 1;
                    line = w;
                } else
                    line = t;
            }
            if (line.length() > 0) {
                if (pcy + sh > ptop && pcy < pbottom) text(gr, line, pcx, pcy, col, true);
                pcy += sh + 1;
            }
            pcy += gap;
        } finally {
            Trace.out(447, tr);
        }
    }

    /** Full-width button in the panel column (y in content coords). */
    private void pbtn(Graphics gr, String s, int act, int arg, boolean on) {
        long tr = Trace.in(448);
        try {
            if (pcy + bh() > ptop && pcy < pbottom) button(gr, pcx, pcy, pcw, bh(), s, act, arg, on);
            pcy += bh() + 2;
        } finally {
            Trace.out(448, tr);
        }
    }

    /** Two-button row. */
    private void pbtn2(Graphics gr, String s1, int a1, boolean on1, String s2, int a2, boolean on2) {
        long tr = Trace.in(449);
        try {
            int w = (pcw - 2) / 2;
            if (pcy + bh() > ptop && pcy < pbottom) {
                button(gr, pcx, pcy, w, bh(), s1, a1, 0, on1);
                button(gr, pcx + w + 2, pcy, w, bh(), s2, a2, 0, on2);
            }
            pcy += bh() + 2;
        } finally {
            Trace.out(449, tr);
        }
    }

    /**
     * Draws the mode tabs in three rows of two, then the current mode's content clipped below them
     * and shifted by the scroll. It measures the content height from how far pcy moved, clamps the
     * scroll to it and draws a scroll bar. With 600 px of content in a 300 px area scrolled 150,
     * the bar is 150 px tall at top + 75.
     */
    private void drawPanel(Graphics gr) {
        fill(gr, W - PW, TB, PW, H - TB, PANEL);
        gr.setColor(0x5A7088);
        gr.drawLine(W - PW, TB, W - PW, H);
        // mode tabs, 2 columns
        int tabBh = sh + 7;
        for (int m = 0; m < 6; m++)
            button(gr, W - PW + 2 + m % 2 * ((PW - 6) / 2 + 2), TB + 2 + m / 2 * (tabBh + 2), (PW - 6) / 2, tabBh,
                    Lang.t(MODE_NAMES[m]), A_MODE + m, 0, m == mode);
        int top = TB + 2 + 3 * (tabBh + 2) + 2, bot = H;
        ptop = top;
        pbottom = bot;
        gr.setClip(W - PW, top, PW, bot - top);
        pcx = W - PW + 3;
        pcw = PW - 6;
        pcy = top - panelScroll;
        clipY0 = top;
        clipY1 = bot;
        switch (mode) {
        case M_PATH:
            panelPath(gr);
            break;
        case M_HEIGHT:
            panelHeight(gr);
            break;
        case M_LAND:
            panelLand(gr);
            break;
        case M_PROPS:
            panelProps(gr);
            break;
        case M_MARKS:
            panelMarks(gr);
            break;
        default:
            panelWorld(gr);
            break;
        }
        // Undoes the scroll offset to get the true content height, plus 4 px at the bottom.
        panelContent = pcy + panelScroll - top + 4;
        clipY0 = -1;
        clipY1 = -1;
        // clamp scroll and draw the bar
        panelScroll = Math.max(0, Math.min(Math.max(0, panelContent - (bot - top)), panelScroll));
        gr.setClip(0, 0, W, H);
        if (panelContent > bot - top) {
            int barH = Math.max(10, (bot - top) * (bot - top) / panelContent);
            int barY = top + (bot - top - barH) * panelScroll / Math.max(1, panelContent - (bot - top));
            fill(gr, W - 2, barY, 2, barH, 0xB0FFFFAA);
        }
    }

    /**
     * The PATH panel: grow toggle, bend pieces, turn and delete tools, clipboard and a length
     * note. The length estimate is n * 32 * 0.77 / 1000 rounded to one decimal, so 100 segments
     * show 2.5 km.
     */
    private void panelPath(Graphics gr) {
        long tr = Trace.in(450);
        try {
            label(gr, Lang.t("GROW THE ROAD"));
            pbtn(gr, extendTool ? Lang.t("TAP GROUND: ON") : Lang.t("TAP GROUND: OFF"), A_EXT, 0, extendTool);
            label(gr, Lang.t("ADD A BEND AFTER THE SELECTION"));
            pbtn(gr, Lang.t(PIECE_NAMES[0]), A_PIECE, 0, false);
            for (int k = 1; k + 1 < PIECES.length; k += 2)
                pbtn2(gr, Lang.t(PIECE_NAMES[k]), A_PIECE + k, false, Lang.t(PIECE_NAMES[k + 1]), A_PIECE + k + 1, false);
            label(gr, Lang.t("SELECTION"));
            pbtn2(gr, Lang.t("TURN L"), A_TURNL, false, Lang.t("TURN R"), A_TURNR, false);
            pbtn(gr, Lang.t("MAKE STRAIGHT"), A_STRAIGHT, 0, false);
            pbtn2(gr, Lang.t("DELETE"), A_DELETE, false, Lang.t("DEL AFTER"), A_TRIM, false);
            label(gr, Lang.t("CLIPBOARD"));
            pbtn2(gr, Lang.t("COPY"), A_COPY, false, Lang.t("CUT"), A_CUT, false);
            // PASTE is highlighted once something has been copied.
            pbtn2(gr, Lang.t("PASTE"), A_PASTE, clip != null, Lang.t("DUP"), A_DUP, false);
            pbtn(gr, Lang.t("SELECT ALL"), A_ALL, 0, false);
            double km = md.n * 32 * 0.77 / 1000.0;
            note(gr, md.n + Lang.t(" segments, about ") + Math.round(km * 10) / 10.0
                    + Lang.t(" km. Tap the road or drag the strip below to select."), DIM);
        } finally {
            Trace.out(450, tr);
        }
    }

    /**
     * The HEIGHT panel; its buttons send A_H + 0..7 to heightOp().
     */
    private void panelHeight(Graphics gr) {
        long tr = Trace.in(451);
        try {
            label(gr, Lang.t("SELECTION HEIGHT"));
            pbtn2(gr, Lang.t("RAISE"), A_H, false, Lang.t("LOWER"), A_H + 1, false);
            pbtn2(gr, Lang.t("HILL"), A_H + 2, false, Lang.t("VALLEY"), A_H + 3, false);
            pbtn2(gr, Lang.t("FLATTEN"), A_H + 4, false, Lang.t("SMOOTH"), A_H + 5, false);
            pbtn(gr, Lang.t("WHOLE ROAD FLAT"), A_H + 6, 0, false);
            pbtn(gr, Lang.t("FIT VIEW"), A_H + 7, 0, false);
            note(gr, Lang.t("Select a part on the strip, then use the buttons (RAISE / LOWER = 10 units) - or drag the yellow squares on the chart. Red = too steep for a car."), DIM);
        } finally {
            Trace.out(451, tr);
        }
    }

    /**
     * A roadside button is highlighted only when every selected segment already has that terrain.
     * The centre line buttons show the state of the first selected segment.
     */
    private void panelLand(Graphics gr) {
        long tr = Trace.in(452);
        try {
            label(gr, Lang.t("ROADSIDE (SELECTION)"));
            for (int t = 0; t < 5; t++) {
                boolean same = true;
                for (int k = selA; k <= selB && k < md.n; k++)
                    if (md.tgt[k] != MapData.TERRAIN[t]) {
                        same = false;
                        break;
                    }
                if (pcy + bh() > ptop && pcy < pbottom) {
                    fill(gr, pcx, pcy, 6, bh(), TERRAIN_COLORS[t]);
                    button(gr, pcx + 8, pcy, pcw - 8, bh(), Lang.t(MapData.TERRAIN_NAMES[t]), A_TERR + t, 0, same);
                }
                pcy += bh() + 2;
            }
            label(gr, Lang.t("CENTRE LINE"));
            pbtn2(gr, Lang.t("ON"), A_CENTER + 1, md.cm[Math.min(selA, md.n - 1)] != 0, Lang.t("OFF"), A_CENTER, md.cm[Math.min(selA, md.n - 1)] == 0);
            note(gr, Lang.t("Changing the roadside blends over 2-5 segments. Colours in the strip show the terrain."), DIM);
        } finally {
            Trace.out(452, tr);
        }
    }

    /**
     * The PROPS panel: side, sprite grid, lane, spacing, place and clear, and the four custom
     * sprite slots. Thumbnails are dropped when the theme changes because stock sprites differ per
     * theme. Sprite cells register through addHit() since they are not buttons.
     */
    private void panelProps(Graphics gr) {
        long tr = Trace.in(453);
        try {
            label(gr, Lang.t("SIDE"));
            int w = (pcw - 4) / 3;
            if (pcy + bh() > ptop && pcy < pbottom) {
                String[] sd = { Lang.t("LEFT"), Lang.t("RIGHT"), Lang.t("BOTH") };
                for (int k = 0; k < 3; k++)
                    button(gr, pcx + k * (w + 2), pcy, w, bh(), sd[k], A_SIDE + k, 0, propSide == k);
            }
            pcy += bh() + 2;
            label(gr, Lang.t("SPRITE"));
            int tw = (pcw - 2) / 3;
            if (thumbTheme != md.theme) {
                Arrays.fill(thumbCache, null);
                Arrays.fill(thumbMeta, null);
                thumbTheme = md.theme;
            }
            for (int k = 0; k < SPRITE_TYPES.length; k += 3) {
                if (pcy + tw > ptop && pcy < pbottom) {
                    for (int j = 0; j < 3 && k + j < SPRITE_TYPES.length; j++) {
                        int t = SPRITE_TYPES[k + j], x = pcx + j * (tw + 1);
                        boolean sel = propSprite == t;
                        fill(gr, x, pcy, tw, tw, sel ? BTN_ON : BTN);
                        frame(gr, x, pcy, tw, tw, sel ? WHITE : 0xFF5A7088);
                        drawThumb(gr, k + j, t, x, pcy, tw);
                        addHit(x, pcy, tw, tw, A_SPR + k + j, 0);
                    }
                }
                pcy += tw + 1;
            }
            pcy += 2;
            label(gr, Lang.t("LANE (0 = ROAD EDGE)"));
            int lw = (pcw - 6) / 4;
            if (pcy + bh() > ptop && pcy < pbottom) {
                for (int k = 0; k < 4; k++)
                    button(gr, pcx + k * (lw + 2), pcy, lw, bh(), String.valueOf(k), A_LANE + k, 0, propLane == k);
            }
            pcy += bh() + 2;
            label(gr, Lang.t("EVERY N SEGMENTS"));
            int ew = (pcw - 8) / 5;
            if (pcy + bh() > ptop && pcy < pbottom) {
                for (int k = 0; k < EVERY.length; k++)
                    button(gr, pcx + k * (ew + 2), pcy, ew, bh(), String.valueOf(EVERY[k]), A_EVERY + k, 0,
                            propEvery == EVERY[k]);
            }
            pcy += bh() + 4;
            pbtn(gr, Lang.t("PLACE ON SELECTION"), A_APPLY, 0, true);
            pbtn(gr, Lang.t("CLEAR SELECTION"), A_CLEARP, 0, false);
            label(gr, Lang.t("CUSTOM SPRITES"));
            int cw2 = (pcw - 2) / 2;
            for (int k = 0; k < 4; k += 2) {
                if (pcy + bh() > ptop && pcy < pbottom) {
                    button(gr, pcx, pcy, cw2, bh(), (md.spritePx[k] == null ? Lang.t("NEW ") : Lang.t("EDIT ")) + (k + 1), A_PAINTSPR + k, 0, false);
                    button(gr, pcx + cw2 + 2, pcy, cw2, bh(), (md.spritePx[k + 1] == null ? Lang.t("NEW ") : Lang.t("EDIT ")) + (k + 2), A_PAINTSPR + k + 1, 0, false);
                }
                pcy += bh() + 2;
            }
            note(gr, Lang.t("Pick a sprite, then PLACE it on the selected segments. Gate = finish arch, cone = checkpoint post."), DIM);
        } finally {
            Trace.out(453, tr);
        }
    }

    // thumbnails for the sprite buttons (stock pngs and the user's own painted sprites)
    private final int[][] thumbMeta = new int[16][]; // { size, width, height } per cached thumbnail
    private final int[][] thumbCache = new int[16][];
    /**
     * -9 never matches a theme number, so the next PROPS draw rebuilds every thumbnail.
     */
    private int thumbTheme = -9;

    /**
     * Draws a sprite thumbnail into a tw x tw cell. It scales the picture to fit tw - 4 keeping
     * its shape and caches it until the cell size changes. A 40 x 64 sprite with tw = 34 scales by
     * min(0.75, 0.469) to 19 x 30. Empty custom slots show NEW and their number.
     */
    private void drawThumb(Graphics gr, int slot, int t, int x, int y, int tw) {
        long tr = Trace.in(454);
        try {
            if (t == -2) {
                textC(gr, Lang.t("NONE"), x + tw / 2, y + (tw - sh) / 2, WHITE, true);
                return;
            }
            if (t == -1) {
                textC(gr, Lang.t("RAND"), x + tw / 2, y + (tw - sh) / 2, WHITE, true);
                return;
            }
            int[] meta = thumbMeta[slot];
            int[] px = thumbCache[slot];
            if (px == null || meta == null || meta[0] != tw - 4) {
                int[] dim = new int[2];
                int[] src = t >= 7
                        ? md.spritePx[t - 7]
                        : stockSprite(t, md.theme, dim);
                // Custom sprites take their size from the map, because stockSprite() only fills
                // dim for stock ones.
                if (t >= 7) {
                    dim = new int[] { md.spriteW[t - 7], md.spriteH[t - 7] };
                }
                if (src == null) {
                    if (t >= 7) textC(gr, Lang.t("NEW"), x + tw / 2, y + tw / 2 - sh, YEL, true);
                    else textC(gr, "?", x + tw / 2, y + (tw - sh) / 2, DIM, true);
                    if (t >= 7)
                        textC(gr, String.valueOf(t - 6), x + tw / 2, y + tw / 2 + 1, DIM, true);
                    return;
                }
                int maxDim = tw - 4;
                double sc = Math.min(maxDim / (double) dim[0], maxDim / (double) dim[1]);
                int dw = Math.max(1, (int) Math.round(dim[0] * sc)), dh = Math.max(1, (int) Math.round(dim[1] * sc));
                px = PngCodec.scale(src, dim[0], dim[1], dw, dh);
                meta = new int[] { maxDim, dw, dh };
                thumbCache[slot] = px;
                thumbMeta[slot] = meta;
            }
            int dw = meta[1], dh = meta[2];
            gr.drawRGB(px, 0, dw, x + (tw - dw) / 2, y + (tw - dh) / 2, dw, dh, true);
        } finally {
            Trace.out(454, tr);
        }
    }

    /**
     * The MARKS panel: each marker shows its segment and jumps there on tap, checkpoints and
     * finish get a SET button, and a note shows the current validation result.
     */
    private void panelMarks(Graphics gr) {
        long tr = Trace.in(455);
        try {
            label(gr, Lang.t("MARKERS (TAP = GO)"));
            String[] nm = { Lang.t("START"), Lang.t("CHECK 1"), Lang.t("CHECK 2"), Lang.t("CHECK 3"), Lang.t("FINISH") };
            for (int k = 0; k < 5; k++) {
                int seg = k == 0 ? 5 : md.effCp(k - 1);
                if (pcy + bh() > ptop && pcy < pbottom) {
                    int nw = k == 0 ? pcw : pcw - 34;
                    button(gr, pcx, pcy, nw, bh(), nm[k] + "  " + seg, A_CPGO + k, 0, false);
                    if (k > 0) button(gr, pcx + nw + 2, pcy, 32, bh(), Lang.t("SET"), A_CP + k - 1, 0, true);
                }
                pcy += bh() + 2;
            }
            pbtn(gr, Lang.t("SPREAD EVENLY"), A_CPAUTO, 0, false);
            String bad = md.validate();
            note(gr, Lang.t("SET puts the marker on the selected segment. The car starts at segment ")
                    + "5.", DIM);
            note(gr, bad == null ? Lang.t("Map is ready to play.") : bad, bad == null ? GREEN : RED);
        } finally {
            Trace.out(455, tr);
        }
    }

    /**
     * The WORLD panel: a button is highlighted when its choice is the active one, for example a
     * stock background only when no painted background exists.
     */
    private void panelWorld(Graphics gr) {
        long tr = Trace.in(456);
        try {
            label(gr, Lang.t("THEME"));
            pbtn2(gr, Lang.t("DESERT"), A_THEME, md.theme == 0, Lang.t("WINTER"), A_THEME + 1, md.theme == 1);
            pbtn2(gr, Lang.t("SUMMER"), A_THEME + 2, md.theme == 2, Lang.t("NIGHT"), A_THEME + 3, md.theme == 3);
            label(gr, Lang.t("BACKGROUND"));
            pbtn2(gr, Lang.t("DESERT"), A_BG, md.bgPng == null && md.bgFrom == 0, Lang.t("WINTER"), A_BG + 1, md.bgPng == null && md.bgFrom == 1);
            pbtn2(gr, Lang.t("SUMMER"), A_BG + 2, md.bgPng == null && md.bgFrom == 2, Lang.t("NIGHT"), A_BG + 3, md.bgPng == null && md.bgFrom == 3);
            pbtn2(gr, Lang.t("THEME'S"), A_BG + 4, md.bgPng == null && md.bgFrom < 0, Lang.t("PAINT..."), A_BG + 5, md.bgPng != null);
            label(gr, Lang.t("ROAD SURFACE"));
            pbtn2(gr, Lang.t("DESERT"), A_ROAD, md.roadPng == null && md.roadFrom == 0, Lang.t("WINTER"), A_ROAD + 1, md.roadPng == null && md.roadFrom == 1);
            pbtn2(gr, Lang.t("SUMMER"), A_ROAD + 2, md.roadPng == null && md.roadFrom == 2, Lang.t("NIGHT"), A_ROAD + 3, md.roadPng == null && md.roadFrom == 3);
            pbtn2(gr, Lang.t("THEME'S"), A_ROAD + 4, md.roadPng == null && md.roadFrom < 0, Lang.t("PAINT..."), A_ROAD + 5, md.roadPng != null);
            label(gr, Lang.t("COLOURS"));
            String[] cl = { Lang.t("SKY"), Lang.t("GROUND"), Lang.t("HUD") };
            int[] cc = { md.skyColor(), md.groundColor(), md.hudColor() };
            for (int k = 0; k < 3; k++) {
                if (pcy + bh() > ptop && pcy < pbottom) {
                    fill(gr, pcx, pcy, 16, bh(), 0xFF000000 | cc[k]);
                    frame(gr, pcx, pcy, 16, bh(), WHITE);
                    // Colour buttons are highlighted while custom colours are on; the swatch
                    // always shows the colour in effect.
                    button(gr, pcx + 18, pcy, pcw - 18, bh(), cl[k], A_COLOR + k, 0, md.customColors);
                }
                pcy += bh() + 2;
            }
            pbtn(gr, Lang.t("THEME COLOURS"), A_COLAUTO, 0, !md.customColors);
            label(gr, Lang.t("MAP INFO"));
            pbtn(gr, Lang.t("NAME: ") + md.name, A_INFO, 0, false);
            pbtn(gr, Lang.t("AUTHOR: ") + (md.author.length() == 0 ? "-" : md.author), A_INFO + 1, 0, false);
            pbtn(gr, Lang.t("TEXT: ") + (md.desc.length() == 0 ? "-" : md.desc), A_INFO + 2, 0, false);
        } finally {
            Trace.out(456, tr);
        }
    }

    // ============================================================ overlays

    private int ovX, ovY, ovW, ovH; // modal box bounds

    /**
     * Draws at most one modal, with the dialog first, then the list, then the palette; regionAt()
     * and key routing follow the same order. The screen is dimmed behind it. Dialog and list
     * bodies scroll when they do not fit, and their buttons are added last so they sit on top for
     * tapAt().
     */
    private void drawOverlays(Graphics gr) {
        long tr = Trace.in(457);
        try {
            if (dlgTitle != null) {
                int w = Math.min(W - 16, 380);
                ArrayList<String> body = new ArrayList<>();
                for (String line : dlgLines)
                    wrapInto(line, w - 20, body);
                int bodyNeed = body.size() * (sh + 2) + (dlgLines.length - 1) * 3;
                // The body may use the screen height minus the title, button row and margins, and
                // at least one line.
                int bodyMax = Math.max(sh + 2, H - 8 - sh - 14 - bh() - 14);
                boolean scrollable = bodyNeed > bodyMax;
                int h = sh + 14 + (scrollable ? bodyMax : bodyNeed) + bh() + 14;
                int bx = (W - w) / 2, by = (H - h) / 2;
                fill(gr, 0, 0, W, H, 0xA0000000);
                box(gr, bx, by, w, h);
                textC(gr, dlgTitle, W / 2, by + 5, YEL, true);
                int ty = by + sh + 12;
                int lineH = sh + 2;
                // dlgMax is 0 unless the body must scroll; listDrag() clamps against it.
                dlgMax = Math.max(0, bodyNeed - (scrollable ? bodyMax : bodyNeed));
                dlgScroll = Math.max(0, Math.min(dlgMax, dlgScroll));
                gr.setClip(bx + 2, ty, w - 4, scrollable ? bodyMax : bodyNeed);
                int yy = ty - dlgScroll;
                for (int i = 0; i < dlgLines.length; i++) {
                    ArrayList<String> ls = new ArrayList<>();
                    wrapInto(dlgLines[i], w - 20, ls);
                    for (String l : ls) {
                        if (yy + lineH > ty && yy < ty + (scrollable ? bodyMax : bodyNeed))
                            text(gr, l, bx + 8, yy, WHITE, true);
                        yy += lineH;
                    }
                    yy += 3;
                }
                gr.setClip(0, 0, W, H);
                if (scrollable) {
                    int bh2 = Math.max(10, (scrollable ? bodyMax : bodyNeed) * bodyMax / bodyNeed);
                    fill(gr, bx + w - 5, ty + ((scrollable ? bodyMax : bodyNeed) - bh2) * dlgScroll / Math.max(1, dlgMax), 3, bh2, 0xB0FFFFAA);
                }
                int bw2 = (w - 12 - (dlgBtns.length - 1) * 4) / dlgBtns.length;
                for (int k = 0; k < dlgBtns.length; k++)
                    button(gr, bx + 6 + k * (bw2 + 4), by + h - bh() - 6, bw2, bh(), dlgBtns[k],
                            A_DLG + k, 0, k == 0);
                ovX = bx;
                ovY = by;
                ovW = w;
                ovH = h;
            } else if (listItems != null) {
                // The list is at most 280 px wide, with rows of bh() + 2 px, and its height is
                // capped at H - 20.
                int w = Math.min(W - 16, 280), ih = bh() + 2, h = Math.min(H - 20, listItems.length * ih + sh + 14);
                int bx = (W - w) / 2, by = (H - h) / 2;
                fill(gr, 0, 0, W, H, 0xA0000000);
                box(gr, bx, by, w, h);
                textC(gr, listTitle, W / 2, by + 4, YEL, true);
                int ty = by + sh + 9, tbh = h - (ty - by) - 4;
                // This clamp also sets the upper scroll bound that listDrag() leaves open.
                listScroll = Math.max(0, Math.min(Math.max(0, listItems.length * ih - tbh), listScroll));
                gr.setClip(bx + 2, ty, w - 4, tbh);
                // Only visible list rows get hit areas, trimmed to the list body.
                clipY0 = ty;
                clipY1 = ty + tbh;
                for (int i = 0; i < listItems.length; i++) {
                    int yy = ty + i * ih - listScroll;
                    if (yy + ih >= ty && yy <= ty + tbh)
                        button(gr, bx + 6, yy, w - 12, bh(), listItems[i], A_LIST + i, 0, false);
                }
                clipY0 = -1;
                clipY1 = -1;
                gr.setClip(0, 0, W, H);
                if (listItems.length * ih > tbh) {
                    int bhh = Math.max(10, tbh * tbh / (listItems.length * ih));
                    fill(gr, bx + w - 5, ty + (tbh - bhh) * listScroll / Math.max(1, listItems.length * ih - tbh), 3, bhh, 0xB0FFFFAA);
                }
                ovX = bx;
                ovY = by;
                ovW = w;
                ovH = h;
            } else if (palette != null) {
                int cell = 24, cols = 8, pw = cols * (cell + 2) + 10, ph = (palette.length + cols - 1) / cols * (cell + 2) + sh + 16;
                int px0 = (W - pw) / 2, py0 = (H - ph) / 2;
                fill(gr, 0, 0, W, H, 0xA0000000);
                box(gr, px0, py0, pw, ph);
                textC(gr, palKind == 0 ? Lang.t("SKY COLOUR") : palKind == 1 ? Lang.t("GROUND COLOUR") : Lang.t("HUD COLOUR"), W / 2, py0 + 4, YEL, true);
                for (int k = 0; k < palette.length; k++) {
                    int cx = px0 + 6 + k % cols * (cell + 2), cy2 = py0 + sh + 10 + k / cols * (cell + 2);
                    fill(gr, cx, cy2, cell, cell, palette[k]);
                    frame(gr, cx, cy2, cell, cell, WHITE);
                    // Palette cells register directly; no clip is active while the palette is
                    // drawn.
                    btns.add(new int[] { cx, cy2, cell, cell, A_PAL + k, 0 });
                }
                ovX = px0;
                ovY = py0;
                ovW = pw;
                ovH = ph;
            }
        } finally {
            Trace.out(457, tr);
        }
    }

    /**
     * Greedy word wrap by small-font width. A single word wider than maxW goes on its own line
     * uncut, and an empty string adds no line.
     */
    void wrapInto(String s, int maxW, List<String> out) {
        long tr = Trace.in(458);
        try {
            String line = "";
            for (String w : s.split(" ")) {
                String t = line.length() == 0 ? w : line + " " + w;
                if (textW(t, true) <= maxW) line = t;
                else {
                    if (line.length() > 0) out.add(line);
                    line = w;
                }
            }
            if (line.length() > 0) out.add(line);
        } finally {
            Trace.out(458, tr);
        }
    }
}
