/*
 * A filter option view that pairs a title text with an icon, inflated from a layout into this
 * FrameLayout. setFilterItem binds a ReportRecord, shows its code as the title and hides the icon
 * when the record's status is 1. setSelected switches the title between the highlight and default
 * colors. reset restores the bound item's code and the unselected state.
 */
package com.lorvetec.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvetec.common.R;
import com.lorvetec.common.form.ReportRecord;

/**
 * 用于筛选选项的视图控件
 */
public class FilterView extends FrameLayout {

    private ReportRecord filterItem;

    private TextView titleView;
    private ImageView iconView;

    public FilterView(Context context) {
        this(context, null, 0);
    }

    public FilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * 初始化View的控件
     */
    private void initView() {
        // 初始化文字View和图标View
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.view_filter_view_layout, this, true);
        // The layout is attached to this view, so the returned root is this FrameLayout and the
        // lookups search its newly added children.
        titleView = (TextView) rootView.findViewById(R.id.tv_title_filter_view);
        iconView = (ImageView) rootView.findViewById(R.id.im_icon_filter_view);
        // Runs after titleView is assigned, because the setSelected override uses it to set the
        // text color.
        setSelected(false);
    }

    /**
     * 恢复为默认状态的视图
     */
    public void reset() {
        // Requires setFilterItem to have been called first; with no item bound, filterItem is null
        // and this throws.
        setValue(filterItem.getCode());
        setSelected(false);
    }

    /**
     * 获取筛选子项
     *
     * @return
     */
    public ReportRecord getFilterItem() {
        return filterItem;
    }

    /**
     * 设置筛选子项
     *
     * @param filterItem
     */
    public void setFilterItem(ReportRecord filterItem) {
        this.filterItem = filterItem;
        // The icon is only ever hidden here; binding a later item with another status leaves it
        // hidden.
        if (filterItem.getStatus() == 1) {
            iconView.setVisibility(View.GONE);
        }
        setValue(filterItem.getCode());
    }

    public void setMaxLines(int maxLines) {
        titleView.setMaxLines(maxLines);
    }

    /**
     * 设置View的状态
     *
     * @param selected
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected) {
            // 选中时高亮
            titleView.setTextColor(0xFF0088F8);
        } else {
            // 未选中时为默认颜色
            titleView.setTextColor(0xFF303030);
        }
    }

    /**
     * 设置TextView的字体大小
     *
     * @param size
     */
    public void setTextSize(float size) {
        titleView.setTextSize(size);
    }

    /**
     * 设置TextView的字符串
     *
     * @param title
     */
    public void setValue(String title) {
        titleView.setText(title);
    }
}
