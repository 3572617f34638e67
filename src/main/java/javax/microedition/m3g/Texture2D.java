/*
 * Captures an Image2D's size and ARGB pixels and rejects sizes that are not powers of two,
 * precomputing masks and a row shift.
 */
package javax.microedition.m3g;

public class Texture2D extends Object3D {
    public static final int FUNC_ADD = 224;
    public static final int FUNC_BLEND = 225;
    public static final int FUNC_DECAL = 226;
    public static final int FUNC_MODULATE = 227;
    public static final int FUNC_REPLACE = 228;

    final int w, h, wMask, hMask, wShift;
    final int[] rgb;
    int func = FUNC_MODULATE;

    public Texture2D(Image2D image) {
        w = image.width;
        h = image.height;
        // bitCount == 1 holds for powers of two; e.g. 64 passes while 48 and 0 fail.
        if (Integer.bitCount(w) != 1 || Integer.bitCount(h) != 1) {
            throw new IllegalArgumentException("texture size must be a power of two");
        }
        wMask = w - 1;
        hMask = h - 1;
        // For w = 64, wMask = 63 and wShift = 6, so x & wMask wraps a column and y << wShift gives
        // a row start.
        wShift = Integer.numberOfTrailingZeros(w);
        // rgb refers to the image's own argb array, which is not copied.
        rgb = image.argb;
    }

    public void setBlending(int f) { func = f; }
}
