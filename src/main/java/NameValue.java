/**
 * Holds one string value, handed to the constructor together with an md5 string.
 */
final class NameValue {
	String value;

	public NameValue(final String value, final String md5) {
		this.value = value;
	}
	
}
