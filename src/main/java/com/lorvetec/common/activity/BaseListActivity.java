/*
 * Base screen for list pages: a RecyclerView inside a BounceLayout, a filter bar and an add
 * button, laid out from activity_base_list in onCreate_try. initViews wires the bounce handling, a
 * scroll listener that clears the adapter's selection, a vertical LinearLayoutManager and the
 * click routing, where both the add button and listHelper lead to the subclass's onAddClick.
 * Subclasses attach data through setAdapter and choose which ends stretch with setLayoutType; both
 * use views found in initViews, so they must be called after onCreate_try.
 */
package com.lorvetec.common.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.form.MenuListAdapter;
import com.lorvetec.common.form.PageRequest;
import com.lorvetec.common.listview.BounceCallback;
import com.lorvetec.common.listview.BounceEventHelper;
import com.lorvetec.common.listview.BounceLayout;
import com.lorvetec.common.listview.ListBounceHelper;
import com.lorvetec.common.listview.footer.DefaultFooterView;
import com.lorvetec.common.listview.header.DefaultHeaderView;
import com.lorvetec.common.view.FloatButton;
import com.lorvetec.common.view.MzFilterBar;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ViewClickListener;

public abstract class BaseListActivity extends MzTitleBarActivity implements MzFilterBar.FilterBarListener, BounceCallback {
    protected RecyclerView recyclerView;
    /**
     * Kept only so the scroll listener can clear its selection; an adapter set on recyclerView
     * directly is not tracked.
     */
    private MenuListAdapter adapter;
    protected MzFilterBar filterBar;

    /**
     * Created in initViews; its clicks go to onAddClick just like the add button's.
     */
    protected FloatButton listHelper;

    private BounceLayout bounceLayout;
    private View addButton;

    /**
     * Shared by the add button and listHelper, so both call onAddClick with the view that was
     * clicked.
     */
    private ViewClickListener itemClickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) {
            onAddClick(v);
        }
    };

    public BaseListActivity() {
        new PageRequest(Integer.MAX_VALUE, "删除", -1, 0xFFF60E01);
    }

    /**
     * bounceLayout is assigned in initViews, so this must run after onCreate_try; the same content
     * frame is passed with each new header or footer.
     */
    public void setLayoutType(int type) {
        FrameLayout flLayout = (FrameLayout)findViewById(R.id.fl_content_view_base_activity);
        if (type == 1) {
            // 1：只有头部可以拉伸
            DefaultHeaderView header = new DefaultHeaderView(this);
            bounceLayout.setHeaderView(header, flLayout);
        } else if (type == 2) {
            // 2：只有尾部可以拉伸
            DefaultFooterView footer = new DefaultFooterView(this);
            bounceLayout.setFooterView(footer, flLayout);
        } else if (type == 3) {
            // 3：头尾部都可以拉伸
            DefaultHeaderView header = new DefaultHeaderView(this);
            bounceLayout.setHeaderView(header, flLayout);
            DefaultFooterView footer = new DefaultFooterView(this);
            bounceLayout.setFooterView(footer, flLayout);
        } else {
            // 其他：都不可以拉伸
            bounceLayout.setHeaderView(null, null);
            bounceLayout.setFooterView(null, null);
        }
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);

        // The layout must be set before initViews, which looks up every view by id.
        setContentView(R.layout.activity_base_list);

        initViews(this);

    }

    protected void initViews(Context context) {
        bounceLayout = (BounceLayout) findViewById(R.id.bl_bounce_layout_base_list_activity);
        recyclerView = (RecyclerView) findViewById(R.id.ls_list_view_base_list_activity);
        filterBar = (MzFilterBar) findViewById(R.id.fb_filter_bar_base_list_activity);
        addButton = findViewById(R.id.fl_add_button_base_list_activity);


        // 设置事件转发的判定帮助类（是否需要根据触摸事件动态调整父控件和子控件的禁用）
        bounceLayout.setEventForwardingHelper(new BounceEventHelper() {
            @Override
            public boolean shouldForward(float startX, float startY, float dX, float dY) {
                return true;
            }
        });
        // 设置要拉伸的区域设定和拉伸监听
        bounceLayout.setBounceHandler(new ListBounceHelper(), recyclerView);
        bounceLayout.setBounceCallBack(this);


        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
           	    // The selection is cleared once scrolling stops.
           	    if (adapter != null && newState == RecyclerView.SCROLL_STATE_IDLE) {
           	    	adapter.clearSelection();
           	    }
            }
        });

        // Without a layout manager the RecyclerView lays out no items.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        listHelper = new FloatButton(this);
        listHelper.setOnClickListener(itemClickListener);

        filterBar.setFilterBarListen(this);
        addButton.setOnClickListener(itemClickListener);

    }

    /**
     * Stores the adapter as well as attaching it, so that idle scroll states clear its selection.
     */
    public void setAdapter(MenuListAdapter adapter) {
        this.adapter = adapter;
        recyclerView.setAdapter(adapter);
    }

    protected abstract void onAddClick(View v);

    @Override
    protected boolean keycodeBack() {
        return false;
    }
}
