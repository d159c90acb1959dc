import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what SongInfo.loadInfo shows of an audio file. MP3: the first frame header (sample rate,
 * channel mode, bit rate in kbit/s, a Xing or VBRI frame marks a variable bit rate),
 * the ID3v2 tag (2.2 to 2.4) and the ID3v1 tag; tagSize counts both tags' bytes. WMA: the fields
 * WmaMetadataReader gives. What cannot be read keeps its default (-1 or null).
 */
public final class AudioHeaderReader {
	int sampleRate = -1;
	String channelMode;
	int bitRate = -1;
	boolean variableBitRate;
	long fileSize;
	long tagSize;
	String title;
	String artist;
	String album;
	String comment;
	String genre;

	// kbit/s by bit-rate index: MPEG-1 layer I, II, III, then MPEG-2/2.5 layer I, layer II/III
	private static final int[][] BIT_RATES = {
		{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
		{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
		{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
		{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
		{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
	private static final int[] SAMPLE_RATES = {44100, 48000, 32000};
	private static final String[] CHANNEL_MODES = {"Stereo", "Joint Stereo", "Dual Channel", "Mono"};

	/**
	 * option (0 header, 1 tags, 2 both) repeats readHeader and readTags; the last flag is unused.
	 */
	public void read(String path, boolean readHeader, boolean readTags, int option, boolean unused) {
		int[] size = new int[1];
		InputStream in = FileUtil.openInputStream(path, size);
		if (in == null) {
			return;
		}
		fileSize = size[0];
		try {
			if (path.toLowerCase().endsWith(".wma")) {
				WmaMetadataReader wma = new WmaMetadataReader();
				if (wma.parse(path, in)) {
					sampleRate = wma.sampleRate;
					channelMode = wma.channels;
					bitRate = wma.bitrate;
					title = wma.title;
					artist = wma.artist;
					album = wma.album;
					genre = wma.genre;
				}
				return;
			}
			byte[] head = new byte[10];
			int audioStart = 0;
			if (readFully(in, head) == 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
				int tagLength = syncSafe(head, 6) + ((head[5] & 0x10) != 0 ? 10 : 0);
				byte[] tag = new byte[tagLength];
				readFully(in, tag);
				if (readTags) {
					readId3v2(tag, head[3], head[5]);
				}
				audioStart = 10 + tagLength;
				tagSize = audioStart;
			}
			if (readHeader) {
				byte[] buf = new byte[16384];
				int n = 0;
				if (audioStart == 0) {
					System.arraycopy(head, 0, buf, 0, 10);
					n = 10;
				}
				byte[] rest = new byte[buf.length - n];
				int got = readFully(in, rest);
				System.arraycopy(rest, 0, buf, n, got);
				readFrameHeader(buf, n + got);
			}
			in.close();
			in = FileUtil.openInputStream(path, null);
			byte[] v1 = new byte[128];
			if (fileSize >= 128 && skipFully(in, fileSize - 128) && readFully(in, v1) == 128
					&& v1[0] == 'T' && v1[1] == 'A' && v1[2] == 'G') {
				tagSize += 128;
				if (readTags) {
					readId3v1(v1);
				}
			}
		} catch (Exception e) {
			// unreadable or malformed: the fields read so far stay
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private void readFrameHeader(byte[] b, int len) {
		for (int i = 0; i + 4 <= len; i++) {
			if ((b[i] & 0xFF) != 0xFF || (b[i + 1] & 0xE0) != 0xE0) {
				continue;
			}
			int version = (b[i + 1] >> 3) & 3; // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
			int layer = (b[i + 1] >> 1) & 3; // 3 layer I, 2 layer II, 1 layer III
			int rateIndex = (b[i + 2] >> 4) & 15;
			int sampleIndex = (b[i + 2] >> 2) & 3;
			if (version == 1 || layer == 0 || rateIndex == 0 || rateIndex == 15 || sampleIndex == 3) {
				continue;
			}
			int mode = (b[i + 3] >> 6) & 3;
			bitRate = BIT_RATES[version == 3 ? 3 - layer : (layer == 3 ? 3 : 4)][rateIndex];
			sampleRate = SAMPLE_RATES[sampleIndex] / (version == 3 ? 1 : version == 2 ? 2 : 4);
			channelMode = CHANNEL_MODES[mode];
			int sideInfo = version == 3 ? (mode == 3 ? 17 : 32) : (mode == 3 ? 9 : 17);
			variableBitRate = matches(b, i + 4 + sideInfo, "Xing") || matches(b, i + 36, "VBRI");
			return;
		}
	}

	private void readId3v2(byte[] tag, int version, int flags) {
		int p = 0;
		if ((flags & 0x40) != 0 && version >= 3) {
			p = version == 4 ? syncSafe(tag, 0) : int32(tag, 0) + 4;
		}
		int idLength = version == 2 ? 3 : 4;
		int headLength = version == 2 ? 6 : 10;
		while (p + headLength <= tag.length && tag[p] != 0) {
			String id = new String(tag, p, idLength);
			int len = version == 2 ? int32(tag, p + 2) & 0xFFFFFF
					: version == 4 ? syncSafe(tag, p + 4) : int32(tag, p + 4);
			p += headLength;
			if (len <= 0 || p + len > tag.length) {
				break;
			}
			if (id.equals("TIT2") || id.equals("TT2")) {
				title = text(tag, p + 1, p + len, tag[p]);
			} else if (id.equals("TPE1") || id.equals("TP1")) {
				artist = text(tag, p + 1, p + len, tag[p]);
			} else if (id.equals("TALB") || id.equals("TAL")) {
				album = text(tag, p + 1, p + len, tag[p]);
			} else if (id.equals("TCON") || id.equals("TCO")) {
				genre = text(tag, p + 1, p + len, tag[p]);
			} else if ((id.equals("COMM") || id.equals("COM")) && comment == null) {
				// encoding, 3-byte language, a short description ended by a terminator, the text
				int q = p + 4;
				int step = (tag[p] == 1 || tag[p] == 2) ? 2 : 1;
				while (q + step <= p + len && (tag[q] != 0 || tag[q + step - 1] != 0)) {
					q += step;
				}
				comment = text(tag, q + step, p + len, tag[p]);
			}
			p += len;
		}
	}

	private void readId3v1(byte[] v1) {
		if (title == null) {
			title = text(v1, 3, 33, 0);
		}
		if (artist == null) {
			artist = text(v1, 33, 63, 0);
		}
		if (album == null) {
			album = text(v1, 63, 93, 0);
		}
		if (comment == null) {
			comment = text(v1, 97, 127, 0);
		}
		// the ID3v1 genre number, written the way ID3v2 refers to it: "(n)"
		if (genre == null && (v1[127] & 0xFF) != 0xFF) {
			genre = "(" + (v1[127] & 0xFF) + ")";
		}
	}

	/**
	 * Text from..to in the ID3 encoding enc, cut at the first NUL and trimmed; null when empty.
	 * Encoding 0 is read as GB2312, which Chinese tags use under that mark (ASCII reads the same).
	 */
	private static String text(byte[] b, int from, int to, int enc) {
		if (from >= to) {
			return null;
		}
		String s;
		try {
			String charset = enc == 1 ? "UTF-16" : enc == 2 ? "UTF-16BE" : enc == 3 ? "UTF-8" : "GB2312";
			s = new String(b, from, to - from, charset);
		} catch (Exception e) {
			s = new String(b, from, to - from);
		}
		int nul = s.indexOf('\0');
		if (nul >= 0) {
			s = s.substring(0, nul);
		}
		s = s.trim();
		return s.length() == 0 ? null : s;
	}

	private static boolean matches(byte[] b, int at, String mark) {
		if (at < 0 || at + mark.length() > b.length) {
			return false;
		}
		for (int i = 0; i < mark.length(); i++) {
			if (b[at + i] != mark.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	private static int syncSafe(byte[] b, int at) {
		return ((b[at] & 0x7F) << 21) | ((b[at + 1] & 0x7F) << 14) | ((b[at + 2] & 0x7F) << 7) | (b[at + 3] & 0x7F);
	}

	private static int int32(byte[] b, int at) {
		return ((b[at] & 0xFF) << 24) | ((b[at + 1] & 0xFF) << 16) | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
	}

	private static int readFully(InputStream in, byte[] b) throws IOException {
		int n = 0;
		int r;
		while (n < b.length && (r = in.read(b, n, b.length - n)) > 0) {
			n += r;
		}
		return n;
	}

	private static boolean skipFully(InputStream in, long count) throws IOException {
		long s;
		while (count > 0 && (s = in.skip(count)) > 0) {
			count -= s;
		}
		return count == 0;
	}
}
