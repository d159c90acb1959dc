/**
 * Calls savePlaylist(null) on the controller's library, then resets AppConfig.currentIndex to 0.
 */
final class ResetTask implements Runnable {
    private final BrowseController controller;

    ResetTask(final BrowseController controller) {
        this.controller = controller;
    }

    public final void run() {
        this.controller.library.savePlaylist(null);
        AppConfig.currentIndex = 0;
    }
}
