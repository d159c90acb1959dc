/**
 * Its size fields start from AppConfig, and every response or leave zeroes its key fields.
 */
public final class PlayScreen implements ResponseListener {
    /**
     * The playlist is kept so that an "into" response can pass it to CommandHandler.
     */
    public PlayScreen(PlaylistManager playlist) {
        this.playlist = playlist;
        width = AppConfig.screenWidth;
        height = AppConfig.screenHeight;
    }

    /**
     * After clearing the key state, the popup menu held in AppConfig is deactivated.
     */
    public final void leave() {
        resetState();
        AppConfig.popupMenu.setActive(false);
    }

    /**
     * Commands other than "toggle mark" and "into", including "backto root", only clear state. For
     * "into", applyOptionCommand runs before runPlayerCommand, and both get the same item.name and
     * playlist.
     */
    public final void onResponse(String cmd, SingerItem item) {
        resetState();
        if (!cmd.equals("backto root")) {
            if (cmd.equals("toggle mark")) {
                CommandHandler.syncCheckStates(item);
            } else if (cmd.equals("into")) {
                CommandHandler.applyOptionCommand(item.name, playlist);
                CommandHandler.runPlayerCommand(item.name, playlist);
            }
        }
    }

    private void resetState() {
        currentKey = 0;
        pendingKey = 0;
        releasedKey = 0;
        heldKey = 0;
        holdCount = 0;
    }

    PlaylistManager playlist;
    int width;
    int height;
    int holdCount;
    int heldKey;
    int releasedKey;
    int pendingKey;
    int currentKey;
}
