/*
 * Holds the values UpdateXmlParser copies from one parsed reply.
 */
import java.util.Vector;

public final class UpdateInfo {
	String errorValue;
	String errorDesc;
	String singer;
	Vector items = new Vector(0, 1);
	String updateValue;
	String updateUrl;
}
