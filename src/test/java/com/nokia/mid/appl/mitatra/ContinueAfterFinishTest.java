package com.nokia.mid.appl.mitatra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ContinueAfterFinishTest {

  @Test
  void finishedTimeTrialIsNotOfferedAgain() throws Exception {
    GameDriver.clean();
    GameDriver d = GameDriver.start();
    d.toMainMenu();
    d.press(GameDriver.ENTER);
    d.awaitMenu("NEW GAME");
    d.press(GameDriver.DOWN, GameDriver.ENTER);
    d.awaitMenu("SELECT TRACK");
    d.press(GameDriver.ENTER);
    d.awaitMenu("SELECT CAR");
    d.press(GameDriver.ENTER);
    d.startDriving();
    d.awaitLog("race END");
    d.awaitMenu("NEW GAME");
    // What a restart would read: the results were saved without the resume flag.
    SaveData onDisk = new SaveData("-");
    assertEquals(0, onDisk.savedGameValid[1]);
    assertEquals(d.game().saveData.bestTimes[0][0], onDisk.bestTimes[0][0]);
  }
}
