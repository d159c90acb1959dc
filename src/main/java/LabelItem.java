/*
 * Holds one list row's text, optional icon, font, colour and highlight flag, and paints the icon
 * followed by the text at a given point.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class LabelItem {
    String text;
    private Image icon;
    Font font;
    int color;
    boolean highlighted;

    public LabelItem(TextList list, String text, Image icon) {
        this.text = text;
        this.icon = icon;
        // The font comes from the skin's font table, indexed by the first file-select box value.
        this.font = SkinLoader.fonts[SkinLoader.fileSelectBoxValues[0]];
        this.color = 0;
        this.highlighted = false;
    }

    public final void paint(int x, int y, Graphics graphics) {
        if (this.icon != null) {
            // The text starts after the icon's width so the two do not overlap.
            graphics.drawImage(this.icon, x, y, Graphics.TOP | Graphics.LEFT);
            x += this.icon.getWidth();
        }
        if (this.text != null) {
            graphics.setFont(this.font);
            graphics.setColor(this.color);
            // Only the result of MediaUtils.getFileName is drawn, not the raw text.
            graphics.drawString(MediaUtils.getFileName(this.text), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
