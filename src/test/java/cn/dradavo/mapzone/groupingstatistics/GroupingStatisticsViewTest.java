package cn.dradavo.mapzone.groupingstatistics;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draderio.layer.config.ProjectDbFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;

import cn.dradavo.mapzone.R;

/** Statistics job: the view queries the project through its provider and shows one block per land class. */
@RunWith(RobolectricTestRunner.class)
public class GroupingStatisticsViewTest {

    @Test
    public void showsFieldTitlesAndOneBlockPerFirstGroupValue() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProjectDbFixture.openFixture(activity);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        FrameLayout parent = new FrameLayout(activity);
        GroupingStatisticsView view = new GroupingStatisticsView(parent);
        view.loadData(new GroupingSqlBuilder("XB", new ArrayList<>(Arrays.asList("DL", "XBH")),
                new ArrayList<>(Arrays.asList("MJ")), "", true));
        ShadowLooper.idleMainLooper();

        LinearLayout titles = parent.findViewById(R.id.ll_title_grouping_statistics_activity);
        StringBuilder titleText = new StringBuilder();
        for (int i = 0; i < titles.getChildCount(); i++) {
            titleText.append(((TextView) titles.getChildAt(i)).getText()).append(';');
        }
        assertEquals("地类;小班号;面积;", titleText.toString());
        // land classes "", 011 and 031, and the total
        ListView list = parent.findViewById(R.id.lv_grouping_statistics_activity);
        assertEquals(4, list.getAdapter().getCount());
    }
}
