/*
 * Shows a list of attachments as swipeable pages in a ViewPager. The list is handed over through
 * the EventDispatcher singleton, because start stores the entry there before launching and
 * onCreate reads it back. The title shows the 1-based page number over the total count.
 */
package com.lorvetec.camera.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.calvira.dradavo.base.model.AdjunctFileInfo;
import com.lorvetec_utils_camera.R;

import java.util.ArrayList;
import java.util.List;

import app.adjunct.pager.AdjunctPagerAdapter;
import app.camera.config.AdjunctEntry;
import main.com.mapzone_utils_camera.core.EventDispatcher;

/**
 * 附件浏览：左右滑动查看一组附件，从 AdjunctEntry 给定的位置开始。
 */
public class ShowAdjunctActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private TextView titleView;
    private List<AdjunctFileInfo> items;

    /**
     * 附件列表经 EventDispatcher 交给新界面
     */
    public static void start(Activity activity, AdjunctEntry entry) {
        // The entry must be stored before startActivity, since onCreate reads it from the
        // dispatcher.
        EventDispatcher.getInstance().setCallback(entry);
        activity.startActivity(new Intent(activity, ShowAdjunctActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_adjunct_pager);
        AdjunctEntry entry = EventDispatcher.getInstance().getCallback();
        // A missing entry or a missing list becomes an empty list, so the adapter and the title
        // both handle zero pages.
        items = entry == null || entry.getItems() == null ? new ArrayList<AdjunctFileInfo>() : entry.getItems();
        titleView = findViewById(R.id.tv_title_show_adjunct);
        viewPager = findViewById(R.id.vp_show_adjunct);
        findViewById(R.id.iv_back_show_adjunct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        viewPager.setAdapter(new AdjunctPagerAdapter(this, items, null));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTitle(position);
            }
        });
        // Clamps the start page into range. With 5 items, position 7 gives 4 and -2 gives 0. With
        // no items, min(p, -1) is -1, and max then yields 0.
        int position = entry == null ? 0 : Math.max(0, Math.min(entry.getPosition(), items.size() - 1));
        viewPager.setCurrentItem(position, false);
        // The title is set directly because ViewPager sends no page-selected callback when the
        // start page is already the current one, as with position 0.
        showTitle(position);
    }

    private void showTitle(int position) {
        // For example, position 2 of 5 shows "3/5". An empty list shows a fixed label instead.
        titleView.setText(items.isEmpty() ? "附件" : (position + 1) + "/" + items.size());
    }

    public int getCurrentIndex() {
        return viewPager.getCurrentItem();
    }
}
