/**
 * Deletes the playlist named key. If it is the current queue, the queue first switches to the
 * empty name. The entry then leaves playlists, activeCount drops by one but not below zero, the
 * selected list row is removed, savePlaylist(null) runs and currentIndex returns to 0.
 */
final class RemoveTask implements Runnable {
    private final BrowseController controller;
    private final String key;

    RemoveTask(final BrowseController controller, final String key) {
        this.controller = controller;
        this.key = key;
    }

    public final void run() {
        new StringBuffer().append(AppConfig.basicTexts[12]).append(this.key).append("...").toString();
        final PlaylistManager library = this.controller.library;
        final String key = this.key;
        String path = key;
        if (!AppConfig.soundEnabled) {
            path = AppUtils.buildEncodedPath(key, true);
        }
        final boolean writable = library.fileStore != null && Config.isWritable(path);
        if (library.queue == library.getPlaylist(key)) {
            library.selectQueue("", 0);
        }
        library.playlists.remove(key);
        AppConfig.activeCount = Math.max(0, AppConfig.activeCount - 1);
        this.controller.list.removeItem(this.controller.list.getSelectedIndex());
        this.controller.library.savePlaylist(null);
        AppConfig.currentIndex = 0;
    }
}
