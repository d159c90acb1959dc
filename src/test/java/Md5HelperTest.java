import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Request signatures: the MD5 of the text as 32 lower-case hex digits (RFC 1321 test values). */
public class Md5HelperTest {
    @Test
    public void hashesToLowerCaseHex() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", new Md5Helper().hash("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", new Md5Helper().hash(""));
    }
}
