import javax.microedition.lcdui.Image;

/**
 * Tree entry for a singer. songs is always created in the constructor, so hasSongs in practice
 * checks only its child count.
 */
public final class SingerItem {
    Image image;
    String name;
    TreeNode parent;
    TreeNode secondary;
    TreeNode songs;
    boolean toggleable;
    boolean toggled;

    public SingerItem(String name, Image img, boolean isToggleable, TreeNode parent) {
        this.name = name;
        this.image = img;
        this.parent = parent;
        this.songs = new TreeNode(this.name);
        this.toggleable = isToggleable;
        this.toggled = false;
    }

    public final boolean hasSongs() {
        if (this.songs != null && this.songs.children.size() > 0) {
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
