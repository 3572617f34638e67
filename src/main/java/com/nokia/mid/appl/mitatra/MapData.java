package com.nokia.mid.appl.mitatra;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mitatra.core.Lang;
import mitatra.core.RLog;
import mitatra.core.Trace;

/**
 * An editable user map: the road as per-segment yaw, curvature, terrain and
 * border props, plus theme, custom art and checkpoints. Exports to a map pack
 * (track.bin + addon.properties + images) and imports from stock tracks and packs.
 */
final class MapData {

    /** Max road segments a map can hold. */
    static final int MAX_SEGS = 900;
    /**
     * validate() rejects shorter roads.
     */
    static final int MIN_SEGS = 30;
    static final int START_SEG = 5;
    static final int CUSTOM_SPRITES = 4;
    /** heading change in degrees per segment for one unit of yaw */
    static final double DEG_PER_YAW = 45.0 / 64.0;
    /** slope change per height sample for one unit of curvature (1.3 / 16384) */
    static final double CURV_SCALE = 7.9345703125e-05;
    /**
     * 55 × 45/64 gives about 38.7° of turn per segment at most.
     */
    static final int MAX_YAW = 55;
    static final int MAX_CURV = 4500;

    /** palette a user can choose from, in this order */
    static final int[] TERRAIN = {
        0, 3, 6, 7, 11
    };
    static final String[] TERRAIN_NAMES = {
        "HILLS", "ROCK WALL", "HIGH WALL", "DROP-OFF", "GUARD WALL"
    };

    /** Terrain blend table, indexed [previous][current]. */
    static final short[][] PB = {
        {0,-1,-1,1,-1,-1,1,9,-1,-1,-1,9,-1,-1,-1},
        {2,-1,-1,3,-1,-1,4,2,-1,-1,-1,2,-1,-1,-1},
        {0,-1,-1,1,-1,-1,1,9,-1,-1,-1,9,-1,-1,-1},
        {2,-1,-1,3,-1,-1,4,2,-1,-1,-1,2,-1,-1,-1},
        {5,-1,-1,5,-1,-1,6,5,-1,-1,-1,5,-1,-1,-1},
        {2,-1,-1,3,-1,-1,4,2,-1,-1,-1,2,-1,-1,-1},
        {5,-1,-1,5,-1,-1,6,5,-1,-1,-1,5,-1,-1,-1},
        {8,-1,-1,8,-1,-1,8,7,-1,-1,-1,12,-1,-1,-1},
        {0,-1,-1,1,-1,-1,1,9,-1,-1,-1,9,-1,-1,-1},
        {8,-1,-1,8,-1,-1,8,7,-1,-1,-1,12,-1,-1,-1},
        {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
        {13,-1,-1,13,-1,-1,13,13,-1,-1,-1,11,-1,-1,-1},
        {13,-1,-1,13,-1,-1,13,13,-1,-1,-1,11,-1,-1,-1},
        {8,-1,-1,8,-1,-1,8,7,-1,-1,-1,12,-1,-1,-1},
    };

    /** per theme: sky, ground, hud text (ARGB). */
    static final int[][] THEME_COLORS = {
        {-9667900, -4940137, -7770560},     // DESERT
        {-12821864, -2828839, -86},         // WINTER
        {-10058565, -10198189, -86},        // SUMMER
        {-9078942, -16514546, -86},         // NIGHT
    };
    static final String[] THEME_NAMES = {"DESERT", "WINTER", "SUMMER", "NIGHT"};
    static final String[] THEME_DIRS = {"/desert", "/winter", "/summer", "/night"};

    // ---- the road, as a yaw chain + per-segment terrain/border ----
    int n;                              // road length in segments
    short[] yaw;                        // heading turn per segment
    short[] curv;                       // curvature chain that shapes the heights
    short[] tgt;                        // terrain code per segment
    short[] cm;                         // centre mode per segment
    short[] lt, ll, rt, rl;             // left/right border top/bottom (-2 = none)

    // ---- theme: built-in (0-3) or fully custom ----
    int theme = 2;
    boolean customColors;
    int sky, ground, hud;               // ARGB, used when customColors is on
    /**
     * −1 means do not borrow from a preset.
     */
    int bgFrom = -1, roadFrom = -1;     // preset to borrow bg/squares from
    byte[] bgPng, roadPng;              // custom textures, raw PNG
    /** custom sprite pixels (ARGB) and sizes, one per slot */
    final int[][] spritePx = new int[CUSTOM_SPRITES][];
    final int[] spriteW = new int[CUSTOM_SPRITES], spriteH = new int[CUSTOM_SPRITES];
    /** segments of checkpoints 1-3 and the finish, -1 = auto */
    final int[] cp = {-1, -1, -1, -1};

    String name = "My map", author = "", desc = "";

    /**
     * A counter only, bumped by touch() on every edit.
     */
    int revision;                       // bumps on every edit
    boolean dirty = true;               // geometry out of date
    /**
     * Each array holds n + 1 entries, where index n is the end of the road.
     */
    double[] gx, gz, gdx, gdz, gh, gs;  // per-segment position, heading, height, slope

    MapData() {
        // The 908 slots hold MAX_SEGS segments, plus a margin. The default road is START_SEG + 35
        // = 40 straight segments.
        allocate(908);
        n = 0;
        int len = START_SEG + 35;
        for (int i = 0; i < len; i++) addBlank(i > 0 ? 0 : 0);
        theme = 2;
        for (int i = 0; i < n; i++) cm[i] = 1;
        touch();
    }

    // ------------------------------------------------------------------ raw arrays

    private void allocate(int slots) {
        long tok = Trace.in(356);
        try {
            yaw = new short[slots]; curv = new short[slots]; tgt = new short[slots];
            cm = new short[slots];
            lt = new short[slots]; ll = new short[slots]; rt = new short[slots]; rl = new short[slots];
        } finally { Trace.out(356, tok); }
    }

    private void addBlank(int y) {
        yaw[n] = (short) y; curv[n] = 0; tgt[n] = n > 0 ? tgt[n - 1] : 0; cm[n] = 1;
        lt[n] = -2; ll[n] = -2; rt[n] = -2; rl[n] = -2;
        n++;
    }

    /** Call after ANY mutation: invalidates the smooth geometry. */
    void touch() { dirty = true; revision++; }

    MapData copy() {
        long tok = Trace.in(357);
        try {
        // The default road built here is overwritten below; allocate() resizes the arrays to the
        // source's capacity.
        MapData m = new MapData();
        m.name = name; m.author = author; m.desc = desc;
        m.theme = theme; m.bgFrom = bgFrom; m.roadFrom = roadFrom;
        m.customColors = customColors;
        m.sky = sky; m.ground = ground; m.hud = hud;
        // The PNG byte arrays are shared with the copy, not cloned, so they must be replaced
        // rather than edited in place. The sprite pixels are cloned.
        m.bgPng = bgPng; m.roadPng = roadPng;
        for (int i = 0; i < CUSTOM_SPRITES; i++) {
            m.spritePx[i] = spritePx[i] == null ? null : spritePx[i].clone();
            m.spriteW[i] = spriteW[i]; m.spriteH[i] = spriteH[i];
        }
        System.arraycopy(cp, 0, m.cp, 0, cp.length);
        m.n = n;
        int sl = yaw.length;                    // copy at the source size
        m.allocate(sl);
        System.arraycopy(yaw, 0, m.yaw, 0, sl); System.arraycopy(curv, 0, m.curv, 0, sl);
        System.arraycopy(tgt, 0, m.tgt, 0, sl); System.arraycopy(cm, 0, m.cm, 0, sl);
        System.arraycopy(lt, 0, m.lt, 0, sl);   System.arraycopy(ll, 0, m.ll, 0, sl);
        System.arraycopy(rt, 0, m.rt, 0, sl);   System.arraycopy(rl, 0, m.rl, 0, sl);
        m.touch();
        return m;
        } finally { Trace.out(357, tok); }
    }

    /** Replace this map's content with a copy of src. */
    void restore(MapData src) {
        long tok = Trace.in(358);
        try {
        name = src.name; author = src.author; desc = src.desc;
        theme = src.theme; bgFrom = src.bgFrom; roadFrom = src.roadFrom;
        customColors = src.customColors;
        sky = src.sky; ground = src.ground; hud = src.hud;
        bgPng = src.bgPng; roadPng = src.roadPng;
        for (int i = 0; i < CUSTOM_SPRITES; i++) {
            spritePx[i] = src.spritePx[i] == null ? null : src.spritePx[i].clone();
            spriteW[i] = src.spriteW[i]; spriteH[i] = src.spriteH[i];
        }
        System.arraycopy(src.cp, 0, cp, 0, cp.length);
        n = src.n;
        int sl = Math.min(yaw.length, src.yaw.length);   // the two maps may differ in capacity
        System.arraycopy(src.yaw, 0, yaw, 0, sl); System.arraycopy(src.curv, 0, curv, 0, sl);
        System.arraycopy(src.tgt, 0, tgt, 0, sl); System.arraycopy(src.cm, 0, cm, 0, sl);
        System.arraycopy(src.lt, 0, lt, 0, sl);   System.arraycopy(src.ll, 0, ll, 0, sl);
        System.arraycopy(src.rt, 0, rt, 0, sl);   System.arraycopy(src.rl, 0, rl, 0, sl);
        touch();
        } finally { Trace.out(358, tok); }
    }

    /**
     * Without custom colours, theme must be 0–3 to index THEME_COLORS.
     */
    int skyColor() { return customColors ? sky : THEME_COLORS[theme][0]; }
    int groundColor() { return customColors ? ground : THEME_COLORS[theme][1]; }
    int hudColor() { return customColors ? hud : THEME_COLORS[theme][2]; }

    // ------------------------------------------------------------------ geometry

    /** Rebuild the per-segment position, heading, height and slope from yaw and
        curv by dead reckoning; cached until the next edit. */
    void geo() {
        long tok = Trace.in(359);
        try {
        // The arrays are rebuilt only after an edit or when they are too short for n + 1 entries.
        if (!dirty && gx != null && gx.length >= n + 1) return;
        int samples = n + 1;
        if (gx == null || gx.length < samples) {
            // 64 spare entries let small insertions reuse these arrays.
            gx = new double[samples + 64]; gz = new double[samples + 64];
            gdx = new double[samples + 64]; gdz = new double[samples + 64];
            gh = new double[samples + 64]; gs = new double[samples + 64];
        }
        double px = 0, pz = 0, hx = 0, hz = 16.0, h = 0, dh = 0;
        for (int i = 0; i < n; i++) {
            // Values are stored before the segment is walked, so index i holds the state at the
            // start of segment i. Index n holds the end of the road.
            gx[i] = px; gz[i] = pz; gdx[i] = hx; gdz[i] = hz; gh[i] = h; gs[i] = dh;
            // Each segment takes 8 height samples (2 steps × 4), so the slope gains 8 × curv ×
            // CURV_SCALE per segment. For curv 4500 that is about 0.357 per sample, or about 2.86
            // per segment.
            float c2d = (float) (curv[i] / 16384.0 * 1.3);
            // The heading turns by yaw × 180/2048 degrees per sample, 8 times per segment. That
            // gives DEG_PER_YAW: yaw 64 turns 45° and MAX_YAW 55 turns about 38.7°.
            double a = Math.toRadians(-(yaw[i] * 180.0 / 2048.0));
            double ca = Math.cos(a), sa = Math.sin(a);
            for (int it = 0; it < 2; it++) {
                // The heading vector starts at length 16 and rotation keeps that length. Every
                // segment therefore advances exactly 32 units, whatever its yaw.
                px += hx; pz += hz;
                for (int s = 0; s < 4; s++) {
                    h += dh; dh += c2d;
                    double nx = hx * ca + hz * sa, nz = -hx * sa + hz * ca;
                    hx = nx; hz = nz;
                }
            }
        }
        gx[n] = px; gz[n] = pz; gdx[n] = hx; gdz[n] = hz; gh[n] = h; gs[n] = dh;
        dirty = false;
        } finally { Trace.out(359, tok); }
    }

    /** smooth height at a segment */
    double heightAt(int seg) {
        geo();
        return gh[Math.max(0, Math.min(n, seg))];
    }
    /** smooth slope (dh/sample) at a segment - negative = descending */
    double slopeAt(int seg) {
        geo();
        return gs[Math.max(0, Math.min(n, seg))];
    }

    /** heading at a segment, degrees (0 = the initial direction) */
    double headingDeg(int seg) {
        geo();
        int i = Math.max(0, Math.min(n, seg));
        return Math.toDegrees(Math.atan2(gdx[i], gdz[i]));
    }

    /** first segment whose |slope| exceeds d, or -1 */
    int firstSteep(double d) {
        geo();
        for (int i = 0; i <= n; i++) if (Math.abs(gs[i]) > d) return i;
        return -1;
    }

    // ------------------------------------------------------------------ editing

    /** insert k neutral, straight segments before seg (capped at MAX_SEGS) */
    void insert(int seg, int k) {
        long tok = Trace.in(360);
        try {
        int k2 = Math.min(k, MAX_SEGS - n);
        if (k2 <= 0) return;
        int seg2 = Math.max(0, Math.min(n, seg));
        short[][] a = {yaw, curv, tgt, cm, lt, ll, rt, rl};
        // arraycopy handles the overlap, shifting the tail up by k2. This needs capacity for n +
        // k2, which the MAX_SEGS cap keeps within the 908 slots.
        for (int x = 0; x < a.length; x++)
            System.arraycopy(a[x], seg2, a[x], seg2 + k2, n - seg2);
        // New segments copy the terrain and centre mode of the segment before them. At the very
        // start they take the first segment's terrain and centre mode 1.
        short tcm = seg2 > 0 ? tgt[seg2 - 1] : (n > 0 ? tgt[0] : 0);
        short ccm = seg2 > 0 ? cm[seg2 - 1] : 1;
        for (int i = seg2; i < seg2 + k2; i++) {
            yaw[i] = 0; curv[i] = 0; tgt[i] = tcm; cm[i] = ccm;
            lt[i] = -2; ll[i] = -2; rt[i] = -2; rl[i] = -2;
        }
        n += k2;
        // Checkpoints move with their road. Example: a checkpoint at 10, with 5 segments inserted
        // at 10, moves to 15.
        for (int g = 0; g < 4; g++) if (cp[g] >= seg2) cp[g] += k2;
        touch();
        } finally { Trace.out(360, tok); }
    }

    void delete(int from, int to) {
        long tok = Trace.in(361);
        try {
        from = Math.max(0, from); to = Math.min(n - 1, to);
        if (to < from) return;
        int k = to - from + 1;
        // The last segment can never be deleted.
        if (n - k < 1) return;
        short[][] a = {yaw, curv, tgt, cm, lt, ll, rt, rl};
        for (int x = 0; x < a.length; x++)
            System.arraycopy(a[x], to + 1, a[x], from, n - to - 1);
        n -= k;
        // Checkpoints after the cut shift down by k. A checkpoint inside the cut reverts to −1,
        // its automatic spot.
        for (int g = 0; g < 4; g++) {
            if (cp[g] > to) cp[g] -= k;
            else if (cp[g] >= from) cp[g] = -1;
        }
        touch();
        } finally { Trace.out(361, tok); }
    }

    /** Heading arc: spread totalYaw degrees of turn over count segments inserted
        at seg, with a bell-shaped distribution so the road curves smoothly.
        Returns the start index of the arc. */
    int insertArc(int seg, int totalYaw, int count) {
        long tok = Trace.in(362);
        try {
        seg = Math.max(0, Math.min(n, seg));
        int before = n;
        insert(seg, count);
        int added = n - before;
        // When the map is already full, no arc is added and seg is returned unchanged.
        if (added <= 0) return seg;
        double total = totalYaw / DEG_PER_YAW;
        // bell weights (0.35 + sin), normalised to the requested total
        double[] wsum = new double[added];
        double wtot = 0;
        for (int i = 0; i < added; i++) {
            // Each weight is 0.35 plus a half sine, so the middle segments turn most while the
            // ends still turn a little. totalYaw 90° becomes 128 yaw units. Over 4 segments that
            // gives yaw 23, 41, 41, 23, which sums to 128.
            wsum[i] = 0.35 + Math.sin(Math.PI * ((i + 0.5) / added));
            wtot += wsum[i];
        }
        double carry = 0;
        for (int i = 0; i < added; i++) {
            double exact = total * wsum[i] / wtot + carry;
            // The rounding remainder carries into the next segment, so the rounded yaws add up to
            // the requested total. Only a clamp to ±MAX_YAW can make the arc turn less.
            int ty = (int) Math.round(exact); carry = exact - ty;
            yaw[seg + i] = (short) Math.max(-MAX_YAW, Math.min(MAX_YAW, ty));
        }
        touch();
        return seg;
        } finally { Trace.out(362, tok); }
    }

    static final class Clip {
        int n;
        /**
         * The order is yaw, curv, tgt, cm, lt, ll, rt, rl, the same order pasteRange writes them
         * back in.
         */
        short[][] a;        // the 8 per-segment arrays, [n]
    }

    Clip copyRange(int from, int to) {
        long tok = Trace.in(363);
        try {
        from = Math.max(0, from); to = Math.min(n - 1, to);
        Clip c = new Clip();
        // A reversed or empty range gives an empty clip.
        c.n = Math.max(0, to - from + 1);
        short[][] src = {yaw, curv, tgt, cm, lt, ll, rt, rl};
        c.a = new short[8][];
        for (int i = 0; i < 8; i++) {
            c.a[i] = new short[c.n];
            System.arraycopy(src[i], from, c.a[i], 0, c.n);
        }
        return c;
        } finally { Trace.out(363, tok); }
    }

    int pasteRange(Clip c, int at) {
        long tok = Trace.in(364);
        try {
        int before = n;
        insert(at, c.n);
        int added = n - before;
        short[][] dst = {yaw, curv, tgt, cm, lt, ll, rt, rl};
        for (int i = 0; i < 8; i++) {
            // insert() clamps the position the same way, to between 0 and the old n. Only the
            // first added clip entries are pasted when the map is nearly full.
            int start = Math.max(0, Math.min(at, n - added));
            System.arraycopy(c.a[i], 0, dst[i], start, added);
        }
        touch();
        return added;
        } finally { Trace.out(364, tok); }
    }

    /** insert count copies of segment src (all but its curvature) at at; returns how many were added */
    int stretch(int src, int at, int count) {
        long tok = Trace.in(365);
        try {
        int before = n;
        insert(at, count);
        int added = n - before;
        int from = src >= at ? src + added : src;   // src moved if it sat at or after the insertion
        int start = Math.max(0, Math.min(n - added, at));
        for (int i = 0; i < added; i++) {
            // Curvature is not copied, so the copies stay at the 0 that insert() wrote.
            yaw[start + i] = yaw[from]; tgt[start + i] = tgt[from]; cm[start + i] = cm[from];
            lt[start + i] = lt[from]; ll[start + i] = ll[from];
            rt[start + i] = rt[from]; rl[start + i] = rl[from];
        }
        touch();
        return added;
        } finally { Trace.out(365, tok); }
    }

    // ------------------------------------------------------------------ border props

    /** Continue the nearest earlier border-prop run (looking back up to 40
        segments) over [from..to], keeping its spacing (at most 10). */
    void inheritProps(int from, int to) {
        long tok = Trace.in(366);
        try {
        for (int side = 0; side < 2; side++) {
            short[] top = side == 0 ? lt : rt;
            short[] bot = side == 0 ? ll : rl;
            int run = -1, runGap = -1;
            for (int i = from - 1; i >= 0 && i >= from - 40; i--) {
                if (top[i] == -2) continue;
                if (run < 0) { run = i; continue; }
                // The scan always stops at the second prop found, whether or not it matches the
                // first.
                if (top[i] == top[run] && bot[i] == bot[run]) runGap = i;
                break;
            }
            if (run < 0) continue;
            // The spacing is the gap between the two nearest matching props, limited to 1–10. A
            // lone prop, or two different props, continue every segment. Example: the same prop at
            // 16 and 20 with from = 25 places props at 28, 32 and onward.
            int step = runGap >= 0 ? Math.max(1, Math.min(10, run - runGap)) : 1;
            for (int i = from; i <= to && i < n; i++) {
                boolean keep = (i - run) % step == 0;
                top[i] = keep ? top[run] : -2;
                bot[i] = keep ? bot[run] : -2;
            }
        }
        touch();
        } finally { Trace.out(366, tok); }
    }

    /** paint a constant yaw over [from..to] */
    void setYaw(int from, int to, int v) {
        long tok = Trace.in(367);
        try {
        from = Math.max(0, from); to = Math.min(n - 1, to);
        for (int i = from; i <= to; i++)
            yaw[i] = (short) Math.max(-MAX_YAW, Math.min(MAX_YAW, v));
        touch();
        } finally { Trace.out(367, tok); }
    }

    /** add d to each segment's yaw over [from..to] */
    void addYaw(int from, int to, int d) {
        long tok = Trace.in(368);
        try {
        from = Math.max(0, from); to = Math.min(n - 1, to);
        for (int i = from; i <= to; i++)
            yaw[i] = (short) Math.max(-MAX_YAW, Math.min(MAX_YAW, yaw[i] + d));
        touch();
        } finally { Trace.out(368, tok); }
    }

    void setTerrain(int from, int to, int code) {
        from = Math.max(0, from); to = Math.min(n - 1, to);
        for (int i = from; i <= to; i++) tgt[i] = (short) code;
        touch();
    }

    void setCenter(int from, int to, int v) {
        from = Math.max(0, from); to = Math.min(n - 1, to);
        for (int i = from; i <= to; i++) cm[i] = (short) v;
        touch();
    }

    /** paint border props: side 0=left 1=right 2=both; every=1 continuous, else spaced */
    void paintProps(int from, int to, int side, int top, int bot, int every) {
        long tok = Trace.in(369);
        try {
        from = Math.max(0, from); to = Math.min(n - 1, to);
        int step = Math.max(1, every);
        for (int i = from; i <= to; i++) {
            // top −2 clears the range. Spacing counts from from, so the first segment always gets
            // a prop. A side value other than 0–2 changes nothing.
            boolean on = top != -2 && (i - from) % step == 0;
            if (side == 0 || side == 2) { lt[i] = (short) (on ? top : -2); ll[i] = (short) (on ? bot : -2); }
            if (side == 1 || side == 2) { rt[i] = (short) (on ? top : -2); rl[i] = (short) (on ? bot : -2); }
        }
        touch();
        } finally { Trace.out(369, tok); }
    }

    // ------------------------------------------------------------------ terrain curve

    /** number of height control points (one every CTRL_STEP segments, plus the end) */
    int ctrlCount() { return ((n + CTRL_STEP - 1) / CTRL_STEP) + 1; }

    /** sampled heights at each control point */
    float[] sampleCtrl() {
        long tok = Trace.in(370);
        try {
        geo();
        int nc = ctrlCount();
        float[] out = new float[nc];
        // Points fall every CTRL_STEP segments. The last point is clamped to n when n is not a
        // multiple of 4; for n = 41 that is 12 points, the last one read at 41.
        for (int i = 0; i < nc; i++) out[i] = (float) gh[Math.min(n, i * CTRL_STEP)];
        return out;
        } finally { Trace.out(370, tok); }
    }

    static final int CTRL_STEP = 4;

    private static double catmull(float[] c, double t) {
        long tok = Trace.in(371);
        try {
        int i = (int) Math.floor(t); double f = t - i;
        int m = c.length - 1;
        // The indices are clamped at both ends, so the first and last control points repeat and
        // the curve passes through them without overshooting the array.
        double p0 = c[Math.max(0, Math.min(m, i - 1))], p1 = c[Math.max(0, Math.min(m, i))];
        double p2 = c[Math.max(0, Math.min(m, i + 1))], p3 = c[Math.max(0, Math.min(m, i + 2))];
        double m1 = (p2 - p0) * 0.5, m2 = (p3 - p1) * 0.5;
        double f2 = f * f, f3 = f2 * f;
        return (2 * f3 - 3 * f2 + 1) * p1 + (f3 - 2 * f2 + f) * m1
             + (-2 * f3 + 3 * f2) * p2 + (f3 - f2) * m2;
        } finally { Trace.out(371, tok); }
    }

    /** Re-synthesise the curvature chain so the heights follow the given control
        points: each segment takes the constant curvature that reaches the target
        height up to 3 segments ahead. */
    void fitHeights(float[] ctrl) {
        long tok = Trace.in(372);
        try {
        // target heights per segment, starting at 0
        double[] tgtH = new double[n + 1];
        for (int i = 0; i <= n; i++) tgtH[i] = catmull(ctrl, i / (double) CTRL_STEP);
        // geo() always starts the road at height 0, so the target there is pinned to 0 whatever
        // the first control point says.
        tgtH[0] = 0;
        // forward pass: drive dh to hit the target ahead
        double h = 0, dh = 0;
        for (int i = 0; i < n; i++) {
            // Looks 3 segments (24 samples) ahead. Near the end of the road the look-ahead shrinks
            // to the segments that remain, down to 1 on the last one.
            int cs = Math.min(3, n - i);                           // segments to look ahead
            double span = 8.0 * cs;                                // height samples to the target
            // With a constant increment c per sample, the height after S samples is h + S·dh +
            // c·S(S−1)/2. Solving for c gives the curvature that lands on the target. Only this
            // segment's 8 samples are applied; the next segment solves again from where this one
            // ended.
            int c = Math.max(-MAX_CURV, Math.min(MAX_CURV,
                    (int) Math.round((tgtH[i + cs] - h - span * dh) / (span * (span - 1.0) / 2.0) / CURV_SCALE)));
            curv[i] = (short) c;
            // Uses the same float rounding as geo(), so the simulated height matches what geo()
            // will rebuild. Because c is clamped to ±MAX_CURV, any shortfall is made up by later
            // segments.
            float cf = (float) (c / 16384.0 * 1.3);
            for (int s = 0; s < 8; s++) { h += dh; dh += cf; }     // 8 height samples per segment
        }
        touch();
        } finally { Trace.out(372, tok); }
    }

    /** After a resize, refit the curvature to the old control heights mapped to
        their new positions: len >= 0 means len segments were inserted at
        startSeg (held at the height of startSeg), len < 0 means -len segments
        were removed at startSeg. */
    void refitAfterResize(float[] ctrl, int startSeg, int len) {
        long tok = Trace.in(373);
        try {
        int nc = ctrlCount();
        float[] warped = new float[nc];
        for (int i = 0; i < nc; i++) {
            // Maps a new segment position back to where it sat before the resize. Example, 8
            // inserted at 10: new 16 reads old 10, and new 20 reads old 12. Example, 8 removed at
            // 10: new 12 reads old 20. ctrl must come from sampleCtrl() taken before the resize,
            // while nc already counts the new length.
            double seg = i * CTRL_STEP;
            double t = len >= 0 ? (seg <= startSeg ? seg
                                : seg >= startSeg + len ? seg - len
                                : startSeg)
                     : (seg < startSeg ? seg : seg - len);
            warped[i] = (float) catmull(ctrl, t / CTRL_STEP);
        }
        fitHeights(warped);
        } finally { Trace.out(373, tok); }
    }

    /** Zero all curvature, which makes the road flat. */
    void flattenHeights() {
        for (int i = 0; i < n; i++) curv[i] = 0;
        touch();
    }

    private static double normDeg(double d) {
        while (d > 180) d -= 360;
        while (d < -180) d += 360;
        return d;
    }

    /** Append segments steering toward (tx, tz): each turns part of the way
        toward the point, at most 6 yaw units away from the previous segment,
        until the point is within reach or stops getting closer. Returns the
        number of segments added. */
    int extendToward(double tx, double tz) {
        long tok = Trace.in(374);
        try {
        geo();
        double px = gx[n], pz = gz[n], hx = gdx[n], hz = gdz[n];
        int prev = n > 0 ? yaw[n - 1] : 0;
        int startN = n;
        int added = 0;
        int bestN = 0;          // segments up to the nearest approach
        double bestDist = Math.hypot(tx - px, tz - pz);
        // Already within 24 units of the target, so nothing is appended.
        if (bestDist < 24) return 0;
        int stall = 0;
        short[] add = new short[160];
        // At most 160 segments per call, and never past MAX_SEGS in total.
        while (startN + added < MAX_SEGS && added < add.length) {
            double ex = tx - px, ez = tz - pz;
            double d = Math.hypot(ex, ez);
            if (d < 24) { bestN = added; break; }      // the point is within straight reach
            double lo = -MAX_YAW, hi = MAX_YAW;
            // This is the bearing to the target minus the current heading, wrapped to ±180°. Only
            // 55% of it is corrected per segment, which avoids overshooting back and forth.
            double need = normDeg(Math.toDegrees(Math.atan2(ex, ez)
                    - Math.atan2(hx, hz)));
            double want = -need * 0.55;               // correct only part of the error per turn
            int y1 = (int) Math.round(want / DEG_PER_YAW);
            y1 = (int) Math.max(lo, Math.min(hi, y1));
            // Keeps the yaw within 6 units of the previous segment. The clamp that follows is
            // needed because prev can come from a loaded track outside ±MAX_YAW.
            y1 = Math.max(prev - 6, Math.min(prev + 6, y1));   // limit the change from the previous segment
            y1 = Math.max(-MAX_YAW, Math.min(MAX_YAW, y1));
            // adopt the turn, then keep going only while the point gets closer
            double a = Math.toRadians(-(y1 * 180.0 / 2048.0));
            double ca = Math.cos(a), sa = Math.sin(a);
            for (int it = 0; it < 2; it++) {
                px += hx; pz += hz;
                for (int s = 0; s < 4; s++) {
                    double nx = hx * ca + hz * sa, nz = -hx * sa + hz * ca;
                    hx = nx; hz = nz;
                }
            }
            add[added++] = (short) y1;
            prev = y1;
            double nd = Math.hypot(tx - px, tz - pz);
            // Only the segments up to the nearest approach are kept. Eight turns in a row without
            // getting closer end the search.
            if (nd < bestDist) { bestDist = nd; bestN = added; stall = 0; }
            else if (++stall > 7) break;   // moved away from the point for several turns running
        }
        // If no turn got closer, up to 3 segments are still appended so the call makes visible
        // progress.
        if (added > 0 && bestN == 0) bestN = Math.min(added, 3);
        if (bestN <= 0) return 0;
        int before = n;
        insert(n, bestN);
        int ins = n - before;
        for (int i = 0; i < ins; i++) yaw[before + i] = add[i];
        touch();
        return ins;
        } finally { Trace.out(374, tok); }
    }

    // ------------------------------------------------------------------ checkpoints + validation

    /** segment of checkpoint i (3 = finish), or its default spot when unset */
    int effCp(int i) {
        if (cp[i] >= 0 && cp[i] < n) return cp[i];
        // Unset checkpoints fall on the quarters and the finish falls START_SEG before the end.
        // For n = 40 that is 10, 20, 30 and 35, which passes validate().
        return i < 3 ? (n * (i + 1) / 4) : (n - START_SEG);
    }

    /** Fix the finish where it is and space checkpoints 1-3 evenly between
        segment 8 and the finish. */
    void autoCheckpoints() {
        long tok = Trace.in(375);
        try {
        int g3 = effCp(3);
        cp[3] = g3; int span = g3 - 8;
        // Integer spacing from segment 8 to the finish. A finish at 35 gives span 27, so the
        // checkpoints land on 14, 21 and 28.
        for (int g = 0; g < 3; g++) cp[g] = 8 + span * (g + 1) / 4;
        touch();
        } finally { Trace.out(375, tok); }
    }

    /** null = valid to publish */
    String validate() {
        long tok = Trace.in(376);
        try {
        if (n < MIN_SEGS) return Lang.t("Road too short (") + n + "/" + MIN_SEGS
                + Lang.t(" segments)");
        if (name.trim().length() == 0) return Lang.t("Give the map a name");
        int g0 = effCp(0), g1 = effCp(1), g2 = effCp(2), g3 = effCp(3);
        if (g0 < 8) return Lang.t("Checkpoint 1 is too close to the start");
        if (!(g0 < g1 && g1 < g2 && g2 < g3)) return Lang.t("Checkpoints must be in order: 1 < 2 < 3 < finish");
        if (g3 > n - 4) return Lang.t("Finish line needs 4+ segments of road after it");
        return null;
        } finally { Trace.out(376, tok); }
    }

    // ------------------------------------------------------------------ engine encoding

    private static short blend(short t, short p) {
        // previous −1 (no previous) or the same code needs no blend, so the current code is
        // returned as is.
        return (p != -1 && p != t) ? PB[p][t] : t;
    }

    /** The terrain per segment as it will actually be drawn after blending. */
    short[] effectiveTargets() {
        long tok = Trace.in(377);
        try {
        short[] t = new short[n];
        short cur = n > 0 ? tgt[0] : 0, last = -1;
        for (int i = 0; i < n; i++) {
            short want = tgt[i];
            if (i < 3) want = tgt[0];       // the first 3 segments keep the start terrain
            // The terrain switches only once the blended value has caught up with the current
            // terrain. A second change that arrives during a blend waits until that blend settles.
            if (want != cur && last == cur) cur = want;   // switch only once the blend has settled
            // The output keeps the chosen terrain, not the blended code. Blending only decides
            // when the next switch is allowed.
            last = blend(cur, last);
            t[i] = cur;
        }
        return t;
        } finally { Trace.out(377, tok); }
    }

    /** Encode as track.bin: theme, run count, then runs of identical segments,
        each with the following terrain as push-ahead. Values are 16-bit
        little-endian. */
    byte[] toTrackBin() {
        long tok = Trace.in(378);
        try {
        short[] t = effectiveTargets();
        ByteArrayOutputStream runs = new ByteArrayOutputStream();
        int count = 0;
        // Each run is 10 values of 2 bytes, 20 bytes in all, after a 4-byte header of theme and
        // run count. A 40-segment straight of one terrain encodes as a single run.
        for (int i = 0; i < n; count++) {
            short push = t[Math.min(n - 1, i + 1)];
            // A run is capped below 60000 so its length fits the unsigned 16-bit field. same()
            // also compares the following terrain, so every segment in a run shares one push-ahead
            // value.
            int j = i + 1;
            while (j < n && (j - i) < 60000 && same(i, j, t)) j++;
            short push2 = t[Math.min(n - 1, j)]; if (j - i == 1) push2 = push;
            put(runs, j - i);
            put(runs, yaw[i]);
            put(runs, curv[i]);
            put(runs, t[i]);
            put(runs, push2);
            put(runs, cm[i]);
            put(runs, lt[i]); put(runs, ll[i]);
            put(runs, rt[i]); put(runs, rl[i]);
            i = j;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put(out, theme); put(out, count);
        byte[] b = runs.toByteArray(); out.write(b, 0, b.length);
        return out.toByteArray();
        } finally { Trace.out(378, tok); }
    }

    private boolean same(int a, int b, short[] t) {
        long tok = Trace.in(379);
        try {
        return yaw[a] == yaw[b] && curv[a] == curv[b] && cm[a] == cm[b]
            && lt[a] == lt[b] && ll[a] == ll[b] && rt[a] == rt[b] && rl[a] == rl[b]
            && t[a] == t[b] && t[Math.min(n - 1, a + 1)] == t[Math.min(n - 1, b + 1)];
        } finally { Trace.out(379, tok); }
    }

    private static void put(ByteArrayOutputStream o, int v) {
        // Only the low 16 bits are written, so negative shorts go out as two's complement. −2 is
        // written as FE FF, and loadTrackBin's short cast brings the sign back.
        o.write(v & 0xFF); o.write((v >> 8) & 0xFF);
    }

    /** Load a track.bin into the chain. */
    boolean loadTrackBin(byte[] data) {
        long tok = Trace.in(380);
        try {
        DataInputStream s = new DataInputStream(new ByteArrayInputStream(data));
        short th = (short) rd(s);
        int runs = rd(s);
        // Accepts between 1 and 5000 runs only. A zero count, which toTrackBin writes for an empty
        // road, is rejected here.
        if (runs <= 0 || runs > 5000) return false;   // corrupt/foreign file
        // This map's arrays are replaced before parsing starts. A false return can leave the map
        // partly overwritten, so the callers shown discard it.
        allocate(908);
        n = 0;
        for (int r = 0; r < runs; r++) {
            int len = rd(s);
            short top = (short) rd(s), bot = (short) rd(s), tt = (short) rd(s);
            rd(s);   // push-ahead is not kept
            short ccm = (short) rd(s);
            short lTop = (short) rd(s), lBot = (short) rd(s);
            short rTop = (short) rd(s), rBot = (short) rd(s);
            // Segments beyond MAX_SEGS are dropped. Every run's fields are still read, so the
            // stream stays aligned.
            for (int j = 0; j < len && n < MAX_SEGS; j++) {
                yaw[n] = top; curv[n] = bot; tgt[n] = tt; cm[n] = ccm;
                lt[n] = lTop; ll[n] = lBot; rt[n] = rTop; rl[n] = rBot;
                n++;
            }
        }
        // Yaw and curvature are loaded unclamped. Only the theme and the terrain codes are forced
        // into range.
        theme = Math.max(0, Math.min(3, th));
        // terrain codes outside the palette become hills
        for (int i = 0; i < n; i++) tgt[i] = (short) snapTerrain(tgt[i]);
        touch();
        return n > 0;
        } catch (IOException e) {
            RLog.caught("MapData.loadTrackBin", e);
            return false;
        } finally { Trace.out(380, tok); }
    }

    private static int rd(DataInputStream s) throws IOException {
        // Reads an unsigned 16-bit little-endian value in the range 0–65535. End of data throws an
        // IOException.
        return s.readUnsignedByte() | (s.readUnsignedByte() << 8);
    }

    static int snapTerrain(int tt) {
        for (int i = 0; i < TERRAIN.length; i++) if (TERRAIN[i] == tt) return tt;
        return TERRAIN[0];   // anything else -> hills
    }

    // ------------------------------------------------------------------ start from a stock map

    static MapData fromStock(int mapIdx) {
        long tok = Trace.in(381);
        try {
        MapData m = new MapData();
        InputStream in = null;
        try {
            in = MapData.class.getResourceAsStream("/tracks/" + trackFile(mapIdx));
            // A missing resource yields the default map, never null.
            if (in == null) return m;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] t = new byte[4096]; int k;
            while ((k = in.read(t)) > 0) bo.write(t, 0, k);
            if (!m.loadTrackBin(bo.toByteArray())) return new MapData();
            m.name = "Copy of " + Texts.trackNames[mapIdx];
            for (int i = 0; i < m.n; i++)
                if (m.lt[i] == -1 && m.ll[i] == -1) { }
            m.touch();
            return m;
        } catch (IOException e) { RLog.caught("MapData.fromStock", e); return new MapData(); }
        finally {
            try { if (in != null) in.close(); }
            catch (IOException e) { RLog.caught("MapData.fromStock.close", e); }
        }
        } finally { Trace.out(381, tok); }
    }

    static String trackFile(int map) {
        long tok = Trace.in(382);
        try {
        String[] f = {"track12.bin", "track06.bin", "track07.bin", "track09.bin",
                      "track05.bin", "track02.bin", "track04.bin", "track01.bin",
                      "track03.bin", "track10.bin", "track08.bin", "track11.bin"};
        // The index is clamped to 0–11. This list maps each stock map index to its file.
        return f[Math.max(0, Math.min(11, map))];
        } finally { Trace.out(382, tok); }
    }

    // ------------------------------------------------------------------ export as a map pack

    /** filesystem/URL-safe id: lowercase a-z0-9, dashes join words, <= 32 chars */
    static String slug(String s) {
        long tok = Trace.in(383);
        try {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length() && b.length() < 32; i++) {
            char c = s.charAt(i);
            // Any other character, including non-ASCII letters, becomes a single dash. Runs of
            // such characters collapse, and no leading dash is ever added. "My Map #2!" becomes
            // "my-map-2".
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) b.append(c);
            else if (c >= 'A' && c <= 'Z') b.append((char) (c + 32));
            else if (b.length() > 0 && b.charAt(b.length() - 1) != '-') b.append('-');
        }
        // Trailing dashes are removed, so a name cut at 32 characters may end up shorter.
        while (b.length() > 0 && b.charAt(b.length() - 1) == '-')
            b.setLength(b.length() - 1);
        return b.length() == 0 ? "map" : b.toString();
        } finally { Trace.out(383, tok); }
    }

    private static String hex(int argb) {
        // The alpha byte is dropped and the value padded to 6 digits. 0xFF00FF00 becomes "00ff00",
        // and fromPack restores an opaque alpha.
        String h = Integer.toHexString(argb & 0xFFFFFF);
        while (h.length() < 6) h = "0" + h;
        return h;
    }

    byte[] toZip() throws IOException {
        long tok = Trace.in(384);
        try {
        String err = validate();
        if (err != null) throw new IOException(err);
        StringBuilder p = new StringBuilder();
        // Values pass through clean(), so a newline or backslash in a name cannot break the
        // properties lines.
        p.append("type=map\n");
        p.append("name=").append(clean(name)).append('\n');
        p.append("author=").append(clean(author)).append('\n');
        p.append("description=").append(clean(desc.length() > 0 ? desc
                : n + " segments")).append('\n');
        p.append("format=1\n");
        p.append("theme=").append(theme).append('\n');
        if (bgFrom >= 0) p.append("bgFrom=").append(bgFrom).append('\n');
        if (roadFrom >= 0) p.append("roadFrom=").append(roadFrom).append('\n');
        if (customColors) {
            p.append("sky=").append(hex(sky)).append("\nground=")
             .append(hex(ground)).append("\nhud=").append(hex(hud)).append('\n');
        }
        p.append("checkpoints=").append(effCp(0)).append(',').append(effCp(1))
         .append(',').append(effCp(2)).append(',').append(effCp(3)).append('\n');
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zout = new ZipOutputStream(out);
        byte[][] spr = new byte[CUSTOM_SPRITES][];
        for (int k = 0; k < CUSTOM_SPRITES; k++) {
            if (spritePx[k] == null) continue;
            PngCodec.Sheet sh = PngCodec.spriteSheet(spritePx[k],
                    spriteW[k], spriteH[k]);
            entry(zout, "sprite" + (k + 1) + ".png", sh.png);
            entry(zout, "sprite" + (k + 1) + ".off", sh.off);
            p.append("sprite").append(k + 1).append("=1\n");
        }
        // addon.properties is written after the sprite entries because the loop above appends
        // their sprite lines to p.
        entry(zout, "addon.properties", p.toString().getBytes("UTF-8"));
        entry(zout, "track.bin", toTrackBin());
        if (bgPng != null) entry(zout, "background.png", bgPng);
        if (roadPng != null) entry(zout, "squares.png", roadPng);
        zout.close();
        byte[] jar = out.toByteArray();
        // refuse oversized packs with a clear message
        if (jar.length > 67108864)
            throw new IOException(Lang.t("Map too big for a pack (") + (jar.length / 1024)
                + Lang.t(" KB, max ") + "65536" + Lang.t(" KB) - use smaller images"));
        return jar;
        } finally { Trace.out(384, tok); }
    }

    private static String clean(String s) {
        long tok = Trace.in(385);
        try {
        // control characters and backslashes would corrupt .properties; replace with space
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            b.append(c < 32 || c == 127 || c == '\\' ? ' ' : c);
        }
        return b.toString().trim();
        } finally { Trace.out(385, tok); }
    }

    private static void entry(ZipOutputStream z, String name, byte[] data)
            throws IOException {
        z.putNextEntry(new ZipEntry(name));
        z.write(data);
        z.closeEntry();
    }

    // ------------------------------------------------------------------ import from a map pack

    /** map-only addon -> editable map (segments + theme + art + gates), or null */
    static MapData fromPack(AddonPack p) {
        long tok = Trace.in(386);
        try {
        if (p == null || !p.mapOnly || p.mapBin == null) return null;
        MapData m = new MapData();
        if (!m.loadTrackBin(p.mapBin)) return null;
        m.name = p.name; m.author = p.author; m.desc = p.desc;
        Properties pr = p.mapProps != null ? p.mapProps : new Properties();
        // A missing or unreadable theme keeps the theme read from track.bin.
        m.theme = Math.max(0, Math.min(3, ival(pr, "theme", m.theme)));
        m.bgFrom = ival(pr, "bgFrom", -1);
        m.roadFrom = ival(pr, "roadFrom", -1);
        // Custom colours are switched on only when a sky value is present. A missing ground
        // defaults to black, and a missing hud defaults to 0xFFFFAA.
        if (pr.getProperty("sky") != null) {
            m.customColors = true;
            m.sky = 0xFF000000 | ival16(pr, "sky", 0);
            m.ground = 0xFF000000 | ival16(pr, "ground", 0);
            m.hud = 0xFF000000 | ival16(pr, "hud", 0xFFFFAA);
        }
        String g = pr.getProperty("checkpoints");
        if (g != null) {
            String[] f = g.split(",");
            for (int k = 0; k < 4 && k < f.length; k++) {
                try {
                    int v = Integer.parseInt(f[k].trim());
                    // An out-of-range entry becomes −1 (auto). An unparseable entry leaves the
                    // default −1.
                    m.cp[k] = v >= 0 && v < m.n ? v : -1;
                } catch (NumberFormatException e) { RLog.caught("MapData.fromPack", e); }
            }
        }
        m.bgPng = p.mapBg;
        m.roadPng = p.mapRoad;
        for (int k = 0; k < CUSTOM_SPRITES; k++) {
            int[] wh = new int[2];
            int[] px = PngCodec.spriteFrame0(p.mapSpritePng[k], p.mapSpriteOff[k], wh);
            if (px != null) { m.spritePx[k] = px; m.spriteW[k] = wh[0]; m.spriteH[k] = wh[1]; }
        }
        m.touch();
        return m;
        } finally { Trace.out(386, tok); }
    }

    private static int ival(Properties p, String k, int def) {
        long tok = Trace.in(387);
        try {
        // A missing key reads as "", which fails to parse and returns def.
        try { return Integer.parseInt(p.getProperty(k, "").trim()); }
        catch (NumberFormatException e) { RLog.caught("MapData.ival", e); return def; }
        } finally { Trace.out(387, tok); }
    }
    private static int ival16(Properties p, String k, int def) {
        long tok = Trace.in(388);
        try {
        try { return Integer.parseInt(p.getProperty(k, "").trim(), 16); }
        catch (NumberFormatException e) { RLog.caught("MapData.ival16", e); return def; }
        } finally { Trace.out(388, tok); }
    }
}
