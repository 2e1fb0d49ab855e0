package com.draderio.mapzone.mzlistview_new;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.draderio.R;
import com.draderio.mapzone.mzlistview_new.form.FormCellAdapter;
import com.draderio.mapzone.mzlistview_new.form.ValueCell;
import com.draderio.mapzone.swipelistview.SlideListView;
import com.draderio.panel.BasePanelFragment;
import com.draderio.panel.Panel;
import com.draderio.panel.PanelManager;
import com.calvira.dradavo.listener.ViewClickListener;

/**
 * 垂直列表容器
 * <p>
 * 功能职责：
 * 1. 管理标题行（表头）的显示和刷新
 * 2. 管理可滚动的内容区域（SlideListView）
 * 3. 处理分割线绘制
 * 4. 支持键盘事件（如返回键）
 */
public class MzListView extends LinearLayout implements MzListContract {
    /**
     * 像素密度，用于将 dp 转换为 px
     */
    private float density;
    /**
     * 屏幕高度（像素），用于计算可视区域
     */
    private int screenHeight;
    /** 选中单元格按键上下 偏移量 */
    private int offset;
    /** 标题分割线颜色 */
    private int splitLineColor;
    /** 列表是否按内容自适应大小 */
    private boolean wrapContent;
    /** 是否显示标题 */
    private boolean showTitle;
    /**
     * 外部的scrollView
     */
    private ScrollView scrollView;
    // ==================== UI 组件 ====================

    /**
     * 子布局的分割线（标题行与内容区域之间）
     */
    private View splitLine;
    /**
     * 标题行布局
     */
    private LinearLayout titleLayout;
    /**
     * 可滑动的内容区域（基于 SlideListView）
     */
    private SlideListView listView;

    /**
     * 当前选中的单元格（用于追踪选中状态）
     */
    private CellSpan selectedCell;

    // ==================== 数据适配器 ====================
    /**
     * 列表适配器（管理数据项的显示）
     */
    private FormCellAdapter adapter;
    /**
     * 表单事件监听器（值变更、单元格点击等）
     */
    private CellListener listener;
    // ==================== 事件监听器 ====================
    /**
     * 标题行点击监听器
     */
    private ViewClickListener titleListener = new ViewClickListener() {

        // The title cell's tag must be an Integer, or this unboxing cast fails.
        @Override
        public void onClick_try(View v) {
            if (listener != null) {
                // Each title cell's tag holds its column index, which is passed to the listener.
                int index = (Integer) v.getTag();
                listener.onCellClick(v, index);
            }
        }
    };

    public MzListView(Context context) {
        this(context, null, 0);
    }

    // ==================== 初始化 ====================

    /**
     * 初始化默认配置
     * <p>
     * 设置窗口参数、计算屏幕尺寸、初始化标志位
     * 添加键盘事件监听器
     * </p>
     *
     * @param context Context 上下文对象，必须是 Activity
     */
    private void initDefaults(Context context) {
        // 配置 Activity 窗口（软键盘模式、获取焦点）
        setupWindow((Activity) context);

        // 获取显示指标和像素密度
        DisplayMetrics dm = getResources().getDisplayMetrics();
        density = dm.density;

        screenHeight = dm.heightPixels;
        // 偏移量（预留空间）
        offset = (int) (10 * density);

        // 分割线默认颜色（浅灰色）
        splitLineColor = 0xffdddddd;
        // 默认不包裹内容
        wrapContent = false;
        // 默认显示标题
        showTitle = true;
        // On back key release, an open panel is closed and the event is consumed. If no panel is
        // open, the key goes on as usual.
        setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    Panel panel = PanelManager.getPanel();
                    if (panel != null) {
                        panel.close();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * 初始化所有 UI 组件
     * <p>
     * 创建并添加以下组件：
     * 1. titleLayout：标题行布局
     * 2. splitLine：分割线
     * 3. listView：可滑动的内容列表
     * </p>
     *
     * @param context Context 上下文对象
     */
    private void initViews(Context context) {
        // 1. 创建并添加标题行布局（占满父容器宽度，根据内容确定高度）
        titleLayout = new LinearLayout(context);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(titleLayout, lp);

        // 2. 创建并添加分割线（高度 1dp，占满父容器宽度）
        splitLine = new View(context);
        splitLine.setBackgroundColor(splitLineColor);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (1 * density));
        addView(splitLine, lp);

        // 3. 创建并添加内容列表（占满剩余空间，使用 weight = 1）
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        lp.weight = 1;
        listView = createListView(context);
        addView(listView, lp);
    }


    // ==================== 私有辅助方法 ====================

    /**
     * 设置列表是否按内容自适应，否则设置底部内边距
     *
     * @param wrapContent true-根据内容自适应，false-设置内边距
     */
    private void setCustomScrollView(boolean wrapContent) {
        applyScrollPadding(listView, wrapContent);
    }

    /**
     * 设置标题行和分割线的可见性
     *
     * @param visibility 可见性常量（View.VISIBLE / View.GONE / View.INVISIBLE）
     */
    private void setTitleVisible(int visibility) {
        // 设置标题行可见性
        titleLayout.setVisibility(visibility);
        // 设置分割线可见性
        splitLine.setVisibility(visibility);
        // The divider height and colour come from the adapter, so the adapter must be set before
        // refresh is called.
        splitLine.getLayoutParams().height = adapter.getPadding();
        splitLine.setBackgroundColor(adapter.getBackgroundColor());
    }

    /**
     * 设置数据适配器
     * <p>
     * 适配器负责管理列表项的显示逻辑
     * </p>
     *
     * @param adapter 适配器实例，不能为 null
     */
    public void setAdapter(FormCellAdapter adapter) {
        // onRecordCreated runs before the list view gets the adapter, and the current listener is
        // passed straight away.
        this.adapter = adapter;
        this.adapter.setClickListener(this);
        listView.setAdapter(adapter);
        adapter.setStateProvider(listener);
    }

    /**
     * 设置表单单元格编辑监听器
     *
     * @param listen 监听器实例，用于处理值变更事件
     */
    public void setListViewListen(CellListener listen) {
        this.listener = listen;
        if (adapter != null) {
            adapter.setStateProvider(listen);
        }
    }

    /**
     * 设置选中单元格时的滚动偏移量
     *
     * @param offset 偏移量（单位：像素）
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * 设置外部的ScrollView（用于处理需要在外部ScrollView中滚动的场景）
     *
     * @param scrollView 外部的ScrollView实例
     */
    public void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    /**
     * 设置是否显示标题行
     *
     * @param show true-显示标题行，false-隐藏标题行
     */
    public void setShowTitle(boolean show) {
        this.showTitle = show;
    }

    /**
     * 设置分割线
     *
     * @param splitLine 分割线 View 实例
     */
    public void setSplitLine(View splitLine) {
        // The new divider takes the old one's place and layout params in the layout.
        addView(splitLine, indexOfChild(this.splitLine), this.splitLine.getLayoutParams());
        removeView(this.splitLine);
        this.splitLine = splitLine;
    }

    /**
     * 设置标题行点击监听器
     *
     * @param listener 标题点击监听器
     */
    public void setTitleListen(ViewClickListener listener) {
        this.titleListener = listener;
    }

    /**
     * 设置标题行分割线颜色
     *
     * @param color 颜色值（ARGB格式，如 0xffdddddd 表示浅灰色）
     */
    public void setTitleSplitLineColor(int color) {
        // Takes effect only for dividers created afterwards; once setTitleVisible runs, the colour
        // is the adapter's background instead.
        this.splitLineColor = color;
    }
    // ==================== 构造函数 ====================

    /**
     * 构造函数：初始化 MzListView
     */
    public MzListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void refreshCell(CellSpan cell) {
        adapter.refreshCell(cell);
    }

    /**
     * 配置视图与 Activity 窗口
     * <p>
     * 1. 背景色：白色，垂直方向
     * 2. 焦点：允许获取焦点，先于子视图获取焦点
     * 3. 软键盘模式：SOFT_INPUT_ADJUST_PAN（键盘弹出时页面平移）
     * </p>
     *
     * @param activity Activity 实例
     */
    private void setupWindow(Activity activity) {
        // 设置背景色为白色
        this.setBackgroundColor(Color.WHITE);
        this.setOrientation(LinearLayout.VERTICAL);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);

        this.setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);

        // ADJUST_PAN shifts the window instead of resizing it, so ensureCellVisible works against
        // a fixed screen height.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    }

    public MzListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initDefaults(context);
        this.initViews(context);
    }

    /**
     * 创建并配置 SlideListView（可滑动的内容列表）
     * <p>
     * 配置项：
     * 1. 垂直滚动条：关闭
     * 2. 分割线：高度 1dp，颜色取自资源
     * 3. 内边距：根据 wrapContent 和 offset 决定
     * </p>
     *
     * @param context Context 上下文对象
     * @return 配置好的 SlideListView 实例
     */
    private SlideListView createListView(Context context) {
        int dividerHeight = (int) Math.ceil(1 * density);
        SlideListView lv = new SlideListView(context);
        lv.setVerticalScrollBarEnabled(false);

        lv.setDivider(new ColorDrawable(context.getResources().getColor(R.color.uni_panel_view_bg)));
        lv.setDividerHeight(dividerHeight);
        // Runs during construction, so wrapContent is still false here and the padding branch
        // always applies.
        applyScrollPadding(lv, wrapContent);

        return lv;
    }

    /**
     * 更新标题行可见性和内容
     * <p>
     * 逻辑：
     * 1. 根据 showTitle 设置标题行的可见性
     * 2. 如果标题行可见，使用适配器填充标题内容
     * </p>
     */
    private void updateTitleVisibility() {
        // 根据 showTitle 标志位设置标题行可见性
        setTitleVisible(showTitle ? View.VISIBLE : View.GONE);

        // 如果标题行可见且有适配器，填充标题内容
        if (showTitle && adapter != null) {
            adapter.fillRow(titleLayout, titleListener);
        }
    }

    private void applyScrollPadding(SlideListView lv, boolean wrapContent) {
        if (wrapContent) {
            lv.setWrapContent(true);
        } else {
            // The bottom padding is offset plus the bottom panel height. clipToPadding false lets
            // the last rows scroll up above the panel.
            lv.setPadding(0, 0, 0, offset + BasePanelFragment.computeBottomHeight((Activity) getContext()));
            lv.setClipToPadding(false);
        }
    }

    // ==================== 公共 API ====================

    /**
     * 刷新单个单元格的显示文本
     *
     * @param cell 新的单元格对象
     */
    @Override
    public void refreshText(ValueCell cell) {
        adapter.refreshText(cell);
    }

    /**
     * 刷新整体视图：更新标题行，并通知适配器刷新
     */
    public void refresh() {
        // 刷新标题行可见性和内容
        updateTitleVisibility();
        // 通知适配器刷新
        if (adapter != null)
            adapter.register();
    }

    /**
     * 处理单元格选中事件
     * <p>
     * 当用户点击单元格时触发，负责：
     * 1. 通知适配器选中的单元格
     * 2. 记录选中单元格
     * 3. 更新选中单元格的视图
     * </p>
     *
     * @param textView 单元格内的 TextView，用于显示内容
     * @param cell     选中的单元格对象，包含数据和样式
     */
    @Override
    public void onCellSelected(TextView textView, CellSpan cell) {
        adapter.setSelected((ValueCell) cell);
        selectedCell = cell;
        adapter.updateCell(textView, cell);
    }

    @Override
    public void onValueChanged(int type, int keyHeight) {
        // Looks up the view of the last selected cell. If it is off screen no view is returned and
        // nothing scrolls.
        View view = adapter.getCachedView(selectedCell);
        if (view != null) {
            ensureCellVisible((TextView) view, keyHeight);
        }
    }

    @Override
    public void onCellEdited(ValueCell cell) {

    }

    public void setCellValue(CellSpan cell, String text) {
        adapter.setCellValue(cell, text);
    }

    public String getCellText(CellSpan cell) {
        return adapter.getCellText(cell);
    }

    @Override
    public void setWidth(int width) {
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        layoutParams.width = width;
        this.setLayoutParams(layoutParams);
    }

    /**
     * 确保选中单元格在可视区域内（可见性处理）
     * <p>
     * 逻辑：
     * 1. 计算可视区域的底部位置（屏幕高度 - 键盘高度 - offset）
     * 2. 获取单元格的底部位置
     * 3. 如果单元格底部超出可视区域，滚动到合适位置
     * </p>
     *
     * @param view      单元格对应的 TextView（可用于获取位置）
     * @param keyHeight 软键盘的高度（像素），用于计算可视区域
     */
    public void ensureCellVisible(TextView view, int keyHeight) {
        if (view == null)
            return;
        // 计算可视区域的底部位置：屏幕高度 - 键盘高度 - 偏移量
        int visibleBottom = screenHeight - keyHeight - offset;
        // 获取单元格在屏幕上的位置（x, y 坐标）
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        // 计算单元格底部位置 = y坐标 + 高度
        int top = location[1], bottom = top + (view.getBottom() - view.getTop());

        // 如果单元格底部超出可视区域，滚动到合适位置
        if (bottom > visibleBottom) {
            // An outer ScrollView scrolls by pixels; otherwise the list scrolls in whole rows.
            if (this.scrollView != null) {
                scrollView.scrollBy(0, bottom - visibleBottom);
            } else {
                scrollByDistance(bottom - visibleBottom);
            }
        }
    }

    public void scrollByDistance(double distance) {
        // 计算需要滚动多少个单元格的高度
        int scrollRows = (int) Math.ceil(distance / this.adapter.getDataWeight());
        // 当前第一个可见单元格的位置 + 偏移量 = 滚动后的位置
        int newPosition = this.listView.getFirstVisiblePosition() + scrollRows;
        // 滚动到目标位置
        listView.setSelectionFromTop(newPosition, 0);
    }
}
