/*
 * Handles the OK and cancel commands of a rename field for one song. On OK, a changed name that is
 * empty or contains any of nine reserved characters gets a warning dialog. Otherwise the name is
 * checked against the song names in the same folder: a clash queues preset dialog 3, while a free
 * name sets AppConfig.pendingState to 3 and starts FileRenameTask on its own thread. Both OK and
 * cancel return the display to the player canvas in full-screen mode.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

final class RenameCommandListener implements ItemCommandListener {
   private final TextField nameField;
   final SongInfo entry;
   final PlayerCanvas owner;

   RenameCommandListener(PlayerCanvas owner, TextField nameField, SongInfo entry) {
      this.owner = owner;
      this.nameField = nameField;
      this.entry = entry;
   }

   public final void commandAction(Command command, Item item) {
      if(command.getLabel().equals("确定")) {
         String newName = this.nameField.getString();
         // An unchanged name, compared with exact equals, skips every check and only closes the
         // form.
         if(!newName.equals(this.entry.getName())) {
            boolean validName = true;
            // Any one of these nine characters makes the name invalid; for example, "a:b" is
            // rejected.
            char[] reserved = new char[]{'\\', '/', ':', '*', '?', '\"', '<', '>', '|'};

            for(int i = 0; i < reserved.length; ++i) {
               if(newName.indexOf(reserved[i]) != -1) {
                  validName = false;
                  break;
               }
            }

            if(validName && newName.length() > 0) {
               boolean nameExists = false;
               String folder = MediaUtils.getParentPath(this.entry.file.path);
               // Duplicates are checked by exact, case-sensitive name against entries that
               // getFolderGroup returns for the same folder.
               Vector folderSongs = this.owner.playback.getFolderGroup(folder);
               int size = folderSongs.size();

               for(int i = 0; i < size; ++i) {
                  SongInfo existing = (SongInfo)folderSongs.elementAt(i);
                  String existingName = existing.getName();
                  if(existingName.equals(newName)) {
                     nameExists = true;
                     break;
                  }
               }

               KuGouPlayer.display.setCurrent(KuGouPlayer.canvas);
               this.owner.setFullScreenMode(true);
               if(nameExists) {
                  AppConfig.dialogQueue.addPreset(3);
               } else {
                  // pendingState is set before the thread starts, so it is already in place when
                  // FileRenameTask runs.
                  AppConfig.pendingState = 3;
                  (new Thread(new FileRenameTask(this, newName))).start();
               }
            } else {
               AppConfig.dialogQueue.addItem(new AlertDialog("警告", newName + "\n" + "非法文件名!", "确定", null, SkinLoader.messageboxValues[0]));
               KuGouPlayer.display.setCurrent(KuGouPlayer.canvas);
               this.owner.setFullScreenMode(true);
            }
         } else {
            KuGouPlayer.display.setCurrent(KuGouPlayer.canvas);
            this.owner.setFullScreenMode(true);
         }
      } else if(command.getLabel().equals("取消")) {
         KuGouPlayer.display.setCurrent(KuGouPlayer.canvas);
         this.owner.setFullScreenMode(true);
      }

   }
}
