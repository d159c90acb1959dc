/*
 * Keeps up to five AlertDialog objects in arrival order, paints only the oldest and sends key
 * presses to it. addPreset builds a dialog from a row of AppConfig.dialogTexts. When the oldest
 * dialog has one of five fixed titles and the matching label, handleKey removes it and runs the
 * action tied to its text. While AppConfig.visible is false, handleKey also records key codes into
 * AppConfig.dataBuffer, which the unlock check later compares with AppConfig.unlockSequence.
 */
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;

public final class DialogQueue {
	private PlayerCanvas listener;
   private Vector items;
	
	public DialogQueue(PlayerCanvas canvas) {
		listener = canvas;
		items = new Vector();
	}
	
	/**
	 * The preset row must hold a title and a text. A third and fourth entry become the left and
	 * right labels; without them the labels stay null and handleKey ignores that side. Returns
	 * false and adds nothing when five dialogs are already queued.
	 */
	public final boolean addPreset(int preset) {
      if (items.size() >= 5) {
			return false;
		}
		else {
			String title = AppConfig.dialogTexts[preset][0];
			String text = AppConfig.dialogTexts[preset][1];
			String leftLabel = null;
			String rightLabel = null;
			if (AppConfig.dialogTexts[preset].length >= 3) {
				leftLabel = AppConfig.dialogTexts[preset][2];
			}
			if (AppConfig.dialogTexts[preset].length >= 4) {
				rightLabel = AppConfig.dialogTexts[preset][3];
			}
         items.addElement(new AlertDialog(title, text, leftLabel, rightLabel, SkinLoader.messageboxValues[0]));
			return true;
      }
	}

   /**
    * As in addPreset, a sixth dialog is dropped, but the caller is not told.
    */
   public final void addItem(AlertDialog dialog) {
      if (items.size() >= 5) {
         return;
      }
      items.addElement(dialog);
   }

   /**
    * Only element 0 is drawn, so queued dialogs appear one at a time as each is dismissed.
    */
   public final void paint(Graphics g, int x, int y, int w, int h) {
      if (items.size() > 0) {
         ((AlertDialog)items.elementAt(0)).paint(g, x, y, w, h, 0);
      }
   }

	public final void handleKey(int keyCode) {
		if (items.size() > 0) {
			AlertDialog topItem = (AlertDialog)items.elementAt(0);
			String title = topItem.title;
			// Actions run only for dialogs with one of these five titles; other dialogs still get
			// scrolling and key recording below.
			if (title.equals("\u8b66\u544a") || title.equals("\u9519\u8bef") || title.equals("\u5173\u4e8e")
					|| title.equals("\u64cd\u4f5c\u6210\u529f") || title.equals("\u63d0\u793a")) {
				// Key codes -6 or -5 act on the left label and -7 on the right, each only if that
				// label exists. The dialog is removed before its action runs, so an action that
				// queues preset 9 on failure shows that dialog next.
				if (topItem.leftLabel != null && (keyCode == -6 || keyCode == -5)) {
					AppConfig.dialogQueue.dismissTop();
					// The action is chosen by matching the dialog's toString() against a preset
					// row's text, so a dialog whose text matches none of them is only dismissed.
					if (topItem.toString().equals(AppConfig.dialogTexts[8][1])) {
						SettingsStore.setSignCheck(false);
					} else if (topItem.toString().equals(AppConfig.dialogTexts[12][1])) {
						AppConfig.appRunning = false;
					} else if (topItem.toString().equals(AppConfig.dialogTexts[7][1])) {
						listener.showLyricDownload(listener.playback.currentTrack);
					} else if (topItem.toString().equals(AppConfig.dialogTexts[11][1])) {
						// compare the recorded keys with the unlock sequence
						boolean matches = true;
						// Only the first unlockSequence.length recorded bytes are compared, so
						// extra recorded keys make no difference.
						for (int i = 0; i < AppConfig.unlockSequence.length; i++) {
							if (AppConfig.unlockSequence[i] != AppConfig.dataBuffer[i]) {
								matches = false;
								break;
							}
						}
						if (matches) {
							listener.startScreen.setState(2);
						} else {
							AppConfig.appRunning = false;
						}
					} else if (topItem.toString().equals(AppConfig.dialogTexts[14][1])) {
						AppConfig.launchPending = false;
						SettingsStore.saveSettings();
						try {
							ServerUtil.reportAd("ucweb");
						} catch (ConnectionNotFoundException e) {
							AppConfig.dialogQueue.addPreset(9);
						}
					} else if (topItem.toString().equals(AppConfig.dialogTexts[17][1])) {
						try {
							if (AppConfig.updateUrl != null) {
								ServerUtil.openPlatformUrl(AppConfig.updateUrl, KuGouPlayer.instance);
							}
						} catch (ConnectionNotFoundException e) {
							AppConfig.dialogQueue.addPreset(9);
						}
						AppConfig.updatePromptShown = false;
						AppConfig.forcedUpdate = false;
					}
				} else if (topItem.rightLabel != null && keyCode == -7) {
					AppConfig.dialogQueue.dismissTop();
					if (topItem.toString().equals(AppConfig.dialogTexts[8][1])) {
						SettingsStore.setSignCheck(true);
					} else if (topItem.toString().equals(AppConfig.dialogTexts[14][1])) {
						AppConfig.launchPending = false;
						SettingsStore.saveSettings();
						try {
							switch (AppConfig.launchMode) {
								case 0:
									ServerUtil.reportAd(AppConfig.launchUrl);
									break;
								case 1:
									ServerUtil.sendAdvice();
									break;
								case 2:
									ServerUtil.checkUpdate(203, true);
									break;
								case 3:
									ServerUtil.buildSearchUrl(AppConfig.launchTarget, AppConfig.launchParam);
									break;
								default:
									break;
							}
						} catch (ConnectionNotFoundException e) {
							AppConfig.dialogQueue.addPreset(9);
						}
					} else if (topItem.toString().equals(AppConfig.dialogTexts[17][1])) {
						AppConfig.updatePromptShown = false;
						if (AppConfig.forcedUpdate) {
							AppConfig.appRunning = false;
						}
					}
				}
			}
		}
		
		
		// Math.min clamps the slot. With an 8-byte buffer and bufferLength at 10, the key goes to
		// slot 7, so once the buffer is full each new key overwrites the last byte while
		// bufferLength keeps counting.
		if (!AppConfig.visible) {
			AppConfig.dataBuffer[Math.min(AppConfig.dataBuffer.length - 1, AppConfig.bufferLength++)] = (byte)keyCode;
		}
		
		// Scroll keys reach the top dialog even when its title matched none of the five above.
		if (keyCode == -1 && items.size() > 0) {
			((AlertDialog)items.elementAt(0)).scrollUp();
		}
		if (keyCode == -2 && items.size() > 0) {
			((AlertDialog)items.elementAt(0)).scrollDown();
		}
	}

   public final void dismissTop() {
      if (items.size() > 0) {
         items.removeElementAt(0);
      }
   }

   public final boolean hasItems() {
      return items.size() > 0;
   }
}
