import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.zip.Deflater;

import org.junit.Test;

/** KRC lyrics are zlib data; the whole text must come back, however well it compresses. */
public class ImageLabelInflateTest {
    @Test
    public void inflatesWholeKrcText() throws Exception {
        StringBuffer krc = new StringBuffer("[ti:歌名]\n[ar:歌手]\n");
        for (int i = 0; i < 200; i++) {
            krc.append("[").append(i * 1000).append(",1000]<0,500,0>啦<500,500,0>啦\n");
        }
        byte[] text = krc.toString().getBytes("UTF-8");
        Deflater deflater = new Deflater();
        deflater.setInput(text);
        deflater.finish();
        byte[] out = new byte[text.length];
        int n = deflater.deflate(out);
        deflater.end();
        assertTrue("compresses more than 2:1", text.length > 4 * n);
        // as KrcReader passes it: the payload with as many zero bytes after it
        byte[] padded = new byte[2 * n];
        System.arraycopy(out, 0, padded, 0, n);
        assertArrayEquals(text, ImageLabel.inflate(padded));
    }
}
