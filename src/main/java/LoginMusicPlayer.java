/*
 * Drives a splash screen as a small state machine. setState first releases whatever the previous
 * state held, then builds the new state. For state 1 that means loading the logo from the current
 * skin folder and starting a player on the bundled tune, with this object registered as its
 * listener. The player then calls playerUpdate, which reacts only to end of media, so leaving
 * state 1 depends on the tune finishing. width and height copy the screen size when the object is
 * built.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Splash stage. State 1 shows the logo and plays login.mp3 once. When the tune ends, it moves to
 * state 2, or shows dialog 11 if AppConfig.visible is false.
 */
public final class LoginMusicPlayer
implements PlayerListener {
    PlaylistManager playlist;
    int state;
    int width;
    int height;
    Image logo;
    private Player player;
    int elapsed;
    int stage;
    String[] loadingMessages = new String[]{"\u8bfb\u53d6\u6570\u636e...", "\u68c0\u6d4b\u8bb0\u5fc6\u5361...", "\u52a0\u8f7d\u76ae\u80a4\u8d44\u6e90...", "\u521d\u59cb\u5316\u4e0a\u6b21\u72b6\u6001...", ""};

    public LoginMusicPlayer(PlaylistManager playlist) {
        this.playlist = playlist;
        this.width = AppConfig.screenWidth;
        this.height = AppConfig.screenHeight;
    }

    public final void setState(int state) {
        // Asking for the current state again rebuilds nothing. Only the assignment at the end
        // runs.
        if (state != this.state) {
            // The old state is released before the new one loads, so the old logo and player are
            // dropped before new media is created.
            this.releaseResources(this.state);
            switch (state) {
                case 1: {
                    try {
                        // The path is "/" + skinSet + "/" + the logo file name, so each skin set
                        // needs its own copy. A load failure is printed and leaves logo null, and
                        // the music still starts.
                        this.logo = Image.createImage(new StringBuffer().append("/").append(AppConfig.skinSet).append("/kugou_logo.png").toString());
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        // A name without a leading slash is resolved relative to this class's
                        // package.
                        InputStream is = this.getClass().getResourceAsStream("login.mp3");
                        this.player = Manager.createPlayer(is, "audio/mpeg");
                        this.player.addPlayerListener(this);
                        // realize and prefetch come before start so playback can begin at once.
                        // The level of 50 is on the 0 to 100 scale of VolumeControl, and is
                        // skipped if the player offers no such control.
                        this.player.realize();
                        this.player.prefetch();
                        VolumeControl vc = (VolumeControl)this.player.getControl("VolumeControl");
                        if (vc != null) {
                            vc.setLevel(50);
                        }
                        this.player.start();
                        is.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    catch (MediaException e) {
                        e.printStackTrace();
                    }
                    // The elapsed counter restarts every time state 1 is entered.
                    this.elapsed = 0;
                }
            }
        }
        // The state is recorded even when loading the logo or the player failed.
        this.state = state;
    }

    void releaseResources(int state) {
        // Only state 1 owns resources. For any other state this just drops to the gc call.
        switch (state) {
            case 1: {
                this.logo = null;
                if (this.player != null) {
                    this.player.close();
                    this.player = null;
                }
            }
        }
        // Runs on every release, whatever the state, to reclaim memory from the image and the
        // player.
        System.gc();
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // This is a reference comparison, so it depends on the event string being the
        // END_OF_MEDIA constant itself.
        if (event == PlayerListener.END_OF_MEDIA) {
            // The player that finished is closed here. When AppConfig.visible is true, the
            // following setState(2) also releases the logo and the field reference.
            player.close();
            // In the other branch the state stays 1. It loads the info background into
            // SkinLoader.infoBg and queues preset dialog 11.
            if (AppConfig.visible) {
                this.setState(2);
            } else {
                try {
                    SkinLoader.infoBg = Image.createImage("/info_bg.png");
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                AppConfig.dialogQueue.addPreset(11);
            }
        }
    }
}
