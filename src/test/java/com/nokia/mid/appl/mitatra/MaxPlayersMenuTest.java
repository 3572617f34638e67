/*
 * Sets Maximum Players from the Multiplayer menu and checks that the chosen count, 4, is kept.
 * Reopening the list must then preselect its entry at index 2.
 */
package com.nokia.mid.appl.mitatra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MaxPlayersMenuTest {

  @Test
  void menuPreselectsTheChosenCount() throws Exception {
    GameDriver.clean();
    GameDriver d = GameDriver.start();
    d.toMainMenu();
    d.select(6);
    d.awaitMenu("MULTIPLAYER");
    d.select(3);
    d.awaitMenu("Maximum Players");
    d.select(4);
    d.awaitMenu("MULTIPLAYER");
    assertEquals(4, d.game().maxPlayers);
    d.select(3);
    d.awaitMenu("Maximum Players");
    assertEquals(2, d.game().selectedIndex);
  }
}
