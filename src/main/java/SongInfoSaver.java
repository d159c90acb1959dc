final class SongInfoSaver implements Runnable
{
	private final RenameListener listener;
	
	SongInfoSaver(final RenameListener listener)
	{
		this.listener = listener;
	}
	
	public void run()
	{
		AppConfig.avatarLoader.reset();
		// The save uses a new entry so the edited title and artist do not change listener.entry
		// directly.
		final FileEntry edited = new FileEntry();
		edited.setPath(listener.entry.file.path);
		edited.title = (listener.titleField.getString());
		edited.artist = (listener.artistField.getString());
		AppConfig.avatarLoader.save(edited, listener.entry.duration,
				AppConfig.skinId, 3
		);
	}
	
}
