/*
 * Draws a menu row of an icon followed by the file base name of its label. Static routines turn
 * numeric menu command codes into changes to shared AppConfig state and calls on a
 * PlaylistManager. dispatchAction handles the view and skin codes, reloading through
 * AppConfig.avatarLoader when a current track or saved position exists. dispatchCommand handles
 * sorting, skipping, seeking, volume, play modes, view modes and full-page requests. toggleGroup
 * keeps AppConfig.menuEnabled, indexed by where an item's id sits in AppConfig.optionIds, in step
 * with items of a multi-select or single-select group. Unknown codes fall to default and change
 * nothing.
 */
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class ImageTextButton {
    /**
     * 构造方法
     */
    public ImageTextButton(ScrollMenu parentList, String label, Image image) {
        text = label;
        icon = image;
        font = UiResources.font;
        color = 0x000000;
        checked = false;
    }

    /**
     * 绘制图片按钮到form指定的x,y坐标第一
     */
    public final void paint(int xpos, int ypos, Graphics graphics) {
        // Text starts at xpos and moves right by the icon width when an icon is present, so a
        // 16-wide icon at x 10 puts the text at x 26.
        int txtXpos = xpos;
        //如果图片不为空，则绘制图片到指定坐标
        if (icon != null) {
            graphics.drawImage(icon, xpos, ypos, Graphics.TOP | Graphics.LEFT);
            //调整字符串位置
            txtXpos += icon.getWidth();
        }
        //绘制字符串
        if (text != null) {
            graphics.setFont(font);
            graphics.setColor(color);
            // Only the label's file base name from AppUtils.getFileBaseName is drawn, not the full
            // stored text.
            graphics.drawString(AppUtils.getFileBaseName(text), txtXpos, ypos, Graphics.TOP | Graphics.LEFT);
        }
    }

    public ImageTextButton() {}

    /**
     * 处理播放列表相关的菜单动作
     */
    public static void dispatchAction(int command, PlaylistManager playback) {
        switch (command) {
            // Action commands are fixed menu codes; each hides the player panel or changes skin
            // before loading.
            case 6:
                // Code 6 loads for the current track with its duration, the current skin id and 1;
                // with no track only the panel is hidden.
                AppConfig.playerCore.setVisible(false);
                if (playback.current != null) {
                    AppConfig.avatarLoader.load(
                            playback.current,
                            playback.getDuration(),
                            AppConfig.skinId, 1);
                }
                break;
            case 29:
                AppConfig.playerCore.setVisible(false);
                if (playback.current != null) {
                    // Code 29 shows the current track on the shared screen, and is skipped when
                    // none is set.
                    KuGouPlayer.screen.showTrack(playback.current);
                }
                break;
            case 37:
                // Codes 37, 49 and 54 switch to skin 1, 0 and 2. An unchanged skin does nothing,
                // and a reload happens only when lastPosition is not -1.
                if (AppConfig.skinId != 1) {
                    AppConfig.skinId = 1;
                    // Marks the loader not ready before any reload; code 54 skips this step.
                    AppConfig.avatarLoader.setReady(false);
                    if (AppConfig.lastPosition != -1) {
                        AppConfig.avatarLoader.load(
                                playback.current,
                                playback.getDuration(),
                                AppConfig.skinId, 1);
                    }
                }
                break;
            case 49:
                if (AppConfig.skinId != 0) {
                    AppConfig.skinId = 0;
                    AppConfig.avatarLoader.setReady(false);
                    if (AppConfig.lastPosition != -1) {
                        AppConfig.avatarLoader.load(
                                playback.current,
                                playback.getDuration(),
                                AppConfig.skinId, 1);
                    }
                }
                break;
            case 53:
                AppConfig.alternateMode = !AppConfig.alternateMode;
                break;
            case 54:
                if (AppConfig.skinId != 2) {
                    AppConfig.skinId = 2;
                    if (AppConfig.lastPosition != -1) {
                        AppConfig.avatarLoader.load(
                                playback.current,
                                playback.getDuration(),
                                AppConfig.skinId, 1);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 分派命令
     *
     * @param command  命令编号
     * @param playback 播放列表
     */
    public static void dispatchCommand(int command, PlaylistManager playback) {
        switch (command) {
            case 0:
                // Codes 0 and 1 set sortOrder to the opposite number: 0 gives 1 and 1 gives 0.
                AppConfig.sortOrder = 1;
                break;
            case 1:
                AppConfig.sortOrder = 0;
                break;
            case 2:
                //上一曲
                if (!AppConfig.isPinned) {
                    playback.syncNavIndex();
                    AppConfig.skipDebounceTicks = 0;
                }
                // lineCount is 0 for a backward skip and 1 for a forward one, and is set before
                // the playlist moves.
                AppConfig.lineCount = 0;
                playback.previousTrack();
                AppConfig.isPinned = true;
                break;
            case 4:
                //下一曲
                if (!AppConfig.isPinned) {
                    playback.syncNavIndex();
                    AppConfig.skipDebounceTicks = 0;
                }
                AppConfig.lineCount = 1;
                playback.nextTrack();
                AppConfig.isPinned = true;
                break;
            case 10:
                // Play-mode codes map as 17 to 0, 64 to 1, 10 to 2 and 59 to 3.
                playback.setPlayMode(2);
                break;
            case 12:
                AppConfig.playerCore.setVisible(false);
                // Codes 26, 19 and 12 hide the panel and request full page 0, 1 and 2 through
                // fullPageIndex and fullPageRequested.
                AppConfig.fullPageIndex = 2;
                AppConfig.fullPageRequested = true;
                break;
            case 13:
                AppConfig.viewMode = 2;
                break;
            case 17:
                playback.setPlayMode(0);
                break;
            case 18:
                AppConfig.autoPlay = !AppConfig.autoPlay;
                break;
            case 19:
                AppConfig.playerCore.setVisible(false);
                AppConfig.fullPageIndex = 1;
                AppConfig.fullPageRequested = true;
                break;
            case 24: {
                //快进
                long diff = 4000000L;
                // Seeking is done only when the player is neither closed nor unrealized.
                if (playback.player != null && playback.player.getState() != Player.CLOSED && playback.player.getState() != Player.UNREALIZED)
                    try {
                        long crTime = playback.player.getMediaTime();
                        // A forward seek happens only if it lands before the end: at 118 s of a
                        // 120 s track nothing moves. An unknown duration of -1 also blocks it.
                        if (crTime + diff < playback.player.getDuration()) {
                            playback.player.setMediaTime(crTime + diff);
                        }
                    } catch (Exception ex) {
                        // Player errors are printed and swallowed, so the command still completes.
                        ex.printStackTrace();
                    }
                break;
            }
            case 25: {
                //快退
                long diff = 4000000L;
                if (playback.player != null && playback.player.getState() != Player.CLOSED && playback.player.getState() != Player.UNREALIZED)
                    try {
                        long crTime = playback.player.getMediaTime();
                        if (crTime - diff < 0) {
                            // Rewinding past the start, for example from 2 s, asks for -1, which
                            // the player clips to 0.
                            playback.player.setMediaTime(-1);
                        } else {
                            playback.player.setMediaTime(crTime - diff);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                // Only the rewind records the new position into resumePosition, and it does so
                // even when the player could not be sought.
                AppConfig.resumePosition = playback.getPosition();
                break;
            }
            case 26:
                AppConfig.playerCore.setVisible(false);
                AppConfig.fullPageIndex = 0;
                AppConfig.fullPageRequested = true;
                break;
            case 27:
                AppConfig.viewMode = 1;
                break;
            case 30:
                playback.togglePlayback();
                break;
            case 42:
                AppConfig.playerCore.setVisible(false);
                // Code 42 swaps the canvas for a paged view of basic text 61 and shows status text
                // 13 on a timer of 50, then marks the app busy.
                AppConfig.canvasView = new PagedText(AppConfig.basicTexts[61]);
                AppUtils.startTimedStatus(AppConfig.statusTexts[13], 50);
                AppConfig.isBusy = true;
                AppConfig.fullRedraw = true;
                break;
            case 44:
                AppConfig.viewMode = 0;
                break;
            case 46:
                // When night mode is on, code 46 switches it off, clears isFirstRun, mirrors false
                // into menuEnabled[14] and toggles child 4 of the current menu group. Otherwise it
                // goes online with a full redraw.
                if (AppConfig.isNightMode) {
                    AppConfig.isNightMode = false;
                    AppConfig.isFirstRun = false;
                    AppConfig.menuEnabled[14] = AppConfig.isNightMode;
                    toggleGroup(AppConfig.playerCore.currentGroup.getChild(4));
                } else {
                    AppConfig.bufferFrozen = false;
                    AppConfig.playerCore.setVisible(false);
                    AppConfig.isOnline = true;
                    AppConfig.fullRedraw = true;
                    // Clock digits are captured only while menuEnabled[14] is false.
                    if (!AppConfig.menuEnabled[14]) {
                        //记录当前时间的各位数字
                        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                        KuGouPlayer.screen.timeDigits = new int[4];
                        int hour;
                        // Hour and minute are each split into tens and units: 9:05 gives 0,9,0,5
                        // and 14:37 gives 1,4,3,7.
                        if ((hour = calendar.get(Calendar.HOUR_OF_DAY)) < 10) {
                            KuGouPlayer.screen.timeDigits[0] = 0;
                            KuGouPlayer.screen.timeDigits[1] = hour;
                        } else {
                            KuGouPlayer.screen.timeDigits[0] = hour / 10;
                            KuGouPlayer.screen.timeDigits[1] = hour % 10;
                        }
                        int minute;
                        if ((minute = calendar.get(Calendar.MINUTE)) < 10) {
                            KuGouPlayer.screen.timeDigits[2] = 0;
                            KuGouPlayer.screen.timeDigits[3] = minute;
                        } else {
                            KuGouPlayer.screen.timeDigits[2] = minute / 10;
                            KuGouPlayer.screen.timeDigits[3] = minute % 10;
                        }
                    }
                }
                break;
            case 56:
                AppConfig.playerCore.setVisible(false);
                AppConfig.menuScreen.setState(12);
                break;
            case 59:
                playback.setPlayMode(3);
                break;
            case 62:
                // Volume goes up or down by 10 and is kept within 0..100.
                AppConfig.volume = Math.min(100, AppConfig.volume + 10);
                playback.setVolume(AppConfig.volume);
                // At 95 the step up gives 100, and at 5 the step down gives 0; isLocked is set
                // after either change.
                AppConfig.isLocked = true;
                break;
            case 63:
                AppConfig.volume = Math.max(0, AppConfig.volume - 10);
                playback.setVolume(AppConfig.volume);
                AppConfig.isLocked = true;
                break;
            case 64:
                playback.setPlayMode(1);
                break;
            case 65:
                // Code 65 only hides the panel.
                AppConfig.playerCore.setVisible(false);
                break;
            default:
                break;
        }
    }

    /**
     * 切换菜单项的选中状态，单选组中会取消其他项的选中
     */
    public static void toggleGroup(MenuItem node) {
        // nodeID starts at 0, so an id missing from AppConfig.optionIds makes the code use
        // menuEnabled[0].
        int nodeID = 0;
        byte id = node.id;
        final TreeNode group = node.parent;
        // A node without a parent group changes nothing.
        if (group != null) {
            // In a multi-select group only the node's own flag flips, and item states are left
            // alone.
            if (group.multiSelect) {
                for (int i = 0; i < AppConfig.optionIds.length; i++) {
                    if (AppConfig.optionIds[i] == id) {
                        nodeID = i;
                        break;
                    }
                }
                AppConfig.menuEnabled[nodeID] = !AppConfig.menuEnabled[nodeID];
            } else {
                boolean selected = false;
                final Vector items = group.items;
                final int groupLength = items.size();
                for (int i = 0; i < groupLength; i++) {
                    final MenuItem item = (MenuItem) items.elementAt(i);
                    // Every other checked item loses its menuEnabled flag and is toggled until
                    // dirty is false; the node's index is found in the same pass.
                    if (item != node && item.checked) {
                        selected = true;
                        for (int j = 0; j < AppConfig.optionIds.length; j++) {
                            if (AppConfig.optionIds[j] == item.id)
                                AppConfig.menuEnabled[j] = false;

                            if (AppConfig.optionIds[j] == node.id)
                                nodeID = j;
                        }
                        while (item.dirty) {
                            item.toggle();
                        }
                    }
                }// for end

                // If another item was checked, the node is forced on: its flag becomes true and it
                // is toggled until dirty is true.
                if (selected) {
                    AppConfig.menuEnabled[nodeID] = true;
                    while (!node.dirty) {
                        node.toggle();
                    }
                    return;
                }

                // With no other item checked, the node's flag simply copies its current dirty
                // value.
                for (int i = 0; i < AppConfig.optionIds.length; i++) {
                    if (AppConfig.optionIds[i] == node.id)
                        nodeID = i;
                }
                AppConfig.menuEnabled[nodeID] = node.dirty;
            }
        }
    }

    //初始化字符串及其两边的图片
    String text;
    /**
     * When null, nothing is drawn and the text starts at xpos.
     */
    private Image icon;
    //字体
    Font font;
    //颜色
    int color;
    //选中
    boolean checked;
}
