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
	 * Each timer firing looks up the owner's connector again before force-closing it.
	 */
	public final void run() {
		PlaybackService.getConnector(controller.owner).forceClose();
	}
}
