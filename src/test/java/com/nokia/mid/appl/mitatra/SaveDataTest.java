/*
 * Saves values outside their allowed ranges and reloads them. Sound 9 comes back as 3, medal 17 as
 * 4 and a negative best time as defaultTime(3, 0). A saved slot whose car speed is NaN comes back
 * as not valid.
 */
package com.nokia.mid.appl.mitatra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import mitatra.core.Lang;
import org.junit.jupiter.api.Test;

class SaveDataTest {

  @Test
  void storedValuesOutOfRangeAreReplacedOnLoad() {
    GameDriver.clean();
    Lang.set("en");
    Texts.init(0, "Enter", "Left", "Right", "Up", "Down", 4, 8);
    SaveData s = new SaveData(Texts.defaultPlayerName);
    s.soundLevel = 9;
    s.trackMedals[5] = 17;
    s.bestTimes[0][3] = -5;
    s.savedGameValid[1] = 1;
    s.savedCars[1].speed = Float.NaN;
    s.save();
    SaveData back = new SaveData(Texts.defaultPlayerName);
    assertEquals(3, back.soundLevel);
    assertEquals(4, back.trackMedals[5]);
    assertEquals(back.defaultTime(3, 0), back.bestTimes[0][3]);
    assertEquals(0, back.savedGameValid[1]);
  }
}
