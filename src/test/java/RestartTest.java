/*
 * Runs the program twice in one JVM with record stores kept on file, so the second start reads
 * what the first one saved at exit. Tests run in name order, because b_ begins from the program
 * and the canvas and library that a_ left running. a_ picks a song and settings, exits, adds a
 * song, restarts and checks that the library, song, position and settings came back. b_ deletes
 * the saved song's file before a start and expects its dialog. c_ uses an RmsStore directly.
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

/**
 * Exit and the next start, in one JVM: record stores on file, the library file the program wrote, the saved
 * song, position and settings; then a saved song that is gone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RestartTest {
    /**
     * Shared by the tests and set again by each start(); b_ reads library before its own start, so
     * it only works after a_.
     */
    static Object canvas;
    static Object library;

    /**
     * Runs once for the class, so both starts in a_ see the same two songs on the card plus the
     * one a_ adds itself.
     */
    @BeforeClass
    public static void cards() throws Exception {
        Phone.rms = "file";
        Phone.clearCards();
        Phone.putLongSong("music/a.mp3");
        Phone.putLongSong("music/b.mp3");
    }

    /**
     * The wait succeeds once screen is 3 and either pendingState is 0 or scanDone is set, and
     * gives up after 30000 ms; canvas and library are looked up again first, for this start.
     */
    static void start() throws Exception {
        Phone.startUnlocked();
        canvas = Phone.get("KuGouPlayer", "canvas");
        library = Phone.get(canvas, "playback");
        Phone.waitFor("the player screen", new Phone.Check() {
            public boolean ok() throws Exception {
                return (Integer) Phone.get(canvas, "screen") == 3 && ((Integer) Phone.get("AppConfig", "pendingState") == 0
                    || (Boolean) Phone.get("AppConfig", "scanDone"));
            }
        }, 30000);
    }

    static Object current() throws Exception {
        return Phone.get(library, "currentTrack");
    }

    /**
     * Songs are compared by path string, so a check can span two starts.
     */
    static String path(Object song) throws Exception {
        return (String) Phone.get(Phone.get(song, "file"), "path");
    }

    /**
     * The items Vector of the program's dialog queue, read fresh on each call.
     */
    static Vector<?> dialogs() throws Exception {
        return (Vector<?>) Phone.get(Phone.get("AppConfig", "dialogQueue"), "items");
    }

    @Test
    public void a_exitSavesAndNextStartRestoresLibrarySongAndSettings() throws Exception {
        start();
        Phone.key(-5); // closes the scan box
        Phone.key(-4);
        Phone.key(-5); // all songs
        Phone.key(-2);
        Phone.key(-5); // the second song
        Phone.key(-3);
        Phone.menu("设置", "播放模式", "循环播放");
        Phone.menu("歌词", "歌词类型", "LRC歌词");
        Phone.key(-7);
        Phone.key(50);
        Phone.key(50); // volume 60
        Phone.hold(54, 1000);
        // The song, the track list and the position are read before the exit so the second start
        // can be checked against them.
        String song = path(current());
        String songs = String.valueOf(Phone.get(library, "tracks"));
        Phone.menu("退出");
        long position = (Long) Phone.call(library, "getPosition");
        Phone.key(-6);
        Phone.waitForExit(10000);

        Phone.putLongSong("music/new.mp3"); // not in the saved library: the next start does not scan
        start();
        assertFalse("no scan box", (Boolean) Phone.get("AppConfig", "scanDone"));
        assertEquals(songs, String.valueOf(Phone.get(library, "tracks")));
        assertEquals(song, path(current()));
        long restored = (Long) Phone.call(library, "getPosition");
        // The restored position only has to be within 1500000 of the one read at exit, either way:
        // 20000000 read and 21400000 restored passes, 21600000 fails.
        assertTrue(position + " restored as " + restored, Math.abs(restored - position) < 1500000L);
        // Each of these checks a value set through the menus and keys before the exit.
        assertEquals(2, Phone.get("AppConfig", "playMode"));
        assertTrue(((boolean[]) Phone.get("AppConfig", "menuFlags"))[2]);
        assertEquals(1, Phone.get("AppConfig", "lyricType"));
        assertEquals(60, Phone.call(library, "getVolume"));
    }

    @Test
    public void b_savedSongThatIsGoneBringsUpItsDialog() throws Exception {
        String song = path(current());
        Phone.menu("退出");
        Phone.key(-6);
        Phone.waitForExit(10000);
        // Song paths start with a three-character drive, as in "e:/music/b.mp3", which becomes
        // "music/b.mp3" under Phone.CARD; the delete must succeed or the test stops here.
        assertTrue(new File(Phone.CARD, song.substring(3)).delete());
        start();
        // The first queued dialog must show the second entry of the first row of dialogTexts.
        assertEquals(String.valueOf(((Object[]) ((Object[]) Phone.get("AppConfig", "dialogTexts"))[0])[1]),
            dialogs().elementAt(0).toString());
        // Dismisses at most three dialogs and stops as soon as the queue is empty, so the check
        // below fails if more stay queued.
        for (int i = 0; i < 3 && !dialogs().isEmpty(); i++) {
            Phone.key(-6); // the file reader and the start-up stage each queue it once
        }
        assertTrue(dialogs().isEmpty());
        Phone.key(54); // the program goes on: another song
        Phone.key(53);
        Phone.waitFor("another song playing", new Phone.Check() {
            public boolean ok() throws Exception {
                return (Boolean) Phone.get(library, "playing");
            }
        }, 5000);
    }

    @Test
    public void c_longsKeepTheirOwnKeys() throws Exception {
        // The store is made directly, with 6 records; writing key 3 must leave the value under key
        // 2 as it was.
        Object store = Phone.type("RmsStore").getConstructor(String.class).newInstance("longs");
        assertTrue((Boolean) Phone.call(store, "initRecords", 6));
        Phone.call(store, "writeLong", 2, 7L);
        Phone.call(store, "writeLong", 3, 9L);
        assertEquals(7L, Phone.call(store, "readLong", 2));
    }
}
