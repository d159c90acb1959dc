/**
 * File or track record. Equality compares only the path string.
 */
public final class FileEntry {
	FileHandle path;
	String name;
	String artist;
	String album;
	String genre;
	String year;
	String comment;
	String url;
	String label;
	int index;
	int position;
	long size, modified;

	public FileEntry(String path) {
		this.path = new FileHandle(path);
		this.name = null;
		this.artist = null;
		this.genre = null;
		this.year = null;
		this.comment = null;
		this.url = null;
		// An index and position of -1 mean the entry is not yet placed.
		this.index = -1;
		this.position = -1;
		this.label = null;
		this.size = 0L;
	}

	public FileEntry() {
		this.path = null;
		this.name = null;
		this.artist = null;
		this.genre = null;
		this.year = null;
		this.comment = null;
		this.url = null;
		this.index = -1;
		this.position = -1;
		this.label = null;
		this.size = 0L;
	}

	public final String getPath() {
		return this.path.path;
	}

	public final void setPath(String path) {
		this.path = new FileHandle(path);
	}

	public final boolean equals(Object ob) {
		return ob instanceof FileEntry
				? ((FileEntry) ob).getPath().equals(this.path.path)
						: false;
	}

	/**
	 * Without a name, the part after the last '\' or '/' is shown. A separator at position 0 is
	 * kept.
	 */
	public final String toString() {
		if (this.name != null) {
			return this.name;
		} else {
			String str1 = this.path.path;
			String fileName = str1;
			int idx;
			if ((idx = str1.lastIndexOf('\\')) > 0) {
				fileName = fileName.substring(idx + 1, fileName.length());
			}

			if ((idx = fileName.lastIndexOf('/')) > 0) {
				fileName = fileName.substring(idx + 1, fileName.length());
			}

			return fileName;
		}
	}

	public final String getParentPath() {
		return this.path.name;
	}
}
