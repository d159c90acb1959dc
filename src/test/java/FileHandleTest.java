import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A path split into name and extension. */
public class FileHandleTest {
    @Test
    public void dotInFolderIsNoExtension() {
        FileHandle f = new FileHandle("e:/my.music/song");
        assertEquals("song", f.name);
        assertEquals("", f.extension);
    }
}
