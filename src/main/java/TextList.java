/*
 * Shows a list of LabelItem rows with a cursor and a firstVisible window start; moveUp and
 * moveDown step both by one with wraparound, and setEntries and addEntry rebuild the rows and
 * return both to 0. paint recomputes visibleLines from h and the SkinLoader font on every call, so
 * the moves use the window size of the last paint, 0 before any. The cursor row gets a highlight
 * bar and a marquee offset when its text is wider than the text area, and an optional scrollbar is
 * drawn at the right edge.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 简化文本列表组件（自绘高亮与滚动）。
 *   - cursor: 光标位置（当前选中行/越界后回绕）
 *   - firstVisible: 滚动位置（列表可见区的起始行）
 */
public final class TextList {

    /** 列表标题 */
    String title;
    /**
     * The constructor stores 3 whatever listStyle it is given; paint reserves space for and draws
     * the checkbox icon only when this differs from 3.
     */
    private int listStyle;
    
    /* items: LabelItem */
    private Vector entries;
  
    int entryCount;
    
    /** 当前选中项（光标） */
    int cursor;
    /**
     * Rows that fit, set by paint as h / row height: h 200 with an 18 px font plus the 2 px gap
     * gives 10.
     */
    private int visibleLines;

    /** 文本滚动配置 */
    private boolean scrollTextEnabled = true; // 是否启用文本滚动
    /**
     * The pause test is scrollTick++ > scrollDelay and runs only while the cursor's text
     * overflows, so with 5 the text holds for 6 paint calls before moving scrollStep px per call.
     */
    private int scrollDelay = 5;      // 滚动延迟帧
    private int scrollStep = 2;         // 滚动步长
    private boolean scrollForward;
    private int scrollTick;
    private int scrollOffset;
    
    /** 滚动条宽度（像素） */
    private int scrollbarWidth = 5;
    /** 外部是否显示滚动条 */
    boolean scrollbarShown;
    /** 滑块尺寸（绘制时更新） */
    private int thumbLength;
    
    public TextList(String title, int listStyle) {
        this.title = title;
        this.listStyle = 3;
        entries = new Vector(0);
        resetState();        
    }

    /** 设置全部条目。 */
    public final void setEntries(String[] labels, Image[] icons) {
        entries.removeAllElements();
        entryCount = 0;
        resetState();

        // labels.length is read first, so labels must not be null; the icons argument is not
        // stored.
        int len = labels.length;
        entries = new Vector(len);
        for (int i = 0; i < len; i++) {
            entries.addElement(new LabelItem(
                                    this, (labels == null) ? null : labels[i], null
                                                                                    ));
        }
        
        entryCount = entries.size();
        resetState();
    }

    /** 添加单条。 */
    public final int addEntry(String label, Image icon) {
        entries.addElement(new LabelItem(
                                    this, label, null
                                                ));
        // Every add returns the cursor and window to the top; the returned value is the new entry
        // count.
        entryCount = entries.size();
        // 添加后重置选择与滚动状态
        resetState();
        return entryCount;
    }

    /** 获取标签。 */
    public final String getEntry(int index) {
        if (index < 0 || index >= entryCount) {
            return null;
        }
        return ((LabelItem)entries.elementAt(index)).text;
    }
    
    /**
     * 向上移动（循环）。
     * 若光标到达滚动起始前一行，则整体上移 1 行；在到达顶端后回到底部。
     */
    public final void moveUp() {
        // 光标将移出可见区顶部时先滚动
        if (cursor - 1 < firstVisible) {
            // At the top of the list the window jumps to the last page: with 25 entries and 10
            // lines, firstVisible 0 and cursor 0 become 15 and 24.
            firstVisible = (firstVisible - 1 < 0) ? Math.max(0, entryCount - visibleLines) 
                                                      : firstVisible - 1;
        }
        
        cursor = (cursor - 1 < 0) ? entryCount - 1 : cursor - 1;
        // 切换项后重置滚动
        scrollTick = 0;
        scrollForward = true;
        scrollOffset = 0;
    }

    /** 向下移动（循环）。 */
    public final void moveDown() {
        // 光标将移出可见区底部时先滚动
        if (cursor + 1 >= firstVisible + visibleLines) {
            // The window advances when the cursor would leave its last line, wrapping to 0 past
            // the last page: with 25 entries and 10 lines, firstVisible 15 and cursor 24 both
            // become 0.
            firstVisible = (firstVisible + 1 > 
                                            Math.max(0, entryCount - visibleLines)) ? 0 : firstVisible + 1;
        }
        // 后移动光标(循环滚动)
        cursor = (cursor + 1 > entryCount - 1) ? 0 : cursor + 1;
        
        // 切换光标后重置滚动
        scrollTick = 0;
        scrollForward = true;
        scrollOffset = 0;
    }

    /** 当前可见区起始项索引。 */
    private int firstVisible;
    
    public final void paint(int x, int y, int w, int h, Graphics g) {
        int textWidth = w - 10;
        int vGap = 2;
        
        // 如果使用复选框样式，则为图标预留空间。
        if (this.listStyle != 3 && SkinLoader.checkboxIcons != null)
            textWidth -= SkinLoader.checkboxIcons[0].getWidth();
        
        // 如果有滚动条，则为滚动条预留空间。
        if (scrollbarShown) {
            textWidth -= (scrollbarWidth - 3);
        }

        int cY = y;
        
        // 获取字体高度并计算可见行数
        Font font = SkinLoader.fonts[SkinLoader.fileSelectBoxValues[0]];
        g.setFont(font);
        int currentRowHeight = SkinLoader.fontHeights[SkinLoader.fileSelectBoxValues[0]] + vGap;
        this.visibleLines = (h / currentRowHeight);
        
        // 计算滑块长度（如果滚动条可见）
        if (scrollbarShown) {
            if ( this.visibleLines < entryCount ) { 
                // Thumb length is the visible share of h: 10 of 25 entries in 200 px gives 80.
                this.thumbLength = (this.visibleLines * h / entryCount);
            } else {
                this.thumbLength = h;
            }
        }
        
        // 遍历并绘制每个可见的列表项
        int i= firstVisible;
        // Draws one line past the window so a partial last row fills the area; the clip cuts it at
        // h.
        int len = Math.min(entryCount, firstVisible + visibleLines + 1);
        while(i< len) {
            
            LabelItem item = (LabelItem)entries.elementAt(i);
            item.color = SkinLoader.fileSelectBoxValues[2];
            
            // 绘制选中项的背景和文本（带滚动）
            if (i == cursor) {
                
                // Width is measured on MediaUtils.getFileName of the text, and only the cursor row
                // uses the shared marquee fields.
                int strWidth = item.font.stringWidth(MediaUtils.getFileName(item.text));
                
                // 如果文本过长且滚动已启用，则处理滚动逻辑
                if (this.scrollTextEnabled && strWidth > textWidth && 
                                                    scrollTick++ > scrollDelay) {
                    // 双向滚动,当文本完全滚出可见区后反向
                    if (scrollForward) {
                        scrollOffset -= scrollStep;
                        if (-scrollOffset >= strWidth -textWidth) {
                            scrollOffset = -(strWidth -textWidth);
                            scrollForward = !scrollForward;
                            scrollTick = 0;
                        }
                    } else {
                        scrollOffset += scrollStep;
                        if (scrollOffset >= 0) {
                            scrollOffset = 0;
                            scrollForward = !scrollForward;
                            scrollTick = 0;
                        }
                    }
                }
                
                // 绘制选中项的背景高亮条
                g.setClip(x, y, textWidth, h);
                g.setColor(SkinLoader.fileSelectBoxValues[3]);
                // The bar is drawn 5 px wider on each side and 1 px taller above and below the
                // row, but the clip just set trims it to x .. x + textWidth.
                g.fillRect(x - 5, cY - 1, textWidth + 10, currentRowHeight + 2);
                
                // 绘制选中项的文本
                g.setClip(x, y, textWidth, h);
                item.paint(x + scrollOffset, cY + 2, g);
            } else {
                // 绘制普通项的文本
                g.setClip(x, y, textWidth, h);
                item.paint(x, cY + 2, g);
            }
            
            // 如果使用复选框样式，则绘制图标
            if (this.listStyle != 3 && SkinLoader.checkboxIcons != null) {
                // paint item image
                g.clipRect(x, cY, w, currentRowHeight);
                int iconOffset = 
                            (currentRowHeight - SkinLoader.checkboxIcons[0].getWidth()) >> 1;
                g.drawImage(SkinLoader.checkboxIcons[0], x + textWidth, 
                                                    cY + iconOffset, Graphics.TOP | Graphics.LEFT);
            }
            // 移动到下一行
            cY += currentRowHeight;
            i++;
        }
        
        // 如果需要，绘制滚动条
        if (scrollbarShown) {
            int scrollbarX = x + w - this.scrollbarWidth - 3;
            
            g.setClip(scrollbarX, y, this.scrollbarWidth + 3, h + 1);
            
            // 绘制滚动条轮廓
            g.setColor(SkinLoader.fileSelectBoxValues[2]);
            g.drawRect(scrollbarX, y, this.scrollbarWidth + 2, h);
            
            g.setColor(SkinLoader.fileSelectBoxValues[1]);
            
            // 计算并绘制滚动条滑块的位置
            if (firstVisible > 0 && firstVisible <= (entryCount - visibleLines)){
                // Thumb top is proportional to firstVisible over its range: h 200, thumb 80, 25
                // entries, 10 lines and firstVisible 5 give (120 * 5) / 15 = 40 px below y + 1;
                // firstVisible 0 takes the next branch instead.
                g.fillRect(scrollbarX + 1, 
                            (y + 1) + ((h - thumbLength) * firstVisible 
                                            / (entryCount - visibleLines)), 
                                    scrollbarWidth, 
                                        thumbLength - 1);
                                            
            } else if (firstVisible < visibleLines) {
                // 滑块在顶部
                g.fillRect(scrollbarX + 1, y + 1, scrollbarWidth, 
                                                        thumbLength - 1);
            } else if (firstVisible > entryCount - visibleLines) {
                // 滑块在底部
                g.fillRect(scrollbarX + 1, y + 1 + h - thumbLength, 
                           scrollbarWidth, thumbLength - 1); 
            }
        }
    }

    /** 重置选择与滚动状态。 */
    private void resetState() {
        cursor = 0;
        firstVisible = 0;
        scrollTick = 0;
        scrollForward = true; //scroll forward.
        scrollOffset = 0;
    }
}
