/*
 * Runs a time trial to its end and checks that the time becomes first in track 0's table under the
 * player's name. The old leader must move to second, and the result must be saved with no race
 * left to continue. Clear high scores must then bring back the old leading time.
 */
package com.nokia.mid.appl.mitatra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TimeTrialTest {

  @Test
  void finishedTimeEntersTheTableAndClearEmptiesIt() throws Exception {
    GameDriver.clean();
    GameDriver d = GameDriver.start();
    d.toMainMenu();
    RallyGame g = d.game();
    String oldFirst = g.saveData.bestNames[0][0];
    int oldFirstTime = g.saveData.bestTimes[0][0];
    d.startTimeTrial();
    d.awaitLog("race END");
    d.awaitMenu("NEW GAME");
    int time = g.race.raceTime;
    // bestTimes is indexed by place first, then by track.
    assertEquals(time, g.saveData.bestTimes[0][0]);
    assertEquals(g.saveData.playerName, g.saveData.bestNames[0][0]);
    assertEquals(oldFirst, g.saveData.bestNames[1][0]);
    assertEquals(oldFirstTime, g.saveData.bestTimes[1][0]);
    // What a restart reads: the result, and no race to continue.
    SaveData onDisk = new SaveData("-");
    assertEquals(0, onDisk.savedGameValid[1]);
    assertEquals(time, onDisk.bestTimes[0][0]);

    // High scores, Desert Run, Clear, Yes
    d.press(GameDriver.ESC);
    d.awaitMenu("(main");
    d.select(3);
    d.awaitMenu("SELECT TRACK");
    d.press(GameDriver.ENTER);
    d.awaitMenu("HIGH SCORES");
    d.press(GameDriver.ENTER);
    d.awaitMenu("CLEAR HIGH SCORES");
    d.press(GameDriver.ENTER);
    d.awaitMenu("CLEAR HIGH SCORES");
    // Clearing puts first place back to the time it had before this run.
    assertEquals(oldFirstTime, g.saveData.bestTimes[0][0]);
  }
}
