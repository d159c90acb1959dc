final class SongInfoSaver implements Runnable
{
	private final RenameListener r;
	
	SongInfoSaver(final RenameListener c)
	{
		r = c;
	}
	
	public void run()
	{
		AppConfig.playlistView.reset();
		// The save uses a new entry so the edited title and artist do not change r.entry directly.
		final FileEntry temp = new FileEntry();
		temp.setPath(r.entry.file.path);
		temp.title = (r.titleField.getString());
		temp.artist = (r.artistField.getString());
		AppConfig.playlistView.save(temp, r.entry.duration,
				AppConfig.skinId, 3
		);
	}
	
}
