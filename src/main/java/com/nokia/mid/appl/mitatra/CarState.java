/*
 * Captures the car's dynamic state so it can be saved to a stream, restored and duplicated: speed
 * and steering scalars, a segment index, position, velocity and rotation vectors, and four
 * per-wheel slots. write, read and copyFrom all walk the fields in the same order. The stream
 * layout is 13 leading values (52 bytes) followed by 4 groups of 9 floats (144 bytes), 196 bytes
 * in total. Every Vec3 and array is allocated in the constructor and afterwards only its contents
 * change, so a reference to one of them keeps seeing the new values. I/O errors are logged through
 * RLog.caught, not rethrown.
 */
package com.nokia.mid.appl.mitatra;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import mitatra.core.RLog;

// Snapshot of the car's dynamic state (kinematics, wheels, body corners,
// suspension values), serialisable and copyable.
class CarState
{
    float speed;
    float steer;
    float steerLean;
    int   segmentIndex;
    Vec3  position;
    Vec3  velocity;
    Vec3  rotation;
    /**
     * All five per-slot arrays are sized 4, and write, read and copyFrom loop with a fixed bound
     * of 4, so resizing any one of them means changing every loop too.
     */
    Vec3[]  wheelPositions;
    Vec3[]  bodyCorners;
    float[] wheelY;
    float[] wheelVelY;
    float[] prevGroundY;

    CarState()
    {
        speed        = 0.0f;
        steer        = 0.0f;
        steerLean    = 0.0f;
        segmentIndex = 0;
        position     = new Vec3();
        velocity     = new Vec3();
        rotation     = new Vec3();
        wheelPositions = new Vec3[4];
        bodyCorners    = new Vec3[4];
        wheelY         = new float[4];
        wheelVelY      = new float[4];
        prevGroundY    = new float[4];
        // Fills every slot, so read and copyFrom can write into existing Vec3 objects without null
        // checks.
        for (int i = 0; i < 4; i++)
        {
            wheelPositions[i] = new Vec3();
            bodyCorners[i]    = new Vec3();
            wheelY[i]         = 0.0f;
            wheelVelY[i]      = 0.0f;
            prevGroundY[i]    = 0.0f;
        }
    }

    void write(DataOutputStream out)
    {
        try
        {
            out.writeFloat(speed);
            out.writeFloat(steer);
            out.writeFloat(steerLean);
            out.writeInt(segmentIndex);
            out.writeFloat(position.v[0]);
            out.writeFloat(position.v[1]);
            out.writeFloat(position.v[2]);
            out.writeFloat(velocity.v[0]);
            out.writeFloat(velocity.v[1]);
            out.writeFloat(velocity.v[2]);
            out.writeFloat(rotation.v[0]);
            out.writeFloat(rotation.v[1]);
            out.writeFloat(rotation.v[2]);
            // Per-slot values are interleaved rather than written array by array. For index i the
            // order is the wheel position xyz, the corner xyz, then wheelY, wheelVelY and
            // prevGroundY. For example, bytes 52 to 87 belong to index 0 and bytes 88 to 123 to
            // index 1.
            for (int i = 0; i < 4; i++)
            {
                out.writeFloat(wheelPositions[i].v[0]);
                out.writeFloat(wheelPositions[i].v[1]);
                out.writeFloat(wheelPositions[i].v[2]);
                out.writeFloat(bodyCorners[i].v[0]);
                out.writeFloat(bodyCorners[i].v[1]);
                out.writeFloat(bodyCorners[i].v[2]);
                out.writeFloat(wheelY[i]);
                out.writeFloat(wheelVelY[i]);
                out.writeFloat(prevGroundY[i]);
            }
        }
        catch (Exception e) { RLog.caught("CarState.write", e); }
    }

    /**
     * The order must match write exactly, because reordering or adding a field shifts every later
     * value. If the stream ends early, the exception is caught, fields already read hold the new
     * data and the rest keep the old data, leaving a mixed state.
     */
    void read(DataInputStream in)
    {
        try
        {
            speed        = in.readFloat();
            steer        = in.readFloat();
            steerLean    = in.readFloat();
            segmentIndex = in.readInt();
            position.v[0] = in.readFloat();
            position.v[1] = in.readFloat();
            position.v[2] = in.readFloat();
            velocity.v[0] = in.readFloat();
            velocity.v[1] = in.readFloat();
            velocity.v[2] = in.readFloat();
            rotation.v[0] = in.readFloat();
            rotation.v[1] = in.readFloat();
            rotation.v[2] = in.readFloat();
            for (int i = 0; i < 4; i++)
            {
                wheelPositions[i].v[0] = in.readFloat();
                wheelPositions[i].v[1] = in.readFloat();
                wheelPositions[i].v[2] = in.readFloat();
                bodyCorners[i].v[0]    = in.readFloat();
                bodyCorners[i].v[1]    = in.readFloat();
                bodyCorners[i].v[2]    = in.readFloat();
                wheelY[i]              = in.readFloat();
                wheelVelY[i]           = in.readFloat();
                prevGroundY[i]         = in.readFloat();
            }
        }
        catch (Exception e) { RLog.caught("CarState.read", e); }
    }

    /**
     * Copies component values into this instance's own objects, so later changes to o do not leak
     * in. o must have its four-element arrays filled with Vec3 objects, as the constructor sets
     * up.
     */
    void copyFrom(CarState o)
    {
        speed        = o.speed;
        steer        = o.steer;
        steerLean    = o.steerLean;
        segmentIndex = o.segmentIndex;
        position.v[0] = o.position.v[0];
        position.v[1] = o.position.v[1];
        position.v[2] = o.position.v[2];
        velocity.v[0] = o.velocity.v[0];
        velocity.v[1] = o.velocity.v[1];
        velocity.v[2] = o.velocity.v[2];
        rotation.v[0] = o.rotation.v[0];
        rotation.v[1] = o.rotation.v[1];
        rotation.v[2] = o.rotation.v[2];
        for (int i = 0; i < 4; i++)
        {
            wheelPositions[i].v[0] = o.wheelPositions[i].v[0];
            wheelPositions[i].v[1] = o.wheelPositions[i].v[1];
            wheelPositions[i].v[2] = o.wheelPositions[i].v[2];
            bodyCorners[i].v[0]    = o.bodyCorners[i].v[0];
            bodyCorners[i].v[1]    = o.bodyCorners[i].v[1];
            bodyCorners[i].v[2]    = o.bodyCorners[i].v[2];
            wheelY[i]              = o.wheelY[i];
            wheelVelY[i]           = o.wheelVelY[i];
            prevGroundY[i]         = o.prevGroundY[i];
        }
    }
}
