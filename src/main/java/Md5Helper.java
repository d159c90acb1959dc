import java.security.MessageDigest;

/**
 * MD5 (RFC 1321) of a text's bytes, as 32 lower-case hex digits. The digest comes from the
 * host's java.security.MessageDigest, which the emulator's JDK serves.
 */
public final class Md5Helper {

	public String hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
			StringBuffer hex = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				hex.append(Integer.toHexString((digest[i] & 0xFF) | 0x100).substring(1));
			}
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
