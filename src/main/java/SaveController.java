/*
 * Handles the two commands of the new-playlist name form, and each of them returns the display to
 * the full-screen player canvas. On "确定", an empty or invalid name queues a warning whose text is
 * the name, a line break and "非法文件名!". A name already held by a playlist queues preset dialog 3.
 * Any other name has its empty .m3u list created on the default drive, and the rest of the work
 * runs on a SaveTask thread. "取消" only goes back.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

/**
 * Listener of the new-playlist form ("自定义列表"). "确定" checks the name as RenameListListener
 * does, creates the list under KuGou/kugouplaylist/ and lets SaveTask add saveTarget (when set)
 * and write the list.
 */
final class SaveController implements ItemCommandListener {
   private final TextField nameField;
   final SongInfo saveTarget;
   final PlayerCanvas canvas;

   SaveController(PlayerCanvas canvas, TextField nameField, SongInfo saveTarget) {
      this.canvas = canvas;
      this.nameField = nameField;
      this.saveTarget = saveTarget;
   }

   public final void commandAction(Command cmd, Item item) {
      if (cmd.getLabel().equals("确定")) {
         String newName = this.nameField.getString();
         // An empty string is rejected here even when isValidFileName accepts it, so an empty name
         // gets the warning, with the text "\n非法文件名!".
         if (MediaUtils.isValidFileName(newName) && newName.length() > 0) {
            boolean exists = this.canvas.playback.hasPlaylistNamed(newName);

            // The canvas is shown again before any dialog is queued, so the dialog appears over
            // the player and not over the form.
            KuGouPlayer.display.setCurrent(KuGouPlayer.canvas);
            this.canvas.setFullScreenMode(true);

            if (exists) {
               AppConfig.dialogQueue.addPreset(3);
            } else {
               String listPath = AppConfig.defaultDrive + "KuGou/kugouplaylist/" + newName + ".m3u";
               this.canvas.playback.createPlaylist(listPath);
               // Marks a task as pending; LibraryTest's idle waits until pendingState is 0 again
               // before it checks anything.
               AppConfig.pendingState = 3;
               new Thread(new SaveTask(this, listPath, newName)).start();
            }
         } else {
            AppConfig.dialogQueue.addItem(new AlertDialog("警告", newName + "\n非法文件名!",
                  "确定", null, SkinLoader.messageboxValues[0]));
            KuGouPlayer.display.setCurrent(KuGouPlayer.canvas);
            this.canvas.setFullScreenMode(true);
         }
      } else if (cmd.getLabel().equals("取消")) {
         KuGouPlayer.display.setCurrent(KuGouPlayer.canvas);
         this.canvas.setFullScreenMode(true);
      }
   }
}
