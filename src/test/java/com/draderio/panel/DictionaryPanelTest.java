package com.draderio.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.draderio.R;
import com.draderio.dictcache.DictTree;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.ProjectDbFixture;
import com.draderio.layer.config.TableDefinition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DictionaryPanelTest {

    @Test
    public void pickingADictionaryItemHandsItsCodeToTheForm() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        ProjectDbFixture.openFixture(activity);
        TableDefinition xb = DataManager.getInstance().getLayerByName("XB");
        FieldDefinition dl = xb.getField("DL");
        DataRow row = xb.queryWhere("*", "XBH='003'").getRow(0);
        DictTree tree = row.getLookupResult(dl);

        final String[] picked = new String[2];
        PanelController controller = new PanelController() {
            public boolean isEnabled() { return false; }
            public void setRange(int previous, int next) { }
            public int getIndex() { return 0; }
            public boolean onValueSelected(String value, String text) { picked[0] = value; picked[1] = text; return false; }
            public boolean onPanelValueWithText(Panel source, String oldValue, String value) { return true; }
            public boolean onPanelValue(Panel source, String value) { return true; }
            public void next() { }
        };
        TextView target = new TextView(activity);
        assertTrue(PanelManager.showPanel(target, dl, "", controller, tree));
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.lv_dic_items_tree_dictionary);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        first.performClick();
        assertEquals("011", picked[0]);
        assertEquals("011-乔木林地", picked[1]);
    }
}
