/*
 * Starts the program on a card holding one long song and one short one, then waits for the player
 * screen. It checks the default settings, that the skin's message box values are loaded, that the
 * long song is in the library list and the short one is kept apart, and that the library file was
 * written. It then checks that the date in the user info is the current time, within 300 seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Start-up behind the activation check: settings, memory card, skin, library scan, player screen. */
public class StartupTest {
    @Test
    public void reachesPlayerScreenWithScannedLibrary() throws Exception {
        Phone.clearCards();
        Phone.putLongSong("music/song.mp3");
        Phone.put("/login.mp3", "music/tune.mp3"); // under 60 s: kept apart from the library's songs
        Phone.startUnlocked();
        Object canvas = Phone.get("KuGouPlayer", "canvas");
        Phone.waitForPlayerScreen(30000);
        assertEquals("settings loaded: default volume", 50, Phone.get("AppConfig", "volume"));
        assertEquals("e:/", Phone.get("AppConfig", "defaultDrive"));
        assertNotNull(Phone.get("SkinLoader", "messageboxValues"));
        Object library = Phone.get(canvas, "playback");
        assertEquals("[song.mp3]", String.valueOf(Phone.get(library, "tracks")));
        assertEquals("[tune.mp3]", String.valueOf(Phone.get(library, "shortSongs")));
        assertTrue("the library file is written", new File(Phone.CARD, "KuGou/data/kugou.db").length() > 0);
        String user = (String) Phone.call("ServerUtil", "loadUserInfo", 0);
        // The value after "&D=" is taken as a count of microseconds; minus the epoch offset and
        // divided by 1000000 it becomes Unix seconds, e.g. offset + 5000000 gives 5.
        long date = Long.parseLong(user.replaceAll(".*&D=(\\d+).*", "$1")); // microseconds from a fixed epoch
        assertEquals(user, System.currentTimeMillis() / 1000, (date - 62170963200000000L) / 1000000, 300);
        Phone.shot(new File("target/shots/startup.png"));
    }
}
