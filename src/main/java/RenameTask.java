/*
 * Renames a playlist file on a worker thread and rebuilds the in-memory playlist under its new
 * name. Only after FileHandle reports a successful rename is the old map entry dropped, each song
 * re-added under targetName, the last-played pointer redirected and both playlists saved.
 * pendingState is cleared whether or not the rename worked.
 */
import java.util.Vector;

final class RenameTask implements Runnable
{
	RenameTask(RenameListListener listener,
			String name, String target)
	{
		this.listener = listener;
		newName = name;
		targetName = target;
	}

	public final void run()
	{
		boolean renamed = false;
		// Fetched before anything changes, because the old listPath key is removed from playlists
		// once the rename succeeds.
		Vector songs = listener.owner.playback
				.getPlaylist(listener.listPath);
		String original = listener.listPath;
		System.out.println(original + "重命名为" + newName);
		// Unless GB2312 names are in use, the path is re-encoded, and the new map key is derived
		// from this encoded form's parent.
		if(!AppConfig.gb2312FileNames)
			original = MediaUtils.buildEncodedPath(
					original, true);
		FileHandle file = new FileHandle(original);
		if(file.open())
			renamed = file.rename(newName);
		file.close();
		if(renamed)
		{
			listener.owner.playback.playlists.remove(listener.listPath);
			String renamedPath = new StringBuffer()
					.append(MediaUtils.getParentPath(original))
					.append(newName).append(".m3u").toString();
			listener.owner.playback.playlists.put(renamedPath, new Vector());
			for(int i = 0; i < songs.size(); i++)
			{
				listener.owner.playback.addToPlaylist(
						(SongInfo) songs.elementAt(i),
						targetName);
			}

			System.out.println("o:"
					+ AppConfig.lastList + " l:"
					+ listener.listPath + " n:"
					+ targetName);
			if(AppConfig.lastList.equals(listener.listPath)
					&& AppConfig.lastListKind == 2)
				AppConfig.lastList = targetName;
			listener.owner.playback
					.savePlaylist(targetName);
			listener.owner.playback
					.savePlaylist(null);
			listener.owner.libraryScreen.refresh();
		}
		AppConfig.pendingState = 0;
	}

	private final String newName;
	private final String targetName;
	private final RenameListListener listener;
}
