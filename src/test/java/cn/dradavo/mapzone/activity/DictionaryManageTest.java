/*
 * Robolectric tests that drive the dictionary manager screens through their views and then check
 * the project's FL_SYS_BACKUPDICTS table with page.rows. The helpers find views by their text or
 * tag and click them with NewProject.click. They read whichever dialog ShadowDialog saw last, so
 * each one must run right after the click that opens its dialog. Each test opens the project 林场
 * into page, and close() shuts it after the test.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import cn.dradavo.mapzone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * On 字典管理 a dictionary 树种 is added with two items, and dictionary 地类 is imported from another project's
 * database.
 */
@RunWith(RobolectricTestRunner.class)
public class DictionaryManageTest {
    /**
     * Set at the start of each test and closed by close() once the test ends.
     */
    private ProjectPage page;

    @After
    public void close() {
        page.close();
    }

    /** the title bar's icon menu (更多) */
    private static View iconMenu(View v) {
        // Depth-first search in child order: the first ImageButton whose tag's class has the
        // simple name ViewItem wins. It returns null when no view in the tree matches.
        if (v instanceof ImageButton && v.getTag() != null && v.getTag().getClass().getSimpleName().equals("ViewItem")) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = iconMenu(((ViewGroup) v).getChildAt(i));
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    private static void addItem(View screen, String button, String code, String name) throws Exception {
        NewProject.click(NewProject.find(screen, button));
        fill(code, name);
    }

    private static void fill(String code, String name) throws Exception {
        // Takes the most recent dialog, so it must follow the click that opened the code and name
        // dialog, either a button in addItem or a row menu entry in the second test.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.et_code_value)).setText(code);
        ((EditText) dialog.findViewById(R.id.et_name_value)).setText(name);
        NewProject.click(NewProject.find(dialog, "确定"));
    }

    /** 添加字典 from the manager's menu with the name given, then the new dictionary opened */
    private static View addDictionary(View screen, String name) throws Exception {
        NewProject.click(iconMenu(screen));
        NewProject.click(NewProject.top("添加字典"));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.singleline_edittext_et)).setText(name);
        NewProject.click(NewProject.find(dialog, "确定"));
        // Once the dialog closes, the tap on the new name in the manager's list opens
        // DictionaryActivity, and that screen's decor view is returned.
        NewProject.click(NewProject.find(screen, name));
        return NewProject.next(DictionaryActivity.class).get().getWindow().getDecorView();
    }

    /** the menu button of the item's row, then an entry of its menu */
    private static void rowMenu(View screen, String item, String entry) throws Exception {
        View row = NewProject.find(screen, item);
        // Climbs from the matched text to the row that is a direct child of the ListView, so the
        // menu button is looked up in that row and not in another row.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        NewProject.click(row.findViewById(R.id.fl_btn_menu_tree_dic_item));
        NewProject.click(NewProject.top(entry));
    }

    @Test
    public void addsADictionaryAndImportsAnother() throws Exception {
        page = ProjectPage.open("林场");
        // 标准字典.zdb, the one to be picked, in a folder of several dictionary databases
        File folder = new File(Environment.getExternalStorageDirectory(), "字典");
        folder.mkdirs();
        // Each pair is a file name and a VALUES tuple. Only 标准字典.zdb holds 地类 rows; the other two
        // hold 起源 and 林种, which the last assertion expects not to be imported.
        String[][] databases = {{"省级字典.zdb", "(101,0,'011','起源一',1,1,1,1,'起源')"},
                {"标准字典.zdb", "(101,0,'011','乔木林地',1,1,1,1,'地类'),(102,0,'031','灌木林地',1,1,1,2,'地类')"},
                {"县级字典.zdb", "(101,0,'011','林种一',1,1,1,1,'林种')"}};
        for (String[] d : databases) {
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(folder, d[0]), null);
            // Every file gets the same table and columns that the project's table is later queried
            // by.
            db.execSQL("CREATE TABLE FL_SYS_BACKUPDICTS(I_ID INTEGER PRIMARY KEY AUTOINCREMENT, I_PARID BIGINT, C_CODE TEXT,"
                    + " C_DESCRIBE TEXT, I_JB INT, I_ISUSED SMALLINT, I_ISEDIT SMALLINT, I_BH INT, C_DOMAINNAME TEXT)");
            db.execSQL("INSERT INTO FL_SYS_BACKUPDICTS VALUES" + d[1]);
            db.close();
        }

        DictionaryManagerActivity manager = page.tool("字典管理", DictionaryManagerActivity.class).get();
        View screen = manager.getWindow().getDecorView();
        View dictionary = addDictionary(screen, "树种");
        addItem(dictionary, "添加子类", "01", "马尾松");
        // The new item 01 is tapped before 添加同类, and 02 is then expected in the same list.
        NewProject.click(NewProject.find(dictionary, "01-马尾松"));
        addItem(dictionary, "添加同类", "02", "杉木");
        NewProject.find(dictionary, "02-杉木");
        // The expected string ends each row with ';' and separates its columns with ','. For
        // example, two rows give "01,马尾松;02,杉木;".
        assertEquals("01,马尾松;02,杉木;", page.rows("SELECT C_CODE, C_DESCRIBE FROM FL_SYS_BACKUPDICTS WHERE C_DOMAINNAME='树种'"));

        NewProject.click(iconMenu(screen));
        NewProject.click(NewProject.top("导入字典"));
        View files = NewProject.next(OpenZdbActivity.class).get().getWindow().getDecorView();
        // The folder is opened first, then the file inside it is picked.
        ProjectPage.pickFile(files, "字典");
        ProjectPage.pickFile(files, "标准字典.zdb");
        View choose = NewProject.next(ImportDictionaryActivity.class).get().getWindow().getDecorView();
        NewProject.click(NewProject.find(choose, "全选"));
        NewProject.click(NewProject.find(choose, "导入"));
        assertEquals("字典导入成功", ProjectPage.toast("字典导入成功"));
        assertEquals("011,乔木林地;031,灌木林地;",
                page.rows("SELECT C_CODE, C_DESCRIBE FROM FL_SYS_BACKUPDICTS WHERE C_DOMAINNAME='地类'"));
        // An empty string means no 起源 or 林种 rows came in from the two databases that were not
        // picked.
        assertEquals("", page.rows("SELECT C_CODE FROM FL_SYS_BACKUPDICTS WHERE C_DOMAINNAME IN ('起源','林种')"));
    }

    @Test
    public void deletingAnItemRemovesItsWholeBranch() throws Exception {
        page = ProjectPage.open("林场");
        View screen = page.tool("字典管理", DictionaryManagerActivity.class).get().getWindow().getDecorView();
        View dictionary = addDictionary(screen, "树种");
        addItem(dictionary, "添加子类", "01", "松类");
        // The entry text is matched as it stands, spaces included.
        rowMenu(dictionary, "01-松类", "添 加 子类");
        fill("0101", "马尾松");
        // the new child's row shows once 松类 is tapped closed and open again
        NewProject.click(NewProject.find(dictionary, "01-松类"));
        NewProject.click(NewProject.find(dictionary, "01-松类"));
        rowMenu(dictionary, "0101-马尾松", "添 加 子类");
        fill("010101", "马尾松幼林");
        // ORDER BY C_CODE fixes the order, so the three levels read 01;0101;010101;.
        assertEquals("01;0101;010101;", page.rows("SELECT C_CODE FROM FL_SYS_BACKUPDICTS WHERE C_DOMAINNAME='树种' ORDER BY C_CODE"));

        // 删除 on 松类, confirmed: its children and their children go with it
        rowMenu(dictionary, "01-松类", "删 除");
        // Confirms deletion in the dialog that 删 除 opened; the empty result below shows that 0101
        // and 010101 went with 01.
        NewProject.click(NewProject.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定"));
        assertEquals("", page.rows("SELECT C_CODE FROM FL_SYS_BACKUPDICTS WHERE C_DOMAINNAME='树种'"));
    }
}
