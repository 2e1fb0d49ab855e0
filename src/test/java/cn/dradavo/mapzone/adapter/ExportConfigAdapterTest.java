package cn.dradavo.mapzone.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.CheckBox;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.bean.ExportDataConfigBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Data-config export job: only parts that exist in the project can be chosen, and unticked parts are left out. */
@RunWith(RobolectricTestRunner.class)
public class ExportConfigAdapterTest {

    @Test
    public void exportsTickedExistingParts() {
        ArrayList<ExportDataConfigBean> items = new ArrayList<>();
        items.add(new ExportDataConfigBean("地图文档", true));
        items.add(new ExportDataConfigBean("字典", false));
        items.add(new ExportDataConfigBean("表单", true));
        ExportConfigAdapter adapter = new ExportConfigAdapter(RuntimeEnvironment.getApplication(), items);

        CheckBox missing = adapter.getView(1, null, null).findViewById(R.id.cb_export_config_item);
        assertFalse(missing.isEnabled());
        assertFalse(missing.isChecked());
        assertEquals(2, adapter.getSelectedItems().size());

        View form = adapter.getView(2, null, null);
        ((CheckBox) form.findViewById(R.id.cb_export_config_item)).setChecked(false);
        assertEquals(1, adapter.getSelectedItems().size());
        assertEquals("地图文档", adapter.getSelectedItems().get(0).getExportName());
    }
}
