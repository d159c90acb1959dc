/*
 * Timer task that passes each tick to the main canvas, once that canvas exists.
 */
import java.util.TimerTask;

final class RefreshTask extends TimerTask {
	RefreshTask(UpdateChecker checker) {
	}

	public final void run() {
		if (MainCanvas.instance != null) {
			MainCanvas.instance.onTimer();
		}

	}
}
