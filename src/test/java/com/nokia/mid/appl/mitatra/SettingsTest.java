/*
 * Toggles game and display settings through the menus, then reads them back from disk. Game
 * options are read through a fresh SaveData, and display options from settings.properties in the
 * .mitatra folder. Each select waits for the same menu to appear again before the next one, so
 * every press lands on the redrawn list.
 */
package com.nokia.mid.appl.mitatra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class SettingsTest {

  @Test
  void gameSettingsAreSavedAndDisplaySettingsReachTheFile() throws Exception {
    GameDriver.clean();
    GameDriver d = GameDriver.start();
    d.toMainMenu();
    d.select(4);
    d.awaitMenu("SETTINGS");
    d.select(7); // auto-accel off
    d.awaitMenu("SETTINGS");
    d.select(0); // sound loud -> off
    d.awaitMenu("SETTINGS");
    d.select(8); // km/h -> mph
    d.awaitMenu("SETTINGS");
    d.select(10);
    d.awaitMenu("Display");
    d.select(3); // FPS counter on
    d.awaitMenu("Display");
    d.select(4); // anti-aliasing FXAA
    d.awaitMenu("Display");
    d.press(GameDriver.ESC);
    d.awaitMenu("SETTINGS");
    d.press(GameDriver.ESC);
    d.awaitMenu("(main");

    SaveData onDisk = new SaveData("-");
    assertEquals(1, onDisk.autoAccelOff);
    assertEquals(0, onDisk.soundLevel);
    // speedKmh reads 0 after the switch to mph made above.
    assertEquals(0, onDisk.speedKmh);
    Properties p = new Properties();
    try (FileInputStream in = new FileInputStream(
        new File(System.getProperty("user.home"), ".mitatra/settings.properties"))) {
      p.load(in);
    }
    assertEquals("true", p.getProperty("showFps"));
    assertEquals("1", p.getProperty("antiAliasing"));
  }
}
