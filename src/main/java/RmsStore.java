/*
 * Stores small typed values in a MIDP record store under integer keys. Record 1 holds a table
 * mapping each key to the record id that holds its value. The first time a key is used, toRecordId
 * allocates an empty record and rewrites record 1. Typed readers and writers convert ints, longs,
 * booleans and char arrays to big-endian bytes and pass them through readBytes and writeBytes,
 * which open the store lazily. initRecords must be called first, and record store exceptions are
 * printed rather than thrown.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class RmsStore {
  /**
   * Shared constant arrays used as record contents; writeBoolean stores a single byte, 1 or 0.
   */
  private static final byte[] TRUE_BYTES = new byte[] {(byte)1}, FALSE_BYTES = new byte[] {(byte)0},
    EMPTY_BYTES = new byte[0];
  // record 1 maps each key to a two-byte record id
  private byte[] keyTable;
  private String name;
  /**
   * openStore opens this lazily, and it is set back to null whenever initRecords deletes the
   * store.
   */
  public RecordStore store = null;
  
  public RmsStore(String name) {
    this.name = name;
  }
  
  /**
   * Must run before any read or write, because toRecordId needs keyTable. If the stored keyTable
   * length differs from keyCount*2, the whole store is deleted and rebuilt, so every value is lost.
   * Returns false on any error.
   */
  public final boolean initRecords(int keyCount) {
    try {
      // An empty store means a first run, so only the key table is created.
      boolean init = openStore().getNumRecords() == 0;
      if (!init) {
        try {
          keyTable = openStore().getRecord(1);
          // Each key takes two bytes, so 10 keys need a 20-byte table; any other length means the
          // key count has changed.
          if (keyTable.length != (keyCount << 1)) {
            if (store != null) {
              store.closeRecordStore();
            }
            store = null;
            RecordStore.deleteRecordStore(name);
            init = true;
          }
        } catch (RecordStoreException ex) {
          // An unreadable record 1 is handled like a wrongly sized one: the store is deleted and
          // rebuilt.
          init = true;
          if (store != null) {
            store.closeRecordStore();
          }
          store = null;
          RecordStore.deleteRecordStore(name);
        }
      }
      if (init) {
        keyTable = new byte[keyCount << 1];
        // The first record added to an empty store gets id 1, which is where keyTable is read back
        // from.
        openStore().addRecord(keyTable, 0, keyTable.length);
      }
      return true;
    }
    catch (Throwable th) {
      th.printStackTrace();
    }
    return false;
  }
  
  public final char[] readChars(int key) {
    byte[] data;
    if ((data = readBytes(key)) == null) {
      return null;
    }
    // Each char takes two bytes, so an odd length cannot hold a char array.
    if ((data.length & 0x1) > 0) {
      throw new IllegalArgumentException((new StringBuffer("RmsFacade key ")).append(key).append(" does not point to char array").toString());
    }
    char[] chars = new char[data.length >> 1];
    for (int i = 0; i < chars.length; i++) {
      // The high byte comes first, so bytes 0x00 0x41 give char 0x0041.
      chars[i] = (char)(((data[i << 1] & 0xff) << 8) | (data[(i << 1) + 1] & 0xff));
    }
    return chars;
  }
  
  public final void writeChars(int key, char[] chars) {
    byte[] data = null;
    if (chars != null) {
      data = new byte[chars.length << 1];
      for (int i = 0; i < chars.length; i++) {
        data[i << 1] = (byte)((chars[i] >> 8) & 0xff);
        data[(i << 1) + 1] = (byte)(chars[i] & 0xff);
      }
    }
    writeBytes(key, data);
  }
  
  public final boolean readBoolean(int key) {
    byte[] data;
    // A first byte that is not positive reads as false; because bytes are signed, 0x80 to 0xFF
    // also read as false.
    if ((data = readBytes(key)) == null || data.length == 0) {
      return false;
    }
    return data[0] > 0;
  }
  
  public final void writeBoolean(int key, boolean value) {
    writeBytes(key, value ? TRUE_BYTES : FALSE_BYTES);
  }
  
  public final long readLong(int key) {
    byte[] data;
    // A missing, empty or wrongly sized record reads as 0, the same as a stored 0.
    if ((data = readBytes(key)) == null || data.length != 8) {
      return 0L;
    }
    return (long)(data[0] & 0xff) << 56 | (long)(data[1] & 0xff) << 48 | (long)(data[2] & 0xff) << 40 | (long)(data[3] & 0xff) << 32 | (long)(data[4] & 0xff) << 24 | (long)(data[5] & 0xff) << 16 | (long)(data[6] & 0xff) << 8 | (long)(data[7] & 0xff);
  }
  
  public final void writeLong(int key, long value) {
    byte[] data = new byte[8];
    // Big-endian order, so the value 300 gives bytes 00 00 00 00 00 00 01 2C. Casting to byte
    // keeps only the low eight bits, so the sign bits carried in by >> do not matter.
    data[0] = (byte)(int)((value & 0xff00000000000000L) >> 56);
    data[1] = (byte)(int)((value & 0xff000000000000L) >> 48);
    data[2] = (byte)(int)((value & 0xff0000000000L) >> 40);
    data[3] = (byte)(int)((value & 0xff00000000L) >> 32);
    data[4] = (byte)(int)((value & 0xff000000L) >> 24);
    data[5] = (byte)(int)((value & 0xff0000L) >> 16);
    data[6] = (byte)(int)((value & 0xff00L) >> 8);
    data[7] = (byte)(int)(value & 0xffL);
    writeBytes(key, data);
  }
  
  public final int readInt(int key) {
    byte[] data;
    if ((data = readBytes(key)) == null || data.length != 4) {
      return 0;
    }
    // Reverses writeInt: bytes 00 00 01 2C read back as 300.
    return (data[0] & 0xff) << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | data[3] & 0xff;
  }
  
  public final void writeInt(int key, int value) {
    byte[] data = new byte[4];
    data[0] = (byte)(value >> 24);
    data[1] = (byte)((value >> 16) & 0xff);
    data[2] = (byte)((value >> 8) & 0xff);
    data[3] = (byte)(value & 0xff);
    writeBytes(key, data);
  }
  
  private byte[] readBytes(int key) {
    byte[] bytes = null;
    try {
      bytes = openStore().getRecord(toRecordId(key));
    } catch (RecordStoreException ex) {
      ex.printStackTrace();
    }
    // writeBytes stores an empty record for null, and this reads it back as null, so a missing key
    // and a null value look the same.
    if (bytes == null || bytes.length == 0) {
      return null;
    }
    return bytes;
  }
  
  /**
   * Passing null empties the record but keeps its id in keyTable.
   */
  private void writeBytes(int key, byte[] data) {
    try {
      if (data == null) {
        openStore().setRecord(toRecordId(key), EMPTY_BYTES, 0, 0);
      } else {
        openStore().setRecord(toRecordId(key), data, 0, data.length);
      }
    } catch (RecordStoreFullException fex) {
      fex.printStackTrace();
    } catch (RecordStoreException ex) {
      ex.printStackTrace();
    }
  }
  
  private RecordStore openStore() throws RecordStoreException {
    if (store == null) {
      // The true argument creates the store if it does not exist, which gives initRecords a fresh
      // store after deleting the old one.
      store = RecordStore.openRecordStore(name, true);
    }
    return store;
  }
  
  /**
   * Synchronized so that two callers cannot both allocate a record for the same unassigned key.
   * Key 3 uses keyTable bytes 6 and 7; bytes 01 2C mean record 300. A key at or beyond the keyCount
   * given to initRecords overruns keyTable.
   */
  private synchronized int toRecordId(int key) throws RecordStoreException {
    // Only the low 16 bits of the key are used.
    int recordSlot = (key & 0xffff) << 1;
    int recordId = ((keyTable[recordSlot] & 0xff) << 8) | (keyTable[recordSlot + 1] & 0xff);
    if (recordId == 0) {
      recordId = openStore().addRecord(EMPTY_BYTES, 0, 0);
      keyTable[recordSlot] = (byte)((recordId >> 8) & 0xff);
      keyTable[recordSlot + 1] = (byte)(recordId & 0xff);
      openStore().setRecord(1, keyTable, 0, keyTable.length);
    }
    return recordId;
  }
}
