/*
 * Holds per-surface depth test, depth, colour and alpha write flags plus a blending constant. All
 * flags start enabled and blending starts as REPLACE. setBlending stores any int without checking
 * it against the constants.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int MODULATE = 66;
    public static final int MODULATE_X2 = 67;
    public static final int REPLACE = 68;

    boolean depthTest = true;
    boolean depthWrite = true;
    boolean colorWrite = true;
    boolean alphaWrite = true;
    int blending = REPLACE;

    public void setDepthTestEnable(boolean e) { depthTest = e; }
    public void setDepthWriteEnable(boolean e) { depthWrite = e; }
    public void setColorWriteEnable(boolean e) { colorWrite = e; }
    public void setAlphaWriteEnable(boolean e) { alphaWrite = e; }
    public void setBlending(int mode) { blending = mode; }
}
