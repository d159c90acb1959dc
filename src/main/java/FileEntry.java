/**
 * Holds one audio file's path together with its tag and stream details. When a title is set, it is
 * shown in place of the file name. Two entries are equal when their paths match.
 */
public final class FileEntry {
	FileHandle file;
	String title;
	String artist;
	String singer;
	String album;
	String year;
	String comment;
	String genre;
	String channelMode;
	int bitRate;
	int sampleRate;
	long duration, size;

	/**
	 * The path is wrapped in a new FileHandle, and every tag field starts empty. Singer and size
	 * keep their default values.
	 */
	public FileEntry(String path) {
		this.file = new FileHandle(path);
		this.title = null;
		this.artist = null;
		this.album = null;
		this.year = null;
		this.comment = null;
		this.genre = null;
		// A bit rate and sample rate of -1 mean they are not read yet.
		this.bitRate = -1;
		this.sampleRate = -1;
		this.channelMode = null;
		this.duration = 0L;
	}

	/**
	 * Leaves file null, so setPath must run before getPath, equals or toString is called.
	 */
	public FileEntry() {
		this.file = null;
		this.title = null;
		this.artist = null;
		this.album = null;
		this.year = null;
		this.comment = null;
		this.genre = null;
		this.bitRate = -1;
		this.sampleRate = -1;
		this.channelMode = null;
		this.duration = 0L;
	}

	public final String getPath() {
		return this.file.path;
	}

	public final void setPath(String path) {
		this.file = new FileHandle(path);
	}

	public final boolean equals(Object ob) {
		return ob instanceof FileEntry
				? ((FileEntry) ob).getPath().equals(this.file.path)
						: false;
	}

	/**
	 * Without a title, the part after the last '\' or '/' is shown. A separator at position 0 is
	 * kept.
	 */
	public final String toString() {
		if (this.title != null) {
			return this.title;
		} else {
			String fileName = this.file.path;
			int idx;
			// For example, "C:\music/a.mp3" first becomes "music/a.mp3" at the backslash and then
			// "a.mp3" at the slash.
			if ((idx = fileName.lastIndexOf('\\')) > 0) {
				fileName = fileName.substring(idx + 1, fileName.length());
			}

			if ((idx = fileName.lastIndexOf('/')) > 0) {
				fileName = fileName.substring(idx + 1, fileName.length());
			}

			return fileName;
		}
	}

	public final String getName() {
		return this.file.name;
	}
}
