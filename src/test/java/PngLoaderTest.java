import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.junit.Test;

/** A skin image rebuilt from its stored chunks is the same however the stream hands out its bytes. */
public class PngLoaderTest {
    @Test
    public void imageDataReadWhole() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(13 + 3000);
        out.write(new byte[] {0, 0, 0, 40, 0, 0, 0, 40, 8, 6, 0, 0, 0}); // IHDR
        out.writeInt(0); // no palette
        out.writeInt(0); // no transparency
        out.writeInt(3000); // IDAT
        for (int i = 0; i < 3000; i++) {
            out.write(i * 7);
        }
        byte[] stored = bytes.toByteArray();
        // a stream that hands out at most 1000 bytes a read, as a compressed resource may
        InputStream pieces = new FilterInputStream(new ByteArrayInputStream(stored)) {
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                return super.read(b, off, Math.min(len, 1000));
            }
        };
        Method readPng = PngLoader.class.getDeclaredMethod("readPng", DataInputStream.class, int.class);
        readPng.setAccessible(true);
        assertArrayEquals((byte[]) readPng.invoke(null, new DataInputStream(new ByteArrayInputStream(stored)), 0),
            (byte[]) readPng.invoke(null, new DataInputStream(pieces), 0));
    }
}
