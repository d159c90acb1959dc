import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** LRC text parsed into lines and their times in milliseconds. */
public class LrcReaderTest {
    @Test
    public void timeTagsInMilliseconds() throws Exception {
        assertTrue(LrcReader.parse("[offset:500]\n[00:02.00]a\n".getBytes("UTF-8")));
        // hundredths, and no offset left over from the lyric before
        assertTrue(LrcReader.parse("[00:01.50]a\n[00:03.25]b\n".getBytes("UTF-8")));
        assertEquals(1500, LrcReader.timestamps[0]);
        assertEquals(3250, LrcReader.timestamps[1]);
    }

    @Test(timeout = 10000)
    public void colonLineWithNoBracketAfterIt() throws Exception {
        assertTrue(LrcReader.parse("[ti:x]\nwords: y\n".getBytes("UTF-8")));
        assertEquals("x", LrcReader.tags[0]);
    }
}
