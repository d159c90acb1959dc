import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Wraps a file connection opened read-write, with the path split into name and extension.
 */
public final class FileHandle {

    private FileConnection connection;
    private boolean opened;
    boolean exists;
    String path;
    String name;
    String extension;

    public FileHandle(String path) {
        this.path = path;
        int slash;
        // A path with no slash, or ending in one, has empty name and extension. For "a/b.txt" name
        // is "b" and extension ".txt"; the extension keeps its dot. A dot before the last slash
        // belongs to a folder, so "a.d/b" has no extension.
        if ((slash = this.path.lastIndexOf('/')) != -1 &&
                slash != this.path.length() - 1) {
            int dot;
            if ((dot = this.path.lastIndexOf('.')) < slash) {
                dot = this.path.length();
                this.extension = "";
            } else {
                this.extension = this.path.substring(dot);
            }
            this.name = this.path.substring(slash + 1, dot);
        } else {
            this.name = "";
            this.extension = "";
        }
    }

    public final boolean open() {
        // A connection still open is closed and the flags are cleared first, so the already-open
        // check below never triggers and each call opens a fresh connection.
        this.close();
        this.opened = false;
        this.exists = false;
        if (this.path == null || this.connection != null && this.opened) {
            return false;
        }
        try {
            this.connection = (FileConnection) Connector
                    .open("file:///" + this.path, Connector.READ_WRITE);
            this.opened = true;
            this.exists = this.connection.exists();
            return true;
        } catch (Exception e) {
            this.connection = null;
            (new StringBuffer()).append(this.path)
                    .append(" open failed")
                    .toString();
            return false;
        }
    }

    public final boolean rename(String name) {
        // Renaming needs an open connection to an existing file; the extension is kept and only
        // the name part changes.
        if (!this.opened || !this.exists) {
            return false;
        }
        try {
            this.connection.rename(name + this.extension);
            // The stored path is updated only after the connection rename succeeds.
            this.path = this.path.substring(0, this.path.lastIndexOf('/') + 1) +
                    name + this.extension;
            this.name = name;
            return true;
        } catch (Exception e) {
            (new StringBuffer()).append("rename failed")
                    .append(e.toString())
                    .toString();
            return false;
        }
    }

    /**
     * Null when the handle is not open or the file cannot be read.
     */
    public final InputStream openInputStream() {
        try {
            return this.connection.openInputStream();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * File length in bytes, -1 when it cannot be read.
     */
    public final int size() {
        try {
            return (int) this.connection.fileSize();
        } catch (Exception e) {
            return -1;
        }
    }

    public final boolean create() {
        try {
            this.connection.create();
            this.exists = true;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean write(byte[] data) {
        try {
            OutputStream out = this.connection.openOutputStream();
            out.write(data);
            out.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Closing an unopened handle counts as success.
     */
    public final boolean close() {
        if (this.opened) {
            try {
                this.connection.close();
                this.opened = false;
            } catch (Exception e) {
                (new StringBuffer()).append(this.path)
                        .append(" close failed")
                        .toString();
                return false;
            }
        }
        return true;
    }
}
