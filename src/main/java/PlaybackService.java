/*
 * Loads LRC and KRC lyric files through LrcReader and KrcReader, follows the playback position
 * against their timestamps, and draws the current line with its neighbours inside a clip area.
 * loadLyrics clears the previous format's static reader data, parses and wraps the new file, sets
 * lineHeight, and sets loaded and visible on success. fetchLyric looks for a local .krc or .lrc
 * beside the song or in AppConfig.lyricFolder, and otherwise starts a LyricDownloadTask thread.
 * updatePosition moves lyricIndex, wordIndex and the scroll and highlight offsets forward, and
 * drawLyrics only reads that state. Both methods do nothing until loaded and visible are set.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 歌词解析与显示
public final class PlaybackService {

	/**
	 * The path is null, the type is 0 and both flags are false, so drawing and updates stay idle
	 * until loadLyrics succeeds. reset() then sets the per-line drawing state.
	 */
	public PlaybackService() {
		if (AppConfig.fileConnectionSupported)
			fileUtil = new FileUtil();
		lyricPath = null; 
		lyricType = 0;
		loaded = false;
		visible = false;
		reset();
	}

	/**
	 * Returns to the before-first-line state: lyricIndex and wordIndex are -1, fontHeight is -1
	 * and every offset is 0. font goes back to normalFont, so a font chosen by setMode is
	 * replaced. lineHeight, displayMode and the parsed data are not touched.
	 */
	public final void reset() {
		font = normalFont;
		lyricIndex = -1;
		fontHeight = -1;
		wordIndex = -1;
		position = 0;
		lineDuration = 0;
		wordDuration = 0;
		scrollY = 0;
		scrollOffset = 0;
		highlightOffset = 0;
		focusLine = 0;
		scrollCount = 0;
		scrollLeft = 0;
	}

	/**
	 * Showing lyrics restarts from the before-first-line state, so updatePosition scans again from
	 * the first line. Hiding them keeps the current position.
	 */
	public final void setVisible(boolean flag) {
	    this.visible = flag;
		if (this.visible) {
			reset();
		}
	}

	/**
	 * lineCount is the total number of lines to show, split evenly above and below the current one. The
	 * caller's clip is saved here and set back before returning.
	 */
	public final void drawLyrics(int x, int y, int width, int height, int lineCount, Graphics g, int highlightColor, int textColor) {
		// Draws only when a file has loaded and lyrics are visible. lyricType 1 uses the LRC
		// layout and 2 uses the KRC layout; any other value draws nothing.
		if (loaded && visible)
			switch (lyricType) {
			case 1: // LRC格式歌词
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipW = g.getClipWidth();
				int clipH = g.getClipHeight();
				g.setClip(x, y, width, height);
				if (LrcReader.lyricLines.length > 0) {
					// The centre point of the lyric area; >> 1 halves the width and the height.
					int middleY = y + (height >> 1);
					int middleX = x + (width >> 1);
					int bottomY = 0;
					int topY = 0;
					int i;
					g.setFont(font);
					if (lyricIndex >= 0) {
						g.setColor(highlightColor);
					} else {
						g.setColor(textColor);
					}
					// Before the first timestamp (lyricIndex -1), line 0 is shown as a preview in
					// textColor; once playing, the current line uses highlightColor.
					String word = LrcReader.lyricLines[Math.max(0, lyricIndex)];
					// Mode 3 shows only the current line, on one row, and slides it sideways when
					// it is wider than the area.
					if (displayMode == 3) {
						int j;
						// j is the overflow in pixels and marqueeOffset rises by one per draw.
						// Example: with j = 30, draws 1 to 10 hold the text at x, draws 11 to 39
						// slide it from x - 1 to x - 29, and draws 40 to 51 hold it at x - 30. At
						// 51 the offset passes j + 20 and goes back to 0.
						if ((j = font.stringWidth(word) - width) > 0) {
							marqueeOffset++;
							if (marqueeOffset < j + 10) {
								g.drawString(
										word,
										x
												- Math.max(0,
														(marqueeOffset - 10)),
										y, Graphics.LEFT | Graphics.TOP);
							} else {
								g.drawString(word, x - j, y, Graphics.LEFT
										| Graphics.TOP);
							}
							if (marqueeOffset > font.stringWidth(word) - width + 20) {
								marqueeOffset = 0;
							}
						} else {
							// Here j is zero or negative, so -j / 2 is half the spare width and
							// the line is centred.
							g.drawString(word, x + -j / 2, y, Graphics.LEFT
									| Graphics.TOP);
						}
						// Mode 3 restores the clip and returns here, so no neighbouring lines are
						// drawn.
						g.setClip(clipX, clipY, clipW, clipH);
						return;
					} else {
						int rowCount;
						int segmentLength;
						int segmentStart = 0;
						// Before the first timestamp, scrollY is one row, so in mode 0 the preview
						// line sits one row lower.
						if (lyricIndex < 0) {
							scrollY = lineHeight;
						}
						int current = Math.max(0, lyricIndex);
						rowCount = LrcReader.lineCounts[current];
						// middleY is the vertical centre. This places the bottom of the current
						// line's last wrapped row there.
						int offsetY = middleY - (rowCount - 1) * lineHeight;
						// In mode 0, scrollY pushes the rows down, and updatePosition shrinks it
						// toward 0 as the line's time runs out, so the text glides up. Other modes
						// draw the rows at a fixed place.
						for (int k = 0; k < rowCount; k++) {
							bottomY = offsetY + k * lineHeight + scrollY;
							if (displayMode != 0) {
								bottomY = offsetY + k * lineHeight;
							}
							// segmentStart adds up the lengths of the earlier pieces, so piece k
							// starts where piece k - 1 ended.
							segmentStart = k > 0 ? segmentStart + LrcReader.segmentLengths[current][k - 1]
									: 0;
							segmentLength = LrcReader.segmentLengths[current][k];
							// segmentLengths holds each wrapped piece's length, set in loadLyrics.
							// Math.min keeps the end inside the string.
							g.drawString(word.substring(segmentStart, Math.min(word
									.length(), segmentStart + segmentLength)), middleX,
									bottomY, Graphics.HCENTER | Graphics.BOTTOM);
						}

						// Lines per side. Example: lineCount 7 gives 3 above and 3 below.
						int range = (lineCount - 1) / 2;
						if (lyricIndex > 0) {
							int aboveY = bottomY;
							int minLimit = Math.max(0, current - range);
							for (int minPos = current; minPos > minLimit; --minPos) {
								// Step back over both lines, then add one row per row drawn. After
								// the inner loop, aboveY is at the bottom of line minPos-1, ready
								// for the next step up.
								aboveY -= (LrcReader.lineCounts[minPos - 1] + LrcReader.lineCounts[minPos])
										* lineHeight;
								for (word = LrcReader.lyricLines[minPos - 1], rowCount = LrcReader.lineCounts[minPos - 1], i = 0; i < rowCount; ++i) {
									aboveY += lineHeight;
									segmentStart = i > 0 ? segmentStart + LrcReader.segmentLengths[minPos - 1][i - 1]
											: 0;
									segmentLength = LrcReader.segmentLengths[minPos - 1][i];
									String line = word.substring(segmentStart, Math
											.min(word.length(), segmentStart
													+ segmentLength));
									g.setColor(textColor);
									g.drawString(line, middleX, aboveY,
											Graphics.HCENTER | Graphics.BOTTOM);
									// After the plain text, drawGradientText is drawn over the
									// same row. The matching call for lines below the current one
									// passes its first two value arguments in the opposite order.
									MediaUtils.drawGradientText(line, 0xbbbbbb,
											SkinLoader.lyricsFullValues[0],
											middleX, aboveY,
											SkinLoader.lyricsFullValues[3],
											lineHeight, g,
											Graphics.HCENTER | Graphics.BOTTOM);
								}
							}
						}
						// Following lines start from bottomY, the bottom of the current line's
						// last row, and each row steps down by lineHeight. At most range lines are
						// drawn, and the last lyric line ends the loop.
						if (current + 1 < LrcReader.lyricLines.length) {
							topY = bottomY;
							int maxPos = Math.min(
									LrcReader.lyricLines.length - 1,
									current + range);
							for (int nextPos = current; nextPos < maxPos; nextPos++) {
								word = LrcReader.lyricLines[nextPos + 1];
								rowCount = LrcReader.lineCounts[nextPos + 1];
								for (i = 0; i < rowCount; ++i) {
									topY += lineHeight;
									segmentStart = i > 0 ? segmentStart + LrcReader.segmentLengths[nextPos + 1][i - 1]
											: 0;
									segmentLength = LrcReader.segmentLengths[nextPos + 1][i];
									String line = word.substring(segmentStart, Math
											.min(word.length(), segmentStart
													+ segmentLength));
									g.setColor(textColor);
									g.drawString(line, middleX, topY,
											Graphics.HCENTER | Graphics.BOTTOM);
									MediaUtils
											.drawGradientText(
													line,
													SkinLoader.lyricsFullValues[0],
													0xbbbbbb,
													middleX,
													topY,
													(SkinLoader.lyricsFullValues[3]
															+ SkinLoader.lyricsFullValues[4] - fontHeight),
													lineHeight, g,
													Graphics.HCENTER
															| Graphics.BOTTOM);
								}
							}
						}
						g.setClip(clipX, clipY, clipW, clipH);
					}
				}
				return;

			case 2: // KRC格式歌词
				int clpX = g.getClipX();
				int clpY = g.getClipY();
				int clpW = g.getClipWidth();
				int clpH = g.getClipHeight();
				// The caller's clip is saved above and restored at the end of this branch.
				g.setClip(x, y, width, height);
				int lineNum = 0;
				int offX = 0;
				int startY = 0;
				lineNum = Math.max(0, lyricIndex);
				int lines = 0;
				// startY is the top of the current line's first row. Mode 0 puts the line's bottom
				// at the centre and adds scrollY, which starts at two rows before the first
				// timestamp. Modes 1 and 2 start one row above the centre and add scrollOffset.
				// Mode 3 starts at the top edge, moved up by focusLine rows so that the row being
				// sung sits at y.
				switch (displayMode) {
				case 0:
					if (lyricIndex < 0) {
						scrollY = lineHeight * 2;
					}
					startY = y + (height >> 1) - KrcReader.lineSplitCounts[lineNum]
							* lineHeight + scrollY;
					break;
				case 1:
				case 2:
					if (lyricIndex < 0) {
						scrollOffset = lineHeight;
					}
					startY = y + (height >> 1) - lineHeight + scrollOffset;
					break;
				case 3:
					if (focusLine > 0 && wordIndex != 0) {
						startY = y - focusLine * lineHeight;
					} else
						startY = y;
					break;
				default:
					break;
				}
				g.setFont(font);
				lines = KrcReader.lineSplitCounts[lineNum];
				// Each wrapped row is centred with segmentWidths and drawn one word at a time.
				// splitEndIndexes[lineNum][i] is the index of the row's last word, so the row
				// covers the words from the previous row's end + 1 up to that index.
				for (int i = 0; i < lines; i++) {
					int lineEnd = KrcReader.splitEndIndexes[lineNum][i] + 1;
					int startX = x
							+ (width - KrcReader.segmentWidths[lineNum][i] >> 1);
					int wStart = i == 0 ? 0
							: KrcReader.splitEndIndexes[lineNum][i - 1] + 1;
					int w;
					for (w = wStart; w < lineEnd; w++) {
						// Words before wordIndex are drawn fully highlighted. In mode 2 this
						// applies only on focusLine, so the other rows stay in textColor.
						if (lyricIndex >= 0 && (displayMode != 2 || i == focusLine)
								&& w < wordIndex) {

							g.setColor(highlightColor);
						} else {

							g.setColor(textColor);
						}
						g.drawString(KrcReader.lyricLines[lineNum][w], startX
								+ offX, startY, Graphics.LEFT | Graphics.TOP);
						int wordWidth = font.stringWidth(KrcReader.lyricLines[lineNum][w]);

						// The current word is drawn again in highlightColor, clipped to its width minus
						// highlightOffset. The highlight grows left to right as highlightOffset
						// falls to 0. The clip then goes back to the lyric area.
						if (w == wordIndex) {
							g.setColor(highlightColor);
							g.clipRect(startX + offX, startY, wordWidth
									- highlightOffset, lineHeight);
							g.drawString(KrcReader.lyricLines[lineNum][w], startX
									+ offX, startY, Graphics.LEFT | Graphics.TOP);
							g.setClip(x, y, width, height);
						}
						offX += wordWidth;
					}
					offX = 0;
					startY += lineHeight;
				}

				
				// lines now holds the number of neighbouring lines per side, as range does in the
				// LRC branch.
				lines = (lineCount - 1) / 2;
				int from = 0;
				int to = 0;
				g.setColor(textColor);
				// from starts just below the current line's last row. Subtracting the rows of
				// lines k and k - 1 puts it at the top of line k - 1. The inner loop then walks it
				// down to the top of line k, ready for the next step up.
				if (lyricIndex > 0) {
					from = startY;
					to = Math.max(0, lyricIndex - lines);

					for (int k = lyricIndex; k > to; k--) {
						from -= (KrcReader.lineSplitCounts[(k - 1)] + KrcReader.lineSplitCounts[k])
								* lineHeight;
						for (int j = 0; j < KrcReader.lineSplitCounts[k - 1]; j++) {
							int lyricEnd;

							int l = j == 0 ? 0
									: KrcReader.splitEndIndexes[k - 1][(j - 1)] + 1;
							lyricEnd = KrcReader.splitEndIndexes[(k - 1)][j] + 1;
							offX = x
									+ (width - KrcReader.segmentWidths[k - 1][j] >> 1);
							// The row's words are joined so that the row is drawn as one string.
							String text = "";
							for (int m = l; m < lyricEnd; m++) {
								text = text + KrcReader.lyricLines[(k - 1)][m];
							}
							g.drawString(text, offX, from, Graphics.LEFT
									| Graphics.TOP);
							MediaUtils.drawGradientText(text, 0xbbbbbb,
									SkinLoader.lyricsFullValues[0],
									offX, from, SkinLoader.lyricsFullValues[3]
											- lineHeight, lineHeight, g,
									Graphics.LEFT | Graphics.TOP);
							from += lineHeight;
						}
					}
				}
				g.setColor(textColor);
				// Following lines start at startY, which the drawing loop has already moved to
				// just below the current line's last row.
				if (lineNum + 1 < KrcReader.lyricLines.length) {
					from = startY;
					to = Math.min(KrcReader.lyricLines.length - 1, lineNum
							+ lines);
					for (int k = lineNum; k < to; k++) {
						for (int j = 0; j < KrcReader.lineSplitCounts[k + 1]; j++) {
							int lyricEnd;

							int l = j == 0 ? 0
									: KrcReader.splitEndIndexes[k + 1][(j - 1)] + 1;
							lyricEnd = KrcReader.splitEndIndexes[(k + 1)][j] + 1;
							offX = x
									+ (width - KrcReader.segmentWidths[k + 1][j] >> 1);
							String text = "";
							for (int m = l; m < lyricEnd; m++) {
								text = text + KrcReader.lyricLines[(k + 1)][m];
							}
							g.drawString(text, offX, from, Graphics.LEFT
									| Graphics.TOP);
							MediaUtils
									.drawGradientText(
											text,
											SkinLoader.lyricsFullValues[0],
											0xbbbbbb,
											offX,
											from,
											(SkinLoader.lyricsFullValues[3] + SkinLoader.lyricsFullValues[4] - lineHeight * 2),
											lineHeight, g, Graphics.LEFT
													| Graphics.TOP);
							from += lineHeight;
						}
					}
				}
				g.setClip(clpX, clpY, clpW, clpH);
				break;
				default:
				break;
			}
	}

	/** 更新歌词播放位置 */
	public final void updatePosition(long pos) {
		if (loaded && visible) {
			// Timestamps compared against position must use the unit MediaUtils.microsToMillis
			// returns.
			position = MediaUtils.microsToMillis(pos);
			switch (lyricType) {
			case 1: // LRC格式歌词
				int lineCount = LrcReader.lyricLines.length;
				for (int i = this.lyricIndex; i < lineCount; ++i) {
					long mint = i < 0 ? 0 : LrcReader.timestamps[i];
					long maxt = i == lineCount - 1 ? Long.MAX_VALUE : LrcReader.timestamps[i + 1];
					if (position >= mint && position < maxt && this.lyricIndex != i) {
						lineDuration = maxt - mint;
						lyricIndex = i;
						marqueeOffset = 0;
						break;
					}
				}
				if (this.lyricIndex >= 0) {
					if (lineDuration > 0 && this.lyricIndex + 1 < lineCount) {
						long maxt = LrcReader.timestamps[this.lyricIndex + 1];
						// The remaining share of the line's height. Example: 2 rows of 20 pixels,
						// lineDuration 3000 and 1500 left give 1500 * 2 * 20 / 3000 = 20.
						if (displayMode == 0) {
							scrollY = (int) ((maxt - position)
									* LrcReader.lineCounts[this.lyricIndex]
									* lineHeight / lineDuration);
						} else {
							scrollY = LrcReader.lineCounts[this.lyricIndex]
									* lineHeight;
						}
						// scrollLeft keeps the full height of the line for use once there is no
						// next timestamp.
						scrollLeft = LrcReader.lineCounts[lyricIndex]
								* lineHeight;
					} else {
						// On the last line, scrollY takes scrollLeft, and scrollLeft then drops by
						// one per update until it reaches 0.
						if (scrollLeft > 0) {
							scrollY = scrollLeft--;
						}
					}
				}
				break;

			case 2: // KRC格式歌词
				// After a line change or row change, both counters drop two pixels per update.
				// Modes 1 and 2 add scrollOffset to startY, so the text slides up by one row.
				if (lyricIndex >= 0 && scrollCount > 0) {
					scrollCount -= 2;
					scrollOffset -= 2;
				}
				if (lyricIndex < KrcReader.lyricLines.length) {
					// mint is the end of the current line's last word, so the next line is taken
					// only once this one has been fully sung. wordTimes needs one more entry than
					// the line has words.
					long mint = 0;
					if (lyricIndex >= 0) {
						mint = (KrcReader.lineStartTimes[lyricIndex] + KrcReader.wordTimes[lyricIndex]
								[KrcReader.lyricLines[lyricIndex].length]);
					}
					for (int i = lyricIndex; i < KrcReader.lyricLines.length; i++) {
						long minx = i < 0 ? 0 : KrcReader.lineStartTimes[i];
						// lineStartTimes needs one more entry than lyricLines, because the end of
						// line i is entry i + 1.
						long maxx = KrcReader.lineStartTimes[i + 1];
						if (position >= minx && position < maxx && position >= mint
								&& this.lyricIndex != i) {
							lineDuration = maxx - minx;
							lyricIndex = i;
							wordIndex = 0;
							// A new line restarts the word scan at 0 and sets both scroll counters
							// to one row.
							scrollOffset = lineHeight;
							scrollCount = lineHeight;
							break;
						}
					}
				}
				if (lyricIndex >= 0) {
					if (lineDuration > 0
							&& lyricIndex < KrcReader.lyricLines.length) {
						long maxt = KrcReader.lineStartTimes[this.lyricIndex + 1];
						// Modes 0 and 3 scale scrollY as the LRC branch does, and it becomes 0
						// once the position is past the next line's start. The other modes keep
						// the line's full height.
						if (displayMode == 0 || displayMode == 3) {
							scrollY = (maxt < position) ? 0
									: (int) ((maxt - position)
											* KrcReader.lineSplitCounts[this.lyricIndex]
											* lineHeight / lineDuration);
						} else {
							scrollY = KrcReader.lineSplitCounts[this.lyricIndex]
									* lineHeight;
						}
					} else {
						scrollY = KrcReader.lineSplitCounts[this.lyricIndex]
								* lineHeight;
					}
				}
				if (this.lyricIndex >= 0) {
					long lineStart = KrcReader.lineStartTimes[lyricIndex];
					// wordTimes hold offsets from lineStart, and entry j + 1 ends word j.
					for (int j = wordIndex; j < KrcReader.lyricLines[this.lyricIndex].length; j++) {
						long minx = j < 0 ? 0
								: KrcReader.wordTimes[lyricIndex][j] + lineStart;
						long maxx = KrcReader.wordTimes[lyricIndex][(j + 1)] + lineStart;
						if (position >= minx && position < maxx) {
							// On a move to a new word, focusLine is worked out from the previous
							// wordIndex. Example: with row ends 3 and 7, leaving word 2 gives
							// focusLine 0, and leaving word 3 gives focusLine 1 and restarts
							// scrollCount.
							if (j != this.wordIndex) {
								int arrayLength = KrcReader.splitEndIndexes[lyricIndex].length;
								for (int l = 0; l < arrayLength; l++) {
									if (this.wordIndex < KrcReader.splitEndIndexes[lyricIndex][l]) {
										focusLine = l;
										break;
									}
									if ((this.wordIndex == KrcReader.splitEndIndexes[lyricIndex][l])) {
										if (scrollCount != 0) {
											scrollOffset = 0;
										}
										scrollCount = lineHeight;
										focusLine = l + 1;
										break;
									}
								}
							}
							wordDuration = maxx - minx;
							wordIndex = j;

							break;
						}
					}
					// highlightOffset is the width of the word not yet sung. Example: a 40-pixel
					// word lasting 400 with 100 left gives 100 * 40 / 400 = 10, so drawLyrics
					// highlights 30 pixels. Mode 2 measures with highlightFont, the same
					// lyricsDefValues[1] font that setMode uses for that mode.
					if (wordDuration > 0
							&& wordIndex < KrcReader.lyricLines[lyricIndex].length) {
						long maxt = KrcReader.wordTimes[lyricIndex][(wordIndex + 1)]
								+ lineStart;
						if (displayMode == 2) {
							highlightOffset = (int) ((maxt - position)
									* highlightFont
											.stringWidth(KrcReader.lyricLines[lyricIndex][wordIndex]) / wordDuration);
						} else {
							highlightOffset = (int) ((maxt - position)
									* normalFont
											.stringWidth(KrcReader.lyricLines[lyricIndex][wordIndex]) / wordDuration);
						}
					} else {
						// Without a known duration, the offset only shrinks by one per update.
						highlightOffset--;
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/** 更新歌词显示方式 */
	public final void setMode(int type) {
		// displayMode is static, so every instance shares it. Mode 2 uses the font and height at
		// lyricsDefValues[1], and every other mode uses lyricsDefValues[0].
		displayMode = type;
		if (type == 2) {
			font = SkinLoader.fonts[SkinLoader.lyricsDefValues[1]];
			fontHeight = SkinLoader.fontHeights[SkinLoader.lyricsDefValues[1]];
			return;
		}
		font = SkinLoader.fonts[SkinLoader.lyricsDefValues[0]];
		fontHeight = SkinLoader.fontHeights[SkinLoader.lyricsDefValues[0]];
	}

	/** 读取歌词文件 */
	public final synchronized void loadLyrics(String filename, int wrapWidth,
			int align) {
		// loaded is cleared first, so drawing and updates stop while the static reader data is
		// replaced.
		loaded = false;
		lyricPath = filename;

		normalFont = SkinLoader.fonts[SkinLoader.lyricsDefValues[0]];
		highlightFont = SkinLoader.fonts[SkinLoader.lyricsDefValues[1]];
		boolean successful = false;

		// The old file's data is cleared according to the old lyricType, before lyricType is set
		// for the new file.
		if (lyricType == LRC_TYPE) {
			if (LrcReader.tags != null) {
				for (int i = 0; i < LrcReader.tags.length; i++) {
					LrcReader.tags[i] = null;
				}
				LrcReader.tags = null;
			}
			if (LrcReader.lyricLines != null) {
				for (int i = 0; i < LrcReader.lyricLines.length; i++) {
					LrcReader.lyricLines[i] = null;
				}
				LrcReader.lyricLines = null;
			}

			LrcReader.timestamps = null;
			if (LrcReader.segmentLengths != null) {
				for (int i = 0; i < LrcReader.segmentLengths.length; i++) {
					LrcReader.segmentLengths[i] = null;
				}
				LrcReader.segmentLengths = null;
			}
			LrcReader.lineCounts = null;
			System.gc();
		} else if (lyricType == KRC_TYPE)
			KrcReader.clear();
		if (filename.endsWith(".lrc")) { // 解析LRC类型
			lyricType = LRC_TYPE;
			if ((successful = LrcReader.load(filename))) {
				LrcReader.segmentLengths = new int[LrcReader.lyricLines.length][];
				LrcReader.lineCounts = new int[LrcReader.lyricLines.length];
				for (int i = 0; i < LrcReader.lyricLines.length; i++) {
					// Each line is wrapped to wrapWidth at spaces and common punctuation.
					// Only the piece lengths are kept.
					Vector parts = MediaUtils.wrapText(LrcReader.lyricLines[i],
							normalFont, wrapWidth, " /,.!?，。！？");
					LrcReader.lineCounts[i] = parts.size();
					LrcReader.segmentLengths[i] = new int[parts.size()];
					for (int j = 0; j < parts.size(); j++) {
						LrcReader.segmentLengths[i][j] = ((String) parts
								.elementAt(j)).length();
					}
					parts.removeAllElements();
				}
			}
		} else if (filename.endsWith(".krc")) { // 解析KRC类型
			lyricType = KRC_TYPE;
			if ((successful = KrcReader.loadLyric(filename)))
				successful = KrcReader.splitLines(wrapWidth, normalFont);
		} else {
			lyricType = -1;
			System.out.println("无适配的格式!!");
		}
		// lineHeight is the height of the lyricsDefValues[1] font, but never less than 20.
		// Example: 16 gives 20 and 24 gives 24.
		if (20 < SkinLoader.fontHeights[SkinLoader.lyricsDefValues[1]]) {
			lineHeight = SkinLoader.fontHeights[SkinLoader.lyricsDefValues[1]];
		} else {
			lineHeight = 20;
		}
		// reset() runs whether or not parsing worked, after lineHeight is set.
		reset();
		if (successful) {
			loaded = true;
			visible = true;
			MediaUtils.showMessage("歌词解析完毕", 20);
		} else {
			// On failure the lyrics are hidden and the file is deleted.
			deleteLyric();
			MediaUtils.showMessage("歌词解析失败", 20);
		}
	}

	/**
	 * Hides lyrics and passes the path to FileUtil.deleteFile, encoded unless AppConfig.gb2312FileNames
	 * is set.
	 */
	public final void deleteLyric() {
		// With no recorded path nothing happens, and the flags keep their values.
		if (lyricPath != null) {
			loaded = false;
			visible = false;
			if (AppConfig.gb2312FileNames) {
				FileUtil.deleteFile(lyricPath);
			} else {
				String gb = MediaUtils.buildEncodedPath(lyricPath, false);
				FileUtil.deleteFile(gb);
			}
		}
	}

	/** 搜索本地歌词，找不到时启动下载 */
	public final void fetchLyric(SongInfo info, long timeout, int type,
			int lyricFormat) {
		if (info == null) {
			return;
		}
		// lyricFormat 2 or 3 skips the local search and goes straight to the download step.
		if (lyricFormat != 2 && lyricFormat != 3) {
			boolean krcFirst = false;
			// Types 0 and 2 try .krc first. Only type 2 tries .lrc after both .krc places fail.
			// Type 0 tries only .krc and other types try only .lrc.
			if (type == 0 || type == 2) {
				krcFirst = true;
			}
			for (;;) {
				String path = info.file.path;
				if (krcFirst) {
					path = MediaUtils.replaceExtension(path, "krc");
				} else {
					path = MediaUtils.replaceExtension(path, "lrc");
				}
				if (!AppConfig.gb2312FileNames) {
					path = MediaUtils.buildEncodedPath(path, true);
				}
				MediaUtils.showMessage("搜索本地歌词...", 50);
				if (FileUtil.exists(path)) {
					MediaUtils.showMessage("解析歌词...", 20);
					// The wrap width comes from lyricsDefValues[2]. A file found here is loaded,
					// and no download starts.
					loadLyrics(path, SkinLoader.lyricsDefValues[2], 20);
					return; // 成功读取歌词文件
				}
				System.out.println("目录" + path + "找不到歌词");
				// The second place is the same file name inside AppConfig.lyricFolder.
				path = MediaUtils.replaceFileName(path, AppConfig.lyricFolder);
				if (!AppConfig.gb2312FileNames) {
					path = MediaUtils.buildEncodedPath(path, true);
				}
				if (FileUtil.exists(path)) {
					MediaUtils.showMessage("解析歌词...", 20);
					loadLyrics(path, SkinLoader.lyricsDefValues[2], 20);
					return; // 成功读取歌词文件
				}
				System.out.println("目录" + path + "找不到歌词");
				if (type != 2 || !krcFirst) {
					break;
				}
				krcFirst = false;
			}
		}
		// While AppConfig.forcedUpdate is set, no download starts.
		if (AppConfig.forcedUpdate) {
			MediaUtils.showMessage("请及时更新软件", 50);
		} else {
			// The download runs on its own thread at the highest priority. It receives this
			// service, whose lyricClient getConnector returns.
			lyricThread = new Thread(new LyricDownloadTask(this, type, info,
					lyricFormat, timeout));
			if (lyricThread != null) {
				lyricThread.setPriority(Thread.MAX_PRIORITY);
				lyricThread.start();
			}
		}
	}

	/** 释放所有资源 */
	public final void release() {
		MediaUtils.clearMessage();
		// In mode 2 the lyrics stay loaded and visible; every other mode hides them.
		if (displayMode != 2) {
			loaded = false;
			visible = false;
		}
		// Cancels any pending timer and force-closes the HTTP client. Only the reference to the
		// download thread is dropped.
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
		if (lyricClient != null) {
			lyricClient.forceClose();
		}
		if (lyricThread != null) {
			lyricThread = null;
		}
	}

	/**
	 * Package-visible static accessor for a service's HTTP client.
	 */
	static HttpConnector getConnector(PlaybackService service) {
		return service.lyricClient;
	}

	private FileUtil fileUtil;
	/**
	 * Created with the service and reused by every download; release force-closes it.
	 */
	HttpConnector lyricClient = new HttpConnector();

	Thread lyricThread;

	/**
	 * Cancelled and cleared by release.
	 */
	Timer timeoutTimer;
	/** LRC类型标志 */
	private static int LRC_TYPE = 1;
	/** KRC类型标志 */
	private static int KRC_TYPE = 2;
	static int MODE_A = 3;
	static int MODE_B = 4;
	static int MODE_C = 5;
	static int MODE_D = 6;
	static int MODE_E = 7;
	
	/**
	 * Set by loadLyrics and shared by every instance. normalFont wraps lines and measures word
	 * highlights, and highlightFont measures them in mode 2.
	 */
	private static Font normalFont;
	private static Font highlightFont;
	/**
	 * 0 gives smooth scrolling, 2 highlights only the focused row, and 3 gives an LRC marquee or
	 * KRC lines anchored at the top.
	 */
	private static int displayMode;
	
	private Font font;
	private int fontHeight;
	/**
	 * Row spacing in pixels, set by loadLyrics.
	 */
	private int lineHeight;
	/**
	 * The current line, or -1 before the first timestamp.
	 */
	private int lyricIndex;
	/**
	 * The KRC word being sung, or -1 before a line starts.
	 */
	private int wordIndex;
	private long position;
	private long lineDuration;
	private long wordDuration;
	/**
	 * Pixels of the current line's upward slide that remain.
	 */
	private int scrollY;
	private int scrollOffset;
	/**
	 * Width of the current KRC word that is not yet highlighted.
	 */
	private int highlightOffset;
	/**
	 * Index of the wrapped KRC row being sung.
	 */
	private int focusLine;
	private int scrollCount;
	private int marqueeOffset;
	private int scrollLeft;
	private String lyricPath;
	/**
	 * 1 for LRC, 2 for KRC, -1 for an unsupported file, 0 before any load.
	 */
	private int lyricType;
	private boolean loaded;
	private boolean visible;
}
