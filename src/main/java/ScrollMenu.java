import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Vertical text menu with a wrapping selection, an optional scroll bar, and a marquee on the
 * selected entry.
 */
public final class ScrollMenu {
	private int firstVisible, marqueeTick, marqueeStep, marqueeDelay, iconMode, visibleRows;
	private int scrollBarWidth, thumbHeight, marqueeOffset;
	private Vector items;
	private boolean marquee, marqueeDirection;
	boolean showScrollBar;
	String title;
	int count, selected;

	public ScrollMenu(String title, int iconMode) {
		this.marquee = true;
		this.marqueeDelay = 5;
		this.marqueeStep = 2;
		this.scrollBarWidth = 5;
		this.title = title;
		// Icon mode is always 3 here, so the checkbox column is not drawn.
		this.iconMode = 3;
		this.items = new Vector(0);
		this.reset();
	}

	public final void setItems(String[] texts, Image[] icons) {
		this.items.removeAllElements();
		this.count = 0;
		this.reset();
		int len = texts.length;
		this.items = new Vector(len);
		for (int i = 0; i < len; ++i) {
			String text = texts != null ? texts[i] : null;
			this.items.addElement(new ImageTextButton(this, text, null));
		}

		this.count = this.items.size();
		this.reset();
	}

	public final int addItem(String text, Image icon) {
		this.items.addElement(new ImageTextButton(this, text, null));
		this.count = this.items.size();
		int ret = this.count;
		this.reset();
		return ret;
	}

	public final String getItem(int index) {
		return index >= 0 && index < count ? ((ImageTextButton) this.items.elementAt(index)).text : null;
	}

	public final void selectPrevious() {
		// Stepping above the window, or wrapping from the top, moves firstVisible. When wrapping
		// it moves to the last full page.
		if (this.selected - 1 < this.firstVisible) {
			this.firstVisible = this.firstVisible - 1 < 0 ? Math.max(0, this.count
					- this.visibleRows)
					: this.firstVisible - 1;
		}

		this.selected = this.selected - 1 < 0 ? this.count - 1 : this.selected - 1;
		this.marqueeTick = 0;
		this.marqueeDirection = true;
		this.marqueeOffset = 0;
	}

	public final void selectNext() {
		// Stepping below the window scrolls by one. Past the last page the window returns to the
		// top, along with the wrapped selection.
		if (this.selected + 1 >= this.firstVisible + this.visibleRows) {
			this.firstVisible = this.firstVisible + 1 > Math.max(0, this.count
					- this.visibleRows) ? 0
							: this.firstVisible + 1;
		}

		this.selected = this.selected + 1 > this.count - 1 ? 0 : this.selected + 1;
		this.marqueeTick = 0;
		this.marqueeDirection = true;
		this.marqueeOffset = 0;
	}

	public final void paint(int x, int y, int w, int h, Graphics g) {
		int clipWidth = w - 10;
		int bgWidth;
		if (this.iconMode != 3 && UiResources.checkboxIcons != null) {
			bgWidth = clipWidth - UiResources.checkboxIcons[0].getWidth();
			clipWidth = bgWidth;
		}

		if (this.showScrollBar) {
			clipWidth -= this.scrollBarWidth - 3;
		}

		bgWidth = clipWidth;
		int drawY = y;
		g.setFont(UiResources.font);
		int itemHeight = UiResources.fontHeight + 2;
		// visibleRows is recomputed on every paint, so the selection methods use the value from
		// the last paint.
		this.visibleRows = h / itemHeight;
		if (this.showScrollBar) {
			if (this.visibleRows < this.count) {
				// The thumb height is proportional to the fraction visible. For example, 5 rows of
				// 20 with h = 100 gives a thumb of 25.
				this.thumbHeight = this.visibleRows * h / this.count;
			} else {
				this.thumbHeight = h;
			}
		}

		int count = Math.min(this.count, this.firstVisible + this.visibleRows + 1);
		int i;
		for (i = this.firstVisible; i < count; ++i) {
			ImageTextButton item = (ImageTextButton) this.items.elementAt(i);
			item.color = UiResources.fileSelectBox[2];
			if (i == this.selected) {
				int fullWidth = item.font.stringWidth(AppUtils.getFileBaseName(item.text));
				if (this.marquee && fullWidth > clipWidth) {
					if (this.marqueeTick++ > this.marqueeDelay) {
						if (this.marqueeDirection) {
							this.marqueeOffset -= this.marqueeStep;
							if (-this.marqueeOffset >= fullWidth - clipWidth) {
								this.marqueeOffset = -(fullWidth - clipWidth);
								this.marqueeDirection = !this.marqueeDirection;
								this.marqueeTick = 0;
							}
						} else {
							this.marqueeOffset += this.marqueeStep;
							if (this.marqueeOffset >= 0) {
								this.marqueeOffset = 0;
								this.marqueeDirection = !this.marqueeDirection;
								this.marqueeTick = 0;
							}
						}
					}
				}

				g.setClip(x, y, bgWidth, h);
				g.setColor(UiResources.fileSelectBox[3]);
				g.fillRect(x - 5, drawY - 1, bgWidth + 10, itemHeight + 2);
				g.setColor(16777215);
				g.drawRect(x, drawY, bgWidth - 1, itemHeight + 1);
				g.setClip(x, y, clipWidth, h);
				item.paint(x + this.marqueeOffset + 2, drawY + 2, g);
			} else {
				g.setClip(x, y, clipWidth, h);
				item.paint(x + 2, drawY + 2, g);
			}

			if (this.iconMode != 3 && UiResources.checkboxIcons != null) {
				g.clipRect(x, drawY, w, itemHeight);
				g.drawImage(UiResources.checkboxIcons[0], x + clipWidth, drawY + (itemHeight - UiResources.checkboxIcons[0].getWidth() >> 1), 0x14);
			}

			drawY += itemHeight;
		}

		if (this.showScrollBar) {
			i = x + w - this.scrollBarWidth - 3;
			g.setClip(i, y, this.scrollBarWidth + 3, h + 1);
			g.setColor(UiResources.fileSelectBox[2]);
			g.drawRect(i, y, this.scrollBarWidth + 2, h);
			g.setColor(UiResources.fileSelectBox[1]);
			if (this.firstVisible > 0 && this.firstVisible <= this.count - this.visibleRows) {
				// The thumb offset scales firstVisible over its range. For example, firstVisible 3
				// of 15 gives (100 - 25) * 3 / 15 = 15.
				g.fillRect(i + 1, y + 1 + (h - this.thumbHeight) * this.firstVisible / (this.count - this.visibleRows), this.scrollBarWidth, this.thumbHeight - 1);
			} else if (this.firstVisible < this.visibleRows) {
				g.fillRect(i + 1, y + 1, this.scrollBarWidth, this.thumbHeight - 1);
			} else if (this.firstVisible > this.count - this.visibleRows) {
				g.fillRect(i + 1, y + 1 + h - this.thumbHeight,
						this.scrollBarWidth, this.thumbHeight - 1);
			}
		}

	}

	private void reset() {
		this.selected = 0;
		this.firstVisible = 0;
		this.marqueeTick = 0;
		this.marqueeDirection = true;
		this.marqueeOffset = 0;
	}
}
