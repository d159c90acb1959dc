/*
 * When fired by a timer, force-closes the shared server downloader.
 */
import java.util.TimerTask;

final class TimeoutTask extends TimerTask {
  TimeoutTask(UpdateChecker updateChecker) {
  }

  public final void run() {
    ServerUtil.downloader.forceClose();
  }
}
