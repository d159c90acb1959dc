/*
 * Parses one update-check answer holding errcode, update and two item elements and checks the
 * fields read into UpdateInfo. It then parses a second answer with the same parser, which must not
 * keep the first answer's update value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** An update-check answer read through kXML2 into UpdateInfo. */
public class UpdateXmlParserTest {
    @Test
    public void readsUpdateAnswer() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><root>"
                + "<errcode val=\"0\" desc=\"ok\"/>"
                + "<update val=\"205\" url=\"http://update.example/p.jad\"/>"
                + "<item url=\"http://img.example/a.jpg\" MD5=\"0a1b\"/>"
                + "<item url=\"http://img.example/b.jpg\" MD5=\"2c3d\"/></root>";
        UpdateXmlParser parser = new UpdateXmlParser();
        parser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        assertEquals("0", parser.info.errorValue);
        assertEquals("ok", parser.info.errorDesc);
        assertEquals("205", parser.info.updateValue);
        assertEquals("http://update.example/p.jad", parser.info.updateUrl);
        assertEquals(2, parser.info.items.size());
        // Each item becomes a NameValue whose value is the item's url; index 1 is the second item.
        assertEquals("http://img.example/b.jpg", ((NameValue) parser.info.items.elementAt(1)).value);
        // the next answer on the same parser has no update element: nothing of the first stays
        parser.parse(new ByteArrayInputStream("<root><errcode val=\"1\"/></root>".getBytes("UTF-8")));
        assertNull(parser.info.updateValue);
    }
}
