/*
 * Measures the pixel width of strings in one font by summing per-character widths. Every character
 * above U+4DFF gets a single width, measured once in the constructor from one sample character.
 * Other characters are measured on first use and kept in a Hashtable keyed by Character, so
 * repeated text costs only lookups.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

public final class CharWidthCache {
    private Font font;
    private int defaultWidth;
    private Hashtable widthCache;

    public CharWidthCache(Font font) {
        this.font = font;
        // One measurement stands in for the whole range above U+4DFF, which charWidth returns
        // without a lookup.
        this.defaultWidth = font.charWidth('\u9177');
        font.getHeight();
        this.widthCache = new Hashtable();
    }

    public final void clear() {
        if (this.font != null) {
            this.font = null;
        }
        if (this.widthCache != null) {
            this.widthCache.clear();
        }
    }

    public final int measure(String s) {
        if (s == null) {
            return 0;
        }
        int len = s.length();
        int width = 0;
        // Order does not matter for a sum. Example: if 'a' is 5 pixels and 'b' is 6, "ab" measures
        // 11.
        for (int i = len - 1; i >= 0; --i) {
            width += this.charWidth(s.charAt(i));
        }
        return width;
    }

    public final int charWidth(char ch) {
        // characters above U+4DFF (CJK) all share one fixed width
        if (ch > '\u4dff') {
            return this.defaultWidth;
        }
        // A cache miss measures the character once and stores the boxed width, so later calls for
        // the same character skip the font.
        Character key = new Character(ch);
        Integer width = (Integer)this.widthCache.get(key);
        if (width == null) {
            width = this.font.charWidth(ch);
            this.widthCache.put(key, width);
        }
        return width;
    }
}
