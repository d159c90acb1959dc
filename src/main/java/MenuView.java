/*
 * Draws and navigates a menu tree of up to three levels built from the AppConfig tables, as
 * columns that cascade to the right, with checkbox items that mirror AppConfig.menuEnabled.
 * buildMenu fills the tree and leaves the view inactive. setActive(true) then resets the path and
 * runs computeLayout, and only after that do paint, moveUp, moveDown, enterGroup and goBack take
 * effect. The open path is kept as currentGroup plus the history stack of parent row indices, and
 * drawLevel recurses along it from the root to draw every open column. The listener hears "remove
 * all", "into", "backto" and "toggle mark".
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//
// 树形多级菜单组件
// 支持多级展开、复选框
//

public final class MenuView {

    // -- 树节点 --

    private TreeNode rootGroup;
    /**
     * Index of the highlighted row in currentGroup; when the path is deeper than the level being
     * painted, the stored index in history is used instead.
     */
    private int selectedIndex;
    /**
     * One Integer per opened level, holding the row chosen in the parent; its size is the current
     * depth, and paint, computeLayout and goBack all index by it.
     */
    private Vector history;

    /**
     * Group whose rows moveUp and moveDown cycle through and currentItem reads; enterGroup and
     * goBack move it one level and push or pop history to match.
     */
    TreeNode currentGroup;

    /**
     * Gate checked by drawing and navigation; buildMenu clears it, so setActive(true) is needed
     * after each rebuild.
     */
    boolean active;

    /**
     * Optional; each notification checks it for null first.
     */
    ResultListener listener;

    // -- 字体与度量 --

    private Font font;
    /**
     * Copied from UiResources together with font in buildMenu; paint adds it to the row height and
     * drawLevel uses it to centre text.
     */
    private int fontHeight;

    // -- 列排版 --

    private int[] levelWidths = new int[3];
    /**
     * Rebuilt by computeLayout; drawLevel reads it, so computeLayout must run (setActive(true) does
     * this) before the first paint.
     */
    private int[] levelOffsets;

    // -- 画布内边距 --

    private int indent = 12;
    /**
     * Gap between a column's left edge and its text; computeLayout adds it to each row's width,
     * and drawLevel subtracts it again when right-aligning a bracketed value.
     */
    private int padding = 10;

    // -- 面板边界缓存 --

    private int[][] pathCache = new int[3][4];

    // =========================================================================
    public MenuView(String rootName) {
        // The view starts inactive with an empty root until buildMenu fills it.
        rootGroup = new TreeNode(rootName);
        currentGroup = rootGroup;
        history = new Vector();
        selectedIndex = 0;
        active = false;
    }

    // =========================================================================
    /**
     * 按索引从配置表构建三级菜单
     */
    public final void buildMenu(byte[] configIndices) {
        // The listener is told before the old children are cleared.
        if (listener != null) {
            listener.onResponse("remove all", null);
        }

        rootGroup.children.removeAllElements();
        // Nothing draws or navigates until setActive(true) has recomputed the layout for the new
        // tree.
        active = false;

        // computeLayout measures labels with this font, so buildMenu has to run before
        // setActive(true) on a menu that has rows.
        font = UiResources.font;
        fontHeight = UiResources.fontHeight;

        for (int i = 0; i < configIndices.length; i++) {
            // A negative entry marks the group as modified and its absolute value is the label
            // index; for example, -7 gives label 7 with modified true.
            int labelIndex = AppConfig.mainMenuIds[configIndices[i]];
            labelIndex = Math.abs(labelIndex);
            boolean isModified = AppConfig.mainMenuIds[configIndices[i]] < 0;

            // isInList decides whether the label is one of the switchable options, and the flag is
            // passed to the MenuItem constructor.
            boolean isToggle = isInList(labelIndex);
            // 构建顶级分组节点
            MenuItem mainItem = new MenuItem(labelIndex, null, isToggle, rootGroup);
            TreeNode mainGroup = mainItem.subLevel;
            mainGroup.modified = isModified;

            for (int j = 0; j < AppConfig.subMenuIds[configIndices[i]].length; j++) {
                labelIndex = AppConfig.subMenuIds[configIndices[i]][j];
                labelIndex = Math.abs(labelIndex);
                // Same sign rule as the top level: a negative sub-entry marks that subgroup as
                // modified.
                isModified = AppConfig.subMenuIds[configIndices[i]][j] < 0;
                isToggle = isInList(labelIndex);
                // 子分组节点
                MenuItem subItem = new MenuItem(labelIndex, null, isToggle, rootGroup);
                subItem.ownerLevel = mainGroup;
                TreeNode subGroup = subItem.subLevel;
                subGroup.modified = isModified;

                for (int k = 0; k < AppConfig.menuOptionIds[configIndices[i]][j].length; k++) {
                    labelIndex = AppConfig.menuOptionIds[configIndices[i]][j][k];
                    labelIndex = Math.abs(labelIndex);
                    // At the third level the sign is dropped, and no modified flag is kept for
                    // options.
                    isToggle = isInList(labelIndex);
                    // Third-level items take mainGroup as parent, so going back from subGroup lands
                    // on the group list mainGroup.
                    MenuItem optionItem = new MenuItem(labelIndex, null, isToggle, mainGroup);
                    optionItem.ownerLevel = subGroup;
                    // Syncing before the add makes each checkbox match AppConfig.menuEnabled from
                    // the start.
                    syncItemState(optionItem);
                    subGroup.addChild(optionItem);
                }

                syncItemState(subItem);
                mainGroup.addChild(subItem);
            }
            syncItemState(mainItem);
            rootGroup.addChild(mainItem);
        }

        // The path is reset because the old history indices point into the discarded tree.
        history.removeAllElements();
        currentGroup = rootGroup;
        selectedIndex = 0;

        System.gc();
    }

    // -- 判断是否为可勾选的设置项 --

    private static boolean isInList(int value) {
        // Linear scan of optionIds; the first match returns true, and an empty table gives false.
        for (int i = AppConfig.optionIds.length - 1; i >= 0; i--) {
            if (value == AppConfig.optionIds[i]) {
                return true;
            }
        }
        return false;
    }

    // -- 对比当前开关状态更新菜单项勾选 --

    private static void syncItemState(MenuItem item) {
        // Finds the option's slot i in optionIds and calls toggle until marked equals
        // menuEnabled[i]. The first matching slot wins, and labels that are not in the table are
        // left as they are.
        int index = item.labelIndex;
        for (int i = 0; i < AppConfig.optionIds.length; i++) {
            if (index == AppConfig.optionIds[i]) {
                while (AppConfig.menuEnabled[i] != item.marked) {
                    item.toggle();
                }
                return;
            }
        }
    }

    // =========================================================================
    /**
     * 渲染菜单树
     */
    public final void paint(Graphics g, int x, int y, int height, int yLimit) {
        int h = height * rootGroup.children.size();

        int top = y - h;
        // The caller's font is saved and put back after drawing, so painting leaves the Graphics
        // font unchanged.
        Font savedFont = g.getFont();
        g.setFont(font);

        // Negative row heights are clamped to 0 before the font height is added, so with a height
        // of -3 each row is exactly fontHeight tall.
        if (height < 0) {
            height = 0;
        }

        height += fontHeight;

        // 渲染每层菜单面板
        drawLevel(g, 0, top, height, rootGroup, 0);

        g.setFont(savedFont);
    }

    private void drawBackground(int level, int x, int y, int width, int height, Graphics g) {
        // 缓存面板区域边界
        pathCache[level][0] = x;
        pathCache[level][1] = y;
        pathCache[level][2] = width;
        pathCache[level][3] = height;

        g.setColor(0x003366);
        g.fillRect(x, y, width, height);

        g.setColor(0x00FFFFFF);
        g.drawRect(x, y, width, height);
    }

    /**
     * 渲染单层菜单面板
     */
    private void drawLevel(Graphics g, int x, int y, int itemHeight, TreeNode group, int level) {
        if (!active) {
            return;
        }
        // Levels deeper than the open path are skipped, which also ends the recursion one level
        // below the current group.
        if (level > history.size()) {
            return;
        }

        Vector children = group.children;
        int itemCount = children.size();
        int levelWidth = levelWidths[level];
        int bgHeight = itemCount * itemHeight + 8;

        // Column height is rows times itemHeight plus 8. The root column sits directly above the
        // tag bar at the screen bottom, and deeper columns start at the y their parent chose. For
        // example, 4 rows of 20 on a 320-high screen with a 30-pixel tag bar give bgHeight 88 and
        // rootY 202.
        int rootY = AppConfig.screenHeight - UiResources.tagbarHeight - bgHeight;
        int bgY = level == 0 ? rootY : y;
        int itemY = level == 0 ? rootY + 5 : y + 5;

        // Levels already passed highlight the row stored in history; only the current level uses
        // the live selectedIndex.
        int selected;
        if (level == history.size()) {
            selected = selectedIndex;
        } else {
            selected = ((Integer) history.elementAt(level)).intValue();
        }

        // Every non-root column is shifted by the single offset for the current depth, so all open
        // columns slide left together when the path is too wide.
        if (level != 0) {
            x += levelOffsets[history.size()];
        }

        // 绘制背景面板
        if (level == 0) {
            drawBackground(level, x, rootY, levelWidth + 5, bgHeight, g);
        } else {
            drawBackground(level, x, bgY, levelWidth + 5, bgHeight, g);
        }

        for (int i = 0; i < itemCount; i++) {
            MenuItem item = (MenuItem) children.elementAt(i);
            // Text starts padding pixels from the column edge, and an icon pushes it further right
            // by the icon's width plus 2.
            int itemX = x + padding;

            // 绘制图标
            if (item.icon != null) {
                Image image = item.icon;
                g.drawImage(image, itemX, itemY + (itemHeight - image.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                itemX += image.getWidth() + 2;
            }

            // 绘制文本
            if (selected == i) {
                g.setColor(UiResources.popmenu[2]);
            } else {
                g.setColor(UiResources.popmenu[1]);
            }
            String text = AppConfig.menuLabels[item.labelIndex];
            // 该菜单下的项把最后一个 '[' 起的部分右对齐显示
            if (group.name.equals(AppConfig.menuLabels[31])) {
                // For "Volume [3]" the label part is "Volume " and "[3]". Without an icon, itemX
                // minus padding is x, so the value ends at x plus levelWidth.
                int lastClose = text.lastIndexOf('[');
                String label = text.substring(0, lastClose);
                String value = text.substring(lastClose);
                // itemHeight - fontHeight >> 1 parses as (itemHeight - fontHeight) >> 1, which
                // centres the text; a row of 20 with a font of 14 gives an offset of 3.
                g.drawString(label, itemX, itemY + (itemHeight - fontHeight >> 1), Graphics.LEFT | Graphics.TOP);
                g.drawString(value, itemX - padding + levelWidth - font.stringWidth(value), itemY + (itemHeight - fontHeight >> 1), Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawString(text, itemX, itemY + (itemHeight - fontHeight >> 1), Graphics.LEFT | Graphics.TOP);
            }

            // 绘制子节点箭头
            if (item.hasChildren()) {
                // Group rows get the arrow against the column's right edge.
                g.drawImage(UiResources.arrowIcon, x + levelWidth - UiResources.arrowIcon.getWidth() - 2, itemY + (itemHeight - UiResources.arrowIcon.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);

                // 绘制已展开项的指示器
                if (history.size() > level && i == selected) {
                    g.drawImage(UiResources.pointerIcon, x + levelWidth + levelOffsets[history.size()] - 9 - UiResources.pointerIcon.getWidth(), itemY + (itemHeight - UiResources.pointerIcon.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                }
            }

            // 可标记项绘制复选框
            if (item.markable) {
                if (item.marked) {
                    // 绘制选中状态复选框
                    g.drawImage(UiResources.checkboxIcons[1], x + levelWidth - UiResources.checkboxIcons[1].getWidth(), itemY + (itemHeight - UiResources.checkboxIcons[1].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                } else {
                    // 绘制未选中状态复选框
                    g.drawImage(UiResources.checkboxIcons[0], x + levelWidth - UiResources.checkboxIcons[0].getWidth(), itemY + (itemHeight - UiResources.checkboxIcons[0].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                }
            }

            itemY += itemHeight;
        }

        TreeNode subGroup;
        // The child column lines up with the selected row unless it would reach the tag bar, in
        // which case it is raised to end just above it. For example, bgY 202, selected row 3 and
        // rows of 20 with a 5-row child of height 108 on a 320 screen with a 30 tag bar give
        // 202+60+108 = 370 >= 290, so bgY becomes 182.
        subGroup = group.getChild(selected).subLevel;
        int subHeight = subGroup.children.size() * itemHeight + 8;
        if (bgY + selected * itemHeight + subHeight >= AppConfig.screenHeight - UiResources.tagbarHeight) {
            bgY = AppConfig.screenHeight - UiResources.tagbarHeight - subHeight;
        } else {
            bgY += selected * itemHeight;
        }
        try {
            // The next column starts at this column's right edge minus indent, so neighbouring
            // columns overlap by indent pixels. An exception from drawing it is caught and
            // dropped, and the columns already painted remain.
            drawLevel(g, x + levelWidth - indent, bgY, itemHeight, subGroup, level + 1);
        } catch (Exception ex) {
        }
    }

    // -- 导航 --

    public final void moveUp() {
        if (!active) {
            return;
        }
        // Wraps from the first row to the last, so 0 becomes size minus 1.
        selectedIndex--;

        if (selectedIndex < 0) {
            selectedIndex = currentGroup.children.size() - 1;
        }
    }

    public final void moveDown() {
        if (!active) {
            return;
        }
        selectedIndex++;

        // Wraps past the last row back to 0.
        if (selectedIndex >= currentGroup.children.size()) {
            selectedIndex = 0;
        }
    }

    public final boolean enterGroup() {
        if (!active) {
            return false;
        }
        // "into" is sent for the selected item even when it has no children and nothing is
        // entered.
        if (listener != null) {
            listener.onResponse("into", currentGroup.getChild(selectedIndex));
        }
        // The index is pushed and currentGroup switched before computeLayout, which reads both
        // history.size() and currentGroup; selection then starts at the first row.
        if (currentGroup.getChild(selectedIndex).hasChildren()) {
            currentGroup = currentGroup.getChild(selectedIndex).subLevel;
            history.addElement(new Integer(selectedIndex));
            computeLayout();
            selectedIndex = 0;
            return true;
        }
        return false;
    }

    private void computeLayout() {
        int checkboxWidth = UiResources.checkboxIcons[0].getWidth();
        int arrowWidth = UiResources.arrowIcon.getWidth();

        // Only the current depth's width is measured again; shallower entries keep the values from
        // when they were entered.
        levelWidths[history.size()] = 0;

        for (int i = 0; i < currentGroup.children.size(); i++) {
            MenuItem child = currentGroup.getChild(i);
            String childLabel = AppConfig.menuLabels[child.labelIndex];

            boolean hasChildren = child.hasChildren();
            boolean markable = child.markable;

            // Row width is text width, plus the arrow width or 5, plus the checkbox width or 5,
            // plus padding, and the column takes its widest row. Text 60 with an arrow of 8, not
            // markable, and padding 10 gives 83.
            int width = font.stringWidth(AppUtils.getFileBaseName(childLabel)) + (hasChildren ? arrowWidth : 5) + (markable ? checkboxWidth : 5) + padding;

            if (width > levelWidths[history.size()]) {
                levelWidths[history.size()] = width;
            }
        }

        // Offsets are rebuilt from zero on every call, so only the current path's widths count.
        levelOffsets = new int[3];

        int totalWidth = 0;
        // Depth 0 is never shifted, so it keeps offset 0 even when its column is wider than the
        // screen.
        for (int i = 0; i <= history.size(); i++) {
            // Each deeper column overlaps the previous one by indent, so it adds its width minus
            // indent.
            totalWidth += levelWidths[i] - (i != 0 ? indent : 0);

            if (totalWidth > AppConfig.screenWidth && i != 0) {
                // available is the negative overflow, spread over i levels with 3 extra pixels
                // each; screenWidth 240 and totalWidth 300 at i = 2 give available -60 and offset
                // (-60-6)/2 = -33.
                int available = AppConfig.screenWidth - totalWidth;

                // 总宽超出屏幕时计算列向左的偏移量
                levelOffsets[i] = (available - i * 3) / i;
            }
        }
    }

    public final boolean goBack() {
        if (!active) {
            return false;
        }
        // At the root there is nothing to pop, and false tells the caller so.
        if (currentGroup != rootGroup) {
            // The parent comes from the selected item's parentLevel. selectedIndex is then
            // restored from history, so the row that was entered is highlighted again. Layout is
            // not recomputed, because the call that entered the deeper level already filled the
            // offsets for every shallower depth.
            currentGroup = currentGroup.getChild(selectedIndex).parentLevel;
            selectedIndex = (Integer) history.lastElement();
            history.removeElementAt(history.size() - 1);
            if (listener != null) {
                listener.onResponse("backto", currentGroup.getChild(selectedIndex));
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Acts on the highlighted item whether or not the view is active; items that are not markable
     * are ignored, and the listener is told only after a real toggle.
     */
    public final void toggleMark() {
        MenuItem item = currentItem();
        if (item.markable) {
            item.toggle();

            if (listener != null) {
                listener.onResponse("toggle mark", item);
            }
        }

    }

    public final MenuItem currentItem() {
        return currentGroup.getChild(selectedIndex);
    }

    public final void setActive(boolean active) {
        // Activating starts from the root with a fresh layout. Deactivating clears
        // AppConfig.bufferFrozen and sets isVisible and fullRedraw. Both paths reset selectedIndex
        // to 0.
        if (active) {
            history.removeAllElements();
            currentGroup = rootGroup;
            computeLayout();
        } else {
            AppConfig.bufferFrozen = false;
            AppConfig.isVisible = true;
            AppConfig.fullRedraw = true;
        }
        this.active = active;
        selectedIndex = 0;
    }

}
