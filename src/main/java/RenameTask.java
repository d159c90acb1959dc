import java.util.Vector;

final class RenameTask implements Runnable
{
	RenameTask(RenameListListener renamelistlistener,
			String name, String target)
	{
		track = renamelistlistener;
		newName = name;
		targetName = target;
	}

	public final void run()
	{
		boolean flag = false;
		Vector vector = track.owner.playback
				.getPlaylist(track.folder);
		String original = track.folder;
		System.out.println(original + "重命名为" + newName);
		if(!AppConfig.encodeNames)
			original = MediaUtils.buildEncodedPath(
					original, true);
		FileHandle fh = new FileHandle(original);
		if(fh.open())
			flag = fh.rename(newName);
		fh.close();
		if(flag)
		{
			track.owner.playback.playlists.remove(track.folder);
			String listPath = new StringBuffer()
					.append(MediaUtils.getParentPath(original))
					.append(newName).append(".m3u").toString();
			track.owner.playback.playlists.put(listPath, new Vector());
			for(int i = 0; i < vector.size(); i++)
			{
				track.owner.playback.addToPlaylist(
						(SongInfo) vector.elementAt(i),
						targetName);
			}

			System.out.println("o:"
					+ AppConfig.lastPath + " l:"
					+ track.folder + " n:"
					+ targetName);
			if(AppConfig.lastPath.equals(track.folder)
					&& AppConfig.lineHeight == 2)
				AppConfig.lastPath = targetName;
			track.owner.playback
					.savePlaylist(targetName);
			track.owner.playback
					.savePlaylist(null);
			track.owner.libraryScreen.refresh();
		}
		AppConfig.pendingState = 0;
	}

	private final String newName;
	private final String targetName;
	private final RenameListListener track;
}
