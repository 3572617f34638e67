/*
 * Keeps clones of the indices and strip lengths, so the caller's arrays can change afterwards.
 */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    final int[] indices;
    final int[] stripLengths;

    public TriangleStripArray(int[] indices, int[] stripLengths) {
        this.indices = indices.clone();
        this.stripLengths = stripLengths.clone();
    }
}
