/*
 * Culling, winding and perspective-correction settings, defaulting to back-face culling,
 * counter-clockwise winding and correction off; each setter stores its value unchecked.
 */
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_BACK = 160;
    public static final int CULL_FRONT = 161;
    public static final int CULL_NONE = 162;
    public static final int WINDING_CCW = 168;
    public static final int WINDING_CW = 169;

    int culling = CULL_BACK;
    int winding = WINDING_CCW;
    boolean perspectiveCorrection;

    public void setCulling(int c) { culling = c; }
    public void setWinding(int w) { winding = w; }
    public void setPerspectiveCorrectionEnable(boolean e) { perspectiveCorrection = e; }
}
