import java.util.TimerTask;

/**
 * 定时回调所属对象的任务
 */
final class SyncTask extends TimerTask {
	private final LyricDownloadTask controller;
	
	SyncTask(final LyricDownloadTask controller) {
		super();
		this.controller = controller;
	}
	
	/**
	 * Each timer firing looks up the owner's target again before calling onTick.
	 */
	public final void run() {
		Player.getTarget(controller.owner).onTick();
	}
}
