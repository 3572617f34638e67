/*
 * Installs an add-on loop map with a stored best of 123 by Zed. It checks that Time Trial lists
 * that map first among 13 tracks. High scores, opened on that first entry, must show Zed's table
 * with no uncaught exception in the log.
 */
package com.nokia.mid.appl.mitatra;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

class HighScoresAddonMapTest {

  @Test
  void addonMapShowsItsOwnTable() throws Exception {
    GameDriver.clean();
    MapData map = GameDriver.installLoopMap();
    MapLibrary.setBest(MapLibrary.idOf(map.name, map.author),
        new String[] {"Zed", "-", "-", "-", "-"}, new int[] {123, -1, -1, -1, -1});

    GameDriver d = GameDriver.start();
    d.toMainMenu();
    // A Time Trial visit lists add-on maps first, as High scores then does.
    d.press(GameDriver.ENTER);
    d.awaitMenu("NEW GAME");
    d.press(GameDriver.DOWN, GameDriver.ENTER);
    assertTrue(d.awaitMenu("SELECT TRACK").contains("[13 items: Loop Map"));
    d.press(GameDriver.ESC);
    d.awaitMenu("NEW GAME");
    d.press(GameDriver.ESC);
    d.awaitMenu("(main");
    // Main menu entry 3 is High scores, and Enter then picks its first track, which is the add-on
    // map.
    d.select(3);
    d.awaitMenu("SELECT TRACK");
    d.press(GameDriver.ENTER);
    d.awaitMenu("HIGH SCORES");
    assertTrue(d.game().textLines[0].contains("Zed"), d.game().textLines[0]);
    assertFalse(String.join("\n", d.log).contains("[uncaught]"));
  }
}
