package cn.dradavo.mapzone.fragment.edit;

import static org.junit.Assert.assertEquals;

import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.ProjectDbFixture;
import com.draderio.rules.model.ValueGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Inherited fields of a new record come from the row with the highest sequence number in its group. */
@RunWith(RobolectricTestRunner.class)
public class FieldValueCopierTest {

    @Test
    public void copiesFieldsOfTheLatestRowInTheSameGroupOnly() {
        ProjectDbFixture.openFixture(RuntimeEnvironment.getApplication());
        ValueGroup group = new ValueGroup();
        group.setName("XBH");   // sequence field
        group.setKey("DL");     // group field
        group.setValues(Arrays.asList("MJ", "NO_SUCH_FIELD"));

        DataRow item = new DataRow("XB");
        item.setValue("DL", "031");
        FieldValueCopier.copyMaxValueFields(item, group);
        assertEquals("1.0", item.getString("MJ"));

        // a group with no rows leaves the record unchanged
        DataRow other = new DataRow("XB");
        other.setValue("DL", "999");
        FieldValueCopier.copyMaxValueFields(other, group);
        assertEquals("", other.getString("MJ"));
    }
}
