/*
 * Builds a tree of at most three menu levels from the AppConfig tables, then draws and navigates
 * it as cascading pop-up panels. buildMenu fills the tree, and setActive(true) must run before it
 * is drawn or navigated, because it resets to the root and calls computeLayout, which creates
 * levelOffsets. enterGroup and goBack move through the tree and keep history and selectedIndex in
 * step, telling the listener about each move. drawLevel recurses from level 0 down to the open
 * depth and reads the widths and offsets that computeLayout stored.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ============================================
// 多级菜单导航器
// ============================================
public final class MenuNavigator2 {
    
    TreeNode rootGroup;              // 根节点
    TreeNode currentGroup;           // 当前组
    /**
     * Holds one Integer per open ancestor level, giving the index chosen there, so history.size()
     * is the current depth (0 at the root).
     */
    private Vector history;          // 导航历史
    /**
     * Index within currentGroup; at shallower levels drawLevel uses the index stored in history
     * instead.
     */
    private int selectedIndex;       // 当前选中索引
    boolean active;                  // 激活状态
    /**
     * Receives the events "remove all", "into", "backto" and "toggle mark", the last three with
     * the item concerned.
     */
    ResponseListener listener;       // 响应监听器
    Font font;                       // 字体
    int fontHeight;                  // 字体高度
    
    // 布局参数
    private int[] levelWidths = new int[3];     // 各级宽度
    /**
     * Stays null until computeLayout first runs, which setActive(true) does; drawLevel reads it
     * for every level below the root.
     */
    private int[] levelOffsets;                  // 各级偏移
    private int indent = 12;                     // 缩进
    private int padding = 10;                    // 内边距
    /**
     * Caches one stretched background per level and rebuilds it only when the requested size
     * changes; setActive(true) drops all three.
     */
    private Image[] frameImages = new Image[3];  // 9宫格背景
    
    public MenuNavigator2(String rootName) {
        rootGroup = new TreeNode(rootName);
        currentGroup = rootGroup;
        history = new Vector();
        selectedIndex = 0;
        active = false;
    }
    
    // 构建菜单
    public final void buildMenu(byte[] configIndices, int fontIndex) {
        // 通知监听器清空
        if (listener != null) {
            // The listener is told before the tree is cleared, and the menu is left inactive until
            // setActive(true) lays it out again.
            listener.onResponse("remove all", null);
        }
        
        // 清空根节点
        rootGroup.children.removeAllElements();
        active = false;
        
        // 设置字体
        font = SkinLoader.fonts[fontIndex];
        fontHeight = SkinLoader.fontHeights[fontIndex];
        
        // 遍历配置项构建树结构
        for (int i = 0; i < configIndices.length; i++) {
            // configIndices picks rows; the same index selects the matching row in subMenuItems
            // and menuOptions, so those three tables must line up.
            String itemText = AppConfig.mainMenuItems[configIndices[i]];
            
            // 解析标记
            boolean isToggle = false;
            boolean isExpanded = false;
            
            // A trailing "$" marks a toggleable item and "~" marks a sub-level that starts
            // expanded; only one marker is stripped, and "$" is checked first.
            if (itemText.endsWith("$")) {
                itemText = itemText.substring(0, itemText.length() - 1);
                isToggle = true;
            } else if (itemText.endsWith("~")) {
                itemText = itemText.substring(0, itemText.length() - 1);
                isExpanded = true;
            }
            
            SingerItem mainItem = new SingerItem(itemText, null, isToggle, rootGroup);
            // mainItem's subLevel is the group that second-level items are added to, and the group
            // that enterGroup moves into.
            mainItem.subLevel.expanded = isExpanded;
            
            // 添加二级菜单
            for (int j = 0; j < AppConfig.subMenuItems[configIndices[i]].length; j++) {
                String subText = AppConfig.subMenuItems[configIndices[i]][j];
                
                isToggle = false;
                isExpanded = false;
                
                if (subText.endsWith("$")) {
                    subText = subText.substring(0, subText.length() - 1);
                    isToggle = true;
                } else if (subText.endsWith("~")) {
                    subText = subText.substring(0, subText.length() - 1);
                    isExpanded = true;
                }
                
                SingerItem subItem = new SingerItem(subText, null, isToggle, rootGroup);
                subItem.ownerLevel = mainItem.subLevel;
                subItem.subLevel.expanded = isExpanded;
                
                // 添加三级菜单
                for (int k = 0; k < AppConfig.menuOptions[configIndices[i]][j].length; k++) {
                    String optionText = AppConfig.menuOptions[configIndices[i]][j][k];
                    isToggle = false;
                    
                    if (optionText.endsWith("$")) {
                        optionText = optionText.substring(0, optionText.length() - 1);
                        isToggle = true;
                    }
                    
                    // Third-level items get no "~" check, so their sub-levels are never marked
                    // expanded.
                    SingerItem optionItem = new SingerItem(optionText, null, 
                        isToggle, mainItem.subLevel);
                    optionItem.ownerLevel = subItem.subLevel;
                    // Each item's toggle state is synced before it is added, so items built from
                    // labels in optionLabels start with the saved flag.
                    syncItemState(optionItem);
                    subItem.subLevel.addChild(optionItem);
                }
                
                syncItemState(subItem);
                mainItem.subLevel.addChild(subItem);
            }
            
            syncItemState(mainItem);
            rootGroup.addChild(mainItem);
        }
        
        // 重置状态
        history.removeAllElements();
        // The history reset must go together with the root reset; drawLevel and goBack read both
        // as one position.
        currentGroup = rootGroup;
        selectedIndex = 0;
        
        // The old tree becomes unreachable here, so a collection is requested right after
        // rebuilding.
        System.gc(); // 提示垃圾回收
    }
    
    // 同步菜单项状态
    private static void syncItemState(SingerItem item) {
        String itemName = item.name;
        
        // 查找标签索引
        for (int index = 0; index < AppConfig.optionLabels.length; index++) {
            // Only the first matching label counts; an item whose name matches no label keeps the
            // state from its constructor.
            if (itemName.equals(AppConfig.optionLabels[index])) {
                // 同步状态
                while (AppConfig.menuFlags[index] != item.toggled) {
                    item.toggle();
                }
                return;
            }
        }
    }
    
    // 绘制9宫格背景，按尺寸缓存拉伸后的图像
    private void drawBackground(int level, int x, int y, 
                               int width, int height, Graphics g) {
        // Rebuilds only on a cache miss or a size change; while a panel keeps its size, each frame
        // just redraws the cached image.
        if (frameImages[level] == null || 
            frameImages[level].getWidth() != width || 
            frameImages[level].getHeight() != height) {
            
            // 获取原始数据
            Image sourceImg = SkinLoader.menuBg;
            int imgWidth = sourceImg.getWidth();
            int imgHeight = sourceImg.getHeight();
            int total = imgWidth * imgHeight;
            int[] rgbData = new int[total];
            sourceImg.getRGB(rgbData, 0, imgWidth, 0, 0, imgWidth, imgHeight);
            
            // 上下边缘各两行
            int[] topEdge = new int[imgWidth << 1];
            // The top two rows, corners included, are stretched only horizontally; for a 20x20
            // source these are pixels 0..39.
            System.arraycopy(rgbData, 0, topEdge, 0, topEdge.length);
            int[] topStretch = ImageDrawer.scale(topEdge, imgWidth, 2, width, 2);
            
            int[] bottomEdge = new int[imgWidth << 1];
            // The bottom two rows start at total minus 2*imgWidth, which is pixel 360 for a 20x20
            // source.
            System.arraycopy(rgbData, total - bottomEdge.length, bottomEdge, 0, bottomEdge.length);
            int[] bottomStretch = ImageDrawer.scale(bottomEdge, imgWidth, 2, width, 2);
            
            // 左右边缘各两列及中间区域
            int edgeHeight = imgHeight - 4;
            int[] leftEdge = new int[edgeHeight << 1];
            int leftCount = 0;
            int[] rightEdge = new int[edgeHeight << 1];
            int rightCount = 0;
            int centerWidth = imgWidth - 4;
            int centerHeight = imgHeight - 4;
            int[] center = new int[centerWidth * centerHeight];
            int centerCount = 0;
            int bottomStart = total - bottomEdge.length;
            // Walks the middle rows and sorts each pixel by column: columns 0-1 go left, the last
            // two go right, and the rest go to center. For 20x20 this gives 2x16 edges and a 16x16
            // center.
            for (int p = topEdge.length; p < bottomStart; p++) {
                if (p % imgWidth < 2) {
                    leftEdge[leftCount++] = rgbData[p];
                } else if (p % imgWidth >= imgWidth - 2) {
                    rightEdge[rightCount++] = rgbData[p];
                } else {
                    center[centerCount++] = rgbData[p];
                }
            }
            // Side strips keep their width of 2 and are stretched to height - 4 rows; the center
            // is stretched both ways to (width - 4) x (height - 4).
            int[] leftStretch = ImageDrawer.scale(leftEdge, 2, edgeHeight, 2, height - 4);
            int[] rightStretch = ImageDrawer.scale(rightEdge, 2, edgeHeight, 2, height - 4);
            int[] centerStretch = ImageDrawer.scale(center, centerWidth, centerHeight, width - 4, height - 4);
            
            // 拼接目标图像
            int targetTotal = width * height;
            int[] pixels = new int[targetTotal];
            // The panel is put back together with the same column rule, so each strip's pixels are
            // read in the row-major order they were scaled in.
            System.arraycopy(topStretch, 0, pixels, 0, topStretch.length);
            int centerIdx = 0;
            int rightIdx = 0;
            int leftIdx = 0;
            int bottomOffset = targetTotal - bottomStretch.length;
            for (int p = topStretch.length; p < bottomOffset; p++) {
                if (p % width < 2) {
                    pixels[p] = leftStretch[leftIdx++];
                } else if (p % width >= width - 2) {
                    pixels[p] = rightStretch[rightIdx++];
                } else {
                    pixels[p] = centerStretch[centerIdx++];
                }
            }
            System.arraycopy(bottomStretch, 0, pixels, bottomOffset, bottomStretch.length);
            // Alpha is kept (true), so transparent pixels in the skin show what lies behind the
            // panel.
            frameImages[level] = Image.createRGBImage(pixels, width, height, true);
        }
        g.drawImage(frameImages[level], x, y, Graphics.LEFT | Graphics.TOP);
    }
    
    // 绘制菜单级别
    void drawLevel(Graphics g, int x, int y, int itemHeight, 
                          TreeNode group, int level) {
        // Recursion stops past the open depth, so levels 0..history.size() are drawn, the deepest
        // last and on top.
        if (!active || level > history.size()) {
            return;
        }
        
        Vector children = group.children;
        int itemCount = children.size();
        int levelWidth = levelWidths[level];
        
        // 计算背景区域
        int bgHeight = 8 + itemCount * itemHeight;
        // The root panel sits just above the bottom bar, growing upward with its item count;
        // deeper panels use the y their parent computed. Items start 5 pixels below the panel top.
        int bgY = (level == 0) ? 
            (AppConfig.screenHeight - SkinLoader.bottombarBg.getHeight() - bgHeight) : y;
        int itemY = bgY + 5;
        
        // 获取选中项索引
        int selected = (level == history.size()) ? 
            selectedIndex : ((Integer) history.elementAt(level)).intValue();
        
        // 调整X坐标
        if (level != 0) {
            // The offset is chosen by the current depth, not by this level, and is added again at
            // each nested level because x is passed down. With offset -31 at depth 2, level 1
            // moves by -31 and level 2 by -62.
            x += levelOffsets[history.size()];
        }
        
        // 绘制背景 - 使用9宫格
        drawBackground(level, x, bgY, levelWidth + 5, bgHeight, g);
        
        // 绘制菜单项
        for (int i = 0; i < itemCount; i++) {
            SingerItem item = (SingerItem) children.elementAt(i);
            int itemX = x + padding;
            
            // 绘制图标
            if (item.image != null) {
                g.drawImage(item.image, itemX, 
                    itemY + (itemHeight - item.image.getHeight()) / 2, 
                    Graphics.LEFT | Graphics.TOP);
                itemX += item.image.getWidth() + 2;
            }
            
            // 设置文字颜色（选中/未选中）
            g.setColor((selected == i) ? 
                SkinLoader.popmenuValues[2] : SkinLoader.popmenuValues[1]);
            
            // 绘制文字（特殊处理播放控制项）
            if (group.name.equals("播放控制")) {
                // Items in this group must contain '['; the text before the last '[' is drawn
                // left-aligned, and the bracketed tail is right-aligned against the panel edge.
                int splitPos = item.name.lastIndexOf('[');
                // Because - binds tighter than >>, the vertical centering reads (itemHeight -
                // fontHeight) >> 1; with 20 and 14 the text sits 3 pixels down.
                String mainText = item.name.substring(0, splitPos);
                String subText = item.name.substring(splitPos);
                
                // 主文字左对齐
                g.drawString(mainText, itemX, 
                    itemY + (itemHeight - fontHeight >> 1), 
                    Graphics.LEFT | Graphics.TOP);
                
                // 快捷键右对齐
                g.drawString(subText, 
                    itemX - padding + levelWidth - font.stringWidth(subText), 
                    itemY + (itemHeight - fontHeight >> 1), 
                    Graphics.LEFT | Graphics.TOP);
            } else {
                // 普通文字
                g.drawString(item.name, itemX, 
                    itemY + (itemHeight - fontHeight >> 1), 
                    Graphics.LEFT | Graphics.TOP);
            }
            
            // 绘制箭头或子菜单指示器
            if (item.hasChildren()) {
                // Items with children get an arrow 2 pixels inside the right edge.
                g.drawImage(SkinLoader.arrowIcon, 
                    x + levelWidth - SkinLoader.arrowIcon.getWidth() - 2, 
                    itemY + (itemHeight - SkinLoader.arrowIcon.getHeight()) / 2, 
                    Graphics.LEFT | Graphics.TOP);
                
                // 选中项指针
                if (history.size() > level && i == selected) {
                    // The pointer marks the open item on an ancestor level; adding the depth
                    // offset keeps it next to the shifted child panel.
                    g.drawImage(SkinLoader.pointerIcon, 
                        x + levelWidth + levelOffsets[history.size()] - 9 - SkinLoader.pointerIcon.getWidth(), 
                        itemY + (itemHeight - SkinLoader.pointerIcon.getHeight()) / 2, 
                        Graphics.LEFT | Graphics.TOP);
                }
            }
            
            // 绘制复选框
            if (item.toggleable) {
                // The checkbox is flush with the right edge, so an item that is both toggleable
                // and has children draws its checkbox past the arrow.
                if (item.toggled) {
                    g.drawImage(SkinLoader.checkboxIcons[1], 
                        x + levelWidth - SkinLoader.checkboxIcons[1].getWidth(), 
                        itemY + (itemHeight - SkinLoader.checkboxIcons[1].getHeight()) / 2, 
                        Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawImage(SkinLoader.checkboxIcons[0], 
                        x + levelWidth - SkinLoader.checkboxIcons[0].getWidth(), 
                        itemY + (itemHeight - SkinLoader.checkboxIcons[0].getHeight()) / 2, 
                        Graphics.LEFT | Graphics.TOP);
                }
            }
            
            itemY += itemHeight;
        }
        
        // 递归绘制子级
        TreeNode subGroup = (group.getChildAt(selected)).subLevel;
        // The child panel is aligned to the selected row, then moved up so it ends at the bottom
        // bar. With screen 320, bar 20, bgY 200, row 3, item 20 and 5 children: 200 + 60 + 108 >=
        // 300, so subY = 192.
        int subHeight = 8 + itemHeight * subGroup.children.size();
        int subY = (bgY + selected * itemHeight + subHeight 
            >= AppConfig.screenHeight - SkinLoader.bottombarBg.getHeight()) ? 
            (AppConfig.screenHeight - SkinLoader.bottombarBg.getHeight() - subHeight) : 
            (bgY + selected * itemHeight);
        
        // Each child panel overlaps its parent by indent pixels.
        drawLevel(g, x + levelWidth - indent, subY, 
                 itemHeight, subGroup, level + 1);
    }
    
    // 选中上一项（循环）
    public final void moveUp() {
        if (!active) {
            return;
        }
        // Wraps around: with four items, moving up from 0 gives 3.
        selectedIndex--;
        if (selectedIndex < 0) {
            selectedIndex = currentGroup.children.size() - 1;
        }
    }
    
    // 选中下一项（循环）
    public final void moveDown() {
        if (!active) {
            return;
        }
        // Wraps to the first item after the last; with four items, 3 moves to 0.
        selectedIndex++;
        if (selectedIndex >= currentGroup.children.size()) {
            selectedIndex = 0;
        }
    }
    
    // 进入选中项的子菜单
    public final boolean enterGroup() {
        if (!active) {
            return false;
        }
        // "into" is sent for every activation, leaves included, before checking whether the item
        // has a sub-level.
        if (listener != null) {
            listener.onResponse("into", currentGroup.getChildAt(selectedIndex));
        }
        if (currentGroup.getChildAt(selectedIndex).hasChildren()) {
            currentGroup = currentGroup.getChildAt(selectedIndex).subLevel;
            // The index is pushed before computeLayout, because computeLayout stores the new
            // level's width at history.size().
            history.addElement(new Integer(selectedIndex));
            computeLayout();
            selectedIndex = 0;
            return true;
        }
        return false;
    }
    
    // 计算当前级宽度及超出屏幕时的偏移
    private void computeLayout() {
        // Measures only the newly entered level; the widths of shallower levels stay as stored.
        int checkboxWidth = SkinLoader.checkboxIcons[0].getWidth();
        int arrowWidth = SkinLoader.arrowIcon.getWidth();
        levelWidths[history.size()] = 0;
        for (int i = 0; i < currentGroup.children.size(); i++) {
            SingerItem item = currentGroup.getChildAt(i);
            String name = item.name;
            boolean hasChildren = item.hasChildren();
            boolean toggleable = item.toggleable;
            int itemWidth;
            // The width is the text width plus the arrow width (or 5), plus the checkbox width (or
            // 5), plus padding. For text 60, arrow 8, no checkbox and padding 10 that gives 83;
            // the widest item wins.
            if ((itemWidth = font.stringWidth(MediaUtils.getFileName(name)) + (hasChildren ? arrowWidth : 5)
                    + (toggleable ? checkboxWidth : 5) + padding) > levelWidths[history.size()]) {
                levelWidths[history.size()] = itemWidth;
            }
        }
        // Levels that fit keep offset 0, and so does the root, which is never shifted. With screen
        // 240, widths 100/120/100 and indent 12, the totals run 100, 208 and 296, so level 2 gets
        // (240 - 296 - 6) / 2 = -31.
        levelOffsets = new int[3];
        int totalWidth = 0;
        for (int level = 0; level <= history.size(); level++) {
            if ((totalWidth += levelWidths[level] - (level != 0 ? indent : 0)) > AppConfig.screenWidth
                    && level != 0) {
                // Each overflowing level gets (screen - total - 3*level) / level, split evenly
                // across the nested shifts in drawLevel. That leaves 3 pixels of margin per level.
                levelOffsets[level] = (AppConfig.screenWidth - totalWidth - level * 3) / level;
            }
        }
    }
    
    // 返回上一级菜单
    public final void goBack() {
        if (!active) {
            return;
        }
        if (currentGroup != rootGroup) {
            System.out.println(currentGroup.name);
            // Moves up through the selected child's parent; layout is not recomputed, since the
            // shallower widths and offsets come from the same computeLayout passes.
            currentGroup = currentGroup.getChildAt(selectedIndex).parent;
            // Restores the row chosen at the parent level, so the same item is selected on return.
            selectedIndex = ((Integer) history.lastElement()).intValue();
            history.removeElementAt(history.size() - 1);
            if (listener != null) {
                // "backto" reports the item now selected in the parent, meaning the one whose
                // sub-level was just closed.
                listener.onResponse("backto", currentGroup.getChildAt(selectedIndex));
            }
        }
    }
    
    // 切换选中项的勾选状态
    public final void toggleMark() {
        SingerItem item = currentItem();
        if (item.toggleable) {
            // Only the item is flipped; the listener gets the item to act on the change.
            item.toggle();
            if (listener != null) {
                listener.onResponse("toggle mark", item);
            }
        }
    }
    
    /**
     * The result depends on selectedIndex being inside currentGroup; the navigation methods keep
     * it there.
     */
    public final SingerItem currentItem() {
        return currentGroup.getChildAt(selectedIndex);
    }
    
    // 设置激活状态，激活时回到根菜单
    public final void setActive(boolean active) {
        if (active) {
            // Activation always starts at the root and clears the cached panels, so a new skin or
            // font size takes effect.
            history.removeAllElements();
            for (int i = 0; i < 3; i++) {
                frameImages[i] = null;
            }
            currentGroup = rootGroup;
            // With history empty, this measures only the root level and creates fresh offsets of
            // zero.
            computeLayout();
        }
        this.active = active;
        // Selection is reset on deactivation too, so the next activation starts at the first item.
        selectedIndex = 0;
    }
}
