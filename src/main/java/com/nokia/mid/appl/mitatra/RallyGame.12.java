package com.nokia.mid.appl.mitatra;
import java.util.List;

import mitatra.core.Lang;
import mitatra.core.RLog;
import mitatra.core.Trace;
import mitatra.desktop.Platform;

class RallyGame extends BaseCanvas implements Runnable {

    boolean paused;

    SaveData saveData;

    SoundManager sound;

    boolean forward;

    float mouseYawOffset;

    float mouseCameraPitch;

    RaceState race = new RaceState();

    String bannerText;

    boolean racing;

    TheBluetooth bluetooth;

    byte[] netBuffer = new byte[128];

    boolean isHost;

    int opponentSender = -1;

    // address of the last manually entered host, so the prompt can be
    // prefilled next time
    String lastLanAddress = "";

    // visible lobby size for the current hosted game. User-selectable (2..32).
    int maxPlayers = 2;

    String multiplayerPassword = "";

    int barHeight;

    int screenMode = -1;

    String lastMenuInputValue;

    boolean showLeftSoftkey;

    String leftSoftkeyLabel;

    boolean showRightSoftkey;

    String rightSoftkeyLabel;

    int showTextBlock;

    int showTitleBackground;

    boolean showArrows;

    int menuWaitMode;

    int selectedIndex;

    int visibleRows;

    int scrollOffset;

    int menuSlide;

    FlyView flyView;

    boolean rainbowText;

    /**
     * -1 means no forced track; set only while a test drive runs.
     */
    int forcedTrack = -1;

    void showHighScoreTable(int track) {
        long in = Trace.in(86);
        try {
            String t = "";
            for (int i = 0; i < 5; i++) {
                // Five entries, each a rank line and a time line joined by "|", with no "|" after
                // the last entry.
                t = t + Localization.getFormatted(31, new String[] { "" + (i + 1), saveData.bestNames[i][highScoreTrack] });
                t = t + "|";
                // Right-to-left text puts the time before the label.
                if (Texts.rightToLeft) {
                    t = t + formatTime(saveData.bestTimes[i][highScoreTrack]) + " " + Localization.getString(32);
                } else {
                    t = t + Localization.getString(32) + " " + formatTime(saveData.bestTimes[i][highScoreTrack]);
                }
                if (i < 4) t = t + "|";
            }
            // Shown again until backed out or a clear is confirmed; declining the confirm redraws
            // the table.
            for (;;) {
                layoutText(2, barHeight + 2, width - 5, height - barHeight - 3, t, false);
                beginMenu(Texts.highScoresTitle);
                addMenuItem("", 0);
                leftSoftkeyLabel = Texts.clear;
                showTextBlock = 1;
                rainbowText = true;
                int action = runMenu(0);
                if (action == 0) {
                    if (confirm(Texts.clearTitle)) {
                        saveData.resetBestTimes();
                        showTextScreen(Texts.clearTitle, Texts.highScoreCleared, 0L, 1);
                        return;
                    }
                } else {
                    if (action == -1) return;
                }
            }
        } finally {
            Trace.out(86, in);
        }
    }

    int highScoreTrack;

    void highScoresMenu() {
        long in = Trace.in(87);
        try {
            highScoreTrack = 0;
            for (;;) {
                // The previous track stays selected when returning from a table; -1 leaves.
                highScoreTrack = trackMenu(highScoreTrack, false);
                if (highScoreTrack == -1) return;
                showHighScoreTable(highScoreTrack);
            }
        } finally {
            Trace.out(87, in);
        }
    }

    boolean confirm(String question) {
        long in = Trace.in(88);
        try {
            {
                // Yes/No menu; anything but Yes counts as No.
                beginMenu(question);
                addMenuItem("", 0);
                leftSoftkeyLabel = Texts.yes;
                rightSoftkeyLabel = Texts.no;
                showArrows = false;
                // Only 0 is Yes; back (-1) or anything else counts as No.
                return runMenu(0) == 0;
            }
        } finally {
            Trace.out(88, in);
        }
    }

    /**
     * Only back is offered; callers treat -1 as a failed or abandoned wait.
     */
    int waitScreen(String message, int mode) {
        long in = Trace.in(89);
        try {
            layoutText(2, barHeight + 2, width - 5, height - barHeight - 3, message, true);
            beginMenu(Texts.multiplayerTitle);
            addMenuItem("", 1);
            showLeftSoftkey = false;
            showTextBlock = 1;
            menuWaitMode = mode;
            return runMenu(0);
        } finally {
            Trace.out(89, in);
        }
    }

    void bluetoothMenu() {
        long in = Trace.in(90);
        try {
            for (;;) {
                int action = roleMenu();
                if (action == -1) return;
                if (action == 2) {
                    // nickname edited in the role menu
                    String name = lastMenuInputValue == null ? saveData.playerName : lastMenuInputValue.trim();
                    if (name.length() > 0) saveData.playerName = name;
                    saveData.save();
                    continue;
                }
                if (action == 3) {
                    int chosen = maxPlayersMenu();
                    // Values outside 2..32 keep the previous lobby size.
                    if (chosen >= 2 && chosen <= 32) maxPlayers = chosen;
                    continue;
                }
                RLog.i("mp", "multiplayer menu action " + action);
                if (action == 4) {
                    // A null input keeps the password; an empty trimmed entry clears it.
                    multiplayerPassword = lastMenuInputValue == null ? multiplayerPassword : lastMenuInputValue.trim();
                    continue;
                }
                String direct = null;
                if (action == 5) {
                    String typed = editTextInGame(Lang.t("Join by IP"), Lang.t("Host IP: "), lastLanAddress, 40);
                    // Cancelling or entering only spaces returns to the role menu without opening
                    // a link.
                    if (typed == null || typed.trim().length() == 0) continue;
                    direct = typed.trim();
                    lastLanAddress = direct;
                }
                // A new link is made for every attempt and closed and dropped once the session
                // ends.
                bluetooth = new TheBluetooth(this, saveData.playerName, Platform.isVanillaMode(), maxPlayers, multiplayerPassword);
                bluetooth.setDirectTarget(direct);
                RLog.i("mp", "menu action=" + action + (direct != null ? ", direct=" + direct : ""));
                opponentSender = -1;
                // Only action 0 hosts; the other actions that reach here join.
                isHost = action == 0;
                int result = bluetoothSession();
                // Pause between the leave packet and closing the link.
                sleep(300);
                bluetooth.close();
                bluetooth = null;
                // Result 1 leaves the multiplayer menu; anything else shows the role menu again.
                if (result == 1) return;
            }
        } finally {
            Trace.out(90, in);
        }
    }

    int bluetoothSession() {
        long in = Trace.in(91);
        try {
            if (isHost) {
                bluetooth.startHost();
                // Waits up to 5 s for the host to come up, drawing frames meanwhile; a finished
                // start without an adapter still fails.
                long deadline = System.currentTimeMillis() + 5000L;
                while (!bluetooth.adapterAvailable && !bluetooth.hostDone && System.currentTimeMillis() < deadline) {
                    renderFrame();
                }
                if (!bluetooth.adapterAvailable) {
                    RLog.e("mp", "host start failed: adapterAvailable=false hostDone=" + bluetooth.hostDone);
                    showTextScreen(Lang.t("LAN"), Lang.t("Could not create a local game. Check firewall and network permissions."), 0L, 1);
                    return -1;
                }
            } else {
                bluetooth.startClient();
                int device;
                if (bluetooth.hasDirectTarget()) {
                    // A direct address is checked for up to 8 s and then is the only entry, index
                    // 0.
                    long deadline = System.currentTimeMillis() + 8000L;
                    while (!bluetooth.isInquiryDone() && System.currentTimeMillis() < deadline) {
                        renderFrame();
                    }
                    if (!bluetooth.hasDevices()) {
                        RLog.e("mp", "direct address invalid: " + bluetooth.connectError);
                        showTextScreen(Lang.t("LAN"), Lang.t("Invalid or unknown host address."), 0L, 1);
                        return -1;
                    }
                    device = 0;
                } else {
                    if (waitScreen(Texts.searchingDevices, 2) == -1) {
                        RLog.e("mp", "no host: adapterAvailable=" + bluetooth.adapterAvailable + " devices=" + bluetooth.deviceCount);
                        if (!bluetooth.adapterAvailable) {
                            showTextScreen(Lang.t("LAN"), Lang.t("Local network discovery failed. Check firewall permissions. You can still use Join by IP address."), 0L, 1);
                            return -1;
                        }
                        // If hosts were found but the search screen was left, no message is shown.
                        if (bluetooth.deviceCount == 0) {
                            showTextScreen(Lang.t("LAN"), Lang.t("No local games found. Make sure both devices are on the same Wi-Fi/LAN (no VPN, no guest Wi-Fi/AP isolation) and the host is in the lobby, or use Join by IP address (the host's 192.168.x.x shown in its lobby)."), 0L, 1);
                        }
                        return -1;
                    }
                    device = deviceMenu(bluetooth);
                    if (device == -1) return -1;
                }
                bluetooth.chooseDevice(device);
                // Direct joins always ask, and an empty entry means no password; a cancelled
                // prompt aborts the join.
                if (bluetooth.hasDirectTarget() || bluetooth.selectedServerNeedsPassword()) {
                    String password = editTextInGame(Lang.t("Join LAN game"),
                            bluetooth.hasDirectTarget() ? Lang.t("Password (empty if none): ") : Lang.t("Server password: "), "", 24);
                    if (password == null) return -1;
                    bluetooth.setJoinPassword(password);
                }
                bluetooth.connect();
                if (waitScreen(Texts.waitingForConnection, 3) == -1) {
                    RLog.e("mp", "join failed: rejected=" + bluetooth.joinRejected + " reason=" + bluetooth.joinRejectReason + " error=" + bluetooth.connectError);
                    // Reject reasons: 1 name taken, 2 server full, 4 version mismatch, 3 wrong
                    // password; anything else gets the generic message.
                    if (bluetooth.joinRejected && bluetooth.joinRejectReason == 1) {
                        showTextScreen(Lang.t("LAN"), Lang.t("Nickname is taken. Change it."), 0L, 1);
                        return -1;
                    }
                    if (bluetooth.joinRejected && bluetooth.joinRejectReason == 2) {
                        showTextScreen(Lang.t("LAN"), Lang.t("Server is full."), 0L, 1);
                        return -1;
                    }
                    if (bluetooth.joinRejected && bluetooth.joinRejectReason == 4) {
                        showTextScreen(Lang.t("LAN"), Lang.t("Different game version. You: v") + "2.0-alpha65" + Lang.t(", host: v") + bluetooth.remoteVersion + Lang.t(". Everyone must play the same version."), 0L, 1);
                        return -1;
                    }
                    if (bluetooth.joinRejected && bluetooth.joinRejectReason == 3) {
                        showTextScreen(Lang.t("LAN"), Lang.t("Incorrect password."), 0L, 1);
                        return -1;
                    }
                    showTextScreen(Lang.t("LAN"), Lang.t("Could not connect to the host")
                            + (bluetooth.connectError != null ? " (" + bluetooth.connectError + ")" : "")
                            + Lang.t(". Check the IP, that the host is in the lobby and that TCP port ") + "47832"
                            + Lang.t(" is allowed in the firewall. From a phone use the host's Wi-Fi/LAN IP (192.168.x.x), not a VPN address (26.x Radmin, 25.x Hamachi) - unless the phone is in the same VPN."), 0L, 1);
                    return -1;
                }
            }
            int result;
            // Each round drops stale packets first; the host waits in the lobby again before each
            // race, and leaving the lobby ends the session with -1.
            do {
                drainNetwork();
                race.mode = 2;
                if (isHost && !hostWaitForPlayers()) {
                    result = -1;
                    break;
                }
            } while ((result = startRace()) != -1);
            // tell the peers that this player leaves the session
            netBuffer[0] = 1;
            netBuffer[1] = 0;
            bluetooth.sendPacket(netBuffer, 2);
            loadScreen(2, 0);
            return result;
        } finally {
            Trace.out(91, in);
        }
    }

    int deviceMenu(TheBluetooth bt) {
        long in = Trace.in(95);
        try {
            beginMenu(Texts.selectDevice);
            // Item values are indices, so the result can go straight to chooseDevice; -1 on back.
            for (int i = 0; i < bt.deviceCount; i++) addMenuItem(bt.deviceNames[i], i);
            return runMenu(0);
        } finally {
            Trace.out(95, in);
        }
    }

    int championshipMenu(boolean resumeRace) {
        long in = Trace.in(96);
        try {
            // Next Race starts (or, on the first pass, resumes) a championship
            // race; Reset All deletes the progress.
            int choice = 0;
            for (;;) {
                loadScreen(2, 0);
                if (!resumeRace) {
                    beginMenu(Texts.championshipTitle);
                    addMenuItem(Texts.nextRace, 0);
                    // Reset All is offered only when there is progress or a medal to delete.
                    if (saveData.hasProgress() || MapLibrary.hasMedals()) addMenuItem(Texts.resetAll, 1);
                    choice = runMenu(choice);
                } else {
                    // A resumed race skips the menu once; resumeRace is cleared at the end of the
                    // pass.
                    choice = 0;
                }
                switch(choice) {
                    case 0:
                        race.mode = 0;
                        // After a race the menu is shown again; a race returning -1 ends the
                        // championship with -1.
                        if ((resumeRace ? resumeRace(0) : startRace()) != -1) break;
                        return -1;
                    case 1:
                        if (confirm(Texts.resetAllTitle)) {
                            saveData.resetProgress();
                            MapLibrary.resetMedals();
                            saveData.save();
                            showTextScreen(Texts.resetAllTitle, Texts.resetConfirmed, 0L, 1);
                            return -1;
                        }
                        break;
                    default:
                        // Back, or any other choice, returns 1.
                        return 1;
                }
                resumeRace = false;
            }
        } finally {
            Trace.out(96, in);
        }
    }

    boolean pollTrackChoice() {
        long in = Trace.in(92);
        try {
            // Reads every queued packet; returns false when the queue is empty without a decision,
            // leaving btTrackChoice unchanged.
            while (bluetooth.receivePacket(netBuffer)) {
                int id = netBuffer[0] & 0xFF;
                if (id != 2) {
                    // packet types 0 and 1 end the round without a track
                    if (id == 0 || id == 1) {
                        btTrackChoice = -1;
                        return true;
                    }
                    continue;
                }
                byte selected = netBuffer[2];
                // The byte is signed, so values 128 to 255 read as negative and are rejected; only
                // 0 to 11 and 100 are accepted, and any other id 2 packet is skipped while reading
                // goes on.
                if ((selected >= 0) && ((selected < 12) || (selected == 100))) {
                    btTrackChoice = selected;
                    return true;
                }
            }
            return false;
        } finally {
            Trace.out(92, in);
        }
    }

    int btTrackChoice;

    boolean hostWaitForPlayers() {
        long in = Trace.in(93);
        try {
            bluetooth.beginRound();
            int savedMode = screenMode;
            loadScreen(2, 0);
            beginMenu(Lang.t("Multiplayer Lobby"));
            addMenuItem("", 0);
            showLeftSoftkey = false;
            showRightSoftkey = true;
            showTextBlock = 1;
            showArrows = false;
            menuSlide = 0;
            menuWaitMode = 0;
            visibleRows = 0;
            scrollOffset = 0;
            selectedIndex = 0;
            screenMode = 2;
            // Keys held before the lobby opened must not count as new presses in the loop below.
            snapshotKeys();
            // Space counts only on a fresh press, so a Space still held when the lobby opens does
            // not start the race at once.
            boolean spaceHeld = isSpaceDown();
            int[] act = new int[4];
            // The first poll throws away pointer events that came before the lobby, so an old tap
            // does not start the race.
            pollPointerEvents(act);
            String lastText = null;
            String myAddr = "";
            {
                // local addresses shown in the lobby so guests can join by IP
                List ips = TheBluetooth.localAddresses();
                if (!ips.isEmpty()) {
                    // First address with the port, then up to two more, e.g. "Your IP: a:47832
                    // (also b, c)".
                    StringBuilder sb = new StringBuilder(Lang.t("Your IP: ")).append((String) ips.get(0)).append(':').append(47832);
                    if (ips.size() > 1) {
                        sb.append(Lang.t("  (also "));
                        for (int i = 1; i < Math.min(3, ips.size()); i++) {
                            if (i > 1) {
                                sb.append(", ");
                            }
                            sb.append((String) ips.get(i));
                        }
                        sb.append(')');
                    }
                    myAddr = sb.toString();
                }
            }
            for (; ; ) {
                int have = bluetooth.playerCount();
                int want = maxPlayers;
                boolean spaceNow = isSpaceDown();
                int pressed = pollNewKeys();
                boolean tapped = (pollPointerEvents(act) & 2) != 0;
                // 0x200 leaves the lobby; the saved screen mode is restored on both exits.
                if ((pressed & 0x200) != 0) {
                    screenMode = savedMode;
                    return false;
                }
                // The lobby needs at least two players; it starts by itself once maxPlayers is
                // reached, or earlier on the 0x100 key, a tap, or a new Space press.
                if (have >= 2 && ((have >= want) || (pressed & 0x100) != 0 || tapped || (spaceNow && !spaceHeld))) {
                    screenMode = savedMode;
                    return true;
                }
                spaceHeld = spaceNow;
                {
                    StringBuilder nm = new StringBuilder();
                    for (String name : bluetooth.playerNames()) {
                        if (nm.length() > 0) {
                            nm.append(", ");
                        }
                        nm.append(name);
                    }
                    String text = Lang.t("Players: ") + have + " / " + want + "|" + nm + "|" + (have >= 2 ? Lang.t("Press ENTER or tap to start without waiting") : Lang.t("Waiting for players to join...")) + (myAddr.length() > 0 ? "|" + myAddr : "");
                    // The text is laid out again only when it changed, not on every frame.
                    if (!text.equals(lastText)) {
                        layoutText(2, barHeight + 2, width - 5, height - barHeight - 3, text, true);
                        lastText = text;
                    }
                }
                renderFrame();
                sleep(10);
            }
        } finally {
            Trace.out(93, in);
        }
    }

    int multiplayerTrackSelect() {
        long in = Trace.in(94);
        try {
            if (!isHost) {
                return waitScreen(Lang.t("Waiting for the host to choose a track..."), 4);
            }
            return trackMenu(0, false);
        } finally {
            Trace.out(94, in);
        }
    }

    int publishMultiplayerTrack() {
        long in = Trace.in(498);
        try {
            AddonSync addon = bluetooth.addon;
            addon.setRole(true, myPlayerId());
            // Built-in tracks send only the index and clear any offered map file.
            if (!MapLibrary.isCustom(race.trackIndex)) {
                addon.setMine(2, null);
                bluetooth.setTrackChoice(race.trackIndex);
                return race.trackIndex;
            }
            AddonPack pack = MapLibrary.byId(race.trackIndex);
            // A custom map whose pack or file is gone cannot be sent, so the round is aborted.
            if (pack == null || pack.zip == null) {
                RLog.e("mp", "custom map " + race.trackIndex + " vanished before it could be sent");
                return -1;
            }
            addon.setMine(2, pack.zip);
            // Old acknowledgements are cleared before the track is announced, so acks from an
            // earlier round do not count for this map.
            bluetooth.mapAcks.clear();
            bluetooth.setTrackChoice(race.trackIndex);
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
            int savedMode = screenMode;
            screenMode = 2;
            snapshotKeys();
            long start = System.currentTimeMillis();
            long nextOffer = 0;
            long nextStatus = 0;
            boolean ok = true;
            // keep offering the map until every guest has acknowledged it
            while (System.currentTimeMillis() - start < 90_000) {
                long now = System.currentTimeMillis();
                int expected = bluetooth.guestCount();
                int acked = bluetooth.mapAcks.size();
                // The wait ends early once every guest has acknowledged or no guest is left.
                if (expected <= 0 || acked >= expected)
                    break;
                // The offer is repeated every 500 ms until acknowledged; the status text is
                // redrawn at most every 150 ms.
                if (now >= nextOffer) {
                    addon.sendOffer();
                    nextOffer = now + 500L;
                }
                if (now - nextStatus > 150L) {
                    nextStatus = now;
                    // Size in whole KB by integer division, e.g. 150000 bytes shows 146 KB.
                    showAddonStatus(Lang.t("Sending the map '") + pack.name + Lang.t("' to the players... ") + acked + '/' + expected + '|' + (pack.zip.length / 1024) + Lang.t(" KB"));
                }
                int pressed = pollNewKeys();
                // 0x200 or a lost link cancels the transfer and the caller gets -1.
                if ((pressed & 0x200) != 0 || bluetooth.linkLost()) {
                    ok = false;
                    break;
                }
                sleep(15);
            }
            screenMode = savedMode;
            return ok ? race.trackIndex : -1;
        } finally {
            Trace.out(498, in);
        }
    }

    boolean receiveHostMap() {
        long in = Trace.in(499);
        try {
            AddonSync addon = bluetooth.addon;
            addon.setRole(false, myPlayerId());
            AddonSync.Remote hostMap = addon.remote(0, 2);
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
            int savedMode = screenMode;
            screenMode = 2;
            snapshotKeys();
            long start = System.currentTimeMillis();
            long nextStatus = 0;
            long nextOffer = 0;
            // Up to 60 s; the offer is resent every 700 ms and the progress text is redrawn at
            // most every 150 ms.
            while (System.currentTimeMillis() - start < 60_000 && !hostMap.complete && !hostMap.failed) {
                long now = System.currentTimeMillis();
                if (now >= nextOffer) {
                    addon.sendOffer();
                    nextOffer = now + 700L;
                }
                if (now - nextStatus > 150L) {
                    nextStatus = now;
                    // The product is taken in long so large maps cannot overflow int, e.g. 51200
                    // of 204800 bytes gives 25%; a size of 0 shows 0% instead of dividing by zero.
                    int percent = hostMap.size > 0 ? (int) (hostMap.got * 100L / hostMap.size) : 0;
                    showAddonStatus(Lang.t("Downloading the host's map... ") + percent + "%|" + (hostMap.size / 1024) + Lang.t(" KB"));
                }
                int pressed = pollNewKeys();
                if ((pressed & 0x200) != 0 || bluetooth.linkLost()) {
                    break;
                }
                sleep(15);
            }
            screenMode = savedMode;
            AddonPack received = hostMap.complete && hostMap.pack != null
                    ? AddonPack.parse(hostMap.pack, null) : null;
            // Only a complete download that parses without error as a map-only pack is used.
            if (received == null || received.error != null || !received.mapOnly) {
                RLog.e("mp", "could not get the host's map (complete=" + hostMap.complete + ", failed=" + hostMap.failed + (received != null && received.error != null ? ", " + received.error : "") + ")");
                showMessage(Lang.t("Multiplayer"), Lang.t("No map from the host"));
                return false;
            }
            int id = MapLibrary.idOf(received);
            MapLibrary.putSession(id, received);
            race.trackIndex = id;
            // The ack goes out only after the map is stored and chosen, so the host never starts
            // on a map the guest lacks.
            bluetooth.sendMapAck();
            RLog.i("mp", "got the host's map '" + received.name + "' (" + received.zip.length + " bytes), id " + id);
            return true;
        } finally {
            Trace.out(499, in);
        }
    }

    boolean testDrive;

    void testDriveMap(AddonPack pack) {
        long in = Trace.in(500);
        try {
            // The pack is stored under a fixed session id and removed again when the drive ends.
            MapLibrary.putSession(5194303, pack);
            int savedMode = race.mode;
            testDrive = true;
            forcedTrack = 5194303;
            race.mode = 1;
            try {
                // The finally block restores mode, forced track and the session map even if the
                // race throws.
                startRace();
            } finally {
                testDrive = false;
                forcedTrack = -1;
                race.mode = savedMode;
                MapLibrary.removeSession(5194303);
                loadScreen(2, 0);
                clearKeys();
            }
        } finally {
            Trace.out(500, in);
        }
    }

    // Free camera flight over a map pack; the race state is restored afterwards.
    void flyMap(AddonPack pack, int startMode) {
        long in = Trace.in(553);
        try {
            MapLibrary.putSession(5194303, pack);
            int savedMode = race.mode;
            int savedTrack = race.trackIndex;
            int savedCar = race.carIndex;
            testDrive = true;
            try {
                loadScreen(2, 0);
                // Cars are refreshed before the track loads; the race state is set up before the
                // fly view runs.
                refreshLocalCars();
                race.mode = 1;
                race.trackIndex = 5194303;
                race.carIndex = 0;
                forward = true;
                bannerText = null;
                racing = false;
                loadScreen(3, 5194303);
                prepareRace(false);
                sound.stop();
                highFps = true;
                setTargetFps(initialFps());
                paused = false;
                new FlyView(this, startMode).run();
            } catch (RuntimeException e) {
                RLog.caught("RallyGame.flyMap", e);
                RLog.e("map", "fly view failed: " + e);
                throw e;
            } finally {
                highFps = false;
                testDrive = false;
                flyView = null;
                race.mode = savedMode;
                race.trackIndex = savedTrack;
                race.carIndex = savedCar;
                // Mouse camera offsets are zeroed so the next race starts with a neutral view.
                mouseYawOffset = 0;
                mouseCameraPitch = 0;
                MapLibrary.removeSession(5194303);
                loadScreen(2, 0);
                clearKeys();
            }
        } finally {
            Trace.out(553, in);
        }
    }

}
