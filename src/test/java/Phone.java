import java.awt.image.BufferedImage;
import java.io.File;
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

    /** Empties both memory cards; call before start(). */
    public static void clearCards() {
        delete(new File(HOME, ".microemulator/filesystem"));
        CARD.mkdirs();
        new File(HOME, ".microemulator/filesystem/c:").mkdirs();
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

    /** Starts the MIDlet and waits until its canvas is shown. */
    public static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--impl", "org.microemu.cldc.file.FileSystem",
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
        final Object queue = get("AppConfig", "settingsView");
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

    public static void key(int code) throws InterruptedException {
        display.keyPressed(code);
        Thread.sleep(150);
        display.keyReleased(code);
        Thread.sleep(250);
    }

    /** Holds a key down for the given time. */
    public static void hold(int code, long millis) throws InterruptedException {
        display.keyPressed(code);
        Thread.sleep(millis);
        display.keyReleased(code);
        Thread.sleep(250);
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
