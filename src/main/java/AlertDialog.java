import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One dialog of DialogQueue: a title, a text wrapped to the box and scrolled by line, and the
 * left and right soft key labels (null when the key does nothing). toString() gives the text,
 * which DialogQueue compares with the preset rows.
 */
public final class AlertDialog {
    String title;
    private String text;
    String leftLabel;
    String rightLabel;
    private int fontIndex;
    private Vector lines;
    private int firstLine;

    public AlertDialog(String title, String text, String leftLabel, String rightLabel, int fontIndex) {
        this.title = title;
        this.text = text;
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
        this.fontIndex = fontIndex;
    }

    /**
     * Draws the info box at x, y with the title on top, the text lines below it and the soft key
     * labels in the bottom corners. Title and text colours come from messageboxValues[1] and [2].
     */
    public final void paint(Graphics g, int x, int y, int w, int h, int mode) {
        Font font = SkinLoader.fonts[fontIndex];
        int lineHeight = font.getHeight();
        g.setClip(x, y, w, h);
        g.drawImage(SkinLoader.infoBg, x, y, Graphics.TOP | Graphics.LEFT);
        g.setFont(font);
        g.setColor(SkinLoader.messageboxValues[1]);
        g.drawString(title, x + (w >> 1), y + 2, Graphics.TOP | Graphics.HCENTER);
        // The text is wrapped once, on the first paint, to the box width less a 5 px margin on
        // each side.
        if (lines == null) {
            lines = MediaUtils.wrapText(text, font, w - 10, " /,.!?，。！？");
        }
        int top = y + lineHeight + 6;
        g.setClip(x, top, w, h - 2 * lineHeight - 8);
        g.setColor(SkinLoader.messageboxValues[2]);
        for (int i = firstLine; i < lines.size(); i++) {
            // A forced line break stays at the start of the next piece, so it is trimmed off.
            g.drawString(((String) lines.elementAt(i)).trim(), x + (w >> 1),
                    top + (i - firstLine) * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
        g.setClip(x, y, w, h);
        if (leftLabel != null) {
            g.drawString(leftLabel, x + 4, y + h - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightLabel != null) {
            g.drawString(rightLabel, x + w - 4, y + h - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public final void scrollUp() {
        if (firstLine > 0) {
            firstLine--;
        }
    }

    public final void scrollDown() {
        if (lines != null && firstLine < lines.size() - 1) {
            firstLine++;
        }
    }

    public final String toString() {
        return text;
    }
}
