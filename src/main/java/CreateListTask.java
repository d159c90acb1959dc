final class CreateListTask implements Runnable {
   private final ConfirmCommandListener form;

   CreateListTask(ConfirmCommandListener form) {
      this.form = form;
   }

   public final void run() {
      AppConfig.lyricService.reset();
      SongInfo query = new SongInfo();
      // Only the path is copied from the selected entry. The title comes from nameField and the
      // artist from artistField.
      query.setPath(this.form.entry.file.path);
      query.title = this.form.nameField.getString();
      query.artist = this.form.artistField.getString();

      long duration = this.form.owner.playback.getDuration();
      AppConfig.lyricService.fetchLyric(query, duration, AppConfig.lyricType, 3);
   }
}
