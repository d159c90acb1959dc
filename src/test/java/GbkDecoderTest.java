/*
 * Checks that GbkDecoder still decodes correctly when its bundled table arrives in short reads. A
 * child class loader defines GbkDecoder itself and wraps each of its resource streams so that a
 * bulk read returns at most 1000 bytes. The decoder is then driven by reflection, because the
 * class it uses is not the one the test class sees.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/** GB2312 text decoded with the bundled table. */
public class GbkDecoderTest {
    @Test
    public void wholeTableReadFromResourceInPieces() throws Exception {
        // GbkDecoder loaded afresh by a loader whose resource streams hand out at most 1000 bytes a read
        ClassLoader loader = new ClassLoader(GbkDecoderTest.class.getClassLoader()) {
            // Only GbkDecoder is defined here. All other classes come from the parent, so the
            // decoder is the one class whose loader is this one.
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("GbkDecoder")) {
                    return super.loadClass(name, resolve);
                }
                try {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    InputStream in = getResourceAsStream("GbkDecoder.class");
                    // The class file is copied one byte at a time. Single-byte read() is not
                    // capped by the wrapper, so this read stays whole.
                    for (int c; (c = in.read()) >= 0;) {
                        b.write(c);
                    }
                    return defineClass(name, b.toByteArray(), 0, b.size());
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(super.getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // A bulk read asking for more than 1000 bytes gets at most 1000. A decoder
                        // that reads its table with a single read call would therefore keep only
                        // part of it.
                        return super.read(b, off, Math.min(len, 1000));
                    }
                };
            }
        };
        Class<?> decoder = loader.loadClass("GbkDecoder");
        // "歌词" is encoded with the JDK's GB2312 and must come back as the same two characters.
        // This needs the table to be complete past its first 1000 bytes.
        assertEquals("歌词", decoder.getMethod("decode", byte[].class)
            .invoke(decoder.getConstructor().newInstance(), "歌词".getBytes("GB2312")));
    }
}
