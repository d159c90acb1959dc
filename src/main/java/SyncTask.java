import java.util.TimerTask;

/**
 * 定时回调所属对象的任务
 */
final class SyncTask extends TimerTask {
	private final LyricDownloadTask task;
	
	SyncTask(final LyricDownloadTask task) {
		super();
		this.task = task;
	}
	
	/**
	 * Each timer firing looks up the owner's connector again before force-closing it.
	 */
	public final void run() {
		PlaybackService.getConnector(task.owner).forceClose();
	}
}
