/*
 * Small 3D vector stored as four floats, with the fourth (w) set to 1 by every constructor; the
 * arithmetic methods write their result into the receiver and leave w untouched.
 */
package com.nokia.mid.appl.mitatra;

class Vec3 {
    float[] v = new float[4];

    Vec3() { v[3] = 1; }
    Vec3(float x, float y, float z) { v[0] = x; v[1] = y; v[2] = z; v[3] = 1; }
    Vec3(Vec3 o) { v[0] = o.v[0]; v[1] = o.v[1]; v[2] = o.v[2]; v[3] = o.v[3]; }

    void set(Vec3 o) { v[0] = o.v[0]; v[1] = o.v[1]; v[2] = o.v[2]; v[3] = o.v[3]; }
    void add(Vec3 a, Vec3 b) { v[0] = a.v[0] + b.v[0]; v[1] = a.v[1] + b.v[1]; v[2] = a.v[2] + b.v[2]; }
    void sub(Vec3 a, Vec3 b) { v[0] = a.v[0] - b.v[0]; v[1] = a.v[1] - b.v[1]; v[2] = a.v[2] - b.v[2]; }
    float dot(Vec3 o) { return v[0] * o.v[0] + v[1] * o.v[1] + v[2] * o.v[2]; }

    /**
     * The receiver must be neither a nor b, because v[0] and v[1] are overwritten before the later
     * lines read them.
     */
    void cross(Vec3 a, Vec3 b) {
        v[0] = a.v[1] * b.v[2] - a.v[2] * b.v[1];
        v[1] = a.v[2] * b.v[0] - a.v[0] * b.v[2];
        v[2] = a.v[0] * b.v[1] - a.v[1] * b.v[0];
    }

    void normalize() {
        float len = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        v[0] /= len;
        v[1] /= len;
        v[2] /= len;
    }
}
