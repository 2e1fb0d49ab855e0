/*
 * Builds a bar of weighted, tappable items inside a LinearLayout container, optionally placed
 * under a title row that holds a name and a close button. Callers describe items with BarItem and
 * pass them to setItems or setContent; each item gets an inflated view tagged with its BarItem,
 * which setStateShow then colours and wires to the shared click listener. That listener keeps
 * selectedViews as a single selection per group for item types 0 and 3, clears the group for type
 * 1, and forwards clicks to OnBarClickListener with the item's position. clickableStates is
 * rebuilt on each set call and holds each index's enabled flag for setChlidClickable and
 * setChlidUnClickable, so those need a prior set call. Orientation and icon type are read while
 * views are built, so set them before the items.
 */
package cn.dradavo.mapzone.wiget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.MzIconButton;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;

/**
 * 底部导航栏
 */
public class ButtonBar extends RelativeLayout {
    /**
     * Holds one child view per item, added at the item's index, so a child index equals
     * BarItem.position.
     */
    protected LinearLayout container;
    protected int containerHeight;
    /**
     * 图标大小
     */
    private float iconSize;
    /**
     * 文字大小
     */
    private float textSize;
    /**
     * 文字颜色
     */
    private int textColor;
    /**
     * 标题栏
     */
    private TextView titleView;
    /**
     * Title text from the layout attributes; initTitleBar shows "工具栏" when it is null.
     */
    private String titleName;

    /**
     * Receives item clicks and close clicks; when null, clicks still update selection but nothing
     * is notified.
     */
    private OnBarClickListener barListener;
    /**
     * Read in the attribute constructor before initContainer, so the container gets its BELOW rule
     * only when this is already true.
     */
    private boolean titleShown;

    /***
     * 是否显示竖线
     */
    private boolean lineShown;
    /**
     * 最后一个可以使用的索引
     */
    private int lastIndex;
    /**
     * 第一个被渲染的索引
     */
    private int firstIndex;
    /**
     * 本地存储点击状态
     */
    private SparseBooleanArray clickableStates;

    /**
     * 方向
     */
    private int orientation;
    /**
     * buttonBar显示类型，2为带图标的ToolButton
     */
    private int iconType;
    /**
     * 容器左边距
     */
    private int leftMargin;

    /**
     * Item views currently drawn as selected, across all groups; a view leaves the list only
     * through deselectGroup or deselectChild.
     */
    private ArrayList<View> selectedViews;

    /**
     * Shared by every enabled item of type 0, 1 or 3. For example, with A and B both type 0 in
     * group 0: clicking A selects it; clicking B resets A and selects B; clicking B again returns
     * with no callback. A type 3 item fires the callback again on each repeat click.
     */
    private ViewClickListener clickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View view) throws Exception {
            if (view.getId() == R.id.bottonbar_title_container) {
                return;
            }

            // The tag is the BarItem set in buildItemView before setStateShow attached this
            // listener.
            BarItem item = (BarItem) view.getTag();

            if (selectedViews.contains(view)) {
                // 已选中时只有类型3的item继续回调点击事件
                if (item.type != 3) {
                    return;
                }

            } else {
                // 可选中的类型
                if (item.type == 0
                        || item.type == 3) {
                    // The view is highlighted before deselectGroup runs and added afterwards, so
                    // the group reset cannot touch it and cannot remove it again.
                    applySelectState(true, (LinearLayout) view);
                    deselectGroup(item);
                    selectedViews.add(view);

                } else if (item.type == 1) {
                    // A type 1 item is never selected itself, but tapping it still clears any
                    // selection in its group.
                    deselectGroup(item);
                }
            }

            if (barListener != null) {
                barListener.onItemClick(view, item.position);
            }
        }
    };

    /**
     * Zero means not yet chosen; setContent fills it from the item weights only while it is zero,
     * so an earlier setWeightSum survives the first setContent on an empty container.
     */
    private int weightSum;

    /**
     * 导航设置项
     */
    public static class BarItem {
        /**
         * Set by setItems or setContent to the item's index and passed to onItemClick.
         */
        int position;
        // 文字
        public String text;
        // 文字前图标文字
        public String icon;
        // 权重
        public int weight;
        // 控件是否可用
        public boolean enabled = true;

        /**
         * Items with equal group values deselect one another; the default puts every item in group
         * 0.
         */
        private int group = 0;

        /**
         * Click behaviour: 0 and 3 become selected (3 also re-fires while selected), 1 only clears
         * its group, -1 is made non-clickable in setStateShow; the default is 1.
         */
        private int type = 1;

        public BarItem(int weight, String text, String icon) {
            this.weight = weight;
            this.text = text;
            this.icon = icon;
        }

        public BarItem(int weight, String text, String icon, int group, int type) {
            this.weight = weight;
            this.text = text;
            this.icon = icon;
            this.group = group;
            this.type = type;
        }

        public BarItem(int weight, String text, String icon, int group, int type, boolean enable) {
            this.weight = weight;
            this.text = text;
            this.icon = icon;
            this.group = group;
            this.type = type;
            this.enabled = enable;
        }

        /**
         * Leaves text and icon null and weight 0, so the item gets no share of the bar's weight.
         */
        public BarItem() {

        }

    }

    public ButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes come back in pixels; iconSize falls back to 12 px and textColor to opaque red when
        // the attributes are absent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ButtonBar);
        textSize = typedArray.getDimension(R.styleable.ButtonBar_txtSize, getResources().getDimensionPixelSize(R.dimen.text_size_small));
        iconSize = typedArray.getDimension(R.styleable.ButtonBar_iconSize, 12);
        textColor = typedArray.getInteger(R.styleable.ButtonBar_txtColor, 0xFFFF0000);
        typedArray.getDimension(R.styleable.ButtonBar_textImgPadding, 20);
        titleName = typedArray.getString(R.styleable.ButtonBar_titleName);
        titleShown = typedArray.getBoolean(R.styleable.ButtonBar_isTitleShow, false);
        lineShown = typedArray.getBoolean(R.styleable.ButtonBar_islineshow, false);
        iconType = typedArray.getInt(R.styleable.ButtonBar_icontype, 1);
        leftMargin = (int) typedArray.getDimension(R.styleable.ButtonBar_leftMargin, 0);
        typedArray.recycle();

        // The title row is added first so that initContainer can position the container below it.
        if (titleShown) {
            initTitleBar();
        }
        initContainer();

        selectedViews = new ArrayList<>();
    }

    /**
     * 获取屏幕宽度
     *
     * @return
     */
    private int getScreenW() {
        // Width in pixels of the default display, not of this view.
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * 获取bar容器
     *
     * @return
     */
    public LinearLayout getContainter() {
        return container;
    }

    /**
     * 设置容器中指定位置view的可用性
     *
     * @param index 位置
     */
    public void setChlidClickable(int index) {
        // -1 is accepted as "no item" and ignored.
        if (index == -1) {
            return;
        }
        // An index never seen by a set call reads as false here, so it passes this check.
        if (clickableStates.get(index)) {
            //当前位置已经可用了
            return;
        }
        LinearLayout item = (LinearLayout) container.getChildAt(index);
        ButtonBar.BarItem barItem = (ButtonBar.BarItem) item.getTag();
        // The map and the BarItem flag are updated together; setStateShow then recolours the view
        // and attaches the click listener.
        clickableStates.put(index, true);
        if (!barItem.enabled) {
            barItem.enabled = true;
            setStateShow(item);
        }
    }

    /**
     * 设置容器中指定位置的view不可用
     *
     * @param index 位置
     */
    public void setChlidUnClickable(int index) {
        if (index == -1) {
            return;
        }
        if (!clickableStates.get(index)) {
            //已经是不可用的了
            return;
        }
        // Disabling also drops the click listener through setStateShow; a currently selected view
        // stays in selectedViews.
        clickableStates.put(index, false);
        LinearLayout item = (LinearLayout) container.getChildAt(index);
        ButtonBar.BarItem barItem = (ButtonBar.BarItem) item.getTag();
        if (barItem.enabled) {
            barItem.enabled = false;
            setStateShow(item);
        }
    }

    /**
     * 设置容器方向
     *
     * @param orientation LinearLayout常量
     */
    public void setContainterOrientation(int orientation) {
        // Any value other than the two LinearLayout constants is stored as HORIZONTAL; only views
        // built afterwards use the stored value for their LayoutParams.
        if (orientation != LinearLayout.VERTICAL
                && orientation != LinearLayout.HORIZONTAL) {
            this.orientation = LinearLayout.HORIZONTAL;
        } else {
            this.orientation = orientation;
        }
        container.setOrientation(orientation);


    }

    /**
     * 设置bar的内容
     *
     * @param items toolbar
     */
    public void setContent(ArrayList<BarItem> items) {
        // With an empty list this becomes -1 and the build loop below does not run.
        this.lastIndex = items.size() - 1;
        //各个位置的可用性
        clickableStates = new SparseBooleanArray();
        // A rebuild discards the old views and the old weight sum; the sum is then recomputed from
        // the new weights, e.g. weights 1, 2, 1 give 4.
        if (container.getChildCount() != 0) {
            weightSum = 0;
            container.removeAllViews();
        }
        int tempSum = 0;
        for (BarItem it : items) {
            tempSum += it.weight;
        }
        if (weightSum == 0) {
            weightSum = tempSum;
            container.setWeightSum(weightSum);
        }
        int lastIndex = items.size() - 1;
        View item;
        boolean islineshow = lineShown;
        // Views are built for indices firstIndex through lastIndex; each is added at its own
        // index, so child order matches list order.
        for (int i = firstIndex; i <= this.lastIndex; i++) {
            BarItem bi = items.get(i);
            clickableStates.put(i, bi.enabled);
            bi.position = i;
            // The divider appears on every item except the last, and only when lineShown is set.
            item = buildItemView(bi, islineshow && i != lastIndex);
            container.addView(item, i);
        }
    }

    /**
     * 设置容器点击事件
     *
     * @param listener
     */
    public void setOnBarClickListener(OnBarClickListener listener) {
        barListener = listener;
    }

    /**
     * Re-applies the base look for the tag's enabled flag, which is also how deselection restores
     * an item. Enabled items of type 0, 1 or 3 get the shared listener; type -1 loses it and is
     * made non-clickable; a disabled item of any type loses its listener.
     */
    public void setStateShow(LinearLayout item) {
        ButtonBar.BarItem bi = (ButtonBar.BarItem) item.getTag();
        applyItemColor(bi, item);
        if (bi.enabled) {
            switch (bi.type) {
                case 1:
                case 3:
                    item.setOnClickListener(clickListener);
                    break;
                case 0:
                    item.setOnClickListener(clickListener);
                    break;
                case -1:
                    //设置不可点击
                    item.setOnClickListener(null);
                    item.setClickable(false);
                    break;
                default:
                    break;
            }
        } else {
            item.setOnClickListener(null);
        }
    }


    /**
     * No effect when the bar was created without a title row.
     */
    public void setTitle(String s) {
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    /**
     * 设置权重
     *
     * @param weightSum
     */
    public void setWeightSum(int weightSum) {
        // setItems replaces this value on its next call; setContent replaces it only on a rebuild
        // or while it is zero.
        this.weightSum = weightSum;
        container.setWeightSum(this.weightSum);
    }

    public interface OnBarClickListener {

        void onItemClick(View v, int position);

        /**
         * Fired by the close button in the title row.
         */
        void onCloseClick();
    }

    private void initTitleBar() {
        // Inflated without attaching and then added, so the row keeps the layout parameters from
        // its XML.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.buttonbar_title_layout, this, false);
        View closeBtn = view.findViewById(R.id.buttonbar_close);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) closeBtn.getLayoutParams();
        LinearLayout titleMenuContainer = (LinearLayout) view.findViewById(R.id.buttonbar_titlemenus);
        titleView = (TextView) view.findViewById(R.id.buttonbar_titlename);
        titleView.setText(titleName == null ? "工具栏" : titleName);
        addView(view);

        closeBtn.setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                if (barListener != null) {
                    barListener.onCloseClick();
                }
            }
        });

    }

    /**
     * Unlike setContent, always sets the weight sum: a non-zero containerWeightSum is used as
     * given, otherwise the item weights are summed. With weights 1, 1, 1 and containerWeightSum 4,
     * the items fill three quarters of the bar.
     */
    public void setItems(ArrayList<BarItem> items, int containerWeightSum) {
        //各个位置的可用性
        clickableStates = new SparseBooleanArray();
        if (container.getChildCount() != 0) {
            weightSum = 0;
            container.removeAllViews();
        }
        int tempSum = 0;
        if (containerWeightSum == 0) {
            //使用默认值
            for (BarItem it : items) {
                tempSum += it.weight;
            }
            weightSum = tempSum;
        } else {
            weightSum = containerWeightSum;
        }
        container.setWeightSum(weightSum);

        int lastIndex = items.size() - 1;
        View item;
        int i = 0;
        boolean islineshow = lineShown;
        for (BarItem bi : items) {
            clickableStates.put(i, bi.enabled);
            bi.position = i;
            item = buildItemView(bi, islineshow && i != lastIndex);
            container.addView(item, i);
            i++;
        }
    }

    /**
     * Restores the item's look and removes it from the selection; removal does nothing for a view
     * that was not selected.
     */
    public void deselectChild(int index) {
        View obj = container.getChildAt(index);
        setStateShow((LinearLayout) obj);
        selectedViews.remove(obj);
    }

    /**
     * 设置所属组中所有的item是未选中状态
     *
     * @param item
     */
    private void deselectGroup(ButtonBar.BarItem item) {
        // Matches are collected first and removed in a second loop, because removing from
        // selectedViews while iterating it would throw ConcurrentModificationException.
        ArrayList<View> gb = new ArrayList<>();
        for (View obj : selectedViews) {
            if (((ButtonBar.BarItem) obj.getTag()).group == item.group) {
                gb.add(obj);
            }
        }
        for (View obj : gb) {
            setStateShow((LinearLayout) obj);
            selectedViews.remove(obj);
        }
    }

    /**
     * Without attributes, titleShown, leftMargin and iconType keep their defaults (false, 0, 0),
     * so items use the default layout branch of inflateItemLayout; sizes here are in pixels.
     */
    public ButtonBar(Context context) {
        super(context);
        initContainer(); //先初始化容器

        iconSize = 18;
        textSize = 15;
        textColor = Color.parseColor("#000000");
        selectedViews = new ArrayList<>();
        setBackgroundResource(R.drawable.button_bar_title);
        int padding = (int) getResources().getDimension(R.dimen.bar_padding);
        setPadding(padding, padding, padding, padding);
    }

    /**
     * 创建bar内的单个item视图
     *
     * @param item
     * @param islineShow
     * @return
     */
    private View buildItemView(BarItem item, boolean islineShow) {
        // The item layout provides the icon view as child 0 and the text view as child 1; the
        // branches below remove whichever one the item does not use.
        LinearLayout contentview = inflateItemLayout(item);

        LinearLayout.LayoutParams barItemLP = null;
        if (orientation == LinearLayout.VERTICAL) {
            barItemLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        } else {
            // The size along the bar's axis is 0 so that the item's weight alone divides the
            // container.
            barItemLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        }
        barItemLP.weight = item.weight; //每个item权重

        contentview.setLayoutParams(barItemLP);
        LinearLayout.LayoutParams contentlp;
        // Inside an item, icon and text share the width only for horizontal bars with iconType 2;
        // otherwise they stack and share the height.
        if (orientation == LinearLayout.HORIZONTAL && iconType == 2) {
            //横向显示模式才有图标在左边，文字在右边的情况
            contentlp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        } else {
            contentlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        }
        contentlp.weight = 2;

        TextView title;
        if (islineShow) {
            View line = contentview.findViewById(R.id.bar_line); //添加分割线
            line.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(item.icon)) {
            // The text view is fetched before the icon is removed, since removal shifts it from
            // index 1 to 0.
            title = (TextView) contentview.getChildAt(1);
            contentview.removeViewAt(0);
            contentlp.weight = 2;
            title.setLayoutParams(contentlp);
            title.setText(item.text);
            title.setGravity(Gravity.CENTER);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        } else {
            if (TextUtils.isEmpty(item.text)) {
                // 没有文字显示
                contentview.removeViewAt(1);
                contentlp.weight = 2;
                bindIconView(contentview, item, contentlp);

            } else {
                // Icon and text each get weight 1 and share one LayoutParams object, so they split
                // the item evenly; a lone child keeps weight 2 and fills it.
                contentlp.weight = 1;
                bindIconView(contentview, item, contentlp);
                title = (TextView) contentview.getChildAt(1);
                if (orientation == LinearLayout.HORIZONTAL && iconType == 2) {
                    title.setGravity(Gravity.CENTER_VERTICAL);
                } else {
                    title.setGravity(Gravity.CENTER);
                }
                title.setLayoutParams(contentlp);
                title.setText(item.text);
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        }

        // The tag must be set before setStateShow, which reads it back from the view.
        contentview.setTag(item);
        setStateShow(contentview);
        return contentview;
    }

    private void bindIconView(LinearLayout contentview, BarItem item, LinearLayout.LayoutParams contentlp) {
        View view = contentview.getChildAt(0);

        view.setLayoutParams(contentlp);
        // For icon types other than 2 the icon string is shown as text on an MzIconButton at
        // iconSize pixels.
        if (iconType != 2) {
            MzIconButton icon = (MzIconButton) view;
            icon.setText(item.icon);
            icon.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconSize);
        } else {
            //启用带文字的toolButton
            ToolButton tb = (ToolButton) view;
            // For type 2 the icon string must be a decimal drawable resource id; any other text
            // makes Integer.valueOf throw NumberFormatException.
            tb.setImageDrawable(getResources().getDrawable(Integer.valueOf(item.icon)));
            tb.setLabel((TextView) contentview.getChildAt(1), textColor);
        }
    }

    /**
     * 按显示类型加载item布局
     *
     * @param item
     * @return
     */
    private LinearLayout inflateItemLayout(BarItem item) {
        LinearLayout contentview = null;
        switch (iconType) {
            case 1:
                // Inflated with a null parent, so the root's XML layout parameters are dropped;
                // buildItemView supplies its own.
                contentview = (LinearLayout) LayoutInflater.from(getContext()).inflate(
                        R.layout.buttonbar_item, null);
                break;
            case 2:
                TextIconLinearlayout icontext = null;
                if (orientation == LinearLayout.VERTICAL) {
                    icontext = (TextIconLinearlayout) LayoutInflater.from(getContext()).inflate(
                            R.layout.buttonbar_item_withicon, null);
                } else {
                    icontext = (TextIconLinearlayout) LayoutInflater.from(getContext()).inflate(
                            R.layout.buttonbar_item_withicon_h, null);
                }
                // The item type is handed to the icon layout when it is set up.
                icontext.init(item.type, 0);
                contentview = icontext;
                break;
            default:
                contentview = (LinearLayout) LayoutInflater.from(getContext()).inflate(
                        R.layout.buttonbar_item, null);
                break;
        }
        return contentview;
    }

    protected void initContainer() {
        //初始化装载的容器
        orientation = LinearLayout.HORIZONTAL; //默认横向
        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setBackgroundColor(getResources().getColor(R.color.white));
        // The container height is fixed from a dimension resource, not from the items.
        containerHeight = (int) getResources().getDimension(R.dimen.bar_container_height);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, containerHeight);
        if (titleShown) {
            // Places the container under the title row by that row's id.
            params.addRule(RelativeLayout.BELOW, R.id.bottonbar_title_container);
        }
        params.leftMargin = leftMargin; // 左边距
        container.setBackgroundColor(Color.WHITE);
        container.setLayoutParams(params);

        addView(container);
    }

    /**
     * 取得指定位置的view
     *
     * @param index
     * @return
     */
    public View getItemAt(int index) {
        return container.getChildAt(index);
    }

    /**
     * Disabled items are drawn light grey; missing text or icon views are skipped for icon types
     * other than 2.
     */
    private void applyItemColor(BarItem item, View v) {
        View iv = v.findViewById(R.id.bar_icon);
        int color_id;
        if (item.enabled) {
            //可用了
            color_id = textColor;
        } else {
            color_id = Color.LTGRAY;
        }
        if (iconType != 2) {
            View nameView = v.findViewById(R.id.bar_content);
            if (nameView != null) {
                ((TextView) nameView).setTextColor(color_id);
            }
            if (iv != null) {
                ((TextView) iv).setTextColor(color_id);
            }
        } else if (iv != null) {
            ((ToolButton) iv).setEnabledState(item.enabled);
        }
    }

    private void applySelectState(boolean isSelected, LinearLayout item) {
        if (isSelected) {
            // Selection tints the text and icon blue only for iconType 1; other icon types
            // delegate to the ToolButton's select state.
            if (iconType == 1) {
                View nameView = item.findViewById(R.id.bar_content);
                if (nameView != null) {
                    ((TextView) nameView).setTextColor(getResources().getColor(R.color.gps_blue));
                }
                View iconView = item.findViewById(R.id.bar_icon);
                if (iconView != null) {
                    ((Button) iconView).setTextColor(getResources().getColor(R.color.gps_blue));
                }
            } else {
                ((ToolButton) item.findViewById(R.id.bar_icon)).setSelectState(true);
            }
        } else {
            // Clearing selection restores textColor for iconType 1, the same colour applyItemColor
            // uses for enabled items.
            if (iconType == 1) {
                ((TextView) item.findViewById(R.id.bar_content)).setTextColor(textColor);
                ((Button) item.findViewById(R.id.bar_icon)).setTextColor(textColor);
            } else {
                ((ToolButton) item.findViewById(R.id.bar_icon)).setSelectState(false);
            }
        }
    }
}
