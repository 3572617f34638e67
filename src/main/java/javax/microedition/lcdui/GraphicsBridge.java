/*
 * Static pass-throughs let code outside this package create a Graphics, resize it and switch its
 * recording, and read its recorder, an Image's pixel buffer and a Font's AWT font and metrics.
 * Each accessor returns the package-private field itself, so callers get the live object and not a
 * copy.
 */
package javax.microedition.lcdui;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

/** Package-internal access for the host side, keeping Graphics' drawing
 *  state package-private while still letting mitatra replay and draw it. */
public final class GraphicsBridge {
    /**
     * Private constructor: the class only holds static methods.
     */
    private GraphicsBridge() {}

    public static Graphics create(int w, int h, double scale, boolean record) {
        return new Graphics(w, h, scale, record);
    }

    public static void resize(Graphics g, int w, int h, double scale, boolean record) {
        g.resize(w, h, scale, record);
    }

    public static void setRecording(Graphics g, boolean record) {
        g.setRecording(record);
    }

    public static boolean isRecording(Graphics g) {
        return g.isRecording();
    }

    public static UiRecorder recorder(Graphics g) {
        return g.rec;
    }

    public static BufferedImage imageBuffer(Image i) {
        return i.buf;
    }

    public static java.awt.Font awtFont(Font f) {
        return f.awt;
    }

    public static FontMetrics fontMetrics(Font f) {
        return f.fm;
    }
}
