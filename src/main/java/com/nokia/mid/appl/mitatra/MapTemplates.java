/*
 * Builds the map editor's stock content from fixed tables and seeds: seven track layouts, panorama
 * backgrounds and road surface tiles. track appends straights and arcs to a fresh MapData through
 * TrackBuilder. It fits an eased height profile once the layout is complete, then paints terrain
 * and props and sets theme, name and description. background and road are per-pixel generators
 * built on four helpers: hash, an integer hash of a coordinate and seed; noise, smoothed lattice
 * noise made from hash; and mix and shade, which blend and scale packed RGB colours. The only
 * shared data are the static tables, so each call depends only on its arguments.
 */
package com.nokia.mid.appl.mitatra;

import java.util.Locale;

import mitatra.core.Lang;
import mitatra.core.Trace;

/**
 * The built-in content of the map editor, kept out of the scene code:
 *
 * Tracks - straights and arcs are laid out and a cosine-eased vertical
 * profile is fitted over them.
 *
 * Backgrounds - each is generated procedurally as a 128x128 panorama whose
 * columns wrap around.
 *
 * Roads - 32x32 tiles drawn with the same noise and hash idioms.
 *
 * Everything is computed from fixed tables and seeds, so the output is the
 * same every time.
 */
final class MapTemplates {

    private MapTemplates() {
    }

    /**
     * Indexed by track kind, in the same order as the cases in track(); every kind above 6 also
     * uses the last entry. Stored upper case, and track() turns each entry into a title such as
     * "Mountain pass".
     */
    static final String[] TRACK_NAMES = {
        "SPRINT", "MOUNTAIN PASS", "CANYON", "NIGHT CITY",
        "FOREST", "COAST", "ZIGZAG"
    };
    /**
     * Parallel to TRACK_NAMES; each English text is passed through Lang.t rather than shown
     * directly.
     */
    static final String[] TRACK_TEXT = {
        "Fast and flowing, a few hills",
        "Climb with hairpins, then descend",
        "Walls on both sides, S-bends",
        "90 degree corners, guard walls, lamps",
        "Dense trees, rolling hills",
        "Sweeping curves above a drop-off",
        "Eight switchbacks in a row"
    };

    /**
     * Order matches background(kind): 0 sky, 1 sunset, 2 stars, 3 mountains, 4 city, and dunes for
     * any other kind.
     */
    static final String[] BG_NAMES = {"SKY", "SUNSET", "STARS", "MOUNTAINS", "CITY", "DUNES"};
    /**
     * Order matches surface(kind): 0 asphalt, 1 gravel, 2 dirt, 3 snow, and cobbles for any other
     * kind.
     */
    static final String[] ROAD_NAMES = {"ASPHALT", "GRAVEL", "DIRT", "SNOW", "COBBLES"};

    /** Horizon row of the generated panoramas. */

    static final int HORIZON = 58;

// ---------------------------------------------------------------- track
private static final class TrackBuilder {
    /**
     * The MapData being assembled; track() fills in its remaining fields and returns this same
     * object.
     */
    final MapData m = new MapData();

    /**
     * Starts with zero pieces, so each later straight or arc is placed after everything already
     * added.
     */
    TrackBuilder() { m.n = 0; }

    int pos() { return m.n; }

    /**
     * Passes the current piece count m.n as the insertion position, so the pieces follow one
     * another in call order.
     */
    void straight(int len) { m.insert(m.n, len); }

    void arc(int deg, int s10) { m.insertArc(m.n, deg, s10); }

    /**
     * Cosine-eased point list over normalised position 0..1000.
     * @param pts [pos, height] pairs.
     */
    void heights(int[][] pts) {
        // Trace.out runs in the finally block with the token from Trace.in, so the exit is
        // recorded even if the body throws.
        long _tr = Trace.in(527);
        try {
    // Makes one height per control point of the layout as it stands now, so this must run after
    // every straight and arc is added.
    int k = m.ctrlCount();
    float[] hs = new float[k];
    for (int i = 0; i < k; i++) {
        // Maps control i to segment i*4 as a share of m.n, scaled to 0..1000 and capped at 1000.
        // For example, with n=200 control 10 gives 40/200, so u=200. The max(1, ...) avoids
        // division by zero on an empty layout.
        double u = Math.min(1.0, (double) (i * 4) / Math.max(1, m.n)) * 1000.0;
        // Used when no span covers u, which happens when the table does not reach u.
        double val = pts[pts.length - 1][1];
        for (int s = 0; s + 1 < pts.length; s++) {
            // Span ends are inclusive, and the first matching span wins at a shared point; both
            // spans give the same height there anyway.
            if (u >= pts[s][0] && u <= pts[s + 1][0]) {
                double a = (u - pts[s][0])
                        / Math.max(1, pts[s + 1][0] - pts[s][0]);
                // Cosine ease that is flat at both ends of a span. In the sprint table, u=175 lies
                // in {100,0}..{250,22}, so a=0.5, e=0.5 and the height is 11.
                double e = (1 - Math.cos(Math.PI * a)) * 0.5;
                val = pts[s][1] + (pts[s + 1][1] - pts[s][1]) * e;
                break;
            }
        }
        hs[i] = (float) val;
    }
    // The first control is forced to zero, so every track starts level whatever its table says.
    hs[0] = 0f;
    m.fitHeights(hs);
        } finally { Trace.out(527, _tr); }
}
}

/**
 * Takes (angle, second arc argument) pairs, so the array length must be even or reading index i+1
 * overflows. A straight of straightBetween follows every arc, including the last; zero or less
 * adds none.
 */
private static void seq(TrackBuilder b, int[] shapeStartLen, int flip, int

    straightBetween) {
    for (int i = 0; i < shapeStartLen.length; i += 2) {
        b.arc(shapeStartLen[i], shapeStartLen[i + 1]);
        if (straightBetween > 0) b.straight(straightBetween);
    }
}

static MapData track(int kind) {
        long _tr = Trace.in(528);
        try {
    TrackBuilder b = new TrackBuilder();
    // Cases 0, 4 and 5 do not set a theme and keep this value.
    int theme = 2;
    switch (kind) {
    case 0: { // sprint: fast and flowing, a few hills
        b.straight(14);
        b.arc(45, 8); b.straight(12); b.arc(-90, 12);
        b.straight(10); b.arc(45, 8); b.arc(-45, 8);
        b.straight(18); b.arc(90, 12); b.straight(8);
        b.arc(-90, 12); b.straight(14); b.arc(45, 8);
        b.arc(-45, 8); b.straight(18); b.arc(-60, 10);
        b.straight(10); b.arc(60, 10); b.straight(22);
        // The profile is fitted after the whole layout exists, because heights() reads the final
        // piece count.
        b.heights(new int[][]{{0, 0}, {100, 0}, {250, 22}, {400, -8},
                {550, 30}, {720, 5}, {880, 20}, {1000, 0}});
        // Props and terrain are painted last, over ranges worked out from the finished count
        // b.m.n.
        b.m.paintProps(10, b.m.n - 8, 2, -1, 2, 3);
        break;
    }
    case 1: { // mountain pass: hairpins with straights, climbs then drops
        theme = 1;
        b.straight(12);
        b.arc(90, 12); b.straight(8); b.arc(-180, 14);
        b.straight(6);  b.arc(180, 14); b.straight(8);
        b.arc(-90, 10); b.straight(10); b.arc(-180, 14);
        b.straight(6);  b.arc(120, 12); b.straight(10);
        b.arc(-120, 12); b.straight(14); b.arc(60, 8);
        b.straight(16);
        b.heights(new int[][]{{0, 0}, {60, 0}, {450, 170}, {550, 205},
                {700, 140}, {880, 60}, {1000, 0}});
        // n is read after every piece is added. With n=200 the bands are 0..80, 81..124, 125..160
        // and 161..199; each starts one past the previous end, so they follow on without gaps.
        int n = b.m.n;
        b.m.setTerrain(0, n * 40 / 100, 3);
        b.m.setTerrain(n * 40 / 100 + 1, n * 62 / 100, 7);
        b.m.setTerrain(n * 62 / 100 + 1, n * 80 / 100, 3);
        b.m.setTerrain(n * 80 / 100 + 1, n - 1, 0);
        b.m.paintProps(14, n - 10, 1, 2, 3, 5);
        break;
    }
    case 2: { // canyon: S-bends between walls
        theme = 0;
        b.straight(12);
        seq(b, new int[]{70, 11, -70, 11, 90, 13, -50, 9, -60, 10,
                100, 14, -90, 13, 40, 8, -40, 8, 80, 12, -80, 12}, 0, 4);
        b.straight(20);
        b.heights(new int[][]{{0, 0}, {80, 0}, {250, 20}, {420, -15},
                {600, 22}, {780, -10}, {920, 6}, {1000, 0}});
        b.m.setTerrain(0, 12, 3);
        b.m.setTerrain(13, b.m.n - 1, 6);
        b.m.paintProps(16, b.m.n - 10, 0, 0, 3, 6);
        break;
    }
    case 3: { // night city: 90 degree corners through the blocks
        theme = 3;
        b.straight(14);
        b.arc(90, 7); b.straight(10); b.arc(-90, 7); b.straight(12);
        b.arc(-90, 7); b.straight(9); b.arc(90, 7); b.straight(14);
        b.arc(90, 7); b.straight(10); b.arc(90, 7); b.straight(8);
        b.arc(-90, 7); b.straight(14); b.arc(-90, 7);
        b.straight(10); b.arc(90, 7); b.straight(18);
        b.heights(new int[][]{{0, 0}, {400, 0}, {470, 26}, {530, 26},
                {600, 0}, {1000, 0}});
        // Terrain starts at 8, so the first eight positions keep whatever terrain they already
        // had.
        b.m.setTerrain(8, b.m.n - 1, 11);
        b.m.paintProps(8, b.m.n - 8, 2, 0, 0, 3);
        break;
    }
    case 4: { // forest: snaking turns, rolling hills
        b.straight(14);
        seq(b, new int[]{35, 12, -50, 14, 45, 12, -30, 10, 60, 14,
                -60, 14, 25, 9, -45, 12}, 0, 6);
        b.straight(18);
        b.heights(new int[][]{{0, 0}, {120, 0}, {280, 38}, {450, 12},
                {620, 45}, {800, 10}, {920, 0}, {1000, 0}});
        b.m.paintProps(8, b.m.n - 8, 2, -1, 1, 1);
        break;
    }
    case 5: { // coast: sweeping curves above a drop-off
        b.straight(14);
        seq(b, new int[]{40, 16, -40, 16, -55, 20, 55, 20, 30, 14,
                -70, 22, 25, 10}, 0, 8);
        b.straight(16);
        b.heights(new int[][]{{0, 0}, {100, 0}, {200, 30}, {350, -10},
                {500, 40}, {650, 5}, {800, 30}, {920, 0}, {1000, 0}});
        // Leaves 14 positions untouched at each end of the track.
        b.m.setTerrain(14, b.m.n - 14, 7);
        b.m.paintProps(14, b.m.n - 14, 0, 2, 3, 4);
        break;
    }
    default: { // zigzag: eight switchbacks in a row
        theme = 0;
        b.straight(12);
        for (int i = 0; i < 8; i++) {
            // Even passes turn +75 and odd passes -75, so the eight arcs alternate direction.
            b.arc((i & 1) == 0 ? 75 : -75, 8);
            b.straight(3);
        }
        b.straight(20);
        b.heights(new int[][]{{0, 0}, {120, 0}, {500, 60}, {800, 20},
                {1000, 0}});
        b.m.setTerrain(0, b.m.n - 1, 3);
        break;
    }
    }
    // Clamps kind into 0..6 so any kind indexes the name tables; kinds above 6 both build and name
    // the zigzag.
    int k2 = Math.max(0, Math.min(TRACK_NAMES.length - 1, kind));
    b.m.theme = theme;
    // Keeps the first letter and lower-cases the rest with Locale.ROOT, so the result does not
    // depend on the device language: "NIGHT CITY" becomes "Night city".
    b.m.name = TRACK_NAMES[k2].charAt(0) + TRACK_NAMES[k2].substring(1).toLowerCase(Locale.ROOT);
    b.m.desc = Lang.t(TRACK_TEXT[k2]);
    b.m.autoCheckpoints();
    b.m.touch();
    return b.m;
        } finally { Trace.out(528, _tr); }
}

// ---------------------------------------------------------------- noise

private static int hash(int x, int y, int seed) {
        long _tr = Trace.in(529);
        // Multiplies by large odd constants and lets int overflow wrap, which Java defines, then
        // mixes with xor-shifts so neighbouring coordinates give unrelated values.
        int h = x * 374761393 + y * 668265263 + seed * 1274126177;
        h = (h ^ (h >>> 13)) * 1274126177;
        // Masking off the sign bit makes the result non-negative, so callers' % and >> always give
        // non-negative values.
        int out = (h ^ (h >>> 16)) & 0x7fffffff;
        Trace.out(529, _tr);
        return out;
    }

/** Value noise 0..1 for a tile coordinate and integer period (wraps cleanly). */
private static double noise(double x, double y, int period, int w, int h,
        int seed) {
        long _tr = Trace.in(530);
        try {
    // Number of lattice cells across the wrap width, at least 1. With w=128 and period 16 there
    // are 8 cells.
    int px = Math.max(1, w / period);
    int py = Math.max(1, h / period);
    double fx = x / period;
    double fy = y / period;
    int ix = (int) Math.floor(fx);
    int iy = (int) Math.floor(fy);
    double ax = fx - ix;
    double ay = fy - iy;
    // Smoothstep the fractions so the blend has no visible creases at cell borders.
    ax = ax * ax * (3 - 2 * ax);
    ay = ay * ay * (3 - 2 * ay);
    // Lattice indices wrap modulo the cell count. With px=8, x=120 gives ix=7 and x1=0, so the
    // right edge blends back into column 0 and the image tiles horizontally.
    int x0 = Math.floorMod(ix, px);
    int x1 = Math.floorMod(ix + 1, px);
    int y0 = Math.floorMod(iy, py);
    int y1 = Math.floorMod(iy + 1, py);
    // Each corner value is scaled to 0..1 by dividing by the largest masked hash.
    double r00 = hash(x0, y0, seed) / (double) 0x7fffffff;
    double r10 = hash(x1, y0, seed) / (double) 0x7fffffff;
    double r01 = hash(x0, y1, seed) / (double) 0x7fffffff;
    double r11 = hash(x1, y1, seed) / (double) 0x7fffffff;
    double top = r00 + (r10 - r00) * ax;
    double bot = r01 + (r11 - r01) * ax;
    // Bilinear blend of the four corners, so the result stays within 0..1.
    return top * (1 - ay) + bot * ay;
        } finally { Trace.out(530, _tr); }
}

private static int mix(int a, int b2, double t) {
        long _tr = Trace.in(531);
        try {
    // t is clamped, so out-of-range inputs give one of the two colours.
    double s = Math.max(0, Math.min(1, t));
    // Each channel is interpolated and rounded, not truncated: halfway between 0x00 and 0xFF gives
    // 0x80.
    int r = (int) Math.round(((a >> 16) & 0xFF) * (1 - s) + ((b2 >> 16) & 0xFF) * s);
    int g = (int) Math.round(((a >> 8) & 0xFF) * (1 - s) + ((b2 >> 8) & 0xFF) * s);
    int bb = (int) Math.round((a & 0xFF) * (1 - s) + (b2 & 0xFF) * s);
    // Input alpha is ignored and the result is always opaque.
    return 0xFF000000 | (r << 16) | (g << 8) | bb;
        } finally { Trace.out(531, _tr); }
}

private static int shade(int c, double f) {
        long _tr = Trace.in(532);
        try {
    // Channels are scaled and clamped to 0..255, then truncated: 88 * 1.45 = 127.6 gives 127.
    int r = (int) Math.max(0, Math.min(255, ((c >> 16) & 0xFF) * f));
    int g = (int) Math.max(0, Math.min(255, ((c >> 8) & 0xFF) * f));
    int b = (int) Math.max(0, Math.min(255, (c & 0xFF) * f));
    return 0xFF000000 | (r << 16) | (g << 8) | b;
        } finally { Trace.out(532, _tr); }
}

/**
 * Jagged ridge height (0..1) for column u: a weighted sum of sines that
 * repeats with the given period.
 */
private static double ridge(int u, int period, int[] freqs, double[] amps,
        double[] phases) {
        long _tr = Trace.in(533);
        try {
    double amp = 0, sum = 0;
    for (int i = 0; i < freqs.length; i++) {
        // Integer frequencies complete whole cycles over period columns, so the ridge at u=period
        // matches u=0. amps and phases must be at least as long as freqs.
        sum += amps[i] * Math.sin(2 * Math.PI * freqs[i] * u / period
                + phases[i]);
        amp += amps[i];
    }
    // Dividing by the total amplitude keeps the sum in -1..1, which is then mapped to 0..1; the
    // amplitudes must not sum to zero.
    return (sum / amp + 1) * 0.5;
        } finally { Trace.out(533, _tr); }
}

// -------------------------------------------------------------- skybox

/**
 * Generates one 128x128 panorama whose columns wrap around. Rows above
 * HORIZON are sky, the rows below it are ground.
 */
static int[] background(int kind) {

        long _tr = Trace.in(534);
        try {
    // The buffer is row-major, with pixel (x, y) at y*w + x.
    int w = 128, h = 128;
    int[] p = new int[w * h];
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            double t = y < HORIZON ? y / (double) HORIZON : 0; // 0=zenith .. 1=horizon
            int c;
            switch (kind) {
            case 1: { // sunset: dusk gradient + dark silhouette strip
                int zen = 0x1A2050, mid = 0x7A3C78, low = 0xFF9030;
                if (y < HORIZON) {
                    // Two-stage gradient: zenith to mid over the top 55% of the sky, then mid to
                    // the warm low colour down to the horizon.
                    c = t < 0.55 ? mix(zen, mid, t / 0.55)
                            : mix(mid, low, (t - 0.55) / 0.45);
                } else {
                    c = mix(0x2A1A28, 0x120C14, (y - HORIZON) / 70.0); // dusk ground band
                }
                // wavy dark strip along the top of the ground band
                double lamp = 2 + 3 * Math.sin(6 * Math.PI * x / w)
                        + 2 * Math.sin(10 * Math.PI * x / w + 1.0);
                // For example, at x=0 lamp is about 3.68, so rows 58..65 turn dark.
                if (y >= HORIZON && y < HORIZON + 4 + lamp) c = 0xFF1A1018;
                break;
            }
            case 2: { // night: column-locked stars
                int zen = 0x04061A, hor = 0x1C2858;
                c = y < HORIZON ? mix(zen, hor, Math.pow(t, 2.0)) : mix(0x0A0E1A, 0x04060C, (y - HORIZON) / 70.0);
                if (y < HORIZON - 2) {
                    int hh = hash(x, y, 77);
                    // Stars depend only on the pixel hash, so each lands on a fixed (x, y). About
                    // 1 in 97 pixels gets a white star; a further 1 in 331 of the rest gets a warm
                    // one.
                    if (hh % 97 == 0) {
                        // Brightness ranges from 0.55 to 0.99 toward white.
                        double b = 0.55 + (hh >> 8) % 45 / 100.0;
                        c = mix(c, 0xFFFFFF, b);
                    } else if (hh % 331 == 1) {
                        c = 0xFFF0C0;
                    }
                }
                break;
            }
            case 3: { // mountains: two layered ridges
                int zenith = 0x5078B8, horizon = 0xD2E6FF;
                // The sky gradient runs six rows past the horizon; y/HORIZON is capped at 1, so
                // those rows keep the horizon colour behind the ridges.
                c = y < HORIZON + 6 ? mix(zenith, horizon, Math.pow(Math.min(1, y / (double) (HORIZON)), 1.5))
                        : mix(0x587A40, 0x3E5A2C, (y - HORIZON) / 70.0);
                double far = ridge(x, w, new int[] {2, 5, 9}, new double[] {1.0, 0.6, 0.25}, new double[] {0.4, 1.7, 3.1});
                // farTop runs from row 32 for the highest peak to row 54 for the lowest.
                int farTop = HORIZON - 4 - (int) (22 * far);
                double near = ridge(x, w, new int[] {3, 7, 12}, new double[] {1.0, 0.5, 0.2}, new double[] {2.2, 0.5, 4.0});
                int nearTop = HORIZON + 2 - (int) (14 * near);
                if (y >= farTop && y < HORIZON + 8) {
                    int b = mix(0x6C80A8, 0x8CA0C0, (y - farTop) / 22.0);
                    // Snow caps: the top row is pure white, blending toward the rock colour over
                    // five rows.
                    if (y < farTop + 5) b = mix(0xFFFFFF, b, (y - farTop) / 5.0 * 0.7); // snow caps
                    c = b;
                }
                // Painted after the far ridge, so the near ridge, with tops at rows 46..60, covers
                // it.
                if (y >= nearTop && y < HORIZON + 12) {
                    c = mix(0x44603C, 0x2E4A2C, (y - nearTop) / 14.0);
                    if (y < nearTop + 3) c = mix(0xE8F0F8, c, (y - nearTop) / 3.0 * 0.6);
                }
                break;
            }
            case 4: { // city: dark skyline column by column, lit windows
                int zen2 = 0x101838, mid2 = 0x5A3C70, low2 = 0xE08040;
                if (y < HORIZON) {
                    c = t < 0.6 ? mix(zen2, mid2, t / 0.6) : mix(mid2, low2, (t - 0.6) / 0.4);
                } else {
                    c = mix(0x14141C, 0x08080C, (y - HORIZON) / 70.0);
                }
                // buildings: varying widths/heights; find the one covering this column
                int bx = 0, idx = 0, acc = 0, bi = -1, bt = 0;
                while (bx < w) {
                    int hh = hash(idx, 5, 31);
                    // Width 7..17 and roof row 17..50, both derived from the building index, so
                    // the skyline is the same on every call.
                    int wd = 7 + hh % 11;
                    int ht = 50 - (hh >> 6) % 34;
                    if (x >= bx && x < bx + wd) { bi = idx; acc = bx; bt = ht; break; }
                    bx += wd;
                    idx++;
                }
                // Building bodies run from the roof down to six rows below the horizon.
                if (bi >= 0 && y >= bt && y < HORIZON + 6) {
                    c = 0xFF0E0E1A;
                    // Windows sit every third column from the building's left edge and every
                    // fourth row from its roof, above HORIZON-2. About one in five of these spots
                    // is skipped.
                    if (((x - acc) % 3) == 1 && ((y - bt) % 4) == 2 && y < HORIZON - 2 && hash(x, y, 5) % 5 > 0) {
                        c = hash(x / 3, y / 4, 8) % 3 == 0 ? 0xFF706040 : 0xFFF0C050; // lit window
                    }
                }
                break;
            }
            default: { // dunes: warm sky, two sand ridges
                int zen3 = 0x7098D8, mid3 = 0xF4E8D0;
                c = y < HORIZON ? mix(zen3, mid3, Math.pow(t, 1.6)) : 0xFFD8B070;
                // The back dune's crest lies at rows 54..64, so it can rise above the horizon. The
                // front dune, at rows 62..76, is painted after it and covers it.
                double d1 = 64 - 10 * ridge(x, w, new int[] {2, 3, 6}, new double[] {1.0, 0.6, 0.2}, new double[] {0.5, 2.0, 4.1});
                double d2 = 76 - 14 * ridge(x, w, new int[] {3, 5, 8}, new double[] {1.0, 0.5, 0.25}, new double[] {3.3, 1.2, 0.2});
                if (y >= d1) c = mix(0xE8C890, 0xC89C58, Math.min(1, (y - d1) / 16.0));
                if (y >= d2) c = mix(0xF0D8A0, 0xB88A48, Math.min(1, (y - d2) / 30.0));
                // Ground rows get a slight grain of 0.95..1.05 from fine noise; a height of 4096
                // keeps vertical wrapping far from the rows drawn.
                if (y >= HORIZON) c = shade(c, 0.95 + noise(x, y, 3, w, 4096, 12) * 0.1);
                break;
            }
            case 0: { // sky: horizon gradient + noise clouds, textured ground
                int zen4 = 0x3C64B4, mid4 = 0xCFE4FF;
                if (y < HORIZON) {
                    c = mix(zen4, mid4, Math.pow(t, 1.4));
                } else {
                    c = mix(0x6E8C54, 0x4A6A38, (y - HORIZON) / 70.0);
                }
                // y is stretched by 1.6, so cloud cells span 16 pixels across but about 10 down,
                // giving flat, wide clouds.
                double cl = noise(x, y * 1.6, 16, w, 4096, 3) * 0.6
                        + noise(x, y * 1.6, 8, w, 4096, 4) * 0.4;
                // Only noise above 0.62 becomes cloud, and it is thinned toward the horizon by (1
                // - t*0.5); at most about 84% white is reached.
                if (y < HORIZON - 6 && cl > 0.62) c = mix(c, 0xFFFFFF,
                        (cl - 0.62) * 2.2 * (1 - t * 0.5));
                if (y >= HORIZON) c = shade(c, 0.9 + noise(x, y, 4, w, 4096, 9) * 0.2);
                break;
            }
            }
            // Forces opaque alpha, since most palette constants above are plain RGB.
            p[y * w + x] = 0xFF000000 | c;
        }
    }
    return p;
        } finally { Trace.out(534, _tr); }
}

// ---------------------------------------------------------------- roads

/**
 * Paints two 32x32 road tiles into a buffer of row width w, at x offsets 0
 * and 160, then dashes a centre line on the second one.
 */
static void road(int kind, int[] p, int w) {
        long _tr = Trace.in(535);
        try {
    for (int v = 0; v < 2; v++) {
        // p must be at least 192 pixels wide and 32 rows tall to hold both tiles.
        int ox = v == 0 ? 0 : 160;
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                // surface depends only on kind and position, so the two tiles are identical until
                // the centre line is added.
                int c = surface(kind, x, y);
                // Darkens the outer columns to 82% so the road's sides read as edges.
                if (x == 0 || x == 31) c = shade(c, 0.82); // road edge shade
                p[y * w + ox + x] = c;
            }
        }
    }
    // centre line dashes on the second tile
    centreLine(p, w, kind == 3 ? 0xFF5A6C88 : kind == 2 ? 0xFFE0D2A8 : kind == 4 ? 0xFFE8D060 : 0xFFF2F2EC);
        } finally { Trace.out(535, _tr); }
}

static void centreLine(int[] p, int w, int colour) {
        long _tr = Trace.in(536);
        try {
    // 32*5 is 160, the same offset road() uses for its second tile.
    int ox = 32 * 5;
    for (int y = 0; y < 32; y++) {
        // Rows 2..11 and 18..27 are drawn: a 10-on, 6-off dash pattern whose period of 16 divides
        // 32, so the tile repeats seamlessly.
        if (y % 16 >= 2 && y % 16 <= 11) {
            for (int x = 15; x <= 16; x++) {
                // Blends over the pixel already there, so the tile must be painted before this
                // call.
                p[y * w + ox + x] = mix(p[y * w + ox + x], colour, 0.92);
            }
        }
    }
        } finally { Trace.out(536, _tr); }
}

private static int surface(int kind, int x, int y) {
        long _tr = Trace.in(537);
        try {
    switch (kind) {
    case 1: { // gravel: aggregate speckle
        int base = 0xFF8C8678;
        // noise gets w=h=32 with periods that divide 32, so each tile wraps on both axes.
        int c = shade(base, 0.82 + noise(x, y, 4, 32, 32, 31) * 0.3);
        int n = hash(x / 2, y / 2, 32);
        // Speckle works on 2x2 blocks: one in five is lightened; otherwise some are darkened or
        // tinted tan.
        if (n % 5 == 0) c = shade(c, 1.22); else if (n % 7 == 1) c = shade(c, 0.7); else if (n % 11 == 2) c = mix(c, 0xFFB09870, 0.5);
        if (hash(x, y, 33) % 13 == 0) c = shade(c, 0.78);
        return c;
    }
    case 2: { // dirt: dry tracks, darker wheel ruts
        int base = 0xFF7C5A3A;
        int c = shade(base, 0.8 + noise(x, y, 4, 32, 32, 41) * 0.4);
        // Two Gaussian ruts centred at 9.5 and 22.5, mirror images about the tile centre. At x=9
        // the first term is about 0.95, giving a shade factor of about 0.73.
        double rut = Math.exp(-Math.pow((x - 9.5) / 2.2, 2)) + Math.exp(-Math.pow((x - 22.5) / 2.2, 2));
        c = shade(c, 1.0 - rut * 0.28);
        if (hash(x, y, 42) % 17 == 0) c = shade(c, 0.7);
        if (hash(x, y, 43) % 23 == 0) c = shade(c, 1.25);
        return c;
    }
    case 3: { // snow: packed ice with snow scatter
        int base = 0xFFE4ECF4;
        int c = mix(base, 0xFFC4D2E6, noise(x, y, 4, 32, 32, 51));
        double rut = Math.exp(-Math.pow((x - 9.5) / 2.0, 2)) + Math.exp(-Math.pow((x - 22.5) / 2.0, 2));
        c = mix(c, 0xFF9AAABE, rut * 0.45);
        // About one pixel in 19 becomes pure white.
        if (hash(x, y, 52) % 19 == 0) c = 0xFFFFFFFF;
        return c;
    }
    default: { // cobbles: 8x8 stones with mortar
        int base = 0xFF8A847C;
        int du = (x), dv = (y);
        int blockY = dv / 8;
        // Odd stone rows shift by 4 pixels, half a stone, to stagger the joints.
        int dx = du + (blockY & 1) * 4; // stagger rows
        int u = dx % 8, v2 = dv % 8;
        // Each stone gets its own brightness of 0.78..1.18, keyed by its stone column and row.
        int c = shade(base, 0.78 + (hash(dx / 8 + (blockY & 1) * 7, blockY, 61) % 100) / 100.0 * 0.4);
        // Column 0 and row 0 of every stone are mortar and return at once, skipping the bevel
        // below.
        if (v2 == 0 || u == 0) return shade(0xFF4A4640, 0.9 + hash(x, y, 62) % 10 / 50.0); // mortar
        // Bevel: the first row or column inside a stone is lit and the last is darkened. For
        // example, x=5, y=10 gives dx=9, u=1, v2=2, so it is lit.
        c = (v2 == 1 || u == 1) ? shade(c, 1.12) : (v2 == 7 || u == 7) ? shade(c, 0.88) : shade(c, 0.94 + noise(x, y, 2, 32, 32, 63) * 0.12);
        return c;
    }
    case 0: { // asphalt: dark with slow aggregate and patches
        int base = 0xFF58585E;
        // Two noise layers at periods 4 and 2 vary the base by 0.84..1.16.
        int c = shade(base, 0.84 + (0.5 * noise(x, y, 4, 32, 32, 21) + 0.5 * noise(x, y, 2, 32, 32, 22)) * 0.32);
        if (hash(x, y, 23) % 29 == 0) c = shade(c, 1.45); // aggregate chips
        if (hash(x, y, 24) % 41 == 0) c = shade(c, 0.6);  // tar patches
        // && binds tighter than ||, so columns 7..10 and 21..24 are darkened as the two wheel
        // ruts.
        if (x <= 10 && x >= 7 || x <= 24 && x >= 21) c = shade(c, 0.93); // wheel ruts
        return c;
    }
    }
        } finally { Trace.out(537, _tr); }
}

}
