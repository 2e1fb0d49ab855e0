package cn.dradavo.mapzone.groupingstatistics;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draderio.layer.config.ProjectDbFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** Grouping statistics job: areas are summed per land class and plot, with a subtotal row per land class and a total row. */
@RunWith(RobolectricTestRunner.class)
public class GroupingSqlBuilderTest {

    @Test
    public void sumsPerGroupWithSubtotals() {
        Context context = RuntimeEnvironment.getApplication();
        String path = ProjectDbFixture.openFixture(context);
        GroupingSqlBuilder builder = new GroupingSqlBuilder("XB", new ArrayList<>(Arrays.asList("DL", "XBH")),
                new ArrayList<>(Arrays.asList("MJ")), "", true);

        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery(builder.buildSummarySql(), null);
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            rows.append(cursor.getString(0)).append('/').append(cursor.getString(1)).append('=').append(cursor.getDouble(2)).append(';');
        }
        cursor.close();
        db.close();
        assertEquals("/003=0.5;/合计=0.5;011/001=2.5;011/合计=2.5;031/002=1.0;031/合计=1.0;合计/合计=4.0;", rows.toString());
    }
}
