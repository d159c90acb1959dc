public final class ListCommandHandler
    implements ResponseListener {
  int holdCount;
  int heldKey;
  int releasedKey;
  int pendingKey;
  int currentKey;
  int width;
  int height;
  PlaylistManager playlist;

  /**
   * The width and height are captured from the config once, at construction.
   */
  public ListCommandHandler(PlaylistManager playlist) {
    this.playlist = playlist;
    this.width = AppConfig.screenWidth;
    this.height = AppConfig.screenHeight;
  }

  /**
   * Key fields are reset for every command, even "backto root", which does nothing else. "into"
   * passes the item name to the option handler and then to the player handler.
   */
  public final void onResponse(String command,
                                       SingerItem item) {
    resetState();
    if (command.equals("backto root")) {
      return;
    }
    if (command.equals("toggle mark")) {
      CommandHandler.syncCheckStates(item);
    }
    else if (command.equals("into")) {
      String name = item.name;
      CommandHandler.applyOptionCommand(name, this.playlist);
      CommandHandler.runPlayerCommand(name, this.playlist);
    }
  }

  void resetState() {
    this.holdCount = this.heldKey = this.releasedKey = this.pendingKey = this.currentKey = 0;
  }
}
