import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolling list of ListItem rows. The selected row is drawn as a taller bar and the other rows as
 * single text lines. The selection is always scrollOffset + cursor, where cursor is the row within
 * the visible window.
 */
public final class ListPanel {
	int rowSpacing, visibleCount, scrollOffset;
	private int width, iconWidth, iconHeight, scrollThreshold = 2;
	private int cursor, titleTick, subtitleTick, titleOffset, subtitleOffset;
	int marqueeStep, marqueeDelay;
	private ImageLabel leftWidget = null, rightWidget = null, leftControl = null, rightControl = null;
	private Image[] arrowIcons;
	boolean showIndex, marquee;
	private boolean subtitleLeft, titleLeft;
	Vector items;
	private String title = null, subtitle = null, indexLabel = null;
	private Image icon = null;

	public ListPanel(int width, int visibleRows, int rowSpacing) {
		this.items = new Vector();
		this.width = width;
		this.rowSpacing = rowSpacing;
		// The visible row count is derived from width minus visibleRows, divided by the font
		// height. For example, (176 - 16) / 16 gives 10 rows, which makes scrollThreshold 5.
		this.visibleCount = (this.width - visibleRows) / UiResources.fontHeight;
		// The list starts scrolling instead of moving the cursor once the cursor reaches the
		// middle row.
		this.scrollThreshold = this.visibleCount / 2;
		this.cursor = 0;
		this.scrollOffset = 0;
		this.iconWidth = UiResources.listbarBg.getWidth();
		this.iconHeight = UiResources.listbarBg.getHeight();
		this.arrowIcons = UiResources.playListIcons;
		this.resetMarquee();
	}

	public final void addItem(ListItem item) {
		this.items.addElement(item);
	}

	/**
	 * Moving past the last item wraps to the first. AppConfig.isReady is set only when the
	 * selected index actually changes.
	 */
	public final void moveDown() {
		int idx = this.getSelectedIndex();
		// The list scrolls only while the cursor is at or below the middle and more items remain
		// below the window. Otherwise the cursor moves.
		if (this.cursor >= this.scrollThreshold && this.scrollOffset + this.visibleCount < this.items.size()) {
			++this.scrollOffset;
		} else {
			++this.cursor;
		}

		// This also catches an empty list, where the selection is pushed to 1 and then reset to 0.
		if (this.scrollOffset + this.cursor >= this.items.size()) {
			this.cursor = 0;
			this.scrollOffset = 0;
		}

		if (idx != this.getSelectedIndex()) {
			AppConfig.isReady = true;
		}
		this.resetMarquee();
	}

	/**
	 * Moving above the first item wraps to the last item, with the window showing the final page.
	 */
	public final void moveUp() {
		int idx = this.getSelectedIndex();
		if (this.cursor <= this.scrollThreshold) {
			if (this.scrollOffset > 0) {
				--this.scrollOffset;
			} else {
				--this.cursor;
			}
		} else {
			--this.cursor;
		}

		if (this.cursor < 0) {
			// For example, with 25 items and 10 visible rows, cursor becomes 9 and scrollOffset
			// becomes 15, so the selection is 24. With 3 items, cursor becomes 2 and scrollOffset
			// becomes 0.
			this.cursor = Math.min(this.visibleCount, this.items.size()) - 1;
			this.scrollOffset = this.items.size() - this.cursor - 1;
		}

		if (idx != this.getSelectedIndex()) {
			AppConfig.isReady = true;
		}
		this.resetMarquee();
	}

	public final int getSelectedIndex() {
		return this.scrollOffset + this.cursor;
	}

	/**
	 * Indices out of range are ignored. Near the end of a long list the window is pinned to the
	 * last page. Otherwise the selected row is kept on the middle row.
	 */
	public final void setSelectedIndex(int index) {
		if (index >= 0 && index < this.items.size()) {
			if (index > this.scrollThreshold && this.items.size() > this.visibleCount) {
				if (index >= this.items.size() - this.scrollThreshold) {
					this.scrollOffset = this.items.size() - this.visibleCount;
					this.cursor = index - this.scrollOffset;
				} else {
					this.cursor = this.scrollThreshold;
					this.scrollOffset = index - this.cursor;
				}
			} else {
				this.scrollOffset = 0;
				this.cursor = index;
			}

			AppConfig.isReady = true;
			this.resetMarquee();
		}
	}

	public final ListItem getSelectedItem() {
		return (ListItem) this.items.elementAt(this.getSelectedIndex());
	}

	/**
	 * When the selection falls past the end, moveUp pulls it back onto the new final item.
	 * Otherwise the same index now points at the next item.
	 */
	public final void removeItem(int index) {
		if (index >= 0 && index < this.items.size()) {
			this.items.removeElementAt(index);
			if (this.getSelectedIndex() >= this.items.size()) {
				this.moveUp();
			}

			this.resetMarquee();
		}
	}

	public final void clear() {
		this.items.removeAllElements();
		this.scrollOffset = 0;
		this.cursor = 0;
		this.resetMarquee();
	}

	/**
	 * When drawAll is false, only the selected row is redrawn, at its position within the window.
	 * The clip, colour and font of g are restored at the end.
	 */
	public final void paint(Graphics g, int x, int y, int w, int h,
			boolean drawAll, PlaylistManager player) {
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
			i = this.scrollOffset;
			// One row past the visible window is included so that a partly visible row at the
			// bottom still gets drawn.
			end = Math.min(this.visibleCount + this.scrollOffset + 1, this.items.size());
		} else {
			i = this.getSelectedIndex();
			end = i + 1;
			rowY = y + (i - this.scrollOffset) * (UiResources.fontHeight + this.rowSpacing);
		}

		for (; i < end; ++i) {
			this.currentItem = (ListItem) this.items.elementAt(i);
			this.title = this.currentItem.title;
			this.subtitle = this.currentItem.subtitle;
			this.icon = this.currentItem.icon;
			this.leftWidget = this.currentItem.leftWidget;
			this.rightWidget = this.currentItem.rightWidget;
			this.leftControl = this.currentItem.leftControl;
			this.rightControl = this.currentItem.rightControl;
			// Indices below 10 get a leading zero, so 7 becomes "07.".
			this.indexLabel = (i < 10 ? "0" + i : "" + i) + ".";
			g.setClip(x, y, w, h);
			g.clipRect(x, rowY, this.iconWidth, this.iconHeight);
			Font.getDefaultFont();
			if (i == this.getSelectedIndex()) {
				// Selected row: background bar, widgets, icon and one or two text lines
				int left = x + 10;
				int right = x + this.iconWidth - 10;
				if (UiResources.listbarBg != null) {
					g.drawImage(UiResources.listbarBg, x, rowY, 0x14);
				}

				if (this.leftWidget != null) {
					this.leftWidget.paint(g, left, rowY + (this.iconHeight - this.leftWidget.height) / 2);
					left += this.leftWidget.width;
				}

				if (this.rightWidget != null) {
					right -= this.rightWidget.width;
					this.rightWidget.paint(g, right, rowY + (this.iconHeight - this.rightWidget.height) / 2);
				}

				if (this.icon != null) {
					g.drawImage(this.icon, left, rowY + (this.iconHeight - this.icon.getHeight()) / 2, 0x14);
					left += this.icon.getWidth();
				}

				Font listFont = UiResources.font;
				int textColor = UiResources.listItem[3];
				int fontHeight = UiResources.fontHeight;
				g.setFont(listFont);
				g.setColor(textColor);
				int textWidth = right - left;
				// The spare height of the bar is split into three equal gaps, around and between
				// the two text lines.
				int lineGap = (this.iconHeight - (fontHeight << 1)) / 3;
				int titleY = rowY + lineGap + 1;
				if (this.subtitle == null) {
					titleY = rowY + (this.iconHeight - fontHeight) / 2;
				}

				g.setClip(x, y, w, h);
				g.clipRect(left, rowY, textWidth, this.iconHeight);
				if (player != null) {
					g.setClip(x, y, w, h);
					// The play or pause arrow is drawn only when the item title equals the path of
					// the track being played.
					if (player.current != null && this.title.equals(player.current.file.path)) {
						if (player.playing) {
							g.drawImage(this.arrowIcons[0], left + 2,
									titleY + (fontHeight + lineGap)
											+ (fontHeight - this.arrowIcons[0].getHeight() >> 1),
									0x14);
						} else {
							g.drawImage(this.arrowIcons[1], left + 2,
									titleY + (fontHeight + lineGap)
											+ (fontHeight - this.arrowIcons[1].getHeight() >> 1),
									0x14);
						}
					}
				}

				if (this.title != null) {
					g.setClip(x, y, w, h);
					// Titles that contain ':' are treated as paths, and only the base file name is
					// shown.
					if (this.title.indexOf(':') != -1) {
						this.title = AppUtils.getFileBaseName(this.title);
					}

					g.setColor(textColor);
					g.clipRect(left, rowY, textWidth, this.iconHeight);
					int titleWidth = listFont.stringWidth(this.title) + 4;
					// The marquee waits marqueeDelay ticks, then slides left until the end of the
					// text is visible. It then waits again and slides back to 0. Text that fits is
					// centred instead.
					if (this.marquee && i == this.getSelectedIndex() && titleWidth > textWidth) {
						if (this.titleTick++ > this.marqueeDelay) {
							if (this.titleLeft) {
								this.titleOffset -= this.marqueeStep;
								if (-this.titleOffset >= titleWidth - textWidth) {
									this.titleOffset = -(titleWidth - textWidth);
									this.titleLeft = !this.titleLeft;
									this.titleTick = 0;
								}
							} else {
								this.titleOffset += this.marqueeStep;
								if (this.titleOffset >= 0) {
									this.titleOffset = 0;
									this.titleLeft = !this.titleLeft;
									this.titleTick = 0;
								}
							}
						}

						g.drawString(this.title, left + 2 + this.titleOffset, titleY, 0x14);
					} else {
						g.drawString(this.title, left + 2 + textWidth / 2, titleY + fontHeight, 0x21);
					}
				}

				if (this.subtitle != null) {
					int subtitleY = titleY + fontHeight + lineGap;
					g.setClip(x, y, w, h);
					g.clipRect(left, rowY, textWidth, this.iconHeight);
					g.setColor(UiResources.listItem[4]);
					int subtitleWidth = listFont.stringWidth(this.subtitle);
					// The subtitle uses its own marquee state, so the two lines bounce
					// independently.
					if (this.marquee && i == this.getSelectedIndex() && subtitleWidth > textWidth) {
						if (this.subtitleTick++ > this.marqueeDelay) {
							if (this.subtitleLeft) {
								this.subtitleOffset -= this.marqueeStep;
								if (-this.subtitleOffset >= subtitleWidth - textWidth) {
									this.subtitleOffset = -(subtitleWidth - textWidth);
									this.subtitleLeft = !this.subtitleLeft;
									this.subtitleTick = 0;
								}
							} else {
								this.subtitleOffset += this.marqueeStep;
								if (this.subtitleOffset >= 0) {
									this.subtitleOffset = 0;
									this.subtitleLeft = !this.subtitleLeft;
									this.subtitleTick = 0;
								}
							}
						}

						g.drawString(this.subtitle, left + 2 + this.subtitleOffset,
								subtitleY, 0x14);
					} else {
						g.drawString(this.subtitle, left + 2 + textWidth / 2, subtitleY + fontHeight, 0x21);
					}
				}

				rowY += this.iconHeight + this.rowSpacing;
			} else {
				Font listFont = UiResources.font;
				int textColor = UiResources.listItem[2];
				g.setFont(listFont);
				int fontHeight = UiResources.fontHeight;
				int left = x + 10;
				int top = rowY;
				g.clipRect(left, top, this.iconWidth - 20, fontHeight);
				// Rows without controls show either the playing arrow or, if showIndex is set, the
				// index label ahead of the title.
				if (this.leftControl == null && this.rightControl == null) {
					if (player != null) {
						if (player.current != null && this.title.equals(player.current.file.path)) {
							if (player.playing) {
								int iconY = top + (fontHeight - this.arrowIcons[0].getHeight() >> 1);
								left += 2;
								g.drawImage(this.arrowIcons[0], left, iconY, 0x14);
								left += this.arrowIcons[0].getWidth() + 12;
							} else {
								int iconY = top + (fontHeight - this.arrowIcons[1].getHeight() >> 1);
								left += 2;
								g.drawImage(this.arrowIcons[1], left, iconY, 0x14);
								left += this.arrowIcons[1].getWidth() + 12;
							}
						} else if (this.showIndex) {
							g.setColor(UiResources.listItem[2]);
							g.drawString(this.indexLabel, left, top, 0x14);
							left += listFont.stringWidth(this.indexLabel) + 5;
						}
					}
				} else {
					if (this.leftControl != null) {
						this.leftControl.paint(g, left, top);
						left += this.leftControl.width + 10;
					}

					if (this.rightControl != null) {
						this.rightControl.paint(g, x + this.iconWidth - this.rightControl.width - 10, top);
						g.clipRect(left, top,
								x + this.iconWidth - left - this.rightControl.width - 10,
								fontHeight);
					}
				}

				if (this.title.indexOf(':') != -1) {
					this.title = AppUtils.getFileBaseName(this.title);
				}

				g.setColor(textColor);
				g.drawString(this.title, left, top, 0x14);
				rowY += fontHeight + this.rowSpacing;
			}
		}

		g.setFont(font);
		g.setColor(savedColor);
		g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}

	private ListItem currentItem = null;

	/**
	 * Any change to the selection or the items restarts both marquees from the left edge, moving
	 * left.
	 */
	private void resetMarquee() {
		this.titleTick = 0;
		this.titleLeft = true;
		this.titleOffset = 0;
		this.subtitleTick = 0;
		this.subtitleLeft = true;
		this.subtitleOffset = 0;
	}
}
