package javax.microedition.m3g;

/** Base of the index types that Graphics3D draws; TriangleStripArray is the one in use. */
public abstract class IndexBuffer extends Object3D {
}
