/*
 * Wins a championship race on the second track and checks the medals that a new SaveData reads
 * back. It then confirms "reset all progress" and expects the medals to return to a fresh
 * install's values. The starting medals are cloned at the main menu, before any race, to serve as
 * that baseline.
 */
package com.nokia.mid.appl.mitatra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ChampionshipTest {

  @Test
  void medalUnlocksTheNextTrackAndResetAllClearsIt() throws Exception {
    GameDriver.clean();
    GameDriver d = GameDriver.start();
    d.toMainMenu();
    int[] fresh = d.game().saveData.trackMedals.clone();
    d.press(GameDriver.ENTER);
    d.awaitMenu("NEW GAME");
    d.press(GameDriver.ENTER);
    d.awaitMenu("CHAMPIONSHIP");
    d.press(GameDriver.ENTER);
    // Snow Valley, whose medal opens Green Hills
    d.awaitMenu("SELECT TRACK");
    // DOWN picks the second row, which the log then reports as track=1.
    d.press(GameDriver.DOWN, GameDriver.ENTER);
    d.awaitMenu("SELECT CAR");
    d.press(GameDriver.ENTER);
    d.startDriving();
    d.awaitLog("race END: mode=0 track=1");
    d.awaitMenu("CHAMPIONSHIP");
    SaveData onDisk = new SaveData("-");
    assertEquals(0, onDisk.trackMedals[1]);
    assertEquals(3, onDisk.trackMedals[2]);
    assertTrue(onDisk.hasProgress());

    // The confirmation menu is awaited twice, because each awaitLog consumes the line it matched;
    // the second wait needs the menu to open again after Enter.
    d.press(GameDriver.DOWN, GameDriver.ENTER);
    d.awaitMenu("RESET ALL PROGRESS?");
    d.press(GameDriver.ENTER);
    d.awaitMenu("RESET ALL PROGRESS?");
    assertArrayEquals(fresh, new SaveData("-").trackMedals);
    // The reset must also clear the map library's medals, not only the save data.
    assertTrue(!MapLibrary.hasMedals());
  }
}
