/*
 * Handles the OK and Cancel commands of the playlist rename form. OK checks the typed name and
 * looks for an existing playlist with that name. It then either queues preset dialog 3 or sets
 * pendingState to 3 and starts a RenameTask thread with the new .m3u path. A bad or empty name
 * queues a warning. Every OK or Cancel returns to the full-screen canvas, and other command labels
 * do nothing.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

final class RenameListListener implements ItemCommandListener {
   private final TextField nameField;
   final String listPath;
   final PlayerCanvas owner;

   RenameListListener(PlayerCanvas owner, TextField nameField, String listPath) {
      this.owner = owner;
      this.nameField = nameField;
      this.listPath = listPath;
   }

   public final void commandAction(Command cmd, Item item) {
      if (cmd.getLabel().equals("确定")) {
         System.out.println("列表重命名！！");
         String newName = this.nameField.getString();
         System.out.println(newName);

         boolean isValid = MediaUtils.isValidFileName(newName);
         // An empty name is rejected even if isValidFileName accepts it.
         if (isValid && newName.length() > 0) {
            boolean exists = this.owner.playback.hasPlaylistNamed(newName);

            KuGouPlayer.display.setCurrent(KuGouPlayer.canvas);
            this.owner.setFullScreenMode(true);

            if (exists) {
               AppConfig.dialogQueue.addPreset(3);
            } else {
               String parent = MediaUtils.getParentPath(this.listPath);
               // The name goes straight after the parent string with no separator added, so the
               // name Rock gives a path ending in Rock.m3u.
               String newPath = parent + newName + ".m3u";

               // This is set before the thread starts, so the state is already in place when the
               // task runs.
               AppConfig.pendingState = 3;
               new Thread(new RenameTask(this, newName, newPath)).start();
            }
         } else {
            AlertDialog dialog = new AlertDialog("警告", newName + "\n非法文件名!",
                  "确定", null, SkinLoader.messageboxValues[0]);
            AppConfig.dialogQueue.addItem(dialog);
            KuGouPlayer.display.setCurrent(KuGouPlayer.canvas);
            this.owner.setFullScreenMode(true);
         }
      } else if (cmd.getLabel().equals("取消")) {
         KuGouPlayer.display.setCurrent(KuGouPlayer.canvas);
         this.owner.setFullScreenMode(true);
      }
   }
}
