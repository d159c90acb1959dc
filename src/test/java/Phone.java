import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test harness: the MIDlet in MicroEmulator's headless emulator, inside the test JVM (one start per JVM;
 * Surefire forks a JVM for each test class). Its classes come from the emulator's MIDlet class loader, so
 * fields and methods are reached by name through that loader.
 */
public final class Phone {
    /** The phone's home (Surefire sets user.home and HOME to it); the JSR-75 roots are below it. */
    public static final File HOME = new File(System.getProperty("user.home"));
    public static final File CARD = new File(HOME, ".microemulator/filesystem/e:");

    public static DisplayAccess display;
    /** The emulator's record stores: "memory" (lost with the run) or "file" (kept under HOME/.microemulator). */
    public static String rms = "memory";
    public static ClassLoader loader;

    static {
        // Java Sound finds a line even with no sound card
        HOME.mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(new File(HOME, ".asoundrc"));
            out.write("pcm.!default { type null }\n".getBytes("US-ASCII"));
            out.close();
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Phone() {
    }

    /** Empties both memory cards and the record stores kept on file; call before start(). */
    public static void clearCards() {
        delete(new File(HOME, ".microemulator/filesystem"));
        File[] suites = new File(HOME, ".microemulator").listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            if (suites[i].getName().startsWith("suite-")) {
                delete(suites[i]);
            }
        }
        CARD.mkdirs();
        new File(HOME, ".microemulator/filesystem/c:").mkdirs();
    }

    /** Empties the memory cards and mounts them for tests that use the JSR-75 file system without the emulator. */
    public static void mountCards() {
        clearCards();
        java.util.Map<String, String> properties = new java.util.HashMap<String, String>();
        properties.put("fsRoot", CARD.getParentFile().getAbsolutePath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(properties);
    }

    /** Copies a test resource onto the memory card e: under the given path. */
    public static File put(String resource, String path) throws IOException {
        File f = new File(CARD, path);
        f.getParentFile().mkdirs();
        InputStream in = Phone.class.getResourceAsStream(resource);
        FileOutputStream out = new FileOutputStream(f);
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        out.close();
        in.close();
        return f;
    }

    /** Writes a song of about 62 s (the 2.2 s /login.mp3 28 times) onto e:; songs under 60 s are kept apart. */
    public static File putLongSong(String path) throws IOException {
        File f = put("/login.mp3", path);
        byte[] tune = new byte[(int) f.length()];
        FileInputStream in = new FileInputStream(f);
        in.read(tune);
        in.close();
        FileOutputStream out = new FileOutputStream(f, true);
        for (int i = 1; i < 28; i++) {
            out.write(tune);
        }
        out.close();
        return f;
    }

    /** Starts the stand-in server on a free port, serving the folder data, and points the proxy at it. */
    public static server.StandInServer server(File data) throws IOException {
        data.mkdirs();
        server.StandInServer srv = new server.StandInServer(0, data);
        srv.start();
        System.setProperty("http.proxyPort", String.valueOf(srv.port()));
        return srv;
    }

    /** From now on records each URL the MIDlet hands to platformRequest (the emulator still answers it). */
    public static java.util.List<String> watchPlatformRequests() {
        final org.microemu.MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        final java.util.List<String> urls = new java.util.Vector<String>();
        MIDletBridge.setMicroEmulator((org.microemu.MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(
            Phone.class.getClassLoader(), new Class<?>[] {org.microemu.MicroEmulator.class},
            new java.lang.reflect.InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                    if (m.getName().equals("platformRequest")) {
                        urls.add((String) args[0]);
                    }
                    return m.invoke(emulator, args);
                }
            }));
        return urls;
    }

    /** Starts the MIDlet and waits until its canvas is shown. */
    public static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", rms, "--impl", "org.microemu.cldc.file.FileSystem",
            "KuGouPlayer"});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m.getClass().getName().equals("KuGouPlayer") && MIDletBridge.getMIDletAccess() != null
                    && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                    && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof Canvas) {
                display = MIDletBridge.getMIDletAccess().getDisplayAccess();
                loader = m.getClass().getClassLoader();
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the MIDlet's canvas was not shown");
    }

    /**
     * Starts the MIDlet and brings it to the state after the activation check: the splash ends in the
     * activation dialog (preset 11); the test, not a key, puts the program where a match puts it
     * (DialogQueue: the splash goes on to its loading stages).
     */
    public static void startUnlocked() throws Exception {
        start();
        unlock();
    }

    /** The second half of {@link #startUnlocked()}, for a test that acts on the splash first. */
    public static void unlock() throws Exception {
        final Object queue = get("AppConfig", "dialogQueue");
        waitFor("activation dialog", new Check() {
            public boolean ok() throws Exception {
                java.util.Vector<?> items = (java.util.Vector<?>) get(queue, "items");
                return !items.isEmpty() && items.elementAt(0).toString().equals(
                    String.valueOf(((Object[]) ((Object[]) get("AppConfig", "dialogTexts"))[11])[1]));
            }
        }, 20000);
        set("AppConfig", "visible", Boolean.TRUE);
        call(queue, "dismissTop");
        call(get(get("KuGouPlayer", "canvas"), "startScreen"), "setState", 2);
    }

    /** Waits for the start-up's library scan to end (its box is then shown). */
    public static void waitForScan() throws Exception {
        waitFor("the scan", new Check() {
            public boolean ok() throws Exception {
                return Boolean.TRUE.equals(get("AppConfig", "scanDone"));
            }
        }, 30000);
    }

    /** Waits for the start-up to end on the player screen. */
    public static void waitForPlayerScreen(long millis) throws Exception {
        final Object canvas = get("KuGouPlayer", "canvas");
        waitFor("the player screen", new Check() {
            public boolean ok() throws Exception {
                return ((Integer) get(canvas, "screen")) == 3 && Boolean.TRUE.equals(get("AppConfig", "scanDone"));
            }
        }, millis);
    }

    public static void key(int code) throws InterruptedException {
        display.keyPressed(code);
        Thread.sleep(150);
        display.keyReleased(code);
        Thread.sleep(250);
    }

    /** A touch on the screen: pointer press and release at one point. */
    public static void touch(int x, int y) throws InterruptedException {
        display.pointerPressed(x, y);
        Thread.sleep(150);
        display.pointerReleased(x, y);
        Thread.sleep(250);
    }

    /** Holds a key down for the given time. */
    public static void hold(int code, long millis) throws InterruptedException {
        display.keyPressed(code);
        Thread.sleep(millis);
        display.keyReleased(code);
        Thread.sleep(250);
    }

    /** Waits until the MIDlet has ended (the emulator then shows its launcher). */
    public static void waitForExit(long millis) throws Exception {
        waitFor("the program to end", new Check() {
            public boolean ok() {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                return m == null || !m.getClass().getName().equals("KuGouPlayer");
            }
        }, millis);
    }

    /** Opens the popup menu afresh (right soft key closes it, left opens it) and picks the named items (down, fire). */
    public static void menu(String... path) throws Exception {
        Object nav = get("AppConfig", "popupMenu");
        if (Boolean.TRUE.equals(get(nav, "active"))) {
            tap(-7);
        }
        tap(-6);
        for (int n = 0; n < path.length; n++) {
            String name = path[n];
            java.util.Vector<?> items = (java.util.Vector<?>) get(get(nav, "currentGroup"), "children");
            int at = -1;
            for (int i = 0; i < items.size(); i++) {
                if (name.equals(get(items.elementAt(i), "name"))) {
                    at = i;
                }
            }
            if (at < 0) {
                throw new AssertionError("no menu item " + name);
            }
            for (int i = 0; (Integer) get(nav, "selectedIndex") != at; i++) {
                if (i > items.size()) {
                    throw new AssertionError("the menu does not move to " + name);
                }
                tap(-2);
            }
            if (n < path.length - 1) {
                tap(-5);
            } else {
                key(-5);
            }
        }
    }

    /** A short key press: the frame loop (66 ms a frame) takes it on the next frame. */
    private static void tap(int code) throws InterruptedException {
        display.keyPressed(code);
        Thread.sleep(50);
        display.keyReleased(code);
        Thread.sleep(110);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    public static Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader);
    }

    /** A field of an object, or a static field when target is a class name. */
    public static Object get(Object target, String field) throws Exception {
        Field f = field(target, field);
        return f.get(target instanceof String ? null : target);
    }

    public static void set(Object target, String field, Object value) throws Exception {
        field(target, field).set(target instanceof String ? null : target, value);
    }

    /** Calls a method by name and argument count (static when target is a class name). */
    public static Object call(Object target, String method, Object... args) throws Exception {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    private static Field field(Object target, String name) throws Exception {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** How many pixels of the current screen between rows y0 and y1 (exclusive) have the colour rgb. */
    public static int count(int rgb, int y0, int y1) {
        Displayable d = display.getCurrent();
        int w = d.getWidth();
        Image img = Image.createImage(w, d.getHeight());
        display.paint(img.getGraphics());
        int[] px = new int[w * (y1 - y0)];
        img.getRGB(px, 0, w, 0, y0, w, y1 - y0);
        int n = 0;
        for (int p : px) {
            n += (p & 0xFFFFFF) == (rgb & 0xFFFFFF) ? 1 : 0;
        }
        return n;
    }

    /** Paints the current screen into a PNG. */
    public static void shot(File file) throws IOException {
        Displayable d = display.getCurrent();
        int w = d.getWidth();
        int h = d.getHeight();
        Image img = Image.createImage(w, h);
        display.paint(img.getGraphics());
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        bi.setRGB(0, 0, w, h, rgb, 0, w);
        file.getParentFile().mkdirs();
        ImageIO.write(bi, "png", file);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
