/*
 * Drawing surface that either paints into a BufferedImage in physical pixels or, while a
 * UiRecorder is set, encodes each draw call as a device-pixel command instead. Its Graphics2D is
 * scaled so that callers work in logical coordinates. resize rebuilds the image, pixel array and
 * Graphics2D and resets the clip, font and colour, so it must run before any draw call, and the
 * constructor calls it for that reason. The clip is kept in logical units and pushed either to g2
 * or to the recorder. Large images drawn at a scale other than 1 go through a small cache of
 * nearest-neighbour pre-scaled copies.
 */
package javax.microedition.lcdui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;
import java.util.IdentityHashMap;

import mitatra.desktop.Platform;

public class Graphics {
    public static final int HCENTER = 1, VCENTER = 2, LEFT = 4, RIGHT = 8;
    public static final int TOP = 16, BOTTOM = 32, BASELINE = 64;

    /** Backing image in physical pixels, optionally alpha-capable. */
    BufferedImage image;
    /**
     * Live int array behind image, so writes here show in the image directly; it is replaced on
     * every resize.
     */
    int[] pixels;
    Graphics2D g2;
    int pw, ph;
    /**
     * Physical pixels per logical pixel; a logical value times scale gives device pixels.
     */
    double scale;
    /* Clip in LOGICAL coordinates, regardless of the backing scale. */
    int clipX, clipY, clipW, clipH;
    Font font = Font.getFont(0, 0, 0);
    int rgb;
    boolean alpha;

    /* --- Recording mode ---------------------------------------------------------*
     * When a recorder is set, draw calls are encoded as commands in device pixels
     * instead of being drawn into the bitmap. */
    UiRecorder rec;
    final boolean isRecording() { return rec != null; }
    /**
     * Asking for the current state does nothing. Turning recording on starts an empty frame with
     * the current clip. Turning it off reapplies the logical clip to g2, because setClip skipped
     * g2 while recording.
     */
    final synchronized void setRecording(boolean on) {
        if (on == (rec != null)) return;
        rec = on ? new UiRecorder() : null;
        if (on) { rec.clear(); recordClip(); }             // start from an empty frame
        else if (g2 != null) g2.setClip(clipX, clipY, clipW, clipH); // resume bitmap clipping
    }

    /**
     * Rounds to the nearest device pixel; for example, scale 1.5 maps 3 to 5 (4.5 rounds up).
     */
    private int dev(int logical) { return (int) Math.round(logical * scale); }

    /**
     * Clamps the device clip to the surface and keeps right and bottom no smaller than left and
     * top, so an off-surface clip becomes empty. For example, pw 320, scale 2 and clip x 150, w 20
     * give x0 300 and x1 min(320, 340) = 320.
     */
    private void recordClip() {
        int x0 = Math.max(0, dev(clipX)), y0 = Math.max(0, dev(clipY));
        int x1 = Math.min(pw, dev(clipX + clipW)), y1 = Math.min(ph, dev(clipY + clipH));
        rec.clip(x0, y0, Math.max(x0, x1), Math.max(y0, y1));
    }

    Graphics(int physicalWidth, int physicalHeight, double scale, boolean alpha) {
        resize(physicalWidth, physicalHeight, scale, alpha);
    }

    final synchronized void resize(int physicalWidth, int physicalHeight, double scale) {
        resize(physicalWidth, physicalHeight, scale, this.alpha);
    }

    final synchronized void resize(int physicalWidth, int physicalHeight, double scale, boolean alpha) {
        // g2 is null on the constructor's call.
        if (g2 != null) g2.dispose();
        // prescaled already exists here even on the constructor's call, because field initializers
        // run before the constructor body.
        prescaled.clear();   // cached blits are for the old scale
        this.pw = physicalWidth;
        this.ph = physicalHeight;
        this.scale = scale;
        this.alpha = alpha;
        image = new BufferedImage(physicalWidth, physicalHeight,
                alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        g2 = image.createGraphics();
        // From here on, all g2 drawing takes logical coordinates.
        g2.scale(scale, scale);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        // Default clip covers the whole surface in logical units.
        int logicalW = (int) Math.round(physicalWidth / scale);
        // For example, 480 physical pixels at scale 1.5 give 320 logical pixels.
        int logicalH = (int) Math.round(physicalHeight / scale);
        clipX = 0; clipY = 0; clipW = logicalW; clipH = logicalH;
        g2.setClip(0, 0, logicalW, logicalH);
        g2.setFont(font.awt);
        // The new g2 has default state, so the font above and the colour here must be reapplied.
        setColor(rgb);
        // A recorder survives a resize: it is reset and starts a fresh frame with the new clip.
        if (rec != null) { rec.reset(); rec.clear(); recordClip(); }
    }

    /* Direct access to the backing pixels. */
    public int[] pixelBuffer() { return pixels; }

    public final boolean isUiRecording() { return rec != null; }

    /** Records the given device-pixel rectangle of the backing pixels as one blit,
     *  then clears that area of the backing to transparent. */
    public void recordPixelBlit(int x0, int y0, int x1, int y1) {
        UiRecorder r = rec;
        if (r == null || pixels == null) return;
        // Clamps to the surface, and an empty or fully outside rectangle records nothing. For
        // example, (-10,0)-(50,20) on width 40 becomes l 0, rr 40, rw 40.
        int l = Math.max(0, x0), t = Math.max(0, y0);
        int rr = Math.min(pw, x1), b = Math.min(ph, y1);
        int rw = rr - l, rh = b - t;
        if (rw <= 0 || rh <= 0) return;
        // Offset t*pw+l points at the top-left pixel, with pw as the row stride, and alpha
        // processing is on.
        r.rgb(pixels, t * pw + l, pw, rw, rh, true, l, t, rr, b);
        for (int yy = t; yy < b; yy++) Arrays.fill(pixels, yy * pw + l, yy * pw + rr, 0);
    }

    public boolean hasAlpha() { return alpha; }

    /** Clears the whole backing to fully transparent. */
    public void clearTransparent() {
        // While recording, clearing the recorded frame replaces clearing pixels.
        if (rec != null) { rec.clear(); return; }
        int[] px = pixels; int pw = this.pw, ph = this.ph;
        if (px == null || pw <= 0 || ph <= 0) return;
        if (ph < 128) { // small surfaces are cleared in one go
            Arrays.fill(px, 0, Math.min(px.length, pw * ph), 0);
            return;
        }
        // Larger surfaces are cleared in horizontal bands in parallel.
        int block = Math.max(32, ph / 32);
        // The band count rounds up, and each band writes its own disjoint rows. For example, ph
        // 1000 gives block max(32, 31) = 32 and 32 bands, the last covering rows 992 to 999.
        Platform.parallelFor((ph + block - 1) / block, band -> {
            int y0 = band * block, y1 = Math.min(ph, y0 + block);
            Arrays.fill(px, y0 * pw, Math.min(px.length, y1 * pw), 0);
        });
    }

    public int physicalWidth() { return pw; }

    public int physicalHeight() { return ph; }

    public double scale() { return scale; }

    public int getClipX() { return clipX; }

    public int getClipY() { return clipY; }

    public int getClipWidth() { return clipW; }

    public int getClipHeight() { return clipH; }

    /* Cached AWT color for the last RGB value used. */
    private int colorKey = 0xffffffff;
    private Color colorObj;
    private static final int FAST_BLIT_MIN_PIXELS = 16384; // smaller images are drawn directly

    /**
     * Only the low 24 bits count, so any alpha in c is ignored and a new Color is made only when
     * the RGB changes.
     */
    private Color awtColor(int c) {
        int k = c & 0xffffff;
        if (k != colorKey || colorObj == null) { colorKey = k; colorObj = new Color(k); }
        return colorObj;
    }

    public void setColor(int rgb) {
        this.rgb = rgb;
        g2.setColor(awtColor(rgb));
    }

    public void setColor(int r, int g, int b) { setColor((r << 16) | (g << 8) | b); }

    /**
     * The full int is stored, but only the RGB bits are returned.
     */
    public int getColor() { return rgb & 0xffffff; }

    /**
     * The clip is stored in logical units. While recording, g2 is left unchanged and the
     * device-space clip is recorded instead.
     */
    public void setClip(int x, int y, int w, int h) {
        clipX = x; clipY = y; clipW = w; clipH = h;
        if (rec != null) { recordClip(); return; }
        g2.setClip(x, y, w, h);
    }

    /**
     * Intersects with the current clip, and disjoint rectangles give a zero width or height. For
     * example, clip 0,0,100,100 and rect 80,90,50,50 give 80,90,20,10.
     */
    public void clipRect(int x, int y, int w, int h) {
        int nx = Math.max(clipX, x), ny = Math.max(clipY, y);
        int nx2 = Math.min(clipX + clipW, x + w), ny2 = Math.min(clipY + clipH, y + h);
        setClip(nx, ny, Math.max(0, nx2 - nx), Math.max(0, ny2 - ny));
    }

    public void setFont(Font font) {
        this.font = font;
        g2.setFont(font.awt);
    }

    public Font getFont() { return font; }

    public void fillRect(int x, int y, int w, int h) {
        if (w > 0 && h > 0) {
            // Recorded fills are forced opaque, and each edge is rounded on its own, so rectangles
            // that share an edge in logical units also share it in device pixels.
            if (rec != null) { rec.fill(dev(x), dev(y), dev(x + w), dev(y + h), 0xff000000 | (rgb & 0xffffff)); return; }
            g2.fillRect(x, y, w, h);
        }
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        // For example, at scale 2 a logical x of 3 becomes round(3.5 * 2) = 7.
        if (rec != null) { rec.line(
                (int) Math.round((x1 + 0.5) * scale), (int) Math.round((y1 + 0.5) * scale),
                (int) Math.round((x2 + 0.5) * scale), (int) Math.round((y2 + 0.5) * scale),
                0xff000000 | (rgb & 0xffffff)); return; }   // pixel-centre device coordinates
        g2.drawLine(x1, y1, x2, y2);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        if (img == null) return;
        int w = img.getWidth(), h = img.getHeight();
        // HCENTER wins over RIGHT, and LEFT or no horizontal bit leaves x as it is. For example,
        // width 31 with HCENTER moves x back by 15.
        if ((anchor & HCENTER) != 0) x -= w / 2;
        else if ((anchor & RIGHT) != 0) x -= w;
        if ((anchor & VCENTER) != 0) y -= h / 2;
        else if ((anchor & BOTTOM) != 0) y -= h;
        // The whole image is recorded, and both device edges are rounded from the logical ones.
        if (rec != null) { rec.image(img, dev(x), dev(y), dev(x + w), dev(y + h), 0, 0, w, h); return; }
        // For example, a 128x128 image (16384 pixels) qualifies; smaller or unscaled images go
        // through g2's scaled drawImage.
        if (scale != 1.0 && w * h >= FAST_BLIT_MIN_PIXELS) { drawImageFast(img.buf, x, y, w, h); return; }
        g2.drawImage(img.buf, x, y, null);
    }

    /** Pre-scaled copies of large images, keyed by source identity. */
    private final IdentityHashMap<BufferedImage, BufferedImage> prescaled = new IdentityHashMap<BufferedImage, BufferedImage>();

    private void drawImageFast(BufferedImage src, int x, int y, int w, int h) {
        // The cache is keyed by source image only, so after a change of scale it depends on resize
        // having cleared it.
        BufferedImage scaledImg = prescaled.get(src);
        if (scaledImg == null) {
            // For example, w 100 at scale 1.5 gives sw 150. An empty result or one above 16
            // million pixels falls back to a direct draw and is not cached.
            int sw = (int) Math.ceil(w * scale), sh = (int) Math.ceil(h * scale);
            if (sw <= 0 || sh <= 0 || (long) sw * sh > 16000000L) { g2.drawImage(src, x, y, null); return; }
            if (prescaled.size() >= 6) prescaled.clear(); // keep the cache small
            final boolean a = src.getColorModel().hasAlpha();
            scaledImg = new BufferedImage(sw, sh, a ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            int[] s = src.getRGB(0, 0, w, h, null, 0, w);
            int[] d = ((DataBufferInt) scaledImg.getRaster().getDataBuffer()).getData();
            // Nearest-neighbour sampling: each destination pixel takes the source pixel under its
            // centre, clamped to the last column or row. For example, with w 100 and sw 150, ex is
            // about 0.667 and column 1 reads source (int)(1.5 * 0.667) = 1.
            double ex = w / (double) sw, ey = h / (double) sh;
            int[] sx = new int[sw];
            // Column indices are computed once and reused for every row.
            for (int i = 0; i < sw; i++) sx[i] = Math.min(w - 1, (int) ((i + 0.5) * ex));
            for (int j = 0; j < sh; j++) {
                final int srcRow = Math.min(h - 1, (int) ((j + 0.5) * ey)) * w, dstRow = j * sw;
                for (int i = 0; i < sw; i++) d[dstRow + i] = s[srcRow + sx[i]];
            }
            prescaled.put(src, scaledImg);
        }
        // Draw the pre-scaled copy in device pixels, then restore the scaling transform.
        AffineTransform saved = g2.getTransform();
        g2.setTransform(IDENTITY);
        // The origin is rounded the same way as dev, so the copy lines up with other scaled
        // drawing.
        g2.drawImage(scaledImg, (int) Math.round(x * scale), (int) Math.round(y * scale), null);
        g2.setTransform(saved);
    }

    private static final AffineTransform IDENTITY = new AffineTransform();

    /** Padding around recorded text, in logical pixels. */
    public static final int TEXT_PAD = 2;

    /** Draws a source region of an image with its top-left at (dx, dy); null images
     *  and out-of-bounds regions are ignored. */
    public void drawRegion(Image img, int sx, int sy, int w, int h, int dx, int dy) {
        // Regions that reach past the image are dropped whole, not clipped.
        if (img == null || sx < 0 || sy < 0 || w <= 0 || h <= 0
                || sx + w > img.buf.getWidth() || sy + h > img.buf.getHeight()) return;
        if (rec != null) { rec.image(img, dev(dx), dev(dy), dev(dx + w), dev(dy + h), sx, sy, sx + w, sy + h); return; }
        g2.drawImage(img.buf, dx, dy, dx + w, dy + h, sx, sy, sx + w, sy + h, null);
    }

    public void drawString(String s, int x, int y, int anchor) {
        FontMetrics fm = font.fm;
        // HCENTER wins over RIGHT, as in drawImage.
        if ((anchor & HCENTER) != 0) x -= fm.stringWidth(s) / 2;
        else if ((anchor & RIGHT) != 0) x -= fm.stringWidth(s);
        // AWT draws at the baseline; convert the J2ME anchor to it.
        int baseline = (anchor & BOTTOM) != 0 ? y - fm.getDescent()
                : (anchor & BASELINE) != 0 ? y
                : y + fm.getAscent();
        if (rec != null) {
            // Recorded text gets the top-left of its box, moved out by TEXT_PAD on both axes; a
            // null or empty string records nothing.
            if (s != null && !s.isEmpty())
                rec.string(s, font, dev(x - TEXT_PAD), dev(baseline - fm.getAscent() - TEXT_PAD), 0xff000000 | (rgb & 0xffffff));
            return;
        }
        g2.drawString(s, x, baseline);
    }

    public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        if (width <= 0 || height <= 0) return;
        if (rec != null) { rec.rgb(rgb, offset, scanlength, width, height, processAlpha, dev(x), dev(y), dev(x + width), dev(y + height)); return; }
        // Each call builds a fresh patch, and the alpha byte is kept only when processAlpha
        // selects an ARGB image.
        BufferedImage patch = new BufferedImage(width, height,
                processAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        // Copies one row at a time because the source stride, scanlength, may differ from width.
        for (int row = 0; row < height; row++)
            patch.setRGB(0, row, width, 1, rgb, offset + row * scanlength, width);
        g2.drawImage(patch, x, y, null);
    }

    public void fillRectAlpha(int x, int y, int w, int h, int argb) {
        // Recording passes argb through with its own alpha, and a zero or negative w or h records
        // nothing.
        if (rec != null) { if (w > 0 && h > 0) rec.fill(dev(x), dev(y), dev(x + w), dev(y + h), argb); return; }
        Composite prev = g2.getComposite();
        // Opacity comes from the top byte; for example, 0x80 gives 128/255, about 0.5.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, ((argb >>> 24) & 0xff) / 255f));
        // awtColor drops the alpha byte, so transparency comes only from the composite.
        g2.setColor(awtColor(argb));
        g2.fillRect(x, y, w, h);
        g2.setComposite(prev);
        g2.setColor(awtColor(rgb));   // restore the current color
    }
}
