/*
 * Checks the ghost replay format and the ghost file on disk. decode must reject a truncated
 * encoding and a negative carKey. In a real race, a faster finish writes the ghost file, and a
 * slower one leaves its bytes untouched. The race helper walks through New game, the third entry,
 * and the track and car menus, then holds Down for a given time before releasing it.
 */
package com.nokia.mid.appl.mitatra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class GhostRaceTest {

  @Test
  void damagedOrForeignGhostIsNoRecord() throws Exception {
    GhostReplay g = new GhostReplay();
    g.recordPose(0, new CarState(), false);
    g.finishTime = 100;
    g.finishMs = 10000;
    g.carKey = 7;
    byte[] good = g.encode();
    assertEquals(7, GhostReplay.decode(good).carKey);
    // Cut to 15 bytes, the encoding no longer decodes, so a damaged file gives null rather than a
    // partial ghost.
    assertEquals(null, GhostReplay.decode(java.util.Arrays.copyOf(good, 15)));
    g.carKey = -1;
    assertEquals(null, GhostReplay.decode(g.encode()));
  }

  /**
   * With brakeMillis 0, Down is pressed and released at once; 4000 holds it for four seconds,
   * which the second run needs in order to finish slower.
   */
  private static void race(GameDriver d, int brakeMillis) throws Exception {
    d.press(GameDriver.ENTER);
    d.awaitMenu("NEW GAME");
    d.select(2);
    // The list opens on the last track raced; Desert Run is first.
    if (d.awaitMenu("SELECT TRACK").contains("preselect=1")) d.press(GameDriver.UP);
    d.press(GameDriver.ENTER);
    d.awaitMenu("SELECT CAR");
    d.press(GameDriver.ENTER);
    d.startDriving();
    d.game().dispatchKey(GameDriver.DOWN, true);
    Thread.sleep(brakeMillis);
    d.game().dispatchKey(GameDriver.DOWN, false);
  }

  @Test
  void fasterRunWritesTheGhostAndSlowerLeavesIt() throws Exception {
    GameDriver.clean();
    GameDriver d = GameDriver.start();
    d.toMainMenu();
    race(d, 0);
    assertTrue(d.awaitLog("[ghost] finish track=0").contains("better=true"));
    d.awaitMenu("NEW GAME");
    File ghost = new File(System.getProperty("user.home"), ".mitatra/ghosts/track-0-car-0.rpl");
    byte[] first = Files.readAllBytes(ghost.toPath());
    GhostReplay g = GhostReplay.decode(first);
    assertEquals(0, g.carKey);
    assertEquals(d.game().race.raceTime, g.finishTime);

    d.press(GameDriver.ESC);
    d.awaitMenu("(main");
    race(d, 4000);
    String second = d.awaitLog("[ghost] finish track=0");
    assertTrue(second.contains("better=false"), second);
    d.awaitMenu("NEW GAME");
    assertTrue(d.game().race.raceTime > g.finishTime);
    // The file is still byte for byte the first run's, so the slower run wrote nothing.
    assertArrayEquals(first, Files.readAllBytes(ghost.toPath()));
  }
}
