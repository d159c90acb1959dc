import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ServerUtil
{
	static HttpConnector downloader;
	static String oem;
	static String channel;
	static String productId;

	public static String loadUserInfo(int returnCode)
	{
		String userInfo = null;
		String userInfo2 = null;
		RecordStore store = null;
		try
		{
			if(returnCode == 0)
			{
				store = RecordStore.openRecordStore("userInfo1",
						false);
				int count = store.getNumRecords();
				if(count != 0)
				{
					userInfo = new String(store.getRecord(1));
				}
				store.closeRecordStore();
				if(userInfo == null)
				{
					return null;
				}
				else
				{
					return userInfo;
				}
			}
			else
			{
				store = RecordStore.openRecordStore("userInfo2",
						false);
				int count = store.getNumRecords();
				if(count != 0)
				{
					userInfo2 = new String(store.getRecord(1));
				}
				store.closeRecordStore();
				if(userInfo2 == null)
				{
					return null;
				}
				else
				{
					return userInfo2;
				}
			}
		}
		catch(RecordStoreFullException _ex)
		{
			_ex.printStackTrace();
		}
		catch(RecordStoreNotFoundException _ex)
		{
			_ex.printStackTrace();
		}
		catch(RecordStoreException _ex)
		{
			_ex.printStackTrace();
		}
		return null;
	}

	public static String signRequest(int returnCode)
	{
		Md5Helper md5Helper = new Md5Helper();
		String temp = new StringBuffer()
				.append(loadUserInfo(1))
				.append(returnCode)
				.append(oem)
				.append(productId).toString();

		String result = md5Helper.hash( "YOUR_SIGN_SALT"
				+ temp.toLowerCase() );
		return result;
	}

	public static String buildSearchUrl(String keyword,
			String currentPlaying) throws ConnectionNotFoundException
	{
		String url, param1, param2;
		if(keyword == null)
		{
			return "参数不完整";
		}
		System.out.println("设置彩铃:" + keyword + ","
				+ currentPlaying);
		url = "http://api.player.example/Search.aspx?";
		param1 = "S="
				+ UrlEncoder.encode(keyword.trim(), "UTF-8");
		if((currentPlaying != null) && (currentPlaying.trim().length() != 0))
		{
			param1 += "+" + UrlEncoder.encode(currentPlaying.trim(),
					"UTF-8");
		}
		param2 = new StringBuffer().append("&")
				.append(loadUserInfo(0)).append("&P=")
				.append(productId).append("&O=").append(oem)
				.append("&K=").append(signRequest(2))
				.toString();
		url = url + param1 + param2;
		openPlatformUrl(url, KuGouPlayer.instance);
		return url;
	}

	public static void sendAdvice() throws ConnectionNotFoundException
	{
		String url;
		String param;
		url = "http://api.player.example/Advice.aspx?";
		param = new StringBuffer().append(loadUserInfo(0))
				.append("&P=").append(productId).append("&O=")
				.append(oem).append("&K=")
				.append(signRequest(4)).toString();
		url = url + param;
		openPlatformUrl(url, KuGouPlayer.instance);
	}

	public static void reportAd(String adId) throws ConnectionNotFoundException
	{
		String url;
		String param;
		url = "http://api.player.example/ad.aspx?";
		param = new StringBuffer().append(loadUserInfo(0))
				.append("&A=").append(3).append("&O=")
				.append(oem).append("&K=").append(signRequest(3))
				.append("&P=").append(productId).append("&R=")
				.append(adId).toString();
		url = url + param;
		openPlatformUrl(url, KuGouPlayer.instance);
	}

	public static void checkUpdate(int id, boolean forced)
	{
		int[] date;
		TimeZone timezone;
		if(!forced)
		{
			date = SettingsStore.loadUpdateDate();
			timezone = TimeZone.getDefault();
			Calendar now = Calendar.getInstance(timezone);
			if(now.get(2) == date[0]
					&& now.get(5) == date[1])
			{
				return;
			}
			System.out.println("月:"
					+ now.get(2)
					+ "日:"
					+ now.get(5));
			SettingsStore.saveUpdateDate(now.get(2), now.get(5));
		}
		System.out.println("更新！！！");

		if(downloader != null)
		{
			downloader.forceClose();
		}
		else
		{
			downloader = new HttpConnector();
		}
		Thread temp = new Thread(new UpdateChecker(203));
		temp.start();
	}

	public static void openPlatformUrl(String url,
			MIDlet instance) throws ConnectionNotFoundException
	{
		try
		{
			instance.platformRequest(url.toLowerCase());
		}
		catch(SecurityException e)
		{
		}
	}

	public static String extractDigits(String number)
	{
		StringBuffer digits = new StringBuffer();
		for(int i = 0; i < number.length(); i++)
		{
			char currentChar = number.charAt(i);
			if(currentChar >= '0' && currentChar <= '9')
			{
				digits.append(currentChar);
			}
		}
		return digits.toString();
	}

	static String getPlatform()
	{
		String temp = null;
		String phone = null;
		temp = System.getProperty("microedition.platform");
		if(temp.startsWith("SonyEricsson")
				|| temp.startsWith("Nokia"))
		{
			int index = temp.lastIndexOf('/');
			phone = temp.substring(0, index);
		}
		else
		{
			phone = temp;
		}
		return phone;
	}

	static String encodeBase31(String number, int base)
	{
		if(number == null)
		{
			return null;
		}

		String alphabet = "089akmgxjrshynopqf57i1d23tvwbcz";
		String result = "";
		long num = 0;

		num = Long.parseLong(number);
		if(num <= 0)
		{
			return null;
		}
		// digits are emitted least significant first
		while(num > 30)
		{
			int mod = (int) (num % 31);
			result += alphabet.charAt(mod);
			num = (long) (num / 31);
		}

		result += alphabet.charAt((int) num);
		return result;
	}

	/**
	 * 加载平台OEM标记
	 * 
	 * @param oemFile
	 */
	public static void loadOem(String oemFile)
	{
		byte[] oembuffer;
		InputStream in;
		in = "酷".getClass().getResourceAsStream(
				"/" + oemFile);
		if(in == null)
		{
			oem = "wap";
		}
		else
		{
			try
			{
				oembuffer = new byte[in.available()];
				in.read(oembuffer);
				oem = new String(oembuffer, "UTF-8");
			}
			catch(IOException e)
			{
				oem = "wap";
				return;
			}
		}
		System.out.println("OEM:" + oem);
	}

	// pads the value to 16 digits with random digits seeded by the value itself
	public static long generateId(long time)
	{
		int zeros = 1;
		int len = String.valueOf(time).length();
		long head = time;
		long tail = 0;
		Random random = new Random(time);
		int tailLen = 16 - len;
		for(int i = tailLen; i > 0; i--)
		{
			zeros *= 10;
		}
		int rand = random.nextInt();
		rand = (rand >>> 1) % zeros;
		tail = rand;
		long result = head * zeros + tail;
		return result;
	}
}
