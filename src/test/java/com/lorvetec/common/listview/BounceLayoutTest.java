package com.lorvetec.common.listview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.listview.header.DefaultHeaderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Pull to refresh: a list at its top starts a refresh only when pulled past the header height. */
@RunWith(RobolectricTestRunner.class)
public class BounceLayoutTest {

    private int refreshes;

    @Test
    public void pullPastHeaderStartsRefresh() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BounceLayout layout = new BounceLayout(activity);
        FrameLayout content = new FrameLayout(activity);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        content.addView(list);
        layout.addView(content);
        activity.setContentView(layout);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        layout.setBounceHandler(new ListBounceHelper(), list);
        layout.setHeaderView(new DefaultHeaderView(activity), content);
        layout.setBounceCallBack(new BounceCallback() {
            @Override
            public void onFilterOpened() {
                refreshes++;
            }

            @Override
            public void onFilterCleared() {
            }
        });

        drag(layout, 20);
        assertEquals(0, refreshes);
        drag(layout, 600);
        assertEquals(1, refreshes);
    }

    private void drag(BounceLayout layout, float distance) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 40, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 40 + distance, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, 40 + distance, 0));
    }
}
