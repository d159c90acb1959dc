/*
 * Drives the running player through its library screen with emulated key presses and form
 * commands. It checks the rows shown, the dialogs raised and the .m3u files left on the card. All
 * tests share one started app and run in name order, each starting where the last one stopped. a_
 * browses. b_ to g_ build, fill, rename and delete playlists. h_ rereads the lists with a second
 * PlaylistManager. i_ to n_ rename, sort, remove and rescan songs. The helpers read private fields
 * through Phone and wait until nothing is pending before each check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The library screen's jobs, by keys and forms, on two songs of about 62 s whose tags name their singers. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LibraryTest {
    static final String A = "e:/music/a.mp3";
    static final String B = "e:/music/b/b.mp3";
    /**
     * The path that i_ renames A to; it is the card file used from then on.
     */
    static final String C = "e:/music/c.mp3";
    static final String LISTS = "e:/KuGou/kugouplaylist/";
    static Object canvas;
    static Object library;

    @BeforeClass
    public static void startAndOpenLibrary() throws Exception {
        // The card is emptied and the songs are written before the app starts, so its first scan
        // finds exactly these two files.
        Phone.clearCards();
        song("music/a.mp3", "Abe");
        song("music/b/b.mp3", "Zed");
        Phone.startUnlocked();
        canvas = Phone.get("KuGouPlayer", "canvas");
        library = Phone.get(canvas, "playback");
        scanned();
        // Pressing -4 after the scan box is closed opens the library screen.
        Phone.key(-4); // library screen
        idle();
    }

    /** A long song with an ID3v2 tag naming its singer (TPE1). */
    static void song(String path, String singer) throws Exception {
        File f = Phone.putLongSong(path);
        byte[] audio = Files.readAllBytes(f.toPath());
        byte[] text = singer.getBytes("ISO-8859-1");
        // One byte more than the text, for the encoding byte 0 that comes before it in the frame.
        int n = text.length + 1;
        FileOutputStream out = new FileOutputStream(f);
        // This is an ID3v2.3 header with no flags. Its syncsafe size lives in the last byte alone
        // and counts the 10-byte TPE1 frame header plus n. For "Abe": n = 4 and the tag size is
        // 14. This only fits while n + 10 stays below 128. The frame size is a plain big-endian
        // int, followed by two flag bytes and encoding 0.
        out.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) (n + 10), 'T', 'P', 'E', '1', 0, 0, 0, (byte) n, 0, 0, 0});
        out.write(text);
        out.write(audio);
        out.close();
    }

    static Object screen() throws Exception {
        return Phone.get(canvas, "libraryScreen");
    }

    static Object listView() throws Exception {
        return Phone.get(screen(), "listView");
    }

    static List<String> rows() throws Exception {
        List<String> texts = new ArrayList<String>();
        for (Object row : (Vector<?>) Phone.get(listView(), "items")) {
            texts.add((String) Phone.get(row, "text"));
        }
        return texts;
    }

    static int selected() throws Exception {
        // topIndex plus the cursor's row on screen gives the selected row's index in the whole
        // list, the same index that rows() uses.
        return (Integer) Phone.get(listView(), "topIndex") + (Integer) Phone.get(listView(), "cursorRow");
    }

    /** No task running, no slide, the canvas shown. */
    static void idle() throws Exception {
        Phone.waitFor("the library screen", new Phone.Check() {
            public boolean ok() throws Exception {
                // A dialog box left open would keep the canvas current, so the wait can pass over
                // one; dialog() is what closes them.
                return (Integer) Phone.get("AppConfig", "pendingState") == 0 && Phone.display.getCurrent() == canvas
                    && !(Boolean) Phone.get(screen(), "scrolling");
            }
        }, 20000);
        Thread.sleep(200);
    }

    /** Waits for a scan to end and closes its box. */
    static void scanned() throws Exception {
        Phone.waitForScan();
        Phone.key(-5);
    }

    static void select(String text) throws Exception {
        // Fails with the rows listed if the text is not among them. Otherwise it presses -2 to
        // move down and -1 to move up until the selected index equals the row's index.
        int at = rows().indexOf(text);
        assertTrue(text + " in " + rows(), at >= 0);
        while (selected() < at) {
            Phone.key(-2);
        }
        while (selected() > at) {
            Phone.key(-1);
        }
    }

    static void open(String text) throws Exception {
        select(text);
        Phone.key(-5);
        idle();
    }

    static void top() throws Exception {
        // Presses -7 until mode 1, the category list, is shown. The press count is limited to
        // three, so a screen that never reaches mode 1 ends the loop; the next assertion then
        // fails instead of the test hanging.
        for (int i = 0; i < 3 && (Integer) Phone.get(screen(), "mode") != 1; i++) {
            Phone.key(-7);
            idle();
        }
    }

    /** Fills the shown form's text field and gives its listener the command with the label. */
    static String form(String text, String label) throws Exception {
        Phone.waitFor("a form", new Phone.Check() {
            public boolean ok() {
                return Phone.display.getCurrent() instanceof Form;
            }
        }, 5000);
        Form form = (Form) Phone.display.getCurrent();
        // The form's first item is taken to be its name field.
        TextField field = (TextField) form.get(0);
        field.setString(text);
        for (Object c : (Vector<?>) Phone.get(field, "commands")) {
            if (((Command) c).getLabel().equals(label)) {
                ((ItemCommandListener) Phone.get(field, "commandListener")).commandAction((Command) c, field);
            }
        }
        idle();
        // The title is returned so callers can check which form the menu opened.
        return form.getTitle();
    }

    /** The top dialog's text, after which fire closes it. */
    static String dialog() throws Exception {
        Vector<?> items = (Vector<?>) Phone.get(Phone.get("AppConfig", "dialogQueue"), "items");
        assertFalse("a dialog", items.isEmpty());
        // The front AlertDialog's toString is its text, which is read before -5 closes it.
        String text = items.elementAt(0).toString();
        Phone.key(-5);
        return text;
    }

    static String listFile(String name) throws Exception {
        return new String(Files.readAllBytes(new File(Phone.CARD, "KuGou/kugouplaylist/" + name + ".m3u").toPath()), "UTF-8");
    }

    static void playing(final String path) throws Exception {
        Phone.waitFor(path + " playing", new Phone.Check() {
            public boolean ok() throws Exception {
                Object track = Phone.get(library, "currentTrack");
                // Passes only once the current track is the given file and the playing flag is
                // set, so a track still starting does not count.
                return track != null && path.equals(Phone.get(Phone.get(track, "file"), "path"))
                    && (Boolean) Phone.get(library, "playing");
            }
        }, 5000);
    }

    @Test
    public void a_browseCategoriesAndPlay() throws Exception {
        // The five categories, in the order the root list shows them.
        assertEquals(Arrays.asList("全部歌曲", "按歌手分类", "播放列表", "按文件夹分类", "精品推荐"), rows());
        open("全部歌曲");
        assertTrue(rows().containsAll(Arrays.asList("返回", A, B)));
        select(A);
        Phone.key(-5);
        playing(A);
        top();
        open("按歌手分类");
        assertTrue(rows().containsAll(Arrays.asList("Abe", "Zed")));
        open("Zed");
        assertEquals(Arrays.asList("返回", B), rows());
        Phone.key(-5);
        playing(B);
        // Playing from a singer's list records the singer name as the last list, and the folder
        // list below records the folder path.
        assertEquals("Zed", Phone.get("AppConfig", "lastList"));
        top();
        open("按文件夹分类");
        assertTrue(rows().containsAll(Arrays.asList("e:/music/", "e:/music/b/")));
        open("e:/music/");
        assertEquals(Arrays.asList("返回", A), rows());
        Phone.key(-5);
        playing(A);
        assertEquals("e:/music/", Phone.get("AppConfig", "lastList"));
        top();
        open("播放列表");
        // With no playlist files yet, only the back row and the create row are shown.
        assertEquals(Arrays.asList("返回", "新建播放列表"), rows());
        top();
    }

    @Test
    public void b_createListForSong() throws Exception {
        open("全部歌曲");
        select(A);
        Phone.menu("歌曲操作", "收藏到列表");
        assertTrue((Boolean) Phone.get("AppConfig", "collectListOpen"));
        // More than 100 pixels in the cursor bar's skin colour show that the collect list is drawn
        // with its bar.
        assertTrue(Phone.count(((int[]) Phone.get("SkinLoader", "fileSelectBoxValues"))[3], 0, 200) > 100); // its cursor bar
        Phone.shot(new File("target/shots/library-collect.png"));
        Phone.key(-5); // 创建新列表, the only entry
        assertEquals("自定义列表", form("mine", "确定"));
        // The new list holds the song selected when the collect list was opened.
        assertEquals("#EXTM3U\n" + A + "\n", listFile("mine"));
    }

    @Test
    public void c_listNameMistakes() throws Exception {
        // An empty name is rejected as invalid. "mine" already exists from b_, so it raises preset
        // dialog 3 instead. Neither case may create a file.
        for (String name : new String[] {"", "mine"}) {
            Phone.menu("歌曲操作", "收藏到列表");
            // mine now comes first in the collect list, so one step down reaches the create row.
            Phone.key(-2); // 创建新列表, after mine
            Phone.key(-5);
            form(name, "确定");
            // For the empty name, the warning text is the name, which is empty, followed by
            // "\n非法文件名!". For "mine", it is the text of preset dialog 3.
            String expected = name.isEmpty() ? "\n非法文件名!" : ((String[]) ((Object[]) Phone.get("AppConfig", "dialogTexts"))[3])[1];
            assertEquals(expected, dialog());
        }
        assertEquals(Arrays.asList("mine.m3u"), Arrays.asList(new File(Phone.CARD, "KuGou/kugouplaylist").list()));
    }

    @Test
    public void d_addSongToList() throws Exception {
        select(B);
        Phone.menu("歌曲操作", "收藏到列表");
        // The first entry is now mine, so B is appended after A.
        Phone.key(-5); // mine
        idle();
        assertEquals("#EXTM3U\n" + A + "\n" + B + "\n", listFile("mine"));
    }

    @Test
    public void e_renameList() throws Exception {
        top();
        open("播放列表");
        File list = new File(Phone.CARD, "KuGou/kugouplaylist/mine.m3u");
        File aside = new File(list.getPath() + ".bak");
        // With the file moved aside, renaming to x must fail, and the library's map must still
        // show the old path holding both songs.
        assertTrue(list.renameTo(aside)); // its file gone, the rename fails and the list stays as it is
        select(LISTS + "mine.m3u");
        Phone.menu("列表管理", "列表重命名");
        form("x", "确定");
        assertEquals("{" + LISTS + "mine.m3u=[a.mp3, b.mp3]}", Phone.get(library, "playlists").toString());
        assertTrue(aside.renameTo(list));
        Phone.menu("列表管理", "列表重命名");
        // The same menu opens the rename form, which now succeeds once the file is back.
        assertEquals("列表重命名", form("ours", "确定"));
        assertEquals(Arrays.asList("返回", LISTS + "ours.m3u", "新建播放列表"), rows());
        assertEquals(Arrays.asList("ours.m3u"), Arrays.asList(new File(Phone.CARD, "KuGou/kugouplaylist").list()));
    }

    @Test
    public void f_playFromListAndRemoveSong() throws Exception {
        open(LISTS + "ours.m3u");
        assertEquals(Arrays.asList("返回", A, B), rows());
        select(B);
        Phone.key(-5);
        playing(B);
        // A song played from a playlist records that playlist's path as the last list.
        assertEquals(LISTS + "ours.m3u", Phone.get("AppConfig", "lastList"));
        select(A);
        Phone.menu("歌曲操作", "移出当前列表");
        idle();
        // The dialog names the song without its extension, and the list without its folder or
        // .m3u.
        assertEquals("a\n已被移出列表 ours", dialog());
        assertEquals(Arrays.asList("返回", B), rows());
        assertEquals("#EXTM3U\n" + B + "\n", listFile("ours"));
    }

    @Test
    public void g_createAndDeleteList() throws Exception {
        // From inside ours, -7 goes back to the playlist rows, where the create row sits.
        Phone.key(-7);
        idle();
        select("新建播放列表");
        Phone.key(-5);
        form("tmp", "确定");
        assertTrue(new File(Phone.CARD, "KuGou/kugouplaylist/tmp.m3u").exists());
        select(LISTS + "tmp.m3u");
        Phone.menu("列表管理", "删除列表");
        idle();
        assertEquals(Arrays.asList("返回", LISTS + "ours.m3u", "新建播放列表"), rows());
        assertFalse(new File(Phone.CARD, "KuGou/kugouplaylist/tmp.m3u").exists());
    }

    /** The lists as a fresh library reads them at the next start (kugou.db names the list files). */
    @Test
    public void h_listsComeBackAtNextStart() throws Exception {
        // Saves every non-final static of AppConfig, because the fresh library loads into the same
        // globals. The finally block puts them back, so later tests see the running app's state.
        Map<Field, Object> globals = new HashMap<Field, Object>();
        for (Field f : Phone.type("AppConfig").getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.setAccessible(true);
                globals.put(f, f.get(null));
            }
        }
        try {
            Object next = Phone.type("PlaylistManager").newInstance();
            // The library data file must load for the list file names to be known.
            assertTrue((Boolean) Phone.call(next, "loadLibrary"));
            Phone.call(next, "loadPlaylistFiles");
            assertEquals("{" + LISTS + "ours.m3u=[b.mp3]}", Phone.get(next, "playlists").toString());
            String songs = Phone.get(next, "tracks").toString();
            // The lines end in CR LF; a CR kept in a path would stop B from matching a library
            // song.
            File pc = new File(Phone.CARD, "KuGou/kugouplaylist/pc.m3u"); // a list made on a PC, CR LF line ends
            Files.write(pc.toPath(), ("#EXTM3U\r\n" + B + "\r\n").getBytes("UTF-8"));
            Phone.call(next, "parsePlaylist", LISTS + "pc.m3u");
            // Deleted right after parsing, so the running app never lists it in later tests.
            assertTrue(pc.delete());
            assertEquals("[b.mp3]", ((Map<?, ?>) Phone.get(next, "playlists")).get(LISTS + "pc.m3u").toString());
            // Parsing a list may only map existing songs; the track list stays exactly as it was
            // before.
            assertEquals(songs, Phone.get(next, "tracks").toString());
        } finally {
            for (Map.Entry<Field, Object> e : globals.entrySet()) {
                e.getKey().set(null, e.getValue());
            }
        }
    }
    @Test
    public void i_renameSongFile() throws Exception {
        top();
        open("全部歌曲");
        select(A);
        Phone.menu("歌曲操作", "歌曲重命名");
        // The song rename form has its own title. The renamed file must replace A both in the rows
        // and on the card.
        assertEquals("文件重命名", form("c", "确定"));
        assertTrue(rows().contains(C));
        assertFalse(rows().contains(A));
        assertTrue(new File(Phone.CARD, "music/c.mp3").exists());
        assertFalse(new File(Phone.CARD, "music/a.mp3").exists());
    }

    @Test
    public void j_properties() throws Exception {
        select(C);
        Phone.menu("歌曲操作", "属性");
        Phone.shot(new File("target/shots/library-properties.png"));
        String text = Phone.get(screen(), "attributeDialog").toString();
        // The attribute text is read before -7 closes the box. The size is taken from the card
        // file, so it includes the tag bytes.
        Phone.key(-7);
        assertEquals("文件名:\n持续时间 [min:sec]:01:03\n文件大小 [字节]:" + new File(Phone.CARD, "music/c.mp3").length()
            + "\n比特率 [kbit/s]:32\n波特率 [Hz]:22050\n通道:Mono\n路径:" + C, text);
    }
    @Test
    public void k_sortBySongAndSingerName() throws Exception {
        Phone.menu("音乐库", "歌曲名排序");
        idle();
        // By song name, b comes before c. By singer name, C, which was A with singer Abe, comes
        // before B with singer Zed.
        assertEquals(Arrays.asList("返回", B, C), rows());
        Phone.menu("音乐库", "歌手名排序");
        idle();
        assertEquals(Arrays.asList("返回", C, B), rows());
    }

    @Test
    public void l_removeFromLibrary() throws Exception {
        select(B);
        Phone.menu("歌曲操作", "移出音乐库");
        idle();
        assertEquals("b\n已被移出音乐库", dialog());
        assertEquals(Arrays.asList("返回", C), rows());
        // Removal drops the song from the library and rewrites ours without it, but the file
        // itself stays on the card.
        assertEquals("[c.mp3]", Phone.get(library, "tracks").toString());
        assertEquals("the list holding it is rewritten", "#EXTM3U\n", listFile("ours"));
        assertTrue(new File(Phone.CARD, "music/b/b.mp3").exists());
    }

    @Test
    public void m_rescanAndChooseFolder() throws Exception {
        top();
        Phone.menu("歌曲扫描", "全部更新");
        scanned();
        idle();
        // A full rescan finds both files on the card again, b.mp3 and c.mp3.
        assertEquals(2, ((Vector<?>) Phone.get(library, "tracks")).size());
        Phone.menu("歌曲扫描", "指定目录");
        Phone.key(-4); // e:/
        List<String> entries = new ArrayList<String>();
        Object view = Phone.get(Phone.get(screen(), "dirBrowser"), "pathView");
        for (int i = 0; i < (Integer) Phone.get(view, "entryCount"); i++) {
            entries.add((String) Phone.call(view, "getEntry", i));
        }
        Phone.shot(new File("target/shots/library-folder.png"));
        // Steps down from the first entry to e:/music/.
        for (int i = entries.indexOf("e:/music/"); i > 0; i--) {
            Phone.key(-2);
        }
        Phone.key(-4); // e:/music/, whose only folder is b/
        Phone.key(-5);
        scanned();
        idle();
        // After scanning the chosen folder, the library holds b.mp3 alone.
        assertEquals("[b.mp3]", Phone.get(library, "tracks").toString());
    }

    @Test
    public void n_removeListedSongBeforeAnyQueue() throws Exception {
        // The scan leaves no queue, so the removal below runs with currentQueue null.
        assertEquals(null, Phone.get(library, "currentQueue")); // the scan leaves none
        top();
        open("全部歌曲");
        select(B);
        Phone.menu("歌曲操作", "收藏到列表");
        Phone.key(-5); // 创建新列表
        form("new", "确定");
        Phone.menu("歌曲操作", "移出音乐库");
        idle();
        assertEquals("b\n已被移出音乐库", dialog());
        // Removing a song from the library also rewrites a list that holds it, even when no queue
        // exists.
        assertEquals("#EXTM3U\n", listFile("new"));
    }
}
