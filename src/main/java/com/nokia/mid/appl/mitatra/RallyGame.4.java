package com.nokia.mid.appl.mitatra;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

import mitatra.core.Lang;
import mitatra.core.RLog;
import mitatra.core.Trace;

class RallyGame extends BaseCanvas implements Runnable {

    // ── Track and world ──────────────────────────────────────────────────────

    Texture2D roadTexture;
    Billboard[] billboards;
    Transform modelTransform;

    Image skyImage;
    int skyColor, groundColor;

    int segmentCount;
    TrackSegment[] segments;

    RoadSegmentMesh[] roadMeshes;

    SegmentMask carMask = new SegmentMask();
    CarState car = new CarState();

    int hudColor;

    int[] checkpoints = new int[4];

    // ── Multiplayer ──────────────────────────────────────────────────────────

    TheBluetooth bluetooth;
    boolean isHost;
    int opponentSender = -1;

    Vec3 opponentRotation = new Vec3();
    Vec3 opponentPosition = new Vec3();
    Vec3[] opponentWheelPts;
    float[] opponentWheelY = new float[4];
    SegmentMask opponentMask = new SegmentMask();

    /**
     * -1 while no ping has been measured.
     */
    int multiplayerPingMs = -1;   // RTT in ms

    // ── Physics ──────────────────────────────────────────────────────────────

    int wheelsNoSurface;    // no road bound under the wheel
    int wheelsOffRoad;
    int wheelsAirborne;
    int offRoadSide;
    int rearWheelsOffRoad;
    int hitStrip;

    void applyCustomCheckpoints(AddonPack pack) {
        final long _t = Trace.in(495);
        try {
            String spec = pack.mapProps == null ? null : pack.mapProps.getProperty("checkpoints");
            if (spec == null) return;
            String[] parts = spec.split(",");
            // Fewer than four entries leave the automatic checkpoints in place; entries after the
            // fourth are ignored.
            if (parts.length < 4) return;
            int[] wanted = new int[4];
            try {
                for (int i = 0; i < 4; ++i) wanted[i] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException nfe) {
                RLog.caught("RallyGame.applyCustomCheckpoints", nfe);
                return;
            }
            // Checkpoints must lie on the track, past the start, in rising order.
            for (int i = 0; i < 4; ++i) {
                // Segments 0..5 are the start area, so every checkpoint must be at least 6 and
                // below segmentCount, and each one above the one before it. A single bad entry
                // rejects the whole list and the automatic checkpoints stay.
                if (wanted[i] < 6 || wanted[i] >= segmentCount || (i > 0 && wanted[i] <= wanted[i - 1])) {
                    RLog.w("track", "map '" + pack.name + "': bad checkpoints, using automatic ones");
                    return;
                }
            }
            // The old checkpoint's signs are cleared before the slot is reassigned, so each old
            // checkpoint segment loses its sign and the new one gets it.
            for (int i = 0; i < 4; ++i) {
                segments[checkpoints[i]].leftSignType = -1;
                segments[checkpoints[i]].rightSignType = -1;
                checkpoints[i] = wanted[i];
                // The last checkpoint gets its own sign.
                short sign = (short) (i == 3 ? 3 : 5);
                segments[wanted[i]].leftSignType = sign;
                segments[wanted[i]].leftSignLane = 0;
                segments[wanted[i]].rightSignType = sign;
                segments[wanted[i]].rightSignLane = 0;
            }
        } finally { Trace.out(495, _t); }
    }

    void applyCustomLook(AddonPack pack) {
        final long _t = Trace.in(496);
        try {
            // An empty Properties makes every lookup below fall back to its default.
            Properties props = pack.mapProps == null ? new Properties() : pack.mapProps;
            try {
                // -1, also returned for a missing or non-numeric value, means keep the current
                // background or road. Only 0..3 index THEME_DIRS.
                int bgFrom = propInt(props, "bgFrom", -1);
                int roadFrom = propInt(props, "roadFrom", -1);
                if (pack.mapBg != null) {
                    skyImage = Image.createImage(pack.mapBg, 0, pack.mapBg.length);
                } else if (bgFrom >= 0 && bgFrom < 4) {
                    skyImage = loadImage(MapData.THEME_DIRS[bgFrom] + "/background.png");
                }
                if (pack.mapRoad != null) {
                    roadTexture = textureFromImage(Image.createImage(pack.mapRoad, 0, pack.mapRoad.length), false, true);
                } else if (roadFrom >= 0 && roadFrom < 4) {
                    roadTexture = loadTexture(MapData.THEME_DIRS[roadFrom] + "/squares.png", false, true, true);
                }
                // "ground" and "hud" are read only when "sky" is set. ORing in 0xff000000 makes
                // each color opaque, so "336699" becomes 0xff336699.
                if (props.getProperty("sky") != null) {
                    skyColor = 0xff000000 | Integer.parseInt(props.getProperty("sky").trim(), 16);
                    groundColor = 0xff000000 | Integer.parseInt(props.getProperty("ground", "000000").trim(), 16);
                    hudColor = 0xff000000 | Integer.parseInt(props.getProperty("hud", "FFFFAA").trim(), 16);
                }
                // Slots 7..10 hold the map's own sprites.
                Billboard[] merged = new Billboard[11];
                System.arraycopy(billboards, 0, merged, 0, 7);
                for (int i = 0; i < 4; ++i) {
                    if (pack.mapSpritePng[i] != null && pack.mapSpriteOff[i] != null) {
                        merged[7 + i] = new Billboard(Image.createImage(pack.mapSpritePng[i], 0,
                                pack.mapSpritePng[i].length), new ByteArrayInputStream(pack.mapSpriteOff[i]));
                    }
                }
                billboards = merged;
            } catch (Exception | OutOfMemoryError e) {
                RLog.caught("RallyGame.applyCustomLook", e);
                RLog.e("track", "map '" + pack.name + "': cannot apply its look: " + e);
            }
            // Drop signs whose sprite is missing.
            for (int i = 0; i < segmentCount; ++i) {
                TrackSegment s = segments[i];
                if (s.leftSignType >= billboards.length
                        || (s.leftSignType > 6 && billboards[s.leftSignType] == null)) {
                    s.leftSignType = -1;
                }
                if (s.rightSignType >= billboards.length
                        || (s.rightSignType > 6 && billboards[s.rightSignType] == null)) {
                    s.rightSignType = -1;
                }
            }
        } finally { Trace.out(496, _t); }
    }

    /**
     * Returns fallback when the key is absent or its trimmed value is not a decimal int.
     */
    static int propInt(Properties props, String key, int fallback) {
        final long _t = Trace.in(497);
        try {
            if (props.getProperty(key) == null) return fallback;
            try {
                return Integer.parseInt(props.getProperty(key).trim());
            } catch (NumberFormatException nfe) {
                RLog.caught("RallyGame.propInt", nfe);
                return fallback;
            }
        } finally { Trace.out(497, _t); }
    }

    // ── Multiplayer extras ───────────────────────────────────────────────────

    static final int[] EXTRA_COLORS = {
        0xFF44CCFF, 0xFF66FF66, 0xFFFF66FF, 0xFFFFFF44,
        0xFFFF6666, 0xFFAAAAFF
    };

    static final class RemoteCar {
        final int id;
        String name;
        int car;
        int stockCar;
        CarDef wheels;
        boolean seen;
        long lastAt = System.nanoTime();
        int corrFrames;
        int extrapFrames;
        final Vec3 pos = new Vec3();
        final Vec3 rot = new Vec3();
        final Vec3 vel = new Vec3();
        final Vec3 corr = new Vec3();
        final Vec3[] wheelPts = {
            new Vec3(), new Vec3(), new Vec3(), new Vec3()
        };
        final float[] wheelY = new float[4];
        final SegmentMask mask = new SegmentMask();
        int finishTime = -1;
        RemoteCar(int pid) { id = pid; }
    }

    final LinkedHashMap<Integer, RemoteCar> extras = new LinkedHashMap<>();

    final HashSet<Integer> mpInfoGot = new HashSet<>();
    int mpInfoTotal = -1;

    static final float WALL_LEVEL_ABOVE = 4.0f;
    static final float WALL_LEVEL_BELOW = 14.0f;

    /**
     * Grid slot for player pid, measured from the start of segment 5. Even ids go to one side and
     * odd ids to the other, 2 units from the center, and each pair sits 5 units further back. With
     * a start direction of (1, 0), pid 3 ends up at startPos plus (-5, 2) in x and z.
     */
    void slotPosition(int pid, Vec3 out) {
        final long _t = Trace.in(351);
        try {
            TrackSegment s = segments[5];
            float fx = s.startDir.v[0], fz = s.startDir.v[2];
            float flen = (float) Math.sqrt(fx * fx + fz * fz);
            // A start direction with almost no horizontal length cannot be normalised, so +x is
            // used instead.
            if (flen < 1.0e-4f) { fx = 1.0f; fz = 0.0f; flen = 1.0f; }
            fx /= flen; fz /= flen;
            // Side: the slot's low bit says which column.
            float side = ((pid & 1) == 0) ? -2.0f : 2.0f;
            // Rank: each pair of slots steps one more row back.
            float back = (pid >> 1) * 5.0f;
            out.set(s.startPos);
            out.v[0] += -fz * side - fx * back;
            out.v[2] += fx * side - fz * back;
        } finally { Trace.out(351, _t); }
    }

    int extrasSeenCount() {
        int n = 0;
        Iterator<RemoteCar> it = extras.values().iterator();
        while (it.hasNext()) if (it.next().seen) n++;
        return n;
    }

    int myPlayerId() {
        // A client with no id assigned yet (negative) is treated as player 0.
        if (isHost) return 0;
        return Math.max(0, bluetooth.assignedPlayerId());
    }

    /**
     * Returns null for ids outside 0..31, for this player and for the main opponent. That opponent
     * is opponentSender on the host and player 0 on a client. An unknown id gets a new car placed
     * on its grid slot and facing the same way as the local car.
     */
    RemoteCar extraFor(int pid) {
        final long _t = Trace.in(346);
        try {
            if (pid < 0 || pid >= 32) return null;
            if (pid == myPlayerId() || pid == (isHost ? opponentSender : 0)) return null;
            RemoteCar rc = extras.get(pid);
            if (rc == null) {
                rc = new RemoteCar(pid);
                rc.name = Lang.t("Player ") + (pid + 1);
                slotPosition(pid, rc.pos);
                rc.rot.set(car.rotation);
                extras.put(pid, rc);
                RLog.i("mp", "extra player " + pid + " appeared (total extras "
                        + extras.size() + ")");
            }
            return rc;
        } finally { Trace.out(346, _t); }
    }

    /**
     * The packet holds five fixed-point values from offset o, 4 bytes apart: x, z, yaw, x velocity
     * and z velocity.
     */
    void applyExtraState(int pid, byte[] p, int o) {
        final long _t = Trace.in(347);
        try {
            RemoteCar rc = extraFor(pid);
            if (rc == null) return;

            float x = readFixed(p, o);
            float z = readFixed(p, o + 4);
            rc.rot.v[1] = readFixed(p, o + 8);
            rc.vel.v[0] = readFixed(p, o + 12);
            rc.vel.v[2] = readFixed(p, o + 16);

            // The reported speed is capped at 2% above the car's top speed divided by 10. The
            // direction is kept.
            float vmax = carDef(rc.car).speed / 10.0f * 1.02f;
            float vlen = (float) Math.sqrt(
                    rc.vel.v[0] * rc.vel.v[0] + rc.vel.v[2] * rc.vel.v[2]);
            if (vlen > vmax && vlen > 0.0f) {
                float k = vmax / vlen;
                rc.vel.v[0] *= k;
                rc.vel.v[2] *= k;
            }

            // The ping is clamped to 0..200 ms and scaled to 0..1, so the target leads the
            // reported position by that fraction of one velocity step. At 100 ms it leads by half
            // a step, and an unknown ping (-1) gives no lead.
            final float latency = Math.min(Math.max(multiplayerPingMs, 0), 200) / 200.0f;
            float tx = x + rc.vel.v[0] * latency;
            float tz = z + rc.vel.v[2] * latency;

            float ex = tx - rc.pos.v[0];
            float ez = tz - rc.pos.v[2];
            // A car seen before and within 30 units is eased to the target over 4 frames. The
            // first packet, or a jump of more than 30 units, snaps it there.
            if (rc.seen && !(ex * ex + ez * ez > 30.0f * 30.0f)) {
                rc.corrFrames = 4;
                rc.corr.v[0] = ex / 4;
                rc.corr.v[2] = ez / 4;
            } else {
                rc.seen = true;
                rc.pos.v[0] = tx;
                rc.pos.v[2] = tz;
                rc.corrFrames = 0;
            }
            // After each packet the car dead-reckons on its velocity for about one second's worth
            // of frames.
            rc.extrapFrames = (int) fps;
            rc.lastAt = System.nanoTime();
        } finally { Trace.out(347, _t); }
    }

    /**
     * Layout: byte 2 is the player id, byte 3 the stock car, byte 4 the name length in bytes, and
     * the UTF-16BE name starts at byte 5.
     */
    void applyRelayedInfo(byte[] data) {
        final long _t = Trace.in(348);
        try {
            int pid = data[2] & 0xFF;
            if (data.length < 5 || pid == myPlayerId()) return;
            int nameLen = data[4] & 0xFF;
            // The id is recorded as reported even when extraFor refuses to create a car for it.
            mpInfoGot.add(pid);
            RemoteCar rc = extraFor(pid);
            if (rc == null) return;
            try {
                // A name longer than the packet leaves the previous name unchanged.
                if (5 + nameLen <= data.length)
                    rc.name = new String(data, 5, nameLen, "UTF-16BE").trim();
            } catch (UnsupportedEncodingException uee) {
                RLog.caught("RallyGame.applyRelayedInfo", uee);
            }
            if (rc.name == null || rc.name.length() == 0)
                rc.name = Lang.t("Player ") + (pid + 1);
            int sc = data[3];
            rc.stockCar = (sc >= 0 && sc < 4) ? sc : 0;
            // Car values of 1000 and up are left alone. Only lower values follow the stock car.
            if (rc.car < 1000) rc.car = rc.stockCar;
        } finally { Trace.out(348, _t); }
    }

    void updateExtras(float delta, boolean rolling) {
        final long _t = Trace.in(349);
        try {
            long now = System.nanoTime();
            Iterator<RemoteCar> it = extras.values().iterator();
            while (it.hasNext()) {
                RemoteCar rc = it.next();
                // Cars that have never been seen are never removed, and no car is removed while
                // rolling. Removing through the iterator keeps the loop valid.
                if (!rolling && rc.seen && now - rc.lastAt > 6000000000L) {
                    RLog.i("mp", "extra player " + rc.id + " silent for 6 s: removed");
                    it.remove();
                    continue;
                }
                // Dead reckoning and the 4-frame correction both add to the same position in the
                // same frame.
                if (rc.extrapFrames > 0) {
                    rc.pos.v[0] += rc.vel.v[0] * delta;
                    rc.pos.v[2] += rc.vel.v[2] * delta;
                    --rc.extrapFrames;
                }
                if (rc.corrFrames > 0) {
                    rc.pos.v[0] += rc.corr.v[0];
                    rc.pos.v[2] += rc.corr.v[2];
                    --rc.corrFrames;
                }
                if (rc.seen) groundFor(rc.pos, rc.rot, rc.wheelPts, rc.wheelY, rc.mask);
            }
        } finally { Trace.out(349, _t); }
    }

    // ── Physics ──────────────────────────────────────────────────────────────

    void computeCorners(Vec3[] out, Vec3[] bent, Vec3 pos, Vec3 rot) {
        // Corner points are rotated by yaw around the car and then moved to pos. This instance is
        // shared, so the caller's transform is overwritten.
        modelTransform.setIdentity();
        modelTransform.postTranslate(pos.v[0], pos.v[1], pos.v[2]);
        modelTransform.postRotate(-rot.v[1], 0.0f, 1.0f, 0.0f);
        if (out != null) {
            int idx = 0;
            // Points 0 and 1 are at z = +4 and points 2 and 3 at z = -4, each 2 units either side.
            // groundFor and updateWheels depend on this order.
            out[idx].v[0] = 2.0f; out[idx].v[1] = 0.0f; out[idx].v[2] = 4.0f; ++idx;
            out[idx].v[0] = -2.0f; out[idx].v[1] = 0.0f; out[idx].v[2] = 4.0f; ++idx;
            out[idx].v[0] = 2.0f; out[idx].v[1] = 0.0f; out[idx].v[2] = -4.0f; ++idx;
            out[idx].v[0] = -2.0f; out[idx].v[1] = 0.0f; out[idx].v[2] = -4.0f;
            modelTransform.transform(out[0].v);
            modelTransform.transform(out[1].v);
            modelTransform.transform(out[2].v);
            modelTransform.transform(out[3].v);
        }
        if (bent != null) {
            int idx = 0;
            // A wider 12 by 16 box in the same corner order.
            bent[idx].v[0] = 6.0f; bent[idx].v[1] = 0.0f; bent[idx].v[2] = 8.0f; ++idx;
            bent[idx].v[0] = -6.0f; bent[idx].v[1] = 0.0f; bent[idx].v[2] = 8.0f; ++idx;
            bent[idx].v[0] = 6.0f; bent[idx].v[1] = 0.0f; bent[idx].v[2] = -8.0f; ++idx;
            bent[idx].v[0] = -6.0f; bent[idx].v[1] = 0.0f; bent[idx].v[2] = -8.0f;
            modelTransform.transform(bent[0].v);
            modelTransform.transform(bent[1].v);
            modelTransform.transform(bent[2].v);
            modelTransform.transform(bent[3].v);
        }
    }

    void updateOpponentGround() {
        groundFor(opponentPosition, opponentRotation, opponentWheelPts, opponentWheelY, opponentMask);
    }

    void groundFor(Vec3 pos, Vec3 rot, Vec3[] wheelPts, float[] wheelY, SegmentMask mask) {
        final long _t = Trace.in(345);
        try {
            computeCorners(wheelPts, null, pos, rot);
            for (int i = 0; i < 4; ++i) {
                findSegments(mask, wheelPts[i]);
                float gy = groundHeight(mask, wheelPts[i], wheelY[i]);
                // -999999 means no road under the point, so the wheel keeps its last height.
                if (gy != -999999.0f) wheelY[i] = gy;
            }
            // Each call moves roll and pitch halfway toward their targets, then clamps them to
            // ±45. A height difference of 2 between wheels 3 and 2 gives a roll target of 12, so a
            // roll of 0 becomes 6.
            rot.v[2] += ((wheelY[3] - wheelY[2]) * 6.0f - rot.v[2]) / 2.0f;
            if (rot.v[2] > 45.0f) rot.v[2] = 45.0f;
            if (rot.v[2] < -45.0f) rot.v[2] = -45.0f;
            rot.v[0] += ((wheelY[2] + wheelY[3] - wheelY[0] - wheelY[1]) * 4.0f - rot.v[0]) / 2.0f;
            if (rot.v[0] > 45.0f) rot.v[0] = 45.0f;
            if (rot.v[0] < -45.0f) rot.v[0] = -45.0f;
            pos.v[1] = (wheelY[0] + wheelY[1] + wheelY[2] + wheelY[3]) / 4.0f;
        } finally { Trace.out(345, _t); }
    }

    void updateWheels(float multiplier) {
        // Gravity per step grows with the square of the multiplier.
        float weight = 0.35f * (multiplier * multiplier);
        wheelsNoSurface = 0;
        wheelsOffRoad = 0;
        wheelsAirborne = 4;
        offRoadSide = 0;
        rearWheelsOffRoad = 0;
        for (int i = 0; i < 4; ++i) {
            float prevPos = car.wheelY[i];
            float newPos = car.wheelY[i] + car.wheelVelY[i];

            findSegments(carMask, car.wheelPositions[i]);
            float depth = groundHeight(carMask, car.wheelPositions[i], car.wheelY[i]);

            if (depth == -999999.0f) {
                ++wheelsNoSurface;
            } else {
                float reboundSpeed = 0.45f * multiplier;
                // The ground's own rise since the last step, capped at the rebound speed.
                float representedSpeed = Math.min(reboundSpeed, depth - car.prevGroundY[i]);
                if (prevPos < depth && car.wheelVelY[i] < representedSpeed)
                    car.wheelVelY[i] = representedSpeed;

                boolean whilePlanted = false;
                if (newPos < depth) {
                    car.wheelY[i] = depth;
                    if (car.wheelVelY[i] <= representedSpeed)
                        car.wheelVelY[i] = representedSpeed;
                } else if (prevPos - car.prevGroundY[i] < 0.02f
                        && newPos - depth < 0.9f * multiplier
                        && depth - car.prevGroundY[i] > -0.35f * multiplier) {
                    // Close enough above the ground: keep the wheel planted.
                    car.wheelY[i] = depth;
                    car.wheelVelY[i] = representedSpeed;
                    whilePlanted = true;
                } else {
                    car.wheelY[i] = newPos;
                }
                car.prevGroundY[i] = depth;

                // Strips 2..4 count as road. Anything else marks this wheel off-road, and strips
                // below 3 put it on side -1.
                if (hitStrip > 4 || hitStrip < 2) {
                    ++wheelsOffRoad;
                    if (i >= 2) ++rearWheelsOffRoad;
                    offRoadSide = hitStrip < 3 ? -1 : 1;
                }

                // wheelsAirborne starts at 4 and drops once for each wheel touching or planted on
                // a surface. A wheel with no surface below it stays counted as airborne.
                if (prevPos <= depth || newPos <= depth || whilePlanted) --wheelsAirborne;
            }

            car.wheelVelY[i] -= weight;
        }

        car.rotation.v[2] += ((car.wheelY[3] - car.wheelY[2]) * 6.0f - car.rotation.v[2]) / 2.0f;
        if (car.rotation.v[2] > 45.0f) car.rotation.v[2] = 45.0f;
        if (car.rotation.v[2] < -45.0f) car.rotation.v[2] = -45.0f;
        car.rotation.v[0] += ((car.wheelY[2] + car.wheelY[3] - car.wheelY[0] - car.wheelY[1]) * 4.0f - car.rotation.v[0]) / 2.0f;
        if (car.rotation.v[0] > 45.0f) car.rotation.v[0] = 45.0f;
        if (car.rotation.v[0] < -45.0f) car.rotation.v[0] = -45.0f;
        car.position.v[1] = (car.wheelY[0] + car.wheelY[1] + car.wheelY[2] + car.wheelY[3]) / 4.0f;
    }

    /**
     * Overwrites every flag, while addSegments only sets flags.
     */
    void findSegments(SegmentMask mask, Vec3 point) {
        for (int i = 0; i < roadMeshes.length; ++i) {
            mask.flags[i] = roadMeshes[i].bounds.containsXZ(point);
        }
    }

    void addSegments(SegmentMask mask, Vec3 point) {
        for (int i = 0; i < roadMeshes.length; ++i) {
            if (roadMeshes[i].bounds.containsXZ(point)) {
                mask.flags[i] = true;
            }
        }
    }

    int firstSegment(SegmentMask mask) {
        int result = 999;
        for (int i = 0; i < roadMeshes.length; ++i) {
            if (mask.flags[i]) {
                if (roadMeshes[i].segmentIndex < result) {
                    result = roadMeshes[i].segmentIndex;
                }
            }
        }
        // -1 when no flag is set. Otherwise the lowest flagged segment index.
        return result == 999 ? -1 : result;
    }

    int firstSegment(SegmentMask mask, Vec3 point, float searchDepth) {
        return firstSegment(mask, point, searchDepth, -1);
    }

    int firstSegment(SegmentMask mask, Vec3 point, float searchDepth, int nearSegment) {
        // Near a known segment, surfaces within 6 segments of it win when their score is under
        // 5.5. This keeps a car on its own road where tracks cross.
        if (nearSegment >= 0) {
            int localBest = -1;
            float localGap = Float.MAX_VALUE;
            for (int i = 0; i < roadMeshes.length; ++i) {
                if (!mask.flags[i]) continue;
                int cand = roadMeshes[i].segmentIndex;
                if (Math.abs(cand - nearSegment) > 6) continue;
                float etalon = meshHeightAt(roadMeshes[i], point, searchDepth);
                if (etalon == -999999.0f) continue;
                float gap = surfaceScore(etalon, searchDepth);
                if (gap < localGap) { localGap = gap; localBest = cand; }
            }
            if (localBest >= 0 && localGap < 5.5f)
                return localBest;
        }

        int result = -1;
        float resultGap = Float.MAX_VALUE;
        for (int i = 0; i < roadMeshes.length; ++i) {
            if (!mask.flags[i]) continue;
            float etalon = meshHeightAt(roadMeshes[i], point, searchDepth);
            if (etalon == -999999.0f) continue;
            float gap = surfaceScore(etalon, searchDepth);
            int cand = roadMeshes[i].segmentIndex;
            // Scores within 0.01 of each other count as a tie, and the lower segment index wins.
            // If no mesh gives a height, the lowest flagged index is returned.
            if (gap < resultGap - 0.01f
                    || (Math.abs(gap - resultGap) <= 0.01f && cand < result)) {
                resultGap = gap;
                result = cand;
            }
        }
        return result >= 0 ? result : firstSegment(mask);
    }

    /** Builds the road meshes for the segments within 64 of `centerIdx`. */
    void buildRoadWindow(int centerIdx) {
        final long _t = Trace.in(45);
        try {
            for (int g = -64; g <= 64; ++g) {
                int idx = centerIdx + g;
                if (idx < 0 || idx >= segmentCount) continue;
                // 129 meshes form a ring, one for each slot of the window of ±64 segments, so idx
                // % 129 never gives two segments in the window the same mesh.
                int mi = idx % 129;
                TrackSegment prev = idx > 0 ? segments[idx - 1] : null;
                TrackSegment next = idx < segmentCount - 1 ? segments[idx + 1] : null;
                roadMeshes[mi].build(idx, segments[idx], prev, next);
            }
        } finally { Trace.out(45, _t); }
    }

    short blendProfile(short from, short to) {
        // A target of -1 or the same profile keeps from. The table is indexed [to][from].
        if (to == -1) return from;
        if (to == from) return from;
        return profileBlend[to][from];
    }

}
