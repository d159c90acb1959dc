/*
 * Loads one KRC lyric file into static tables that every caller shares. loadLyric checks the
 * "krc1" prefix and reads the rest of the file. decodeAndParse XORs the bytes with a repeating
 * 16-character key, passes them through ImageLabel.inflate, decodes UTF-8, reads up to seven
 * header tags, and turns line and word tags into per-line texts and times. splitLines reads
 * lyricLines, so it must run after a successful load; it wraps each line into display rows. clear
 * releases every table.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class KrcReader {
	// header tag values (id, ar, ti, by, hash, total, sign)
	private static String[] headers;
	// word fragments of each lyric line
	static String[][] lyricLines;
	/**
	 * Absolute start of each lyric line, taken from the first number of its line tag; the
	 * wordTimes entries of a line are offsets from this value.
	 */
	static long[] lineStartTimes;
	// word timestamps of each lyric line
	static long[][] wordTimes;
	// number of display rows each lyric line is split into
	static int[] lineSplitCounts;
	// pixel width of each display row
	static int[][] segmentWidths;
	// index of the last word in each display row
	static int[][] splitEndIndexes;
	// XOR key applied to the KRC payload
	private static final char[] key = {'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '!'};
	// 1 while reading a line timestamp, 2 while reading a word timestamp
	private static int parseState;
	
	public static boolean loadLyric(String lyricFilePath) {
		FileHandle lyricFile = new FileHandle(lyricFilePath);
		lyricFile.open();
		InputStream lyricInputStream;
		// A missing stream, or a file shorter than the four-byte prefix, counts as empty.
		if((lyricInputStream = lyricFile.openInputStream()) != null && lyricFile.size() >= 4) {
			log("获取数据流...");
			byte[] lyricInfoEncode = null;
			try {
				byte[] lyricInfoEncodePrefix = new byte[4];
				lyricInputStream.read(lyricInfoEncodePrefix);
				if(!new String(lyricInfoEncodePrefix).equals("krc1")) {
					log("文件格式不正确!!");
					lyricFile.close();
					lyricInputStream.close();
					return false;
				}
			
				lyricInfoEncode = new byte[lyricFile.size()];
				lyricInputStream.read(lyricInfoEncode);
				lyricFile.close();
				lyricInputStream.close();
			} catch(IOException readException) {
				// If closing also fails, the method returns false without logging the read error.
				try {
					lyricInputStream.close();
					lyricFile.close();
				} catch(IOException closeException) {
					return false;
				}
				
				log("读取失败!" + readException.toString());
				return false;
			}

			log("获取成功!");
			
			return decodeAndParse(lyricInfoEncode);
		} else {
			log("文件为空!!");
			lyricFile.close();
			return false;
		}
	}

	private static boolean decodeAndParse(byte[] lyricInfoEncode) {
		int tagStart = 0;
		int infoLength = lyricInfoEncode.length;

		// The key repeats every 16 bytes, so byte 17 is XORed with key[1] and byte 32 with key[0].
		for (int i = 0; i < infoLength; ++i) {
			final int keyIndex = i % 16;
			lyricInfoEncode[i] = (byte) (lyricInfoEncode[i] ^ key[keyIndex]);
		}

		String lyricInfo = null;

		try {
			// The XORed bytes fill the first half of a buffer twice as long, and the second half
			// stays zero.
			byte[] padded = new byte[lyricInfoEncode.length << 1];
			System.arraycopy(lyricInfoEncode, 0, padded, 0, padded.length >> 1);
			byte[] inflated = ImageLabel.inflate(padded);
			lyricInfo = new String(inflated, "utf-8");
		} catch (UnsupportedEncodingException unsupportedEncodingException) {           
	        log("编码格式错误!" + unsupportedEncodingException.toString());           
	        return false;
		}

		log("数据解密成功!");
		headers = new String[7];
		int infoIndex = 0;
		int headerEnd = 0;
		int headerIndex = 0;
		int headerCount = headers.length;

		// The scan stops after seven tags, at a '[' with no ':' before its ']', or at a tag name
		// outside the accepted seven; headerEnd keeps the last header's ']', and the body parse
		// starts after it.
		while (headerIndex < headerCount) {
			char ch;
			if ((ch = lyricInfo.charAt(infoIndex)) == '[') {
				int colonIndex = lyricInfo.indexOf(':', infoIndex);
				int closeIndex = lyricInfo.indexOf(']', infoIndex);
				if (colonIndex == -1 || colonIndex > closeIndex) {
					break;
				}

				tagStart = infoIndex + 1;
			}

			if (ch == ':') {
				String infoType;
				if (!(infoType = lyricInfo.substring(tagStart, infoIndex).toLowerCase()).equals("id") && !infoType.equals("ar") && !infoType.equals("ti") && !infoType.equals("by") && !infoType.equals("hash") && !infoType.equals("total") && !infoType.equals("sign")) {
					break;
				}

				headerEnd = lyricInfo.indexOf(']', infoIndex);
				// Values are stored in the order their tags appear, not in a slot fixed per tag
				// name.
				headers[headerIndex] = lyricInfo.substring(infoIndex + 1, headerEnd);
				infoIndex = headerEnd + 1;
				++headerIndex;
			}

			++infoIndex;
		}

		// These fixed buffers allow at most 299 lines and 199 timed words per line, because one
		// extra slot holds each closing time; larger input raises ArrayIndexOutOfBoundsException.
		String[][] lineWords = new String[300][];
		long[] startTimes = new long[300];
		long[][] lineWordTimes = new long[300][];
		Vector wordCounts = new Vector();
		Vector timeCounts = new Vector();
		int wordIndex = 0;
		int lineIndex = 0;
		int timeIndex = 0;
		long duration = 0L;
		int estimated = 0;
		int dataSize = lyricInfo.length();

		for (int i = headerEnd + 1; i < dataSize; ++i) {
			switch (lyricInfo.charAt(i)) {
				case '<' :
					tagStart = i + 1;
					parseState = 2;
					break;
				case '[' :
					tagStart = i + 1;
					int closeIndex;
					// When a ']' is directly followed by '[', the first tag is passed over and the
					// loop lands on the second '['. For example, "[x][1000,3000]" reads 1000 as
					// the line start.
					if ((closeIndex = lyricInfo.indexOf(']', tagStart)) != -1 && lyricInfo.charAt(closeIndex + 1) == '[') {
						tagStart = closeIndex + 1;
						i = closeIndex;
					}

					parseState = 1;
					break;
				case ',' :
					if (parseState == 1) {
						final long lineStart = Long.parseLong(lyricInfo.substring(tagStart, i));
						
						// Closes the previous line with one extra time: its last word time plus
						// that word's duration, e.g. 400 + 600 = 1000. This needs that line to
						// have at least one timed word.
						if (lineIndex > 0) {
							long prevTime = lineWordTimes[lineIndex - 1][timeIndex - 1];
							lineWordTimes[lineIndex - 1][timeIndex++] = duration + prevTime;
						}

						startTimes[lineIndex++] = lineStart;
						i = lyricInfo.indexOf(']', i);
					} else if (parseState == 2) {
						// The first word of a line allocates its time row and pushes the previous
						// line's count, including its closing time, onto timeCounts.
						if (lineWordTimes[lineIndex - 1] == null) {
							if (lineIndex > 1) {
								timeCounts.addElement(new Integer(timeIndex));
							}

							lineWordTimes[lineIndex - 1] = new long[200];
							timeIndex = 0;
						}

						long wordStart = Long.parseLong(lyricInfo.substring(tagStart, i));
						int nextComma;
						// A word tag needs a second comma, as in <400,600,0>; without one the tag
						// is ignored.
						if ((nextComma = lyricInfo.indexOf(',', i + 1)) != -1) {
							long parsedDuration;
							// A negative duration is estimated. After the first word it is half
							// the previous duration, e.g. previous time 400 with duration 600
							// gives 400 + 300 = 700. For a first word the duration becomes its
							// start offset and its time is 0.
							if ((parsedDuration = Long.parseLong(lyricInfo.substring(i + 1, lyricInfo.indexOf(',', i + 1)))) < 0L) {
								if (timeIndex > 0) {
									duration /= 2L;
								} else {
									duration = wordStart;
								}

								estimated = 1;
							} else {
								duration = parsedDuration;
							}

							if (estimated != 0) {
								if (timeIndex > 0) {
									lineWordTimes[lineIndex - 1][timeIndex] = lineWordTimes[lineIndex - 1][timeIndex - 1] + duration;
								} else {
									lineWordTimes[lineIndex - 1][timeIndex] = 0L;
								}
							} else {
								lineWordTimes[lineIndex - 1][timeIndex] = wordStart;
							}

							estimated = 0;
							++timeIndex;
							int textStart;
							// Without a closing '>', the rest of the data is skipped.
							if ((textStart = lyricInfo.indexOf('>', i)) < 0) {
								i = dataSize;
								continue;
							}

							if (lineWords[lineIndex - 1] == null) {
								if (lineIndex > 1) {
									wordCounts.addElement(new Integer(wordIndex));
								}

								lineWords[lineIndex - 1] = new String[200];
								wordIndex = 0;
							}

							textStart += 1;
							int textEnd = textStart + 1;

							// Word text runs to the next '<' or line break; at the end of the
							// data, textEnd moves back to the last index so charAt stays in range.
							while (lyricInfo.charAt(textEnd) != '\n' && lyricInfo.charAt(textEnd) != '<') {
								++textEnd;
								if (textEnd == dataSize) {
									--textEnd;
									break;
								}
							}

							// Text that ends at a line break excludes the '\n' and the one
							// character before it, such as a '\r'.
							if (lyricInfo.charAt(textEnd) == '\n') {
								lineWords[lineIndex - 1][wordIndex++] = lyricInfo.substring(textStart, textEnd - 1);
							} else {
								lineWords[lineIndex - 1][wordIndex++] = lyricInfo.substring(textStart, textEnd);
							}

							// Leaves i just before the '<' or '\n' so the next loop pass examines
							// it.
							i = textEnd - 1;
						}
					}
			}
		}

		// Closes the last line as at a new line. It also stores one extra start time, the end of
		// the last line, so lineStartTimes has one more entry than lyricLines. At least one timed
		// word is required.
		final long lastTime = lineWordTimes[lineIndex - 1][timeIndex - 1] + duration;
		lineWordTimes[lineIndex - 1][timeIndex++] = lastTime;
		startTimes[lineIndex] = startTimes[lineIndex - 1] + lastTime;
		lineIndex++;
		timeCounts.addElement(new Integer(timeIndex));
		wordCounts.addElement(new Integer(wordIndex));
		// lineIndex now counts the lines plus one; two lines give 3.
		lyricLines = new String[lineIndex - 1][];

		int index;
		for (index = 0; index < lyricLines.length; ++index) {
			lyricLines[index] = new String[((Integer) wordCounts.elementAt(index)).intValue()];
			System.arraycopy(lineWords[index], 0, lyricLines[index], 0, lyricLines[index].length);
			lineWords[index] = null;
		}

		lineStartTimes = new long[lineIndex];
		System.arraycopy(startTimes, 0, lineStartTimes, 0, lineStartTimes.length);
		wordTimes = new long[lineIndex - 1][];

		for (index = 0; index < wordTimes.length; ++index) {
			wordTimes[index] = new long[((Integer) timeCounts.elementAt(index)).intValue()];
			System.arraycopy(lineWordTimes[index], 0, wordTimes[index], 0, wordTimes[index].length);
			lineWordTimes[index] = null;
		}
		System.gc();
		return true;
	}

	/**
	 * Rows are filled greedily by summing word widths. Above lineWidth, the row ends at the
	 * previous word and the current word is retried; at exactly lineWidth, the row ends at this
	 * word. With widths 30, 40, 50 and lineWidth 80, rows end at words 1 and 2, with widths 70 and
	 * 50.
	 */
	public static boolean splitLines(int lineWidth, Font lyricFont) {
		CharWidthCache widthCache = new CharWidthCache(lyricFont);
		int lineCount = lyricLines.length;

		try {
			// Each line gets at most five rows. A sixth row raises the exception caught below, and
			// so does a single word wider than lineWidth, which keeps opening empty rows.
			splitEndIndexes = new int[lineCount][5];
			lineSplitCounts = new int[lineCount];

			for (int lineIndex = 0; lineIndex < lineCount; ++lineIndex) {
				int currentLineWidth = 0;
				int splitIndex = 0;
				lineSplitCounts[lineIndex] = 1;
				int wordCount = lyricLines[lineIndex].length;

				int wordIndex;
				for (wordIndex = 0; wordIndex < wordCount; ++wordIndex) {
					if ((currentLineWidth += widthCache.measure(lyricLines[lineIndex][wordIndex])) >= lineWidth) {
						if (currentLineWidth > lineWidth) {
							++lineSplitCounts[lineIndex];
							splitEndIndexes[lineIndex][splitIndex] = wordIndex - 1;
							--wordIndex;
						} else {
							if (wordIndex < wordCount - 1) {
								++lineSplitCounts[lineIndex];
							}

							splitEndIndexes[lineIndex][splitIndex] = wordIndex;
						}

						currentLineWidth = 0;
						++splitIndex;
					}
				}

				// This holds whenever reached, because the width was reset or stayed below
				// lineWidth; a line with no words gets -1.
				if (currentLineWidth <= lineWidth) {
					splitEndIndexes[lineIndex][splitIndex] = wordCount - 1;
				}
			}

			segmentWidths = new int[lineCount][5];
			
			for (int line = 0; line < lineCount; ++line) {
				int rowCount = lineSplitCounts[line];

				for (int row = 0; row < rowCount; ++row) {
					final int startWord = row == 0 ? 0 : splitEndIndexes[line][row - 1] + 1;
					int endWord = splitEndIndexes[line][row] + 1;

					for (int w = startWord; w < endWord; ++w) {
						segmentWidths[line][row] += widthCache.measure(lyricLines[line][w]);
					}
				}
			}
			
			widthCache.clear();
			System.gc();
			System.out.println("切割完毕~~~~~~~");
			return true;
		} catch (ArrayIndexOutOfBoundsException outOfRowsException) {
			return false;
		}
	}

	/**
	 * Fields that are already null are skipped, so this can run before any load.
	 */
	public static void clear() {
		int i;
		if (headers != null) {
			for (i = headers.length - 1; i >= 0; --i) {
				headers[i] = null;
			}

			headers = null;
		}

		if (lyricLines != null) {
			for (i = lyricLines.length - 1; i >= 0; --i) {
				for (int j = lyricLines[i].length - 1; j >= 0; --j) {
					lyricLines[i][j] = null;
				}

				lyricLines[i] = null;
			}

			lyricLines = null;
		}

		lineStartTimes = null;
		if (wordTimes != null) {
			for (i = wordTimes.length - 1; i >= 0; --i) {
				wordTimes[i] = null;
			}

			wordTimes = null;
		}

		lineSplitCounts = null;
		if (segmentWidths != null) {
			for (i = segmentWidths.length - 1; i >= 0; --i) {
				segmentWidths[i] = null;
			}

			segmentWidths = null;
		}

		if (splitEndIndexes != null) {
			for (i = splitEndIndexes.length - 1; i >= 0; --i) {
				splitEndIndexes[i] = null;
			}

			splitEndIndexes = null;
		}

		System.gc();
	}

	private static void log(String info) {
		System.out.println("KRCreader@ " + info);
	}
}
