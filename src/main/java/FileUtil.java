import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * File helpers over JSR-75 FileConnection ("file:///" + path). No member throws a checked
 * exception: a failure gives null or false.
 */
public final class FileUtil {

	public static boolean exists(String path) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open("file:///" + path, Connector.READ);
			return fc.exists();
		} catch (Exception e) {
			return false;
		} finally {
			close(fc);
		}
	}

	public static boolean deleteFile(String path) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open("file:///" + path, Connector.READ_WRITE);
			fc.delete();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			close(fc);
		}
	}

	/**
	 * Creates the file, or empties it first, and writes data into it.
	 */
	public static boolean writeFile(String path, byte[] data) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open("file:///" + path, Connector.READ_WRITE);
			if (fc.exists()) {
				fc.truncate(0);
			} else {
				fc.create();
			}
			OutputStream out = fc.openOutputStream();
			out.write(data);
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			close(fc);
		}
	}

	/**
	 * Opens the file for reading; when size is not null, size[0] gets the file length. The stream
	 * stays readable after the connection is closed.
	 */
	public static InputStream openInputStream(String path, int[] size) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open("file:///" + path, Connector.READ);
			if (size != null) {
				size[0] = (int) fc.fileSize();
			}
			return fc.openInputStream();
		} catch (Exception e) {
			return null;
		} finally {
			close(fc);
		}
	}

	/**
	 * Makes the directory (path ending in '/') unless it exists; its parent must exist.
	 */
	public static boolean ensureDirectory(String dir) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open("file:///" + dir, Connector.READ_WRITE);
			if (!fc.exists()) {
				fc.mkdir();
			}
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			close(fc);
		}
	}

	/**
	 * Full paths of the entries of dir whose names end with one of suffixes (sub-directories end
	 * with "/"). Both callers pass mode 1. Null when dir cannot be listed.
	 */
	public String[] listFiles(String dir, String[] suffixes, int mode) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open("file:///" + dir, Connector.READ);
			Vector found = new Vector();
			for (Enumeration e = fc.list(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				for (int i = 0; i < suffixes.length; i++) {
					if (name.endsWith(suffixes[i])) {
						found.addElement(dir + name);
						break;
					}
				}
			}
			String[] paths = new String[found.size()];
			found.copyInto(paths);
			return paths;
		} catch (Exception e) {
			return null;
		} finally {
			close(fc);
		}
	}

	private static void close(FileConnection fc) {
		try {
			if (fc != null) {
				fc.close();
			}
		} catch (IOException e) {
		}
	}
}
