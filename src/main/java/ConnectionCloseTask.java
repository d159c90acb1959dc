/*
 * When the timer fires, force-closes the HTTP client reached through the owner's owner.
 */
import java.util.TimerTask;

final class ConnectionCloseTask extends TimerTask {

	private final SingerAvatarTask owner;
	
	ConnectionCloseTask(SingerAvatarTask owner) {
		this.owner = owner;
	}
	
	public void run() {
		SingerAvatarLoader.getHttpClient(this.owner.owner).forceClose();
	}
}
