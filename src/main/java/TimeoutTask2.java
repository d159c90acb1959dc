/*
 * Timer task that force-closes the update task owner's connector when it fires.
 */
import java.util.TimerTask;

final class TimeoutTask2 extends TimerTask
{
	private final UpdateTask owner;

	TimeoutTask2(UpdateTask task)
	{
		owner = task;
	}

	public final void run()
	{
		owner.owner.connector.forceClose();
	}
}
