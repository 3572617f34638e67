/*
 * Hands Graphics creation and resizing, given pixel size, pixels per point and a quality flag,
 * straight to GraphicsBridge, keeping no state of its own.
 */
package mitatra.desktop;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.GraphicsBridge;

/** Desktop: creates and resizes Graphics through GraphicsBridge. */
final class GraphicsFactory {

    private GraphicsFactory() {
    }

    static Graphics create(int px, int py, double pxPerPoint, boolean highQuality) {
        return GraphicsBridge.create(px, py, pxPerPoint, highQuality);
    }

    static void resize(Graphics g, int px, int py, double pxPerPoint, boolean highQuality) {
        GraphicsBridge.resize(g, px, py, pxPerPoint, highQuality);
    }
}
