/**
 * Deletes the named playlist: removes its file when library.fileUtil is set, clears the playing
 * queue if it is this list, drops it from playlists, lowers playlistCount, removes the selected
 * row from the list view, saves, and sets pendingState to 0.
 */
final class DeleteListTask implements Runnable {
	DeleteListTask(SongListScreen screen, String name) {
		this.screen = screen;
		this.listName = name;
	}

	private final String listName;
	private final SongListScreen screen;

	public final void run() {
		(new StringBuffer()).append("删除列表 - ").append(this.listName).append("...").toString();
		PlaylistManager library = SongListScreen.getLibrary(this.screen);
		String name = this.listName;
		String message = (new StringBuffer()).append("删除文件").append(name).toString();
		System.out.println(message);
		String path = name;
		// When gb2312FileNames is false the file path comes from buildEncodedPath; otherwise the name
		// is used as the path.
		if(!AppConfig.gb2312FileNames) {
			path = MediaUtils.buildEncodedPath(name, true);
		}

		boolean deleted;
		if(library.fileUtil == null) {
			deleted = false;
		} else {
			deleted = FileUtil.deleteFile(path);
		}

		// Compared by reference: if the queue now playing is this playlist, an empty queue is
		// selected before the list is removed.
		if(library.currentQueue == library.getPlaylist(name)) {
			library.selectQueue("", 0);
		}

		library.playlists.remove(name);
		// Floored at 0, so a count already at 0 stays 0.
		AppConfig.playlistCount = Math.max(0, AppConfig.playlistCount - 1);
		SongListScreen.getListView(this.screen).removeItem(SongListScreen.getListView(this.screen).getSelectedIndex());
		SongListScreen.getLibrary(this.screen).savePlaylist(null);
		AppConfig.pendingState = 0;
	}
}
