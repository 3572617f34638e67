package com.nokia.mid.appl.mitatra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mitatra.core.Lang;
import mitatra.core.RLog;
import mitatra.core.Trace;

class RallyGame extends BaseCanvas implements Runnable {

    // Content & persistence
    SaveData saveData;

    /** Car library shown in the car menu: built-in cars first, then add-on cars. */
    final ArrayList<CarDef> localCars = new ArrayList<CarDef>();

    // Track content shared by all screens
    Image skyImage;
    int segmentCount;
    RoadSegmentMesh[] roadMeshes;

    // Live game objects
    CarState car = new CarState();
    RaceState race = new RaceState();

    /** Time to beat: the ghost's finish time or the best record. */
    int targetTime;

    /** Ghost replay (null when no ghost), the opponent's finish time and name. */
    GhostReplay ghostPlayback;
    int opponentFinishTime;
    String opponentName;

    // Menu presentation
    Image[] cupImages = new Image[5];

    String infoTitle, infoSubtitle;
    int infoRows;
    int[] infoTimes = new int[5];
    String[] infoNames = new String[5];
    boolean infoLaidOut;

    String infoFooter;
    int blinkCounter;
    boolean introMode;

    String messageTitle, messageText;
    int screenMode = -1;
    int menuStyle;
    int showCarPreview;
    float carPreviewYaw;
    long carPreviewLastNanos;
    int menuSlide;
    int totalTextLines;

    /** Other network players, keyed by id. */
    static final class RemoteCar {
        final int id;
        String name;
        int car;
        int stockCar;
        CarDef      wheels;
        boolean         seen;
        long            lastAt = System.nanoTime();
        int             corrFrames;
        int             extrapFrames;
        final Vec3      pos = new Vec3();
        final Vec3      rot = new Vec3();
        final Vec3      vel = new Vec3();
        final Vec3      corr = new Vec3();
        final Vec3[]    wheelPts = {new Vec3(), new Vec3(), new Vec3(), new Vec3()};
        final float[]   wheelY = new float[4];
        final SegmentMask mask = new SegmentMask();
        int finishTime = -1;
        RemoteCar(int id) { this.id = id; }
    }

    final LinkedHashMap<Integer, RemoteCar> extras = new LinkedHashMap<Integer, RemoteCar>();

    /** Championship ghost toggle; off by default. */
    boolean championshipGhost;

    /*==================================================================
        Info screens (race intro, results)
      ==================================================================*/

    /** Draws the intro/results panel; the footer text blinks. */
    void drawInfoScreen(Graphics g) {
// Layout runs only while infoLaidOut is false. Later frames skip it and redraw the already
// laid-out footer in the current blink color, so footerLines and footerPadding keep their defaults
// then.
long idx = Trace.in(51);
try {
        int footerLines = 2;
        int footerPadding = 3;
        if(! infoLaidOut) {
            // Measure the footer first to know how many lines it needs
            layoutText(footerPadding, 0, width - footerPadding * 2, height, infoFooter, true);
            footerLines = totalTextLines;
            // A footer longer than three lines drops the side padding for the final layout. The
            // measuring pass above still used padding 3.
            if(footerLines > 3) footerPadding = 0;
        }
        final int padding = 3;
        fontBold.stringWidth("3. ");
        // Results rows take two small lines each (label, then time), so the results height works
        // out to footerLines bold lines plus 2 * infoRows small lines. Example: bold 12, small 10,
        // two footer lines, five rows gives 24 + 100 = 124. The intro height is footerLines + 2
        // bold lines (title and track name).
        int fullHeight = fontBoldHeight * (footerLines + 3) + fontSmallHeight * infoRows;
        int listHeight;
        if(introMode) listHeight = fullHeight - (fontSmallHeight * infoRows + fontBoldHeight);
        else listHeight = fullHeight - fontBoldHeight * 3 + fontSmallHeight * infoRows;
        int hideSubtitle = 1;
        // A panel taller than the screen loses one bold line of height.
        if(listHeight > height) {
            listHeight -= fontBoldHeight;
            hideSubtitle = 1;
        }
        int selTop;
        int listTop = selTop = (height - listHeight) / 2;
        if(! infoLaidOut) {
            // The panel frame extends 2 pixels around the text and is clamped to the screen.
            int si = listTop - 2;
            int sh = listHeight + 4;
            if(si < 0) si = 0;
            if(sh > height - 1) sh = height - 1;
            drawPanel(g, padding - 1, si, width - padding * 2, sh);
            g.setFont(fontBold);
            if(introMode) {
                drawText(g, 0, listTop, infoTitle, -86, 5);
                listTop += fontBoldHeight;
                drawText(g, 3, listTop,
                    MapLibrary.nameOf(race.trackIndex),
                    -1, 5);
                listTop += fontBoldHeight;
            }
            if(! introMode) {
                if(hideSubtitle == 0) {
                    drawText(g, 0, listTop, infoSubtitle, -86, 5);
                    listTop += fontBoldHeight;
                }
                g.setFont(fontSmall);
                for(int ri = 0; ri < infoRows; ri++) {
                    String ss = Localization.getFormatted(
                        31,
                        new String[] { "" + (ri + 1), infoNames[ri] });
                    // In right-to-left text the time comes before the string 32 label, and a
                    // different alignment flag is passed.
                    if(Texts.rightToLeft) {
                        String rs = formatTime(infoTimes[ri])
                            + " " + Localization.getString(32);
                        drawText(g, padding + 3, listTop, ss,
                            -86, 9);
                        listTop += fontSmallHeight;
                        drawText(g, padding + 3, listTop, rs,
                            -1, 9);
                    } else {
                        String rs = Localization.getString(32)
                            + " " + formatTime(infoTimes[ri]);
                        drawText(g, padding + 3, listTop, ss, -86, 1);
                        listTop += fontSmallHeight;
                        drawText(g, padding + 3, listTop, rs, -1, 1);
                    }
                    listTop += fontSmallHeight;
                }
            }
            // Footer text at the bottom of the panel
            layoutText(footerPadding, selTop + listHeight - fontBoldHeight * footerLines,
                    width - footerPadding * 2,
                    selTop + listHeight, infoFooter, true);
            infoLaidOut = true;
        }
        // Cycles 0..5, so the footer holds each color for three frames.
        blinkCounter = (blinkCounter + 1) % 6;
        int footerColor = blinkCounter < 3 ? 9764863 : 37549;
        g.setFont(fontBold);
        drawTextBlock(g, footerColor);
}finally{Trace.out(51,idx);}
    }

    /** Gathers the players or records for the intro screen and optionally waits for a key. */
    int showRaceIntro(boolean allowStart) {
long idx = Trace.in(52);
try {
        introMode = true;
        if(race.mode == 1
           || race.mode == 3) {
            if(race.mode == 3)
                infoTitle = Lang.t("Ghost Race");
            else
                infoTitle = Texts.timeTrial;
            infoSubtitle = Texts.highScores;
            infoRows = 5;
            if(MapLibrary.isCustom(race.trackIndex)) {
                String[] bn = MapLibrary.bestNames(race.trackIndex);
                int[] bt =
                    MapLibrary.bestTimes(race.trackIndex);
                for(int ii = 0; ii < 5; ii++) {
                    infoNames[ii] = bn[ii];
                    infoTimes[ii] = bt[ii];
                }
            } else {
                for(int ii = 0; ii < 5; ii++) {
                    infoNames[ii] = saveData.bestNames[ii][race.trackIndex];
                    infoTimes[ii] = saveData.bestTimes[ii][race.trackIndex];
                }
            }
        } else if(race.mode == 0) {
            infoTitle = Texts.championship;
            infoSubtitle = Texts.opponents;
            infoRows = 5;
            // The first four rows are opponent reference times. The fifth is the player with -1,
            // an empty slot that insertScore always fills.
            for(int ii = 0; ii < infoRows - 1; ii++) {
                infoNames[ii] = Texts.playerNames[ii];
                infoTimes[ii] = refTime(race.trackIndex, ii);
            }
            infoNames[4] = saveData.playerName; infoTimes[4] = -1;
        } else {
            infoTitle = Texts.multiplayer;
            infoSubtitle = Texts.playersLabel;
            infoRows = 2;
            infoNames[0] = saveData.playerName; infoTimes[0] = -1;
            infoNames[1] = opponentName; infoTimes[1] = -1;
        }
        // With an active ghost, or in mode 3, the target is the replay's finish time (-1 without a
        // replay). Otherwise it is the top row of the table just filled.
        targetTime = (ghostOn() && ghostPlayback != null)
                     || race.mode == 3
                ? (ghostPlayback != null ? ghostPlayback.finishTime
                   : -1)
                : infoTimes[0];
        menuSlide = 0;
        infoLaidOut = false;
        infoFooter = Texts.pressToStart;
        // Mode 2 never waits for input and returns 1 at once.
        if(allowStart && race.mode != 2) {
            int saved = screenMode;
            screenMode = 4;
            // Polled once before the loop so pointer state from before this screen is not taken as
            // a start tap.
            int[] r = new int[4];
            pollPointerEvents(r);
            while(true) {
                int keys = pollNewKeys();
                // Bit 0x200 cancels with -1. Any other key or a tap (pointer bit 2) starts with 1.
                // Both paths restore screenMode first.
                if((keys & 0x200) != 0) {
                    screenMode = saved;
                    return - 1;
                }
                if((pollPointerEvents(r)&2)!=0) keys = 1;
                if(keys != 0) {
                    screenMode = saved;
                    return 1;
                }
                renderFrame();
            }
        }
        return 1;
}finally{Trace.out(52,idx);}
    }

    /** Inserts the race time into the time trial records and saves them. */
    void recordTimeTrial() {
long idx = Trace.in(53);
try {
        // Mode is switched to 1 only so showRaceIntro loads the time trial records. It is then
        // reset to 0, the only mode this is called from.
        race.mode = 1;
        showRaceIntro(false);
        insertScore();
        if(MapLibrary.isCustom(race.trackIndex)) {
            MapLibrary.setBest(race.trackIndex, infoNames, infoTimes);
        } else {
            for(int ii = 0; ii < 5; ii++) {
                saveData.bestNames[ii][race.trackIndex] = infoNames[ii];
                saveData.bestTimes[ii][race.trackIndex] = infoTimes[ii];
            }
            saveData.save();
        }
        race.mode = 0;
}finally{Trace.out(53,idx);}
    }

    /** Finishes the race: records the score and shows the results. */
    void showRaceEnd() {
long idx = Trace.in(54);
try {
        RLog.i("race", "race END: mode=" + race.mode + " track=" + race.trackIndex
            + " car=" + race.carIndex + " time=" + race.raceTime
            + " checkpoints=" + race.checkpointsPassed);
        int saved = screenMode;
        introMode = false;
        int place = insertScore();
        switch(race.mode) {

        case 0:
            // Places 3 and 4 share the last medal message. Row 4 starts empty, so place is never 5
            // here.
            if(place > 3) place = 3;
            infoFooter = Texts.medalMessages[place];
            break;

        case 1:
            infoFooter = Texts.placeMessages[place];
            if(MapLibrary.isCustom(race.trackIndex)) {
                MapLibrary.setBest(race.trackIndex, infoNames, infoTimes);
            } else {
                for(int ii = 0; ii < 5; ii++) {
                    saveData.bestNames[ii][race.trackIndex] = infoNames[ii];
                    saveData.bestTimes[ii][race.trackIndex] = infoTimes[ii];
                }
                saveData.save();
            }
            break;

        case 2: {
            // Results of all players sorted by finish time
            ArrayList<Object[]> ar = new ArrayList<Object[]>();
            ar.add(new Object[] {saveData.playerName, race.raceTime, Boolean.TRUE});
            ar.add(new Object[] {opponentName != null ? opponentName : Lang.t("Player 2"),
                                 opponentFinishTime, Boolean.FALSE});
            for(RemoteCar rc : extras.values()) {
                if(rc.finishTime >= 0)
                    ar.add(new Object[] {rc.name != null ? rc.name : Lang.t("Player ") + (rc.id + 1),
                                         rc.finishTime, Boolean.FALSE});
            }
            // Collections.sort is stable, so on a tie the local player, added first, ranks ahead.
            // Remote players keep the insertion order of extras.
            Collections.sort(ar, new Comparator<Object[]>() {
                public int compare(Object[] a, Object[] b) {
                    return ((Integer)a[1]).intValue() - ((Integer)b[1]).intValue();
                }
            });
            // At most five rows are shown, the size of the info arrays.
            int count = ar.size() < infoNames.length ? ar.size() : infoNames.length;
            for(int ii = 0; ii < count; ii++) {
                infoNames[ii] = (String)ar.get(ii)[0];
                infoTimes[ii] = ((Integer)ar.get(ii)[1]).intValue();
            }
            infoRows = count;
            // The footer only tells whether the local player won.
            infoFooter = Texts.placeMessages[((Boolean)ar.get(0)[2]).booleanValue() ? 0 : 1];
            break;
        }
        default:
            break;
        }
        menuSlide = 0;
        infoLaidOut = false;
        screenMode = 4;
        snapshotKeys();
        // The results stay up for 3 seconds regardless of input.
        long t = currentTime() + 3000;
        while(currentTime() < t) renderFrame();
        screenMode = saved;
        boolean custom = MapLibrary.isCustom(race.trackIndex);
        if(race.mode == 1) {
            if(! custom) {
                updateMedals(race.trackIndex,
                             campaignPlaceForTime(race.trackIndex,
                                                  race.raceTime));
            }
        } else if(race.mode == 2) {
            saveTrackHighScore();
            if(! custom) {
                updateMedals(race.trackIndex,
                             campaignPlaceForTime(race.trackIndex,
                                                  race.raceTime));
            }
        }
        // The championship medal uses the table place. The time is then also entered into the time
        // trial records, which overwrites the info table.
        if(race.mode == 0)
            updateMedals(race.trackIndex, place);
        if(race.mode == 0)
            recordTimeTrial();
}finally{Trace.out(54,idx);}
    }

    /** Inserts the player's race time into the info table; returns its place (5 if none). */
    int insertScore() {
// Walks from the last row up. Each row the time beats, or an empty row (-1), is shifted down one
// and replaced by the player, so the player ends in the best such row and the last row drops.
// Example: [50,60,70,-1,-1] with 65 gives [50,60,65,70,-1], returning 2. Returns 5 when nothing is
// beaten.
long idx = Trace.in(55);
try {
        int rank = 5;
        for(int ii = 5 - 1; ii >= 0; ii--) {
            if(infoTimes[ii] < 0 || race.raceTime < infoTimes[ii]) {
                if(ii < 5 - 1) {
                    infoNames[ii + 1] = infoNames[ii];
                    infoTimes[ii + 1] = infoTimes[ii];
                }
                infoNames[ii] = saveData.playerName;
                infoTimes[ii] = race.raceTime;
                rank = ii;
            }
        }
        return rank;
}finally{Trace.out(55,idx);}
    }

    /** Reference time for a place: par times for add-on tracks, defaults otherwise. */
    int refTime(int trackIndex, int place) {
long idx = Trace.in(731);
try {
        if(MapLibrary.isCustom(trackIndex))
            return MapLibrary.parTimes(MapLibrary.byId(trackIndex),
                                       segmentCount)[place];
        return saveData.defaultTime(trackIndex, place);
}finally{Trace.out(731,idx);}
    }

    /** Maps a race time to a campaign place (0..4) against the reference times. */
    private int campaignPlaceForTime(int trackIndex, int time) {
// Counts the first four reference times that the time does not beat. Example: references
// 60,70,80,90 and time 75 give place 2. Faster than all gives 0.
long idx = Trace.in(56);
try {
        int place = 0;
        for(int ii = 0; ii < 4; ii++) {
            if(time >= refTime(trackIndex, ii)) place++;
        }
        return place;
}finally{Trace.out(56,idx);}
    }

    /** Records a finished multiplayer race into the per-track high-score table. */
    private void saveTrackHighScore() {
long idx = Trace.in(57);
try {
        int track = race.trackIndex;
        if(MapLibrary.isCustom(track)) {
            if(race.raceTime < 0) return;
            // The copies are edited and then handed back through setBest.
            String[] nm = MapLibrary.bestNames(track).clone();
            int[] tt = MapLibrary.bestTimes(track).clone();
            int place = -1;
            for(int ii = 0; ii < 5; ii++) {
                if(tt[ii] < 0 || race.raceTime < tt[ii]) {
                    place = ii;
                    break;
                }
            }
            if(place < 0) return;
            for(int ii = 5 - 1; ii > place; ii--) {
                tt[ii] = tt[ii - 1];
                nm[ii] = nm[ii - 1];
            }
            tt[place] = race.raceTime;
            nm[place] = saveData.playerName;
            MapLibrary.setBest(track, nm, tt);
            return;
        }
        // Built-in records exist only for tracks 0..11.
        if(track < 0 || track >= 12) return;
        if(race.raceTime < 0) return;
        int place = -1;
        for(int ii = 0; ii < 5; ii++) {
            if(race.raceTime < saveData.bestTimes[ii][track]) {
                place = ii;
                break;
            }
        }
        if(place < 0) return;
        for(int ii = 5 - 1; ii > place; ii--) {
            saveData.bestTimes[ii][track] = saveData.bestTimes[ii - 1][track];
            saveData.bestNames[ii][track] = saveData.bestNames[ii - 1][track];
        }
        saveData.bestTimes[place][track] = race.raceTime;
        saveData.bestNames[place][track] = saveData.playerName;
        saveData.save();
}finally{Trace.out(57,idx);}
    }

    /** Applies a medal and performs cascading unlocks (tracks, cars). */
    void updateMedals(int trackId, int place) {
long idx = Trace.in(58);
try {
        // Number of leading tracks each car requires
        int[] carLock = { -1, 5 - 1, 9 - 1, 13 - 1 };
        // Worst medal allowed on those tracks for each car
        int[] maxPlace = { -1, 2, 1, 0 };
        // Lower values are better medals, and only places 0..2 earn one.
        if(place > 2) return;

        if(MapLibrary.isCustom(trackId)) {
            MapLibrary.setMedal(trackId, place);
            return;
        }

        if(trackId < 0 || trackId >= 12) return;
        // A medal only ever improves. An equal or worse place changes nothing and skips the save.
        if(saveData.trackMedals[trackId] <= place) return;
        saveData.trackMedals[trackId] = place;

        // 4 marks a locked track and 3 an unlocked one without a medal. A track opens when the
        // previous one has a medal. A track opened in this pass holds 3, so unlocks do not chain
        // within one call.
        for(int ii = 1; ii < 12; ii++)
            if(saveData.trackMedals[ii] == 4
                && saveData.trackMedals[ii - 1] <= 2) {
                saveData.trackMedals[ii] = 3;
                showMessage(Texts.trackUnlocked,
                            Texts.trackNames[ii]);
            }

        for(int ii = 1; ii < 4; ii++)
            if(saveData.carLocks[ii] == 1) {
                boolean locked = false;
                for(int track = 0; track < carLock[ii]; track++)
                    if(saveData.trackMedals[track] > maxPlace[ii])
                        locked = true;
                if(! locked) {
                    saveData.carLocks[ii] = 0;
                    showMessage(Texts.carUnlocked,
                                Texts.carNames[ii]);
                    // Unlocking car 3 needs place 0 on all twelve tracks.
                    if(ii == 3) {
                        showMessage(Texts.goodJob,
                                    Texts.youAreChampion);
                    }
                }
            }
        saveData.save();
}finally{Trace.out(58,idx);}
    }

    /*==================================================================
        Message boxes
      ==================================================================*/

    void drawMessage(Graphics g) {
long idx = Trace.in(59);
try {
        final int padding = 3;
        // The box is six bold lines high. Title and text are centered on it two lines apart.
        final int boxHeight = 3 * (fontBoldHeight * 2);
        final int boxTop = (height - boxHeight) / 2;
        // The world is drawn behind the box only once track content is loaded.
        if(skyImage != null && roadMeshes != null)
            drawWorld(g);
        drawPanel(g, padding - 1, boxTop - 3,
            width - 2 * padding, boxHeight + 6);
        int td = ((height - 3 * fontBoldHeight) / 2);
        g.setFont(fontBold);
        drawText(g, 0, td, messageTitle,
            -86, 0x5);
        drawText(g, 0, td += 2 * fontBoldHeight, messageText,
            0xffffff, 0x5);
}finally{Trace.out(59,idx);}
    }

    void showMessage(String title, String text) {
long idx = Trace.in(60);
try {
        int saved = screenMode;
        messageTitle = title;
        messageText = text;
        long t = currentTime() + 3000;
        screenMode = 6;
        // do-while guarantees at least one frame. The call blocks for about 3 seconds, then
        // restores the previous screen mode.
        do renderFrame(); while(currentTime() < t);
        screenMode = saved;
}finally{Trace.out(60,idx);}
    }

    /*==================================================================
        Track / car selection menus
      ==================================================================*/

    /** First track with the highest medal value below the locked state. */
    int lastUnlockedTrack() {
long idx = Trace.in(61);
try {
        int track = 0;
        int place = 0;
        // The strict comparison keeps the earliest track on ties. The result is 0 when no unlocked
        // track has a value above 0.
        for(int ii = 0; ii < 12; ii++)
            if(saveData.trackMedals[ii] < 4)
                if(saveData.trackMedals[ii] > place) {
                    place = saveData.trackMedals[ii];
                    track = ii;
                }
        return track;
}finally{Trace.out(61,idx);}
    }

    /** Ghost is on in ghost races and in championship races with the toggle set. */
    boolean ghostOn() {
        return race.mode == 3
           || (race.mode == 0 && championshipGhost);
    }

    /** Shows the track menu and returns the chosen track index. */
    int trackMenu(int defaultIndex, boolean medalCups) {
long idx = Trace.in(62);
try {
        int focus = -1;
        for(;;) {
            // Choosing the ghost toggle flips it and reopens the menu with focus kept on the
            // toggle. Any other result is returned.
            int r = trackMenuOnce(defaultIndex, medalCups, focus);
            // 99999 is the ghost toggle item
            if(r != 99999) return r;
            championshipGhost = !championshipGhost;
            RLog.i("ghost", "Championship ghost " + (championshipGhost ? "ON" : "OFF"));
            focus = 99999;
        }
}finally{Trace.out(62,idx);}
    }

    private int trackMenuOnce(int defaultIndex, boolean medalCups, int focusCommand) {
long idx = Trace.in(62);
try {
        if(medalCups)
            defaultIndex = lastUnlockedTrack();
        beginMenu(Texts.selectTrack);
        if(race.mode == 0)
            addMenuItem(Lang.t("Ghost: ") + (championshipGhost ? Lang.t("ON") : Lang.t("OFF")),
                99999);
        List addOnTracks = MapLibrary.menuMaps();
        if(race.mode != 0) {
            // Add-on tracks first outside the championship
            for(AddonPack t : (List<AddonPack>) addOnTracks)
                addIconMenuItem(t.name,
                    medalCups
                        ? cupImages[MapLibrary.medalOf(
                               MapLibrary.idOf(t))]
                        : null,
                    MapLibrary.idOf(t), false);
            if(! addOnTracks.isEmpty() && !medalCups)
                defaultIndex = MapLibrary.idOf((AddonPack) addOnTracks.get(0));
        }
        for(int ii = 0; ii < 12; ii++) {
            int mi = saveData.trackMedals[ii];
            // Cup images are indexed by the medal value 0..4. Values above 3 (locked) mark the
            // item locked.
            if(medalCups)
                addIconMenuItem(Texts.trackNames[ii], cupImages[mi],
                    ii, saveData.trackMedals[ii] > 3);
            else
                addIconMenuItem(Texts.trackNames[ii], null,
                    ii, saveData.trackMedals[ii] > 3);
        }
        if(race.mode == 0) {
            // Add-on tracks after the built-in ones in the championship
            for(AddonPack t : (List<AddonPack>) addOnTracks)
                addIconMenuItem(t.name,
                    cupImages[MapLibrary.medalOf(
                                  MapLibrary.idOf(t))],
                    MapLibrary.idOf(t), false);
        }
        // A focus command from a reopened menu overrides the default selection.
        return runMenu(focusCommand >= 0 ? focusCommand : defaultIndex);
}finally{Trace.out(62,idx);}
    }

    /** Shows the car menu and returns the chosen car index. */
    int carMenu(boolean medalCups) {
long idx = Trace.in(63);
try {
    int savedCar = 0;
    refreshLocalCars();
    beginMenu(Texts.selectCar);
    // At most 32 entries. Indices 0..3 are built-in cars and later ones add-on cars, which are
    // never locked.
    for(int car = 0; car < localCars.size() && car < 32; car++) {
        if(car >= 4) {
            // Add-on car
            addIconMenuItem(localCars.get(car).name, null, car, false);
            continue;
        }
        // The lock flag only applies when medalCups is set.
        addIconMenuItem(Texts.carNames[car], null, car,
            saveData.carLocks[car] > 0 && medalCups);
        // The initial selection ends on the highest-indexed unlocked built-in car.
        if(saveData.carLocks[car] == 0)
            savedCar = car;
    }
    showCarPreview = 1;
    menuStyle = 1;

    carPreviewYaw = 0;

    // Starts the preview rotation clock from now, so the first frame does not jump.
    carPreviewLastNanos = System.nanoTime();

    return runMenu(savedCar);
}finally{Trace.out(63,idx);}
    }
}
