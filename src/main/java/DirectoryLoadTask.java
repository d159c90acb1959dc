/**
 * Switches the host to mode 1, opens the selected folder in the library and refreshes the host;
 * scanDone is set even when no folder is selected.
 */
final class DirectoryLoadTask implements Runnable {
    private final SongListScreen host;

    DirectoryLoadTask(SongListScreen host) {
        this.host=host;
    }

    public final void run() {
        this.host.setMode(1);
        if (AppConfig.selectedFolder!=null){
            AppConfig.songCountBeforeScan=AppConfig.songCount;
            // Only this title branch stops playback and clears the lyric and avatar views before
            // opening the folder with flag 0.
            if (SongListScreen.getBrowser(this.host).pathView.title.equals("指定目录")) {
                SongListScreen.getLibrary(this.host).stopPlayer();
                AppConfig.lyricService.setVisible(false);
                AppConfig.avatarLoader.clearImage();
                SongListScreen.getLibrary(this.host).openList(AppConfig.selectedFolder, 0);
            } else {
                SongListScreen.getLibrary(this.host).openList(AppConfig.selectedFolder, 1);
            }

            SongListScreen.resetHistoryDepth(this.host, 1);
            this.host.refresh();
        }
        AppConfig.scanDone=true;
    }
}
