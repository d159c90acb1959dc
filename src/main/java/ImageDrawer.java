import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pixel scaling and tiled drawing.
 */
public final class ImageDrawer {

	/**
	 * Nearest-neighbour scaling of a row-major ARGB array; the result has exactly dstW * dstH
	 * pixels.
	 */
	public static int[] scale(int[] argb, int srcW, int srcH, int dstW, int dstH) {
		int[] out = new int[dstW * dstH];
		for (int y = 0; y < dstH; y++) {
			int row = (y * srcH / dstH) * srcW;
			for (int x = 0; x < dstW; x++) {
				out[y * dstW + x] = argb[row + x * srcW / dstW];
			}
		}
		return out;
	}

	/**
	 * Tiles the image rows x cols times from (x, y), each tile tileW x tileH, inside the clip
	 * rectangle (intersected with the current clip), then restores the caller's clip.
	 */
	public static void drawClipped(Graphics g, Image tile, int x, int y, int rows, int cols,
			int tileW, int tileH, int clipX, int clipY, int clipW, int clipH) {
		int oldX = g.getClipX();
		int oldY = g.getClipY();
		int oldW = g.getClipWidth();
		int oldH = g.getClipHeight();
		g.clipRect(clipX, clipY, clipW, clipH);
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				g.drawImage(tile, x + c * tileW, y + r * tileH, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(oldX, oldY, oldW, oldH);
	}
}
