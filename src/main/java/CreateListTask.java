final class CreateListTask implements Runnable {
   private final ConfirmCommandListener form;

   CreateListTask(ConfirmCommandListener form) {
      this.form = form;
   }

   public final void run() {
      AppConfig.songListView.reset();
      SongInfo temp = new SongInfo();
      SongInfo entry = this.form.entry;
      String path = entry.file.path;
      SongInfo songInfo = temp;
      // Only the path is copied from the selected entry. The title comes from nameField and the
      // artist from pathField.
      songInfo.setPath(path);

      String title = this.form.nameField.getString();
      songInfo = temp;
      songInfo.title = title;

      String artist = this.form.pathField.getString();
      songInfo = temp;
      songInfo.artist = artist;

      PlayerCanvas pc = this.form.owner;
      long duration = pc.playback.getDuration();
      AppConfig.songListView.fetchLyric(temp, duration, AppConfig.touchX, 3);
   }
}
