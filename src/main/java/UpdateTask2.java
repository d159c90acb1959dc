final class UpdateTask2 implements Runnable {
    private final String path;
    private final SongListScreen host;

    UpdateTask2(SongListScreen host, String path) {
        this.host=host;
        this.path = path;
    }

    public final void run() {
        (new StringBuffer()).append(this.path).append("更新中...").toString();
        SongListScreen.getLibrary(this.host).savePlaylist(this.path);
        // The pending state is cleared only after savePlaylist returns. An exception from
        // savePlaylist leaves it set.
        AppConfig.pendingState = 0;
    }
}
