/*
 * Drives a music library browser: a ListPanel shows either a root list of categories or the songs,
 * singer groups, playlists, folders or short songs of the PlaylistManager, chosen by mode and by
 * the inGroupedView, inPlaylist and inFolder flags. processTick consumes the commands left in
 * queuedCommand, pendingKey and heldCommand. It routes each one to the first open overlay
 * (infoDialog, menu or progressView, selected by Globals flags), then to the player's option menu,
 * and otherwise to the list itself. View changes go through setMode or refreshMode, which rebuild
 * the list, arm a slide animation and restore the cursor, while pushIndex and popIndex remember
 * the row used to enter each level. Option menu results return through onResponse, which finds the
 * selected FileEntry with itemAt and starts worker threads for the longer tasks.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Implements ResultListener so that rebuildList can register this object as
 * Globals.playerCore.listener and receive option menu results in onResponse.
 */
public final class BrowseController implements ResultListener {
	PlaylistManager library;
	int width;
	int height;
	/**
	 * Current view: 1 is the root category list, 2 all songs, 3 singer groups, 4 playlists, 5
	 * folders and 6 short songs. It is 0 before the first setMode, which rebuildList treats as
	 * having no previous view.
	 */
	int mode;
	ListPanel list;
	/**
	 * Key of the open group, playlist or folder, or the fixed keys "allmusic*" and "rings*" in
	 * modes 2 and 6; library lookups and isCurrentLocation use it.
	 */
	String currentKey;
	/**
	 * This flag and the next two mark that modes 3, 4 and 5 show the songs inside one entry
	 * instead of the entry names. Building mode 1 clears all three.
	 */
	boolean inGroupedView;
	boolean inPlaylist;
	boolean inFolder;
	/**
	 * Song detail box, shown while Globals.shuffleOn is set; command -7 in processTick drops it.
	 */
	AlertBox infoDialog;
	/**
	 * Directory browser, shown while Globals.repeatOn is set; menu ids 28 and 45 create it.
	 */
	PagedText progressView;
	/**
	 * Playlist picker, shown while Globals.isExiting is set; its last entry opens the new-playlist
	 * form.
	 */
	ScrollMenu menu;
	/**
	 * Titles of the root rows. rebuildList builds one row per entry and gives detail text only to
	 * indexes 0 to 4.
	 */
	static String[] categoryNames;
	/**
	 * Rows saved on entering a level, restored by popIndex on the way back; stackSize counts the
	 * used slots, up to three.
	 */
	int[] stackIds;
	int stackSize;
	/**
	 * Command of a key still held down; after enough ticks it moves to heldCommand.
	 */
	int pendingKey;
	/**
	 * One-shot command handled on the next processTick and then reset to 0.
	 */
	int queuedCommand;
	/**
	 * When nonzero, the next tick only clears it instead of repeating heldCommand.
	 */
	int holdTicks;
	/**
	 * Command repeated on every tick once pendingKey and holdTicks are both 0.
	 */
	int heldCommand;
	/**
	 * Nonzero asks the next tick to allow the statusTexts[12] hint to show again.
	 */
	int pendingReset;
	int repeatCount;
	/**
	 * Slide animation state: scrollPos runs from 0 toward +width or -width of the list bar image,
	 * depending on scrollForward.
	 */
	boolean scrolling;
	boolean scrollForward;
	int scrollPos;
	/**
	 * Set by list moves; it lasts five ticks and then also resets idleTicks.
	 */
	boolean blinking;
	/**
	 * Counts single-step moves in song lists; when it reaches 6, status 13 is shown.
	 */
	private int idleTicks;
	private int blinkTicks;
	/**
	 * Makes statusTexts[12] show once per held scroll until pendingReset clears it.
	 */
	private boolean hintShown;
	
	/**
	 * Copies the screen size from Globals once, so later changes to Globals.screenWidth or
	 * screenHeight are not seen here.
	 */
	public BrowseController(PlaylistManager library) {
		this.library = library;
		width = Globals.screenWidth;
		height = Globals.screenHeight;
	}

	/**
	 * Chooses the item set passed to Globals.playerCore for the option menu from mode, the
	 * selected row and the inner-view flags. Mode 1 always gets keyC, row 0 gets keyD in mode 2
	 * and keyC elsewhere, and each remaining case picks its own Globals array.
	 */
	private void setSoftKeys(int mode)	{
		if (mode == 1)
			Globals.playerCore.isInList(Globals.keyC);
		else if (list.getSelectedIndex() == 0) {
			if (mode == 2)
				Globals.playerCore.isInList(Globals.keyD);
			else
				Globals.playerCore.isInList(Globals.keyC);
		} else if (mode == 4) {
			if (inPlaylist)
				Globals.playerCore.isInList(Globals.keyH);
			else {
				// basicTexts[0] is the title of the create-new entry that rebuildList appends
				// after the playlist names.
				ListItem selectedItem = list.getSelectedItem();
				if (!selectedItem.title.equals(Globals.basicTexts[0]))
					Globals.playerCore.isInList(Globals.keyG);
				else
					Globals.playerCore.isInList(Globals.keyC);
			}
		}
		else if (mode == 6)
			Globals.playerCore.isInList(Globals.shortSongMenuItems);
		else if (mode == 2)
			Globals.playerCore.isInList(Globals.keyF);
		else if (inGroupedView || inPlaylist || inFolder)
			Globals.playerCore.isInList(Globals.keyE);
		else
			Globals.playerCore.isInList(Globals.keyC);
	}

	/**
	 * Clears key and animation counters first, so nothing queued fires once playerCore is
	 * deactivated.
	 */
	public final void exit() {
		resetState();
		Globals.playerCore.setActive(false);
	}

	public final void moveCursor(int row)	{
		list.setSelectedIndex(row);
	}

	/**
	 * Runs in a fixed order: clear the hint flag, handle queuedCommand, advance the long-press
	 * repeat, run any armed slide to completion, then age the blink and idle counters. Overlays
	 * take priority in the order infoDialog, menu, progressView, then the player's option menu,
	 * then the list.
	 */
	public final void processTick() {
		if (pendingReset != 0) {
			hintShown = false;
			pendingReset = 0;
		}
		// The first open overlay takes the command. A command that no branch matches is still
		// consumed, because queuedCommand is reset at the end.
		if (queuedCommand != 0) {
			int command = queuedCommand;
			if (Globals.shuffleOn) {
				if (command == -1) {
					infoDialog.scrollUp();
				} else if (command == -2) {
					infoDialog.scrollDown();
				} else if (command == -7) {
					infoDialog = null;
					Globals.shuffleOn = false;
					Globals.fullRedraw = true;
				} else if (command == -6) {
					// Rebuilds the detail box for the selected song with detailed loading. The
					// index is the row minus one because row 0 is the back entry.
					showTrackInfo(itemAt(list.getSelectedIndex() - 1), true);
				}
			} else if (Globals.isExiting) {
				if (command == -1) {
					menu.moveUp();
				} else if (command == -2) {
					menu.moveDown();
				} else if (command == -7) {
					menu = null;
					Globals.isExiting = false;
					Globals.fullRedraw = true;
				} else if (command == -6 || command == -5) {
					Globals.isExiting = false;
					Globals.fullRedraw = true;
					// The picker's last entry is the create-new entry added for menu id 33, so it
					// opens the form carrying the selected song instead of adding the song to a
					// named playlist.
					if (menu.cursor == menu.entryCount - 1) {
						resetState();
						KuGouPlayer.canvas.showNewPlaylistForm(Globals.basicTexts[1], itemAt(list.getSelectedIndex() - 1));
					} else {
						String playlistName = menu.getEntry(menu.cursor);
						library.addToPlaylist(itemAt(list.getSelectedIndex() - 1), playlistName);
						// The addition is done at once; the ActionRunnable thread lets this tick
						// return without waiting for the follow-up work.
						Globals.currentIndex = 3;
						new Thread(new ActionRunnable(this, playlistName)).start();
					}
				}
			} else if (Globals.repeatOn) {
				if (command == -1) {
					progressView.content.moveUp();
				} else if (command == -2) {
					progressView.content.moveDown();
				} else if (command == -4) {
					progressView.enterDirectory();
				} else if (command == -3) {
					// goBack returning false means the browser is already at its top level, so the
					// overlay closes.
					if (!progressView.goBack()) {
						progressView = null;
						Globals.repeatOn = false;
						Globals.fullRedraw = true;
					}
				} else if (command == -5) {
					Globals.repeatOn = false;
					Globals.fullRedraw = true;
					// Stores the chosen directory in Globals.selectedFolder and hands the work to
					// RefreshTask2 on a new thread.
					Globals.selectedFolder = progressView.getCurrentPath();
					Globals.currentIndex = 1;
					new Thread(new RefreshTask2(this)).start();
				} else if (command == -6) {
					progressView.reset();
				} else if (command == -7) {
					progressView = null;
					Globals.repeatOn = false;
					Globals.fullRedraw = true;
				}
			} else if (command == -1) {
				if (Globals.playerCore.active) {
					Globals.playerCore.moveUp();
				} else {
					// Single steps in a song list restart the blink and count toward idleTicks.
					// Six steps in a row, each before the blink expires, show the hint at the end
					// of processTick.
					if (mode == 2 || inGroupedView || inPlaylist || inFolder) {
						++idleTicks;
						blinking = true;
						blinkTicks = 0;
					}
					list.next();
				}
			} else if (command == -2) {
				if (Globals.playerCore.active) {
					Globals.playerCore.moveDown();
				} else {
					if (mode == 2 || inGroupedView || inPlaylist || inFolder) {
						++idleTicks;
						blinking = true;
						blinkTicks = 0;
					}
					list.previous();
				}
			} else if (command == 49) {
				if (!Globals.playerCore.active && (mode == 2 || inGroupedView || inPlaylist || inFolder)) {
					// Page-up keeps the cursor at least half a screen from either end. With
					// visibleRows 8 and 40 items, step is 4: a cursor at 38 is first pulled to 35
					// and then moves to max(4, 27) = 27.
					int step = list.visibleRows >> 1;
					int selected = list.getSelectedIndex();
					if (selected > step) {
						if (selected >= list.items.size() - step)
							selected = list.items.size() - step - 1;
						list.setSelectedIndex(Math.max(step, selected - list.visibleRows));
						blinking = true;
						blinkTicks = 0;
					}
				}
			} else if (command == 51) {
				// Page-down mirrors page-up. With visibleRows 8 and 40 items, step is 4 and the
				// last allowed row is 35, so a cursor at 2 is first raised to 4 and then moves to
				// min(35, 12) = 12.
				if (!Globals.playerCore.active && (mode == 2 || inGroupedView || inPlaylist || inFolder)) {
					int step = list.visibleRows >> 1;
					int selected = list.getSelectedIndex();
					if (selected < list.items.size() - step - 1) {
						if (selected < step)
							selected = step;
						list.setSelectedIndex(Math.min(list.items.size() - step - 1, selected + list.visibleRows));
						blinking = true;
						blinkTicks = 0;
					}
				}
			} else if (command == -6 && !Globals.playerCore.active) {
				setSoftKeys(mode);
				KuGouPlayer.canvas.prepareMenu();
				Globals.bufferFrozen = true;
				Globals.playerCore.setActive(true);
			} else if (!Globals.playerCore.active) {
				switch (mode) {
				case 1:
					if (command == -5) {
						// The root row is pushed before switching so that popIndex restores it on
						// return; rows 0 to 4 map to modes 2 to 6.
						pushIndex(list.getSelectedIndex());
						switch (list.getSelectedIndex()) {
						case 0:
							setMode(2);
							break;
						case 1:
							setMode(3);
							break;
						case 2:
							setMode(4);
							break;
						case 3:
							setMode(5);
							break;
						case 4:
							setMode(6);
							break;
						default:
							break;
						}
					}
					break;
				case 2:
					if (command == -7) {
						setMode(1);
						popIndex();
					} else if (command == -5) {
						// hasSelection is false on an empty list or on the back entry, so
						// confirming the back entry acts like command -7.
						if (hasSelection()) {
							openLocation(currentKey, 0);
						} else {
							setMode(1);
							popIndex();
						}
					}
					break;
				case 3:
				case 5:
					// Modes 3 and 5 share this logic. The mode decides which flag changes and
					// which queue type is used: 1 for groups, 3 for folders.
					if (inGroupedView || inFolder) {
						if (command == -7) {
							if (mode == 3)
								inGroupedView = false;
							else
								inFolder = false;
							// refreshMode rebuilds the name list, which puts the cursor on row 1,
							// and popIndex then moves it back to the row that was entered.
							refreshMode();
							popIndex();
						} else if (command == -5) {
							if (hasSelection()) {
								openLocation(currentKey, mode == 3 ? 1 : 3);
							} else {
								if (mode == 3)
									inGroupedView = false;
								else
									inFolder = false;
								refreshMode();
								popIndex();
							}
						}
					} else if (command == -5) {
						if (hasSelection()) {
							if (mode == 3)
								inGroupedView = true;
							else
								inFolder = true;
							// The selected title becomes currentKey, which rebuildList uses to
							// look up the songs of that group or folder.
							currentKey = list.getSelectedItem().title;
							pushIndex(list.getSelectedIndex());
							refreshMode();
						} else {
							setMode(1);
							popIndex();
						}
					} else if (command == -7) {
						setMode(1);
						popIndex();
					}
					break;
				case 4:
					if (inPlaylist) {
						if (command == -7) {
							inPlaylist = false;
							refreshMode();
							popIndex();
						} else if (command == -5) {
							if (hasSelection()) {
								openLocation(currentKey, 2);
							} else {
								inPlaylist = false;
								refreshMode();
								popIndex();
							}
						}
					} else if (command == -7) {
						setMode(1);
						popIndex();
					} else if (list.getSelectedIndex() == list.items.size() - 1) {
						if (command == -5) {
							resetState();
							KuGouPlayer.canvas.showNewPlaylistForm(Globals.basicTexts[1], null);
						}
					} else if (command == -5) {
						if (hasSelection()) {
							inPlaylist = true;
							currentKey = list.getSelectedItem().title;
							pushIndex(list.getSelectedIndex());
							refreshMode();
						} else {
							setMode(1);
							popIndex();
						}
					}
					break;
				case 6:
					if (command == -7) {
						setMode(1);
						popIndex();
					} else if (command == -5) {
						if (hasSelection()) {
							openLocation(currentKey, 4);
						} else {
							setMode(1);
							popIndex();
						}
					}
					break;
				default:
					break;
				}
			} else if (command == -5 || command == -6) {
				MenuItem item = Globals.playerCore.currentItem();
				if (!Globals.playerCore.enterGroup() && item.markable)
					Globals.playerCore.toggleMark();
			} else {
				MenuItem item;
				// Command -4 enters only items that have child entries; command -3 goes back one
				// level.
				if (command == -4 && (item = Globals.playerCore.currentItem()).submenu.children.size() > 0) {
					Globals.playerCore.enterGroup();
				} else if (command == -3) {
					Globals.playerCore.goBack();
				}
			}
			// Cleared after handling, so each queued command acts only once.
			queuedCommand = 0;
		}
		// a held key starts repeating once it has been down long enough
		if (pendingKey != 0) {
			// A key pressed down for more than Globals.longPressTicks ticks becomes the held command
			// and repeats every tick until released.
			if (repeatCount++ > Globals.longPressTicks) {
				heldCommand = pendingKey;
				pendingKey = 0;
			}
		} else if (holdTicks != 0) {
			holdTicks = 0;
		} else if (heldCommand != 0) {
			// Repeats mirror the one-shot handling for moves only. Overlays scroll, list moves
			// show statusTexts[12] once until pendingReset, and held moves never add to idleTicks.
			int held = heldCommand;
			if (Globals.shuffleOn) {
				if (held == -1) {
					infoDialog.scrollUp();
				} else if (held == -2) {
					infoDialog.scrollDown();
				}
			} else if (Globals.isExiting) {
				if (held == -1) {
					menu.moveUp();
				} else if (held == -2) {
					menu.moveDown();
				}
			} else if (Globals.repeatOn) {
				if (held == -1) {
					progressView.content.moveUp();
				} else if (held == -2) {
					progressView.content.moveDown();
				}
			} else if (held == -1) {
				if (Globals.playerCore.active) {
					Globals.playerCore.moveUp();
				} else {
					if (mode == 2 || inGroupedView || inPlaylist || inFolder) {
						blinking = true;
						blinkTicks = 0;
						if (!hintShown) {
							hintShown = true;
							Util.startTimedStatus(Globals.statusTexts[12], 30);
						}
					}
					list.next();
				}
			} else if (held == -2) {
				if (Globals.playerCore.active) {
					Globals.playerCore.moveDown();
				} else {
					if (mode == 2 || inGroupedView || inPlaylist || inFolder) {
						blinking = true;
						blinkTicks = 0;
						if (!hintShown) {
							hintShown = true;
							Util.startTimedStatus(Globals.statusTexts[12], 30);
						}
					}
					list.previous();
				}
			} else if (held == 49) {
				if (!Globals.playerCore.active && (mode == 2 || inGroupedView || inPlaylist || inFolder)) {
					int step = list.visibleRows >> 1;
					int selected = list.getSelectedIndex();
					if (selected > step) {
						if (selected >= list.items.size() - step)
							selected = list.items.size() - step - 1;
						list.setSelectedIndex(Math.max(step, selected - list.visibleRows));
						blinking = true;
						blinkTicks = 0;
					}
				}
			} else if (held == 51 && !Globals.playerCore.active && (mode == 2 || inGroupedView || inPlaylist || inFolder)) {
				int step = list.visibleRows >> 1;
				int selected = list.getSelectedIndex();
				if (selected < list.items.size() - step - 1) {
					if (selected < step)
						selected = step;
					list.setSelectedIndex(Math.min(list.items.size() - step - 1, selected + list.visibleRows));
					blinking = true;
					blinkTicks = 0;
				}
			}
		}
		// Runs the whole slide animation inside this tick, painting each step synchronously.
		// slideSteps must be nonzero and no larger than the bar width, or the step is zero and the
		// loop never ends.
		while (scrolling) {
			// This local is the list bar image width and shadows the screen width held in the
			// field.
			int width = Images.listbarBg.getWidth();
			if (scrollForward) {
				// Each step moves width / slideSteps pixels; with width 240 and slideSteps 8 the slide
				// ends after 30 steps at exactly 240.
				scrollPos += width / Globals.slideSteps;
				if (scrollPos >= width) {
					Globals.isVisible = true;
					scrolling = false;
					scrollPos = width;
				}
			} else {
				// The backward slide mirrors the forward one and ends clamped at -width.
				scrollPos -= width / Globals.slideSteps;
				if (scrollPos <= -width) {
					Globals.isVisible = true;
					scrolling = false;
					scrollPos = -width;
				}
			}
			// repaint followed by serviceRepaints paints each frame before the next step, because
			// the loop holds the tick until the slide ends.
			Globals.fullRedraw = true;
			KuGouPlayer.canvas.repaint();
			KuGouPlayer.canvas.serviceRepaints();
		}
		// blinkTicks reaches 5 on the fifth tick and passes the > 4 test; ending the blink also
		// restarts the idle count.
		if (blinking) {
			++blinkTicks;
			if (blinkTicks > 4) {
				blinking = false;
				idleTicks = 0;
				blinkTicks = 0;
			}
		}
		// Shows status 13 for 30 units and starts a new blink; idleTicks is only raised by
		// single-step moves in song lists.
		if (idleTicks >= 6) {
			Util.startTimedStatus(Globals.statusTexts[13], 30);
			blinking = true;
			idleTicks = 0;
			blinkTicks = 0;
		}
	}

	/**
	 * Plays the selected song from the list given by path and the queue type in mode. If that list
	 * is already the active queue, the song toggles when it is the current one and otherwise plays
	 * by its index (row minus one). From another list, the current song toggles only while it is
	 * playing; any other choice first switches the library queue with selectQueue.
	 */
	private void openLocation(String path, int mode) {
		FileEntry current = library.current;
		if (isCurrentLocation(path, mode)) {
			if (current != null && current.equals(itemAt(list.getSelectedIndex() - 1)))
				library.togglePlayback();
			else
				library.playTrack(list.getSelectedIndex() - 1);
		} else {
			if (current != null
					&& current.equals(itemAt(list.getSelectedIndex() - 1)) && library.playing) {
				library.togglePlayback();
			} else {
				library.selectQueue(path, mode);
				library.playTrack(list.getSelectedIndex() - 1);
			}
		}
	}

	/**
	 * rebuildList runs before mode is updated, so it can compare the old and new modes to pick the
	 * slide direction. Calling with the current mode does nothing, which is why level changes
	 * inside a mode use refreshMode.
	 */
	public final void setMode(int newMode) {
		if (newMode != mode) {
			rebuildList(newMode);
			mode = newMode;
			Globals.fullRedraw = true;
		}
	}

	/**
	 * Rebuilds the current mode after an inner-view flag or the library has changed. The slide
	 * runs with forward false when an inner flag is set and true otherwise.
	 */
	public final void refreshMode()	{
		rebuildList(mode);
	}

	/**
	 * Registers this object as the player listener, loads soft keys, picks a slide direction from
	 * the old and new modes, refills the list, and finally puts the cursor on the playing song if
	 * the list is the active queue.
	 */
	private void rebuildList(int newMode) {
		Globals.playerCore.listener = this;
		setSoftKeys(newMode);
		// slide direction depends on whether we go deeper or back up
		switch (newMode) {
		// Returning to the root slides forward from any other view, but there is no slide on the
		// first build, while mode is still 0.
		case 1:
			if (mode != 0 && mode != 1)
				startScroll(true);
			break;
		// From the root this slide uses forward false; from any other mode it uses forward true.
		case 2:
			if (mode != 2) {
				if (mode == 1)
					startScroll(false);
				else
					startScroll(true);
			}
			break;
		case 3:
			if (mode != 3) {
				if (mode == 1)
					startScroll(false);
				else
					startScroll(true);
			} else if (inGroupedView)
				startScroll(false);
			else
				startScroll(true);
			break;
		case 4:
			if (mode != 4) {
				if (mode == 1)
					startScroll(false);
				else
					startScroll(true);
			} else if (inPlaylist)
				startScroll(false);
			else
				startScroll(true);
			break;
		case 5:
			if (mode != 5) {
				if (mode == 1)
					startScroll(false);
				else
					startScroll(true);
			} else if (inFolder)
				startScroll(false);
			else
				startScroll(true);
			break;
		case 6:
			if (mode != 6) {
				if (mode != 1)
					startScroll(true);
				else
					startScroll(false);
			}
			break;
		default:
			break;
		}
		// showIndex is turned off here and turned back on only by fillList, so name lists show no
		// numbers.
		list.showIndex = false;
		// queueType matches the type passed to openLocation for the same mode; together with
		// currentKey it identifies the active queue.
		int queueType = 0;
		switch (newMode) {
		case 1:
			inGroupedView = false;
			inPlaylist = false;
			inFolder = false;
			list.clear();
			// Rows 0, 2 and 4 show Globals.nextIndex, Globals.activeCount and
			// Globals.pendingCount, row 1 shows the size of the rebuilt group index, row 3 shows
			// fixed text, and any further names get empty detail.
			for (int index = 0; index < categoryNames.length; index++) {
				StringBuffer info = new StringBuffer();
				switch (index) {
				case 0:
					info.append(Globals.basicTexts[4]);
					info.append(Globals.nextIndex);
					info.append(Globals.basicTexts[5]);
					break;
				case 1:
					Hashtable singers = library.buildSingerIndex();
					info.append(Globals.basicTexts[4]);
					info.append(singers.size());
					info.append(Globals.basicTexts[6]);
					break;
				case 2:
					info.append(Globals.basicTexts[4]);
					info.append(Globals.activeCount);
					info.append(Globals.basicTexts[7]);
					break;
				case 3:
					info.append(Globals.basicTexts[8]);
					break;
				case 4:
					info.append(Globals.basicTexts[4]);
					info.append(Globals.pendingCount);
					info.append(Globals.basicTexts[5]);
					break;
				}
				list.addItem(new ListItem(categoryNames[index],
						info.toString(), null, null, null, null, null, null));
			}
			break;
		case 2:
			queueType = 0;
			// A fixed key stands for the whole library, so isCurrentLocation can match it against
			// Globals.lastTitle.
			currentKey = "allmusic*";
			fillList(library.songs, list);
			addBackItem();
			break;
		case 3:
			queueType = 1;
			Hashtable groupsTable = library.buildSingerIndex();
			Vector groups;
			if (inGroupedView) {
				// Inner view: the songs stored under currentKey. A missing key gives null, which
				// fillList shows as an empty list.
				groups = (Vector) groupsTable.get(currentKey);
				fillList(groups, list);
			}
			else {
				list.clear();
				groups = Util.getKeysAsVector(groupsTable);
				// The group whose key equals Globals.unknownArtistName is held back and added last, after
				// all other groups.
				boolean pinned = false;
				int pinnedCount = 0;
				for (int groupIndex = 0, count = groups.size(); groupIndex < count; groupIndex++) {
					String groupKey = (String) groups.elementAt(groupIndex);
					int songCount = ((Vector) groupsTable.get(groupKey)).size();
					if (groupKey.equals(Globals.unknownArtistName)) {
						pinned = true;
						pinnedCount = songCount;
					} else {
						list.addItem(new ListItem(groupKey, new StringBuffer()
								.append(Globals.basicTexts[4]).append(":")
								.append(songCount).append(Globals.basicTexts[5])
								.toString(), null, null, null, null, null, null));
					}
				}
				if (pinned) {
					list.addItem(new ListItem(Globals.unknownArtistName, new StringBuffer()
							.append(Globals.basicTexts[4]).append(":")
							.append(pinnedCount).append(Globals.basicTexts[5])
							.toString(), null, null, null, null, null, null));
				}
			}
			addBackItem();
			// Only the key vector built for the outer view is emptied. In the inner view, groups
			// is the index's own song vector and must keep its contents.
			if (!inGroupedView) {
				groups.removeAllElements();
			}
			break;
		case 4:
			queueType = 2;
			Hashtable playlistsTable = library.playlists;
			Vector playlists;
			if (inPlaylist) {
				playlists = (Vector) playlistsTable.get(currentKey);
				fillList(playlists, list);
			} else {
				list.clear();
				playlists = Util.getKeysAsVector(playlistsTable);
				for (int playlistIndex = 0, count = playlists.size(); playlistIndex < count; playlistIndex++) {
					String playlistKey = (String) playlists
							.elementAt(playlistIndex);
					int songCount = ((Vector) playlistsTable.get(playlistKey)).size();
					list.addItem(new ListItem(playlistKey, new StringBuffer()
							.append(Globals.basicTexts[4]).append(":")
							.append(songCount).append(Globals.basicTexts[5])
							.toString(), null, null, null, null, null, null));
				}
				// The create-new entry goes last so that processTick can recognize it as the final
				// row.
				list.addItem(new ListItem(Globals.basicTexts[0], null, null, null,
						null, null, null, null));
			}
			addBackItem();
			if (!inPlaylist) {
				playlists.removeAllElements();
			}
			break;
		case 5:
			queueType = 3;
			Hashtable foldersTable = library.buildFolderIndex();
			Vector folders;
			if (inFolder) {
				folders = (Vector) foldersTable.get(currentKey);
				fillList(folders, list);
			} else {
				list.clear();
				folders = Util.getKeysAsVector(foldersTable);
				for (int folderIndex = 0, count = folders.size(); folderIndex < count; folderIndex++) {
					String folderKey = (String) folders
							.elementAt(folderIndex);
					int songCount = ((Vector) foldersTable.get(folderKey)).size();
					list.addItem(new ListItem(folderKey, new StringBuffer()
							.append(Globals.basicTexts[4]).append(":")
							.append(songCount).append(Globals.basicTexts[5])
							.toString(), null, null, null, null, null, null));
				}
			}
			addBackItem();
			if (!inFolder) {
				folders.removeAllElements();
			}
			break;
		case 6:
			queueType = 4;
			currentKey = "rings*";
			fillList(library.shortSongs, list);
			addBackItem();
			break;
		}
		// When the rebuilt list is the active queue, the cursor goes to the playing song's row,
		// offset by one for the back entry and never above row 1. For example,
		// library.currentIndex 4 selects row 5.
		if (newMode != 1 && isCurrentLocation(currentKey, queueType)) {
			list.setSelectedIndex(Math.max(1, library.currentIndex + 1));
		}
		// Requests a collection after the old rows and key vectors have been dropped.
		System.gc();
	}

	/**
	 * Clears the panel and adds one row per FileEntry, titled with the full path. A null vector
	 * leaves the panel empty, and showIndex is turned on in both cases.
	 */
	private static void fillList(Vector songs, ListPanel panel) {
		panel.clear();
		if (songs != null) {
			for (int index = 0, count = songs.size(); index < count; index++) {
				FileEntry entry = (FileEntry) songs.elementAt(index);
				String path = entry.getPath();
				// For "/a/b.mp3" this gives "MP3"; a path with no dot gives index 0 and so the
				// whole path upper-cased.
				String extension = path.substring(path.lastIndexOf('.') + 1).toUpperCase();
				StringBuffer info = new StringBuffer();
				info.append(Util.formatTime(entry.duration, 1));
				info.append(' ');
				info.append(extension);
				panel.addItem(new ListItem(entry.getPath(), info.toString(), null,
						null, null, null, null, null));
			}
		}
		panel.showIndex = true;
	}

	/**
	 * Clears key state and then ignores "backto root", toggles marks for "toggle mark", and, for
	 * "into", acts on menuItem.id; any other command string does nothing more.
	 */
	public final void onResponse(String command, MenuItem menuItem) {
		resetState();
		if (command.equals("backto root"))
			return;
		if (command.equals("toggle mark")) {
			ImageTextButton.toggleGroup(menuItem);
			return;
		}
		if (command.equals("into")) {
			FileEntry songItem;
			int id;
			switch (id = menuItem.id) {
			case 7:
				// Shows the player's live duration when the selected song is the one loaded, and
				// otherwise the song's stored duration.
				songItem = itemAt(list.getSelectedIndex() - 1);
				if (library.current == songItem)
					Globals.avatarLoader.showDetails(songItem, library.getDuration(), Globals.infoStyle, 1);
				else
					Globals.avatarLoader.showDetails(songItem, songItem.duration, Globals.infoStyle, 2);
				break;
			// Stops playback and the avatar loader before StopTask runs on a new thread.
			case 11:
				Globals.playerCore.setActive(false);
				library.releasePlayer();
				Globals.avatarLoader.stop();
				Globals.avatarLoader.setPlaying(false);
				Globals.currentIndex = 1;
				new Thread(new StopTask(this)).start();
				break;
			case 15: {
				resetState();
				Globals.playerCore.setActive(false);
				String path = list.getSelectedItem().title;
				KuGouPlayer.canvas.form = new Form(Globals.basicTexts[11]);
				String baseName = Util.getFileBaseName(path);
				// The field holds at least 30 characters, or the whole base name if it is longer;
				// a 42-character name gives 42.
				int length = baseName != null && baseName.length() >= 30 ? baseName.length() : 30;
				TextField field = new TextField(Globals.basicTexts[51], baseName, length, 0);
				field.addCommand(new Command(Globals.basicTexts[17], 4, 0));
				field.addCommand(new Command(Globals.basicTexts[53], 2, 0));
				field.setItemCommandListener(new RenameFileListener(KuGouPlayer.canvas, field, baseName, path));
				KuGouPlayer.canvas.form.append(field);
				KuGouPlayer.canvas.initForm();
				KuGouPlayer.display.setCurrent(KuGouPlayer.canvas.form);
				break;
			}
			case 16:
				Globals.playerCore.setActive(false);
				String actionPath = list.getSelectedItem().title;
				Globals.currentIndex = 4;
				new Thread(new RemoveTask(this, actionPath)).start();
				break;
			case 22:
				Globals.playerCore.setActive(false);
				showTrackInfo(itemAt(list.getSelectedIndex() - 1), false);
				break;
			case 28:
				Globals.playerCore.setActive(false);
				Globals.repeatOn = true;
				Globals.fullRedraw = true;
				progressView = new PagedText(Globals.basicTexts[3]);
				Util.startTimedStatus(Globals.statusTexts[13], 50);
				break;
			case 33:
				Globals.playerCore.setActive(false);
				menu = new ScrollMenu(Globals.basicTexts[13], 3);
				// One picker entry per playlist key in Hashtable order, then the create-new entry,
				// which processTick recognizes as the last entry.
				Enumeration keys = library.playlists.keys();
				while (keys.hasMoreElements()) {
					menu.addEntry((String) keys.nextElement(), null);
				}
				menu.addEntry(Globals.basicTexts[14], null);
				menu.scrollbarShown = true;
				Globals.isExiting = true;
				Globals.fullRedraw = true;
				break;
			case 34:
				resetState();
				Globals.playerCore.setActive(false);
				KuGouPlayer.canvas.showNewPlaylistForm(Globals.basicTexts[1], null);
				break;
			case 38:
				Globals.playerCore.setActive(false);
				// The sort happens here, and refreshMode redraws the list in the new order while
				// the ExportTask thread runs.
				library.sortByArtist();
				Globals.currentIndex = 3;
				new Thread(new ExportTask(this)).start();
				refreshMode();
				break;
			case 39:
				Globals.playerCore.setActive(false);
				library.sortByName();
				Globals.currentIndex = 3;
				new Thread(new ResetTask(this)).start();
				refreshMode();
				break;
			case 40: {
				// Renaming a title needs Globals.soundEnabled; without it, error 6 is shown and
				// the rest of this case is skipped.
				if (!Globals.soundEnabled) {
					Globals.menuScreen.showError(6);
					break;
				}
				songItem = itemAt(list.getSelectedIndex() - 1);
				resetState();
				if (songItem != null) {
					KuGouPlayer.canvas.form = new Form(Globals.basicTexts[10]);
					int length = songItem.getName() != null && songItem.getName().length() >= 30 ? songItem.getName().length() : 30;
					TextField field = new TextField(Globals.basicTexts[51], songItem.getName(), length, 0);
					field.addCommand(new Command(Globals.basicTexts[17], 4, 0));
					field.addCommand(new Command(Globals.basicTexts[53], 2, 0));
					field.setItemCommandListener(new RenameTitleListener(KuGouPlayer.canvas, field, songItem));
					KuGouPlayer.canvas.form.append(field);
					KuGouPlayer.canvas.initForm();
					KuGouPlayer.display.setCurrent(KuGouPlayer.canvas.form);
				}
				break;
			}
			case 45:
				Globals.playerCore.setActive(false);
				Globals.repeatOn = true;
				Globals.fullRedraw = true;
				progressView = new PagedText(Globals.basicTexts[20]);
				Util.startTimedStatus(Globals.statusTexts[13], 50);
				break;
			case 47:
				Globals.playerCore.setActive(false);
				String songName = Util.getFileBaseName(list.getSelectedItem().title);
				// Removes the entry at the row's index in the playlist (row minus one) and then
				// drops the row, so list rows and playlist entries stay aligned.
				library.removeFromPlaylist((FileEntry) library.getPlaylist(currentKey).elementAt(list.getSelectedIndex() - 1), currentKey);
				list.removeItem(list.getSelectedIndex());
				Globals.menuScreen.showAlert(new AlertBox(Globals.basicTexts[15], new StringBuffer()
						.append(songName).append("\n")
						.append(Globals.basicTexts[16]).append(Util.getFileBaseName(currentKey)).toString(),
						Globals.basicTexts[17], null));
				break;
			case 48:
				songItem = itemAt(list.getSelectedIndex() - 1);
				Globals.playerCore.setActive(false);
				if (library.current == songItem) {
					Globals.avatarLoader.stop();
					Globals.avatarLoader.setPlaying(false);
				}
				// Short songs are removed from their own list. Other songs are removed from the
				// library, and the group or folder index is rebuilt in modes 3 and 5.
				if (currentKey == "rings*") {
					library.removeShortSong(songItem);
					list.removeItem(list.getSelectedIndex());
				} else {
					library.removeSong(songItem);
					list.removeItem(list.getSelectedIndex());
					if (mode == 3)
						library.buildSingerIndex();
					else if (mode == 5)
						library.buildFolderIndex();
				}
				// When at most the back entry remains, modes 3 and 5 leave their inner view and
				// the list is rebuilt.
				if (list.items.size() <= 1) {
					if (mode == 3)
						inGroupedView = false;
					else if (mode == 5)
						inFolder = false;
					refreshMode();
				}
				Globals.isVisible = true;
				Globals.menuScreen.showAlert(new AlertBox(Globals.basicTexts[15], new StringBuffer()
						.append(songItem.getName()).append("\n")
						.append(Globals.basicTexts[19]).toString(), Globals.basicTexts[17],
						null));
				break;
			}
			// Reached for every "into" id, including the ones handled above, so dispatchCommand
			// sees each of them.
			ImageTextButton.dispatchCommand(id, library);
		}
	}

	/**
	 * Loads metadata for item, in full when detailed is true, and shows the fields in infoDialog.
	 * shuffleOn is cleared first, so a null item leaves no box open. When the load reports
	 * metadata for a song with no singer, the song is also filed in the group index, the library
	 * is saved and the new tag is announced.
	 */
	private void showTrackInfo(FileEntry item, boolean detailed) {
		Globals.shuffleOn = false;
		Globals.fullRedraw = true;
		if (item == null)
			return;
		boolean hasMetadata = false;
		Globals.currentIndex = 2;
		KuGouPlayer.canvas.repaint();
		KuGouPlayer.canvas.serviceRepaints();
		// A load failure shows error 2 but still builds the box from whatever fields item already
		// has.
		try {
			if (detailed)
				hasMetadata = Util.loadSongInfo(item, false, true, true, Globals.colorTheme);
			else
				Util.loadSongInfo(item, false, true, false, Globals.colorTheme);
		} catch (Exception e) {
			e.printStackTrace();
			Globals.currentIndex = 0;
			Globals.menuScreen.showError(2);
		}
		StringBuffer info;
		(info = new StringBuffer()).append(Globals.basicTexts[24]);
		if (item.title != null && !item.title.equals(""))
			info.append(item.title);
		else
			info.append(Util.getFileBaseName(item.getPath()));
		info.append(new StringBuffer().append("\n").append(Globals.basicTexts[25]).toString());
		info.append(Util.formatTime(item.duration, 1));
		info.append(new StringBuffer().append("\n").append(Globals.basicTexts[26]).toString());
		// -1 and null mark unknown values; the label is still added, with an empty value.
		if (item.size != -1L)
			info.append(item.size);
		info.append(new StringBuffer().append("\n").append(Globals.basicTexts[27]).toString());
		if (item.bitRate != -1)
			info.append(item.bitRate);
		info.append(new StringBuffer().append("\n").append(Globals.basicTexts[28]).toString());
		if (item.sampleRate != -1)
			info.append(item.sampleRate);
		info.append(new StringBuffer().append("\n").append(Globals.basicTexts[29]).toString());
		if (item.channelMode != null)
			info.append(item.channelMode);
		info.append(new StringBuffer().append("\n").append(Globals.basicTexts[30]).toString());
		if (item.getPath() != null)
			info.append(item.getPath());
		infoDialog = new AlertBox(Globals.basicTexts[31], info.toString(),
				Globals.basicTexts[32], Globals.basicTexts[18]);
		Globals.currentIndex = 0;
		// Setting shuffleOn makes processTick route commands to the new box.
		Globals.shuffleOn = true;
		Globals.fullRedraw = true;
		// Only songs that got metadata on this load and have no singer yet are filed under a group;
		// the ring list is left out.
		if (hasMetadata && currentKey != "rings*" && item.singer == null) {
			library.modified = true;
			// file the newly tagged song under its group in the library index
			if (library.singerIndex != null) {
				String groupKey = item.singer;
				if (groupKey == null)
					groupKey = item.artist;
				if (groupKey != null) {
					if (!library.singerIndex.containsKey(groupKey))
						library.singerIndex.put(groupKey, new Vector(5));
					((Vector) library.singerIndex.get(groupKey)).addElement(item);
					// If the song is playing from a group queue, the queue switches to its new
					// group and the song's index is looked up again, so playback follows the new
					// list.
					if (Globals.stateIndex == 1 && library.current != null && library.current.equals(item)) {
						library.selectQueue(groupKey, 1);
						Globals.playingIndex = library.currentIndex = library.queue.indexOf(item);
						library.refreshQueue();
					}
					library.saveLibrary();
				}
			}
			// The detail box is closed and replaced by an alert naming the song and its artist.
			Globals.shuffleOn = false;
			String msg = new StringBuffer().append(Globals.basicTexts[33]).append("\n").append(item.getName()).append(Globals.basicTexts[34]).append(item.artist).toString();
			Globals.menuScreen.showAlert(new AlertBox(Globals.basicTexts[35], msg, Globals.basicTexts[17], null));
		}
	}

	/**
	 * Maps a song index (row minus one) to the FileEntry in the vector behind the current mode;
	 * mode 1 or any other mode returns null. In mode 3 a missing group index gives an empty
	 * vector.
	 */
	private FileEntry itemAt(int i) {
		switch (mode) {
		case 2:
			return (FileEntry) library.songs.elementAt(i);
		case 3:
			return (FileEntry) (library.singerIndex == null ? new Vector(0) : (Vector) library.singerIndex.get(currentKey)).elementAt(i);
		case 4:
			return (FileEntry) library.getPlaylist(currentKey).elementAt(i);
		case 5:
			return (FileEntry) library.getFolder(currentKey).elementAt(i);
		case 6:
			return (FileEntry) library.shortSongs.elementAt(i);
		}
		return null;
	}

	/**
	 * False on an empty list or when the selected row is the back entry, whose title is
	 * basicTexts[18].
	 */
	private boolean hasSelection() {
		return list.items.size() > 0
				&& !list.getSelectedItem().title.equals(Globals.basicTexts[18]);
	}

	/**
	 * Leaves the cursor on row 1, the first row after the back entry.
	 */
	private void addBackItem() {
		ListItem backItem = new ListItem(Globals.basicTexts[18], null, null, null, null,
				null, new ImageLabel(Images.iconBackList), null);
		// the back entry always goes to the top of the list
		if (0 >= list.items.size())
			list.addItem(backItem);
		else
			list.items.insertElementAt(backItem, 0);
		list.setSelectedIndex(1);
	}

	/**
	 * Pushes beyond the third are dropped without notice.
	 */
	private void pushIndex(int row) {
		if (stackSize < 3)
			stackIds[stackSize++] = row;
	}

	/**
	 * Restores the row saved when the level was entered and clears that slot. With an empty stack,
	 * the cursor stays where the rebuild put it.
	 */
	private void popIndex() {
		if (stackSize > 0) {
			list.setSelectedIndex(stackIds[--stackSize]);
			stackIds[stackSize] = 0;
			System.out.println(list.getSelectedIndex());
		} else {
			stackSize = 0;
		}
	}

	/**
	 * For example, group "X" in mode 3 matches only when Globals.lastTitle is "X" and
	 * Globals.stateIndex is 1.
	 */
	static boolean isCurrentLocation(String key, int type) {
		return Globals.lastTitle.equals(key) && Globals.stateIndex == type;
	}

	/**
	 * Only arms the slide; processTick runs it to the end on its next call.
	 */
	private void startScroll(boolean forward) {
		Globals.isVisible = true;
		scrollPos = 0;
		scrolling = true;
		scrollForward = forward;
	}

	/**
	 * Clears pending, held and repeat key state and the blink and idle counters, but leaves the
	 * slide, the overlays and the row stack untouched.
	 */
	void resetState() {
		repeatCount = 0;
		heldCommand = 0;
		holdTicks = 0;
		queuedCommand = 0;
		pendingKey = 0;
		blinking = false;
		idleTicks = 0;
		blinkTicks = 0;
	}
}
