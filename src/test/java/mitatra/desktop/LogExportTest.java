/*
 * Points the log folder at a logs directory in the home folder, logs a marker line and exports the
 * log. It then waits up to 10 seconds for a mitatra-log-*.txt file in the add-ons export folder
 * that contains the marker.
 */
package mitatra.desktop;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import mitatra.core.RLog;
import org.junit.jupiter.api.Test;

class LogExportTest {

  @Test
  void exportWritesTheLogWhereAsked() throws Exception {
    File home = new File(System.getProperty("user.home"));
    System.setProperty("mitatra.logDir", new File(home, "logs").getPath());
    LogConsole.install();
    RLog.i("test", "marker 4711");
    // Without a display the export goes to the add-ons export folder.
    File dir = new File(Platform.addonsDir(), "export");
    // Old exports are removed first, so the file found can only be this run's.
    File[] old = dir.listFiles();
    if (old != null) for (File f : old) f.delete();
    Platform.exportLog();
    long end = System.currentTimeMillis() + 10000;
    File[] got;
    while ((got = dir.listFiles((d, n) -> n.startsWith("mitatra-log-") && n.endsWith(".txt"))) == null
        || got.length == 0) {
      assertTrue(System.currentTimeMillis() < end, "no exported log");
      Thread.sleep(50);
    }
    assertTrue(new String(Files.readAllBytes(got[0].toPath()), "UTF-8").contains("marker 4711"));
  }
}
