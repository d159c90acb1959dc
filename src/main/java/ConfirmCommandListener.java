/*
 * Handles the commands of a confirmation form for one song. On the command labelled "确定" it starts
 * CreateListTask on a new thread if that song is still the current track, and otherwise queues
 * preset dialog 4. Every command then restores the player canvas in full-screen mode.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

final class ConfirmCommandListener implements CommandListener {
	final SongInfo entry;
	final TextField nameField;
	final TextField artistField;
	final PlayerCanvas owner;

	ConfirmCommandListener(PlayerCanvas owner, SongInfo entry, TextField nameField, TextField artistField) {
		this.owner = owner;
		this.entry = entry;
		this.nameField = nameField;
		this.artistField = artistField;
	}

	public final void commandAction(Command command, Displayable displayable) {
		if(command.getLabel().equals("确定")) {
			if(this.owner.playback.currentTrack.equals(this.entry)) {
				(new Thread(new CreateListTask(this))).start();
			} else {
				AppConfig.dialogQueue.addPreset(4);
			}
		}
		KuGouPlayer.display.setCurrent(KuGouPlayer.canvas);
		this.owner.setFullScreenMode(true);
	}
}
