/*
 * Tests the feature form on the main screen set up by MainScreenTestBase. Each test taps a map
 * point, presses 属性 on the bottom bar and starts the form activity: DetailsActivity, or
 * CommonFormActivity when a form file is present. Some tests first write a form JSON into the
 * project's 表单 folder or run CODE_LIST_AND_CHILD_TABLE on the project database. They then reopen
 * the project through ProjectSwitcher and wait until the change is loaded. Saved values are read
 * back from the database with value(row, field), and valueOf finds the cell beside a label.
 */
package cn.dradavo.mapzone.activity;

import static cn.dradavo.mapzone.MapProjectFixture.start;
import static cn.dradavo.mapzone.MapProjectFixture.tap;
import static cn.dradavo.mapzone.MapProjectFixture.value;
import static cn.dradavo.mapzone.MapProjectFixture.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradavo.mapzone.MapProjectFixture;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.common.CommonFormActivity;
import cn.dradavo.mapzone.helper2.ProjectSwitcher;

import com.draderio.layer.config.DataManager;
import com.calvira.dradavo.util.MapSettings;
import com.lorvetec.common.data.FormConfigManager;
import com.lorvetec.common.formview.view.AdjunctView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** 属性 on a tapped feature opens its form, which shows the fields and saves a typed value to the row. */
@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest extends MainScreenTestBase {

    @Test
    public void formShowsTheFieldsAndSavesATypedValue() throws Exception {
        // This point selects square 003, the row the assertions read.
        tapMap(116.414, 39.904);
        tap(withText(bottomBar().getView(), "属性"));
        DetailsActivity form = start(DetailsActivity.class);

        View body = form.findViewById(R.id.auto_from_view);
        // Labels and values joined by ';' in screen order, with the system labels MZAREA and
        // MZLENGTH taken out. 地类 has no value yet, so 面积 follows it directly.
        assertEquals("小班号;003;地类;面积;0.5;", MapProjectFixture.texts(body).replace("MZAREA;MZLENGTH;", ""));
        TextView label = (TextView) withText(body, "地类");
        // The label's text must not be drawn in its own background colour.
        assertNotEquals(((ColorDrawable) label.getBackground()).getColor(), label.getCurrentTextColor());
        // Tapping the value cell of 地类 opens the text panel dialog used below.
        tap(valueOf(body, "地类"));

        Dialog panel = ShadowDialog.getLatestDialog();
        ((EditText) panel.findViewById(R.id.et_content_text_panel_layout)).setText("021");
        tap(withText(panel.getWindow().getDecorView(), "确定"));
        // Pressing 确定 on the panel writes the typed code to row 3's DL column.
        assertEquals("021", value("3", "DL"));
    }

    @Test
    public void formBorderGrowsBackWithTheForm() throws Exception {
        tapMap(116.414, 39.904);
        tap(withText(bottomBar().getView(), "属性"));
        View body = start(DetailsActivity.class).findViewById(R.id.auto_from_view);

        // the soft keyboard opens and closes: the form is drawn at half its height, then at its height again
        int bottom = body.getBottom();
        // Lays the form out at half its height and draws it once, as when the soft keyboard is
        // open.
        body.layout(body.getLeft(), body.getTop(), body.getRight(), bottom - body.getHeight() / 2);
        body.draw(new Canvas(Bitmap.createBitmap(body.getWidth(), body.getHeight(), Bitmap.Config.ARGB_8888)));
        body.layout(body.getLeft(), body.getTop(), body.getRight(), bottom);
        List<RectF> drawn = new ArrayList<>();
        // The Canvas records a copy of each rectangle drawn; a copy is kept because the caller may
        // reuse the RectF.
        body.draw(new Canvas(Bitmap.createBitmap(body.getWidth(), body.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                drawn.add(new RectF(rect));
            }
        });
        RectF border = drawn.get(0);
        // The border's bottom inset must equal its top inset at full height. For a height of 800
        // and a top of 4, the bottom must be 796, not a value left from the half-height draw.
        assertEquals(body.getHeight() - border.top, border.bottom, 0f);
    }

    @Test
    public void multipleChoiceFieldKeepsItsPickWhenOneIsAdded() throws Exception {
        // the project's form folder holds a form for XB whose 地类 takes several codes of the code list 地类
        File forms = new File(new File(project.mzmap).getParentFile(), "表单");
        forms.mkdirs();
        Files.write(new File(forms, "XB.json").toPath(), ("{\"version\":4,\"form_id\":\"XB\",\"form_name\":\"小班\",\"views\":["
                + "{\"type\":\"multi_choice\",\"title\":\"地类\",\"data_key\":\"DL\"}]}").getBytes(StandardCharsets.UTF_8));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DataManager.getInstance().getDbPath(), null, 0);
        // Only the first two statements are run here: the dictionary rows and the link from field
        // dl to the 地类 code list.
        db.execSQL(CODE_LIST_AND_CHILD_TABLE[0]);
        db.execSQL(CODE_LIST_AND_CHILD_TABLE[1]);
        db.close();
        ProjectSwitcher.sendOpenBroadcast(main, project.mzmap, false);
        // The reopen is asynchronous; the test waits until the form for XB is registered.
        NewProject.await("the form loaded", () -> FormConfigManager.getInstance().findForm("XB") != null);
        // This point selects square 001, whose DL holds 011.
        tapMap(116.394, 39.904);
        tap(withText(bottomBar().getView(), "属性"));
        CommonFormActivity form = start(CommonFormActivity.class);

        // square 001 holds 011; the user adds 031 to it
        tap(withText(form.getWindow().getDecorView(), "乔木林地"));
        View panel = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tap(withText(panel, "灌木林地"));
        tap(withText(panel, "确定"));
        // The two picks are stored comma-joined, the existing code first.
        assertEquals("011,031", value("1", "DL"));
    }

    @Test
    public void attachmentViewCellOfAFormIsKept() throws Exception {
        File forms = new File(new File(project.mzmap).getParentFile(), "表单");
        forms.mkdirs();
        Files.write(new File(forms, "XB.json").toPath(), ("{\"version\":4,\"form_id\":\"XB\",\"form_name\":\"小班\",\"views\":["
                + "{\"type\":\"adjunct_view\",\"title\":\"照片\",\"data_key\":\"ZP\"}]}").getBytes(StandardCharsets.UTF_8));
        // Reopens the project so the new form file is read.
        ProjectSwitcher.sendOpenBroadcast(main, project.mzmap, false);
        NewProject.await("the form loaded", () -> FormConfigManager.getInstance().findForm("XB") != null);
        // The form keeps exactly its one view, the adjunct_view cell.
        assertEquals(1, FormConfigManager.getInstance().findForm("XB").getListCells().size());

        // square 001 has a photo in its folder, and the app no attachment server: its form's attachment cell lists it
        File photo = new File(MapSettings.getInstanceNoContext().getPhotoDir(value("1", "MZGUID"), "XB"), "照片_1.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{1});
        tapMap(116.394, 39.904);
        tap(withText(bottomBar().getView(), "属性"));
        View cell = withText(start(CommonFormActivity.class).getWindow().getDecorView(), "照片");
        // Walks up from the title text until an AdjunctView is reached or the parent is no longer
        // a View.
        while (!(cell instanceof AdjunctView) && cell.getParent() instanceof View) {
            cell = (View) cell.getParent();
        }
        assertTrue("照片 shows as an attachment cell", cell instanceof AdjunctView);
        View attachments = cell;
        // The attachment cell shows its count, (1), once it has listed the folder.
        NewProject.await("the photo listed", () -> withText(attachments, "(1)") != null);
    }

    /** the project as a data package configures it: 地类 a code list, a child table 每木 (MM) joined by 小班号
     * with its code list 树种 */
    private static final String[] CODE_LIST_AND_CHILD_TABLE = {
            "INSERT INTO FL_SYS_BACKUPDICTS(I_PARID,C_CODE,C_DESCRIBE,I_JB,I_ISUSED,I_ISEDIT,I_BH,C_DOMAINNAME)"
                    + " VALUES(0,'011','乔木林地',1,1,1,1,'地类'),(0,'031','灌木林地',1,1,1,2,'地类'),(0,'110','马尾松',1,1,1,1,'树种')",
            "UPDATE FL_SYS_TABLEMETADATA SET S_CODETABLEPK='FL_SYS_BACKUPDICTS',S_CODETABLEWHERE='[C_DOMAINNAME]=''地类''' WHERE S_FIELDNAME='dl'",
            "CREATE TABLE MM(PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, MZGUID TEXT, XBH TEXT, SZ TEXT)",
            "INSERT INTO FL_SYS_DATAREG(OBJECTID,I_VERSION,S_TABLEID,S_TABLENAME,S_CONNECTIONID,S_TABLEALIASNAME) VALUES(3,1,'MM','MM','','每木')",
            "INSERT INTO FL_SYS_TABLE(I_VERSION,S_TABLEID,S_TABLEALIASNAME,I_TABLETYPE) VALUES(1,'MM','每木',0)",
            "INSERT INTO FL_SYS_TABLEMETADATA(S_TABLEID,I_FIELDID,S_FIELDNAME,S_FIELDALIASNAME,S_DATATYPE,I_MAXLEN,S_CANSHOW)"
                    + " VALUES('MM',1,'XBH','小班号','STRING',12,'1'),('MM',2,'SZ','树种','STRING',12,'1')",
            "UPDATE FL_SYS_TABLEMETADATA SET S_CODETABLEPK='FL_SYS_BACKUPDICTS',S_CODETABLEWHERE='[C_DOMAINNAME]=''树种''' WHERE S_FIELDNAME='SZ'",
            "CREATE TABLE FL_SYS_TABLERELATION(S_RELATIONID TEXT, S_RELATIONNAME TEXT, S_LEFTTABLEID TEXT, S_RIGHTTABLEID TEXT,"
                    + " S_RELATIONFIELDS TEXT, S_RELATIONTYPE TEXT)",
            "INSERT INTO FL_SYS_TABLERELATION VALUES('R1','小班-每木','XB','MM','XBH=XBH','1')",
    };

    @Test
    public void codeListKeypadAndChildRowReachTheProject() throws Exception {
        DetailsActivity form = openFormWithChildTable();
        View body = form.findViewById(R.id.auto_from_view);

        tap(valueOf(body, "地类"));
        ListView codes = form.findViewById(R.id.lv_dic_items_tree_dictionary);
        // The list row shows code and description, but only the code is saved.
        tap(withText(codes, "011-乔木林地")); // a row on screen
        assertEquals("011", value("3", "DL"));

        tap(valueOf(body, "面积"));
        // The keypad buttons share a parent with the number panel's display, so the search starts
        // there.
        View keypad = (View) form.findViewById(R.id.tv_input_view_number_panel).getParent();
        // Typing 2, ., 7, 5 and then 确定 must save 2.75; the 面积 label is stored in column MIAN_JI.
        for (String key : new String[]{"2", ".", "7", "5", "确定"}) {
            tap(withText(keypad, key));
        }
        assertEquals("2.75", value("3", "MIAN_JI"));

        tap(withText(form.findViewById(R.id.menu_bar_activity_base), "每木"));
        // 添加 inserts an MM row whose XBH is copied from square 003 through the relation XBH=XBH.
        tap(withText(form.findViewById(R.id.layout_sidebar_form_layer), "添加"));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DataManager.getInstance().getDbPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "MM", "XBH='003'"));
        db.close();
        View childForm = form.findViewById(R.id.fl_layout_sidebar_form_child).findViewById(R.id.auto_from_view);
        // The new child row shows its inherited 小班号 and an empty 树种.
        assertEquals("小班号;003;树种;", MapProjectFixture.texts(childForm));

        // the child row's 树种 code list shows its rows above its keypad, in the child form's part of the screen
        tap(valueOf(childForm, "树种"));
        // The code list is searched only inside the child form's part of the screen.
        codes = form.findViewById(R.id.fl_layout_sidebar_form_child).findViewById(R.id.lv_dic_items_tree_dictionary);
        View species = (View) withText(codes, "110-马尾松").getParent();
        // The row's bottom must fall within the list's height, so the row is on screen and not
        // hidden under the keypad.
        assertTrue(species.getHeight() + " px row in a " + codes.getHeight() + " px list", species.getBottom() <= codes.getHeight());
        tap(species);
        // After the tap, the cell shows the chosen entry as code-description.
        assertEquals("110-马尾松;", MapProjectFixture.texts(valueOf(childForm, "树种")));
    }

    @Test
    public void childRowAddedFromItsListTakesTheUsersTouch() throws Exception {
        DetailsActivity form = openFormWithChildTable();
        tap(withText(form.findViewById(R.id.menu_bar_activity_base), "每木"));
        tap(withText(form.findViewById(R.id.layout_sidebar_form_layer), "添加"));

        // the editable form's new child row: a finger on its 树种 opens the code list
        View childPart = form.findViewById(R.id.fl_layout_sidebar_form_child);
        View species = valueOf(childPart.findViewById(R.id.auto_from_view), "树种");
        int[] at = new int[2];
        species.getLocationInWindow(at);
        // Aims at the centre of the 树种 cell in window coordinates.
        float x = at[0] + species.getWidth() / 2f;
        float y = at[1] + species.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        View window = form.getWindow().getDecorView();
        // The touch goes to the window's root view rather than to the cell, so the events are
        // routed the way a finger's would be.
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        // The tap must open the code list inside the child part and show 马尾松.
        NewProject.await("the code list", () -> childPart.findViewById(R.id.lv_dic_items_tree_dictionary) != null
                && withText(childPart.findViewById(R.id.lv_dic_items_tree_dictionary), "110-马尾松") != null);
    }

    /** the code list and the child table 每木 put into the project, which opens again; 属性 on square 003 opens its form */
    private DetailsActivity openFormWithChildTable() throws Exception {
        String zdb = DataManager.getInstance().getDbPath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(zdb, null, 0);
        // Runs every statement in order. The child table MM and its registration must exist before
        // the relation row points at it.
        for (String sql : CODE_LIST_AND_CHILD_TABLE) {
            db.execSQL(sql);
        }
        db.close();
        ProjectSwitcher.sendOpenBroadcast(main, project.mzmap, false);
        // Waits until the reopened project knows the layer MM.
        NewProject.await("the project open again", () -> DataManager.getInstance().getLayerByName("MM") != null);
        // Square 003, the row the child rows join to by 小班号.
        tapMap(116.414, 39.904);
        tap(withText(bottomBar().getView(), "属性"));
        return start(DetailsActivity.class);
    }

    /** the value cell beside a field's label */
    private static View valueOf(View form, String label) {
        View cell = withText(form, label);
        ViewGroup row = (ViewGroup) cell.getParent();
        // The value cell is the next sibling of the label in its row. When the label is the last
        // child, getChildAt returns null.
        return row.getChildAt(row.indexOfChild(cell) + 1);
    }
}
