/*
 * Drives the add-ons screen inside the running game. It places a car zip at the add-ons root,
 * imports it with the add button, and toggles the pack with Enter. It then deletes the pack
 * through its delete button and confirmation menu. After each step, enabled.txt on disk is
 * checked, since that file records which packs are on.
 */
package com.nokia.mid.appl.mitatra;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AddonsScreenTest {

  private static String enabled(File root) throws Exception {
    return new String(Files.readAllBytes(new File(root, "enabled.txt").toPath()));
  }

  /**
   * Clicks the centre of an x, y, w, h box: {10, 20, 40, 30} becomes (30, 35). The half second
   * lets the game thread handle the click.
   */
  private static void click(GameDriver d, int[] box) throws InterruptedException {
    d.game().dispatchPointerPressed(box[0] + box[2] / 2, box[1] + box[3] / 2);
    Thread.sleep(500);
  }

  @Test
  @SuppressWarnings("unchecked")
  void importToggleAndDelete() throws Exception {
    GameDriver.clean();
    GameDriver d = GameDriver.start();
    d.toMainMenu();
    d.select(9);
    GameDriver.await(() -> d.game().addonUi != null, "the add-ons screen");
    AddonUi ui = d.game().addonUi;
    // Gives the newly opened screen time to start taking input.
    Thread.sleep(500);

    // "+ ZIP" takes what the file chooser copied into the add-ons folder.
    File root = AddonManager.dir();
    CarModel car = CarModel.template(2);
    car.name = "Pickup Pal";
    Files.write(new File(root, "pal.zip").toPath(), car.toZip());
    click(d, (int[]) GameDriver.field(ui, "addBox"));
    // The import files the car pack under cars/, and it also switches the pack on, which the next
    // wait checks.
    File placed = new File(root, "cars/pal.zip");
    GameDriver.await(placed::isFile, "the imported pack");
    GameDriver.await(() -> {
      try {
        return enabled(root).contains("cars/pal.zip");
      } catch (Exception e) {
        return false;
      }
    }, "the pack switched on");

    // Its details are open, so Enter switches it off and on.
    d.press(GameDriver.ENTER);
    assertFalse(enabled(root).contains("cars/pal.zip"));
    d.press(GameDriver.ENTER);
    assertTrue(enabled(root).contains("cars/pal.zip"));

    List<int[]> delete = new ArrayList<>();
    // deleteBox is rebuilt on the game thread, so reading or copying it can fail midway; the poll
    // retries until a copy yields a box.
    GameDriver.await(() -> {
      try {
        delete.addAll((List<int[]>) GameDriver.field(ui, "deleteBox"));
      } catch (Exception e) {
        // redrawn on the game thread; look again
      }
      return !delete.isEmpty();
    }, "the delete button");
    click(d, delete.get(0));
    // Deleting asks for confirmation in a menu, and Enter confirms it.
    d.awaitMenu("Delete");
    d.press(GameDriver.ENTER);
    GameDriver.await(() -> !placed.exists(), "the pack deleted");
    // Deleting a pack also removes it from the enabled list.
    assertFalse(enabled(root).contains("cars/pal.zip"));
  }
}
