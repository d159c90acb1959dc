/*
 * Saves and restores the player's settings, its last playback position, an update date, a
 * sign-check flag and a device identity record, each in an RMS record store behind
 * RecordStoreFacade. Every method first calls initRecords with the slot count it uses and does
 * nothing when that returns false. A store that holds exactly one record counts as never saved:
 * the loaders then apply built-in defaults instead of reading slots, and loadUpdateDate returns
 * zeros. Loaders copy slots into AppConfig fields and savers write those fields back to the same
 * slot numbers, so each load and save pair must keep its slot layout in step.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class PlayerStorage {
    private static RecordStoreFacade playerStore;
    private static RecordStoreFacade stateStore;
    private static RecordStoreFacade versionStore;
    private static RecordStoreFacade updateStore;
    private static RecordStoreFacade signStore;

    static {
        PlayerStorage.playerStore = new RecordStoreFacade("kugou_player");
        PlayerStorage.stateStore = new RecordStoreFacade("kugou_state");
        PlayerStorage.versionStore = new RecordStoreFacade("kugou_version");
        PlayerStorage.updateStore = new RecordStoreFacade("kugou_update1");
        new RecordStoreFacade("kugou_update2");
        new RecordStoreFacade("kugou_update3");
        PlayerStorage.signStore = new RecordStoreFacade("kugou_signcheck");
    }

    /**
     * The body runs only when slot 1 of the version store holds a value other than 205, and 205 is
     * written before any other step, so a failure further down is not retried on a later call.
     */
    public static void saveUserInfo() {
        if (PlayerStorage.versionStore.initRecords(3)) {
            final int storedVersion = PlayerStorage.versionStore.readInt(1);
            if (205 != storedVersion) {
                PlayerStorage.versionStore.writeInt(1, 205);
                try {
                    final RecordStore store = RecordStore.openRecordStore("userInfo1", true);
                    final Config config = new Config();
                    String phoneId;
                    // The lowercased model chooses which system property holds the device id: two
                    // model prefixes each try their own property names in turn, two other values
                    // must equal the whole model string, and any other model reads phone.imei.
                    if (!(phoneId = MainCanvas.phoneModel.toLowerCase()).startsWith("sonyericsson")) {
                        if (phoneId.startsWith("nokia")) {
                            if ((phoneId = System.getProperty("phone.imei")) == null || "".equals(phoneId)) {
                                phoneId = System.getProperty("com.nokia.IMEI");
                            }
                            if (phoneId == null || "".equals(phoneId)) {
                                phoneId = System.getProperty("com.nokia.mid.imei");
                            }
                        }
                        else if (phoneId.equals("moto")) {
                            phoneId = System.getProperty("phone.IMEI");
                        }
                        else if (phoneId.equals("siemens")) {
                            phoneId = System.getProperty("com.siemens.IMEI");
                        }
                        else {
                            phoneId = System.getProperty("phone.imei");
                        }
                    }
                    else if ((phoneId = System.getProperty("com.sonyericsson.imei")) == null) {
                        phoneId = System.getProperty("com.sonyericsson.IMEI");
                    }
                    final String imei = phoneId;
                    final long currentTimeMillis = System.currentTimeMillis();
                    boolean idFound;
                    // With no device id, an id kept in the id2 file is reused; failing that, a
                    // time token is made, and idFound stays false so the new id is saved later.
                    if (imei == null || imei.equals("")) {
                        if (Config.exists(String.valueOf(AppConfig.defaultRoot) + "KuGou/data/" + "id2")) {
                            idFound = true;
                            final int[] length;
                            final InputStream in = Config.openFile(String.valueOf(AppConfig.defaultRoot) + "KuGou/data/" + "id2", length = new int[1]);
                            if (in == null) {
                                phoneId = "" + MainCanvas.timeToken(currentTimeMillis);
                                idFound = false;
                            }
                            else {
                                // The buffer is sized from the length that Config.openFile reports
                                // in length[0]; readFully fills it.
                                final byte[] buffer = new byte[length[0]];
                                try {
                                    new DataInputStream(in).readFully(buffer);
                                    in.close();
                                    phoneId = new String(buffer, "UTF-8");
                                }
                                catch (IOException ex) {
                                    phoneId = "" + MainCanvas.timeToken(currentTimeMillis);
                                    idFound = false;
                                }
                            }
                        }
                        else {
                            phoneId = "" + MainCanvas.timeToken(currentTimeMillis);
                            idFound = false;
                        }
                    }
                    else {
                        idFound = true;
                        phoneId = imei;
                    }
                    // Only this encoded form of the id goes into the records; the raw id is
                    // written to the id2 file only when it was freshly made, never when the device
                    // reported one.
                    final String encodeId = MainCanvas.encodeId(MainCanvas.hashId(phoneId), 31);
                    final String model = MainCanvas.phoneModel;
                    // userInfo1 gets key=value pairs joined by '&', while userInfo2 below gets the
                    // id, time, 205 and 0 run together without the model.
                    final byte[] bytes = ("UID=" + encodeId + "&D=" + currentTimeMillis + "&V=" + 205 + "&M=" + model + "&INFO=" + 0).getBytes();
                    // RMS record ids start at 1, so an existing first record is overwritten in
                    // place instead of a new one being added.
                    if (store.getNumRecords() == 0) {
                        store.addRecord(bytes, 0, bytes.length);
                    }
                    else {
                        store.setRecord(1, bytes, 0, bytes.length);
                    }
                    store.closeRecordStore();
                    final RecordStore store2 = RecordStore.openRecordStore("userInfo2", true);
                    final byte[] bytes2 = (encodeId + currentTimeMillis + 205 + 0).getBytes();
                    if (store2.getNumRecords() == 0) {
                        store2.addRecord(bytes2, 0, bytes2.length);
                    }
                    else {
                        store2.setRecord(1, bytes2, 0, bytes2.length);
                    }
                    store2.closeRecordStore();
                    if (!idFound) {
                        final String dataDir = String.valueOf(AppConfig.defaultRoot) + "KuGou/data/";
                        Config.writeFile(dataDir + "id2", phoneId.getBytes("UTF-8"));
                    }
                }
                catch (RecordStoreFullException ex) {
                    ex.printStackTrace();
                }
                catch (RecordStoreNotFoundException ex) {
                    ex.printStackTrace();
                }
                catch (RecordStoreException ex) {
                    ex.printStackTrace();
                }
                catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public static void setSignCheck(final boolean flag) {
        if (PlayerStorage.signStore.initRecords(2)) {
            PlayerStorage.signStore.writeBoolean(1, false);
        }
    }

    /**
     * A single record means no flag was ever written, and that case reads as true.
     */
    public static void loadSignCheck() {
        if (PlayerStorage.signStore.initRecords(2)) {
            try {
                if (PlayerStorage.signStore.store.getNumRecords() == 1) {
                    AppConfig.signChecked = true;
                }
                else {
                    AppConfig.signChecked = PlayerStorage.signStore.readBoolean(1);
                }
            }
            catch (RecordStoreNotOpenException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns {month, day} in the order saveUpdateDate stores them, or {0, 0} when the store does
     * not open, holds only one record or reports that it is not open.
     */
    public static int[] loadUpdateDate() {
        final int[] date = new int[2];
        if (PlayerStorage.updateStore.initRecords(3)) {
            try {
                if (PlayerStorage.updateStore.store.getNumRecords() != 1) {
                    date[0] = PlayerStorage.updateStore.readInt(1);
                    date[1] = PlayerStorage.updateStore.readInt(2);
                }
            }
            catch (RecordStoreNotOpenException ex) {
                return date;
            }
        }
        return date;
    }

    public static void saveUpdateDate(final int month, final int day) {
        if (PlayerStorage.updateStore.initRecords(3)) {
            PlayerStorage.updateStore.writeInt(1, month);
            PlayerStorage.updateStore.writeInt(2, day);
        }
    }

    /**
     * The first-run defaults are only assigned, never written back, so the store keeps its single
     * record and this branch repeats until saveSettings runs.
     */
    public static void loadSettings() {
        if (PlayerStorage.playerStore.initRecords(11)) {
            try {
                if (PlayerStorage.playerStore.store.getNumRecords() == 1) {
                    AppConfig.volume = 50;
                    AppConfig.playMode = 1;
                    AppConfig.playOrder = 0;
                    AppConfig.restoreState = true;
                    AppConfig.skinId = 2;
                    AppConfig.autoPlay = false;
                    AppConfig.scrollMode = 0;
                    AppConfig.sortOrder = 0;
                    AppConfig.currentRoot = "/";
                    // Equals what the stored-settings branch computes from the defaults above with
                    // isNightMode false: flag 0 from playMode 1, flag 4 from restoreState, flag 5
                    // from skinId 2, flag 9 from sortOrder 0 and flag 11 from scrollMode 0.
                    AppConfig.menuEnabled = new boolean[] { true, false, false, false, true, true, false, false, false, true, false, true, false, false, false };
                    AppConfig.hasNetwork = true;
                    return;
                }
                AppConfig.volume = PlayerStorage.playerStore.readInt(1);
                AppConfig.playMode = PlayerStorage.playerStore.readInt(2);
                AppConfig.playOrder = PlayerStorage.playerStore.readInt(3);
                AppConfig.restoreState = PlayerStorage.playerStore.readBoolean(4);
                AppConfig.skinId = PlayerStorage.playerStore.readInt(5);
                AppConfig.autoPlay = PlayerStorage.playerStore.readBoolean(6);
                AppConfig.scrollMode = PlayerStorage.playerStore.readInt(7);
                AppConfig.sortOrder = PlayerStorage.playerStore.readInt(8);
                AppConfig.currentRoot = new String(PlayerStorage.playerStore.readChars(9));
                // Fifteen flags derived from the values just read, not stored; for example
                // playMode 2 sets flag 2 and clears flags 0, 1 and 3. isNightMode is used as it
                // stands, because no slot here holds it.
                AppConfig.menuEnabled = new boolean[] { AppConfig.playMode == 1, AppConfig.playMode == 0, AppConfig.playMode == 2, AppConfig.playMode == 3, AppConfig.restoreState, AppConfig.skinId == 2, AppConfig.skinId == 0, AppConfig.skinId == 1, AppConfig.autoPlay, AppConfig.sortOrder == 0, AppConfig.sortOrder == 1, AppConfig.scrollMode == 0, AppConfig.scrollMode == 1, AppConfig.scrollMode == 2, AppConfig.isNightMode };
                // Read after the flags, from slot 10; slots 1 to 10 match saveSettings one for
                // one.
                AppConfig.hasNetwork = PlayerStorage.playerStore.readBoolean(10);
            }
            catch (RecordStoreNotOpenException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Writes slots 1 to 10 in the layout loadSettings reads; the flag array is not stored because
     * loading rebuilds it. currentRoot must be non-null, since toCharArray is called on it.
     */
    public static void saveSettings() {
        if (PlayerStorage.playerStore.initRecords(11)) {
            PlayerStorage.playerStore.writeInt(1, AppConfig.volume);
            PlayerStorage.playerStore.writeInt(2, AppConfig.playMode);
            PlayerStorage.playerStore.writeInt(3, AppConfig.playOrder);
            PlayerStorage.playerStore.writeBoolean(4, AppConfig.restoreState);
            PlayerStorage.playerStore.writeInt(5, AppConfig.skinId);
            PlayerStorage.playerStore.writeBoolean(6, AppConfig.autoPlay);
            PlayerStorage.playerStore.writeInt(7, AppConfig.scrollMode);
            PlayerStorage.playerStore.writeInt(8, AppConfig.sortOrder);
            PlayerStorage.playerStore.writeChars(9, AppConfig.currentRoot.toCharArray());
            PlayerStorage.playerStore.writeBoolean(10, AppConfig.hasNetwork);
        }
    }

    /**
     * Playback state is restored only once: after reading, the slots are reset to their defaults,
     * so a later start does not restore it again unless savePlaylistState ran in between.
     */
    public static void loadPlaylistState() {
        if (PlayerStorage.stateStore.initRecords(6)) {
            try {
                if (PlayerStorage.stateStore.store.getNumRecords() == 1) {
                    // Defaults for a store never saved: stateMode 3, stateIndex -1, an empty
                    // title, and -1 for both position and time.
                    AppConfig.stateMode = 3;
                    AppConfig.stateIndex = -1;
                    AppConfig.lastTitle = "";
                    AppConfig.lastPosition = -1;
                    AppConfig.lastTime = -1L;
                    return;
                }
                AppConfig.stateMode = PlayerStorage.stateStore.readInt(1);
                AppConfig.stateIndex = PlayerStorage.stateStore.readInt(2);
                final char[] chars = PlayerStorage.stateStore.readChars(3);
                // A null read from slot 3 becomes an empty title.
                AppConfig.lastTitle = ((chars == null) ? "" : new String(chars));
                AppConfig.lastPosition = PlayerStorage.stateStore.readInt(4);
                AppConfig.lastTime = PlayerStorage.stateStore.readLong(5);
                // Writes back the first-run defaults except in slot 5, which gets 0 instead of -1,
                // so a second load after a restore sets lastTime to 0.
                PlayerStorage.stateStore.writeInt(1, 3);
                PlayerStorage.stateStore.writeInt(2, -1);
                PlayerStorage.stateStore.writeChars(3, "".toCharArray());
                PlayerStorage.stateStore.writeInt(4, -1);
                PlayerStorage.stateStore.writeLong(5, 0L);
            }
            catch (RecordStoreNotOpenException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Slot 5 takes the tick argument rather than AppConfig.lastTime; lastTitle must be non-null,
     * since toCharArray is called on it.
     */
    public static void savePlaylistState(final long tick) {
        if (PlayerStorage.stateStore.initRecords(6)) {
            PlayerStorage.stateStore.writeInt(1, AppConfig.stateMode);
            PlayerStorage.stateStore.writeInt(2, AppConfig.stateIndex);
            PlayerStorage.stateStore.writeChars(3, AppConfig.lastTitle.toCharArray());
            PlayerStorage.stateStore.writeInt(4, AppConfig.lastPosition);
            PlayerStorage.stateStore.writeLong(5, tick);
        }
    }
}
