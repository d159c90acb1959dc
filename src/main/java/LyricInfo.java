import java.util.Vector;

/**
 * Plain data holder; lines starts with capacity 0 and grows one element at a time.
 */
public final class LyricInfo {
	String title;
	Vector lines = new Vector(0, 1);
	String creator;
	String artist;
}
