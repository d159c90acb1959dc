final class PlayerResetTask implements Runnable {
	PlayerResetTask(SongListScreen screen) {
		this.player = screen;
	}

	private final SongListScreen player;

	/**
	 * Saves the playlist with a null argument, then sets pendingState back to 0.
	 */
	public final void run() {
		SongListScreen.getLibrary(this.player).savePlaylist((String)null);
		AppConfig.pendingState = 0;
	}
}
