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
        AppConfig.fileConnectionSupported = MediaUtils.isFileConnectionSupported();
        AppConfig.gb2312FileNames = AppConfig.gb2312Supported = MediaUtils.isEncodingSupported("GB2312");

        platform = System.getProperty("microedition.platform");
        ServerUtil.channel = platform.toLowerCase();

        // Device-specific display settings by platform vendor
        if (!platform.startsWith("SonyEricsson")) {
            // SonyEricsson and Nokia enable auto-scroll, except legacy SonyEricsson models.
            // Platforms starting with "j2me" use mode 3 without it. Any other vendor keeps the
            // AppConfig defaults.
            if (!platform.startsWith("Nokia")) {
                if (platform.startsWith("j2me")) {
                    AppConfig.platformType = 3;
                    AppConfig.playerFromUrl = false;
                }
            } else {
                AppConfig.platformType = 2;
                AppConfig.playerFromUrl = true;
            }
        } else if (MediaUtils.isSpecialModel(platform)) {
            AppConfig.playerFromUrl = false;
            AppConfig.platformType = 1;
        } else {
            AppConfig.playerFromUrl = true;
            AppConfig.platformType = 1;
        }

        // The canvas is created only after every AppConfig flag above has been set.
        canvas = new PlayerCanvas();
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    protected void pauseApp() {
        System.out.println("PauseApp");
        // Playback state is captured before pausing, so startApp resumes only if audio was
        // playing.
        resumePending = canvas.playback.playing;
        canvas.playback.pause();
    }

    protected void startApp() {
        System.out.println("StartApp");
        if (resumePending) {
            canvas.playback.resume();
        }
        display.setCurrent(canvas);
    }

    public final void exit() {
        destroyApp(true);
    }
}
