final class StartupTask implements Runnable {
	StartupTask(SongListScreen screen) {
		this.player = screen;
	}

	private final SongListScreen player;

	/**
	 * Steps run in this order; startupDone is set only after refresh returns.
	 */
	public final void run() {
		this.player.setMode(1);
		SongListScreen.getLibrary(this.player).reload();
		SettingsStore.savePlaylistState(0L);
		SongListScreen.resetHistoryDepth(this.player, 1);
		this.player.refresh();
		AppConfig.startupDone = true;
	}
}
