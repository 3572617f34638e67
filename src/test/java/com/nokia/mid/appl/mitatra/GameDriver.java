package com.nokia.mid.appl.mitatra;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mitatra.core.RLog;

/**
 * Runs the game without a window, as Main does (TheMidlet.startApp on its own thread), and sends
 * it keys the way the window does, through Canvas.dispatchKey with the KeyMap codes. In the tests
 * stock track 0 (test resource tracks/track12.bin) is 40 straight segments, so a race can be
 * driven to the finish without steering.
 */
final class GameDriver {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, ENTER = -5, ESC = -7;

  final List<String> log = new ArrayList<>();
  private int seen;
  TheMidlet midlet;

  /** Empties the game's home folder. */
  static void clean() {
    deleteTree(new File(System.getProperty("user.home"), ".mitatra"));
  }

  static GameDriver start() throws Exception {
    GameDriver d = new GameDriver();
    RLog.setSink((level, line) -> {
      synchronized (d.log) {
        d.log.add(line);
      }
    });
    d.midlet = new TheMidlet();
    Thread t = new Thread(d.midlet::startApp, "midlet");
    t.setDaemon(true);
    t.start();
    return d;
  }

  static void deleteTree(File f) {
    File[] kids = f.listFiles();
    if (kids != null) for (File k : kids) deleteTree(k);
    f.delete();
  }

  RallyGame game() {
    return midlet.game;
  }

  static void await(BooleanSupplier c, String what) throws InterruptedException {
    long end = System.currentTimeMillis() + 30000;
    while (!c.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
      Thread.sleep(20);
    }
  }

  /** Waits for a log line, after the last one waited for, that contains text. */
  String awaitLog(String text) throws InterruptedException {
    String[] hit = new String[1];
    await(() -> {
      synchronized (log) {
        for (int i = seen; i < log.size(); i++) {
          if (log.get(i).contains(text)) {
            seen = i + 1;
            hit[0] = log.get(i);
            return true;
          }
        }
        return false;
      }
    }, text);
    return hit[0];
  }

  /** Waits for a menu to open, then lets it settle before a key is sent. */
  String awaitMenu(String title) throws InterruptedException {
    String line = awaitLog("[menu] open '" + title);
    Thread.sleep(400);
    return line;
  }

  void press(int... keys) throws InterruptedException {
    for (int k : keys) {
      game().dispatchKey(k, true);
      Thread.sleep(80);
      game().dispatchKey(k, false);
      Thread.sleep(250);
    }
  }

  /** Presses fire until the race intro gives way to the race. */
  void startDriving() throws InterruptedException {
    await(() -> {
      try {
        press(ENTER);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      return game().racing;
    }, "the race");
  }

  /** A raw key as the window hands it to the editors: AWT key code and modifier mask. */
  void rawKey(int vk, int mods) throws InterruptedException {
    game().dispatchRawKey(vk, mods, 0);
    game().dispatchRawKeyRelease(vk, mods);
    Thread.sleep(300);
  }

  /** From the first-run language menu to the main menu, in English. */
  void toMainMenu() throws InterruptedException {
    awaitMenu("Language");
    press(ENTER);
    awaitMenu("(main");
  }
}
