/*
 * Checks the advanced query history. Each condition string holds field～value pairs separated by ！,
 * and each is read back as a RangeCode whose first is the first field and whose secondValue is the
 * last value.
 */
package cn.dradavo.mapzone.query;

import static org.junit.Assert.assertEquals;

import cn.dradavo.mapzone.query.range.RangeCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Query job: advanced query conditions are kept as history, newest first, without repeats, at most 10. */
@RunWith(RobolectricTestRunner.class)
public class QueryHistoryTest {

    @Test
    public void keepsNewestTenDistinctConditions() {
        QueryHistory history = QueryHistory.getInstance(RuntimeEnvironment.getApplication());
        history.init("query_history_test");
        // Clearing first keeps entries from earlier runs out of the counts.
        history.clearAdvancedHistory();

        history.addAdvancedItem("XIAN～县！XIANG～乡");
        history.addAdvancedItem("LDLX～林地！YSZ～马尾松");
        // Adding the XIAN condition again keeps only one copy of it, so there are two entries with
        // LDLX first.
        history.addAdvancedItem("XIAN～县！XIANG～乡");
        ArrayList<RangeCode> items = history.getAdvancedHistory();
        assertEquals(2, items.size());
        assertEquals("LDLX", items.get(0).first);
        assertEquals("马尾松", items.get(0).secondValue);
        assertEquals("XIAN", items.get(1).first);

        // Twelve new entries on top of the two make 14. Keeping the newest 10 leaves F11 down to
        // F2 and drops F1, F0, LDLX and XIAN.
        for (int i = 0; i < 12; i++) {
            history.addAdvancedItem("F" + i + "～" + i + "！S～" + i);
        }
        items = history.getAdvancedHistory();
        assertEquals(10, items.size());
        assertEquals("F11", items.get(0).first);
        assertEquals("F2", items.get(9).first);
    }
}
