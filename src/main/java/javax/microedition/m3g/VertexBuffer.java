/*
 * Bundles position, texture-coordinate and colour arrays with position and texture scale and bias;
 * the vertex count comes from positions alone and is 0 when none are set.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    VertexArray pos, tex, col;
    float posScale = 1;
    float texScale = 1;
    final float[] posBias = new float[3];
    final float[] texBias = new float[3];

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        pos = positions;
        posScale = scale;
        // A null bias becomes zeros; otherwise bias needs at least three entries.
        for (int i = 0; i < 3; i++) posBias[i] = (bias == null) ? 0 : bias[i];
    }

    /** Only texture unit 0 is kept. */
    public void setTexCoords(int index, VertexArray coords, float scale, float[] bias) {
        if (index != 0) return;
        tex = coords;
        texScale = scale;
        // As with positions, a null bias resets all three texture bias entries to 0.
        for (int i = 0; i < 3; i++) texBias[i] = (bias == null) ? 0 : bias[i];
    }

    public void setColors(VertexArray colors) {
        col = colors;
    }

    public int getVertexCount() {
        return pos == null ? 0 : pos.count;
    }
}
