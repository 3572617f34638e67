/*
 * Pauses a time trial so it lands in save slot 1, then test-drives a map from the editor and
 * returns to the editor. Slot 1 must still hold the paused race with its track and time unchanged.
 */
package com.nokia.mid.appl.mitatra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

class TestDriveSlotTest {

  @Test
  void mapTestDriveLeavesThePausedTimeTrial() throws Exception {
    GameDriver.clean();
    GameDriver d = GameDriver.start();
    d.toMainMenu();
    d.startTimeTrial();
    RallyGame g = d.game();
    GameDriver.await(() -> g.race.raceTime > 10, "the clock");
    d.press(GameDriver.ESC);
    d.awaitMenu("(main");
    int pausedTime = g.saveData.savedRaces[1].raceTime;
    assertTrue(pausedTime > 0);

    d.openMapEditor();
    // T with modifier 1 starts the test drive, which goes through car selection like a normal
    // race.
    d.rawKey(KeyEvent.VK_T, 1);
    d.awaitMenu("SELECT CAR");
    d.press(GameDriver.ENTER);
    d.startDriving();
    GameDriver.await(() -> g.race.raceTime > 10, "the test drive clock");
    d.press(GameDriver.ESC);
    GameDriver.await(() -> g.mapEditor != null, "the map editor again");

    assertEquals(1, g.saveData.savedGameValid[1]);
    assertEquals(0, g.saveData.savedRaces[1].trackIndex);
    assertEquals(pausedTime, g.saveData.savedRaces[1].raceTime);
  }
}
