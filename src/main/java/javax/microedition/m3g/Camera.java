/*
 * Keeps only a perspective projection matrix, built by setPerspective and copied out by
 * getProjection, which always reports PERSPECTIVE.
 */
package javax.microedition.m3g;

public class Camera extends Object3D {
    public static final int GENERIC = 48;
    public static final int PARALLEL = 49;
    public static final int PERSPECTIVE = 50;

    /** Only the projection matrix is kept. */
    final Transform proj = new Transform();

    public void setPerspective(float fovy, float aspect, float near, float far) {
        // f is the cotangent of half the vertical field of view; e.g. fovy 90 gives f = 1, so m[0]
        // = 1/aspect.
        double f = 1.0 / Math.tan(Math.toRadians(fovy) / 2.0);
        float[] m = proj.m;
        for (int i = 0; i < 16; i++) m[i] = 0;
        m[0] = (float) (f / aspect);
        m[5] = (float) f;
        // Row 2 maps eye-space z to clip z, and m[14] = -1 sets clip w = -z in the row-major
        // matrix.
        m[10] = -(far + near) / (far - near);
        m[11] = -2f * far * near / (far - near);
        m[14] = -1;
    }

    public int getProjection(Transform t) {
        t.set(proj);
        return PERSPECTIVE;
    }
}
