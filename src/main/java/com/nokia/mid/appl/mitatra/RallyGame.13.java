package com.nokia.mid.appl.mitatra;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import javax.microedition.lcdui.Graphics;

import mitatra.core.Lang;
import mitatra.core.ProgressBackup;
import mitatra.core.RLog;
import mitatra.core.Trace;
import mitatra.desktop.Platform;

class RallyGame extends BaseCanvas implements Runnable {

    SaveData saveData;
    SoundManager sound;
    Graphics graphics;
    final ArrayList<CarDef> localCars = new ArrayList<>();
    RaceState race = new RaceState();

    int maxPlayers = 2;
    String multiplayerPassword = "";
    GhostReplay ghostPlayback;
    GhostReplay ghostRecorder;
    int ghostFinishMs;
    boolean ghostRecordBeaten;
    int loadedScreen = -1;
    String lastMenuInputValue;
    int menuSlideEnabled;
    int menuExitMode;

    int timeTrialMenu(boolean resumeFirst) {
        // The mode must be set before resuming or starting, since both paths read race.mode.
        race.mode = 1;
        return resumeFirst ? resumeRace(1) : startRace();
    }

    int roleMenu() {
        long _in = Trace.in(97);
        try {
            beginMenu(Texts.multiplayerTitle);
            addTextFieldMenuItem(Lang.t("Player name: "), saveData.playerName, 2, 16);
            addMenuItem(Lang.t("Maximum players: ") + maxPlayers, 3);
            addTextFieldMenuItem(Lang.t("Server password: "), multiplayerPassword, 4, 24);
            addMenuItem(Lang.t("Create LAN game"), 0);
            addMenuItem(Lang.t("Join LAN game"), 1);
            addMenuItem(Lang.t("Join by IP address"), 5);
            return runMenu(0);
        } finally {
            Trace.out(97, _in);
        }
    }

    /**
     * Items return the player count 2..32, while the preselect passed is maxPlayers - 2, e.g. 4
     * players gives 2.
     */
    int maxPlayersMenu() {
        long _in = Trace.in(98);
        try {
            beginMenu(Lang.t("Maximum Players"));
            for (int i = 2; i <= 32; i++) {
                addMenuItem(i + Lang.t(" players"), i);
            }
            return runMenu(maxPlayers - 2);
        } finally {
            Trace.out(98, _in);
        }
    }

    /**
     * With resumeFirst the menu is skipped once and oldIndex picks the mode directly. After one
     * pass resume is cleared, so later passes show the menu. A sub-menu returning -1, or any
     * choice other than 0..2, ends the loop.
     */
    void modeMenu(boolean resumeFirst, int oldIndex) {
        long _in = Trace.in(99);
        try {
        boolean resume = resumeFirst;
        int savedMode = 0;
        for (;;) {
            // Reloaded every pass because a race or sub-menu may have replaced the menu screen.
            loadScreen(2, 0);
            if (resume) {
                savedMode = oldIndex;
            } else {
                beginMenu(Texts.newGameTitle);
                addMenuItem(Texts.championship, 0);
                addMenuItem(Texts.timeTrial, 1);
                addMenuItem(Lang.t("Ghost Race"), 2);
                savedMode = runMenu(savedMode);
            }
            if (savedMode == 0) {
                if (championshipMenu(resume) == -1) {
                    return;
                }
            } else if (savedMode == 1) {
                if (timeTrialMenu(resume) == -1) {
                    return;
                }
            } else if (savedMode == 2) {
                race.mode = 3;
                if (startRace() == -1) {
                    return;
                }
            } else {
                return;
            }
            resume = false;
        }
        } finally {
            Trace.out(99, _in);
        }
    }

    /**
     * Returns -1 when no ghost exists for this track, -2 when the menu is backed out, found.size()
     * for "No ghost", or the index of the chosen ghost. ghostPlayback and ghostRecordBeaten are
     * reset first, so every path except a pick leaves no ghost playing.
     */
    private int chooseGhost(int trackIdx, int currentCar) {
        long _in = Trace.in(285);
        try {
        refreshLocalCars();
        ArrayList keys = new ArrayList();
        // Built-in car slots.
        for (int s = 0; s < 4; s++) keys.add(Integer.valueOf(s));
        // Keys of the installed addon cars.
        for (int i = 4; i < localCars.size(); i++) {
            CarDef cd = (CarDef) localCars.get(i);
            if (cd == null || cd.pack == null) continue;
            Integer k = Integer.valueOf(cd.pack.carKey());
            if (!keys.contains(k)) keys.add(k);
        }
        int[] legacy = Platform.ghostKeys(trackIdx);
        if (legacy != null) {
            for (int i = 0; i < legacy.length; i++) {
                Integer k = Integer.valueOf(legacy[i]);
                // Negative legacy keys are ignored.
                if (legacy[i] >= 0 && !keys.contains(k)) keys.add(k);
            }
        }
        ArrayList found = new ArrayList();
        for (int i = 0; i < keys.size(); i++) {
            int key = ((Integer) keys.get(i)).intValue();
            GhostReplay g = GhostReplay.decode(Platform.loadGhost(trackIdx, key));
            // A ghost is kept only if its stored car key matches the key it was loaded under.
            if (g != null && g.carKey == key) found.add(g);
        }
        ghostPlayback = null;
        ghostRecordBeaten = false;
        if (found.isEmpty()) {
            RLog.i("ghost", "track=" + trackIdx + ": no ghosts yet");
            return -1;
        }

        beginMenu(Lang.t("Select ghost"));
        int currentKey = ghostKeyOf(currentCar);
        int best = -1;
        int preselect = -1;
        for (int i = 0; i < found.size(); i++) {
            GhostReplay g = (GhostReplay) found.get(i);
            int local = localIndexForCarKey(g.carKey);
            // Installed cars use their current name. Otherwise the name stored in the ghost is
            // used, or "Car <key>" when that is empty, marked as not installed.
            String label = local >= 0 ? carDef(local).name
                    : ((g.carName != null && g.carName.length() > 0) ? g.carName : (Lang.t("Car ") + g.carKey))
                      + Lang.t(" (not installed)");
            if (g.carKey < 4 && local >= 0 && local < Texts.carNames.length) {
                label = Texts.carNames[local];
            }
            addMenuItem(label + "  " + formatTime(g.finishTime), i);
            // Preselects the fastest ghost by finishMs; the ghost of the current car overrides
            // this below.
            if (best == -1 || g.finishMs < ((GhostReplay) found.get(best)).finishMs) best = i;
            if (g.carKey == currentKey) preselect = i;
        }
        if (preselect >= 0) best = preselect; // prefer the ghost made with the current car
        addMenuItem(Lang.t("No ghost"), found.size());

        int choice = runMenu(best);
        // Kept apart from -1 so the caller can tell backing out from having no ghosts.
        if (choice == -1) return -2;
        if (choice >= 0 && choice < found.size()) {
            ghostPlayback = (GhostReplay) found.get(choice);
        }
        RLog.i("ghost", "track=" + trackIdx + " car=" + currentCar + " ghost="
                + (ghostPlayback == null ? "none"
                   : ("carKey " + ghostPlayback.carKey + " time=" + formatTime(ghostPlayback.finishTime))));
        return choice;
        } finally {
            Trace.out(285, _in);
        }
    }

    /**
     * Runs after a race ends. Returns at once without ghost mode or an active recorder, and clears
     * the recorder at the end, so a second call does nothing.
     */
    private void finishGhostRecord() {
        long _in = Trace.in(100);
        try {
        if (!ghostOn() || ghostRecorder == null) return;
        int key = ghostKeyOf(race.carIndex);
        ghostRecorder.finishTime = race.raceTime;
        // ghostFinishMs wins when set. Otherwise the larger of the last recorded sample time and
        // raceTime * 100 is used, e.g. raceTime 754 gives 75400.
        ghostRecorder.finishMs = ghostFinishMs > 0 ? ghostFinishMs
                : Math.max(ghostRecorder.lastTimeMs(), race.raceTime * 100);
        ghostRecorder.carKey = key;
        ghostRecorder.carName = carDef(race.carIndex).name;

        // Compare against the stored record of this car key only.
        GhostReplay prior = GhostReplay.decode(Platform.loadGhost(race.trackIndex, key));
        // A stored file whose own car key differs from the key it was loaded under is treated as
        // no record, so it never blocks saving.
        if (prior != null && prior.carKey != key) prior = null;
        boolean beaten = prior == null || ghostRecorder.finishMs < prior.finishMs;
        RLog.i("ghost", "finish track=" + race.trackIndex + " carKey=" + key
                + " ms=" + ghostRecorder.finishMs
                + " record=" + (prior == null ? "none" : String.valueOf(prior.finishMs))
                + " better=" + beaten);
        if (beaten) {
            byte[] data = ghostRecorder.encode();
            // The beaten flag and the playback switch happen only if encoding and saving both
            // succeed; a failed save leaves the old record shown.
            if (data != null && Platform.saveGhost(race.trackIndex, key, data)) {
                ghostRecordBeaten = true;
                ghostPlayback = ghostRecorder; // show the just-set record
            }
        }
        ghostRecorder = null;
        } finally {
            Trace.out(100, _in);
        }
    }

    void addonsMenu() {
        long _in = Trace.in(286);
        try {
            new AddonUi(this).run();
            refreshLocalCars();
            evictUnusedAddonCars();
        } finally {
            Trace.out(286, _in);
        }
    }

    void carEditorMenu(AddonPack source) {
        new CarEditor(this).run(source);
    }

    void mapEditorMenu(AddonPack source) {
        new MapEditor(this).run(source);
        refreshLocalCars();
        loadScreen(2, 0);
    }

    /**
     * Saving first puts the current in-memory progress into the zip. Any failure, including the
     * save, is reported as a message instead of being thrown.
     */
    private void backupProgress() {
        try {
            saveData.save(); // flush in-memory state first
            File addons = Platform.addonsDir();
            byte[] zip = ProgressBackup.create(Platform.progressDir(), addons,
                    addons == null ? null : addons.getParentFile());
            String name = "mitatra-progress-"
                    + new SimpleDateFormat("yyyyMMdd-HHmm", Locale.ROOT).format(new Date()) + ".zip";
            // A null result means the export was cancelled.
            String saved = Platform.exportFile(name, zip);
            showMessage(Lang.t("Backup"), saved != null ? Lang.t("Saved: ") + saved : Lang.t("Backup cancelled"));
        } catch (Throwable t) {
            RLog.caught("RallyGame.backupProgress", t);
            // Some throwables have no message, so toString is shown instead.
            showMessage(Lang.t("Backup"), Lang.t("Failed: ") + (t.getMessage() == null ? t.toString() : t.getMessage()));
        }
    }

    private void restoreProgress() {
        try {
            byte[] zip = Platform.pickFile(Lang.t("MitaTra - restore progress backup"));
            if (zip == null) {
                showMessage(Lang.t("Restore"), Lang.t("Cancelled"));
                return;
            }
            File addons = Platform.addonsDir();
            int restored = ProgressBackup.restore(zip, Platform.progressDir(), addons,
                    addons == null ? null : addons.getParentFile());
            // Re-read everything the restored files may have changed.
            String nameBefore = saveData.playerName; // kept if the restored save has no name
            saveData = new SaveData(Texts.defaultPlayerName);
            // Font heights come from the running canvas and are copied onto the new SaveData.
            saveData.fontHeightBold = fontBoldHeight;
            saveData.fontHeightSmall = fontSmallHeight;
            if (saveData.playerName == null || saveData.playerName.length() == 0) {
                saveData.playerName = nameBefore;
            }
            sound.setEnabled(saveData.soundLevel != 0);
            // Maps soundLevel 0..3 to volume 0, 33, 66, 99.
            sound.setVolume(saveData.soundLevel * 99 / 3);
            MapLibrary.reloadFromDisk();
            AddonManager.rescan();
            refreshLocalCars();
            RLog.i("backup", "progress restored: " + restored + " files");
            showMessage(Lang.t("Restore"), restored + Lang.t(" files restored. Restart the game to apply all settings."));
        } catch (Throwable t) {
            RLog.caught("RallyGame.restoreProgress", t);
            showMessage(Lang.t("Restore"), Lang.t("Failed: ") + (t.getMessage() == null ? t.toString() : t.getMessage()));
        }
    }

    /** Language chooser. {@code firstRun} shows a multilingual title and treats
     *  going back as keeping the current language. */
    void languageMenu(boolean firstRun) {
        String[][] langs = Lang.LANGS;
        // An unknown current language gives a negative index, which is clamped to the first entry.
        int cur = Math.max(0, Lang.indexOf(Lang.code()));
        // On first run the language is not chosen yet, so the title is shown in several languages.
        beginMenu(firstRun ? "Language / \u042f\u0437\u044b\u043a / Sprache" : Lang.t("Language"));
        for (int i = 0; i < langs.length; i++) {
            addMenuItem(langs[i][1], i);
        }
        menuSlideEnabled = firstRun ? 0 : 1;
        int choice = runMenu(cur);
        if (choice < 0) {
            // On first run backing out still applies the current language; otherwise nothing
            // changes.
            if (firstRun) choice = cur;
            else return;
        }
        applyLanguage(langs[choice][0]);
    }

    private void applyLanguage(String code) {
        // If the player still has the default name, re-render the default in the new language.
        String oldDefault = Texts.defaultPlayerName;
        Lang.set(code);
        Platform.setLanguage(code);
        Localization.reset();
        Texts.reinit();
        if (saveData != null && oldDefault != null && oldDefault.equals(saveData.playerName)) {
            saveData.playerName = Texts.defaultPlayerName;
            saveData.save();
        }
        RLog.i("lang", "language set to " + code);
    }

    void settingsMenu() {
        long _in = Trace.in(101);
        try {
            // Starts on the PC settings entry. The returned choice is passed back in, so the menu
            // reopens on the item just used.
            int choice = 10;
            int slide = 1;
            for (;;){
                beginMenu(Texts.settingsTitle);
                addMenuItem(Texts.pcSettings, 10);
                addMenuItem(Lang.t("Language: ") + Lang.name(), 22);
                // Touch widget editors only where the touch layout is supported.
                if (Platform.supportsTouchLayout()) {
                    addMenuItem(Lang.t("Touch buttons size (slider)"), 17);
                    addMenuItem(Lang.t("Touch buttons position (drag)"), 18);
                }
                if (saveData.autoAccelOff == 0) {
                    addMenuItem(Texts.autoAccelOnText, 7);
                } else {
                    addMenuItem(Texts.autoAccelOffText, 7);
                }
                if (!Platform.isVanillaMode()) {
                addMenuItem(Lang.t("Mouse camera: ")
                        + (Platform.isMouseLookEnabled() ? Lang.t("On") : Lang.t("Off")), 12);
                }
                if (saveData.soundLevel == 0) {
                    addMenuItem(Texts.soundOff, 0);
                }
                if (saveData.soundLevel == 1) {
                    addMenuItem(Texts.soundLow, 0);
                }
                if (saveData.soundLevel == 2) {
                    addMenuItem(Texts.soundNormal, 0);
                }
                if (saveData.soundLevel == 3) {
                    addMenuItem(Texts.soundLoud, 0);
                }
                if (saveData.vibrationOff == 0) {
                    if (Platform.supportsVibration()) addMenuItem(Texts.vibrationOnText, 1);
                } else if (Platform.supportsVibration()) {
                    addMenuItem(Texts.vibrationOffText, 1);
                }
                if (saveData.speedKmh == 0) {
                    addMenuItem(Texts.speedMphText, 8);
                } else {
                    addMenuItem(Texts.speedKmhText, 8);
                }
                addTextFieldMenuItem(Lang.t("Player name: "), saveData.playerName, 9, 16);
                if (!Platform.isVanillaMode()) {
                addMenuItem(Lang.t("Telemetry HUD: ")
                        + (Platform.isTelemetryEnabled() ? Lang.t("On") : Lang.t("Off")), 14);
                addMenuItem(Lang.t("Menu animations: ")
                        + (Platform.areUiAnimationsEnabled() ? Lang.t("On") : Lang.t("Off")), 11);
                }
                addMenuItem(Lang.t("Game version: ")
                        + (Platform.isVanillaMode() ? Lang.t("Vanilla \u2014 return to Modified")
                            : Lang.t("Modified \u2014 return to Vanilla")), 15);
                if (Platform.fullTraceSupported()) {
                    addMenuItem(Lang.t("Full function trace log: ")
                            + (Platform.isFullTrace() ? Lang.t("On (big file)") : Lang.t("Off")), 16);
                }
                addMenuItem(Lang.t("Save progress to a file (backup)"), 20);
                addMenuItem(Lang.t("Restore progress from a file"), 21);

                // Only the first menu of this loop slides in.
                menuSlideEnabled = slide;
                menuExitMode = 0;
                choice = runMenu(choice);
                slide = 0;
                // Backing out is the only exit and always saves; most toggles below change
                // saveData in memory only.
                if (choice == -1) {
                    saveData.save();
                    return;
                }
                switch (choice) {
                case 0:
                    saveData.soundLevel += 1;
                    // Cycles 0, 1, 2, 3 and wraps back to 0 (off), where playback is also stopped.
                    saveData.soundLevel %= 4;
                    sound.setVolume((saveData.soundLevel * 99) / 3);
                    sound.setEnabled(saveData.soundLevel != 0);
                    if (saveData.soundLevel == 0) {
                        sound.stop();
                    }
                    break;
                case 1:
                    if (saveData.vibrationOff == 0) {
                        saveData.vibrationOff = 1;
                    } else {
                        saveData.vibrationOff = 0;
                        // Turning vibration back on gives a short vibration.
                        vibrate(70, 90);
                    }
                    break;
                case 7:
                    if (saveData.autoAccelOff == 0) {
                        saveData.autoAccelOff = 1;
                    } else {
                        saveData.autoAccelOff = 0;
                    }
                    break;
                case 8:
                    if (saveData.speedKmh == 0) {
                        saveData.speedKmh = 1;
                        break;
                    }
                    saveData.speedKmh = 0;
                    break;
                case 9:
                    // A null input means there is no new text, so the current name is kept.
                    if (lastMenuInputValue == null) {
                        break;
                    }
                    saveData.playerName = lastMenuInputValue;
                    // The name "unlock" unlocks everything and is still kept as the player name.
                    if (saveData.playerName.equals("unlock")) {
                        saveData.unlockAll();
                        saveData.save();
                        break;
                    }
                    saveData.save();
                    break;
                case 10:
                    desktopSettingsMenu();
                    break;
                case 11:
                    Platform.setUiAnimationsEnabled(!Platform.areUiAnimationsEnabled());
                    break;
                case 12:
                    Platform.setMouseLookEnabled(!Platform.isMouseLookEnabled());
                    break;
                case 13:
                    Platform.setNoSpriteLod(!Platform.isNoSpriteLod());
                    break;
                case 14:
                    Platform.setTelemetryEnabled(!Platform.isTelemetryEnabled());
                    break;
                case 15:
                    Platform.setVanillaMode(!Platform.isVanillaMode());
                    break;
                case 16:
                    Platform.setFullTrace(!Platform.isFullTrace());
                    break;
                case 17:
                    Platform.showButtonScaleDialog();
                    break;
                case 18:
                    Platform.showButtonLayoutEditor();
                    break;
                case 20:
                    backupProgress();
                    break;
                case 21:
                    restoreProgress();
                    break;
                case 22:
                    languageMenu(false);
                    break;
                default:
                    break;
                }
            }
        } finally {
            Trace.out(101, _in);
        }
    }

    void desktopSettingsMenu() {
        long _in = Trace.in(102);
        try {
            int choice = 0;
            for (;;){
                // Read fresh every pass because the actions below change these settings and the
                // labels must show the new values.
                int curResolution = Platform.resolutionIndex();
                int curFpsOption = Platform.fpsIndex();
                boolean curFullscreen = Platform.isFullscreen();
                boolean curShowFps = Platform.isShowFps();
                int fpsLimit = Platform.currentFpsLimit();

                beginMenu(Lang.t("Display / FPS"));
                menuSlideEnabled = 0;
                addMenuItem(Lang.t("Resolution: ") + Platform.RESOLUTIONS[curResolution][0] + " x "
                        + Platform.RESOLUTIONS[curResolution][1] + Lang.t("  [select]"), 0);
                addMenuItem(Lang.t("Frame limit: ")
                        + (fpsLimit <= 0 ? Lang.t("Unlimited") : (fpsLimit + Lang.t(" FPS"))) + Lang.t("  [select]"), 1);
                // Borderless fullscreen is offered only without the touch layout.
                if (!Platform.supportsTouchLayout()) {
                addMenuItem(Lang.t("Fullscreen window (borderless): ") + (curFullscreen ? Lang.t("On") : Lang.t("Off")), 2);
                }
                addMenuItem(Lang.t("FPS counter: ") + (curShowFps ? Lang.t("On") : Lang.t("Off")), 3);
                String[] aaLabels = {Lang.t("Off"), Lang.t("FXAA"), Lang.t("FXAA Quality")};
                int aaMode = Platform.antiAliasing();
                // aaMode indexes the three labels directly, so it must stay 0..2; case 4 cycles it
                // with the same modulus.
                addMenuItem(Lang.t("Anti-aliasing: ") + (aaLabels[aaMode]), 4);
                addMenuItem(Lang.t("3D renderer: ")
                        + (Platform.gpuRaster() ? Lang.t("GPU") : Lang.t("Software (multi-core)")), 6);
                // The UI renderer choice is offered only with the GPU raster path.
                if (Platform.gpuRaster()) {
                addMenuItem(Lang.t("UI renderer: ")
                        + (Platform.gpuUiSetting() ? Lang.t("GPU") : Lang.t("CPU")), 7);
                }
                // 0 or less = auto
                int cpuThreads = Platform.cpuThreadsSetting();
                addMenuItem(Lang.t("CPU threads: ")
                        + (cpuThreads <= 0
                           ? (Lang.t("Auto (") + Platform.cpuThreadsEffective() + ")")
                           : String.valueOf(cpuThreads)), 8);
                if (Platform.supportsTouchLayout()) {
                addMenuItem(Lang.t("Dynamic resolution: ")
                        + (Platform.dynamicResolution() ? Lang.t("On") : Lang.t("Off")), 10);
                }
                // V-sync is offered only with the GPU raster path.
                if (Platform.gpuRaster()) {
                addMenuItem(Lang.t("V-sync: ") + (Platform.vsync() ? Lang.t("On") : Lang.t("Off")), 9);
                }
                addMenuItem(Lang.t("Back"), 5);

                choice = runMenu(choice);
                // A negative choice (back) and the Back item both leave the menu.
                if (choice < 0 || choice == 5) {
                    return;
                }
                switch (choice) {
                case 0:
                    resolutionSettingsMenu();
                    break;
                case 1:
                    fpsSettingsMenu();
                    break;
                case 2:
                case 3:
                    // configure takes all four values, so the current resolution, FPS option and
                    // the other flag are passed back unchanged and only the chosen flag is
                    // flipped.
                    Platform.configure(curResolution, curFpsOption,
                            choice == 2 ? !curFullscreen : curFullscreen,
                            choice == 3 ? !curShowFps : curShowFps);
                    Platform.save();
                    if (choice == 2) {
                        // Switch modes now.
                        Platform.applyResolution();
                        // A fullscreen switch changes the canvas size, so width, height and the
                        // Graphics object are fetched again.
                        width = this.getWidth();
                        height = this.getHeight();
                        graphics = this.getGraphics();
                        // -1 never matches a real screen, so loadScreen reloads the menu assets
                        // instead of reusing those drawn at the old size.
                        loadedScreen = -1; // reload menu assets at the new scale
                        loadScreen(2, 0);
                    }
                    break;
                case 4:
                    Platform.setAntiAliasing((aaMode + 1) % aaLabels.length);
                    break;
                case 6:
                    Platform.setGpuRaster(!Platform.gpuRaster());
                    break;
                case 7:
                    Platform.setGpuUi(!Platform.gpuUiSetting());
                    break;
                case 8:
                    Platform.setCpuThreads(Platform.nextCpuThreads());
                    break;
                case 9:
                    Platform.setVsync(!Platform.vsync());
                    break;
                case 10:
                    Platform.setDynamicResolution(!Platform.dynamicResolution());
                    break;
                default:
                    break;
                }
            }
        } finally {
            Trace.out(102, _in);
        }
    }

}
