/*
 * Data holder: three strings and a Vector that grows by one slot.
 */
import java.util.Vector;

public final class LyricInfo {
	String errorValue;
	Vector items = new Vector(0, 1);
	String updateUrl;
	String updateValue;
}
