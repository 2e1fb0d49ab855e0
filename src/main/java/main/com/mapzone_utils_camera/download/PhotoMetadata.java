/*
 * Builds and parses the binary block that is appended after a photo's image data. toBytes writes
 * the fields through ByteWriter in a fixed order: the MD5 text, timestamp, longitude, latitude,
 * the signature, the free-form info text, then three shorts for start flag, total block length and
 * end flag. fromBytes reads the same order back through ByteReader using fixed widths. The fixed
 * part is 16+8+8+8+8+2+2+2 = 54 bytes, so the info text takes whatever is left, and readers locate
 * the block from the length short in the file's last four bytes.
 */
package main.com.mapzone_utils_camera.download;

import android.location.Location;

import com.calvira.dradavo.util.TimeUtils;

import java.util.Arrays;

import main.java.com.mz_map_adjunct.watermark.ByteCodec;

public class PhotoMetadata {

    //信息块开始标识
    private short startFlag = 1;

    //信息块结束标识
    private short endFlag = 1;

    //水印固定标识，利于从图片数据中解析出加密数据
    private String signature = "mapzone.";

    public short getEndFlag() {
        return endFlag;
    }

    //信息块长度，包含开始结束信息
    private short blockLength;

    //经纬度
    private double latitude, longitude;

    //采集时间戳
    private long timestamp;

    //唯一摘要，用于识别相同的照片
    private String imageMd5;

    //图片自定义附加信息
    private String pictureInfo;

    public byte[] toBytes() {
        // Starts at 500 bytes, and ensureCapacity grows the buffer when the info text is long; the
        // result is trimmed to the bytes actually written.
        ByteWriter writer = new ByteWriter(500);
        // The length uses the position after the start flag and adds 4 for the length short itself
        // and the end flag, giving the full block size; e.g. a 10-byte info text gives
        // 16+8+8+8+8+10+2 = 60, written as 64. The MD5 slot is read back as 16 bytes, so imageMd5
        // must be a 16-character ASCII string.
        writer.writeString(imageMd5).writeLong(timestamp).writeDouble(longitude).writeDouble(latitude)
                .writeString(signature)
                .writeString(pictureInfo)
                .writeShort(startFlag)
                .writeShort((short) (writer.getPosition() + 4))//最后两个字节相加为信息块的长度
                .writeShort(endFlag);

        return writer.toByteArray();
    }

    public String getPictureInfo() {
        return pictureInfo;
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

    public String getSignature() {
        return signature;
    }

    public String getImageMd5() {
        return imageMd5;
    }

    public short getBlockLength() {
        return blockLength;
    }

    public short getStartFlag() {
        return startFlag;
    }

    //补充传入的位置信息
    private void applyLocation(Location lastMaplibLocation) {
        // Without a location the coordinates become 0,0 and the time is the current clock; with
        // one, the fix time passed through TimeUtils.alignToToday is used.
        if (lastMaplibLocation != null) {
            latitude = lastMaplibLocation.getLatitude();
            longitude = lastMaplibLocation.getLongitude();

            timestamp = TimeUtils.alignToToday(lastMaplibLocation.getTime());
        } else {
            latitude = 0.0;
            longitude = 0.0;
            timestamp = System.currentTimeMillis();
        }
    }

    public PhotoMetadata(Location lastMaplibLocation, String imageMd5, String pictureInfo) {
        applyLocation(lastMaplibLocation);
        this.imageMd5 = imageMd5;
        this.pictureInfo = pictureInfo;
    }

    public PhotoMetadata(short start, short end, String signature, double latitude, double longitude, long timestamp, String imageMd5, String pictureInfo) {
        startFlag = start;
        endFlag = end;
        this.signature = signature;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = timestamp;
        this.imageMd5 = imageMd5;
        this.pictureInfo = pictureInfo;
        // The length is recomputed from the info text's character count plus the 54 fixed bytes,
        // not taken from the stored length short.
        blockLength = (short) (this.pictureInfo.length() + 54);
    }

    public static PhotoMetadata fromBytes(byte[] infoBytes) {
        ByteReader reader = new ByteReader(infoBytes);
        String imageMd5 = reader.readString(16);
        long timestamp = reader.readLong();
        double longitude = reader.readDouble();
        double latitude = reader.readDouble();
        String signature = reader.readString(8);
        // The info text width is everything outside the fixed 54 bytes; e.g. a 64-byte block
        // yields 10 bytes of info.
        String pictureInfo = reader.readString(infoBytes.length - 54);
        short start = reader.readShort();
        // Skips the stored length short, since the constructor recomputes the length.
        reader.readShort();
        short end = reader.readShort();
        PhotoMetadata block = new PhotoMetadata(
                start
                , end
                , signature
                , latitude
                , longitude
                , timestamp
                , imageMd5
                , pictureInfo
        );
        return block;
    }

    public static class ByteReader {
        private byte[] buffer;
        private int position = 0;

        public ByteReader(byte[] buffer) {
            this.buffer = buffer;
        }

        /**
         * Reads strictly forward from position; going past the buffer end throws
         * ArrayIndexOutOfBoundsException, which is why callers check for at least 54 bytes first.
         */
        private byte[] readBytes(int length) {
            byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++) {
                bytes[i] = buffer[position++];
            }
            return bytes;
        }

        public String readString(int length) {
            // Decodes with the platform default charset, the same one writeString uses through
            // getBytes.
            return new String(readBytes(length));
        }

        public short readShort() {
            return ByteCodec.bytesToShort(readBytes(2));
        }

        public double readDouble() {
            return ByteCodec.bytesToDouble(readBytes(8));
        }

        public long readLong() {
            return ByteCodec.bytesToLong(readBytes(8));
        }
    }

    /**
     * Inner, non-static class, so an instance exists only through a PhotoMetadata, as in toBytes.
     */
    public class ByteWriter {
        private byte[] buffer;
        private int position = 0;

        public int getPosition() {
            return position;
        }

        public byte[] toByteArray() {
            byte[] result = buffer;
            // Returns the backing array itself when it is exactly full, otherwise a copy cut to
            // position; e.g. 64 bytes written into 500 give a 64-byte array.
            if (position < result.length) {
                result = Arrays.copyOf(buffer, position);
            }
            return result;
        }

        public ByteWriter(int capacity) {
            buffer = new byte[capacity];
        }

        public ByteWriter writeShort(short value) {
            writeBytes(ByteCodec.shortToBytes(value));
            return this;
        }

        public ByteWriter writeLong(long value) {
            writeBytes(ByteCodec.longToBytes(value));
            return this;
        }

        public ByteWriter writeDouble(double value) {
            writeBytes(ByteCodec.doubleToBytes(value));
            return this;
        }

        public ByteWriter writeString(String value) {
            // A null string is written as the four bytes of "null", which shifts every later field
            // for a fixed-width reader.
            writeBytes((value == null ? "null" : value).getBytes());
            return this;
        }

        public ByteWriter writeBytes(byte[] value) {
            if (value != null) {
                int valueLength = value.length;
                ensureCapacity(position + valueLength);
                for (int j = 0; j < valueLength; j++) {
                    buffer[position++] = value[j];
                }
            }
            return this;
        }

        void ensureCapacity(int capacity) {
            if (capacity > buffer.length) {
                // Grows to at least the needed size and by no less than 100 bytes, e.g. a full
                // 500-byte buffer needing 30 more becomes 600; a null array writes nothing.
                int newCapacity = Math.max(capacity, buffer.length + 100);
                buffer = Arrays.copyOf(buffer, newCapacity);
            }
        }
    }
}
