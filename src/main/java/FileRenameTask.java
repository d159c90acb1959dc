final class FileRenameTask implements Runnable {
   private final String fileName;
   private final RenameCommandListener context;

   FileRenameTask(RenameCommandListener ctx, String name) {
      this.context = ctx;
      this.fileName = name;
   }

   public final void run() {
      System.out.println("更改音频文件名...");
      MediaUtils.getLyricPaths(this.context.entry);

      SongInfo song = this.context.entry;
      String newName = this.fileName;
      int dummy = 0;

      song.file.open();
      boolean success = song.file.rename(newName);
      song.file.close();

      // Lyric files are renamed only after the audio file rename succeeds. Each one in
      // AppConfig.songNames gets the same new name.
      if (success) {
         int count = AppConfig.songNames.length;

         for (int i = 0; i < count; ++i) {
            System.out.println("更改歌词文件名..." + AppConfig.songNames[i]);
            FileHandle lyricFile = new FileHandle(AppConfig.songNames[i]);
            if (lyricFile.open()) {
               lyricFile.rename(this.fileName);
            }
            // The file is closed even when open failed.
            lyricFile.close();
         }

         this.context.owner.libraryScreen.refresh();
         this.context.owner.playback.save();
         // The pending state is cleared only on success; a failed rename shows message 3 and
         // leaves it set.
         AppConfig.pendingState = 0;
      } else {
         AppConfig.settingsView.addPreset(3);
      }
   }
}
