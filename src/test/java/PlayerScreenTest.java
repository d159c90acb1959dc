/*
 * Tests the player screen through keys and the popup menu, with every test sharing one emulator
 * session that the class setup starts and leaves playing on the player screen. The tests run in
 * name order, and each one starts from the state the one before it left: g sets repeat-one, which
 * h relies on, and h leaves shuffle on before k sets repeat-all. Helpers read the playback
 * object's fields through Phone's reflection and poll until the wanted state appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The player screen's jobs, by keys, on three songs of about 62 s picked from the library. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerScreenTest {
    /**
     * Both are read once in the setup and kept for every test: the program's canvas and the
     * playback object held in its playback field.
     */
    static Object canvas;
    static Object library;

    @BeforeClass
    public static void startAndPlayFirstSong() throws Exception {
        // Must come before the start. The three songs are about 62 s each, so they pass the 60 s
        // limit and the library scan lists them.
        Phone.clearCards();
        Phone.putLongSong("music/a.mp3");
        Phone.putLongSong("music/b.mp3");
        Phone.putLongSong("music/c.mp3");
        Phone.startUnlocked();
        canvas = Phone.get("KuGouPlayer", "canvas");
        library = Phone.get(canvas, "playback");
        Phone.waitForScan();
        Phone.key(-5); // closes the scan box
        Phone.key(-4); // library screen
        Phone.key(-5); // all songs
        Phone.key(-5); // the first song
        // Song 0 must be playing before the left key takes the test back to the player screen.
        waitPlaying(0);
        Phone.key(-3); // back to the player screen
        // Screen 3 is the player screen, the same value waitForPlayerScreen waits for.
        assertEquals(3, Phone.get(canvas, "screen"));
    }

    static int index() throws Exception {
        return (Integer) Phone.get(library, "currentIndex");
    }

    static boolean playing() throws Exception {
        return (Boolean) Phone.get(library, "playing");
    }

    static long position() throws Exception {
        return (Long) Phone.call(library, "getPosition");
    }

    /**
     * Polls every 100 ms, for at most 5 s, until the song at this index is current and playing.
     * Both must hold, so a switch that hasn't started playback yet doesn't count.
     */
    static void waitPlaying(final int index) throws Exception {
        Phone.waitFor("song " + index + " playing", new Phone.Check() {
            public boolean ok() throws Exception {
                return index() == index && playing();
            }
        }, 5000);
    }

    /**
     * Element 0 is the dialog on top, the same one unlock checks before it dismisses the top.
     */
    static Vector<?> dialogs() throws Exception {
        return (Vector<?>) Phone.get(Phone.get("AppConfig", "dialogQueue"), "items");
    }

    /** Holds 6 until the seek stops just short of the end (playing is paused while held); the song ends on release. */
    static void playToEnd() throws Exception {
        // Holding 6 seeks forward. Three seconds of holding carries any position in these songs up
        // to the seek's stop near the end, and the song finishes after the key is released.
        Phone.hold(54, 3000);
    }

    @Test
    public void a_playPauseWithKey5() throws Exception {
        // Key 53 toggles playback. While paused, the position must stay the same across 500 ms.
        Phone.key(53);
        assertFalse(playing());
        long at = position();
        Thread.sleep(500);
        assertEquals(at, position());
        Phone.key(53);
        assertTrue(playing());
        Phone.shot(new File("target/shots/player-playing.png"));
    }

    @Test
    public void b_nextAndPreviousWithTaps() throws Exception {
        // Kept from before the switch, so the test can check afterwards that the player it
        // replaced has been closed (state 0).
        Object first = Phone.get(library, "player");
        Phone.key(54);
        waitPlaying(1);
        Phone.key(52); // within the first 6 s: the song before
        waitPlaying(0);
        assertEquals("the first song's old player is closed", 0, Phone.call(first, "getState"));
    }

    @Test
    public void c_seekByHolding4And6() throws Exception {
        long before = position();
        // A 1.5 s hold of 6 must move the position forward by more than 10,000,000. A 1 s hold of
        // 4 must then move it back by more than 6,000,000 from the forward value.
        Phone.hold(54, 1500);
        long after = position();
        assertTrue("forward " + before + " -> " + after, after > before + 10000000L);
        Phone.hold(52, 1000);
        assertTrue("back " + after + " -> " + position(), position() < after - 6000000L);
        // Playback pauses during the hold and must resume once the key is released.
        assertTrue("playing again after the hold", playing());
    }

    @Test
    public void d_volumeKeysWithOverlay() throws Exception {
        // The first press of 2 only opens the overlay, and the stored volume stays the same. The
        // second press raises the playback volume by 10, and two presses of -37 then bring it to
        // level - 10.
        int level = (Integer) Phone.get("AppConfig", "volume");
        Phone.key(50); // first press shows the overlay only
        assertTrue(Boolean.TRUE.equals(Phone.get("AppConfig", "volumeOverlayOpen")));
        assertEquals(level, Phone.get("AppConfig", "volume"));
        Phone.key(50);
        assertEquals(level + 10, Phone.call(library, "getVolume"));
        Phone.key(-37);
        Phone.key(-37);
        assertEquals(level - 10, Phone.call(library, "getVolume"));
        Phone.key(56);
        Phone.key(-36);
        // After 8 and -36 the stored volume must still be level - 10.
        assertEquals(level - 10, Phone.get("AppConfig", "volume"));
        Phone.shot(new File("target/shots/player-volume.png"));
        // No key closes the overlay here; it must close by itself within 4 s.
        Phone.waitFor("the overlay to close", new Phone.Check() {
            public boolean ok() throws Exception {
                return Boolean.FALSE.equals(Phone.get("AppConfig", "volumeOverlayOpen"));
            }
        }, 4000);
    }

    @Test
    public void e_screenRingWithLeftRight() throws Exception {
        // From screen 3, the left key walks 2, 4, then back to 3, and the right key walks the same
        // ring the other way.
        int[] left = {2, 4, 3};
        for (int s : left) {
            Phone.key(-3);
            assertEquals(s, Phone.get(canvas, "screen"));
        }
        int[] right = {4, 2, 3};
        for (int s : right) {
            Phone.key(-4);
            assertEquals(s, Phone.get(canvas, "screen"));
        }
    }

    @Test
    public void f_popupMenuCommands() throws Exception {
        Object menu = Phone.get("AppConfig", "popupMenu");
        Phone.key(-6);
        assertTrue("soft key opens the menu", (Boolean) Phone.get(menu, "active"));
        Phone.key(-7);
        assertFalse("right soft key closes it", (Boolean) Phone.get(menu, "active"));
        // Each name must match a menu item's name field exactly; Phone.menu fails if no item
        // matches.
        Phone.menu("播放控制", "下一首[6]");
        waitPlaying(1);
        Phone.menu("播放控制", "上一首[4]");
        waitPlaying(0);
        long at = position();
        Phone.menu("播放控制", "快进[长按6]");
        assertTrue(position() >= at + 4000000L);
        at = position();
        Phone.menu("播放控制", "快退[长按4]");
        assertTrue(position() < at);
        int level = (Integer) Phone.get("AppConfig", "volume");
        Phone.menu("播放控制", "音量+[2]");
        assertEquals(level + 10, Phone.call(library, "getVolume"));
        Phone.menu("播放控制", "音量-[8]");
        assertEquals(level, Phone.call(library, "getVolume"));
        Phone.menu("播放控制", "播放/暂停[5]");
        assertFalse(playing());
        Phone.menu("播放控制", "播放/暂停[5]");
        assertTrue(playing());
        Phone.menu("设置", "联网方式", "CMNET");
        assertEquals(1, Phone.get("AppConfig", "connectionMode"));
        Phone.menu("设置", "常规设置", "启动自动播放");
        assertTrue((Boolean) Phone.get("AppConfig", "autoPlay"));
        Phone.menu("设置", "背景设置", "默认背景");
        assertEquals(2, Phone.get("AppConfig", "backgroundMode"));
        Phone.menu("歌词", "自动下载歌词");
        assertEquals(false, Phone.get("AppConfig", "autoDownloadLyrics"));
        Phone.menu("帮助", "关于");
        assertFalse((Boolean) Phone.get(menu, "active"));
        assertEquals("关于", Phone.get(dialogs().elementAt(0), "title"));
        Phone.key(-6);
        Phone.menu("帮助", "快捷键提示");
        assertEquals("提示", Phone.get(dialogs().elementAt(0), "title"));
        Phone.key(-6);
        Phone.menu("退出");
        // The exit dialog's text must equal the second element of entry 12 in the program's dialog
        // texts.
        assertEquals(String.valueOf(((Object[]) ((Object[]) Phone.get("AppConfig", "dialogTexts"))[12])[1]),
            dialogs().elementAt(0).toString());
        Phone.key(-7); // cancel: the program goes on
        assertTrue(dialogs().isEmpty());
        assertTrue(playing());
    }

    @Test
    public void g_playAndLyricModesFromMenu() throws Exception {
        // This choice must set playMode to 0 and leave only flag 1 of flags 0 to 3 set. The LRC
        // choice after it must leave only flag 7 of flags 5 to 7 set.
        Phone.menu("设置", "播放模式", "单曲循环");
        assertEquals(0, Phone.get("AppConfig", "playMode"));
        boolean[] flags = (boolean[]) Phone.get("AppConfig", "menuFlags");
        assertTrue(flags[1] && !flags[0] && !flags[2] && !flags[3]);
        Phone.menu("歌词", "歌词类型", "LRC歌词");
        assertEquals(1, Phone.get("AppConfig", "lyricType"));
        flags = (boolean[]) Phone.get("AppConfig", "menuFlags");
        assertTrue(flags[7] && !flags[5] && !flags[6]);
        // Closes the popup menu, which stays open after these choices.
        Phone.key(-7);
    }

    @Test
    public void h_endOfSongByPlayMode() throws Exception {
        // repeat one (set in g): the same song again
        playToEnd();
        // Repeat-one starts song 0 again from the beginning, so its position must be under
        // 5,000,000.
        waitPlaying(0);
        assertTrue(position() < 5000000L);
        Phone.menu("设置", "播放模式", "顺序播放");
        Phone.key(-7);
        playToEnd();
        waitPlaying(1);
        Phone.key(54);
        waitPlaying(2);
        playToEnd(); // in order stops after the last song
        // In-order mode stops after the last song: after 500 ms, index 2 must still be current and
        // not playing.
        Thread.sleep(500);
        assertEquals(2, index());
        assertFalse(playing());
        Phone.menu("设置", "播放模式", "循环播放");
        Phone.key(-7);
        // Playback stopped at the end above, so 5 starts it again before the next play to the end.
        Phone.key(53);
        playToEnd(); // repeat all wraps round
        waitPlaying(0);
        Phone.menu("设置", "播放模式", "随机播放");
        Phone.key(-7);
        // The order is read after shuffle is switched on. The test finds song 0's place and
        // expects the entry after it, wrapping round to the start. For example, {2,0,1} gives at =
        // 1 and the next song 1, and {1,2,0} gives at = 2 and the next song order[0] = 1.
        int[] order = (int[]) Phone.get(library, "shuffleOrder");
        int at = 0;
        while (order[at] != 0) {
            at++;
        }
        playToEnd(); // shuffle: the next song of the shuffled order
        waitPlaying(order[(at + 1) % order.length]);
    }

    @Test
    public void i_backlightSetting() throws Exception {
        Phone.menu("设置", "背光设置", "始终常亮");
        Phone.key(-7);
        // Resetting the level to -1 shows whether the program sets it again within 300 ms:
        // always-on writes 80, and the system default leaves -1.
        Phone.set("com.nokia.mid.ui.DeviceControl", "lightLevel", -1);
        Thread.sleep(300);
        assertEquals(80, Phone.get("com.nokia.mid.ui.DeviceControl", "lightLevel"));
        Phone.menu("设置", "背光设置", "系统默认");
        Phone.key(-7);
        Phone.set("com.nokia.mid.ui.DeviceControl", "lightLevel", -1);
        Thread.sleep(300);
        assertEquals(-1, Phone.get("com.nokia.mid.ui.DeviceControl", "lightLevel"));
    }

    @Test
    public void j_ringtoneWithHash() throws Exception {
        // Must be installed before # is pressed, or the request is missed. The proxy still passes
        // each call on to the emulator.
        final java.util.List<String> asked = Phone.watchPlatformRequests();
        Phone.key(35);
        // The confirm dialog must carry the second element of entry 14 in the program's dialog
        // texts.
        assertEquals(String.valueOf(((Object[]) ((Object[]) Phone.get("AppConfig", "dialogTexts"))[14])[1]),
            dialogs().elementAt(0).toString());
        Phone.key(-7); // go on: the phone is asked to open the ringtone search for the song
        Phone.waitFor("the platform request", new Phone.Check() {
            public boolean ok() {
                return !asked.isEmpty();
            }
        }, 3000);
        // On failure, the assertion message is the URL that was asked for.
        assertTrue(asked.get(0), asked.get(0).contains("search.aspx?s="));
    }

    @Test
    public void k_missingFirstSongSkippedAtEnd() throws Exception {
        Phone.menu("设置", "播放模式", "循环播放");
        Phone.key(-7);
        // In repeat-all mode, at most three presses of 6 reach index 2. The program is then
        // resumed if a test before this one left it paused.
        for (int i = 0; i < 3 && index() != 2; i++) {
            Phone.key(54);
        }
        if (!playing()) {
            Phone.key(53);
        }
        waitPlaying(2);
        Object first = ((Vector<?>) Phone.get(library, "currentQueue")).elementAt(0);
        // Takes the first queued song's file path, drops its first three characters, looks up the
        // rest under CARD and deletes that file. The delete must succeed, so a wrong path fails
        // here.
        assertTrue(new File(Phone.CARD, ((String) Phone.get(Phone.get(first, "file"), "path")).substring(3)).delete());
        playToEnd(); // repeat all: the first song is gone, the second comes next
        // With song 0 gone, the wrap-round must skip it and play song 1.
        waitPlaying(1);
    }
}
