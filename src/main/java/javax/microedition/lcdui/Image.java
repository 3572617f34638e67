/*
 * Wraps a BufferedImage built from classpath resources, encoded bytes, blank sizes, int pixel
 * arrays, scaled copies or sub-regions of another Image. Decoded and derived images are drawn into
 * a TYPE_INT_ARGB surface, while createRGBImage uses RGB type when alpha is off. The buf field is
 * read directly by GraphicsBridge, and no method here writes to a pixel buffer after construction.
 */
package javax.microedition.lcdui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** Immutable image backed by a software BufferedImage. */
public class Image {

    public static final int TRANS_NONE = 0;
    public static final int TRANS_MIRROR = 2;

    final BufferedImage buf;

    Image(BufferedImage buf) {
        this.buf = buf;
    }

    public static Image createScaled(Image src, int w, int h) {
        // Sizes below 1 are clamped to 1 because BufferedImage rejects zero or negative
        // dimensions; e.g. createScaled(src, 0, 40) yields a 1x40 image.
        int nw = Math.max(1, w), nh = Math.max(1, h);
        BufferedImage o = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = o.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                           RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // The width/height drawImage overload stretches the whole source into nw x nh, filtered
        // bilinearly per the hint above.
        g.drawImage(src.buf, 0, 0, nw, nh, null);
        g.dispose();
        return new Image(o);
    }

    /** Resource images: decoded with javax.imageio, redrawn into our own
     *  ARGB surface so the blitter only ever deals with one format. */
    public static Image createImage(String name) throws IOException {
        // getResourceAsStream resolves a name without a leading slash relative to this class's
        // package; a missing resource gives null, reported here as IOException.
        InputStream in = Image.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("Resource not found: " + name);
        }
        try {
            BufferedImage src = ImageIO.read(in);
            // ImageIO.read returns null when no installed reader recognises the format.
            if (src == null) {
                throw new IOException("Unreadable image: " + name);
            }
            BufferedImage own = new BufferedImage(src.getWidth(), src.getHeight(),
                                                  BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = own.createGraphics();
            g.drawImage(src, 0, 0, null);
            g.dispose();
            return new Image(own);
        } finally {
            // The finally block closes the stream on success and also when the unreadable-image
            // exception is thrown.
            in.close();
        }
    }

    public static Image createImage(byte[] data, int off, int len) throws IOException {
        // ByteArrayInputStream(data, off, len) exposes only that slice of the array to the
        // decoder.
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(data, off, len));
        if (src == null) {
            throw new IOException("Unreadable image data");
        }
        BufferedImage own = new BufferedImage(src.getWidth(), src.getHeight(),
                                              BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = own.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return new Image(own);
    }

    /** Blank ARGB surface, at least 1x1. */
    public static Image createImage(int w, int h) {
        return new Image(new BufferedImage(Math.max(1, w), Math.max(1, h),
                                           BufferedImage.TYPE_INT_ARGB));
    }

    /** Row-major pixel data; ARGB if processAlpha, else opaque RGB. */
    public static Image createRGBImage(int[] rgb, int w, int h, boolean processAlpha) {
        // The long cast keeps w*h from wrapping; e.g. w = h = 65536 gives 4294967296, larger than
        // any array length, instead of overflowing to 0.
        if (rgb == null || w <= 0 || h <= 0 || (long) w * h > rgb.length) {
            throw new IllegalArgumentException("Invalid RGB image data");
        }
        BufferedImage b = new BufferedImage(w, h, processAlpha ? BufferedImage.TYPE_INT_ARGB
                                                               : BufferedImage.TYPE_INT_RGB);
        // With scansize w, setRGB reads rgb row by row from index 0; entries past w*h are ignored.
        b.setRGB(0, 0, w, h, rgb, 0, w);
        return new Image(b);
    }

    /** MIDP 2.0 createImage(source, x, y, w, h, transform). Only TRANS_MIRROR
     *  is honoured; any other transform copies the region unchanged. */
    public static Image createImage(Image src, int x, int y, int w, int h, int transform) {
        // w and h are not clamped here, so a non-positive size makes the BufferedImage constructor
        // throw.
        BufferedImage o = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = o.createGraphics();
        if (transform == TRANS_MIRROR) {
            // Swapping the destination x corners (w then 0) flips the region horizontally; source
            // column x lands at destination column w-1.
            g.drawImage(src.buf, w, 0, 0, h, x, y, x + w, y + h, null);
        } else {
            g.drawImage(src.buf, 0, 0, w, h, x, y, x + w, y + h, null);
        }
        g.dispose();
        return new Image(o);
    }

    public int getWidth() {
        return buf.getWidth();
    }

    public int getHeight() {
        return buf.getHeight();
    }

    public void getRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h) {
        // Arguments are reordered to BufferedImage.getRGB's order: x, y, w, h, array, offset,
        // scansize.
        buf.getRGB(x, y, w, h, rgb, offset, scan);
    }
}
