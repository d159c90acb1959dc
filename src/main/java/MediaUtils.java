/*
 * Static helpers for a media player: choosing a storage drive from file-system roots, mapping
 * audio formats to extensions, taking file paths apart and rebuilding them, guessing UTF-8,
 * formatting times, wrapping and gradient-drawing text, and packing integers into bytes.
 * checkMemoryCard, getLyricPaths and the message methods write shared AppConfig fields. The
 * message methods form one cycle: showMessage sets the text and duration, each tickMessage call
 * counts toward hiding it, and clearMessage resets all four fields.
 */
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public final class MediaUtils
{
	/**
	 * Parallel to audioMimeTypes: index i of one belongs with index i of the other, so both must
	 * keep the same order and length.
	 */
	private static String[]	fileExtensions	= { ".mp3", ".aac", ".wma", ".wav", ".amr", ".m4a", ".mid", ".midi" };

	private static String[]	audioMimeTypes	= { "audio/mpeg", "audio/aac", "audio/ms-wma", "audio/x-wav", "audio/amr",
			"audio/mp4", "audio/midi", "audio/midi" };
	/**
	 * Filled on the first currentTimeHhMm call and reused after that.
	 */
	private static TimeZone	timeZone;
	private static Calendar	calendar;
	private static int		currentHour;
	private static int		currentMinute;
	private static String[]	modelNames			= { "K600", "K608", "V600", "K750", "D750", "W700", "W800" };

	public MediaUtils()
	{
	}

	/**
	 * True only when the platform reports a FileConnection API version through this system
	 * property.
	 */
	public static boolean isFileConnectionSupported() {
		String version = System.getProperty("microedition.io.file.FileConnection.version");
		log("FC:" + version);
		if (version == null) return false;
		return true;

	}

	/**
	 * Keeps roots whose first character is a letter a to z, in registry order, copied into an
	 * array of exactly that length. SecurityException gives null; no matching roots give an empty
	 * array.
	 */
	public static String[] listDriveRoots()
	{
		String[] roots = new String[10];
		String[] result = null;
		int count = 0;
		String root = null;
		try
		{
			Enumeration e = FileSystemRegistry.listRoots();
			char ch;
			while (e.hasMoreElements())
			{
				root = (String) e.nextElement();
				ch = root.toLowerCase().charAt(0);
				if (ch >= 'a' && ch <= 'z') roots[count++] = root;
			}
			result = new String[count];
			System.arraycopy(roots, 0, result, 0, count);
			return result;
		}
		catch (SecurityException se)
		{
			se.printStackTrace();
		}
		return result;
	}

	/**
	 * Runs only while AppConfig.fileConnectionSupported is set. Prefers drive "e:/"; otherwise picks a phone
	 * path by AppConfig.platformType. Leaves settings unchanged when the roots can't be listed.
	 */
	public static void checkMemoryCard() {
		String[] roots = null;
		if (!AppConfig.fileConnectionSupported) return;
		System.out.println("检测记忆卡状况....");
		roots = listDriveRoots();
		if (roots == null) return;
		AppConfig.drivePaths = roots;
		boolean found = false;
		for (int i = 0; i < AppConfig.drivePaths.length; i++) {
			// The match ignores case, so "E:/" also matches; defaultDrive keeps the root's own
			// case.
			if (AppConfig.drivePaths[i].toLowerCase().equals("e:/")) {// 有找到E盘
				AppConfig.defaultDrive = AppConfig.drivePaths[i];
				found = true;
				break;
			}
		}
		// 如果没找到E盘,则选定手机空间
		if (!found) switch (AppConfig.platformType)
		{
			case 1:
				AppConfig.defaultDrive = "c:/other/";
				break;
			case 2:
				AppConfig.defaultDrive = System.getProperty("fileconn.dir.tones");
				if (AppConfig.defaultDrive != null) AppConfig.defaultDrive = AppConfig.defaultDrive.substring("file:///".length());
				else AppConfig.defaultDrive = "C:/其他/";
				break;
			case 3:
				AppConfig.defaultDrive = "c:/";
				break;
		}
		// Keeps a lyricFolder that is already set, unless it is only "/".
		if (AppConfig.lyricFolder == null || AppConfig.lyricFolder.equals("/")) AppConfig.lyricFolder = AppConfig.defaultDrive + "KuGou/lyrics/";
		System.out.println("最终选定" + AppConfig.defaultDrive + "作为储存目录");
	}

	/**
	 * Collects, for each content type starting with typePrefix that equals an entry of
	 * audioMimeTypes, the extension at the same index. "audio/midi" appears twice, so it yields
	 * both ".mid" and ".midi", and an extension repeats once for each protocol that lists its
	 * type.
	 */
	public static String[] findAudioTypes(String typePrefix)
	{
		String[] allProtocols = Manager.getSupportedProtocols(null);
		String[] extensions = new String[300];
		String[] allContentTypes;
		String type;
		int count = 0;
		for (int i = 0, l = allProtocols.length, j, k, l2; i < l; i++)
		{
			allContentTypes = Manager.getSupportedContentTypes(allProtocols[i]);
			for (j = 0; j < allContentTypes.length; j++)
			{
				type = allContentTypes[j];
				if (type.startsWith(typePrefix))
				{
					for (k = 0, l2 = audioMimeTypes.length; k < l2; k++)
					{
						if (type.equals(audioMimeTypes[k])) extensions[count++] = fileExtensions[k];
					}
					log(allProtocols[i] + ":" + type);
				}
			}
		}
		String[] formats = new String[count];
		System.arraycopy(extensions, 0, formats, 0, count);
		return formats;
	}

	/**
	 * Compares the lower-cased extension, dot included: ".MP3" gives "audio/mpeg", and an unknown
	 * extension gives null.
	 */
	public static String mimeTypeForExtension(String fileExtension)
	{
		for (int i = 0; i < fileExtensions.length; i++)
		{
			if (fileExtension.toLowerCase().equals(fileExtensions[i])) return audioMimeTypes[i];
		}
		return null;
	}

	/**
	 * Without a trailing slash returns the text between the last '/' and the last '.', so
	 * "e:/music/song.mp3" gives "song"; with one returns the last folder and its slash,
	 * "e:/music/" giving "music/". Any exception, such as no dot or an empty string, returns
	 * filePath unchanged.
	 */
	public static String getFileName(String filePath)
	{
		try
		{
			char last = filePath.charAt(filePath.length() - 1);
			if (last != '/') // has no trailing slash
			{
				int firstSlash = filePath.lastIndexOf('/');
				int lastDot = filePath.lastIndexOf('.');
				return filePath.substring(firstSlash + 1, lastDot);
			}
			return filePath.substring(filePath.lastIndexOf('/', filePath.lastIndexOf('/') - 1) + 1);
		}
		catch (Exception ex)
		{
		}
		return filePath;
	}

	/**
	 * "e:/music/song.mp3" gives "e:/music/", and "e:/music/" gives "e:/"; nothing is caught, so an
	 * empty string throws.
	 */
	public static String getParentPath(String filePath)
	{
		char last = filePath.charAt(filePath.length() - 1);
		if (last != '/') // has no trailing slash
		{
			return filePath.substring(0, filePath.lastIndexOf('/') + 1);
		}
		return filePath.substring(0, filePath.lastIndexOf('/', filePath.lastIndexOf('/') - 1) + 1);
	}

	public static boolean isEncodingSupported(String encoding)
	{
		try
		{
			"编码格式".getBytes(encoding);
		}
		catch (UnsupportedEncodingException ex)
		{
			return false;
		}
		return true;
	}

	/**
	 * Lead bytes -64..-33 and -32..-17 are 0xC0..0xDF and 0xE0..0xEF, and continuation bytes
	 * -128..-65 are 0x80..0xBF. Non-ASCII bytes that fit no pattern count only in the divisor
	 * below.
	 */
	public static boolean isUtf8Bytes(byte[] bytes) {
		// Auto detect encoding
		int utf8Bytes = 0;
		int asciiBytes = 0;
		for (int i = 0, l = bytes.length; i < l; i++) {
			if ((bytes[i] & 0x7F) == bytes[i]) {
				asciiBytes++;
			} else if (-64 <= bytes[i] && bytes[i] <= -33
			// Should no more than 2 bytes
					&& i + 1 < l && -128 <= bytes[i + 1] && bytes[i + 1] <= -65) {
				utf8Bytes += 2;
				i++;
			} else if (-32 <= bytes[i] && bytes[i] <= -17
			// Should no more than 3 bytes
					&& i + 2 < l && -128 <= bytes[i + 1] && bytes[i + 1] <= -65 && -128 <= bytes[i + 2]
					&& bytes[i + 2] <= -65) {
				utf8Bytes += 3;
				i += 2;
			}
		}

		// All-ASCII input, the empty array included, returns false here, which also keeps the
		// divisor below from being zero.
		if (asciiBytes == bytes.length) return false;
		// Share of non-ASCII bytes that fit UTF-8, e.g. 60 of 62 gives 96, which passes only
		// because utf8Bytes is over 30.
		int percent = utf8Bytes * 100 / (bytes.length - asciiBytes);
		// percent is truncated, so 98 fitting bytes of 100 give 98 and fail this test.
		if (percent > 98) return true;
		if (percent > 95 && utf8Bytes > 30) return true;
		return false;
	}

	public static long microsToMillis(long micros)
	{
		return micros / 1000;
	}

	public static long microsToSeconds(long micros)
	{
		return micros / 1000000;
	}

	/**
	 * Adds leading zeros until the text is two characters long, so 5 becomes "05"; longer numbers
	 * are kept whole.
	 */
	private static String padNumber(long number, int targetLength, boolean padLeft)
	{
		StringBuffer strBuffer = new StringBuffer(String.valueOf(number));
		while (strBuffer.length() < 2)
		{
			strBuffer.insert(0, '0');
		}
		return strBuffer.toString();
	}

	/**
	 * Works in tenths of a second: 125000000 microseconds are 1250 tenths, giving 2 minutes and
	 * (1250 % 600) / 10 = 5 seconds, so "02:05". Minutes are not folded into hours.
	 */
	public static String formatTime(long microseconds) {
		long deciseconds = microseconds / 100000;
		long minutes = deciseconds / (60 * 10);
		long seconds = (deciseconds % (60 * 10)) / 10;
		return padNumber(minutes, 2, true) + ":" + padNumber(seconds, 2, true);
	}

	/**
	 * Sums cached character widths. A split point falls after any wrapChars character and before a
	 * letter or digit that starts a run. On overflow the line ends at the split point if the
	 * overflowing character is an ASCII letter or digit, otherwise just before that character.
	 * With 6-pixel characters, maxWidth 30 and wrapChars " ", "ab cdef" overflows at 'd' and gives
	 * "ab " and "cdef".
	 */
	public static Vector wrapText(String text, Font font, int maxWidth,
			String wrapChars) {
		CharWidthCache widthCache = new CharWidthCache(font);
		Vector lines = new Vector(1, 1);
		int splitIndex = 0; // The breaking point
		int lineWidth = 0;
		int lineStartIndex = 0;
		int charWidth = 0;
		char ch;
		// Width added since the last split point; breaking there makes it the new line's starting
		// width.
		int widthSinceSplit = lineWidth;
		int textLen = text.length();
		for (int i = 0; i < textLen; i++) {
			ch = text.charAt(i);
			charWidth = widthCache.charWidth(ch);
			lineWidth += charWidth; // Calculate length of chars

			if (lineWidth >= maxWidth) {
				// Break at the last split point when the line has one and the
				// current char is a letter or digit, else cut at the current char
				if (splitIndex > lineStartIndex
						&& (ch >= 'A' && ch <= 'Z' || ch >= 'a'
								&& ch <= 'z' || Character
								.isDigit(ch))) {
					lines.addElement(text.substring(lineStartIndex, splitIndex));
					lineStartIndex = splitIndex;
					lineWidth = widthSinceSplit;
				} else {
					lines.addElement(text.substring(lineStartIndex, i));
					lineStartIndex = i;
					lineWidth = 0;
				}
				widthSinceSplit = 0;
				// The overflowing character is measured again on the new line, since the reset
				// lineWidth leaves its width out.
				i--; // step index back
				// If encounters an forced newline
			} else if (ch == '\n' && lineStartIndex != i) {
				// Remember the index of linebreak
				lines.addElement(text.substring(lineStartIndex, i));
				lineStartIndex = i;
				splitIndex = i;
				lineWidth = 0;
			} else {
				widthSinceSplit += widthCache.charWidth(ch);
				boolean set = false;
				for (int j = 0, l = wrapChars.length(); j < l; j++) {
					if (ch == wrapChars.charAt(j)) {
						splitIndex = Math.min(textLen, i + 1);
						set = true;
						widthSinceSplit = 0;
						break;
					}
				}

				// At index 0 lastChar is the character itself, so the letter and digit rules never
				// make the first character a split point.
				char lastChar = text.charAt(Math.max(0, i - 1));
				if (set == false && (ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z')
						&& (lastChar < 'A' || lastChar > 'Z') && (lastChar < 'a' || lastChar > 'z')) {
					splitIndex = Math.min(textLen, i);
					set = true;
				}
				if (set == false && Character.isDigit(ch) && !Character
						.isDigit(lastChar)) {
					splitIndex = Math.min(textLen, i);
					set = true;
				}
			}
		}
		// Last part
		lines.addElement(text.substring(lineStartIndex));
		widthCache.clear();
		return lines;
	}

	/**
	 * ("e:/music/song.mp3", "krc") gives "e:/music/song.krc"; a path with no dot comes back as is.
	 */
	public static String replaceExtension(String filePath, String newExtension) {
		int lastDot = filePath.lastIndexOf('.');
		if (lastDot == -1) return filePath;
		StringBuffer sb = new StringBuffer();
		sb.append(filePath.substring(0, lastDot + 1));
		sb.append(newExtension);
		return sb.toString();
	}

	/**
	 * Puts the last path segment under a new directory: "e:/music/song.krc" with
	 * "e:/MusicPlayer/lyrics/" gives "e:/MusicPlayer/lyrics/song.krc". A path ending in '/'
	 * returns dirPath alone.
	 */
	public static String replaceFileName(String filePath, String dirPath) {
		int lastSlash = filePath.lastIndexOf('/');
		if (lastSlash == filePath.length() - 1) return dirPath;
		StringBuffer sb = new StringBuffer();
		sb.append(dirPath);
		sb.append(filePath.substring(lastSlash + 1));
		return sb.toString();
	}

	// log for debug
	private static void log(String aMessage) {
		System.out.println("@Utils//" + aMessage);
	}

	/**
	 * Each key is cast to String, so any other key type throws ClassCastException; order follows
	 * the Hashtable's enumeration.
	 */
	public static Vector keysToVector(Hashtable hFrom) {
		Enumeration keys = hFrom.keys();
		Vector keysV = new Vector();
		while (keys.hasMoreElements())
			keysV.addElement((String) keys.nextElement());
		return keysV;
	}

	/**
	 * @return the current local time as HH:MM
	 **/
	public static String currentTimeHhMm() {
		if (timeZone == null) {
			timeZone = TimeZone.getDefault();
		}
		// get the current local time
		calendar = Calendar.getInstance(timeZone);
		currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		currentMinute = calendar.get(Calendar.MINUTE);
		return (currentHour < 10 ? "0" + currentHour : "" + currentHour) + ":" + (currentMinute < 10 ? "0" + currentMinute
				: "" + currentMinute);
	}

	/**
	 * Writes each char as '_' plus its decimal code, so "ab" becomes "_97_98".
	 */
	public static final String encodeChars(String s) {
		if (s == null) return null;
		String encStr = "";
		for (int i = 0; i < s.length(); ++i) {
			char ch = s.charAt(i);
			encStr += '_';
			encStr += (int) ch;
		}
		return encStr;
	}

	/**
	 * Only the file-name part changes: "e:/x/ab.mp3" becomes "e:/x/_97_98.mp3" when encode is
	 * true, and is rebuilt unchanged otherwise.
	 */
	public static String buildEncodedPath(String path, boolean encode) {
		String path2 = getFileName(path);
		if (encode) path2 = encodeChars(getFileName(path));
		int dot = path.lastIndexOf('.');
		String ext = "";
		if (dot != -1) {
			ext = path.substring(dot);
		}
		return getParentPath(path) + path2 + ext;
	}

	/**
	 * Turns each '_'-separated decimal code back into a char, so "e:/x/_97_98.mp3" gives
	 * "e:/x/ab.mp3"; a segment that isn't a number makes parseInt throw NumberFormatException.
	 */
	public static String decodePath(String path) {
		String path2 = getFileName(path);
		String filename = null;
		if (path2 == null) {
			filename = null;
		} else {
			StringBuffer filenameBuf = new StringBuffer();
			int ix = 0;
			while ((ix = path2.indexOf('_', ix)) != -1) {
				int nx = path2.indexOf('_', ++ix);
				char ch;
				if (nx == -1) nx = path2.length();
				ch = (char) (Integer.parseInt(path2.substring(ix, nx)));
				filenameBuf.append(ch);
				ix = nx;
			}
			filename = filenameBuf.toString();
		}
		path2 = filename;
		int dot = path.lastIndexOf('.');
		String ext = "";
		if (dot != -1) ext = path.substring(dot);
		return getParentPath(path) + path2 + ext;
	}

	/**
	 * Packs the low 32 bits big-endian: 300 gives {0, 0, 1, 44}, and higher bits are dropped.
	 */
	public static byte[] longToBytes(long x) {
		byte[] ret = new byte[4];
		ret[0] = ret[1] = ret[2] = ret[3] = 0;
		ret[0] |= (byte) (x >> 24);
		ret[1] |= (byte) (x >> 16);
		ret[2] |= (byte) (x >> 8);
		ret[3] |= (byte) x;
		return ret;
	}

	/**
	 * Reads the bytes as unsigned, so four 0xFF bytes give 4294967295 rather than -1.
	 */
	public static long bytesToLong(byte[] buf) {
		long ret = 0;
		ret |= 0x00000000000000FFL & ((long) buf[0] & 0xff);
		ret <<= 8;
		ret |= 0x00000000000000FFL & ((long) buf[1] & 0xff);
		ret <<= 8;
		ret |= 0x00000000000000FFL & ((long) buf[2] & 0xff);
		ret <<= 8;
		ret |= 0x00000000000000FFL & ((long) buf[3] & 0xff);
		return ret;
	}

	/**
	 * Every pixel of the 16-by-20 buffer gets one ARGB value with alpha in the top byte: alpha
	 * 0x80 and color 0x123456 give 0x80123456.
	 */
	public static Image createColorImage(int width, int height, int color, int alpha) {
		Image img = Image.createImage(16, 20);
		int[] rgb = new int[16 * 20];
		img.getRGB(rgb, 0, 16, 0, 0, 16, 20);
		rgb[0] = (alpha << 24) | (0xffffff & color);
		for (int i = 0; i < rgb.length; rgb[i++] = rgb[0]);
		return Image.createRGBImage(rgb, 16, 20, true);
	}

	/**
	 * Draws the text once per pixel row, each time clipped to a one-row strip in that row's
	 * colour, and restores the caller's clip after each row. Nothing is drawn when y lies outside
	 * minY to minY + 2 * height.
	 */
	public static void drawGradientText(String text, int fromColor, int toColor, int x, int y, int minY, int height, Graphics g, int anchor) {
		if (y < minY || y > minY + (height << 1)) return;
		final int _clipX = g.getClipX();
		final int _clipY = g.getClipY();
		final int _clipWidth = g.getClipWidth();
		final int _clipHeight = g.getClipHeight();
		final int _fromR = fromColor >> 16;
		final int _fromG = (fromColor >> 8) & 0xff;
		final int _fromB = fromColor & 0xff;
		final int _toR = toColor >> 16;
		final int _toG = (toColor >> 8) & 0xff;
		final int _toB = toColor & 0xff;
		// height must be above 1, or dHeight is 0 and the division throws. From 0xFF0000 to
		// 0x000000 over height 6, deltaR is 51, so the rows run 255, 204, 153, 102, 51, 0 in red.
		final int dHeight = height - 1;
		final int deltaR = (_fromR - _toR) / dHeight;
		final int deltaG = (_fromG - _toG) / dHeight;
		final int deltaB = (_fromB - _toB) / dHeight;

		Font font = g.getFont();
		final int _lineHeight = font.getHeight();
		int xx, yy;
		final int _textWidth = font.stringWidth(text);
		for (int i = minY + height, l = minY + (height << 1); i < l; i++) {
			g.setColor((_fromR - deltaR * (i - (minY + height))) << 16 | (_fromG - deltaG * (i - (minY + height))) << 8 | (_fromB - deltaB
					* (i - (minY + height))));
			xx = 0;
			yy = 0;
			// A BOTTOM | HCENTER anchor places the glyphs left of and above (x, y), so the strip
			// moves left by half the text width and up by the line height plus 4.
			if (anchor == (Graphics.BOTTOM | Graphics.HCENTER)) {
				xx = x - _textWidth / 2;
				yy = i - _lineHeight - 4;
			} else {
				xx = x;
				yy = i;
			}
			g.clipRect(xx, yy, _textWidth, 1);
			g.drawString(text, x, y, anchor);
			g.setClip(_clipX, _clipY, _clipWidth, _clipHeight);
		}
	}

	public static boolean isValidFileName(String fileName) {
		char[] invalidChars = { '\\', '/', ':', '*', '?', '"', '<', '>', '|', '%' };
		for (int i = 0, l = invalidChars.length; i < l; i++) {
			if (fileName.indexOf(invalidChars[i]) != -1) return false;
		}
		return true;
	}

	/**
	 * show a message on the screen
	 */
	public static void showMessage(String msg, int ticks) {
		AppConfig.messageText = msg;
		AppConfig.messageTicks = 0;
		AppConfig.messageShown = true;
		AppConfig.messageDuration = ticks;
	}

	/**
	 * clear the message area on screen
	 */
	public static void clearMessage() {
		AppConfig.messageText = "";
		AppConfig.messageTicks = 0;
		AppConfig.messageShown = false;
		AppConfig.messageDuration = 0;
	}

	/**
	 * handle message area's change on timer
	 */
	public static void tickMessage() {
		// messageTicks counts ticks. With messageDuration 150 the message hides on the 152nd tick, because
		// the check uses the value before the increment.
		if (AppConfig.messageShown && AppConfig.messageTicks++ > AppConfig.messageDuration) {
			AppConfig.messageShown = false;
			if (AppConfig.messageText.equals("头像加载成功") || AppConfig.messageText.equals("歌词加载成功")) {
				if (AppConfig.avatarTaskDone && AppConfig.lyricDownloaded && AppConfig.avatarLoaded) {
					return;
				}
			} else if (AppConfig.messageText.equals("未开启自动下载!")) {
				// When that particular message expires, a follow-up is shown for 150 ticks and
				// ringtoneHintTicks restarts from 0.
				showMessage("按#键设置彩铃", 150);
				AppConfig.ringtoneHintTicks = 0;
			}
		}
	}

	/**
	 * Seconds since local midnight to the minute: 14:05 gives 14 * 3600 + 5 * 60 = 50700.
	 */
	public static long secondsOfDay() {
		TimeZone zone = TimeZone.getDefault();
		Calendar calendar = Calendar.getInstance(zone);
		return calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60;

	}

	/**
	 * lyricType 0 gives the .krc paths only, 1 gives the .lrc paths only, and any other value gives
	 * both, .krc first. Each pair is the path beside the song, then the same name under lyricFolder.
	 * The array returned is also stored in AppConfig.lyricPaths.
	 */
	public static String[] getLyricPaths(SongInfo song) {
		if (AppConfig.lyricType == 0) {
			AppConfig.lyricPaths = new String[2];
			AppConfig.lyricPaths[0] = replaceExtension(song.file.path, "krc");
			AppConfig.lyricPaths[1] = replaceFileName(AppConfig.lyricPaths[0], AppConfig.lyricFolder);
		} else if (AppConfig.lyricType == 1) {
			AppConfig.lyricPaths = new String[2];
			AppConfig.lyricPaths[0] = replaceExtension(song.file.path, "lrc");
			AppConfig.lyricPaths[1] = replaceFileName(AppConfig.lyricPaths[0], AppConfig.lyricFolder);
		} else {
			AppConfig.lyricPaths = new String[4];
			AppConfig.lyricPaths[0] = replaceExtension(song.file.path, "krc");
			AppConfig.lyricPaths[1] = replaceFileName(AppConfig.lyricPaths[0], AppConfig.lyricFolder);
			AppConfig.lyricPaths[2] = replaceExtension(song.file.path, "lrc");
			AppConfig.lyricPaths[3] = replaceFileName(AppConfig.lyricPaths[2], AppConfig.lyricFolder);
		}
		return AppConfig.lyricPaths;
	}

	/**
	 * rect holds x, y, width and height, and all edges count as inside: with {10, 20, 30, 40}, the
	 * point (40, 60) is inside.
	 */
	public static boolean pointInRect(int[] rect, int x, int y) {
		if (x >= rect[0] && x <= (rect[0] + rect[2]) && y >= rect[1] && y <= (rect[1] + rect[3])) return true;
		return false;
	}

	/**
	 * A substring match, so any model string that contains one of modelNames matches.
	 */
	public static boolean isSpecialModel(String model) {
		for (int i = 0; i < modelNames.length; i++) {
			if (model.indexOf(modelNames[i]) != -1) return true;
		}
		return false;
	}

}
