/*
 * Static helpers for the app's file roots and default folders, path strings, audio type lookup,
 * text handling, time display, a status timer and song tags. Most of the state they touch lives in
 * static AppConfig fields. initDefaultPaths fills rootPaths, defaultRoot and currentRoot, and
 * isFileWritable then relies on defaultRoot. loadSongInfo reads tags through LyricParser first and
 * then, through readMediaTags, from the platform Player, so media tags are applied last.
 * startTimedStatus arms the status timer, each tickStatus call advances it, and clearStatus resets
 * it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.MetaDataControl;

public final class AppUtils
{
	/**
	 * Cache and scratch fields for getCurrentTimeText only: the zone is looked up on the first
	 * call, and the other three are overwritten on every call.
	 */
	private static TimeZone timeZone;
	private static Calendar calendar;
	private static int hour;
	private static int minute;
	/**
	 * Model names checked by isBlockedModel; each is lowercased before it is searched for.
	 */
	private static final String[] phoneModels = { "K600", "K608", "V600", "K750", "D750", "W700", "W800" };
	
	public static boolean hasFileConnection()
	{
		// The optional file connection API sets this system property, so a null result means the
		// file API is not present.
		final String ver = System.getProperty("microedition.io.file.FileConnection.version");
		return ver != null;
	}
	
	public static String[] getRootNames()
	{
		String[] temp = new String[10];
		int count = 0;
		String[] result = null;
		
		String root;
		char ch;
		try
		{
			// listRoots may throw SecurityException if the user refuses access; the method then
			// returns null, not an empty array.
			final Enumeration list = FileSystemRegistry.listRoots();
			while (list.hasMoreElements())
			{
				root = (String) list.nextElement();
				// Keeps only roots whose name starts with a letter, for example "c:/" or "e:/".
				ch = root.toLowerCase().charAt(0);
				if (ch >= 'a' && ch <= 'z')
					temp[count++] = root;
			}
			// Trims the working array to the number of roots kept.
			result = new String[count];
			System.arraycopy(temp, 0, result, 0, count);
		}
		catch (final SecurityException e)
		{
			// 用户拒绝操作，不产生任何影响
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 初始化根路径、默认路径
	 * 默认路径取第一个不是 c:/ 的根路径；没有时按机型取值
	 * 当前路径未设置时设为默认路径下的 KuGou/lyrics/
	 */
	public static void initDefaultPaths()
	{
		// Does nothing unless AppConfig.isPaused is set, and also stops if root listing was
		// refused.
		if(!AppConfig.isPaused)
			return;

		final String[] roots = getRootNames();
		if(roots == null)
			return;
		
		AppConfig.rootPaths = roots;
		
		String root;
		boolean found = false;
		// The first root other than "c:/" (the check ignores case) becomes the default; the
		// fallback below runs only when every root is "c:/" or there are none.
		for(int i = 0; i < AppConfig.rootPaths.length; i++)
		{
			if(AppConfig.rootPaths[i].toLowerCase().equals("c:/"))
			{
				continue;
			}
			AppConfig.defaultRoot = AppConfig.rootPaths[i];
			found = true;
			break;
		}
		
		if(!found)
		{
			// Theme values other than 1 to 4 leave defaultRoot as it was.
			switch(AppConfig.colorTheme)
			{
				case 1:
					AppConfig.defaultRoot = "c:/other/";
					break;
					
				case 2:
				case 3:
					root = System.getProperty("fileconn.dir.tones");
					if (root != null)
						AppConfig.defaultRoot = root.substring("file:///".length());
					else
						AppConfig.defaultRoot = "C:/其他/";
					break;
					
				case 4:
					AppConfig.defaultRoot = "c:/";
					break;
			}
		}
		
		// Only a missing current root or a bare "/" is replaced; any folder that is already set is
		// kept.
		if( AppConfig.currentRoot == null ||
			AppConfig.currentRoot.equals("/") )
		{
			AppConfig.currentRoot = AppConfig.defaultRoot + "KuGou/lyrics/";
		}
		
	}
	
	public static String[] getSupportedTypeNames(final String type)
	{
		// Passing null asks for every content type the platform supports.
		final String[] sct = Manager.getSupportedContentTypes(null);
		final String[] temp = new String[300];
		int len = sct.length;
		int count = 0;
		for (int i = 0; i < len; i++)
		{
			// Keeps types with the given prefix, for example "audio", and maps each known MIME
			// type to the extension at the same index of the parallel audioExts array.
			if (sct[i].startsWith(type) == false)
				continue;
			
			for (int m = 0, n = AppConfig.audioMimes.length; m < n; m++)
			{
				if (sct[i].equals(AppConfig.audioMimes[m]))
				{
					temp[count++] = AppConfig.audioExts[m];
					break;
				}
			}
		}
		final String[] result = new String[count];
		System.arraycopy(temp, 0, result, 0, count);
		return result;
	}
	
	public static String toMimeType(final String ext)
	{
		// Lowercases only the argument, so it matches an audioExts entry only when that entry is
		// stored in lower case. It returns null for an unknown extension.
		for (int i = 0, len = AppConfig.audioExts.length; i < len; i++)
		{
			if (ext.toLowerCase().equals(AppConfig.audioExts[i]) == false)
				continue;
			return AppConfig.audioMimes[i];
		}
		return null;
	}
	
	public static String getFileBaseName(final String path)
	{
		final String slash = "/";
		String dot = ".";
		try
		{
			String result;
			int end;
			// A file path gives the text between the last '/' and the last '.', so "a/b/song.mp3"
			// gives "song". A path ending in '/' gives its last folder with the slash, so "a/b/"
			// gives "b/".
			if (path.charAt(path.length() - 1) != '/')
			{
				result = path.substring(path.lastIndexOf(slash) + 1, path.lastIndexOf(dot));
			}
			else
			{
				end = path.lastIndexOf(slash, path.lastIndexOf(slash) - 1);
				result = path.substring(end + 1);
			}
			return result;
		}
		catch(Exception e)
		{
			// Any exception, for example a name without a dot or an empty path, returns the input
			// unchanged.
			return path;
		}
	}
	
	public static String getParentPath(final String path)
	{
		String result;
		int end;
		String slash = "/";
		
		// "a/b/song.mp3" gives "a/b/" and "a/b/" gives "a/". A name with no slash gives "". An
		// empty string throws, because nothing here catches it.
		if (path.charAt(path.length() - 1) != '/')
		{
			end = path.lastIndexOf(slash);
			result = path.substring(0, end + 1);
		}
		else
		{
			end = path.lastIndexOf(slash, path.lastIndexOf(slash) - 1);
			result = path.substring(0, end + 1);
		}
		return result;
	}
	
	public static boolean isEncodingSupported(final String name)
	{
		// The check tries to encode a fixed sample; getBytes throws UnsupportedEncodingException
		// when the platform lacks the charset.
		try
		{
			"编码格式".getBytes(name);
		}
		catch(UnsupportedEncodingException e)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * 判断 byte 数组是否是连续的 UTF-8 编码，各个“表”及其长度如下：<br/>
	 * 1 ~ 127		0xxxxxxx<br/>
	 * 128 ~ 2047	110xxxxx 10xxxxxx<br/>
	 * 2048 ~ 65535	1110xxxx 10xxxxxx 10xxxxxx<br/>
	 * 65536 ~ 超	1111xxxx ...
	 * 
	 * @param b
	 * @return 如果是连续的 UTF-8 编码，返回真；否则，返回假。
	 */
	public static boolean isMostlyUtf8(final byte[] b)
	{
		int total = 0;
		int isUtf8 = 0;
		int len = b.length;
		for (int i = 0; i < len; i++)
		{
			// Bytes 0 to 127 count as ASCII. Two- and three-byte sequences (lead 0xC0 to 0xDF or
			// 0xE0 to 0xEF, followed by 0x80 to 0xBF) add their length to isUtf8, and the cursor
			// skips over them. Any other byte is counted in neither total.
			if ((b[i] & 127) == b[i])
			{
				total++;
			}
			else if (-64 <= b[i] && b[i] <= -33
					&& i + 1 < len && -128 <= b[i + 1] && b[i + 1] <= -65)
			{
				isUtf8 += 2;
				i++;//移动游标到下一个开头（如果下无）
			}
			else if (-32 <= b[i] && b[i] <= -17
					&& i + 2 < len && -128 <= b[i + 1] && b[i + 1] <= -65
					&& -128 <= b[i + 2] && b[i + 2] <= -65)
			{
				isUtf8 += 3;
				i += 2;
			}
		}
		// This also returns false for an empty array, which keeps the division below from dividing
		// by zero.
		if(total == len) // 纯 ASCII
			return false;
		// Percentage of non-ASCII bytes that fall inside valid sequences. For example, 100
		// non-ASCII bytes with 99 inside sequences gives 99 and so true. At 97, true only if more
		// than 30 bytes were matched.
		final int rate = (isUtf8 * 100) / (len - total);
		if (rate > 98)
			return true;
		else if (rate > 95 && isUtf8 > 30)
			return true;
		return false;
	}
	
	public static long microsToMillis(final long micros)
	{
		return micros / 1000;
	}
	
	public static long microsToSeconds(final long micros)
	{
		return micros / 1000000;
	}
	
	private static String padTwoDigits(final long v, final int length, final boolean b)
	{
		final StringBuffer s = new StringBuffer(String.valueOf(v));
		while (s.length() < 2)
			s.insert(0, '0');
		return s.toString();
	}
	
	public static String formatTime(final long microsecond, final int format)
	{
		// Tenths of a second. E.g. 125,300,000 µs gives 1253 tenths,
		// which is 2 minutes and 125 seconds % 60 = 5, so the text is "02:05".
		final long deciseconds = microsecond / 100000;
		final String min = padTwoDigits(deciseconds / 600, 2, true);
		final String sec = padTwoDigits(deciseconds % 600 / 10, 2, true);
		final String separator = ":";
		String text;
		// Format 0 always shows mm:ss; format 1 shows a placeholder for zero; any other format
		// returns null. Minutes are not wrapped, so 3725 s shows as "62:05".
		switch (format)
		{
			case 0:
				text = min + separator + sec;
				break;
				
			case 1:
				if (microsecond == 0)
					text = "- - : - -";
				else
					text = min + separator + sec;
				break;
				
			default:
				text = null;
				break;
		}
		return text;
	}
	
	/**
	 * 文字分行<br/>
	 * 如果遇到分隔符后一个字符是半角字符（A-Z、a-z、0-9），则到该分隔符之前换行，
	 * 不是则到该分隔符的前面换行
	 * 
	 * @param lyric 原始歌词
	 * @param maxPixel 显示区的宽度
	 * @return 行列表
	 */
	public static Vector wrapLyricLines(final String lyric, final Font font, final int maxPixel, final String separator)
	{
		final TextMeasure widthCache = new TextMeasure(font);
		// tempWidth is the width measured since the last separator, and endPosition is the latest
		// break point. A break point lies after a separator or before the start of a Latin word or
		// number.
		int tempWidth = 0;
		final Vector list = new Vector(1, 1);
		int width = 0;
		int beginPosition, position, endPosition, length;
		char cThis, cPrev;
		length = lyric.length();
		beginPosition = endPosition = 0; // 区后游标
		boolean delimFound;
		for (position = 0; position < length; position++)
		{
			// 此指针遍历整文
			cThis = lyric.charAt(position);
			width += widthCache.charWidth(cThis);
			// Example: "ab cd", separator " ", 10 px per character, maxPixel 45. After "ab " the
			// break point is 3. At 'd' the width reaches 50, so "ab " is emitted, width carries
			// the 10 px of "c", and 'd' is measured again.
			if (width >= maxPixel)
			{
				// The break point is used only if it lies inside the current line and the
				// overflowing character is a letter or digit; otherwise the line is cut just
				// before that character.
				if (endPosition > beginPosition
						&& (cThis >= 'A' && cThis <= 'Z'
								|| cThis >= 'a' && cThis <= 'z'
								|| Character.isDigit(cThis)))
				{
					// 应到前一个区划分点换行
					list.addElement(lyric.substring(beginPosition, endPosition));
					beginPosition = endPosition;
					width = tempWidth;
				}
				else
				{
					// 就是溢出了..自己换
					list.addElement(lyric.substring(beginPosition, position));
					beginPosition = position;
					width = 0;
				}
				tempWidth = 0;
				
				// 退回一格，当前字符在新行中重新计算
				position--;
			}
			else
			{
				// A newline ends the line, and the '\n' itself becomes the first character of the
				// next one; a newline at the very start of a line is treated as an ordinary
				// character.
				if (cThis == '\n' && beginPosition != position)
				{
					// 截断
					list.addElement(lyric.substring(beginPosition, position));
					beginPosition = position;
					endPosition = beginPosition;
					width = 0;
				}
				else
				{
					tempWidth += widthCache.charWidth(cThis);
					
					// 分隔符判定
					delimFound = false;
					for (int k = 0, len = separator.length(); k < len; k++)
					{
						if (cThis == separator.charAt(k))
						{
							// The break point is just after the separator, so the separator stays
							// at the end of the previous line.
							endPosition = Math.min(length, position + 1);
							delimFound = true;
							tempWidth = 0;
							break;
						}
					}
					cPrev = lyric.charAt(Math.max(0, position - 1));
					// 半角(k,k)及其连续字符则以此字符是区点 
					if (delimFound == false
							&& (cThis >= 'A' && cThis <= 'Z'
									|| cThis >= 'a' && cThis <= 'z')
							&& (cPrev < 'A' || cPrev > 'Z')
							&& (cPrev < 'a' || cPrev > 'z'))
					{
						// A break point falls before the first letter of a Latin word, and the
						// check below does the same before the first digit of a number.
						endPosition = Math.min(length, position);
						delimFound = true;
					}
					if (delimFound == false
							&& Character.isDigit(cThis)
							&& Character.isDigit(cPrev) == false)
					{
						endPosition = Math.min(length, position);
					}
				}
			}
		}
		// The remainder is always appended, even when it is empty.
		list.addElement(lyric.substring(beginPosition));
		widthCache.release();
		return list;
	}
	
	/**
	 * replace a file extension with the specified extension
	 * 更换文件扩展名
	 * 
	 * @param path
	 * @param ext
	 * @return file name
	 */
	public static String replaceFileExtension(final String path, final String ext)
	{
		// The dot is kept: "a.mp3" with "lrc" gives "a.lrc". A path with no dot is returned
		// unchanged.
		final int index = path.lastIndexOf('.');
		if (index == -1)
			return path;
		return path.substring(0, index + 1) + ext;
	}
	
	/**
	 * 将文件名（包括文件扩展名）放到新目录下
	 * 
	 * @param path 文件路径
	 * @param name 新目录，以 '/' 结尾
	 * @return 新目录加原文件名的路径；path 以 '/' 结尾时返回 name
	 */
	public static String replaceFileName(final String path, final String name)
	{
		// "a/b/song.mp3" with "c/d/" gives "c/d/song.mp3". With no slash at all, the index is -1,
		// so the whole path is appended to name.
		final int index = path.lastIndexOf('/');
		if (index == path.length() - 1)
			return name;
		return name + path.substring(index + 1);
	}
	
	/**
	 * 将哈希表的键返回到一个向量组中
	 * 
	 * @param h 哈希表实例
	 * @return 一个存放所有键的向量组
	 */
	public static Vector getKeysAsVector(final Hashtable h)
	{
		final Enumeration e = h.keys();
		final Vector r = new Vector();
		while (e.hasMoreElements())
		{
			// Every key must be a String, or the cast throws ClassCastException; the order follows
			// the Hashtable enumeration.
			final String key = (String) e.nextElement();
			r.addElement(key);
		}
		return r;
	}
	
	/**
	 * @return HH:MM
	 */
	public static String getCurrentTimeText()
	{
		// The zone is taken once and reused, so a later change of the device's default zone is not
		// picked up here.
		if (timeZone == null)
			timeZone = TimeZone.getDefault();
		
		calendar = Calendar.getInstance(timeZone);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);

		return (hour < 10 ? "0" + hour : "" + hour)
				+ ":"
				+ (minute < 10 ? "0" + minute : "" + minute);
	}
	
	/**
	 * 生成编码后的路径：文件名的每个字符写成 "_" 加字符编码
	 * 
	 * @param path 文件路径
	 * @param encode 为真时对文件名编码，否则保持原名
	 * @return 新路径
	 */
	public static String buildEncodedPath(final String path, final boolean encode)
	{
		String temp = getFileBaseName(path);
		if (encode)
		{
			temp = getFileBaseName(path);
			if (temp != null)
			{
				String s = "";
				int chr;
				String delimiter = "_";
				for (int i = 0, len = temp.length(); i < len; i++)
				{
					chr = temp.charAt(i);
					// chr is an int, so each character is appended as its decimal code: base name
					// "ab" becomes "_97_98".
					s += delimiter + chr;
				}
				temp = s;
			}
		}
		// The extension is everything from the last '.', so "x/ab.lrc" becomes "x/_97_98.lrc".
		int index = path.lastIndexOf('.');
		String ext = "";
		if (index != -1)
			ext = path.substring(index);
		return getParentPath(path) + temp + ext;
	}
	
	/**
	 * 还原 buildEncodedPath 编码的文件名
	 */
	public static String buildDecodedPath(final String path)
	{
		String base = getFileBaseName(path);
		String real = null;
		if (base != null)
		{
			final String delim = "_";
			final StringBuffer sb = new StringBuffer();
			int index = 0;
			int next;
			// Each run of digits after a '_' is parsed back into one character, so "_97_98" gives
			// "ab". Text before the first '_' is dropped, and a run that is not a number throws
			// NumberFormatException.
			while ((index = base.indexOf(delim.charAt(0), index)) != -1)
			{
				index++;
				next = base.indexOf(delim.charAt(0), index);
				if (next == -1)
					next = base.length();
				sb.append((char) Integer.parseInt(base.substring(index, next)));
			}
			real = sb.toString();
		}
		int index2 = path.lastIndexOf('.');
		String ext = "";
		if (index2 != -1)
			ext = path.substring(index2);
		return getParentPath(path) + real + ext;
	}
	
	public static byte[] longToBytes(final long v)
	{
		final byte[] b = new byte[4];
		b[0] = 0;
		b[1] = 0;
		b[2] = 0;
		b[3] = 0;
		// Big-endian, low 32 bits only: each compound |= narrows the shifted value to a byte, so
		// 0x01020304 gives {1, 2, 3, 4}.
		b[0] |= v >> 24;
		b[1] |= v >> 16;
		b[2] |= v >> 8;
		b[3] |= v;
		return b;
	}
	
	public static long bytesToLong(final byte[] b)
	{
		long v = 0;
		// Masking with 0xff reads each byte as unsigned, so {-1, -1, -1, -1} gives 4294967295, not
		// -1. It reads exactly four bytes.
		v |= (b[0] & 0xff);
		v = v << 8 | (b[1] & 0xff);
		v = v << 8 | (b[2] & 0xff);
		v = v << 8 | (b[3] & 0xff);
		return v;
	}
	
	/**
	 * determine whether a file name is valid
	 * 
	 * @param name 不应含有目录
	 * @return 是否是合法的文件名
	 */
	public static boolean isValidFileName(final String name)
	{
		// An empty name passes, because only these characters are rejected.
		final char[] illegal = { '\\', '/', ':', '*', '?', '"', '<', '>', '|', '%' };
		for (int i = 0; i < illegal.length; i++)
		{
			if (name.indexOf(illegal[i]) != -1)
				return false;
		}
		return true;
	}
	
	public static void startTimedStatus(final String s, final int seconds)
	{
		// The status fields are reused under these names: userAgent holds the text, maxItems the
		// tick counter, hasError the "timer running" flag and volumeLevel the tick limit.
		AppConfig.userAgent = s;
		AppConfig.maxItems = 0;
		AppConfig.hasError = true;
		AppConfig.volumeLevel = seconds;
	}
	
	public static void clearStatus()
	{
		AppConfig.userAgent = "";
		AppConfig.maxItems = 0;
		AppConfig.hasError = false;
		AppConfig.volumeLevel = 0;
	}
	
	public static void tickStatus()
	{
		if (AppConfig.hasError == false)
			return;
		// The counter is compared before it is increased, so with seconds = 3 the fifth tick ends
		// the timer (0, 1, 2, 3 are not greater than 3; 4 is).
		if (AppConfig.maxItems++ > AppConfig.volumeLevel)
		{
			AppConfig.hasError = false;
			// When the timer ends, the text is replaced by statusTexts[2] unless it is
			// statusTexts[6], which stays shown.
			if (!AppConfig.userAgent.equals(AppConfig.statusTexts[6]))
				AppConfig.userAgent = AppConfig.statusTexts[2];
		}
	}
	
	public static long getSecondsOfDay()
	{
		final TimeZone tz = TimeZone.getDefault(); // currently determine by OS
		final Calendar cal = Calendar.getInstance(tz);
		final int hour = cal.get(Calendar.HOUR_OF_DAY); // 24-hour
		final int min = cal.get(Calendar.MINUTE);
		// Seconds are not counted, so 14:30:59 gives 52200.
		return hour * 60 * 60 + min * 60;
	}
	
	public static boolean isFileWritable()
	{
		// Returns false when AppConfig.isPaused is not set. Otherwise the result is true exactly
		// when opening a fixed file name under defaultRoot in read mode does not throw.
		if (!AppConfig.isPaused)
			return false;
		try
		{
			final FileConnection fs = (FileConnection) Connector.open("file:///"
					+ AppConfig.defaultRoot + "就微笑了.krc", Connector.READ);
			fs.close();
		}
		catch(Exception e)
		{
			return false;
		}
		return true;
	}
	
	public static void setCounter(final int maxCount)
	{
		// Sets the animation size and restarts its tick count from zero.
		AppConfig.loadingAnimSize = maxCount;
		AppConfig.tickCount = 0;
	}
	
	public static boolean loadSongInfo(final FileEntry entry, final boolean loadMediaTags, final boolean loadKugouTags, final boolean ensureAttrs, final int from)
	{
		final LyricParser loader = new LyricParser();
		boolean isArtistComesFromCoverArt = false;
		
		// The LyricParser pass runs if either flag is set. Tags it finds overwrite the entry only
		// when they are non-null and differ from the entry's value. Note the mapping: loader.genre
		// goes to entry.album and loader.url goes to entry.genre.
		if (loadKugouTags || ensureAttrs)
		{
			loader.load(entry.file.path, loadKugouTags, false, ensureAttrs);
			if (loadKugouTags)
			{
				entry.sampleRate = loader.position;
				entry.channelMode = loader.label;
				// entry.duration is in microseconds, so this converts it to whole
				// seconds.
				loader.setSeconds((int) (entry.duration / 1000000L));
				entry.bitRate = loader.index;
			}
			if (ensureAttrs)
			{
				// 读取到的信息与条目不同时，覆盖条目的信息
				if (loader.title != null)
				{
					if (entry.title == null || loader.title.equals(entry.title) == false)
					{
						entry.title = loader.title;
					}
				}
				if (loader.artist != null &&
						(entry.artist == null
								|| loader.artist.equals(entry.artist) == false)
				)
				{
					entry.artist = loader.artist;
					// The return value is true only when this branch replaced the artist.
					isArtistComesFromCoverArt = true;
				}
				if (loader.genre != null)
				{
					if (entry.album == null || loader.genre.equals(entry.album) == false)
					{
						entry.album = loader.genre;
					}
				}
				if (loader.comment != null)
				{
					if (entry.comment == null || loader.comment.equals(entry.comment) == false)
					{
						entry.comment = loader.comment;
					}
				}
				if (loader.url != null)
				{
					if (entry.genre == null || loader.url.equals(entry.genre) == false)
					{
						entry.genre = loader.url;
					}
				}
			}
			// Set after every parser pass, whichever flags chose it.
			entry.size = loader.modified;
		}
		
		if (loadMediaTags && AppConfig.showHints)
		{
			// A false result from readMediaTags is turned into a checked Exception thrown without
			// a throws clause, so callers must expect it even though it is not declared.
			if (readMediaTags(entry) == false)
			{
				throw sneakyThrow(new Exception("读取失败！"));
			}
		}
		
		toMimeType(entry.file.extension);
		
		return isArtistComesFromCoverArt;
	}
	
	private static boolean readMediaTags(final FileEntry entry)
	{
		Player player = null;
		MetaDataControl mdc;
		InputStream is;
		FileConnection fs;
		
		try
		{
			final String path = entry.file.path;
			// With showHints the player opens the file by URL; otherwise it reads a stream, and
			// the MIME type comes from the extension, dot included.
			if (AppConfig.showHints)
			{
				player = Manager.createPlayer("file:///" + path);
			}
			else
			{
				is = (fs = (FileConnection) Connector.open("file:///" + path)).openInputStream();
				player = Manager.createPlayer(is, toMimeType(path.substring(path.lastIndexOf('.'))));
				
				fs.close();
			}
			// realize and then prefetch must come first, so that the duration and the metadata
			// control are available.
			player.realize();
			player.prefetch();
			
			final long size = player.getDuration();
			// This can store Player.TIME_UNKNOWN (-1) when the platform cannot tell the length.
			entry.duration = size;
			
			if ((mdc = (MetaDataControl) player.getControl("MetaDataControl")) != null)
			{
				String value;
				String[] keys = mdc.getKeys();
				for(int i = 0; i < keys.length; i++)
				{
					if((value = mdc.getKeyValue(keys[i])) == null)
						continue;
					// Values equal to "unknown" are skipped. Title, album and genre overwrite the
					// entry, but artist or author only fill an artist that is missing or
					// "unknown".
					if(value.equals("unknown"))
						continue;
					
					if(keys[i].equals("title"))
					{
						entry.title = (value.trim());
					}
					else if(keys[i].equals("artist") || keys[i].equals("author"))
					{
						if(entry.artist == null)
							entry.artist = (value.trim());
						else if(entry.artist.equals("unknown"))
							entry.artist = (value.trim());
					}
					else if(keys[i].equals("album"))
					{
						entry.album = (value.trim());
					}
					else if(keys[i].equals("genre"))
					{
						entry.genre = (value.trim());
					}
				}
			}
		}
		catch(final IOException e)
		{
			// IO and media errors report failure, which makes loadSongInfo throw. Security and
			// other exceptions below still report success.
			return false;
		}
		catch(final MediaException e)
		{
			return false;
		}
		catch(final SecurityException e)
		{
			return true;
		}
		catch(final Exception e)
		{
			return true;
		}
		finally
		{
			// The finally block releases the player on every path, including the early returns.
			if (player != null)
			{
				player.deallocate();
				player.close();
			}
		}
		return true;
	}
	
	public static boolean isBlockedModel(final String model)
	{
		for (int i = phoneModels.length - 1; i >= 0; i--)
		{
			// Plain substring test: any model string that contains a listed name in lower case
			// matches.
			if (model.indexOf(phoneModels[i].toLowerCase()) != -1)
				return true;
		}
		return false;
	}
	
	// 抛出受检异常而无需在方法上声明
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
	{
		// T is inferred as an unchecked type at the call site, so the cast lets a checked
		// exception escape. The RuntimeException return type lets callers write "throw
		// sneakyThrow(...)" so the compiler sees the path end.
		throw (T) thrown;
	}
	
}
