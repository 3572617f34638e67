/*
 * Checks that Texts takes menu labels, help pages and player names from the Localization table for
 * the current Lang. A language switch takes effect only after Localization.reset and a new
 * Texts.init. The AfterEach restore puts English back for later tests.
 */
package com.nokia.mid.appl.mitatra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mitatra.core.Lang;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LocalizationTest {

  private static void init() {
    Texts.init(0, "Enter", "Left", "Right", "Up", "Down", 4, 8);
  }

  @AfterEach
  void backToEnglish() {
    Lang.set("en");
    Localization.reset();
  }

  @Test
  void menusAndHelpComeFromTheTable() {
    Lang.set("en");
    Localization.reset();
    init();
    assertEquals("New game", Texts.newGame);
    assertEquals("Settings", Texts.settings);
    assertEquals("Exit", Texts.exit);
    assertFalse(Texts.rightToLeft);
    assertTrue(Texts.helpPages[1].contains("Steer with Left and Right"), Texts.helpPages[1]);
    assertTrue(Texts.helpPages[3].contains("4 steers left"), Texts.helpPages[3]);
    assertEquals("Press Enter to start", Texts.pressToStart);
    assertEquals("Player 3", Texts.playerNames[2]);
    assertEquals("2. Bob", Localization.getFormatted(31, new String[] {"2", "Bob"}));
    // Every id from 0 to 108 must give a non-empty string in English.
    for (int i = 0; i < 109; i++) assertFalse(Localization.getString(i).isEmpty(), "id " + i);
  }

  @Test
  void instructionsAreTheTablePagesThenTheHelpPages() {
    Lang.set("en");
    Localization.reset();
    init();
    String[] six = java.util.Arrays.copyOf(Texts.helpPages, 6);
    String all = HelpPages.all(six, false);
    assertTrue(all.startsWith(String.join("||", six) + "||||"));
    // Each entry of HelpPages.PAGES adds one four-bar separator, so a split with limit -1 gives
    // one more piece than there are pages.
    assertEquals(HelpPages.PAGES.length, all.split("\\|\\|\\|\\|", -1).length - 1);
    // With the flag true, the pages begin from the sixth and go backwards.
    assertTrue(HelpPages.all(six, true).startsWith(six[5] + "||" + six[4]));
  }

  @Test
  void anotherLanguageAfterReset() {
    Lang.set("de");
    Localization.reset();
    init();
    assertEquals("Neues Spiel", Texts.newGame);
    Lang.set("zh-TW");
    Localization.reset();
    init();
    assertEquals("新遊戲", Texts.newGame);
  }
}
