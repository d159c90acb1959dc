/*
 * Draws text from one strip image of equal-width glyphs. The constructor maps each supported
 * character to its column in the strip. drawString then clips to a single cell per character and
 * shifts the strip left, so that column lands at the pen position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	private Image image;
	private int charWidth;
	private int charHeight;
	private int[] indexes;
	
	public BitmapFont(final Image image, final int width, final int height, final char[] chars) {
		// Slots stand for character codes 0 to 127, and -1 marks a character with no glyph.
		this.indexes = new int[128];
		this.image = image;
		this.charWidth = width;
		this.charHeight = height;
		
		for (int i=0; i<this.indexes.length; i++) {
			this.indexes[i] = -1;
		}
		
		for (int i=0; i<chars.length; i++) {
			Character ca = new Character(chars[i]);
			int hash = ca.hashCode();
			
			// Character.hashCode returns the char value, so the slot is the character code and the
			// stored value is its glyph column. A repeated character keeps its last column.
			this.indexes[hash] = i;
		}
	}
	
	public final void drawString(String text, int x, int y, 
			int kerning, final Graphics clipGraphics) {
		char previous = '\0';
		
		for (int i=0; i<text.length(); i++) {
			// previous still holds the last character drawn, so the character after a colon is
			// pulled one more pixel left. This pairs with the step at the bottom of the loop.
			if (previous == ':') {
				x--;
			}
			
			previous = text.charAt(i);
			
			if (previous != ' ') {
				Character ca = new Character(previous);
				int hash = ca.hashCode();
				
				if (hash < this.indexes.length && this.indexes[hash] >= 0) {
					
					clipGraphics.setClip(x, y, this.charWidth, this.charHeight);
					// Example: with charWidth 8 and glyph column 3, the strip is drawn at x - 24,
					// so strip pixels 24 to 31 fall inside the clip at x.
					clipGraphics.drawImage(image, x - this.indexes[hash] * this.charWidth, 
							y, Graphics.LEFT | Graphics.TOP);
				}
			}
			
			x += kerning;
			
			// colons are drawn narrower than other glyphs
			if (i + 1 < text.length() && text.charAt(i + 1) == ':') {
				x--;
			}
		}
	}
}
