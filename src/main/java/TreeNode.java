/*
 * Holds a named list of SingerItem children. addChild makes this node the parent of the added item
 * and also of every item in that item's subLevel children.
 */
import java.util.Vector;

public final class TreeNode {
	String name;
	Vector children;
	protected boolean expanded = false;

	public TreeNode(final String name) {
		this.name = name;
		this.children = new Vector();
	}

	public final void addChild(final SingerItem item) {
		final Vector subItems = item.subLevel.children;
		int k = 0;
		
		while (k < subItems.size()) {
			final SingerItem subItem = (SingerItem) subItems.elementAt(k++);
			subItem.parent = this;
		}
		
		item.parent = this;
		this.children.addElement(item);
	}

	/**
	 * An out-of-range index returns null instead of throwing.
	 */
	public final SingerItem getChildAt(int index) {
		return ((index >= 0) && (index < this.children.size())) ? (SingerItem) this.children.elementAt(index) : null;
	}

	/**
	 * A linear search by exact name; when names repeat, the first match wins.
	 */
	public final SingerItem getChildByName(String name) {
		for (int i = 0; i < this.children.size(); i++) {
			if (((SingerItem) this.children.elementAt(i)).name.equals(name)) {
				return (SingerItem) this.children.elementAt(i);
			}
		}
		return null;
	}
}
