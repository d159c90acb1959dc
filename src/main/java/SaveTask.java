/**
 * Adds the owner's saveTarget, when one is set, to the playlist listPath. It then writes that
 * playlist and all lists, and refreshes the settings screen. pendingState returns to 0 even when
 * there is no target.
 */
final class SaveTask
implements Runnable {
    private final String listPath;
    private final String listName;
    private final SaveController owner;

    SaveTask(SaveController owner, String listPath, String listName) {
        this.owner = owner;
        this.listPath = listPath;
        this.listName = listName;
    }

    public final void run() {
        System.out.println(new StringBuffer().append("\u4fdd\u5b58\u4e2d....").append(this.listPath).toString());
        new StringBuffer().append(this.listName).append("\u4fdd\u5b58\u4e2d").toString();
        if (this.owner.saveTarget != null) {
            this.owner.canvas.playback.addToPlaylist(this.owner.saveTarget, this.listPath);
        }
        this.owner.canvas.playback.savePlaylist(this.listPath);
        this.owner.canvas.playback.savePlaylist(null);
        this.owner.canvas.libraryScreen.refresh();
        AppConfig.pendingState = 0;
    }
}
