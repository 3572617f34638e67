package com.nokia.mid.appl.mitatra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MaxPlayersMenuTest {

  @Test
  void menuPreselectsTheChosenCount() throws Exception {
    GameDriver.clean();
    GameDriver d = GameDriver.start();
    d.toMainMenu();
    d.press(GameDriver.DOWN, GameDriver.ENTER);
    d.awaitMenu("MULTIPLAYER");
    d.press(GameDriver.UP, GameDriver.UP, GameDriver.ENTER);
    d.awaitMenu("Maximum Players");
    d.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.ENTER);
    d.awaitMenu("MULTIPLAYER");
    assertEquals(4, d.game().maxPlayers);
    d.press(GameDriver.UP, GameDriver.UP, GameDriver.ENTER);
    d.awaitMenu("Maximum Players");
    assertEquals(2, d.game().selectedIndex);
  }
}
