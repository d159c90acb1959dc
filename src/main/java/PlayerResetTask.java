/**
 * Saves the screen library's playlist with a null argument and resets AppConfig.pendingState to 0.
 */
final class PlayerResetTask implements Runnable {
	PlayerResetTask(SongListScreen screen) {
		this.screen = screen;
	}

	private final SongListScreen screen;

	public final void run() {
		SongListScreen.getLibrary(this.screen).savePlaylist(null);
		AppConfig.pendingState = 0;
	}
}
