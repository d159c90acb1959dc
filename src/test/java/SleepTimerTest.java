import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;

/** The sleep timer ("设置睡眠时间"): hours 00 to 23 can be set; set to the next minute, it stops the song and ends the program. */
public class SleepTimerTest {
    @Test
    public void sleepTimerStopsPlayingAndEnds() throws Exception {
        Phone.clearCards();
        Phone.putLongSong("music/a.mp3");
        Phone.startUnlocked();
        Object canvas = Phone.get("KuGouPlayer", "canvas");
        final Object library = Phone.get(canvas, "playback");
        Phone.waitForScan();
        Phone.key(-5); // closes the scan box
        Phone.key(-4);
        Phone.key(-5); // all songs
        Phone.key(-5); // the song
        Phone.key(-3);
        Phone.menu("设置", "睡眠模式");
        Phone.key(-2);
        Phone.key(-2); // first hour digit 0
        Phone.key(-4);
        Phone.hold(-2, 1500);
        for (int i = 0; i < 4; i++) {
            Phone.key(-1);
        }
        assertEquals("04 by taps", 4, ((int[]) Phone.get(canvas, "sleepDigits"))[1]);
        Phone.hold(-1, 1500);
        assertEquals("09 by holding", 9, ((int[]) Phone.get(canvas, "sleepDigits"))[1]);
        Phone.key(-3);
        Phone.key(-7); // cancels the editor
        Calendar now = Calendar.getInstance();
        if (now.get(Calendar.SECOND) > 50 || now.get(Calendar.MINUTE) == 59) {
            Thread.sleep((61 - now.get(Calendar.SECOND)) * 1000L); // the minute must not turn while setting
        }
        Phone.menu("设置", "睡眠模式"); // the editor shows the time now, hh:mm
        int[] digits = (int[]) Phone.get(canvas, "sleepDigits");
        if (digits[3] < 9) {
            Phone.key(-4);
            Phone.key(-4);
            Phone.key(-4);
            Phone.key(-1);
        } else {
            Phone.key(-4);
            Phone.key(-4);
            Phone.key(-1);
            Phone.key(-4);
            for (int i = 0; i < 9; i++) {
                Phone.key(-2);
            }
        }
        Phone.shot(new File("target/shots/sleep-timer.png"));
        Phone.key(-6);
        assertTrue((Boolean) Phone.get(library, "playing"));
        Phone.waitForExit(70000);
        assertFalse((Boolean) Phone.get(library, "playing"));
    }
}
