/*
 * Fixed-size vertex attribute storage with byte or short components, chosen by componentSize. Each
 * set overload copies numVertices*comps values into its array, starting at vertex offset.
 */
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    final int count;
    final int comps;
    final int size;        // 1 = bytes, 2 = shorts
    final short[] s;       // at most one of s/b is non-null
    final byte[] b;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        count = numVertices;
        comps = numComponents;
        size = componentSize;
        // A componentSize other than 1 or 2 leaves both arrays null, so either set then throws
        // NullPointerException.
        s = (componentSize == 2) ? new short[numVertices * numComponents] : null;
        b = (componentSize == 1) ? new byte[numVertices * numComponents] : null;
    }

    public void set(int offset, int numVertices, short[] values) {
        // E.g. comps 3, offset 2, numVertices 4 copies 12 shorts into s[6] through s[17].
        System.arraycopy(values, 0, s, offset * comps, numVertices * comps);
    }

    public void set(int offset, int numVertices, byte[] values) {
        System.arraycopy(values, 0, b, offset * comps, numVertices * comps);
    }

    public int getVertexCount() { return count; }
    public int getComponentCount() { return comps; }
}
