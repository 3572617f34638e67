/*
 * Drives the Car Builder through the running game. It loads the pickup template from the FILE
 * list, waits for the preview to show the same mesh, and checks that a stray tap only closes the
 * list. It then saves with S and starts a new car with N. Finally it reopens the saved car with O
 * and compares the part counts.
 */
package com.nokia.mid.appl.mitatra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CarBuilderTest {

  @Test
  void templateCarIsSavedListedAndOpenedAgain() throws Exception {
    GameDriver.clean();
    GameDriver d = GameDriver.start();
    d.toMainMenu();
    CarEditor ed = d.openCarBuilder();
    // FILE, NEW (TEMPLATE)..., PICKUP
    d.rawKey(KeyEvent.VK_ESCAPE, 0);
    d.tapButton(ed, CarEditor.A_LIST + 2);
    d.tapButton(ed, CarEditor.A_LIST + 2);
    GameDriver.await(() -> ed.md.name.equals(CarModel.template(2).name), "the template");
    // The template is built again on the test thread, and that mesh is compared against the
    // editor's built field until the preview catches up.
    byte[] mesh = ed.md.build().syn;
    GameDriver.await(() -> {
      try {
        return Arrays.equals(mesh, ((CarModel.Built) GameDriver.field(ed, "built")).syn);
      } catch (Exception e) {
        return false;
      }
    }, "the template in the preview");
    // The part count is taken before the stray tap, so an unwanted delete would show up as a
    // change.
    int parts = ed.md.parts.size();
    // A tap beside the open FILE list, on DELETE under it, only closes the list.
    d.rawKey(KeyEvent.VK_ESCAPE, 0);
    GameDriver.awaitField(ed, "listItems");
    d.tapButton(ed, CarEditor.A_DEL);
    assertEquals(null, GameDriver.field(ed, "listItems"));
    assertEquals(parts, ed.md.parts.size());
    // After the save, the car must appear in the game's local car list under the template's name.
    d.rawKey(KeyEvent.VK_S, 1);
    GameDriver.await(() -> d.game().localCars.stream().anyMatch(c -> c.name.equals(ed.md.name)),
        "the car among the cars");

    d.rawKey(KeyEvent.VK_N, 1);
    GameDriver.await(() -> !ed.md.name.equals(CarModel.template(2).name), "a new car");
    d.rawKey(KeyEvent.VK_O, 1);
    // Rows in the open list carry a "[C] " prefix, and a row's index is added to A_LIST to tap it.
    int row = Arrays.asList((String[]) GameDriver.awaitField(ed, "listItems"))
        .indexOf("[C] " + CarModel.template(2).name);
    assertTrue(row >= 0);
    d.tapButton(ed, CarEditor.A_LIST + row);
    GameDriver.await(() -> ed.md.name.equals(CarModel.template(2).name), "the car opened again");
    assertEquals(parts, ed.md.parts.size());
  }
}
