package mitatra.core;

import java.util.function.IntConsumer;

import mitatra.desktop.Platform;

/**
 * Software FXAA-style post-process anti-aliasing. Reads a framebuffer
 * ({@code src}) and writes an anti-aliased destination buffer ({@code dst}).
 *
 * The implementation is a simplified FXAA:
 * 1. Compute luminance for each pixel.
 * 2. Detect edges by measuring local luminance contrast.
 * 3. Blend pixels along the detected edge direction.
 * 4. Use the source buffer as the input to blending to avoid writing
 *    blended colors back into a buffer that is still being sampled.
 */
public final class Fxaa {
    private Fxaa() {
    }

    // ============================================================================
    // Parallel dispatch (one Platform.parallelFor per post-process pass)
    // ============================================================================

    private interface Band {
        void run(int yFrom, int yTo);
    }

    private static int threads() {
        // The worker count is clamped to the range 1..8.
        return Math.max(1, Math.min(8, Platform.workers()));
    }

    private static void run(int rows, final Band job) {
        if (rows <= 0) {
            return;
        }
        int nt = threads();
        // Splitting starts at 96 rows with bands of at least 32 rows. For 720 rows and 8 workers
        // this gives min(16, 22) = 16 chunks.
        int chunks = nt > 1 && rows >= 96 ? Math.min(nt * 2, rows / 32) : 1;
        if (chunks <= 1) {
            job.run(0, rows);
            return;
        }
        // Ceiling division covers every row. For 100 rows in 3 chunks, per is 34, giving bands
        // 0-34, 34-68 and 68-100.
        final int per = (rows + chunks - 1) / chunks;
        Platform.parallelFor((chunks), new IntConsumer() {
            @Override
            public void accept(int c) {
                int y0 = c * per;
                int y1 = Math.min(rows, y0 + per);
                // A trailing chunk can start past the last row and is then skipped.
                if (y0 < y1) {
                    job.run(y0, y1);
                }
            }
        });
    }

    /**
     * A shared buffer that only grows; apply is synchronized so concurrent calls never share it.
     */
    private static float[] luma = new float[0];

    /**
     * Anti-aliases {@code src} into {@code dst}.
     *
     * @param src source 0xAARRGGBB pixels, size {@code w*h}
     * @param dst destination 0xAARRGGBB buffer, size {@code w*h}
     * @param w frame width
     * @param h frame height
     * @param quality 0 = off; 2 uses the stricter thresholds and longer edge
     *            search, other positive values the lighter settings
     */
    public static synchronized void apply(final int[] src, final int[] dst, final int w, final int h, int quality) {
        final int n = w * h;
        // Copied first so dst is complete even when AA is skipped, and so the border rows and
        // columns, which the main pass never touches, keep the source colours.
        System.arraycopy(src, 0, dst, 0, n);
        if (quality <= 0 || w < 4 || h < 4 || src.length < n || dst.length < n) {
            return;
        }
        if (luma.length < n) {
            luma = new float[n];
        }
        // Luma pass (w*h independent pixels → parallel over rows).
        final float[] lumaBuf = luma;
        // Edge thresholds: higher = fewer pixels treated as edges (faster),
        // lower = more AA (higher quality).
        final float threshold = (quality == 2) ? 0.125f : 0.166f;
        final float thresholdMin = (quality == 2) ? 0.0625f : 0.0833f;
        final float quality_factor = (quality == 2) ? 1.0f : 0.75f;
        final int maxSearch = (quality == 2) ? 20 : 12;
        run(h, new Band() { public void run(int y0, int y1) {
            for (int y = y0; y < y1; y++) {
                int row = y * w;
                for (int x = 0; x < w; x++) {
                    int c = src[row + x];
                    float r = ((c >> 16) & 0xFF);
                    float g = ((c >> 8) & 0xFF);
                    float b = (c & 0xFF);
                    // Luminance weights of 0.299, 0.587 and 0.114, scaled to the range 0..1.
                    lumaBuf[row + x] = (0.299f * r + 0.587f * g + 0.114f * b) * (1.0f / 255.0f);
                }
            }
        }});
        // Main AA pass over interior pixels.
        run(h - 2, new Band() { public void run(int y0, int y1) {
            // Bands are over h-2 rows and shifted by one, so only rows 1..h-2 are processed. That
            // keeps every 3×3 neighbour inside the frame.
            for (int y = y0 + 1; y < y1 + 1; y++) {
                for (int x = 1; x < w - 1; x++) {
                    pixel(src, dst, lumaBuf, w, h, x, y, threshold, thresholdMin, quality_factor, maxSearch);
                }
            }
        }});
    }

    private static void pixel(int[] src, int[] dst, float[] luma, int w, int h, int x, int y, float threshold, float thresholdMin, float qfactor, int maxSearch) {
        final int idx = y * w + x;
        final float cLuma = luma[idx];
        final float nLuma = luma[idx - w];
        final float sLuma = luma[idx + w];
        final float wLuma = luma[idx - 1];
        final float eLuma = luma[idx + 1];
        final float maxL = Math.max(cLuma, Math.max(Math.max(nLuma, sLuma), Math.max(wLuma, eLuma)));
        final float minL = Math.min(cLuma, Math.min(Math.min(nLuma, sLuma), Math.min(wLuma, eLuma)));
        final float localRange = maxL - minL;
        // Quick reject: non-edge pixels keep the unblended source colour.
        if (localRange < Math.max(thresholdMin, maxL * threshold)) {
            return;
        }
        // Fetch the rest of the 3×3 neighbourhood.
        final float nwLuma = luma[idx - w - 1];
        final float neLuma = luma[idx - w + 1];
        final float swLuma = luma[idx + w - 1];
        final float seLuma = luma[idx + w + 1];
        // Determine edge direction (horizontal vs vertical).
        final float edgeH = Math.abs(-2.0f * wLuma + (nwLuma + swLuma)) + Math.abs(-2.0f * cLuma + (nLuma + sLuma)) * 2.0f + Math.abs(-2.0f * eLuma + (neLuma + seLuma));
        final float edgeV = Math.abs(-2.0f * nLuma + (nwLuma + neLuma)) + Math.abs(-2.0f * cLuma + (wLuma + eLuma)) * 2.0f + Math.abs(-2.0f * sLuma + (swLuma + seLuma));
        // Horizontal means the luma changes most between rows, so the edge runs along x.
        final boolean horizontal = edgeH >= edgeV;
        // Pick the two opposite neighbours along the edge-perpendicular axis.
        float lumaN1, lumaN2;
        if (horizontal) {
            lumaN1 = nLuma;
            lumaN2 = sLuma;
        } else {
            lumaN1 = wLuma;
            lumaN2 = eLuma;
        }
        final float gradient1 = lumaN1 - cLuma;
        final float gradient2 = lumaN2 - cLuma;
        final boolean is1Steepest = Math.abs(gradient1) >= Math.abs(gradient2);
        final float gradientScaled = 0.25f * Math.max(Math.abs(gradient1), Math.abs(gradient2));
        final float lumaLocalAvg = 0.5f * ((is1Steepest ? lumaN1 : lumaN2) + cLuma);
        // Direction of the walk (perpendicular to edge).
        final int stepDir = horizontal ? (is1Steepest ? -w : w) : (is1Steepest ? -1 : 1);
        // Along-edge stride and the axis coordinate that travels along the edge.
        final int stepAlong = horizontal ? 1 : w;
        final int posAlong = horizontal ? x : y;
        final int limitAlong = horizontal ? w : h;
        int steps1 = 1, steps2 = 1;
        // Check if endpoints are already past the edge.
        float diff1 = 0.5f * (luma[idx - stepAlong] + luma[idx + stepDir - stepAlong]) - lumaLocalAvg;
        float diff2 = 0.5f * (luma[idx + stepAlong] + luma[idx + stepDir + stepAlong]) - lumaLocalAvg;
        // An end is reached once the averaged luma moves at least a quarter of the steepest
        // gradient away from the local average.
        boolean end1 = Math.abs(diff1) >= gradientScaled;
        boolean end2 = Math.abs(diff2) >= gradientScaled;
        for (int i = 1; i < maxSearch && (!end1 || !end2); i++) {
            if (!end1) {
                // The walk stops at the frame edge on this axis, so samples never wrap into
                // another row.
                if (posAlong - steps1 - 1 >= 0) {
                    steps1 += 1;
                    final int sampleIdx = idx - steps1 * stepAlong;
                    diff1 = 0.5f * (luma[sampleIdx] + luma[sampleIdx + stepDir]) - lumaLocalAvg;
                    end1 = Math.abs(diff1) >= gradientScaled;
                } else {
                    end1 = true;
                }
            }
            if (!end2) {
                if (posAlong + steps2 + 1 < limitAlong) {
                    steps2 += 1;
                    final int sampleIdx = idx + steps2 * stepAlong;
                    diff2 = 0.5f * (luma[sampleIdx] + luma[sampleIdx + stepDir]) - lumaLocalAvg;
                    end2 = Math.abs(diff2) >= gradientScaled;
                } else {
                    end2 = true;
                }
            }
        }
        // Compute blend factor.
        final boolean pixelOnBrightSide = (cLuma - lumaLocalAvg) < 0.0f;
        final boolean end1Correct = (diff1 < 0.0f) != pixelOnBrightSide;
        final boolean end2Correct = (diff2 < 0.0f) != pixelOnBrightSide;
        final boolean closestEnd1 = steps1 < steps2;
        final float pixelOffset = Math.min(steps1, steps2);
        // The offset comes from the nearer end, and is applied only if that end's luma lies on the
        // opposite side of the average from the pixel. With steps of 2 and 6 the offset is 0.5 -
        // 2/8 = 0.25.
        final float subPixelOffset = (closestEnd1 ? end1Correct : end2Correct) ? (0.5f - pixelOffset / Math.max(steps1 + steps2, 0.000001f)) : 0.0f;
        // Sub-pixel AA from the local low-pass contrast.
        final float lowpass = Math.abs((2.0f * (nLuma + sLuma + eLuma + wLuma) + (nwLuma + neLuma + swLuma + seLuma)) / 12.0f - cLuma) / localRange;
        final float pixelInterp = (lowpass < 0.0f) ? 0.0f : (lowpass > 1.0f ? 1.0f : lowpass);
        // Smoothstep: 3t² - 2t³.
        final float subPixelAA = (-2.0f * pixelInterp + 3.0f) * pixelInterp * pixelInterp;
        final float subPixelOffset2 = subPixelAA * subPixelAA * qfactor;
        final float finalOffset = Math.max(subPixelOffset, subPixelOffset2);
        // Only blend if a meaningful amount of AA is needed.
        if (finalOffset <= 0.004f) {
            return;
        }
        // Blend src with its neighbour along the edge-perpendicular direction,
        // writing the result into dst. Reading from src (not dst) avoids
        // blending-feedback artifacts.
        final int c1 = src[idx];
        // The neighbour is read from src, so other pixels' results never feed back into this
        // blend.
        final int c2 = src[idx + stepDir];
        final float offset = (finalOffset > 1.0f ? 1.0f : finalOffset);
        final int r = mix(c1, c2, offset, 16);
        final int g = mix(c1, c2, offset, 8);
        final int b = mix(c1, c2, offset, 0);
        final int a = c1 & 0xFF000000;
        // preserve source alpha
        dst[idx] = r | g | b | a;
    }

    private static int mix(int c1, int c2, float f, int shift) {
        int a = (c1 >> shift) & 0xFF;
        int b = (c2 >> shift) & 0xFF;
        // The result is rounded to nearest: channels 100 and 200 at f 0.25 give 125.
        return (int) (a + (b - a) * f + 0.5f) << shift;
    }
}
