/*
 * Rebuilds PNG images from a compact resource format and loads key/value pairs from list resources
 * into a shared static Hashtable. loadImages reads an image count, then has readPng turn each
 * stored record into a full PNG byte array for Image.createImage. readPng writes the signature,
 * chunk lengths and type tags itself, and uses writeCrc, backed by the table the static
 * initializer fills, to append each chunk's checksum.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class PngLoader {
    private static final byte[] PNG_SIGNATURE = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
    private static final byte[] IHDR_TYPE = new byte[]{73, 72, 68, 82};
    private static final byte[] PLTE_TYPE = new byte[]{80, 76, 84, 69};
    private static final byte[] TRNS_TYPE = new byte[]{116, 82, 78, 83};
    private static final byte[] IDAT_TYPE = new byte[]{73, 68, 65, 84};
    private static final byte[] IEND_CHUNK = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    private static final int[] CRC_TABLE= new int[256];
    /**
     * Shared by all loadTable calls, so entries from several resources accumulate and a later
     * duplicate key replaces the earlier value.
     */
    public static Hashtable table;
    
    
    static{
        int n = 0;
        while (n < 256) {
            int crc = n;
            for (int bit = 0; bit < 8; ++bit) {
                // Each of the eight steps shifts right one bit and XORs in the constant when the
                // dropped bit was 1, giving a reflected table-driven CRC entry.
                crc = (crc & 1) == 1 ? -306674912 ^ crc >>> 1 :crc >>> 1;
            }
            CRC_TABLE[n++] = crc;
        }
        table=new Hashtable();
    }

    public static Image[] loadImages(String fileName){
        // A string literal's class (String) serves as the resource loader
        DataInputStream in = new DataInputStream("instance".getClass().getResourceAsStream(fileName));
        int count = 0;
        try {
            // The first byte is the image count; if reading fails, count stays 0 and the method
            // returns null.
            count = in.read();
        }catch (IOException e){
            e.printStackTrace();
        }
        if(count<=0)return null;
        Image[] images=new Image[count];
        for(int i=0;i<count;i++){
            // Records lie back to back in one stream, so each readPng call must consume exactly
            // one record.
            byte[] data=PngLoader.readPng(in,0);
            images[i]=Image.createImage(data,0,data.length);
        }
        try {
            in.close();
        }catch (IOException e){
            e.printStackTrace();
        }
        return images;
    }
    public static void loadTable(String path){
        DataInputStream in = new DataInputStream("instance".getClass().getResourceAsStream("/"+path+".list"));
        try {
            while(in.available()>0){
                String line=in.readUTF().trim();
                int i=0;
                // The second argument assigns i before substring runs, so i becomes the index of
                // the first '@'; for "a@b|c" the key is "a" and the value "b".
                String key=line.substring(i,i=line.indexOf("@"));
                String value=line.substring(i+1,line.indexOf("|"));
                table.put(key,value);
            }
        }catch (IOException e){
            e.printStackTrace();
        }
        try {
            in.close();
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    // Rebuilds a complete PNG file from stored chunk data, adding signature, chunk headers, CRCs and IEND
    private static byte[] readPng(DataInputStream dis,int offset){
        int pos = 0;
        try {
            dis.skip(0L);
            int length = dis.readInt();
            // The buffer is the first stored int plus 56; every chunk written below must fit in
            // it, or arraycopy throws.
            byte[] png = new byte[length + 56];
            System.arraycopy(PNG_SIGNATURE, 0, png, 0, PNG_SIGNATURE.length);
            pos += PNG_SIGNATURE.length;
            byte[] chunk = intToBytes(13);
            System.arraycopy(chunk, 0, png, pos, chunk.length);
            pos += 4;
            System.arraycopy(IHDR_TYPE, 0, png, pos, IHDR_TYPE.length);
            pos += IHDR_TYPE.length;
            chunk = new byte[13];
            dis.readFully(chunk);
            System.arraycopy(chunk, 0, png, pos, chunk.length);
            pos += chunk.length;
            // The start offset points at the type tag, so the CRC covers tag plus data: after the
            // 8-byte signature the tag sits at 12, data fills 16 to 28, and the CRC goes at 29.
            writeCrc(png, pos - chunk.length - 4, chunk.length + 4);
            pos += 4;
            // A stored palette length of zero or less means no palette chunk is written; the
            // transparency check below does the same for zero.
            if ((length = dis.readInt()) > 0) {
                chunk = intToBytes(length);
                System.arraycopy(chunk, 0, png, pos, chunk.length);
                pos += 4;
                System.arraycopy(PLTE_TYPE, 0, png, pos, PLTE_TYPE.length);
                pos += PLTE_TYPE.length;
                chunk = new byte[length];
                dis.readFully(chunk);
                System.arraycopy(chunk, 0, png, pos, chunk.length);
                pos += chunk.length;
                writeCrc(png, pos - chunk.length - 4, chunk.length + 4);
                pos += 4;
            }
            if ((length = dis.readInt()) != 0) {
                chunk = intToBytes(length);
                System.arraycopy(chunk, 0, png, pos, chunk.length);
                pos += 4;
                System.arraycopy(TRNS_TYPE, 0, png, pos, TRNS_TYPE.length);
                pos += TRNS_TYPE.length;
                chunk = new byte[length];
                dis.readFully(chunk);
                System.arraycopy(chunk, 0, png, pos, chunk.length);
                pos += chunk.length;
                writeCrc(png, pos - chunk.length - 4, chunk.length + 4);
                pos += 4;
            }
            length = dis.readInt();
            chunk = intToBytes(length);
            System.arraycopy(chunk, 0, png, pos, chunk.length);
            pos += 4;
            System.arraycopy(IDAT_TYPE, 0, png, pos, IDAT_TYPE.length);
            pos += IDAT_TYPE.length;
            chunk = new byte[length];
            dis.readFully(chunk);
            System.arraycopy(chunk, 0, png, pos, chunk.length);
            pos += chunk.length;
            writeCrc(png, pos - chunk.length - 4, chunk.length + 4);
            pos += 4;
            // The fixed end chunk is copied as-is; writeCrc is not applied to it.
            System.arraycopy(IEND_CHUNK, 0, png, pos, IEND_CHUNK.length);
            return png;
        } catch (IOException e) {
            System.out.println("数据读写错误！");
            // Any read failure yields null instead of a partial image.
            return null;
        }
    }

    private static byte[] intToBytes(int value) {
        byte[] data = new byte[4];
        data[0] = (byte) (value >>> 24);
        data[1] = (byte) (value >> 16);
        data[2] = (byte) (value >> 8);
        data[3] = (byte) value;
        return data;
    }

    private static int writeCrc(byte[] data, int start, int length) {
        // Returns -1 without writing if the four CRC bytes would not fit after the covered range.
        if (data.length < start + length + 4) {
            return -1;
        } else {
            int value = -1;
            for (int i = start; i < length + start; i++) {
                value = CRC_TABLE[(value ^ data[i]) & 255] ^ value >>> 8;
            }
            // The register starts at all ones and is inverted at the end, then stored big-endian
            // right after the covered bytes.
            value ^= -1;
            data[start + length] = (byte) (value >>> 24);
            data[start + length + 1] = (byte) (value >> 16);
            data[start + length + 2] = (byte) (value >> 8);
            data[start + length + 3] = (byte) value;
            return 0;
        }
    }


}
