/**
 * Saves songName to the owner's saveTarget when one is set. It then clears the playback saving
 * marker and refreshes the settings screen. pendingState returns to 0 even when there is no
 * target.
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
            this.owner.canvas.playback.saveTo(this.owner.saveTarget, this.songName);
        }
        this.owner.canvas.playback.setSaving(this.songName);
        this.owner.canvas.playback.setSaving((String) null);
        this.owner.canvas.settingsScreen.refresh();
        AppConfig.pendingState = 0;
    }
}
