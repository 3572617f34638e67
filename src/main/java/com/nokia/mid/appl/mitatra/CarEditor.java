/*
 * Runs an interactive car builder inside the game's own frame loop. run takes over the game's
 * screen and input, and each pass renders a frame, then drains pointer, wheel and key events into
 * gesture handling. draw rebuilds the layout and the btns hit list every frame; tapAt resolves
 * taps against that list and hands button codes to action, which dispatches them by numeric range.
 * Every change to the model md is bracketed by push, which stores an undo snapshot, and md.touch,
 * whose revision bump makes ensureBuilt rebuild the 3D preview. Cam projects world points to
 * pixels and casts picking rays with the same transform the renderer uses, so picking, handles and
 * outlines line up with the image. Text entry and file export detach the editor from the game, and
 * reenter restores it.
 */
package com.nokia.mid.appl.mitatra;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

import mitatra.core.Lang;
import mitatra.core.RLog;
import mitatra.core.Trace;
import mitatra.desktop.Platform;

/**
 * Car builder screen: a 3D preview with part picking and stretch handles, a
 * strip of parts at the bottom, a contextual side panel (parts, shape, paint,
 * car) and list/text overlays. Text is typed with the game's own on-screen
 * keyboard ({@link RallyGame#editTextInGame}).
 */
final class CarEditor {

    // ---------------- colours ----------------
    static final int YEL = 0xFFFFFFAA;
    /**
     * Colours are ARGB. fill draws an opaque rectangle when the top byte is 0xFF and blends
     * otherwise, while text and frame drop the alpha byte, so only fill honours translucency.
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

    /**
     * Tab labels indexed by the M_* values. drawPanel lays the four out in a 2x2 grid, and setMode
     * clamps any index to 0..3.
     */
    static final String[] MODES = { "PARTS", "SHAPE", "PAINT", "CAR" };
    static final int M_PARTS = 0, M_SHAPE = 1, M_PAINT = 2, M_CAR = 3;

    // top bar
    static final int A_FILE = 1, A_UNDO = 2, A_REDO = 3, A_SAVE = 4, A_HELP = 5;
    // right panel
    static final int A_MODE = 10;     // +0..3
    // 3D view
    static final int A_ZIN = 20, A_ZOUT = 21, A_FIT = 22, A_SPIN = 23,
            A_GRID = 24, A_GUIDE = 25, A_LOCK = 26;
    // parts
    static final int A_ADD = 30;      // +0 box, +1 wedge, +2 prism
    static final int A_DUP = 34, A_DEL = 35, A_MIRROR = 36, A_HIDE = 37,
            A_RENAME = 38;
    /**
     * action accepts A_STRIP to A_STRIP+63, one code per part slot, which matches the 64-part
     * limit enforced by addPart and dupPart.
     */
    static final int A_STRIP = 300;   // +index selects a part
    // shape
    static final int A_FIELD = 400;   // +F_* with +,/- step
    /**
     * Offsets 0..3 select an entry of STEPS; the SHAPE page draws one button per step.
     */
    static final int A_STEP = 450;    // +index sets the step
    /**
     * action turns offset 3 into dragAxis -1 and re-arms dragPush, so the next axis drag takes a
     * fresh undo snapshot.
     */
    static final int A_DRAG = 460;    // +axis, 3 = off: drag axis in the 3D view
    static final int A_CENTERX = 470, A_ONFLOOR = 471;
    // paint
    static final int A_TOOL = 500;    // +0 pen, 1 fill, 2 pick
    /**
     * Codes run from 510 to 510 + PALETTE.length - 1, which is 510..533 for the 24 colours,
     * staying below A_HEX at 540.
     */
    static final int A_SWATCH = 510;  // +index picks a palette colour
    static final int A_HEX = 540, A_LIGHT = 541, A_DARK = 542, A_C2 = 543,
            A_SWAP = 544;
    /**
     * action tests the pattern range before its switch, so CarModel.PATTERNS must hold at most 20
     * entries, or the top pattern codes would reach A_IMPORT at 570.
     */
    static final int A_PAT = 550;     // +pattern number
    static final int A_IMPORT = 570, A_COPYM = 571, A_PASTEM = 572,
            A_ALLSOLID = 573;
    // car page
    static final int A_NAME = 600, A_AUTHOR = 601, A_DESC = 602, A_KIND = 603,
            A_BASE = 610, A_STAT = 620 /* +0..4 speed accel steer steerMax grip */,
            A_SHADE = 640;
    // overlays
    static final int A_LIST = 1000;   // +index picks a list row
    /**
     * Kept just below A_LIST. In the overlay region tapAt skips every code under A_TEXTOK, so only
     * list rows and the CLOSE button answer while a dialog is open.
     */
    static final int A_TEXTOK = 999;  // close text viewer

    /** List kinds for {@link #listKind}. */
    static final int LK_FILE = 1, LK_TEMPLATE = 2, LK_OPEN = 3,
            LK_IMPORT = 4, LK_CONFIRM = 5;

    // fields of the selected part
    static final int F_X = 0, F_Y = 1, F_Z = 2, F_W = 3, F_H = 4, F_L = 5,
            F_TOPW = 6, F_TOPL = 7, F_SLX = 8, F_SLZ = 9, F_AXIS = 10,
            F_SIDES = 11, F_ENDR = 12;
    /**
     * Indexed by the F_* constants; fieldAction uses the entry as the title of the typed-entry
     * keyboard.
     */
    static final String[] FIELD_NAMES = { "X", "Y (UP)", "Z (FRONT)", "WIDTH",
            "HEIGHT", "LENGTH", "TOP WIDTH %", "TOP LENGTH %", "TOP SHIFT X",
            "TOP SHIFT Z", "AXIS", "SIDES", "END SIZE %" };

    /** Steps the +/- buttons move a field by, smallest first. */
    static final float[] STEPS = { 0.05f, 0.1f, 0.25f, 0.5f };

    /** Quick palette of the painter. */
    static final int[] PALETTE = {
            0xFF000000, 0xFF404040, 0xFF808080, 0xFFC0C0C0,
            0xFFFFFFFF, 0xFF7A4A28, 0xFFB07840, 0xFFE8C898,
            0xFF800000, 0xFFE02020, 0xFFFF8020, 0xFFFFE030,
            0xFF206020, 0xFF30B030, 0xFF90E050, 0xFF106060,
            0xFF2050C0, 0xFF50A0FF, 0xFFA0D8FF, 0xFF402080,
            0xFF9050E0, 0xFFE070C0, 0xFF603030, 0xFFFFC8C8,
    };

    /** Help pages shown by ? and H. */
    static final String[] HELP = {
            "CAR BUILDER. A car is a list of PARTS (boxes and prisms). Each part "
            + "has its own 16x16 texture. SAVE puts a normal car add-on into the "
            + "game; EXPORT writes the same zip to any folder.",
            "VIEW: drag = turn the camera, two fingers (or right mouse button) = "
            + "move + zoom, wheel = zoom. Tap a part to select it, or tap its name "
            + "on the bottom strip. The yellow frame is the selected part.",
            "STRETCH: the selected part has 6 square handles (red = X, green = Y, "
            + "blue = Z). Drag a handle to pull that face outwards or inwards; the "
            + "opposite face stays where it is. Works in every tab, sizes snap to "
            + "0.05.",
            "LOCK (button above the view, or key L): the camera is frozen, nothing "
            + "happens when you touch empty space - no turning, no panning, no "
            + "pinch. Touches count only on car parts and on the handles, so you "
            + "can stretch parts without spinning the screen. Use + / - to zoom, "
            + "tap LOCK again to unfreeze.",
            "PARTS: + BOX, + WEDGE (a box whose top is smaller: bonnet, windscreen), "
            + "+ PRISM (wheel, pipe, cone). MIRROR makes the same part on the other "
            + "side of the car (lights, mirrors). HIDE removes a part from the car.",
            "SHAPE: - / + change a value by the chosen step, tap the number to type "
            + "it. DRAG X/Y/Z lets you push the selected part along an axis by "
            + "dragging in the 3D view. Front of the car = +Z. The ground is Y=0, "
            + "stock bodies start at Y=0.5.",
            "PAINT: pick a colour, tap the 16x16 grid. Patterns use COLOR 1 and "
            + "COLOR 2. IMPORT PNG reads pictures from the add-ons/import folder "
            + "and shrinks them to 16x16. Every part has its own texture, so paint "
            + "them one by one.",
            "Light is baked into the texture (top bright, bottom dark) because the "
            + "game has no lighting. CAR page: SHADE off = flat colours.",
            "Wheels: File > New > WHEELS... or CAR page > TYPE. The wheel is built "
            + "around Y=0.54 with its axle along X, like the stock wheel. GUIDE "
            + "shows it on a stock car.",
            "Limits: 64 parts, 20000 triangles. With more than 16 parts the texture "
            + "grows to 256x256. Cars made here work in multiplayer like any "
            + "add-on car."
    };

    /**
     * The game object. The editor reads its screen size, fonts and input queues, borrows its 3D
     * context and viewport, and writes its screenMode and carEditor fields while running.
     */
    private final RallyGame g;

    // ---------------- camera (3D view of the editor) ----------------
    /** Orbit camera; {@link #toView} matches {@code camTransform} so
     *  projection and picking line up with the rendered car. */
    static final class Cam {
        /**
         * Angles are in degrees. dist is how far the orbit centre lies in front of the camera
         * along view -Z, panX/panY shift the image in view units, and tgtY is the world height the
         * camera orbits around.
         */
        float yaw = -35, pitch = 20, dist = 9, panX, panY, tgtY = 1f;
        /**
         * Viewport in pixels, copied from the editor layout by drawView every frame; the 100x100
         * defaults only keep the ratios finite before the first frame.
         */
        float vx, vy, vw = 100, vh = 100;
        /**
         * Focal factor for a 60 degree vertical field of view: the half-angle is 30 degrees, and
         * cot 30 = sqrt 3.
         */
        static final float F = 1.7320508f; // cot(30 deg) = fov 60

        /** World to view space (x right, y up, z towards camera). */
        void toView(float wx, float wy, float wz, float[] out) {
            // Like every traced method here, the body sits between Trace.in and a Trace.out in
            // finally, so the record closes on early returns and exceptions. The point is first
            // moved so the orbit centre (0, tgtY, 0) becomes the origin. It is then rotated about
            // Y by yaw and about X by pitch, and finally shifted by the pan and pushed to -dist;
            // for example, the orbit centre itself lands at (panX, panY, -dist).
            long t = Trace.in(631);
            try {
            wy -= tgtY;
            // Yaw rotation about world Y; x1 and z1 are the horizontal coordinates after turning.
            double cy = Math.cos(Math.toRadians(yaw)), sy = Math.sin(Math.toRadians(yaw));
            double x1 = wx * cy + wz * sy, z1 = -wx * sy + wz * cy;
            // Pitch rotation about the view X axis, applied after yaw so the camera tilts around
            // its own horizontal axis.
            double cp = Math.cos(Math.toRadians(pitch)), sp = Math.sin(Math.toRadians(pitch));
            double y2 = wy * cp - z1 * sp, z2 = wy * sp + z1 * cp;
            // Pan is added in view space after both rotations, so dragging moves the picture the
            // same way whatever the orbit angle.
            out[0] = (float) x1 + panX;
            out[1] = (float) y2 + panY;
            out[2] = (float) z2 - dist;
            } finally { Trace.out(631, t); }
        }

        /**
         * World to pixels. Returns false when behind the camera; out[2] becomes
         * the depth (positive = in front).
         */
        boolean project(float wx, float wy, float wz, float[] out) {
            // Perspective divide by the positive depth d. The horizontal coordinate is also
            // divided by the aspect ratio, so a wide viewport shows more width instead of
            // stretching the content.
            long t = Trace.in(632);
            try {
            toView(wx, wy, wz, out);
            // Points less than 0.2 units in front of the camera are rejected. Callers then skip
            // that line, handle or label instead of drawing a point with a near-zero divide.
            if (out[2] > -0.2f) return false;
            float ratio = vw / vh;
            float d = -out[2];
            // Worked example: vw 300 and vh 200 give a ratio of 1.5. A view point (1, 0, -F) has d
            // = F, so nx = 1 / 1.5 = 0.667 and the pixel x is vx + 150 * 1.667 = vx + 250.
            float nx = out[0] * F / ratio / d, ny = out[1] * F / d;
            out[0] = vx + vw / 2f * (1f + nx);
            // Screen y grows downwards, so the normalised y is subtracted.
            out[1] = vy + vh / 2f * (1f - ny);
            // out[2] now holds the positive depth instead of the view z.
            out[2] = d;
            return true;
            } finally { Trace.out(632, t); }
        }

        /** Picking ray through an absolute pixel: origin + unit dir in world. */
        void ray(float px, float py, float[] o, float[] dir) {
            // Inverts project's pixel mapping. The pixel becomes normalised coordinates in -1..1
            // and then a view direction at z = -1, and both the camera position and that direction
            // are taken back to world space.
            long t = Trace.in(633);
            try {
            float ratio = vw / vh;
            float nx = (px - vx) / (vw / 2f) - 1f;
            float ny = 1f - (py - vy) / (vh / 2f);
            // Undoes the F and aspect scaling of project, so this view-space direction passes
            // through the tapped pixel.
            float[] d = { nx * ratio / F, ny / F, -1f };
            // The view-space origin, taken back as a point, gives the camera position in world
            // space.
            fromView(new float[] { 0, 0, 0 }, o, true);
            float[] tv = new float[3];
            // Directions go back with pt false, which leaves out pan, dist and tgtY, since those
            // only move points.
            fromView(d, tv, false);
            // The view direction has z = -1 and the inverse is a pure rotation, so len is at least
            // 1 and the divide is always defined.
            float len = (float) Math.sqrt(tv[0] * tv[0] + tv[1] * tv[1] + tv[2] * tv[2]);
            dir[0] = tv[0] / len; dir[1] = tv[1] / len; dir[2] = tv[2] / len;
            } finally { Trace.out(633, t); }
        }

        /** Inverse of {@link #toView}: view point to world (points or dirs). */
        private void fromView(float[] v, float[] out, boolean pt) {
            // Applies the inverse steps of toView in reverse order: remove the pan and the -dist
            // shift (points only), undo pitch, undo yaw, then add tgtY back.
            long t = Trace.in(634);
            try {
            double x = v[0] - (pt ? panX : 0), y = v[1] - (pt ? panY : 0),
                    z = v[2] - (pt ? -dist : 0);
            // Transpose of the pitch rotation in toView.
            double cp = Math.cos(Math.toRadians(pitch)), sp = Math.sin(Math.toRadians(pitch));
            double y1 = y * cp + z * sp, z1 = -y * sp + z * cp;
            // Transpose of the yaw rotation in toView.
            double cy = Math.cos(Math.toRadians(yaw)), sy = Math.sin(Math.toRadians(yaw));
            out[0] = (float) (x * cy - z1 * sy);
            out[2] = (float) (x * sy + z1 * cy);
            out[1] = (float) y1 + (pt ? tgtY : 0);
            } finally { Trace.out(634, t); }
        }
    }

    // ---------------- state ----------------
    CarModel md = CarModel.template(0);
    /** Undo/redo stacks of model copies. */
    private final ArrayList<CarModel> undo = new ArrayList<CarModel>();
    /**
     * Every edit that calls push clears this stack, so redo only works straight after undo steps.
     */
    private final ArrayList<CarModel> redo = new ArrayList<CarModel>();
    /** rev at the last save, so the dirty marker works. */
    private int savedRev;
    /** Index of the selected part (also the painting target). */
    private int sel;
    /**
     * One of M_PARTS..M_CAR. It picks the side-panel page and gates the SHAPE-only axis drag and
     * its gizmo highlight.
     */
    private int mode = M_PARTS;
    final Cam cam = new Cam();
    /**
     * When on and the view is not locked, draw turns the camera by 40 degrees per second.
     */
    private boolean spin;
    /**
     * exit ends the loop in run and is set only by proceed after the unsaved-changes check.
     */
    private boolean showGrid = true, showGuide = true, exit;
    /** Axis the selected part moves along when dragged: -1 off, 0..2 X/Y/Z, SHAPE mode only. */
    private int dragAxis = -1;
    /** Index into {@link #STEPS}. */
    private int stepIdx = 1;

    // built 3D preview
    private CarModel.Built built;
    /**
     * Revision of md that built, mesh and tex were made from; -1 forces ensureBuilt to rebuild on
     * the next frame.
     */
    private int builtRev = -1;
    /**
     * Message of the last failed build or 3D draw, shown in red in the view and on the CAR page.
     */
    private String buildError;
    private Mesh3D mesh;
    /**
     * The preview texture is owned here: it is released when a rebuild replaces it and in
     * releaseGpu.
     */
    private Texture2D tex;
    /**
     * Reused on every frame: base holds the camera transform, and tmp is copied from it for each
     * guide model.
     */
    private final Transform tmp = new Transform(), base = new Transform();

    // paint state
    private int tool, color1 = 0xFFD42828, color2 = 0xFF202020, pattern;
    /**
     * Written by panelPaint. gridCell stays 0 until the PAINT page has been drawn once, and
     * gridHit refuses every point until then.
     */
    private int gridX, gridY, gridCell; // last computed painter rect (tap mapping)
    /**
     * Each paste clones it, so painting a pasted part never alters the clipboard.
     */
    private static int[] matClip;    // copied 16x16 texture, shared across editor instances
    /**
     * Counts parts added in this session; addPart uses it to choose the next palette colour.
     */
    private int nextColor;

    // ---------------- touch layout + gesture tracking ----------------
    int W, H, TB = 16, SB = 24, PW = 112, vx, vy, vw, vh, fh, sh;
    /**
     * Rebuilt on every frame in draw order. Hit tests walk it from the end, so a button drawn
     * later, on top, wins over one beneath it.
     */
    private final ArrayList<int[]> btns = new ArrayList<int[]>(); // x,y,w,h,code,arg
    /** Side panel scroll offset and content height. */
    private int panelScroll, panelContent;
    /**
     * Strip scroll offset and total width in pixels, in the same form as the panel pair above.
     */
    private int stripScroll, stripContent;
    /**
     * Set whenever the selection changes; drawStrip then scrolls the selected tab into view and
     * clears the flag.
     */
    private boolean stripToSel;
    /** Clip rows for button hits (panel scroll area); -1 = off. */
    private int clipY0 = -1, clipY1 = -1;
    /**
     * Up to three pointers are tracked at once, each in a slot holding its id. -1 marks a free
     * slot, and further pointers are ignored.
     */
    private final int[] pid = { -1, -1, -1 };
    /**
     * px/py hold each slot's latest position and dx0/dy0 its touch-down point; tap and handle-drag
     * distances are measured from the touch-down point.
     */
    private final int[] px = new int[3], py = new int[3], dx0 = new int[3],
            dy0 = new int[3];
    /**
     * region is fixed at touch-down by regionAt, so a gesture keeps acting on the area it started
     * in. pbtn is the pointer button, where 1 is the one that turns the camera.
     */
    private final int[] region = new int[3], pbtn = new int[3];
    /**
     * pmoved latches once a pointer has travelled more than 5 pixels; paintDrag marks a stroke
     * that began on the paint grid.
     */
    private final boolean[] pmoved = new boolean[3], paintDrag = new boolean[3];
    /**
     * Touch-down time; a release counts as a tap only within 900 ms of it.
     */
    private final long[] pt0 = new long[3];
    /** Last pointer position, used by the mouse wheel. */
    private int hoverX = -1, hoverY = -1;
    /**
     * Previous distance between the two view fingers; 0 means there is no baseline, so the next
     * pinch step will not zoom.
     */
    private double pinchDist;
    /**
     * Reused buffer for pollRawKey, holding code, modifiers and time.
     */
    private final int[] rawKeyBuf = new int[3];
    /**
     * Time of the previous frame in nanoseconds, used for the spin speed. reenter resets it so
     * time spent in a dialog outside the editor is not counted.
     */
    private long lastFrame;
    /**
     * Short message drawn above the strip until toastUntil.
     */
    private String toast;
    private long toastUntil;

    // active dialogs (null = editor acts directly)
    private String listTitle;
    /**
     * A non-null listItems means the list dialog is open; listKind (one of LK_*) tells listPick
     * what a row means.
     */
    private String[] listItems;
    private int listKind;
    private int listScroll;
    /** Pending action after the unsaved-changes check: 1 = template, 2 = open installed, other = exit. */
    private int pendKind, pendArg;
    /**
     * A non-null textLines means the text viewer is open; it is drawn and handled before the list
     * dialog.
     */
    private String[] textLines;
    private String textTitle;
    private int textScroll;
    /**
     * PNG files behind the rows of the LK_IMPORT list, in the same order.
     */
    private File[] importFiles;
    /** The packs of the open list, kept as objects: a rescan on save may reorder the add-ons. */
    private AddonPack[] installedPacks;
    /**
     * Pack picked in the open list, loaded by proceed once the unsaved-changes check passes.
     */
    private AddonPack pendPack;

    CarEditor(RallyGame g) { this.g = g; }

    /**
     * Runs the editor loop until the user exits; a loaded car is left in
     * {@link #md}.
     */
    void run(AddonPack start) {
        // Sets up the game for the editor, then loops until exit. Each pass renders a frame and
        // drains pointer, wheel, raw-key and game-key input. The outer finally hands the screen
        // back in every case, including exceptions.
        long t = Trace.in(635);
        try {
        // fromPack returns null for a pack without an editable project (proceed reports exactly
        // that case); the editor then starts from template 0.
        CarModel cm = start != null ? CarModel.fromPack(start) : null;
        if (cm != null) md = cm; else md = CarModel.template(0);
        // resetView depends on md.wheels, so it runs after md is chosen.
        resetView();
        // A freshly opened car starts clean, so the SAVE button is not highlighted.
        savedRev = md.rev;
        // The previous screen mode and viewport are restored in finally, because draw3d replaces
        // the viewport every frame.
        int prevScreen = g.screenMode;
        int pvx = g.viewX, pvy = g.viewY, pvw = g.viewW, pvh = g.viewH;
        // This is the same set-up as in reenter; the two must stay in step.
        g.beginMenu(Lang.t("Car Builder"));
        g.menuHeaderStatic = false;
        g.menuSlide = 0;
        g.screenMode = 2;
        g.carEditor = this;
        g.snapshotKeys();
        // Raw pointer mode delivers the press, move and release events drained by pollRaw. The
        // queue is cleared so stale events from before the editor are dropped.
        Canvas.rawPointer = true;
        g.clearRaw();
        say(Lang.t("Tap a part to select it. Tap ? for help."));
        // Each raw pointer event fills burst as action, x, y, pointer id and button, the order
        // that pointer expects.
        int[] burst = new int[5];
        lastFrame = System.nanoTime();
        try {
        while (!exit) {
            // draw, then handle pointer, wheel and key input without blocking
            g.redrawBackground = false;
            // Input is handled after the frame is rendered, against the btns hit list that draw
            // builds.
            g.renderFrame();
            while (g.pollRaw(burst))
                pointer(burst[0], burst[1], burst[2], burst[3], burst[4]);
            int wh = g.consumePointerWheel();
            if (wh != 0) wheel(wh);
            int[] rk = rawKeyBuf;
            while (g.pollRawKey(rk)) rawKey(rk[0], rk[1], rk[2]);
            int kf = g.pollNewKeys();
            if (kf != 0) key(kf);
            // A pause request is acknowledged and cleared along with held keys, so the loop keeps
            // running.
            if (g.paused) { g.paused = false; g.clearKeys(); }
        }
        } finally {
            Canvas.rawPointer = false;
            g.clearRaw();
            g.carEditor = null;
            g.screenMode = prevScreen;
            g.redrawBackground = true;
            // Preview GPU data is freed before the game's own viewport and camera are restored.
            releaseGpu();
            // back to the previous viewport + camera
            try {
                // A failure here is logged rather than thrown, so leaving the editor still
                // completes.
                g.setViewport(pvx, pvy, pvw, pvh);
                g.setupCamera();
            } catch (RuntimeException ex) { RLog.caught("CarEditor.run", ex); }
        }
        } finally { Trace.out(635, t); }
    }

    /**
     * Frees the preview texture and forgets the mesh and build; builtRev -1 makes a later run
     * build the preview again.
     */
    private void releaseGpu() {
        long tt = Trace.in(636);
        try {
        try { if (tex != null) g.g3d.releaseTexture(tex); }
        catch (RuntimeException ex) { RLog.caught("CarEditor.releaseGpu", ex); }
        tex = null;
        mesh = null;
        built = null;
        builtRev = -1;
        } finally { Trace.out(636, tt); }
    }

    /**
     * The message stays for 2.8 seconds, and a new call replaces any message still showing.
     */
    void say(String s) {
        toast = s;
        toastUntil = System.currentTimeMillis() + 2800;
    }

    /**
     * Wheel projects are small and centred near axle height 0.54, so the camera sits lower and
     * much closer than for a car.
     */
    private void resetView() {
        long tt = Trace.in(637);
        try {
        cam.yaw = -35;
        cam.pitch = 20;
        cam.panX = 0;
        cam.panY = 0;
        cam.tgtY = md.wheels ? 0.54f : 1.0f;
        cam.dist = md.wheels ? 4.2f : 9.5f;
        } finally { Trace.out(637, tt); }
    }

    // ---------------- undo/redo ----------------
    /** Records the current state for undo, keeping at most 60 steps. */
    private void push() {
        // Called before each change, so the snapshot holds the state to go back to. Past 60
        // snapshots the oldest is dropped. Redo is cleared because a new edit starts a new branch
        // of history.
        undo.add(md.copy());
        if (undo.size() > 60) undo.remove(0);
        redo.clear();
    }

    /**
     * Drops the newest undo snapshot without touching md or the redo stack.
     */
    private void cancelPush() {
        if (!undo.isEmpty()) undo.remove(undo.size() - 1);
    }

    /**
     * The current state goes onto redo before md is restored from the newest undo snapshot.
     * clampSel then fits the selection to the restored part count.
     */
    private void doUndo() {
        long t = Trace.in(638);
        try {
        if (undo.isEmpty()) { say(Lang.t("Nothing to undo")); return; }
        redo.add(md.copy());
        md.restore(undo.remove(undo.size() - 1));
        clampSel();
        } finally { Trace.out(638, t); }
    }

    /**
     * Mirror of doUndo with the two stacks swapped.
     */
    private void doRedo() {
        long t = Trace.in(639);
        try {
        if (redo.isEmpty()) { say(Lang.t("Nothing to redo")); return; }
        undo.add(md.copy());
        md.restore(redo.remove(redo.size() - 1));
        clampSel();
        } finally { Trace.out(639, t); }
    }

    /**
     * md.rev changes on every md.touch. save, run and loaded record it in savedRev, so any edit
     * after that makes the car dirty.
     */
    boolean dirty() { return md.rev != savedRev; }

    /**
     * With an empty part list this yields max(0, -1) = 0.
     */
    private void clampSel() {
        sel = Math.max(0, Math.min(md.parts.size() - 1, sel));
        stripToSel = true;
    }

    /**
     * Clamps again instead of trusting sel, so a stale index never throws; returns null only when
     * the car has no parts.
     */
    private CarModel.Part cur() {
        return md.parts.isEmpty() ? null : md.parts.get(Math.max(0, Math.min(md.parts.size() - 1, sel)));
    }

    /**
     * Indexes out of range are ignored, so stepping back from part 0 stays on part 0 instead of
     * wrapping (Tab does its own wrapping).
     */
    private void select(int i) {
        if (i < 0 || i >= md.parts.size()) return;
        sel = i;
        stripToSel = true;
    }

    // ---------------- input ----------------
    /** Slot of an active pointer id, -1 for free/unknown. */
    private int slot(int id) {
        for (int i = 0; i < 3; i++) if (pid[i] == id) return i;
        return -1;
    }

    private int activePointers() {
        int n = 0;
        for (int i = 0; i < 3; i++) if (pid[i] >= 0) n++;
        return n;
    }

    /**
     * Region codes: 9 is an open dialog (covering everything), 4 the top bar, 3 the side panel, 1
     * the 3D view and 2 the parts strip. The panel test comes before the strip test, so the panel
     * runs the full height below the top bar and the strip only spans W - PW.
     */
    private int regionAt(int x, int y) {
        long t = Trace.in(640);
        try {
        if (listItems != null || textLines != null) return 9;
        if (y < TB) return 4;
        if (x >= W - PW) return 3;
        if (y < H - SB) return 1;
        return 2;
        } finally { Trace.out(640, t); }
    }

    /**
     * act 0 is a press, 1 a move and 2 a release. A press claims a free slot and decides what the
     * gesture is. Moves feed the gesture of that slot, and a release frees the slot and, for a
     * short still touch, runs tapAt.
     */
    private void pointer(int act, int pxx, int pyy, int id, int button) {
        long t = Trace.in(641);
        try {
        hoverX = pxx;
        hoverY = pyy;
        int s = slot(id);
        if (act == 0) {
            // A second press for an id that is already tracked is ignored.
            if (s >= 0) return;
            for (int i = 0; i < 3; i++) if (pid[i] < 0) { s = i; break; }
            // When all three slots are busy this pointer is ignored, and its moves and release are
            // dropped below because slot returns -1.
            if (s < 0) return;
            pid[s] = id;
            px[s] = dx0[s] = pxx;
            py[s] = dy0[s] = pyy;
            pmoved[s] = false;
            pt0[s] = System.currentTimeMillis();
            pbtn[s] = button;
            paintDrag[s] = false;
            region[s] = regionAt(pxx, pyy);
            // painting starts on touch-down
            if (region[s] == 3 && mode == M_PAINT && gridHit(pxx, pyy)) {
                paintDrag[s] = true;
                paintBegin(pxx, pyy);
            }
            onPart[s] = false;
            // Handles win over part picking. They only apply in the 3D view, when no other pointer
            // holds a handle, and when the press is not on one of the view tool buttons drawn over
            // the scene.
            if (region[s] == 1 && hActive < 0 && !btnAt(pxx, pyy)) {
                int hh = handleAt(pxx, pyy);
                if (hh >= 0) handleBegin(s, hh);
                else if (lockMode) {
                    int hit = pickAt(pxx, pyy);
                    if (hit >= 0) {
                        onPart[s] = true;
                        if (hit != sel) select(hit);
                    }
                }
                // otherwise: LOCK = nothing happens on empty background
            }
            // A second view finger sets the baseline for pinch zoom; in LOCK mode pinch is off.
            if (region[s] == 1 && !lockMode && activePointers() == 2)
                pinchDist = pinchNow();
            return;
        }
        if (s < 0) return;
        if (act == 1) {
            int tx = px[s], ty = py[s];
            px[s] = pxx;
            py[s] = pyy;
            // This is a Manhattan distance from the press point. For example, 3 px right and 3 px
            // down is 6 > 5, so the pointer counts as moved and can no longer be a tap.
            if (!pmoved[s] && Math.abs(pxx - dx0[s]) + Math.abs(pyy - dy0[s]) > 5)
                pmoved[s] = true;
            // A paint stroke consumes all moves of its pointer, wherever it goes; paintMove
            // ignores points outside the grid.
            if (paintDrag[s]) { paintMove(pxx, pyy); return; }
            if (hActive >= 0 && hSlot == s) {
                // Handle drags use the total offset from the press point, not the per-event step.
                // handleDrag recomputes the size from the values saved at the grab, so no rounding
                // drift builds up.
                if (pmoved[s]) handleDrag(pxx - dx0[s], pyy - dy0[s]);
                return;
            }
            // Below the threshold nothing scrolls or turns, so a slightly shaky tap stays a tap.
            if (!pmoved[s]) return;
            switch (region[s]) {
                case 1: viewDrag(s, pxx - tx, pyy - ty, pxx, pyy); break;
                case 2:
                    // The scroll range runs from 0 up to the content width minus the visible strip
                    // width W - PW - 8.
                    stripScroll = Math.max(0, Math.min(
                            Math.max(0, stripContent - (W - PW - 8)),
                            stripScroll - (pxx - tx)));
                    break;
                case 3:
                    // The scroll range runs from 0 up to the content height minus the panel height
                    // below the top bar.
                    panelScroll = Math.max(0, Math.min(
                            Math.max(0, panelContent - (H - TB - 4)),
                            panelScroll - (pyy - ty)));
                    break;
                case 9:
                    // Both dialog offsets move. draw clamps each to its own maximum, and only the
                    // open dialog shows it.
                    listScroll = Math.max(0, listScroll - (pyy - ty));
                    textScroll = Math.max(0, textScroll - (pyy - ty));
                    break;
            }
            return;
        }
        if (act != 2) return;
        // A tap is a release that never passed the 5-pixel threshold and came within 900 ms of the
        // press.
        boolean tap = !pmoved[s] && System.currentTimeMillis() - pt0[s] < 900;
        int r = region[s];
        boolean wasPaint = paintDrag[s];
        boolean wasHandle = hActive >= 0 && hSlot == s;
        // The handle is let go whether or not it moved.
        if (wasHandle) { hActive = -1; hSlot = -1; }
        pid[s] = -1;
        paintDrag[s] = false;
        onPart[s] = false;
        // The moves have already changed the part. A handle press that never moved goes on and may
        // count as a tap.
        if (wasHandle && pmoved[s]) return; // handle drag committed on move already
        // With fewer than two pointers the pinch baseline is cleared, so a new pinch starts
        // without a jump.
        if (activePointers() < 2) pinchDist = 0;
        // The press already painted, so its release must not also trigger a button under the grid.
        if (wasPaint) return;
        // The region from the press is used, so a tap is resolved against the area it began in.
        if (tap) tapAt(pxx, pyy, r);
        } finally { Trace.out(641, t); }
    }

    private double pinchNow() {
        // Distance between the first two pointers that started in the 3D view; 0 when fewer than
        // two are there.
        long t = Trace.in(642);
        try {
        int a = -1, b = -1;
        for (int i = 0; i < 3; i++) if (pid[i] >= 0 && region[i] == 1) {
            if (a < 0) a = i; else b = i;
        }
        if (b < 0) return 0;
        return Math.hypot(px[a] - px[b], py[a] - py[b]);
        } finally { Trace.out(642, t); }
    }

    /** One-finger/mouse drag with move already known: view gesture. */
    private void viewDrag(int s, int ddx, int ddy, int x, int y) {
        // Turns a drag in the 3D view into camera motion or a part move; ddx/ddy are the step
        // since the previous event.
        long t = Trace.in(643);
        try {
        if (lockMode) {
            // LOCK: the camera stays put; only dragging a grabbed part along
            // the chosen axis reacts.
            CarModel.Part c = cur();
            // In LOCK mode only a primary-button drag that began on a part moves anything, and
            // only on the SHAPE page with an axis chosen.
            if (onPart[s] && pbtn[s] == 1 && mode == M_SHAPE && dragAxis >= 0
                    && c != null) {
                moveAlong(c, dragAxis, ddx, ddy);
            }
            return;
        }
        // two fingers: pinch zoom + pan
        if (activePointers() >= 2) {
            double d = pinchNow();
            // Zooms by the ratio of finger distances: spreading from 100 px to 200 px halves dist,
            // so 9 becomes 4.5. Both distances must exceed 8 px, and dist stays in 1.5..40.
            if (pinchDist > 8 && d > 8) cam.dist = Math.max(1.5f, Math.min(40f,
                    (float) (cam.dist * pinchDist / d)));
            pinchDist = d;
            // Each finger reports its own moves, so halving each step makes the pan follow the
            // midpoint of the two fingers.
            pan(ddx / 2, ddy / 2);
            return;
        }
        // Any button other than 1 pans instead of turning.
        if (pbtn[s] != 1) { pan(ddx, ddy); return; } // right/middle button pans
        CarModel.Part c = cur();
        if (mode == M_SHAPE && dragAxis >= 0 && c != null) {
            moveAlong(c, dragAxis, ddx, ddy);
            return;
        }
        // 0.45 degrees of yaw and 0.4 degrees of pitch per pixel. Pitch stops at +-85, so the
        // camera never flips over the top.
        cam.yaw += ddx * 0.45f;
        cam.pitch = Math.max(-85, Math.min(85, cam.pitch + ddy * 0.4f));
        } finally { Trace.out(643, t); }
    }

    /** Pan so content follows the finger; speed follows the distance. */
    private void pan(int ddx, int ddy) {
        // World units per pixel at the orbit centre, where the visible height is 2 * dist / F.
        // With dist 9 and vh 300 that is 18 / 1.732 / 300, about 0.035 units per pixel. max(1, vh)
        // guards against a zero-height view.
        float ppu = 2f * cam.dist / Cam.F / Math.max(1, vh);
        cam.panX += ddx * ppu;
        // Screen y grows downwards while view y grows upwards, hence the minus.
        cam.panY -= ddy * ppu;
    }

    /** Moves the selected part along one axis from a finger delta: project
     *  the axis to pixels and scale by where the drag lands. The undo
     *  snapshot is taken on the first move after the drag axis was chosen. */
    private void moveAlong(CarModel.Part c, int axis, int ddx, int ddy) {
        // Worked example: if one unit along the axis projects to (40, 0) pixels, l2 is 1600, and a
        // 10-pixel drag to the right moves the part 10 * 40 / 1600 = 0.25 units.
        long t = Trace.in(644);
        try {
        float[] pa = new float[3], pb = new float[3];
        float ax = c.cx, ay = c.cy, az = c.cz;
        if (!cam.project(ax, ay, az, pa)) return;
        // The part centre and a point one unit further along the axis give the screen vector of
        // one world unit along that axis.
        if (!cam.project(axis == 0 ? ax + 1 : ax, axis == 1 ? ay + 1 : ay,
                axis == 2 ? az + 1 : az, pb)) return;
        float sx = pb[0] - pa[0], sy = pb[1] - pa[1];
        float l2 = sx * sx + sy * sy;
        if (l2 < 1f) return; // axis pointing at the camera: no useful drag
        float units = (ddx * sx + ddy * sy) / l2;
        // Only the first move after a DRAG button re-armed dragPush records an undo snapshot, so
        // all axis drags until the next DRAG button press form one undo step.
        if (dragPush) { push(); dragPush = false; }
        if (axis == 0) c.cx += units;
        else if (axis == 1) c.cy += units;
        else c.cz += units;
        // clampAll brings the moved part back within CarModel's limits.
        c.clampAll();
        // touch bumps md.rev, which makes ensureBuilt rebuild the preview on the next frame.
        md.touch();
        } finally { Trace.out(644, t); }
    }

    private boolean dragPush = true;
    /**
     * Set only through setLock. While it is on, empty-space touches do nothing and spin is paused.
     */
    private boolean lockMode;

    // ---------------- stretch handles ----------------
    /** The selected part has 6 face handles drawn in the view; dragging one
     *  on screen resizes that single face. Handle index = axis*2 + (0 for +, 1 for -). */
    private int hActive = -1, hSlot = -1;
    /**
     * False until the first handleDrag of a grab, which pushes one undo snapshot for the whole
     * grab.
     */
    private boolean hPushed;
    /**
     * Centre and size along the grabbed axis at grab time, plus the screen vector of one world
     * unit along that axis. handleDrag works only from these, never from the running values.
     */
    private float hStartC, hStartS, hAxX, hAxY;
    /**
     * Per slot: set when the press hit a part while LOCK was on, which lets that slot's drag move
     * the part.
     */
    private final boolean[] onPart = new boolean[3];
    /**
     * Size labels for the active handle, indexed by axis.
     */
    static final String[] HN = { "WIDTH", "HEIGHT", "LENGTH" };
    /**
     * Layout cursor of the side panel: pxx and pww give the column, and pyy is the running y that
     * each panel helper draws at and then advances.
     */
    private int pyy, pxx, pww;

    /**
     * Size of the part along X, Y and Z, indexed like the handle axes.
     */
    private float[] partSize(CarModel.Part c) {
        return new float[] { c.sx, c.sy, c.sz };
    }

    /**
     * Handle h sits on a face centre: its axis is h >> 1, and even h means the + face. Example: h
     * 3 is the Y axis, - face, so for cy 1.0 and sy 0.5 it lands at y = 0.75.
     */
    private void handleWorld(CarModel.Part c, int h, float[] out) {
        int ax = h >> 1;
        float sign = (h & 1) == 0 ? 1 : -1;
        out[0] = c.cx; out[1] = c.cy; out[2] = c.cz;
        out[ax] += sign * partSize(c)[ax] / 2;
    }

    /**
     * Touch radius in pixels: at least 16, and growing with the font.
     */
    private int handleRadius() {
        return Math.max(16, sh + 10);
    }

    /**
     * Returns the nearest handle within handleRadius of the point, comparing squared pixel
     * distances. Handles behind the camera are skipped, and none are offered for a hidden part or
     * while the preview has no build.
     */
    private int handleAt(int x, int y) {
        CarModel.Part c = cur();
        if (c == null || c.hidden || built == null) return -1;
        float[] hw = new float[3], pr = new float[3];
        int best = -1;
        float bestD = handleRadius() * (float) handleRadius();
        for (int h = 0; h < 6; h++) {
            handleWorld(c, h, hw);
            if (!cam.project(hw[0], hw[1], hw[2], pr)) continue;
            float d = (pr[0] - x) * (pr[0] - x) + (pr[1] - y) * (pr[1] - y);
            if (d < bestD) { bestD = d; best = h; }
        }
        return best;
    }

    /**
     * Finds the part under a pixel by casting a ray from the camera; -1 when the preview has no
     * build or nothing is hit.
     */
    private int pickAt(int x, int y) {
        if (built == null) return -1;
        float[] o = new float[3], di = new float[3];
        cam.ray(x, y, o, di);
        return pick(o, di);
    }

    /**
     * Remembers the grab: the handle, the pointer slot, and the part's centre and size on that
     * axis. If either projection fails, the screen vector stays 0 and handleDrag refuses the drag.
     */
    private void handleBegin(int s, int h) {
        CarModel.Part c = cur();
        int ax = h >> 1;
        float[] cp = { c.cx, c.cy, c.cz };
        hActive = h;
        hSlot = s;
        hPushed = false;
        hStartC = cp[ax];
        hStartS = partSize(c)[ax];
        // screen axis: how one world unit along this axis hits the screen
        float[] p0 = new float[3], p1 = new float[3];
        float ox = c.cx, oy = c.cy, oz = c.cz;
        hAxX = hAxY = 0;
        if (cam.project(ox, oy, oz, p0) && cam.project(ax == 0 ? ox + 1 : ox,
                ax == 1 ? oy + 1 : oy, ax == 2 ? oz + 1 : oz, p1)) {
            hAxX = p1[0] - p0[0];
            hAxY = p1[1] - p0[1];
        }
    }

    /**
     * Finger-following stretch: project the screen delta onto the screen
     * direction the axis points to and add that many world units to the
     * grabbed face; the opposite face stays planted. Sizes snap to 0.05 and
     * stay between 0.05 and 12. The side panel STEP does not matter for
     * handles.
     */
    private void handleDrag(int ddx, int ddy) {
        // Example on X with cx 0 and sx 1. The + handle (h 0) keeps the - face at -0.5; a drag
        // worth 0.3 units gives size 1.3 and centre -0.5 + 0.65 = 0.15. The - handle (h 1) keeps
        // the + face at 0.5, so the same drag gives size 0.7 and centre 0.5 - 0.35 = 0.15.
        CarModel.Part c = cur();
        if (c == null || hActive < 0) return;
        float l2 = hAxX * hAxX + hAxY * hAxY;
        if (l2 < 1f) { say(Lang.t("Axis points at the camera - turn the view (unlock) a bit")); return; }
        int ax = hActive >> 1;
        float sign = (hActive & 1) == 0 ? 1 : -1;
        float units = (ddx * hAxX + ddy * hAxY) / l2;
        float faceAnchor = hStartC - sign * hStartS / 2;
        float size = hStartS + sign * units;
        // Multiplying by 20 and rounding snaps the size to 0.05; the result stays within 0.05..12.
        size = Math.max(0.05f, Math.min(12f, Math.round(size * 20) / 20f));
        float newC = faceAnchor + sign * size / 2;
        if (!hPushed) { push(); hPushed = true; }  // one step per handle grab
        if (ax == 0) { c.sx = size; c.cx = newC; }
        else if (ax == 1) { c.sy = size; c.cy = newC; }
        else { c.sz = size; c.cz = newC; }
        // Centres are rounded to 0.01 to match the two decimals the panel shows.
        c.cx = Math.round(c.cx * 100) / 100f;
        c.cy = Math.round(c.cy * 100) / 100f;
        c.cz = Math.round(c.cz * 100) / 100f;
        c.clampAll();
        md.touch();
    }

    /**
     * n is the wheel step count. Dialogs scroll 24 px and the panel 14 px per step. In the 3D view
     * each step multiplies dist by 1.12 (n 1 turns 9 into 10.08), clamped to 1.5..40.
     */
    private void wheel(int n) {
        long t = Trace.in(645);
        try {
        int x = hoverX, y = hoverY;
        if (listItems != null) { listScroll = Math.max(0, listScroll + n * 24); return; }
        if (textLines != null) { textScroll = Math.max(0, textScroll + n * 24); return; }
        if (x >= W - PW && y > TB) {
            panelScroll = Math.max(0, Math.min(Math.max(0, panelContent - (H - TB - 4)),
                    panelScroll + n * 14));
            return;
        }
        // Over the top bar or the strip the wheel does nothing.
        if (regionAt(x, y) == 1)
            cam.dist = Math.max(1.5f, Math.min(40f, cam.dist * (float) Math.pow(1.12, n)));
        } finally { Trace.out(645, t); }
    }

    private void key(int f) {
        // f holds game key flags. Bit 0x200 closes the open dialog or opens the file menu, and
        // bits 4 and 32 step the selection back and forward.
        long t = Trace.in(646);
        try {
        if (textLines != null) {
            if ((f & 0x200) != 0) textLines = null;
            return;
        }
        if (listItems != null) {
            if ((f & 0x200) != 0) listClose();
            return;
        }
        if ((f & 0x200) != 0) { fileMenu(); return; }
        if ((f & 4) != 0) select(sel - 1);
        else if ((f & 32) != 0) select(sel + 1);
        } finally { Trace.out(646, t); }
    }

    private void rawKey(int code, int mods, int time) {
        // Desktop key codes: mods bit 8 marks a release, bit 1 is Ctrl and bit 2 is Shift. While a
        // dialog is open, only the keys that close it are handled.
        long t = Trace.in(647);
        try {
        if ((mods & 8) != 0 || code < 0) return; // release
        boolean ctrl = (mods & 1) != 0, shift = (mods & 2) != 0;
        if (textLines != null) {
            // Escape (27) or Enter (10) closes the text viewer.
            if (code == 27 || code == 10) textLines = null;
            return;
        }
        if (listItems != null) {
            if (code == 27) listClose();
            return;
        }
        if (ctrl) {
            switch (code) {
                // Ctrl+N asks for template 0 through the unsaved-changes check.
                case 'N': pendKind = 1; confirmThen(0); break;
                case 'S': save(); break;
                case 'O': openInstalledList(); break;
                case 'E': exportZip(); break;
                // Ctrl+Shift+Z redoes; plain Ctrl+Z undoes.
                case 'Z': if (shift) doRedo(); else doUndo(); break;
                case 'Y': doRedo(); break;
                case 'D': dupPart(); break;
            }
            return;
        }
        switch (code) {
            case 27: fileMenu(); break;
            case 8:
            // Backspace and Delete both delete the selected part.
            case 127: delPart(); break;
            case '-': case 109:
                // Keyboard zoom steps are 1.2x, clamped like the buttons.
                cam.dist = Math.min(40f, cam.dist * 1.2f); break;
            case '=': case 107:
                cam.dist = Math.max(1.5f, cam.dist / 1.2f); break;
            case 'F': resetView(); break;
            case 'L': setLock(!lockMode); break;
            case 'H': showText(Lang.t("HELP"), Lang.tl(HELP)); break;
            case 9:
                // Tab wraps around. Shift adds size - 1, which is one step back modulo the size:
                // with 5 parts and sel 0, Shift+Tab selects (0 + 4) % 5 = 4. max(1, ...) avoids a
                // zero modulus.
                select((sel + (shift ? md.parts.size() - 1 : 1)) % Math.max(1, md.parts.size()));
                break;
            case 33: case 37:
                select(sel - 1); break;
            case 34: case 39:
                select(sel + 1); break;
            case 'M': toggleMirror(); break;
            default:
                // Keys 1 to 4 switch to the matching tab.
                if (code >= '1' && code <= '4') setMode(code - '1');
                break;
        }
        } finally { Trace.out(647, t); }
    }

    // ---------------- buttons + dialogs ----------------
    private void setMode(int m) {
        // Tabs differ in height, so the panel scroll starts from the top again.
        mode = Math.max(0, Math.min(3, m));
        panelScroll = 0;
    }

    /** Any button under a point (used to let touches through). */
    private boolean btnAt(int x, int y) {
        // Walks from the last added hit, like tapAt. It is used so that a press on a view tool
        // button does not start a handle drag or a part pick.
        for (int b = btns.size() - 1; b >= 0; b--) {
            int[] bt = btns.get(b);
            if (x >= bt[0] && x < bt[0] + bt[2] && y >= bt[1] && y < bt[1] + bt[3]) return true;
        }
        return false;
    }

    private void setLock(boolean on) {
        // Switching cancels any handle grab and pinch in progress, so a half-finished gesture
        // cannot continue under the other mode.
        lockMode = on;
        hActive = -1;
        hSlot = -1;
        pinchDist = 0;
        say(on ? Lang.t("LOCK: camera frozen, only parts + handles react")
               : Lang.t("LOCK off: camera is free"));
    }

    private void tapAt(int x, int y, int region) {
        long t = Trace.in(648);
        try {
        // Searches from the last registered hit, so dialog rows and buttons over the view win over
        // whatever lies beneath them.
        for (int i = btns.size() - 1; i >= 0; i--) {
            int[] b = btns.get(i);
            if (region == 9 && b[4] < A_TEXTOK) continue; // only dialog buttons while a dialog is open
            if (x >= b[0] && x < b[0] + b[2] && y >= b[1] && y < b[1] + b[3]) {
                action(b[4], b[5]);
                return;
            }
        }
        // A tap off every row closes the list; the text viewer closes only through CLOSE or a key.
        if (region == 9) { if (listItems != null) listClose(); return; }
        // A tap in the 3D view that hit no button picks a part.
        if (region == 1) viewTap(x, y);
        } finally { Trace.out(648, t); }
    }

    /** Scene picking: cast a ray into the preview and take the nearest part. */
    private void viewTap(int x, int y) {
        // Selects the nearest part under the tap and shows its name; a miss leaves the selection
        // alone.
        long t = Trace.in(649);
        try {
        if (built == null) return;
        float[] o = new float[3], d = new float[3];
        cam.ray(x, y, o, d);
        int p = pick(o, d);
        if (p >= 0) { select(p); say(md.parts.get(p).name); }
        } finally { Trace.out(649, t); }
    }

    /** Moeller-Trumbore ray test over the built triangles; nearest part or -1. */
    private int pick(float[] o, float[] d) {
        // built.pos holds x, y, z per vertex, and built.idx holds three vertex numbers per
        // triangle; triPart maps each triangle to its part. ht is the distance along the unit ray,
        // and hits nearer than 0.01 are ignored.
        long t = Trace.in(650);
        try {
        float best = 1e9f;
        int bestPart = -1;
        float[] p = built.pos;
        int[] idx = built.idx;
        for (int tri = 0; tri < built.tris; tri++) {
            // Multiplying by 3 turns a vertex number into its offset in pos.
            int a = idx[tri * 3] * 3, b = idx[tri * 3 + 1] * 3, c = idx[tri * 3 + 2] * 3;
            float e1x = p[b] - p[a], e1y = p[b + 1] - p[a + 1], e1z = p[b + 2] - p[a + 2];
            float e2x = p[c] - p[a], e2y = p[c + 1] - p[a + 1], e2z = p[c + 2] - p[a + 2];
            float py = d[1] * e2z - d[2] * e2y, pz = d[2] * e2x - d[0] * e2z,
                    pw = d[0] * e2y - d[1] * e2x;
            float det = e1x * py + e1y * pz + e1z * pw;
            // A determinant near 0 means the ray runs parallel to the triangle's plane.
            if (Math.abs(det) < 1e-9f) continue;
            float inv = 1f / det;
            float tx = o[0] - p[a], ty = o[1] - p[a + 1], tz = o[2] - p[a + 2];
            // u and v are barycentric coordinates; the hit lies inside the triangle only when u, v
            // >= 0 and u + v <= 1.
            float u = (tx * py + ty * pz + tz * pw) * inv;
            if (u < 0 || u > 1) continue;
            float qx = ty * e1z - tz * e1y, qy = tz * e1x - tx * e1z,
                    qz = tx * e1y - ty * e1x;
            float v = (d[0] * qx + d[1] * qy + d[2] * qz) * inv;
            if (v < 0 || u + v > 1) continue;
            float ht = (e2x * qx + e2y * qy + e2z * qz) * inv;
            // Keeps the closest hit, so a part behind another cannot be picked through it.
            if (ht > 0.01f && ht < best) {
                best = ht;
                bestPart = built.triPart[tri];
            }
        }
        return bestPart;
        } finally { Trace.out(650, t); }
    }

    private void action(int code, int arg) {
        // Code ranges are tested before the switch. List rows come first because they start at
        // 1000 and may take any number of rows.
        long t = Trace.in(651);
        try {
        if (code >= A_LIST) { listPick(code - A_LIST); return; }
        if (code == A_TEXTOK) { textLines = null; return; }
        if (code >= A_MODE && code < A_MODE + 4) { setMode(code - A_MODE); return; }
        if (code >= A_STRIP && code < A_STRIP + 64) { select(code - A_STRIP); return; }
        if (code >= A_FIELD && code < A_FIELD + 13) { fieldAction(code - A_FIELD, arg); return; }
        if (code >= A_STEP && code < A_STEP + 4) { stepIdx = code - A_STEP; return; }
        if (code >= A_DRAG && code < A_DRAG + 4) {
            dragAxis = code - A_DRAG == 3 ? -1 : code - A_DRAG;
            dragPush = true;
            return;
        }
        if (code >= A_TOOL && code < A_TOOL + 3) { tool = code - A_TOOL; return; }
        // Swatch taps set colour 1 only; colour 2 comes from SET COLOR 2 or SWAP.
        if (code >= A_SWATCH && code < A_SWATCH + PALETTE.length) { color1 = PALETTE[code - A_SWATCH]; return; }
        if (code >= A_PAT && code < A_PAT + CarModel.PATTERNS.length) { applyPattern(code - A_PAT); return; }
        if (code >= A_ADD && code < A_ADD + 3) { addPart(code - A_ADD); return; }
        // BASE is a single code. Its - and + buttons send arg -1 and +1, and the value stays in
        // 1..4. A tap on the centre (arg 0) records an undo step but leaves base as it is.
        if (code >= A_BASE && code < A_BASE + 1) { push(); md.base = Math.max(1, Math.min(4, md.base + arg)); md.touch(); return; }
        if (code >= A_STAT && code < A_STAT + 5) { statAction(code - A_STAT, arg); return; }
        switch (code) {
            case A_FILE: fileMenu(); break;
            case A_UNDO: doUndo(); break;
            case A_REDO: doRedo(); break;
            case A_SAVE: save(); break;
            case A_HELP: showText(Lang.t("HELP"), Lang.tl(HELP)); break;
            case A_ZIN: cam.dist = Math.max(1.5f, cam.dist / 1.25f); break;
            case A_ZOUT: cam.dist = Math.min(40f, cam.dist * 1.25f); break;
            case A_FIT: resetView(); break;
            case A_SPIN: spin = !spin; break;
            case A_LOCK: setLock(!lockMode); break;
            case A_GRID: showGrid = !showGrid; break;
            case A_GUIDE: showGuide = !showGuide; break;
            case A_DUP: dupPart(); break;
            case A_DEL: delPart(); break;
            case A_MIRROR: toggleMirror(); break;
            // HIDE toggles the part and records an undo step for each toggle.
            case A_HIDE: { CarModel.Part c = cur(); if (c != null) { push(); c.hidden = !c.hidden; md.touch(); } } break;
            case A_RENAME: renamePart(); break;
            // CENTER X also zeroes the top shift on X.
            case A_CENTERX: { CarModel.Part c = cur(); if (c != null) { push(); c.cx = 0; c.slideX = 0; md.touch(); } } break;
            // Puts the bottom face at 0.5 for cars, where the help says stock bodies start, or at
            // 0.04 for wheels. A part of height 0.5 on a car gets cy 0.25 + 0.5 = 0.75.
            case A_ONFLOOR: { CarModel.Part c = cur(); if (c != null) { push(); c.cy = c.sy / 2 + (md.wheels ? 0.04f : 0.5f); md.touch(); } } break;
            case A_HEX: hexColor(); break;
            // LIGHTER and DARKER change colour 1 by 24 through CarModel.lighten and add no undo
            // step, since only the brush changes.
            case A_LIGHT: color1 = CarModel.lighten(color1, 24); break;
            case A_DARK: color1 = CarModel.lighten(color1, -24); break;
            case A_C2: color2 = color1; break;
            case A_SWAP: { int tmp = color1; color1 = color2; color2 = tmp; } break;
            case A_IMPORT: openImport(); break;
            // Cloned so later painting on this part does not change the clipboard.
            case A_COPYM: { CarModel.Part c = cur(); if (c != null) { matClip = c.mat.clone(); say(Lang.t("Texture copied")); } } break;
            case A_PASTEM: { CarModel.Part c = cur(); if (c != null && matClip != null) { push(); c.mat = matClip.clone(); md.touch(); } else say(Lang.t("Copy a texture first")); } break;
            case A_ALLSOLID:
                push();
                // Each part gets its own array from CarModel.solid.
                for (Iterator it = md.parts.iterator(); it.hasNext();) ((CarModel.Part) it.next()).mat = CarModel.solid(color1);
                md.touch();
                say(Lang.t("All parts painted"));
                break;
            case A_NAME: editInfo(0); break;
            case A_AUTHOR: editInfo(1); break;
            case A_DESC: editInfo(2); break;
            case A_KIND:
                push();
                // Switching between car and wheels resets the camera, since the two are framed
                // differently.
                md.wheels = !md.wheels;
                md.touch();
                resetView();
                say(md.wheels ? Lang.t("Now building WHEELS (axle along X)")
                        : Lang.t("Now building a CAR"));
                break;
            case A_SHADE: push(); md.shade = !md.shade; md.touch(); break;
        }
        } finally { Trace.out(651, t); }
    }

    private void statAction(int which, int arg) {
        // arg is -1 or +1 from the step buttons, or 0 from a tap on the value, which changes
        // nothing but still records an undo step. Speed moves in steps of 5 within 20..200. The
        // other stats move by 0.1 and are rounded to one decimal, so accel 1.0 + 0.1 becomes
        // round(11.0) / 10 = 1.1.
        long t = Trace.in(652);
        try {
        push();
        switch (which) {
            case 0: md.speed = (int) CarModel.cl(md.speed + 5 * arg, 20, 200); break;
            case 1: md.accel = CarModel.cl(Math.round((md.accel + 0.1f * arg) * 10) / 10f, 0.2f, 4); break;
            case 2: md.steer = CarModel.cl(Math.round((md.steer + 0.1f * arg) * 10) / 10f, 0.3f, 3); break;
            case 3: md.steerMax = CarModel.cl(Math.round((md.steerMax + 0.1f * arg) * 10) / 10f, 0.3f, 3); break;
            default: md.grip = CarModel.cl(Math.round((md.grip + 0.1f * arg) * 10) / 10f, 0.3f, 3); break;
        }
        md.touch();
        } finally { Trace.out(652, t); }
    }

    /** Display text of one field of a part. */
    private String fieldText(CarModel.Part c, int f) {
        // Text shown in a SHAPE row and used as the default when typing. Positions, sizes and
        // shifts get two decimals, percentages and the side count are integers, and the axis is
        // shown by name.
        long t = Trace.in(653);
        try { switch (f) {
            case F_X: return fl(c.cx);
            case F_Y: return fl(c.cy);
            case F_Z: return fl(c.cz);
            case F_W: return fl(c.sx);
            case F_H: return fl(c.sy);
            case F_L: return fl(c.sz);
            case F_TOPW: return String.valueOf(c.topW);
            case F_TOPL: return String.valueOf(c.topL);
            case F_SLX: return fl(c.slideX);
            case F_SLZ: return fl(c.slideZ);
            case F_AXIS: return CarModel.AXIS_NAMES[c.axis];
            case F_SIDES: return String.valueOf(c.sides);
            default: return String.valueOf(c.endR);
        } } finally { Trace.out(653, t); }
    }

    private static String fl(float v) {
        // Locale.ROOT keeps the decimal point a dot whatever the system locale, matching what
        // fieldAction parses.
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private void fieldAction(int f, int arg) {
        // arg -1 or +1 steps the field. arg 0 (a tap on the value) asks for a typed number, except
        // for AXIS, where a tap cycles forward.
        long t = Trace.in(654);
        try {
        CarModel.Part c = cur();
        if (c == null) return;
        // Percent fields step in whole percent: step 0.25 gives istep 25, and step 0.05 gives 5.
        float step = STEPS[stepIdx];
        int istep = Math.max(1, Math.round(step * 100));
        float v = 0;
        if (arg == 0) {
            if (f == F_AXIS) { arg = 1; } // tap toggles axis
            else {
                String in = askText(Lang.t(FIELD_NAMES[f]), "",
                        fieldText(c, f), 8);
                if (in == null) return;
                // A comma is accepted as the decimal separator. Invalid text leaves the part
                // unchanged, with no undo step.
                try { v = Float.parseFloat(in.trim().replace(',', '.')); }
                catch (NumberFormatException e) {
                    RLog.caught("CarEditor.fieldAction", e);
                    say("Not a number: " + in);
                    return;
                }
            }
        }
        // The snapshot is taken only after input succeeded, so a cancelled dialog leaves no empty
        // undo step.
        push();
        boolean abs = arg == 0;
        switch (f) {
            case F_X: c.cx = abs ? v : c.cx + arg * step; break;
            case F_Y: c.cy = abs ? v : c.cy + arg * step; break;
            case F_Z: c.cz = abs ? v : c.cz + arg * step; break;
            case F_W: c.sx = abs ? v : c.sx + arg * step; break;
            case F_H: c.sy = abs ? v : c.sy + arg * step; break;
            case F_L: c.sz = abs ? v : c.sz + arg * step; break;
            case F_TOPW: c.topW = abs ? Math.round(v) : c.topW + arg * istep; break;
            case F_TOPL: c.topL = abs ? Math.round(v) : c.topL + arg * istep; break;
            case F_SLX: c.slideX = abs ? v : c.slideX + arg * step; break;
            case F_SLZ: c.slideZ = abs ? v : c.slideZ + arg * step; break;
            // Axis cycles through 0..2. Going back adds 2 mod 3, so 0 becomes 2.
            case F_AXIS: c.axis = (c.axis + (arg < 0 ? 2 : 1)) % 3; break;
            case F_SIDES: c.sides = abs ? Math.round(v) : c.sides + arg; break;
            default: c.endR = abs ? Math.round(v) : c.endR + arg * istep; break;
        }
        // Centres are rounded to 0.01; sizes and the other fields are left to clampAll.
        c.cx = Math.round(c.cx * 100) / 100f;
        c.cy = Math.round(c.cy * 100) / 100f;
        c.cz = Math.round(c.cz * 100) / 100f;
        c.clampAll();
        md.touch();
        } finally { Trace.out(654, t); }
    }

    private void addPart(int kind) {
        // kind 0 is a box, 1 a wedge and 2 a prism. Box and wedge share part type 0, and the wedge
        // differs only by its taper. At 64 parts nothing is added.
        long t = Trace.in(655);
        try {
        if (md.parts.size() >= 64) { say(Lang.t("Limit: ") + "64" + Lang.t(" parts")); return; }
        push();
        CarModel.Part p = new CarModel.Part();
        CarModel.Part src = cur();
        p.type = kind == 2 ? 1 : 0;
        p.name = (kind == 0 ? Lang.t("Box ") : kind == 1 ? Lang.t("Wedge ") : Lang.t("Prism ")) + (md.parts.size() + 1);
        p.cx = 0;
        p.cy = md.wheels ? 0.54f : 1.0f;
        p.cz = 0;
        // The new part starts at the centre of the selected one, otherwise at the default height.
        if (src != null) { p.cx = src.cx; p.cy = src.cy; p.cz = src.cz; }
        p.sx = 0.8f;
        p.sy = 0.5f;
        p.sz = 0.8f;
        // The wedge top is 80% as wide and 40% as long as its base.
        if (kind == 1) { p.topW = 80; p.topL = 40; }
        // The prism axis is X for wheels, matching the axle, otherwise Y, with 10 sides. The
        // colour that follows steps through palette index 9 + 3k mod 24: 9, 12, 15, 18, 21, 0, 3
        // and so on.
        if (kind == 2) { p.axis = md.wheels ? 0 : 1; p.sides = 10; }
        // new parts cycle through the palette
        p.mat = CarModel.solid(PALETTE[(9 + nextColor++ * 3) % PALETTE.length]);
        md.parts.add(p);
        sel = md.parts.size() - 1;
        stripToSel = true;
        md.touch();
        // Jumps to SHAPE so the new part can be sized at once.
        mode = M_SHAPE;
        panelScroll = 0;
        } finally { Trace.out(655, t); }
    }

    private void dupPart() {
        // The copy goes right after the original, shifted 0.3 on X so both are visible, and
        // becomes the selection.
        long t = Trace.in(656);
        try {
        CarModel.Part c = cur();
        if (c == null) return;
        if (md.parts.size() >= 64) { say(Lang.t("Limit: ") + "64" + Lang.t(" parts")); return; }
        push();
        CarModel.Part d = c.copy();
        d.name = c.name + " 2";
        d.cx += 0.3f;
        md.parts.add(sel + 1, d);
        sel++;
        stripToSel = true;
        md.touch();
        } finally { Trace.out(656, t); }
    }

    private void delPart() {
        // The last part cannot be deleted, so the car always keeps one. clampSel moves the
        // selection back when the last index was removed.
        long t = Trace.in(657);
        try {
        if (md.parts.size() <= 1) { say(Lang.t("A car needs at least one part")); return; }
        push();
        md.parts.remove(sel);
        clampSel();
        md.touch();
        } finally { Trace.out(657, t); }
    }

    private void toggleMirror() {
        long t = Trace.in(658);
        try {
        CarModel.Part c = cur();
        if (c == null) return;
        push();
        c.mirror = !c.mirror;
        md.touch();
        say(c.mirror ? Lang.t("Mirrored copy on the other side") : Lang.t("Mirror off"));
        } finally { Trace.out(658, t); }
    }

    private void renamePart() {
        // Empty or cancelled input keeps the old name; '|' characters are replaced by spaces.
        long t = Trace.in(659);
        try {
        CarModel.Part c = cur();
        if (c == null) return;
        String in = askText(Lang.t("Part name"), "", c.name, 20);
        if (in == null || in.length() == 0) return;
        push();
        c.name = in.replace('|', ' ');
        md.touch();
        } finally { Trace.out(659, t); }
    }

    private void editInfo(int which) {
        // which is 0 for the name, 1 for the author and 2 for the description, allowing 24, 24 and
        // 60 characters. An empty name becomes "My car"; author and description may stay empty and
        // show as - on the CAR page.
        long t = Trace.in(660);
        try {
        String label = new String[] { Lang.t("Car name"), Lang.t("Author"), Lang.t("Description") }[which];
        String old = which == 0 ? md.name : which == 1 ? md.author : md.desc;
        String in = askText(label, "", old, which == 2 ? 60 : 24);
        if (in == null) return;
        push();
        if (which == 0) md.name = in.length() == 0 ? "My car" : in;
        else if (which == 1) md.author = in;
        else md.desc = in;
        md.touch();
        } finally { Trace.out(660, t); }
    }

    // ---------------- painter ----------------
    private boolean gridHit(int x, int y) {
        // Besides the 16x16 cell rectangle, the point must lie below the fixed mode tabs (the same
        // top that drawPanel uses for its scroll area), so cells scrolled under the tabs cannot be
        // painted.
        long t = Trace.in(661);
        try {
        return gridCell > 0 && x >= gridX && y >= gridY && x < gridX + gridCell * 16
                && y < gridY + gridCell * 16 && y >= TB + 3 + 2 * (bh() + 2) + 2 && cur() != null;
        } finally { Trace.out(661, t); }
    }

    private void paintBegin(int x, int y) {
        // Maps the pixel to a cell: gridCell 6 and an offset of (40, 13) give cell (6, 2), index
        // 38. PICK copies the cell into colour 1 with no undo step. PEN or FILL record one
        // snapshot for the whole stroke.
        long t = Trace.in(662);
        try {
        CarModel.Part c = cur();
        int cx = (x - gridX) / gridCell, cy = (y - gridY) / gridCell;
        int idx = cy * 16 + cx;
        if (tool == 2) { color1 = c.mat[idx]; return; } // picker
        push();
        if (tool == 1) flood(c.mat, cx, cy, color1);
        else c.mat[idx] = color1;
        md.touch();
        } finally { Trace.out(662, t); }
    }

    private void paintMove(int x, int y) {
        // Only PEN continues a stroke. Cells already in colour 1 are skipped, so md.rev only
        // changes when a pixel does.
        long t = Trace.in(663);
        try {
        if (tool != 0 || !gridHit(x, y)) return;
        CarModel.Part c = cur();
        int idx = (y - gridY) / gridCell * 16 + (x - gridX) / gridCell;
        if (c.mat[idx] != color1) { c.mat[idx] = color1; md.touch(); }
        } finally { Trace.out(663, t); }
    }

    /** Bounded stack fill of the 16x16 texture. */
    private static void flood(int[] mat, int cx, int cy, int to) {
        // Four-neighbour fill with an explicit stack. Popped cells no longer in the old colour are
        // skipped, which also drops duplicates, and no pushes happen within 4 entries of the top
        // of the 1024-entry stack.
        long t = Trace.in(664);
        try {
        int from = mat[cy * 16 + cx];
        // The same colour means nothing to do, and returning here keeps newly filled cells from
        // matching the search colour again.
        if (from == to) return;
        int[] st = new int[1024];
        int sp = 0;
        st[sp++] = cy * 16 + cx;
        while (sp > 0) {
            int i = st[--sp];
            if (mat[i] != from) continue;
            mat[i] = to;
            int x = i % 16, y = i / 16;
            if (x > 0 && sp < st.length - 4) st[sp++] = i - 1;
            if (x < 15 && sp < st.length - 4) st[sp++] = i + 1;
            if (y > 0 && sp < st.length - 4) st[sp++] = i - 16;
            if (y < 15 && sp < st.length - 4) st[sp++] = i + 16;
        }
        } finally { Trace.out(664, t); }
    }

    private void applyPattern(int p) {
        // Fills the selected part's texture with pattern p from colour 1 and colour 2, as one undo
        // step.
        long t = Trace.in(665);
        try {
        CarModel.Part c = cur();
        if (c == null) return;
        push();
        CarModel.pattern(c.mat, p, color1, color2);
        md.touch();
        } finally { Trace.out(665, t); }
    }

    private void hexColor() {
        // Accepts six hex digits with or without '#'. The alpha byte is always set opaque, so
        // "3A7BD5" gives 0xFF3A7BD5. Other lengths or bad digits leave colour 1 unchanged.
        long t = Trace.in(666);
        try {
        String in = askText(Lang.t("Colour (hex RRGGBB)"), "#",
                String.format("%06X", Integer.valueOf(color1 & 0xFFFFFF)), 7);
        if (in == null) return;
        in = in.trim();
        if (in.startsWith("#")) in = in.substring(1);
        try {
            if (in.length() == 6) color1 = 0xFF000000 | Integer.parseInt(in, 16);
            else say(Lang.t("Use 6 hex digits, e.g. 3A7BD5"));
        } catch (NumberFormatException e) {
            RLog.caught("CarEditor.hexColor", e);
            say("Not a hex colour: " + in);
        }
        } finally { Trace.out(666, t); }
    }

    // ---------------- PNG import ----------------
    private void openImport() {
        long t = Trace.in(667);
        // Lists regular files ending in .png (case-insensitive), sorted by path and cut to the
        // first 60, and shows them as a list. Nothing opens when the folder is empty or
        // unreadable.
        try {
        File dir = Painter.importDir();
        File[] all = dir.listFiles();
        ArrayList l = new ArrayList();
        if (all != null) for (int i = 0; i < all.length; i++)
            if (all[i].isFile() && all[i].getName().toLowerCase(Locale.ROOT)
                    .endsWith(".png")) l.add(all[i]);
        Collections.sort(l);
        if (l.isEmpty()) {
            say(Lang.t("No PNG files. Put them into ") + dir.getPath().replace('\\', '/'));
            return;
        }
        while (l.size() > 60) l.remove(l.size() - 1);
        importFiles = (File[]) l.toArray(new File[0]);
        String[] names = new String[importFiles.length];
        for (int i = 0; i < names.length; i++) names[i] = importFiles[i].getName();
        showList(Lang.t("IMPORT PNG INTO THIS PART"), names, LK_IMPORT);
        } finally { Trace.out(667, t); }
    }

    private void importPng(int i) {
        // Files over 1,536,000 bytes are refused before reading. The decoded picture is scaled to
        // 16x16; pixels with alpha under 128 become colour 2, and the rest keep their RGB, fully
        // opaque. The undo snapshot is taken only after decoding succeeded.
        long t = Trace.in(668);
        try {
        CarModel.Part c = cur();
        if (c == null || importFiles == null || i < 0 || i >= importFiles.length) return;
        File f = importFiles[i];
        if (f.length() > 1536000L) { say(Lang.t("PNG too big (max 1.5 MB): ") + f.getName()); return; }
        try {
            byte[] data = Files.readAllBytes(f.toPath());
            int[] dims = new int[2];
            int[] px2 = PngCodec.decode(data, dims);
            if (px2 == null) { say(Lang.t("Not a usable PNG (max 1024x1024): ") + f.getName()); return; }
            int[] small = PngCodec.scale(px2, dims[0], dims[1], 16, 16);
            push();
            for (int p = 0; p < small.length; p++) {
                int a = small[p] >>> 24;
                // transparent pixels take colour 2
                c.mat[p] = a < 128 ? color2 : 0xFF000000 | small[p] & 0xFFFFFF;
            }
            md.touch();
            say(Lang.t("Imported ") + f.getName() + " (16x16)");
        } catch (IOException e) {
            RLog.caught("CarEditor.importPng", e);
            say("Cannot read " + f.getName());
        }
        } finally { Trace.out(668, t); }
    }

    // ---------------- file operations ----------------
    private void fileMenu() {
        // Row order must match the LK_FILE cases in listPick.
        long t = Trace.in(669);
        try {
        showList(Lang.t("CAR BUILDER"), new String[] {
                Lang.t("SAVE TO GAME"),
                Lang.t("EXPORT ZIP..."),
                Lang.t("NEW (TEMPLATE)..."),
                Lang.t("OPEN INSTALLED..."),
                Lang.t("HELP"),
                Lang.t("EXIT"),
        }, LK_FILE);
        } finally { Trace.out(669, t); }
    }

    void showList(String title, String[] items, int kind) {
        // Replaces any list already open and starts at the top.
        listTitle = title;
        listItems = items;
        listKind = kind;
        listScroll = 0;
    }

    private void listClose() {
        listItems = null;
        listKind = 0;
    }

    private void showText(String title, String[] lines) {
        textTitle = title;
        textLines = lines;
        textScroll = 0;
    }

    private void listPick(int i) {
        long t = Trace.in(670);
        try {
        // The kind is read before listClose clears it. The dialog is closed before acting, so a
        // follow-up list opened below (template, confirm) is not closed again.
        int kind = listKind;
        listClose();
        switch (kind) {
            case LK_FILE:
                switch (i) {
                    case 0: save(); break;
                    case 1: exportZip(); break;
                    case 2: showList(Lang.t("NEW FROM TEMPLATE"), Lang.tl(CarModel.TEMPLATES), LK_TEMPLATE); break;
                    case 3: openInstalledList(); break;
                    case 4: showText(Lang.t("HELP"), Lang.tl(HELP)); break;
                    // EXIT goes through the unsaved-changes check with pendKind 3, which proceed
                    // treats as leaving.
                    default: pendKind = 3; confirmThen(0); break;
                }
                break;
            case LK_TEMPLATE:
                pendKind = 1;
                confirmThen(i);
                break;
            case LK_OPEN:
                if (installedPacks != null) {
                    // The row index is bounded by the stored pack array, which holds the packs as
                    // they were when listed.
                    if (i < installedPacks.length) {
                        pendKind = 2;
                        pendPack = installedPacks[i];
                        confirmThen(i);
                    }
                }
                break;
            case LK_IMPORT: importPng(i); break;
            case LK_CONFIRM:
                // Row 0 saves and continues only if the save worked; row 1 continues without
                // saving; CANCEL does nothing.
                if (i == 0) { if (save()) proceed(); }
                else if (i == 1) proceed();
                break;
        }
        } finally { Trace.out(670, t); }
    }

    /** Asks once before a destructive action when there are unsaved changes. */
    private void confirmThen(int arg) {
        // pendKind is set by the caller, and arg is the template index or list row. A clean car
        // proceeds at once; otherwise the three-way dialog decides.
        long t = Trace.in(671);
        try {
        pendArg = arg;
        if (!dirty()) { proceed(); return; }
        showList(Lang.t("UNSAVED CHANGES"), new String[] {
                Lang.t("SAVE, THEN CONTINUE"),
                Lang.t("DISCARD CHANGES"),
                Lang.t("CANCEL"),
        }, LK_CONFIRM);
        } finally { Trace.out(671, t); }
    }

    private void proceed() {
        // pendKind 1 loads template pendArg, 2 loads pendPack, and anything else ends the editor
        // loop. A pack without a project leaves the current car as it is.
        long t = Trace.in(672);
        try {
        switch (pendKind) {
            case 1:
                md = CarModel.template(pendArg);
                loaded(Lang.t("Template: ") + md.name);
                break;
            case 2: {
                CarModel lm = CarModel.fromPack(pendPack);
                if (lm == null) { say(Lang.t("This add-on has no editable project")); break; }
                md = lm;
                loaded(Lang.t("Opened: ") + md.name);
                break;
            }
            default:
                exit = true;
                break;
        }
        } finally { Trace.out(672, t); }
    }

    private void loaded(String msg) {
        long t = Trace.in(673);
        try {
        // The undo history belongs to the previous car, so it is dropped.
        undo.clear();
        redo.clear();
        sel = 0;
        stripScroll = 0;
        panelScroll = 0;
        stripToSel = true;
        savedRev = md.rev;
        // A new model may carry the same revision as the last one, so the preview is rebuilt.
        builtRev = -1;
        resetView();
        say(msg);
        } finally { Trace.out(673, t); }
    }

    /** Dialog listing every installed add-on that has a builder project. */
    private void openInstalledList() {
        long t = Trace.in(674);
        // Rescans add-ons first, then lists only packs that carry a builder project (rcm) and
        // loaded without error. Each is tagged [W] for wheels or [C] for cars.
        try {
        AddonManager.rescan();
        ArrayList names = new ArrayList(), idxs = new ArrayList();
        List snap = AddonManager.snapshot();
        for (int i = 0; i < snap.size(); i++) {
            AddonPack p = (AddonPack) snap.get(i);
            if (p.rcm == null || p.error != null) continue;
            names.add((p.wheelsOnly ? "[W] " : "[C] ") + p.name);
            idxs.add(p);
        }
        if (names.isEmpty()) {
            say(Lang.t("No cars made with the Car Builder yet. SAVE one first."));
            return;
        }
        installedPacks = (AddonPack[]) idxs.toArray(new AddonPack[0]);
        showList(Lang.t("OPEN INSTALLED ([C] car, [W] wheels)"),
                (String[]) names.toArray(new String[0]), LK_OPEN);
        } finally { Trace.out(674, t); }
    }

    /** Installs the current project as an add-on car. */
    boolean save() {
        long t = Trace.in(675);
        // Packs the project, installs it and refreshes the game's car lists. savedRev is updated
        // only on success. The size is reported as length / 1024 + 1 KB, so 2048 bytes shows as 3
        // KB.
        try {
        try {
            byte[] zip = md.toZip();
            AddonPack pack = CarModel.install(zip);
            g.refreshLocalCars();
            g.evictUnusedAddonCars();
            savedRev = md.rev;
            say(Lang.t("Saved ") + pack.file + " (" + (zip.length / 1024 + 1)
                    + Lang.t(" KB) - ") + (md.wheels ? Lang.t("wheels are ON") : Lang.t("pick it in the car list")));
            return true;
        } catch (IOException e) {
            RLog.caught("CarEditor.save", e);
            RLog.caught("CarEditor.save", e);
            say(Lang.t("Cannot save: ") + e.getMessage());
            return false;
        }
        } finally { Trace.out(675, t); }
    }

    /** Writes the zip to a user-chosen place. */
    void exportZip() {
        long t = Trace.in(676);
        // The zip is built first, so a packing error never opens the dialog. While the platform
        // file dialog runs the editor detaches from the game, and reenter in finally restores it
        // even if the dialog throws. A null path means the user cancelled.
        try {
        byte[] zip;
        try {
            zip = md.toZip();
        } catch (IOException e) {
            RLog.caught("CarEditor.exportZip", e);
            say("Cannot export: " + e.getMessage());
            return;
        }
        // leave the editor while the file dialog runs
        Canvas.rawPointer = false;
        g.carEditor = null;
        String where;
        try {
            where = Platform.exportFile(MapData.slug(md.name) + ".zip", zip);
        } finally {
            reenter();
        }
        if (where == null) say(Lang.t("Export cancelled"));
        else {
            say("Exported " + where + " (" + (zip.length / 1024 + 1)
                    + " KB). Add it in Add-ons > + ZIP");
            RLog.i("car", "exported car zip " + where + " " + zip.length + " bytes");
        }
        } finally { Trace.out(676, t); }
    }

    // ---------------- text input (in-game OSK) ----------------
    /**
     * Edits a line with the game's own on-screen keyboard. The editor steps
     * aside while it runs and comes back afterwards. Returns the trimmed text,
     * or null when cancelled.
     */
    private String askText(String title, String sub, String def, int maxLen) {
        long t = Trace.in(677);
        // Detaches the editor so the game's own text screen owns input and drawing, then reenters
        // in finally, whatever editTextInGame does.
        try {
        Canvas.rawPointer = false;
        g.carEditor = null;
        String s;
        try {
            s = g.editTextInGame(title, sub, def, maxLen);
        } finally {
            reenter();
        }
        if (s == null) return null;
        return s.trim();
        } finally { Trace.out(677, t); }
    }

    private void reenter() {
        long t = Trace.in(678);
        try {
        // Same set-up as run, plus a reset of all pointer and handle state. Releases that happened
        // while the editor was detached never reached pointer, so the slots would otherwise stay
        // taken.
        g.beginMenu(Lang.t("Car Builder"));
        g.menuHeaderStatic = false;
        g.menuSlide = 0;
        g.screenMode = 2;
        g.carEditor = this;
        g.snapshotKeys();
        Canvas.rawPointer = true;
        g.clearRaw();
        for (int i = 0; i < 3; i++) pid[i] = -1;
        hActive = -1;
        hSlot = -1;
        pinchDist = 0;
        lastFrame = System.nanoTime();
        } finally { Trace.out(678, t); }
    }

    // ---------------- build + render ----------------
    private void ensureBuilt() {
        // Builds at most once per revision. builtRev is set before building, so a failing build is
        // not retried every frame, only after the next edit. The new texture is made before the
        // old one is released, and the old one is released only after the whole build succeeded.
        long t = Trace.in(679);
        try {
        if (built != null && builtRev == md.rev) return;
        builtRev = md.rev;
        try {
            CarModel.Built b = md.build();
            Mesh3D m = new Mesh3D();
            m.loadBytes(b.syn);
            Texture2D te = g.textureFromBytes(b.png);
            m.setTexture(te);
            m.setDepthEnabled(!g.carsDepthDisabled);
            Texture2D dropTex = tex;
            built = b;
            mesh = m;
            tex = te;
            buildError = null;
            if (dropTex != null) g.g3d.releaseTexture(dropTex);
        } catch (IOException e) {
            RLog.caught("CarEditor.ensureBuilt", e);
            RLog.caught("CarEditor.ensureBuilt", e);
            buildError = e.getMessage();
            // On failure built is cleared so the view shows the error, while mesh and tex keep the
            // last good build.
            built = null;
        } catch (RuntimeException e) {
            RLog.caught("CarEditor.ensureBuilt", e);
            RLog.caught("CarEditor.ensureBuilt", e);
            buildError = String.valueOf(e);
            built = null;
        }
        } finally { Trace.out(679, t); }
    }

    private int bh() {
        // Standard button height for the panel and the dialogs.
        return sh + 10;
    }

    // opaque colours fill directly, translucent ones with alpha
    private void fill(Graphics gr, int x, int y, int w, int h, int argb) {
        long t = Trace.in(680);
        try {
        if (w <= 0 || h <= 0) return;
        if (argb >>> 24 == 0xFF) { gr.setColor(argb & 0xFFFFFF); gr.fillRect(x, y, w, h); }
        else gr.fillRectAlpha(x, y, w, h, argb);
        } finally { Trace.out(680, t); }
    }

    private int textW(String s) {
        return g.fontSmall.stringWidth(s);
    }

    private void text(Graphics gr, String s, int x, int y, int col) {
        // Draws a black copy one pixel down and to the right first, as a shadow.
        long t = Trace.in(681);
        try {
        gr.setFont(g.fontSmall);
        gr.setColor(0);
        gr.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        gr.setColor(col & 0xFFFFFF);
        gr.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        } finally { Trace.out(681, t); }
    }

    private void textC(Graphics gr, String s, int cx, int y, int col) {
        text(gr, s, cx - textW(s) / 2, y, col);
    }

    private void frame(Graphics gr, int x, int y, int w, int h, int col) {
        long t = Trace.in(682);
        try {
        gr.setColor(col & 0xFFFFFF);
        gr.drawLine(x, y, x + w - 1, y);
        gr.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        gr.drawLine(x, y, x, y + h - 1);
        gr.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
        } finally { Trace.out(682, t); }
    }

    private String clipText(String s, int maxW) {
        while (s.length() > 1 && textW(s) > maxW) s = s.substring(0, s.length() - 1);
        return s;
    }

    /** Hit list with a clip rect: the panel scrolls, so hits must respect it. */
    private void addHit(int x, int y, int w, int h, int code, int arg) {
        // While a clip is set (panel scroll area or list), the stored hit rectangle is cut to it:
        // with clip 100..300, a button at y 95 with height 20 is stored as 100..115. If fewer than
        // 4 pixels are visible, no hit is stored.
        long t = Trace.in(683);
        try {
        if (clipY0 >= 0) {
            int ay0 = Math.max(y, clipY0), ay1 = Math.min(y + h, clipY1);
            if (ay1 - ay0 < 4) return; // scrolled mostly out: tap belongs to the scroll
            y = ay0;
            h = ay1 - ay0;
        }
        btns.add(new int[] { x, y, w, h, code, arg });
        } finally { Trace.out(683, t); }
    }

    /**
     * Draws a button and registers its hit rectangle in the same step, so taps always match what
     * this frame drew.
     */
    private void button(Graphics gr, int x, int y, int w, int h, String label, int code, int arg, boolean on) {
        long t = Trace.in(684);
        try {
        fill(gr, x, y, w, h, on ? BTN_ON : BTN);
        frame(gr, x, y, w, h, on ? WHITE : 0xFF5A7088);
        textC(gr, clipText(label, w - 4), x + w / 2, y + (h - sh) / 2, on ? YEL : WHITE);
        addHit(x, y, w, h, code, arg);
        } finally { Trace.out(684, t); }
    }

    private void box(Graphics gr, int x, int y, int w, int h) {
        fill(gr, x - 1, y - 1, w + 2, h + 2, 0xFF000000);
        fill(gr, x, y, w, h, 0xFF2E3E4C);
        frame(gr, x, y, w, h, WHITE);
    }

    // ---------------- frame ----------------
    void draw(Graphics gr) {
        // Recomputes the whole layout from screen and font sizes each frame and rebuilds btns.
        // Panel width is 32% of W within 112..150, so W 400 gives 128. The draw order below is
        // also the hit order, since tapAt searches from the last hit.
        long t = Trace.in(685);
        try {
        W = g.width;
        H = g.height;
        fh = g.fontBoldHeight;
        sh = g.fontSmallHeight;
        TB = Math.max(16, sh + 8);
        SB = Math.max(22, sh + 12);
        // panel width scales with the screen
        PW = Math.max(112, Math.min(150, W * 32 / 100));
        vx = 0;
        vy = TB;
        vw = W - PW;
        vh = H - TB - SB;
        btns.clear();

        long now = System.nanoTime();
        // The time step is clamped to 0..0.1 s, so a stall does not make the spin jump.
        float dt = Math.max(0, Math.min(0.1f, (now - lastFrame) / 1e9f));
        lastFrame = now;
        if (spin && !lockMode) cam.yaw += dt * 40f;

        gr.setClip(0, 0, W, H);
        fill(gr, 0, 0, W, H, BG);

        // Rebuilds before drawing, so the preview and selection match the latest edit.
        ensureBuilt();
        drawView(gr);
        gr.setClip(0, 0, W, H);

        drawViewTools(gr);
        drawStrip(gr);
        drawPanel(gr);
        drawTopBar(gr);
        // Overlays are drawn last, so their buttons come last in btns and are hit first.
        drawOverlays(gr);

        if (toast != null && System.currentTimeMillis() < toastUntil) {
            int tw = Math.min(W - 8, textW(toast) + 12);
            int tx = (W - tw) / 2, ty = H - SB - sh - 12;
            fill(gr, tx, ty, tw, sh + 6, 0xE0101820);
            frame(gr, tx, ty, tw, sh + 6, YEL);
            textC(gr, clipText(toast, tw - 8), W / 2, ty + 3, YEL);
        }
        } finally { Trace.out(685, t); }
    }

    private void drawTopBar(Graphics gr) {
        // SAVE is highlighted while the car is dirty. The ? button is always 24 px wide, and the
        // others share (W - PW) / 6 within 26..60 px. The title, with a * when dirty and the
        // triangle count, goes after the buttons if there is room.
        long tt = Trace.in(686);
        try {
        fill(gr, 0, 0, W, TB, PANEL);
        gr.setColor(0xFFFFFF);
        gr.drawLine(0, TB - 1, W, TB - 1);
        String[] labels = { Lang.t("FILE"), Lang.t("UNDO"), Lang.t("REDO"),
                Lang.t("SAVE"), "?" };
        int[] codes = { A_FILE, A_UNDO, A_REDO, A_SAVE, A_HELP };
        int bw = Math.max(26, Math.min(60, (W - PW) / 6));
        int x = 2;
        for (int i = 0; i < 5; i++) {
            int w = i == 4 ? 24 : bw;
            button(gr, x, 1, w, TB - 3, labels[i], codes[i], 0, i == 3 && dirty());
            x += w + 2;
        }
        String title = md.name + (md.wheels ? Lang.t(" (wheels)") : "")
                + (dirty() ? " *" : "")
                + (built != null ? "   " + built.tris + Lang.t(" tris") : "");
        int tx = x + 6;
        if (tx < W - 20) text(gr, clipText(title, W - tx - 4), tx, (TB - sh) / 2, YEL);
        } finally { Trace.out(686, tt); }
    }

    private void drawViewTools(Graphics gr) {
        // Zoom, reset, spin, grid, guide and lock buttons sit over the top of the 3D view, each
        // (vw - 6) / 7 wide within 24..54 px. Toggles show as pressed while on.
        long tt = Trace.in(687);
        try {
        String[] labels = { "+", "-", Lang.t("RESET"), Lang.t("SPIN"),
                Lang.t("GRID"), Lang.t("GUIDE"), Lang.t("LOCK") };
        int[] codes = { A_ZIN, A_ZOUT, A_FIT, A_SPIN, A_GRID, A_GUIDE, A_LOCK };
        boolean[] on = { false, false, false, spin, showGrid, showGuide, lockMode };
        int n = labels.length;
        int bw = Math.max(24, Math.min(54, (vw - 6) / n));
        int x = vx + 3, y = vy + 3;
        int bh = Math.max(14, sh + 4);
        for (int i = 0; i < n; i++) {
            button(gr, x, y, bw, bh, labels[i], codes[i], 0, on[i]);
            x += bw + 2;
        }
        } finally { Trace.out(687, tt); }
    }

    private void drawView(Graphics gr) {
        long tt = Trace.in(688);
        try {
        // The camera viewport is updated before any projection, so grid lines, picking and handles
        // use the same rectangle as the 3D render.
        cam.vx = vx;
        cam.vy = vy;
        cam.vw = vw;
        cam.vh = vh;
        gr.setClip(vx, vy, vw, vh);
        // sky and floor
        fill(gr, vx, vy, vw, vh, 0xFF3A4C5E);
        // The upper half is sky and the lower half floor; the floor takes the odd pixel when vh is
        // odd.
        fill(gr, vx, vy + vh / 2, vw, vh - vh / 2, 0xFF2E3B48);

        float[] a = new float[3], b = new float[3];
        // ground grid at Y=0
        if (showGrid) {
            // Thirteen lines each way at one-unit spacing from -6 to 6, with the centre lines
            // brighter. A line is drawn only when both ends are in front of the camera.
            for (int i = -6; i <= 6; i++) {
                int c = i == 0 ? 0xFF607890 : 0xFF3F5266;
                if (cam.project(i, 0, -6, a) && cam.project(i, 0, 6, b)) {
                    gr.setColor(c & 0xFFFFFF);
                    gr.drawLine((int) a[0], (int) a[1], (int) b[0], (int) b[1]);
                }
                if (cam.project(-6, 0, i, a) && cam.project(6, 0, i, b)) {
                    gr.setColor(c & 0xFFFFFF);
                    gr.drawLine((int) a[0], (int) a[1], (int) b[0], (int) b[1]);
                }
            }
            if (cam.project(0, 0, 6.6f, a))
                textC(gr, Lang.t("FRONT +Z"), (int) a[0], (int) a[1] - sh / 2, 0xFF8FB0D0);
        }
        // Without a build the view shows the error (or ... while none is known) and skips the 3D
        // and selection drawing.
        if (built == null) {
            textC(gr, buildError == null ? "..." : buildError, vx + vw / 2,
                    vy + vh / 2, RED);
            return;
        }
        // A failing 3D draw is reported like a build error instead of ending the frame.
        try { draw3d(gr); } catch (RuntimeException e) {
            RLog.caught("CarEditor.drawView", e);
            buildError = String.valueOf(e);
        }
        // The clip is set again before each 2D layer drawn over the scene.
        gr.setClip(vx, vy, vw, vh);
        // selection wireframe + axis gizmo + stretch handles (2D, over the scene)
        drawSelection(gr);
        gr.setClip(vx, vy, vw, vh);
        // A yellow double frame and a label mark LOCK mode.
        if (lockMode) {
            frame(gr, vx, vy, vw, vh, 0xFFE030);
            frame(gr, vx + 1, vy + 1, vw - 2, vh - 2, 0xFFE030);
            text(gr, Lang.t("LOCK"), vx + 6, vy + vh - sh - 4, 0xFFE030);
        }
        if (buildError != null)
            textC(gr, buildError, vx + vw / 2, vy + vh - sh - 6, RED);
        } finally { Trace.out(688, tt); }
    }

    /** Camera transform matching {@link Cam#toView}. */
    private void camTransform(Transform io) {
        // Posts the steps in the reverse of the order toView applies them, because each
        // post-multiplied step acts on points before the earlier ones: tgtY shift, yaw, pitch,
        // then pan and dist. M3G rotation angles are in degrees, like cam.yaw and cam.pitch.
        long t = Trace.in(689);
        try {
        io.setIdentity();
        io.postTranslate(cam.panX, cam.panY, -cam.dist);
        io.postRotate(cam.pitch, 1, 0, 0);
        io.postRotate(cam.yaw, 0, 1, 0);
        io.postTranslate(0, -cam.tgtY, 0);
        } finally { Trace.out(689, t); }
    }

    private void draw3d(Graphics gr) {
        // The 3D pass is limited to the view rectangle. The game's viewport and camera are set for
        // it here and restored when run ends.
        long t = Trace.in(690);
        try {
        // render into the view area only
        g.setViewport(vx, vy, vw, vh);
        g.setupCamera();
        gr.setClip(vx, vy, vw, vh);
        g.g3d.bindTarget(gr, true, 0);
        g.g3d.beginBillboardBatch();
        g.g3d.clear(g.background);
        camTransform(base);
        if (!md.wheels) {
            mesh.render(g.g3d, base);
            // stock wheels at the four corners as a size guide
            g.applyWheelLook(g.stockCars[0]);
            // Guide wheels use the wheel look of the first stock car. Their spots, as (x, z), are
            // 1.05 to each side, 1.5 forward and 1.6 back, each 0.1 below the car origin.
            float[][] wp = { { 1.05f, 1.5f }, { -1.05f, 1.5f }, { 1.05f, -1.6f }, { -1.05f, -1.6f } };
            // The showGuide test sits in the loop condition, so with the guide off no wheel is
            // drawn.
            for (int w = 0; showGuide && w < 4; w++) {
                tmp.set(base);
                tmp.postTranslate(wp[w][0], -0.1f, wp[w][1]);
                g.curWheelMesh.render(g.g3d, tmp);
            }
        } else {
            mesh.render(g.g3d, base);
            // a stock car for scale, and three more copies of the wheel at its corners
            if (showGuide) {
                tmp.set(base);
                // Shifting the stock car by -1.05 on X and -1.5 on Z puts its front wheel spot
                // (1.05, 1.5) on the edited wheel at the origin. The three copies go to the other
                // corners, 2.1 across and 3.1 along.
                tmp.postTranslate(-1.05f, 0.1f, -1.5f);
                g.stockCars[0].mesh.render(g.g3d, tmp);
                float[][] wc = { { -2.1f, 0 }, { 0, -3.1f }, { -2.1f, -3.1f } };
                for (int w = 0; w < 3; w++) {
                    tmp.set(base);
                    tmp.postTranslate(wc[w][0], 0, wc[w][1]);
                    mesh.render(g.g3d, tmp);
                }
            }
        }
        g.g3d.releaseTarget();
        } finally { Trace.out(690, t); }
    }

    /** Wireframe of the selected part, its axis gizmo and stretch handles. */
    private void drawSelection(Graphics gr) {
        // Outlines every triangle of the selected part, draws 0.8-unit X/Y/Z arrows from its
        // centre, and draws the six stretch handles on top. Nothing is drawn when the build has no
        // triangles for this index.
        long tt = Trace.in(691);
        try {
        CarModel.Part c = cur();
        if (c == null || built == null) return;
        if (sel >= built.partCount.length || built.partCount[sel] == 0) return;
        float[] p = new float[3], q = new float[3];
        float[] pos = built.pos;
        int first = built.partFirst[sel], n = built.partCount[sel];
        gr.setColor(0xFFFFAA);
        for (int t = first; t < first + n; t++) {
            for (int e = 0; e < 3; e++) {
                int a = built.idx[t * 3 + e] * 3;
                int b = built.idx[t * 3 + (e + 1) % 3] * 3;
                if (cam.project(pos[a], pos[a + 1], pos[a + 2], p)
                        && cam.project(pos[b], pos[b + 1], pos[b + 2], q))
                    gr.drawLine((int) p[0], (int) p[1], (int) q[0], (int) q[1]);
            }
        }
        // axis gizmo at the part centre, active drag axis highlighted
        float[][] ax = { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };
        int[] col = { 0xFF5050, 0x50E050, 0x5090FF };
        if (cam.project(c.cx, c.cy, c.cz, p)) {
            for (int i = 0; i < 3; i++) {
                if (cam.project(c.cx + ax[i][0] * 0.8f, c.cy + ax[i][1] * 0.8f,
                        c.cz + ax[i][2] * 0.8f, q)) {
                    gr.setColor(col[i]);
                    gr.drawLine((int) p[0], (int) p[1], (int) q[0], (int) q[1]);
                    // The axis chosen for dragging gets a second, offset line, so it looks
                    // thicker.
                    if (dragAxis == i && mode == M_SHAPE)
                        gr.drawLine((int) p[0] + 1, (int) p[1], (int) q[0] + 1, (int) q[1]);
                }
            }
        }
        // stretch handles: six squares on the faces of the selected part
        float[] hw = new float[3];
        // Handles are squares with half-size sh/2 + 2, at least 5. The active one is 3 px larger,
        // yellow, and labelled with the current size, kept inside the view.
        int half = Math.max(5, sh / 2 + 2);
        for (int h = 0; h < 6; h++) {
            handleWorld(c, h, hw);
            if (!cam.project(hw[0], hw[1], hw[2], p)) continue;
            int cxp = (int) p[0], cyp = (int) p[1];
            boolean act = h == hActive;
            int r = act ? half + 3 : half;
            gr.setColor(0);
            gr.fillRect(cxp - r - 1, cyp - r - 1, r * 2 + 3, r * 2 + 3);
            gr.setColor(act ? 0xFFE030 : col[h >> 1]);
            gr.fillRect(cxp - r, cyp - r, r * 2 + 1, r * 2 + 1);
            if (act) {
                float size = partSize(c)[h >> 1];
                String label = Lang.t(HN[h >> 1]) + " " + fl(size);
                text(gr, label, Math.max(vx + 2, Math.min(vx + vw - 70, cxp + r + 4)),
                        Math.max(vy + 2, cyp - sh - 4), 0xFFFFAA);
            }
        }
        } finally { Trace.out(691, tt); }
    }

    // ---------------- bottom parts strip ----------------
    private void drawStrip(Graphics gr) {
        // Each tab is its text width + 14 px, with 2 px gaps and a 4 px left margin. When
        // stripToSel is set, the scroll moves just far enough to show the selected tab, and then
        // the offset is clamped to the content.
        long tt = Trace.in(692);
        try {
        int y = H - SB, sw = W - PW;
        fill(gr, 0, y, sw, SB, PANEL);
        gr.setColor(0xFFFFFF);
        gr.drawLine(0, y, sw, y);
        int total = 4;
        int[] widths = new int[md.parts.size()];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = textW(md.parts.get(i).name) + 14;
            total += widths[i] + 2;
        }
        stripContent = total;
        if (stripToSel) {
            int ax = 4;
            for (int i = 0; i < sel && i < widths.length; i++) ax += widths[i] + 2;
            int aw = ax + (sel < widths.length ? widths[sel] : 0);
            if (ax - stripScroll < 0) stripScroll = ax;
            if (aw - stripScroll > sw - 4) stripScroll = aw - (sw - 4);
            stripToSel = false;
        }
        stripScroll = Math.max(0, Math.min(Math.max(0, stripContent - sw), stripScroll));
        gr.setClip(0, y, sw, SB);
        int x = 4 - stripScroll;
        for (int i = 0; i < widths.length; i++) {
            CarModel.Part c = md.parts.get(i);
            // Only tabs at least partly visible are drawn and get hits. Each shows a small swatch
            // of its texture pixel at row 8, column 8.
            if (x + widths[i] > 0 && x < sw) {
                fill(gr, x, y + 2, widths[i], SB - 4,
                        i == sel ? BTN_ON : BTN);
                frame(gr, x, y + 2, widths[i], SB - 4,
                        i == sel ? WHITE : 0xFF5A7088);
                // colour swatch from the texture centre
                fill(gr, x + 2, y + 4, 4, SB - 8, c.mat[8 * 16 + 8]);
                text(gr, c.name, x + 9, y + (SB - sh) / 2,
                        c.hidden ? DIM : i == sel ? YEL : WHITE);
                // The hit starts at 0 when the tab is partly scrolled off the left edge.
                addHit(Math.max(x, 0), y, Math.min(widths[i], sw), SB, A_STRIP + i, 0);
            }
            x += widths[i] + 2;
        }
        gr.setClip(0, 0, W, H);
        } finally { Trace.out(692, tt); }
    }

    // ---------------- right panel ----------------
    private void drawPanel(Graphics gr) {
        // The four mode tabs stay fixed at the top. Everything below scrolls by panelScroll, is
        // clipped, and has its hits cut to the same area through clipY0/clipY1. The page helpers
        // advance pyy, and the distance travelled becomes panelContent.
        int px0 = W - PW;
        fill(gr, px0, TB, PW, H - TB, PANEL);
        gr.setColor(0xFFFFFF);
        gr.drawLine(px0, TB, px0, H);
        // mode tabs always stay on top; the rest scrolls underneath
        int bh = bh();
        int bw = (PW - 8) / 2;
        for (int i = 0; i < 4; i++)
            button(gr, px0 + 3 + i % 2 * (bw + 2), TB + 3 + i / 2 * (bh + 2), bw, bh,
                    Lang.t(MODES[i]), A_MODE + i, 0, mode == i);
        int listTop = TB + 3 + 2 * (bh + 2) + 2;
        gr.setClip(px0, listTop, PW, H - listTop);
        clipY0 = listTop;
        clipY1 = H;
        pxx = px0 + 4;
        pww = PW - 8;
        pyy = listTop - panelScroll;
        int y0 = pyy;
        CarModel.Part c = cur();
        if (c != null) label(gr, (sel + 1) + "/" + md.parts.size() + "  " + c.name);
        switch (mode) {
            case M_PARTS: panelParts(gr, c); break;
            case M_SHAPE: panelShape(gr, c); break;
            case M_PAINT: panelPaint(gr, c); break;
            default: panelCar(gr); break;
        }
        // The content height is known only after drawing, so scroll limits use this frame's height
        // and apply from the next frame.
        panelContent = pyy - y0 + 6;
        clipY0 = -1;
        clipY1 = -1;
        gr.setClip(0, 0, W, H);
        // scrollbar hint on the panel edge
        int avail = H - listTop;
        if (panelContent > avail) {
            // The scrollbar length is avail^2 / content, at least 10: with avail 200 and content
            // 400, a 100-px bar moves over the remaining 100 px.
            int bar = Math.max(10, avail * avail / panelContent);
            int pos = listTop + (avail - bar) * panelScroll
                    / Math.max(1, panelContent - avail);
            fill(gr, W - 3, pos, 2, bar, 0xB0FFFFAA);
        }
        panelScroll = Math.max(0, Math.min(Math.max(0, panelContent - avail), panelScroll));
    }

    private void label(Graphics gr, String s) {
        // A yellow line of text at the cursor, cut to the column width.
        text(gr, clipText(s, pww), pxx, pyy, YEL);
        pyy += sh + 4;
    }

    private void note(Graphics gr, String msg, int col) {
        // Word-wrapped text at the column width, one line per sh + 1 pixels.
        long t = Trace.in(693);
        try {
        ArrayList lines = new ArrayList();
        wrap(msg, pww, lines);
        for (Iterator it = lines.iterator(); it.hasNext();) {
            text(gr, (String) it.next(), pxx, pyy, col);
            pyy += sh + 1;
        }
        pyy += 3;
        } finally { Trace.out(693, t); }
    }

    private void pbtn(Graphics g, String l, int code, int arg, boolean on) {
        // Full-width panel button.
        button(g, pxx, pyy, pww, bh(), l, code, arg, on);
        pyy += bh() + 3;
    }

    private void pbtn2(Graphics g, String l, int c, int a, boolean on2,
                       String l2, int c2, int a2, boolean on22) {
        long t = Trace.in(694);
        try {
        int w = (pww - 3) / 2;
        button(g, pxx, pyy, w, bh(), l, c, a, on2);
        button(g, pxx + w + 3, pyy, pww - w - 3, bh(), l2, c2, a2, on22);
        pyy += bh() + 3;
        } finally { Trace.out(694, t); }
    }

    /** [-] value [+] row; tapping the centre opens typed entry. */
    private void pstep(Graphics g, String name, String val, int fieldCode) {
        // Three hits share fieldCode: - sends arg -1, the value area arg 0, and + arg 1. action
        // maps those to stepping or typed entry.
        long t = Trace.in(695);
        try {
        int h = 2 * sh + 6, bw = Math.max(18, sh + 12);
        int mid = pww - 2 * bw - 4;
        button(g, pxx, pyy, bw, h, "-", fieldCode, -1, false);
        fill(g, pxx + bw + 2, pyy, mid, h, 0xFF1E2A34);
        frame(g, pxx + bw + 2, pyy, mid, h, 0xFF5A7088);
        text(g, clipText(name, mid - 4), pxx + bw + 5, pyy + 1, DIM);
        textC(g, clipText(val, mid - 4), pxx + bw + 2 + mid / 2,
                pyy + h - sh - 2, WHITE);
        addHit(pxx + bw + 2, pyy, mid, h, fieldCode, 0);
        button(g, pxx + bw + mid + 4, pyy, bw, h, "+", fieldCode, 1, false);
        pyy += h + 3;
        } finally { Trace.out(695, t); }
    }

    // ---- Parts tab ----
    private void panelParts(Graphics gr, CarModel.Part c) {
        // The add buttons always show; the rest needs a selected part.
        long tt = Trace.in(696);
        try {
        pbtn(gr, Lang.t("+ BOX"), A_ADD, 0, false);
        pbtn(gr, Lang.t("+ WEDGE"), A_ADD + 1, 0, false);
        pbtn(gr, Lang.t("+ PRISM"), A_ADD + 2, 0, false);
        if (c == null) return;
        pbtn2(gr, Lang.t("COPY"), A_DUP, 0, false, Lang.t("DELETE"), A_DEL, 0, false);
        pbtn2(gr, Lang.t("MIRROR"), A_MIRROR, 0, c.mirror, Lang.t("HIDE"), A_HIDE, 0, c.hidden);
        pbtn(gr, Lang.t("RENAME"), A_RENAME, 0, false);
        note(gr, c.mirror ? Lang.t("Mirror ON: the same part also appears on the other side (x = -x).")
                : Lang.t("Tap a part in the 3D view or on the bottom strip."), DIM);
        } finally { Trace.out(696, tt); }
    }

    // ---- Shape tab ----
    private void panelShape(Graphics gr, CarModel.Part c) {
        // Step labels drop the leading zero, so 0.05 shows as .05. Parts of type 0 show the wedge
        // taper fields, others the prism fields.
        long tt = Trace.in(697);
        try {
        if (c == null) return;
        label(gr, Lang.t("STEP"));
        int w2 = (pww - 6) / 4;
        for (int i = 0; i < 4; i++)
            button(gr, pxx + i * (w2 + 2), pyy, w2, bh(),
                    String.valueOf(STEPS[i]).replace("0.", "."), A_STEP + i, 0,
                    stepIdx == i);
        pyy += bh() + 4;
        label(gr, Lang.t("POSITION"));
        pstep(gr, "X", fieldText(c, F_X), A_FIELD + F_X);
        pstep(gr, Lang.t("Y (UP)"), fieldText(c, F_Y), A_FIELD + F_Y);
        pstep(gr, Lang.t("Z (FRONT)"), fieldText(c, F_Z), A_FIELD + F_Z);
        pbtn2(gr, Lang.t("CENTER X"), A_CENTERX, 0, false, Lang.t("ON FLOOR"), A_ONFLOOR, 0, false);
        label(gr, Lang.t("SIZE"));
        pstep(gr, Lang.t("WIDTH"), fieldText(c, F_W), A_FIELD + F_W);
        pstep(gr, Lang.t("HEIGHT"), fieldText(c, F_H), A_FIELD + F_H);
        pstep(gr, Lang.t("LENGTH"), fieldText(c, F_L), A_FIELD + F_L);
        if (c.type == 0) {
            label(gr, Lang.t("TAPER (WEDGE)"));
            pstep(gr, Lang.t("TOP WIDTH %"), fieldText(c, F_TOPW), A_FIELD + F_TOPW);
            pstep(gr, Lang.t("TOP LENGTH %"), fieldText(c, F_TOPL), A_FIELD + F_TOPL);
            pstep(gr, Lang.t("TOP SHIFT X"), fieldText(c, F_SLX), A_FIELD + F_SLX);
            pstep(gr, Lang.t("TOP SHIFT Z"), fieldText(c, F_SLZ), A_FIELD + F_SLZ);
        } else {
            label(gr, Lang.t("PRISM"));
            pstep(gr, Lang.t("AXIS"), fieldText(c, F_AXIS), A_FIELD + F_AXIS);
            pstep(gr, Lang.t("SIDES"), fieldText(c, F_SIDES), A_FIELD + F_SIDES);
            pstep(gr, Lang.t("END SIZE %"), fieldText(c, F_ENDR), A_FIELD + F_ENDR);
        }
        label(gr, Lang.t("DRAG IN 3D VIEW"));
        int w3 = (pww - 6) / 4;
        String[] axn = { "X", "Y", "Z", Lang.t("OFF") };
        for (int i = 0; i < 4; i++)
            button(gr, pxx + i * (w3 + 2), pyy, w3, bh(), axn[i], A_DRAG + i, 0,
                    i == 3 ? dragAxis < 0 : dragAxis == i);
        pyy += bh() + 4;
        } finally { Trace.out(697, tt); }
    }

    // ---- Paint tab ----
    private void panelPaint(Graphics gr, CarModel.Part c) {
        // Cell size fits 16 cells into the column, at least 3 px each, and the grid is centred;
        // only rows inside the scroll area are filled. gridX/gridY/gridCell are saved for gridHit
        // and painting, since the grid registers no button hit of its own.
        long t = Trace.in(698);
        try {
        if (c == null) return;
        gridCell = Math.max(3, (pww - 2) / 16);
        gridX = pxx + (pww - gridCell * 16) / 2;
        gridY = pyy;
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
            int top = gridY + y * gridCell;
            if (top + gridCell >= clipY0 && top <= clipY1)
                fill(gr, gridX + x * gridCell, top, gridCell, gridCell, c.mat[y * 16 + x]);
        }
        frame(gr, gridX - 1, gridY - 1, gridCell * 16 + 2, gridCell * 16 + 2, WHITE);
        pyy += gridCell * 16 + 6;
        String[] tn = { Lang.t("PEN"), Lang.t("FILL"), Lang.t("PICK") };
        int w2 = (pww - 4) / 3;
        for (int i = 0; i < 3; i++)
            button(gr, pxx + i * (w2 + 2), pyy, w2, bh(), tn[i], A_TOOL + i, 0, tool == i);
        pyy += bh() + 4;
        // colours
        int sw = bh();
        fill(gr, pxx, pyy, sw, sw, color1);
        frame(gr, pxx, pyy, sw, sw, WHITE);
        fill(gr, pxx + sw + 3, pyy, sw, sw, color2);
        frame(gr, pxx + sw + 3, pyy, sw, sw, 0xFF8090A0);
        text(gr, "1   2", pxx + 2 * sw + 8, pyy + (sw - sh) / 2, DIM);
        pyy += sw + 3;
        // palette, 4 columns
        int cols = 4;
        // Four swatch columns, so 24 colours make 6 rows.
        int cs = Math.max(8, (pww - (cols - 1) * 2) / cols);
        for (int i = 0; i < PALETTE.length; i++) {
            int ix = pxx + (i % cols) * (cs + 2), iy = pyy + (i / cols) * (cs + 2);
            fill(gr, ix, iy, cs, cs, PALETTE[i]);
            frame(gr, ix, iy, cs, cs, PALETTE[i] == color1 ? YEL : 0xFF405060);
            addHit(ix, iy, cs, cs, A_SWATCH + i, 0);
        }
        pyy += ((PALETTE.length + cols - 1) / cols) * (cs + 2) + 3;
        pbtn(gr, Lang.t("HEX COLOUR..."), A_HEX, 0, false);
        pbtn2(gr, Lang.t("LIGHTER"), A_LIGHT, 0, false, Lang.t("DARKER"), A_DARK, 0, false);
        pbtn2(gr, Lang.t("SET COLOR 2"), A_C2, 0, false, Lang.t("SWAP 1/2"), A_SWAP, 0, false);
        label(gr, Lang.t("PATTERN (1 + 2)"));
        // Patterns go two per row; an odd last one gets a full-width row.
        for (int i = 0; i < CarModel.PATTERNS.length; i += 2) {
            if (i + 1 < CarModel.PATTERNS.length)
                pbtn2(gr, Lang.t(CarModel.PATTERNS[i]), A_PAT + i, 0, false,
                        Lang.t(CarModel.PATTERNS[i + 1]), A_PAT + i + 1, 0, false);
            else pbtn(gr, Lang.t(CarModel.PATTERNS[i]), A_PAT + i, 0, false);
        }
        pbtn(gr, Lang.t("IMPORT PNG..."), A_IMPORT, 0, false);
        // PASTE looks pressed while a texture is on the clipboard.
        pbtn2(gr, Lang.t("COPY"), A_COPYM, 0, false, Lang.t("PASTE"), A_PASTEM, 0, matClip != null);
        pbtn(gr, Lang.t("ALL PARTS = COLOR 1"), A_ALLSOLID, 0, false);
        note(gr, Lang.t("Texture of the selected part only. The game draws it on all sides of the part (light baked in)."), DIM);
        } finally { Trace.out(698, t); }
    }

    // ---- Car tab ----
    private void panelCar(Graphics gr) {
        // Stats show only for cars. The build summary at the end shows part, triangle and
        // texture-size counts, or the build error.
        long tt = Trace.in(699);
        try {
        pbtn(gr, Lang.t("NAME: ") + md.name, A_NAME, 0, false);
        pbtn(gr, Lang.t("AUTHOR: ") + (md.author.length() == 0 ? "-" : md.author), A_AUTHOR, 0, false);
        pbtn(gr, Lang.t("NOTE: ") + (md.desc.length() == 0 ? "-" : md.desc), A_DESC, 0, false);
        pbtn(gr, Lang.t("TYPE: ") + (md.wheels ? Lang.t("WHEELS") : Lang.t("CAR")), A_KIND, 0, false);
        pbtn(gr, Lang.t("LIGHT BAKED: ") + (md.shade ? Lang.t("ON") : Lang.t("OFF")), A_SHADE, 0, md.shade);
        if (!md.wheels) {
            label(gr, Lang.t("STATS"));
            pstep(gr, Lang.t("BASE STOCK CAR"), String.valueOf(md.base), A_BASE);
            pstep(gr, Lang.t("TOP SPEED"), String.valueOf(md.speed), A_STAT);
            pstep(gr, Lang.t("ACCELERATION"), fl(md.accel), A_STAT + 1);
            pstep(gr, Lang.t("STEERING"), fl(md.steer), A_STAT + 2);
            pstep(gr, Lang.t("STEER ANGLE"), fl(md.steerMax), A_STAT + 3);
            pstep(gr, Lang.t("GRIP"), fl(md.grip), A_STAT + 4);
            note(gr, Lang.t("Speed shown in game = value x 1.5 km/h. 1.0 = stock handling."), DIM);
        }
        if (built != null)
            note(gr, md.visibleCount() + Lang.t(" parts, ") + built.tris + Lang.t(" triangles, texture ")
                    + built.atlas + "x" + built.atlas, DIM);
        else if (buildError != null) note(gr, buildError, RED);
        } finally { Trace.out(699, tt); }
    }

    private void wrap(String s, int w, ArrayList out) {
        // Greedy word wrap: words are added while the line fits, and a single word wider than w
        // still gets its own line.
        long t = Trace.in(700);
        try {
        StringBuilder line = new StringBuilder();
        String[] words = s.split(" ");
        for (int i = 0; i < words.length; i++) {
            String next = line.length() == 0 ? words[i] : line + " " + words[i];
            if (textW(next) > w && line.length() > 0) {
                out.add(line.toString());
                line = new StringBuilder(words[i]);
            } else {
                line = new StringBuilder(next);
            }
        }
        if (line.length() > 0) out.add(line.toString());
        } finally { Trace.out(700, t); }
    }

    // ---------------- overlays: text viewer + list ----------
    private void drawOverlays(Graphics gr) {
        // Only one overlay draws: the text viewer if open, otherwise the list. Both dim the whole
        // screen, clamp their scroll, clip their content and draw a proportional scrollbar when it
        // overflows.
        long t = Trace.in(701);
        try {
        // help / messages
        if (textLines != null) {
            int bw = Math.min(W - 16, 420), lh = sh + 2;
            ArrayList lines = new ArrayList();
            for (int i = 0; i < textLines.length; i++) {
                // Paragraphs are wrapped again on every frame, with an empty line after each.
                wrap(textLines[i], bw - 20, lines);
                lines.add("");
            }
            // The viewer grows with its text up to the screen height minus the title, the margins
            // and the CLOSE button.
            int maxH = Math.max(lh, H - 8 - sh - 14 - bh() - 14);
            int contentH = lines.size() * lh;
            int vh2 = Math.min(contentH, maxH);
            int bh = sh + 14 + vh2 + bh() + 14;
            int bx = (W - bw) / 2, by = (H - bh) / 2;
            fill(gr, 0, 0, W, H, 0xA0000000);
            box(gr, bx, by, bw, bh);
            textC(gr, textTitle, W / 2, by + 5, YEL);
            int y = by + sh + 12;
            int maxScroll = Math.max(0, contentH - vh2);
            textScroll = Math.max(0, Math.min(maxScroll, textScroll));
            gr.setClip(bx + 2, y, bw - 4, vh2);
            for (int i = 0; i < lines.size(); i++) {
                int ly = y - textScroll + i * lh;
                if (ly + lh > y && ly < y + vh2)
                    text(gr, (String) lines.get(i), bx + 8, ly, WHITE);
            }
            gr.setClip(0, 0, W, H);
            if (maxScroll > 0) {
                int sb = Math.max(10, vh2 * vh2 / contentH);
                fill(gr, bx + bw - 5, y + (vh2 - sb) * textScroll / Math.max(1, maxScroll),
                        3, sb, 0xB0FFFFAA);
            }
            button(gr, bx + 6, by + bh - bh() - 6, bw - 12, bh(),
                    Lang.t("CLOSE"), A_TEXTOK, 0, true);
            return;
        }
        // list dialog
        if (listItems != null) {
            int bw = Math.min(W - 16, 300), lh = bh() + 2;
            int contentH = listItems.length * lh;
            // The dialog height fits all rows plus the title, capped at H - 20.
            int bh = Math.min(H - 20, contentH + sh + 14);
            int bx = (W - bw) / 2, by = (H - bh) / 2;
            fill(gr, 0, 0, W, H, 0xA0000000);
            box(gr, bx, by, bw, bh);
            textC(gr, clipText(listTitle, bw - 8), W / 2, by + 4, YEL);
            int y = by + sh + 9;
            int vh2 = bh - (y - by) - 4;
            listScroll = Math.max(0, Math.min(Math.max(0, contentH - vh2), listScroll));
            gr.setClip(bx + 2, y, bw - 4, vh2);
            // Rows partly scrolled out get hits cut to the visible band through addHit.
            clipY0 = y;
            clipY1 = y + vh2;
            for (int i = 0; i < listItems.length; i++) {
                int iy = y + i * lh - listScroll;
                if (iy + lh >= y && iy <= y + vh2)
                    button(gr, bx + 6, iy, bw - 12, bh(), listItems[i], A_LIST + i, 0, false);
            }
            clipY0 = -1;
            clipY1 = -1;
            gr.setClip(0, 0, W, H);
            if (contentH > vh2) {
                int sb = Math.max(10, vh2 * vh2 / contentH);
                fill(gr, bx + bw - 5, y + (vh2 - sb) * listScroll / Math.max(1, contentH - vh2),
                        3, sb, 0xB0FFFFAA);
            }
            return;
        }
        } finally { Trace.out(701, t); }
    }

}
