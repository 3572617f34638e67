/*
 * The test thread and the game's threads share the log list, which is always touched under its own
 * lock; game fields are read directly and polled. Every wait polls about every 20 ms and fails the
 * test after 60 seconds, naming what it waited for. Tests call clean, then start, then toMainMenu
 * before anything else.
 */
package com.nokia.mid.appl.mitatra;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mitatra.core.RLog;

/**
 * Runs the game without a window, as Main does (TheMidlet.startApp on its own thread), and sends
 * it keys the way the window does, through Canvas.dispatchKey with the KeyMap codes. In the tests
 * stock tracks 0 and 1 (test resources tracks/track12.bin and track06.bin) are 40 straight
 * segments, so a race can be driven to the finish without steering.
 */
final class GameDriver {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, ENTER = -5, ESC = -7;

  /**
   * Filled by the RLog sink on whichever thread logs, and read by the test thread.
   */
  final List<String> log = new ArrayList<>();
  /**
   * Index of the first log line that awaitLog has not yet consumed.
   */
  private int seen;
  TheMidlet midlet;

  /** Empties the game's home folder. */
  static void clean() {
    deleteTree(new File(System.getProperty("user.home"), ".mitatra"));
  }

  static GameDriver start() throws Exception {
    GameDriver d = new GameDriver();
    // The sink is set before the midlet thread starts, so even the first language menu line is
    // captured.
    RLog.setSink((level, line) -> {
      synchronized (d.log) {
        d.log.add(line);
      }
    });
    d.midlet = new TheMidlet();
    Thread t = new Thread(d.midlet::startApp, "midlet");
    // A daemon thread, so a game still running does not keep the JVM alive after the tests.
    t.setDaemon(true);
    t.start();
    return d;
  }

  static void deleteTree(File f) {
    File[] kids = f.listFiles();
    // Children go first, because a directory that is not empty cannot be deleted; listFiles is
    // null for a plain file or a missing path.
    if (kids != null) for (File k : kids) deleteTree(k);
    f.delete();
  }

  RallyGame game() {
    return midlet.game;
  }

  static void await(BooleanSupplier c, String what) throws InterruptedException {
    long end = System.currentTimeMillis() + 60000;
    while (!c.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
      Thread.sleep(20);
    }
  }

  private String tail() {
    synchronized (log) {
      StringBuilder b = new StringBuilder();
      // Shows only the first line of each of the last eight log lines, for the timeout message.
      for (String l : log.subList(Math.max(0, log.size() - 8), log.size())) {
        b.append('\n').append(l.split("\n")[0]);
      }
      return b.toString();
    }
  }

  /** Waits for a log line, after the last one waited for, that contains text. */
  String awaitLog(String text) throws InterruptedException {
    long end = System.currentTimeMillis() + 60000;
    while (true) {
      synchronized (log) {
        // The search starts at seen, so a line matched earlier is never matched again.
        for (int i = seen; i < log.size(); i++) {
          if (log.get(i).contains(text)) {
            seen = i + 1;
            return log.get(i);
          }
        }
      }
      // The deadline is checked outside the lock, so the logging threads can keep adding lines
      // meanwhile.
      assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + text + ", after:" + tail());
      Thread.sleep(20);
    }
  }

  /** Waits for a menu to open, then lets it settle before a key is sent. */
  String awaitMenu(String title) throws InterruptedException {
    // The title only has to be a prefix of the quoted menu name, as with "(main".
    String line = awaitLog("[menu] open '" + title);
    Thread.sleep(400);
    return line;
  }

  void press(int... keys) throws InterruptedException {
    for (int k : keys) {
      // Held for several frames, so that the game's key poll sees it.
      game().dispatchKey(k, true);
      Thread.sleep(150);
      game().dispatchKey(k, false);
      Thread.sleep(250);
    }
  }

  /** From the main menu: New game, Time Trial, the first track and car, then drives off. */
  void startTimeTrial() throws InterruptedException {
    select(0);
    awaitMenu("NEW GAME");
    press(DOWN, ENTER);
    awaitMenu("SELECT TRACK");
    press(ENTER);
    awaitMenu("SELECT CAR");
    press(ENTER);
    startDriving();
  }

  /** Presses fire until the race intro gives way to the race. */
  void startDriving() throws InterruptedException {
    // Each poll presses Enter, which takes 400 ms, so polls here are slower than in other waits.
    await(() -> {
      try {
        press(ENTER);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      return game().racing;
    }, "the race");
  }

  /** In the open menu, moves the cursor to the item with this value and picks it. */
  void select(int value) throws InterruptedException {
    RallyGame g = game();
    int row = -1;
    // Takes the first row whose value matches.
    for (int i = 0; i < g.menuItemCount && row < 0; i++) if (g.menuValues[i] == value) row = i;
    assertTrue(row >= 0, "no menu item " + value);
    while (g.selectedIndex != row) press(g.selectedIndex < row ? DOWN : UP);
    press(ENTER);
  }

  /** A raw key as the window hands it to the editors: AWT key code and modifier mask. */
  void rawKey(int vk, int mods) throws InterruptedException {
    // Press and release are sent back to back, without the hold that press uses.
    game().dispatchRawKey(vk, mods, 0);
    game().dispatchRawKeyRelease(vk, mods);
    Thread.sleep(300);
  }

  /** A field of one of the game's screens, read as the screen holds it. */
  static Object field(Object o, String name) throws Exception {
    // getDeclaredField searches only the object's own class, not its superclasses.
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  /** Waits until a field of a screen is set, and returns it. */
  static Object awaitField(Object o, String name) throws Exception {
    Object[] v = new Object[1];
    await(() -> {
      try {
        v[0] = field(o, name);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
      return v[0] != null;
    }, name);
    return v[0];
  }

  /** Waits for the on-screen button with this action code in an editor (its btns list holds x, y, w, h, code). */
  @SuppressWarnings("unchecked")
  static int[] button(Object editor, int code) throws Exception {
    int[][] hit = new int[1][];
    await(() -> {
      try {
        // The list is copied before the loop because the game thread may rebuild it; a failed read
        // simply leaves hit empty for the next poll.
        for (int[] b : new ArrayList<>((List<int[]>) field(editor, "btns"))) if (b[4] == code) hit[0] = b;
      } catch (Exception e) {
        // the list is rebuilt on the game thread; look again
      }
      return hit[0] != null;
    }, "button " + code);
    return hit[0];
  }

  /** Taps a button of an editor, as a mouse click reaches the editors in raw pointer mode. */
  void tapButton(Object editor, int code) throws Exception {
    int[] hit = button(editor, code);
    // The tap lands on the centre of the button's box.
    int x = hit[0] + hit[2] / 2, y = hit[1] + hit[3] / 2;
    // A press and then a release at the same point, 60 ms apart.
    game().dispatchRaw(0, x, y, 0, 1);
    Thread.sleep(60);
    game().dispatchRaw(2, x, y, 0, 1);
    Thread.sleep(500);
  }

  /** Before start: an enabled add-on map of 40 straight segments named "Loop Map". */
  static MapData installLoopMap() throws Exception {
    File root = AddonManager.ensureDirs();
    MapData map = new MapData();
    map.name = "Loop Map";
    Files.write(new File(root, "maps/loop.zip").toPath(), map.toZip());
    // enabled.txt is overwritten, so this map is the only pack switched on.
    Files.write(new File(root, "enabled.txt").toPath(), "maps/loop.zip\n".getBytes());
    return map;
  }

  /** From the main menu into the Map Editor, once it takes input. */
  MapEditor openMapEditor() throws Exception {
    select(10);
    await(() -> game().mapEditor != null, "the map editor");
    Thread.sleep(500);
    return game().mapEditor;
  }

  /** From the main menu into the Car Builder, once it takes input. */
  CarEditor openCarBuilder() throws Exception {
    select(11);
    await(() -> game().carEditor != null, "the car builder");
    Thread.sleep(500);
    return game().carEditor;
  }

  /** From the first-run language menu to the main menu, in English. */
  void toMainMenu() throws InterruptedException {
    awaitMenu("Language");
    press(ENTER);
    awaitMenu("(main");
  }
}
