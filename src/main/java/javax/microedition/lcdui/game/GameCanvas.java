package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import mitatra.desktop.Platform;

/** Buffered canvas: drawing goes into one offscreen Graphics, which
 *  flushGraphics presents whole. rebuildBuffer() resizes that buffer. */
public abstract class GameCanvas extends Canvas {

    private Graphics offscreen;

    /**
     * suppressKeyEvents is not used; each canvas registers itself with Platform once, on
     * construction.
     */
    protected GameCanvas(boolean suppressKeyEvents) {
        Platform.register(this);
    }

    /**
     * Created on first request and then reused. It is synchronized with rebuildBuffer, so a resize
     * cannot interleave with creation.
     */
    protected synchronized Graphics getGraphics() {
        if (offscreen == null) {
            offscreen = Platform.newGraphics();
        }
        return offscreen;
    }

    public synchronized void rebuildBuffer() {
        if (offscreen != null) {
            Platform.resizeGraphics(offscreen);
        }
    }

    public void flushGraphics() {
        // No-op while the canvas is hidden or before getGraphics has created the buffer.
        if (!isShown() || offscreen == null) {
            return;
        }
        Platform.present(offscreen);
    }

    public void flushGraphics(int x, int y, int w, int h) {
        flushGraphics();   // ignores the rectangle, see class doc
    }

    @Override
    public void paint(Graphics g) {
        // drawing goes through the offscreen buffer and flushGraphics
    }
}
