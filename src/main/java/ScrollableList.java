/*
 * Keeps a window of MenuItem rows and draws it onto an LCDUI Graphics, holding the selection as
 * topIndex, the first item shown, plus cursorRow, the row inside that window. next, previous,
 * setSelectedIndex and removeItem move those two values (next and previous wrap at the ends) and
 * reset the marquee state that each paint call then advances by one step. In both paint methods
 * the selected row gets the bar image, icons and two sliding text lines, while other rows get one
 * smaller line; only paintItemsWithState adds play or pause icons. Sizes, fonts, colors and images
 * come from SkinLoader statics, which must be loaded first.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 可滚动列表组件
 * 
 * 说明：
 * - paintItemsWithState: 支持播放状态（播放图标）。
 * - paintItems: 简化版（不关注当前播放状态）。
 */
public final class ScrollableList {
    
    // 列表数据
    Vector items;           // 列表项 (MenuItem 对象)
    /**
     * Used only by the constructors to size visibleRows; the paint methods take their area from
     * the h argument instead.
     */
    private int viewHeight;
    /**
     * Size of SkinLoader.listbarBg; each row's clip starts as this box placed at curY.
     */
    private int itemWidth;
    private int itemHeight;
    /**
     * Window length used by navigation: next, previous and setSelectedIndex place topIndex so a
     * full window of visibleRows items fits when the list is long enough, while the paint loops
     * draw one extra row.
     */
    int visibleRows;        // 可见行数
    private int rowGap;        // 行间距
    
    /**
     * The selected index is topIndex + cursorRow; cursorRow counts from the top of the window, so
     * it holds its row while the window slides through the middle of a long list.
     */
    private int cursorRow;        // 光标所在行(在可视区域内)
    private int topIndex;  // 顶部项索引
    /**
     * The main constructor sets this to visibleRows / 2, and the copy constructor copies it.
     */
    private int scrollThreshold = 2;// 触发滚动的边界
    
    // 滚动状态
    private boolean textScrollEnabled;   // 文字滚动启用
    /**
     * scrollDelay and scrollStep are 0 until enableTextScroll sets them, and textScrollEnabled
     * starts false, so without that call over-long text is centered and clipped instead of
     * sliding.
     */
    private int scrollDelay; // 滚动延迟
    private int scrollStep;    // 滚动步长(像素)
    
    // 标题滚动状态
    private boolean titleScrollForward;    // 标题滚动方向
    /**
     * A forward flag means the offset is moving left; resetScrollState sets both flags forward,
     * and each flips when its text reaches an end of its travel.
     */
    private boolean subtitleScrollForward; // 副标题滚动方向
    private int titleScrollTick;      // 标题延迟计时
    private int subtitleScrollTick;   // 副标题延迟计时
    /**
     * Offsets stay between 0 and minus the overflow width and are added to the text's x, so a
     * negative value shows the later part of the string.
     */
    private int titleScrollOffset;    // 标题偏移量
    private int subtitleScrollOffset; // 副标题偏移量
    
    // 绘制相关
    private Image selectedBackground; 
    /**
     * Index 0 is drawn when pl.playing is true, index 1 otherwise.
     */
    private Image[] arrowImages;          // 正在播放列表的播放与暂停状态图标
    private Image backImage;          // 返回图标
    /**
     * When true, unselected rows that show neither the back image nor a play icon get a two-digit
     * index label before the title.
     */
    boolean showIndex;               // 是否显示编号
    
    // 当前项缓存
    private MenuItem currentItem = null;
    /**
     * These fields hold the row being painted; each paint loop overwrites them for every row, so
     * they carry no meaning between calls.
     */
    private String currentTitle = null;
    private String currentSubtitle = null;
    private Image currentIcon = null;
    private ImageLabel leftIcon = null;
    private ImageLabel rightIcon = null;
    private String indexLabel = null;
    
    /* 构造函数 ----------------------------------------------------------- */
    
    public ScrollableList(int height, int reservedHeight, int gap) {
        this.items = new Vector();
        this.viewHeight = height;
        this.rowGap = gap;
        // The row count is viewHeight minus reservedHeight, divided by the unselected font height.
        // For example, (240 - 40) / 20 gives 10 rows. A zero font height throws
        // ArithmeticException.
        this.visibleRows = (this.viewHeight - reservedHeight) / 
                                    SkinLoader.fontHeights[SkinLoader.listItemValues[1]];
        // Half the window, rounded down: with 10 rows next scrolls once cursorRow reaches 5, and
        // previous scrolls while cursorRow is 5 or less and topIndex is above 0.
        this.scrollThreshold = this.visibleRows / 2;
        this.cursorRow = 0;
        this.topIndex = 0;
        // loadImages must run here because itemWidth and itemHeight come only from the bar image;
        // resetScrollState then starts both marquees at offset 0, moving forward.
        loadImages();
        resetScrollState();
    }
    
    /**
     * Row width and height come only from SkinLoader.listbarBg. That image must be loaded before any
     * list is built, or this throws.
     */
    private void loadImages() {
        selectedBackground = SkinLoader.listbarBg;
        itemWidth = selectedBackground.getWidth();
        itemHeight = selectedBackground.getHeight();
        arrowImages = SkinLoader.playListIcons;
        backImage = SkinLoader.listIconBack;
    }
    
    /**
     * Item references go into a new Vector, so adding or removing items on one list leaves the
     * other alone, while the MenuItem objects stay shared. Scroll offsets and ticks are not
     * copied, and both direction flags stay false until the next selection change.
     */
    public ScrollableList(ScrollableList other) {
        int count = other.items.size();
        this.items = new Vector(count);
        for (int i = 0; i < count; i++) {
            this.items.addElement(other.items.elementAt(i));
        }
        
        this.viewHeight = other.viewHeight;
        this.itemWidth = other.itemWidth;
        this.itemHeight = other.itemHeight;
        this.visibleRows = other.visibleRows;            
        this.scrollThreshold = other.scrollThreshold;
        this.rowGap = other.rowGap;
        this.cursorRow = other.cursorRow;
        this.topIndex = other.topIndex;
        this.textScrollEnabled = other.textScrollEnabled;
        this.scrollDelay = other.scrollDelay;
        this.scrollStep = other.scrollStep;
        this.showIndex = other.showIndex;
        // Images and row size are read again from SkinLoader rather than from other, so they
        // reflect the skin at the time of copying.
        loadImages();
    }
    
    /* 数据操作方法 ------------------------------------------------------- */
    
    public final void addItem(MenuItem item) {
        items.addElement(item);
    }
    
    /**
     * 插入到列表头部；列表为空时直接追加（pos 未使用）。
     */
    public final void insertItem(MenuItem item, int pos) {
        // Both branches put the item at index 0, and topIndex and cursorRow are not changed, so in
        // a non-empty list the same selected index now names the item that sat just above the old
        // selection, or the new item.
        if (0 >= items.size()) {
            addItem(item);
        } else {
            items.insertElementAt(item, 0);
        }
    }
    
    /* 导航方法 ----------------------------------------------------------- */
    
    public final void next() {
        // With 20 items, 10 rows and threshold 5, cursorRow 5 at topIndex 0 slides the window to
        // topIndex 1 and keeps row 5; once topIndex reaches 10 no more scrolling fits, so
        // cursorRow walks on to 9, index 19.
        if (cursorRow >= scrollThreshold && 
                                topIndex + visibleRows < items.size()) {
            topIndex++;
        } else {
            cursorRow++;
        }
        
        // 循环导航
        if (topIndex + cursorRow >= items.size()) {
            cursorRow = 0;
            topIndex = 0;
        }
        
        resetScrollState();
    }
    
    public final void previous() {
        // Mirrors next: at or above the threshold row the window slides up while topIndex is above
        // 0, otherwise the cursor itself moves up.
        if (cursorRow <= scrollThreshold) {
            if (topIndex > 0) {
                topIndex--;
            } else {
                cursorRow--;
            }
        } else {
            cursorRow--;
        }
        
        // 循环导航
        if (cursorRow < 0) {
            // Wrap to the last item: with 20 items and 10 rows cursorRow becomes 9 and topIndex
            // 10, giving index 19; with 3 items cursorRow becomes 2 and topIndex 0.
            cursorRow = Math.min(visibleRows, items.size()) - 1;
            topIndex = items.size() - cursorRow - 1;
        }
        
        resetScrollState();
    }
    
    /**
     * 允许长文本滚动效果
     * 标题/副标题超过可用宽度时，持续轻微滚动显示全部文本。
     * 固定使用 10 帧停顿与 2 像素步进，参数未使用。
     * @param delay 未使用
     * @param step 未使用
     */
    public final void enableTextScroll(int delay, int step) {
        this.scrollDelay = 10;
        this.scrollStep = 2;
        this.textScrollEnabled = true;
    }
    
    public final int getSelectedIndex() {
        // Absolute index into items; both paint loops compare each drawn index with this value to
        // choose the selected layout.
        return this.topIndex + this. cursorRow;
    }
    
    public final void setSelectedIndex(int index) {
        // Out-of-range indexes leave the selection and the marquee untouched.
        if (index < 0 || index >= items.size()) {
            return;
        }
        
        // Traced with 20 items, 10 rows and threshold 5: index 3 gives topIndex 0 and cursorRow 3;
        // index 8 sits at row 5 with topIndex 3; index 17 is at or past 15, so the window pins to
        // the end, topIndex 10 and cursorRow 7. Lists no longer than the window always use
        // topIndex 0.
        if (index > scrollThreshold && items.size() > visibleRows) {
            if (index >= items.size() - scrollThreshold) {
                topIndex= items.size() - visibleRows;
                this.cursorRow = index - topIndex;
            } else {
                this.cursorRow = scrollThreshold;
                topIndex= index - this.cursorRow;
            }
        } else {
            topIndex= 0;
            this.cursorRow = index;
        }

        System.out.println("index:" + index + " up:" + topIndex + 
                           " down:" + this.cursorRow + 
                           " fir:" + scrollThreshold);
        
        resetScrollState();
    }
    
    public final MenuItem getSelectedItem() {
        // On an empty list, or a selection outside the items, Vector.elementAt throws
        // ArrayIndexOutOfBoundsException.
        return (MenuItem)items.elementAt(getSelectedIndex());
    }
    
    /* 数据管理方法 ------------------------------------------------------- */

    public final void removeItem(int index) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        
        // The cursor is not adjusted here unless the selection falls past the end. Otherwise the
        // same index names the next item along.
        items.removeElementAt(index);
        System.out.println(index + "," + items.size());
        if (getSelectedIndex() >= items.size()) {//选中项越过末尾时导航焦点随之前移
            // If the removed item was the last one and selected, the selection sits one past the
            // end and a single previous() step lands on the new last item: with 5 items and item 4
            // selected, removing it leaves index 4 against size 4, which drops to 3.
            previous();
        }
        
        resetScrollState();
    }
    
    public final void clear() {
        // Emptying the items also returns the window to the top and restarts the marquee, so a
        // refill starts at item 0.
        items.removeAllElements();
        topIndex= 0;
        cursorRow = 0;
        resetScrollState();
    }
    
    /**
     * 绘制列表项(包含播放状态)
     * 
     * @param g Graphics对象
     * @param x 绘制起始X坐标
     * @param y 绘制起始Y坐标
     * @param w 绘制宽度
     * @param h 绘制高度
     * @param pl PlaylistManager对象(用于判断播放状态)
     */
    public final void paintItemsWithState(Graphics g, int x, int y, int w, int h, PlaylistManager pl) {
        //localize
        int o_clipX = g.getClipX();
        int o_clipY = g.getClipY();
        int o_clipWidth = g.getClipWidth();
        int o_clipHeight = g.getClipHeight();
        int o_color = g.getColor();
        Font o_font = g.getFont();
        
        // curY is the top of the current row; selected rows advance it by itemHeight plus rowGap
        // and other rows by one font height plus rowGap.
        int curY = y;
        // 绘制可见列表项
        g.setClip(x, y, w, h);
        // Draws visibleRows + 1 items from topIndex so a partly visible last row fills the area;
        // the clip cuts it at h. With topIndex 3, 10 rows and 20 items, indices 3 to 13 are drawn.
        for (int i = topIndex; i < Math.min(visibleRows + topIndex + 1, items.size()); i++) {

            // 每项的数据设置
            currentItem = (MenuItem)items.elementAt(i);
            currentTitle = currentItem.text;
            currentSubtitle = currentItem.subtitle;
            currentIcon = currentItem.icon;
            leftIcon = currentItem.leftIcon;
            rightIcon = currentItem.rightIcon;
        
            // The label uses the absolute index, padded to two digits: 7 gives "07." and 12 gives
            // "12."; counting starts at "00.".
            indexLabel = ((i < 10) ? "0" + i : "" + i) + ".";

            // The clip goes back to the whole list area before each row and is then narrowed to
            // that row's box, because the previous row left it narrowed to its own text area.
            g.setClip(x, y, w, h);
            g.clipRect(x, curY, this.itemWidth, this.itemHeight);
            
            Font font = Font.getDefaultFont();
            int clipX = 0;
            if (i == getSelectedIndex()) {
                clipX = x + 10;
                // rightX is the right edge of the text area. With x 0, itemWidth 220 and a 30 px
                // icon, clipX ends at 40 and availW is 210 - 40 = 170.
                int rightX = x + this.itemWidth - 10;
                //background
                if (selectedBackground != null) {
                    g.drawImage(selectedBackground, x, curY, Graphics.TOP | Graphics.LEFT);
                }
                // 左右图标
                if (leftIcon != null) {
                    // Side icons are centred vertically in the row; clipX is advanced only by
                    // currentIcon's width, so availW below is measured without the side icons.
                    leftIcon.paint(g, clipX, curY + (this.itemHeight - leftIcon.height) / 2);
                }
                
                if (rightIcon != null) {
                    rightIcon.paint(g, rightX - rightIcon.width, curY + (this.itemHeight - rightIcon.height) / 2);
                }
                //icon
                if (currentIcon != null) {
                    g.drawImage(currentIcon, clipX, curY + (this.itemHeight - currentIcon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                    clipX += currentIcon.getWidth();
                }
                
                //fonts and colors
                font = SkinLoader.fonts[SkinLoader.listItemValues[0]];
                int color = SkinLoader.listItemValues[3];
                int title_H = SkinLoader.fontHeights[SkinLoader.listItemValues[0]];
                
                g.setFont(font);
                g.setColor(color);
                
                int availW = rightX - clipX;
                // vGap splits the height left over by two text lines into three equal gaps:
                // itemHeight 50 and title_H 14 give (50 - 28) / 3 = 7, so the title starts at curY
                // + 8 and the subtitle 21 px below it.
                int vGap = (this.itemHeight - (title_H << 1)) / 3;
                int cY = curY + vGap + 1;//修正值
                //playing status icon will occupy that coordinate first
                g.setClip(x, y, w, h);
                g.clipRect(clipX, curY, availW, this.itemHeight);
                // The clip ends at the whole list area, so the status icon below is not limited to
                // the text box.
                g.setClip(x, y, w, h);
                //如果是正在播放的项则绘制指示图标
                if ((pl.currentTrack != null) && 
                                                (currentTitle.equals(pl.currentTrack.file.path))) {
                    if (pl.playing) {
                        g.drawImage(arrowImages[0], clipX + 2, cY + vGap + title_H + (title_H - arrowImages[0].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(arrowImages[1], clipX + 2, cY + vGap + title_H + (title_H - arrowImages[1].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    }
                }
                //title of every item
                if (currentTitle != null) {
                    g.setClip(x, y, w, h);
                    // Text containing ':' is replaced by MediaUtils.getFileName of it for display;
                    // only the row cache changes, not the MenuItem.
                    if (currentTitle.indexOf(':') != -1) {
                        currentTitle = MediaUtils.getFileName(currentTitle);
                    }
                    g.setColor(color);
                    g.clipRect(clipX, curY, availW, this.itemHeight);
                    // 长文本滚动实现(以“像素”为单位推进)
                    // 触发条件：文本实际像素宽度 > 可用绘制区域；否则居中静态显示
                    int title_W = font.stringWidth(currentTitle) + 4;
                    if (this.textScrollEnabled && i == getSelectedIndex() && 
                                                        title_W > availW) {
                        // tick++ > scrollDelay holds the text for 11 calls with delay 10. Then,
                        // with title_W 200 and availW 170, the offset steps 0, -2, ... -30 in 15
                        // calls, flips, rests again and climbs back to 0 the same way; the tick
                        // only restarts at a reset or reversal.
                        if (titleScrollTick++ > scrollDelay) {
                            if (titleScrollForward) {
                                // 正向：当前帧水平偏移(负值向左)
                                titleScrollOffset -= scrollStep;
                                // 溢出量 = 文字宽度 - 可用宽度；当超过该长度时修正并反向回滚
                                if (-titleScrollOffset >= title_W - availW) {
                                    titleScrollOffset = -(title_W - availW);
                                    titleScrollForward = !titleScrollForward;
                                    titleScrollTick = 0;
                                }
                            } else {
                                // 反向：向右移动推进
                                titleScrollOffset += scrollStep;
                                // 到达 0 说明已回到起点；反向再次切换，开始新的正向循环
                                if (titleScrollOffset >= 0) {
                                    titleScrollOffset = 0;
                                    titleScrollForward = !titleScrollForward;
                                    titleScrollTick = 0;
                                }
                            }
                        }
                        g.drawString(currentTitle, clipX+2 + titleScrollOffset, cY, 
                                                    Graphics.TOP | Graphics.LEFT); 
                    } else {
                        // Text that fits is centred in the text box; BOTTOM at cY + title_H puts
                        // it in the same band where the sliding case draws TOP at cY.
                        g.drawString(currentTitle, clipX+2 + availW / 2, 
                                cY + title_H , Graphics.BOTTOM | Graphics.HCENTER); 
                    }
                }
                
                cY += title_H + vGap;
                
                // songer of every item
                if (currentSubtitle != null) {
                    g.setClip(x, y, w, h);
                    g.clipRect(clipX, curY, availW, this.itemHeight);
                    // 同标题滚动逻辑
                    g.setColor(SkinLoader.listItemValues[4]);
                    // The subtitle is measured in the selected title font without the 4 px the
                    // title gets, and it shares no state with the title marquee, so the two can
                    // reverse at different times.
                    int subtitle_W = font.stringWidth(currentSubtitle);
                    if (this.textScrollEnabled && i == getSelectedIndex() && 
                                                    subtitle_W > availW) {
                        if (subtitleScrollTick++ > scrollDelay) {
                            if (subtitleScrollForward) {
                                subtitleScrollOffset -= scrollStep;
                                if (-subtitleScrollOffset >= 
                                                    subtitle_W - availW) {
                                    subtitleScrollOffset = -(subtitle_W - availW);
                                    subtitleScrollForward = !subtitleScrollForward;
                                    subtitleScrollTick = 0;
                                }
                            } else {
                                subtitleScrollOffset += scrollStep;
                                if (subtitleScrollOffset >= 0) {
                                    subtitleScrollOffset = 0;
                                    subtitleScrollForward = !subtitleScrollForward;
                                    subtitleScrollTick = 0;
                                }
                            }
                        }
                        g.drawString(currentSubtitle, clipX + 2 + subtitleScrollOffset, cY, 
                                                                                            Graphics.TOP | Graphics.LEFT); 
                    } else {
                        g.drawString(currentSubtitle, clipX + 2 + availW / 2, 
                                cY + title_H , Graphics.BOTTOM | Graphics.HCENTER); 
                    }
                }
                
                // 更新下一行绘制基准Y
                curY += this.itemHeight + this.rowGap;
            } else {
                font = SkinLoader.fonts[SkinLoader.listItemValues[1]];
                int color = SkinLoader.listItemValues[2];
                
                g.setFont(font);
                int H = SkinLoader.fontHeights[SkinLoader.listItemValues[1]];
                clipX = x + 10;
                // Centres the one text line within the top half of itemHeight: itemHeight 50 and H
                // 14 give (25 - 14) >> 1 = 5, so text starts 5 px below curY.
                int clipY = curY + ((this.itemHeight >> 1) - H >> 1);
                // The text clip is the row's box inset 10 px each side, H tall, intersected with
                // the row clip already set.
                g.clipRect(clipX, clipY, this.itemWidth - 20, H);

                // Only the first item, when its text equals this fixed label, gets the back image;
                // the branches are exclusive, so a row shows at most one of back image, play icon
                // or index label.
                if (i == 0 && currentTitle.equals("\u8fd4\u56de")) {
                    g.drawImage(backImage, clipX, clipY, Graphics.TOP | Graphics.LEFT);
                    clipX += backImage.getWidth() + 10;
                } else if (pl.currentTrack != null && 
                        currentTitle.equals(pl.currentTrack.file.path)) {
                    
                    int iconIndex = (pl.playing) ? 0 : 1;
                    int iconY = clipY + (H - arrowImages[iconIndex].getHeight() >> 1);

                    clipX += 2;
                    g.drawImage(arrowImages[iconIndex], clipX, iconY, Graphics.TOP | Graphics.LEFT); 
                    clipX += arrowImages[iconIndex].getWidth() + 12;
                } else if (showIndex){
                    g.setColor(SkinLoader.listItemValues[2]);
                    g.drawString(indexLabel, clipX, clipY, Graphics.TOP | Graphics.LEFT);//小文字
                    clipX += font.stringWidth(indexLabel) + 5;
                }

                if (currentTitle.indexOf(':') != -1) {
                    currentTitle = MediaUtils.getFileName(currentTitle);
                }
                
                g.setColor(color);
                g.drawString(currentTitle, clipX, clipY, Graphics.TOP | Graphics.LEFT); 
                
                curY += H + this.rowGap;
            }
        }
        
        //reload the localization
        g.setFont(o_font);
        // Restoring the caller's font, color and clip keeps the list's drawing settings from
        // carrying over; the marquee fields stay advanced for the next frame.
        g.setColor(o_color);
        g.setClip(o_clipX, o_clipY,
                    o_clipWidth, o_clipHeight);
    }
    
    /**
     * 绘制列表项(不包含播放状态)
     * 
     * @param g Graphics对象
     * @param x 绘制起始X坐标
     * @param y 绘制起始Y坐标
     * @param w 绘制宽度
     * @param h 绘制高度
     */
    public final void paintItems(Graphics g, int x, int y, int w, int h) {
        //localize
        int o_clipX = g.getClipX();
        int o_clipY = g.getClipY();
        int o_clipWidth = g.getClipWidth();
        int o_clipHeight = g.getClipHeight();
        int o_color = g.getColor();
        Font o_font = g.getFont();
        
        int curY = y;
        
        // 绘制可见列表项
        g.setClip(x, y, w, h);
        for (int i = topIndex; 
                            i < Math.min(visibleRows + topIndex + 1, items.size()); i++) {
            
            // 每项的数据设置
            currentItem = (MenuItem)items.elementAt(i);
            currentTitle = currentItem.text;
            currentSubtitle = currentItem.subtitle;
            currentIcon = currentItem.icon;
            leftIcon = currentItem.leftIcon;
            rightIcon = currentItem.rightIcon;
            
            indexLabel = ((i < 10) ? "0" + i : "" + i) + ".";

            g.setClip(x, y, w, h);
            g.clipRect(x, curY, this.itemWidth, this.itemHeight);

            Font font = Font.getDefaultFont();
            int clipX = 0;
            // Same selected-row layout as paintItemsWithState without the play icon. Both methods
            // advance the same title and subtitle marquee fields, so painting one list with both
            // in a frame moves its text two steps.
            if (i == getSelectedIndex()) {
                clipX = x + 10;
                int rightX = x + this.itemWidth - 10;
                //background
                if (selectedBackground != null) {
                    g.drawImage(selectedBackground, x, curY, Graphics.TOP | Graphics.LEFT);
                }
                //两侧的图标
                if(leftIcon != null){
                    leftIcon.paint(g, clipX, curY + (this.itemHeight - leftIcon.height) / 2);
                }
                if(rightIcon != null){
                    rightIcon.paint(g, rightX - rightIcon.width, curY + (this.itemHeight - rightIcon.height) / 2);
                }
                
                //icon
                if (currentIcon != null) {
                    g.drawImage(currentIcon, clipX, curY + (this.itemHeight - currentIcon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                    clipX += currentIcon.getWidth();
                }

                //fonts and colors
                font = SkinLoader.fonts[SkinLoader.listItemValues[0]];
                int color = SkinLoader.listItemValues[3];
                int title_H = SkinLoader.fontHeights[SkinLoader.listItemValues[0]];

                g.setFont(font);
                g.setColor(color);

                int availW = rightX - clipX;
                int vGap = (this.itemHeight - (title_H << 1)) / 3;
                int cY = curY + vGap + 1;//修正值
                g.setClip(x, y, w, h);
                // The clip is narrowed to the text box here; the title and subtitle blocks each
                // reset and narrow it again before drawing.
                g.clipRect(clipX, curY, availW, this.itemHeight);
                //title of every item
                if (currentTitle != null) {
                    g.setClip(x, y, w, h);
                    if (currentTitle.indexOf(':') != -1) {
                        currentTitle = MediaUtils.getFileName(currentTitle);
                    }
                    g.setColor(color);
                    g.clipRect(clipX, curY, availW, this.itemHeight);
                    // 长文本滚动实现(以“像素”为单位推进)
                    // 触发条件：文本实际像素宽度 > 可用绘制区域；否则居中静态显示
                    int title_W = font.stringWidth(currentTitle) + 4;
                    if (this.textScrollEnabled && i == getSelectedIndex() && 
                                                        title_W > availW) {
                        // For example, an overflow of 7 with step 2 goes 0, -2, -4, -6, then -8
                        // passes -7 and is clamped to -7 before flipping.
                        if (titleScrollTick++ > scrollDelay) {
                            if (titleScrollForward) {
                                // 正向：当前帧水平偏移(负值向左)
                                titleScrollOffset -= scrollStep;
                                // 溢出量 = 文字宽度 - 可用宽度；当超过该长度时修正并反向回滚
                                if (-titleScrollOffset >= title_W - availW) {
                                    titleScrollOffset = -(title_W - availW);
                                    titleScrollForward = !titleScrollForward;
                                    titleScrollTick = 0;
                                }
                            } else {
                                // 反向：向右移动推进
                                titleScrollOffset += scrollStep;
                                // 到达 0 说明已回到起点；反向再次切换，开始新的正向循环
                                if (titleScrollOffset >= 0) {
                                    titleScrollOffset = 0;
                                    titleScrollForward = !titleScrollForward;
                                    titleScrollTick = 0;
                                }
                            }
                        }
                        g.drawString(currentTitle, clipX+2 + titleScrollOffset, cY, 
                                                    Graphics.TOP | Graphics.LEFT); 
                    } else {
                        g.drawString(currentTitle, clipX+2 + availW / 2, 
                                cY + title_H , Graphics.BOTTOM | Graphics.HCENTER); 
                    }
                }

                cY += title_H + vGap;

                // songer of every item
                if (currentSubtitle != null) {
                    g.setClip(x, y, w, h);
                    g.clipRect(clipX, curY, availW, this.itemHeight);
                    // 同标题滚动逻辑
                    g.setColor(SkinLoader.listItemValues[4]);
                    int subtitle_W = font.stringWidth(currentSubtitle);
                    if (this.textScrollEnabled && i == getSelectedIndex() && 
                                                   subtitle_W > availW) {
                        if (subtitleScrollTick++ > scrollDelay) {
                            if (subtitleScrollForward) {
                                subtitleScrollOffset -= scrollStep;
                                if (-subtitleScrollOffset >= 
                                                    subtitle_W - availW) {
                                    subtitleScrollOffset = -(subtitle_W - availW);
                                    subtitleScrollForward = !subtitleScrollForward;
                                    subtitleScrollTick = 0;
                                }
                            } else {
                                subtitleScrollOffset += scrollStep;
                                if (subtitleScrollOffset >= 0) {
                                    subtitleScrollOffset = 0;
                                    subtitleScrollForward = !subtitleScrollForward;
                                    subtitleScrollTick = 0;
                                }
                            }
                        }
                        g.drawString(currentSubtitle, clipX + 2 + subtitleScrollOffset, cY, 
                                                            Graphics.TOP | Graphics.LEFT); 
                    } else {
                        g.drawString(currentSubtitle, clipX + 2 + availW / 2, 
                                cY + title_H , Graphics.BOTTOM | Graphics.HCENTER); 
                    }
                }

                // 更新下一行绘制基准Y
                curY += this.itemHeight + this.rowGap;
            } else {
                font = SkinLoader.fonts[SkinLoader.listItemValues[1]];
                int color = SkinLoader.listItemValues[2];

                g.setFont(font);
                int H = SkinLoader.fontHeights[SkinLoader.listItemValues[1]];
                int clipY = curY + ((this.itemHeight >> 1) - H >> 1);
                
                clipX = x + 10;
                g.clipRect(clipX, clipY, this.itemWidth - 20, H);

                // Without playlist state only the back image or the index label can precede the
                // title.
                if (i == 0 && currentTitle.equals("\u8fd4\u56de")) {
                    g.drawImage(backImage, clipX, clipY, Graphics.TOP | Graphics.LEFT);
                    clipX += backImage.getWidth() + 10;
                } else if (showIndex) {
                    g.setColor(SkinLoader.listItemValues[2]);
                    g.drawString(indexLabel, clipX, clipY, Graphics.TOP | Graphics.LEFT);//小文字
                    clipX += font.stringWidth(indexLabel) + 5;
                }

                if (currentTitle.indexOf(':') != -1) {
                    currentTitle = MediaUtils.getFileName(currentTitle);
                }

                g.setColor(color);
                g.drawString(currentTitle, clipX, clipY, Graphics.TOP | Graphics.LEFT); 

                curY += H + this.rowGap;
            }
        }

        //reload the localization
        g.setFont(o_font);
        g.setColor(o_color);
        g.setClip(o_clipX, o_clipY,
                    o_clipWidth, o_clipHeight);
    }
    
    /* 辅助方法 ----------------------------------------------------------- */
   
    /**
     * 重置滚动状态
     */
    private void resetScrollState() {
        // Puts both marquees at offset 0, moving forward (left) after a fresh pause; called after
        // selection changes, clear and removal, and by the main constructor.
        titleScrollTick = 0;
        titleScrollForward = true;
        titleScrollOffset = 0;
        subtitleScrollTick = 0;
        subtitleScrollForward = true;
        subtitleScrollOffset = 0;
    }
}
