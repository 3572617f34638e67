/*
 * Writes settings.properties from the given lines plus calibrated and gpuDefaultsVersion entries,
 * then calls Platform.load. The tests check how load clamps fpsLimit and picks the resolution
 * index.
 */
package mitatra.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class PlatformLoadTest {

  private static void loadWith(String text) throws Exception {
    File f = new File(System.getProperty("user.home"), ".mitatra/settings.properties");
    f.getParentFile().mkdirs();
    // The two fixed lines follow the test text, so they are present whatever is being tried.
    Files.writeString(f.toPath(), text + "\ncalibrated=true\ngpuDefaultsVersion=1\n");
    Platform.load();
  }

  @Test
  void fpsLimitIsClamped() throws Exception {
    loadWith("fpsLimit=5000");
    // Positive values are clamped to the range 30 to 1000, any negative becomes -1, and 0 stays 0.
    assertEquals(1000, Platform.customFpsLimit);
    loadWith("fpsLimit=12");
    assertEquals(30, Platform.customFpsLimit);
    loadWith("fpsLimit=-7");
    assertEquals(-1, Platform.customFpsLimit);
    loadWith("fpsLimit=0");
    assertEquals(0, Platform.customFpsLimit);
  }

  @Test
  void resolutionRecords() throws Exception {
    // A version-1 legacy index 3 is shifted to legacy 4, 1280x720.
    loadWith("resolution=3");
    assertEquals(4, Platform.resIndex);
    loadWith("resolution=3\nresolutionVersion=2");
    assertEquals(3, Platform.resIndex);
    // The width-by-height record wins over the old index.
    loadWith("resolutionWH=1600x900\nresolution=0");
    assertEquals(14, Platform.resIndex);
  }
}
