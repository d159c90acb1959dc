/*
 * Persists player settings, last-playback state, the daily update-check date, a sign-check flag
 * and the device identity in record stores, copying values between them and static AppConfig
 * fields. Each load and save first calls initRecords with a record count; loads treat a store
 * holding exactly one record as never written and apply defaults. Every field has a fixed record
 * index, and each load reads the index its matching save writes. saveUserInfo writes the userInfo1
 * and userInfo2 stores that ServerUtil reads.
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

/**
 * @说明: 设置管理器
 */
public final class SettingsStore
{
	private static RmsStore playerStore = new RmsStore(
			"kugou_player");
	private static RmsStore stateStore = new RmsStore(
			"kugou_state");
	private static RmsStore versionStore = new RmsStore(
			"kugou_version");

	private static RmsStore updateStore = new RmsStore(
			"kugou_update");
	private static RmsStore signStore = new RmsStore(
			"kugou_signcheck");

	/**
	 * Runs its body only when record 1 of the version store differs from 203; it stores 203 first,
	 * so later calls with the same version return at once. It then derives a device id, builds
	 * both user-info records from it and a timestamp, and stores them.
	 */
	public static void saveUserInfo()
	{
		if(versionStore.initRecords(2))
		{
			if(203 != versionStore.readInt(1))
			{
				System.out.println("!@#!@#@$@#$@#!$@#!%$@#$@#!$@!#$@#! 更新用户数据!!");
				versionStore.writeInt(1, 203);
			}
			else
				return;
			int version = 203;
			try
			{
				RecordStore store = RecordStore.openRecordStore("userInfo1", true);
				FileUtil fileUtil = new FileUtil();
				int infoFlag = 1;
				byte buffer[] = null;
				int bufferLength[] = null;				
				String phoneId = null;
				String tempId = null;
				String platform = ServerUtil.getPlatform();
				// For the two recognized platform prefixes, vendor system properties are tried in
				// turn for a device identifier; any other platform gets none.
				if(platform.startsWith("SonyEricsson"))
				{
					tempId = System.getProperty("com.sonyericsson.imei");
					if(tempId == null)
					{
						tempId = System
								.getProperty("com.sonyericsson.IMEI");
					}
					phoneId = tempId;
				}
				else if(platform.startsWith("Nokia"))
				{
					tempId = System.getProperty("phone.imei");
					if(tempId == null || "".equals(tempId))
					{
						tempId = System.getProperty("com.nokia.IMEI");
					}
					if(tempId == null || "".equals(tempId))
					{
						tempId = System.getProperty("com.nokia.mid.imei");
					}
					phoneId = tempId;
				}
				else
				{
					phoneId = null;
				}

				// Whole seconds scaled by 1,000,000 plus a fixed constant; this value is both the
				// D= field and the seed for a generated id.
				long time = System.currentTimeMillis();

				time = time / 1000;
				time = time * 1000000 + 62170963200000000L;

				// Null and empty both become "", so the single check below covers both.
				if(phoneId == null)
				{
					phoneId = "";
				}
				else if(phoneId.equals(""))
				{
					phoneId = "";
				}

				// without an IMEI, reuse the stored id or generate a new one
				if("".equals(phoneId))
				{
					// A saved id file is read back in full; if reading fails, a new id is
					// generated, and infoFlag 0 marks it to be written to that file at the end.
					if(FileUtil.exists(AppConfig.defaultDrive
							+ "KuGou/data/" + "id"))
					{
						infoFlag = 1;
						bufferLength = new int[1];					 	
						InputStream in = FileUtil
								.openInputStream(AppConfig.defaultDrive
										+ "KuGou/data/"
										+ "id", bufferLength);
						buffer = new byte[bufferLength[0]];
						try
						{
							new DataInputStream(in).readFully(buffer);
							phoneId = new String(buffer, "UTF-8");
							in.close();
						}
						catch(IOException e)
						{
							phoneId = "" + ServerUtil.generateId(time);
							infoFlag = 0;
						}
					}
					else
					{
						phoneId = "" + ServerUtil.generateId(time);
						infoFlag = 0;
					}
				}

				// Only the digits of the id are kept before base-31 encoding into the UID; a
				// generated id is already all digits.
				String digits = ServerUtil.extractDigits(phoneId);
				String encodedId = ServerUtil.encodeBase31(digits, 31);
				String model = ServerUtil.getPlatform();
				// Query-string form that ServerUtil appends directly into request URLs.
				String data = ("UID=" + encodedId + "&D=" + time + "&V=" + version + "&M=" + model + "&INFO=" + 0);
				byte[] userInfo = data.getBytes();

				// Record 1 is added on the first save and overwritten afterwards, since
				// loadUserInfo always reads record 1.
				if(store.getNumRecords() == 0)
				{
					store.addRecord(userInfo, 0, userInfo.length);
				}
				else
				{
					store.setRecord(1, userInfo, 0, userInfo.length);
				}
				store.closeRecordStore();

				store = RecordStore.openRecordStore("userInfo2", true);
				// Same fields run together without separators; signRequest hashes this string.
				String data2 = (encodedId + time + version + 0);
				byte[] userInfo2 = data2.getBytes();
				if(store.getNumRecords() == 0)
				{
					store.addRecord(userInfo2, 0, userInfo2.length);
				}
				else
				{
					store.setRecord(1, userInfo2, 0, userInfo2.length);
				}
				store.closeRecordStore();

				// The id file is written only for a newly generated id, and only after both record
				// stores have been updated.
				if(infoFlag == 0)
				{
					FileUtil.writeFile(AppConfig.defaultDrive
							+ "KuGou/data/" + "id", phoneId
									.getBytes("UTF-8"));
				}
			}
			catch(RecordStoreFullException e)
			{
				e.printStackTrace();
			}
			catch(RecordStoreNotFoundException e)
			{
				e.printStackTrace();
			}
			catch(RecordStoreException e)
			{
				e.printStackTrace();
			}
			catch(UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
	}

	public static void setSignCheck(boolean flag)
	{
		if(signStore.initRecords(2))
		{
			signStore.writeBoolean(1, flag);
		}
	}

	/**
	 * A store with exactly one record yields true; otherwise the flag comes from record 1.
	 */
	public static void loadSignCheck()
	{
		if(signStore.initRecords(2))
		{
			try
			{
				if(signStore.store.getNumRecords() == 1)
				{
					AppConfig.skipLoadOnInterrupt = true;
				}
				else
				{
					AppConfig.skipLoadOnInterrupt = signStore.readBoolean(1);
				}
			}
			catch(RecordStoreNotOpenException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns {month, day} from records 1 and 2, or {0, 0} when the store has exactly one record,
	 * fails to initialize or is not open.
	 */
	public static int[] loadUpdateDate()
	{
		int[] date = new int[2];
		if(updateStore.initRecords(3))
		{
			try
			{
				if(updateStore.store.getNumRecords() != 1)
				{
					date[0] = updateStore.readInt(1);
					date[1] = updateStore.readInt(2);
				}
			}
			catch(RecordStoreNotOpenException e)
			{
				return date;
			}
		}
		return date;
	}

	public static void saveUpdateDate(int month, int day)
	{
		if(updateStore.initRecords(3))
		{
			updateStore.writeInt(1, month);
			updateStore.writeInt(2, day);
		}
	}

	public static void loadSettings()
	{
		if(!playerStore.initRecords(12))
			return;
		try
		{
			if(playerStore.store.getNumRecords() == 1)
			{
				AppConfig.volume = 50;
				AppConfig.playMode = 1;
				AppConfig.lyricDisplayMode = 0;
				AppConfig.backgroundMode = 0;
				AppConfig.autoDownloadLyrics = true;
				AppConfig.lyricType = 2;
				AppConfig.autoPlay = false;
				AppConfig.backlightMode = 0;
				AppConfig.connectionMode = 0;
				AppConfig.lyricFolder = "/";
				// Seventeen flags in the order built below: four play modes, auto lyrics, three
				// lyric types, two background modes, auto play, two connection modes, three
				// backlight modes and the sleep timer; these defaults match playMode 1, lyricType
				// 2 and modes 0.
				AppConfig.menuFlags = (new boolean[] {
						true, false, false, false, true,
						true, false, false, true, false, false,
						true, false, true, false, false, false
				});
				AppConfig.warnBeforeNetwork = true;
			}
			else
			{
				AppConfig.volume = playerStore.readInt(1);
				AppConfig.playMode = playerStore.readInt(2);
				AppConfig.lyricDisplayMode = playerStore.readInt(3);
				AppConfig.backgroundMode = playerStore.readInt(4);
				AppConfig.autoDownloadLyrics = playerStore
						.readBoolean(5);
				AppConfig.lyricType = playerStore.readInt(6);
				AppConfig.autoPlay = playerStore
						.readBoolean(7);
				AppConfig.backlightMode = playerStore.readInt(8);
				AppConfig.connectionMode = playerStore.readInt(9);
				AppConfig.lyricFolder = new String(
						playerStore.readChars(10));
				// Rebuilt from the loaded values instead of being read, so it always agrees with
				// them; the last entry takes the current sleepTimerArmed.
				AppConfig.menuFlags = (new boolean[] {
						AppConfig.playMode == 1,
						AppConfig.playMode == 0,
						AppConfig.playMode == 2,
						AppConfig.playMode == 3,
						AppConfig.autoDownloadLyrics,
						AppConfig.lyricType == 2,
						AppConfig.lyricType == 0,
						AppConfig.lyricType == 1,
						AppConfig.backgroundMode == 0,
						AppConfig.backgroundMode == 2,
						AppConfig.autoPlay,
						AppConfig.connectionMode == 0,
						AppConfig.connectionMode == 1,
						AppConfig.backlightMode == 0,
						AppConfig.backlightMode == 1,
						AppConfig.backlightMode == 2,
						AppConfig.sleepTimerArmed
				});
				AppConfig.warnBeforeNetwork = playerStore
						.readBoolean(11);
			}
		}
		catch(RecordStoreNotOpenException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes record slots 1 to 11 in the same layout loadSettings reads; menuFlags is not stored,
	 * since loading derives it.
	 */
	public static void saveSettings()
	{
		if(!playerStore.initRecords(12))
			return;
		playerStore.writeInt(1, AppConfig.volume);
		playerStore.writeInt(2, AppConfig.playMode);
		playerStore.writeInt(3, AppConfig.lyricDisplayMode);
		playerStore.writeInt(4, AppConfig.backgroundMode);
		playerStore
				.writeBoolean(5, AppConfig.autoDownloadLyrics);
		playerStore.writeInt(6, AppConfig.lyricType);
		playerStore
				.writeBoolean(7, AppConfig.autoPlay);
		playerStore.writeInt(8, AppConfig.backlightMode);
		playerStore.writeInt(9, AppConfig.connectionMode);
		System.out.println("Save Lyrics Path:"
				+ AppConfig.lyricFolder);
		playerStore.writeChars(10,
				AppConfig.lyricFolder.toCharArray());
		playerStore
				.writeBoolean(11, AppConfig.warnBeforeNetwork);
	}

	public static void loadPlaylistState()
	{
		if(!stateStore.initRecords(6))
			return;
		try
		{
			// Fresh-store defaults: screen 3 and no last list (kind -1, empty path, index -1, time
			// -1).
			if(stateStore.store.getNumRecords() == 1)
			{
				AppConfig.lastScreen = 3;
				AppConfig.lastListKind = -1;
				AppConfig.lastList = "";
				AppConfig.lastIndex = -1;
				AppConfig.lastTime = -1L;

			}
			else
			{
				AppConfig.lastScreen = stateStore.readInt(1);
				AppConfig.lastListKind = stateStore.readInt(2);
				char path[] = stateStore.readChars(3);
				// A missing path record reads as null and becomes "".
				AppConfig.lastList = path != null ? new String(path) : "";
				AppConfig.lastIndex = stateStore.readInt(4);
				AppConfig.lastTime = stateStore.readLong(5);
			}

			System.out.println("-------------------lastList:"
					+ AppConfig.lastList);
			System.out.println("-------------------lastIndex:"
					+ AppConfig.lastIndex);
			System.out.println("-------------------lastTime:"
					+ AppConfig.lastTime);

		}
		catch(RecordStoreNotOpenException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Stores the caller's tick as the playback time, not AppConfig.lastTime; the log lines print
	 * even when the store could not be initialized.
	 */
	public static void savePlaylistState(long tick)
	{
		if(stateStore.initRecords(6))
		{
			stateStore.writeInt(1, AppConfig.lastScreen);
			stateStore.writeInt(2, AppConfig.lastListKind);
			stateStore.writeChars(3,
					AppConfig.lastList.toCharArray());
			stateStore.writeInt(4, AppConfig.lastIndex);
			stateStore.writeLong(5, tick);
		}

		System.out.println("-------------------saveList:"
				+ AppConfig.lastList);
		System.out.println("-------------------saveIndex:"
				+ AppConfig.lastIndex);
		System.out.println("-------------------saveTime:"
				+ tick);

	}

}
