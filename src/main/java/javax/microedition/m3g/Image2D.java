/*
 * Copies an lcdui Image's pixels once, at construction, into argb. Rows are stored one after
 * another with stride width, so pixel (x, y) is at y * width + x; in a 3x2 image, pixel (1, 1) is
 * at index 4. Formats other than RGB leave the pixels exactly as read.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

/** Pixels of an lcdui Image as row-major ARGB; RGB makes every pixel opaque, RGBA keeps alpha. */
public class Image2D extends Object3D {
    public static final int ALPHA = 96;
    public static final int LUMINANCE = 97;
    public static final int LUMINANCE_ALPHA = 98;
    public static final int RGB = 99;
    public static final int RGBA = 100;

    final int width, height;
    final int[] argb;

    public Image2D(int format, Object image) {
        Image img = (Image) image;
        width = img.getWidth();
        height = img.getHeight();
        argb = new int[width * height];
        img.getRGB(argb, 0, width, 0, 0, width, height);
        if (format == RGB) {
            for (int i = 0; i < argb.length; i++) argb[i] |= 0xFF000000;
        }
    }
}
