/*
 * Checks that frames reach Platform.frameListener while the game runs and that the main menu frame
 * has real content. The listener is installed before start so that the first frames are seen.
 */
package com.nokia.mid.appl.mitatra;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import mitatra.desktop.Platform;
import org.junit.jupiter.api.Test;

class FrameListenerTest {

  @Test
  void runningGameHandsItsFramesToTheListener() throws Exception {
    AtomicReference<int[]> last = new AtomicReference<>();
    Platform.frameListener = (pixels, w, h) -> {
      assertTrue(pixels.length >= w * h);
      // Only the first w * h pixels are copied, since the array may be longer.
      last.set(Arrays.copyOf(pixels, w * h));
    };
    GameDriver.clean();
    GameDriver d = GameDriver.start();
    d.toMainMenu();
    int[] seen = last.get();
    Thread.sleep(300);
    // Each frame stores a new copy, so a changed reference means another frame arrived.
    assertTrue(last.get() != seen, "frames keep coming");
    // The menu is drawn: the frame is not one flat colour.
    assertTrue(Arrays.stream(last.get()).distinct().count() > 10);
  }
}
