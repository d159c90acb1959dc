/*
 * Timer tick that, whenever the owner's player exists, calls its update on each run.
 */
import java.util.TimerTask;

final class PlaybackTickTask extends TimerTask {
	private final LyricFetchTask owner;

	PlaybackTickTask(LyricFetchTask owner) {
	    this.owner = owner;
	}

	public final void run() {
	    if (NowPlaying.getPlayer(owner.owner) != null) {
	        NowPlaying.getPlayer(owner.owner).update();
	    }
	}
}
