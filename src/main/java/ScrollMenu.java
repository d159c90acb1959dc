/*
 * Scrolling text menu of ImageTextButton entries, with a wrapping cursor and an optional
 * scrollbar. When the selected entry's text is wider than the row, it scrolls as a marquee. moveUp
 * and moveDown keep the cursor inside the window that starts at firstVisible. That window holds
 * visibleLines entries, a value set only by paint, so the window cannot follow the cursor until
 * paint has run. setEntries and addEntry both return the cursor, window and marquee to the start.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollMenu {
	private int firstVisible, scrollTick, scrollStep, scrollDelay, listStyle, visibleLines;
	private int scrollbarWidth, thumbLength, scrollOffset;
	private Vector entries;
	private boolean scrollTextEnabled, scrollForward;
	/**
	 * scrollbarShown is set by the caller. Besides drawing the bar, it narrows the text clip.
	 */
	boolean scrollbarShown;
	String title;
	/**
	 * entryCount mirrors entries.size() after each change, and cursor is the index of the
	 * highlighted entry.
	 */
	int entryCount, cursor;

	public ScrollMenu(String title, int listStyle) {
		this.scrollTextEnabled = true;
		this.scrollDelay = 5;
		this.scrollStep = 2;
		this.scrollbarWidth = 5;
		this.title = title;
		// The list style is always 3 here, so the checkbox column is not drawn.
		this.listStyle = 3;
		this.entries = new Vector(0);
		this.resetState();
	}

	/**
	 * Builds one button per label. The old entries are dropped, and the cursor returns to 0.
	 */
	public final void setEntries(String[] labels, Image[] icons) {
		this.entries.removeAllElements();
		this.entryCount = 0;
		this.resetState();
		int len = labels.length;
		this.entries = new Vector(len);
		for (int i = 0; i < len; ++i) {
			String text = labels != null ? labels[i] : null;
			this.entries.addElement(new ImageTextButton(this, text, null));
		}

		this.entryCount = this.entries.size();
		this.resetState();
	}

	/**
	 * Returns the new entry count. The cursor also returns to the first entry.
	 */
	public final int addEntry(String label, Image icon) {
		this.entries.addElement(new ImageTextButton(this, label, null));
		this.entryCount = this.entries.size();
		this.resetState();
		return this.entryCount;
	}

	/**
	 * Gives null for an index outside 0 to entryCount - 1.
	 */
	public final String getEntry(int index) {
		return index >= 0 && index < entryCount ? ((ImageTextButton) this.entries.elementAt(index)).text : null;
	}

	public final void moveUp() {
		// With 12 entries and 5 visible lines, moving up from entry 0 sets firstVisible to 7 and
		// the cursor to 11.
		if (this.cursor - 1 < this.firstVisible) {
			this.firstVisible = this.firstVisible - 1 < 0 ? Math.max(0, this.entryCount
					- this.visibleLines)
					: this.firstVisible - 1;
		}

		this.cursor = this.cursor - 1 < 0 ? this.entryCount - 1 : this.cursor - 1;
		this.scrollTick = 0;
		this.scrollForward = true;
		this.scrollOffset = 0;
	}

	public final void moveDown() {
		// From cursor 11 with firstVisible 7, moving down would make firstVisible 8, which is past
		// the maximum of 7. Both the window and the cursor therefore wrap to 0.
		if (this.cursor + 1 >= this.firstVisible + this.visibleLines) {
			this.firstVisible = this.firstVisible + 1 > Math.max(0, this.entryCount
					- this.visibleLines) ? 0
							: this.firstVisible + 1;
		}

		this.cursor = this.cursor + 1 > this.entryCount - 1 ? 0 : this.cursor + 1;
		this.scrollTick = 0;
		this.scrollForward = true;
		this.scrollOffset = 0;
	}

	public final void paint(int x, int y, int w, int h, Graphics g) {
		int clipWidth = w - 10;
		int bgWidth;
		if (this.listStyle != 3 && UiResources.checkboxIcons != null) {
			bgWidth = clipWidth - UiResources.checkboxIcons[0].getWidth();
			clipWidth = bgWidth;
		}

		if (this.scrollbarShown) {
			clipWidth -= this.scrollbarWidth - 3;
		}

		bgWidth = clipWidth;
		int drawY = y;
		g.setFont(UiResources.font);
		// Each entry takes the font height plus 2 pixels.
		int itemHeight = UiResources.fontHeight + 2;
		// visibleLines is recomputed on every paint, so the selection methods use the value from
		// the last paint.
		this.visibleLines = h / itemHeight;
		if (this.scrollbarShown) {
			if (this.visibleLines < this.entryCount) {
				// The thumb length is proportional to the share of entries shown. With h 100, 5
				// visible lines and 20 entries, it is 25 pixels.
				this.thumbLength = this.visibleLines * h / this.entryCount;
			} else {
				this.thumbLength = h;
			}
		}

		// One entry past the window is drawn so that a partly visible last line still appears.
		int len = Math.min(this.entryCount, this.firstVisible + this.visibleLines + 1);
		int i;
		for (i = this.firstVisible; i < len; ++i) {
			ImageTextButton item = (ImageTextButton) this.entries.elementAt(i);
			item.color = UiResources.fileSelectBox[2];
			if (i == this.cursor) {
				// The text is measured after AppUtils.getFileBaseName, and that width decides
				// whether the marquee runs.
				int fullWidth = item.font.stringWidth(AppUtils.getFileBaseName(item.text));
				if (this.scrollTextEnabled && fullWidth > clipWidth) {
					if (this.scrollTick++ > this.scrollDelay) {
						if (this.scrollForward) {
							this.scrollOffset -= this.scrollStep;
							if (-this.scrollOffset >= fullWidth - clipWidth) {
								this.scrollOffset = -(fullWidth - clipWidth);
								this.scrollForward = !this.scrollForward;
								this.scrollTick = 0;
							}
						} else {
							this.scrollOffset += this.scrollStep;
							if (this.scrollOffset >= 0) {
								this.scrollOffset = 0;
								this.scrollForward = !this.scrollForward;
								this.scrollTick = 0;
							}
						}
					}
				}

				g.setClip(x, y, bgWidth, h);
				g.setColor(UiResources.fileSelectBox[3]);
				// The highlight fill reaches 5 pixels past each side of the row, and a white
				// outline is drawn inside it.
				g.fillRect(x - 5, drawY - 1, bgWidth + 10, itemHeight + 2);
				g.setColor(16777215);
				g.drawRect(x, drawY, bgWidth - 1, itemHeight + 1);
				g.setClip(x, y, clipWidth, h);
				item.paint(x + this.scrollOffset + 2, drawY + 2, g);
			} else {
				g.setClip(x, y, clipWidth, h);
				item.paint(x + 2, drawY + 2, g);
			}

			if (this.listStyle != 3 && UiResources.checkboxIcons != null) {
				g.clipRect(x, drawY, w, itemHeight);
				g.drawImage(UiResources.checkboxIcons[0], x + clipWidth, drawY + (itemHeight - UiResources.checkboxIcons[0].getWidth() >> 1), Graphics.TOP | Graphics.LEFT);
			}

			drawY += itemHeight;
		}

		if (this.scrollbarShown) {
			i = x + w - this.scrollbarWidth - 3;
			g.setClip(i, y, this.scrollbarWidth + 3, h + 1);
			g.setColor(UiResources.fileSelectBox[2]);
			g.drawRect(i, y, this.scrollbarWidth + 2, h);
			g.setColor(UiResources.fileSelectBox[1]);
			if (this.firstVisible > 0 && this.firstVisible <= this.entryCount - this.visibleLines) {
				// The thumb moves in proportion to firstVisible. With h 100, thumb 25, 20 entries,
				// 5 lines and firstVisible 5, it starts at y + 26.
				g.fillRect(i + 1, y + 1 + (h - this.thumbLength) * this.firstVisible / (this.entryCount - this.visibleLines), this.scrollbarWidth, this.thumbLength - 1);
			} else if (this.firstVisible < this.visibleLines) {
				g.fillRect(i + 1, y + 1, this.scrollbarWidth, this.thumbLength - 1);
			} else if (this.firstVisible > this.entryCount - this.visibleLines) {
				g.fillRect(i + 1, y + 1 + h - this.thumbLength,
						this.scrollbarWidth, this.thumbLength - 1);
			}
		}

	}

	/**
	 * visibleLines is left alone, so moves use the window size from the last paint.
	 */
	private void resetState() {
		this.cursor = 0;
		this.firstVisible = 0;
		this.scrollTick = 0;
		this.scrollForward = true;
		this.scrollOffset = 0;
	}
}
