package com.lorvetec.common.model;

import static org.junit.Assert.assertEquals;

import com.lorvetec.common.form2.AssetReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Form records read fields case-insensitively; coordinates and numbers are shown as the form formats them. */
@RunWith(RobolectricTestRunner.class)
public class JsonRecordTest {

    @Test
    public void readsFieldsWhateverTheirCase() {
        JsonRecord record = new JsonRecord("{\"XBH\":\"0012\",\"Sub\":{\"MJ\":1.5}}");
        assertEquals("0012", record.getValue("xbh"));
        assertEquals("0012", record.getValue(" Xbh "));
        assertEquals("{\"mj\":1.5}", record.getValue("SUB"));
        assertEquals("", record.getValue("none"));
    }

    @Test
    public void formatsCoordinatesAndNumbers() {
        assertEquals("116°30′36″", AssetReader.toDegreeMinuteSecond(116.51));
        assertEquals("-30°0′0″", AssetReader.toDegreeMinuteSecond(-29.99999999));
        assertEquals("120.5", AssetReader.toPlainString(120.50));
        assertEquals("0.00001", AssetReader.normalizeNumber("1E-5"));
        assertEquals("abc", AssetReader.normalizeNumber(" abc "));
        assertEquals("3.1", AssetReader.formatDecimal(3.14159, 1));
        assertEquals(0, AssetReader.parseColor(""));
        assertEquals(0xFFFF0000, AssetReader.parseColor("#FF0000"));
    }
}
