/*
 * Builds and draws one stretch of road as an M3G mesh. It sweeps an eight-point cross-section,
 * four points on each side of a centre line taken from the profiles table, along a turning and
 * sloping path, and stores the result as seven triangle strips. Static state holds the detail
 * settings, scratch vectors, the shared strip index buffer, the appearance and eight pre-made
 * colour sets. setDetail must run before init and before any mesh is constructed, because all of
 * them size their arrays from vertsPerStrip. Each instance caches the geometry of one segment
 * index in build, along with its bounding box and road edge lines; render or renderAll draws it,
 * and drawBillboards projects the segment's roadside sprites to screen pixels and sizes them.
 */
package com.nokia.mid.appl.mitatra;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

import mitatra.core.Trace;

/**
 * Instances keep per-segment geometry, while the static members are shared by every instance,
 * including the scratch vectors used inside build, so two builds must not overlap.
 */
class RoadSegmentMesh {

    /**
     * Holds only 3 or 4 after setDetail, whatever value was passed in.
     */
    static int detailLevel;
    /**
     * Number of row-to-row steps along the segment; a segment has sections + 1 cross-section rows.
     */
    static int sections;
    /**
     * Each row-to-row step applies lengthSteps / 2 yaw and slope increments in build.
     */
    static int lengthSteps;
    /**
     * Two vertices per row times sections + 1 rows: 6 at detail 3 and 4 at detail 4.
     */
    static int vertsPerStrip;

    /**
     * Each row holds 27 ints read by build. Indices 0-7 are four (x, y) pairs for the first row,
     * and 8-15 are the same four pairs for the last row, linearly interpolated between them. Index
     * 16 is integer-divided by 4 to give the road edge offset; 18-20 select texture columns and
     * 21-23 feed laneSolid. An x value is multiplied by a sideways vector of length 4, while a y
     * value is added to the height unscaled.
     */
    static final int[][] profiles = {
        {8, 3, 6, 2, 3, 1, 2, 0, 8, 3, 6, 2, 3, 1, 2, 0, 30, 1, 2, 2, 2, 1, 1, 1, 0, 0, 0},
        {8, 3, 6, 2, 3, 1, 2, 0, 6, 5, 6, 5, 3, 2, 2, 0, 25, 1, 2, 2, 2, 1, 1, 1, 0, 0, 0},
        {6, 5, 6, 5, 3, 2, 2, 0, 8, 3, 6, 2, 3, 1, 2, 0, 25, 1, 2, 2, 2, 1, 1, 1, 0, 0, 0},
        {6, 13, 6, 5, 3, 2, 2, 0, 6, 13, 6, 5, 3, 2, 2, 0, 25, 1, 1, 2, 3, 0, 1, 1, 1, 0, 0},
        {6, 5, 3, 2, 3, 2, 2, 0, 6, 18, 3, 12, 3, 6, 2, 0, 12, 1, 4, 1, 2, 0, 1, 1, 0, 0, 0},
        {6, 18, 3, 12, 3, 6, 2, 0, 6, 5, 3, 2, 3, 2, 2, 0, 12, 1, 4, 1, 2, 0, 1, 1, 0, 0, 0},
        {6, 18, 3, 12, 3, 6, 2, 0, 6, 18, 3, 12, 3, 6, 2, 0, 12, 1, 4, 1, 2, 0, 0, 1, 0, 0, 0},
        {5, -20, 4, -6, 3, -1, 2, 0, 5, -20, 4, -6, 3, -1, 2, 0, 37, 0, 2, 2, 2, 1, 1, 1, 0, 0, 0},
        {5, -20, 4, -6, 3, -1, 2, 0, 8, 3, 6, 2, 3, 1, 2, 0, 29, 1, 2, 2, 2, 1, 1, 1, 0, 0, 0},
        {8, 3, 6, 2, 3, 1, 2, 0, 5, -20, 4, -6, 3, -1, 2, 0, 29, 1, 2, 2, 2, 1, 1, 1, 0, 0, 0},
        {5, 15, 4, 6, 3, 1, 2, 0, 5, 15, 4, 6, 3, 1, 2, 0, 17, 1, 4, 4, 4, 1, 1, 1, 0, 0, 0},
        {3, 0, 3, 3, 2, 3, 2, 0, 3, 0, 3, 3, 2, 3, 2, 0, 12, 1, 6, 6, 6, 0, 0, 0, 0, 0, 0},
        {3, -1, 3, -1, 2, 0, 2, 0, 3, 0, 3, 3, 2, 3, 2, 0, 12, 1, 6, 6, 6, 0, 0, 0, 0, 0, 0},
        {3, 0, 3, 3, 2, 3, 2, 0, 3, -1, 3, -1, 2, 0, 2, 0, 12, 1, 6, 6, 6, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 1, 1, 0, 0, 0}
    };

    /**
     * Viewport in pixels; drawBillboards uses it to map projected points to the screen and to
     * reset the clip after each sprite.
     */
    static int viewX, viewY, viewW, viewH;
    /**
     * Integer halves, so an odd width such as 175 gives 87.
     */
    static int halfW, halfH;

    static void setDetail(int detail) {
        // Any value other than 4 takes the default branch and is stored as 3, so setDetail(0)
        // gives 8 steps, 2 sections and detailLevel 3. Existing meshes and the strip buffers from
        // init keep their old sizes until they are rebuilt.
        long traceStart = Trace.in(108);
        try {
            detailLevel = detail;
            switch (detailLevel) {
                case 4:
                    lengthSteps = 16;
                    sections = 1;
                    detailLevel = 4;
                    break;
                default:
                    lengthSteps = 8;
                    sections = 2;
                    detailLevel = 3;
            }
            // Two vertices per row across sections + 1 rows: sections 2 gives 6, sections 1 gives
            // 4.
            vertsPerStrip = sections * 2 + 2;
        } finally {
            Trace.out(108, traceStart);
        }
    }

    /**
     * Stores the pixel rectangle and its integer halves; it must be called before drawBillboards
     * maps points to the screen.
     */
    static void setViewport(int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
        viewW = w;
        viewH = h;
        halfW = w / 2;
        halfH = h / 2;
    }

    /**
     * Eight scratch points for one row: 0-3 lie on the side opposite rightVec and come from
     * profileEnd, 4-7 lie along rightVec and come from profileStart.
     */
    static Vec3[] crossPoints;
    /**
     * Crossed with the travel direction to give a horizontal sideways vector.
     */
    static Vec3 upVector;
    static Vec3 rightVec;
    static Vec3 centerPos;
    /**
     * Displacement from one row to the next; build rotates it by the segment's yaw as it goes.
     */
    static Vec3 forwardStep;

    /**
     * Identity index list shared by every mesh; it matches the layout of vertexData only while
     * vertsPerStrip is unchanged.
     */
    static int[] stripIndices;
    static int[] stripLengths;
    static TriangleStripArray stripIndexBuffer;
    static CompositingMode blendReplace;
    static CompositingMode blendAlpha;
    static Transform rotation;
    static Appearance roadAppearance;
    static PolygonMode polyMode;
    /**
     * Sprite set indexed by a segment's sign type.
     */
    static Billboard[] billboards;
    /**
     * Eight colour sets; a mesh takes set segmentIndex % 8.
     */
    static VertexColors[] colorSets;
    static boolean useVertexColors;

    static void init(Texture2D texture, Billboard[] bb, boolean vtxColors) {
        // Precondition: setDetail has run, since every array size below derives from vertsPerStrip
        // and sections.
        long traceStart = Trace.in(109);
        try {
            useVertexColors = vtxColors;

            crossPoints = new Vec3[8];
            for (int i = 0; i < 8; i++) {
                crossPoints[i] = new Vec3();
            }
            upVector = new Vec3(0.0f, 1.0f, 0.0f);
            rightVec = new Vec3();
            centerPos = new Vec3();
            forwardStep = new Vec3();

            // Strip col covers vertsPerStrip consecutive vertices starting at col * vertsPerStrip.
            // At detail 3, strip 1 is vertices 6-11, so the index list is simply 0, 1, 2, and so
            // on.
            stripIndices = new int[vertsPerStrip * 7];
            stripLengths = new int[7];

            for (int col = 0; col < 7; col++) {
                stripLengths[col] = sections * 2 + 2;
                for (int v = 0; v < sections * 2 + 2; v++) {
                    stripIndices[v + (sections * 2 + 2) * col] = v + (sections * 2 + 2) * col;
                }
            }
            stripIndexBuffer = new TriangleStripArray(stripIndices, stripLengths);

            // Slot 0 holds the previous row's edge point and slot 1 the current row's edge point.
            edgeLeftTmp = new Vec3[2];
            edgeRightTmp = new Vec3[2];
            for (int i = 0; i < 2; i++) {
                edgeLeftTmp[i] = new Vec3();
                edgeRightTmp[i] = new Vec3();
            }

            // Eight shades per row, one per cross-section point. The array keeps its values across
            // loop passes and across sets.
            byte[] gradientColors = {0, 0, 0, 0, 0, 0, 0, 0};

            colorSets = new VertexColors[8];
            for (int set = 0; set < 8; set++) {
                colorSets[set] = new VertexColors();
                colorSets[set].colors = new byte[vertsPerStrip * 3 * 7];

                // Each pass covers 6 bytes, two RGB vertices, which is one row; the loop runs
                // sections + 1 times.
                for (int v = 0; v < vertsPerStrip * 3; v += 6) {
                    // Sets after the first keep the previous row's shades for their first row
                    if (set <= 0 || v != 0) {
                        for (int k = 0; k < 8; k++) {
                            // For a non-negative random value this gives a grey between 64 and
                            // 255; the byte cast keeps the low 8 bits.
                            gradientColors[k] = (byte) (64 + RallyGame.randomPositive() % 192);
                        }
                    }

                    for (int col = 0; col < 7; col++) {
                        // As with positions in build, the even vertex of a row takes the shade of
                        // point col + 1 and the odd vertex that of point col, so neighbouring
                        // strips agree on their shared edge.
                        colorSets[set].colors[v + 0 + col * vertsPerStrip * 3] = gradientColors[col + 1];
                        colorSets[set].colors[v + 1 + col * vertsPerStrip * 3] = gradientColors[col + 1];
                        colorSets[set].colors[v + 2 + col * vertsPerStrip * 3] = gradientColors[col + 1];
                        colorSets[set].colors[v + 3 + col * vertsPerStrip * 3] = gradientColors[col];
                        colorSets[set].colors[v + 4 + col * vertsPerStrip * 3] = gradientColors[col];
                        colorSets[set].colors[v + 5 + col * vertsPerStrip * 3] = gradientColors[col];

                        // The last row of the last set wraps around to the first set's first row
                        if (set == 7 && v == vertsPerStrip * 3 - 6) {
                            colorSets[set].colors[v + 0 + col * vertsPerStrip * 3] = colorSets[0].colors[0 + col * vertsPerStrip * 3];
                            colorSets[set].colors[v + 1 + col * vertsPerStrip * 3] = colorSets[0].colors[1 + col * vertsPerStrip * 3];
                            colorSets[set].colors[v + 2 + col * vertsPerStrip * 3] = colorSets[0].colors[2 + col * vertsPerStrip * 3];
                            colorSets[set].colors[v + 3 + col * vertsPerStrip * 3] = colorSets[0].colors[3 + col * vertsPerStrip * 3];
                            colorSets[set].colors[v + 4 + col * vertsPerStrip * 3] = colorSets[0].colors[4 + col * vertsPerStrip * 3];
                            colorSets[set].colors[v + 5 + col * vertsPerStrip * 3] = colorSets[0].colors[5 + col * vertsPerStrip * 3];
                        } else {
                            colorSets[set].colors[v + 0 + col * vertsPerStrip * 3] = gradientColors[col + 1];
                            colorSets[set].colors[v + 1 + col * vertsPerStrip * 3] = gradientColors[col + 1];
                            colorSets[set].colors[v + 2 + col * vertsPerStrip * 3] = gradientColors[col + 1];
                            colorSets[set].colors[v + 3 + col * vertsPerStrip * 3] = gradientColors[col];
                            colorSets[set].colors[v + 4 + col * vertsPerStrip * 3] = gradientColors[col];
                            colorSets[set].colors[v + 5 + col * vertsPerStrip * 3] = gradientColors[col];
                        }
                    }
                }

                // Three components of one byte each per vertex, vertsPerStrip * 7 vertices in all.
                colorSets[set].array = new VertexArray(vertsPerStrip * 7, 3, 1);
                colorSets[set].array.set(0, vertsPerStrip * 7, colorSets[set].colors);
            }

            // Static scratch that each build overwrites.
            laneRows = new int[7];

            roadAppearance = new Appearance();

            // Depth test on and depth writes off. 68 is CompositingMode.REPLACE.
            blendAlpha = new CompositingMode();
            blendAlpha.setDepthTestEnable(true);
            blendAlpha.setDepthWriteEnable(false);
            blendAlpha.setColorWriteEnable(true);
            blendAlpha.setAlphaWriteEnable(false);
            blendAlpha.setBlending(68);

            // Same depth settings as blendAlpha, but with blending 64, which is
            // CompositingMode.ALPHA.
            blendReplace = new CompositingMode();
            blendReplace.setDepthTestEnable(true);
            blendReplace.setDepthWriteEnable(false);
            blendReplace.setColorWriteEnable(true);
            blendReplace.setAlphaWriteEnable(false);
            blendReplace.setBlending(64);

            // Every road mesh is drawn with blendAlpha, the REPLACE mode, and does not write
            // depth.
            roadAppearance.setCompositingMode(blendAlpha);

            polyMode = new PolygonMode();
            polyMode.setPerspectiveCorrectionEnable(true);
            roadAppearance.setPolygonMode(polyMode);
            roadAppearance.setTexture(0, texture);

            rotation = new Transform();
            // The array reference is kept, not copied.
            billboards = bb;
        } finally {
            Trace.out(109, traceStart);
        }
    }

    static void release() {
        // After this, init must run again before any build or render, because both dereference
        // these static fields.
        long traceStart = Trace.in(110);
        try {
            crossPoints = null;
            upVector = null;
            rightVec = null;
            centerPos = null;
            forwardStep = null;
            stripIndices = null;
            stripLengths = null;
            stripIndexBuffer = null;
            blendReplace = null;
            blendAlpha = null;
            rotation = null;
            roadAppearance = null;
            polyMode = null;
            billboards = null;
            colorSets = null;
            laneRows = null;
            edgeLeftTmp = null;
            edgeRightTmp = null;
        } finally {
            Trace.out(110, traceStart);
        }
    }

    /**
     * -1 means nothing has been built yet, so the first build with any non-negative index does the
     * full work.
     */
    int segmentIndex = -1;

    /**
     * A sign type of -1 or less means no sign on that side; the lane fields choose which
     * cross-section point the sign stands on.
     */
    short leftBillboard;
    short leftBillboardLane;
    short rightBillboard;
    short rightBillboardLane;

    /**
     * Axis-aligned box of the two outermost points of every row; it is reset on each rebuild.
     */
    BoundingBox bounds;

    /**
     * Positions times 8, stored as shorts in the order strip, row, xyz; drawBillboards reads sign
     * positions back from this array.
     */
    short[] vertexData;
    VertexArray vertexArray;
    /**
     * Two shorts (u, v) per vertex, in the same vertex order as vertexData.
     */
    short[] texCoordData;
    VertexArray texCoordArray;
    VertexBuffer vertexBuffer;

    static int[] laneRows;
    /**
     * One value per strip, copied from profile indices 21-23 with the centre strip fixed at 1.
     */
    int[] laneSolid;

    /**
     * Two edges are added per row-to-row step, so it ends at 2 * sections, which is 4 or 2; each
     * array holds 16.
     */
    int edgeCount;
    Vec3[] leftEdges;
    Vec3[] rightEdges;
    static Vec3[] edgeLeftTmp;
    static Vec3[] edgeRightTmp;

    RoadSegmentMesh() {
        // All buffers are sized from the vertsPerStrip in force at construction, so meshes must be
        // created after setDetail.
        bounds = new BoundingBox();
        vertexData = new short[vertsPerStrip * 3 * 7];
        vertexArray = new VertexArray(vertsPerStrip * 7, 3, 2);
        vertexBuffer = new VertexBuffer();
        texCoordData = new short[vertsPerStrip * 2 * 7];
        texCoordArray = new VertexArray(vertsPerStrip * 7, 2, 2);
        laneSolid = new int[7];
        leftEdges = new Vec3[16];
        rightEdges = new Vec3[16];
        for (int e = 0; e < 16; e++) {
            leftEdges[e] = new Vec3();
            rightEdges[e] = new Vec3();
        }
    }

    void resetBounds() {
        long traceStart = Trace.in(111);
        try {
            // Sentinels of plus and minus 10000 let the first expandBounds call replace both
            // corners. Until a point is added, min stays above max.
            bounds.min.v[0] = 10000.0f;
            bounds.min.v[1] = 10000.0f;
            bounds.min.v[2] = 10000.0f;
            bounds.max.v[0] = -10000.0f;
            bounds.max.v[1] = -10000.0f;
            bounds.max.v[2] = -10000.0f;
        } finally {
            Trace.out(111, traceStart);
        }
    }

    void expandBounds(Vec3 pt) {
        long traceStart = Trace.in(112);
        try {
            // Each axis is checked independently, so one point can move both min and max.
            if (pt.v[0] < bounds.min.v[0]) {
                bounds.min.v[0] = pt.v[0];
            }
            if (pt.v[1] < bounds.min.v[1]) {
                bounds.min.v[1] = pt.v[1];
            }
            if (pt.v[2] < bounds.min.v[2]) {
                bounds.min.v[2] = pt.v[2];
            }
            if (pt.v[0] > bounds.max.v[0]) {
                bounds.max.v[0] = pt.v[0];
            }
            if (pt.v[1] > bounds.max.v[1]) {
                bounds.max.v[1] = pt.v[1];
            }
            if (pt.v[2] > bounds.max.v[2]) {
                bounds.max.v[2] = pt.v[2];
            }
        } finally {
            Trace.out(112, traceStart);
        }
    }

    void build(int segIndex, TrackSegment seg, TrackSegment prevSeg, TrackSegment nextSeg) {
        long traceStart = Trace.in(113);
        try {
            float yaw = seg.yawStep;
            float height = seg.startHeight;
            float slopeAngle = seg.slope;
            float slopeCurve = seg.curvature;
            short startProfile = seg.profileStart;
            short endProfile = seg.profileEnd;
            // Sign data is copied before the early return, so it refreshes even when the cached
            // geometry is reused.
            leftBillboard = seg.leftSignType;
            leftBillboardLane = seg.leftSignLane;
            rightBillboard = seg.rightSignType;
            rightBillboardLane = seg.rightSignLane;

            // Same index means the geometry is still valid; the finally block still closes the
            // trace.
            if (segmentIndex == segIndex) {
                return;
            }

            segmentIndex = segIndex;
            resetBounds();

            // The s values form the rightVec side of the first row, and the e values form the
            // opposite side.
            float sx0 = profiles[startProfile][0];
            float sy0 = profiles[startProfile][1];
            float sx1 = profiles[startProfile][2];
            float sy1 = profiles[startProfile][3];
            float sx2 = profiles[startProfile][4];
            float sy2 = profiles[startProfile][5];
            float sx3 = profiles[startProfile][6];
            float sy3 = profiles[startProfile][7];

            float ex0 = profiles[endProfile][0];
            float ey0 = profiles[endProfile][1];
            float ex1 = profiles[endProfile][2];
            float ey1 = profiles[endProfile][3];
            float ex2 = profiles[endProfile][4];
            float ey2 = profiles[endProfile][5];
            float ex3 = profiles[endProfile][6];
            float ey3 = profiles[endProfile][7];

            // Per-row increments: after sections steps each value reaches its index 8-15 entry.
            // For profile 4 with sections 2, sy1 goes 2, 7, 12.
            float dsx0 = (profiles[startProfile][8] - sx0) / sections;
            float dsx1 = (profiles[startProfile][10] - sx1) / sections;
            float dsx2 = (profiles[startProfile][12] - sx2) / sections;
            float dsx3 = (profiles[startProfile][14] - sx3) / sections;
            float dsy0 = (profiles[startProfile][9] - sy0) / sections;
            float dsy1 = (profiles[startProfile][11] - sy1) / sections;
            float dsy2 = (profiles[startProfile][13] - sy2) / sections;
            float dsy3 = (profiles[startProfile][15] - sy3) / sections;

            float dex0 = (profiles[endProfile][8] - ex0) / sections;
            float dex1 = (profiles[endProfile][10] - ex1) / sections;
            float dex2 = (profiles[endProfile][12] - ex2) / sections;
            float dex3 = (profiles[endProfile][14] - ex3) / sections;
            float dey0 = (profiles[endProfile][9] - ey0) / sections;
            float dey1 = (profiles[endProfile][11] - ey1) / sections;
            float dey2 = (profiles[endProfile][13] - ey2) / sections;
            float dey3 = (profiles[endProfile][15] - ey3) / sections;

            // Integer division happens before the float conversion: 30 / 4 = 7, 25 / 4 = 6, 37 / 4
            // = 9. The left edge follows profileStart and the right edge follows profileEnd.
            float roadLeftStart = profiles[startProfile][16] / 4;
            float roadRightStart = profiles[endProfile][16] / 4;
            float roadLeftEnd = profiles[startProfile][16] / 4;
            float roadRightEnd = profiles[endProfile][16] / 4;

            // If the previous segment's profile is narrower, this edge starts at that width and
            // tapers out. A previous width of 12 (3) into 30 (7) with sections 2 gives 3, 5, 7.
            if (prevSeg != null) {
                if (prevSeg.profileStart != seg.profileStart
                        && profiles[prevSeg.profileStart][16] < profiles[seg.profileStart][16]) {
                    roadLeftStart = profiles[prevSeg.profileStart][16] / 4;
                }
                if (prevSeg.profileEnd != seg.profileEnd
                        && profiles[prevSeg.profileEnd][16] < profiles[seg.profileEnd][16]) {
                    roadRightStart = profiles[prevSeg.profileEnd][16] / 4;
                }
            }
            // If the next segment's profile is narrower, the edge tapers down to its width by the
            // last row.
            if (nextSeg != null) {
                if (nextSeg.profileStart != seg.profileStart
                        && profiles[seg.profileStart][16] > profiles[nextSeg.profileStart][16]) {
                    roadLeftEnd = profiles[nextSeg.profileStart][16] / 4;
                }
                if (nextSeg.profileEnd != seg.profileEnd
                        && profiles[seg.profileEnd][16] > profiles[nextSeg.profileEnd][16]) {
                    roadRightEnd = profiles[nextSeg.profileEnd][16] / 4;
                }
            }

            float dRoadLeft = (roadLeftEnd - roadLeftStart) / sections;
            float dRoadRight = (roadRightEnd - roadRightStart) / sections;

            // Both vectors are copied and then advanced in place by the row loop.
            centerPos.set(seg.startPos);
            forwardStep.set(seg.startDir);
            edgeCount = 0;

            // One fixed yaw rotation about Y, applied repeatedly to forwardStep.
            rotation.setIdentity();
            rotation.postRotate(yaw, 0.0f, 1.0f, 0.0f);
            
            // Runs sections + 1 times, once per cross-section row.
            for (int row = 0; row < vertsPerStrip; row += 2) {
                // up × forward, normalised and scaled to length 4, so a profile x of 8 places a
                // point 32 units out. The vector stays horizontal because up is the Y axis.
                rightVec.cross(upVector, forwardStep);
                rightVec.normalize();
                rightVec.v[0] = rightVec.v[0] * 4.0f;
                rightVec.v[1] = rightVec.v[1] * 4.0f;
                rightVec.v[2] = rightVec.v[2] * 4.0f;
                
                // Points 0-3 step along -rightVec with the e values, and 4-7 step along +rightVec
                // with the s values in reverse order, so the indices run from one outer edge
                // across to the other.
                crossPoints[0].v[0] = centerPos.v[0] - ex0 * rightVec.v[0];
                crossPoints[0].v[1] = centerPos.v[1] + ey0;
                crossPoints[0].v[2] = centerPos.v[2] - ex0 * rightVec.v[2];
                crossPoints[1].v[0] = centerPos.v[0] - ex1 * rightVec.v[0];
                crossPoints[1].v[1] = centerPos.v[1] + ey1;
                crossPoints[1].v[2] = centerPos.v[2] - ex1 * rightVec.v[2];
                crossPoints[2].v[0] = centerPos.v[0] - ex2 * rightVec.v[0];
                crossPoints[2].v[1] = centerPos.v[1] + ey2;
                crossPoints[2].v[2] = centerPos.v[2] - ex2 * rightVec.v[2];
                crossPoints[3].v[0] = centerPos.v[0] - ex3 * rightVec.v[0];
                crossPoints[3].v[1] = centerPos.v[1] + ey3;
                crossPoints[3].v[2] = centerPos.v[2] - ex3 * rightVec.v[2];
                crossPoints[4].v[0] = centerPos.v[0] + sx3 * rightVec.v[0];
                crossPoints[4].v[1] = centerPos.v[1] + sy3;
                crossPoints[4].v[2] = centerPos.v[2] + sx3 * rightVec.v[2];
                crossPoints[5].v[0] = centerPos.v[0] + sx2 * rightVec.v[0];
                crossPoints[5].v[1] = centerPos.v[1] + sy2;
                crossPoints[5].v[2] = centerPos.v[2] + sx2 * rightVec.v[2];
                crossPoints[6].v[0] = centerPos.v[0] + sx1 * rightVec.v[0];
                crossPoints[6].v[1] = centerPos.v[1] + sy1;
                crossPoints[6].v[2] = centerPos.v[2] + sx1 * rightVec.v[2];
                crossPoints[7].v[0] = centerPos.v[0] + sx0 * rightVec.v[0];
                crossPoints[7].v[1] = centerPos.v[1] + sy0;
                crossPoints[7].v[2] = centerPos.v[2] + sx0 * rightVec.v[2];

                // Strip col joins point col + 1 (even vertex) and point col (odd vertex) of this
                // row. The ×8 short fixed point holds only about ±4095 world units.
                for (int col = 0; col < 7; col++) {
                    vertexData[row * 3 + 0 + col * vertsPerStrip * 3] = (short) (8.0f * crossPoints[col + 1].v[0]);
                    vertexData[row * 3 + 1 + col * vertsPerStrip * 3] = (short) (8.0f * crossPoints[col + 1].v[1]);
                    vertexData[row * 3 + 2 + col * vertsPerStrip * 3] = (short) (8.0f * crossPoints[col + 1].v[2]);
                    vertexData[row * 3 + 3 + col * vertsPerStrip * 3] = (short) (8.0f * crossPoints[col + 0].v[0]);
                    vertexData[row * 3 + 4 + col * vertsPerStrip * 3] = (short) (8.0f * crossPoints[col + 0].v[1]);
                    vertexData[row * 3 + 5 + col * vertsPerStrip * 3] = (short) (8.0f * crossPoints[col + 0].v[2]);
                }

                // Shifts the previous edge point into slot 0; edge points are flattened to y = 0.
                edgeLeftTmp[0].set(edgeLeftTmp[1]);
                // Left edge sits at +roadLeftStart * rightVec, so a width of 7 lies 28 units out.
                edgeLeftTmp[1].v[0] = centerPos.v[0] + roadLeftStart * rightVec.v[0];
                edgeLeftTmp[1].v[1] = 0.0f;
                edgeLeftTmp[1].v[2] = centerPos.v[2] + roadLeftStart * rightVec.v[2];
                edgeRightTmp[0].set(edgeRightTmp[1]);
                edgeRightTmp[1].v[0] = centerPos.v[0] - roadRightStart * rightVec.v[0];
                edgeRightTmp[1].v[1] = 0.0f;
                edgeRightTmp[1].v[2] = centerPos.v[2] - roadRightStart * rightVec.v[2];
                
                // From the second row on, adds one left edge from the previous to the current
                // point, and one right edge stored reversed, with leftEdges taking the current
                // point.
                if (row > 0) {
                    leftEdges[edgeCount].set(edgeLeftTmp[0]);
                    rightEdges[edgeCount].set(edgeLeftTmp[1]);
                    edgeCount++;
                    rightEdges[edgeCount].set(edgeRightTmp[0]);
                    leftEdges[edgeCount].set(edgeRightTmp[1]);
                    edgeCount++;
                }

                // Only the two outermost points, 0 and 7, of each row grow the box.
                expandBounds(crossPoints[0]);
                expandBounds(crossPoints[7]);

                // Sets y to the height accumulated so far, then adds the step, so the next row's y
                // is that height plus forwardStep's y.
                centerPos.v[1] = height;
                centerPos.add(centerPos, forwardStep);

                // Slope integrates curvature, height integrates slope, and direction turns by yaw
                // at each sub-step. Between rows that is 2 × 4 = 8 sub-steps at detail 3 and 1 × 8
                // = 8 at detail 4, the same total.
                for (int v = 0; v < lengthSteps / 2; v++) {
                    height += slopeAngle;
                    slopeAngle += slopeCurve;

                    rotation.transform(forwardStep.v);
                }

                // Linear interpolation of the cross-section toward the profile's last-row values.
                sx0 += dsx0;
                sy0 += dsy0;
                sx1 += dsx1;
                sy1 += dsy1;
                sx2 += dsx2;
                sy2 += dsy2;
                sx3 += dsx3;
                sy3 += dsy3;
                ex0 += dex0;
                ey0 += dey0;
                ex1 += dex1;
                ey1 += dey1;
                ex2 += dex2;
                ey2 += dey2;
                ex3 += dex3;
                ey3 += dey3;
                roadLeftStart += dRoadLeft;
                roadRightStart += dRoadRight;
            }

            vertexArray.set(0, vertsPerStrip * 7, vertexData);
            // The 0.125 scale undoes the ×8 fixed point.
            vertexBuffer.setPositions(vertexArray, 0.125f, null);

            // Mirrored around the centre strip: strips 0 and 6 use index 20, and strips 2 and 4
            // use index 18. Strip 3 uses column 5 when centerMarking is non-zero, otherwise 0.
            laneRows[0] = profiles[endProfile][20];
            laneRows[1] = profiles[endProfile][19];
            laneRows[2] = profiles[endProfile][18];
            laneRows[3] = seg.centerMarking == 0 ? 0 : 5;
            laneRows[4] = profiles[startProfile][18];
            laneRows[5] = profiles[startProfile][19];
            laneRows[6] = profiles[startProfile][20];

            // Each texture column is 32 texels wide with a 1-texel inset: laneRows 2 gives 65 to
            // 95, about 0.254 to 0.371 after the 1/256 scale.
            for (int col = 0; col < 7; col++) {
                short texU0;
                short texU1;
                // Strips 0-2 swap the two U ends, so the texture is mirrored across the centre
                // line.
                if (col < 3) {
                    texU0 = (short) (1 + laneRows[col] * 32);
                    texU1 = (short) (31 + laneRows[col] * 32);
                } else {
                    texU1 = (short) (1 + laneRows[col] * 32);
                    texU0 = (short) (31 + laneRows[col] * 32);
                }
                
                // Per row, index 0 and 1 are (u, v) of the even vertex and index 2 and 3 are (u,
                // v) of the odd vertex; both vertices share v.
                for (int row = 0; row < vertsPerStrip; row += 2) {
                    texCoordData[row * 2 + 0 + col * vertsPerStrip * 2] = texU1;
                    texCoordData[row * 2 + 2 + col * vertsPerStrip * 2] = texU0;

                    short texV;
                    if (useVertexColors) {
                        // With vertex colours, v runs 0 to 511 over the segment (0, 255, 511 at
                        // detail 3), about two repeats after scaling. Without them the divisor is
                        // four times larger, giving 0, 63, 127.
                        texV = (short) (511 * row / (2 * sections));
                    } else {
                        texV = (short) (511 * row / (2 * sections * 4));
                    }

                    // Odd segment indices shift v by 128, half a texture repeat.
                    if ((segIndex & 1) != 0) {
                        texV += 128;
                    }
                    short texV0 = texV;
                    texCoordData[row * 2 + 3 + col * vertsPerStrip * 2] = texV0;
                    texCoordData[row * 2 + 1 + col * vertsPerStrip * 2] = texV0;
                }
            }

            texCoordArray.set(0, vertsPerStrip * 7, texCoordData);
            // 0.00390625 is 1/256.
            vertexBuffer.setTexCoords(0, texCoordArray, 0.00390625f, null);

            if (useVertexColors) {
                // Consecutive indices take consecutive sets, whose boundary rows match, including
                // the wrap from 7 to 0. segIndex must be non-negative for the modulo to give a
                // valid index.
                vertexBuffer.setColors(colorSets[segmentIndex % 8].array);
            }

            // Mirrored like laneRows: the outer strips use index 21, the inner ones 23, and the
            // centre strip is always 1.
            laneSolid[0] = profiles[endProfile][21];
            laneSolid[1] = profiles[endProfile][22];
            laneSolid[2] = profiles[endProfile][23];
            laneSolid[3] = 1;
            laneSolid[4] = profiles[startProfile][23];
            laneSolid[5] = profiles[startProfile][22];
            laneSolid[6] = profiles[startProfile][21];
        } finally {
            Trace.out(113, traceStart);
        }
    }

    static void renderAll(Graphics3D g3d, VertexBuffer[] buffers, int count, Transform xform) {
        // The shared stripIndexBuffer indexes vertsPerStrip * 7 vertices, so every buffer passed
        // here needs that layout.
        g3d.renderBatch(buffers, stripIndexBuffer, roadAppearance, xform, count);
    }

    void render(Graphics3D g3d, Transform xform) {
        long traceStart = Trace.in(114);
        try {
            // Requires init and a prior build on this mesh.
            g3d.render(vertexBuffer, stripIndexBuffer, roadAppearance, xform);
        } finally {
            Trace.out(114, traceStart);
        }
    }

    private static boolean isStaticSprite(int type) {
        // Only type 6 counts as static: it keeps frame 0 and gets the larger near-cull distance.
        return type == 6;
    }

    private static boolean isMarkerSprite(int type) {
        // Types 3 and 5 are sized from fixed world heights, 4.0 and 1.6.
        return type == 3 || type == 5;
    }

    private static float nearCull(int type) {
        // Minimum view depth before a sprite is drawn: 6 units for static sprites, 1 for the rest.
        return isStaticSprite(type) ? 6.0f : 1.0f;
    }

    static final float STATIC_CHECKPOINT_HEIGHT = 1.6f;
    static final float STATIC_FINISH_HEIGHT = 4.0f;
    static final float STATIC_PERSON_HEIGHT = 3.5f;
    static final float TREE_WORLD_HEIGHT = 11.0f;
    static final float BUSH_WORLD_HEIGHT = 4.0f;
    /**
     * Frames up to 30 px tall get the fixed 4.0 world height; taller frames scale from the 64 px
     * reference.
     */
    static final int BUSH_MAX_ART_HEIGHT = 30;
    static final float TREE_ART_REF = 64.0f;
    // Upper bound for a sprite's on-screen height, in multiples of the viewport height
    static final float MAX_SPRITE_VIEW_HEIGHTS = 3.0f;

    static int spriteTargetHeight(int frameHeightPx, int viewH, float depth) {
        long traceStart = Trace.in(220);
        try {
            // World height × viewH / 2 × √3 / depth, with depth clamped to at least 1. For a 64 px
            // frame, viewH 200 and depth 20: 11 × 173.2 / 20 = 95.26, which rounds to 95.
            int scaled = Math.round(spriteWorldHeight(frameHeightPx)
                    * (viewH * 0.5f * 1.7320508f) / Math.max(1.0f, depth));
            // Capped at three viewport heights, 600 px for viewH 200, and never below 2.
            int cap = Math.round(viewH * MAX_SPRITE_VIEW_HEIGHTS);
            return Math.max(2, Math.min(scaled, cap));
        } finally {
            Trace.out(220, traceStart);
        }
    }

    // Picks the smallest non-empty frame that is at least targetHeight tall
    static int lodFrameFor(short[] frameHeight, int targetHeight) {
        long traceStart = Trace.in(221);
        try {
            // Heights {64, 32, 16} with target 20 give frame 1; target 100 matches nothing and
            // gives 0.
            int bestFrame = 0;
            int bestHeight = Integer.MAX_VALUE;
            for (int i = 0; i < frameHeight.length; i++) {
                short h = frameHeight[i];
                // The strict < keeps the first of equal heights; zero or negative entries are
                // skipped.
                if (h > 0 && h >= targetHeight && h < bestHeight) {
                    bestFrame = i;
                    bestHeight = h;
                }
            }
            return bestFrame;
        } finally {
            Trace.out(221, traceStart);
        }
    }

    static float spriteWorldHeight(int frameHeightPx) {
        long traceStart = Trace.in(501);
        try {
            // 30 px gives 4.0, 31 px gives 11 × 31 / 64 ≈ 5.33, 64 px gives 11. The division is
            // done in float.
            if (frameHeightPx <= BUSH_MAX_ART_HEIGHT) {
                return BUSH_WORLD_HEIGHT;
            }
            return TREE_WORLD_HEIGHT * (frameHeightPx / TREE_ART_REF);
        } finally {
            Trace.out(501, traceStart);
        }
    }

    /**
     * Homogeneous (x, y, z, w) scratch shared by every mesh for projection.
     */
    static float[] projTemp = {0, 0, 0, 0};

    void drawBillboards(Graphics3D g3d, Graphics g, Transform proj, Transform viewProj, Vec3 camPos) {
        // Must follow build, because sign positions are read back from vertexData.
        long traceStart = Trace.in(115);
        try {
            float dx;
            float dy;
            float dz;
            float dist;
            int animFrame;
            float projX;
            float projY;
            int targetH;

            if (leftBillboard > -1) {
                // The left sign sits on the last row's even vertex of strip 3 + lane, which is
                // crossPoints[4 + lane]; lane 0-3 gives points 4-7. Dividing by 8 undoes the fixed
                // point.
                projTemp[0] = vertexData[(vertsPerStrip - 2) * 3 + vertsPerStrip * 3 * (3 + leftBillboardLane) + 0] / 8.0f;
                projTemp[1] = vertexData[(vertsPerStrip - 2) * 3 + vertsPerStrip * 3 * (3 + leftBillboardLane) + 1] / 8.0f;
                projTemp[2] = vertexData[(vertsPerStrip - 2) * 3 + vertsPerStrip * 3 * (3 + leftBillboardLane) + 2] / 8.0f;
                projTemp[3] = 1.0f;
                
                dx = projTemp[0] - camPos.v[0];
                dy = projTemp[1] - camPos.v[1];
                dz = projTemp[2] - camPos.v[2];
                dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                
                // Into camera space, where z is negative in front of the viewer.
                viewProj.transform(projTemp);
                
                // Drawn only between the near-cull depth (1 or 6) and 4096 units.
                if (projTemp[2] < -nearCull(leftBillboard) && projTemp[2] > -4096.0f) {
                    animFrame = 0;
                    if (animFrame > 5) {
                        animFrame = 5;
                    }
                    if (animFrame < 0) {
                        animFrame = 0;
                    }
                    if (isStaticSprite(leftBillboard)) {
                        animFrame = 0;
                    }
                    
                    // Positive view depth, kept for sizing before proj overwrites the vector.
                    projX = -projTemp[2];
                    proj.transform(projTemp);
                    
                    // Maps NDC z from -1..1 to the 0..1 depth passed to the sprite.
                    float depthBuffer = projTemp[2] / projTemp[3] * 0.5f + 0.5f;
                    projTemp[0] = projTemp[0] / projTemp[3];
                    projTemp[1] = projTemp[1] / projTemp[3];
                    // NDC x of -1 maps to viewX and +1 to viewX + 2 * halfW. y is flipped, so NDC
                    // (0, 0) lands at (viewX + halfW, viewY + halfH).
                    projTemp[0] = (projTemp[0] + 1.0f) * halfW + viewX;
                    projTemp[1] = (-projTemp[1] + 1.0f) * halfH + viewY;
                    
                    targetH = billboardDisplayHeight(leftBillboard, animFrame, projX);

                    if (!isStaticSprite(leftBillboard)) {
                        // Non-static sprites take the smallest frame at least as tall as the
                        // target height.
                        animFrame = lodFrameFor(billboards[leftBillboard].frameHeight, targetH);
                    }
                    
                    billboards[leftBillboard].drawDepthTested(g3d, g, Math.round(projTemp[0]), Math.round(projTemp[1]), animFrame, depthBuffer, targetH);
                    // Restores the clip to the viewport after each sprite draw.
                    g.setClip(viewX, viewY, viewW, viewH);
                }
            }

            if (rightBillboard > -1) {
                // The right sign uses the odd vertex of strip 3 - lane, which is crossPoints[3 -
                // lane]; lane 0-3 gives points 3-0 on the opposite side.
                projTemp[0] = vertexData[(vertsPerStrip - 2) * 3 + vertsPerStrip * 3 * (3 - rightBillboardLane) + 3] / 8.0f;
                projTemp[1] = vertexData[(vertsPerStrip - 2) * 3 + vertsPerStrip * 3 * (3 - rightBillboardLane) + 4] / 8.0f;
                projTemp[2] = vertexData[(vertsPerStrip - 2) * 3 + vertsPerStrip * 3 * (3 - rightBillboardLane) + 5] / 8.0f;
                projTemp[3] = 1.0f;
                
                dx = projTemp[0] - camPos.v[0];
                dy = projTemp[1] - camPos.v[1];
                dz = projTemp[2] - camPos.v[2];
                dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                
                viewProj.transform(projTemp);
                
                // Same depth window and screen mapping as for the left sign.
                if (projTemp[2] < -nearCull(rightBillboard) && projTemp[2] > -4096.0f) {
                    animFrame = 0;
                    if (animFrame > 5) {
                        animFrame = 5;
                    }
                    if (animFrame < 0) {
                        animFrame = 0;
                    }
                    if (isStaticSprite(rightBillboard)) {
                        animFrame = 0;
                    }
                    
                    projX = -projTemp[2];
                    proj.transform(projTemp);
                    
                    float depthBuffer = projTemp[2] / projTemp[3] * 0.5f + 0.5f;
                    projTemp[0] = projTemp[0] / projTemp[3];
                    projTemp[1] = projTemp[1] / projTemp[3];
                    projTemp[0] = (projTemp[0] + 1.0f) * halfW + viewX;
                    projTemp[1] = (-projTemp[1] + 1.0f) * halfH + viewY;
                    
                    targetH = billboardDisplayHeight(rightBillboard, animFrame, projX);

                    if (!isStaticSprite(rightBillboard)) {
                        animFrame = lodFrameFor(billboards[rightBillboard].frameHeight, targetH);
                    }
                    
                    billboards[rightBillboard].drawDepthTested(g3d, g, Math.round(projTemp[0]), Math.round(projTemp[1]), animFrame, depthBuffer, targetH);
                    g.setClip(viewX, viewY, viewW, viewH);
                }
            }
        } finally {
            Trace.out(115, traceStart);
        }
    }

    private int billboardDisplayHeight(int type, int animFrame, float depth) {
        long traceStart = Trace.in(116);
        try {
            // Type 3 uses 4.0 units and type 5 uses 1.6. With viewH 200 and depth 20, type 3 gives
            // 4 × 173.2 / 20 = 34.6, which rounds to 35, clamped to the range 2-600.
            if (isMarkerSprite(type)) {
                float worldHeight = type == 3 ? STATIC_FINISH_HEIGHT : STATIC_CHECKPOINT_HEIGHT;
                int scaled = Math.round(worldHeight * (viewH * 0.5f * 1.7320508f) / Math.max(1.0f, depth));
                int cap = Math.round(viewH * MAX_SPRITE_VIEW_HEIGHTS);
                return Math.max(2, Math.min(scaled, cap));
            }
            if (isStaticSprite(type)) {
                // Uses halfH, so an odd viewH rounds down. With halfH 100 and depth 10: 3.5 ×
                // 173.2 / 10 = 60.6, which rounds to 61, clamped to the range 3 to viewH.
                int scaled = Math.round(STATIC_PERSON_HEIGHT * (halfH * 1.7320508f) / Math.max(1.0f, depth));
                return Math.max(3, Math.min(scaled, viewH));
            }
            // All other types are sized from frame 0's pixel height through spriteWorldHeight.
            return spriteTargetHeight(billboards[type].frameHeight[0], viewH, depth);
        } finally {
            Trace.out(116, traceStart);
        }
    }
}
