/*
 * Fills a fresh folder with the listed progress files and an export folder, zips it with create,
 * and restores the zip into another empty folder. Every listed file must come back with the same
 * bytes, and the export folder must be left out. An archive with entries outside the expected
 * names must make restore throw before it writes anything.
 */
package mitatra.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** Laid out as the game calls it: the progress folder, its add-ons folder, and that one's parent. */
class ProgressBackupTest {
  private static final String[] FILES = {"rms/mitatra101.rms", "ghosts/track-0-car-0.rpl",
      "settings.properties", "addons/cars/pal.zip", "addons/enabled.txt", "maprecords.txt",
      "mapmedals.txt"};

  /**
   * Deletes any earlier copy recursively, so every run starts from an empty folder.
   */
  private static File fresh(String name) {
    File d = new File(System.getProperty("user.home"), name);
    delete(d);
    d.mkdirs();
    return d;
  }

  private static void delete(File f) {
    File[] kids = f.listFiles();
    if (kids != null) for (File k : kids) delete(k);
    f.delete();
  }

  @Test
  void backupRestoredIntoAnEmptyHomeGivesEverythingBack() throws Exception {
    File from = fresh("from");
    for (String f : FILES) {
      File file = new File(from, f);
      file.getParentFile().mkdirs();
      // Each file holds its own path as content, so a mix-up between entries shows up as a byte
      // mismatch.
      Files.write(file.toPath(), f.getBytes());
    }
    new File(from, "addons/export").mkdirs();
    Files.write(new File(from, "addons/export/old.zip").toPath(), new byte[] {1});
    byte[] zip = ProgressBackup.create(from, new File(from, "addons"), from);

    File to = fresh("to");
    // restore returns the count of files it wrote, here all seven.
    assertEquals(FILES.length, ProgressBackup.restore(zip, to, new File(to, "addons"), to));
    for (String f : FILES) assertArrayEquals(f.getBytes(), Files.readAllBytes(new File(to, f).toPath()));
    assertFalse(new File(to, "addons/export").exists());
  }

  @Test
  void archiveOfOtherNamesIsRefusedAndWritesNothing() throws Exception {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(o)) {
      // Mixes a parent-directory path, an absolute path and names outside the layout; the refusal
      // must come before any write, so the target stays empty.
      for (String n : new String[] {"base/../evil.txt", "base/notes.txt", "extra/other.txt", "/etc/x"}) {
        z.putNextEntry(new ZipEntry(n));
        z.write(1);
      }
    }
    File to = fresh("to2");
    assertThrows(IOException.class, () -> ProgressBackup.restore(o.toByteArray(), to, new File(to, "addons"), to));
    assertEquals(0, to.list().length);
  }
}
