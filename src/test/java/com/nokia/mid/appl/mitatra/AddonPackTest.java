/*
 * Checks that AddonPack.parse reads the zips written by the car builder and the map editor, and
 * that a broken input yields a pack carrying an error rather than an exception. The scan test then
 * writes real packs into the add-ons folder, together with an enabled.txt. It checks that
 * AddonManager reports each pack's file, name, error and on/off state.
 */
package com.nokia.mid.appl.mitatra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class AddonPackTest {

  /**
   * Builds an in-memory zip holding a single entry, so a test can give parse a pack containing
   * only one chosen file.
   */
  static byte[] zipOf(String name, byte[] data) throws Exception {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    // The stream must close before toByteArray, because closing writes the zip's central
    // directory; without it, the bytes are not a readable zip.
    try (ZipOutputStream z = new ZipOutputStream(o)) {
      z.putNextEntry(new ZipEntry(name));
      z.write(data);
    }
    return o.toByteArray();
  }

  @Test
  void carPackFromTheCarBuilder() throws Exception {
    CarModel m = CarModel.template(0);
    m.name = "Red Fox";
    m.author = "Ann";
    m.base = 3;
    // The second argument is the pack's path relative to the add-ons folder, and it comes back as
    // p.file.
    AddonPack p = AddonPack.parse(m.toZip(), "cars/red.zip");
    assertNull(p.error);
    assertEquals("Red Fox", p.name);
    assertEquals("Ann", p.author);
    assertEquals(2, p.base);
    assertFalse(p.mapOnly || p.wheelsOnly);
    assertNotNull(p.syn);
    assertNotNull(p.skin);
    assertNotNull(p.rcm);
    assertEquals("cars/red.zip", p.file);
    // Thirty-two hex characters correspond to a 16-byte digest.
    assertEquals(32, p.shaHex().length());
    // The test asserts only that the key is at least 4.
    assertTrue(p.carKey() >= 4);
  }

  @Test
  void mapPackFromTheMapEditor() throws Exception {
    MapData d = MapTemplates.track(0);
    d.name = "Loop";
    // A null path is accepted for a pack that is not on disk.
    AddonPack p = AddonPack.parse(d.toZip(), null);
    assertNull(p.error);
    assertTrue(p.mapOnly);
    assertEquals("Loop", p.name);
    // The map's track binary must survive the round trip byte for byte, and its theme is stored as
    // a decimal string.
    assertArrayEquals(d.toTrackBin(), p.mapBin);
    assertEquals(String.valueOf(d.theme), p.mapProps.getProperty("theme"));
  }

  @Test
  void brokenPacksCarryAnError() throws Exception {
    // Four arbitrary bytes are not a zip; the pack still comes back, with an error and an empty
    // name.
    AddonPack junk = AddonPack.parse(new byte[] {1, 2, 3, 4}, "x.zip");
    assertNotNull(junk.error);
    assertEquals("", junk.name);
    // Properties that declare a map but include no track file are rejected.
    AddonPack noTrack = AddonPack.parse(zipOf("addon.properties", "type=map\nname=M\n".getBytes()), null);
    assertNotNull(noTrack.error);
    // Thirty zero bytes are not accepted as a car mesh.
    AddonPack badMesh = AddonPack.parse(zipOf("car.syn", new byte[30]), null);
    assertNotNull(badMesh.error);
  }

  @Test
  void scanGivesPacksWithTheirState() throws Exception {
    // The files are written straight into the root that ensureDirs returns; these writes need its
    // cars and maps subfolders to exist.
    File root = AddonManager.ensureDirs();
    CarModel car = CarModel.template(1);
    car.name = "Scan Car";
    Files.write(new File(root, "cars/scan.zip").toPath(), car.toZip());
    MapData map = MapTemplates.track(1);
    map.name = "Scan Map";
    Files.write(new File(root, "maps/scan.zip").toPath(), map.toZip());
    // Only the map's relative path is listed, so the car must come back switched off.
    Files.write(new File(root, "enabled.txt").toPath(), "maps/scan.zip\n".getBytes());
    Files.write(new File(root, "cars/bad.zip").toPath(), "not a zip".getBytes());
    // Without a rescan, the files written above would not be seen.
    AddonManager.rescan();
    List<AddonPack> all = AddonManager.snapshot();
    AddonPack c = all.stream().filter(p -> "cars/scan.zip".equals(p.file)).findFirst().get();
    AddonPack m = all.stream().filter(p -> "maps/scan.zip".equals(p.file)).findFirst().get();
    assertFalse(c.enabled);
    assertTrue(m.enabled);
    assertEquals(List.of(m), AddonManager.enabledMaps());
    AddonPack bad = all.stream().filter(p -> "cars/bad.zip".equals(p.file)).findFirst().get();
    // A pack that cannot be read is named after its file.
    assertEquals("bad.zip", bad.name);
    assertNotNull(bad.error);
  }
}
