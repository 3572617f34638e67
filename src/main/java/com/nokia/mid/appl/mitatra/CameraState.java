/*
 * Holds a camera snapshot that can be written to a data stream, read back from one and copied from
 * another instance. The stream layout is one int followed by four floats, 20 bytes in all. I/O
 * errors are logged through RLog.caught rather than rethrown, so callers never see an exception.
 */
package com.nokia.mid.appl.mitatra;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import mitatra.core.RLog;

// Camera snapshot: track segment, yaw and position.
class CameraState
{
    int   segmentIndex;
    float yaw;
    Vec3  position;

    CameraState()
    {
        segmentIndex = 0;
        yaw          = 180.0f;
        // Allocated once here; read and copyFrom overwrite its components in place instead of
        // replacing it.
        position     = new Vec3();
    }

    void write(DataOutputStream out)
    {
        try
        {
            out.writeInt(segmentIndex);
            out.writeFloat(yaw);
            out.writeFloat(position.v[0]);
            out.writeFloat(position.v[1]);
            out.writeFloat(position.v[2]);
        }
        catch (Exception e) { RLog.caught("CameraState.write", e); }
    }

    /**
     * Fields must be read in exactly the order write emits them. If the stream ends early, the
     * fields already read keep their new values and the rest keep their old ones.
     */
    void read(DataInputStream in)
    {
        try
        {
            segmentIndex = in.readInt();
            yaw          = in.readFloat();
            position.v[0] = in.readFloat();
            position.v[1] = in.readFloat();
            position.v[2] = in.readFloat();
        }
        catch (Exception e) { RLog.caught("CameraState.read", e); }
    }

    /**
     * Copies the component values rather than the Vec3 reference, so later changes to o do not
     * show up here.
     */
    void copyFrom(CameraState o)
    {
        segmentIndex  = o.segmentIndex;
        yaw           = o.yaw;
        position.v[0] = o.position.v[0];
        position.v[1] = o.position.v[1];
        position.v[2] = o.position.v[2];
    }
}
