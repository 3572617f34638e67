package com.nokia.mid.appl.mitatra;

import javax.microedition.midlet.MIDlet;

import mitatra.core.RLog;
import mitatra.core.Trace;

public class TheMidlet extends MIDlet {
  RallyGame game;
  public boolean splashShowing;
  TitleScreen titleScreen;
  public static volatile TheMidlet instance;

  // Saves the current game data, if a game with save data exists.
  public static void saveNow() {
    long st = Trace.in(234);
    try {
      TheMidlet tm = instance;
      RallyGame g = (tm == null) ? null : tm.game;
      if (g != null && g.saveData != null) g.saveData.save();
    } finally {
      Trace.out(234, st);
    }
  }

  /**
   * instance is set before RallyGame is built, so a saveNow during construction finds game null
   * and does nothing.
   */
  public TheMidlet() {
    game = null;
    splashShowing = true;
    titleScreen = new TitleScreen(this);
    instance = this;
    game = new RallyGame(this);
  }

  public void startApp() {
    long tot = Trace.in(147);
    try {
      boolean isFirst = splashShowing;
      // First time we start: launch title screen
      if (isFirst) {
        titleScreen.start();
      }

      game.start();

      if (isFirst) {
        // On the first start only, this call blocks, checking every 50 ms, until the title thread
        // clears splashShowing.
        while(splashShowing) {
          try { Thread.sleep(50); } catch (InterruptedException e) {
            RLog.caught("TheMidlet.sleep", e);
          }
        }
      }
    } finally {
      Trace.out(147, tot);
    }
  }

  public void pauseApp() {
    long tot = Trace.in(148);
    try {
      if (game != null) game.paused = true;
      // Persist before the app is suspended.
      if (game != null && game.saveData != null) game.saveData.save();
    } finally {
      Trace.out(148, tot);
    }
  }

  public void destroyApp(boolean ch) {
    // Save on exit even if the app was never paused first.
    if (game != null && game.saveData != null) game.saveData.save();
    // With game cleared, later pauseApp and saveNow calls skip saving.
    game = null;
  }

  public void exitApp() {
    destroyApp(false);
    notifyDestroyed();
  }
}
