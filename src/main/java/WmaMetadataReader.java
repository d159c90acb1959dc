/*
 * Pulls stream details and tags from a .wma file's header. parse reads up to 90000 bytes into
 * memory and checks the first 16 bytes against headerGuid. It then walks the sub-objects, and
 * matching GUIDs fill channels, sampleRate and bitrate, or go to readContentDescription for title
 * and artist and to readExtendedContent for album, genre, year, composer, publisher and track
 * number. Numbers are read little-endian by readInt16 and readInt32, and strings are decoded from
 * UTF-16LE by readString and getString. The public fields hold the last result. reset clears them
 * at the start of each parse, so a parse that fails partway keeps whatever it read before the
 * failure.
 */
import java.io.InputStream;

public final class WmaMetadataReader {
    public int bitrate;
    public int sampleRate;
    public String channels;
    public String artist;
    public String title;
    public String album;
    public String genre;
    public String year;
    public String composer;
    public String publisher;
    public String trackNumber;
    /**
     * Set only when reading the stream throws SecurityException.
     */
    public boolean accessDenied;
    private final int[] headerGuid = new int[]{48, 38, 178, 117, 142, 102, 207, 17, 166, 217, 0, 170, 0, 98, 206, 108};
    private final int[] audioStreamGuid = new int[]{145, 7, 220, 183, 183, 169, 207, 17, 142, 230, 0, 192, 12, 32, 83, 101};
    private final int[] contentDescriptionGuid = new int[]{51, 38, 178, 117, 142, 102, 207, 17, 166, 217, 0, 170, 0, 98, 206, 108};
    private final int[] extendedContentGuid = new int[]{64, 164, 208, 210, 7, 227, 210, 17, 151, 240, 0, 160, 201, 94, 168, 80};

    public WmaMetadataReader() {
        this.reset();
    }

    private void reset() {
        this.bitrate = 0;
        this.sampleRate = 0;
        this.channels = null;
        this.artist = null;
        this.title = null;
        this.album = null;
        this.genre = null;
        this.year = null;
        this.composer = null;
        this.publisher = null;
        this.trackNumber = null;
        this.accessDenied = false;
    }

    public final boolean parse(String fileName, InputStream is) {
        this.reset();
        // Returns false after reset for a null name or stream, or for a name that does not end in
        // ".wma" in any letter case.
        if (fileName == null || is == null || !fileName.toLowerCase().endsWith(".wma")) {
            return false;
        }
        try {
            // Reads until 90000 bytes or the end of the stream. Bytes past the end stay zero, and
            // objects that run past 90000 bytes end in the catch and return false.
            byte[] b = new byte[90000];
            for (int n = 0, r; n < b.length && (r = is.read(b, n, b.length - n)) > 0; n += r) {
            }
            if (WmaMetadataReader.matchesGuid(b, this.headerGuid, 0)) {
                // Header layout: a 16-byte GUID, then an 8-byte size whose low 4 bytes are read,
                // then the sub-object count at 24. Adding 6 skips the 4 count bytes and 2 more, so
                // the first sub-object starts at 30.
                int startPos = 0 + this.headerGuid.length;
                int objSize = WmaMetadataReader.readInt32(b, startPos);
                System.out.println(objSize);
                int numSubObjs = WmaMetadataReader.readInt32(b, startPos += 8);
                System.out.println(numSubObjs);
                System.out.println(new StringBuffer().append("startPos:").append(startPos += 6).toString());
                byte[] objectGuid = new byte[16];
                for (int i = 1; i <= numSubObjs; ++i) {
                    // Each sub-object is a 16-byte GUID and an 8-byte size, of which only the low
                    // 4 bytes are read. Its data starts at startPos + 4.
                    System.arraycopy(b, startPos, objectGuid, 0, objectGuid.length);
                    startPos += objectGuid.length;
                    objSize = WmaMetadataReader.readInt32(b, startPos);
                    startPos += 4;
                    if (WmaMetadataReader.matchesGuid(objectGuid, this.audioStreamGuid, 0)) {
                        // Relative to the object's data at startPos + 4, the channel count sits at
                        // 56, the sample rate at 58 and the byte rate at 62.
                        int channelCount = WmaMetadataReader.readInt16(b, startPos + 60);
                        switch (channelCount) {
                            case 1: {
                                this.channels = "Mono";
                                break;
                            }
                            case 2: {
                                this.channels = "Stereo";
                                break;
                            }
                            default: {
                                this.channels = "Unkown";
                            }
                        }
                        this.sampleRate = WmaMetadataReader.readInt32(b, startPos + 62);
                        // Bytes per second times 8, divided by 1000, gives kbit/s. Example: 16000
                        // gives 128.
                        this.bitrate = (WmaMetadataReader.readInt32(b, startPos + 66) << 3) / 1000;
                    } else if (WmaMetadataReader.matchesGuid(objectGuid, this.extendedContentGuid, 0)) {
                        this.readExtendedContent(b, startPos + 4);
                    } else if (WmaMetadataReader.matchesGuid(objectGuid, this.contentDescriptionGuid, 0)) {
                        this.readContentDescription(b, startPos + 4);
                    }
                    // The object began 20 bytes before startPos, so this moves to object start +
                    // objSize. Example: an object at 30 with size 100 leaves startPos at 130.
                    startPos += objSize - 4 - objectGuid.length;
                }
                // Returns true whenever the header GUID matches, even if no known sub-object was
                // found.
                return true;
            }
        }
        catch (SecurityException ex) {
            this.accessDenied = true;
        }
        catch (Exception ex) {
            // malformed or truncated data: report as not parsed
        }
        return false;
    }

    private static boolean matchesGuid(byte[] b, int[] pattern, int startPos) {
        boolean ret = true;
        // Compares the bytes as unsigned values against the pattern, up to the shorter of the two
        // lengths. Any mismatch gives false.
        for (int i = 0; i < b.length && i < pattern.length; ++i) {
            if (((b[i] & 0xFF) == pattern[i]) ? true : false) continue;
            ret = false;
            break;
        }
        return ret;
    }

    private static int readInt32(byte[] b, int startPos) {
        // Little-endian: bytes 0x10, 0x27, 0, 0 give 0x2710 = 10000.
        return ((b[startPos += 3] & 0xFF) << 24 | (b[--startPos] & 0xFF) << 16 | (b[--startPos] & 0xFF) << 8 | b[--startPos] & 0xFF) & -1;
    }

    private static int readInt16(byte[] b, int startPos) {
        // Little-endian: bytes 0x34, 0x12 give 0x1234. The ++ and -- leave startPos where it
        // began.
        return ((b[++startPos] & 0xFF) << 8 | (b[--startPos] & 0xFF)) & 0xFFFF;
    }

    private String readContentDescription(byte[] b, int offset) {
        int i;
        // Five 16-bit lengths come first, then the strings in the same order. Only the first two,
        // title and artist, are kept. The method always returns null, and parse ignores the
        // result.
        int[] lengths = new int[5];
        int ptr = 0;
        for (i = 0; i < lengths.length; ++i) {
            lengths[i] = WmaMetadataReader.readInt16(b, offset + ptr);
            ptr += 2;
        }
        for (i = 0; i < 5; ++i) {
            String s;
            // A zero length takes no bytes, so skipping it without moving ptr keeps the later
            // strings aligned.
            if (lengths[i] <= 0) continue;
            s = WmaMetadataReader.readString(b, offset + ptr, lengths[i]);
            ptr += lengths[i];
            switch (i) {
                case 0: {
                    this.title = s;
                    break;
                }
                case 1: {
                    this.artist = s;
                }
            }
        }
        return null;
    }

    private String readExtendedContent(byte[] b, int offset) {
        int i;
        int ptr = 0;
        int count = WmaMetadataReader.readInt16(b, offset);
        ptr += 2;
        for (i = 1; i <= count; ++i) {
            // Each descriptor is a 16-bit name length, the name, a 16-bit value type, a 16-bit
            // value length and then the value.
            int nameLen = WmaMetadataReader.readInt16(b, offset + ptr);
            String name = WmaMetadataReader.readString(b, offset + (ptr += 2), nameLen);
            int valType = WmaMetadataReader.readInt16(b, offset + (ptr += nameLen));
            int valLen = WmaMetadataReader.readInt16(b, offset + (ptr += 2));
            ptr += 2;
            String val = null;
            // Type 0 is a string and type 3 an integer. Other types are stepped over by the ptr +=
            // valLen below.
            switch (valType) {
                case 0: {
                    val = WmaMetadataReader.readString(b, offset + ptr, valLen);
                    if (name != null) {
                        if (name.equals("WM/AlbumTitle")) {
                            this.album = val;
                            break;
                        }
                        if (name.equals("WM/Genre")) {
                            this.genre = val;
                            break;
                        }
                        if (name.equals("WM/Year")) {
                            this.year = val;
                            break;
                        }
                        if (name.equals("WM/Composer")) {
                            this.composer = val;
                            break;
                        }
                        if (name.equals("WM/Publisher")) {
                            this.publisher = val;
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 3: {
                    int intVal = 0;
                    // A 4-byte value is read with readInt16 and an 8-byte value with readInt32.
                    // Any other length leaves intVal at 0.
                    switch (valLen / 2) {
                        case 2: {
                            intVal = WmaMetadataReader.readInt16(b, offset + ptr);
                            break;
                        }
                        case 4: {
                            intVal = WmaMetadataReader.readInt32(b, offset + ptr);
                            break;
                        }
                    }
                    if (name != null && name.equals("WM/TrackNumber")) {
                        this.trackNumber = new StringBuffer().append("").append(intVal).toString();
                        break;
                    }
                }
            }
            // Every value is stepped over by its declared length, whatever its type, so the next
            // descriptor stays aligned.
            ptr += valLen;
            System.out.println(new StringBuffer().append(name).append(": ").append(valType).toString());
        }
        return null;
    }

    private static String readString(byte[] b, int startPos, int nbytes) {
        // Reads at most 4096 characters and drops an odd trailing byte. Example: nbytes 11 gives 5
        // characters and 10 bytes, which getString turns into 4 characters.
        int charCount = nbytes / 2;
        if (charCount > 4096) {
            charCount = 4096;
        }
        byte[] bytes = new byte[charCount << 1];
        System.arraycopy(b, startPos, bytes, 0, bytes.length);
        return WmaMetadataReader.getString(bytes, 0, bytes.length);
    }

    // decodes little-endian UTF-16, dropping the trailing terminator character
    private static String getString(byte[] buf, int offset, int len) {
        int i;
        // Fewer than 2 bytes, or a length past the buffer, gives null.
        if (len > buf.length - offset || len < 2) {
            return null;
        }
        char[] data = new char[(len - 2) / 2];
        int ptr = offset;
        for (i = 0; i < data.length; ++i) {
            // The high byte comes from ptr + 1 and the low byte from ptr. ptr ends unchanged
            // before the step of 2.
            data[i] = (char)(((buf[++ptr] & 0xFF) << 8 | buf[--ptr] & 0xFF) & -1);
            ptr += 2;
        }
        return new String(data);
    }
}
