package com.nokia.mid.appl.mitatra;
import java.util.LinkedHashMap;
import javax.microedition.lcdui.Graphics;

import mitatra.core.Lang;
import mitatra.core.RLog;
import mitatra.core.Trace;
import mitatra.desktop.Platform;

class RallyGame extends BaseCanvas implements Runnable {
    int segmentCount;
    TrackSegment[] segments;
    SegmentMask cameraMask = new SegmentMask();
    boolean forward;
    CameraState cameraState = new CameraState();
    float mouseYawOffset;
    float mouseCameraPitch;
    boolean cameraBaseHeightInitialized;
    CarState car = new CarState();
    RaceState race = new RaceState();
    String bannerText;
    String bannerText2;
    int finishDelay;
    TheBluetooth bluetooth;
    /**
     * Shared by every send and receive, so each read overwrites the previous packet.
     */
    byte[] netBuffer = new byte[128];
    boolean isHost;
    boolean opponentPresent;
    /**
     * -1 until the host knows which sender id is the opponent.
     */
    int opponentSender = -1;
    long nextSyncTime;
    int opponentCar;
    int opponentExtrapFrames;
    Vec3 opponentRotation = new Vec3();
    Vec3 opponentPosition = new Vec3();
    Vec3 opponentVelocity = new Vec3();
    int opponentCorrFrames;
    Vec3 opponentCorrection = new Vec3();
    int opponentFinishTime;
    int opponentRaceTime;
    int multiplayerPingMs = -1;
    int opponentPingMs = -1;
    boolean spectating;
    int spectateIndex;
    private int spectateKeysPrev;
    private int spectateWait;
    private int multiplayerPingSequence;
    private long multiplayerPingSentAt;
    private long nextMultiplayerPingAt;
    String opponentName;
    final LinkedHashMap<Integer, RemoteCar> extras = new LinkedHashMap<>();
    boolean mpLocalPaused;
    boolean mpClockFrozen;
    int mpPauseKeysPrev;
    long mpSpectateLeaveArmed;
    final LinkedHashMap<Integer, String> mpPausers = new LinkedHashMap<>();
    long lastOpponentPacketAt;

    static final class RemoteCar {
        final int id;
        String name;
        int car;
        int stockCar;
        CarDef wheels;
        boolean seen;
        long lastAt;
        int corrFrames;
        int extrapFrames;
        final Vec3 pos = new Vec3();
        final Vec3 rot = new Vec3();
        final Vec3 vel = new Vec3();
        final Vec3 corr = new Vec3();
        final Vec3[] wheelPts = {new Vec3(), new Vec3(), new Vec3(), new Vec3()};
        final float[] wheelY = new float[4];
        final SegmentMask mask = new SegmentMask();
        /**
         * -1 until a finish packet for this player arrives.
         */
        int finishTime = -1;

        RemoteCar(int id) {
            this.lastAt = System.nanoTime();
            this.id = id;
        }
    }

    void writeFixed(float f, byte[] buffer, int offset) {
        // Fixed point with 14 fractional bits, written little-endian: 1.5f becomes 24576, bytes
        // 0x00 0x60 0x00 0x00. Fractions truncate toward zero, and magnitudes past 131072 saturate
        // in the int cast.
        int v = (int) (f * 16384.0f);
        buffer[offset + 0] = (byte) ((v >> 0) & 255);
        buffer[offset + 1] = (byte) ((v >> 8) & 255);
        buffer[offset + 2] = (byte) ((v >> 16) & 255);
        buffer[offset + 3] = (byte) ((v >> 24) & 255);
    }

    float readFixed(byte[] buffer, int offset) {
        int v = 0;
        // Adding 256 and taking the remainder turns a signed byte into 0..255. The top byte
        // shifted by 24 brings the sign back, so negative values round-trip.
        v += ((buffer[offset + 0] + 256) % 256) << 0;
        v += ((buffer[offset + 1] + 256) % 256) << 8;
        v += ((buffer[offset + 2] + 256) % 256) << 16;
        v += ((buffer[offset + 3] + 256) % 256) << 24;
        return v / 16384.0f;
    }

    boolean updateOpponent(float f) {
        long _tp=Trace.in(49);
        try{
            long now = currentTime();
            if (now > nextSyncTime) {
            // State packet: byte 0 is the type, byte 1 the payload length, and the payload starts
            // at byte 2. It holds x, z, yaw and x/z velocity as fixed point, race time at 22 and
            // ping at 26, and is sent at most every 50 ms.
            netBuffer[0] = 4;
            netBuffer[1] = 26;
            writeFixed(car.position.v[0], netBuffer, 2);
            writeFixed(car.position.v[2], netBuffer, 6);
            writeFixed(car.rotation.v[1], netBuffer, 10);
            writeFixed(car.velocity.v[0], netBuffer, 14);
            writeFixed(car.velocity.v[2], netBuffer, 18);
            writeInt(race.raceTime, netBuffer, 22);
            // Ping travels as 16 bits and 65535 means not measured yet, so real values are capped
            // at 65534.
            int ping = multiplayerPingMs < 0 ? 65535 : Math.min(multiplayerPingMs, 65534);
            netBuffer[26] = (byte) (ping & 255);
            netBuffer[27] = (byte) ((ping >> 8) & 255);
            netBuffer[1] = 26;
            bluetooth.sendPacket(netBuffer, 28);
            nextSyncTime = now + 50;
        }
        if (now > nextMultiplayerPingAt) {
            netBuffer[0] = 17;
            netBuffer[1] = 4;
            multiplayerPingSequence++;
            writeInt(multiplayerPingSequence, netBuffer, 2);
            multiplayerPingSentAt = System.nanoTime();
            bluetooth.sendPacket(netBuffer, 6);
            nextMultiplayerPingAt = now + 500;
        }
        if (multiplayerPingSentAt != 0) {
            // Either this polled arrival or a type 18 reply below closes the pending ping. The
            // first one clears multiplayerPingSentAt, and the other is then skipped.
            long arrival = bluetooth.pongArrival(isHost ? Math.max(0, opponentSender) : 0, multiplayerPingSequence);
            if (arrival > 0) {
                multiplayerPingMs = (int) Math.max(0, (arrival - multiplayerPingSentAt) / 1000000L);
                multiplayerPingSentAt = 0;
            }
        }
        // The receive loop overwrites netBuffer, so the outgoing packets above must be sent first.
        // At most 96 packets are drained per frame, so a burst cannot stall the frame.
        for (int i = 0; i < 96 && bluetooth.receivePacket(netBuffer); i++) {
            lastOpponentPacketAt = System.nanoTime();
            switch (netBuffer[0]) {
                case 0:
                    // A host that knows its opponent treats packets from any other sender id as
                    // coming from extra players.
                    if (isHost && opponentSender > 0 && bluetooth.lastSenderId != opponentSender) {
                        // a different player left the race, not the opponent
                        mpPeerGone(bluetooth.lastSenderId);
                        break;
                    }
                    bannerText = Texts.connectionLost;
                    renderFrame();
                    sleep(500);
                    return false;
                case 1:
                    if (isHost && opponentSender > 0 && bluetooth.lastSenderId != opponentSender) {
                        // a different player left the race, not the opponent
                        mpPeerGone(bluetooth.lastSenderId);
                        break;
                    }
                    return false;
                case 4: {
                    if (isHost && opponentSender > 0 && bluetooth.lastSenderId != opponentSender) {
                        // state sent by an extra player
                        if ((netBuffer[1] & 0xFF) >= 20) applyExtraState(bluetooth.lastSenderId, netBuffer, 2);
                        break;
                    }
                    // Fewer than 20 payload bytes cannot hold position, yaw and velocity, so the
                    // packet is dropped. 24 bytes add race time and 26 add ping.
                    if ((netBuffer[1] & 0xFF) < 20) break;
                    float newX = readFixed(netBuffer, 2);
                    float newZ = readFixed(netBuffer, 6);
                    float difX = newX - opponentPosition.v[0];
                    float difZ = newZ - opponentPosition.v[2];
                    float jumpDist2 = difX * difX + difZ * difZ;
                    // 900 is a squared distance, so this logs jumps of more than 30 units.
                    if (jumpDist2 > 900 && opponentCorrFrames <= 0) {
                        RLog.i("mp", "opponent car jumped " + (int) Math.sqrt(jumpDist2) + " units (it respawned?)");
                    }
                    opponentRotation.v[1] = readFixed(netBuffer, 10);
                    opponentVelocity.v[0] = readFixed(netBuffer, 14);
                    opponentVelocity.v[2] = readFixed(netBuffer, 18);
                    // Received velocity is clamped to 2% above the opponent car's speed over 10. x
                    // and z are scaled together, so the direction is kept.
                    float maxSpeed = (carDef(opponentCar).speed / 10.0f) * 1.02f;
                    float vspeed = (float) Math.sqrt(opponentVelocity.v[0] * opponentVelocity.v[0]
                                                   + opponentVelocity.v[2] * opponentVelocity.v[2]);
                    if (vspeed > maxSpeed && vspeed > 0) {
                        float f4 = maxSpeed / vspeed;
                        opponentVelocity.v[0] *= f4;
                        opponentVelocity.v[2] *= f4;
                    }
                    if ((netBuffer[1] & 0xFF) >= 24) {
                        opponentRaceTime = readInt(netBuffer, 22);
                    }
                    if ((netBuffer[1] & 0xFF) >= 26) {
                        int pingValue = (netBuffer[26] & 0xFF) | ((netBuffer[27] & 0xFF) << 8);
                        opponentPingMs = pingValue == 65535 ? -1 : pingValue;
                    }
                    // lead the reported position by an amount scaled with the measured ping
                    float leadSpeed = Math.min(Math.max(multiplayerPingMs, 0), 200) / 200f;
                    float targetX = newX + opponentVelocity.v[0] * leadSpeed;
                    float targetZ = newZ + opponentVelocity.v[2] * leadSpeed;
                    float difX2 = targetX - opponentPosition.v[0];
                    float difZ2 = targetZ - opponentPosition.v[2];
                    // Off by more than 30 units: snap, which leaves zero correction below.
                    // Otherwise the gap is closed in equal steps over 4 frames.
                    if (difX2 * difX2 + difZ2 * difZ2 > 900) {
                        opponentPosition.v[0] = targetX;
                        opponentPosition.v[2] = targetZ;
                    }
                    opponentCorrFrames = 4;
                    opponentCorrection.v[0] = (targetX - opponentPosition.v[0]) / opponentCorrFrames;
                    opponentCorrection.v[2] = (targetZ - opponentPosition.v[2]) / opponentCorrFrames;
                    // Dead reckoning goes on for about one second of frames after the last state
                    // packet.
                    opponentExtrapFrames = (int) fps;
                    break;
                }
                case 5:
                    if (isHost && opponentSender > 0 && bluetooth.lastSenderId != opponentSender) {
                        RemoteCar remote5 = extraFor(bluetooth.lastSenderId);
                        if (remote5 != null) {
                            remote5.finishTime = readInt(netBuffer, 2);
                            RLog.i("mp", "extra player " + remote5.id + " finished: " + remote5.finishTime);
                        }
                        break;
                    }
                    opponentRaceTime = opponentFinishTime = readInt(netBuffer, 2);
                    break;
                case 6:
                    // player info sent by an extra player
                    if (isHost && opponentSender > 0 && bluetooth.lastSenderId != opponentSender)
                        applyPlayerInfo(netBuffer, bluetooth.lastSenderId);
                    break;
                case 9:
                    // relayed position of some other player
                    if ((netBuffer[1] & 0xFF) >= 21) applyExtraState(netBuffer[2] & 0xFF, netBuffer, 3);
                    break;
                case 11:
                    applyRelayedInfo(netBuffer);
                    break;
                case 12: {
                    RemoteCar remote12 = extraFor(netBuffer[2] & 0xFF);
                    if (remote12 != null && (netBuffer[1] & 0xFF) >= 5) {
                        remote12.finishTime = readInt(netBuffer, 3);
                        RLog.i("mp", "extra player " + remote12.id + " finished: " + remote12.finishTime);
                    }
                    break;
                }
                case 8:
                    mpOnPausePacket(netBuffer);
                    break;
                // Ping request: answered by changing the type to 18 and echoing the same six
                // bytes, sequence included.
                case 17:
                    netBuffer[0] = 18;
                    bluetooth.sendPacket(netBuffer, 6);
                    break;
                case 18:
                    // Only the reply to the latest sequence counts, so pongs for earlier pings are
                    // ignored.
                    if (readInt(netBuffer, 2) == multiplayerPingSequence && multiplayerPingSentAt != 0) {
                        long elapsed = System.nanoTime() - multiplayerPingSentAt;
                        multiplayerPingMs = (int) Math.max(0, elapsed / 1000000L);
                        multiplayerPingSentAt = 0;
                    }
                    break;
            }
        }
        // Silence is tolerated for 10 s normally and 90 s while anyone is paused. Both the local
        // timestamp and the link's own silence counter must exceed the limit. lastOpponentPacketAt
        // is refreshed by any packet, including those from extras.
        boolean isPaused = mpLocalPaused || mpClockFrozen || !mpPausers.isEmpty();
        long connectionDeadline = isPaused ? 90000000000L : 10000000000L;
        if (System.nanoTime() - lastOpponentPacketAt > connectionDeadline
                && bluetooth.silentNanos(isHost ? Math.max(0, opponentSender) : 0) > connectionDeadline) {
            RLog.w("mp", "no packets from opponent for " + (connectionDeadline / 1000000000L) + " s, connection lost");
            bannerText = Texts.connectionLost;
            renderFrame();
            sleep(500);
            return false;
        }
        if (opponentExtrapFrames > 0) {
            opponentPosition.v[0] = opponentPosition.v[0] + opponentVelocity.v[0] * f;
            opponentPosition.v[2] = opponentPosition.v[2] + opponentVelocity.v[2] * f;
            opponentExtrapFrames--;
        }
        if (opponentCorrFrames > 0) {
            opponentPosition.v[0] = opponentPosition.v[0] + opponentCorrection.v[0];
            opponentPosition.v[2] = opponentPosition.v[2] + opponentCorrection.v[2];
            opponentCorrFrames--;
        }
        updateExtras(f, isPaused);
        updateOpponentGround();
        return true;
        }finally{Trace.out(49,_tp);}
    }

    int spectateTargetCount() {
        long _tp=Trace.in(352);
        try{
            // Target 0 is the opponent. Extras count only once seen, in the insertion order of
            // extras.
            int totalCount = opponentPresent ? 1 : 0;
            for (RemoteCar visCar : extras.values()) {
                if (visCar.seen) totalCount++;
            }
            return totalCount;
        }finally{Trace.out(352,_tp);}
    }

    RemoteCar watchedExtra() {
        long _tp=Trace.in(353);
        try{
            // Index 0 watches the opponent and index k picks the k-th seen extra. An index past
            // the seen extras yields null, which the watched* getters treat as the opponent.
            if (spectateIndex <= 0) return null;
            int seenCount = 0;
            for (RemoteCar visCar : extras.values()) {
                if (!visCar.seen) continue;
                seenCount++;
                if (seenCount == spectateIndex) return visCar;
            }
            return null;
        }finally{Trace.out(353,_tp);}
    }

    Vec3 watchedPos() {
        RemoteCar visCar = watchedExtra();
        return visCar != null ? visCar.pos : opponentPosition;
    }

    Vec3 watchedRot() {
        RemoteCar visCar = watchedExtra();
        return visCar != null ? visCar.rot : opponentRotation;
    }

    String watchedName() {
        long _tp=Trace.in(354);
        try{
            RemoteCar visCar = watchedExtra();
            return visCar != null ? visCar.name : (opponentName == null ? Lang.t("Player 2") : opponentName);
        }finally{Trace.out(354,_tp);}
    }

    boolean allFinished() {
        long _tp=Trace.in(355);
        try{
            // A negative finish time means not finished. Extras not yet seen do not hold the race
            // open.
            if (opponentFinishTime < 0) return false;
            for (RemoteCar visCar : extras.values()) {
                if (visCar.seen && visCar.finishTime < 0) return false;
            }
            return true;
        }finally{Trace.out(355,_tp);}
    }

    int nearestSegment(Vec3 carPos) {
        long _tp=Trace.in(252);
        try{
            // Compares squared distances to segment start points. Returns -1 when segmentCount is
            // 0.
            int bestIndex = -1;
            float bestDist = Float.MAX_VALUE;
            for (int i = 0; i < segmentCount; i++) {
                float difX = segments[i].startPos.v[0] - carPos.v[0];
                float difY = segments[i].startPos.v[1] - carPos.v[1];
                float difZ = segments[i].startPos.v[2] - carPos.v[2];
                float dist = difX * difX + difY * difY + difZ * difZ;
                if (dist < bestDist) {
                    bestDist = dist;
                    bestIndex = i;
                }
            }
            return bestIndex;
        }finally{Trace.out(252,_tp);}
    }

    // moves the camera to the road segment nearest the watched car
    private void relocateToWatched() {
        long _tp=Trace.in(253);
        try{
            // Cleared so that camera height and mouse offsets start fresh for the newly watched
            // car.
            cameraBaseHeightInitialized = false;
            mouseYawOffset = 0;
            mouseCameraPitch = 0;
            int idx = nearestSegment(watchedPos());
            if (idx >= 0) {
                cameraState.segmentIndex = idx;
                buildRoadWindow(idx);
            }
            updateOpponentGround();
        }finally{Trace.out(253,_tp);}
    }

    // camera and road window follow the car that is being watched
    private void followWatchedCar() {
        long _tp=Trace.in(254);
        try{
            updateCamera(8.0f);
            findSegments(cameraMask, cameraState.position);
            // The watched car's height picks among overlapping segments. With none under the
            // camera, the nearest segment start is used.
            int newIdx = firstSegment(cameraMask, cameraState.position, watchedPos().v[1]);
            if (newIdx < 0) newIdx = nearestSegment(watchedPos());
            if (newIdx >= 0) {
                cameraState.segmentIndex = newIdx;
                buildRoadWindow(newIdx);
            }
            if (cameraState.segmentIndex >= 0 && cameraState.segmentIndex < segmentCount) {
                // forward is true when the camera heading, yaw - 90 degrees in the x/z plane,
                // points along the segment's start direction.
                float cyaw2 = (float) Math.cos(Math.toRadians(cameraState.yaw - 90));
                float syaw2 = (float) Math.sin(Math.toRadians(cameraState.yaw - 90));
                forward = cyaw2 * segments[cameraState.segmentIndex].startDir.v[0]
                        + syaw2 * segments[cameraState.segmentIndex].startDir.v[2] > 0;
            }
        }finally{Trace.out(254,_tp);}
    }

    void beginSpectate() {
        long _tp=Trace.in(255);
        try{
            spectating = true;
            Platform.spectating = true;
            spectateIndex = 0;
            // Seeding with the current keys keeps a key that is held on entry from counting as a
            // press.
            spectateKeysPrev = readKeys();
            car.speed = 0;
            car.velocity.v[0] = car.velocity.v[1] = car.velocity.v[2] = 0;
            relocateToWatched();
            followWatchedCar();
            RLog.i("race", "spectating " + opponentName);
        }finally{Trace.out(255,_tp);}
    }

    void endSpectate() {
        long _tp=Trace.in(256);
        try{
            spectating = false;
            spectateWait = 0;
            spectateKeysPrev = 0;
            Platform.spectating = false;
        }finally{Trace.out(256,_tp);}
    }

    // returns 0 keep spectating, 1 race over, -1 connection lost or player left
    int updateSpectate(boolean allowPause, int keys) {
        long _tp=Trace.in(257);
        try{
            int fpsI = (int) fps;
            // fps is floored at 2 so the step f = 10 / fps stays at or below 5. At 20 fps f is
            // 0.5, so over one second extrapolation moves 10 times the velocity.
            if (fpsI < 2) fpsI = 2;
            float f = 10 / (float) fpsI;
            // Edge detection: only keys not held on the previous call count as presses.
            int pressed = keys & ~spectateKeysPrev;
            spectateKeysPrev = keys;
            int targets = spectateTargetCount();
            if (targets > 1 && (pressed & 0x24) != 0) {
                // 0x20 steps forward and 0x04 steps back. Adding targets - 1 is one step back
                // modulo targets: with 3 targets, index 0 goes to 2.
                spectateIndex = (spectateIndex + ((pressed & 0x20) != 0 ? 1 : targets - 1)) % targets;
                relocateToWatched();
            }
            if (allFinished()) {
                // finishDelay counts the frames still shown after everyone has finished.
                if (finishDelay <= 0) return 1;
                finishDelay--;
            }
            car.velocity.v[0] = car.velocity.v[1] = car.velocity.v[2] = 0;
            if (!updateOpponent(f)) return -1;
            followWatchedCar();
            bannerText = null;
            mpSpectateBanner();
            if (allowPause) {
                long now = System.nanoTime();
                boolean wantPause = (keys & 0x200) != 0 && (mpPauseKeysPrev & 0x200) == 0;
                mpPauseKeysPrev = keys;
                if (wantPause) {
                    // Two pause presses within 2 s leave spectating. A press after the window
                    // re-arms it.
                    if (mpSpectateLeaveArmed != 0 && now - mpSpectateLeaveArmed < 2000 * 1000000L) return -1;
                    mpSpectateLeaveArmed = now;
                }
                if (mpSpectateLeaveArmed != 0 && now - mpSpectateLeaveArmed < 2000 * 1000000L)
                    bannerText2 = Lang.t("Press pause again to leave");
                return 0;
            }
            return 0;
        }finally{Trace.out(257,_tp);}
    }

    void placeCamera() {
        long _tp=Trace.in(50);
        try{
            updateCamera(8.0f);
            findSegments(cameraMask, cameraState.position);
            cameraState.segmentIndex = firstSegment(cameraMask, cameraState.position, car.position.v[1]);
            // No segment under the camera falls back to segment 0, so buildRoadWindow gets a
            // non-negative index.
            if (cameraState.segmentIndex < 0) cameraState.segmentIndex = 0;
            buildRoadWindow(cameraState.segmentIndex);
            computeCorners(car.wheelPositions, car.bodyCorners, car.position, car.rotation);
        }finally{Trace.out(50,_tp);}
    }

    String formatTime(int raceTime100) {
        // Input is in tenths of a second: 754 gives 1:15:4 and 45 gives 4:5. Under a minute the
        // seconds are not padded.
        if (raceTime100 < 0) return "-:-";
        int tenths = raceTime100 % 10;
        int seconds = (raceTime100 / 10) % 60;
        int minutes = raceTime100 / 600;
        if (minutes <= 0) return seconds + ":" + tenths;
        if (seconds < 10) return minutes + ":0" + seconds + ":" + tenths;
        return minutes + ":" + seconds + ":" + tenths;
    }

    void drawRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, 1);
        g.fillRect(x, y, 1, h);
        // The bottom edge is one pixel wider than w, so the outline covers (w+1) x (h+1) pixels,
        // corner included.
        g.fillRect(x, y + h, w + 1, 1);
        g.fillRect(x + w, y, 1, h);
    }

    void drawPanel(Graphics g, int x, int y, int w, int h) {
        // The translucent fill is clipped to the panel, then the clip is reset to the whole canvas
        // for the borders. The black border sits one pixel outside the white one.
        g.setClip(x, y, w, h);
        g.fillRectAlpha(x, y, w, h, 0x55FFFFFF);
        g.setClip(0, 0, width, height);
        g.setColor(0xFFFFFF);
        drawRect(g, x, y, w, h);
        g.setColor(0);
        drawRect(g, x - 1, y - 1, w + 2, h + 2);
    }
}
