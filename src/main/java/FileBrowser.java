/*
 * Lets the user walk from the drive roots down through folders in a skinned list box. depth counts
 * folders entered below the root list: enterDirectory lists the highlighted entry and steps in
 * only when that listing has entries, goBack lists two parent steps up from the highlighted entry
 * or the roots at depth 0, and reset returns to the roots. paint draws the background, the list's
 * title and the list, with colours and positions taken from SkinLoader.fileSelectBoxValues.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FileBrowser
{
	TextList				pathView;

	private Image			background;
	private String[]		entries;
	private int				depth;
	private Font			font;
	private int				viewWidth;
	private int				viewHeight;

	public FileBrowser(String label)
	{
		pathView = new TextList(label, 3);
		entries = MediaUtils.listDriveRoots();
		pathView.setEntries(entries, null);

		pathView.scrollbarShown = true;
		depth = 0;
		font = SkinLoader.fonts[SkinLoader.fileSelectBoxValues[0]];
		background = SkinLoader.infoBg;
		viewWidth = background.getWidth();
		viewHeight = background.getHeight();
	}

	private void listDirectory(String path)
	{
		String[] suffixes = { "/" };
		entries = new FileUtil().listFiles(path, suffixes, 1);
	}

	public final void paint(Graphics g, int x, int y, int unused)
	{
		g.setFont(font);
		g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
		g.setColor(SkinLoader.fileSelectBoxValues[1]);
		g.drawString(pathView.title, SkinLoader.fileSelectBoxValues[6], SkinLoader.fileSelectBoxValues[7],
				SkinLoader.fileSelectBoxValues[8]);
		// Clips the list to the background's size at (x, y), after the title is drawn.
		g.setClip(x, y, viewWidth, viewHeight);
		g.setColor(SkinLoader.fileSelectBoxValues[1]);
		pathView.paint(SkinLoader.fileSelectBoxValues[9], SkinLoader.fileSelectBoxValues[10], SkinLoader.fileSelectBoxValues[11],
				SkinLoader.fileSelectBoxValues[12], g);
	}

	public final boolean enterDirectory()
	{
		String[] previousEntries = entries;
		listDirectory(pathView.getEntry(pathView.cursor));
		// A null or empty listing restores the previous entries and leaves depth unchanged, so the
		// browser never steps into an empty folder.
		if (entries == null || entries.length == 0)
		{
			entries = previousEntries;
			pathView.setEntries(entries, null);
			return false;
		}
		pathView.setEntries(entries, null);
		depth += 1;
		return true;
	}

	public final boolean goBack()
	{
		// At the root list depth would go negative; it is put back to 0 and false tells the caller
		// there is no level above.
		depth -= 1;
		if (depth < 0)
		{
			depth = 0;
			return false;
		}
		if (depth == 0)
		{
			entries = MediaUtils.listDriveRoots();
		}
		else
		{
			// Two parent steps from the highlighted entry: "e:/music/pop/" gives "e:/music/" and
			// then "e:/", and that folder is listed.
			listDirectory(MediaUtils.getParentPath(MediaUtils.getParentPath(pathView.getEntry(pathView.cursor))));
		}
		pathView.setEntries(entries, null);
		return true;
	}

	public final void reset()
	{
		entries = MediaUtils.listDriveRoots();
		pathView.setEntries(entries, null);
		depth = 0;
	}

	public final String getCurrentPath()
	{
		// entries is null when listDriveRoots caught a SecurityException.
		if (entries == null) return null;
		return pathView.getEntry(pathView.cursor);
	}

}
