/**
 * Switches the controller to mode 1, rescans the library, resets stackSize to 1, refreshes the
 * view and sets taskDone.
 */
final class StopTask implements Runnable {
    private final BrowseController controller;

    StopTask(final BrowseController controller) {
        this.controller = controller;
    }

    public final void run() {
        this.controller.setMode(1);
        this.controller.library.rescan();
        this.controller.stackSize = 1;
        this.controller.refreshMode();
        AppConfig.taskDone = true;
    }
}
