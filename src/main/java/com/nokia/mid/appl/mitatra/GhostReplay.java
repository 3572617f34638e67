package com.nokia.mid.appl.mitatra;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import mitatra.core.RLog;
import mitatra.core.Trace;

/**
 * Recorded car poses over time, used for ghost playback.
 * Timestamps are milliseconds; each frame stores position and rotation (6 floats).
 * sample() interpolates between recorded frames.
 *
 * Encoded format: int version, int finishTime, int finishMs, int carKey, UTF car name,
 * int frame count, then per frame an int time and 6 floats.
 * Data shorter than 16B or larger than 2MB is rejected.
 */
final class GhostReplay {
    /** Current format; versions 1 and 2 are still read. */
    private static final int VERSION = 3;
    /**
     * Upper bound on stored frames. Decode rejects frame counts above it, and the arrays in
     * recordPose never grow past it.
     */
    private static final int MAX_FRAMES = 30050;
    private static final int MIN_STEP_MS = 16; // minimum spacing between non-terminal frames
    /**
     * 10 * 60 * 1000 = 600000 ms, or ten minutes. Later timestamps are ignored when recording and
     * make decode fail.
     */
    private static final int MAX_TIME_MS = 10 * 60 * 1000;
    // Header ints; decode rejects negative values.
    int finishTime, finishMs, carKey;
    /** Producing car name (embedded in the file). Empty for v1 and v2 ghosts. */
    String carName = "";
    private int[] times = new int[256];
    private float[] poses = new float[256 * 6];
    private int n;

    /**
     * Ordinary recording, so the minimum frame spacing applies.
     */
    void record(int ms, CarState active) {
        long in = Trace.in(19);
        try {
            recordPose(ms, active, false);
        } finally {
            Trace.out(19, in);
        }
    }
    /**
     * Keeps times ascending with no repeats so sample() can binary-search them. A terminal pose
     * skips the spacing rule, so the final position is kept even when the buffer is full.
     */
    void recordPose(int ms, CarState active, boolean terminal) {
        long in = Trace.in(277);
        try {
            if (active == null || ms < 0 || ms > MAX_TIME_MS) return;
            if (n > 0 && ms < times[n - 1]) return; // Replay is a timeline, even if a caller forgets.
            // A repeated timestamp overwrites that frame instead of adding a second frame with the
            // same time.
            if (n > 0 && ms == times[n - 1]) { writePose((n - 1) * 6, active); return; }
            if (!terminal && n > 0 && ms - times[n - 1] < MIN_STEP_MS) return;
            // ms is already known to be no earlier than the last time, so overwriting the last
            // frame keeps the order.
            if (n >= MAX_FRAMES) { // Full: a terminal pose replaces the last frame.
                if (terminal) {
                    times[n - 1] = ms;
                    writePose((n - 1) * 6, active);
                }
                return;
            }
            if (n == times.length) {
                // Capacity doubles from 256 and is capped, so 16384 grows to 30050 rather than
                // 32768. poses always holds six floats per time slot.
                int cap = Math.min(MAX_FRAMES, times.length * 2);
                times = Arrays.copyOf(times, cap);
                poses = Arrays.copyOf(poses, cap * 6);
            }
            times[n] = ms;
            writePose(n * 6, active);
            n++;
        } finally {
            Trace.out(277, in);
        }
    }
    int lastTimeMs() { return n == 0 ? 0 : times[n - 1]; }

    private void writePose(int base, CarState active) {
        long in = Trace.in(20);
        try {
            poses[base] = active.position.v[0]; poses[base + 1] = active.position.v[1]; poses[base + 2] = active.position.v[2];
            poses[base + 3] = active.rotation.v[0]; poses[base + 4] = active.rotation.v[1]; poses[base + 5] = active.rotation.v[2];
        } finally {
            Trace.out(20, in);
        }
    }

    /** Interpolates linearly, and yaw (pose index 4) on the shortest arc. */
    boolean sample(int ms, Vec3 position, Vec3 rotation) {
        long in = Trace.in(21);
        try {
            if (n == 0) return false;
            // Searches only the first n entries, because the slots past n are spare capacity. A
            // miss returns -(insertion point) - 1.
            int i = Arrays.binarySearch(times, 0, n, ms);
            if (i >= 0) { copyPose(i, position, rotation); return true; }
            int after = -i - 1;
            // Before the first frame or after the last one, the nearest end pose is held rather
            // than extrapolated.
            if (after <= 0) { copyPose(0, position, rotation); return true; }
            if (after >= n) { copyPose(n - 1, position, rotation); return true; }
            int before = after - 1;
            int span = times[after] - times[before];
            // Decoded files may hold equal neighbouring times. A zero span then takes the earlier
            // pose.
            float k = span <= 0 ? 0f : (float) (ms - times[before]) / span;
            int a = before * 6, b = after * 6;
            position.v[0] = lerp(poses[a], poses[b], k);
            position.v[1] = lerp(poses[a + 1], poses[b + 1], k);
            position.v[2] = lerp(poses[a + 2], poses[b + 2], k);
            rotation.v[0] = lerp(poses[a + 3], poses[b + 3], k);
            // Wraps the yaw difference into -180..180 degrees. From 350 to 10 gives (10 - 350 +
            // 540) % 360 - 180 = 20, so the ghost turns 20 degrees rather than 340 back.
            float yawDelta = (poses[b + 4] - poses[a + 4] + 540f) % 360f - 180f;
            rotation.v[1] = poses[a + 4] + yawDelta * k;
            rotation.v[2] = lerp(poses[a + 5], poses[b + 5], k);
            return true;
        } finally {
            Trace.out(21, in);
        }
    }
    private void copyPose(int frame, Vec3 position, Vec3 rotation) {
        long in = Trace.in(22);
        try {
            int b = frame * 6;
            position.v[0] = poses[b]; position.v[1] = poses[b + 1]; position.v[2] = poses[b + 2];
            rotation.v[0] = poses[b + 3]; rotation.v[1] = poses[b + 4]; rotation.v[2] = poses[b + 5];
        } finally {
            Trace.out(22, in);
        }
    }
    private static float lerp(float a, float b, float k) { return a + (b - a) * k; }

    byte[] encode() {
        long in = Trace.in(23);
        try {
            // This is only an initial capacity. Each frame takes 4 bytes of time plus 24 of
            // floats, 28 in all.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(20 + n * 28);
            DataOutputStream d = new DataOutputStream(bytes);
            d.writeInt(VERSION); // version
            d.writeInt(finishTime);
            d.writeInt(finishMs);
            d.writeInt(carKey);
            // Always writes the v3 layout, so a null name is stored as an empty string.
            d.writeUTF(carName == null ? "" : carName); // v3+: whose ghost this is
            d.writeInt(n);
            for (int i = 0; i < n; i++) {
                d.writeInt(times[i]);
                for (int k = 0; k < 6; k++) d.writeFloat(poses[i * 6 + k]);
            }
            d.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            RLog.caught("GhostReplay.encode", e);
            // Callers get null rather than an exception when writing fails.
            return null;
        } finally {
            Trace.out(23, in);
        }
    }

    /** Parses a best-effort replay, returns null instead of throwing on bad data. */
    static GhostReplay decode(byte[] data) {
        long in = Trace.in(24);
        try {
            // 16 bytes is four ints, the v1 header with no frames. 2 MB is 2097152 bytes.
            if (data == null || data.length < 16 || data.length > 2 * 1024 * 1024) return null;
            try {
                DataInputStream d = new DataInputStream(new ByteArrayInputStream(data));
                int format = d.readInt();
                if (format < 1 || format > VERSION) return null;
                GhostReplay replay = new GhostReplay();
                replay.finishTime = d.readInt();
                // v1 has no separate finishMs; derive it by scaling finishTime by 100.
                replay.finishMs = format == 1 ? replay.finishTime * 100 : d.readInt();
                replay.carKey = d.readInt();
                if (format >= 3) {
                    String name = d.readUTF();
                    // Longer names are cut to 64 characters rather than rejected.
                    replay.carName = name.length() > 64 ? name.substring(0, 64) : name;
                }
                int frames = d.readInt();
                // All header fields are checked in one test after the frame count is read. At
                // least one frame is required.
                if (replay.finishTime < 0 || replay.finishMs < 0 || replay.carKey < 0
                        || frames < 1 || frames > MAX_FRAMES) return null;
                // Keeps the minimum capacity of 256 that a new instance has, so recording onto a
                // decoded replay grows the same way.
                replay.times = new int[Math.max(256, frames)];
                replay.poses = new float[Math.max(256, frames) * 6];
                // Starts below zero so a first frame at 0 ms passes. Equal consecutive times are
                // accepted.
                int previous = -1;
                for (int i = 0; i < frames; i++) {
                    int time = d.readInt();
                    // For example, a stored 25 becomes 2500 ms.
                    if (format == 1) time *= 100; // v1 times are scaled by 100 to milliseconds
                    if (time < previous || time > MAX_TIME_MS) return null; // monotone, bounded
                    previous = time;
                    replay.times[i] = time;
                    for (int k = 0; k < 6; k++) {
                        float value = d.readFloat();
                        // A single NaN or infinite value fails the whole file.
                        if (!Float.isFinite(value)) return null;
                        replay.poses[i * 6 + k] = value;
                    }
                }
                if (d.available() != 0) return null; // trailing junk is a corrupt file
                // n is set only after every frame has passed its checks, so it never counts
                // unchecked slots.
                replay.n = frames;
                return replay;
            } catch (Exception e) {
                RLog.caught("GhostReplay.decode", e);
                return null;
            }
        } finally {
            Trace.out(24, in);
        }
    }
}
