import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class LabelItem {
    String text;
    private Image icon;
    Font font;
    int color;
    boolean highlighted;

    public LabelItem(TextList list, String string, Image image) {
        this.text = string;
        this.icon = image;
        this.font = SkinLoader.fonts[SkinLoader.fileSelectBoxValues[0]];
        this.color = 0;
        this.highlighted = false;
    }

    public final void paint(int x, int y, Graphics graphics) {
        if (this.icon != null) {
            // Anchor 20 is TOP|LEFT. The text starts after the icon's width so the two do not
            // overlap.
            graphics.drawImage(this.icon, x, y, 20);
            x += this.icon.getWidth();
        }
        if (this.text != null) {
            graphics.setFont(this.font);
            graphics.setColor(this.color);
            // Only the file-name part of the stored text is drawn.
            graphics.drawString(MediaUtils.getFileName(this.text), x, y, 20);
        }
    }
}
