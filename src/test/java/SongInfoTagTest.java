/*
 * Builds an MP3 file in memory and writes it to the memory card. It has an ID3v2.3 tag whose four
 * frames use different text encodings, then three MPEG frames that are headers followed by zeros,
 * then an ID3v1 tag. The test loads the file through SongInfo and checks the tag fields, the
 * stream values and the file size.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** MP3 header and ID3 tags of a file on the memory card, read into SongInfo. */
public class SongInfoTagTest {
    @BeforeClass
    public static void mountCards() {
        Phone.mountCards();
    }

    @Test
    public void readsHeaderAndTags() throws Exception {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // The first body byte is the ID3 text encoding: 1 is UTF-16 with a byte-order mark, 0 is
        // ISO-8859-1 and 3 is UTF-8.
        frame(frames, "TIT2", concat(new byte[] {1}, "\uFEFF歌名".getBytes("UTF-16BE")));
        frame(frames, "TPE1", concat(new byte[] {0}, "Singer".getBytes("US-ASCII")));
        frame(frames, "TALB", concat(new byte[] {3}, "专辑".getBytes("UTF-8")));
        // COMM gives encoding 0, language "eng", an empty description ended by a zero byte, then
        // the text.
        frame(frames, "COMM", concat(new byte[] {0, 'e', 'n', 'g', 0}, "nice".getBytes("US-ASCII")));
        frames.write(new byte[16]); // padding
        int tagSize = frames.size();

        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        // The tag size goes in the last two of the four syncsafe size bytes, 7 bits each, which
        // only holds while tagSize is below 16384: 200 is written as 1 and 72.
        mp3.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (tagSize >> 7), (byte) (tagSize & 0x7F)});
        frames.writeTo(mp3);
        for (int i = 0; i < 3; i++) { // MPEG-1 layer III, 128 kbit/s, 44100 Hz, joint stereo
            // A 128 kbit/s frame at 44100 Hz without padding is 144 * 128000 / 44100 = 417 bytes,
            // header included.
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0x64;
            mp3.write(frame);
        }
        byte[] v1 = new byte[128];
        System.arraycopy("TAG".getBytes("US-ASCII"), 0, v1, 0, 3);
        // The ID3v1 title differs from the ID3v2 one, and the expected title is the ID3v2 one.
        System.arraycopy("old title".getBytes("US-ASCII"), 0, v1, 3, 9);
        // Genre byte 13 of the ID3v1 tag is what gives "(13)" below.
        v1[127] = 13;
        mp3.write(v1);
        new File(Phone.CARD, "music").mkdir();
        FileOutputStream out = new FileOutputStream(new File(Phone.CARD, "music/a.mp3"));
        mp3.writeTo(out);
        out.close();

        SongInfo song = new SongInfo("e:/music/a.mp3");
        song.loadInfo(false, true, true, 2);
        assertEquals("歌名", song.title);
        assertEquals("Singer", song.artist);
        assertEquals("专辑", song.album);
        assertEquals("nice", song.comment);
        assertEquals("(13)", song.genre);
        assertEquals(44100, song.sampleRate);
        assertEquals(128, song.bitRate);
        assertEquals("Joint Stereo", song.channelMode);
        // The size counts the whole file, both tags included.
        assertEquals(mp3.size(), song.size);
    }

    private static void frame(ByteArrayOutputStream out, String id, byte[] body) throws Exception {
        out.write(id.getBytes("US-ASCII"));
        // The 4-byte big-endian frame size sets only its low two bytes, so a body must stay under
        // 65536 bytes; the two trailing zeros are the frame flags.
        out.write(new byte[] {0, 0, (byte) (body.length >> 8), (byte) body.length, 0, 0});
        out.write(body);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
