/*
 * Holds the compositing mode, polygon mode and one texture for a surface; setTexture stores only
 * index 0 and ignores every other index.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D {
    CompositingMode compositing;
    PolygonMode polygon;
    Texture2D texture;   // texture unit 0 only

    public void setCompositingMode(CompositingMode m) { compositing = m; }
    public void setPolygonMode(PolygonMode m) { polygon = m; }
    public void setTexture(int index, Texture2D tex) {
        if (index == 0) texture = tex;
    }
}
