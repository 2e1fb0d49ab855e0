/*
 * Converts between primitives and raw byte arrays for the watermark record. The long pair is
 * big-endian (most significant byte first), while the double and short pairs are little-endian, so
 * each decoder must be used with its matching encoder. Decoders read the first 2 or 8 bytes and
 * need at least that many.
 */
package main.java.com.mz_map_adjunct.watermark;

public class ByteCodec {

    /**
     * 字节数组转换为long
     *
     * @param date
     * @return
     */
    public static long bytesToLong(byte[] date) {
        // Byte 0 becomes the top byte; masking with 0xffL stops sign extension, so a byte of -1
        // adds 0xff rather than all ones.
        return (date[0] & 0xffL) << 56 | (date[1] & 0xffL) << 48
                | (date[2] & 0xffL) << 40 | (date[3] & 0xffL) << 32
                | (date[4] & 0xffL) << 24 | (date[5] & 0xffL) << 16
                | (date[6] & 0xffL) << 8 | (date[7] & 0xffL);
    }

    public static double bytesToDouble(byte[] bytes) {
        // Byte 0 is least significant; each shifted byte is masked to its width, so a negative
        // byte's sign bits are cleared before OR-ing.
        return Double.longBitsToDouble(
                (bytes[0] & 0xFFL)
                        | ((bytes[1] << 8)) & 0xFFFFL
                        | ((long) bytes[2] << 16) & 0xFFFFFFL
                        | ((long) bytes[3] << 24) & 0xFFFFFFFFL
                        | ((long) bytes[4] << 32) & 0xFFFFFFFFFFL
                        | ((long) bytes[5] << 40) & 0xFFFFFFFFFFFFL
                        | ((long) bytes[6] << 48) & 0xFFFFFFFFFFFFFFL
                        | ((long) bytes[7] << 56));
    }

    public static short bytesToShort(byte[] data) {
        return (short) ((short) (data[0] & 0xFF) | (short) ((short) (data[1] & 0xFF) << 8));
    }

    /**
     * Emits the IEEE 754 bits low byte first; the arithmetic shift does no harm because only the
     * low byte is taken each step.
     */
    public static byte[] doubleToBytes(double data) {
        byte[] bytes = new byte[8];
        long l = Double.doubleToLongBits(data);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = new Long(l).byteValue();
            l = l >> 8;
        }
        return bytes;
    }

    public static byte[] shortToBytes(short data) {
        int temp = data;
        byte[] bytes = new byte[2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = new Integer(temp & 0xff).byteValue();
            temp = temp >> 8;// 向右移8位
        }
        return bytes;
    }

    /**
     * 将long转换为byte数组
     *
     * @param date
     * @return
     */
    public static byte[] longToBytes(long date) {
        final int length = 8;
        byte[] bytes = new byte[length];
        bytes[7] = (byte) (date & 0xFF);// 低位
        bytes[6] = (byte) (date >>> 8 & 0xFF);
        bytes[5] = (byte) (date >>> 16 & 0xFF);
        bytes[4] = (byte) (date >>> 24 & 0xFF);
        bytes[3] = (byte) (date >>> 32 & 0xFF);
        bytes[2] = (byte) (date >>> 40 & 0xFF);
        bytes[1] = (byte) (date >>> 48 & 0xFF);
        bytes[0] = (byte) (date >>> 56 & 0xFF);// 高位
        return bytes;
    }

}
