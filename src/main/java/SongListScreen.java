/*
 * Presents the music library as a browsable list: a root menu of five categories, then lists of
 * all songs, artist groups, playlists and folders, where every non-root list has a "返回" row at
 * index 0, so song index equals row minus one. Key presses are stored by queueKey and acted on in
 * tick, which routes each key to the first open overlay (attribute dialog, collect list, directory
 * browser, pop-up menu) and otherwise to the list. Mode changes go through setMode or refresh into
 * enterMode, which rebuilds listView from the PlaylistManager and starts a horizontal slide that
 * tick runs to its end. Pop-up menu choices return through onResponse, which runs song and list
 * operations, some on background threads with AppConfig.pendingState set, while a three-slot
 * history stack restores the selection when the user backs out.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class SongListScreen implements ResponseListener {

    /**
     * Source of all rows: the track list, the playlists, the artist and folder groupings, and
     * playback control.
     */
    private PlaylistManager manager;
    private int width;
    private int height;
    /**
     * 0 until the first show, then 1 for the root menu and 2 to 5 for all songs, artists,
     * playlists and folders. Mode minus 2 gives the list kind used by isCurrentList, so mode 3
     * maps to kind 1 (artist).
     */
    private int mode;
    /**
     * The list on screen. slideView holds the list being left and is painted only while scrolling
     * is true.
     */
    private ScrollableList listView;
    private ScrollableList slideView;
    /**
     * Name of the opened artist group, playlist or folder, or "allmusic*" in mode 2. getSongAt and
     * isCurrentList both read it, so it must be set before a song row is used.
     */
    private String currentList;
    /**
     * inCategory, inPlaylist and inFolder are true when modes 3, 4 and 5 show one group's songs
     * instead of the group names. Entering mode 1 clears all three.
     */
    private boolean inCategory;
    private boolean inPlaylist;
    private boolean inFolder;
    private AlertDialog attributeDialog;
    private FileBrowser dirBrowser;
    private TextList collectList;
    /**
     * Root menu rows. Row i leads to mode i + 2 in tick, except the last row, which opens
     * recommendations, and enterMode's subtitle switch uses the same order.
     */
    private static String[] categoryMenuNames = {"全部歌曲", "按歌手分类", "播放列表", "按文件夹分类", "精品推荐"};
    /**
     * Selected row saved at each level entered, popped when backing out. It holds at most three
     * entries.
     */
    private int[] historyStack;
    private int historyDepth;
    /**
     * Key still held since queueKey. After enough ticks it moves to heldKey, which then repeats
     * once per tick.
     */
    private int pendingKey;
    /**
     * The single key to act on at the next tick. A newer queueKey before that tick replaces it.
     */
    private int pendingCommand;
    /**
     * Set by releaseKey for a short press. The next tick only clears it and skips the held-key
     * branch.
     */
    private int lastKey;
    private int heldKey;
    /**
     * Ticks counted since the last press, used both to start the repeat and to tell a short press
     * in releaseKey.
     */
    private int holdCount;
    /**
     * Slide state. scrollOffset moves from 0 toward plus or minus the list bar width, and
     * scrollLeft decides the sign and where the new list is drawn.
     */
    private boolean scrolling;
    private boolean scrollLeft;
    private int scrollOffset;
    /**
     * Number of steps per slide. With a bar width of 240 each step adds 80, so the offsets are 80,
     * 160 and 240.
     */
    private int scrollSteps = 3;
    /**
     * Hint state. idleTicks counts single up/down moves in a song list, hintTicks counts ticks
     * while showHint is on, and hintDisplayed limits the hold-repeat message to once per hold.
     */
    private boolean showHint;
    private int idleTicks;
    private int hintTicks;
    private boolean hintDisplayed;

    /**
     * Caches the screen size from AppConfig. The list itself is built on the first show, not here.
     */
    public SongListScreen(PlaylistManager manager) {
        this.manager = manager;
        width = AppConfig.screenWidth;
        height = AppConfig.screenHeight;
    }

 /**
  * On the first show (mode 0) this builds the list and history, then enters the root menu. On
  * later shows, if the list being viewed is the playing queue, it selects the playing row. For
  * example, mode 4 checks list kind 2, and currentIndex 5 selects row 6.
  */
 public final void show() {
        // Routes pop-up menu results to onResponse.
        AppConfig.popupMenu.listener = this;
        if (mode == 0) {
            listView = new ScrollableList(SkinLoader.listItemValues[8], SkinLoader.listItemValues[9], SkinLoader.listItemValues[10]);
            listView.enableTextScroll(10, 2);
            // Sized to the three levels that pushHistory can record.
            historyStack = new int[3];
            setMode(1);
        }
        if (mode != 1 && isCurrentList(currentList, mode - 2)) {
            listView.setSelectedIndex(manager.currentIndex + 1);
        }
        resetState();
    }

    /**
     * Builds the pop-up menu item set for a mode and the current selection. The root menu and any
     * back row get the scan menu, except the back row of the all-songs list, which gets the
     * library menu. Playlist names get the playlist menu, the "新建播放列表" row gets the scan menu, and
     * songs get a song menu.
     */
    private void setCommands(int target) {
        if (target != 1) {
            // Row 0 of every non-root list is the "返回" row added by addBackItem.
            if (listView.getSelectedIndex() == 0) {
                if (target == 2) {
                    AppConfig.popupMenu.buildMenu(AppConfig.libraryMenuItems, SkinLoader.popmenuValues[0]);
                    return;
                } else {
                    AppConfig.popupMenu.buildMenu(AppConfig.scanMenuItems, SkinLoader.popmenuValues[0]);
                    return;
                }
            } else if (target == 4) {
                // Inside a playlist, so the selection is a song and gets the playlist-specific
                // song menu.
                if (inPlaylist) {
                    AppConfig.popupMenu.buildMenu(AppConfig.playlistSongMenuItems, SkinLoader.popmenuValues[0]);
                    return;
                }
                if (listView.getSelectedItem().text.equals("新建播放列表")) {
                    AppConfig.popupMenu.buildMenu(AppConfig.scanMenuItems, SkinLoader.popmenuValues[0]);
                    return;
                } else {
                    AppConfig.popupMenu.buildMenu(AppConfig.playlistMenuItems, SkinLoader.popmenuValues[0]);
                    return;
                }
            } else if (target == 2) {
                AppConfig.popupMenu.buildMenu(AppConfig.librarySongMenuItems, SkinLoader.popmenuValues[0]);
                return;
            } else if (!inCategory && !inPlaylist && !inFolder) {
                AppConfig.popupMenu.buildMenu(AppConfig.scanMenuItems, SkinLoader.popmenuValues[0]);
                return;
            } else {
                AppConfig.popupMenu.buildMenu(AppConfig.songMenuItems, SkinLoader.popmenuValues[0]);
                return;
            }
        } else {
            AppConfig.popupMenu.buildMenu(AppConfig.scanMenuItems, SkinLoader.popmenuValues[0]);
            return;
        }
    }

    /**
     * Drops any queued or repeating key and closes the pop-up menu, so nothing carries over to the
     * next show.
     */
    public final void hide() {
        resetState();
        AppConfig.popupMenu.setActive(false);
    }


    /**
     * When backgroundMode is 0, the player view's image is preferred, then the skin background, then the
     * default one. Otherwise only the default is drawn.
     */
    public static void paintBackground(Graphics graphics, boolean skipImage) {
        if (AppConfig.backgroundMode == 0) {
            if (AppConfig.avatarLoader.isAvatarReady()) {
                graphics.drawImage(AppConfig.avatarLoader.getAvatar(), 0, 0, Graphics.TOP | Graphics.LEFT);
            } else if (SkinLoader.background != null) {
                graphics.drawImage(SkinLoader.background, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else if (SkinLoader.defaultBackground != null) {
                graphics.drawImage(SkinLoader.defaultBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        } else if (SkinLoader.defaultBackground != null) {
            graphics.drawImage(SkinLoader.defaultBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // The mask tile is drawn over the chosen background unless the caller passes skipImage.
        if (!skipImage && AppConfig.maskTile != null) {
            ImageDrawer.drawClipped(graphics, AppConfig.maskTile, SkinLoader.maskValues[2], SkinLoader.maskValues[3], AppConfig.maskTileRows, AppConfig.maskTileCols, 16, 20, SkinLoader.maskValues[2], SkinLoader.maskValues[3], SkinLoader.maskValues[4], SkinLoader.maskValues[5]);
        }
     
}


   public final void paintList(Graphics graphics, boolean withImage) {
  
  
        // Resets the clip to the full screen first, so an earlier narrower clip cannot cut off the
        // list.
        graphics.setClip(0, 0, width, height);
        if (withImage && AppConfig.maskTile != null) {
            ImageDrawer.drawClipped(graphics, AppConfig.maskTile, SkinLoader.maskValues[2], SkinLoader.maskValues[3], AppConfig.maskTileRows, AppConfig.maskTileCols, 16, 20, SkinLoader.maskValues[2], SkinLoader.maskValues[3], SkinLoader.maskValues[4], SkinLoader.maskValues[5]);
        }
        if (scrolling) {
            // During a slide the old list and the new list are drawn side by side
            graphics.translate(scrollOffset, 0);
            slideView.paintItemsWithState(graphics, SkinLoader.listItemValues[5], SkinLoader.listItemValues[6], SkinLoader.listItemValues[7], SkinLoader.listItemValues[8], manager);
            // The incoming list sits one screen width to the side of the old one, and both move
            // with the translation. With scrollLeft true it starts at listItemValues[5] minus the
            // screen width and enters from the left as the offset grows.
            int itemX;
            if (scrollLeft) {
                itemX = SkinLoader.listItemValues[5] - AppConfig.screenWidth;
            } else {
                itemX = AppConfig.screenWidth + SkinLoader.listItemValues[5];
            }
            listView.paintItemsWithState(graphics, itemX, SkinLoader.listItemValues[6], SkinLoader.listItemValues[7], SkinLoader.listItemValues[8], manager);
            // Subtracting the current x translation returns the origin to x = 0, whatever offset
            // was applied.
            graphics.translate(-graphics.getTranslateX(), 0);
            return;
        }
        listView.paintItemsWithState(graphics, SkinLoader.listItemValues[5], SkinLoader.listItemValues[6], SkinLoader.listItemValues[7], SkinLoader.listItemValues[8], manager);
 	

    }
                              
    /**
     * Needs attributeDialog to be set. showAttributes creates it, and the dialog's -7 key in tick
     * clears it.
     */
    public final void paintTitle(Graphics graphics) {
        attributeDialog.paint(graphics, SkinLoader.messageboxValues[3], SkinLoader.messageboxValues[4], SkinLoader.infoBg.getWidth(), SkinLoader.infoBg.getHeight(), 0);
    }

    /**
     * Draws nothing while no directory browser is open.
     */
    public final void paintBrowser(Graphics graphics) {
        if (dirBrowser != null) {
            dirBrowser.paint(graphics, SkinLoader.fileSelectBoxValues[4], SkinLoader.fileSelectBoxValues[5], SkinLoader.fileSelectBoxValues[13]);
        }
    }

    /**
     * Draws the panel behind the collect list, then the list title and rows, then the two
     * bottom-bar menu icons.
     */
    public final void paintFrame(Graphics graphics) {
        graphics.drawImage(SkinLoader.infoBg, SkinLoader.fileSelectBoxValues[4], SkinLoader.fileSelectBoxValues[5], Graphics.TOP | Graphics.LEFT);
        if (collectList != null) {
            graphics.setColor(SkinLoader.fileSelectBoxValues[1]);
            graphics.drawString(collectList.title, SkinLoader.fileSelectBoxValues[6], SkinLoader.fileSelectBoxValues[7], SkinLoader.fileSelectBoxValues[8]);
            collectList.paint(SkinLoader.fileSelectBoxValues[9], SkinLoader.fileSelectBoxValues[10], SkinLoader.fileSelectBoxValues[11], SkinLoader.fileSelectBoxValues[12], graphics);
        }
        // Restores the full-screen clip before drawing the icons, so the clip left by painting the
        // list cannot hide them.
        graphics.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
        graphics.drawImage(SkinLoader.menuIcons[1], SkinLoader.bottombarMenuiconValues[0], SkinLoader.bottombarMenuiconValues[1], Graphics.TOP | Graphics.LEFT);
        // The right icon mirrors the left margin. With width 240, an icon 40 wide and a margin of
        // 4, it is drawn at x = 196.
        graphics.drawImage(SkinLoader.menuIcons[2], width - SkinLoader.menuIcons[2].getWidth() - SkinLoader.bottombarMenuiconValues[0], SkinLoader.bottombarMenuiconValues[1], Graphics.TOP | Graphics.LEFT);
	

    }
    
    /**
     * Runs once per timer tick in this order: the single queued command, key repeat for a held
     * key, any slide run to completion, then the hint timers. Overlays take keys in a fixed order:
     * attribute dialog (attributeDialogOpen), collect list (collectListOpen), directory browser (folderBrowserOpen), pop-up
     * menu (popupMenu.active), and only then the list. So a key reaches only one of them.
     */
    public final void tick() {
        // Key codes as this method uses them: -1 and -2 move up and down, -3 and -4 go back or
        // enter inside the browser and menu, -5 confirms, -6 opens the menu or refreshes, -7
        // closes, and 49 and 51 page.
        if (pendingCommand != 0) {
            int command = pendingCommand;
            // attributeDialogOpen is set while the attribute dialog is open. -6 reloads the same song's info
            // with load mode 1.
            if (AppConfig.attributeDialogOpen) {
                if (command == -1) {
                    attributeDialog.scrollUp();
                } else if (command == -2) {
                    attributeDialog.scrollDown();
                } else if (command == -7) {
                    // Dropping the dialog and clearing its flag together returns keys to the next
                    // overlay or the list.
                    attributeDialog = null;
                    AppConfig.attributeDialogOpen = false;
                } else if (command == -6) {
                    showAttributes(getSongAt(listView.getSelectedIndex() - 1), true, 1);
                }
            } else if (AppConfig.collectListOpen) {
                if (command == -1) {
                    collectList.moveUp();
                } else if (command == -2) {
                    collectList.moveDown();
                } else if (command == -7) {
                    collectList = null;
                    AppConfig.collectListOpen = false;
                } else if (command == -6 || command == -5) {
                    AppConfig.collectListOpen = false;
                    int cursor;
                    // The last entry is "创建新列表", which opens the save dialog for a new playlist
                    // seeded with the selected song. Any other entry adds the song to that
                    // playlist and refreshes on a thread, with pendingState set to 3.
                    if ((cursor = collectList.cursor) == collectList.entryCount - 1) {
                        resetState();
                        // The row minus one gives the song index, because row 0 is the back row.
                        KuGouPlayer.canvas.showSaveDialog("自定义列表", getSongAt(listView.getSelectedIndex() - 1));
                    } else {
                        String entryName = collectList.getEntry(cursor);
                        manager.addToPlaylist(getSongAt(listView.getSelectedIndex() - 1), entryName);
                        AppConfig.pendingState = 3;
                        new Thread(new UpdateTask2(this, entryName)).start();
                    }
                }
            } else if (AppConfig.folderBrowserOpen) {
                if (command == -1) {
                    dirBrowser.pathView.moveUp();
                } else if (command == -2) {
                    dirBrowser.pathView.moveDown();
                } else if (command == -4) {
                    dirBrowser.enterDirectory();
                } else if (command == -3) {
                    // A false result from goBack closes the browser instead of moving up a
                    // directory.
                    if (!dirBrowser.goBack()) {
                        dirBrowser = null;
                        AppConfig.folderBrowserOpen = false;
                    }
                } else if (command == -5) {
                    AppConfig.folderBrowserOpen = false;
                    // Confirming takes the browser's current directory as the folder to load.
                    // DirectoryLoadTask runs on its own thread while pendingState 1 is shown.
                    AppConfig.selectedFolder = dirBrowser.getCurrentPath();
                    AppConfig.pendingState = 1;
                    new Thread(new DirectoryLoadTask(this)).start();
                } else if (command == -6) {
                    dirBrowser.reset();
                } else if (command == -7) {
                    dirBrowser = null;
                    AppConfig.folderBrowserOpen = false;
                }
            } else if (command == -1) {
                if (AppConfig.popupMenu.active) {
                    AppConfig.popupMenu.moveUp();
                } else {
                    // Single moves in a song list count toward the paging hint. Six of them
                    // without a pause long enough for hintTicks to pass 4 make the last block of
                    // tick show it.
                    if (mode == 2 || inCategory || inPlaylist || inFolder) {
                        idleTicks++;
                        showHint = true;
                        hintTicks = 0;
                    }
                    listView.previous();
                }
            } else if (command == -2) {
                if (AppConfig.popupMenu.active) {
                    AppConfig.popupMenu.moveDown();
                } else {
                    if (mode == 2 || inCategory || inPlaylist || inFolder) {
                        idleTicks++;
                        showHint = true;
                        hintTicks = 0;
                    }
                    listView.next();
                }
            } else if (command == 49) {
                // Key 1: page up
                if (!AppConfig.popupMenu.active && (mode == 2 || inCategory || inPlaylist || inFolder)) {
                    // Page up keeps the selection at least half a screen from the top. With 7
                    // visible rows (half 3) and 20 rows, index 10 goes to max(3, 3) = 3, index 18
                    // is first capped to 16 and goes to 9, and an index of 3 or less does nothing.
                    int half = listView.visibleRows >> 1;
                    int index;
                    if ((index = listView.getSelectedIndex()) > half) {
                        int target = index >= listView.items.size() - half ? listView.items.size() - half - 1 : index;
                        listView.setSelectedIndex(Math.max(half, target - listView.visibleRows));
                        showHint = true;
                        hintTicks = 0;
                    }
                }
            } else if (command == 51) {
                // Key 3: page down
                if (!AppConfig.popupMenu.active && (mode == 2 || inCategory || inPlaylist || inFolder)) {
                    // Page down stops half a screen before the end. With 7 visible rows and 20
                    // rows the limit is 16, so index 2 is raised to 3 and goes to 10, index 12
                    // goes to 16, and an index of 16 or more does nothing.
                    int half = listView.visibleRows >> 1;
                    int index;
                    if ((index = listView.getSelectedIndex()) < listView.items.size() - half - 1) {
                        int target = index < half ? half : index;
                        listView.setSelectedIndex(Math.min(listView.items.size() - half - 1, target + listView.visibleRows));
                        showHint = true;
                        hintTicks = 0;
                    }
                }
            } else {
                // With the menu closed, -6 builds the menu for the current mode and selection and
                // opens it.
                if (command == -6 && !AppConfig.popupMenu.active) {
                    setCommands(mode);
                    AppConfig.popupMenu.setActive(true);
                } else {
                    if (!AppConfig.popupMenu.active) {
                        switch (mode) {
                            case 1:
                                if (command == -5) {
                                    // Saves the root row so that backing out of the category
                                    // reselects it.
                                    pushHistory(listView.getSelectedIndex());
                                    switch (listView.getSelectedIndex()) {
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
                                            CommandHandler.showRecommendations();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            // All songs: -7 returns to the root menu. -5 plays the selected song,
                            // or on the back row acts like -7.
                            case 2:
                                if (command == -7) {
                                    popHistory();
                                    setMode(1);
                                    break;
                                } else if (command == -5) {
                                    if (canOpenItem()) {
                                        // In mode 2 currentList is "allmusic*" and the list kind
                                        // is 0, the pair enterMode and isCurrentList use for this
                                        // list.
                                        openList(currentList, 0);
                                    } else {
                                        popHistory();
                                        setMode(1);
                                    }
                                }
                                break;
                            case 3:
                            case 5:
                                // At the group-name level, -5 on a group sets the mode's flag,
                                // keeps the group name as currentList, saves the row, and rebuilds
                                // the list with that group's songs.
                                if (!inCategory && !inFolder) {
                                    if (command == -5) {
                                        if (canOpenItem()) {
                                            if (mode == 3) {
                                                inCategory = true;
                                            } else {
                                                inFolder = true;
                                            }
                                            currentList = listView.getSelectedItem().text;
                                            pushHistory(listView.getSelectedIndex());
                                            refresh();
                                        } else {
                                            setMode(1);
                                            popHistory();
                                        }
                                    } else if (command == -7) {
                                        setMode(1);
                                        popHistory();
                                    }
                                } else if (command == -7) {
                                    if (mode == 3) {
                                        inCategory = false;
                                    } else {
                                        inFolder = false;
                                    }
                                    refresh();
                                    popHistory();
                                } else if (command == -5) {
                                    if (canOpenItem()) {
                                        // Artist songs play as list kind 1 and folder songs as
                                        // kind 3, matching listKind in enterMode.
                                        openList(currentList, mode == 3 ? 1 : 3);
                                    } else {
                                        if (mode == 3) {
                                            inCategory = false;
                                        } else {
                                            inFolder = false;
                                        }
                                        refresh();
                                        popHistory();
                                    }
                                }
                                break;
                            case 4:
                                if (inPlaylist) {
                                    if (command == -7) {
                                        inPlaylist = false;
                                        refresh();
                                        popHistory();
                                    } else if (command == -5) {
                                        if (canOpenItem()) {
                                            openList(currentList, 2);
                                        } else {
                                            inPlaylist = false;
                                            refresh();
                                            popHistory();
                                        }
                                    }
                                } else if (command == -7) {
                                    setMode(1);
                                    popHistory();
                                } else {
                                    // The last row of the playlist-name list is always "新建播放列表",
                                    // since addBackItem inserts at the top. Confirming it opens
                                    // the save dialog with no song.
                                    if (listView.getSelectedIndex() == listView.items.size() - 1) {
                                        if (command == -5) {
                                            resetState();
                                            KuGouPlayer.canvas.showSaveDialog("自定义列表", null);
                                        }
                                    } else if (command == -5) {
                                        if (!canOpenItem()) {
                                            setMode(1);
                                            popHistory();
                                        } else {
                                            inPlaylist = true;
                                            currentList = listView.getSelectedItem().text;
                                            pushHistory(listView.getSelectedIndex());
                                            refresh();
                                        }
                                    }
                                }
                                break;
                        }
                    } else if (command != -5 && command != -6) {
                        if (command == -4 && AppConfig.popupMenu.currentItem().subLevel.children.size() > 0) {
                            AppConfig.popupMenu.enterGroup();
                        } else if (command == -3) {
                            AppConfig.popupMenu.goBack();
                        }
                    } else {
                        SingerItem item = AppConfig.popupMenu.currentItem();
                        // Confirm first tries to descend. When enterGroup returns false and the
                        // item is toggleable, its mark is toggled instead.
                        if (!AppConfig.popupMenu.enterGroup()) {
                            if (item.toggleable) {
                                AppConfig.popupMenu.toggleMark();
                            }
                        }
                    }
                }
            }
            // Cleared after handling, so each press acts exactly once.
            pendingCommand = 0;
        }

        // A key held for more than a few ticks starts repeating
        if (pendingKey != 0) {
            // The comparison uses the value before the increment, so the seventh tick after a
            // press turns it into heldKey. Repeats then start on the eighth tick.
            if (holdCount++ > 5) {
                heldKey = pendingKey;
                pendingKey = 0;
            }
        } else if (lastKey != 0) {
            lastKey = 0;
        } else if (heldKey != 0) {
            // One step per tick for a held key, routed in the same overlay order as single
            // presses. Only up, down and paging repeat.
            int held = heldKey;
            if (AppConfig.attributeDialogOpen) {
                if (held == -1) {
                    attributeDialog.scrollUp();
                } else if (held == -2) {
                    attributeDialog.scrollDown();
                }
            } else if (AppConfig.collectListOpen) {
                if (held == -1) {
                    collectList.moveUp();
                } else if (held == -2) {
                    collectList.moveDown();
                }
            } else if (AppConfig.folderBrowserOpen) {
                if (held == -1) {
                    dirBrowser.pathView.moveUp();
                } else if (held == -2) {
                    dirBrowser.pathView.moveDown();
                }
            } else if (held == -1) {
                if (AppConfig.popupMenu.active) {
                    AppConfig.popupMenu.moveUp();
                } else {
                    if (mode == 2 || inCategory || inPlaylist || inFolder) {
                        showHint = true;
                        hintTicks = 0;
                        // The paging hint is shown once per hold. releaseKey clears hintDisplayed.
                        if (!hintDisplayed) {
                            hintDisplayed = true;
                            MediaUtils.showMessage("1/3键上/下翻页", 30);
                        }
                    }
                    listView.previous();
                }
            } else if (held == -2) {
                if (AppConfig.popupMenu.active) {
                    AppConfig.popupMenu.moveDown();
                } else {
                    if (mode == 2 || inCategory || inPlaylist || inFolder) {
                        showHint = true;
                        hintTicks = 0;
                        if (!hintDisplayed) {
                            hintDisplayed = true;
                            MediaUtils.showMessage("1/3键上/下翻页", 30);
                        }
                    }
                    listView.next();
                }
            } else if (held == 49) {
                if (!AppConfig.popupMenu.active && (mode == 2 || inCategory || inPlaylist || inFolder)) {
                    int half = listView.visibleRows >> 1;
                    int index;
                    if ((index = listView.getSelectedIndex()) > half) {
                        int target = index >= listView.items.size() - half ? listView.items.size() - half - 1 : index;
                        listView.setSelectedIndex(Math.max(half, target - listView.visibleRows));
                        showHint = true;
                        hintTicks = 0;
                    }
                }
            } else {
                if (held == 51 && !AppConfig.popupMenu.active && (mode == 2 || inCategory || inPlaylist || inFolder)) {
                    int half = listView.visibleRows >> 1;
                    int index;
                    if ((index = listView.getSelectedIndex()) < listView.items.size() - half - 1) {
                        int target = index < half ? half : index;
                        listView.setSelectedIndex(Math.min(listView.items.size() - half - 1, target + listView.visibleRows));
                        showHint = true;
                        hintTicks = 0;
                    }
                }
            }
        }

        // The whole slide runs inside this tick, with a synchronous repaint per step. With a bar
        // width of 176 the step is 58, so the offsets 58, 116 and 174 are followed by a fourth
        // step that clamps to 176.
        while (scrolling) {
            int width = SkinLoader.listbarBg.getWidth();
            if (scrollLeft) {
                scrollOffset += width / scrollSteps;
                if (scrollOffset >= width) {
                    // Once the slide ends, the back buffer is marked for redraw and the offset is
                    // pinned to exactly one width.
                    AppConfig.backBufferDirty = true;
                    scrolling = false;
                    scrollOffset = width;
                }
            } else {
                scrollOffset -= width / scrollSteps;
                if (scrollOffset <= -width) {
                    AppConfig.backBufferDirty = true;
                    scrolling = false;
                    scrollOffset = -width;
                }
            }
            KuGouPlayer.canvas.repaint();
            KuGouPlayer.canvas.serviceRepaints();
        }

        // showHint lasts five ticks after the last move that set it. Expiry also resets the idle
        // count.
        if (showHint) {
            hintTicks++;
            if (hintTicks > 4) {
                showHint = false;
                idleTicks = 0;
                hintTicks = 0;
            }
        }

        // Six counted moves in one hint period show the paging message, then restart the count.
        if (idleTicks >= 6) {
            MediaUtils.showMessage("1/3键上/下翻页", 30);
            showHint = true;
            idleTicks = 0;
            hintTicks = 0;
        }
    }

    /**
     * Plays the selected row. If the row belongs to the active queue, selecting the current song
     * toggles playback and any other song plays at row minus one. If it belongs to another list,
     * the queue is switched to (name, kind) first, unless the selected song is the one already
     * playing.
     */
    private void openList(String name, int index) {
        System.out.println(new StringBuffer().append("lastList:").append(AppConfig.lastList).append(" currentList:").append(currentList).toString());
        SongInfo current = this.manager.currentTrack;
        if (isCurrentList(name, index)) {
            System.out.println("在同一个表");
            if (current != null && current.equals(getSongAt(listView.getSelectedIndex() - 1))) {
                this.manager.togglePlayback();
                return;
            }
            this.manager.playAt(listView.getSelectedIndex() - 1);
            // Saves the playlist state after playback switches to another song.
            SettingsStore.savePlaylistState(0L);
            return;
        }
        System.out.println("不在同一个表");
        // Outside the active queue, only a song that is both current and playing toggles. A paused
        // current song reloads the new queue and plays.
        if (current != null && current.equals(getSongAt(listView.getSelectedIndex() - 1)) && this.manager.playing) {
            this.manager.togglePlayback();
            return;
        }
        this.manager.selectQueue(name, index);
        this.manager.playAt(listView.getSelectedIndex() - 1);
        SettingsStore.savePlaylistState(0L);
    }

    /**
     * Called on key press. It queues the key for the next tick's single action, starts the hold
     * count and cancels any running repeat.
     */
    protected final void queueKey(int key) {
        this.pendingCommand = key;
        this.pendingKey = key;
        this.holdCount = 0;
        this.heldKey = 0;
    }

    /**
     * A press released before 5 ticks is marked in lastKey. All hold state is cleared, so
     * repeating stops at once.
     */
    protected final void releaseKey() {
        if (holdCount < 5) {
            lastKey = pendingKey;
        }
        hintDisplayed = false;
        heldKey = 0;
        holdCount = 0;
        pendingKey = 0;
    }

    /**
     * enterMode runs before mode is updated, so it can compare the target with the mode being left
     * when choosing the slide direction. Asking for the current mode does nothing, so use refresh
     * to rebuild it.
     */
    public final void setMode(int newMode) {
        if (newMode != this.mode) {
            enterMode(newMode);
            this.mode = newMode;
        }
    }

    /**
     * Rebuilds the current mode. In modes 3 to 5 the group flags then decide whether it shows
     * names or songs and which way it slides.
     */
    public final void refresh() {
        enterMode(mode);
    }

 /**
  * Builds the pop-up commands, starts a slide, refills listView from the library for the target
  * mode, and selects the playing row when the new list is the active queue.
  */
 private void enterMode(int target) {
    AppConfig.popupMenu.listener = this;
 
    setCommands(target);
    // Pick the slide direction from the mode being left
    switch(target) {
        case 1:
            // Returning to the root from any list slides with scrollLeft true. The first entry
            // from mode 0 has no slide.
            if(this.mode != 0 && this.mode != 1) 
                startScroll(true);   
            break;
   
        case 2:
            if(this.mode != 2) { 
                // Coming from the root slides the other way, as going deeper. Coming from another
                // category slides as going back.
                if(this.mode == 1) 
                    startScroll(false); 
                else
                    startScroll(true);   
            }
            break;
        case 3:
            if(this.mode != 3) {
                if(this.mode == 1) 
                    startScroll(false); 
                else
                    startScroll(true);     
                    
            } else {
                // On refresh inside mode 3, inCategory true means a group was just opened, so it
                // slides forward. False means the list is returning to names.
                if(inCategory)
                    startScroll(false); 
                else
                    startScroll(true);  
            }
            break;
        case 4:
            if(this.mode != 4) {
                if(this.mode == 1) 
                    startScroll(false); 
                else
                    startScroll(true);  
            } else if(inPlaylist) 
                startScroll(false); 
            else
                startScroll(true);  
            break;        
        case 5:
            if(this.mode != 5){
                if(this.mode == 1) 
                    startScroll(false);
                else
                    startScroll(true);
            } else {
                if(inFolder)
                    startScroll(false);
                else
                    startScroll(true);
            } 
        break;
    }   
    // Song lists turn showIndex on. Group, playlist and root lists leave it off.
    listView.showIndex = false;        
    // List kind for isCurrentList: 0 all songs, 1 artist, 2 playlist, 3 folder. The root keeps 0
    // but is excluded at the end.
    int listKind = 0;
    switch(target) {
        case 2: {
            listKind = 0;
            listView.clear();
            // "allmusic*" is the fixed name the all-songs list uses as currentList.
            currentList = "allmusic*";
            Vector tracks = this.manager.tracks;
            for(int i = 0; i < tracks.size(); i++) {
                SongInfo song = (SongInfo) tracks.elementAt(i);
                String path = song.getPath();
                // The label is the duration plus the upper-cased extension, so "a.mp3" gives
                // "MP3". A path with no dot has lastIndexOf -1, so the whole path is upper-cased.
                String ext = path.substring(path.lastIndexOf('.') + 1).toUpperCase();
                String label = new StringBuffer().append(MediaUtils.formatTime(song.duration)).append(" ").append(ext).toString();
                // A song row's text is its path, and the subtitle is the label.
                listView.addItem(new MenuItem(song.getPath(), label, null, null, null, null));
            }
            listView.showIndex = true;
            addBackItem();
            break;
        }
        case 3: {
            listKind = 1;
            Hashtable hashtable = this.manager.getArtistGroups();
            Vector vector;
            if(inCategory){
                // currentList must name a key of the artist table here, or the lookup yields null.
                vector = (Vector)hashtable.get(currentList);
                listView.clear();
                for(int i = 0; i < vector.size(); i++){
                    SongInfo song = (SongInfo) vector.elementAt(i);
                    String path = song.getPath();
                    String ext = path.substring(path.lastIndexOf('.') + 1).toUpperCase();
                    String label = new StringBuffer().append(MediaUtils.formatTime(song.duration)).append(" ").append(ext).toString();
                    listView.addItem(new MenuItem(song.getPath(), label, null, null, null, null));
                }
                listView.showIndex = true;
            } else {
                listView.clear();
                vector = MediaUtils.keysToVector(hashtable);
                int found= 0;
                int unknownCount = 0;
                for(int i = 0; i < vector.size(); i++){
                    String key = (String)vector.elementAt(i);
                    int size = ((Vector)hashtable.get(key)).size();
                  // The unidentified group is always listed last
                  if(key.equals("未标识")){
                        // Holds the unidentified group back so that it is added after every other
                        // artist.
                        found = 1;
                        unknownCount = size;
                    } else {
                      listView.addItem(new MenuItem(key, new StringBuffer().append("共:").append(size).append("首歌曲").toString(), null, null, null, null));
                    }
                }
                if(found != 0)
                    listView.addItem(new MenuItem("未标识", new StringBuffer().append("共:").append(unknownCount).append("首歌曲").toString(), null, null, null, null));
            }                
            addBackItem();
            // Only the key vector built at the name level is emptied. Inside a group the vector is
            // the library's own song list and is left intact.
            if(!inCategory)
                vector.removeAllElements();
            break;
        }
        case 4: {
            listKind = 2;
            Hashtable playlists = this.manager.playlists;
            Vector vector;
            if(inPlaylist) {
                vector = (Vector)playlists.get(currentList);
                listView.clear();
                for(int i = 0; i < vector.size(); i++) {
                    SongInfo song = (SongInfo) vector.elementAt(i);
                    String path = song.getPath();
                    String ext = path.substring(path.lastIndexOf('.') + 1).toUpperCase();
                    String label = new StringBuffer().append(MediaUtils.formatTime(song.duration)).append(" ").append(ext).toString();
                    listView.addItem(new MenuItem(song.getPath(), label, null, null, null, null));
                }
                listView.showIndex = true;    
            } else {
                listView.clear();
                vector = MediaUtils.keysToVector(playlists);
                for(int i = 0; i < vector.size(); i++) {
                    String key = (String)vector.elementAt(i);
                    int size = ((Vector)playlists.get(key)).size();
                    listView.addItem(new MenuItem(key, new StringBuffer().append("共:").append(size).append("首歌曲").toString(), null, null, null, null));
                }
                // This row stays last after the back row is inserted, and setCommands and tick
                // find it by that position or by its text.
                listView.addItem(new MenuItem("新建播放列表", null, null, null, null, null));
            }     
            addBackItem();
            if(!inPlaylist)
                vector.removeAllElements();
            break;
        }
        case 5: {
            listKind = 3;
            Hashtable hashtable = this.manager.getFolderGroups();
            Vector vector;
            if(inFolder) {
                vector = (Vector)hashtable.get(currentList);
                listView.clear();
                for(int i = 0; i < vector.size(); i++) {
                    SongInfo song = (SongInfo) vector.elementAt(i);
                    String path = song.getPath();
                    String ext = path.substring(path.lastIndexOf('.') + 1).toUpperCase();
                    String label = new StringBuffer().append(MediaUtils.formatTime(song.duration)).append(" ").append(ext).toString();
                    listView.addItem(new MenuItem(song.getPath(), label, null, null, null, null));
                }
                listView.showIndex = true;
            } else {
                listView.clear();
                vector = MediaUtils.keysToVector(hashtable);
                for(int i = 0; i < vector.size(); i++) {
                    String key = (String)vector.elementAt(i);
                    int size = ((Vector)hashtable.get(key)).size();
                    listView.addItem(new MenuItem(key, new StringBuffer().append("共:").append(size).append("首").toString(), null, null, null, null));
                }
            }
            addBackItem();
            if(!inFolder)
                vector.removeAllElements();
            break;
        }
        case 1:
            // The root menu has no back row. Its subtitles come from the song and playlist counts
            // in AppConfig and the size of the artist table.
            inCategory = false;
            inPlaylist = false;
            inFolder = false;
            listView.clear();
            for(int i = 0; i < categoryMenuNames.length; i++)  {
                String s = "";
                switch(i) {
                    case 0:
                        s = new StringBuffer().append("共").append(AppConfig.songCount).append("首歌曲").toString();
                        break;
                    case 1:
                        s = new StringBuffer().append("共").append(manager.getArtistGroups().size()).append("个歌手").toString();
                        break;
                    case 3:
                        s = "曲目所在的文件夹";
                        break;
                    case 2:
                        s = new StringBuffer().append("共").append(AppConfig.playlistCount).append("个播放列表").toString();
                        break;
                    case 4:
                        s = "热门软件,门户和信息大全";
                        break;
                }
                listView.addItem(new MenuItem(categoryMenuNames[i], s, null, null, null, null));
            }
            break;
        }   
    // Selects the playing song when this list is the active queue. max keeps the selection off the
    // back row, so a currentIndex of -1 gives row 1 instead of 0.
    if(target != 1 && isCurrentList(currentList, listKind))
        listView.setSelectedIndex(Math.max(1, manager.currentIndex + 1));
    // Suggests a collection after the old rows and temporary vectors are dropped.
    System.gc();
    return;
}

 
    /**
     * Handles pop-up menu results. "backto root" does nothing beyond resetting key state, and
     * "toggle mark" syncs check states. "into" runs the chosen item by its name and then always
     * passes that name to CommandHandler.runPlayerCommand as well.
     */
    public final void onResponse(String response, SingerItem item) {
        resetState();
        if (!response.equals("backto root")) {
            if (response.equals("toggle mark")) {
                CommandHandler.syncCheckStates(item);
                return;
            }
            if (response.equals("into")) {
                String command = item.name;
                if (command.equals("设置为彩铃")) {
                    AppConfig.popupMenu.setActive(false);
                    CommandHandler.applyRingtone(getSongAt(listView.getSelectedIndex() - 1));
                } else if (command.equals("歌曲重命名")) {
                    // With gb2312FileNames off, rename goes to a settings page instead of the form.
                    if (!AppConfig.gb2312FileNames) {
                        AppConfig.dialogQueue.addPreset(6);
                    } else {
                        SongInfo song = getSongAt(listView.getSelectedIndex() - 1);
                        // Renaming the playing file first stops playback, clears lastIndex, saves
                        // state, and hides the lyrics and avatar.
                        if (this.manager.currentTrack == song) {
                            this.manager.stopPlayer();
                            AppConfig.lastIndex = -1;
                            SettingsStore.savePlaylistState(0L);
                            AppConfig.lyricService.setVisible(false);
                            AppConfig.avatarLoader.clearImage();
                        }
                        resetState();
                        PlayerCanvas canvas = KuGouPlayer.canvas;
                        if (song != null) {
                            canvas.pendingForm = new Form("文件重命名");
                            // Field capacity is 30 characters, or the name's length when longer: a
                            // 42-character name gives 42, a 12-character name gives 30.
                            int fieldWidth = song.getName() != null && song.getName().length() >= 30 ? song.getName().length() : 30;
                            TextField field = new TextField("文件名:", song.getName(), fieldWidth, TextField.ANY);
                            field.addCommand(new Command("确定", Command.OK, 0));
                            field.addCommand(new Command("取消", Command.BACK, 0));
                            // RenameCommandListener handles the OK and cancel commands of the
                            // field, with the canvas, field and song it needs.
                            field.setItemCommandListener(new RenameCommandListener(canvas, field, song));
                            canvas.pendingForm.append(field);
                            canvas.resetState();
                            // The form replaces the canvas on the display until its listener acts.
                            KuGouPlayer.display.setCurrent(canvas.pendingForm);
                        }
                    }
                } else if (command.equals("列表重命名")) {
                    resetState();
                    AppConfig.popupMenu.setActive(false);
                    PlayerCanvas canvas = KuGouPlayer.canvas;
                    // The field shows MediaUtils.getFileName of the row text, while the listener
                    // gets the full row text as the list to rename.
                    String listName = listView.getSelectedItem().text;
                    canvas.pendingForm = new Form("列表重命名");
                    String fileName = MediaUtils.getFileName(listName);
                    int fieldWidth = fileName != null && fileName.length() >= 30 ? fileName.length() : 30;
                    TextField field = new TextField("文件名:", fileName, fieldWidth, TextField.ANY);
                    field.addCommand(new Command("确定", Command.OK, 0));
                    field.addCommand(new Command("取消", Command.BACK, 0));
                    field.setItemCommandListener(new RenameListListener(canvas, field, listName));
                    canvas.pendingForm.append(field);
                    canvas.resetState();
                    KuGouPlayer.display.setCurrent(canvas.pendingForm);
                } else if (command.equals("删除列表")) {
                    AppConfig.popupMenu.setActive(false);
                    String listName = listView.getSelectedItem().text;
                    // pendingState 4 is set while DeleteListTask removes the list on its own
                    // thread.
                    AppConfig.pendingState = 4;
                    new Thread(new DeleteListTask(this, listName)).start();
                } else if (command.equals("新建列表")) {
                    resetState();
                    AppConfig.popupMenu.setActive(false);
                    KuGouPlayer.canvas.showSaveDialog("自定义列表", null);
                } else if (command.equals("收藏到列表")) {
                    AppConfig.popupMenu.setActive(false);
                    // Entries are the playlist names in Hashtable order, followed by 创建新列表; tick
                    // relies on that last position. Setting collectListOpen routes keys to this list.
                    collectList = new TextList("收藏列表", 3);
                    Enumeration enumeration = this.manager.playlists.keys();
                    while (enumeration.hasMoreElements()) {
                        collectList.addEntry((String) enumeration.nextElement(), null);
                    }
                    collectList.addEntry("创建新列表", null);
                    collectList.scrollbarShown = true;
                    AppConfig.collectListOpen = true;
                } else if (command.equals("移出当前列表")) {
                    AppConfig.popupMenu.setActive(false);
                    System.out.println(currentList);
                    String listName = MediaUtils.getFileName(listView.getSelectedItem().text);
                    // Removes the song at row minus one from the open playlist, then the same row
                    // from the view. The two stay aligned only because row equals index plus one.
                    manager.removeFromPlaylist((SongInfo) manager.getPlaylist(currentList).elementAt(listView.getSelectedIndex() - 1), currentList);
                    listView.removeItem(listView.getSelectedIndex());
                    AppConfig.dialogQueue.addItem(new AlertDialog("操作成功", new StringBuffer().append(listName).append("\n已被移出列表 ").append(MediaUtils.getFileName(currentList)).toString(), "确定", null, SkinLoader.messageboxValues[0]));
                } else if (!command.equals("下载歌词") && !command.equals("下载本曲歌词")) {
                    if (command.equals("移出音乐库")) {
                        SongInfo song = getSongAt(listView.getSelectedIndex() - 1);
                        AppConfig.popupMenu.setActive(false);
                        // Removing the playing song hides its lyrics and avatar but does not stop
                        // the player here.
                        if (manager.currentTrack == song) {
                            AppConfig.lyricService.setVisible(false);
                            AppConfig.avatarLoader.clearImage();
                        }
                        System.out.println(new StringBuffer().append("filename:").append(song.getPath()).toString());
                        manager.removeTrack(song);
                        listView.removeItem(listView.getSelectedIndex());
                        SettingsStore.savePlaylistState(0L);
                        // Regroups for the category being viewed. The returned table is not used.
                        if (mode == 3) {
                            manager.getArtistGroups();
                        } else if (mode == 5) {
                            manager.getFolderGroups();
                        }
                        // When only the back row is left, the emptied group is closed and the
                        // names are rebuilt.
                        if (listView.items.size() <= 1) {
                            if (mode == 3) {
                                inCategory = false;
                            } else if (mode == 5) {
                                inFolder = false;
                            }
                            refresh();
                        }
                        AppConfig.backBufferDirty = true;
                        AppConfig.dialogQueue.addItem(new AlertDialog("操作成功", new StringBuffer().append(song.getName()).append("\n已被移出音乐库").toString(), "确定", null, SkinLoader.messageboxValues[0]));
                        System.out.println(new StringBuffer().append("歌曲被移除:").append(song.title).toString());
                    } else if (command.equals("属性")) {
                        AppConfig.popupMenu.setActive(false);
                        // Load mode 0 is the menu's request.
                        showAttributes(getSongAt(listView.getSelectedIndex() - 1), true, 0);
                    } else if (command.equals("全部更新")) {
                        // A full rescan stops playback, clears the lyrics, avatar and menu, then
                        // runs StartupTask on a thread while pendingState 1 is shown.
                        manager.stopPlayer();
                        AppConfig.lyricService.setVisible(false);
                        AppConfig.avatarLoader.clearImage();
                        AppConfig.popupMenu.setActive(false);
                        AppConfig.pendingState = 1;
                        new Thread(new StartupTask(this)).start();
                    } else if (command.equals("指定目录")) {
                        AppConfig.popupMenu.setActive(false);
                        // Setting folderBrowserOpen routes keys to the directory browser in tick.
                        AppConfig.folderBrowserOpen = true;
                        dirBrowser = new FileBrowser("指定目录");
                        // Shows the left/right navigation hint for 50.
                        MediaUtils.showMessage("←上级/→下级", 50);
                    } else if (command.equals("添加歌曲")) {
                        AppConfig.popupMenu.setActive(false);
                        AppConfig.folderBrowserOpen = true;
                        dirBrowser = new FileBrowser("添加歌曲");
                    } else if (command.equals("歌曲名排序")) {
                        AppConfig.popupMenu.setActive(false);
                        // Sorts the library, resets the player on a thread with pendingState 3,
                        // and rebuilds the visible list at once.
                        manager.sortByName();
                        AppConfig.pendingState = 3;
                        new Thread(new PlayerResetTask(this)).start();
                        refresh();
                    } else if (command.equals("歌手名排序")) {
                        AppConfig.popupMenu.setActive(false);
                        manager.sortByArtist();
                        AppConfig.pendingState = 3;
                        new Thread(new PlayerResetTask(this)).start();
                        refresh();
                    }
                } else {
                    SongInfo song = getSongAt(listView.getSelectedIndex() - 1);
                    // The playing song uses the player's duration with mode 1. Any other song uses
                    // its stored duration with mode 2.
                    if (this.manager.currentTrack == song) {
                        AppConfig.lyricService.fetchLyric(song, this.manager.getDuration(), AppConfig.lyricType, 1);
                    } else {
                        AppConfig.lyricService.fetchLyric(song, song.duration, AppConfig.lyricType, 2);
                    }
                }
                CommandHandler.runPlayerCommand(command, manager);
            }
        }
    }

    /**
     * Loads a song's details and opens the attribute dialog. attributeDialogOpen is cleared first so no keys
     * reach an old dialog during loading. pendingState 2 is painted synchronously before the
     * blocking load. Load mode 0 comes from the menu, and 1 from the dialog's refresh key.
     */
    private void showAttributes(SongInfo song, boolean flag, int loadMode) {
        AppConfig.attributeDialogOpen = false;
        // A null song returns before pendingState is touched, leaving no dialog open.
        if (song == null) {
            return;
        }
        boolean ok = false;
        AppConfig.pendingState = 2;
        KuGouPlayer.canvas.repaint();
        KuGouPlayer.canvas.serviceRepaints();
        try {
            switch (loadMode) {
                case 0:
                    ok = song.loadInfo(false, true, false, 0);
                    break;
                case 1:
                    ok = song.loadInfo(false, false, true, 1);
                    break;
                case 2:
                    ok = song.loadInfo(false, true, true, 2);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // A failed load resets pendingState and queues preset 2, then the dialog is still
            // built from whatever fields the song holds.
            e.printStackTrace();
            AppConfig.pendingState = 0;
            AppConfig.dialogQueue.addPreset(2);
        }
        StringBuffer buffer = new StringBuffer().append("").append("文件名:");
        String fileName;
        if (song.title == null) {
            fileName = "";
        } else {
            fileName = song.title;
        }
        String fileLine = buffer.append(fileName).toString();
        StringBuffer buffer1 = new StringBuffer().append(fileLine).append("\n持续时间 [min:sec]:");
        String durationLine = buffer1.append(MediaUtils.formatTime(song.duration)).toString();
        StringBuffer buffer2 = new StringBuffer().append(durationLine).append("\n文件大小 [字节]:");
        String sizeText;
        // A size, bit rate or sample rate of -1 is shown as an empty value. A null title, channel
        // or path is shown as empty text.
        if (song.size == -1L) {
            sizeText = "";
        } else {
            StringBuffer buffer3 = new StringBuffer().append("");
            sizeText = buffer3.append(song.size).toString();
        }
        String sizeLine = buffer2.append(sizeText).toString();
        StringBuffer buffer3 = new StringBuffer().append(sizeLine).append("\n比特率 [kbit/s]:");
        String bitRateText;
        if (song.bitRate == -1) {
            bitRateText = "";
        } else {
            StringBuffer buffer4 = new StringBuffer().append("");
            bitRateText = buffer4.append(song.bitRate).toString();
        }
        String bitRateLine = buffer3.append(bitRateText).toString();
        StringBuffer buffer4 = new StringBuffer().append(bitRateLine).append("\n波特率 [Hz]:");
        String sampleRateText;
        if (song.sampleRate == -1) {
            sampleRateText = "";
        } else {
            StringBuffer buffer5 = new StringBuffer().append("");
            sampleRateText = buffer5.append(song.sampleRate).toString();
        }
        String sampleRateLine = buffer4.append(sampleRateText).toString();
        StringBuffer buffer5 = new StringBuffer().append(sampleRateLine).append("\n通道:");
        String channelText;
        if (song.channelMode == null) {
            channelText = "";
        } else {
            channelText = song.channelMode;
        }
        String channelLine = buffer5.append(channelText).toString();
        String pathLine = new StringBuffer().append(channelLine).append("\n路径:").append(song.getPath() == null ? "" : song.getPath()).toString();
        attributeDialog = new AlertDialog("属性", pathLine, "刷新", "返回", SkinLoader.messageboxValues[0]);
        AppConfig.pendingState = 0;
        AppConfig.attributeDialogOpen = true;
        if (ok) {
            // After a successful load with singer still null, the song is added to the artist
            // groups and a notice is shown. attributeDialogOpen is cleared so the list gets keys again.
            if (song.singer == null) {
                manager.addToArtistGroup(song);
                AppConfig.attributeDialogOpen = false;
                StringBuffer buffer6 = new StringBuffer().append("歌手分类已更新\n").append(song.getName()).append("被分类到");
                String resultText = buffer6.append(song.artist).toString();
                AppConfig.dialogQueue.addItem(new AlertDialog("提示", resultText, "确定", null, SkinLoader.messageboxValues[0]));
            }
        }
    }

    /**
     * Maps a song index in the current mode's source to a SongInfo. Callers pass the row minus
     * one. Modes 0 and 1 return null.
     */
    private SongInfo getSongAt(int index) {
        System.out.println(new StringBuffer().append("lsit:").append(currentList).toString());
        switch (mode) {
            case 2: {
                return (SongInfo) manager.tracks.elementAt(index);
            }
            case 3: {
                // When byArtist is null an empty Vector is used, so elementAt throws
                // ArrayIndexOutOfBoundsException for any index.
                return (SongInfo) (manager.byArtist == null ? new Vector<>(0) : (Vector) manager.byArtist.get(currentList)).elementAt(index);
            }
            case 4:
                return (SongInfo) manager.getPlaylist(currentList).elementAt(index);
            case 5:
                return (SongInfo) this.manager.getFolderGroup(currentList).elementAt(index);
            default:
                return null;
        }
    }

    /**
     * False for an empty list or when the back row is selected. Callers then treat confirm as
     * going back.
     */
    private boolean canOpenItem() {
        if (listView.items.size() > 0 && !listView.getSelectedItem().text.equals("返回")) {
            return true;
        }
        return false;
    }
    /**
     * Inserts the back row at the top and selects row 1, the first real entry.
     */
    private void addBackItem() {
   
        listView.insertItem(new MenuItem("返回", null, null, null, null, null), 0);
        listView.setSelectedIndex(1);
    }

    private void pushHistory(int index) {
        System.out.println(new StringBuffer().append("记录:").append(index).toString());
        // Pushes beyond three levels are dropped without notice.
        if (historyDepth < 3) {
            historyStack[historyDepth++] = index;
        }
    }
   
    
    /**
     * Restores the last saved row and zeroes its slot. With nothing saved it leaves the selection
     * alone.
     */
    private void popHistory() {
        if (historyDepth > 0) {
            System.out.println(new StringBuffer().append("返回:").append(historyStack[historyDepth - 1]).toString());
            listView.setSelectedIndex(historyStack[--historyDepth]);
            historyStack[historyDepth] = 0;
            System.out.println(listView.getSelectedIndex());
            return;
        }
        historyDepth = 0;
    }
    

    /**
     * True when name and list kind match AppConfig.lastList and lastListKind. Kinds: 0 all songs, 1
     * artist, 2 playlist, 3 folder. enterMode and openList must use the same numbers.
     */
    private static boolean isCurrentList(String name, int index) {
        // AppConfig.lastList must be non-null, since equals is called on it.
        if (AppConfig.lastList.equals(name) && AppConfig.lastListKind == index) {
            return true;
        }
        return false;
    }
   // Keeps a copy of the current list to slide out while the new one slides in
   private void startScroll(boolean left) {
        slideView = new ScrollableList(listView);
        scrollOffset = 0;
        scrolling = true;
        scrollLeft = left;
    }

 

    public final int getMode() {
        return mode;
    }
 
    /**
     * Cancels queued, held and released keys and clears the hint. It is called on show and hide
     * and before dialogs or forms, so a held key cannot repeat into them.
     */
    private void resetState() {
        holdCount = 0;
        heldKey = 0;
        lastKey = 0;
        pendingCommand = 0;
        pendingKey = 0;
        showHint = false;
        idleTicks = 0;
        hintTicks = 0;
    }
    
    /**
     * Static accessors that give other classes this screen's private state, such as the library,
     * the browser and the list.
     */
    static PlaylistManager getLibrary(SongListScreen screen) {
        return screen.manager;
    }
    
    static FileBrowser getBrowser(SongListScreen screen) {
        return screen.dirBrowser;
    }
    
    /**
     * Sets historyDepth to 1 and returns it.
     */
    static int resetHistoryDepth(SongListScreen screen, int depth) {
        return screen.historyDepth = 1;
    }
    
    static ScrollableList getListView(SongListScreen screen) {
        return screen.listView;
    }

}
