package com.nokia.mid.appl.mitatra;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;

import mitatra.core.Lang;
import mitatra.core.RLog;
import mitatra.core.Trace;
import mitatra.desktop.Platform;

class RallyGame extends BaseCanvas implements Runnable {

    /** State of one additional remote player's car. */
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
        final Vec3[] wheelPts = { new Vec3(), new Vec3(), new Vec3(), new Vec3() };
    final float[] wheelY = new float[4];
    final SegmentMask mask = new SegmentMask();
        int finishTime = -1;

        RemoteCar(int id) { this.id = id; }
    }

    /** Remote cars beyond the main opponent, keyed by sender id. */
    final LinkedHashMap<Integer, RemoteCar> extras = new LinkedHashMap<>();
    final HashSet<Integer> mpInfoGot = new HashSet<>();
    int mpInfoTotal = -1;

    int lastGoodSegment = 5;
    long lastOpponentPacketAt;
    boolean championshipGhost;
    private byte[] pendingPlayerInfo;
    private int pendingPlayerInfoSender;

    int forcedTrack = -1;


    boolean paused;
    SaveData saveData;
    SoundManager sound;

    boolean forward;
    CameraState cameraState = new CameraState();
    float mouseYawOffset;
    float mouseCameraPitch;
    boolean cameraBaseHeightInitialized;
    CarState car = new CarState();
    RaceState race = new RaceState();
    
    String bannerText;
    int splitTimer;
    boolean racing;
    int startTimeOffset;
    boolean raceFinished;
    int finishDelay;
    
    TheBluetooth bluetooth;
    byte[] netBuffer = new byte[128];
    boolean isHost;
    
    boolean opponentPresent;
    int opponentSender = -1;
    int opponentCar;

    int stockOpponentCar;
    Vec3 opponentRotation = new Vec3();
    Vec3 opponentPosition = new Vec3();
    int opponentCorrFrames;
    GhostReplay ghostPlayback;
    GhostReplay ghostRecorder;
    int ghostFinishMs;
    /** True when the finished run beat the saved ghost. */
    boolean ghostRecordBeaten;
    Vec3[] opponentWheelPts;
    int opponentFinishTime;
    int multiplayerPingMs=-1;
    int opponentPingMs=-1;

    private long multiplayerPingSentAt;
    private long nextMultiplayerPingAt;
    String opponentName;
    int barHeight;

    int wheelsNoSurface;
    int wheelsOffRoad;
    int wheelsAirborne;
    long lastVibrateTime = 0;
    int screenMode = -1;
    boolean showLeftSoftkey;
    boolean showRightSoftkey;
    int showTextBlock;
    int showTitleBackground;
    boolean showArrows;

    int menuWaitMode;
    int selectedIndex;
    int visibleRows;
    int scrollOffset;
    int menuSlide;
    boolean redrawBackground;
    boolean testDrive;

    /**
     * Multiplayer lobby: waits until every player is ready, then runs a 5 s countdown.
     * Returns false when cancelled or when the connection is lost.
     */
    boolean syncStart() {
        long __t=Trace.in(64);try{
        int oldMode = screenMode;
                beginMenu(Lang.t("Multiplayer Lobby"));
                addMenuItem("", 0);
                showLeftSoftkey = false;
                showRightSoftkey = false;
                showTextBlock = 1;
                showTitleBackground = 0;
                showArrows = false;
                menuSlide = 0;
                menuWaitMode = 0;
                visibleRows = 0;
                scrollOffset = 0;
                selectedIndex = 0;
                screenMode = 2;
                bluetooth.resetLobby();
                pendingPlayerInfo=null;
                boolean localReady = false;
                boolean peerReady = false, countdownStarted = false;
                long nextReadySend = 0, countdownEnd = 0, nextStartSend = 0,
                        nextPlayerInfoSend = 0;
                // Seeded from the current key state so a key still held from the previous menu
                // does not ready the player at once.
                int previousReadyKey = isSpaceDown() || Platform.controllerReadyDown() ? 1 : 0;
                int[] touchEvents = new int[4];
                // Discards taps made before the lobby opened.
                pollPointerEvents(touchEvents);
                boolean countdownActive = false;
                int lastShownLocal = -1, lastShownPeer = -1, lastShownCountdown = -1;
                int readyPeers = 0, playerCount = 1, lastShownReadyPeers = -1,
                        lastShownPlayerCount = -1, connectedPeers = -1;
                while (true) {
                    long now = System.nanoTime();
                    // Frame-edge SPACE: requires release before it can ready.
                    int readyNow = isSpaceDown() || Platform.controllerReadyDown() ? 1 : 0;
                    if (readyNow != 0 && previousReadyKey == 0 && !localReady) {
                        localReady = true;
                        RLog.i("mp","local player READY (key)");
                    }
                    previousReadyKey=readyNow;
                    // A fresh tap readies, never unreadies.
                    if ((pollPointerEvents(touchEvents) & 2) != 0 && !localReady) {
                        localReady = true;
                        RLog.i("mp","local player READY (tap)");
                    }
                    int pressed = pollNewKeys();
                    // This key cancels the lobby and restores the previous screen mode.
                    if ((pressed & 0x200) != 0) {
                        screenMode = oldMode;
                        return false;
                    }
                    // Ready is re-sent every 250 ms, because the host may have missed an earlier
                    // copy.
                    if (localReady && now >= nextReadySend) {
                        netBuffer[0] = 7;
                        netBuffer[1] = 1;
                        netBuffer[2] = 1;
                        bluetooth.sendPacket(netBuffer, 3);
                        nextReadySend = now + 250_000_000L;
                    }
                    while (bluetooth.receivePacket(netBuffer)) {
                        int type = netBuffer[0] & 0xff;
                        // Lobby packets are laid out as type 7, a payload length in byte 1, then a
                        // command in byte 2: 1 ready, 2 start, 3 ready and player counts, 4 cancel
                        // countdown. Packets whose length byte is 0 are ignored.
                        if (type == 7
                                && (netBuffer[1] & 0xff) >= 1) {
                            int lobbyCommand = netBuffer[2] & 0xff;
                            RLog.i("mp","lobby packet command=" + lobbyCommand + " from sender " + bluetooth.lastSenderId + " (localReady=" + localReady + ", remoteReady=" + peerReady + ")");
                            if (lobbyCommand == 1) {
                                if (isHost) bluetooth.markReady(bluetooth.lastSenderId);
                                else peerReady = true;
                            } else if (lobbyCommand == 2
                                    && localReady) {
                                if (!countdownStarted) {
                                    countdownStarted = true;
                                    countdownEnd = now + 5_000_000_000L;
                                    RLog.i("mp","START received, countdown 5s");
                                }
                            } else if (lobbyCommand == 3
                            && (netBuffer[1] & 0xff) >= 3) {
                                readyPeers = netBuffer[3] & 0xff;
                                playerCount = netBuffer[4] & 0xff;
                            } else if (lobbyCommand == 4) {
                                countdownStarted = countdownActive = false;
                                countdownEnd = 0;
                            }
                        } else if (type == 6) {
                            // Player info can arrive while still in the lobby; keep it for
                            // exchangePlayerInfo.
                            pendingPlayerInfo = Arrays.copyOf(netBuffer,
                                    Math.min(netBuffer.length,
                                            (netBuffer[1] & 0xff) + 2));
                            pendingPlayerInfoSender = bluetooth.lastSenderId;
                            RLog.i("mp","lobby: stored early player info from sender " + bluetooth.lastSenderId);
                        } else if (type == 0 || type == 1) {
                            // A guest leaves the lobby when the host goes; the host keeps
                            // waiting when a guest goes.
                            RLog.w("mp","lobby: peer " + bluetooth.lastSenderId + " sent type " + type + " (" + (type == 0 ? "connection lost" : "left") + ")");
                            // A sender id of 0 or less ends the lobby for the host as well.
                            // Otherwise the host drops any countdown and keeps waiting for the
                            // remaining peers.
                            if (!isHost || bluetooth.lastSenderId <= 0) {
                                screenMode = oldMode;
                                return false;
                            }
                            peerReady = false;
                            countdownActive = countdownStarted = false;
                            countdownEnd = 0;
                        }
                    }
                    if (isHost) {
                        peerReady = bluetooth.allConnectedPeersReady();
                        readyPeers = bluetooth.readyPeerCount()
                                + (localReady ? 1 : 0);
                        playerCount = bluetooth.playerCount();
                        // If a peer stops being ready mid-countdown, the host broadcasts command 4
                        // so every guest also stops counting.
                        if (countdownActive && !peerReady) {
                            netBuffer[0] = 7;
                            netBuffer[1] = 1;
                            netBuffer[2] = 4;
                            bluetooth.sendPacket(netBuffer, 3);
                            countdownActive = countdownStarted = false;
                            countdownEnd = 0;
                        }
                        // START is repeated every 250 ms while the countdown runs so a lost packet
                        // does not leave a guest waiting. Guests start their own 5 s only on the
                        // first copy.
                        if (countdownActive && now >= nextStartSend) {
                            netBuffer[0] = 7;
                            netBuffer[1] = 1;
                            netBuffer[2] = 2;
                            bluetooth.sendPacket(netBuffer, 3);
                            nextStartSend = now + 250_000_000L;
                        }
                        if (now >= nextPlayerInfoSend) {
                            netBuffer[0] = 7;
                            netBuffer[1] = 3;
                            netBuffer[2] = 3;
                            netBuffer[3] = (byte)readyPeers;
                            netBuffer[4] = (byte)playerCount;
                            bluetooth.sendPacket(netBuffer, 5);
                            nextPlayerInfoSend = now + 250_000_000L;
                        }
                    }
                    // Without the countdownActive check, START would be re-sent and the 5 s
                    // restarted on every frame.
                    if (isHost && localReady && peerReady && !countdownActive) {
                        netBuffer[0] = 7;
                        netBuffer[1] = 1;
                        netBuffer[2] = 2;
                        bluetooth.sendPacket(netBuffer, 3);
                        countdownActive = countdownStarted = true;
                        RLog.i("mp","host: everyone ready, sending START, countdown 5s");
                        countdownEnd = now + 5_000_000_000L;
                    }
                    int localReadyState = localReady ? 1 : 0;
                    int peerReadyState = peerReady ? 1 : 0;
                    // Rounds the remaining time up to whole seconds: 4.2 s left shows 5 and 0.3 s
                    // shows 1, and once the end has passed Math.max keeps it at 0 rather than
                    // going negative.
                    int countdownSeconds = countdownStarted ? (int)Math.max(0, (countdownEnd - now + 999_999_999L) / 1_000_000_000L) : -1;
                    // A guest always counts exactly one connection, the host.
                    int currentConnectedPeers = isHost ? bluetooth.connectedPeerCount() : 1;
                    if (currentConnectedPeers != connectedPeers) {
                        connectedPeers = currentConnectedPeers;
                        lastShownLocal = -1; // force a repaint of the text
                    }
                    // The text is laid out again only when a shown value changes.
                    if (localReadyState != lastShownLocal
                            || peerReadyState != lastShownPeer
                            || countdownSeconds != lastShownCountdown
                            || readyPeers != lastShownReadyPeers
                            || playerCount != lastShownPlayerCount) {
                        String readyCountLine = isHost
                                ? Lang.t("Players ready: ")
                                        + (readyPeers) + " / "
                                        + (playerCount)
                                : Lang.t("Players ready: ")
                                        + (readyPeers) + " / "
                                        + Math.max(1, playerCount);
                        boolean waitingForGuests = isHost
                                && bluetooth.connectedPeerCount() < 1;
                        layoutText(2,barHeight+2,width-5,height-barHeight-3, (localReady?Lang.t("You: READY"):Lang.t("You: press SPACE or tap to get ready")) + "|"+readyCountLine + (countdownStarted?Lang.t("|Race starts in ")+countdownSeconds+"...":waitingForGuests?Lang.t("|Waiting for another player to join..."):Lang.t("|The race starts when everyone is ready")), true);
                        lastShownLocal = localReadyState;
                        lastShownPeer = peerReadyState;
                        lastShownCountdown = countdownSeconds;
                        lastShownReadyPeers = readyPeers;
                        lastShownPlayerCount = playerCount;
                    }
                    if (countdownStarted && now >= countdownEnd) {
                        RLog.i("mp","countdown finished, starting race");
                        screenMode = oldMode;
                        return true;
                    }
                    redrawBackground = true;
                    renderFrame();
                }
        }finally{Trace.out(64,__t);}

    }

    void drainNetwork() {
        while (bluetooth.receivePacket(netBuffer)) sleep(10);
    }

    /**
     * Player record layout: type 6, length, car index, name byte count, the name in UTF-16BE, and,
     * from the host, the player count. Returns false only for records shorter than 4 bytes.
     */
    boolean applyPlayerInfo(byte[] data, int sender) {
        long __t=Trace.in(240);try{
        if (data == null || data.length < 4) return false;
        byte car = data[2];
        // Car indices outside 0..3 fall back to car 0.
        if (car < 0 || car >= 4) car = 0;
        int nameLength = data[3] & 0xff;
        String name;
        // The name length is capped at the bytes actually present after the header.
        try {name = new String(data,4,Math.min(nameLength,Math.max(0,data.length-4)),"UTF-16BE");} catch(Exception ignored) {RLog.caught("RallyGame.exchangePlayerInfo",ignored);name="??? fel";}
        // A guest files every record under id 0, the host's slot.
        int id = isHost ? sender : 0;
        // On the host, the first player to announce becomes the main opponent and any other sender
        // goes into extras.
        if (isHost && opponentPresent && opponentSender != id) {
            RemoteCar extra = extraFor(id);
            if (extra != null) {
                extra.name = name.trim().length()==0?extra.name:name.trim();
    extra.stockCar = car;
                // Only stock car indices are replaced by the announced car.
                if (extra.car < 1000) extra.car = car;
            }
        } else {
            opponentCar = car;
    stockOpponentCar = car;
            opponentName = name;
         // The start slot is assigned only for the first record, so a repeated record does not
         // move a car already placed.
         if (!opponentPresent) slotPosition(id, opponentPosition);
            opponentSender = id;
            opponentPresent = true;
        }
        mpInfoGot.add(id);
        // Guests read the host's player count appended after the name.
        if (!isHost && (data[1]&0xff) >= 3+nameLength && 4+nameLength < data.length)
            mpInfoTotal = data[4+nameLength]&0xff;
        return true;
        }finally{Trace.out(240,__t);}
    }

    /**
     * Sends this player's car index and name and collects the other players' records.
     * Returns false when the connection is lost.
     */
    boolean exchangePlayerInfo() {
        long __t=Trace.in(65);try{
        byte[] nameBytes;
        try {
            nameBytes = saveData.playerName.getBytes("UTF-16BE");
        } catch (Exception e) {
            RLog.caught("RallyGame.exchangePlayerInfo", e);
            nameBytes = new byte[2];
        }
        // The host appends the player count after the name.
        int qualityBytes=isHost?1:0;
        // For the name "Bob", 6 name bytes: a host payload is 11 bytes with a length byte of 9,
        // and a guest payload is 10 bytes with a length byte of 8.
        byte[] payload = new byte[4+nameBytes.length+qualityBytes];
        payload[0] = 6;
        payload[1] = (byte)(2+nameBytes.length+qualityBytes); // car(1) + name_len(1) + name + player count
        payload[2] = (byte)(race.carIndex >= 0 && race.carIndex < 4 ? race.carIndex : 0);
        payload[3] = (byte)nameBytes.length;
        System.arraycopy(nameBytes,0,payload,4,nameBytes.length);
        if (isHost) {
            payload[4+nameBytes.length]=(byte)bluetooth.playerCount();
        }
        // Cleared before the first send so that only records from this exchange count toward
        // completion.
        mpInfoGot.clear(); mpInfoTotal=-1;
        bluetooth.sendPacket(payload,payload.length);
        long deadline = System.currentTimeMillis()+20000L;
        // Re-announce periodically so late players also get this record.
        long resendAt=System.currentTimeMillis()+500L;
        long completeAt=0;
        while (System.currentTimeMillis() < deadline) {
            long nowMs=System.currentTimeMillis();
            // A record kept from the lobby is applied first so it is not lost.
            if(pendingPlayerInfo!=null){
                byte[] early=pendingPlayerInfo; pendingPlayerInfo=null;
                applyPlayerInfo(early,pendingPlayerInfoSender);
            }
            if(nowMs>=resendAt){ bluetooth.sendPacket(payload,payload.length); resendAt=nowMs+500L; }
            if (bluetooth.receivePacket(netBuffer)) {
                int packetType=netBuffer[0]&0xff;
                if(packetType==6){ applyPlayerInfo(netBuffer,bluetooth.lastSenderId); }
                else if(packetType==11){ applyRelayedInfo(netBuffer); }
                else if(packetType==0||packetType==1){
                    // A guest gives up on any disconnect. The host gives up only when no main
                    // opponent is known yet or the main opponent itself leaves.
                    if(!isHost||opponentSender<=0||bluetooth.lastSenderId==opponentSender)return false;
                }
                // Drain all pending packets before checking completion.
                continue;
            }
            // The host needs one record per connected peer. mpInfoTotal includes the guest itself,
            // so a guest in a 4-player race needs 3 records.
            boolean complete = isHost
                    ? bluetooth.connectedPeerCount()>0&&mpInfoGot.size()>=bluetooth.connectedPeerCount()
                    : mpInfoTotal>0&&mpInfoGot.size()>=mpInfoTotal-1;
            if(complete&&completeAt==0)completeAt=nowMs;
            // Wait a little longer once complete so that late packets still get through.
            if(completeAt!=0&&nowMs-completeAt>=1500L)return true;
            sleep(20);
        }
        RLog.w("mp","player info: "+mpInfoGot.size()+" received, expected "+(isHost?bluetooth.connectedPeerCount():mpInfoTotal-1));
        // After 20 s without completion, the race still goes ahead if at least the main opponent
        // is known.
        return opponentPresent;
        }finally{Trace.out(65,__t);}
    }

    /** Short 3D fly-in before the countdown. */
    void introSweep() {
        placeCamera();
        // Eleven frames with camera steps from 18 down to 8.
        for (int t = 18; t >= 8; t--) {
            updateCamera(t);
            renderFrame();
        }
    }

    void prepareRace(boolean keepTimer) {
        long __t=Trace.in(66);try{
        if (keepTimer) {
            // Resumed race: rebuild the road around the car and keep the race time.
            buildRoadWindow(car.segmentIndex);
            // Chosen so that currentTime()/100 minus the offset equals the saved raceTime again.
            // For example, 5000 minus 3800 gives 1200.
            startTimeOffset = (int) (currentTime()/100L) - race.raceTime;
        } else {
            car = new CarState();
            cameraState = new CameraState(); 
            cameraState.position.v[0] = 0; cameraState.position.v[1] = 5; cameraState.position.v[2] = 0;
            cameraState.yaw = 180;
            resetCar(5);
            opponentWheelPts = new Vec3[]{new Vec3(),new Vec3(),new Vec3(),new Vec3()};
        }
    endSpectate();
      mpResetPause();
        if (race.mode == 2) {
            multiplayerPingMs=opponentPingMs=-1; multiplayerPingSentAt=0;
            nextMultiplayerPingAt=0;
            // The main opponent and extras are rebuilt from the coming player info, so earlier
            // races leave nothing behind.
            opponentPresent = false; extras.clear();
            // Default positions until the players' info arrives.
            opponentRotation.set(car.rotation);
            slotPosition(myPlayerId(), car.position);
            // The opponent's default slot is 1 on the host and 0 on a guest.
            slotPosition(isHost ? 1 : 0, opponentPosition);
            opponentCorrFrames = 0;
        }
        lastGoodSegment = 5;
        wheelsNoSurface = wheelsOffRoad = wheelsAirborne = 0;
        splitTimer = 0;
        raceFinished = false; finishDelay = 0;
        }finally{Trace.out(66,__t);}
    }

    /** Main race loop; restores the platform state when the race ends. */
    int raceLoop() {
        long __t=Trace.in(67);try{
        highFps = true;
        try { return raceLoopImpl(); }
        finally { highFps = false; Platform.mpRace = false; mpResetPause(); Platform.setMouseLookActive(false); }
        }finally{Trace.out(67,__t);}
    }

    int raceLoopImpl() {
        long __t=Trace.in(68);try{
        mouseYawOffset = 0.0f; mouseCameraPitch = 0.0f;
        Platform.consumeCameraZoomDelta();
        cameraBaseHeightInitialized = false;
        racing = true;
        Platform.mpRace=race.mode==2;
        int result;
        do {
            long frameStart = System.nanoTime();
            // 0 means keep racing. -1 is returned as is, 1 is a finish, and 2 is a quit that
            // invalidates the saved game.
            result = updateRace(true);
            Platform.recordPerformance(6, System.nanoTime() - frameStart);
            if (result == 0) renderFrame();
        } while (result == 0);
        endSpectate();
        switch (result) {
            case -1:
                return -1;
            case 1:
                racing = false;
                if (race.mode==0 && championshipGhost) finishGhostRecord();
                // Mode 3 is a ghost race: it saves the ghost and score and skips the race end
                // screen.
                if (race.mode==3) {
                    finishGhostRecord();
                    saveTrackHighScore();
                    updateMedals(race.trackIndex, campaignPlaceForTime(race.trackIndex, race.raceTime));
                    showMessage(Lang.t("Ghost Race"),
                            ghostRecordBeaten ? Lang.t("New track ghost saved: ")+formatTime(race.raceTime)
                            : ghostPlayback==null ? Lang.t("Ghost recording saved: ")+formatTime(race.raceTime)
                            : Lang.t("Finish time: ")+formatTime(race.raceTime));
                    return 1;
                }
                renderFrame();
                showRaceEnd();
                if (race.mode >= 0 && race.mode <= 1) {
                    // Only modes 0 and 1 have save slots. A finished race can no longer be
                    // resumed.
                    saveData.savedGameValid[race.mode] = 0;
                }
                break;
            case 2:
                if (race.mode >= 0 && race.mode <= 1) {
                    saveData.savedGameValid[race.mode] = 0;
                }
                return 1;
            default: break;
        }
        return 1;
        }finally{Trace.out(68,__t);}
    }

    int resumeRace(int slot) {
        long __t=Trace.in(69);try{
        // The car, camera and race state are restored from the save slot before the road is
        // rebuilt around the car.
        car.copyFrom(saveData.savedCars[slot]);
        cameraState.copyFrom(saveData.savedCameras[slot]);
        race.copyFrom(saveData.savedRaces[slot]);
        // A resumed race neither plays nor records a ghost.
        ghostRecorder=null; ghostPlayback=null;
        loadScreen(3, race.trackIndex);
        prepareRace(true);
        showRaceIntro(false);
        sound.stop();
        setTargetFps(initialFps());
        paused = false;
        return raceLoop();
        }finally{Trace.out(69,__t);}
    }

    int startRace() {
        long __t=Trace.in(70);try{
            RLog.i("race","startRace: mode="+race.mode+" track="+race.trackIndex+" car="+race.carIndex+" multiplayer="+(bluetooth!=null));
        // -1 makes the single-player loop open the track menu before the car menu.
        race.carIndex = -1; // triggers the track menu
        do {
            loadScreen(2, 0);
            if (race.mode==2) {
                if(bluetooth!=null)bluetooth.addon.forgetRemotes();
                race.carIndex = carMenu(true);
                if (race.carIndex == -1) return -1;
                race.trackIndex = multiplayerTrackSelect();
                if (race.trackIndex == -1) return -1;
                // Track 100 makes a guest fetch the host's map. A failed transfer leaves the race
                // setup.
                if(!isHost&&race.trackIndex==100&&!receiveHostMap())return -1;
                if(isHost&&publishMultiplayerTrack()==-1)return -1;
            } else {
                do {
                    boolean selectable = race.mode != 1;
                    if (race.carIndex == -1) {
                        race.trackIndex = forcedTrack>=0 ? forcedTrack : trackMenu(0, selectable);
                        // Cancelling the track menu returns 1 here, whereas multiplayer cancels
                        // return -1.
                        if (race.trackIndex == -1) return 1;
                    }
                    if (ghostOn()) { ghostPlayback=null; ghostRecordBeaten=false; }
                    boolean chooseAgain;
                    do {
                        chooseAgain = false;
                        race.carIndex = carMenu(true);
                        // -2 from the ghost choice: pick the car again
                        if (ghostOn() && race.carIndex != -1 && chooseGhost(race.trackIndex,race.carIndex)==-2) chooseAgain = true;
                    } while (chooseAgain);
                } while (race.carIndex == -1); // back to track
            }
            race.checkpointsPassed = 0;
            loadScreen(3, race.trackIndex);
            prepareRace(false);
            sound.stop();
            lastVibrateTime=0;
            opponentFinishTime=-1;
            forward = true;
            bannerText = null;
            racing = false;
            race.raceTime=0;
            introSweep();
            if (race.mode==2) {
                // Lobby and player exchange happen after the fly-in, so every player's scene is
                // already loaded when the countdown ends.
                if(!syncStart())return -1;
                if (!exchangePlayerInfo()) return -1;
                syncAddonCars();
            }
        } while (showRaceIntro(true) == -1);
        if (race.mode >= 0 && race.mode <= 1 && !testDrive) {
            saveData.savedGameValid[race.mode] = 1;
        }
        // Time since the last opponent packet is counted from here, not from the lobby.
        lastOpponentPacketAt=System.nanoTime();
        // Countdown.
        for (int i = 0; i < 3; i++) {
            if (i < 2) sound.play(1);
            else sound.play(2);
            bannerText = Texts.countdown[i];
            highFps = (i == 2); // high frame rate once the race starts
            if (i == 2) {
                paused = false;
                setTargetFps(initialFps());
                startTimeOffset = (int) (currentTime()/100L);
                if (ghostOn()) {
                    ghostRecorder=new GhostReplay();
                    ghostRecorder.carKey=ghostKeyOf(race.carIndex);
                    ghostRecorder.carName=carDef(race.carIndex).name;
                    ghostFinishMs=0;
                }
            }
            long until = currentTime() + 1000L;
            while (currentTime() < until) {
                if (i == 2) updateRace(false);
                renderFrame();
            }
        }
        bannerText = null;
        highFps = false;
        return raceLoop();
        }finally{Trace.out(70,__t);}
    }

    private int logCacheCount = -1;
    private int logCacheFilter = -1;
}
