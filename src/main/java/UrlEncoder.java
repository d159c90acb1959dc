/*
 * Percent-encodes a string in the form-encoding style. Letters, digits and - _ . * pass through,
 * and a space becomes +. Every other character is converted to bytes in the requested encoding and
 * written as %XX in upper-case hex. The static block builds a table of safe ASCII codes and reads
 * a default encoding from microedition.encoding, falling back to UTF-8.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public final class UrlEncoder {
	/**
	 * Indexed by character codes below 256; true means the character is copied as is.
	 */
	private static boolean[] safeChars = new boolean[256];

	private static String defaultEncoding = "";
	
	static {
		for (int i = 'a'; i <= 'z'; i++) {
			UrlEncoder.safeChars[i] = true;
		}
		
		for (int i = 'A'; i <= 'Z'; i++) {
			UrlEncoder.safeChars[i] = true;
		}
		
		for (int i = '0'; i <= '9'; i++) {
			UrlEncoder.safeChars[i] = true;
		}
		
		// Space is marked safe only so it reaches the branch that turns it into +.
		UrlEncoder.safeChars[' '] = true;
		UrlEncoder.safeChars['-'] = true;
		UrlEncoder.safeChars['_'] = true;
		UrlEncoder.safeChars['.'] = true;
		UrlEncoder.safeChars['*'] = true;
		
		if ((UrlEncoder.defaultEncoding = System.getProperty("microedition.encoding")) == null 
				|| UrlEncoder.defaultEncoding.trim().length() == 0) {
			UrlEncoder.defaultEncoding = "UTF-8";
		}
	}
	
	private UrlEncoder() {
		
	}
	
	public static String encode(final String text, String encoding) {
		char ch = '\0';
		OutputStreamWriter writer = null;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(10);
		StringBuffer result = new StringBuffer(text.length());
		boolean modified = false;
		boolean wroteUnencoded = false;
		
		try {
			writer = new OutputStreamWriter(buffer, encoding);
		} catch (final UnsupportedEncodingException unsupportedException) {
			try {
				// An unsupported encoding is replaced by the default, which also overwrites
				// encoding, so writers rebuilt later use it as well.
				writer = new OutputStreamWriter(buffer, encoding = UrlEncoder.defaultEncoding);
			} catch (final UnsupportedEncodingException exception) {
			}
		}
		
		for (int i = 0; i < text.length(); i++) {
			ch = text.charAt(i);
			
			
			if ((ch >= 256) || !UrlEncoder.safeChars[ch]) {
				try {
					if (wroteUnencoded) {
						writer = new OutputStreamWriter(buffer, encoding);
						wroteUnencoded = false;
					}
					
					if (writer != null) {
						writer.write(ch);
					}
					
					
					// A high surrogate is written together with a following low surrogate, so the
					// encoder sees the whole character; i then skips the low half.
					if (ch >= 0xD800 && ch <= 0xDBFF) {
						if (i + 1 < text.length()) {
							final int low = text.charAt(i + 1);
							
							if (low >= 0xDC00 && low <= 0xDFFF) {
								writer.write(low);
								i++;
							}
						}
					}
					
					
					writer.flush();
				} catch (final IOException exception) {
					// On a write failure the partial bytes are dropped and that character produces
					// no output.
					buffer.reset();
					continue;
				}
				
				byte[] bytes = buffer.toByteArray();
				
				for (int j = 0; j < bytes.length; j++) {
					result.append('%');
					
					// Example: byte 0xE4 gives digits 14 and 4; 'e' is shifted by 0x20 to 'E', so
					// the output is %E4.
					int digit = (bytes[j] >> 4) & 0xF;
					char hex = UrlEncoder.toHexDigit(digit, 16);
					result.append(UrlEncoder.isAlpha(hex) ? (char) (hex - 0x20) : hex);
					
					digit = bytes[j] & 0xF;
					hex = UrlEncoder.toHexDigit(digit, 16);
					result.append(UrlEncoder.isAlpha(hex) ? (char) (hex - 0x20) : hex);
				}
				
				buffer.reset();
				modified = true;
			}
			else {
				if (ch == ' ') {
					ch = '+';
					modified = true;
				}
				result.append(ch);
				wroteUnencoded = true;
			}
		}
		
		// When nothing changed, the original string object is returned.
		return modified ? result.toString() : text;
	}
	
	private static boolean isAlpha(final char hex) {
		return ((hex >= 'a' && hex <= 'z') || (hex >= 'A' && hex <= 'Z'));
	}
	
	/**
	 * Maps 0 to 15 onto '0' to '9' and 'a' to 'f'; other values give Character.MIN_VALUE.
	 */
	private static char toHexDigit(final int decimal, final int base) {
		if (decimal < 16 && decimal >= 0) {
			return decimal < 10 ? (char) ('0' + decimal) : (char) ('a' + decimal - 10);
		}
		else {
			return Character.MIN_VALUE;
		}
	}
	
}
