import java.util.Vector;

/**
 * Plain data holder; items starts with capacity 0 and grows one element at a time.
 */
public final class LyricInfo {
	String name;
	Vector items = new Vector(0, 1);
	String path;
	String description;
}
