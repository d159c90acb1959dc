import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Lyrics (issue 9): local .lrc/.krc files shown in step with the song, downloads from the stand-in lyrics
 * server, the lyric-match form. Eight 62 s songs (the tune repeated) are played on the lyrics screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LyricsTest {
    static final File DATA = new File(Phone.HOME, "lyric-server");
    /**
     * The player's canvas, read once in setup and used by the screen helpers; playback below is
     * the canvas's playback object.
     */
    static Object canvas;
    static Object playback;
    /** The bottom-bar messages as they change (the singer-picture task writes there too, at any time). */
    static final Vector<String> messages = new Vector<String>();

    @BeforeClass
    public static void startOnLyricsScreen() throws Exception {
        Phone.clearCards();
        // Removed so the server does not know song e when test d first plays it; d writes it later
        // to check the menu download.
        new File(DATA, "lyrics/e.lrc").delete();
        // z is played in setup, so the first play call in every test switches to a different song.
        for (String n : new String[] {"a", "b", "c", "d", "e", "f", "g", "z"}) {
            Phone.putLongSong("music/" + n + ".mp3"); // songs under 60 s get no lyric lookup
        }
        // An LRC beside the song in music/, with lines at 0, 2 and 4 s for test a and a later line
        // at 40 s.
        write(new File(Phone.CARD, "music/a.lrc"),
            "[ti:a]\n[00:00.00]第一行 one\n[00:02.00]第二行 two\n[00:04.00]第三行 three\n[00:40.00]end\n".getBytes("UTF-8"));
        // Exists only on the server, so playing d must download it and save it into the lyric
        // folder.
        write(new File(DATA, "lyrics/d.lrc"), "[00:00.00]下载的歌词\n[00:30.00]end\n".getBytes("UTF-8"));
        // The file name the lyric-match form in test f has to produce from its two edited fields.
        write(new File(DATA, "lyrics/歌手 - 歌名.lrc"), "[00:00.00]匹配的歌词\n".getBytes("UTF-8"));
        Phone.server(DATA);
        Phone.startUnlocked();
        canvas = Phone.get("KuGouPlayer", "canvas");
        playback = Phone.get(canvas, "playback");
        // Polls every 1 ms and appends each new message text, so a message shown only briefly
        // between two test checks still lands in messages.
        Thread watch = new Thread() {
            public void run() {
                try {
                    for (Object last = null;; Thread.sleep(1)) {
                        Object m = Phone.get("AppConfig", "messageText");
                        if (m != null && !m.equals(last)) {
                            messages.add((String) (last = m));
                        }
                    }
                } catch (Exception e) {
                    // the run is over
                }
            }
        };
        // Daemon, so the endless loop does not keep the JVM alive after the tests end.
        watch.setDaemon(true);
        watch.start();
        Phone.waitForPlayerScreen(60000);
        Phone.key(-5); // closes the scan box
        // library screen: open the list of all songs and play one no test uses
        toScreen(-4, 4);
        Phone.key(-5);
        pick("z");
    }

    @Test
    public void a_lrcBesideSongFollowsPlayingPosition() throws Exception {
        // While the line at 00:02.00 is current, the position must lie between 2000 and 5000.
        play("a");
        waitForLine("第二行 two");
        assertTrue(position() >= 2000 && position() < 5000);
        waitForLine("第三行 three");
        assertTrue(position() >= 4000);
        // The skin's lyric area values: Phone.count gets area[1] and the span from area[3] to
        // area[3] + area[4], and a nonzero result is taken as the current line being drawn there.
        int[] area = (int[]) Phone.get("SkinLoader", "lyricsFullValues");
        assertTrue("current line drawn in the lyric area", Phone.count(area[1], area[3], area[3] + area[4]) > 0);
    }

    @Test
    public void b_gb2312LrcInLyricFolder() throws Exception {
        // The configured lyric folder minus its first three characters resolves under Phone.CARD;
        // the file is GB2312-encoded, so the line appearing shows the reader decodes that charset.
        write(new File(Phone.CARD, ((String) Phone.get("AppConfig", "lyricFolder")).substring(3) + "b.lrc"),
            "[00:00.00]国标编码的歌词\n[00:40.00]end\n".getBytes("GB2312"));
        play("b");
        waitForLine("国标编码的歌词");
    }

    @Test
    public void c_krcFollowsPlayingPosition() throws Exception {
        // The reader's own key is used, so the test builds a file the reader can open: the text is
        // deflated, each byte is XORed with key[i % key.length], and the four ASCII bytes krc1 are
        // put in front.
        char[] key = (char[]) Phone.get("KrcReader", "key");
        // The second line's first number, 2000, is the time the position assertion below checks
        // against.
        String text = "[id:1]\r\n[ar:x]\r\n[ti:c]\r\n[0,2000]<0,1000,0>卡拉<1000,1000,0>一行\r\n"
            + "[2000,2000]<0,1000,0>第二<1000,1000,0>行\r\n[40000,1000]<0,1000,0>end\r\n";
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        DeflaterOutputStream out = new DeflaterOutputStream(z);
        out.write(text.getBytes("UTF-8"));
        out.close();
        byte[] body = z.toByteArray();
        for (int i = 0; i < body.length; i++) {
            body[i] ^= key[i % key.length];
        }
        ByteArrayOutputStream krc = new ByteArrayOutputStream();
        krc.write("krc1".getBytes("US-ASCII"));
        krc.write(body);
        write(new File(Phone.CARD, "music/c.krc"), krc.toByteArray());
        play("c");
        // line() joins the KRC words, so 第二 and 行 are matched together as 第二行.
        waitForLine("第二行");
        assertTrue(position() >= 2000);
    }

    @Test
    public void d_missingLyricsDownloadedSavedAndShown() throws Exception {
        String folder = ((String) Phone.get("AppConfig", "lyricFolder")).substring(3);
        // a song the server does not know
        int mark = messages.size();
        play("e");
        waitForMessage(mark, "网络繁忙,请重试");
        // once the server has them: the menu's download
        write(new File(DATA, "lyrics/e.lrc"), "[00:00.00]菜单下载的歌词\n".getBytes("UTF-8"));
        Phone.menu("歌词", "下载本曲歌词");
        waitForLine("菜单下载的歌词");
        assertTrue(new File(Phone.CARD, folder + "e.lrc").isFile());
        // automatic download
        assertFalse(new File(Phone.CARD, folder + "d.lrc").exists());
        play("d");
        waitForLine("下载的歌词");
        assertTrue(new File(Phone.CARD, folder + "d.lrc").isFile());
    }

    @Test
    public void f_lyricMatchFormDownloadsWithEditedNames() throws Exception {
        int mark = messages.size();
        // The server has no file under f's own name, so the lookup fails first and the match form
        // is then used.
        play("f");
        waitForMessage(mark, "网络繁忙,请重试");
        Phone.menu("歌词", "歌词匹配下载");
        Phone.waitFor("the form", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.display.getCurrent() instanceof Form;
            }
        }, 5000);
        Form form = (Form) Phone.display.getCurrent();
        ((TextField) form.get(0)).setString("歌名");
        ((TextField) form.get(1)).setString("歌手");
        // Fires the command labelled 确定 through Phone.display.commandAction, as a press of that
        // soft key would.
        for (Object c : (Vector<?>) Phone.call(form, "getCommands")) {
            if (((Command) c).getLabel().equals("确定")) {
                Phone.display.commandAction((Command) c, form);
            }
        }
        waitForLine("匹配的歌词");
        // After the download, the form must no longer be the current display.
        assertFalse(Phone.display.getCurrent() instanceof Form);
    }

    @Test
    public void g_longLineDrawnInRows() throws Exception {
        // A Chinese phrase and a space, then 104 letters with no break: too wide for one row, so
        // the wrapping has to split inside a word.
        String line = "一行很长的歌词里有一个很长的词 ";
        for (int i = 0; i < 4; i++) {
            line += "abcdefghijklmnopqrstuvwxyz";
        }
        write(new File(Phone.CARD, "music/g.lrc"), ("[00:00.00]" + line + "\n[00:40.00]end\n").getBytes("UTF-8"));
        play("g");
        waitForLine(line);
        // the current line alone, its rows recorded (the base class only logs the calls it leaves out)
        final Vector<String> rows = new Vector<String>();
        Graphics g = new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                rows.add(s);
            }
        };
        // Draws into the recording Graphics; the joined rows must give back the whole line, so
        // wrapping may neither drop nor repeat any character, the space included.
        Phone.call(Phone.get("AppConfig", "lyricService"), "drawLyrics", 0, 0, 240, 320, 1, g, 0, 0);
        assertTrue(rows.size() >= 3);
        StringBuilder all = new StringBuilder();
        for (String r : rows) {
            all.append(r);
        }
        assertEquals(line, all.toString());
    }

    /** Plays the song from the library screen (left of the lyrics screen). */
    static void play(String name) throws Exception {
        toScreen(-3, 4);
        pick(name);
    }

    /** Selects the song in the open list of all songs (row 0 is "back"), and goes right to the lyrics screen. */
    static void pick(String name) throws Exception {
        // If several tracks end in /name.mp3, the last one wins; target stays -1 if none matches.
        Vector<?> songs = (Vector<?>) Phone.get(playback, "tracks");
        int target = -1;
        for (int i = 0; i < songs.size(); i++) {
            if (((String) Phone.get(Phone.get(songs.elementAt(i), "file"), "path")).endsWith("/" + name + ".mp3")) {
                target = i;
            }
        }
        Object list = Phone.get(Phone.get(canvas, "libraryScreen"), "listView");
        // the selected row (getSelectedIndex, read by field: Method.invoke fails after 15 calls here)
        for (int row; (row = (Integer) Phone.get(list, "topIndex") + (Integer) Phone.get(list, "cursorRow")) != target + 1;) {
            // The goal is row target + 1 because row 0 is the back row; each key moves one row, -2
            // while the row is above that goal and -1 while it is below.
            Phone.key(row < target + 1 ? -2 : -1);
        }
        Phone.key(-5);
        final int song = target;
        // Done only when the chosen index is current and playing, so later lyric checks see this
        // song.
        Phone.waitFor("the song " + name, new Phone.Check() {
            public boolean ok() throws Exception {
                return current() == song && Boolean.TRUE.equals(Phone.get(playback, "playing"));
            }
        }, 5000);
        // Screen 2 is the lyrics screen that line() reads from.
        toScreen(-4, 2);
    }

    /**
     * Presses the key once and waits up to 5 s for the canvas's screen number to equal screen; a
     * key that changes nothing fails the wait.
     */
    static void toScreen(int key, final int screen) throws Exception {
        Phone.key(key);
        Phone.waitFor("screen " + screen, new Phone.Check() {
            public boolean ok() throws Exception {
                return ((Integer) Phone.get(canvas, "screen")) == screen;
            }
        }, 5000);
    }

    static int current() throws Exception {
        return (Integer) Phone.get(playback, "currentIndex");
    }

    static long position() throws Exception {
        // Divides getPosition by 1000 so the result is on the scale of the lyric times it is
        // compared with, e.g. 2000 for the line at 00:02.00.
        return (Long) Phone.call(playback, "getPosition") / 1000;
    }

    /** The line the lyrics screen shows as the current one (LRC or KRC). */
    static String line() throws Exception {
        Object service = Phone.get("AppConfig", "lyricService");
        // Returns null while lyrics are not loaded or are hidden, so waits keep polling instead of
        // reading the readers' arrays.
        if (!Boolean.TRUE.equals(Phone.get(service, "loaded")) || !Boolean.TRUE.equals(Phone.get(service, "visible"))) {
            return null;
        }
        int index = Math.max(0, (Integer) Phone.get(service, "lyricIndex"));
        // Type 1 reads the LRC lines; any other type reads a KRC line as an array of words and
        // joins them.
        if ((Integer) Phone.get(service, "lyricType") == 1) {
            return ((String[]) Phone.get("LrcReader", "lyricLines"))[index];
        }
        StringBuilder s = new StringBuilder();
        for (String w : ((String[][]) Phone.get("KrcReader", "lyricLines"))[index]) {
            s.append(w);
        }
        return s.toString();
    }

    static void waitForLine(final String text) throws Exception {
        Phone.waitFor("the lyric line " + text, new Phone.Check() {
            public boolean ok() throws Exception {
                // equals, so the whole shown line must match, not just a part of it.
                return text.equals(line());
            }
        }, 20000);
    }

    /** Waits until the bottom bar has shown the message since messages.size() was mark. */
    static void waitForMessage(final int mark, final String text) throws Exception {
        Phone.waitFor("the message " + text, new Phone.Check() {
            public boolean ok() throws Exception {
                // Only the messages recorded since mark are searched.
                return messages.subList(mark, messages.size()).contains(text);
            }
        }, 20000);
    }

    static void write(File f, byte[] b) throws IOException {
        // Creates missing folders first, such as lyrics/ under DATA or the card's lyric folder.
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(b);
        out.close();
    }
}
