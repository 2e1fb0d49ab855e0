/*
 * Builds a binary watermark record from a GPS fix and text fields, and parses one back. toBytes
 * writes source, timestamp, longitude, latitude, prefix and payload, then three shorts: major, a
 * length and minor. fromBytes reads the same order with fixed sizes, 16 bytes of source and 8 of
 * prefix, so round-tripping needs those exact byte lengths in the default charset. ByteWriter
 * grows its buffer as it appends; ByteReader advances one position through a fixed array.
 */
package main.java.com.mz_map_adjunct.watermark;

import android.location.Location;

import com.calvira.dradavo.util.TimeUtils;

import java.util.Arrays;

/**
 * GPS数据记录
 */
public class LocationRecord {
    /**
     * 主版本号
     */
    private short major = 1;
    /**
     * 次版本号
     */
    private short minor = 1;
    /**
     * 水印数据分隔符
     */
    private String prefix = "mapzone.";
    /**
     * 纬度
     */
    private double latitude;
    /**
     * 经度
     */
    private double longitude;
    /**
     * 时间戳
     */
    private long timestamp;
    /**
     * 程序版本
     */
    private String source;
    /**
     * 备注
     */
    private String payload;

    public LocationRecord(Location location, String source, String payload) {
        fillFromLocation(location);
        this.source = source;
        this.payload = payload;
    }

    private void fillFromLocation(Location location) {
        // A null location gives coordinates 0.0 and the current clock time instead of throwing.
        if (location != null) {
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
            // The fix time goes through TimeUtils.alignToToday rather than being stored raw.
            this.timestamp = TimeUtils.alignToToday(location.getTime());
        } else {
            this.latitude = 0.0d;
            this.longitude = 0.0d;
            this.timestamp = System.currentTimeMillis();
        }
    }

    public String getPayload() {
        return payload;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public byte[] toBytes() {
        // 500 is only a starting size; writeBytes grows the buffer and toByteArray trims it to the
        // bytes written.
        LocationRecord.ByteWriter writer = new LocationRecord.ByteWriter(500);

        writer.writeString(source);
        writer.writeLong(timestamp);
        writer.writeDouble(longitude);
        writer.writeDouble(latitude);
        writer.writeString(prefix);
        writer.writeString(payload);
        writer.writeShort(major);
        // The length short counts all bytes so far plus 4 for itself and minor, so it equals the
        // final size; e.g. 16+8+8+8+8+10 payload+2 = 60, plus 4 gives 64.
        int length = writer.getLength() + 4;
        writer.writeShort((short) length);
        writer.writeShort(minor);

        return writer.toByteArray();
    }

    public LocationRecord(short major,
                           short minor,
                           String prefix,
                           double latitude,
                           double longitude,
                           long timestamp,
                           String source,
                           String payload) {
        this.major = major;
        this.minor = minor;
        this.prefix = prefix;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = timestamp;
        this.source = source;
        this.payload = payload;

        // fails on a null payload
        payload.length();
    }

    public static LocationRecord fromBytes(byte[] data) {
        final LocationRecord.ByteReader reader = new LocationRecord.ByteReader(data);

        // These fixed widths mirror toBytes; a source other than 16 bytes shifts every later
        // field.
        String source = reader.readString(16);
        long timestamp = reader.readLong();
        double longitude = reader.readDouble();
        double latitude = reader.readDouble();
        String prefix = reader.readString(8);
        // Payload size is the total minus 54 fixed bytes: 16+8+8+8+8 before it and three 2-byte
        // shorts after; a 64-byte record gives 10.
        String payload = reader.readString(data.length - 54);
        short major = reader.readShort();
        // length field, not needed
        reader.readShort();
        short minor = reader.readShort();

        return new LocationRecord(major, minor, prefix, latitude, longitude, timestamp, source, payload);
    }

    /**
     * Non-static inner class, so creating one needs a LocationRecord instance, as toBytes has.
     */
    public class ByteWriter {
        private int length = 0;
        private byte[] buffer;

        public ByteWriter(int initialLength) {
            buffer = new byte[initialLength];
        }

        /**
         * 数据的实际长度
         */
        public int getLength() {
            return length;

        }

        public byte[] toByteArray() {
            // Returns a trimmed copy when the buffer has spare room, otherwise the internal buffer
            // itself.
            return (length < buffer.length) ? Arrays.copyOf(buffer,
                    length) : buffer;
        }

        /**
         * 写入short
         *
         * @param data
         */
        public LocationRecord.ByteWriter writeShort(short data) {
            writeBytes(ByteCodec.shortToBytes(data));

            return this;
        }

        /**
         * 写入long
         *
         * @param data
         */
        public LocationRecord.ByteWriter writeLong(long data) {
            writeBytes(ByteCodec.longToBytes(data));

            return this;
        }

        /**
         * 写入double
         *
         * @param data
         */
        public LocationRecord.ByteWriter writeDouble(double data) {
            writeBytes(ByteCodec.doubleToBytes(data));

            return this;
        }

        /**
         * 写入字符串
         *
         * @param data
         */
        public LocationRecord.ByteWriter writeString(String data) {
            if (data == null) {
                // A null string is written as the text "null", taking 4 bytes in the record.
                data = "null";
            }

            // getBytes uses the platform default charset, so for non-ASCII text the byte count can
            // differ from the character count.
            writeBytes(data.getBytes());

            return this;
        }

        /**
         * 写入字节数组，可扩展容量
         *
         * @param data
         */
        public LocationRecord.ByteWriter writeBytes(byte[] data) {
            if (data != null) {
                int len = data.length;
                ensureCapacity(this.length + len);
                for (int i = 0; i < len; i++) {
                    buffer[length++] = data[i];
                }
            }

            return this;
        }

        /**
         * 可扩展容量
         *
         * @param newLength
         */
        void ensureCapacity(int newLength) {
            if (newLength > buffer.length) {
                // Grows by at least 100 bytes: a 500-byte buffer needing 510 becomes 600, while a
                // need of 700 goes straight to 700.
                buffer = Arrays.copyOf(buffer, Math.max(newLength, buffer.length + 100));
            }
        }
    }

    public static class ByteReader {
        private int position = 0;
        private byte[] buffer;

        public ByteReader(byte[] buffer) {
            this.buffer = buffer;
        }

        /**
         * 读取字节数组
         */
        private byte[] readBytes(int len) {
            // Copies len bytes from the current position and advances it; reading past the end
            // throws ArrayIndexOutOfBoundsException.
            byte[] buf = new byte[len];

            for (int i = 0; i < len; i++) {
                buf[i] = buffer[position++];
            }

            return buf;
        }

        /**
         * 读取字符串
         */
        public String readString(int len) {
            byte[] buf = readBytes(len);

            return new String(buf);
        }

        /**
         * 读取短整型
         */
        public short readShort() {
            return ByteCodec.bytesToShort(readBytes(2));
        }

        /**
         * 读取浮点
         */
        public double readDouble() {
            return ByteCodec.bytesToDouble(readBytes(8));
        }

        /**
         * 读取长整型
         */
        public long readLong() {
            return ByteCodec.bytesToLong(readBytes(8));
        }
    }
}
