/**
 * Computes the standard Adler-32 checksum of len bytes of buf starting at offset, continuing from
 * the running value adler. The low 16 bits hold s1, which is 1 plus the sum of the bytes. The next
 * 16 bits hold s2, which is the sum of every intermediate s1. Both sums are taken modulo 65521. To
 * checksum a stream in pieces, pass each call's result back in as adler.
 */
final class Adler32 {
    static long update(long adler, byte[] buf, int offset, int len) {
        // A null buffer resets to 1, the checksum of no data, whatever adler was.
        if (buf == null) {
            return 1L;
        }
        long s1 = adler & 0xFFFFL;
        long s2 = adler >> 16 & 0xFFFFL;
        while (len > 0) {
            // sums are reduced modulo 65521 after blocks of at most 5552 bytes
            int k = len < 5552 ? len : 5552;
            len -= k;
            // Each pass of this loop adds 16 bytes. The do-while below adds the remaining 0 to 15
            // bytes of the block.
            while (k >= 16) {
                s1 += buf[offset++] & 0xFF;
                s2 += s1;
                s1 += buf[offset++] & 0xFF;
                s2 += s1;
                s1 += buf[offset++] & 0xFF;
                s2 += s1;
                s1 += buf[offset++] & 0xFF;
                s2 += s1;
                s1 += buf[offset++] & 0xFF;
                s2 += s1;
                s1 += buf[offset++] & 0xFF;
                s2 += s1;
                s1 += buf[offset++] & 0xFF;
                s2 += s1;
                s1 += buf[offset++] & 0xFF;
                s2 += s1;
                s1 += buf[offset++] & 0xFF;
                s2 += s1;
                s1 += buf[offset++] & 0xFF;
                s2 += s1;
                s1 += buf[offset++] & 0xFF;
                s2 += s1;
                s1 += buf[offset++] & 0xFF;
                s2 += s1;
                s1 += buf[offset++] & 0xFF;
                s2 += s1;
                s1 += buf[offset++] & 0xFF;
                s2 += s1;
                s1 += buf[offset++] & 0xFF;
                s2 += s1;
                s1 += buf[offset++] & 0xFF;
                s2 += s1;
                k -= 16;
            }
            if (k != 0) {
                do {
                    s1 += buf[offset++] & 0xFF;
                    s2 += s1;
                } while (--k != 0);
            }
            s1 %= 65521L;
            s2 %= 65521L;
        }
        // Example: adler 1 and the single byte 97 give s1 = 98 and s2 = 98, so the result is 98 <<
        // 16 | 98 = 6422626.
        return s2 << 16 | s1;
    }
}
