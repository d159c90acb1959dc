/**
 * Renames the selected song's audio file on a worker thread, then renames its lyric files to the
 * same name. On success it refreshes the library screen, saves playback and clears pendingState;
 * on failure it queues preset dialog 3.
 */
final class FileRenameTask implements Runnable {
   private final String newName;
   private final RenameCommandListener listener;

   FileRenameTask(RenameCommandListener listener, String newName) {
      this.listener = listener;
      this.newName = newName;
   }

   public final void run() {
      System.out.println("更改音频文件名...");
      MediaUtils.getLyricPaths(this.listener.entry);

      SongInfo song = this.listener.entry;
      song.file.open();
      boolean success = song.file.rename(this.newName);
      song.file.close();

      // Lyric files are renamed only after the audio file rename succeeds. Each one in
      // AppConfig.lyricPaths gets the same new name.
      if (success) {
         int count = AppConfig.lyricPaths.length;

         for (int i = 0; i < count; ++i) {
            System.out.println("更改歌词文件名..." + AppConfig.lyricPaths[i]);
            FileHandle lyricFile = new FileHandle(AppConfig.lyricPaths[i]);
            // Each lyric rename is tried only if its file opens, and its result is ignored; close
            // runs either way.
            if (lyricFile.open()) {
               lyricFile.rename(this.newName);
            }
            lyricFile.close();
         }

         this.listener.owner.libraryScreen.refresh();
         this.listener.owner.playback.save();
         AppConfig.pendingState = 0;
      } else {
         // The lyric files and pendingState stay unchanged on this path.
         AppConfig.dialogQueue.addPreset(3);
      }
   }
}
