/*
 * Holds an editable car or wheel model as a list of parts, each a tapered box or a segmented wheel
 * with its own 16x16 texture, plus gameplay stats. build() turns the visible parts into faces,
 * bakes each part's texture into a slot of a square atlas, fan-triangulates the faces with
 * projected UVs, orients the whole mesh outward, then writes a binary mesh and a PNG. toRcm and
 * fromRcm save and load the model as line-based text. toZip packs mesh, atlas, manifest and that
 * text into an add-on zip and checks it; install writes the zip to the add-ons folder and enables
 * the pack when it loads cleanly. copy and restore keep deep snapshots, and rev counts changes.
 */
package com.nokia.mid.appl.mitatra;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mitatra.core.Lang;
import mitatra.core.RLog;
import mitatra.core.SafeFile;
import mitatra.core.Trace;

/**
 * The Car Builder model: up to {@link #MAX_PARTS} parts (tapered boxes or
 * wheels), each painted with its own {@link #MAT 16x16 procedural texture}.
 * It builds the car.syn mesh + car.png atlas, installs straight into the
 * add-on scan folders, and saves/loads itself as a plain text "RCM1" project
 * file inside the pack zip, so a car stays editable even after installing it
 * as an add-on.
 */
final class CarModel {

    /**
     * A part's fields feed box() when type is 0 and the wheel branch of faces() otherwise; copy()
     * and clampAll() keep instances independent of each other and within range.
     */
    static final class Part {
        String name = "Part";
        int type;                 // 0 = box, 1 = wheel: solid of revolution
        float cx, cy = 1f, cz;    // centre (body frame, x right, y up, z fwd)
        float sx = 1f, sy = 1f, sz = 1f; // bottom footprint width, height, length
        int topW = 100, topL = 100;      // top face width/length, % of bottom
        float slideX, slideZ;     // top face offset from bottom centre
        int axis = 2;             // wheel: rolls about X (0) / Y (1) / Z (2)
        int sides = 8;            // wheel: segment count 3..24 (low = faceted)
        int endR = 100;           // wheel: end-ring scale %, <100 cone/dome, >100 wide shoulder
        boolean mirror;           // drawn twice, mirrored across X (both tires, both headlights)
        boolean hidden;           // kept in the project but left out of the build
        int[] mat = new int[MAT * MAT]; // 16x16 procedural texture

        Part() {
            // Every new part starts with a uniform opaque grey texture; add() replaces it with
            // solid(color).
            Arrays.fill(mat, 0xFFB0B0B0);
        }

        /**
         * Field-by-field copy in which the texture array is cloned, so painting the copy leaves
         * the original untouched; CarModel.copy and restore rely on this for their snapshots.
         */
        Part copy() {
            long in = Trace.in(702);
            try {
                Part p = new Part();
                p.name = name;
                p.type = type;
                p.cx = cx; p.cy = cy; p.cz = cz;
                p.sx = sx; p.sy = sy; p.sz = sz;
                p.topW = topW; p.topL = topL;
                p.slideX = slideX; p.slideZ = slideZ;
                p.axis = axis; p.sides = sides; p.endR = endR;
                p.mirror = mirror; p.hidden = hidden;
                p.mat = (int[]) mat.clone();
                return p;
            } finally {
                Trace.out(702, in);
            }
        }

        /** Clamp a (possibly hand-edited project file) part into sane ranges. */
        void clampAll() {
            long in = Trace.in(703);
            try {
                // Integer fields go through the float clamp and are cast back, e.g. topW 500
                // becomes 400 and sides 2 becomes 3; centres stay within ±12 on x and z and within
                // -4..12 on y.
                cx = cl(cx, -12f, 12f);
                cy = cl(cy, -4f, 12f);
                cz = cl(cz, -12f, 12f);
                sx = cl(sx, 0.05f, 12f);
                sy = cl(sy, 0.05f, 12f);
                sz = cl(sz, 0.05f, 12f);
                topW = (int) cl(topW, 2f, 400f);
                topL = (int) cl(topL, 2f, 400f);
                slideX = cl(slideX, -8f, 8f);
                slideZ = cl(slideZ, -8f, 8f);
                axis = (int) cl(axis, 0f, 2f);
                sides = (int) cl(sides, 3f, 24f);
                endR = (int) cl(endR, 2f, 400f);
            } finally {
                Trace.out(703, in);
            }
        }
    }

    // Procedural texture patterns, painted into each part's 16x16 map.
    static final int SOLID = 0, HSTRIPE = 1, VSTRIPE = 2, CHECKER = 3,
            GRADIENT = 4, CARBON = 5, NOISE = 6, FRAME = 7, WINDOW = 8;

    /**
     * bake() and emit() lay out each 32x32 atlas slot as a 2x2 grid of face cells, each MAT texels
     * wide at the 128 atlas.
     */
    static final int MAT = 16;     // per-part texture resolution (MAT x MAT)
    /**
     * At 256x256 perRow is 8, so the 8x8 slot grid holds exactly 64 parts; fromRcm stops adding
     * parts at this count.
     */
    static final int MAX_PARTS = 64; // up to 64; the atlas grows from 128x128 to 256x256 past 16 visible

    /**
     * Indexed by the pattern constants above, e.g. PATTERNS[CHECKER] is "CHECKER".
     */
    static final String[] PATTERNS = {"SOLID", "H-STRIPES", "V-STRIPES",
            "CHECKER", "GRADIENT", "CARBON", "NOISE", "FRAME", "WINDOW"};

    // Starting shapes, indexed as in template().
    static final String[] TEMPLATES = {
            "SPORT COUPE", "HATCHBACK", "PICKUP", "BLANK BLOCK",
            "WHEELS STANDARD", "WHEELS MONSTER", "WHEELS SLIM",
    };

    // Display names of the wheel axis values.
    static final String[] AXIS_NAMES = {"X", "Y", "Z"};

    /**
     * The list position is the part index used by Built.triPart, partFirst and partCount and the
     * order written to the project file; hidden parts keep their index but take no atlas slot.
     */
    final ArrayList<Part> parts = new ArrayList<Part>();
    boolean wheels;        // true: a wheels pack, no gameplay fields
    String name = "My car";
    String author = "";
    String desc = "";
    /**
     * Gameplay values that reach the manifest only for car packs; fromRcm clamps base to 1..4 and
     * speed to 20..200.
     */
    int base = 1, speed = 60;
    /**
     * fromRcm clamps accel to 0.2..4 and steer, steerMax and grip to 0.3..3.
     */
    float accel = 1f, steer = 1f, steerMax = 1f, grip = 1f;
    /**
     * When true, bake() darkens the side and bottom face cells by SHADE; when false every cell
     * keeps the texture's own colours.
     */
    boolean shade = true;
    int rev;               // bumped on any change

    /**
     * Clamps v into [lo, hi]; used for part geometry and for every number read from a project
     * file.
     */
    static float cl(float v, float lo, float hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /**
     * Deep snapshot: each part goes through Part.copy, so later edits to either model don't show
     * in the other; rev is carried over unchanged.
     */
    CarModel copy() {
        long in = Trace.in(704);
        try {
            CarModel c = new CarModel();
            for (int i = 0; i < parts.size(); i++) {
                c.parts.add(((Part) parts.get(i)).copy());
            }
            c.wheels = wheels;
            c.name = name;
            c.author = author;
            c.desc = desc;
            c.base = base;
            c.speed = speed;
            c.accel = accel;
            c.steer = steer;
            c.steerMax = steerMax;
            c.grip = grip;
            c.shade = shade;
            c.rev = rev;
            return c;
        } finally {
            Trace.out(704, in);
        }
    }

    void restore(CarModel c) {
        long in = Trace.in(705);
        try {
            // Parts are copied again rather than shared, so c stays usable as a snapshot after
            // this model is edited.
            parts.clear();
            for (int i = 0; i < c.parts.size(); i++) {
                parts.add(((Part) c.parts.get(i)).copy());
            }
            wheels = c.wheels;
            name = c.name;
            author = c.author;
            desc = c.desc;
            base = c.base;
            speed = c.speed;
            accel = c.accel;
            steer = c.steer;
            steerMax = c.steerMax;
            grip = c.grip;
            shade = c.shade;
            // Incremented instead of taken from c, so rev still moves forward after a restore, as
            // after any other change.
            rev++;
        } finally {
            Trace.out(705, in);
        }
    }

    void touch() {
        rev++;
    }

    /**
     * build() uses this count both to reject a model with nothing to draw and to pick the atlas
     * size.
     */
    int visibleCount() {
        int n = 0;
        for (int i = 0; i < parts.size(); i++) {
            if (!((Part) parts.get(i)).hidden) {
                n++;
            }
        }
        return n;
    }

    // -------- procedural textures --------

    /** A new 16x16 texture filled with one opaque colour. */
    static int[] solid(int rgb) {
        int[] t = new int[MAT * MAT];
        // The top byte is forced to 0xFF, so callers may pass 0xRRGGBB or 0xAARRGGBB and get an
        // opaque colour either way.
        Arrays.fill(t, 0xFF000000 | (rgb & 0xFFFFFF));
        return t;
    }

    /**
     * Blends channel by channel with weight f256 out of 256: 0 gives c1, 256 gives c2, and
     * channels 0x00 and 0xFF at 128 give (255*128)>>8 = 0x7F; the result is always opaque.
     */
    static int mix(int c1, int c2, int f256) {
        long in = Trace.in(706);
        int r = 0;
        // s takes 0, 8 and 16, covering blue, green and red; the alpha byte is never read.
        for (int s = 0; s <= 16; s += 8) {
            int a = (c1 >> s) & 0xFF;
            int b2 = (c2 >> s) & 0xFF;
            r |= (((a * (256 - f256) + b2 * f256) >> 8)) << s;
        }
        int out = 0xFF000000 | r;
        Trace.out(706, in);
        return out;
    }

    /**
     * Adds d to each colour channel and clamps to 0..255, e.g. channel 0xF0 with d=60 gives 255
     * and 0x10 with d=-20 gives 0; a negative d darkens.
     */
    static int lighten(int rgb, int d) {
        long in = Trace.in(707);
        int r = 0;
        for (int s = 0; s <= 16; s += 8) {
            int v = ((rgb >> s) & 0xFF) + d;
            if (v < 0) {
                v = 0;
            }
            if (v > 255) {
                v = 255;
            }
            r |= v << s;
        }
        int out = 0xFF000000 | r;
        Trace.out(707, in);
        return out;
    }

    /**
     * Overwrites all MAT*MAT texels of out with pattern pat built from c1 and c2, row by row; a
     * pat outside the known constants falls back to SOLID.
     */
    static void pattern(int[] out, int pat, int c1, int c2) {
        long in = Trace.in(708);
        try {
            // Reset on every call, so NOISE gives the same texture for the same c1 each time; the
            // generator advances once per texel in row-major order.
            long seed = 12345;
            for (int y = 0; y < MAT; y++) {
                for (int x = 0; x < MAT; x++) {
                    int c;
                    switch (pat) {
                        case HSTRIPE:
                            // Two-texel bands: rows 0-1 take c1, rows 2-3 take c2, and so on,
                            // eight bands across the map.
                            c = ((y / 2) & 1) == 0 ? c1 : c2;
                            break;
                        case VSTRIPE:
                            c = ((x / 2) & 1) == 0 ? c1 : c2;
                            break;
                        case CHECKER:
                            // 4x4-texel blocks alternate, giving a 4x4 board across the 16x16 map.
                            c = (((x / 4 + y / 4) & 1) == 0) ? c1 : c2;
                            break;
                        case GRADIENT:
                            // The weight runs from 0 on row 0 to 256 on row 15, e.g. row 7 gives
                            // 7*256/15 = 119, just under half way to c2.
                            c = mix(c1, c2, y * 256 / (MAT - 1));
                            break;
                        case CARBON:
                            // Only c1 feeds this pattern: 2x2 blocks alternate between c1 and c1
                            // lightened by 22.
                            c = (((x / 2 + y / 2) & 1) == 0) ? c1 : lighten(c1, 22);
                            break;
                        case NOISE:
                            // deterministic LCG dithering around the base colour
                            seed = seed * 6364136223846793005L + 1442695040888963407L;
                            // (seed >>> 33) is never negative, so the remainder lies in 0..40 and
                            // the brightness shift in -20..20.
                            c = lighten(c1, (int) ((seed >>> 33) % 41L) - 20);
                            break;
                        case FRAME:
                            // The outer two texels on each edge take c2, the inner 12x12 square
                            // takes c1.
                            c = (x >= 2 && y >= 2 && x < MAT - 2 && y < MAT - 2) ? c1 : c2;
                            break;
                        case WINDOW: {
                            int g = mix(c1, c2, y * 256 / (MAT - 1));
                            // Texels with x+y from 9 to 11 form a three-texel diagonal band
                            // lightened by 60 over the vertical gradient.
                            c = (x + y >= 9 && x + y <= 11) ? lighten(g, 60) : g;
                            break;
                        }
                        default:
                            c = c1;
                            break;
                    }
                    // Alpha is forced opaque whatever byte the chosen colour carried.
                    out[y * MAT + x] = 0xFF000000 | (c & 0xFFFFFF);
                }
            }
        } finally {
            Trace.out(708, in);
        }
    }

    // -------- mesh generation --------

    // Corner order: 0 blx,blz 1 brx,blz 2 brx,flz 3 blx,flz (bottom),
    // 4 tlx,tlz 5 trx,tlz 6 trx,tlf 7 tlx,tlf (top). +x right, +y up, +z forward.
    private static float[][] box(Part p) {
        long in = Trace.in(709);
        try {
            float bx = p.cx, bz = p.cz;
            float by0 = p.cy - p.sy / 2f, by1 = p.cy + p.sy / 2f;
            float bhw = p.sx / 2f, bhl = p.sz / 2f;
            // Half-sizes of the top face: sx*topW/200 is half of sx scaled by topW percent, e.g.
            // sx 2.0 and topW 78 give 0.78 against a bottom half-width of 1.0; each is floored at
            // 0.005.
            float thw = Math.max(0.005f, p.sx * p.topW / 200f);
            float thl = Math.max(0.005f, p.sz * p.topL / 200f);
            // The top face centre moves by slideX/slideZ, leaning the box; the top's height is not
            // shifted.
            float tx = bx + p.slideX, tz = bz + p.slideZ;
            return new float[][]{
                    {bx - bhw, by0, bz - bhl},
                    {bx + bhw, by0, bz - bhl},
                    {bx + bhw, by0, bz + bhl},
                    {bx - bhw, by0, bz + bhl},
                    {tx - thw, by1, tz - thl},
                    {tx + thw, by1, tz - thl},
                    {tx + thw, by1, tz + thl},
                    {tx - thw, by1, tz + thl},
            };
        } finally {
            Trace.out(709, in);
        }
    }

    /**
     * Corner index lists into box()'s array, one quad per face; emit() orients every face by
     * testing it against the part centre, so each list only has to trace its quad's outline.
     */
    private static final int[][] BOX_FACES = {
            {0, 1, 2, 3}, {4, 5, 6, 7}, {3, 2, 6, 7}, // bottom, top, front
            {0, 1, 5, 4}, {1, 2, 6, 5}, {0, 3, 7, 4}, // back, right, left
    };

    /** Faces of a part: six box quads, or a wheel's side quads plus its two end caps. */
    private static ArrayList<float[][]> faces(Part p) {
        long in = Trace.in(710);
        try {
            ArrayList<float[][]> out = new ArrayList<float[][]>();
            // type 0 builds a box; any other type value takes the wheel path below.
            if (p.type == 0) {
                float[][] c = box(p);
                for (int i = 0; i < BOX_FACES.length; i++) {
                    int[] f = BOX_FACES[i];
                    float[][] q = new float[f.length][];
                    for (int k = 0; k < f.length; k++) {
                        // Each corner is cloned per face, so the x-negation in build()'s mirror
                        // pass touches every vertex array exactly once; arrays shared between
                        // faces would be flipped once per face using them.
                        q[k] = (float[]) c[f[k]].clone();
                    }
                    out.add(q);
                }
                return out;
            }
            int a = p.axis;
            int n = Math.max(3, p.sides);
            // u and v are the two axes across the wheel: axis X uses Y and Z, axis Y uses X and Z,
            // axis Z uses X and Y.
            int u = a == 0 ? 1 : 0, v = a == 2 ? 1 : 2;
            float[] size = {p.sx, p.sy, p.sz}, org = {p.cx, p.cy, p.cz};
            // The wheel spans size[a] along its axis and its cross-section is an ellipse whose
            // half-axes are half the other two sizes.
            float L = size[a], rU = size[u] / 2f, rV = size[v] / 2f;
            float er = p.endR / 100f;
            float[][][] rings = new float[2][n][];
            for (int e = 0; e < 2; e++) {
                for (int i = 0; i < n; i++) {
                    // The half-step offset keeps vertices off the axis directions, e.g. n=4 places
                    // corners at 45, 135, 225 and 315 degrees.
                    double ang = (i + 0.5) * 2.0 * Math.PI / n;
                    float[] pt = new float[3];
                    pt[a] = org[a] + (e == 0 ? -L / 2f : L / 2f);
                    // Only the far ring is scaled by endR, e.g. endR 60 makes it 0.6 of the near
                    // ring's size, giving a cone.
                    float s = e == 0 ? 1f : er;
                    pt[u] = org[u] + (float) Math.cos(ang) * rU * s;
                    pt[v] = org[v] + (float) Math.sin(ang) * rV * s;
                    rings[e][i] = pt;
                }
            }
            for (int i = 0; i < n; i++) {
                // k wraps to 0 on the last segment, closing the band of side quads.
                int k = (i + 1) % n;
                out.add(new float[][]{(float[]) rings[0][i].clone(), (float[]) rings[0][k].clone(),
                        (float[]) rings[1][k].clone(), (float[]) rings[1][i].clone()});
            }
            // Each cap is the full n-gon ring; emit() fan-triangulates it into n-2 triangles, so a
            // wheel yields n side quads plus 2 caps.
            float[][] cap0 = new float[n][], cap1 = new float[n][];
            for (int i = 0; i < n; i++) {
                cap0[i] = (float[]) rings[0][i].clone();
                cap1[i] = (float[]) rings[1][i].clone();
            }
            out.add(cap0);
            out.add(cap1);
            return out;
        } finally {
            Trace.out(710, in);
        }
    }

    // -------- synthesis + atlas --------

    static final class Built {
        byte[] syn;     // car.syn
        byte[] png;     // car.png atlas
        int verts, tris;
        float[] pos;    // 3/vertex, matches the emitted vertex order
        int[] idx;      // 3/tri, post winding-fix
        int[] triPart;  // part index per triangle
        int[] partFirst; // first tri index per part
        int[] partCount; // tri count per part
        int atlas;      // atlas size: 128 up to 16 visible parts, 256 past that
    }

    /**
     * Synthesize the car: bake every visible part's texture into the atlas
     * (128x128 for up to 16 visible parts, 256x256 past that), build one mesh
     * with UVs pointing into the bake cells, and encode car.syn and car.png.
     */
    Built build() throws IOException {
        long in = Trace.in(711);
        try {
            int visible = visibleCount();
            // With no visible part there is nothing to bake or emit, so the build fails with a
            // player-facing message.
            if (visible == 0) {
                throw new IOException(Lang.t("No visible parts"));
            }
            Built b = new Built();
            // one 32x32 bake cell per visible part; up to 16 visible parts fit
            // a 128x128 atlas, more need 256x256
            b.atlas = visible <= 16 ? 128 : 256;
            int atlas = b.atlas;
            // scale is 1 at 128 and 2 at 256; it also serves as bake()'s inset, and dividing atlas
            // coordinates by it maps them into the 128-texel space the UVs use.
            int scale = atlas / 128;      // bake cells scale with the atlas
            int cellSize = MAT / scale;   // 16 at 128, 8 at 256
            int perRow = atlas / 32;      // bake cells per atlas row
            int[] atlasPix = new int[atlas * atlas];
            // Atlas texels outside every bake slot stay mid grey.
            Arrays.fill(atlasPix, 0xFF808080);

            ArrayList verts = new ArrayList(); // each {x,y,z,u,v}
            ArrayList idx = new ArrayList();
            ArrayList triPart = new ArrayList();
            b.partFirst = new int[parts.size()];
            b.partCount = new int[parts.size()];
            // slot counts visible parts only, so hidden parts leave no gap in the atlas.
            int slot = 0;
            for (int pi = 0; pi < parts.size(); pi++) {
                Part p = (Part) parts.get(pi);
                if (p.hidden) {
                    continue; // hidden parts vanish from the mesh AND the atlas
                }
                // Slots fill row by row in 32-texel squares, e.g. slot 5 lands at (32, 32) at 128
                // with 4 per row, and at (160, 0) at 256 with 8 per row.
                int ax = (slot % perRow) * 32, ay = (slot / perRow) * 32;
                slot++;
                bake(atlasPix, atlas, ax, ay, p.mat, shade, scale);
                // partFirst and partCount are indexed by the full part list; hidden parts keep 0
                // in both.
                b.partFirst[pi] = idx.size() / 3;
                // A mirrored part is emitted twice, once as stored and once with every x negated;
                // both passes share one atlas slot.
                for (int mpass = 0; mpass < (p.mirror ? 2 : 1); mpass++) {
                    ArrayList fl = faces(p);
                    float mx = p.cx;
                    if (mpass == 1) {
                        // The centre used for face orientation is mirrored too, so emit() orients
                        // the copy's faces away from the copy's own centre.
                        mx = -mx;
                        for (Iterator it = fl.iterator(); it.hasNext();) {
                            for (float[] pv : (float[][]) it.next()) {
                                pv[0] = -pv[0];
                            }
                        }
                    }
                    // UV projection box from the (mirrored) part's real bounds
                    float[] mn = {1e9f, 1e9f, 1e9f}, mxv = {-1e9f, -1e9f, -1e9f};
                    for (Iterator it = fl.iterator(); it.hasNext();) {
                        for (float[] pv : (float[][]) it.next()) {
                            for (int k = 0; k < 3; k++) {
                                if (pv[k] < mn[k]) {
                                    mn[k] = pv[k];
                                }
                                if (pv[k] > mxv[k]) {
                                    mxv[k] = pv[k];
                                }
                            }
                        }
                    }
                    for (Iterator it = fl.iterator(); it.hasNext();) {
                        // ax/scale and ay/scale put the slot origin in 128-texel units, the same
                        // units as cellSize.
                        emit((float[][]) it.next(), new float[]{mx, p.cy, p.cz}, mn, mxv,
                                ax / scale, ay / scale, cellSize, verts, idx, triPart, pi);
                    }
                }
                // The count covers both mirror passes, so a mirrored part's triangles form one
                // contiguous range.
                b.partCount[pi] = idx.size() / 3 - b.partFirst[pi];
            }
            int v = verts.size(), n = idx.size();
            // uint16 indices cap the vertex count at 65535; 60000 indices is 20000 triangles.
            if (v > 65535 || n > 60000) {
                throw new IOException(Lang.t("Too many triangles (") + (n / 3) + Lang.t(", max 20000)"));
            }
            // a negative signed volume means inward winding: flip every triangle
            double vol = 0;
            for (int i = 0; i < n; i += 3) {
                float[] a = (float[]) verts.get(((Integer) idx.get(i)).intValue());
                float[] c = (float[]) verts.get(((Integer) idx.get(i + 1)).intValue());
                float[] d = (float[]) verts.get(((Integer) idx.get(i + 2)).intValue());
                // The scalar triple product a·(c×d)/6 is the signed volume of the tetrahedron from
                // the origin to the triangle; summed over all triangles it gives the enclosed
                // volume, negative when the winding faces inward.
                vol += (a[0] * (c[1] * d[2] - c[2] * d[1])
                        - a[1] * (c[0] * d[2] - c[2] * d[0])
                        + a[2] * (c[0] * d[1] - c[1] * d[0])) / 6.0;
            }
            // One decision covers the whole mesh: either every triangle is swapped or none is.
            boolean flip = vol < 0;
            b.verts = v;
            b.tris = n / 3;
            b.pos = new float[v * 3];
            b.idx = new int[n];
            b.triPart = new int[n / 3];
            for (int i = 0; i < n; i += 3) {
                int ia = ((Integer) idx.get(i)).intValue();
                int ib = ((Integer) idx.get(i + 1)).intValue();
                int ic = ((Integer) idx.get(i + 2)).intValue();
                if (flip) { // keep the index winding outward
                    int t = ib;
                    ib = ic;
                    ic = t;
                }
                b.idx[i] = ia;
                b.idx[i + 1] = ib;
                b.idx[i + 2] = ic;
                b.triPart[i / 3] = ((Integer) triPart.get(i / 3)).intValue();
            }
            // car.syn
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            // The header is 24 bytes, five int32 and two uint16; the first two words are the byte
            // offsets where positions and texture coordinates start, each position taking 12
            // bytes, e.g. 100 vertices put the coordinates at 1224.
            w32(o, 24);
            w32(o, 24 + 12 * v);
            w32(o, 0);
            w32(o, 0);
            w32(o, 0);
            w16(o, v); // vertex count, then int32 positions scaled by 16000
            w16(o, 0);
            for (int i = 0; i < v; i++) {
                float[] q = (float[]) verts.get(i);
                for (int k = 0; k < 3; k++) {
                    // Values are checked as they are written, so one out-of-range vertex aborts
                    // the whole build; 31.9 * 16000 = 510400 fits int32 with room to spare.
                    if (Math.abs(q[k]) > 31.9f) {
                        throw new IOException(Lang.t("Part is too far from the centre (max 32 units)"));
                    }
                    b.pos[i * 3 + k] = q[k];
                    // Fixed point, e.g. 2.5 units is written as 40000.
                    w32(o, Math.round(q[k] * 16000f));
                }
            }
            for (int i = 0; i < v; i++) { // uint16 texture coordinates
                float[] q = (float[]) verts.get(i);
                // U and W were stored as texel coordinates times 8, so they range 0..1016.
                w16(o, Math.round(q[3]));
                w16(o, Math.round(q[4]));
            }
            // The index block uses b.idx, so the outward order chosen above is what gets written.
            w32(o, n); // index count, then uint16 indices
            for (int i = 0; i < n; i++) {
                w16(o, b.idx[i]);
            }
            b.syn = o.toByteArray();
            AddonPack.checkSyn(b.syn, "mesh"); // self-check: must open in the game
            // The atlas is encoded as a square PNG of the chosen size.
            b.png = PngCodec.encode(atlasPix, atlas, atlas);
            return b;
        } finally {
            Trace.out(711, in);
        }
    }

    private static void w16(ByteArrayOutputStream o, int v) {
        // Little-endian 16-bit write; bits above the low 16 are dropped.
        o.write(v & 0xFF);
        o.write((v >> 8) & 0xFF);
    }

    private static void w32(ByteArrayOutputStream o, int v) {
        // Little-endian 32-bit write, low byte first.
        o.write(v & 0xFF);
        o.write((v >> 8) & 0xFF);
        o.write((v >> 16) & 0xFF);
        o.write((v >>> 24) & 0xFF);
    }

    /** Fan triangulation with world-projected, winding-consistent UVs. */
    private static void emit(float[][] poly, float[] cx, float[] mn, float[] mxv,
            int ax, int ay, int cell, ArrayList<float[]> verts, ArrayList<Integer> idx,
            ArrayList<Integer> triPart, int partId) {
        long in = Trace.in(712);
        try {
            // poly comes from faces(); cx is the (possibly mirrored) part centre, mn/mxv the
            // part's bounds for UV projection, and ax, ay, cell are in 128-texel units.
            int n = poly.length;
            // polygon normal (Newell)
            double nx = 0, ny = 0, nz = 0;
            double ux = 0, uy = 0, uz = 0;
            for (int k = 0; k < n; k++) {
                float[] p = poly[k], q = poly[(k + 1) % n];
                // Newell's method sums edge cross terms, giving a normal whose length is twice the
                // polygon's area even for slightly non-planar quads; the same loop sums the
                // vertices for the centroid.
                nx += (p[1] - q[1]) * (p[2] + q[2]);
                ny += (p[2] - q[2]) * (p[0] + q[0]);
                nz += (p[0] - q[0]) * (p[1] + q[1]);
                ux += p[0];
                uy += p[1];
                uz += p[2];
            }
            if (Math.sqrt(nx * nx + ny * ny + nz * nz) < 1e-6) {
                // Zero-area faces are dropped with no vertices or triangles emitted.
                return;
            }
            ux /= n;
            uy /= n;
            uz /= n;
            // If the normal points back toward the part centre the face is wound inward; its
            // vertices are then taken in reverse below and the normal is negated so the axis
            // choice uses the outward one.
            boolean flip = nx * (ux - cx[0]) + ny * (uy - cx[1]) + nz * (uz - cx[2]) < 0;
            if (flip) {
                nx = -nx;
                ny = -ny;
                nz = -nz;
            }
            // dominant axis picks the bake cell
            int cell4, u, v;
            double an = Math.abs(nx), bn = Math.abs(ny), cn = Math.abs(nz);
            // Ties go to Y first, then X over Z; cell 0 is top, 3 bottom, 1 X-facing, 2 Z-facing,
            // matching bake()'s SHADE order, and u, v are the world axes projected onto the cell.
            if (bn >= an && bn >= cn) {
                cell4 = ny > 0 ? 0 : 3;
                u = 0;
                v = 2;
            } else if (an >= cn) {
                cell4 = 1;
                u = 2;
                v = 1;
            } else {
                cell4 = 2;
                u = 0;
                v = 1;
            }
            // Bit 0 of cell4 picks the column and bit 1 the row of the 2x2 face grid, e.g. cell 3
            // sits at (ax+cell, ay+cell).
            int ox = ax + (cell4 & 1) * cell, oy = ay + (cell4 >> 1) * cell;
            // One texel of padding each side: at 128, cell 16 leaves 14 usable, matching bake()'s
            // inner 14 at inset 1; at 256, 6 usable 128-space texels are 12 real ones, matching
            // inner 12 at inset 2.
            int pad = 1, usable = cell - 2 * pad;
            int base = verts.size();
            for (int k = 0; k < n; k++) {
                float[] p = poly[flip ? (n - 1 - k) : k];
                // Bounds come from the whole part, not the face, so faces that share a cell share
                // one projection.
                float du = mxv[u] - mn[u], dv = mxv[v] - mn[v];
                // A face flat along an axis (span under 1e-5) maps to the cell's middle instead of
                // dividing by zero.
                float tu = du < 1e-5f ? 0.5f : (p[u] - mn[u]) / du;
                float tv = dv < 1e-5f ? 0.5f : (mxv[v] - p[v]) / dv; // flip V for image origin
                int px = ox + pad + Math.round(tu * usable);
                int py = oy + pad + Math.round(tv * usable);
                // Clamped to 127 and multiplied by 8, so UVs are in eighth-texel units of a
                // 128-wide space whatever the real atlas size.
                float U = Math.min(127, px) * 8f;
                float W = Math.min(127, py) * 8f;
                verts.add(new float[]{p[0], p[1], p[2], U, W});
            }
            // Fan from the first vertex: an n-gon gives n-2 triangles, e.g. a quad gives (0,1,2)
            // and (0,2,3), each tagged with partId.
            for (int k = 1; k + 1 < n; k++) {
                idx.add(base);
                idx.add(base + k);
                idx.add(base + k + 1);
                triPart.add(partId);
            }
        } finally {
            Trace.out(712, in);
        }
    }

    // Brightness per face cell in a bake cell: top, X sides, Z sides, bottom.
    private static final float[] SHADE = {1f, 0.76f, 0.88f, 0.55f};

    /**
     * Paint a bake cell: four 16x16 face cells, each the part texture scaled
     * down inside an inset border and shaded per face.
     *
     * @param inset border width in texels, filled by repeating the edge texels
     */
    private static void bake(int[] atlas, int stride, int ax, int ay, int[] tex, boolean shade, int inset) {
        long in = Trace.in(713);
        try {
            // inner is the width the texture is squeezed into: 14 at inset 1, 12 at inset 2.
            int inner = MAT - 2 * inset;
            for (int f = 0; f < 4; f++) {
                // f picks the face cell the same way emit() does: bit 0 is the column, bit 1 the
                // row.
                int bx = ax + (f & 1) * MAT, by = ay + (f >> 1) * MAT;
                float lit = shade ? SHADE[f] : 1f;
                for (int y = 0; y < MAT; y++) {
                    for (int x = 0; x < MAT; x++) {
                        // Coordinates inside the border clamp to the inner edge, so the inset
                        // repeats edge texels and UVs that round into the padding still sample the
                        // face's colour.
                        int xx = Math.max(0, Math.min(inner - 1, x - inset));
                        int yy = Math.max(0, Math.min(inner - 1, y - inset));
                        // Nearest-neighbour downscale: an inner index times MAT/inner picks the
                        // source texel, e.g. at inner 14 index 13 reads texel 13*16/14 = 14.
                        int t = tex[(yy * MAT / inner) * MAT + xx * MAT / inner];
                        // Each channel is scaled by the face's brightness; the baked texel is
                        // always opaque.
                        int r = Math.min(255, Math.round(((t >> 16) & 0xFF) * lit));
                        int gg = Math.min(255, Math.round(((t >> 8) & 0xFF) * lit));
                        int bb = Math.min(255, Math.round((t & 0xFF) * lit));
                        atlas[(by + y) * stride + bx + x] = 0xFF000000 | (r << 16) | (gg << 8) | bb;
                    }
                }
            }
        } finally {
            Trace.out(713, in);
        }
    }

    // -------- project file (RCM1 text) --------

    private static String fmt(float v) {
        // Locale.ROOT keeps a dot as the decimal mark so fromRcm's Float.parseFloat reads it back;
        // values are rounded to three decimals on save.
        return String.format(Locale.ROOT, "%.3f", new Object[]{Float.valueOf(v)});
    }

    private static String clean(String s) {
        long in = Trace.in(714);
        try {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // Control characters, DEL, '|' and '\\' become spaces, then ends are trimmed: a
                // newline would split a project line, and '|' separates the fields of a p= line.
                b.append(c < 32 || c == 127 || c == '|' || c == '\\' ? ' ' : c);
            }
            return b.toString().trim();
        } finally {
            Trace.out(714, in);
        }
    }

    /**
     * Writes UTF-8 key=value lines: the RCM1 header, model fields, then for each part a p= line of
     * 16 '|'-separated fields followed by its m= texture line, the order fromRcm reads back.
     */
    byte[] toRcm() throws IOException {
        long in = Trace.in(715);
        try {
            StringBuilder b = new StringBuilder();
            b.append("RCM1\n");
            b.append("kind=").append(wheels ? "wheels" : "car").append('\n');
            b.append("name=").append(clean(name)).append('\n');
            b.append("author=").append(clean(author)).append('\n');
            b.append("desc=").append(clean(desc)).append('\n');
            b.append("base=").append(base).append("\nspeed=").append(speed).append('\n');
            b.append("stats=").append(fmt(accel)).append(',').append(fmt(steer)).append(',')
                    .append(fmt(steerMax)).append(',').append(fmt(grip)).append('\n');
            b.append("shade=").append(shade ? 1 : 0).append('\n');
            for (int i = 0; i < parts.size(); i++) {
                Part p = (Part) parts.get(i);
                b.append("p=").append(clean(p.name)).append('|').append(p.type).append('|')
                        .append(fmt(p.cx)).append('|').append(fmt(p.cy)).append('|').append(fmt(p.cz)).append('|')
                        .append(fmt(p.sx)).append('|').append(fmt(p.sy)).append('|').append(fmt(p.sz)).append('|')
                        .append(p.topW).append('|').append(p.topL).append('|')
                        .append(fmt(p.slideX)).append('|').append(fmt(p.slideZ)).append('|')
                        .append(p.axis).append('|').append(p.sides).append('|').append(p.endR).append('|')
                        .append((p.mirror ? 1 : 0) | (p.hidden ? 2 : 0)).append('\n');
                b.append("m=");
                // Run-length encoding as count:RRGGBB runs joined by commas, alpha dropped; e.g.
                // an untouched part writes m=256:B0B0B0.
                int run = 1;
                // k runs one past the end so the final run is flushed when k reaches the array
                // length.
                for (int k = 1; k <= p.mat.length; k++) {
                    if (k < p.mat.length && p.mat[k] == p.mat[k - 1]) {
                        run++;
                        continue;
                    }
                    // k equals run only at the end of the first run, so every later run gets a
                    // leading comma.
                    if (k > run) {
                        b.append(',');
                    }
                    b.append(run).append(':')
                            .append(String.format(Locale.ROOT, "%06X", new Object[]{
                                    Integer.valueOf(p.mat[k - 1] & 0xFFFFFF)}));
                    run = 1;
                }
                b.append('\n');
            }
            return b.toString().getBytes("UTF-8");
        } finally {
            Trace.out(715, in);
        }
    }

    /** @throws IOException if the text is not a valid project file */
    static CarModel fromRcm(byte[] bytes) throws IOException {
        long in = Trace.in(716);
        try {
            // Null or over 1 MiB input is refused before any decoding.
            if (bytes == null || bytes.length > (1 << 20)) {
                throw new IOException(Lang.t("bad project file"));
            }
            String[] lines = new String(bytes, "UTF-8").split("\n");
            // The header must be the first line; trim() also drops a trailing '\r' from CRLF
            // files.
            if (lines.length == 0 || !lines[0].trim().equals("RCM1")) {
                throw new IOException("not a Car Builder project");
            }
            CarModel c = new CarModel();
            Part cur = null;
            try {
                // Lines without '=' and unknown keys are skipped, and keys may come in any order,
                // but an m= line applies to the most recent p= part.
                for (int i = 1; i < lines.length; i++) {
                    String line = lines[i].trim();
                    int eq = line.indexOf('=');
                    if (eq < 0) {
                        continue;
                    }
                    String key = line.substring(0, eq), val = line.substring(eq + 1);
                    if (key.equals("kind")) {
                        c.wheels = val.equals("wheels");
                    } else if (key.equals("name")) {
                        c.name = val;
                    } else if (key.equals("author")) {
                        c.author = val;
                    } else if (key.equals("desc")) {
                        c.desc = val;
                    } else if (key.equals("base")) {
                        // parseInt throws on malformed numbers; every RuntimeException from this
                        // loop becomes a damaged-file IOException below.
                        c.base = (int) cl(Integer.parseInt(val), 1f, 4f);
                    } else if (key.equals("speed")) {
                        c.speed = (int) cl(Integer.parseInt(val), 20f, 200f);
                    } else if (key.equals("shade")) {
                        // Any value other than "0" turns shading on.
                        c.shade = !val.equals("0");
                    } else if (key.equals("stats")) {
                        // Fewer than four comma-separated values throws and fails the whole load.
                        String[] s = val.split(",");
                        c.accel = cl(Float.parseFloat(s[0]), 0.2f, 4f);
                        c.steer = cl(Float.parseFloat(s[1]), 0.3f, 3f);
                        c.steerMax = cl(Float.parseFloat(s[2]), 0.3f, 3f);
                        c.grip = cl(Float.parseFloat(s[3]), 0.3f, 3f);
                    } else if (key.equals("p") && c.parts.size() < MAX_PARTS) {
                        // Limit -1 keeps empty fields in place, so field positions hold even when
                        // some are blank; fewer than 16 fields throws.
                        String[] s = val.split("\\|", -1);
                        cur = new Part();
                        cur.name = s[0];
                        // Only 1 selects a wheel; any other number loads as a box.
                        cur.type = Integer.parseInt(s[1]) == 1 ? 1 : 0;
                        cur.cx = Float.parseFloat(s[2]);
                        cur.cy = Float.parseFloat(s[3]);
                        cur.cz = Float.parseFloat(s[4]);
                        cur.sx = Float.parseFloat(s[5]);
                        cur.sy = Float.parseFloat(s[6]);
                        cur.sz = Float.parseFloat(s[7]);
                        cur.topW = Integer.parseInt(s[8]);
                        cur.topL = Integer.parseInt(s[9]);
                        cur.slideX = Float.parseFloat(s[10]);
                        cur.slideZ = Float.parseFloat(s[11]);
                        cur.axis = Integer.parseInt(s[12]);
                        cur.sides = Integer.parseInt(s[13]);
                        cur.endR = Integer.parseInt(s[14]);
                        int fl = Integer.parseInt(s[15]);
                        cur.mirror = (fl & 1) != 0;
                        cur.hidden = (fl & 2) != 0;
                        // Geometry is clamped after parsing; the texture is left to the following
                        // m= line.
                        cur.clampAll();
                        c.parts.add(cur);
                    } else if (key.equals("m") && cur != null) {
                        // Runs fill the map from texel 0; texels past 256 are cut off, and a short
                        // map leaves the rest at the new part's default grey.
                        int px = 0;
                        String[] runs = val.split(",");
                        for (int r = 0; r < runs.length; r++) {
                            int colon = runs[r].indexOf(':');
                            int count = Integer.parseInt(runs[r].substring(0, colon));
                            // The six hex digits get an opaque alpha added.
                            int rgb = 0xFF000000 | Integer.parseInt(runs[r].substring(colon + 1), 16);
                            for (int k = 0; k < count && px < cur.mat.length; k++) {
                                cur.mat[px++] = rgb;
                            }
                        }
                    }
                }
            } catch (RuntimeException e) {
                // Number and index errors from any line end here, so one bad line rejects the
                // whole file.
                RLog.caught("CarModel.fromRcm", e);
                throw new IOException("project file is damaged");
            }
            // A file without any accepted p= line is refused.
            if (c.parts.isEmpty()) {
                throw new IOException(Lang.t("project has no parts"));
            }
            return c;
        } finally {
            Trace.out(716, in);
        }
    }

    /** A fresh model from a pack's stored project file, or null. */
    static CarModel fromPack(AddonPack p) {
        long in = Trace.in(717);
        try {
            // Returns null both when the pack carries no project and when the project fails to
            // load; the failure is logged.
            if (p == null || p.rcm == null) {
                return null;
            }
            try {
                return fromRcm(p.rcm);
            } catch (IOException e) {
                RLog.caught("CarModel.fromPack", e);
                return null;
            }
        } finally {
            Trace.out(717, in);
        }
    }

    // -------- export: zip + install --------

    /**
     * The add-on zip: addon.properties (Car Builder producer line), the
     * synthesized assets, and the embedded project file.
     * @throws IOException if the result would exceed the add-on budget
     */
    byte[] toZip() throws IOException {
        long in = Trace.in(718);
        try {
            // Building first lets mesh errors (no visible parts, too many triangles, parts too far
            // out) reach the caller before any zip work.
            Built b = build();
            StringBuilder m = new StringBuilder();
            m.append("type=").append(wheels ? "wheels" : "car").append('\n');
            m.append("name=").append(clean(name.length() == 0 ? "My car" : name)).append('\n');
            m.append("author=").append(clean(author)).append('\n');
            // With an empty description the manifest gets one like "Car Builder: 180 triangles".
            m.append("description=").append(clean(desc.length() > 0 ? desc : ("Car Builder: "
                    + b.tris + " triangles"))).append('\n');
            // Wheels packs carry no gameplay fields.
            if (!wheels) {
                m.append("base=").append(base).append("\nspeed=").append(speed).append('\n');
                m.append("accel=").append(fmt(accel)).append("\nsteer=").append(fmt(steer))
                        .append("\nsteerMax=").append(fmt(steerMax)).append("\ngrip=")
                        .append(fmt(grip)).append('\n');
            }
            m.append("builder=1\n");
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            ZipOutputStream z = new ZipOutputStream(o);
            entry(z, "addon.properties", m.toString().getBytes("UTF-8"));
            // Asset names follow the pack kind; the project is always stored as car.rcm.
            entry(z, wheels ? "wheel.syn" : "car.syn", b.syn);
            entry(z, wheels ? "wheel.png" : "car.png", b.png);
            entry(z, "car.rcm", toRcm());
            z.close();
            byte[] z2 = o.toByteArray();
            // MAX_BYTES is 64 MiB, the 65536 KB in the message.
            if (z2.length > AddonPack.MAX_BYTES) {
                throw new IOException(Lang.t("Too big for an add-on (") + (z2.length / 1024)
                        + Lang.t(" KB, max ") + "65536" + Lang.t(" KB)"));
            }
            // The finished zip is parsed as the loader would parse it, so a pack it would reject
            // never leaves this method.
            AddonPack check = AddonPack.parse(z2, null);
            if (check.error != null) {
                throw new IOException(check.error);
            }
            return z2;
        } finally {
            Trace.out(718, in);
        }
    }

    private static void entry(ZipOutputStream z, String name, byte[] data) throws IOException {
        ZipEntry e = new ZipEntry(name);
        // A fixed entry time makes the archive bytes independent of when it was exported.
        e.setTime(0);
        z.putNextEntry(e);
        z.write(data);
        z.closeEntry();
    }

    /**
     * Save + install: the usual scan folder, auto-slugged file name. If the
     * same name already exists as a DIFFERENT car, a suffixed file is used
     * instead of overwriting. The new pack is enabled right away.
     * @return the installed pack
     * @throws IOException with a player-facing message
     */
    static AddonPack install(byte[] zip) throws IOException {
        long in = Trace.in(719);
        try {
            // The bytes come from the caller, so they are parsed and checked again before anything
            // is written.
            AddonPack check = AddonPack.parse(zip, null);
            if (check.error != null) {
                throw new IOException(check.error);
            }
            File base = AddonManager.ensureDirs();
            // ensureDirs returns null when no add-ons folder is available.
            if (base == null) {
                throw new IOException(Lang.t("no add-ons folder"));
            }
            // Wheels packs and car packs go to separate subfolders.
            File dir = new File(base, check.wheelsOnly ? "wheels" : "cars");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException(Lang.t("cannot create ") + dir);
            }
            String slug = MapData.slug(check.name);
            File target = null;
            // Tries slug.zip, then slug-2.zip up to slug-99.zip; the first missing file, broken
            // file, or pack with the same name and author (case-insensitive) is taken, so
            // re-exporting a car overwrites its earlier export while a different car of the same
            // name gets the next suffix.
            for (int n = 1; n < 100 && target == null; n++) {
                File f = new File(dir, slug + (n == 1 ? "" : "-" + n) + ".zip");
                if (!f.exists()) {
                    target = f;
                    break;
                }
                try { // reuse our own previous export of the same car, or a broken file
                    AddonPack old = AddonPack.parse(Files.readAllBytes(f.toPath()), null);
                    if (old.error != null || (old.name.equalsIgnoreCase(check.name)
                            && old.author.equalsIgnoreCase(check.author))) {
                        target = f;
                    }
                } catch (IOException e) {
                    RLog.caught("CarModel.install", e);
                    // An unreadable file is treated like a broken one and overwritten.
                    target = f;
                }
            }
            if (target == null) {
                // All 99 candidate names hold other packs.
                throw new IOException(Lang.t("too many add-ons with this name"));
            }
            SafeFile.write(target, zip);
            // Rescanning makes the new file appear in the snapshot, where it is matched by its
            // folder-relative path.
            AddonManager.rescan();
            String rel = (check.wheelsOnly ? "wheels/" : "cars/") + target.getName();
            for (Iterator it = AddonManager.snapshot().iterator(); it.hasNext();) {
                AddonPack p = (AddonPack) it.next();
                if (rel.equals(p.file)) {
                    // A pack that loads with an error is still returned, just not enabled.
                    if (p.error == null) {
                        AddonManager.setEnabled(p, true);
                    }
                    RLog.i("addon", "car builder installed '" + check.name + "' as " + rel
                            + " (" + zip.length + " bytes)");
                    return p;
                }
            }
            // Reached only when the rescan lists no pack at the written path.
            throw new IOException(Lang.t("saved, but the pack was not found after rescan"));
        } finally {
            Trace.out(719, in);
        }
    }

    // -------- templates --------

    private Part add(String name, int type, float cx, float cy, float cz, float sx, float sy, float sz, int color) {
        long in = Trace.in(720);
        try {
            // New part with the given type, centre, size and a solid texture, appended to parts
            // and returned so the caller can set topW, mirror and other fields.
            Part p = new Part();
            p.name = name;
            p.type = type;
            p.cx = cx;
            p.cy = cy;
            p.cz = cz;
            p.sx = sx;
            p.sy = sy;
            p.sz = sz;
            p.mat = solid(color);
            parts.add(p);
            return p;
        } finally {
            Trace.out(720, in);
        }
    }

    /** A ready shape to start from + recolor; every template is buildable. */
    static CarModel template(int kind) {
        long in = Trace.in(721);
        try {
            // kind follows TEMPLATES: 0 coupe, 1 hatchback, 2 pickup, 3 blank block, 4 standard, 5
            // monster, 6 slim wheels; any other kind also gives slim wheels, since default catches
            // it wherever it sits in the switch.
            CarModel c = new CarModel();
            int body = 0xFFD42828, dark = 0xFF2C2C30, glass = 0xFF5A7FA8;
            switch (kind) {
                case 2: { // pickup: chassis + cab + bed
                    c.name = "Pickup";
                    c.add(Lang.t("Chassis"), 0, 0f, 0.85f, 0f, 2.5f, 0.6f, 5.4f, 0xFFE0A020);
                    Part cab = c.add(Lang.t("Cab"), 0, 0f, 1.55f, 0.7f, 2.3f, 0.8f, 1.9f, 0xFFE0A020);
                    // The top is 84% as wide and 70% as long and shifted 0.1 back, so the front
                    // face is inset 0.385 against 0.185 at the rear, sloping the windscreen more.
                    cab.topW = 84;
                    cab.topL = 70;
                    cab.slideZ = -0.1f;
                    // Slightly wider than the cab (2.34 against 2.3), so its faces lie just
                    // outside the cab's.
                    Part win = c.add(Lang.t("Windows"), 0, 0f, 1.58f, 0.72f, 2.34f, 0.5f, 1.6f, glass);
                    win.topW = 80;
                    win.topL = 78;
                    pattern(win.mat, WINDOW, 0xFF86A9CF, 0xFF2F4F70);
                    // Mirrored: one wall at x=1.2, its copy at x=-1.2.
                    c.add(Lang.t("Bed wall"), 0, 1.2f, 1.3f, -1.5f, 0.1f, 0.5f, 2.3f, 0xFFB07818).mirror = true;
                    c.add(Lang.t("Tailgate"), 0, 0f, 1.3f, -2.6f, 2.5f, 0.5f, 0.1f, 0xFFB07818);
                    c.add(Lang.t("Bumper front"), 0, 0f, 0.7f, 2.75f, 2.5f, 0.4f, 0.25f, dark);
                    c.add(Lang.t("Headlight"), 0, 0.85f, 1.05f, 2.72f, 0.5f, 0.22f, 0.1f, 0xFFFFF0A0).mirror = true;
                    break;
                }
                case 3: { // blank block
                    c.name = "Blank block";
                    c.add(Lang.t("Body"), 0, 0f, 1.0f, 0f, 2.4f, 1.2f, 5.0f, 0xFF909090);
                    break;
                }
                case 4: { // standard wheels
                    c.wheels = true;
                    c.name = "My wheels";
                    Part t = c.add(Lang.t("Tire"), 1, 0f, 0.54f, 0f, 0.4f, 1.0f, 1.0f, 0xFF202020);
                    // axis 0 spins the wheel about X, so sx is its width and sy, sz its diameter.
                    t.axis = 0;
                    t.sides = 14;
                    // The rim is 0.04 wider than the tire, so its caps stand 0.02 beyond each tire
                    // face.
                    Part r = c.add(Lang.t("Rim"), 1, 0f, 0.54f, 0f, 0.44f, 0.62f, 0.62f, 0xFFC8C8D0);
                    r.axis = 0;
                    r.sides = 10;
                    break;
                }
                case 5: { // monster wheels: big puffed tire, chunky rim
                    c.wheels = true;
                    c.name = "Monster wheels";
                    Part t = c.add(Lang.t("Tire"), 1, 0f, 0.66f, 0f, 0.6f, 1.24f, 1.24f, 0xFF1C1C1C);
                    t.axis = 0;
                    t.sides = 16;
                    Part r = c.add(Lang.t("Rim"), 1, 0f, 0.66f, 0f, 0.64f, 0.7f, 0.7f, 0xFFE0A020);
                    r.axis = 0;
                    r.sides = 8;
                    break;
                }
                default: { // slim wheels: tall-profile tire, narrow rim
                    // Also reached by any kind value not listed in the switch.
                    c.wheels = true;
                    c.name = "Slim wheels";
                    Part t = c.add(Lang.t("Tire"), 1, 0f, 0.54f, 0f, 0.25f, 1.0f, 1.0f, 0xFF282828);
                    t.axis = 0;
                    t.sides = 14;
                    Part r = c.add(Lang.t("Rim"), 1, 0f, 0.54f, 0f, 0.29f, 0.72f, 0.72f, 0xFFD8D8D8);
                    r.axis = 0;
                    r.sides = 6;
                    break;
                }
                case 1: { // hatchback
                    c.name = "Hatchback";
                    c.add(Lang.t("Body"), 0, 0f, 0.95f, 0f, 2.5f, 0.8f, 4.6f, 0xFF2E7BC8);
                    // The cabin uses the glass colour, then gets a WINDOW pattern painted over it.
                    Part cab = c.add(Lang.t("Cabin"), 0, 0f, 1.65f, -0.2f, 2.3f, 0.8f, 3.2f, glass);
                    cab.topW = 86;
                    cab.topL = 80;
                    cab.slideZ = -0.25f;
                    pattern(cab.mat, WINDOW, 0xFF86A9CF, 0xFF2F4F70);
                    c.add(Lang.t("Roof"), 0, 0f, 2.08f, -0.45f, 1.98f, 0.08f, 2.56f, 0xFF2E7BC8);
                    c.add(Lang.t("Bumper front"), 0, 0f, 0.7f, 2.4f, 2.5f, 0.4f, 0.25f, dark);
                    c.add(Lang.t("Bumper rear"), 0, 0f, 0.7f, -2.4f, 2.5f, 0.4f, 0.25f, dark);
                    c.add(Lang.t("Headlight"), 0, 0.85f, 1.05f, 2.32f, 0.5f, 0.22f, 0.1f, 0xFFFFF0A0).mirror = true;
                    c.add(Lang.t("Taillight"), 0, 0.9f, 1.1f, -2.32f, 0.4f, 0.3f, 0.1f, 0xFFFF2020).mirror = true;
                    break;
                }
                case 0: { // sport coupe
                    c.name = "Sport coupe";
                    // Only the coupe uses the red body colour; the other templates pass their
                    // colours directly.
                    c.add(Lang.t("Body"), 0, 0f, 0.95f, 0f, 2.5f, 0.8f, 5.2f, body);
                    Part cabinet = c.add(Lang.t("Cabin"), 0, 0f, 1.65f, -0.35f, 2.0f, 0.8f, 2.5f, glass);
                    // A narrower, shorter top than the hatchback's (78% and 62%) gives this cabin
                    // steeper slopes front and back.
                    cabinet.topW = 78;
                    cabinet.topL = 62;
                    cabinet.slideZ = -0.1f;
                    pattern(cabinet.mat, WINDOW, 0xFF86A9CF, 0xFF2F4F70);
                    c.add(Lang.t("Roof"), 0, 0f, 2.08f, -0.45f, 1.56f, 0.08f, 1.55f, body);
                    c.add(Lang.t("Bumper front"), 0, 0f, 0.7f, 2.7f, 2.5f, 0.4f, 0.25f, dark);
                    c.add(Lang.t("Bumper rear"), 0, 0f, 0.7f, -2.7f, 2.5f, 0.4f, 0.25f, dark);
                    c.add(Lang.t("Headlight"), 0, 0.85f, 1.05f, 2.62f, 0.5f, 0.22f, 0.1f, 0xFFFFF0A0).mirror = true;
                    c.add(Lang.t("Taillight"), 0, 0.9f, 1.1f, -2.62f, 0.5f, 0.2f, 0.1f, 0xFFFF2020).mirror = true;
                    c.add(Lang.t("Spoiler"), 0, 0f, 1.62f, -2.45f, 2.2f, 0.08f, 0.5f, dark);
                    c.add(Lang.t("Spoiler post"), 0, 0.8f, 1.45f, -2.4f, 0.1f, 0.3f, 0.15f, dark).mirror = true;
                    break;
                }
            }
            return c;
        } finally {
            Trace.out(721, in);
        }
    }
}
