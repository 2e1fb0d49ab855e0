/*
 * Builds the adapter on two saved points with mode 1 and reads each row's top and bottom texts,
 * then calls setData with mode 3 and checks the plane X/Y output.
 */
package cn.dradavo.mapzone.adapter;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Coordinate location job: saved points are listed as longitude/latitude or as plane X/Y. */
@RunWith(RobolectricTestRunner.class)
public class CoordinateHistoryAdapterTest {

    /**
     * Inflates a row with no recycled view and no parent and returns its two texts as {top,
     * bottom}.
     */
    private static String[] texts(CoordinateHistoryAdapter adapter, int position) {
        View row = adapter.getView(position, null, null);
        return new String[]{((TextView) row.findViewById(R.id.history_gv_top)).getText().toString(),
                ((TextView) row.findViewById(R.id.history_gv_bottom)).getText().toString()};
    }

    @Test
    public void showsGeographicAndPlaneHistory() {
        CoordinateHistoryAdapter adapter = new CoordinateHistoryAdapter(RuntimeEnvironment.getApplication(),
                new String[]{"116°30′0″,39°54′27″", "116.5,39.9"}, 1);
        assertEquals(2, adapter.getCount());
        String[] dms = texts(adapter, 0);
        assertEquals("经度:116°30′0″", dms[0]);
        assertEquals("纬度:39°54′27″", dms[1]);

        adapter.setData(new String[]{"500000.126,4400000.5"}, 3);
        String[] xy = texts(adapter, 0);
        // 500000.126 rounds to 500000.13, and 4400000.5 is padded to 4400000.50, so mode 3 shows
        // two decimals.
        assertEquals("X:500000.13", xy[0]);
        assertEquals("Y:4400000.50", xy[1]);
    }
}
