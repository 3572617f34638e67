/*
 * Starts the game from a clean state and enters a time trial, then lets the clock run and leaves
 * with Escape. It expects the race to be kept in save slot 1.
 */
package com.nokia.mid.appl.mitatra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GameStartTest {

  @Test
  void mainMenuThenTimeTrialOnAStockTrack() throws Exception {
    GameDriver.clean();
    GameDriver d = GameDriver.start();
    d.toMainMenu();
    assertEquals("New game", Texts.newGame);
    d.startTimeTrial();
    RallyGame g = d.game();
    assertEquals(1, g.race.mode);
    assertEquals(0, g.race.trackIndex);
    GameDriver.await(() -> g.race.raceTime > 10, "the clock");
    d.press(GameDriver.ESC);
    // Escape in mid-race returns to the main menu, which then offers Continue.
    assertTrue(d.awaitMenu("(main").contains("Continue"));
    assertEquals(1, g.saveData.savedGameValid[1]);
  }
}
