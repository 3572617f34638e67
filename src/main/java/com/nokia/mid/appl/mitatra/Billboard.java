/*
 * Keeps one sprite sheet with six frame rectangles and draws a frame as a flat bottom-centred
 * sprite or scaled and depth-tested against a 3D scene. The constructor reads the rectangle table
 * and copies each frame's pixels. It precomputes per-row opaque runs, then uploads the whole sheet
 * as a power-of-two texture with per-frame UV bounds. drawDepthTested first offers the frame to
 * Graphics3D as a textured billboard and otherwise falls back to software drawing from the copied
 * pixels and runs.
 */
package com.nokia.mid.appl.mitatra;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

import mitatra.core.RLog;

class Billboard {
    short[] frameX = new short[6];
    short[] frameY = new short[6];
    short[] frameWidth = new short[6];
    short[] frameHeight = new short[6];
    Image sheet;
    int[][] framePixels = new int[6][];
    int[][][] opaqueRuns = new int[6][][];
    Texture2D gpuTexture;
    /**
     * Per frame: u0, v0, u1, v1 in the padded texture's 0..1 space.
     */
    float[][] frameUvs = new float[6][4];

    Billboard(String imageName, String dataName) {
        // The table comes from a class resource; a missing one arrives below as null.
        this(RallyGame.loadImage(imageName), Billboard.class.getResourceAsStream(dataName), dataName);
    }

    /** Builds a billboard from an already loaded sheet and its frame rectangle table. */
    Billboard(Image image, InputStream rectangles) {
        this(image, rectangles, "(map sprite)");
    }

    private Billboard(Image image, InputStream resource, String dataName) {
        this.sheet = image;

        try {
            InputStream input = resource;
            if (input == null) {
                // A null stream becomes an IOException so the catch below logs it like a read
                // failure.
                throw new IOException("missing resource " + dataName);
            }
            for(int i = 0; i < 6; ++i) {
                // Each value is two bytes, low byte first; 24 values in all: six X, six Y, six
                // widths, then six heights.
                this.frameX[i] = (short)(input.read() + input.read() * 256);
            }

            for(int i = 0; i < 6; ++i) {
                this.frameY[i] = (short)(input.read() + input.read() * 256);
            }

            for(int i = 0; i < 6; ++i) {
                this.frameWidth[i] = (short)(input.read() + input.read() * 256);
            }

            for(int i = 0; i < 6; ++i) {
                this.frameHeight[i] = (short)(input.read() + input.read() * 256);
            }

            input.close();

            for(int i = 0; i < 6; ++i) {
                short w = this.frameWidth[i];
                short h = this.frameHeight[i];
                // Frames of zero or negative size get no pixels or runs, and drawDepthTested skips
                // them.
                if (w > 0 && h > 0) {
                    this.framePixels[i] = new int[w * h];
                    this.sheet.getRGB(this.framePixels[i], 0, w, this.frameX[i], this.frameY[i], w, h);
                    // Per row, the [start, end) pairs of non-transparent pixel runs.
                    this.opaqueRuns[i] = new int[h][];

                    for(int y = 0; y < h; ++y) {
                        ArrayList<Integer> runs = new ArrayList();
                        int x = 0;

                        while(x < w) {
                            // >>> 24 takes the alpha byte; only alpha 0 ends a run, so partly
                            // transparent pixels count as opaque.
                            while(x < w && this.framePixels[i][y * w + x] >>> 24 == 0) {
                                ++x;
                            }

                            if (x == w) {
                                break;
                            }

                            int start = x++;

                            while(x < w && this.framePixels[i][y * w + x] >>> 24 != 0) {
                                ++x;
                            }

                            // E.g. a row with alpha 0, 0, 255, 255, 0, 255 yields 2, 4, 5, 6.
                            runs.add(start);
                            runs.add(x);
                        }

                        int[] row = new int[runs.size()];

                        for(int run = 0; run < row.length; ++run) {
                            row[run] = runs.get(run);
                        }

                        this.opaqueRuns[i][y] = row;
                    }
                }
            }

            // Sides are padded to powers of two, e.g. 300×100 becomes 512×128; the sheet is copied
            // top-left with row stride tw, and the zero-filled rest stays transparent because the
            // image keeps alpha.
            int tw = nextPowerOfTwo(this.sheet.getWidth());
            int th = nextPowerOfTwo(this.sheet.getHeight());
            int[] texPixels = new int[tw * th];
            this.sheet.getRGB(texPixels, 0, tw, 0, 0, this.sheet.getWidth(), this.sheet.getHeight());
            Image texImage = Image.createRGBImage(texPixels, tw, th, true);
            // Image2D format 100 is RGBA.
            this.gpuTexture = new Texture2D(new Image2D(100, texImage));

            for(int i = 0; i < 6; ++i) {
                // UVs divide by the padded size, so a frame at x 256 and 64 wide in a 512-wide
                // texture spans u 0.5 to 0.625.
                this.frameUvs[i][0] = (float)this.frameX[i] / (float)tw;
                this.frameUvs[i][1] = (float)this.frameY[i] / (float)th;
                this.frameUvs[i][2] = (float)(this.frameX[i] + this.frameWidth[i]) / (float)tw;
                this.frameUvs[i][3] = (float)(this.frameY[i] + this.frameHeight[i]) / (float)th;
            }
        } catch (IOException e) {
            // After a failure the object keeps whatever was filled; frames left without pixels are
            // skipped by drawDepthTested.
            RLog.caught("Billboard.Billboard", e);
        }

    }

    void draw(Graphics g, int cx, int bottomY, int frame) {
        short w = this.frameWidth[frame];
        short h = this.frameHeight[frame];
        // Native size, bottom edge centred on (cx, bottomY).
        g.drawRegion(this.sheet, this.frameX[frame], this.frameY[frame], w, h, cx - w / 2, bottomY - h);
    }

    /**
     * Draw one frame scaled to targetHeight (aspect-preserved), depth-tested against the 3D
     * scene. Queued as a textured billboard when possible, otherwise drawn in software if the
     * depth map is valid.
     */
    void drawDepthTested(Graphics3D g3d, Graphics target, int cx, int bottomY, int frame, float viewDepth, int targetHeight) {
        short w = this.frameWidth[frame];
        short h = this.frameHeight[frame];
        int[] pixels = this.framePixels[frame];
        if (pixels == null) {
            return;
        }

        int dh = targetHeight > 0 ? targetHeight : h;
        // The aspect ratio is kept, e.g. a 40×60 frame at target height 30 becomes 20×30; a target
        // of zero or less keeps the native size.
        int dw = targetHeight > 0 ? Math.max(1, Math.round((float)w * ((float)dh / h))) : w;
        // true means the 3D path took the frame. Otherwise software depth testing runs only while
        // the depth map is valid, and the frame is dropped if it is not.
        if (g3d.queueBillboard(target, this.gpuTexture, this.frameUvs[frame], pixels,
                this.opaqueRuns[frame], w, h, dw, dh, cx - dw / 2, bottomY - dh, viewDepth)) {
            return;
        }
        if (!g3d.isDepthMapValid()) {
            return;
        }
        g3d.drawDepthTestedImageScaled(target, pixels, this.opaqueRuns[frame], w, h, dw, dh, cx - dw / 2, bottomY - dh, viewDepth);
    }

    private static int nextPowerOfTwo(int v) {
        int n;
        // Smallest power of two not below v, 1 for v ≤ 1, capped at 2^30 so the shift cannot
        // overflow.
        for(n = 1; n < v && n < 1073741824; n <<= 1) {
        }

        return n;
    }
}
