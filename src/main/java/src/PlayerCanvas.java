/*
 * Runs the whole application on one full-screen canvas: a startup screen (1) and four screens (2
 * to 5) that left and right cycle through, with key input, touch input and drawing for all of
 * them. The constructor reads the display size, creates the shared playback manager, the screen
 * objects and the services stored in AppConfig, and then starts a thread running run(). Every
 * frame of about 66 ms, run() checks the sleep timer, turns the raw presses recorded by keyPressed
 * and keyReleased into taps or holds, advances the overlay timers and slide animations, and ticks
 * the current screen. paint then copies a cached background, draws the screen's content and adds
 * the overlays. Input, timers and drawing mostly share state through AppConfig static flags rather
 * than calling each other.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * The constructor passes this object to a new Thread, so run() works on its own thread while
 * keyPressed, keyReleased and paint run on the event thread. The key and slide fields below are
 * read and written by both threads with no synchronization.
 */
public final class PlayerCanvas extends Canvas implements Runnable {

    /**
     * Static application instance, read in the constructor. The only use is exit() after the frame
     * loop ends.
     */
    private static KuGouPlayer player;

    /**
     * Number of tip draws a long track-tip line waits before it starts scrolling sideways. Twice
     * this value is the least number of draws before the tip rolls to its next line. The
     * constructor sets it to 20.
     */
    private int scrollPause;
    /**
     * Pixels a long tip line moves on each draw. The constructor sets it to 1.
     */
    private int scrollStep;
    boolean scrollForward;
    /**
     * Tip draws counted since the last pause began. Sideways scrolling moves only once this count
     * passes scrollPause.
     */
    int scrollPauseCount;
    /**
     * Sideways offset of the scrolling tip line, kept between 0 and -(textWidth - lineWidth + 10)
     * by drawTrackTip.
     */
    int scrollX;
    /**
     * Upward offset while the tip rolls from one line to the next, from 0 up to the font height.
     */
    int scrollY;
    /**
     * Which tip line is on top, always 0 or 1, because drawTrackTip wraps it back to 0 when it
     * reaches 2.
     */
    private int lineIndex;
    /**
     * Tip draws since the current line came up, compared with scrollPause << 1 before a roll may
     * start.
     */
    int lineTimer;
    /**
     * Position text last drawn at the top right by drawTrackTip, such as "3/12 MP3".
     */
    private String trackInfo;
    /**
     * Four digits of the sleep time. Indexes 0 and 1 are the hour and 2 and 3 the minutes, as the
     * seconds conversion in keyPressed reads them.
     */
    int[] sleepDigits;
    /**
     * Sleep-editor digit under the cursor, clamped to 0 to sleepDigits.length - 1 by the -3 and -4
     * keys.
     */
    private int selectedIndex;

    private int width;
    private int height;
    /**
     * Current screen number, 1 to 5. Only setScreen assigns it, so each change also runs the leave
     * and enter steps.
     */
    private int screen;
    /**
     * Set by keyPressed on -3 or -4 and consumed by the next frame of run(), so the screen change
     * and the slide start on the loop thread.
     */
    private boolean transitionPending;
    /**
     * 0 for a -3 press and 1 for a -4 press, read together with transitionPending.
     */
    private int direction;

    private Graphics paintGraphics;

    /**
     * Off-screen image of canvas size that holds the current screen's background. paint copies it
     * every time but redraws it only when AppConfig.backBufferDirty is set.
     */
    private Image backBuffer;
    private Graphics backGraphics;

    /**
     * The one playback manager, shared by every screen object the constructor creates.
     */
    PlaylistManager playback;

    LoginMusicPlayer startScreen;
    private ListCommandHandler lyricsScreen;
    private PlayScreen playScreen;
    SongListScreen libraryScreen;
    private MenuNavigator recommendScreen;

    /**
     * Form built by showSaveDialog and shown in place of the canvas.
     */
    Form pendingForm;
    /**
     * True while run() is animating a slide. keyPressed ignores keys and run() ignores holds while
     * it is set.
     */
    private boolean sliding;
    private boolean slideLeft;
    /**
     * Offset of the incoming content during a slide. It starts at half the width, toward the side
     * the content comes from, and changes by one step per slide frame until it passes the full
     * width.
     */
    private int slideX;
    private int slideY;
    /**
     * Number of steps over half the screen width, which gives the per-frame slide step. The
     * constructor sets it to 4.
     */
    private int slideSteps;

    /**
     * Key held now. Moved to heldKey once the hold passes the frame limit.
     */
    private int pressedKey;
    /**
     * Set by keyPressed, and cleared at the start of the next frame and by resetState.
     */
    private int keyDown;
    /**
     * A short press recorded by keyReleased. run() acts on it once, for 4 or 6, and then clears
     * it.
     */
    private int keyTap;
    /**
     * A key that has passed the hold limit. run() repeats its action every frame until keyReleased
     * clears it.
     */
    private int heldKey;
    /**
     * Frames the current press has lasted. keyPressed and keyReleased reset it.
     */
    private int holdCounter;

    /**
     * Creates the AppConfig services, the screens and the popup menu before setScreen(1) and
     * before the thread starts, because run() and paint read them from the first frame.
     */
    public PlayerCanvas() {
        this.scrollPause = 20;
        this.scrollStep = 1;
        this.sliding = false;
        this.slideSteps = 4;
        player = KuGouPlayer.instance;
        setFullScreenMode(true);
        // AppConfig.screenWidth and AppConfig.screenHeight keep the screen width and height for
        // other classes. Slide steps and the sleep icons read the width from screenWidth.
        AppConfig.screenWidth = width = getWidth();
        AppConfig.screenHeight = height = getHeight();
        // Screens of at least 240 by 320 get the "max" skin set. Anything smaller in either
        // dimension gets "mid", for example 240 by 300.
        if (AppConfig.screenWidth >= 240 && AppConfig.screenHeight >= 320) {
            AppConfig.skinSet = "max";
        } else {
            AppConfig.skinSet = "mid";
        }
        // The back buffer and its Graphics match the canvas size read just above.
        backBuffer = Image.createImage(width, height);
        backGraphics = backBuffer.getGraphics();
        playback = new PlaylistManager();
        AppConfig.lyricService = new PlaybackService();
        AppConfig.avatarLoader = new SingerAvatarLoader();
        AppConfig.bgImageLoader = new BgImageLoader();
        // All five screen objects get the same playback manager, so a track change or pause made
        // on one screen is what the others show.
        startScreen = new LoginMusicPlayer(playback);
        lyricsScreen = new ListCommandHandler(playback);
        playScreen = new PlayScreen(playback);
        libraryScreen = new SongListScreen(playback);
        recommendScreen = new MenuNavigator(playback);
        // The dialog queue keeps a reference to this canvas. The popup menu must exist before
        // setScreen(1), because entering screens 2, 3 and 5 rebuilds it or switches it off.
        AppConfig.dialogQueue = new DialogQueue(this);
        AppConfig.popupMenu = new MenuNavigator2("主菜单");
        // screen starts at 0, so this call runs no leave step and only enters the start screen in
        // state 1.
        setScreen(1);
        AppConfig.volumeOverlayOpen = false;
        AppConfig.volumeOverlayTicks = 0;
        // The frame loop is started last, after every field it reads has been set.
        new Thread(this).start();
    }

    /**
     * Frame loop: sleep timer, key tap/hold handling, overlay timers, screen slides, then the
     * current screen's tick, until AppConfig.appRunning is cleared or the sleep timer fires.
     */
    public final void run() {
        // Until this line runs, paint returns without drawing, so nothing appears before the loop
        // thread is running.
        AppConfig.appRunning = true;
        while (AppConfig.appRunning) {
            long startTime = System.currentTimeMillis();
            // AppConfig.sleepTimerArmed marks an armed sleep timer and sleepTargetTime holds its target
            // time. Without sleepTargetNextDay, reaching the target breaks out of the frame loop and
            // runs the shutdown code below.
            if (AppConfig.sleepTimerArmed) {
                if (!AppConfig.sleepTargetNextDay) {
                    if (AppConfig.sleepTargetTime <= MediaUtils.secondsOfDay()) {
                        break;
                    }
                } else if (AppConfig.sleepTargetTime > MediaUtils.secondsOfDay()) {
                    AppConfig.sleepTargetNextDay = false;
                }
            }
            // keyDown lasts for at most one frame.
            if (this.keyDown != 0) {
                this.keyDown = 0;
            }
            // 按住超过 5 帧转为长按
            if (this.pressedKey != 0) {
                // holdCounter is compared before it increments, so the press turns into a hold on
                // the seventh frame, about 460 ms at 66 ms per frame. From then on the heldKey
                // branch runs every frame until release, which gives auto-repeat.
                if (this.holdCounter++ > 5) {
                    this.heldKey = this.pressedKey;
                    this.pressedKey = 0;
                }
            } else if (this.keyTap != 0) {
                int key = this.keyTap;
                if (!AppConfig.attributeDialogOpen && !AppConfig.folderBrowserOpen && !AppConfig.collectListOpen && !AppConfig.sleepEditorOpen
                        && !AppConfig.popupMenu.active) {
                    if (key == Canvas.KEY_NUM4) {
                        if (!AppConfig.nextButtonLit) {
                            if (this.screen == 3) {
                                // Lights the previous button and clears highlightPainted. The screen-3
                                // tick only switches the highlight off after paint has set
                                // highlightPainted again, so the highlight shows for at least one drawn
                                // frame.
                                AppConfig.prevButtonLit = true;
                                AppConfig.highlightPainted = false;
                                repaint();
                            }
                            this.playback.playPrevious();
                        }
                    } else if (key == Canvas.KEY_NUM6 && !AppConfig.prevButtonLit) {
                        if (this.screen == 3) {
                            AppConfig.nextButtonLit = true;
                            AppConfig.highlightPainted = false;
                            repaint();
                        }
                        this.playback.playNext();
                    }
                }
                // The tap is cleared whether or not it was acted on, so a tap blocked by an open
                // overlay is dropped.
                this.keyTap = 0;
            } else if (this.heldKey != 0) {
                int key = this.heldKey;
                if (!this.sliding && AppConfig.pendingState == 0) {
                    if (AppConfig.dialogQueue.hasItems()) {
                        AppConfig.dialogQueue.handleKey(key);
                    } else if (AppConfig.lyricFolderBrowserOpen) {
                        if (key == -1) {
                            AppConfig.lyricFolderBrowser.pathView.moveUp();
                        } else if (key == -2) {
                            AppConfig.lyricFolderBrowser.pathView.moveDown();
                        }
                    } else if (AppConfig.sleepEditorOpen) {
                        // Repeats the sleep-editor digit moves and steps from keyPressed on every
                        // held frame. Confirm and cancel are handled only in keyPressed, so
                        // holding them does nothing more.
                        if (key == -3) {
                            this.selectedIndex = Math.max(0, this.selectedIndex - 1);
                        } else if (key == -4) {
                            this.selectedIndex = Math.min(this.sleepDigits.length - 1, this.selectedIndex + 1);
                        } else if (key == -1) {
                            // Example: digits 1 9 : 0 0 with the cursor on the first digit.
                            // Raising it to 2 gives 2 9, and the clamp that follows lowers the
                            // second digit to 3, giving 23:00.
                            int maxDigit = 0;
                            switch (this.selectedIndex) {
                                case 0:
                                    maxDigit = 2;
                                    break;
                                case 1:
                                    if (this.sleepDigits[0] == 2) {
                                        maxDigit = 3;
                                        break;
                                    }
                                case 3:
                                    maxDigit = 9;
                                    break;
                                case 2:
                                    maxDigit = 5;
                                    break;
                            }
                            this.sleepDigits[this.selectedIndex] =
                                    Math.min(maxDigit, this.sleepDigits[this.selectedIndex] + 1);
                            if (this.sleepDigits[0] == 2)
                                this.sleepDigits[1] = Math.min(3, this.sleepDigits[1]);
                        } else if (key == -2) {
                            this.sleepDigits[this.selectedIndex] =
                                    Math.max(0, this.sleepDigits[this.selectedIndex] - 1);
                        }
                    } else if (AppConfig.volumeOverlayOpen) {
                        // On screen 4, -1 and -2 are left for the list, so only -37, -36, 8 and 2
                        // change the volume there. Each step is 10 and the result is clamped to 0
                        // to 100. For example, 95 plus a step gives 100.
                        if (this.screen == 4
                                ? key == -37 || key == Canvas.KEY_NUM8
                                : key == -2 || key == -37 || key == Canvas.KEY_NUM8) {
                            AppConfig.volume = Math.max(0, AppConfig.volume - 10);
                            this.playback.setVolume(AppConfig.volume);
                            // volumeKeyState picks the pressed-looking button icon in drawVolume
                            // until keyReleased sets it back to 0.
                            AppConfig.volumeKeyState = 1;
                        } else if (this.screen == 4
                                ? key == -36 || key == Canvas.KEY_NUM2
                                : key == -1 || key == -36 || key == Canvas.KEY_NUM2) {
                            AppConfig.volume = Math.min(100, AppConfig.volume + 10);
                            this.playback.setVolume(AppConfig.volume);
                            AppConfig.volumeKeyState = 2;
                        }
                    } else {
                        // Seeking by holding 4 or 6 works only while the popup menu is closed.
                        if (!AppConfig.popupMenu.active) {
                            if (key == Canvas.KEY_NUM4) {
                                // seekPlayState records what the seek changed. 1 means nothing to
                                // undo in this branch. 2 means playback was resumed only for
                                // seeking, so keyReleased pauses it again. In the playerFromUrl
                                // branch the roles swap: 1 means it was paused here and will be
                                // resumed on release.
                                if (AppConfig.seekPlayState == 0) {
                                    if (!AppConfig.playerFromUrl) {
                                        AppConfig.seekPlayState = 1;
                                        if (!this.playback.playing) {
                                            AppConfig.seekPlayState = 2;
                                            this.playback.resume();
                                        }
                                    } else {
                                        AppConfig.seekPlayState = 2;
                                        if (this.playback.playing) {
                                            AppConfig.seekPlayState = 1;
                                            this.playback.pause();
                                        }
                                    }
                                }
                                if (this.screen == 3) {
                                    AppConfig.prevButtonLit = true;
                                    AppConfig.highlightPainted = false;
                                }
                                // Pre-increment, so the seek fires on every second held frame,
                                // about every 132 ms. seekHoldTicks is cleared on release so each
                                // hold starts counting again.
                                if (++AppConfig.seekHoldTicks > 1) {
                                    AppConfig.seekHoldTicks = 0;
                                    // Seeking back resets the lyric service and then gives it the
                                    // new position. Seeking forward below only updates the
                                    // position.
                                    this.playback.seekBackward(4000000L);
                                    AppConfig.lyricService.reset();
                                    AppConfig.lyricService.updatePosition(this.playback.getPosition());
                                }
                            } else if (key == Canvas.KEY_NUM6) {
                                if (AppConfig.seekPlayState == 0) {
                                    if (!AppConfig.playerFromUrl) {
                                        AppConfig.seekPlayState = 1;
                                        if (!this.playback.playing) {
                                            AppConfig.seekPlayState = 2;
                                            this.playback.resume();
                                        }
                                    } else {
                                        AppConfig.seekPlayState = 2;
                                        if (this.playback.playing) {
                                            AppConfig.seekPlayState = 1;
                                            this.playback.pause();
                                        }
                                    }
                                }
                                if (this.screen == 3) {
                                    AppConfig.nextButtonLit = true;
                                    AppConfig.highlightPainted = false;
                                }
                                if (++AppConfig.seekHoldTicks > 1) {
                                    AppConfig.seekHoldTicks = 0;
                                    this.playback.seekForward(4000000L);
                                    AppConfig.lyricService.updatePosition(this.playback.getPosition());
                                }
                            }
                        }
                    }
                }
            }
            // The rest of the frame runs only while appRunning is still set. Otherwise the loop
            // condition ends the loop after the sleep below.
            if (AppConfig.appRunning) {
                // Backlight level 80 is requested on each such frame, so the light stays on while
                // that condition holds.
                if ((this.screen == 2 && AppConfig.backlightMode == 0) || AppConfig.backlightMode == 1) {
                    // Backlight level 80 is set again every frame on screen 2 while backlightMode is
                    // 0, or on every screen when backlightMode is 1.
                    DeviceControl.setLights(0, 80);
                }
                if (AppConfig.messageShown) {
                    MediaUtils.tickMessage();
                }
                // The overlay closes once volumeOverlayTicks has passed 30, about 2 s after the last
                // key. keyPressed resets the counter to 0.
                if (AppConfig.volumeOverlayOpen && AppConfig.volumeOverlayTicks++ > 30) {
                    if (this.playback.playing) {
                        AppConfig.volume = this.playback.getVolume();
                    }
                    AppConfig.volumeOverlayTicks = 0;
                    AppConfig.volumeOverlayOpen = false;
                }
                // Left (-3, direction 0) and right (-4, direction 1) walk the ring 2, 3, 4 in
                // opposite directions. Once AppConfig.recommendScreenOpen is set, screen 5 takes the
                // place of 4.
                if (this.transitionPending) {
                    // Draws the outgoing screen's content into the back buffer before the screen
                    // changes. setScreen then marks the buffer dirty, so the first paint of the
                    // slide redraws the buffer with the new screen's background.
                    drawContent(this.backGraphics);
                    switch (this.screen) {
                        case 2:
                            if (this.direction == 0) {
                                if (AppConfig.recommendScreenOpen) {
                                    setScreen(5);
                                } else {
                                    setScreen(4);
                                }
                                startSlide(false);
                            } else {
                                setScreen(3);
                                startSlide(true);
                            }
                            break;
                        case 3:
                            if (this.direction == 0) {
                                setScreen(2);
                                startSlide(false);
                            } else {
                                if (AppConfig.recommendScreenOpen) {
                                    setScreen(5);
                                } else {
                                    setScreen(4);
                                }
                                startSlide(true);
                            }
                            break;
                        case 4:
                            if (this.direction == 0) {
                                setScreen(3);
                                startSlide(false);
                            } else {
                                setScreen(2);
                                startSlide(true);
                            }
                            break;
                        case 5:
                            if (this.direction == 0) {
                                setScreen(3);
                                startSlide(false);
                            } else {
                                setScreen(2);
                                startSlide(true);
                            }
                            break;
                    }
                    // Cleared after the switch, so a -3 or -4 pressed during these steps is
                    // dropped rather than queued.
                    this.transitionPending = false;
                }
                // The whole slide runs inside this frame. Each pass moves one step, and repaint
                // with serviceRepaints paints it at once, so the screen ticks below wait until the
                // slide has finished.
                while (this.sliding) {
                    // AppConfig.screenWidth holds the screen width from the constructor. Example:
                    // 240 px and 4 steps give 30 px per step, so a slide from -120 ends after 5
                    // steps, past -240.
                    int step = (AppConfig.screenWidth >> 1) / this.slideSteps;
                    if (this.sliding) {
                        if (this.slideLeft) {
                            this.slideX -= step;
                            // slideY is never changed from 0, so only the x test ends the slide.
                            // The end sets backBufferDirty so the next paint rebuilds the back buffer
                            // for the new screen.
                            if (this.slideX < -this.width || this.slideY < -this.height) {
                                this.sliding = false;
                                AppConfig.backBufferDirty = true;
                            }
                        } else {
                            this.slideX += step;
                            if (this.slideX > this.width || this.slideY > this.height) {
                                this.sliding = false;
                                AppConfig.backBufferDirty = true;
                            }
                        }
                    }
                    repaint();
                    serviceRepaints();
                }
                // Every screen except the start screen gives the lyric service the current
                // playback position on every frame.
                if (this.screen != 1) {
                    AppConfig.lyricService.updatePosition(this.playback.getPosition());
                }
                switch (this.screen) {
                    case 1:
                        LoginMusicPlayer start = this.startScreen;
                        // State 1 shows the logo for more than 30 frames, about 2 s, and moves to
                        // state 2 only when AppConfig.visible is set. If visible is not set, the
                        // logo stays.
                        switch (start.state) {
                            case 1:
                                if (start.elapsed++ > 30 && AppConfig.visible)
                                    start.setState(2);
                                break;
                            // State 2 runs one loading stage per frame, from 0 to 3, and moves
                            // stage on after each one. Meanwhile drawContent shows
                            // loadingMessages[stage] at the bottom.
                            case 2:
                                switch (start.stage) {
                                    case 0:
                                        SettingsStore.loadSettings();
                                        SettingsStore.loadPlaylistState();
                                        SettingsStore.loadSignCheck();
                                        if (AppConfig.visible) {
                                            SettingsStore.saveUserInfo();
                                            ServerUtil.loadOem("oem");
                                            ServerUtil.productId = "SE_JP6";
                                        }
                                        break;
                                    case 1:
                                        MediaUtils.checkMemoryCard();
                                        start.playlist.ensureDirectories();
                                        break;
                                    case 2:
                                        // Skin data must be loaded before the soft-key touch
                                        // rectangles below, which take their sizes from menuIcons.
                                        // It must also be loaded before any of screens 2 to 5
                                        // paints.
                                        SkinLoader.loadSkinConfig(AppConfig.skinSet);
                                        SkinLoader.loadSkinImages(AppConfig.skinSet);
                                        SkinLoader.loadBackground();
                                        // Touch areas of the soft-key icons, where they are drawn.
                                        AppConfig.leftKeyBounds = new int[] {SkinLoader.bottombarMenuiconValues[0],
                                                SkinLoader.bottombarMenuiconValues[1], SkinLoader.menuIcons[0].getWidth(),
                                                SkinLoader.menuIcons[0].getHeight()};
                                        AppConfig.rightKeyBounds = new int[] {this.width - SkinLoader.menuIcons[6].getWidth()
                                                - SkinLoader.bottombarMenuiconValues[0], SkinLoader.bottombarMenuiconValues[1],
                                                SkinLoader.menuIcons[6].getWidth(), SkinLoader.menuIcons[6].getHeight()};
                                        break;
                                    case 3:
                                        // startupUninterrupted is cleared by hideNotify if the canvas is hidden
                                        // during stage 1. The library then starts empty and preset
                                        // 8 is shown instead of loading it.
                                        if (!AppConfig.startupUninterrupted) {
                                            // The library starts as empty containers with initial
                                            // capacities of 100 and 5.
                                            start.playlist.tracks = new Vector<>(100);
                                            start.playlist.playlists = new Hashtable<>(5);
                                            KuGouPlayer.canvas.setScreen(AppConfig.lastScreen);
                                            AppConfig.dialogQueue.addPreset(8);
                                            KuGouPlayer.canvas.refreshScreen();
                                            break;
                                        }
                                        // pendingState 2 together with a repaint serviced at once
                                        // makes the loading box show before loadLibrary blocks
                                        // this thread.
                                        AppConfig.pendingState = 2;
                                        KuGouPlayer.canvas.repaint();
                                        KuGouPlayer.canvas.serviceRepaints();
                                        int loaded;
                                        // loadPlaylistFiles runs only after a saved library has
                                        // loaded.
                                        if (!start.playlist.loadLibrary()) {
                                            loaded = 0;
                                        } else {
                                            start.playlist.loadPlaylistFiles();
                                            loaded = 1;
                                        }
                                        // No saved library: the scan box is shown and reload()
                                        // runs here. scanDone keeps the box up until -6 or -5
                                        // dismisses it in keyPressed.
                                        if (loaded == 0) {
                                            KuGouPlayer.canvas.setScreen(AppConfig.lastScreen);
                                            AppConfig.pendingState = 1;
                                            KuGouPlayer.canvas.repaint();
                                            KuGouPlayer.canvas.serviceRepaints();
                                            start.playlist.reload();
                                            AppConfig.scanDone = true;
                                        } else {
                                            KuGouPlayer.canvas.setScreen(AppConfig.lastScreen);
                                            // Restores the saved queue before the saved index and
                                            // position are applied to it.
                                            start.playlist.selectQueue(AppConfig.lastList, AppConfig.lastListKind);
                                            // A saved index that can no longer be played brings up
                                            // preset 0. The position in lastTime is still
                                            // restored.
                                            if (AppConfig.lastIndex >= 0
                                                    && !start.playlist.playIndex(AppConfig.lastIndex))
                                                AppConfig.dialogQueue.addPreset(0);
                                            start.playlist.seekTo(AppConfig.lastTime);
                                            if (AppConfig.autoPlay)
                                                start.playlist.resume();
                                            // Clearing pendingState closes the loading box. In the
                                            // scan branch pendingState stays 1 with scanDone, so
                                            // the box remains until a key closes it.
                                            AppConfig.pendingState = 0;
                                        }
                                        ServerUtil.checkUpdate(203, false);
                                        // Runs after both branches, so the current track is
                                        // prepared whether the library was loaded or scanned.
                                        start.playlist.prepareTrack(start.playlist.currentTrack);
                                        KuGouPlayer.canvas.refreshScreen();
                                        break;
                                }
                                // stage stops at the last loading message, so loadingMessages
                                // must have at least as many entries as there are stages.
                                start.stage =
                                        Math.min(start.loadingMessages.length - 1, start.stage + 1);
                                break;
                        }
                        break;
                    // The press queued by keyPressed is handled once. With the popup menu up, -1
                    // and -2 move; -5 and -6 enter a group or toggle a leaf marked toggleable; -4
                    // enters a group with children; -3 goes back. With the menu closed, -6 opens
                    // it and -5 toggles playback.
                    case 2:
                        ListCommandHandler lyrics = this.lyricsScreen;
                        if (lyrics.pendingKey != 0) {
                            int key = lyrics.pendingKey;
                            if (AppConfig.popupMenu.active) {
                                if (key == -1) {
                                    AppConfig.popupMenu.moveUp();
                                } else if (key == -2) {
                                    AppConfig.popupMenu.moveDown();
                                } else if (key == -5 || key == -6) {
                                    SingerItem item = AppConfig.popupMenu.currentItem();
                                    if (!AppConfig.popupMenu.enterGroup() && item.toggleable)
                                        AppConfig.popupMenu.toggleMark();
                                } else {
                                    if (key == -4
                                            && AppConfig.popupMenu.currentItem().subLevel.children.size() > 0)
                                        AppConfig.popupMenu.enterGroup();
                                    else if (key == -3)
                                        AppConfig.popupMenu.goBack();
                                }
                            } else if (key == -6) {
                                AppConfig.popupMenu.setActive(true);
                            } else if (key == -5) {
                                lyrics.playlist.togglePlayback();
                            }
                            lyrics.pendingKey = 0;
                        }
                        // Held past five ticks, the key moves to heldKey and repeats menu
                        // up/down on every later frame until release.
                        if (lyrics.currentKey != 0) {
                            if (lyrics.holdCount++ > 5) {
                                lyrics.heldKey = lyrics.currentKey;
                                lyrics.currentKey = 0;
                            }
                        } else if (lyrics.releasedKey != 0) {
                            lyrics.releasedKey = 0;
                        } else if (lyrics.heldKey != 0) {
                            int lastKey = lyrics.heldKey;
                            if (AppConfig.popupMenu.active) {
                                if (lastKey == -1) {
                                    AppConfig.popupMenu.moveUp();
                                } else if (lastKey == -2)
                                    AppConfig.popupMenu.moveDown();
                            }
                        }
                        break;
                    // Same key handling as screen 2. In addition, -5 lights the play button for
                    // the flash timed further down.
                    case 3:
                        PlayScreen play = this.playScreen;
                        if (play.pendingKey != 0) {
                            int key = play.pendingKey;
                            if (AppConfig.popupMenu.active) {
                                if (key == -1) {
                                    AppConfig.popupMenu.moveUp();
                                } else if (key == -2) {
                                    AppConfig.popupMenu.moveDown();
                                } else if (key == -5 || key == -6) {
                                    SingerItem item = AppConfig.popupMenu.currentItem();
                                    if (!AppConfig.popupMenu.enterGroup() && item.toggleable)
                                        AppConfig.popupMenu.toggleMark();
                                } else {
                                    if (key == -4
                                            && AppConfig.popupMenu.currentItem().subLevel.children.size() > 0)
                                        AppConfig.popupMenu.enterGroup();
                                    else if (key == -3)
                                        AppConfig.popupMenu.goBack();
                                }
                            } else if (key == -6) {
                                AppConfig.popupMenu.setActive(true);
                            } else if (key == -5) {
                                AppConfig.playButtonLit = true;
                                AppConfig.playButtonTicks = 0;
                                KuGouPlayer.canvas.repaint();
                                play.playlist.togglePlayback();
                            }
                            play.pendingKey = 0;
                        }
                        if (play.currentKey != 0) {
                            if (play.holdCount++ > 5) {
                                play.heldKey = play.currentKey;
                                play.currentKey = 0;
                            }
                        } else if (play.releasedKey != 0) {
                            System.out.println("单下按键:" + play.releasedKey);
                            play.releasedKey = 0;
                        } else if (play.heldKey != 0) {
                            int heldKey = play.heldKey;
                            if (AppConfig.popupMenu.active) {
                                if (heldKey == -1) {
                                    AppConfig.popupMenu.moveUp();
                                } else if (heldKey == -2)
                                    AppConfig.popupMenu.moveDown();
                            }
                            System.out.println("持续按键:" + play.heldKey);
                        }
                        // The play-button flash started by '5' ends once playButtonTicks goes past 5,
                        // which is on the seventh tick.
                        if (AppConfig.playButtonLit && AppConfig.playButtonTicks++ > 5) {
                            AppConfig.playButtonTicks = 0;
                            AppConfig.playButtonLit = false;
                        }
                        // paint sets highlightPainted. The previous/next highlights raised by a tap are
                        // cleared only after a frame with them has been painted.
                        if (AppConfig.highlightPainted) {
                            AppConfig.prevButtonLit = false;
                            AppConfig.nextButtonLit = false;
                        }
                        break;
                    // Screens 4 and 5 keep their own key and animation handling inside tick().
                    case 4:
                        this.libraryScreen.tick();
                        break;
                    case 5:
                        this.recommendScreen.tick();
                        break;
                }
            }
            // One repaint is requested per frame even when nothing changed, because the clock,
            // lyrics and progress bar are drawn fresh on each paint.
            repaint();
            // 每帧约 66ms
            long elapsed = System.currentTimeMillis() - startTime;
            try {
                // Example: 50 ms of work sleeps 16 ms. A frame that already took 66 ms or more
                // still sleeps 10 ms, so the loop always pauses.
                if (elapsed < 66L)
                    Thread.sleep(66L - elapsed);
                else
                    Thread.sleep(10L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        // Reached when appRunning is cleared or the sleep timer breaks the loop. Settings, the
        // playlist position and the players are saved and stopped only when visible is set, and
        // exit() runs in every case.
        if (AppConfig.visible) {
            SettingsStore.saveSettings();
            SettingsStore.savePlaylistState(this.playback.getPosition());
            AppConfig.lyricService.release();
            AppConfig.avatarLoader.stop();
            AppConfig.bgImageLoader.stop();
            this.playback.stopPlayer();
        }
        player.exit();
    }


    /**
     * Draws in layers: the cached background, the current screen's content (shifted during a
     * slide), and then, on screens 2 to 5, the soft-key icons, the bottom-bar clock or message,
     * the popup menu and at most one overlay box.
     */
    public final void paint(Graphics graphics) {
        if (!AppConfig.appRunning)
            return;
        // A Graphics is valid only during the paint call that receives it.
        this.paintGraphics = graphics;
        if (this.paintGraphics != null) {
            // Setting highlightPainted here at the start of paint lets the next screen-3 tick
            // switch off the previous and next highlights.
            AppConfig.highlightPainted = true;
            this.paintGraphics.setClip(0, 0, this.width, this.height);
            if (this.sliding) {
                // backBufferDirty marks the back buffer as out of date. It is set by setScreen and at
                // the end of a slide and consumed here, so the background is redrawn only then.
                if (AppConfig.backBufferDirty) {
                    AppConfig.backBufferDirty = false;
                    drawBackground(this.backGraphics);
                }
                this.paintGraphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                // Example: width 240 with steps of 30. A left slide paints the new content at x
                // offsets 90, 60, 30 and 0, and the step to -270 ends it. A right slide paints at
                // -90, -60, -30 and 0.
                if (this.slideLeft) {
                    this.paintGraphics.translate(this.slideX + this.width, 0);
                    drawContent(this.paintGraphics);
                    // Translating by minus the current x translation puts the origin back at 0 for
                    // the overlays drawn below.
                    this.paintGraphics.translate(-this.paintGraphics.getTranslateX(), 0);
                } else {
                    this.paintGraphics.translate(this.slideX - this.width, 0);
                    drawContent(this.paintGraphics);
                    this.paintGraphics.translate(-this.paintGraphics.getTranslateX(), 0);
                }
            } else {
                if (AppConfig.backBufferDirty) {
                    AppConfig.backBufferDirty = false;
                    drawBackground(this.backGraphics);
                }
                this.paintGraphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawContent(this.paintGraphics);
            }

            if (this.screen != 1) {
                this.paintGraphics.setClip(0, 0, this.width, this.height);
                Graphics g = this.paintGraphics;
                // Soft key icons depend on the state: either folder browser, other
                // overlays, popup menu open, screen 5, or plain screens.
                if (!AppConfig.folderBrowserOpen && !AppConfig.lyricFolderBrowserOpen) {
                    if (!AppConfig.sleepEditorOpen && !AppConfig.collectListOpen && !AppConfig.attributeDialogOpen
                            && !AppConfig.dialogQueue.hasItems()) {
                        if (!AppConfig.popupMenu.active) {

                            if (this.screen != 5) {
                                // While a busy box is up (pendingState is not 0), the plain-screen
                                // soft-key icons are not drawn.
                                if (AppConfig.pendingState == 0) {
                                    g.drawImage(SkinLoader.menuIcons[0], SkinLoader.bottombarMenuiconValues[0],
                                            SkinLoader.bottombarMenuiconValues[1], Graphics.TOP | Graphics.LEFT);

                                    switch (this.screen) {
                                        case 2:
                                        case 3:
                                            g.drawImage(SkinLoader.menuIcons[6],
                                                    this.width
                                                            - SkinLoader.menuIcons[6].getWidth()
                                                            - SkinLoader.bottombarMenuiconValues[0],
                                                    SkinLoader.bottombarMenuiconValues[1], Graphics.TOP | Graphics.LEFT);
                                            break;
                                        case 4:
                                            // The right icon on screen 4 depends on the library
                                            // screen's mode, and mode 1 gets the same icon as
                                            // screens 2 and 3.
                                            if (this.libraryScreen.getMode() != 1) {
                                                g.drawImage(SkinLoader.menuIcons[3],
                                                        this.width
                                                                - SkinLoader.menuIcons[4]
                                                                        .getWidth()
                                                                - SkinLoader.bottombarMenuiconValues[0],
                                                        SkinLoader.bottombarMenuiconValues[1], Graphics.TOP | Graphics.LEFT);
                                            } else {
                                                g.drawImage(SkinLoader.menuIcons[6],
                                                        this.width
                                                                - SkinLoader.menuIcons[6]
                                                                        .getWidth()
                                                                - SkinLoader.bottombarMenuiconValues[0],
                                                        SkinLoader.bottombarMenuiconValues[1], Graphics.TOP | Graphics.LEFT);
                                            }
                                            break;
                                    }
                                }
                            } else {
                                g.drawImage(SkinLoader.menuIcons[1], SkinLoader.bottombarMenuiconValues[0],
                                        SkinLoader.bottombarMenuiconValues[1], Graphics.TOP | Graphics.LEFT);
                                g.drawImage(SkinLoader.menuIcons[3],
                                        this.width
                                                - SkinLoader.menuIcons[4].getWidth()
                                                - SkinLoader.bottombarMenuiconValues[0],
                                        SkinLoader.bottombarMenuiconValues[1], Graphics.TOP | Graphics.LEFT);
                            }
                        } else {
                            g.drawImage(SkinLoader.menuIcons[1], SkinLoader.bottombarMenuiconValues[0],
                                    SkinLoader.bottombarMenuiconValues[1], Graphics.TOP | Graphics.LEFT);
                            g.drawImage(SkinLoader.menuIcons[2],
                                    this.width
                                            - SkinLoader.menuIcons[2].getWidth()
                                            - SkinLoader.bottombarMenuiconValues[0],
                                    SkinLoader.bottombarMenuiconValues[1], Graphics.TOP | Graphics.LEFT);
                        }
                    }
                } else {
                    g.drawImage(SkinLoader.menuIcons[7], SkinLoader.bottombarMenuiconValues[0],
                            SkinLoader.bottombarMenuiconValues[1], Graphics.TOP | Graphics.LEFT);
                    g.drawImage(SkinLoader.menuIcons[3], this.width - SkinLoader.menuIcons[3].getWidth()
                            - SkinLoader.bottombarMenuiconValues[0], SkinLoader.bottombarMenuiconValues[1], Graphics.TOP | Graphics.LEFT);
                }
                g.setFont(SkinLoader.fonts[26]);
                // With messageShown the bottom bar shows AppConfig.messageText and the
                // ringtone hint counter is reset.
                if (AppConfig.messageShown) {
                    AppConfig.ringtoneHintTicks = 0;
                    g.setColor(SkinLoader.messageboxValues[2]);
                    g.drawString(AppConfig.messageText, SkinLoader.bottombarTimeValues[0], SkinLoader.bottombarTimeValues[1], Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    // ringtoneHintTicks counts only while a queue exists. On the 301st paint the clock is
                    // replaced by the ringtone hint for one paint.
                    if (!(this.playback.currentQueue != null && AppConfig.ringtoneHintTicks++ == 300)) {
                        g.setClip(0, 0, this.width, this.height);
                        g.setColor(16777215);
                        g.drawString(MediaUtils.currentTimeHhMm(), SkinLoader.bottombarTimeValues[0], SkinLoader.bottombarTimeValues[1], Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        AppConfig.ringtoneHintTicks = 0;
                        MediaUtils.showMessage("按#键设置彩铃", 50);
                    }
                }


                // The popup menu is drawn on every paint of screens 2 to 5, stacked up from the
                // top of the bottom bar. Example: height 320, bar height 30, spacing 20 and 4 root
                // items put its top at 210.
                MenuNavigator2 navigator = AppConfig.popupMenu;
                int bottom = this.height -
                        SkinLoader.bottombarBg.getHeight();
                int itemSpacing = SkinLoader.popmenuValues[3];

                TreeNode group = navigator.rootGroup;
                int top = bottom - group.children.size() * itemSpacing;
                // The current font is saved and put back after drawing the menu, so the overlays
                // below keep the bottom-bar font.
                Font font = g.getFont();
                g.setFont(navigator.font);
                // Negative spacing is clamped only after top has been computed, so the clamp
                // changes just the row height passed to drawLevel.
                if (itemSpacing < 0) itemSpacing = 0;
                navigator.drawLevel(g, 0, top, itemSpacing + navigator.fontHeight, navigator.rootGroup, 0);
                g.setFont(font);
                // Dialogs from dialogQueue are drawn over every other overlay, matching their
                // first place in key handling.
                if (AppConfig.dialogQueue.hasItems()) {
                    AppConfig.dialogQueue.paint(this.paintGraphics, SkinLoader.messageboxValues[3], SkinLoader.messageboxValues[4], SkinLoader.infoBg.getWidth(),
                            SkinLoader.infoBg.getHeight());
                } else if (AppConfig.attributeDialogOpen) {
                    this.libraryScreen.paintTitle(this.paintGraphics);
                } else if (AppConfig.collectListOpen) {
                    this.libraryScreen.paintFrame(this.paintGraphics);
                } else if (AppConfig.lyricFolderBrowserOpen) {
                    int x = SkinLoader.fileSelectBoxValues[4];
                    int y = SkinLoader.fileSelectBoxValues[5];
                    if (AppConfig.lyricFolderBrowser != null)
                        AppConfig.lyricFolderBrowser.paint(g, x, y, 25);
                } else if (AppConfig.sleepEditorOpen) {
                    Font font1 = SkinLoader.fonts[SkinLoader.messageboxValues[0]];
                    g.setFont(font1);
                    g.drawImage(SkinLoader.infoBg, SkinLoader.fileSelectBoxValues[4], SkinLoader.fileSelectBoxValues[5], Graphics.TOP | Graphics.LEFT);
                    g.setColor(16777215);
                    String title = "设置睡眠时间";
                    // The title baseline is the box top plus the font height plus half the spare
                    // room of a 30 px row. A 16 px font gives top + 16 + 7.
                    g.drawString(title, this.width >> 1, SkinLoader.fileSelectBoxValues[5] + font1.getHeight() + (30 - font1.getHeight() >> 1), Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawImage(SkinLoader.menuIcons[4], SkinLoader.bottombarMenuiconValues[0], SkinLoader.bottombarMenuiconValues[1], Graphics.TOP | Graphics.LEFT);
                    g.drawImage(SkinLoader.menuIcons[2],
                            AppConfig.screenWidth
                                    - SkinLoader.menuIcons[4].getWidth()
                                    - SkinLoader.bottombarMenuiconValues[0],
                            SkinLoader.bottombarMenuiconValues[1], Graphics.TOP | Graphics.LEFT);
                    g.setColor(16777215);
                    g.fillRect(SkinLoader.sleeptimeValues[0], SkinLoader.sleeptimeValues[1], SkinLoader.sleeptimeValues[2], SkinLoader.sleeptimeValues[3]);
                    // Digits are joined with spaces around them, for example "1 2 : 3 0".
                    String timeText = this.sleepDigits[0]
                            + " " + this.sleepDigits[1] + " : " + this.sleepDigits[2] + " "
                            + this.sleepDigits[3];
                    // The cursor box starts 2 px left of where the centred string begins. It then
                    // moves right by the width of the text before the selected digit, measured on
                    // a template of zeros.
                    int x = SkinLoader.sleeptimeValues[0] + (SkinLoader.sleeptimeValues[2] - font1.stringWidth(timeText) >> 1) - 2;
                    switch (this.selectedIndex) {
                        case 1:
                            x += font1.stringWidth("0 ");
                            break;
                        case 2:
                            x += font1.stringWidth("0 0 : ");
                            break;
                        case 3:
                            x += font1.stringWidth("0 0 : 0 ");
                            break;
                    }
                    int y = SkinLoader.sleeptimeValues[1] + (30 - font1.getHeight() >> 1);
                    g.setColor(13421772);
                    // The highlight is one digit wide plus 4 px and one font height plus 2 px,
                    // drawn before the text so the digit shows on top of it.
                    g.fillRect(x, y - 1, font1.charWidth('0') + 4, font1.getHeight() + 2);
                    g.setColor(0);
                    g.drawString(timeText, this.width >> 1, y + font1.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
                } else if (AppConfig.pendingState != 0 || AppConfig.scanDone) {
                    int boxWidth = SkinLoader.infoBg.getWidth();
                    int boxHeight = SkinLoader.infoBg.getHeight();
                    int x = SkinLoader.searchboxValues[3];
                    int y = SkinLoader.searchboxValues[4];
                    g.drawImage(SkinLoader.infoBg, x, y, Graphics.TOP | Graphics.LEFT);
                    Font font1 = SkinLoader.fonts[SkinLoader.searchboxValues[0]];
                    int textHeight = font1.getHeight();
                    g.setFont(font1);
                    int textX = x + (boxWidth >> 1);
                    g.setColor(SkinLoader.searchboxValues[1]);
                    String title = "";
                    switch (AppConfig.pendingState) {
                        case 1:
                            title = "歌曲扫描";
                            break;
                        case 2:
                            title = "加载";
                            break;
                        case 3:
                            title = "保存";
                            break;
                        case 4:
                            title = "删除";
                            break;
                        case 5:
                            title = "连接";
                            break;
                    }
                    g.drawString(title, SkinLoader.searchboxValues[5], SkinLoader.searchboxValues[6], SkinLoader.searchboxValues[7]);
                    int textY = y + (boxHeight - textHeight >> 1);
                    g.setColor(SkinLoader.searchboxValues[2]);
                    g.setClip(SkinLoader.searchboxValues[8], SkinLoader.searchboxValues[9], SkinLoader.searchboxValues[10], SkinLoader.searchboxValues[11]);
                    String message = "";
                    switch (AppConfig.pendingState) {
                        case 1:
                            if (AppConfig.scanDone) {
                                if (AppConfig.scanCancelled) {
                                    message = "扫描终断!";
                                } else {
                                    message = "扫描完毕!";
                                }
                            } else {
                                message = "正在查找本机歌曲";
                            }
                            break;
                        case 2:
                            message = "加载中...";
                            break;
                        case 3:
                            message = "保存中...";
                            break;
                        case 4:
                            message = "删除中...";
                            break;
                        case 5:
                            message = "获取列表...";
                    }
                    g.drawString(message, textX, textY, Graphics.BOTTOM | Graphics.HCENTER);
                    int subY = textY + (textHeight + 10);
                    String countText = "";
                    if (AppConfig.pendingState == 1) {
                        // Songs found so far is songCount minus songCountBeforeScan. keyPressed sets
                        // songCountBeforeScan to 0 when the box is closed.
                        countText = "已找到" + (AppConfig.songCount - AppConfig.songCountBeforeScan) + "首歌曲";
                    }
                    g.drawString(countText, textX, subY, Graphics.BOTTOM | Graphics.HCENTER);
                    // From here down, drawing is clipped to the area below the message line.
                    g.setClip(x, subY, this.width, this.height);
                    // During a scan only the right icon shows, matching -7 cancelling the scan.
                    // Once the scan is done only the left icon shows, matching -6 and -5 closing
                    // the box in keyPressed.
                    if (AppConfig.pendingState == 1) {
                        if (AppConfig.scanDone) {
                            g.drawImage(SkinLoader.menuIcons[4], SkinLoader.bottombarMenuiconValues[0], SkinLoader.bottombarMenuiconValues[1], Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawImage(SkinLoader.menuIcons[2],
                                    this.width
                                            - SkinLoader.menuIcons[2].getWidth()
                                            - SkinLoader.bottombarMenuiconValues[0],
                                    SkinLoader.bottombarMenuiconValues[1], Graphics.TOP | Graphics.LEFT);
                        }
                    }
                } else if (AppConfig.folderBrowserOpen) {
                    this.libraryScreen.paintBrowser(this.paintGraphics);
                }
            } else if (AppConfig.dialogQueue.hasItems()) {
                AppConfig.dialogQueue.paint(this.paintGraphics, 0, 90,
                        SkinLoader.infoBg.getWidth(), SkinLoader.infoBg.getHeight());
            }
        }
    }

    /**
     * Fills the target with black and draws the current screen's background. On screens 2 to 5 it
     * also draws the state icon at the top left and the bottom bar. paint calls it only when
     * backBufferDirty is set, so whatever it draws stays until the next time that flag is set.
     */
    private void drawBackground(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, this.width, this.height);
        graphics.fillRect(0, 0, this.width, this.height);
        switch (this.screen) {
            case 1: {
                LoginMusicPlayer start = this.startScreen;
                graphics.setColor(16777215);
                // The start screen fills a white rectangle of the start screen's own size over the
                // black.
                graphics.setClip(0, 0, start.width, start.height);
                graphics.fillRect(0, 0, start.width, start.height);
                switch (start.state) {
                    case 1:
                        graphics.drawImage(start.logo, 0, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                }
                break;
            }
            case 2: {
                // Background priority: singer avatar, then skin background, then default. A
                // non-zero backgroundMode forces the default background.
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
                // The mask tile goes into the cached background only when no slide is running.
                // During a slide drawContent draws it, so it moves with the sliding content.
                if (!this.sliding && AppConfig.maskTile != null) {
                    ImageDrawer.drawClipped(graphics, AppConfig.maskTile, SkinLoader.maskValues[2], SkinLoader.maskValues[3],
                            AppConfig.maskTileRows, AppConfig.maskTileCols, 16, 20, SkinLoader.maskValues[2],
                            SkinLoader.maskValues[3], SkinLoader.maskValues[4], SkinLoader.maskValues[5]);
                }
                break;
            }
            case 3: {
                if (AppConfig.backgroundMode == 0) {
                    if (AppConfig.avatarLoader.isAvatarReady()) {
                        graphics.drawImage(AppConfig.avatarLoader.getAvatar(), 0, 0, Graphics.TOP | Graphics.LEFT);
                    } else if (SkinLoader.background != null) {
                        graphics.drawImage(SkinLoader.background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    } else if (SkinLoader.defaultBackground != null) {
                        graphics.drawImage(SkinLoader.defaultBackground, 0, 0,
                                Graphics.TOP | Graphics.LEFT);
                    }
                } else if (SkinLoader.defaultBackground != null) {
                    graphics.drawImage(SkinLoader.defaultBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                // The play bar and progress track follow the same rule as the mask tile: cached
                // when still, drawn by drawContent while sliding.
                if (!this.sliding) {
                    graphics.drawImage(SkinLoader.playbarBg, SkinLoader.playbarBgValues[0],
                            SkinLoader.playbarBgValues[1], Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(SkinLoader.progressIcons[0], SkinLoader.playbarGrValues[0],
                            SkinLoader.playbarGrValues[1], Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case 4:
                SongListScreen.paintBackground(graphics, this.sliding);
                break;
            case 5: {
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
                if (!this.sliding && AppConfig.maskTile != null) {
                    ImageDrawer.drawClipped(graphics, AppConfig.maskTile, SkinLoader.maskValues[2], SkinLoader.maskValues[3], AppConfig.maskTileRows,
                            AppConfig.maskTileCols, 16, 20, SkinLoader.maskValues[2], SkinLoader.maskValues[3],
                            SkinLoader.maskValues[4], SkinLoader.maskValues[5]);
                }
                break;
            }
        }

        // State icon 0 is used for screen 2, icon 1 for screen 3, and icon 2 for screens 4 and 5.
        if (this.screen != 1) {
            switch (this.screen) {
                case 2:
                    graphics.drawImage(SkinLoader.stateIcons[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    graphics.drawImage(SkinLoader.stateIcons[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                case 4:
                case 5:
                    graphics.drawImage(SkinLoader.stateIcons[2], 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
            }

            graphics.drawImage(SkinLoader.bottombarBg, SkinLoader.bottombarBgValues[0],
                    SkinLoader.bottombarBgValues[1], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the parts of the current screen that change every frame. paint calls it after copying
     * the back buffer, and run() calls it once on the back buffer before a slide. Every path ends
     * by drawing the volume overlay.
     */
    private void drawContent(Graphics graphics) {
        switch (this.screen) {
            case 1: {
                LoginMusicPlayer start = this.startScreen;
                switch (start.state) {
                    case 1:
                        break;
                    case 2:
                        graphics.setColor(16777215);
                        graphics.drawString(start.loadingMessages[start.stage],
                                start.width >> 1, start.height, Graphics.BOTTOM | Graphics.HCENTER);
                        drawVolume(graphics);
                        return;
                    default:
                        drawVolume(graphics);
                        return;
                }
                break;
            }
            case 2: {
                ListCommandHandler lyrics = this.lyricsScreen;
                graphics.setClip(0, 0, lyrics.width, lyrics.height);
                if (this.sliding && AppConfig.maskTile != null) {
                    ImageDrawer.drawClipped(graphics, AppConfig.maskTile, SkinLoader.maskValues[2],
                            SkinLoader.maskValues[3], AppConfig.maskTileRows, AppConfig.maskTileCols, 16, 20,
                            SkinLoader.maskValues[2], SkinLoader.maskValues[3],
                            SkinLoader.maskValues[4], SkinLoader.maskValues[5]);
                }
                // Screen 2 uses the user's lyric display mode, while screen 3 forces mode 3
                // further down.
                AppConfig.lyricService.setMode(AppConfig.lyricDisplayMode);
                AppConfig.lyricService.drawLyrics(SkinLoader.lyricsFullValues[2], SkinLoader.lyricsFullValues[3],
                        SkinLoader.lyricsDefValues[2], SkinLoader.lyricsFullValues[4], SkinLoader.lyricsFullValues[5], graphics, SkinLoader.lyricsFullValues[1], SkinLoader.lyricsFullValues[0]);
                break;
            }
            case 3: {
                PlayScreen play = this.playScreen;
                graphics.setClip(0, 0, play.width, play.height);
                if (this.sliding) {
                    graphics.drawImage(SkinLoader.playbarBg, SkinLoader.playbarBgValues[0],
                            SkinLoader.playbarBgValues[1], Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(SkinLoader.progressIcons[0], SkinLoader.playbarGrValues[0],
                            SkinLoader.playbarGrValues[1], Graphics.TOP | Graphics.LEFT);
                }
                // The highlight icon is drawn before the play or pause icon, so it shows behind
                // it.
                if (AppConfig.playButtonLit) {
                    graphics.drawImage(SkinLoader.playButtonIcons[4], SkinLoader.playbarIconsValues[2],
                            SkinLoader.playbarIconsValues[3], Graphics.TOP | Graphics.LEFT);
                }
                if (play.playlist.playing) {
                    graphics.drawImage(SkinLoader.playButtonIcons[2],
                            SkinLoader.playbarIconsValues[2], SkinLoader.playbarIconsValues[3],
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(SkinLoader.playButtonIcons[3],
                            SkinLoader.playbarIconsValues[2], SkinLoader.playbarIconsValues[3],
                            Graphics.TOP | Graphics.LEFT);
                }
                if (AppConfig.prevButtonLit) {
                    graphics.drawImage(SkinLoader.playButtonIcons[4],
                            SkinLoader.playbarIconsValues[0], SkinLoader.playbarIconsValues[1],
                            Graphics.TOP | Graphics.LEFT);
                }
                graphics.drawImage(SkinLoader.playButtonIcons[0], SkinLoader.playbarIconsValues[0],
                        SkinLoader.playbarIconsValues[1], Graphics.TOP | Graphics.LEFT);
                if (AppConfig.nextButtonLit) {
                    graphics.drawImage(SkinLoader.playButtonIcons[4],
                            SkinLoader.playbarIconsValues[4], SkinLoader.playbarIconsValues[5],
                            Graphics.TOP | Graphics.LEFT);
                }
                graphics.drawImage(SkinLoader.playButtonIcons[1], SkinLoader.playbarIconsValues[4],
                        SkinLoader.playbarIconsValues[5], Graphics.TOP | Graphics.LEFT);
                // Also set at the start of paint, so a highlight already drawn on screen 3 counts
                // as shown.
                AppConfig.highlightPainted = true;
                // A negative position from the player is treated as 0 for the bar, the knob and
                // both time labels.
                long position = Math.max(0L, play.playlist.getPosition());
                int knobWidth = SkinLoader.progressIcons[2].getWidth();
                int knobHeight = SkinLoader.progressIcons[2].getHeight();
                int x = SkinLoader.playbarGrValues[0] - (knobWidth >> 1);
                int barHeight = SkinLoader.progressIcons[0].getHeight();
                int y = SkinLoader.playbarGrValues[1] + (barHeight - knobHeight >> 1);
                // With no known duration, or with a position past the end, the filled part is
                // skipped and the knob stays at the bar's start, centred on that x.
                if (position <= play.playlist.getDuration() && play.playlist.getDuration() > 0L) {
                    // position is a long, so the product cannot overflow int. Example: position
                    // 90000 of duration 180000 on a 160 px bar gives 80 px.
                    int progressWidth = (int) (position * SkinLoader.progressIcons[0].getWidth()
                            / play.playlist.getDuration());
                    graphics.setClip(SkinLoader.playbarGrValues[0], SkinLoader.playbarGrValues[1], progressWidth,
                            barHeight);
                    graphics.drawImage(SkinLoader.progressIcons[1],
                            SkinLoader.playbarGrValues[0], SkinLoader.playbarGrValues[1], Graphics.TOP | Graphics.LEFT);
                    knobWidth = SkinLoader.progressIcons[2].getWidth();
                    knobHeight = SkinLoader.progressIcons[2].getHeight();
                    x += progressWidth;
                }
                graphics.setClip(x, y, knobWidth, knobHeight);
                graphics.drawImage(SkinLoader.progressIcons[2], x, y, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, SkinLoader.playbarTimeplayValues[1], play.width, 20);
                AppConfig.playTimeFont.drawString(MediaUtils.formatTime(position),
                        SkinLoader.playbarTimeplayValues[0], SkinLoader.playbarTimeplayValues[1],
                        SkinLoader.playbarTimeplayValues[2], graphics);
                // The remaining time is clamped at 0, so a position past the duration shows "-"
                // followed by zero time.
                AppConfig.playTimeFont.drawString('-' + MediaUtils.formatTime(Math.max(
                        0L, play.playlist.getDuration() - position)), SkinLoader.playbarTimeleftValues[0],
                        SkinLoader.playbarTimeleftValues[1], SkinLoader.playbarTimeleftValues[2], graphics);
                AppConfig.lyricService.setMode(3);
                graphics.setClip(SkinLoader.lyricsMiniValues[2], SkinLoader.lyricsMiniValues[3], SkinLoader.lyricsDefValues[2],
                        SkinLoader.fontHeights[SkinLoader.lyricsDefValues[0]]);
                AppConfig.lyricService.drawLyrics(SkinLoader.lyricsMiniValues[2], SkinLoader.lyricsMiniValues[3],
                        SkinLoader.lyricsDefValues[2], SkinLoader.fontHeights[SkinLoader.lyricsDefValues[0]], 1, graphics, SkinLoader.lyricsMiniValues[1], SkinLoader.lyricsMiniValues[0]);
                // Example: volume 55 gives icon level 2, 100 gives 4, 1 gives 1 and 0 gives 0.
                int volumeLevel;
                if (AppConfig.volume >= 90) {
                    volumeLevel = 4;
                } else if (AppConfig.volume >= 60) {
                    volumeLevel = 3;
                } else if (AppConfig.volume >= 30) {
                    volumeLevel = 2;
                } else if (AppConfig.volume > 0) {
                    volumeLevel = 1;
                } else {
                    volumeLevel = 0;
                }
                graphics.setClip(SkinLoader.playbarVolumeValues[0], SkinLoader.playbarVolumeValues[1],
                        SkinLoader.volumeIcons[volumeLevel].getWidth(),
                        SkinLoader.volumeIcons[volumeLevel].getHeight());
                graphics.drawImage(SkinLoader.volumeIcons[volumeLevel], SkinLoader.playbarVolumeValues[0],
                        SkinLoader.playbarVolumeValues[1], Graphics.TOP | Graphics.LEFT);
                drawTrackTip(graphics);
                break;
            }
            case 4:
                this.libraryScreen.paintList(graphics, this.sliding);
                break;
            case 5: {
                MenuNavigator recommend = this.recommendScreen;
                graphics.setClip(0, 0, recommend.width, recommend.height);
                if (this.sliding && AppConfig.maskTile != null) {
                    ImageDrawer.drawClipped(graphics, AppConfig.maskTile, SkinLoader.maskValues[2], SkinLoader.maskValues[3],
                            AppConfig.maskTileRows, AppConfig.maskTileCols, 16, 20, SkinLoader.maskValues[2],
                            SkinLoader.maskValues[3], SkinLoader.maskValues[4], SkinLoader.maskValues[5]);
                }
                // While the recommend screen animates, the shared translate by slideOffset moves
                // both the outgoing overlay list and the incoming menu list.
                if (recommend.animating) {
                    graphics.translate(recommend.slideOffset, 0);
                    recommend.overlayList.paintItems(graphics, SkinLoader.listItemValues[5], SkinLoader.listItemValues[6], SkinLoader.listItemValues[7], SkinLoader.listItemValues[8]);
                    int menuX;
                    // The menu list is placed one screen width to the left when slideIn is set and
                    // one width to the right otherwise, so it follows the overlay list in at the
                    // offset.
                    if (recommend.slideIn) {
                        menuX = SkinLoader.listItemValues[5] - AppConfig.screenWidth;
                    } else {
                        menuX = AppConfig.screenWidth
                                + SkinLoader.listItemValues[5];
                    }
                    recommend.menuList.paintItems(graphics, menuX, SkinLoader.listItemValues[6], SkinLoader.listItemValues[7], SkinLoader.listItemValues[8]);
                    graphics.translate(-graphics.getTranslateX(), 0);
                } else {
                    recommend.menuList.paintItems(graphics, SkinLoader.listItemValues[5], SkinLoader.listItemValues[6], SkinLoader.listItemValues[7], SkinLoader.listItemValues[8]);
                }
                break;
            }
        }
        drawVolume(graphics);
    }

    protected final void showNotify() {
        System.out.println("showNotify");
    }

    protected final void hideNotify() {
        System.out.println("hideNotify");
        // Being hidden during startup stage 1 clears startupUninterrupted, which makes stage 3 skip loading the
        // library.
        if (AppConfig.visible && AppConfig.skipLoadOnInterrupt
                && this.screen == 1 && this.startScreen.stage == 1) {
            AppConfig.startupUninterrupted = false;
        }
    }

    /**
     * Runs on the event thread. Records the press for the hold logic in run(), then hands the key
     * to the first handler that applies: scan box, dialog queue, lyric folder browser, sleep
     * editor, volume overlay, global keys, and finally the current screen's key fields. Most
     * handlers return so later ones do not see the key.
     */
    protected final void keyPressed(int key) {
        this.keyDown = key;
        this.pressedKey = key;
        this.holdCounter = 0;
        this.heldKey = 0;
        // Any key press restarts the roughly 2 s timeout of the volume overlay.
        AppConfig.volumeOverlayTicks = 0;
        // A finished scan box closes only on -6 or -5. Any other key reaches no handler while
        // pendingState is 1.
        if (AppConfig.pendingState == 1 && AppConfig.scanDone && (key == -6 || key == -5)) {
            AppConfig.pendingState = 0;
            AppConfig.scanCancelled = false;
            AppConfig.scanDone = false;
            AppConfig.songCountBeforeScan = 0;
            return;
        }

        // -7 during the scan only sets scanCancelled, and the box then reads "扫描终断!" instead of
        // "扫描完毕!".
        if (AppConfig.pendingState == 1 && key == -7) {
            AppConfig.scanCancelled = true;
            return;
        }

        // Nothing below runs during a slide or while any busy box is up.
        if (!this.sliding && AppConfig.pendingState == 0) {
            if (AppConfig.dialogQueue.hasItems()) {
                AppConfig.dialogQueue.handleKey(key);
                return;
            }
            if (AppConfig.lyricFolderBrowserOpen) {
                if (key == -1) {
                    AppConfig.lyricFolderBrowser.pathView.moveUp();
                } else if (key == -2) {
                    AppConfig.lyricFolderBrowser.pathView.moveDown();
                } else if (key == -4) {
                    AppConfig.lyricFolderBrowser.enterDirectory();
                } else if (key == -3) {
                    // When goBack returns false, the browser is closed and dropped, the same as
                    // -7.
                    if (!AppConfig.lyricFolderBrowser.goBack()) {
                        AppConfig.lyricFolderBrowser = null;
                        AppConfig.lyricFolderBrowserOpen = false;
                    }
                } else if (key == -5) {
                    // -5 saves the current path as the lyric folder and the selected folder, saves
                    // the settings and closes the browser.
                    AppConfig.lyricFolder = AppConfig.lyricFolderBrowser.getCurrentPath();
                    System.out.println("歌词目录设定为:" + AppConfig.lyricFolder);
                    AppConfig.selectedFolder = AppConfig.lyricFolderBrowser.getCurrentPath();
                    AppConfig.lyricService.setVisible(false);
                    SettingsStore.saveSettings();
                    AppConfig.lyricFolderBrowserOpen = false;
                    AppConfig.lyricFolderBrowser = null;
                } else if (key == -6) {
                    // -6 resets the browser and keeps it open.
                    AppConfig.lyricFolderBrowser.reset();
                } else if (key == -7) {
                    AppConfig.lyricFolderBrowserOpen = false;
                    AppConfig.lyricFolderBrowser = null;
                }
                return;
            }

            if (AppConfig.sleepEditorOpen) {
                if (key == -3) {
                    this.selectedIndex = Math.max(0, this.selectedIndex - 1);
                    return;
                }
                if (key == -4) {
                    this.selectedIndex = Math.min(this.sleepDigits.length - 1,
                            this.selectedIndex + 1);
                    return;
                }
                // Upper bound per digit: first hour digit 2, tens of minutes 5, last minute digit
                // 9. The second hour digit may go to 3 when the first is 2, and otherwise to 9.
                if (key == -1) {
                    int maxDigit = 0;
                    switch (this.selectedIndex) {
                        case 0:
                            maxDigit = 2;
                            break;

                        case 1:
                            if (this.sleepDigits[0] == 2) {
                                maxDigit = 3;
                                break;
                            }

                        case 3:
                            maxDigit = 9;
                            break;

                        case 2:
                            maxDigit = 5;
                            break;
                    }
                    this.sleepDigits[this.selectedIndex] = Math.min(maxDigit,
                            this.sleepDigits[this.selectedIndex] + 1);

                    if (this.sleepDigits[0] == 2)
                        this.sleepDigits[1] = Math.min(3, this.sleepDigits[1]);
                    return;
                }
                if (key == -2) {
                    this.sleepDigits[this.selectedIndex] = Math.max(0,
                            this.sleepDigits[this.selectedIndex] - 1);
                    return;
                }
                // Example: digits 0 7 : 3 0 give 7 × 3600 + 30 × 60 = 27000 seconds.
                if (key == -6 || key == -5) {
                    // 睡眠时间换算为秒
                    AppConfig.sleepTargetTime = (this.sleepDigits[0] * 10 + this.sleepDigits[1]) * 3600
                            + (this.sleepDigits[2] * 10 + this.sleepDigits[3]) * 60;
                    System.out.println("SleepDelay:" + AppConfig.sleepTargetTime);
                    // A target at or before the current MediaUtils.secondsOfDay() value sets
                    // sleepTargetNextDay. run() then holds off the exit until secondsOfDay() drops back
                    // below the target and clears the flag, so an earlier clock time waits for the
                    // next day.
                    if (AppConfig.sleepTargetTime <= MediaUtils.secondsOfDay())
                        AppConfig.sleepTargetNextDay = true;
                    else
                        AppConfig.sleepTargetNextDay = false;
                    // menuFlags[16] mirrors the armed state for the menu.
                    AppConfig.sleepTimerArmed = true;
                    AppConfig.menuFlags[16] = AppConfig.sleepTimerArmed;
                } else {
                    // Only -7 cancels. Any other key leaves the editor open and returns.
                    if (key != -7) return;
                    AppConfig.sleepTimerArmed = false;
                    AppConfig.sleepTargetNextDay = false;
                    AppConfig.menuFlags[16] = AppConfig.sleepTimerArmed;
                    // Cancelling switches off the sleep-mode item in the current menu group for as
                    // long as it reads as toggled.
                    while (AppConfig.popupMenu.currentGroup.getChildByName("睡眠模式").toggled) {
                        AppConfig.popupMenu.currentGroup.getChildByName("睡眠模式").toggle();
                    }
                }
                // Reached after a confirm or a cancel. Both close the editor.
                AppConfig.sleepEditorOpen = false;
                return;
            }

            // A key that is not a volume step closes the overlay, takes the volume from the player
            // if it is playing, and then continues to the handling below instead of returning.
            if (AppConfig.volumeOverlayOpen && !AppConfig.popupMenu.active) {
                // Screens 4 and 5 leave -1 and -2 to their lists, so only -37, -36, 8 and 2 step
                // the volume there.
                if (this.screen == 4 || this.screen == 5
                        ? key == -37 || key == Canvas.KEY_NUM8
                        : key == -2 || key == -37 || key == Canvas.KEY_NUM8) {
                    AppConfig.volume = Math.max(0, AppConfig.volume - 10);
                    this.playback.setVolume(AppConfig.volume);
                    AppConfig.volumeKeyState = 1;
                    return;
                }
                if (this.screen == 4 || this.screen == 5
                        ? key == -36 || key == Canvas.KEY_NUM2
                        : key == -1 || key == -36 || key == Canvas.KEY_NUM2) {
                    AppConfig.volume = Math.min(100, AppConfig.volume + 10);
                    this.playback.setVolume(AppConfig.volume);
                    AppConfig.volumeKeyState = 2;
                    return;
                }
                if (this.playback.playing) {
                    AppConfig.volume = this.playback.getVolume();
                }
                AppConfig.volumeOverlayOpen = false;
            }

            if (!AppConfig.attributeDialogOpen && !AppConfig.folderBrowserOpen && !AppConfig.collectListOpen &&
                    !AppConfig.sleepEditorOpen) {
                // With the popup menu up, only -7 is taken here, and it closes the menu. Other
                // keys go on to the current screen's key fields below.
                if (AppConfig.popupMenu.active) {
                    if (key == -7) {
                        AppConfig.popupMenu.setActive(false);
                        return;
                    }
                } else if (key == Canvas.KEY_POUND) {
                    if (this.playback.currentQueue != null) {
                        CommandHandler.applyRingtone(this.playback.currentTrack);
                    }
                } else if (key == Canvas.KEY_NUM5) {
                    if (this.screen == 3) {
                        AppConfig.playButtonLit = true;
                        AppConfig.playButtonTicks = 0;
                        repaint();
                    }
                    this.playback.togglePlayback();
                } else if (key == -3) {
                    this.direction = 0;
                    this.transitionPending = true;
                } else if (key == -4) {
                    this.direction = 1;
                    this.transitionPending = true;
                } else if (this.screen != 1 && (this.screen != 4 && this.screen != 5
                        ? (key == -1 || key == -2 || key == -36 || key == -37 || key == Canvas.KEY_NUM2
                                || key == Canvas.KEY_NUM8)
                        : (key == -36 || key == -37 || key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8))) {
                    AppConfig.volumeOverlayOpen = true;
                } else if ((this.screen != 4 || this.libraryScreen.getMode() == 1)
                        && this.screen != 5) {

                    if (key == -7) {
                        System.out.println("退出酷狗~");
                        AppConfig.dialogQueue.addPreset(12);
                        return;
                    }
                }
            }
            // The star key passes null to Display.setCurrent, which MIDP treats as a request to
            // move the application to the background. The key is not passed to the screen.
            if (key == Canvas.KEY_STAR) {
                KuGouPlayer.display.setCurrent(null);
                return;
            }

            // The key is stored for the current screen's tick in run(), with its hold count and
            // held key reset, so the tick sees a fresh press.
            switch (this.screen) {
                case 2:
                    ListCommandHandler lyrics = this.lyricsScreen;
                    lyrics.pendingKey = key;
                    lyrics.currentKey = key;
                    lyrics.holdCount = 0;
                    lyrics.heldKey = 0;
                    break;
                case 3:
                    PlayScreen play = this.playScreen;
                    play.pendingKey = key;
                    play.currentKey = key;
                    play.holdCount = 0;
                    play.heldKey = 0;
                    break;
                case 4:
                    this.libraryScreen.queueKey(key);
                    break;
                case 5:
                    MenuNavigator recommend = this.recommendScreen;
                    recommend.queuedKey = key;
                    recommend.pendingKey = key;
                    recommend.holdCount = 0;
                    recommend.heldKey = 0;
                    break;
            }
        }
    }

    /**
     * Left empty, so platform key-repeat events do nothing. Repeats come from the hold counting in
     * run() instead.
     */
    protected final void keyRepeated(int key) {
    }

    protected final void keyReleased(int key) {
        // A release before run() has turned the press into a hold counts as a tap and is handled
        // once by run() on the next frame. After a hold, pressedKey has already been cleared, so
        // no tap is recorded.
        if (this.pressedKey != 0) {
            this.keyTap = this.pressedKey;
        }

        // this.heldKey still holds a key only if it became a hold. For a held '4' or '6'
        // (seek), playback returns to the state it had before the seek started.
        if (this.heldKey == Canvas.KEY_NUM4) {
            if (!AppConfig.playerFromUrl) {
                if (AppConfig.seekPlayState == 2) {
                    this.playback.pause();
                }
            } else if (AppConfig.seekPlayState == 1) {
                this.playback.resume();
            }
            AppConfig.seekPlayState = 0;
            AppConfig.seekHoldTicks = 0;
        } else if (this.heldKey == Canvas.KEY_NUM6) {
            if (!AppConfig.playerFromUrl) {
                if (AppConfig.seekPlayState == 2) {
                    this.playback.pause();
                }
            } else if (AppConfig.seekPlayState == 1) {
                this.playback.resume();
            }
            AppConfig.seekPlayState = 0;
            AppConfig.seekHoldTicks = 0;
        }

        // All canvas-level key state is cleared on every release, whichever key it was, so another
        // key still held also loses its hold.
        this.heldKey = 0;
        this.holdCounter = 0;
        this.pressedKey = 0;
        switch (this.screen) {
            case 2:
                ListCommandHandler lyrics = this.lyricsScreen;
                // A release before five ticks leaves the key in releasedKey for one frame. A hold only
                // clears the repeat.
                if (lyrics.holdCount < 5) {
                    lyrics.releasedKey = lyrics.currentKey;
                }
                lyrics.heldKey = 0;
                lyrics.holdCount = 0;
                lyrics.currentKey = 0;
                break;
            case 3:
                PlayScreen play = this.playScreen;
                if (play.holdCount < 5) {
                    play.releasedKey = play.currentKey;
                }
                play.heldKey = 0;
                System.out.println("按键释放:" + key);
                play.holdCount = 0;
                play.currentKey = 0;
                break;
            case 4:
                this.libraryScreen.releaseKey();
                break;
            case 5:
                // Screen 5 takes its short press from pendingKey, which keyPressed set together
                // with queuedKey.
                MenuNavigator recommend = this.recommendScreen;
                if (recommend.holdCount < 5) {
                    recommend.releasedKey = recommend.pendingKey;
                }
                recommend.heldKey = 0;
                recommend.holdCount = 0;
                recommend.pendingKey = 0;
                break;
        }
        // Returns the volume overlay buttons to their unpressed look on any release.
        AppConfig.volumeKeyState = 0;
    }

    /**
     * A touch counts as a soft key only inside the icon rectangles set in startup stage 2: the
     * left icon sends -6 and the right icon sends -7. A touch anywhere else does nothing.
     */
    protected final void pointerPressed(int x, int y) {
        if (MediaUtils.pointInRect(AppConfig.leftKeyBounds, x, y)) {
            keyPressed(-6);
        } else if (MediaUtils.pointInRect(AppConfig.rightKeyBounds, x, y)) {
            keyPressed(-7);
        }
    }

    /**
     * Releases use the same rectangles; a touch moved off an icon still releases the soft key it
     * pressed, so the hold logic stops.
     */
    protected final void pointerReleased(int x, int y) {
        if (MediaUtils.pointInRect(AppConfig.leftKeyBounds, x, y)) {
            keyReleased(-6);
        } else if (MediaUtils.pointInRect(AppConfig.rightKeyBounds, x, y)) {
            keyReleased(-7);
        } else if (this.pressedKey == -6 || this.pressedKey == -7 || this.heldKey == -6
                || this.heldKey == -7) {
            keyReleased(this.pressedKey != 0 ? this.pressedKey : this.heldKey);
        }
    }

    /**
     * Does nothing if the screen is unchanged. Otherwise it runs the old screen's leave step, then
     * the new screen's enter step, and stores the new number only after both have run.
     */
    public final void setScreen(int newScreen) {
        if (newScreen != this.screen) {

            switch (this.screen) {
                case 1:
                    this.startScreen.releaseResources(this.startScreen.state);
                    break;
                case 2:
                    AppConfig.popupMenu.setActive(false);
                    this.lyricsScreen.resetState();
                    break;
                case 3:
                    this.playScreen.leave();
                    break;
                case 4:
                    this.libraryScreen.hide();
                    break;
                case 5:
                    this.recommendScreen.reset();
                    AppConfig.popupMenu.setActive(false);
                    break;
            }

            switch (newScreen) {
                case 1:
                    this.startScreen.setState(1);
                    break;
                case 2:
                    // Screens 2 and 3 each rebuild the shared popup menu from their own item list
                    // and make themselves its listener.
                    AppConfig.popupMenu.listener = this.lyricsScreen;

                    AppConfig.popupMenu.buildMenu(AppConfig.lyricMenuItems, SkinLoader.popmenuValues[0]);

                    AppConfig.lyricService.setMode(AppConfig.lyricDisplayMode);
                    break;
                case 3:
                    PlayScreen play = this.playScreen;
                    AppConfig.popupMenu.buildMenu(AppConfig.playMenuItems,
                            SkinLoader.popmenuValues[0]);
                    AppConfig.popupMenu.listener = play;
                    AppConfig.lyricService.setMode(3);
                    // Clearing the screen-3 key fields on entry keeps a key pressed on another
                    // screen from reaching the screen-3 tick.
                    play.currentKey = 0;
                    play.releasedKey = 0;
                    play.heldKey = 0;
                    break;

                case 4:
                    this.libraryScreen.show();

                    break;
                case 5:
                    MenuNavigator recommend = this.recommendScreen;
                    // The list for screen 5 is built only on the first visit. Setting
                    // recommendScreenOpen afterwards makes left/right cycling use 5 in place of 4.
                    if (recommend.state == 0 && !AppConfig.recommendScreenOpen) {
                        recommend.menuList = new ScrollableList(SkinLoader.listItemValues[8],
                                SkinLoader.listItemValues[9],
                                SkinLoader.listItemValues[10]);
                        recommend.menuList.enableTextScroll(10, 2);
                        recommend.history = new int[3];
                        recommend.setState(1);
                    }
                    AppConfig.recommendScreenOpen = true;
                    // The recommend screen is reset on every entry, not only the first.
                    recommend.reset();
                    break;
            }

            // AppConfig.lastScreen follows the current screen, and backBufferDirty makes the next paint
            // redraw the back buffer.
            this.screen = newScreen;
            AppConfig.lastScreen = this.screen;
            AppConfig.backBufferDirty = true;
        }
    }

    /**
     * Does nothing while a slide is already running. The new content starts half a screen away, at
     * -width/2 for a left slide and +width/2 for a right one, and run() moves it one step per
     * pass.
     */
    private void startSlide(boolean left) {
        if (!this.sliding) {
            this.slideLeft = left;
            int w = left ? -width / 2 : width / 2;
            this.slideX = w;
            this.slideY = 0;
            this.sliding = true;
        }
    }

    /**
     * Draws the track tip, which names the current and next tracks, and the position text.
     * drawContent calls it on every paint of screen 3. The scroll state advances as it draws, so
     * the scroll speed follows the paint rate.
     */
    private void drawTrackTip(Graphics graphics) {
        // Setting AppConfig.restartTipScroll restarts both scroll positions and the line cycle. The
        // flag is cleared here, so it acts once.
        if (AppConfig.restartTipScroll) {
            this.scrollY = 0;
            this.scrollX = 0;
            this.scrollForward = true;
            this.lineTimer = 0;
            this.scrollPauseCount = 0;
            this.lineIndex = 0;
            AppConfig.restartTipScroll = false;
        }

        // Nothing is drawn when there is no current track, and the scroll state does not advance.
        if (this.playback.currentTrack != null) {
            String currentName = MediaUtils.getFileName(
                    this.playback.currentTrack.file.path);

            PlaylistManager queue = this.playback;
            int nextIndex = -1;
            // The next-track name depends on playMode. 1 stops at the last entry, 2 wraps to 0, 3
            // asks the shuffle order, and any other value gives -1 and an empty name. Example with
            // 5 tracks and current index 4: mode 1 gives 4, mode 2 gives 0.
            switch (AppConfig.playMode) {
                case 1:
                    nextIndex = Math.min(
                            queue.currentQueue.size() - 1, queue.currentIndex + 1);
                    break;
                case 2:
                    nextIndex = queue.currentIndex + 1 > queue.currentQueue.size()
                            - 1 ? 0 : queue.currentIndex + 1;
                    break;
                case 3:
                    nextIndex = queue.nextShuffleIndex(queue.currentIndex, 1);
                    break;
            }
            // Index -1 reads the path of an empty SongInfo, so the next-track line shows only its
            // label.
            String nextName = MediaUtils.getFileName(
                    (nextIndex != -1 ? (SongInfo) queue.currentQueue.elementAt(nextIndex)
                            : new SongInfo("")).file.path);
            String currentLine = new StringBuffer().append("当前歌曲:").append(currentName).toString();
            String nextLine = new StringBuffer().append("下一首:").append(nextName).toString();

            String[] lines = new String[] { currentLine, nextLine, currentLine };
            Font font = SkinLoader.fonts[SkinLoader.toptipsValues[0]];
            graphics.setFont(font);
            graphics.setColor(SkinLoader.toptipsValues[1]);
            int x = SkinLoader.toptipsValues[2];
            int y = SkinLoader.toptipsValues[3];
            int lineWidth = SkinLoader.toptipsValues[4];
            int lineHeight = font.getHeight();
            graphics.setClip(x, y, lineWidth, lineHeight);
            for (int row = 0; row < 3; row++) {
                int textWidth = font.stringWidth(lines[row]);
                // Only the line currently on top scrolls, and only after scrollPause draws of
                // waiting. A line that fits is centred on the screen and never scrolls.
                if (textWidth > lineWidth) {
                    if (row == this.lineIndex && this.scrollPauseCount++ > this.scrollPause) {
                        if (this.scrollForward) {
                            this.scrollX -= this.scrollStep;
                            // Example: a 200 px line in a 150 px area stops at scrollX -60,
                            // pauses, scrolls back to 0, then pauses again.
                            if (-this.scrollX >= textWidth - lineWidth + 10) {
                                this.scrollX = -(textWidth - lineWidth + 10);
                                this.scrollForward = !this.scrollForward;
                                this.scrollPauseCount = 0;
                            }
                        } else {
                            this.scrollX += this.scrollStep;
                            if (this.scrollX >= 0) {
                                this.scrollX = 0;
                                this.scrollForward = !this.scrollForward;
                                this.scrollPauseCount = 0;
                            }
                        }
                    }
                    graphics.drawString(lines[row], x + 2 + this.scrollX,
                            y + (row - this.lineIndex) * lineHeight - this.scrollY, Graphics.TOP | Graphics.LEFT);
                } else {
                    // Centred lines use a bottom anchor, so their y is one line lower than the
                    // top-anchored scrolling lines.
                    graphics.drawString(lines[row], this.width >> 1,
                            y + (row - this.lineIndex + 1) * lineHeight - this.scrollY, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
            // A roll needs at least scrollPause << 1 draws (40 with the default 20) and the long
            // line back at 0. scrollY then grows by 1 px per draw until it passes the font height,
            // and the next line becomes the top line.
            if (this.lineTimer++ >= this.scrollPause << 1 && this.scrollX == 0) {
                this.scrollForward = true;
                this.scrollPauseCount = 0;
                this.scrollX = 0;
                if (this.scrollY++ >= lineHeight) {
                    this.lineTimer = 0;
                    this.scrollY = 0;
                    this.lineIndex++;
                }
                if (this.lineIndex >= 2) {
                    this.lineIndex = 0;
                }
            }
            String positionText;
            if (queue.currentTrack == null) {
                positionText = "";
            } else {
                String path = queue.currentTrack.file.path;
                // The extension is the text after the last '.', in upper case. A path without a
                // '.' gives the whole path.
                String extension = path.substring(path.lastIndexOf('.') + 1)
                        .toUpperCase();
                // Example: index 2 in a queue of 12 with an .mp3 file gives "3/12 MP3".
                positionText = new StringBuffer().append(queue.currentIndex + 1)
                        .append("/").append(queue.currentQueue.size()).append(" ")
                        .append(extension).toString();
            }

            this.trackInfo = positionText;
            if (this.trackInfo != null) {
                graphics.setClip(0, 0, this.width, this.height);
                graphics.setFont(SkinLoader.fonts[SkinLoader.listtipsValues[0]]);
                graphics.setColor(SkinLoader.listtipsValues[1]);
                graphics.drawString(this.trackInfo, this.width - SkinLoader.listtipsValues[2]
                        - SkinLoader.fonts[SkinLoader.listtipsValues[0]].stringWidth(this.trackInfo),
                        SkinLoader.listtipsValues[3], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Builds a form with one file-name field, handled by SaveController for its OK and back
     * commands, keeps it in pendingForm, and shows it in place of the canvas.
     */
    public final void showSaveDialog(String title, SongInfo song) {
        this.pendingForm = new Form(title);

        TextField field = new TextField("文件名:", "请输入...", 30, TextField.ANY);
        field.addCommand(new Command("确定", Command.OK, 0));
        field.addCommand(new Command("取消", Command.BACK, 0));
        field.setItemCommandListener(new SaveController(this, field, song));
        this.pendingForm.append(field);
        // Key state is cleared before the canvas is hidden, because keys released while the form
        // is shown do not reach this canvas's keyReleased.
        resetState();
        KuGouPlayer.display.setCurrent(this.pendingForm);
    }

    /**
     * Clears the key state of the canvas and of the play and library screens. The leave steps of
     * screens 3 and 4 run whatever the current screen is.
     */
    public final void resetState() {
        this.playScreen.leave();
        this.libraryScreen.hide();
        this.keyDown = 0;
        this.pressedKey = 0;
        this.keyTap = 0;
        this.heldKey = 0;
        this.holdCounter = 0;
    }

    /**
     * Builds a form prefilled with the song's title and singer for a lyric search.
     * ConfirmCommandListener gets the song and both fields.
     */
    public final void showLyricDownload(SongInfo song) {
        Form form = new Form("歌词匹配下载");

        String title = song.title;
        // A missing title falls back to getName(), and a missing singer falls back to artist.
        // Both values are trimmed when present.
        if (title == null) {
            title = song.getName();
        }
        if (title != null) {
            title = title.trim();
        }
        // TextField rejects initial text longer than its maximum size, so the maximum is the text
        // length when that is 30 or more. For example, a 42-character title gets 42, and anything
        // shorter gets 30.
        int titleLength = title != null && title.length() >= 30 ? title.length() : 30;
        TextField titleField = new TextField("歌曲名:", title, titleLength, TextField.ANY);
        form.append(titleField);

        String artistName = song.singer;
        if (artistName == null) {
            artistName = song.artist;
        }
        if (artistName != null) {
            artistName = artistName.trim();
        }
        int artistLength = artistName != null && artistName.length() >= 30
                ? artistName.length()
                : 30;
        TextField artistField = new TextField("歌手名:", artistName, artistLength, TextField.ANY);
        form.append(artistField);
        form.addCommand(new Command("确定", Command.OK, 0));
        form.addCommand(new Command("取消", Command.BACK, 0));
        form.setCommandListener(new ConfirmCommandListener(this, song, titleField, artistField));
        resetState();
        KuGouPlayer.display.setCurrent(form);
    }

    /**
     * Volume overlay, drawn only while AppConfig.volumeOverlayOpen is set.
     */
    private void drawVolume(Graphics graphics) {
        graphics.setClip(0, 0, this.width, this.height);
        if (AppConfig.volumeOverlayOpen) {
            graphics.drawImage(SkinLoader.volumebarBg, SkinLoader.volumebarBgValues[0],
                    SkinLoader.volumebarBgValues[1], Graphics.TOP | Graphics.LEFT);
            // Example: 10 segments give 10 per segment, so volume 45 lights 4 + 1 = 5 segments, 40
            // lights exactly 4, and 0 lights none.
            int perSegment = 100 / SkinLoader.volumebarLevelValues[0];
            int litSegments = AppConfig.volume / perSegment + (AppConfig.volume % perSegment != 0 ? 1 : 0);
            int spacing = SkinLoader.volumebarLevelValues[1];
            for (int segment = 0; segment < SkinLoader.volumebarLevelValues[0]; segment++) {
                if (litSegments > segment) {
                    // volumebarLevelValues[6] set to 0 lays the segments out to the right. Any
                    // other value stacks them upward from the given y.
                    if (SkinLoader.volumebarLevelValues[6] == 0) {
                        graphics.drawImage(SkinLoader.volumeLevelIcons[1],
                                SkinLoader.volumebarLevelValues[4] + segment * spacing,
                                SkinLoader.volumebarLevelValues[5], Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(SkinLoader.volumeLevelIcons[1],
                                SkinLoader.volumebarLevelValues[4],
                                SkinLoader.volumebarLevelValues[5] - segment * spacing, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (SkinLoader.volumebarLevelValues[6] == 0) {
                    graphics.drawImage(SkinLoader.volumeLevelIcons[0],
                            SkinLoader.volumebarLevelValues[2] + segment * spacing,
                            SkinLoader.volumebarLevelValues[3], Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(SkinLoader.volumeLevelIcons[0],
                            SkinLoader.volumebarLevelValues[2],
                            SkinLoader.volumebarLevelValues[3] - segment * spacing, Graphics.TOP | Graphics.LEFT);
                }
            }

            int activeIcon = 0;
            int inactiveIcon = 0;
            // volumeKeyState is set to 1 by volume-down, 2 by volume-up and 0 on release. It picks
            // which of the two volume button icons shows as pressed.
            switch (AppConfig.volumeKeyState) {
                case 0:
                    activeIcon = 2;
                    inactiveIcon = 0;
                    break;
                case 1:
                    activeIcon = 3;
                    inactiveIcon = 0;
                    break;
                case 2:
                    activeIcon = 2;
                    inactiveIcon = 1;
                    break;
            }
            // The vertical layout swaps which of the two icon positions gets the active icon.
            if (SkinLoader.volumebarLevelValues[6] == 0) {
                graphics.drawImage(SkinLoader.volumeButtonIcons[activeIcon],
                        SkinLoader.volumebarIconValues[0], SkinLoader.volumebarIconValues[1],
                        Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(SkinLoader.volumeButtonIcons[inactiveIcon],
                        SkinLoader.volumebarIconValues[2], SkinLoader.volumebarIconValues[3],
                        Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(SkinLoader.volumeButtonIcons[inactiveIcon],
                        SkinLoader.volumebarIconValues[0], SkinLoader.volumebarIconValues[1],
                        Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(SkinLoader.volumeButtonIcons[activeIcon],
                        SkinLoader.volumebarIconValues[2], SkinLoader.volumebarIconValues[3],
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Only screen 4 has refresh work. Screens 2 and 3 and any other screen do nothing here.
     */
    public final void refreshScreen() {
        switch (this.screen) {
            case 2:
                break;
            case 3:
                break;
            case 4:
                this.libraryScreen.refresh();
                break;
        }
    }
}
