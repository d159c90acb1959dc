/**
 * Its menu index fields start from AppConfig, and every response or back action zeroes them.
 */
public final class PlayScreen implements ResponseListener {
    public PlayScreen(PlaylistManager playlist) {
        this.playlist = playlist;
        listIndex = AppConfig.listIndex;
        scrollOffset = AppConfig.scrollOffset;
    }

    public final void onBack() {
        resetState();
        AppConfig.lyricsView.setVisible(false);
    }

    public final void onResponse(String cmd, SingerItem item) {
        resetState();
        // "backto root" only resets the state.
        if (!cmd.equals("backto root")) {
            if (cmd.equals("toggle mark")) {
                CommandHandler.syncCheckStates(item);
            } else if (cmd.equals("into")) {
                // The option command is applied before the player command for the same item name.
                CommandHandler.applyOptionCommand(item.name, playlist);
                CommandHandler.runPlayerCommand(item.name, playlist);
            }
        }
    }

    private void resetState() {
        depth = 0;
        subIndex = 0;
        levelIndex = 0;
        markIndex = 0;
        focusIndex = 0;
    }

    PlaylistManager playlist;
    int listIndex;
    int scrollOffset;
    int focusIndex;
    int markIndex;
    int levelIndex;
    int subIndex;
    int depth;
}
