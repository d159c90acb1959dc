/*
 * Keeps a Vector of ListItem rows and a window over it. next, previous and setSelectedIndex move
 * topIndex and cursorRow, and set AppConfig.fullRedraw when the selection moves. paint draws that
 * window and, on each call, advances the marquee offsets of the selected row. resetScrollState
 * zeroes those offsets after each move or removal, so a new selection starts unscrolled. Rows
 * whose title is the path of the given PlaylistManager's current track get a play or pause arrow.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolling list of ListItem rows. The selected row is drawn as a taller bar and the other rows as
 * single text lines. The selection is always topIndex + cursorRow, where cursorRow is the row
 * within the visible window.
 */
public final class ListPanel {
	/**
	 * rowGap is the number of pixels added below each row, and topIndex is the index of the first
	 * item in the window.
	 */
	int rowGap, visibleRows, topIndex;
	/**
	 * Once cursorRow reaches scrollThreshold, next scrolls the window instead of moving the
	 * cursor. The constructor replaces the initial 2 with half of visibleRows.
	 */
	private int viewHeight, itemWidth, itemHeight, scrollThreshold = 2;
	private int cursorRow, titleScrollTick, subtitleScrollTick, titleScrollOffset, subtitleScrollOffset;
	/**
	 * scrollStep is the number of pixels the marquee moves per paint. scrollDelay is the number of
	 * paints it waits at each end. Both are set from outside this class.
	 */
	int scrollStep, scrollDelay;
	private ImageLabel leftIcon = null, rightIcon = null, leftControl = null, rightControl = null;
	private Image[] arrowImages;
	/**
	 * showIndex adds a zero-padded "NN." prefix to unselected rows. textScrollEnabled turns on the
	 * marquee for the selected row.
	 */
	boolean showIndex, textScrollEnabled;
	private boolean subtitleScrollForward, titleScrollForward;
	Vector items;
	/**
	 * Working copies of the row being painted. They are overwritten for each row inside paint.
	 */
	private String currentTitle = null, currentSubtitle = null, indexLabel = null;
	private Image currentIcon = null;

	public ListPanel(int height, int reservedHeight, int gap) {
		this.items = new Vector();
		this.viewHeight = height;
		this.rowGap = gap;
		// The visible row count is derived from viewHeight minus reservedHeight, divided by the
		// font height. For example, (176 - 16) / 16 gives 10 rows, which makes scrollThreshold 5.
		this.visibleRows = (this.viewHeight - reservedHeight) / UiResources.fontHeight;
		this.scrollThreshold = this.visibleRows / 2;
		this.cursorRow = 0;
		this.topIndex = 0;
		// The height of the selected bar comes from listbarBg, so that image must be loaded before
		// a panel is built.
		this.itemWidth = UiResources.listbarBg.getWidth();
		this.itemHeight = UiResources.listbarBg.getHeight();
		this.arrowImages = UiResources.playListIcons;
		this.resetScrollState();
	}

	public final void addItem(ListItem item) {
		this.items.addElement(item);
	}

	/**
	 * Moving past the last item wraps to the first. AppConfig.fullRedraw is set only when the
	 * selected index actually changes.
	 */
	public final void next() {
		int idx = this.getSelectedIndex();
		// With 25 items and 10 visible rows, cursorRow stops at 5 while topIndex climbs to 15.
		// After that, cursorRow moves on to 9, which selects item 24. One more step makes the
		// selection 25, and the check below wraps it to 0.
		if (this.cursorRow >= this.scrollThreshold && this.topIndex + this.visibleRows < this.items.size()) {
			++this.topIndex;
		} else {
			++this.cursorRow;
		}

		if (this.topIndex + this.cursorRow >= this.items.size()) {
			this.cursorRow = 0;
			this.topIndex = 0;
		}

		if (idx != this.getSelectedIndex()) {
			AppConfig.fullRedraw = true;
		}
		this.resetScrollState();
	}

	public final void previous() {
		int idx = this.getSelectedIndex();
		// Near the top of the window the list scrolls up while rows above remain. Otherwise only
		// the cursor moves.
		if (this.cursorRow <= this.scrollThreshold) {
			if (this.topIndex > 0) {
				--this.topIndex;
			} else {
				--this.cursorRow;
			}
		} else {
			--this.cursorRow;
		}

		if (this.cursorRow < 0) {
			// For example, with 25 items and 10 visible rows, cursorRow becomes 9 and topIndex
			// becomes 15, so the selection is 24. With 3 items, cursorRow becomes 2 and topIndex
			// becomes 0.
			this.cursorRow = Math.min(this.visibleRows, this.items.size()) - 1;
			this.topIndex = this.items.size() - this.cursorRow - 1;
		}

		if (idx != this.getSelectedIndex()) {
			AppConfig.fullRedraw = true;
		}
		this.resetScrollState();
	}

	public final int getSelectedIndex() {
		return this.topIndex + this.cursorRow;
	}

	/**
	 * With 25 items and 10 rows, index 3 gives top 0 and cursor 3. Index 12 gives cursor 5 and top
	 * 7. Index 22 is in the last five, so top is 15 and cursor is 7. An index out of range changes
	 * nothing and requests no redraw.
	 */
	public final void setSelectedIndex(int index) {
		if (index >= 0 && index < this.items.size()) {
			if (index > this.scrollThreshold && this.items.size() > this.visibleRows) {
				if (index >= this.items.size() - this.scrollThreshold) {
					this.topIndex = this.items.size() - this.visibleRows;
					this.cursorRow = index - this.topIndex;
				} else {
					this.cursorRow = this.scrollThreshold;
					this.topIndex = index - this.cursorRow;
				}
			} else {
				this.topIndex = 0;
				this.cursorRow = index;
			}

			AppConfig.fullRedraw = true;
			this.resetScrollState();
		}
	}

	/**
	 * Needs at least one item, because elementAt is called on the current selection.
	 */
	public final ListItem getSelectedItem() {
		return (ListItem) this.items.elementAt(this.getSelectedIndex());
	}

	/**
	 * When the selection falls past the end, previous pulls it back onto the new final item.
	 * Otherwise the same index now points at the next item.
	 */
	public final void removeItem(int index) {
		if (index >= 0 && index < this.items.size()) {
			this.items.removeElementAt(index);
			if (this.getSelectedIndex() >= this.items.size()) {
				this.previous();
			}

			this.resetScrollState();
		}
	}

	public final void clear() {
		this.items.removeAllElements();
		this.topIndex = 0;
		this.cursorRow = 0;
		this.resetScrollState();
	}

	public final void paint(Graphics g, int x, int y, int w, int h,
			boolean drawAll, PlaylistManager player) {
		// The clip, colour and font are saved so that they can be restored at the end, leaving the
		// caller's Graphics as it was.
		int savedClipX = g.getClipX();
		int savedClipY = g.getClipY();
		int savedClipWidth = g.getClipWidth();
		int savedClipHeight = g.getClipHeight();
		int savedColor = g.getColor();
		Font font = g.getFont();
		g.setClip(x, y, w, h);
		int rowY = y;
		int i;
		int end;
		if (drawAll) {
			i = this.topIndex;
			// One extra row past visibleRows is drawn so that a partly visible bottom row still
			// appears, cut by the clip.
			end = Math.min(this.visibleRows + this.topIndex + 1, this.items.size());
		} else {
			i = this.getSelectedIndex();
			end = i + 1;
			// Every row above the selection is a single text line, so its y is derived directly.
			// For example, with topIndex 15, selection 18, font height 16 and gap 2, this gives y
			// + 54.
			rowY = y + (i - this.topIndex) * (UiResources.fontHeight + this.rowGap);
		}

		for (; i < end; ++i) {
			this.currentItem = (ListItem) this.items.elementAt(i);
			this.currentTitle = this.currentItem.title;
			this.currentSubtitle = this.currentItem.subtitle;
			this.currentIcon = this.currentItem.icon;
			this.leftIcon = this.currentItem.leftWidget;
			this.rightIcon = this.currentItem.rightWidget;
			this.leftControl = this.currentItem.leftControl;
			this.rightControl = this.currentItem.rightControl;
			// The label uses the absolute index, so item 7 shows "07." and item 12 shows "12.".
			this.indexLabel = (i < 10 ? "0" + i : "" + i) + ".";
			g.setClip(x, y, w, h);
			// Each row first resets the clip to the panel, then narrows it to that row's box.
			g.clipRect(x, rowY, this.itemWidth, this.itemHeight);
			Font.getDefaultFont();
			if (i == this.getSelectedIndex()) {
				// Selected row: background bar, widgets, icon and one or two text lines
				int left = x + 10;
				int right = x + this.itemWidth - 10;
				if (UiResources.listbarBg != null) {
					g.drawImage(UiResources.listbarBg, x, rowY, Graphics.TOP | Graphics.LEFT);
				}

				if (this.leftIcon != null) {
					this.leftIcon.paint(g, left, rowY + (this.itemHeight - this.leftIcon.height) / 2);
					left += this.leftIcon.width;
				}

				if (this.rightIcon != null) {
					right -= this.rightIcon.width;
					this.rightIcon.paint(g, right, rowY + (this.itemHeight - this.rightIcon.height) / 2);
				}

				if (this.currentIcon != null) {
					g.drawImage(this.currentIcon, left, rowY + (this.itemHeight - this.currentIcon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
					left += this.currentIcon.getWidth();
				}

				Font listFont = UiResources.font;
				int textColor = UiResources.listItem[3];
				int fontHeight = UiResources.fontHeight;
				g.setFont(listFont);
				g.setColor(textColor);
				int textWidth = right - left;
				// Splits the space left over from two text lines into three equal gaps. With
				// itemHeight 40 and font height 16, lineGap is 2 and the title sits 3 pixels down.
				// Without a subtitle, the title is centred 12 pixels down.
				int lineGap = (this.itemHeight - (fontHeight << 1)) / 3;
				int titleY = rowY + lineGap + 1;
				if (this.currentSubtitle == null) {
					titleY = rowY + (this.itemHeight - fontHeight) / 2;
				}

				g.setClip(x, y, w, h);
				g.clipRect(left, rowY, textWidth, this.itemHeight);
				// The arrow is drawn at the second line's position. The match against the track
				// path happens before the title is shortened below, so the title must still hold
				// the full path.
				if (player != null) {
					g.setClip(x, y, w, h);
					if (player.current != null && this.currentTitle.equals(player.current.file.path)) {
						if (player.playing) {
							g.drawImage(this.arrowImages[0], left + 2,
									titleY + (fontHeight + lineGap)
											+ (fontHeight - this.arrowImages[0].getHeight() >> 1),
									Graphics.TOP | Graphics.LEFT);
						} else {
							g.drawImage(this.arrowImages[1], left + 2,
									titleY + (fontHeight + lineGap)
											+ (fontHeight - this.arrowImages[1].getHeight() >> 1),
									Graphics.TOP | Graphics.LEFT);
						}
					}
				}

				if (this.currentTitle != null) {
					g.setClip(x, y, w, h);
					// A title containing ':' is treated as a path and shortened with
					// AppUtils.getFileBaseName.
					if (this.currentTitle.indexOf(':') != -1) {
						this.currentTitle = AppUtils.getFileBaseName(this.currentTitle);
					}

					g.setColor(textColor);
					g.clipRect(left, rowY, textWidth, this.itemHeight);
					int titleWidth = listFont.stringWidth(this.currentTitle) + 4;
					// The marquee waits scrollDelay ticks, then slides left until the end of the
					// text is visible. It then waits again and slides back to 0. Text that fits is
					// centred instead.
					if (this.textScrollEnabled && i == this.getSelectedIndex() && titleWidth > textWidth) {
						if (this.titleScrollTick++ > this.scrollDelay) {
							if (this.titleScrollForward) {
								this.titleScrollOffset -= this.scrollStep;
								// With titleWidth 140, textWidth 100 and step 3, the offset goes
								// -3, -6 and so on. At -42 it is clamped to -40, and the direction
								// reverses.
								if (-this.titleScrollOffset >= titleWidth - textWidth) {
									this.titleScrollOffset = -(titleWidth - textWidth);
									this.titleScrollForward = !this.titleScrollForward;
									this.titleScrollTick = 0;
								}
							} else {
								this.titleScrollOffset += this.scrollStep;
								if (this.titleScrollOffset >= 0) {
									this.titleScrollOffset = 0;
									this.titleScrollForward = !this.titleScrollForward;
									this.titleScrollTick = 0;
								}
							}
						}

						g.drawString(this.currentTitle, left + 2 + this.titleScrollOffset, titleY, Graphics.TOP | Graphics.LEFT);
					} else {
						// Anchoring the bottom at titleY + fontHeight puts centred text on the
						// same line as the scrolling draw at titleY.
						g.drawString(this.currentTitle, left + 2 + textWidth / 2, titleY + fontHeight, Graphics.BOTTOM | Graphics.HCENTER);
					}
				}

				if (this.currentSubtitle != null) {
					int subtitleY = titleY + fontHeight + lineGap;
					g.setClip(x, y, w, h);
					g.clipRect(left, rowY, textWidth, this.itemHeight);
					g.setColor(UiResources.listItem[4]);
					int subtitleWidth = listFont.stringWidth(this.currentSubtitle);
					// The subtitle keeps its own tick, offset and direction, so both lines scroll
					// independently. Its width has no 4-pixel padding.
					if (this.textScrollEnabled && i == this.getSelectedIndex() && subtitleWidth > textWidth) {
						if (this.subtitleScrollTick++ > this.scrollDelay) {
							if (this.subtitleScrollForward) {
								this.subtitleScrollOffset -= this.scrollStep;
								if (-this.subtitleScrollOffset >= subtitleWidth - textWidth) {
									this.subtitleScrollOffset = -(subtitleWidth - textWidth);
									this.subtitleScrollForward = !this.subtitleScrollForward;
									this.subtitleScrollTick = 0;
								}
							} else {
								this.subtitleScrollOffset += this.scrollStep;
								if (this.subtitleScrollOffset >= 0) {
									this.subtitleScrollOffset = 0;
									this.subtitleScrollForward = !this.subtitleScrollForward;
									this.subtitleScrollTick = 0;
								}
							}
						}

						g.drawString(this.currentSubtitle, left + 2 + this.subtitleScrollOffset,
								subtitleY, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawString(this.currentSubtitle, left + 2 + textWidth / 2, subtitleY + fontHeight, Graphics.BOTTOM | Graphics.HCENTER);
					}
				}

				// The selected row advances by the bar height, while other rows advance by one
				// text line. This is why the rows below the bar move down.
				rowY += this.itemHeight + this.rowGap;
			} else {
				Font listFont = UiResources.font;
				int textColor = UiResources.listItem[2];
				g.setFont(listFont);
				int fontHeight = UiResources.fontHeight;
				int left = x + 10;
				int top = rowY;
				// Unselected rows are clipped to one text line, with 10 pixels trimmed from each
				// side.
				g.clipRect(left, top, this.itemWidth - 20, fontHeight);
				// The arrow or index prefix appears only when a player is given and the row has no
				// controls. showIndex applies to rows that are not the current track.
				if (this.leftControl == null && this.rightControl == null) {
					if (player != null) {
						if (player.current != null && this.currentTitle.equals(player.current.file.path)) {
							if (player.playing) {
								int iconY = top + (fontHeight - this.arrowImages[0].getHeight() >> 1);
								left += 2;
								g.drawImage(this.arrowImages[0], left, iconY, Graphics.TOP | Graphics.LEFT);
								left += this.arrowImages[0].getWidth() + 12;
							} else {
								int iconY = top + (fontHeight - this.arrowImages[1].getHeight() >> 1);
								left += 2;
								g.drawImage(this.arrowImages[1], left, iconY, Graphics.TOP | Graphics.LEFT);
								left += this.arrowImages[1].getWidth() + 12;
							}
						} else if (this.showIndex) {
							g.setColor(UiResources.listItem[2]);
							g.drawString(this.indexLabel, left, top, Graphics.TOP | Graphics.LEFT);
							left += listFont.stringWidth(this.indexLabel) + 5;
						}
					}
				} else {
					if (this.leftControl != null) {
						this.leftControl.paint(g, left, top);
						left += this.leftControl.width + 10;
					}

					if (this.rightControl != null) {
						// The right control sits against the right margin, and the text clip is
						// narrowed so the title stops 10 pixels before it.
						this.rightControl.paint(g, x + this.itemWidth - this.rightControl.width - 10, top);
						g.clipRect(left, top,
								x + this.itemWidth - left - this.rightControl.width - 10,
								fontHeight);
					}
				}

				// Unlike the selected row, this path reads the title without a null check, so an
				// unselected row needs a title.
				if (this.currentTitle.indexOf(':') != -1) {
					this.currentTitle = AppUtils.getFileBaseName(this.currentTitle);
				}

				g.setColor(textColor);
				g.drawString(this.currentTitle, left, top, Graphics.TOP | Graphics.LEFT);
				rowY += fontHeight + this.rowGap;
			}
		}

		g.setFont(font);
		g.setColor(savedColor);
		g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}

	/**
	 * The item that paint is currently drawing.
	 */
	private ListItem currentItem = null;

	/**
	 * Puts both lines back at offset 0, moving forward, with a full scrollDelay wait before the
	 * next slide.
	 */
	private void resetScrollState() {
		this.titleScrollTick = 0;
		this.titleScrollForward = true;
		this.titleScrollOffset = 0;
		this.subtitleScrollTick = 0;
		this.subtitleScrollForward = true;
		this.subtitleScrollOffset = 0;
	}
}
