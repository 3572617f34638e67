/*
 * Covers map validation and the map editor from end to end. The first test checks four cases: a
 * default map passes validate, a blank name makes toZip fail, a too-short road is reported, and
 * loadTrackBin refuses a four-byte track. The second test opens the editor, loads the first
 * template and flood-fills the sky. It then saves and exports the map and compares the installed
 * and exported packs. Finally it exits and races the map to see its segment count load.
 */
package com.nokia.mid.appl.mitatra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class MapEditorTest {

  @Test
  void invalidMapsAreNotPacked() throws Exception {
    MapData m = new MapData();
    // A null result means the new map passed; a failing map gets a message instead, as the short
    // road shows below.
    assertEquals(null, m.validate());
    m.name = " ";
    assertThrows(java.io.IOException.class, m::toZip);
    MapData shortRoad = new MapData();
    assertTrue(shortRoad.loadTrackBin(new byte[] {2, 0, 1, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0,
        -2, -1, -2, -1, -2, -1, -2, -1}));
    assertTrue(shortRoad.validate().startsWith("Road too short"));
    // A four-byte buffer is refused outright.
    assertFalse(new MapData().loadTrackBin(new byte[] {2, 0, 0, 0}));
  }

  @Test
  void templateMapIsInstalledExportedAndRaced() throws Exception {
    GameDriver.clean();
    GameDriver d = GameDriver.start();
    d.toMainMenu();
    MapEditor ed = d.openMapEditor();
    // FILE, New from a template..., the first template
    d.rawKey(KeyEvent.VK_ESCAPE, 0);
    d.tapButton(ed, MapEditor.A_LIST + 6);
    d.tapButton(ed, MapEditor.A_LIST);
    // The template has loaded once the editor's segment count matches template 0's.
    GameDriver.await(() -> ed.md.n == MapTemplates.track(0).n, "the template");
    String name = ed.md.name;
    // WORLD, background PAINT...: the fill tool fills the whole plain sky.
    d.tapButton(ed, MapEditor.A_MODE + MapEditor.M_WORLD);
    d.tapButton(ed, MapEditor.A_BG + 5);
    Painter painter = (Painter) GameDriver.awaitField(ed, "painter");
    // Keeps the sky colour from before the fill, so the check can see that every pixel changed to
    // one single new colour.
    int sky = painter.px[0];
    d.rawKey(KeyEvent.VK_F, 0);
    int x = (ed.W - ed.PW) / 2, y = ed.TB + (ed.H - ed.TB) / 2;
    d.game().dispatchRaw(0, x, y, 0, 1);
    d.game().dispatchRaw(2, x, y, 0, 1);
    GameDriver.await(() -> Arrays.stream(painter.px).allMatch(c -> c == painter.px[0] && c != sky), "the fill");
    d.tapButton(ed, MapEditor.A_P + Painter.P_CANCEL);
    // FILE, Map info; the wheel over the panel scrolls to its end, where TEXT is the last button.
    d.rawKey(KeyEvent.VK_ESCAPE, 0);
    d.tapButton(ed, MapEditor.A_LIST + 4);
    d.game().dispatchRaw(1, ed.W - 10, ed.H / 2, 0, 0);
    d.game().dispatchPointerWheel(1000);
    assertEquals(GameDriver.button(ed, MapEditor.A_INFO)[3], GameDriver.button(ed, MapEditor.A_INFO + 2)[3]);
    // The S and E keys with modifier 1 produce the installed and exported packs that are checked
    // below.
    d.rawKey(KeyEvent.VK_S, 1);
    d.rawKey(KeyEvent.VK_E, 1);

    File addons = AddonManager.dir();
    File[] installed = new File(addons, "maps").listFiles();
    File[] exported = new File(addons, "export").listFiles();
    assertTrue(installed.length == 1 && exported.length == 1);
    // The same pack; the zip entries carry the time each was written.
    AddonPack inst = AddonPack.parse(Files.readAllBytes(installed[0].toPath()), null);
    AddonPack exp = AddonPack.parse(Files.readAllBytes(exported[0].toPath()), null);
    assertArrayEquals(inst.mapBin, exp.mapBin);
    assertEquals(inst.mapProps, exp.mapProps);
    assertTrue(new String(Files.readAllBytes(new File(addons, "enabled.txt").toPath()))
        .contains("maps/" + installed[0].getName()));

    // FILE, Exit editor; the map is first in the Time Trial list and loads as the track.
    d.rawKey(KeyEvent.VK_ESCAPE, 0);
    d.tapButton(ed, MapEditor.A_LIST + 10);
    d.awaitMenu("(main");
    d.select(0);
    d.awaitMenu("NEW GAME");
    d.press(GameDriver.DOWN, GameDriver.ENTER);
    // The saved map's name heads the 13-entry track list.
    assertTrue(d.awaitMenu("SELECT TRACK").contains("[13 items: " + name));
    d.press(GameDriver.ENTER);
    d.awaitMenu("SELECT CAR");
    d.press(GameDriver.ENTER);
    // The race loads the map's own segments, so the logged count matches the editor's.
    assertTrue(d.awaitLog("data loaded").contains("segments=" + ed.md.n));
  }
}
