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

    private TreeNode rootLevel;
    /**
     * Index of the highlighted row in currentLevel; when the path is deeper than the level being
     * painted, the stored index in pathStack is used instead.
     */
    private int currentChildIndex;
    /**
     * One Integer per opened level, holding the row chosen in the parent; its size is the current
     * depth, and paint, recalcWidths and goBack all index by it.
     */
    private Vector pathStack;

    TreeNode currentLevel;

    boolean active;

    ResultListener listener;

    // -- 字体与度量 --

    private Font font;
    private int fontHeight;

    // -- 列排版 --

    private int[] columnWidths = new int[3];
    /**
     * Rebuilt by recalcWidths; paintLevel reads it, so recalcWidths must run (setActive(true) does
     * this) before the first paint.
     */
    private int[] columnOffsets;

    // -- 画布内边距 --

    private int levelIndent = 12;
    private int itemPadding = 10;

    // -- 面板边界缓存 --

    private int[][] pathCache = new int[3][4];

    // =========================================================================
    public MenuView(String rootName) {
        rootLevel = new TreeNode(rootName);
        currentLevel = rootLevel;
        pathStack = new Vector();
        currentChildIndex = 0;
        active = false;
    }

    // =========================================================================
    /**
     * 按索引从配置表构建三级菜单
     */
    public final void buildMenu(byte[] sources) {
        if (listener != null) {
            // Listeners get "remove all" before the tree is cleared, so they can still reach the
            // old items.
            listener.onResult("remove all", null);
        }

        rootLevel.children.removeAllElements();
        active = false;

        font = UiResources.font;
        fontHeight = UiResources.fontHeight;

        for (int i1 = 0; i1 < sources.length; i1++) {
            int dming = AppConfig.settingsKeys[sources[i1]];
            // A negative entry in the config tables marks a group whose sub-level is flagged
            // modified; the absolute value is the label index.
            dming = Math.abs(dming);
            boolean autoUpdate = AppConfig.settingsKeys[sources[i1]] < 0;

            boolean show = isInList(dming);
            // 构建顶级分组节点
            MenuItem mod = new MenuItem(dming, null, show, rootLevel);
            TreeNode out1 = mod.subLevel;
            out1.modified = autoUpdate;

            for (int i2 = 0; i2 < AppConfig.keyMap[sources[i1]].length; i2++) {
                dming = AppConfig.keyMap[sources[i1]][i2];
                dming = Math.abs(dming);
                autoUpdate = AppConfig.keyMap[sources[i1]][i2] < 0;
                show = isInList(dming);
                // 子分组节点
                MenuItem group = new MenuItem(dming, null, show, rootLevel);
                group.ownerLevel = out1;
                TreeNode out2 = group.subLevel;
                out2.modified = autoUpdate;

                for (int i3 = 0; i3 < AppConfig.keyMapNested[sources[i1]][i2].length; i3++) {
                    dming = AppConfig.keyMapNested[sources[i1]][i2][i3];
                    dming = Math.abs(dming);
                    show = isInList(dming);
                    // Third-level items take out1 as parent, so going back from out2 lands on the
                    // group list out1.
                    MenuItem sub = new MenuItem(dming, null, show, out1);
                    sub.ownerLevel = out2;
                    // Check state is copied from AppConfig.menuEnabled once, when the item is
                    // built; later changes there show only after another buildMenu.
                    syncMenuState(sub);
                    out2.addChild(sub);
                }

                syncMenuState(group);
                out1.addChild(group);
            }
            syncMenuState(mod);
            rootLevel.addChild(mod);
        }

        // Navigation is reset because the old path indexes point into the discarded tree.
        pathStack.removeAllElements();
        currentLevel = rootLevel;
        currentChildIndex = 0;

        System.gc();
    }

    // -- 判断是否为可勾选的设置项 --

    private static boolean isInList(int value) {
        for (int i = AppConfig.settingsBytes.length - 1; i >= 0; i--) {
            if (value == AppConfig.settingsBytes[i]) {
                return true;
            }
        }
        return false;
    }

    // -- 对比当前开关状态更新菜单项勾选 --

    private static void syncMenuState(MenuItem item) {
        int index = item.labelIndex;
        for (int i = 0; i < AppConfig.settingsBytes.length; i++) {
            if (index == AppConfig.settingsBytes[i]) {
                // toggle is repeated until marked equals the stored flag; if toggle never changed
                // marked this would not end.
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
        // For example 5 root items at height 20 give h = 100, so top is 100 above y; level 0
        // ignores top and sits on the tag bar.
        int h = height * rootLevel.children.size();

        int top = y - h;
        Font tmp = g.getFont();
        g.setFont(font);

        if (height < 0) {
            height = 0;
        }

        // Each row is the given spacing plus one font height; a negative spacing counts as 0.
        height += fontHeight;

        // 渲染每层菜单面板
        paintLevel(g, 0, top, height, rootLevel, 0);

        g.setFont(tmp);
    }

    private void drawBox(int pos, int x, int y, int width, int height, Graphics g) {
        // 缓存面板区域边界
        pathCache[pos][0] = x;
        pathCache[pos][1] = y;
        pathCache[pos][2] = width;
        pathCache[pos][3] = height;

        g.setColor(0x003366);
        g.fillRect(x, y, width, height);

        g.setColor(0x00FFFFFF);
        g.drawRect(x, y, width, height);
    }

    /**
     * 渲染单层菜单面板
     */
    private void paintLevel(Graphics g, int x, int y, int height, TreeNode menu, int pathIndex) {
        if (!active) {
            return;
        }
        // Recursion stops one level past the open path, so only the path plus the highlighted
        // row's sub-level's parent chain is drawn.
        if (pathIndex > pathStack.size()) {
            return;
        }

        Vector items = menu.children;
        int childCount = items.size();
        int panelWidth = columnWidths[pathIndex];
        int panelHeight = childCount * height + 8;

        // Level 0 is anchored to the bottom, directly above the tag bar.
        int y2 = AppConfig.screenHeight - UiResources.tagbarHeight - panelHeight;
        int y3 = pathIndex == 0 ? y2 : y;
        int textY = pathIndex == 0 ? y2 + 5 : y + 5;

        int child;
        if (pathIndex == pathStack.size()) {
            child = currentChildIndex;
        } else {
            child = ((Integer) pathStack.elementAt(pathIndex)).intValue();
        }

        if (pathIndex != 0) {
            // Every deeper column is shifted by the offset for the current depth, not its own
            // depth, so all sub-panels move left together.
            x += columnOffsets[pathStack.size()];
        }

        // 绘制背景面板
        if (pathIndex == 0) {
            drawBox(pathIndex, x, y2, panelWidth + 5, panelHeight, g);
        } else {
            drawBox(pathIndex, x, y3, panelWidth + 5, panelHeight, g);
        }

        for (int i = 0; i < childCount; i++) {
            MenuItem child1 = (MenuItem) items.elementAt(i);
            int textX = x + itemPadding;

            // 绘制图标
            if (child1.icon != null) {
                Image image = child1.icon;
                g.drawImage(image, textX, textY + (height - image.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                textX += image.getWidth() + 2;
            }

            // 绘制文本
            if (child == i) {
                g.setColor(UiResources.popmenu[2]);
            } else {
                g.setColor(UiResources.popmenu[1]);
            }
            String text = AppConfig.tabNames[child1.labelIndex];
            // 该菜单下的项把最后一个 '[' 起的部分右对齐显示
            if (menu.name.equals(AppConfig.tabNames[31])) {
                int lastClose = text.lastIndexOf('[');
                String label = text.substring(0, lastClose);
                String value = text.substring(lastClose);
                g.drawString(label, textX, textY + (height - fontHeight >> 1), Graphics.LEFT | Graphics.TOP);
                g.drawString(value, textX - itemPadding + panelWidth - font.stringWidth(value), textY + (height - fontHeight >> 1), Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawString(text, textX, textY + (height - fontHeight >> 1), Graphics.LEFT | Graphics.TOP);
            }

            // 绘制子节点箭头
            if (child1.hasChildren()) {
                g.drawImage(UiResources.arrowIcon, x + panelWidth - UiResources.arrowIcon.getWidth() - 2, textY + (height - UiResources.arrowIcon.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);

                // 绘制已展开项的指示器
                if (pathStack.size() > pathIndex && i == child) {
                    // Marks the row whose sub-level is open on screen; the x reaches across into
                    // the next column.
                    g.drawImage(UiResources.pointerIcon, x + panelWidth + columnOffsets[pathStack.size()] - 9 - UiResources.pointerIcon.getWidth(), textY + (height - UiResources.pointerIcon.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                }
            }

            // 可标记项绘制复选框
            if (child1.markable) {
                if (child1.marked) {
                    // 绘制选中状态复选框
                    g.drawImage(UiResources.checkboxIcons[1], x + panelWidth - UiResources.checkboxIcons[1].getWidth(), textY + (height - UiResources.checkboxIcons[1].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                } else {
                    // 绘制未选中状态复选框
                    g.drawImage(UiResources.checkboxIcons[0], x + panelWidth - UiResources.checkboxIcons[0].getWidth(), textY + (height - UiResources.checkboxIcons[0].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                }
            }

            textY += height;
        }

        TreeNode menu2;
        // On the last painted level this may fail or recurse into an empty sub-level; the
        // exception is swallowed and drawing stops there.
        menu2 = menu.getChild(child).subLevel;
        int y4 = menu2.children.size() * height + 8;
        // If the sub-panel would run past the tag bar it is pushed up to sit on it; otherwise it
        // lines up with the highlighted row.
        if (y3 + child * height + y4 >= AppConfig.screenHeight - UiResources.tagbarHeight) {
            y3 = AppConfig.screenHeight - UiResources.tagbarHeight - y4;
        } else {
            y3 += child * height;
        }
        try {
            paintLevel(g, x + panelWidth - levelIndent, y3, height, menu2, pathIndex + 1);
        } catch (Exception ex) {
        }
    }

    // -- 导航 --

    public final void moveUp() {
        if (!active) {
            return;
        }
        currentChildIndex--;

        if (currentChildIndex < 0) {
            // Wraps to the last row; with an empty level this gives -1.
            currentChildIndex = currentLevel.children.size() - 1;
        }
    }

    public final void moveDown() {
        if (!active) {
            return;
        }
        currentChildIndex++;

        if (currentChildIndex >= currentLevel.children.size()) {
            currentChildIndex = 0;
        }
    }

    public final boolean enterSubmenu() {
        if (!active) {
            return false;
        }
        if (listener != null) {
            // The listener hears "into" for every selection, leaf or not, before depth changes.
            listener.onResult("into", currentLevel.getChild(currentChildIndex));
        }
        if (currentLevel.getChild(currentChildIndex).hasChildren()) {
            currentLevel = currentLevel.getChild(currentChildIndex).subLevel;
            pathStack.addElement(new Integer(currentChildIndex));
            // Must run after the push and level switch, because it sizes the column at the new
            // depth.
            recalcWidths();
            currentChildIndex = 0;
            return true;
        }
        return false;
    }

    private void recalcWidths() {
        int checkboxWidth = UiResources.checkboxIcons[0].getWidth();
        int arrowWidth = UiResources.arrowIcon.getWidth();

        // The width is measured using only the file base name of each label, plus arrow or 5,
        // checkbox or 5, plus padding.
        columnWidths[pathStack.size()] = 0;

        for (int i = 0; i < currentLevel.children.size(); i++) {
            MenuItem child = currentLevel.getChild(i);
            String childLabel = AppConfig.tabNames[child.labelIndex];

            boolean hasChildren = child.hasChildren();
            boolean markable = child.markable;

            int width = font.stringWidth(AppUtils.getFileBaseName(childLabel)) + (hasChildren ? arrowWidth : 5) + (markable ? checkboxWidth : 5) + itemPadding;

            if (width > columnWidths[pathStack.size()]) {
                columnWidths[pathStack.size()] = width;
            }
        }

        // Offsets are set only for columns that push the running total past the screen width;
        // available is negative there, so the offset moves the column left. For example, with
        // total 260 on a 240 screen at i = 2, offset = (-20 - 6) / 2 = -13.
        columnOffsets = new int[3];

        int totalWidth = 0;
        // Depth 0 is never shifted, so it keeps offset 0 even when its column is wider than the
        // screen.
        for (int i = 0; i <= pathStack.size(); i++) {
            totalWidth += columnWidths[i] - (i != 0 ? levelIndent : 0);

            if (totalWidth > AppConfig.screenWidth && i != 0) {
                int available = AppConfig.screenWidth - totalWidth;

                // 总宽超出屏幕时计算列向左的偏移量
                columnOffsets[i] = (available - i * 3) / i;
            }
        }
    }

    public final boolean goBack() {
        if (!active) {
            return false;
        }
        if (currentLevel != rootLevel) {
            // The parent is taken from the highlighted child, so the level being left must not be
            // empty.
            currentLevel = currentLevel.getChild(currentChildIndex).parentLevel;
            currentChildIndex = (Integer) pathStack.lastElement();
            pathStack.removeElementAt(pathStack.size() - 1);
            if (listener != null) {
                listener.onResult("backto", currentLevel.getChild(currentChildIndex));
            }
            return true;
        } else {
            return false;
        }
    }

    public final void toggleMark() {
        MenuItem item = getCurrentItem();
        if (item.markable) {
            item.toggle();

            if (listener != null) {
                listener.onResult("toggle mark", item);
            }
        }

    }

    public final MenuItem getCurrentItem() {
        return currentLevel.getChild(currentChildIndex);
    }

    public final void setActive(boolean active) {
        if (active) {
            pathStack.removeAllElements();
            currentLevel = rootLevel;
            recalcWidths();
        } else {
            // Closing the menu resets these three AppConfig flags; opening it resets the path to
            // the root.
            AppConfig.isPending = false;
            AppConfig.isVisible = true;
            AppConfig.isReady = true;
        }
        this.active = active;
        currentChildIndex = 0;
    }

}
