/*
 * Row-major 4x4 matrix whose post operations right-multiply the current value, so for a column
 * vector passed to transform() the last operation applied acts first. Rotate, translate and scale
 * each build a temporary matrix and hand it to mul.
 */
package javax.microedition.m3g;

/** 4x4 matrix applied to column vectors; supports setIdentity, postMultiply,
 *  postRotate, postTranslate and postScale. */
public class Transform {
    final float[] m = new float[16];   // row-major

    public Transform() {
        setIdentity();
    }

    /**
     * Copies the 16 values, so later changes to t do not affect this matrix.
     */
    public Transform(Transform t) {
        set(t);
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) m[i] = 0;
        m[0] = m[5] = m[10] = m[15] = 1;
    }

    public void set(Transform t) {
        System.arraycopy(t.m, 0, m, 0, 16);
    }

    public void postMultiply(Transform t) {
        mul(t.m);
    }

    /** this = this * b */
    void mul(float[] b) {
        // Results go to a scratch array because each entry reads a whole row of m; writing into m
        // directly would corrupt later entries in that row.
        float[] c = new float[16];
        for (int r = 0; r < 4; r++) {
            for (int col = 0; col < 4; col++) {
                c[r * 4 + col] = m[r * 4] * b[col]
                               + m[r * 4 + 1] * b[4 + col]
                               + m[r * 4 + 2] * b[8 + col]
                               + m[r * 4 + 3] * b[12 + col];
            }
        }
        System.arraycopy(c, 0, m, 0, 16);
    }

    public void postRotate(float angle, float ax, float ay, float az) {
        double len = Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero-length axis leaves the matrix unchanged instead of dividing by zero.
        if (len == 0.0) return;
        double x = ax / len, y = ay / len, z = az / len;
        double r = Math.toRadians(angle);
        double c = Math.cos(r), s = Math.sin(r), t = 1 - c;
        // Axis-angle rotation for the normalised axis with the angle in degrees; e.g. axis (0,0,1)
        // at 90 degrees maps (1,0,0) to (0,1,0).
        float[] rot = new float[] {
            (float) (t * x * x + c),     (float) (t * x * y - s * z), (float) (t * x * z + s * y), 0,
            (float) (t * x * y + s * z), (float) (t * y * y + c),     (float) (t * y * z - s * x), 0,
            (float) (t * x * z - s * y), (float) (t * y * z + s * x), (float) (t * z * z + c),     0,
            0, 0, 0, 1
        };
        mul(rot);
    }

    public void postTranslate(float x, float y, float z) {
        // Translation sits in the last column because vectors are columns with w as the fourth
        // component; e.g. on identity, postTranslate(5,0,0) turns (1,2,3,1) into (6,2,3,1).
        float[] tr = new float[] {
            1, 0, 0, x,
            0, 1, 0, y,
            0, 0, 1, z,
            0, 0, 0, 1
        };
        mul(tr);
    }

    public void postScale(float x, float y, float z) {
        float[] sc = new float[] {
            x, 0, 0, 0,
            0, y, 0, 0,
            0, 0, z, 0,
            0, 0, 0, 1
        };
        mul(sc);
    }

    /** In-place transform of [x, y, z, w] quadruples. */
    public void transform(float[] vec) {
        // Entries that do not fill a whole quadruple are left untouched; e.g. a length-6 array has
        // only its first four values transformed.
        for (int i = 0; i + 3 < vec.length; i += 4) {
            // Inputs are copied first because vec is overwritten row by row.
            float x = vec[i], y = vec[i + 1], z = vec[i + 2], w = vec[i + 3];
            for (int r = 0; r < 4; r++) {
                vec[i + r] = m[r * 4] * x + m[r * 4 + 1] * y
                           + m[r * 4 + 2] * z + m[r * 4 + 3] * w;
            }
        }
    }
}
