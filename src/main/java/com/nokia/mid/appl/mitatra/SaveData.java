/*
 * Holds the game options, medal and car-lock progress, a 5-by-12 best-time table and two
 * saved-game slots, loading them from record 1 of the "mitatra101" record store in the constructor
 * and writing them back in save(). The constructor's read and save()'s write use the same field
 * order, so a field added to one must be added at the same place in the other. Loaded values go
 * through sanitize(), which replaces out-of-range values with defaults and invalidates broken
 * slots. resetProgress, resetBestTimes and unlockAll change memory only, and nothing is stored
 * until save() runs.
 */
package com.nokia.mid.appl.mitatra;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import mitatra.core.RLog;
import mitatra.core.Trace;

/**
 * Persistent settings, progress, best times and two saved-game slots, all stored as record 1 of
 * the record store "mitatra101".
 */
class SaveData {

  // General options
  int soundLevel = 3;
  int vibrationOff = 0;
  int speedKmh = 1;
  int autoAccelOff = 0;
  int savedFps = 10;
  int reservedA = -1;
  int reservedB = 1;
  String playerName = Texts.defaultPlayerName;
  int fontHeightBold;
  int fontHeightSmall;

  // Progression
  int[] trackMedals = {3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
  int[] carLocks = {0, 1, 1, 1};

  // Best times
  String[][] bestNames = new String[5][12];
  int[][] bestTimes = new int[5][12];

  // Saved games
  int[] savedGameValid;
  CarState[] savedCars;
  CameraState[] savedCameras;
  RaceState[] savedRaces;

  String defaultName;

  static final int[][] defaultTimes = {
      {556, 599, 752, 848},
      {832, 907, 1053, 1191},
      {811, 888, 1011, 1198},
      {957, 1065, 1249, 1401},
      {581, 632, 721, 800},
      {784, 869, 990, 1091},
      {637, 705, 782, 892},
      {714, 761, 845, 955},
      {564, 631, 708, 812},
      {828, 930, 1043, 1231},
      {869, 962, 1093, 1187},
      {1065, 1144, 1299, 1495}
  };

  /**
   * Positions 0 to 3 come straight from the table; later positions reuse position 3 plus 100 per
   * extra place, so track 0 position 4 gives 848 + 100 = 948.
   */
  int defaultTime(int track, int pos) {
    int penalty = 0;
    if (pos > 3) {
      penalty = (pos - 3) * 100;
      pos = 3;
    }
    return defaultTimes[track][pos] + penalty;
  }

  public SaveData(String name) {
    // Set when reading fails, including when the store does not exist yet, and then blocks the
    // initial save below.
    boolean migrated = false;
    boolean saved = false;
    RecordStore store = null;

    defaultName = name;

    savedGameValid = new int[2];
    savedCars = new CarState[2];
    savedCameras = new CameraState[2];
    savedRaces = new RaceState[2];

    for (int i = 0; i < 2; i++) {
      savedGameValid[i] = 0;
      savedCars[i] = new CarState();
      savedCameras[i] = new CameraState();
      savedRaces[i] = new RaceState();
    }

    // Defaults are filled in first, so they stay in effect when the store exists but has no
    // records.
    resetBestTimes();
    resetProgress();

    try {
      // Opening with false does not create the store, so a missing store throws and ends up in the
      // catch block.
      store = RecordStore.openRecordStore("mitatra101", false);
      if (store.getNumRecords() > 0) {
        byte[] buf = store.getRecord(1);
        DataInputStream dis = new DataInputStream(
            new ByteArrayInputStream(buf, 0, buf.length));
        soundLevel = dis.readInt();
        vibrationOff = dis.readInt();
        speedKmh = dis.readInt();
        autoAccelOff = dis.readInt();
        reservedA = dis.readInt();
        savedFps = dis.readInt();
        reservedB = dis.readInt();
        playerName = dis.readUTF();
        fontHeightBold = dis.readInt();
        fontHeightSmall = dis.readInt();

        // Best times are read track by track, with five positions each, which is the same nesting
        // save() uses.
        for (int c = 0; c < 12; c++)
          trackMedals[c] = dis.readInt();
        for (int c = 0; c < 4; c++)
          carLocks[c] = dis.readInt();
        for (int c = 0; c < 12; c++) {
          for (int p = 0; p < 5; p++) {
            String nm = dis.readUTF();
            bestNames[p][c] = nm;
            bestTimes[p][c] = dis.readInt();
          }
        }
        // Each slot is a validity flag followed by the car, camera and race state, in that order.
        for (int c = 0; c < 2; c++) {
          savedGameValid[c] = dis.readInt();
          savedCars[c].read(dis);
          savedCameras[c].read(dis);
          savedRaces[c].read(dis);
        }
        saved = true;
      }

      store.closeRecordStore();
    } catch (Exception ex) {
      RLog.caught("SaveData.SaveData", ex);
      System.out.println("ReadException... " + ex);
      // Only the fields reset here are restored; the name, reserved fields, font heights and slot
      // states keep whatever was read before the failure, and sanitize() checks them next.
      migrated = true;
      resetBestTimes();
      resetProgress();
      soundLevel = 3;
      vibrationOff = 0;
      speedKmh = 1;
      autoAccelOff = 0;
      savedFps = 10;
      for (int i = 0; i < 2; i++)
        savedGameValid[i] = 0;
    }

    sanitize();
    // Writes the defaults only when the store opened and had no records, which creates record 1.
    if (!saved && !migrated) {
      save();
    }
  }

  private static boolean fin(float f) {
    return !Float.isNaN(f) && !Float.isInfinite(f);
  }

  /**
   * Repairs each value outside its range: the options fall back to their defaults, medals and
   * locks fall back to the resetProgress pattern, times above 36000000 or below 0 fall back to
   * defaultTime, and names that are null or longer than 64 characters become defaultName, or "" if
   * that is null.
   */
  private void sanitize() {
    long st = Trace.in(502);
    try {
      if (soundLevel < 0 || soundLevel > 3) soundLevel = 3;
      if (vibrationOff != 0) vibrationOff = 1;
      if (speedKmh != 0) speedKmh = 1;
      if (autoAccelOff != 0) autoAccelOff = 1;
      if (savedFps < 0 || savedFps > 1000) savedFps = 10;
      if (playerName == null || playerName.length() == 0
          || playerName.length() > 64) {
        playerName = Texts.defaultPlayerName;
      }
      for (int t = 0; t < 12; t++) {
        if (trackMedals[t] < 0 || trackMedals[t] > 4)
          trackMedals[t] = (t < 2) ? 3 : 4;
      }
      for (int t = 0; t < 4; t++) {
        if (carLocks[t] < 0 || carLocks[t] > 1)
          carLocks[t] = (t < 1) ? 0 : 1;
      }
      for (int t = 0; t < 2; t++) {
        if (savedGameValid[t] != 0 && savedGameValid[t] != 1)
          savedGameValid[t] = 0;
      }
      for (int t = 0; t < 12; t++) {
        for (int p = 0; p < 5; p++) {
          if (bestTimes[p][t] < 0 || bestTimes[p][t] > 36000000)
            bestTimes[p][t] = defaultTime(t, p);
          String nm = bestNames[p][t];
          if (nm == null || nm.length() > 64)
            bestNames[p][t] = (defaultName == null) ? "" : defaultName;
        }
      }
      // A valid slot is discarded if either segment index is negative or any speed, steer, yaw,
      // position, velocity or rotation component is NaN or infinite.
      for (int g = 0; g < 2; g++) {
        if (savedGameValid[g] != 1) continue;
        CarState car = savedCars[g];
        CameraState cam = savedCameras[g];
        boolean ok = true;
        if (car.segmentIndex < 0 || cam.segmentIndex < 0) ok = false;
        if (!fin(car.speed) || !fin(car.steer)
            || !fin(car.steerLean) || !fin(cam.yaw)) ok = false;
        for (int i = 0; i < 3 && ok; i++) {
          if (!fin(car.position.v[i]) || !fin(car.velocity.v[i])
              || !fin(car.rotation.v[i]) || !fin(cam.position.v[i]))
            ok = false;
        }
        if (!ok) {
          savedGameValid[g] = 0;
          RLog.w("save",
              "saved game " + g + " had invalid values: discarded");
        }
      }
    } finally {
      Trace.out(502, st);
    }
  }

  synchronized void save() {
    long tot = Trace.in(117);
    try {
      RLog.i("save", "saving game data (player " + playerName + ")");
      ByteArrayOutputStream baos = null;
      RecordStore store = null;
      try {
        // Opening with true creates the store if it does not exist.
        store = RecordStore.openRecordStore("mitatra101", true);
        baos = new ByteArrayOutputStream(8192);
        DataOutputStream dos = new DataOutputStream(baos);

        dos.writeInt(soundLevel);
        dos.writeInt(vibrationOff);
        dos.writeInt(speedKmh);
        dos.writeInt(autoAccelOff);
        dos.writeInt(reservedA);
        dos.writeInt(savedFps);
        dos.writeInt(reservedB);
        dos.writeUTF(playerName);
        dos.writeInt(fontHeightBold);
        dos.writeInt(fontHeightSmall);

        for (int c = 0; c < 12; c++)
          dos.writeInt(trackMedals[c]);
        for (int c = 0; c < 4; c++)
          dos.writeInt(carLocks[c]);
        for (int c = 0; c < 12; c++) {
          for (int p = 0; p < 5; p++) {
            dos.writeUTF(bestNames[p][c]);
            dos.writeInt(bestTimes[p][c]);
          }
        }
        for (int c = 0; c < 2; c++) {
          dos.writeInt(savedGameValid[c]);
          savedCars[c].write(dos);
          savedCameras[c].write(dos);
          savedRaces[c].write(dos);
        }

        dos.flush();
        // Closing flushes the data stream into baos before the byte array is taken.
        dos.close();
        byte[] data = baos.toByteArray();

        try {
          // Replaces record 1; if that throws, for example because the store has no record yet,
          // the data is appended instead, and in an empty store the first added record gets id 1.
          store.setRecord(1, data, 0, data.length);
        } catch (Exception ex) {
          RLog.caught("SaveData.save", ex);
          store.addRecord(data, 0, data.length);
        }

        store.closeRecordStore();
      } catch (Exception ex) {
        RLog.caught("SaveData.save", ex);
        System.out.println("WriteException... " + ex);
      }
    } finally {
      Trace.out(117, tot);
    }
  }

  /**
   * True when any track's medal value is below its resetProgress value, which is 3 for tracks 0
   * and 1 and 4 for the rest; car locks are not checked.
   */
  boolean hasProgress() {
    long st = Trace.in(118);
    try {
      for (int i = 0; i < 12; i++) {
        if (i < 2 && trackMedals[i] < 3 || i >= 2 && trackMedals[i] < 4)
          return true;
      }
      return false;
    } finally {
      Trace.out(118, st);
    }
  }

  void resetProgress() {
    long st = Trace.in(119);
    try {
      for (int i = 0; i < 12; i++)
        trackMedals[i] = (i < 2) ? 3 : 4;
      for (int i = 0; i < 4; i++)
        carLocks[i] = (i < 1) ? 0 : 1;
    } finally {
      Trace.out(119, st);
    }
  }

  void resetBestTimes() {
    long st = Trace.in(120);
    try {
      for (int t = 0; t < 12; t++) {
        for (int p = 0; p < 5; p++) {
          bestNames[p][t] = defaultName;
          bestTimes[p][t] = defaultTime(t, p);
        }
      }
    } finally {
      Trace.out(120, st);
    }
  }

  /**
   * Caps each medal value at 3, so 4 becomes 3 and lower values stay as they are, and sets every
   * car lock to 0.
   */
  void unlockAll() {
    long st = Trace.in(121);
    try {
      for (int i = 0; i < 12; i++) {
        if (trackMedals[i] > 3)
          trackMedals[i] = 3;
      }
      for (int i = 0; i < 4; i++)
        carLocks[i] = 0;
    } finally {
      Trace.out(121, st);
    }
  }
}
