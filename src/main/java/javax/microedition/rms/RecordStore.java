/*
 * Keeps a named store's records in memory as a list of byte arrays and persists them to a single
 * file under the user's home directory. openRecordStore decodes the main file, or the first
 * readable backup candidate from SafeFile, into the list. Each add or set rewrites the whole file
 * through flush. Record IDs are 1-based positions in the list. The file holds a record count
 * followed by each record, prefixed with its length.
 */
package javax.microedition.rms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mitatra.core.SafeFile;

public class RecordStore {

  private final File file;
  private final List<byte[]> records = new ArrayList<>();

  private RecordStore(File file) {
    this.file = file;
  }

  private static File dir() {
    // The mkdirs result is ignored; if the directory can't be made, later writes fail inside flush
    // and are only logged.
    File d = new File(System.getProperty("user.home"), ".mitatra/rms");
    d.mkdirs();
    return d;
  }

  public static synchronized RecordStore openRecordStore(String recordStoreName, boolean create)
      throws RecordStoreException {
    // Every character other than a letter, digit, underscore, dot or dash becomes an underscore,
    // so "a/b c" maps to a_b_c.rms, and distinct names can share a file.
    File file = new File(dir(), recordStoreName.replaceAll("[^A-Za-z0-9_.-]", "_") + ".rms");
    RecordStore store = new RecordStore(file);
    // Try the real file, then its backup candidates; an unreadable file is
    // moved aside rather than silently read as an empty store.
    boolean loaded = false;
    for (File f : SafeFile.candidates(file)) {
      if (!f.exists()) {
        continue;
      }
      try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(SafeFile.read(f)))) {
        int store_records = in.readInt();
        // Bounds the count and the lengths before allocating, so a corrupted header cannot force
        // huge allocations.
        if (store_records < 0 || store_records > 100_000) {
          throw new IOException("bad record count " + store_records);
        }
        store.records.clear();
        for (int i = 0; i < store_records; i++) {
          int len = in.readInt();
          if (len < 0 || len > 4_000_000) {
            throw new IOException("bad record length " + len);
          }
          byte[] rec = new byte[len];
          in.readFully(rec);
          store.records.add(rec);
        }
        loaded = true;
        // A candidate other than the main file means a backup supplied the data.
        if (f != file) {
          mitatra.core.RLog.e(
              "save",
              "record store "
                  + file.getName()
                  + " was unreadable, RESTORED from backup "
                  + f.getName());
        }
        break;
      } catch (Exception e) {
        mitatra.core.RLog.caught("RecordStore.openRecordStore", e);
        mitatra.core.RLog.e(
            "save", "cannot read " + f + ": " + e + (f == file ? " (trying backup)" : ""));
        // Discards records partly read from this candidate, so the next one starts from an empty
        // list.
        store.records.clear();
        if (f == file) {
          // keep the unreadable file for inspection, out of the rotation
          File corrupt = new File(file.getPath() + ".corrupt");
          corrupt.delete();
          // With the main file renamed away, the next flush writes a new one; the rename result is
          // not checked.
          file.renameTo(corrupt);
        }
      }
    }
    // The store is missing only when nothing loaded, neither the main file nor its .bak exists,
    // and create is false; otherwise an empty store is returned.
    if (!loaded && !file.exists() && !new File(file.getPath() + ".bak").exists() && !create) {
      throw new RecordStoreNotFoundException(recordStoreName);
    }
    return store;
  }

  public synchronized int getNumRecords() {
    return records.size();
  }

  public synchronized byte[] getRecord(int recordId) throws RecordStoreException {
    if (recordId < 1 || recordId > records.size()) {
      throw new RecordStoreException("invalid record " + recordId);
    }
    // Returns a copy, so callers cannot change the stored bytes.
    return records.get(recordId - 1).clone();
  }

  public synchronized int addRecord(byte[] data, int offset, int numBytes)
      throws RecordStoreException {
    // An offset or length that is out of range throws before anything is added.
    byte[] copy = new byte[numBytes];
    System.arraycopy(data, offset, copy, 0, numBytes);
    records.add(copy);
    // A write failure is logged inside flush rather than thrown, so the record stays in memory
    // even if it was never saved.
    flush();
    // The new record's ID equals its 1-based position.
    return records.size();
  }

  public synchronized void setRecord(int recordId, byte[] data, int offset, int numBytes)
      throws RecordStoreException {
    if (recordId < 1 || recordId > records.size()) {
      throw new RecordStoreException("invalid record " + recordId);
    }
    byte[] copy = new byte[numBytes];
    System.arraycopy(data, offset, copy, 0, numBytes);
    records.set(recordId - 1, copy);
    flush();
  }

  /**
   * No file handle is held open, so closing has nothing to release.
   */
  public synchronized void closeRecordStore() throws RecordStoreException {
    // every mutation is already written via flush()
  }

  private void flush() {
    try {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buf);
      out.writeInt(records.size());
      for (byte[] rec : records) {
        out.writeInt(rec.length);
        out.write(rec);
      }
      out.flush();
      SafeFile.write(file, buf.toByteArray());
    } catch (Exception e) {
      mitatra.core.RLog.caught("RecordStore.flush", e);
      mitatra.core.RLog.e("save", "FAILED to write " + file + ": " + e);
    }
  }
}
