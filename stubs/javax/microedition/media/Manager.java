/*
 * Stand-in for MicroEmulator 2.0.4's javax.microedition.media.Manager (JSR-135). The emulator's lists no
 * content types, gives null from createPlayer(String), and its players report state 0 and duration 0 and
 * have no VolumeControl. This one comes first on the class path and hands out SoundPlayer, which decodes
 * through Java Sound (mp3spi adds MP3).
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

public final class Manager {
    private static final String[] TYPES = {"audio/mpeg", "audio/x-wav"};

    /** The audio types Java Sound and mp3spi play, for the file protocol (and for any protocol: null). */
    public static String[] getSupportedContentTypes(String protocol) {
        return protocol == null || protocol.equals("file") ? (String[]) TYPES.clone() : new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return contentType == null || contentType.equals(TYPES[0]) || contentType.equals(TYPES[1])
                ? new String[] {"file"} : new String[0];
    }

    /** Reads the locator through the Generic Connection Framework (file:/// goes to the JSR-75 root). */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        InputConnection c = (InputConnection) Connector.open(locator, Connector.READ);
        try {
            InputStream in = c.openInputStream();
            try {
                return createPlayer(in, null);
            } finally {
                in.close();
            }
        } finally {
            c.close();
        }
    }

    /** The whole stream is read here, so the caller may close it at once. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = stream.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return new SoundPlayer(out.toByteArray(), type);
    }
}
