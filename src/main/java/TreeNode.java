import java.util.Vector;

public final class TreeNode {
	String name;
	Vector children;
	protected boolean modified = false;

	public TreeNode(final String name) {
		this.name = name;
		this.children = new Vector();
	}

	public final void addChild(final MenuItem item) {
		final Vector lists = item.subtree.children;
		int k = 0;
		
		while (k < lists.size()) {
			final MenuItem listItem = (MenuItem) lists.elementAt(k++);
			listItem.parent = this;
		}
		
		item.parent = this;
		this.children.addElement(item);
	}

	public final MenuItem getChild(int index) {
		return ((index >= 0) && (index < this.children.size())) ? (MenuItem) this.children.elementAt(index) : null;
	}
}
