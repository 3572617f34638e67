package com.nokia.mid.appl.mitatra;

class BoundingBox {
    Vec3 min = new Vec3();
    Vec3 max = new Vec3();

    /** Tests containment on the X and Z axes only. */
    boolean containsXZ(Vec3 point) {
        // Bounds are inclusive, so a point exactly on min or max counts as inside.
        if (point.v[0] < this.min.v[0]) return false;
        if (point.v[2] < this.min.v[2]) return false;
        if (point.v[0] > this.max.v[0]) return false;
        if (point.v[2] > this.max.v[2]) return false;
        return true;
    }
}
