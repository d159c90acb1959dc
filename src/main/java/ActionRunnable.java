final class ActionRunnable implements Runnable {
    ActionRunnable(BrowseController browser, String uri) {
        target = browser;
        text = uri;
    }

    public final void run() {
        // This local value is built but not passed on; open receives the raw text.
        String uri = text + AppConfig.menuIcons[2];
        target.library.open(text);
        // Selection index resets to the first entry after opening.
        AppConfig.currentIndex = 0;
    }

    //执行动作的控制器
    private final BrowseController target;
    //传给控制器的文本
    private final String text;
}
