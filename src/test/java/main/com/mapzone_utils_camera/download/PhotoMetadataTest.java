package main.com.mapzone_utils_camera.download;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 29: the signed block appended to a photo (md5, time, position, info) reads back as written. */
@RunWith(RobolectricTestRunner.class)
public class PhotoMetadataTest {

    @Test
    public void blockReadsBackWhatWasWritten() {
        PhotoMetadata block = new PhotoMetadata((short) 1, (short) 1, "mapzone.", 34.2583, 108.9286,
                1700000000123L, "0123456789abcdef", "{\"Version\":\"1\"}");
        byte[] bytes = block.toBytes();
        assertEquals(54 + 15, bytes.length);

        PhotoMetadata read = PhotoMetadata.fromBytes(bytes);
        assertEquals("0123456789abcdef", read.getImageMd5());
        assertEquals(1700000000123L, read.getTimestamp());
        assertEquals(108.9286, read.getLongitude(), 0);
        assertEquals(34.2583, read.getLatitude(), 0);
        assertEquals("mapzone.", read.getSignature());
        assertEquals("{\"Version\":\"1\"}", read.getPictureInfo());
        assertEquals(1, read.getStartFlag());
        assertEquals(1, read.getEndFlag());
        assertEquals(bytes.length, read.getBlockLength());
    }
}
