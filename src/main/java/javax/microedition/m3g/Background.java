/*
 * Frame clear settings: colour and depth clearing, both on by default, plus the ARGB clear colour,
 * default 0.
 */
package javax.microedition.m3g;

public class Background extends Object3D {
    boolean colorClear = true;
    boolean depthClear = true;
    int color;

    public void setColorClearEnable(boolean e) { colorClear = e; }
    public void setDepthClearEnable(boolean e) { depthClear = e; }
    public void setColor(int argb) { color = argb; }
}
