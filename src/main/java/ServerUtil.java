/*
 * Static helpers that build signed request URLs for the remote service and pass them to the
 * MIDlet's platformRequest, plus the identity and device data those URLs carry. loadUserInfo gives
 * the query parameters (slot 0) or the raw fields signRequest hashes (slot 1), both read from
 * record stores that SettingsStore.saveUserInfo writes. signRequest also mixes in the static oem
 * and productId, so their current values shape every K= parameter.
 */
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
	/**
	 * Created on the first checkUpdate; later checks force-close it instead of replacing it.
	 */
	static HttpConnector downloader;
	static String oem;
	static String channel;
	static String productId;

	/**
	 * Reads record 1 of userInfo1 for slot 0 and of userInfo2 for any other slot, decoded with the
	 * default charset. Returns null when the store is empty or on any record store error,
	 * including a missing store, since it is opened without create.
	 */
	public static String loadUserInfo(int slot)
	{
		String userInfo = null;
		String userInfo2 = null;
		RecordStore store = null;
		try
		{
			if(slot == 0)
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

	/**
	 * Builds the K= value: a fixed prefix plus the lowercased concatenation of userInfo2's record,
	 * the action code, oem and productId, hashed by Md5Helper. Callers pass 2 for search, 3 for ad
	 * reports, 4 for advice and 7 for recommendations; a null record is appended as the text
	 * "null".
	 */
	public static String signRequest(int action)
	{
		Md5Helper md5Helper = new Md5Helper();
		String fields = new StringBuffer()
				.append(loadUserInfo(1))
				.append(action)
				.append(oem)
				.append(productId).toString();

		return md5Helper.hash( "YOUR_SIGN_SALT"
				+ fields.toLowerCase() );
	}

	public static String buildSearchUrl(String keyword,
			String artist) throws ConnectionNotFoundException
	{
		String url, query, params;
		// A null keyword returns a message string instead of a URL and opens nothing.
		if(keyword == null)
		{
			return "参数不完整";
		}
		System.out.println("设置彩铃:" + keyword + ","
				+ artist);
		url = "http://api.player.example/Search.aspx?";
		query = "S="
				+ UrlEncoder.encode(keyword.trim(), "UTF-8");
		// A non-blank artist is appended after a '+', so S= carries the encoded keyword, then the
		// artist; user info, product, OEM and an action-2 signature follow.
		if((artist != null) && (artist.trim().length() != 0))
		{
			query += "+" + UrlEncoder.encode(artist.trim(),
					"UTF-8");
		}
		params = new StringBuffer().append("&")
				.append(loadUserInfo(0)).append("&P=")
				.append(productId).append("&O=").append(oem)
				.append("&K=").append(signRequest(2))
				.toString();
		url = url + query + params;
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

	public static void checkUpdate(int version, boolean forced)
	{
		int[] date;
		TimeZone timezone;
		// Unless forced, checks at most once per calendar day by comparing today's month and day
		// with the stored pair and saving today before going on; the {0, 0} returned when nothing
		// is stored never matches, since DAY_OF_MONTH starts at 1.
		if(!forced)
		{
			date = SettingsStore.loadUpdateDate();
			timezone = TimeZone.getDefault();
			Calendar now = Calendar.getInstance(timezone);
			if(now.get(Calendar.MONTH) == date[0]
					&& now.get(Calendar.DAY_OF_MONTH) == date[1])
			{
				return;
			}
			System.out.println("月:"
					+ now.get(Calendar.MONTH)
					+ "日:"
					+ now.get(Calendar.DAY_OF_MONTH));
			SettingsStore.saveUpdateDate(now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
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
		new Thread(new UpdateChecker(203)).start();
	}

	public static void openPlatformUrl(String url,
			MIDlet instance) throws ConnectionNotFoundException
	{
		// The whole URL, encoded and signed parts included, is lowercased; a SecurityException
		// from platformRequest is swallowed, while ConnectionNotFoundException reaches the caller.
		try
		{
			instance.platformRequest(url.toLowerCase());
		}
		catch(SecurityException e)
		{
		}
	}

	/**
	 * Keeps ASCII digits in order, e.g. "35-12 ab9" gives "35129"; input with no digits gives an
	 * empty string.
	 */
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
		String platform = null;
		String phone = null;
		platform = System.getProperty("microedition.platform");
		// For these two prefixes everything from the last '/' on is dropped; other platform
		// strings are returned whole.
		if(platform.startsWith("SonyEricsson")
				|| platform.startsWith("Nokia"))
		{
			int index = platform.lastIndexOf('/');
			phone = platform.substring(0, index);
		}
		else
		{
			phone = platform;
		}
		return phone;
	}

	/**
	 * Writes the value in base 31, using the alphabet's characters as digits; returns null for
	 * null input or a value of zero or less. E.g. 100 = 3*31 + 7 gives the character at index 7,
	 * then the one at index 3.
	 */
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
			num = num / 31;
		}

		// What remains is below 31, so it is a valid index and becomes the most significant
		// character.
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
		// A missing resource or a read error falls back to "wap"; otherwise one read sized by
		// available() is decoded as UTF-8.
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
		// E.g. a 10-digit time gives tailLen 6 and zeros 1,000,000, so the result is
		// time*1,000,000 plus a value in 0..999,999.
		int tailLen = 16 - len;
		for(int i = tailLen; i > 0; i--)
		{
			zeros *= 10;
		}
		int rand = random.nextInt();
		// The unsigned shift clears the sign bit, so the remainder is never negative.
		rand = (rand >>> 1) % zeros;
		tail = rand;
		long result = head * zeros + tail;
		return result;
	}
}
