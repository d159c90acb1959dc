/**
 * When run, opens the stored playlist through the controller's library, then sets
 * AppConfig.currentIndex back to zero.
 */
final class ActionRunnable implements Runnable {
    ActionRunnable(BrowseController browser, String playlistName) {
        target = browser;
        this.playlistName = playlistName;
    }

    public final void run() {
        target.library.open(playlistName);
        AppConfig.currentIndex = 0;
    }

    //执行动作的控制器
    private final BrowseController target;
    //要打开的播放列表名
    private final String playlistName;
}
