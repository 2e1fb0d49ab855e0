/*
 * Adds, rejects and deletes 80→WGS84 parameter sets on CoordinateParameterActivity, which the
 * GNSS参数 tool opens. Each test follows the same steps: open the screen's menu, tap 添加, pick
 * position 3 of the source-conversion spinner, then call confirm, which types a name and three
 * shifts and taps 确定. The results are read back in three ways. MapSettings holds the name list
 * under GPSCANSHUSETTINGNAME, each set under "80参数到WGS84,<name>" and the set in use under 80参数.
 * Error toasts report rejected input. The transform between codes 4326 and 4610 shows which shifts
 * are applied.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.dradavo.mapzone.MapProjectFixture;
import cn.dradavo.mapzone.R;

import com.calvira.dradavo.util.MapSettings;

import app.geo.projection.SpatialReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * GNSS参数 (More) takes typed 80→WGS84 parameters under a name; they are saved in the settings under that
 * conversion and listed in its section.
 */
@RunWith(RobolectricTestRunner.class)
public class GnssParameterTest extends MainScreenTestBase {

    @Test
    public void typedParametersAreSavedAndListed() throws Exception {
        tapMoreTool("GNSS参数");
        // The screen that the tool started is taken up, so its menu and list can be driven.
        CoordinateParameterActivity screen = MapProjectFixture.start(CoordinateParameterActivity.class);
        // The menu view registered under the empty key holds 添加.
        MapProjectFixture.tap(screen.getMenuView(""));
        MapProjectFixture.tap(topWindowText("添加"));

        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Spinner source = dialog.findViewById(R.id.sp_source_coordinate);
        // Position 3 is the 80→WGS84 conversion, as the key "80参数到WGS84,县城" checked below shows.
        source.setSelection(3);
        // Settling lets the spinner's selection handling run before the selected view is measured.
        settle();
        // the drop-down shows the type chosen, at its text's width
        TextView chosen = (TextView) source.getSelectedView();
        // The chosen entry must be at least as wide as its text measured with its own paint, so
        // the type name is not cut off.
        assertTrue(chosen.getText() + " at " + chosen.getWidth() + " px", chosen.getWidth() >= chosen.getPaint().measureText(chosen.getText().toString()));
        confirm(dialog, "县城", "-12.5", "30.1", "8");

        MapSettings settings = MapSettings.getInstanceNoContext();
        String names = settings.getStringOrDefault("GPSCANSHUSETTINGNAME", "");
        assertTrue(names, names.contains("80参数到WGS84,县城"));
        String saved = settings.getStoredString("80参数到WGS84,县城");
        // The stored set carries the code 4610 along with the typed dx and dy.
        assertTrue(saved, saved.contains("4610") && saved.contains("-12.5") && saved.contains("30.1"));
        String shown = MapProjectFixture.texts(screen.getWindow().getDecorView());
        // The list groups the set under the section 80-WGS84参数 and shows its name.
        assertTrue(shown, shown.contains("80-WGS84参数") && shown.contains("县城"));
    }

    /** A shift of only a sign or a dot is no number: the dialog asks for the values and stays open, and nothing is saved. */
    @Test
    public void aLoneSignOrDotIsAskedAgain() throws Exception {
        tapMoreTool("GNSS参数");
        CoordinateParameterActivity screen = MapProjectFixture.start(CoordinateParameterActivity.class);
        MapProjectFixture.tap(screen.getMenuView(""));
        MapProjectFixture.tap(topWindowText("添加"));

        Dialog shownDialog = ShadowDialog.getLatestDialog();
        View dialog = shownDialog.getWindow().getDecorView();
        ((Spinner) dialog.findViewById(R.id.sp_source_coordinate)).setSelection(3);
        settle();
        // The dx value is a valid number, but dy "-" and dz "." are not, so the whole set must be
        // refused.
        confirm(dialog, "河谷", "1.5", "-", ".");

        assertEquals("请输入转换所需的值", ShadowToast.getTextOfLatestToast());
        assertTrue(shownDialog.isShowing());
        // getStoredString gives "" for a key that was never written, which shows that nothing was
        // saved.
        assertEquals("", MapSettings.getInstanceNoContext().getStoredString("80参数到WGS84,河谷"));
    }

    /** A second 添加 after a saved one starts with no conversion chosen: saving it unchosen asks for one. */
    @Test
    public void aSecondAddAsksForItsConversionAgain() throws Exception {
        tapMoreTool("GNSS参数");
        CoordinateParameterActivity screen = MapProjectFixture.start(CoordinateParameterActivity.class);
        MapProjectFixture.tap(screen.getMenuView(""));
        MapProjectFixture.tap(topWindowText("添加"));
        View first = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((Spinner) first.findViewById(R.id.sp_source_coordinate)).setSelection(3);
        settle();
        confirm(first, "县城", "-12.5", "30.1", "8");

        MapProjectFixture.tap(screen.getMenuView(""));
        MapProjectFixture.tap(topWindowText("添加"));
        // The second dialog's spinner is left untouched, so no conversion is chosen when it is
        // confirmed.
        Dialog second = ShadowDialog.getLatestDialog();
        settle();
        confirm(second.getWindow().getDecorView(), "河谷", "1.5", "2", "3");

        // The complaint is about the missing coordinate system, not the values, because all three
        // shifts are valid numbers.
        assertEquals("请选择坐标系！", ShadowToast.getTextOfLatestToast());
        assertTrue(second.isShowing());
        assertEquals("", MapSettings.getInstanceNoContext().getStoredString("80参数到WGS84,河谷"));
    }

    /** Deleting a spare 80→WGS84 set leaves the set in use applied: WGS84 to 80 keeps its negated shifts. */
    @Test
    public void deletingASpareSetKeepsTheOneInUse() throws Exception {
        tapMoreTool("GNSS参数");
        CoordinateParameterActivity screen = MapProjectFixture.start(CoordinateParameterActivity.class);
        // Two sets are added: 县城 with dx -12.5 and 河谷 with dx 7, both with dy 30.1 and dz 8.
        for (String[] set : new String[][]{{"县城", "-12.5"}, {"河谷", "7"}}) {
            MapProjectFixture.tap(screen.getMenuView(""));
            MapProjectFixture.tap(topWindowText("添加"));
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            ((Spinner) dialog.findViewById(R.id.sp_source_coordinate)).setSelection(3);
            settle();
            confirm(dialog, set[0], set[1], "30.1", "8");
        }
        // The first set saved becomes the one in use.
        assertEquals("80参数到WGS84,县城", MapSettings.getInstanceNoContext().getStoredString("80参数"));

        // the second row is scrolled into the list's 160dp and its more button tapped
        ListView list = screen.findViewById(R.id.lv_balingcd_transformation);
        // The list is only 160dp tall, so the second row must be scrolled in before its views
        // exist.
        list.setSelection(1);
        settle();
        View row = MapProjectFixture.withText(list, "河谷");
        // The loop climbs from the text view to the row that is a direct child of the list, so the
        // more button is searched for in that row only.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        MapProjectFixture.tap(row.findViewById(R.id.mlist_item_extra));
        MapProjectFixture.popupItem("删除");
        MapProjectFixture.tap(topWindowText("确定"));

        assertEquals("", MapSettings.getInstanceNoContext().getStoredString("80参数到WGS84,河谷"));
        // The set in use is 县城 (dx -12.5, dy 30.1); for WGS84 to 80 the shifts are negated, giving
        // 12.5 and -30.1.
        double[] inUse = SpatialReference.getTransform(SpatialReference.fromCode(4326), SpatialReference.fromCode(4610)).getParameters();
        assertEquals(12.5, inUse[0], 1e-9);
        assertEquals(-30.1, inUse[1], 1e-9);
    }

    /** the parameter's name and its three shifts typed into the dialog, then 确定 */
    private static void confirm(View dialog, String name, String dx, String dy, String dz) throws Exception {
        ((EditText) dialog.findViewById(R.id.et_name_coordinate)).setText(name);
        ((EditText) dialog.findViewById(R.id.et_dx)).setText(dx);
        ((EditText) dialog.findViewById(R.id.et_dy)).setText(dy);
        ((EditText) dialog.findViewById(R.id.et_dz)).setText(dz);
        MapProjectFixture.tap(MapProjectFixture.withText(dialog, "确定"));
    }
}
