/*
 * When fired, force-closes the loader's connection so a stalled download is cut off.
 */
import java.util.TimerTask;

final class ParserTimeoutTask extends TimerTask {

	private final SongListLoader parser;
	
	ParserTimeoutTask(SongListLoader parser) {
		this.parser = parser;
	}
	
	public void run() {
		this.parser.connection.forceClose();
	}
}
