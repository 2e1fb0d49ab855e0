package cn.dradavo.mapzone.activity;

import static cn.dradavo.mapzone.MapProjectFixture.start;
import static cn.dradavo.mapzone.MapProjectFixture.tap;
import static cn.dradavo.mapzone.MapProjectFixture.value;
import static cn.dradavo.mapzone.MapProjectFixture.withText;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.dradavo.mapzone.MapProjectFixture;
import cn.dradavo.mapzone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 18: 属性 on a tapped feature opens its form, which shows the fields and saves a typed value to the row. */
@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest extends MainScreenTestBase {

    @Test
    public void formShowsTheFieldsAndSavesATypedValue() throws Exception {
        tapMap(116.414, 39.904);
        tap(withText(bottomBar().getView(), "属性"));
        DetailsActivity form = start(DetailsActivity.class);

        View body = form.findViewById(R.id.auto_from_view);
        assertEquals("小班号;003;地类;面积;0.5;", MapProjectFixture.texts(body).replace("MZAREA;MZLENGTH;", ""));
        View label = withText(body, "地类");
        ViewGroup row = (ViewGroup) label.getParent();
        tap(row.getChildAt(row.indexOfChild(label) + 1));

        Dialog panel = ShadowDialog.getLatestDialog();
        ((EditText) panel.findViewById(R.id.et_content_text_panel_layout)).setText("021");
        tap(withText(panel.getWindow().getDecorView(), "确定"));
        assertEquals("021", value("3", "DL"));
    }
}
