/*
 * Starts a time trial, leaves it partway through, and checks that the saved race is stored and
 * offered again. Resuming must put the car back where it was. The race is saved explicitly before
 * it is read back.
 */
package com.nokia.mid.appl.mitatra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ContinueTest {

  @Test
  void leftRaceIsOfferedAgainAndResumesWhereItWas() throws Exception {
    GameDriver.clean();
    GameDriver d = GameDriver.start();
    d.toMainMenu();
    d.startTimeTrial();
    RallyGame g = d.game();
    // Driving past segment 10 makes a resumed position distinct from the start line.
    GameDriver.await(() -> g.car.segmentIndex > 10, "some distance");
    // Leaving the race returns to the main menu, and a Continue entry must now appear there.
    d.press(GameDriver.ESC);
    assertTrue(d.awaitMenu("(main").contains("Continue"));

    // What a restart reads after the window is closed.
    TheMidlet.saveNow();
    SaveData onDisk = new SaveData("-");
    assertEquals(1, onDisk.savedGameValid[1]);
    int segment = onDisk.savedCars[1].segmentIndex;
    int time = onDisk.savedRaces[1].raceTime;
    assertTrue(segment > 10);

    d.press(GameDriver.ENTER);
    assertTrue(d.awaitMenu("CONTINUE THE SAVED RACE?").contains("Time Trial"));
    d.press(GameDriver.ENTER);
    d.awaitLog("track 0 data loaded");
    GameDriver.await(() -> g.racing, "the resumed race");
    // The margins allow for the frames driven between the resume and these checks.
    assertTrue(g.car.segmentIndex >= segment && g.car.segmentIndex < segment + 5);
    assertTrue(g.race.raceTime >= time && g.race.raceTime < time + 50);
  }
}
