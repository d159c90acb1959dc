/**
 * Runs a rename of the owner's current entry: it opens the file, renames it to the captured name
 * and closes it. On success it refreshes the browse list at the same selected index and resets the
 * translator; on failure it switches the menu to screen 20. It then zeroes AppConfig.currentIndex
 * and, when playback was active, restores the saved position and offset, calling finish if the
 * lyric screen was requested.
 */
final class ReloadTask implements Runnable
{
	private final MainContext owner;
	private final String newName;
	private final boolean isInPlayback;
	private final int position;
	private final long offset;
	private final boolean showLyricScreen;
	
	ReloadTask(final MainContext owner, final String aNewName,
			final boolean aIsInPlayback, final int aPosition,
			final long aOffset, final boolean aShowLyricScreen)
	{
		this.owner = owner;
		newName = aNewName;
		isInPlayback = aIsInPlayback;
		position = aPosition;
		offset = aOffset;
		showLyricScreen = aShowLyricScreen;
	}
	
	public void run()
	{
		final FileEntry entry = owner.entry;
		entry.file.open();
		final boolean result = entry.file.rename(newName);
		entry.file.close();
		if (result) // 更新列表界面
		{
			final int index = owner.screens.browseListScreen.list
					.getSelectedIndex();
			owner.screens.browseListScreen.refreshMode();
			owner.screens.browseListScreen.moveCursor(index);
			owner.screens.translator.reset();
		}
		else
		{
			AppConfig.menuScreen.setScreen(20);
		}
		AppConfig.currentIndex = 0;
		if (isInPlayback)
		{
			owner.screens.translator.seek(position);
			owner.screens.translator.setOffset(offset);
			
			if (showLyricScreen)
			{
				owner.screens.translator.finish();
			}
		}
	}
	
}
