/**
 * Scans AppConfig.selectedFolder into the controller's library after switching the controller to
 * mode 1. The scan uses mode 0, after resetting and disabling avatarLoader, when the path title
 * equals basicTexts[3], and mode 1 otherwise; stackSize then returns to 1 and the view refreshes.
 * taskDone is set even when no folder is selected.
 */
final class RefreshTask2 implements Runnable {
    private final BrowseController controller;

    RefreshTask2(final BrowseController controller) {
        this.controller = controller;
    }

    public final void run() {
        this.controller.setMode(1);
        if (AppConfig.selectedFolder != null) {
            AppConfig.prevIndex = AppConfig.nextIndex;
            AppConfig.shortSongCountBeforeScan = AppConfig.pendingCount;
            if (this.controller.progressView.pathView.title.equals(AppConfig.basicTexts[3])) {
                AppConfig.avatarLoader.reset();
                AppConfig.avatarLoader.setActive(false);
                this.controller.library.scanFolder(AppConfig.selectedFolder, 0);
            }
            else {
                this.controller.library.scanFolder(AppConfig.selectedFolder, 1);
            }
            this.controller.stackSize = 1;
            this.controller.refreshMode();
        }
        AppConfig.taskDone = true;
    }
}
