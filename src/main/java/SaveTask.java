/**
 * Adds the owner's saveTarget, when one is set, to the playlist songName. It then writes that
 * playlist and all lists, and refreshes the settings screen. pendingState returns to 0 even when
 * there is no target.
 */
final class SaveTask
implements Runnable {
    private final String songName;
    private final String path;
    private final SaveController owner;

    SaveTask(SaveController owner, String songName, String path) {
        this.owner = owner;
        this.songName = songName;
        this.path = path;
    }

    public final void run() {
        System.out.println(new StringBuffer().append("\u4fdd\u5b58\u4e2d....").append(this.songName).toString());
        new StringBuffer().append(this.path).append("\u4fdd\u5b58\u4e2d").toString();
        if (this.owner.saveTarget != null) {
            this.owner.canvas.playback.addToPlaylist(this.owner.saveTarget, this.songName);
        }
        this.owner.canvas.playback.savePlaylist(this.songName);
        this.owner.canvas.playback.savePlaylist((String) null);
        this.owner.canvas.libraryScreen.refresh();
        AppConfig.pendingState = 0;
    }
}
