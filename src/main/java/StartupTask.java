final class StartupTask implements Runnable {
	StartupTask(SongListScreen screen) {
		this.screen = screen;
	}

	private final SongListScreen screen;

	/**
	 * Steps run in this order; scanDone is set only after refresh returns.
	 */
	public final void run() {
		this.screen.setMode(1);
		SongListScreen.getLibrary(this.screen).reload();
		SettingsStore.savePlaylistState(0L);
		SongListScreen.resetHistoryDepth(this.screen, 1);
		this.screen.refresh();
		AppConfig.scanDone = true;
	}
}
