/*
 * Exercises the JSR-75 helpers on the emulated card in one pass: making directories, overwriting a
 * file, reading it back with its size, listing by suffix, and deleting. Each later step depends on
 * the files the earlier ones left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The JSR-75 file helper on MicroEmulator's file system, rooted in a folder holding e: and c:. */
public class FileUtilTest {
    @BeforeClass
    public static void mountCards() {
        Phone.mountCards();
    }

    @Test
    public void writesReadsListsAndDeletes() throws Exception {
        // ensureDirectory only makes the last level, so KuGou/ has to exist before data/.
        assertTrue(FileUtil.ensureDirectory("e:/KuGou/"));
        assertTrue(FileUtil.ensureDirectory("e:/KuGou/data/"));
        assertTrue(FileUtil.exists("e:/KuGou/data/"));

        // A longer text is written first, so the size of 4 read below proves that writeFile
        // truncates the old contents instead of overwriting only their start.
        assertTrue(FileUtil.writeFile("e:/KuGou/id", "longer old id".getBytes("UTF-8")));
        assertTrue(FileUtil.writeFile("e:/KuGou/id", "id42".getBytes("UTF-8")));
        int[] size = new int[1];
        InputStream in = FileUtil.openInputStream("e:/KuGou/id", size);
        assertEquals(4, size[0]);
        byte[] back = new byte[size[0]];
        in.read(back);
        in.close();
        assertArrayEquals("id42".getBytes("UTF-8"), back);

        assertTrue(FileUtil.writeFile("e:/KuGou/a.jpg", new byte[] {1}));
        // Sub-directory names end with "/", so ".jpg" matches only a.jpg, and the "/" suffix
        // matches only the data/ folder.
        assertArrayEquals(new String[] {"e:/KuGou/a.jpg"},
                new FileUtil().listFiles("e:/KuGou/", new String[] {".jpg", ".kpg"}, 1));
        assertArrayEquals(new String[] {"e:/KuGou/data/"},
                new FileUtil().listFiles("e:/KuGou/", new String[] {"/"}, 1));

        // After the delete, each helper reports the missing file through its return value rather
        // than an exception: exists gives false, openInputStream gives null, and a second delete
        // gives false.
        assertTrue(FileUtil.deleteFile("e:/KuGou/id"));
        assertFalse(FileUtil.exists("e:/KuGou/id"));
        assertNull(FileUtil.openInputStream("e:/KuGou/id", null));
        assertFalse(FileUtil.deleteFile("e:/KuGou/id"));
    }
}
