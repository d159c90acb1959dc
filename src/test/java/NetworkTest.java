import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The network jobs against the stand-in server: update check, background pictures, singer pictures,
 * recommendations, addresses opened through platformRequest, and a server error.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkTest {
    static final File DATA = new File(Phone.HOME, "netdata");
    /**
     * Solid colours for the test pictures, far enough apart that near() tells each from the others
     * after JPEG encoding.
     */
    static final Color RED = new Color(220, 30, 30);
    static final Color BLUE = new Color(30, 30, 220);
    static final Color GREEN = new Color(30, 200, 30);
    static final Color YELLOW = new Color(230, 230, 20);
    /**
     * Addresses passed to platformRequest, filled from setup on; the tests only search it and
     * never clear it.
     */
    static List<String> requests;
    static Object canvas;

    @BeforeClass
    public static void start() throws Exception {
        Phone.clearCards();
        // two songs of about 62 s whose ID3v2 tags name the singer "Singer"
        for (String name : new String[] {"music/song1.mp3", "music/song2.mp3"}) {
            // Writes the ID3v2 header bytes in front of the song's audio, so the tag sits at the
            // start of the file.
            File song = Phone.putLongSong(name);
            byte[] audio = read(song);
            FileOutputStream out = new FileOutputStream(song);
            out.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 17, 'T', 'P', 'E', '1', 0, 0, 0, 7, 0, 0, 0,
                'S', 'i', 'n', 'g', 'e', 'r'});
            out.write(audio);
            out.close();
        }
        // The picture on the card at start-up, which test b expects as the background.
        write(new File(Phone.CARD, "KuGou/bgimages/red.jpg"), jpeg(RED));
        // Deleted so that start-up sees no newer version, no fault and no singer picture; the
        // tests write these files when they need them.
        for (String f : new String[] {"update.xml", "faults.txt", "singers/Singer.jpg"}) {
            new File(DATA, f).delete();
        }
        write(new File(DATA, "bgimages/blue.jpg"), jpeg(BLUE));
        // One group and one entry; test e expects the group name first and the entry name once the
        // group is opened.
        write(new File(DATA, "recommend.txt"), "total 1\n<装机必备,1>Good songs,http://wap.example/good|"
            .getBytes("UTF-8"));
        Phone.server(DATA);
        Phone.startUnlocked();
        requests = Phone.watchPlatformRequests();
        canvas = Phone.get("KuGouPlayer", "canvas");
        // The scan has to finish before the first key is sent.
        Phone.waitForScan();
        Phone.key(-6);
    }

    @Test
    public void a_updateCheckAtStartAndOnRequest() throws Exception {
        // start-up: the server knows no newer version, so only the status line says so
        waitFor("the up-to-date message", new Phone.Check() {
            public boolean ok() throws Exception {
                return "已是最新版本".equals(Phone.get("AppConfig", "messageText"));
            }
        });
        // The up-to-date case queues no dialog at all.
        assertFalse(dialogShown());
        // a newer version: 帮助/在线更新, go online (dialog 14), then upgrade in dialog 17
        write(new File(DATA, "update.xml"), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result><errcode val=\"0\""
            + " desc=\"\"/><update val=\"1\" url=\"http://update.example/Player.jad\"/></result>\n").getBytes("UTF-8"));
        Phone.menu("帮助", "在线更新");
        // Dialog 14 must be on top right after the menu; dialog 17 comes only after the server's
        // answer, hence the wait.
        assertEquals(dialogText(14), topDialog());
        Phone.key(-7);
        waitFor("the update dialog", new Phone.Check() {
            public boolean ok() throws Exception {
                return dialogText(17).equals(topDialog());
            }
        });
        Phone.shot(new File("target/shots/network-update.png"));
        Phone.key(-6);
        waitForRequest("http://update.example/player.jad");
    }

    @Test
    public void b_backgroundPictures() throws Exception {
        // the picture on the card at start-up is the background
        assertEquals(3, Phone.get(canvas, "screen"));
        assertTrue(near(RED, pixel()));
        // 设置/背景设置/动态背景 fetches the list and saves each picture under KuGou/bgimages/
        Phone.menu("设置", "背景设置", "动态背景");
        Phone.key(-7);
        final File saved = new File(Phone.CARD, "KuGou/bgimages/blue.jpg");
        waitFor("the saved picture", new Phone.Check() {
            public boolean ok() throws Exception {
                // Equal lengths mean the copy is complete; the byte comparison below then checks
                // the content.
                return saved.length() == new File(DATA, "bgimages/blue.jpg").length();
            }
        });
        assertArrayEquals(read(new File(DATA, "bgimages/blue.jpg")), read(saved));
    }

    @Test
    public void c_singerPicture() throws Exception {
        // The server has the singer picture only from this point, since setup deleted it.
        write(new File(DATA, "singers/Singer.jpg"), jpeg(GREEN));
        // play the song from the library: fetched, saved under KuGou/singerres/, drawn
        Phone.key(-4);
        Phone.key(-5);
        Phone.key(-5);
        final Object loader = Phone.get("AppConfig", "avatarLoader");
        final File saved = new File(Phone.CARD, "KuGou/singerres/Singer.jpg");
        waitFor("the singer picture", new Phone.Check() {
            public boolean ok() throws Exception {
                // Both the saved file and the loader's ready flag are required, so the colour is
                // checked only after loading ends.
                return saved.length() > 0 && Boolean.TRUE.equals(Phone.call(loader, "isAvatarReady"));
            }
        });
        assertArrayEquals(read(new File(DATA, "singers/Singer.jpg")), read(saved));
        Phone.key(-3);
        assertEquals(3, Phone.get(canvas, "screen"));
        assertTrue(near(GREEN, pixel()));
        Phone.shot(new File("target/shots/network-singer.png"));
        // the singer's other song: the saved picture is used, not the server's new one
        write(new File(DATA, "singers/Singer.jpg"), jpeg(YELLOW));
        // The current load thread, kept so the wait can tell a new lookup from the finished one.
        final Object first = Phone.get(loader, "loadThread");
        Phone.key(-4);
        Phone.key(-2);
        Phone.key(-5);
        waitFor("the second lookup", new Phone.Check() {
            public boolean ok() throws Exception {
                Thread t = (Thread) Phone.get(loader, "loadThread");
                // A different thread that has finished and left the picture ready marks the second
                // lookup as done.
                return t != first && !t.isAlive() && Boolean.TRUE.equals(Phone.call(loader, "isAvatarReady"));
            }
        });
        Phone.key(-3);
        assertTrue(near(GREEN, pixel()));
    }

    @Test
    public void d_serverErrorShowsNetworkFailure() throws Exception {
        // Makes the server answer requests for demo.aspx with status 500.
        write(new File(DATA, "faults.txt"), "demo.aspx status 500\n".getBytes("UTF-8"));
        openRecommendations();
        waitFor("the network error dialog", new Phone.Check() {
            public boolean ok() throws Exception {
                // Dialog 9 is the preset the failed request must show.
                return dialogText(9).equals(topDialog());
            }
        });
        Phone.key(-6);
        // Deleted before the next key, so later requests get normal answers again.
        new File(DATA, "faults.txt").delete();
        Phone.key(-7);
        // Screen 4, the library screen, is where the tests continue.
        assertEquals(4, Phone.get(canvas, "screen"));
    }

    @Test
    public void e_recommendations() throws Exception {
        openRecommendations();
        final Object screen = Phone.get(canvas, "recommendScreen");
        waitFor("the recommendation list", new Phone.Check() {
            public boolean ok() throws Exception {
                // Row 1 of the group list carries the group name from recommend.txt.
                return "装机必备".equals(item(screen, 1));
            }
        });
        Phone.shot(new File("target/shots/network-recommend.png"));
        Phone.key(-5);
        waitFor("the entries", new Phone.Check() {
            public boolean ok() throws Exception {
                return "Good songs".equals(item(screen, 1));
            }
        });
        Phone.key(-5);
        // Choosing an entry first asks with dialog 14 before the address is opened.
        assertEquals(dialogText(14), topDialog());
        Phone.key(-7);
        // The entry's address travels inside the request as its r parameter.
        waitForRequest("&r=http://wap.example/good");
    }

    @Test
    public void f_ringtoneAndAdviceOpenThroughPlatformRequest() throws Exception {
        Phone.key(-7);
        Phone.key(-7);
        Phone.key(-3);
        assertEquals(3, Phone.get(canvas, "screen"));
        // Key 35 on screen 3 leads through dialog 14 to a search address built from the playing
        // song and its singer in lower case, joined by +.
        Phone.key(35);
        assertEquals(dialogText(14), topDialog());
        Phone.key(-7);
        waitForRequest("http://api.player.example/search.aspx?s=song2+singer&");
        Phone.menu("帮助", "意见反馈");
        Phone.key(-7);
        // The feedback address carries a uid parameter; only the part up to it is checked.
        waitForRequest("http://api.player.example/advice.aspx?uid=");
    }

    @Test
    public void g_recommendationsWithoutGroupsOrClosingBracket() throws Exception {
        // a total line without a newline, then a group header without '>': each answer is read, and
        // the screen takes keys again (it ignores them while the list loads)
        String[] answers = {"total 0", "total 1\n<装机必备,1 Good songs,http://wap.example/good|"};
        // For answer i the list must hold exactly i groups and pendingState must be back at 0, the
        // state in which the screen takes keys again.
        for (int i = 0; i < answers.length; i++) {
            write(new File(DATA, "recommend.txt"), answers[i].getBytes("UTF-8"));
            openRecommendations();
            final int groups = i;
            waitFor("the list of " + answers[i], new Phone.Check() {
                public boolean ok() throws Exception {
                    return ((String[]) Phone.get(Phone.get("AppConfig", "recommendations"), "names")).length == groups
                        && Integer.valueOf(0).equals(Phone.get("AppConfig", "pendingState"));
                }
            });
            Phone.key(-7);
            assertEquals(4, Phone.get(canvas, "screen"));
        }
        // a total above the groups sent: back from a group, the list shows the groups there are
        write(new File(DATA, "recommend.txt"), "total 2\n<装机必备,1>Good songs,http://wap.example/good|"
            .getBytes("UTF-8"));
        openRecommendations();
        waitFor("the short answer", new Phone.Check() {
            public boolean ok() throws Exception {
                // names has as many entries as the total line gives, 2, though only one group
                // arrived.
                return ((String[]) Phone.get(Phone.get("AppConfig", "recommendations"), "names")).length == 2
                    && Integer.valueOf(0).equals(Phone.get("AppConfig", "pendingState"));
            }
        });
        // Opening the group and going back rebuilds the list, which must still show two items.
        Phone.key(-5);
        Phone.key(-7);
        Object list = Phone.get(Phone.get(canvas, "recommendScreen"), "menuList");
        assertEquals(2, ((Vector<?>) Phone.get(list, "items")).size());
        Phone.key(-7);
    }

    /**
     * Leaves any screen with -4 until screen 4, backs out with -7 until the library is at its top
     * level (mode 1), then moves to row 4 and opens it; each loop ends only once its state is
     * reached.
     */
    private static void openRecommendations() throws Exception {
        // library screen, top level, row 精品推荐
        while ((Integer) Phone.get(canvas, "screen") != 4) {
            Phone.key(-4);
        }
        Object library = Phone.get(canvas, "libraryScreen");
        while ((Integer) Phone.get(library, "mode") != 1) {
            Phone.key(-7);
        }
        Object list = Phone.get(library, "listView");
        while ((Integer) Phone.call(list, "getSelectedIndex") != 4) {
            Phone.key(-2);
        }
        Phone.key(-5);
    }

    private static String item(Object screen, int index) throws Exception {
        Object list = Phone.get(screen, "menuList");
        // Returns null while the list or its items are missing or too short, so waits can poll
        // before the answer arrives.
        Vector<?> items = list == null ? null : (Vector<?>) Phone.get(list, "items");
        return items == null || items.size() <= index ? null : (String) Phone.get(items.elementAt(index), "text");
    }

    private static String dialogText(int preset) throws Exception {
        // Element 1 of the preset's entry in the app's dialog text table, as a string.
        return String.valueOf(((Object[]) ((Object[]) Phone.get("AppConfig", "dialogTexts"))[preset])[1]);
    }

    private static boolean dialogShown() throws Exception {
        return (Boolean) Phone.call(Phone.get("AppConfig", "dialogQueue"), "hasItems");
    }

    private static String topDialog() throws Exception {
        Vector<?> items = (Vector<?>) Phone.get(Phone.get("AppConfig", "dialogQueue"), "items");
        // The first queued dialog as text, or null with an empty queue, so a comparison with
        // dialogText fails instead of throwing.
        return items.isEmpty() ? null : items.elementAt(0).toString();
    }

    private static void waitForRequest(final String part) throws Exception {
        waitFor("a platform request with " + part, new Phone.Check() {
            public boolean ok() {
                // Searches every address recorded so far, so a request made before the wait began
                // still counts.
                for (String url : requests) {
                    if (url.contains(part)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private static void waitFor(String what, Phone.Check check) throws Exception {
        // Every network wait in this class gets 15 s.
        Phone.waitFor(what, check, 15000);
    }

    /** Colour of the screen's background at a point the player screen leaves free. */
    private static Color pixel() throws IOException {
        File f = new File("target/shots/network-pixel.png");
        Phone.shot(f);
        // Reads back the saved screenshot and takes the colour at (20, 100).
        return new Color(ImageIO.read(f).getRGB(20, 100));
    }

    private static boolean near(Color a, Color b) {
        // Each channel may differ by up to 39, enough for JPEG shifts; e.g. a pixel (200, 45, 40)
        // still counts as RED (220, 30, 30).
        return Math.abs(a.getRed() - b.getRed()) < 40 && Math.abs(a.getGreen() - b.getGreen()) < 40
            && Math.abs(a.getBlue() - b.getBlue()) < 40;
    }

    private static byte[] jpeg(Color c) throws IOException {
        // A 240 by 320 picture of one colour, JPEG-encoded in memory.
        BufferedImage img = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, 240, 320);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private static byte[] read(File f) throws IOException {
        // An array of the file's length, filled by a single read call.
        byte[] b = new byte[(int) f.length()];
        FileInputStream in = new FileInputStream(f);
        in.read(b);
        in.close();
        return b;
    }

    private static void write(File f, byte[] b) throws IOException {
        // Creates missing folders first, such as bgimages/ or singers/ under DATA.
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(b);
        out.close();
    }
}
