package javax.microedition.m3g;

/** Stub of JSR-184 javax.microedition.m3g. */
public abstract class Object3D {
}
