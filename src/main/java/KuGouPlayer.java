import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class KuGouPlayer extends MIDlet {
    public static Display display;
    public static PlayerCanvas canvas;
    private static String platform;
    public static KuGouPlayer instance;
    public static boolean resumePending;

    public KuGouPlayer() {
        instance = this;
        display = Display.getDisplay(this);
        // Lyric visibility and name encoding are both enabled only when the device supports
        // GB2312.
        AppState.needsRedraw = MediaUtils.detectRedrawNeeded();
        AppState.encodeNames = AppState.lyricsVisible = MediaUtils.isEncodingSupported("GB2312");

        platform = System.getProperty("microedition.platform");
        String dummy = platform;
        DeviceInfo.channel = platform.toLowerCase();

        // Device-specific display settings by platform vendor
        if (!platform.startsWith("SonyEricsson")) {
            // SonyEricsson and Nokia enable auto-scroll, except legacy SonyEricsson models.
            // Platforms starting with "j2me" use mode 3 without it. Any other vendor keeps the
            // AppState defaults.
            if (!platform.startsWith("Nokia")) {
                if (platform.startsWith("j2me")) {
                    AppState.colorMode = 3;
                    AppState.autoScroll = false;
                }
            } else {
                AppState.colorMode = 2;
                AppState.autoScroll = true;
            }
        } else if (MediaUtils.isLegacyPlatform(platform)) {
            AppState.autoScroll = false;
            AppState.colorMode = 1;
        } else {
            AppState.autoScroll = true;
            AppState.colorMode = 1;
        }

        // The canvas is created only after every AppState flag above has been set.
        canvas = new PlayerCanvas();
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    protected void pauseApp() {
        System.out.println("PauseApp");
        PlayerCanvas pc = canvas;
        // Playback state is captured before pausing, so startApp resumes only if audio was
        // playing.
        resumePending = pc.playback.isPlaying;
        canvas.playback.pause();
    }

    protected void startApp() {
        System.out.println("StartApp");
        PlayerCanvas pc = canvas;
        if (resumePending) {
            canvas.playback.resume();
        }
        display.setCurrent(canvas);
    }

    public final void exit() {
        destroyApp(true);
    }
}
