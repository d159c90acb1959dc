import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PagedText {
	private String[] path;
	private int index;
	
	private int width;
	private int height;
	
	private Font font;
	
	ScrollMenu renderer;
	
	public PagedText(final String title) {
		this.renderer = new ScrollMenu(title, 3);
		
		this.path = AppUtils.getRootNames();
		this.renderer.setEntries(this.path, null);
		this.renderer.scrollbarShown = true;
		
		this.index = 0;
		this.font = UiResources.font;
		this.width = UiResources.boxWidth;
		this.height = UiResources.boxHeight;
	}
	
	private void setPath(final String source) {
		this.path = (new Config()).split(source, new String[] {"/"}, 1);
	}
	
	public final void paint(final Graphics g, final int x, final int y, final int anchor) {
		g.setFont(this.font);
		
		UiResources.drawBox(x, y, g);
		
		g.setColor(UiResources.fileSelectBox[1]);
		g.drawString(this.renderer.title, UiResources.fileSelectBox[6], 
				UiResources.fileSelectBox[7], 
				UiResources.fileSelectBox[8]);
		
		g.setClip(x, y, this.width, this.height);
		g.setColor(UiResources.fileSelectBox[1]);
		
		this.renderer.paint(UiResources.fileSelectBox[9], 
				UiResources.fileSelectBox[10], 
				UiResources.fileSelectBox[11], 
				UiResources.fileSelectBox[12], g);
	}
	
	public final boolean nextPage() {
		final String[] previousPath = this.path;
		this.setPath(this.renderer.getEntry(this.renderer.cursor));
		
		if (this.path != null && this.path.length != 0) {
			this.renderer.setEntries(this.path, null);
			this.index++;
			
			return true;
		}
		else {
			this.path = previousPath;
			this.renderer.setEntries(this.path, null);
			
			return false;
		}
	}
	
	public final boolean previousPage() {
		if (--this.index < 0) {
			this.index = 0;
			return false;
		}
		else if (this.index == 0) {
			this.path = AppUtils.getRootNames();
		}
		else {
			this.setPath(AppUtils.getParentPath(AppUtils.getParentPath(this.renderer.getEntry(this.renderer.cursor))));
		}
		
		this.renderer.setEntries(this.path, null);
		return true;
	}
	
	public final void reset() {
		this.path = AppUtils.getRootNames();
		this.renderer.setEntries(this.path, null);
		this.index = 0;
	}
	
	public final String currentPage() {
		if (this.path == null) {
			return null;
		}
		return this.renderer.getEntry(this.renderer.cursor);
	}
}
