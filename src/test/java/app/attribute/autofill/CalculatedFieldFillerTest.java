/*
 * Checks that CalculatedFieldFiller applies the two field-calculation bindings added to layer XB
 * in the order they were added, with the second binding reading the value the first one wrote.
 */
package app.attribute.autofill;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.ProjectDbFixture;
import com.draderio.layer.config.TableDefinition;
import com.draderio.rules.model.FieldCalcSource;
import com.draderio.rules.model.ValueBinding;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Field-calculation bindings of the layer config fill a row's fields. */
@RunWith(RobolectricTestRunner.class)
public class CalculatedFieldFillerTest {

    @Test
    public void expressionAndFieldListFillInOrder() {
        Context context = RuntimeEnvironment.getApplication();
        ProjectDbFixture.openFixture(context);
        TableDefinition xb = DataManager.getInstance().getLayerByName("XB");
        // an expression with [field] references, then a plain field list that reads the value just written
        xb.getTableInfo().addAutoFillField(new ValueBinding("DL", 3, new FieldCalcSource(1, "XBH,MJ", "[XBH]-[MJ]")));
        // The second binding has no expression, so the listed fields are joined with no separator:
        // XBH 001 followed by the new DL 001-2.5 gives 001001-2.5. That result depends on DL being
        // written first.
        xb.getTableInfo().addAutoFillField(new ValueBinding("XBH", 3, new FieldCalcSource(1, "XBH,DL", "")));
        DataRow row = xb.queryWhere("*", "XBH='001'").getRow(0);

        new CalculatedFieldFiller().autoFill(null, xb, Arrays.asList(row));

        assertEquals("001-2.5", row.getString("DL"));
        assertEquals("001001-2.5", row.getString("XBH"));
    }
}
