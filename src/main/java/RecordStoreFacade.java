/*
 * Maps small integer keys to records of one MIDP record store and stores booleans, ints, longs and
 * char arrays as big-endian bytes. Record 1 holds a key table with two bytes per key giving that
 * key's record ID, where 0 means none yet. initRecords has to run first to load or create the
 * table. The store opens lazily, and toRecordId adds a record and rewrites record 1 the first time
 * a key is read or written. Read failures fall back to null, false or 0, and write failures are
 * only printed.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * RMS持久化封装，管理单个记录存储的键表和类型化读写
 */
public final class RecordStoreFacade {

    /** 底层MIDP记录存储实例 */
    public RecordStore store = null;
    /** 记录存储名称 */
    private String name;
    /** 字节编码的键值映射表（键索引 → 记录 ID） */
    private byte[] keyTable;

    /**
     * Shared one-byte payloads; readBoolean treats any positive first byte as true.
     */
    private static byte[] TRUE_BYTES = new byte[] {
                                          1
                                      };
    private static byte[] FALSE_BYTES = new byte[] {
                                           0
                                       };

    /**
     * Zero-length payload used for new records and for null writes, which readBytes then reports
     * as null.
     */
    private static byte[] EMPTY_BYTES = new byte[0];

    /**
     * 创建记录存储 Facade
     * @param name RMS 记录存储名称
     */
    public RecordStoreFacade(String name) {
        this.name = name;
    }

    /**
     * 确保键表存在，若不存在或数量不匹配则重建
     * @param keyCount 键数量
     * @return 成功返回 true，异常返回 false
     */
    public final boolean initRecords(int keyCount) {
        boolean init = false;
        try {
            // An empty store gets a fresh table.
            if (openStore().getNumRecords() == 0) {
                init = true;
            } else {
                try {
                    // RMS gives the first record added to a store ID 1, so the table written below
                    // is always record 1.
                    keyTable = openStore().getRecord(1);
                    if (keyTable.length != keyCount << 1) {// 每个记录ID占2个字节
                        // 键数量变更，重建存储
                        if (store != null) {
                            store.closeRecordStore();
                        }
                        store = null;
                        RecordStore.deleteRecordStore(name);
                        init = true;
                    }
                } catch (RecordStoreException rse) {
                    // An unreadable table is handled the same way: close, delete and start over.
                    init = true;
                    if (store != null) {
                        store.closeRecordStore();
                    }
                    store = null;
                    RecordStore.deleteRecordStore(name);
                }
            }

            // 创建空键表，全零表示尚未分配记录
            if (init) {
                keyTable = new byte[keyCount << 1];
                // store was set to null after a delete, so openStore creates the store again
                // before the table is added.
                openStore().addRecord(keyTable, 0, keyTable.length);
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public final char[] readChars(int key) {
        byte[] record = readBytes(key);
        if (record == null) {
            return null;
        }

        // An odd byte count cannot hold two-byte chars and is rejected.
        if ((record.length & 1) > 0) {
            throw new IllegalArgumentException("RmsFacade key " + key + " does not point to char array");
        }

        // Each char is rebuilt from two bytes with the high byte first, so bytes 0x00 and 0x41
        // give one char of value 0x41.
        char[] result = new char[record.length >> 1];
        for (int i = 0; i < result.length; i++) {
            result[i] = (char) ((record[i << 1] & 0xFF) << 8 | (record[(i << 1) + 1] & 0xFF));
        }
        return result;
    }

    public final void writeChars(int key, char[] value) {
        byte[] record = null;
        // A null array is stored as an empty record and reads back as null.
        if (value != null) {
            record = new byte[value.length << 1];
            for (int i = 0; i < value.length; i++) {
                record[i << 1] = (byte) ((value[i] >> 8) & 0xFF);
                record[(i << 1) + 1] = (byte) (value[i]);
            }
        }
        writeBytes(key, record);
    }

    public final boolean readBoolean(int key) {
        byte[] bytes = readBytes(key);
        if (bytes == null || bytes.length == 0) {
            return false;
        }
        // A missing or empty record reads as false.
        return bytes[0] > 0;
    }

    public final void writeBoolean(int key, boolean value) {
        writeBytes(key, value ? TRUE_BYTES : FALSE_BYTES);
    }

    public final long readLong(int key) {
        byte[] data = readBytes(key);
        // Anything other than exactly 8 bytes, including a missing record, reads as 0.
        if (data == null || data.length != 8) {
            return 0L;
        }
        return ((long) (data[0] & 0xFF) << 56) | ((long) (data[1] & 0xFF) << 48) | ((long) (data[2] & 0xFF) << 40) | ((long) (data[3] & 0xFF) << 32) | ((long) (data[4] & 0xFF) << 24) | ((long) (data[5] & 0xFF) << 16) | ((long) (data[6] & 0xFF) << 8) | (data[7] & 0xFF);
    }

    public final void writeLong(int key, long value) {
        byte[] data = new byte[8];
        // Each byte is masked before the shift, so the cast keeps exactly that byte even though
        // the top shift is signed.
        data[0] = (byte) ((value & 0xFF00000000000000L) >> 56);
        data[1] = (byte) ((value & 0x00FF000000000000L) >> 48);
        data[2] = (byte) ((value & 0x0000FF0000000000L) >> 40);
        data[3] = (byte) ((value & 0x000000FF00000000L) >> 32);
        data[4] = (byte) ((value & 0x00000000FF000000L) >> 24);
        data[5] = (byte) ((value & 0x0000000000FF0000L) >> 16);
        data[6] = (byte) ((value & 0x000000000000FF00L) >> 8);
        data[7] = (byte) (value & 0x00000000000000FFL);
        writeBytes(key, data);
    }

    public final int readInt(int key) {
        byte[] data = readBytes(key);
        // Any length other than 4 reads as 0.
        if (data == null || data.length != 4) {
            return 0;
        }
        return (data[0] & 0xFF) << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | (data[3] & 0xFF);
    }

    public final void writeInt(int key, int value) {
        byte[] data = new byte[4];
        // Big-endian to match readInt; for example, 258 is written as 0, 0, 1, 2.
        data[0] = (byte) (value >> 24);
        data[1] = (byte) ((value >> 16) & 0xff);
        data[2] = (byte) ((value >> 8) & 0xff);
        data[3] = (byte) (value);
        writeBytes(key, data);
    }

    // -- 底层记录读写 --

    /**
     * 读取指定键索引的记录字节数据
     * @param key 键索引
     * @return 字节数据，无记录返回 null
     */
    private byte[] readBytes(int key) {
        byte[] bytes = null;
        try {
            // Looking up the ID adds an empty record when the key has none yet.
            bytes = openStore().getRecord(toRecordId(key));
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        }
        // Empty records come back as null, so the typed readers fall back to their defaults.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return bytes;
    }

    private void writeBytes(int key, byte[] data) {
        try {
            if (data == null) {
                // null is stored as a zero-length record rather than deleting the record, so the
                // key keeps its ID.
                openStore().setRecord(toRecordId(key), EMPTY_BYTES, 0, 0);
            } else {
                openStore().setRecord(toRecordId(key), data, 0, data.length);
            }
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    private RecordStore openStore() throws RecordStoreException {
        // Opened with create enabled, both on first use and after initRecords has dropped a
        // deleted store.
        if (store == null) {
            store = RecordStore.openRecordStore(name, true);
        }
        return store;
    }

    private synchronized int toRecordId(int key) throws RecordStoreException {
        // Only the low 16 bits of the key are used; the key must be below the keyCount given to
        // initRecords, and that method must have run first so that keyTable exists.
        int recordSlot = (key & 0xffff) << 1; // 键在键表中的字节偏移
        int recordId = (keyTable[recordSlot] & 0xFF) << 8 | (keyTable[recordSlot + 1] & 0xFF); // 读取记录ID，高位在前
        // A zero ID means the key has no record yet; for example, key 3 reads table bytes 6 and 7.
        // The new ID is written back to record 1 at once, so the mapping persists.
        if (recordId == 0) {
            recordId = openStore().addRecord(EMPTY_BYTES, 0, 0);
            keyTable[recordSlot] = (byte) ((recordId >> 8) & 0xff); // 保存新记录ID，高位在前
            keyTable[recordSlot + 1] = (byte) (recordId);
            openStore().setRecord(1, keyTable, 0, keyTable.length); // 写回键表记录
        }
        return recordId;
    }
}
