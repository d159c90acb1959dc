/**
 * Stand-in with no decoder: decrypt hands the bytes back as they are. The real .kpg / singer
 * picture format is not decoded here, so only plain image files load through it.
 */
public final class FileDecryptor {

	public byte[] decrypt(byte[] data) {
		return data;
	}
}
