import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemStack {

    private Vector entries;

    private EventListener owner;

    public ItemStack(EventListener listener) {
        owner = listener;
        entries = new Vector();
    }

    public final boolean addFromTable(int type) {
        // At most 5 entries are queued; further adds are dropped.
        if (type < 0 || type >= AppConfig.menuItems.length || entries.size() >= 5) {
            return false;
        }
        String s1 = AppConfig.menuItems[type][0];
        String s2 = AppConfig.menuItems[type][1];
        String s3 = null;
        String s4 = null;
        // Rows may have 2 to 4 strings; missing third and fourth fields pass null.
        if (AppConfig.menuItems[type].length >= 3) {
            s3 = AppConfig.menuItems[type][2];
        }
        if (AppConfig.menuItems[type].length >= 4) {
            s4 = AppConfig.menuItems[type][3];
        }
        entries.addElement(new AlertBox(s1, s2, s3, s4));
        return true;
    }

    public final void addEntry(AlertBox alertBox) {
        if (entries.size() >= 5) {
            return;
        }

        entries.addElement(alertBox);
    }

    /**
     * Only the oldest entry is drawn.
     */
    public final void paintFirst(Graphics g, int x, int x1, int x2, int y) {
        if (entries.size() > 0) {
            ((AlertBox) entries.elementAt(0)).paint(g, x, x1, x2, y, 0);
        }
    }

    public final void handleKey(int command) {
        if (entries.size() > 0) {
            // The owner is told about the oldest entry, the one drawn, and scrolling goes to it too.
            owner.onStateChanged((AlertBox) entries.elementAt(0), command);
        }
        if (command == -1 && entries.size() > 0) {
            ((AlertBox) entries.elementAt(0)).scrollUp();
        }
        if (command == -2 && entries.size() > 0) {
            ((AlertBox) entries.elementAt(0)).scrollDown();
        }
    }

    /**
     * Does nothing on an empty stack.
     */
    public final void removeFirst() {
        if (entries.size() > 0) {
            entries.removeElementAt(0);
        }
    }

    public final boolean hasEntries() {
        if (entries.size() > 0) {
            return true;
        }
        return false;
    }

}
