import javax.microedition.lcdui.Image;

/**
 * Entry of the menu tree. subLevel is always created in the constructor, so hasChildren in
 * practice checks only its child count.
 */
public final class SingerItem {
    Image image;
    String name;
    TreeNode parent;
    TreeNode ownerLevel;
    TreeNode subLevel;
    boolean toggleable;
    boolean toggled;

    public SingerItem(String name, Image img, boolean isToggleable, TreeNode parent) {
        this.name = name;
        this.image = img;
        this.parent = parent;
        this.subLevel = new TreeNode(this.name);
        this.toggleable = isToggleable;
        this.toggled = false;
    }

    public final boolean hasChildren() {
        if (this.subLevel != null && this.subLevel.children.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the resulting state. For a non-toggleable item this never changes and stays false.
     */
    public final boolean toggle() {
        if (this.toggleable) {
            this.toggled = !this.toggled;
        }
        return this.toggled;
    }
}
