public final class ListCommandHandler
    implements ResponseListener {
  int markIndex;
  int lastIndex;
  int pageEnd;
  int pageStart;
  int cursor;
  int originX;
  int originY;
  PlaylistManager menu;

  /**
   * The list position and scroll offset are captured from the config once, at construction.
   */
  public ListCommandHandler(PlaylistManager manager) {
    this.menu = manager;
    this.originX = AppConfig.listIndex;
    this.originY = AppConfig.scrollOffset;
  }

  /**
   * Counters are reset for every command, even "backto root", which does nothing else. "into"
   * passes the item name to the option handler and then to the player handler.
   */
  public final void onResponse(String command,
                                       SingerItem item) {
    resetCounters();
    if (command.equals("backto root")) {
      return;
    }
    if (command.equals("toggle mark")) {
      CommandHandler.syncCheckStates(item);
    }
    else if (command.equals("into")) {
      String str = ( ( (SingerItem) item).name);
      CommandHandler.applyOptionCommand(str, this.menu);
      CommandHandler.runPlayerCommand(str, this.menu);
    }
  }

  void resetCounters() {
    this.markIndex = ( (this.lastIndex = this.pageEnd = this.pageStart = this.cursor = 0));
  }
}
