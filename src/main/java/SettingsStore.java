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

				long time = System.currentTimeMillis();

				time = time / 1000;
				time = time * 1000000 + 62170963200000000L;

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

				String digits = ServerUtil.extractDigits(phoneId);
				String encodedId = ServerUtil.encodeBase31(digits, 31);
				String model = ServerUtil.getPlatform();
				String data = ("UID=" + encodedId + "&D=" + time + "&V=" + version + "&M=" + model + "&INFO=" + 0);
				byte[] userInfo = data.getBytes();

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

	public static void loadSignCheck()
	{
		if(signStore.initRecords(2))
		{
			try
			{
				if(signStore.store.getNumRecords() == 1)
				{
					AppConfig.vibrate = true;
				}
				else
				{
					AppConfig.vibrate = signStore.readBoolean(1);
				}
			}
			catch(RecordStoreNotOpenException e)
			{
				e.printStackTrace();
			}
		}
	}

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
				AppConfig.listOffset = 50;
				AppConfig.cursorX = 1;
				AppConfig.cursorY = 0;
				AppConfig.touchY = 0;
				AppConfig.keyLocked = true;
				AppConfig.touchX = 2;
				AppConfig.needsLayout = false;
				AppConfig.timerCount = 0;
				AppConfig.fontSize = 0;
				AppConfig.rootPath = "/";
				AppConfig.menuFlags = (new boolean[] {
						true, false, false, false, true,
						true, false, false, true, false, false,
						true, false, true, false, false, false
				});
				AppConfig.updateChecked = true;
			}
			else
			{
				AppConfig.listOffset = playerStore.readInt(1);
				AppConfig.cursorX = playerStore.readInt(2);
				AppConfig.cursorY = playerStore.readInt(3);
				AppConfig.touchY = playerStore.readInt(4);
				AppConfig.keyLocked = playerStore
						.readBoolean(5);
				AppConfig.touchX = playerStore.readInt(6);
				AppConfig.needsLayout = playerStore
						.readBoolean(7);
				AppConfig.timerCount = playerStore.readInt(8);
				AppConfig.fontSize = playerStore.readInt(9);
				AppConfig.rootPath = new String(
						playerStore.readChars(10));
				AppConfig.menuFlags = (new boolean[] {
						AppConfig.cursorX == 1,
						AppConfig.cursorX == 0,
						AppConfig.cursorX == 2,
						AppConfig.cursorX == 3,
						AppConfig.keyLocked,
						AppConfig.touchX == 2,
						AppConfig.touchX == 0,
						AppConfig.touchX == 1,
						AppConfig.touchY == 0,
						AppConfig.touchY == 2,
						AppConfig.needsLayout,
						AppConfig.fontSize == 0,
						AppConfig.fontSize == 1,
						AppConfig.timerCount == 0,
						AppConfig.timerCount == 1,
						AppConfig.timerCount == 2,
						AppConfig.downloading
				});
				AppConfig.updateChecked = playerStore
						.readBoolean(11);
			}
		}
		catch(RecordStoreNotOpenException e)
		{
			e.printStackTrace();
		}
	}

	public static void saveSettings()
	{
		if(!playerStore.initRecords(12))
			return;
		playerStore.writeInt(1, AppConfig.listOffset);
		playerStore.writeInt(2, AppConfig.cursorX);
		playerStore.writeInt(3, AppConfig.cursorY);
		playerStore.writeInt(4, AppConfig.touchY);
		playerStore
				.writeBoolean(5, AppConfig.keyLocked);
		playerStore.writeInt(6, AppConfig.touchX);
		playerStore
				.writeBoolean(7, AppConfig.needsLayout);
		playerStore.writeInt(8, AppConfig.timerCount);
		playerStore.writeInt(9, AppConfig.fontSize);
		System.out.println("Save Lyrics Path:"
				+ AppConfig.rootPath);
		playerStore.writeChars(10,
				AppConfig.rootPath.toCharArray());
		playerStore
				.writeBoolean(11, AppConfig.updateChecked);
	}

	public static void loadPlaylistState()
	{
		if(!stateStore.initRecords(6))
			return;
		try
		{
			if(stateStore.store.getNumRecords() == 1)
			{
				AppConfig.itemHeight = 3;
				AppConfig.lineHeight = -1;
				AppConfig.lastPath = "";
				AppConfig.lastIndex = -1;
				AppConfig.lastTick = -1L;

			}
			else
			{
				AppConfig.itemHeight = stateStore.readInt(1);
				AppConfig.lineHeight = stateStore.readInt(2);
				char path[] = stateStore.readChars(3);
				AppConfig.lastPath = path != null ? new String(path) : "";
				AppConfig.lastIndex = stateStore.readInt(4);
				AppConfig.lastTick = stateStore.readLong(5);
			}

			System.out.println("-------------------lastList:"
					+ AppConfig.lastPath);
			System.out.println("-------------------lastIndex:"
					+ AppConfig.lastIndex);
			System.out.println("-------------------lastTime:"
					+ AppConfig.lastTick);

		}
		catch(RecordStoreNotOpenException e)
		{
			e.printStackTrace();
		}
	}

	public static void savePlaylistState(long tick)
	{
		if(stateStore.initRecords(6))
		{
			stateStore.writeInt(1, AppConfig.itemHeight);
			stateStore.writeInt(2, AppConfig.lineHeight);
			stateStore.writeChars(3,
					AppConfig.lastPath.toCharArray());
			stateStore.writeInt(4, AppConfig.lastIndex);
			stateStore.writeLong(5, tick);
		}

		System.out.println("-------------------saveList:"
				+ AppConfig.lastPath);
		System.out.println("-------------------saveIndex:"
				+ AppConfig.lastIndex);
		System.out.println("-------------------saveTime:"
				+ tick);

	}

}
