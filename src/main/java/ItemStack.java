/*
 * Keeps up to five AlertBox dialogs as a first-in, first-out queue. addPreset and addItem append
 * at the end, while paint, handleKey and dismissTop act only on the oldest entry at index 0. Each
 * key goes to the listener first; then -1 scrolls that entry up and -2 scrolls it down.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemStack {

    private Vector items;

    private EventListener listener;

    public ItemStack(EventListener canvas) {
        listener = canvas;
        items = new Vector();
    }

    /**
     * Builds a dialog from row preset of AppConfig.menuItems. Columns 0 and 1 are the title and
     * text, and columns 2 and 3 are the two labels when the row has them, otherwise null. Returns
     * false and adds nothing when the index is out of range or five dialogs are already queued.
     */
    public final boolean addPreset(int preset) {
        if (preset < 0 || preset >= AppConfig.menuItems.length || items.size() >= 5) {
            return false;
        }
        String title = AppConfig.menuItems[preset][0];
        String text = AppConfig.menuItems[preset][1];
        String leftLabel = null;
        String rightLabel = null;
        if (AppConfig.menuItems[preset].length >= 3) {
            leftLabel = AppConfig.menuItems[preset][2];
        }
        if (AppConfig.menuItems[preset].length >= 4) {
            rightLabel = AppConfig.menuItems[preset][3];
        }
        items.addElement(new AlertBox(title, text, leftLabel, rightLabel));
        return true;
    }

    /**
     * Unlike addPreset, a full queue drops the dialog silently and reports nothing.
     */
    public final void addItem(AlertBox dialog) {
        if (items.size() >= 5) {
            return;
        }

        items.addElement(dialog);
    }

    public final void paint(Graphics g, int x, int y, int w, int h) {
        if (items.size() > 0) {
            ((AlertBox) items.elementAt(0)).paint(g, x, y, w, h, 0);
        }
    }

    public final void handleKey(int keyCode) {
        if (items.size() > 0) {
            // The listener is told about the oldest entry, the one drawn, and scrolling goes to it
            // too.
            listener.onStateChanged((AlertBox) items.elementAt(0), keyCode);
        }
        if (keyCode == -1 && items.size() > 0) {
            ((AlertBox) items.elementAt(0)).scrollUp();
        }
        if (keyCode == -2 && items.size() > 0) {
            ((AlertBox) items.elementAt(0)).scrollDown();
        }
    }

    public final void dismissTop() {
        if (items.size() > 0) {
            items.removeElementAt(0);
        }
    }

    public final boolean hasItems() {
        if (items.size() > 0) {
            return true;
        }
        return false;
    }

}
