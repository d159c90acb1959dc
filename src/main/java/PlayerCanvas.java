/*
 * A full-screen MIDP canvas that runs a music player's UI from a background thread started in the
 * constructor. Each pass of that thread's loop in run is one tick: it promotes held keys to
 * repeats and turns releases into taps, applies seeks and debounced track skips, times status
 * messages and the volume panel, plays screen slides, runs the per-screen key logic and requests a
 * repaint. keyPressed and keyReleased mostly record keys in fields that the next tick consumes,
 * apart from dialogs and overlays, which they handle at once. paint blits a back buffer filled by
 * drawBackground, draws live content from drawScreen on top, then adds soft keys, clock and any
 * dialog. Most shared state lives in AppConfig statics. Clearing AppConfig.inPlayback ends the
 * loop, which then saves settings and position and exits the MIDlet.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * run is the tick thread's body, and onStateChanged reacts to AlertBox dialogs shown through
 * AppConfig.menuScreen.
 */
public final class PlayerCanvas extends Canvas implements Runnable, AlertBoxListener {
	String messageText;
	String phoneNumber;
	/**
	 * Ticks the current marquee line waits at either end before it starts moving. The vertical
	 * roll to the next line waits twice this, 40 ticks with the default.
	 */
	private int scrollDelay = 20;
	/**
	 * Pixels the marquee moves on each drawTrackTip call once it is moving.
	 */
	private int scrollStep = 1;
	/**
	 * True while the marquee moves text leftwards (scrollX decreasing). It flips at each end.
	 */
	boolean scrollForward;
	/**
	 * Counts drawTrackTip calls since the marquee last reached an end. It gates the start of the
	 * next pass.
	 */
	int scrollTick;
	/**
	 * Horizontal marquee offset. It stays in the range from -(textWidth - areaWidth + 10) to 0.
	 */
	int scrollX;
	/**
	 * Vertical roll offset in pixels, from 0 up to one line height, while the marquee moves to the
	 * next line.
	 */
	int lineOffset;
	/**
	 * Index into drawTrackTip's three-line array of the line currently shown. It is reset to 0
	 * once it reaches 2.
	 */
	private int lineIndex;
	/**
	 * drawTrackTip calls since the last line change. It must reach twice scrollDelay before the
	 * next vertical roll.
	 */
	int pauseTicks;
	/**
	 * Last "index/count EXT" text drawn at the top right of the player screen. It persists while
	 * no track is current.
	 */
	private String statusText;
	// sleep timer digits: H H : M M
	int[] timeDigits;
	/**
	 * Digit position being edited in the sleep timer editor, 0..3. The left and right keys clamp
	 * it.
	 */
	private int cursor;
	private int width;
	private int height;
	/**
	 * Active screen id: 1 splash, 2 lyrics list, 3 player, 4 library browser. 0 is used only
	 * before the first setScreen.
	 */
	private int screen;
	/**
	 * Set by the left and right keys. The next tick switches screens and starts a slide.
	 */
	private boolean pendingSwitch;
	/**
	 * 0 for the left key, 1 for the right key. It picks the screen cycle order in run.
	 */
	private int direction;
	/**
	 * The Graphics passed to the latest paint call. It is only valid during that call.
	 */
	private Graphics screenGraphics;
	/**
	 * Screen-sized offscreen image. drawBackground fills it with static parts, and paint blits it
	 * before drawing live content.
	 */
	private Image backBuffer;
	private Graphics bufferGraphics;
	PlaylistManager playback;
	private SplashScreen splash;
	private CommandHandler lyricsScreen;
	private PlayerScreen playerScreen;
	BrowseController libraryScreen;
	Form form;
	TextField phoneField;
	TextBox textBox;
	Alert alert;
	Command okCommand;
	Command continueCommand;
	Command backCommand;
	Command sendCommand;
	Command exitCommand;
	/**
	 * True while a screen slide is running. run then loops repaint/serviceRepaints until it ends.
	 */
	private boolean sliding;
	private boolean slideLeft;
	/**
	 * Horizontal slide offset. startSlide starts it at ±width/2, and it moves by one step per
	 * repaint.
	 */
	private int slideX;
	/**
	 * Vertical slide offset. startSlide sets it to 0 and nothing else changes it.
	 */
	private int slideY;
	/**
	 * Key still held and not yet promoted to a repeat. keyPressed sets it, and the tick loop or
	 * keyReleased clears it.
	 */
	private int heldKey;
	/**
	 * Key seen by keyPressed. The next tick clears it.
	 */
	private int pressedKey;
	/**
	 * Key released before promotion, so it counts as a tap. The next tick consumes it.
	 */
	private int tapKey;
	/**
	 * Key held longer than longPressTicks. It is processed on every tick until release.
	 */
	private int repeatKey;
	/**
	 * Repeat key that was just released, so run can commit a seek.
	 */
	private int releasedKey;
	/**
	 * Ticks the current key has been held. It is compared with AppConfig.longPressTicks.
	 */
	private int holdTicks;
	private KuGouPlayer player;

	/**
	 * Builds the back buffer, playlist manager and splash, shows the splash, then starts the tick
	 * thread.
	 */
	public PlayerCanvas() {
		this.player = KuGouPlayer.app;
		this.setFullScreenMode(true);
		this.width = AppConfig.screenWidth;
		this.height = AppConfig.screenHeight;
		// The skin set must be chosen before splash step 3 parses and loads it.
		AppConfig.skinSet = "mid";
		// The buffer matches the screen size, so full-screen blits at (0,0) cover the whole
		// canvas.
		this.backBuffer = Image.createImage(this.width, this.height);
		this.bufferGraphics = this.backBuffer.getGraphics();
		this.playback = new PlaylistManager();
		AppConfig.avatarLoader = new NowPlaying();
		this.splash = new SplashScreen(this.playback);
		AppConfig.menuScreen = new ItemStack(this);
		// screen is still 0 here, so releaseScreen only hits its default branch and the gc. Screen
		// 1 loads the intro lines and enters splash stage 1.
		this.setScreen(1);
		AppConfig.isLocked = false;
		AppConfig.pageIndex = 0;
		// Started last so the tick thread sees every field already set.
		new Thread(this).start();
	}

	/**
	 * The tick loop. Each pass handles input and timers, runs per-screen logic and repaints, then
	 * sleeps so that a pass takes about 1000 / AppConfig.fontSize ms. When the loop ends, the
	 * current screen is released, settings and position are saved, and the MIDlet exits.
	 */
	public final void run() {
		AppConfig.inPlayback = true;

		while (AppConfig.inPlayback) {
			long startTime = System.currentTimeMillis();
			if (!KuGouPlayer.exiting) {
				// Sleep timer. If the target time was not later than the time of day when it was
				// set, isFirstRun is true, and the loop waits until the clock wraps past midnight
				// below sessionStart. It then breaks once the time of day reaches sessionStart.
				// Example: set 01:00 (3600) at 23:00 (82800) → isFirstRun; after midnight the
				// seconds of day drop below 3600, the flag clears, and at 01:00 the loop breaks
				// and saves.
				if (AppConfig.isNightMode) {
					if (!AppConfig.isFirstRun) {
						if (AppConfig.sessionStart <= AppUtils.getSecondsOfDay()) {
							break;
						}
					} else if (AppConfig.sessionStart > AppUtils.getSecondsOfDay()) {
						AppConfig.isFirstRun = false;
					}
				}

				// keys '4' and '6' seek backwards and forwards
				if (this.releasedKey != 0) {
					// releasedKey is only ever a former repeat key, so this runs once a held '4'
					// or '6' seek is let go.
					int key = this.releasedKey;
					if (AppConfig.seeking && (key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6)) {
						// Commits the accumulated seekPosition. Without showHints, playback is
						// started so that the seek applies, then stopped, and restarted unless
						// seekPlayState is 2 (it was not playing before the seek). With showHints,
						// the seek happens as is and playback restarts only when seekPlayState is
						// 1 (it was playing).
						if (!AppConfig.showHints) {
							this.playback.startPlayback();
						}

						this.playback.seekTo(AppConfig.seekPosition);
						if (!AppConfig.showHints) {
							if (AppConfig.seekPlayState == 2) {
								this.playback.stopPlayback();
							} else {
								this.playback.stopPlayback();
								this.playback.startPlayback();
							}
						} else if (AppConfig.seekPlayState == 1) {
							this.playback.startPlayback();
						}

						// Resets all seek state, so the next hold starts again from the live
						// position.
						AppConfig.seekPosition = -1L;
						AppConfig.seeking = false;
						AppConfig.avatarLoader.reset();
						AppConfig.seekPlayState = 0;
					}

					this.releasedKey = 0;
				}

				// Presses are not acted on here, so the record is simply cleared each tick.
				if (this.pressedKey != 0) {
					this.pressedKey = 0;
				}

				if (this.heldKey != 0) {
					// A key held longer than longPressTicks ticks turns into a repeat key. keyReleased
					// treats a shorter hold as a tap instead.
					if (this.holdTicks++ > AppConfig.longPressTicks) {
						this.repeatKey = this.heldKey;
						this.heldKey = 0;
					}
				} else if (this.tapKey != 0) {
					// Taps of '4' and '6' change track only when no menu, progress, detail or
					// timer overlay is open.
					int key = this.tapKey;
					if (!AppConfig.shuffleOn && !AppConfig.showProgress && !AppConfig.isExiting && !AppConfig.isOnline && !AppConfig.playerCore.active) {
						if (key == Canvas.KEY_NUM4) {
							// The first tap of a burst syncs navIndex and starts the debounce
							// counter. Later taps only move navIndex further, and run applies the
							// result once the counter expires.
							if (!AppConfig.trackSkipPending) {
								this.playback.syncNavIndex();
								AppConfig.skipDebounceTicks = 0;
							}

							// lineCount records the skip direction (0 back, 1 forward). The
							// debounce handler uses it to highlight the matching button on screen
							// 3.
							AppConfig.lineCount = 0;
							this.playback.previousTrack();
							AppConfig.trackSkipPending = true;
						} else if (key == Canvas.KEY_NUM6) {
							if (!AppConfig.trackSkipPending) {
								this.playback.syncNavIndex();
								AppConfig.skipDebounceTicks = 0;
							}

							AppConfig.lineCount = 1;
							this.playback.nextTrack();
							AppConfig.trackSkipPending = true;
						}
					}

					this.tapKey = 0;
				} else if (this.repeatKey != 0) {
					int key = this.repeatKey;
					// Repeats are dispatched in priority order: dialog stack, folder browser,
					// sleep timer editor, volume panel, then seeking. Nothing happens during a
					// slide or while a status dialog is up.
					if (!this.sliding && AppConfig.currentIndex == 0) {
						if (AppConfig.menuScreen.hasItems()) {
							AppConfig.menuScreen.handleKey(key);
						} else if (AppConfig.isBusy) {
							if (key == -1) {
								AppConfig.canvasView.pathView.scrollUp();
							} else if (key == -2) {
								AppConfig.canvasView.pathView.scrollDown();
							}
						} else if (AppConfig.isOnline) {
							if (key == -3) {
								this.cursor = Math.max(0, this.cursor - 1);
							} else if (key == -4) {
								this.cursor = Math.min(this.timeDigits.length - 1, this.cursor + 1);
							} else if (key == -1) {
								// Upper bound for the digit under the cursor. The first hour digit
								// goes up to 2. The second hour digit goes up to 3 when the first
								// is 2, and up to 9 otherwise (by falling through to case 3). The
								// first minute digit goes up to 5 and the second up to 9.
								int digitMax = 0;
								switch (this.cursor) {
								case 0:
									digitMax = 2;
									break;
								case 1:
									if (this.timeDigits[0] == 2) {
										digitMax = 3;
										break;
									}
								case 3:
									digitMax = 9;
									break;
								case 2:
									digitMax = 5;
									break;
								default:
									break;
								}

								// Raising the first digit to 2 also clamps the second digit to 3.
								// For example, 1 9 becomes 2 3, which keeps the hour at 23 or
								// less.
								this.timeDigits[this.cursor] = Math.min(digitMax, this.timeDigits[this.cursor] + 1);
								if (this.timeDigits[0] == 2) {
									this.timeDigits[1] = Math.min(3, this.timeDigits[1]);
								}
							} else if (key == -2) {
								// Lowering a digit only clamps it at 0. The upper bounds apply
								// when raising.
								this.timeDigits[this.cursor] = Math.max(0, this.timeDigits[this.cursor] - 1);
							}
						} else if (!AppConfig.playerCore.active) {
							// While the volume panel is open, repeats change volume in steps of
							// 10, clamped to 0..100. On screen 4 the up/down navigation keys -1/-2
							// are left to the list, so only -36/-37 and '2'/'8' adjust volume
							// there.
							if (AppConfig.isLocked) {
								if (this.screen == 4 ? key == -37 || key == Canvas.KEY_NUM8 : key == -2 || key == -37 || key == Canvas.KEY_NUM8) {
									AppConfig.volumeLevel = Math.max(0, AppConfig.volumeLevel - 10);
									this.playback.setVolume(AppConfig.volumeLevel);
									// Selects the pressed icon in drawVolumeBar. keyReleased
									// resets it to 0.
									AppConfig.volumeButtonIcons = 1;
								} else if (this.screen == 4 ? key == -36 || key == Canvas.KEY_NUM2 : key == -1 || key == -36 || key == Canvas.KEY_NUM2) {
									AppConfig.volumeLevel = Math.min(100, AppConfig.volumeLevel + 10);
									this.playback.setVolume(AppConfig.volumeLevel);
									AppConfig.volumeButtonIcons = 2;
								}
							} else if (key == Canvas.KEY_NUM4) {
								// The first seek repeat stops playback and records in seekPlayState
								// whether it was playing, so the release handler can restore that
								// state.
								if (AppConfig.seekPlayState == 0) {
									AppConfig.seekPlayState = 2;
									if (this.playback.playing) {
										AppConfig.seekPlayState = 1;
										this.playback.stopPlayback();
									}
								}

								// On the player screen this lights the left control. isPinned is
								// cleared so the highlight survives until paint has drawn one
								// frame.
								if (this.screen == 3) {
									AppConfig.isPlaying = true;
									AppConfig.isPinned = false;
								}

								// Seeking starts from the live position once, then accumulates in
								// seekPosition until the key is released.
								if (!AppConfig.seeking) {
									AppConfig.seekPosition = this.playback.getPosition();
									AppConfig.seeking = true;
								}

								// Positions are in microseconds, so each repeat tick moves 4 s.
								// Example: from 10 s, three ticks give 6 s, 2 s, then -2 s clamped
								// to 0.
								if ((AppConfig.seekPosition -= 4000000L) < 0L) {
									AppConfig.seekPosition = 0L;
								}

								AppConfig.resumePosition = AppConfig.seekPosition;
							} else if (key == Canvas.KEY_NUM6) {
								if (AppConfig.seekPlayState == 0) {
									AppConfig.seekPlayState = 2;
									if (this.playback.playing) {
										AppConfig.seekPlayState = 1;
										this.playback.stopPlayback();
									}
								}

								if (this.screen == 3) {
									AppConfig.isRecording = true;
									AppConfig.isPinned = false;
								}

								if (!AppConfig.seeking) {
									AppConfig.seekPosition = this.playback.getPosition();
									AppConfig.seeking = true;
								}

								// Forward seeks stop 1000 µs short of the duration, so the seek
								// never lands on the exact end.
								if ((AppConfig.seekPosition += 4000000L) > this.playback.getDuration() - 1000L) {
									AppConfig.seekPosition = this.playback.getDuration() - 1000L;
								}
							}
						}
					}
				}

				if (AppConfig.inPlayback) {
					if (this.screen != 1) {
						// The post-increment fires on the fifth tick after the first tap in a
						// burst (the counter is at 4). Taps inside that window only move navIndex.
						if (AppConfig.trackSkipPending && AppConfig.skipDebounceTicks++ > 3) {
							if (this.screen == 3) {
								if (AppConfig.lineCount == 0) {
									AppConfig.isPlaying = true;
								} else {
									AppConfig.isRecording = true;
								}

								AppConfig.isPinned = false;
								this.repaint();
							}

							// Same index as before means the current track is re-seeked instead of
							// reloaded. With showHints it is stopped around the seek and restarted
							// if it had been playing.
							if (this.playback.navIndex == this.playback.currentIndex) {
								boolean wasPlaying = this.playback.playing;
								if (AppConfig.showHints) {
									this.playback.stopPlayback();
								}

								this.playback.seekTo(-1L);
								if (AppConfig.showHints && wasPlaying) {
									this.playback.startPlayback();
								}

								AppConfig.avatarLoader.refresh(true);
							} else if (this.playback.playing) {
								this.playback.playTrack(this.playback.navIndex);
							} else {
								AppConfig.avatarLoader.stop();
								this.playback.playIndex(this.playback.navIndex);
							}

							AppConfig.trackSkipPending = false;
						}

						// Some ticks after startup, lyrics loading starts for the restored track.
						// Tracks of known duration under 60 s are skipped; a 45 s clip gets no
						// lyrics, while an unknown duration (0 or less) still loads.
						if (AppConfig.isBooting && AppConfig.repeatOn++ > 3L) {
							FileEntry current = this.playback.current;
							if (current != null) {
								if (AppUtils.microsToSeconds(current.duration) > 0L) {
									if (AppUtils.microsToSeconds(current.duration) >= 60L) {
										AppConfig.lyricsPending = true;
										AppConfig.avatarLoader.startSong(current, this.playback.getDuration(), AppConfig.skinId, 0);
									}
								} else {
									AppConfig.lyricsPending = true;
									AppConfig.avatarLoader.startSong(current, this.playback.getDuration(), AppConfig.skinId, 0);
								}
							}

							AppConfig.isBooting = false;
						}

						// Builds the share flow: a text box with a prefilled message is shown
						// first. The alert and the phone number form are created here for the
						// listeners to switch to later.
						if (AppConfig.shareRequested) {
							AppConfig.shareRequested = false;
							this.continueCommand = new Command("继续", Command.SCREEN, 0);
							this.backCommand = new Command("返回", Command.BACK, 0);
							this.sendCommand = new Command("发送", Command.OK, 0);
							this.exitCommand = new Command("退出", Command.EXIT, 0);
							this.okCommand = new Command("确定", Command.OK, 0);
							this.alert = new Alert(null);
							this.alert.addCommand(this.okCommand);
							this.alert.setCommandListener(new AlertListener(this));
							this.textBox = new TextBox("内容:", "手机乐盒小内存板发布啦,有空试试http://mobile.example/down", 100, TextField.ANY);
							this.textBox.addCommand(this.continueCommand);
							this.textBox.addCommand(this.exitCommand);
							this.textBox.setCommandListener(new TextBoxListener(this));
							this.phoneField = new TextField("请输入手机号:", null, 15, TextField.PHONENUMBER);
							this.form = new Form("收件人");
							this.form.addCommand(this.sendCommand);
							this.form.addCommand(this.backCommand);
							this.form.setCommandListener(new FormListener(this));
							this.form.append(this.phoneField);
							KuGouPlayer.display.setCurrent(this.textBox);
						}

						// Turns a full-page request into the shown state and forces one full
						// redraw of drawOverlay.
						if (AppConfig.fullPageRequested) {
							AppConfig.fullPageRequested = false;
							AppConfig.fullPageShown = true;
							AppConfig.fullRedraw = true;
						}

						if (AppConfig.lyricsPending) {
							// Once lyrics loading has finished with no lyrics found, lyricStatusText is
							// queued as a status message starting at index 0.
							if (AppConfig.avatarLoader.isLoaded()) {
								AppConfig.lyricsPending = false;
								boolean added = false;
								AppConfig.statusQueue = new Vector();
								if (!AppConfig.avatarLoader.hasItems() && AppConfig.lyricStatusText != "") {
									AppConfig.statusQueue.addElement(AppConfig.lyricStatusText);
									added = true;
								}

								if (added) {
									AppConfig.statusQueueIndex = 0;
									AppConfig.tickCount = 0;
								}
							}
						} else if (AppConfig.statusQueue != null && AppConfig.statusQueueIndex < AppConfig.statusQueue.size() && (AppConfig.statusQueueIndex == 0 || AppConfig.tickCount++ >= 30)) {
							AppUtils.startTimedStatus((String) AppConfig.statusQueue.elementAt(AppConfig.statusQueueIndex++), 30);
							AppConfig.tickCount = 0;
						}

						// resumePosition only ever grows during a tick, apart from the backward seek
						// above, which sets it directly.
						AppConfig.resumePosition = Math.max(AppConfig.resumePosition, this.playback.getPosition());
						// Operator precedence makes this (screen 2 with scrollMode 0) or
						// scrollMode 1. The backlight is re-requested at level 80 every tick in
						// those cases.
						if (this.screen == 2 && AppConfig.scrollMode == 0 || AppConfig.scrollMode == 1) {
							DeviceControl.setLights(0, 80);
						}

						if (AppConfig.hasError) {
							AppUtils.tickStatus();
						}

						// isLocked is set while drawVolumeBar shows the volume panel. A full
						// redraw runs each tick, and the panel closes after about 31 ticks without
						// a key, since keyPressed zeroes pageIndex. The player's real volume is
						// read back if it is playing.
						if (AppConfig.isLocked) {
							AppConfig.fullRedraw = true;
							if (AppConfig.pageIndex++ > 30) {
								if (this.playback.playing) {
									AppConfig.volumeLevel = this.playback.getVolume();
								}

								AppConfig.pageIndex = 0;
								AppConfig.isLocked = false;
							}
						}

						if (this.pendingSwitch) {
							// The outgoing screen is drawn into the buffer before setScreen
							// changes screen.
							this.drawScreen(this.bufferGraphics);
							// The left key (direction 0) cycles 2→4→3→2 and slides with slideLeft
							// false. The right key cycles 2→3→4→2 with slideLeft true.
							switch (this.screen) {
							case 2:
								if (this.direction == 0) {
									this.setScreen(4);
									this.startSlide(false);
								} else {
									this.setScreen(3);
									this.startSlide(true);
								}
								break;
							case 3:
								if (this.direction == 0) {
									this.setScreen(2);
									this.startSlide(false);
								} else {
									this.setScreen(4);
									this.startSlide(true);
								}
								break;
							case 4:
								if (this.direction == 0) {
									this.setScreen(3);
									this.startSlide(false);
								} else {
									this.setScreen(2);
									this.startSlide(true);
								}
								break;
							default:
								break;
							}

							this.pendingSwitch = false;
						}

						// The whole slide runs to completion inside this tick. Each step repaints
						// synchronously, so other tick logic pauses meanwhile. Step = (screenWidth
						// / 2) / slideSteps, and slideSteps must be nonzero. For example, width 240
						// with slideSteps 4 moves 60 px a step. Starting from ±120, it takes 6 steps
						// to pass ±240.
						while (this.sliding) {
							int step = (AppConfig.screenWidth >> 1) / AppConfig.slideSteps;
							if (this.sliding) {
								if (this.slideLeft) {
									this.slideX -= step;
									// slideY stays 0 from startSlide, so only the X bound ends the
									// slide. Ending it requests a full redraw and a background
									// rebuild.
									if (this.slideX < -this.width || this.slideY < -this.height) {
										this.sliding = false;
										AppConfig.fullRedraw = true;
										AppConfig.isVisible = true;
									}
								} else {
									this.slideX += step;
									if (this.slideX > this.width || this.slideY > this.height) {
										this.sliding = false;
										AppConfig.fullRedraw = true;
										AppConfig.isVisible = true;
									}
								}
							}

							this.repaint();
							this.serviceRepaints();
						}

						// Sync lyric highlighting to the player position, except during a seek
						// (seeking), on the splash screen, or while theme 2's menu covers screen
						// 2.
						if ((AppConfig.colorTheme != 2 || this.screen != 2 || !AppConfig.playerCore.active) && this.screen != 1 && !AppConfig.seeking) {
							AppConfig.avatarLoader.setPosition(this.playback.getPosition());
						}
					}

					switch (this.screen) {
					case 1: {
						SplashScreen splashScreen = this.splash;
						switch (splashScreen.stage) {
						// Stage 1 shows the splash image for about 31 ticks before the loading
						// stage begins.
						case 1:
							if (splashScreen.frames++ > 30) {
								splashScreen.setStage(2);
							}
							break;
						case 2:
							// One loading step runs per tick, and the next tick shows the matching
							// intro line. Settings and state must load before the skin is parsed
							// from skinSet, and the skin before the playlist screens are built.
							switch (splashScreen.step) {
							case 0:
								AppStorage.loadSettings();
								AppStorage.loadPlaylistState();
								AppStorage.loadSignCheck();
								break;
							case 1:
								AppUtils.initDefaultPaths();
								splashScreen.playback.reset();
								AppStorage.saveUserInfo();
								break;
							case 2:
								UiResources.loadLang();
								break;
							case 3:
								UiResources.parseSkin(AppConfig.skinSet);
								UiResources.loadSkin(AppConfig.skinSet);
								UiResources.loadTinyBg();
								break;
							// Without debugOn the database is not loaded: the screen switches and
							// dialog preset 8 is pushed. Leaving screen 1 through setScreen runs
							// releaseScreen(1), which creates the screen controllers used from
							// here on.
							case 4: {
								if (!AppConfig.debugOn) {
									splashScreen.playback.prepare();
									KuGouPlayer.mainCanvas.setScreen(AppConfig.stateMode);
									AppConfig.menuScreen.addPreset(8);
									KuGouPlayer.mainCanvas.refreshScreen();
									break;
								}

								splashScreen.playback.prepare();
								// currentIndex 2 shows the status dialog. repaint plus
								// serviceRepaints paints it before the blocking database load.
								AppConfig.currentIndex = 2;
								KuGouPlayer.mainCanvas.repaint();
								KuGouPlayer.mainCanvas.serviceRepaints();
								boolean loaded;
								if (!splashScreen.playback.loadDatabase()) {
									loaded = false;
								} else {
									splashScreen.playback.loadPlaylistFiles();
									loaded = true;
								}

								// When the database fails to load, a rescan runs under status
								// dialog 1. taskDone then waits for a key that keyPressed uses to
								// dismiss it.
								if (!loaded) {
									KuGouPlayer.mainCanvas.setScreen(AppConfig.stateMode);
									AppConfig.currentIndex = 1;
									KuGouPlayer.mainCanvas.repaint();
									KuGouPlayer.mainCanvas.serviceRepaints();
									splashScreen.playback.rescan();
									AppConfig.taskDone = true;
								} else {
									KuGouPlayer.mainCanvas.setScreen(AppConfig.stateMode);
									splashScreen.playback.setQueueRange(AppConfig.lastPosition, AppConfig.stateIndex);
									// The saved track index is used only if it is within the
									// restored queue. A failed load shows preset 0 and playback
									// stays stopped.
									if (AppConfig.lastTitle >= 0 && AppConfig.lastTitle < splashScreen.playback.queue.size()) {
										if (!splashScreen.playback.playIndex(AppConfig.lastTitle)) {
											AppConfig.menuScreen.addPreset(0);
										} else {
											splashScreen.playback.setPlayMode(AppConfig.lastTime);
											if (AppConfig.autoPlay) {
												splashScreen.playback.startPlayback();
											}
										}
									}

									AppConfig.currentIndex = 0;
									AppConfig.fullRedraw = true;
								}

								KuGouPlayer.mainCanvas.refreshScreen();
								MainCanvas.sendCode(205, false);
								break;
							}
							default:
								break;
							}

							// The clamp keeps step a valid index into introLines for drawScreen,
							// which draws introLines[step] on the next paint.
							splashScreen.step = Math.min(SplashScreen.introLines.length - 1, splashScreen.step + 1);
							break;
						default:
							break;
						}
						break;
					}
					case 2: {
						// On this screen pending, stepCount, savedScroll, depth, lastIndex and
						// lastOffset act as the released, pressed, held, hold-tick, tap and repeat
						// keys. keyPressed and keyReleased fill them.
						CommandHandler handler = this.lyricsScreen;
						if (handler.pending != 0) {
							handler.pending = 0;
						}

						if (handler.stepCount != 0) {
							int key = handler.stepCount;
							// With the menu open, up/down move and right enters a group that has
							// children. Left goes back, and select/left-soft enters a group, or
							// toggles the mark when the item cannot be entered and is marked.
							if (AppConfig.playerCore.active) {
								if (key == -1) {
									AppConfig.playerCore.moveUp();
								} else if (key == -2) {
									AppConfig.playerCore.moveDown();
								} else if (key != -5 && key != -6) {
									if (key == -4 && AppConfig.playerCore.currentItem().node.children.size() > 0) {
										AppConfig.playerCore.enterGroup();
									} else if (key == -3) {
										AppConfig.playerCore.goBack();
									}
								} else {
									MenuEntry item = AppConfig.playerCore.currentItem();
									if (!AppConfig.playerCore.enterGroup() && item.marked) {
										AppConfig.playerCore.toggleMark();
									}
								}
							} else if (key == -6) {
								// Color theme 2 draws the menu over a frozen buffer, so the buffer
								// is refreshed first and bufferFrozen stops paint from drawing the
								// live screen over it.
								if (AppConfig.colorTheme == 2) {
									KuGouPlayer.mainCanvas.refreshBuffer();
									AppConfig.bufferFrozen = true;
								}

								AppConfig.playerCore.setActive(true);
							} else if (key == -5) {
								handler.item.togglePlayback();
							}

							handler.stepCount = 0;
						}

						// A hold past longPressTicks becomes a repeat. Repeats only scroll the
						// open menu.
						if (handler.savedScroll != 0) {
							if (handler.depth++ > AppConfig.longPressTicks) {
								handler.lastOffset = handler.savedScroll;
								handler.savedScroll = 0;
							}
						} else if (handler.lastIndex != 0) {
							handler.lastIndex = 0;
						} else if (handler.lastOffset != 0) {
							int key = handler.lastOffset;
							if (AppConfig.playerCore.active) {
								if (key == -1) {
									AppConfig.playerCore.moveUp();
								} else if (key == -2) {
									AppConfig.playerCore.moveDown();
								}
							}
						}
						break;
					}
					case 3: {
						// The player screen keeps the same press/held/tap/repeat scheme as the
						// canvas, in its own fields.
						PlayerScreen playerView = this.playerScreen;
						if (playerView.releasedKey != 0) {
							playerView.releasedKey = 0;
						}

						if (playerView.pressedKey != 0) {
							int key = playerView.pressedKey;
							if (AppConfig.playerCore.active) {
								if (key == -1) {
									AppConfig.playerCore.moveUp();
								} else if (key == -2) {
									AppConfig.playerCore.moveDown();
								} else if (key != -5 && key != -6) {
									if (key == -4 && AppConfig.playerCore.currentItem().node.children.size() > 0) {
										AppConfig.playerCore.enterGroup();
									} else if (key == -3) {
										AppConfig.playerCore.goBack();
									}
								} else {
									MenuEntry item = AppConfig.playerCore.currentItem();
									if (!AppConfig.playerCore.enterGroup() && item.marked) {
										AppConfig.playerCore.toggleMark();
									}
								}
							} else if (key == -6) {
								AppConfig.playerCore.setActive(true);
							} else if (key == -5) {
								// Select toggles playback and lights the play button via
								// playPressed, which the code below clears after about seven
								// ticks.
								AppConfig.playPressed = true;
								AppConfig.playPressTicks = 0;
								KuGouPlayer.mainCanvas.repaint();
								playerView.playback.togglePlayback();
							}

							playerView.pressedKey = 0;
						}

						if (playerView.heldKey != 0) {
							if (playerView.holdTicks++ > AppConfig.longPressTicks) {
								playerView.repeatKey = playerView.heldKey;
								playerView.heldKey = 0;
							}
						} else if (playerView.tapKey != 0) {
							playerView.tapKey = 0;
						} else if (playerView.repeatKey != 0) {
							int key = playerView.repeatKey;
							if (AppConfig.playerCore.active) {
								if (key == -1) {
									AppConfig.playerCore.moveUp();
								} else if (key == -2) {
									AppConfig.playerCore.moveDown();
								}
							}
						}

						if (AppConfig.playPressed && AppConfig.playPressTicks++ > 5) {
							AppConfig.playPressTicks = 0;
							AppConfig.playPressed = false;
						}

						// paint sets isPinned after drawing, so button highlights set in run are
						// cleared only after they have been shown for at least one frame.
						if (AppConfig.isPinned) {
							AppConfig.isPlaying = false;
							AppConfig.isRecording = false;
						}
						break;
					}
					case 4:
						this.libraryScreen.processTick();
						break;
					default:
						break;
					}
				}

				this.repaint();
			}

			// Frame pacing: with fontSize 10 the target is 100 ms, so a 30 ms tick sleeps 70 ms.
			// An overrun still sleeps 5 ms, and fontSize must be nonzero.
			long elapsedTime = System.currentTimeMillis() - startTime;

			try {
				if (elapsedTime < 1000 / AppConfig.fontSize) {
					Thread.sleep(1000 / AppConfig.fontSize - elapsedTime);
				} else {
					Thread.sleep(5L);
				}
			} catch (InterruptedException exception) {
				exception.printStackTrace();
			}
		}

		// The screen is released before saving, so its state is settled. The playback position is
		// saved with the playlist state.
		this.releaseScreen(this.screen);
		AppStorage.saveSettings();
		AppStorage.savePlaylistState(this.playback.getPosition());
		this.player.exit();
	}

	/**
	 * Draws the cached back buffer plus live parts. 16777215 is white.
	 */
	public final void paint(Graphics graphics) {
		// Once the loop has stopped, frames are skipped so nothing draws during shutdown.
		if (!AppConfig.inPlayback) {
			return;
		}

		// A Graphics is valid only during the paint call that receives it.
		this.screenGraphics = graphics;

		if (this.screenGraphics != null) {
			// Tells run that a frame has been drawn; see the highlight handling on screen 3.
			AppConfig.isPinned = true;
			this.screenGraphics.setClip(0, 0, this.width, this.height);
			if (AppConfig.fullPageShown) {
				this.drawOverlay(this.screenGraphics);
			} else if (this.sliding) {
				if (AppConfig.isVisible) {
					AppConfig.isVisible = false;
					this.drawBackground(this.bufferGraphics);
				}

				this.screenGraphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				if (this.slideLeft) {
					this.screenGraphics.translate(this.slideX + this.width, 0);
					this.drawScreen(this.screenGraphics);
					this.screenGraphics.translate(-this.screenGraphics.getTranslateX(), 0);
				} else {
					this.screenGraphics.translate(this.slideX - this.width, 0);
					this.drawScreen(this.screenGraphics);
					this.screenGraphics.translate(-this.screenGraphics.getTranslateX(), 0);
				}
			} else {
				// isVisible asks for one rebuild of the buffer background. With bufferFrozen the
				// screen content is also baked into the buffer, because the live draw below is
				// then skipped.
				if (AppConfig.isVisible) {
					AppConfig.isVisible = false;
					this.drawBackground(this.bufferGraphics);
					if (AppConfig.bufferFrozen) {
						this.refreshBuffer();
					}
				}

				// Partial repaint: for the browse list, only the selected row is blitted from the
				// buffer and the clip then moves to the bottom bar. fullRedraw forces a full redraw
				// instead.
				if (!AppConfig.bufferFrozen && !AppConfig.fullRedraw && (this.screen == 2 || this.screen == 4)) {
					// Only screen 4 computes a row clip. On screen 2 clipRect stays null, so the
					// first blit covers the whole screen.
					int[] clipRect = null;
					switch (this.screen) {
					case 4: {
						ListPanel list = this.libraryScreen.list;
						int selected = this.libraryScreen.list.getSelectedIndex();
						int x = UiResources.listLayout[5];
						int y = UiResources.listLayout[6];
						// With list top 40, selected 5, topIndex 2, font height 16 and rowGap 4
						// the clip starts at 40 + 3 × 20 − 4 = 96. An out-of-range selection
						// leaves clipRect null and the whole buffer is blitted.
						if (selected >= 0 && selected < list.items.size()) {
							clipRect = new int[4];
							clipRect[0] = x;
							// Row top = list top + (selected − topIndex) × (font height + row
							// spacing) − spacing.
							clipRect[1] = y + (selected - list.topIndex) * (UiResources.fontHeight + list.rowGap) - list.rowGap;
							clipRect[2] = UiResources.selectionImage.getWidth();
							clipRect[3] = UiResources.selectionImage.getHeight();
						} else {
							clipRect = null;
						}
						break;
					}
					default:
						break;
					}

					if (clipRect != null) {
						this.screenGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
					}

					this.screenGraphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
					// Narrows the clip to the bottom bar, so the following blit restores only that
					// bar before the live content is drawn.
					this.screenGraphics.setClip(UiResources.bottomBarPos[0], UiResources.bottomBarPos[1], UiResources.barWidth, UiResources.barHeight);
				}

				this.screenGraphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				if (!AppConfig.bufferFrozen) {
					this.drawScreen(this.screenGraphics);
				}

				// fullRedraw is a one-frame full-redraw request, so it is cleared once the frame is
				// drawn.
				AppConfig.fullRedraw = false;
			}

			if (this.screen != 1) {
				this.screenGraphics.setClip(0, 0, this.width, this.height);
				Graphics g = this.screenGraphics;
				if (!AppConfig.fullPageShown) {
					int x;
					int y;
					// While loading, an animation replaces the logo and forces a full redraw each
					// frame. The frame is tickCount / 2 modulo the frame count, so each frame
					// shows for two paints; with 8 frames, tickCount 17 gives frame 0.
					if (AppConfig.isLoading) {
						AppConfig.fullRedraw = true;
						// Colour theme 1 uses the same small offsets as the logo. Other themes
						// move the animation to (15,5), or (10,1) on screens narrower than 200 px.
						if (AppConfig.colorTheme != 1) {
							x = 15;
							y = 5;
							if (this.width < 200) {
								x = 10;
								y = 1;
							}
						} else {
							x = 10;
							y = 5;
							if (this.width < 200) {
								x = 5;
								y = 1;
							}
						}

						++AppConfig.tickCount;
						switch (AppConfig.loadingAnimSize) {
						case 0:
							g.drawImage(UiResources.smallFrames[AppConfig.tickCount / 2 % UiResources.smallFrames.length], x, y, Graphics.TOP | Graphics.LEFT);
							break;
						case 1:
							g.drawImage(UiResources.mediumFrames[AppConfig.tickCount / 2 % UiResources.mediumFrames.length], x, y, Graphics.TOP | Graphics.LEFT);
							break;
						case 2:
							g.drawImage(UiResources.largeFrames[AppConfig.tickCount / 2 % UiResources.largeFrames.length], x, y, Graphics.TOP | Graphics.LEFT);
							break;
						default:
							break;
						}
					} else {
						x = 10;
						y = 5;
						if (this.width < 200) {
							x = 5;
							y = 1;
						}

						g.drawImage(UiResources.logoImage, x, y, Graphics.TOP | Graphics.LEFT);
					}
				}

				g.setColor(16777215);
				g.setFont(UiResources.font);
				// Soft-key labels follow the overlay in front. Progress and folder browser get
				// labels 7 and 3. The full page shows label 3 alone, the open menu shows 1 and 2,
				// and plain screens show 0 plus a right label chosen by screen.
				if (!AppConfig.showProgress && !AppConfig.isBusy) {
					if (!AppConfig.isOnline && !AppConfig.isExiting && !AppConfig.shuffleOn && !AppConfig.menuScreen.hasItems()) {
						if (AppConfig.fullPageShown && !AppConfig.fullPageRequested) {
							g.drawString(UiResources.softKeyLabels[3], this.width - UiResources.font.stringWidth(UiResources.softKeyLabels[3]) - UiResources.softKeyPos[0], UiResources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
						} else if (!AppConfig.playerCore.active) {
							if (AppConfig.currentIndex == 0) {
								g.drawString(UiResources.softKeyLabels[0], UiResources.softKeyPos[0], UiResources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
								switch (this.screen) {
								case 2:
								case 3:
									g.drawString(UiResources.softKeyLabels[6], this.width - UiResources.font.stringWidth(UiResources.softKeyLabels[6]) - UiResources.softKeyPos[0], UiResources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
									break;
								case 4:
									if (this.libraryScreen.mode != 1) {
										g.drawString(UiResources.softKeyLabels[3], this.width - UiResources.font.stringWidth(UiResources.softKeyLabels[4]) - UiResources.softKeyPos[0], UiResources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
									} else {
										g.drawString(UiResources.softKeyLabels[6], this.width - UiResources.font.stringWidth(UiResources.softKeyLabels[6]) - UiResources.softKeyPos[0], UiResources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
									}
									break;
								default:
									break;
								}
							}
						} else {
							g.drawString(UiResources.softKeyLabels[1], UiResources.softKeyPos[0], UiResources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
							g.drawString(UiResources.softKeyLabels[2], this.width - UiResources.font.stringWidth(UiResources.softKeyLabels[2]) - UiResources.softKeyPos[0], UiResources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
						}
					}
				} else {
					g.drawString(UiResources.softKeyLabels[7], UiResources.softKeyPos[0], UiResources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
					g.drawString(UiResources.softKeyLabels[3], this.width - UiResources.font.stringWidth(UiResources.softKeyLabels[3]) - UiResources.softKeyPos[0], UiResources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
				}

				g.setFont(UiResources.font);
				// While hasError is set, the userAgent text is drawn in the clock position instead
				// of the time.
				if (AppConfig.hasError) {
					g.setColor(UiResources.dialogLayout[2]);
					g.drawString(AppConfig.userAgent, UiResources.clockPos[0], UiResources.clockPos[1], Graphics.BOTTOM | Graphics.HCENTER);
				} else {
					g.setClip(0, 0, this.width, this.height);
					g.setColor(16777215);
					g.drawString(AppUtils.getCurrentTimeText(), UiResources.clockPos[0], UiResources.clockPos[1], Graphics.BOTTOM | Graphics.HCENTER);
				}

				// The menu is painted every frame along the bottom bar; its own paint decides what
				// shows when it is inactive.
				AppConfig.playerCore.paint(this.screenGraphics, 0, this.height - UiResources.barHeight, UiResources.menuLayout[3], 1);
				// Only the first matching dialog is drawn: dialog stack, shuffleOn menu, isExiting
				// detail panel, isBusy folder browser, isOnline timer editor, status dialog, then
				// progress view.
				if (AppConfig.menuScreen.hasItems()) {
					AppConfig.menuScreen.paint(this.screenGraphics, UiResources.dialogLayout[3], UiResources.dialogLayout[4], UiResources.dialogWidth, UiResources.dialogHeight);
				} else if (AppConfig.shuffleOn) {
					this.libraryScreen.menu.paint(this.screenGraphics, UiResources.dialogLayout[3], UiResources.dialogLayout[4], UiResources.dialogWidth, UiResources.dialogHeight, 0);
				} else if (AppConfig.isExiting) {
					BrowseController browse = this.libraryScreen;
					UiResources.drawDialog(UiResources.popupLayout[4], UiResources.popupLayout[5], g);
					if (browse.detailPanel != null) {
						g.setColor(UiResources.popupLayout[1]);
						g.drawString(browse.detailPanel.title, UiResources.popupLayout[6], UiResources.popupLayout[7], UiResources.popupLayout[8]);
						browse.detailPanel.paint(UiResources.popupLayout[9], UiResources.popupLayout[10], UiResources.popupLayout[11], UiResources.popupLayout[12], g);
					}

					g.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
					g.setColor(16777215);
					g.setFont(UiResources.font);
					g.drawString(UiResources.softKeyLabels[1], UiResources.softKeyPos[0], UiResources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
					g.drawString(UiResources.softKeyLabels[2], browse.width - UiResources.font.stringWidth(UiResources.softKeyLabels[2]) - UiResources.softKeyPos[0], UiResources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
				} else if (AppConfig.isBusy) {
					int x = UiResources.popupLayout[4];
					int y = UiResources.popupLayout[5];
					if (AppConfig.canvasView != null) {
						AppConfig.canvasView.paint(g, x, y, 25);
					}
				} else if (AppConfig.isOnline) {
					Font font = UiResources.font;
					g.setFont(font);
					UiResources.drawDialog(UiResources.popupLayout[4], UiResources.popupLayout[5], g);
					g.setColor(16777215);
					g.drawString(AppConfig.basicTexts[56], this.width >> 1, UiResources.popupLayout[5] + font.getHeight() + (30 - font.getHeight() >> 1), Graphics.BOTTOM | Graphics.HCENTER);
					g.drawString(UiResources.softKeyLabels[4], UiResources.softKeyPos[0], UiResources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
					g.drawString(UiResources.softKeyLabels[2], AppConfig.screenWidth - font.stringWidth(UiResources.softKeyLabels[4]) - UiResources.softKeyPos[0], UiResources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
					g.setColor(16777215);
					g.fillRect(UiResources.timeBoxRect[0], UiResources.timeBoxRect[1], UiResources.timeBoxRect[2], UiResources.timeBoxRect[3]);
					String timeText = this.timeDigits[0] + " " + this.timeDigits[1] + " : " + this.timeDigits[2] + " " + this.timeDigits[3];
					// The highlight starts at the centred text's left edge minus 2, plus the width
					// of the prefix before the cursor digit. With cursor 2 it skips "0 0 : ",
					// which assumes the digits are as wide as '0'.
					int cursorX = UiResources.timeBoxRect[0] + (UiResources.timeBoxRect[2] - font.stringWidth(timeText) >> 1) - 2;
					switch (this.cursor) {
					case 1:
						cursorX += font.stringWidth("0 ");
						break;
					case 2:
						cursorX += font.stringWidth("0 0 : ");
						break;
					case 3:
						cursorX += font.stringWidth("0 0 : 0 ");
						break;
					default:
						break;
					}

					// Vertically centres one text line in a 30 px band at the top of the time box.
					int textY = UiResources.timeBoxRect[1] + (30 - font.getHeight() >> 1);
					g.setColor(13421772);
					g.fillRect(cursorX, textY - 1, font.charWidth('0') + 4, font.getHeight() + 2);
					g.setColor(0);
					g.drawString(timeText, this.width >> 1, textY + font.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
					g.setColor(16777215);
					int arrowX = UiResources.timeBoxRect[0] + (UiResources.timeBoxRect[2] >> 1);
					g.fillTriangle(arrowX - 5, UiResources.timeBoxRect[1] - 5, arrowX + 5, UiResources.timeBoxRect[1] - 5, arrowX, UiResources.timeBoxRect[1] - 10);
					int arrowY = UiResources.timeBoxRect[1] + UiResources.timeBoxRect[3] + 5;
					g.fillTriangle(arrowX - 5, arrowY, arrowX + 5, arrowY, arrowX, arrowY + 5);
				} else if (AppConfig.currentIndex != 0 || AppConfig.taskDone) {
					AppConfig.fullRedraw = true;
					int dialogWidth = UiResources.dialogWidth;
					int dialogHeight = UiResources.dialogHeight;
					int x = UiResources.statusDialogLayout[3];
					int y = UiResources.statusDialogLayout[4];
					UiResources.drawDialog(x, y, g);
					Font font = UiResources.font;
					int lineHeight = font.getHeight();
					g.setFont(font);
					int centerX = x + (dialogWidth >> 1);
					g.setColor(UiResources.statusDialogLayout[1]);
					String title = "";
					switch (AppConfig.currentIndex) {
					case 1:
						title = AppConfig.basicTexts[36];
						break;
					case 2:
						title = AppConfig.basicTexts[37];
						break;
					case 3:
						title = AppConfig.basicTexts[38];
						break;
					case 4:
						title = AppConfig.basicTexts[39];
						break;
					default:
						break;
					}

					g.drawString(title, UiResources.statusDialogLayout[5], UiResources.statusDialogLayout[6], UiResources.statusDialogLayout[7]);
					int textY = y + (dialogHeight - lineHeight >> 1);
					g.setColor(UiResources.statusDialogLayout[2]);
					g.setClip(UiResources.statusDialogLayout[8], UiResources.statusDialogLayout[9], UiResources.statusDialogLayout[10], UiResources.statusDialogLayout[11]);
					String message = "";
					switch (AppConfig.currentIndex) {
					case 1:
						if (AppConfig.taskDone) {
							// After a scan, isArmed (set by right soft key during the scan)
							// chooses between two finish messages.
							if (AppConfig.isArmed) {
								message = AppConfig.basicTexts[41];
							} else {
								message = AppConfig.basicTexts[42];
							}
						} else {
							message = AppConfig.basicTexts[43];
						}
						break;
					case 2:
						message = AppConfig.basicTexts[44];
						break;
					case 3:
						message = AppConfig.basicTexts[45];
						break;
					case 4:
						message = AppConfig.basicTexts[46];
						break;
					default:
						break;
					}

					g.drawString(message, centerX, textY, Graphics.BOTTOM | Graphics.HCENTER);
					int lineY = textY + lineHeight;
					switch (AppConfig.currentIndex) {
					case 1: {
						// Centres the three count lines in the space left below the message. The
						// second and third lines are differences of AppConfig counters.
						int infoY = lineY + (UiResources.statusDialogLayout[4] + dialogHeight - lineY - (lineHeight << 1) >> 1);
						g.drawString(AppConfig.basicTexts[63] + AppConfig.tempIndex, centerX, infoY, Graphics.BOTTOM | Graphics.HCENTER);
						infoY += lineHeight;
						g.drawString(AppConfig.basicTexts[64] + (AppConfig.nextIndex - AppConfig.prevIndex), centerX, infoY, Graphics.BOTTOM | Graphics.HCENTER);
						lineY = infoY + lineHeight;
						g.drawString(AppConfig.basicTexts[65] + (AppConfig.pendingCount - AppConfig.shortSongCountBeforeScan), centerX, lineY, Graphics.BOTTOM | Graphics.HCENTER);
						break;
					}
					default:
						break;
					}

					g.setClip(x, lineY, this.width, this.height);
					// During a scan only the cancel label shows. Once taskDone is set, only the
					// confirm label shows, matching the -5/-6 dismissal in keyPressed.
					if (AppConfig.currentIndex == 1) {
						g.setColor(16777215);
						g.setFont(UiResources.font);
						if (AppConfig.taskDone) {
							g.drawString(UiResources.softKeyLabels[4], UiResources.softKeyPos[0], UiResources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
						} else {
							g.drawString(UiResources.softKeyLabels[2], this.width - UiResources.font.stringWidth(UiResources.softKeyLabels[2]) - UiResources.softKeyPos[0], UiResources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
						}
					}
				} else if (AppConfig.showProgress) {
					BrowseController browse = this.libraryScreen;
					if (browse.progressView != null) {
						browse.progressView.paint(g, UiResources.popupLayout[4], UiResources.popupLayout[5], UiResources.popupLayout[13]);
					}
				}
			} else if (AppConfig.menuScreen.hasItems()) {
				AppConfig.menuScreen.paint(this.screenGraphics, 0, 90, UiResources.dialogWidth, UiResources.dialogHeight);
			}
		}
	}

	/**
	 * Full-screen help/about/update pages, chosen by fullPageIndex 0..2. The body is drawn only on a
	 * full-redraw request (fullRedraw). Drawing errors are swallowed so the bottom bar is still
	 * drawn.
	 */
	private void drawOverlay(Graphics graphics) {
		// Without fullRedraw the page body is left as drawn before, and only the bottom bar below
		// is redrawn.
		if (AppConfig.fullRedraw) {
			graphics.setClip(0, 0, this.width, this.height);
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, this.width, this.height);
			graphics.setFont(UiResources.font);

			try {
				graphics.setColor(9868950);
				// A 30 px grey header. The arrows show which neighbouring pages exist: page 0
				// right only, page 1 both, page 2 left only, matching the 0..2 clamp in
				// keyPressed.
				graphics.fillRect(0, 0, this.width, 30);
				graphics.setColor(16777215);
				switch (AppConfig.fullPageIndex) {
				case 0:
					graphics.drawString("快捷键提示", this.width / 2, 25, Graphics.BOTTOM | Graphics.HCENTER);
					graphics.fillTriangle(this.width - 10, 15, this.width - 15, 10, this.width - 15, 20);
					break;
				case 1:
					graphics.drawString("关于", this.width / 2, 25, Graphics.BOTTOM | Graphics.HCENTER);
					graphics.fillTriangle(10, 15, 15, 10, 15, 20);
					graphics.fillTriangle(this.width - 10, 15, this.width - 15, 10, this.width - 15, 20);
					break;
				case 2:
					graphics.drawString("在线更新", this.width / 2, 25, Graphics.BOTTOM | Graphics.HCENTER);
					graphics.fillTriangle(10, 15, 15, 10, 15, 20);
					break;
				default:
					break;
				}

				// Page bodies start at y 90, or 40 on screens narrower than 200 px.
				int y = 90;
				if (this.width < 200) {
					y = 40;
				}

				graphics.setFont(UiResources.font);
				switch (AppConfig.fullPageIndex) {
				case 0: {
					graphics.setColor(0);
					int count = AppConfig.helpTexts.length;

					for (int i = 0; i < count; ++i) {
						graphics.drawString(AppConfig.helpTexts[i], 10, 35 + i * (UiResources.fontHeight + 2), Graphics.TOP | Graphics.LEFT);
					}
					break;
				}
				case 1: {
					// The widest line sets a common left edge, so the block is centred as a whole
					// instead of line by line.
					int maxWidth = 0;

					for (int i = 0; i < AppConfig.platformInfo.length; ++i) {
						int lineWidth;
						if ((lineWidth = UiResources.font.stringWidth(AppConfig.platformInfo[i])) > maxWidth) {
							maxWidth = lineWidth;
						}
					}

					int x = this.width - maxWidth >> 1;

					for (int i = 0; i < AppConfig.platformInfo.length; ++i) {
						// Each line is split after the full-width colon: key in black, value in
						// blue. A line without one gives indexOf -1, so the key part is empty and
						// the whole line is drawn as the value.
						int separator = AppConfig.platformInfo[i].indexOf('：');
						String keyPart = AppConfig.platformInfo[i].substring(0, separator + 1);
						graphics.setColor(0);
						graphics.drawString(keyPart, x, y, Graphics.TOP | Graphics.LEFT);
						String valuePart = AppConfig.platformInfo[i].substring(separator + 1);
						graphics.setColor(255);
						graphics.drawString(valuePart, x + UiResources.font.stringWidth(keyPart), y, Graphics.TOP | Graphics.LEFT);
						y += 20;
					}

					graphics.setColor(255);
					graphics.drawString("按确认键推荐给好友", this.width / 2, 175, Graphics.BOTTOM | Graphics.HCENTER);
					break;
				}
				case 2: {
					// "205" becomes "2.05" (first digit, a dot, the rest), the same number
					// sendCode receives. The part after the colon is drawn in red.
					String banner = "你当前的版本为：" + "205".charAt(0) + "." + "205".substring(1);
					int x = this.width - UiResources.font.stringWidth(banner) >> 1;
					int separator = banner.indexOf('：');
					String keyPart = banner.substring(0, separator + 1);
					graphics.setColor(0);
					graphics.drawString(keyPart, x, y, Graphics.TOP | Graphics.LEFT);
					String valuePart = banner.substring(separator + 1);
					graphics.setColor(16711680);
					graphics.drawString(valuePart, x + UiResources.font.stringWidth(keyPart), y, Graphics.TOP | Graphics.LEFT);
					graphics.setColor(255);
					graphics.drawString("按确认键检查更新", this.width / 2, 175, Graphics.BOTTOM | Graphics.HCENTER);
					break;
				}
				default:
					break;
				}
			} catch (Exception exception) {
			}
		}

		// The bottom bar is redrawn on every call, so its soft-key labels are repainted even when
		// the body is not.
		drawBox(UiResources.bottomBarPos[0], UiResources.bottomBarPos[1], graphics);
	}

	/**
	 * Paints the static layer into the back buffer: black fill, the screen's background and the
	 * top and bottom bars. paint blits this before drawScreen adds live content.
	 */
	private void drawBackground(Graphics graphics) {
		graphics.setColor(0);
		graphics.setClip(0, 0, this.width, this.height);
		graphics.fillRect(0, 0, this.width, this.height);
		switch (this.screen) {
		case 1: {
			SplashScreen splashScreen = this.splash;
			graphics.setColor(16777215);
			graphics.setClip(0, 0, splashScreen.width, splashScreen.height);
			graphics.fillRect(0, 0, splashScreen.width, splashScreen.height);
			switch (splashScreen.stage) {
			case 1:
				// Only splash stage 1 shows the image. Stage 2 leaves the area white for
				// drawScreen's intro text.
				graphics.drawImage(splashScreen.image, 0, 0, Graphics.TOP | Graphics.LEFT);
				break;
			default:
				break;
			}
			break;
		}
		case 2: {
			CommandHandler handler = this.lyricsScreen;
			if (UiResources.backgroundTile != null) {
				int tileWidth = UiResources.backgroundTile.getWidth();
				// Tiles are laid in one row at y 0, and the count is rounded down. With width 240
				// and a 100 px tile, two tiles cover 200 px and the rest stays black.
				int tiles = handler.width / tileWidth;

				for (int i = 0; i < tiles; ++i) {
					graphics.drawImage(UiResources.backgroundTile, i * tileWidth, 0, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				graphics.setColor(11592447);
				graphics.fillRect(0, 0, handler.width, handler.height);
			}
			break;
		}
		case 3: {
			PlayerScreen playerView = this.playerScreen;
			if (UiResources.backgroundTile != null) {
				int tileWidth = UiResources.backgroundTile.getWidth();
				int tiles = playerView.width / tileWidth;

				for (int i = 0; i < tiles; ++i) {
					graphics.drawImage(UiResources.backgroundTile, i * tileWidth, 0, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				graphics.setColor(11592447);
				graphics.fillRect(0, 0, playerView.width, playerView.height);
			}

			// The static progress panel goes into the buffer only when not sliding. During a slide
			// drawScreen draws it with the moving content.
			if (!this.sliding) {
				graphics.setColor(13158);
				graphics.fillRect(UiResources.progressPanelPos[0], UiResources.progressPanelPos[1], UiResources.progressPanelWidth, UiResources.progressPanelHeight);
				graphics.setColor(13421772);
				graphics.drawRect(UiResources.progressPanelPos[0], UiResources.progressPanelPos[1], UiResources.progressPanelWidth, UiResources.progressPanelHeight);
				graphics.drawImage(UiResources.progressImages[0], UiResources.progressBarPos[0], UiResources.progressBarPos[1], Graphics.TOP | Graphics.LEFT);
			}
			break;
		}
		case 4: {
			BrowseController browse = this.libraryScreen;
			if (UiResources.backgroundTile != null) {
				int tileWidth = UiResources.backgroundTile.getWidth();
				int tiles = browse.width / tileWidth;

				for (int i = 0; i < tiles; ++i) {
					graphics.drawImage(UiResources.backgroundTile, i * tileWidth, 0, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				graphics.setColor(11592447);
				graphics.fillRect(0, 0, browse.width, browse.height);
			}
			break;
		}
		default:
			break;
		}

		if (this.screen != 1) {
			drawBox(0, 0, graphics);
			switch (this.screen) {
			case 2:
				graphics.drawImage(UiResources.tabImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
				break;
			case 3:
				graphics.drawImage(UiResources.tabImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
				break;
			case 4:
				graphics.drawImage(UiResources.tabImages[2], 0, 0, Graphics.TOP | Graphics.LEFT);
				break;
			default:
				break;
			}

			drawBox(UiResources.bottomBarPos[0], UiResources.bottomBarPos[1], graphics);
		}
	}

	/**
	 * Draws the live layer of the current screen over the buffer. paint calls it on every frame,
	 * and run and refreshBuffer call it on the buffer graphics. Each screen sets its own clip
	 * first, and the splash returns early after drawing the volume panel.
	 */
	private void drawScreen(Graphics graphics) {
		switch (this.screen) {
		case 1: {
			SplashScreen splashScreen = this.splash;
			switch (splashScreen.stage) {
			case 2:
				// Splash stage 2 shows the intro line for the loading step at the bottom centre.
				if (SplashScreen.introLines != null && splashScreen.step < SplashScreen.introLines.length) {
					graphics.setColor(16777215);
					graphics.setFont(UiResources.font);
					graphics.drawString(SplashScreen.introLines[splashScreen.step], splashScreen.width >> 1, splashScreen.height, Graphics.BOTTOM | Graphics.HCENTER);
				}

				drawVolumeBar(graphics);
				return;
			default:
				drawVolumeBar(graphics);
				return;
			}
		}
		case 2: {
			CommandHandler handler = this.lyricsScreen;
			graphics.setClip(0, 0, handler.width, handler.height);
			// The lyrics list is painted when the loader has items. Otherwise a fixed title is
			// centred as placeholder.
			if (AppConfig.avatarLoader.hasItems()) {
				NowPlaying.setMode(AppConfig.playOrder);
				AppConfig.avatarLoader.paintList(UiResources.lyricsLayout[2], UiResources.lyricsLayout[3], UiResources.lyricsArea[2], UiResources.lyricsLayout[4], UiResources.lyricsLayout[5], graphics, UiResources.lyricsLayout[1], UiResources.lyricsLayout[0]);
			} else {
				graphics.setColor(16777215);
				graphics.setFont(UiResources.font);
				graphics.drawString("手机乐盒", handler.width >> 1, handler.height >> 1, Graphics.BOTTOM | Graphics.HCENTER);
			}
			break;
		}
		case 3: {
			PlayerScreen playerView = this.playerScreen;
			graphics.setClip(0, 0, playerView.width, playerView.height);
			if (this.sliding) {
				graphics.setColor(13158);
				graphics.fillRect(UiResources.progressPanelPos[0], UiResources.progressPanelPos[1], UiResources.progressPanelWidth, UiResources.progressPanelHeight);
				graphics.setColor(13421772);
				graphics.drawRect(UiResources.progressPanelPos[0], UiResources.progressPanelPos[1], UiResources.progressPanelWidth, UiResources.progressPanelHeight);
				graphics.drawImage(UiResources.progressImages[0], UiResources.progressBarPos[0], UiResources.progressBarPos[1], Graphics.TOP | Graphics.LEFT);
			}

			// The highlight images are drawn before the button images, so they sit underneath
			// them.
			if (AppConfig.playPressed) {
				graphics.drawImage(UiResources.controlImages[4], UiResources.controlPos[2], UiResources.controlPos[3], Graphics.TOP | Graphics.LEFT);
			}

			if (playerView.playback.playing) {
				graphics.drawImage(UiResources.controlImages[2], UiResources.controlPos[2], UiResources.controlPos[3], Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.drawImage(UiResources.controlImages[3], UiResources.controlPos[2], UiResources.controlPos[3], Graphics.TOP | Graphics.LEFT);
			}

			if (AppConfig.isPlaying) {
				graphics.drawImage(UiResources.controlImages[4], UiResources.controlPos[0], UiResources.controlPos[1], Graphics.TOP | Graphics.LEFT);
			}

			graphics.drawImage(UiResources.controlImages[0], UiResources.controlPos[0], UiResources.controlPos[1], Graphics.TOP | Graphics.LEFT);
			if (AppConfig.isRecording) {
				graphics.drawImage(UiResources.controlImages[4], UiResources.controlPos[4], UiResources.controlPos[5], Graphics.TOP | Graphics.LEFT);
			}

			graphics.drawImage(UiResources.controlImages[1], UiResources.controlPos[4], UiResources.controlPos[5], Graphics.TOP | Graphics.LEFT);
			AppConfig.isPinned = true;
			// During a seek, the bar shows the target position (seekPosition) instead of the live one.
			long pos = AppConfig.seeking ? AppConfig.seekPosition : Math.max(0L, playerView.playback.getPosition());
			int knobWidth = UiResources.progressImages[2].getWidth();
			int knobHeight = UiResources.progressImages[2].getHeight();
			int knobX = UiResources.progressBarPos[0] - (knobWidth >> 1);
			int barHeight = UiResources.progressImages[0].getHeight();
			int knobY = UiResources.progressBarPos[1] + (barHeight - knobHeight >> 1);
			// filled = pos × bar width / duration. 30 s of 120 s on a 160 px bar fills 40 px and
			// moves the knob 40 px right. A zero duration or a position past the end leaves the
			// bar empty and the knob at its start.
			if (pos <= playerView.playback.getDuration() && playerView.playback.getDuration() > 0L) {
				int filled = (int) (pos * UiResources.progressImages[0].getWidth() / playerView.playback.getDuration());
				graphics.setClip(UiResources.progressBarPos[0], UiResources.progressBarPos[1], filled, barHeight);
				graphics.drawImage(UiResources.progressImages[1], UiResources.progressBarPos[0], UiResources.progressBarPos[1], Graphics.TOP | Graphics.LEFT);
				knobWidth = UiResources.progressImages[2].getWidth();
				knobHeight = UiResources.progressImages[2].getHeight();
				knobX += filled;
			}

			graphics.setClip(knobX, knobY, knobWidth, knobHeight);
			graphics.drawImage(UiResources.progressImages[2], knobX, knobY, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, UiResources.elapsedLayout[1], playerView.width, 20);
			AppConfig.currentTrack.drawText(AppUtils.formatTime(pos, 0), UiResources.elapsedLayout[0], UiResources.elapsedLayout[1], UiResources.elapsedLayout[2], graphics);
			// Remaining time is floored at 0, so a seek target past the end shows "-0:00" style
			// text instead of a negative value.
			AppConfig.currentTrack.drawText("-" + AppUtils.formatTime(Math.max(0L, playerView.playback.getDuration() - pos), 0), UiResources.remainingLayout[0], UiResources.remainingLayout[1], UiResources.remainingLayout[2], graphics);
			NowPlaying.setMode(3);
			graphics.setClip(UiResources.lyricLineLayout[2], UiResources.lyricLineLayout[3], UiResources.lyricsArea[2], UiResources.fontHeight);
			AppConfig.avatarLoader.paintList(UiResources.lyricLineLayout[2], UiResources.lyricLineLayout[3], UiResources.lyricsArea[2], UiResources.fontHeight, 1, graphics, UiResources.lyricLineLayout[1], UiResources.lyricLineLayout[0]);
			int iconIndex;
			// Five icons by volume: 90+ → 4, 60+ → 3, 30+ → 2, above 0 → 1, 0 → 0. Volume 50 shows
			// icon 2.
			if (AppConfig.volumeLevel >= 90) {
				iconIndex = 4;
			} else if (AppConfig.volumeLevel >= 60) {
				iconIndex = 3;
			} else if (AppConfig.volumeLevel >= 30) {
				iconIndex = 2;
			} else if (AppConfig.volumeLevel > 0) {
				iconIndex = 1;
			} else {
				iconIndex = 0;
			}

			graphics.setClip(UiResources.volumeIconPos[0], UiResources.volumeIconPos[1], UiResources.volumeIcons[iconIndex].getWidth(), UiResources.volumeIcons[iconIndex].getHeight());
			graphics.drawImage(UiResources.volumeIcons[iconIndex], UiResources.volumeIconPos[0], UiResources.volumeIconPos[1], Graphics.TOP | Graphics.LEFT);
			drawTrackTip(graphics);
			break;
		}
		case 4: {
			BrowseController browse = this.libraryScreen;
			graphics.setClip(0, 0, browse.width, browse.height);
			// While the list slides, it is drawn a full screen width to the left (scrollForward)
			// or right and shifted by scrollPos, so it moves into view. The translation is undone
			// before returning.
			if (browse.scrolling) {
				graphics.translate(browse.scrollPos, 0);
				int x;
				if (browse.scrollForward) {
					x = UiResources.listLayout[5] - AppConfig.screenWidth;
				} else {
					x = AppConfig.screenWidth + UiResources.listLayout[5];
				}

				browse.list.paint(graphics, x, UiResources.listLayout[6], UiResources.listLayout[7], UiResources.listLayout[8], true, browse.library);
				graphics.translate(-graphics.getTranslateX(), 0);
				break;
			}

			browse.list.paint(graphics, UiResources.listLayout[5], UiResources.listLayout[6], UiResources.listLayout[7], UiResources.listLayout[8], AppConfig.fullRedraw, browse.library);
			if (browse.blinking && (browse.mode == 2 || browse.inGroupedView || browse.inPlaylist || browse.inFolder)) {
				int x = UiResources.scrollBarLayout[2];
				int y = UiResources.scrollBarLayout[3];
				int barWidth = UiResources.scrollBarLayout[4];
				int barHeight = UiResources.scrollBarLayout[5];
				int frameColor = UiResources.scrollBarLayout[0];
				int thumbColor = UiResources.scrollBarLayout[1];
				graphics.setColor(frameColor);
				graphics.drawRect(x, y, barWidth, barHeight);
				// Thumb height is bar height / item count, and thumb top is y + 1 + selected × bar
				// height / count. With bar 100, 20 items and selection 5 the thumb is 5 px tall at
				// y + 26.
				int thumbHeight = barHeight / browse.list.items.size();
				int thumbY = y + 1 + browse.list.getSelectedIndex() * barHeight / browse.list.items.size();
				graphics.setColor(thumbColor);
				graphics.fillRect(x + 2, thumbY, barWidth - 3, thumbHeight);
			}
			break;
		}
		default:
			break;
		}

		drawVolumeBar(graphics);
	}

	/**
	 * A dark bar filled to barWidth × barHeight with a light outline. It is used for the top and
	 * bottom bars.
	 */
	private static void drawBox(int x, int y, Graphics graphics) {
		graphics.setColor(13158);
		graphics.fillRect(x, y, UiResources.barWidth, UiResources.barHeight);
		graphics.setColor(13421772);
		graphics.drawRect(x, y, UiResources.barWidth, UiResources.barHeight);
	}

	protected final void showNotify() {
		System.out.println("showNotify");
		// When the canvas comes back into view, the next frame is redrawn in full.
		AppConfig.fullRedraw = true;
	}

	protected final void hideNotify() {
		System.out.println("hideNotify");
		// Hidden during splash step 1 after the sign check, debugOn is cleared. Splash step 4 then
		// skips loading the database.
		if (AppConfig.signChecked && this.screen == 1 && this.splash.step == 1) {
			AppConfig.debugOn = false;
		}
	}

	/**
	 * Records the key for the tick loop and resets the volume panel timeout. Dialogs and overlays
	 * get the key first and usually return. Otherwise main-screen keys are handled, and the key is
	 * copied into the active screen's own state.
	 */
	protected final void keyPressed(int keyCode) {
		this.pressedKey = keyCode;
		this.heldKey = keyCode;
		this.holdTicks = 0;
		this.repeatKey = 0;
		AppConfig.pageIndex = 0;
		if (AppConfig.menuScreen.hasItems()) {
			AppConfig.menuScreen.handleKey(keyCode);
			return;
		}

		// A finished scan dialog is dismissed with select or left soft. Its counters and isArmed
		// are cleared.
		if (AppConfig.currentIndex == 1 && AppConfig.taskDone && (keyCode == -6 || keyCode == -5)) {
			AppConfig.currentIndex = 0;
			AppConfig.isArmed = false;
			AppConfig.taskDone = false;
			AppConfig.prevIndex = 0;
			return;
		}

		// During a scan the right soft key only sets isArmed, which selects the finish message
		// later.
		if (AppConfig.currentIndex == 1 && keyCode == -7) {
			AppConfig.isArmed = true;
			return;
		}

		if (!this.sliding && AppConfig.currentIndex == 0) {
			if (AppConfig.isBusy) {
				if (keyCode == -1) {
					AppConfig.canvasView.pathView.scrollUp();
				} else if (keyCode == -2) {
					AppConfig.canvasView.pathView.scrollDown();
				} else if (keyCode == -4) {
					AppConfig.canvasView.enterDirectory();
				} else if (keyCode == -3) {
					AppConfig.canvasView.goBack();
				} else if (keyCode == -5) {
					AppConfig.currentRoot = AppConfig.canvasView.getCurrentPath();
					AppConfig.selectedFolder = AppConfig.canvasView.getCurrentPath();
					AppConfig.avatarLoader.refresh(false);
					AppStorage.saveSettings();
					AppConfig.isBusy = false;
					AppConfig.fullRedraw = true;
					AppConfig.canvasView = null;
				} else if (keyCode == -6) {
					AppConfig.canvasView.reset();
				} else if (keyCode == -7) {
					AppConfig.isBusy = false;
					AppConfig.fullRedraw = true;
					AppConfig.canvasView = null;
				}
				return;
			}

			if (AppConfig.isOnline) {
				if (keyCode == -3) {
					this.cursor = Math.max(0, this.cursor - 1);
				} else if (keyCode == -4) {
					this.cursor = Math.min(this.timeDigits.length - 1, this.cursor + 1);
				} else if (keyCode == -1) {
					int digitMax = 0;
					switch (this.cursor) {
					case 0:
						digitMax = 2;
						break;
					case 1:
						if (this.timeDigits[0] == 2) {
							digitMax = 3;
							break;
						}
					case 3:
						digitMax = 9;
						break;
					case 2:
						digitMax = 5;
						break;
					default:
						break;
					}

					this.timeDigits[this.cursor] = Math.min(digitMax, this.timeDigits[this.cursor] + 1);
					if (this.timeDigits[0] == 2) {
						this.timeDigits[1] = Math.min(3, this.timeDigits[1]);
					}
				} else if (keyCode == -2) {
					this.timeDigits[this.cursor] = Math.max(0, this.timeDigits[this.cursor] - 1);
				} else if (keyCode == -6 || keyCode == -5) {
					// sleep timer time in seconds of the day
					if ((AppConfig.sessionStart = (this.timeDigits[0] * 10 + this.timeDigits[1]) * 3600 + (this.timeDigits[2] * 10 + this.timeDigits[3]) * 60) <= AppUtils.getSecondsOfDay()) {
						AppConfig.isFirstRun = true;
					} else {
						AppConfig.isFirstRun = false;
					}

					AppConfig.isNightMode = true;
					AppConfig.menuEnabled[14] = AppConfig.isNightMode;
					AppConfig.isOnline = false;
					AppConfig.fullRedraw = true;
				} else if (keyCode == -7) {
					AppConfig.isNightMode = false;
					AppConfig.isFirstRun = false;
					AppConfig.menuEnabled[14] = AppConfig.isNightMode;
					AppConfig.isOnline = false;
					AppConfig.fullRedraw = true;
				}
				return;
			}

			// With the volume panel open, volume keys adjust and return. Any other key closes the
			// panel, reads back the player's volume if playing, and carries on below.
			if (AppConfig.isLocked && !AppConfig.playerCore.active) {
				if (this.screen == 4 ? keyCode == -37 || keyCode == Canvas.KEY_NUM8 : keyCode == -2 || keyCode == -37 || keyCode == Canvas.KEY_NUM8) {
					AppConfig.volumeLevel = Math.max(0, AppConfig.volumeLevel - 10);
					this.playback.setVolume(AppConfig.volumeLevel);
					AppConfig.volumeButtonIcons = 1;
					return;
				}

				if (this.screen == 4 ? keyCode == -36 || keyCode == Canvas.KEY_NUM2 : keyCode == -1 || keyCode == -36 || keyCode == Canvas.KEY_NUM2) {
					AppConfig.volumeLevel = Math.min(100, AppConfig.volumeLevel + 10);
					this.playback.setVolume(AppConfig.volumeLevel);
					AppConfig.volumeButtonIcons = 2;
					return;
				}

				if (this.playback.playing) {
					AppConfig.volumeLevel = this.playback.getVolume();
				}

				AppConfig.isLocked = false;
			} else if (AppConfig.fullPageShown) {
				// Full pages: left/right page through 0..2 and the right soft key closes. Select
				// shares from page 1 or sends code 205 from page 2.
				if (keyCode == -3) {
					AppConfig.fullPageIndex = Math.max(0, AppConfig.fullPageIndex - 1);
					AppConfig.isVisible = true;
				} else if (keyCode == -4) {
					AppConfig.fullPageIndex = Math.min(2, AppConfig.fullPageIndex + 1);
					AppConfig.isVisible = true;
				} else if (keyCode == -7) {
					AppConfig.fullPageShown = false;
					AppConfig.isVisible = true;
				} else if (keyCode == -5) {
					if (AppConfig.fullPageIndex == 1) {
						AppConfig.shareRequested = true;
						AppConfig.isVisible = true;
					} else if (AppConfig.fullPageIndex == 2) {
						MainCanvas.sendCode(205, true);
						AppConfig.isVisible = true;
					}
				}
				return;
			}

			// On a main screen with no overlay, the right soft key closes an open menu and
			// unfreezes the buffer.
			if (this.screen != 1 && !AppConfig.shuffleOn && !AppConfig.showProgress && !AppConfig.isExiting && !AppConfig.isOnline) {
				if (AppConfig.playerCore.active) {
					if (keyCode == -7) {
						AppConfig.bufferFrozen = false;
						AppConfig.isVisible = true;
						AppConfig.playerCore.setActive(false);
						return;
					}
				} else {
					// The first volume key press only opens the panel. Later presses while it is
					// open change volume by 10 within 0..100.
					if (this.screen == 4 ? keyCode == -37 || keyCode == Canvas.KEY_NUM8 : keyCode == -2 || keyCode == -37 || keyCode == Canvas.KEY_NUM8) {
						if (!AppConfig.isLocked) {
							AppConfig.isLocked = true;
							return;
						}

						AppConfig.volumeLevel = Math.max(0, AppConfig.volumeLevel - 10);
						this.playback.setVolume(AppConfig.volumeLevel);
						AppConfig.volumeButtonIcons = 1;
						return;
					}

					if (this.screen == 4 ? keyCode == -36 || keyCode == Canvas.KEY_NUM2 : keyCode == -1 || keyCode == -36 || keyCode == Canvas.KEY_NUM2) {
						if (!AppConfig.isLocked) {
							AppConfig.isLocked = true;
							return;
						}

						AppConfig.volumeLevel = Math.min(100, AppConfig.volumeLevel + 10);
						this.playback.setVolume(AppConfig.volumeLevel);
						AppConfig.volumeButtonIcons = 2;
						return;
					}

					if (AppConfig.isLocked) {
						if (this.playback.playing) {
							AppConfig.volumeLevel = this.playback.getVolume();
						}

						AppConfig.isLocked = false;
					}

					// '#' does nothing, '5' toggles play, and left/right queue a screen
					// slide that run performs.
					if (keyCode == Canvas.KEY_POUND) {
						if (this.playback.queue != null) {
						}
					} else if (keyCode == Canvas.KEY_NUM5) {
						if (this.screen == 3) {
							AppConfig.playPressed = true;
							AppConfig.playPressTicks = 0;
							this.repaint();
						}

						this.playback.togglePlayback();
						AppConfig.fullRedraw = true;
					} else if (keyCode == -3) {
						this.direction = 0;
						this.pendingSwitch = true;
					} else if (keyCode == -4) {
						this.direction = 1;
						this.pendingSwitch = true;
					} else if ((this.screen != 4 || this.libraryScreen.mode == 1) && keyCode == -7) {
						System.out.println("退出乐盒~");
						AppConfig.menuScreen.addPreset(12);
						return;
					}
				}
			}

			// '*' hands the display to no screen.
			if (keyCode == Canvas.KEY_STAR) {
				KuGouPlayer.display.setCurrent(null);
			}

			// Finally the key is copied into the active screen's press/held state for its tick
			// logic. The splash ignores keys.
			switch (this.screen) {
			case 1:
				System.out.println("here");
				return;
			case 2: {
				CommandHandler handler = this.lyricsScreen;
				handler.stepCount = keyCode;
				handler.savedScroll = keyCode;
				handler.depth = 0;
				handler.lastOffset = 0;
				return;
			}
			case 3: {
				PlayerScreen playerView = this.playerScreen;
				playerView.pressedKey = keyCode;
				playerView.heldKey = keyCode;
				playerView.holdTicks = 0;
				playerView.repeatKey = 0;
				return;
			}
			case 4: {
				BrowseController browse = this.libraryScreen;
				browse.queuedCommand = keyCode;
				browse.pendingKey = keyCode;
				browse.repeatCount = 0;
				browse.heldCommand = 0;
				break;
			}
			default:
				break;
			}
		}
	}

	protected final void keyRepeated(int keyCode) {
	}

	/**
	 * Also closes each screen's own press cycle and resets the volume button icon.
	 */
	protected final void keyReleased(int keyCode) {
		// Released before the tick loop turned it into a repeat key counts as a tap. A key that
		// reached repeat state is passed on as the released key, so a finished seek can be applied.
		if (this.heldKey != 0) {
			this.tapKey = this.heldKey;
		}

		this.releasedKey = this.repeatKey;
		this.repeatKey = 0;
		this.holdTicks = 0;
		this.heldKey = 0;
		switch (this.screen) {
		case 2: {
			CommandHandler handler = this.lyricsScreen;
			// On the lyrics screen a short hold becomes a tap (lastIndex), and any repeat key
			// moves to pending.
			if (handler.depth < AppConfig.longPressTicks) {
				handler.lastIndex = handler.savedScroll;
			}

			handler.pending = handler.lastOffset;
			handler.lastOffset = 0;
			handler.depth = 0;
			handler.savedScroll = 0;
			break;
		}
		case 3: {
			PlayerScreen playerView = this.playerScreen;
			// The player screen applies the same rule: a hold shorter than longPressTicks becomes
			// a tap, and a repeat becomes the released key.
			if (playerView.holdTicks < AppConfig.longPressTicks) {
				playerView.tapKey = playerView.heldKey;
			}

			playerView.releasedKey = playerView.repeatKey;
			playerView.repeatKey = 0;
			playerView.holdTicks = 0;
			playerView.heldKey = 0;
			break;
		}
		case 4: {
			BrowseController browse = this.libraryScreen;
			// The library keeps a parallel scheme in its own fields.
			if (browse.repeatCount < AppConfig.longPressTicks) {
				browse.lastIndexDummy = browse.pendingKey;
			}

			browse.pendingReset = browse.heldCommand;
			browse.heldCommand = 0;
			browse.repeatCount = 0;
			browse.pendingKey = 0;
			break;
		}
		default:
			break;
		}

		AppConfig.volumeButtonIcons = 0;
	}

	/**
	 * Does nothing when screenId is already active. Otherwise it releases the old screen first
	 * (leaving the splash creates the controllers used below), sets up the new one, and records it
	 * in stateMode with a background rebuild requested.
	 */
	public final void setScreen(int screenId) {
		if (screenId != this.screen) {
			this.releaseScreen(this.screen);
			switch (screenId) {
			case 1:
				// Intro lines are loaded from the jar once and cached in a static.
				if (SplashScreen.introLines == null) {
					SplashScreen.introLines = UiResources.loadTextLines("lang/logo.txt", '\r');
				}

				this.splash.setStage(1);
				break;
			case 2:
				// The menu reports to the lyrics screen, and its open state comes from keyA.
				AppConfig.playerCore.listener = this.lyricsScreen;
				AppConfig.playerCore.setActive(AppConfig.keyA);
				NowPlaying.setMode(AppConfig.playOrder);
				break;
			case 3: {
				PlayerScreen playerView = this.playerScreen;
				// The menu's open state comes from keyB, and the player screen's key state is
				// cleared, so a key held during the switch is not replayed.
				AppConfig.playerCore.setActive(AppConfig.keyB);
				AppConfig.playerCore.listener = playerView;
				NowPlaying.setMode(3);
				playerView.heldKey = 0;
				playerView.tapKey = 0;
				playerView.repeatKey = 0;
				break;
			}
			case 4: {
				BrowseController browse = this.libraryScreen;
				if (BrowseController.categoryNames == null) {
					BrowseController.categoryNames = UiResources.loadTextLines("lang/list.txt", '\r');
					System.out.println(BrowseController.categoryNames.length);
				}

				AppConfig.playerCore.listener = browse;
				// mode 0 marks the first visit: a scrolling ListPanel and a three-entry id stack
				// are built, then mode 1 is entered.
				if (browse.mode == 0) {
					browse.list = new ListPanel(UiResources.listLayout[8], UiResources.listLayout[9], UiResources.listLayout[10]);
					ListPanel list = browse.list;
					list.scrollDelay = 10;
					list.scrollStep = 2;
					list.textScrollEnabled = true;
					browse.stackIds = new int[3];
					browse.setMode(1);
				}

				AppConfig.fullRedraw = true;
				// When the browsed location is where the current track is, the selection moves to
				// the playing entry at library.currentIndex + 1.
				if (browse.mode != 1 && BrowseController.isCurrentLocation(browse.currentKey, browse.mode - 2)) {
					browse.list.setSelectedIndex(browse.library.currentIndex + 1);
				}

				browse.refreshView();
				break;
			}
			default:
				break;
			}

			this.screen = screenId;
			AppConfig.stateMode = this.screen;
			AppConfig.isVisible = true;
		}
	}

	/**
	 * Tears down a screen's state before another is shown. Leaving the splash is what creates the
	 * lyrics, player and library controllers and the main menu, so those screens need it to run
	 * first.
	 */
	private void releaseScreen(int screenId) {
		switch (screenId) {
		case 1: {
			SplashScreen splashScreen = this.splash;
			splashScreen.loadStage(splashScreen.stage);
			this.lyricsScreen = new CommandHandler(this.playback);
			this.playerScreen = new PlayerScreen(this.playback);
			this.libraryScreen = new BrowseController(this.playback);
			AppConfig.playerCore = new MenuView("主菜单");
			break;
		}
		case 2:
			AppConfig.playerCore.setActive(false);
			this.lyricsScreen.resetState();
			break;
		case 3:
			this.playerScreen.resetState();
			break;
		case 4:
			this.libraryScreen.resetState();
			break;
		default:
			break;
		}

		System.gc();
	}

	/**
	 * Has no effect while a slide is running. The new screen starts half a screen off-centre:
	 * -width/2 for a left slide, +width/2 for a right one.
	 */
	private void startSlide(boolean left) {
		if (!this.sliding) {
			this.slideLeft = left;
			this.slideX = left ? -(this.width >> 1) : this.width >> 1;
			this.slideY = 0;
			this.sliding = true;
		}
	}

	/**
	 * Handles dialogs whose title matches one of the listed titles. Select/left soft runs the
	 * action matching the dialog's text, and right soft dismisses it. Clearing inPlayback here
	 * ends run, which then saves and exits.
	 */
	public final void onStateChanged(AlertBox box, int keyCode) {
		String title;
		if ((title = box.title).equals(AppConfig.basicTexts[35]) || title.equals(AppConfig.basicTexts[54]) || title.equals(AppConfig.basicTexts[15]) || title.equals("关于")) {
			if (box.leftAction != null && (keyCode == -6 || keyCode == -5)) {
				AppConfig.menuScreen.dismissTop();
				if (box.toString().equals(AppConfig.menuItems[8][1])) {
					AppStorage.setSignCheck(false);
				} else if (box.toString().equals(AppConfig.menuItems[12][1])) {
					AppConfig.inPlayback = false;
				} else if (box.toString().equals(AppConfig.menuItems[7][1])) {
					this.showEditForm(this.playback.current);
				} else if (box.toString().equals(AppConfig.menuItems[17][1])) {
					try {
						if (AppConfig.cachePath != null) {
							String url = AppConfig.cachePath;
							MIDlet midlet = KuGouPlayer.app;

							// A true return from platformRequest means the MIDlet must exit first.
							// Preset 18 is then shown, and its confirmation clears inPlayback. A
							// security refusal is ignored.
							try {
								if (midlet.platformRequest(url.toLowerCase())) {
									AppConfig.menuScreen.addPreset(18);
								}
							} catch (SecurityException exception) {
							}
						}
					} catch (ConnectionNotFoundException exception) {
						AppConfig.menuScreen.addPreset(9);
					}

					AppConfig.isCached = false;
				} else if (box.toString().equals(AppConfig.menuItems[18][1])) {
					AppConfig.inPlayback = false;
				}
			} else if (box.rightAction != null && keyCode == -7) {
				AppConfig.menuScreen.dismissTop();
				if (box.toString().equals(AppConfig.menuItems[17][1]) && AppConfig.isCached) {
					AppConfig.inPlayback = false;
				}
			}

			AppConfig.fullRedraw = true;
		}
	}

	/**
	 * Draws the player screen's two-line marquee and the track position text. It keeps the scroll
	 * state in this class's fields between calls.
	 */
	private void drawTrackTip(Graphics graphics) {
		// A pending update restarts the marquee from the first line at offset 0.
		if (AppConfig.isUpdating) {
			AppConfig.isUpdating = false;
			this.lineOffset = 0;
			this.scrollX = 0;
			this.scrollForward = true;
			this.pauseTicks = 0;
			this.scrollTick = 0;
			this.lineIndex = 0;
		}

		if (this.playback.current != null) {
			String current = AppUtils.getFileBaseName(this.playback.current.file.path);
			int nextIndex = -1;
			// The next track follows playMode: 1 stops at the last index, 2 wraps to 0, 3 asks the
			// shuffle order. Other modes show an empty name.
			switch (AppConfig.playMode) {
			case 1:
				nextIndex = Math.min(this.playback.queue.size() - 1, this.playback.currentIndex + 1);
				break;
			case 2:
				nextIndex = this.playback.currentIndex + 1 > this.playback.queue.size() - 1 ? 0 : this.playback.currentIndex + 1;
				break;
			case 3:
				nextIndex = this.playback.nextShuffled(this.playback.currentIndex, 1);
				break;
			default:
				break;
			}

			FileEntry nextEntry = nextIndex != -1 ? (FileEntry) this.playback.queue.elementAt(nextIndex) : new FileEntry("");
			String next = AppUtils.getFileBaseName(nextEntry.file.path);
			String text = AppConfig.basicTexts[49] + current;
			String nextText = AppConfig.basicTexts[50] + next;
			// The current line repeats at index 2, so rolling from the next line (1) to index 2
			// looks the same as starting over at 0, where lineIndex then resets.
			String[] lines = new String[]{text, nextText, text};
			Font font = UiResources.font;
			graphics.setFont(font);
			graphics.setColor(UiResources.marqueeLayout[1]);
			int x = UiResources.marqueeLayout[2];
			int y = UiResources.marqueeLayout[3];
			int areaWidth = UiResources.marqueeLayout[4];
			int lineHeight = font.getHeight();
			graphics.setClip(x, y + 1, areaWidth, lineHeight - 1);

			for (int i = 0; i < lines.length; ++i) {
				int textWidth;
				if ((textWidth = font.stringWidth(lines[i])) > areaWidth) {
					// lines wider than the area scroll back and forth
					if (i == this.lineIndex && this.scrollTick++ > this.scrollDelay) {
						if (this.scrollForward) {
							this.scrollX -= this.scrollStep;
							if (-this.scrollX >= textWidth - areaWidth + 10) {
								this.scrollX = -(textWidth - areaWidth + 10);
								this.scrollForward = !this.scrollForward;
								this.scrollTick = 0;
							}
						} else {
							this.scrollX += this.scrollStep;
							if (this.scrollX >= 0) {
								this.scrollX = 0;
								this.scrollForward = !this.scrollForward;
								this.scrollTick = 0;
							}
						}
					}

					graphics.drawString(lines[i], x + 2 + this.scrollX, y + (i - this.lineIndex) * lineHeight - this.lineOffset, Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.drawString(lines[i], this.width >> 1, y + (i - this.lineIndex + 1) * lineHeight - this.lineOffset, Graphics.BOTTOM | Graphics.HCENTER);
				}
			}

			// With the default delay, after 40 calls at scrollX 0 the lines roll up 1 px per call.
			// After one full line height the next line becomes current.
			if (this.pauseTicks++ >= this.scrollDelay << 1 && this.scrollX == 0) {
				this.scrollForward = true;
				this.scrollTick = 0;
				this.scrollX = 0;
				if (this.lineOffset++ >= lineHeight) {
					this.pauseTicks = 0;
					this.lineOffset = 0;
					++this.lineIndex;
				}

				if (this.lineIndex >= 2) {
					this.lineIndex = 0;
				}
			}

			String positionText;
			if (this.playback.current == null) {
				positionText = "";
			} else {
				String path = this.playback.current.file.path;
				String extension = path.substring(path.lastIndexOf('.') + 1).toUpperCase();
				// For example, index 4 of 12 playing "a.mp3" gives "5/12 MP3".
				positionText = this.playback.currentIndex + 1 + "/" + this.playback.queue.size() + " " + extension;
			}

			this.statusText = positionText;
		}

		if (this.statusText != null) {
			graphics.setClip(0, 0, this.width, this.height);
			graphics.setFont(UiResources.font);
			graphics.setColor(UiResources.statusLayout[1]);
			graphics.drawString(this.statusText, this.width - UiResources.statusLayout[2] - UiResources.font.stringWidth(this.statusText), UiResources.statusLayout[3], Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Shows a form with one text field whose commands go to FieldCommandListener for the given
	 * entry. Key state is cleared first, so no held key keeps acting while the form is up.
	 */
	public final void showInputForm(String title, FileEntry entry) {
		this.form = new Form(title);
		TextField field = new TextField(AppConfig.basicTexts[51], AppConfig.basicTexts[52], 30, TextField.ANY);
		field.addCommand(new Command(AppConfig.basicTexts[17], Command.OK, 0));
		field.addCommand(new Command(AppConfig.basicTexts[53], Command.BACK, 0));
		field.setItemCommandListener(new FieldCommandListener(this, field, entry));
		this.form.append(field);
		this.resetInput();
		KuGouPlayer.display.setCurrent(this.form);
	}

	/**
	 * Clears the canvas key state plus the player and library screens' key state.
	 */
	public final void resetInput() {
		this.playerScreen.resetState();
		this.libraryScreen.resetState();
		this.pressedKey = 0;
		this.heldKey = 0;
		this.tapKey = 0;
		this.repeatKey = 0;
		this.holdTicks = 0;
	}

	public final void showEditForm(FileEntry entry) {
		Form form = new Form(AppConfig.basicTexts[57]);
		String name;
		if ((name = entry.title) == null) {
			name = entry.getName();
		}

		if (name != null) {
			name = name.trim();
		}

		// The field's maximum size is 30, or the value's length if that is larger, so a
		// 42-character name fits whole.
		int nameWidth = name != null && name.length() >= 30 ? name.length() : 30;
		TextField nameField = new TextField(AppConfig.basicTexts[58], name, nameWidth, TextField.ANY);
		form.append(nameField);
		String album;
		if ((album = entry.singer) == null) {
			album = entry.artist;
		}

		if (album != null) {
			album = album.trim();
		}

		int albumWidth = album != null && album.length() >= 30 ? album.length() : 30;
		TextField albumField = new TextField(AppConfig.basicTexts[59], album, albumWidth, TextField.ANY);
		form.append(albumField);
		form.addCommand(new Command(AppConfig.basicTexts[17], Command.OK, 0));
		form.addCommand(new Command(AppConfig.basicTexts[53], Command.BACK, 0));
		form.setCommandListener(new RenameListener(this, entry, nameField, albumField));
		this.resetInput();
		KuGouPlayer.display.setCurrent(form);
	}

	/**
	 * Draws the volume panel while isLocked is set. It has segments, filled by rounding up, and
	 * down/up button icons. volumeLayout[6] chooses a horizontal row (0) or a vertical column that
	 * grows upward.
	 */
	private void drawVolumeBar(Graphics graphics) {
		graphics.setClip(0, 0, this.width, this.height);
		if (AppConfig.isLocked) {
			graphics.setColor(9276813);
			graphics.fillRect(UiResources.volumePanelPos[0], UiResources.volumePanelPos[1] + 1, UiResources.volumePanelWidth, UiResources.volumePanelHeight);
			// stepSize = 100 / segments, and the filled count rounds up. With 10 segments, volume
			// 35 fills 3 + 1 = 4.
			int stepSize = 100 / UiResources.volumeLayout[0];
			int filledSteps = AppConfig.volumeLevel / stepSize + (AppConfig.volumeLevel % stepSize != 0 ? 1 : 0);
			int spacing = UiResources.volumeLayout[1];

			for (int i = 0; i < UiResources.volumeLayout[0]; ++i) {
				if (filledSteps > i) {
					if (UiResources.volumeLevelImages[1] != null) {
						if (UiResources.volumeLayout[6] == 0) {
							graphics.drawImage(UiResources.volumeLevelImages[1], UiResources.volumeLayout[4] + i * spacing, UiResources.volumeLayout[5], Graphics.TOP | Graphics.LEFT);
						} else {
							graphics.drawImage(UiResources.volumeLevelImages[1], UiResources.volumeLayout[4], UiResources.volumeLayout[5] - i * spacing, Graphics.TOP | Graphics.LEFT);
						}
					}
				} else if (UiResources.volumeLevelImages[0] != null) {
					if (UiResources.volumeLayout[6] == 0) {
						graphics.drawImage(UiResources.volumeLevelImages[0], UiResources.volumeLayout[2] + i * spacing, UiResources.volumeLayout[3], Graphics.TOP | Graphics.LEFT);
					} else {
						graphics.drawImage(UiResources.volumeLevelImages[0], UiResources.volumeLayout[2], UiResources.volumeLayout[3] - i * spacing, Graphics.TOP | Graphics.LEFT);
					}
				}
			}

			int downIcon = 0;
			int upIcon = 0;
			// Icon 0 shows both buttons at rest. Icon 1 swaps in the pressed down image and icon 2
			// the pressed up image. The vertical layout swaps which slot each button uses.
			switch (AppConfig.volumeButtonIcons) {
			case 0:
				downIcon = 2;
				upIcon = 0;
				break;
			case 1:
				downIcon = 3;
				upIcon = 0;
				break;
			case 2:
				downIcon = 2;
				upIcon = 1;
				break;
			default:
				break;
			}

			if (UiResources.volumeButtonImages[downIcon] != null && UiResources.volumeButtonImages[upIcon] != null) {
				if (UiResources.volumeLayout[6] == 0) {
					graphics.drawImage(UiResources.volumeButtonImages[downIcon], UiResources.volumeButtonPos[0], UiResources.volumeButtonPos[1], Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(UiResources.volumeButtonImages[upIcon], UiResources.volumeButtonPos[2], UiResources.volumeButtonPos[3], Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.drawImage(UiResources.volumeButtonImages[upIcon], UiResources.volumeButtonPos[0], UiResources.volumeButtonPos[1], Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(UiResources.volumeButtonImages[downIcon], UiResources.volumeButtonPos[2], UiResources.volumeButtonPos[3], Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	public final void refreshScreen() {
		switch (this.screen) {
		case 2:
			return;
		case 3:
			return;
		case 4: {
			// The library's selection index is kept across refreshMode, so the cursor stays put
			// after a reload.
			int selected = this.libraryScreen.list.getSelectedIndex();
			this.libraryScreen.refreshMode();
			this.libraryScreen.moveCursor(selected);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Bakes the current screen's live content into the back buffer and forces a full redraw. Theme
	 * 2 needs this before freezing the buffer under the menu.
	 */
	public final void refreshBuffer() {
		AppConfig.fullRedraw = true;
		this.drawScreen(this.bufferGraphics);
	}
}
