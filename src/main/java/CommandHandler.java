import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * Commands of the pop-up menu, told apart by item name (AppConfig.mainMenuItems, subMenuItems,
 * menuOptions). Check items keep AppConfig.menuFlags in step through optionLabels, which lists
 * them in menuFlags order.
 */
public final class CommandHandler {
	/**
	 * Lyric commands. Only the lyrics and player screens pass their items here; the library screen
	 * handles its own lyric items.
	 */
	public static void applyOptionCommand(String name, PlaylistManager playlist) {
		if (name.equals("下载本曲歌词")) {
			AppConfig.popupMenu.setActive(false);
			if (playlist.currentTrack != null) {
				AppConfig.lyricService.fetchLyric(playlist.currentTrack, playlist.getDuration(), AppConfig.lyricType, 1);
			}
		} else if (name.equals("歌词匹配下载")) {
			AppConfig.popupMenu.setActive(false);
			if (playlist.currentTrack != null) {
				KuGouPlayer.canvas.showLyricDownload(playlist.currentTrack);
			}
		} else if (name.equals("自动下载歌词")) {
			AppConfig.autoDownloadLyrics = !AppConfig.autoDownloadLyrics;
		} else if (name.equals("自动选择") || name.equals("KRC歌词") || name.equals("LRC歌词")) {
			// Lyric type as MediaUtils.getLyricPaths reads lyricType: 0 krc, 1 lrc, 2 krc then lrc. A
			// change hides the lyrics and, while a track is loaded, looks for them again.
			int type = name.equals("KRC歌词") ? 0 : name.equals("LRC歌词") ? 1 : 2;
			if (AppConfig.lyricType != type) {
				AppConfig.lyricType = type;
				AppConfig.lyricService.setVisible(false);
				if (AppConfig.lastIndex != -1) {
					AppConfig.lyricService.fetchLyric(playlist.currentTrack, playlist.getDuration(), AppConfig.lyricType, 1);
				}
			}
		}
	}

	/**
	 * Player and settings commands shared by every screen's menu. Names that are not commands
	 * (group items) do nothing.
	 */
	public static void runPlayerCommand(String name, PlaylistManager playlist) {
		if (name.equals("顺序播放")) {
			playlist.setPlayMode(1);
		} else if (name.equals("单曲循环")) {
			playlist.setPlayMode(0);
		} else if (name.equals("循环播放")) {
			playlist.setPlayMode(2);
		} else if (name.equals("随机播放")) {
			playlist.setPlayMode(3);
		} else if (name.equals("启动自动播放")) {
			AppConfig.autoPlay = !AppConfig.autoPlay;
		} else if (name.equals("歌词目录")) {
			// The folder browser takes the keys while lyricFolderBrowserOpen is set; fire makes the folder
			// the lyrics root.
			AppConfig.popupMenu.setActive(false);
			AppConfig.lyricFolderBrowser = new FileBrowser(name);
			MediaUtils.showMessage("←上级/→下级", 50);
			AppConfig.lyricFolderBrowserOpen = true;
		} else if (name.equals("CMWAP")) {
			AppConfig.connectionMode = 0;
		} else if (name.equals("CMNET")) {
			AppConfig.connectionMode = 1;
		} else if (name.equals("歌词界面常亮")) {
			AppConfig.backlightMode = 0;
		} else if (name.equals("始终常亮")) {
			AppConfig.backlightMode = 1;
		} else if (name.equals("系统默认")) {
			AppConfig.backlightMode = 2;
		} else if (name.equals("动态背景")) {
			AppConfig.backgroundMode = 0;
			AppConfig.bgImageLoader.start();
			AppConfig.backBufferDirty = true;
		} else if (name.equals("默认背景")) {
			AppConfig.backgroundMode = 2;
			AppConfig.backBufferDirty = true;
		} else if (name.equals("睡眠模式")) {
			// An armed timer is disarmed. Otherwise the sleep time editor opens, starting from the
			// current time.
			if (AppConfig.sleepTimerArmed) {
				AppConfig.sleepTimerArmed = false;
				AppConfig.sleepTargetNextDay = false;
				AppConfig.menuFlags[16] = AppConfig.sleepTimerArmed;
			} else {
				// The menu is hidden without resetting its selection: the check that follows then
				// lands on this item, and the editor's cancel finds it in the current group.
				AppConfig.popupMenu.active = false;
				AppConfig.sleepEditorOpen = true;
				if (!AppConfig.menuFlags[16]) {
					Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
					int hour = calendar.get(Calendar.HOUR_OF_DAY);
					int minute = calendar.get(Calendar.MINUTE);
					KuGouPlayer.canvas.sleepDigits = new int[] {hour / 10, hour % 10, minute / 10, minute % 10};
				}
			}
		} else if (name.equals("播放/暂停[5]")) {
			playlist.togglePlayback();
		} else if (name.equals("上一首[4]")) {
			playlist.playPrevious();
		} else if (name.equals("下一首[6]")) {
			playlist.playNext();
		} else if (name.equals("快进[长按6]")) {
			playlist.seekForward(4000000L);
		} else if (name.equals("快退[长按4]")) {
			playlist.seekBackward(4000000L);
		} else if (name.equals("音量+[2]")) {
			AppConfig.volume = Math.min(100, AppConfig.volume + 10);
			playlist.setVolume(AppConfig.volume);
			AppConfig.volumeOverlayOpen = true;
		} else if (name.equals("音量-[8]")) {
			AppConfig.volume = Math.max(0, AppConfig.volume - 10);
			playlist.setVolume(AppConfig.volume);
			AppConfig.volumeOverlayOpen = true;
		} else if (name.equals("快捷键提示")) {
			AppConfig.popupMenu.setActive(false);
			StringBuffer text = new StringBuffer();
			for (int i = 0; i < AppConfig.helpTexts.length; i++) {
				text.append(AppConfig.helpTexts[i]).append('\n');
			}
			// Titled 提示, one of the titles whose dialogs answer the soft keys.
			AppConfig.dialogQueue.addItem(new AlertDialog("提示", text.toString(), "确定", null, SkinLoader.messageboxValues[0]));
		} else if (name.equals("关于")) {
			AppConfig.popupMenu.setActive(false);
			AppConfig.dialogQueue.addPreset(10);
		} else if (name.equals("在线更新") || name.equals("意见反馈")) {
			AppConfig.popupMenu.setActive(false);
			// As for a recommended link: with warnBeforeNetwork set, dialog 14 asks first and then
			// launches by launchMode (1 advice page, 2 forced update check).
			int mode = name.equals("在线更新") ? 2 : 1;
			if (AppConfig.warnBeforeNetwork) {
				AppConfig.launchMode = mode;
				AppConfig.dialogQueue.addPreset(14);
			} else if (mode == 2) {
				ServerUtil.checkUpdate(203, true);
			} else {
				try {
					ServerUtil.sendAdvice();
				} catch (ConnectionNotFoundException e) {
					AppConfig.dialogQueue.addPreset(9);
				}
			}
		} else if (name.equals("退出")) {
			AppConfig.popupMenu.setActive(false);
			AppConfig.dialogQueue.addPreset(12);
		} else if (name.equals("关闭菜单")) {
			AppConfig.popupMenu.setActive(false);
		}
	}

	/**
	 * Keeps menuFlags in step with a check item that has just been toggled. In a group marked
	 * expanded ("~") each item stands alone. Otherwise checking one item clears the others of its
	 * group, and unchecking it leaves its flag off.
	 */
	public static void syncCheckStates(SingerItem node) {
		int nodeID = 0;
		// ownerLevel is the group holding the item; parent is the level above it.
		TreeNode group = node.ownerLevel;
		if (group != null) {
			if (group.expanded) {
				for (int i = 0; i < AppConfig.optionLabels.length; i++) {
					if (AppConfig.optionLabels[i].equals(node.name)) {
						nodeID = i;
						break;
					}
				}
				AppConfig.menuFlags[nodeID] = !AppConfig.menuFlags[nodeID];
			} else {
				boolean selected = false;
				Vector items = group.children;
				for (int i = 0; i < items.size(); i++) {
					SingerItem item = (SingerItem) items.elementAt(i);
					if (item != node && item.toggled) {
						selected = true;
						for (int j = 0; j < AppConfig.optionLabels.length; j++) {
							if (AppConfig.optionLabels[j].equals(item.name)) {
								AppConfig.menuFlags[j] = false;
							}
							if (AppConfig.optionLabels[j].equals(node.name)) {
								nodeID = j;
							}
						}
						while (item.toggled) {
							item.toggle();
						}
					}
				}
				if (selected) {
					AppConfig.menuFlags[nodeID] = true;
					while (!node.toggled) {
						node.toggle();
					}
					return;
				}
				for (int i = 0; i < AppConfig.optionLabels.length; i++) {
					if (AppConfig.optionLabels[i].equals(node.name)) {
						nodeID = i;
					}
				}
				AppConfig.menuFlags[nodeID] = node.toggled;
			}
		}
	}

	/**
	 * Looks the song up as a ringtone on the web. With warnBeforeNetwork set, dialog 14 asks first and
	 * launches it by launchMode 3.
	 */
	public static void applyRingtone(SongInfo song) {
		if (song != null) {
			String keyword = song.title != null ? song.title : song.getName();
			try {
				if (AppConfig.warnBeforeNetwork) {
					AppConfig.launchMode = 3;
					AppConfig.launchTarget = keyword;
					AppConfig.launchParam = song.artist;
					AppConfig.dialogQueue.addPreset(14);
				} else {
					ServerUtil.buildSearchUrl(keyword, song.artist);
				}
			} catch (ConnectionNotFoundException e) {
				AppConfig.dialogQueue.addPreset(9);
			}
		}
	}

	/**
	 * Loads the recommendation list (screen 5) on its own thread.
	 */
	public static void showRecommendations() {
		new Thread(new RecommendLoader()).start();
	}
}
