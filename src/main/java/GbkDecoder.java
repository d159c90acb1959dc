/*
 * Turns a byte array into a String. Bytes below 0x80 pass through, and each pair of high-bit bytes
 * becomes a 16-bit value looked up in a table. The table is loaded once from a resource and is
 * static and shared by all instances. Every value is written as UTF-8 into a scratch buffer, which
 * is decoded at the end. buffer and length are reset per call, so one instance must not decode on
 * two threads at once.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class GbkDecoder {
	/**
	 * Read once by the first constructor, then shared. Each entry is two bytes, high byte first.
	 */
	private static byte[] table;

	private byte[] buffer;
	private int length;
	
	public GbkDecoder() throws IOException {
		if (GbkDecoder.table == null) {
			InputStream in = this.getClass().getResourceAsStream("/gb2u.dat");
			// readFully throws EOFException if the resource is shorter than 15228 bytes, which is
			// 7614 two-byte entries.
			GbkDecoder.table = new byte[15228];
			try {
				new DataInputStream(in).readFully(GbkDecoder.table);
			} finally {
				in.close();
			}
		}
	}
	
	public final String decode(final byte[] bytes) throws UnsupportedEncodingException {
		// Sizing: an ASCII byte gives one output byte, and a two-byte code gives at most three
		// UTF-8 bytes for values up to 0xFFFF. So 1.5 times the input, plus slack, covers the
		// output.
		this.buffer = new byte[bytes.length + bytes.length / 2 + 3];
		this.length = 0;
		
		int i = 0;
		while (i < bytes.length) {
			if (bytes[i] >= 0) {
				this.writeCodePoint(bytes[i++]);
			}
			else {
				// Adding 256 gives the unsigned value; for example, byte -95 becomes 161.
				int first = bytes[i++] + 256;
				// A lead byte at the very end has no partner and is dropped.
				if (i == bytes.length) {
					break;
				}
				int second = bytes[i++] + 256;

				// Both bytes are rebased so that 161 maps to 0, giving a row f and a column s in a
				// grid of 94 columns.
				int f = first - 160 - 1;
				int s = second - 160 - 1;
				
				if (f < 9) {
					int p = (f * 94 + s) << 1;
					// Offsets past the table, or negative offsets from bytes below 161, are
					// skipped with no output.
					if (p >= 0 && p < GbkDecoder.table.length) {
						this.writeCodePoint((GbkDecoder.unsignedByte(GbkDecoder.table[p]) << 8)
								| GbkDecoder.unsignedByte(GbkDecoder.table[p + 1]));
					}
				}
				else if (f >= 9 && f <= 14) {
					// Rows 9 to 14 have no table entries and yield a zero character.
					this.writeCodePoint(0);
				}
				else if (f > 14) {
					// Removing those six rows keeps the table dense. Example: bytes 176 and 161
					// give f = 15, shifted to 9, with s = 0, so p = (9*94 + 0)*2 = 1692.
					f = f - 6;
					int p = (f * 94 + s) << 1;
					
					if (p >= 0 && p < GbkDecoder.table.length) {
						this.writeCodePoint((GbkDecoder.unsignedByte(GbkDecoder.table[p]) << 8)
								| GbkDecoder.unsignedByte(GbkDecoder.table[p + 1]));
					}
				}
				else {
					this.writeCodePoint(0);
				}
			}
		}
		// The buffer now holds UTF-8, so the platform's UTF-8 decoder builds the result.
		return new String(this.buffer, 0, this.length, "UTF-8");
	}
	
	/**
	 * Appends cp to buffer in UTF-8 form and advances length. decode passes values up to 0xFFFF
	 * only, which take one to three bytes.
	 */
	private void writeCodePoint(int cp) {
		byte b1;
		byte b2;
		byte b3;
		byte b4;
		byte b5;
		byte b6;
		
		try {
			if (cp <= 127) {
				this.buffer[this.length++] = (byte) cp;
			}
			else if (cp >= 0x80 && cp <= 0x7FF) {
				// Example: 0xE9 becomes 0xC3 0xA9.
				b1 = (byte) (0xC0 | (cp >> 6));
				b2 = (byte) (0x80 | (cp & 0x3F));
				
				this.buffer[this.length++] = b1;
				this.buffer[this.length++] = b2;
			}
			else if (cp >= 0x800 && cp <= 0xFFFF) {
				// Example: 0x4E2D becomes 0xE4 0xB8 0xAD.
				b1 = (byte) (0xE0 | (cp >> 12));
				b2 = (byte) (0x80 | ((cp >> 6) & 0x3F));
				b3 = (byte) (0x80 | (cp & 0x3F));
				
				this.buffer[this.length++] = b1;
				this.buffer[this.length++] = b2;
				this.buffer[this.length++] = b3;
			}
			else if (cp >= 0x10000 && cp <= 0x1FFFFF) {
				b1 = (byte) (0x1E | (cp >> 18));
				b2 = (byte) (0x80 | ((cp >> 12) & 0x3F));
				b3 = (byte) (0x80 | ((cp >> 6) & 0x3F));
				b4 = (byte) (0x80 | (cp & 0x3F));
				
				this.buffer[this.length++] = b1;
				this.buffer[this.length++] = b2;
				this.buffer[this.length++] = b3;
				this.buffer[this.length++] = b4;
			}
			else if (cp >= 0x200000 && cp <= 0x3FFFFFF) {
				b1 = (byte) (0x3E | (cp >> 24));
				b2 = (byte) (0x80 | ((cp >> 18) & 0x3F));
				b3 = (byte) (0x80 | ((cp >> 12) & 0x3F));
				b4 = (byte) (0x80 | ((cp >> 6) & 0x3F));
				b5 = (byte) (0x80 | (cp & 0x3F));
				
				this.buffer[this.length++] = b1;
				this.buffer[this.length++] = b2;
				this.buffer[this.length++] = b3;
				this.buffer[this.length++] = b4;
				this.buffer[this.length++] = b5;
			}
			else if (cp >= 0x4000000 && cp <= 0x7FFFFFFF) {
				b1 = (byte) (0x7E | (cp >> 30));
				b2 = (byte) (0x80 | ((cp >> 24) & 0x3F));
				b3 = (byte) (0x80 | ((cp >> 18) & 0x3F));
				b4 = (byte) (0x80 | ((cp >> 12) & 0x3F));
				b5 = (byte) (0x80 | ((cp >> 6) & 0x3F));
				b6 = (byte) (0x80 | (cp & 0x3F));
				
				this.buffer[this.length++] = b1;
				this.buffer[this.length++] = b2;
				this.buffer[this.length++] = b3;
				this.buffer[this.length++] = b4;
				this.buffer[this.length++] = b5;
				this.buffer[this.length++] = b6;
			}
		} catch (Exception e) {
			// Any exception, such as running past the end of buffer, is printed and swallowed, and
			// decode carries on.
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps a signed byte to 0..255, so two table bytes can be joined into one 16-bit value.
	 */
	private static int unsignedByte(byte b) {
		return b < 0 ? b + 256 : b;
	}
}
