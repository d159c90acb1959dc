import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The query parameters sent to the servers: song names go out as UTF-8 percent escapes. */
public class UrlEncoderTest {
    @Test
    public void encodesSongNameForQuery() {
        assertEquals("%E6%AD%8C+a-b", UrlEncoder.encode("歌 a-b", "UTF-8"));
        assertEquals("plain", UrlEncoder.encode("plain", "UTF-8"));
    }

    @Test
    public void unknownEncodingFallsBackToDefault() {
        assertEquals("a%E6%AD%8C", UrlEncoder.encode("a歌", "no-such-encoding"));
    }
}
