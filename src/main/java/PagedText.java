/*
 * Shows a browsable list of path entries in a framed box, wrapping a ScrollMenu that holds the
 * visible entries and the cursor. The list starts at the root names from AppUtils. enterDirectory
 * replaces it by splitting the entry under the cursor, and goBack rebuilds it one level up; depth
 * counts the levels entered. After each change to entries, setEntries is called so the menu shows
 * the same list.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PagedText {
	private String[] entries;
	/**
	 * Counts the enterDirectory steps not yet undone by goBack; 0 means the root list.
	 */
	private int depth;
	
	private int viewWidth;
	private int viewHeight;
	
	private Font font;
	
	ScrollMenu pathView;
	
	public PagedText(final String title) {
		this.pathView = new ScrollMenu(title, 3);
		
		this.entries = AppUtils.getRootNames();
		this.pathView.setEntries(this.entries, null);
		this.pathView.scrollbarShown = true;
		
		this.depth = 0;
		this.font = UiResources.font;
		this.viewWidth = UiResources.boxWidth;
		this.viewHeight = UiResources.boxHeight;
	}
	
	private void splitPath(final String source) {
		// The result may be null or empty, and enterDirectory checks for both.
		this.entries = (new Config()).split(source, new String[] {"/"}, 1);
	}
	
	public final void paint(final Graphics g, final int x, final int y, final int anchor) {
		g.setFont(this.font);
		
		UiResources.drawBox(x, y, g);
		
		g.setColor(UiResources.fileSelectBox[1]);
		g.drawString(this.pathView.title, UiResources.fileSelectBox[6], 
				UiResources.fileSelectBox[7], 
				UiResources.fileSelectBox[8]);
		
		// Clips to the box so the menu cannot draw outside it.
		g.setClip(x, y, this.viewWidth, this.viewHeight);
		g.setColor(UiResources.fileSelectBox[1]);
		
		// The menu's position and size come from slots 9 to 12 of the box layout array.
		this.pathView.paint(UiResources.fileSelectBox[9], 
				UiResources.fileSelectBox[10], 
				UiResources.fileSelectBox[11], 
				UiResources.fileSelectBox[12], g);
	}
	
	public final boolean enterDirectory() {
		// Kept so that a failed split restores the list that was on screen.
		final String[] previousEntries = this.entries;
		this.splitPath(this.pathView.getEntry(this.pathView.cursor));
		
		if (this.entries != null && this.entries.length != 0) {
			this.pathView.setEntries(this.entries, null);
			this.depth++;
			
			return true;
		}
		else {
			this.entries = previousEntries;
			this.pathView.setEntries(this.entries, null);
			
			return false;
		}
	}
	
	public final boolean goBack() {
		// Decrements first. Going below 0 means there is nothing above the root, so depth is
		// restored and false is returned.
		if (--this.depth < 0) {
			this.depth = 0;
			return false;
		}
		else if (this.depth == 0) {
			this.entries = AppUtils.getRootNames();
		}
		else {
			// Applies getParentPath twice to the entry under the cursor and splits the result to
			// rebuild the list one level up.
			this.splitPath(AppUtils.getParentPath(AppUtils.getParentPath(this.pathView.getEntry(this.pathView.cursor))));
		}
		
		this.pathView.setEntries(this.entries, null);
		return true;
	}
	
	public final void reset() {
		this.entries = AppUtils.getRootNames();
		this.pathView.setEntries(this.entries, null);
		this.depth = 0;
	}
	
	/**
	 * Returns null when the last split produced no list.
	 */
	public final String getCurrentPath() {
		if (this.entries == null) {
			return null;
		}
		return this.pathView.getEntry(this.pathView.cursor);
	}
}
