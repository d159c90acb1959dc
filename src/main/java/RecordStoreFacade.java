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
    private String storeName;
    /** 字节编码的键值映射表（键索引 → 记录 ID） */
    private byte[] keyTable;

    /**
     * Shared one-byte buffers used as write sources for boolean records.
     */
    private static byte[] trueBytes = new byte[] {
                                          1
                                      };
    private static byte[] falseBytes = new byte[] {
                                           0
                                       };

    private static byte[] emptyBytes = new byte[0];

    /**
     * 创建记录存储 Facade
     * @param storeName RMS 记录存储名称
     */
    public RecordStoreFacade(String storeName) {
        this.storeName = storeName;
    }

    /**
     * 确保键表存在，若不存在或数量不匹配则重建
     * @param keyCount 键数量
     * @return 成功返回 true，异常返回 false
     */
    public final boolean ensureKeyTable(int keyCount) {
        boolean newtab = false;
        try {
            if (openStore().getNumRecords() == 0) {
                newtab = true;
            } else {
                try {
                    keyTable = openStore().getRecord(1);
                    // Record 1 is the key table, two bytes per key holding a big-endian record id;
                    // 0 means not allocated yet. Ten keys need 20 bytes.
                    if (keyTable.length != keyCount << 1) {// 每个记录ID占2个字节
                        // 键数量变更，重建存储
                        if (store != null) {
                            store.closeRecordStore();
                        }
                        store = null;
                        RecordStore.deleteRecordStore(storeName);
                        newtab = true;
                    }
                } catch (RecordStoreException rse) {
                    newtab = true;
                    if (store != null) {
                        store.closeRecordStore();
                    }
                    store = null;
                    RecordStore.deleteRecordStore(storeName);
                }
            }

            // 创建空键表，全零表示尚未分配记录
            if (newtab) {
                keyTable = new byte[keyCount << 1];
                openStore().addRecord(keyTable, 0, keyTable.length);
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public final char[] readChars(int key) {
        byte[] record = readRecord(key);
        if (record == null) {
            return null;
        }

        // An odd length cannot hold whole chars, which are two bytes each, high byte first.
        if ((record.length & 1) > 0) {
            throw new IllegalArgumentException("RmsFacade key " + key + " does not point to char array");
        }

        char[] result = new char[record.length >> 1];
        for (int i = 0; i < result.length; i++) {
            result[i] = (char) ((record[i << 1] & 0xFF) << 8 | (record[(i << 1) + 1] & 0xFF));
        }
        return result;
    }

    public final void writeChars(int key, char[] value) {
        byte[] record = null;
        if (value != null) {
            record = new byte[value.length << 1];
            for (int i = 0; i < value.length; i++) {
                record[i << 1] = (byte) ((value[i] >> 8) & 0xFF);
                record[(i << 1) + 1] = (byte) (value[i]);
            }
        }
        writeRecord(key, record);
    }

    public final boolean readBoolean(int i) {
        byte[] bytes = readRecord(i);
        if (bytes == null || bytes.length == 0) {
            return false;
        }
        // Any positive first byte reads as true; a missing or empty record reads as false.
        return bytes[0] > 0;
    }

    public final void writeBoolean(int i, boolean z) {
        writeRecord(i, z ? trueBytes : falseBytes);
    }

    public final long readLong(int i) {
        byte[] b = readRecord(i);
        if (b == null || b.length != 8) {
            return 0L;
        }
        return ((long) (b[0] & 0xFF) << 56) | ((long) (b[1] & 0xFF) << 48) | ((long) (b[2] & 0xFF) << 40) | ((long) (b[3] & 0xFF) << 32) | ((long) (b[4] & 0xFF) << 24) | ((long) (b[5] & 0xFF) << 16) | ((long) (b[6] & 0xFF) << 8) | (b[7] & 0xFF);
    }

    public final void writeLong(int i, long v) {
        byte[] b = new byte[8];
        b[0] = (byte) ((v & 0xFF00000000000000L) >> 56);
        b[1] = (byte) ((v & 0x00FF000000000000L) >> 48);
        b[2] = (byte) ((v & 0x0000FF0000000000L) >> 40);
        b[3] = (byte) ((v & 0x000000FF00000000L) >> 32);
        b[4] = (byte) ((v & 0x00000000FF000000L) >> 24);
        b[5] = (byte) ((v & 0x0000000000FF0000L) >> 16);
        b[6] = (byte) ((v & 0x000000000000FF00L) >> 8);
        b[7] = (byte) (v & 0x00000000000000FFL);
        writeRecord(i, b);
    }

    public final int readInt(int i) {
        byte[] b = readRecord(i);
        // Anything that is not exactly 4 bytes, including a missing record, reads as 0.
        if (b == null || b.length != 4) {
            return 0;
        }
        return (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
    }

    public final void writeInt(int i, int v) {
        byte[] b = new byte[4];
        b[0] = (byte) (v >> 24);
        b[1] = (byte) ((v >> 16) & 0xff);
        b[2] = (byte) ((v >> 8) & 0xff);
        b[3] = (byte) (v);
        writeRecord(i, b);
    }

    // -- 底层记录读写 --

    /**
     * 读取指定键索引的记录字节数据
     * @param i 键索引
     * @return 字节数据，无记录返回 null
     */
    private byte[] readRecord(int i) {
        byte[] b = null;
        try {
            b = openStore().getRecord(resolveRecordId(i));
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        }
        // An empty record and a failed read both come back as null, so writeChars(key, null) reads
        // back as null.
        if (b == null || b.length == 0) {
            return null;
        }
        return b;
    }

    private void writeRecord(int i, byte[] b) {
        try {
            if (b == null) {
                // A null value is stored as a zero-length record, keeping its id in the table.
                openStore().setRecord(resolveRecordId(i), emptyBytes, 0, 0);
            } else {
                openStore().setRecord(resolveRecordId(i), b, 0, b.length);
            }
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    private RecordStore openStore() throws RecordStoreException {
        if (store == null) {
            store = RecordStore.openRecordStore(storeName, true);
        }
        return store;
    }

    private synchronized int resolveRecordId(int key) throws RecordStoreException {
        // Only the low 16 bits of the key are used; the key must be below the keyCount given to
        // ensureKeyTable, and that method must have run first so that keyTable exists.
        int i = (key & 0xffff) << 1; // 键在键表中的字节偏移
        int ii = (keyTable[i] & 0xFF) << 8 | (keyTable[i + 1] & 0xFF); // 读取记录ID，高位在前
        if (ii == 0) {
            // The first access to a key allocates an empty record and saves the updated table at
            // once, so the id mapping survives a restart.
            ii = openStore().addRecord(emptyBytes, 0, 0);
            keyTable[i] = (byte) ((ii >> 8) & 0xff); // 保存新记录ID，高位在前
            keyTable[i + 1] = (byte) (ii);
            openStore().setRecord(1, keyTable, 0, keyTable.length); // 写回键表记录
        }
        return ii;
    }
}
