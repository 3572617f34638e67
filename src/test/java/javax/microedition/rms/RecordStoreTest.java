/*
 * Tests the desktop RecordStore against files under .mitatra/rms, which are emptied before each
 * test. A record written and then overwritten must survive close and reopen, and an unknown id
 * must throw. Opening an absent store must throw unless create is true.
 */
package javax.microedition.rms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RecordStoreTest {

  @BeforeEach
  void emptyStoreFolder() {
    File[] old = new File(System.getProperty("user.home"), ".mitatra/rms").listFiles();
    if (old != null) for (File f : old) f.delete();
  }

  @Test
  void recordSurvivesCloseAndReopen() throws Exception {
    RecordStore rs = RecordStore.openRecordStore("reopen", true);
    byte[] data = {1, 2, 3, 4};
    // Adds bytes 2 to 4 of data, then setRecord overwrites the record with all four, so the reread
    // must be the full array.
    int id = rs.addRecord(data, 1, 3);
    rs.setRecord(id, data, 0, 4);
    rs.closeRecordStore();

    RecordStore again = RecordStore.openRecordStore("reopen", false);
    assertEquals(1, again.getNumRecords());
    assertArrayEquals(data, again.getRecord(id));
    assertThrows(RecordStoreException.class, () -> again.getRecord(2));
  }

  @Test
  void absentStoreThrowsUnlessCreated() throws Exception {
    assertThrows(RecordStoreNotFoundException.class,
        () -> RecordStore.openRecordStore("absent", false));
    assertEquals(0, RecordStore.openRecordStore("absent", true).getNumRecords());
  }
}
