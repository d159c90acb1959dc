final class StringPair {
	public StringPair(final String name, final String value) {
	}
	
}
