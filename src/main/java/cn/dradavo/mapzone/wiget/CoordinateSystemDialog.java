/*
 * Builds an alert dialog that lets the user pick a spatial reference from the groups held by
 * CrsRegistry. showDialog inflates the layout, and bindViews creates one equal-width tab per group
 * plus a list whose adapter holds the current group's rows. When another tab is clicked,
 * tabClickListener swaps the list content. The confirm button reads the adapter's selected
 * position, turns it into a SpatialReference and hands it to the registered listener.
 * selectedIndex, tabViews and adapter are shared between the tab listener and the list, so
 * bindViews must run before any tab is clicked.
 */
package cn.dradavo.mapzone.wiget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import com.draderio.screen.DisplayUtil;
import com.calvira.dradavo.listener.DialogClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import app.geo.projection.CrsRegistry;
import app.geo.projection.CrsRegistry.CrsGroup;
import app.geo.projection.CrsRegistry.ZoneEntry;
import app.geo.projection.SpatialReference;

import java.util.ArrayList;
import java.util.List;

/**
 * 空间坐标系选择器对话框.
 */
public class CoordinateSystemDialog {
    private Context context;
    /**
     * Read once at construction; index i matches tab i and tabViews[i].
     */
    private List<CrsGroup> coordinateSystems;
    private OnCoordinateSelectedListener listener;
    private LinearLayout tabContainer;
    private CoordinateAdapter adapter;
    /**
     * Size unit for both drawables below; the divider and indicator sizes are multiples of it.
     */
    private int lineWidth;
    /**
     * Index of the highlighted tab, read and updated by tabClickListener.
     */
    private int selectedIndex;
    private TextView[] tabViews;

    public CoordinateSystemDialog(Context context) {
        this.context = context;
        this.coordinateSystems = CrsRegistry.getInstance().getGroups();
        lineWidth = (int) context.getResources().getDimension(R.dimen.bar_line);
    }

    /**
     * 显示对话框.
     */
    public void showDialog() {
        // Inflating also runs bindViews, so the tabs, list and adapter exist before the builder
        // attaches the view.
        View inflate = createDialogView(getContext());
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle("选择坐标系")
                .setView(inflate)
                .setPositiveButton("取消", null)
                .setNegativeButton("确定", new DialogClickListener(getContext()) {
                    @Override
                    public void onClickTry(DialogInterface dialog, int which) throws Exception {
                        setActionInfo("选择坐标系");
                        // Without a listener no selection is checked and the dialog is simply
                        // dismissed.
                        if (listener != null) {
                            SpatialReference selected = adapter.getSelectedSystem();
                            // If no row is picked (position -1, which is also the state after
                            // every tab switch), a toast is shown and the method returns before
                            // the listener is told and before the dismiss call.
                            if (selected == null) {
                                Toast.makeText(CoordinateSystemDialog.this.getContext(), "请选择一个坐标系。", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            listener.onSelected(selected);
                        }
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.setCancelable(true).create();
        dialog.show();
    }

    /**
     * Returns the Android context.
     */
    public Context getContext() {
        return context;
    }

    /**
     * 绑定视图.
     *
     * @param root 根视图
     */
    public void bindViews(View root) {
        tabContainer = (LinearLayout) root.findViewById(R.id.coordinate_tab_content);
        // Reset to 0 so the highlighted tab matches the list that is loaded at the end of this
        // method.
        selectedIndex = 0;
        addTabs(tabContainer);
        // The indicator needs the tab's measured width, which is 0 until layout has run; the
        // listener removes itself so it fires only once.
        tabContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 布局完成后再为首个标签绘制指示条
                Drawable drawable = createDividerDrawable();
                tabViews[0].setTextColor(getContext().getResources().getColor(R.color.text_normal));
                // The right side keeps a divider, and the bottom gets an indicator sized to the
                // first tab's width.
                tabViews[0].setCompoundDrawables(null, null, drawable, createIndicatorDrawable(tabViews[0].getWidth()));
                tabContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        ListView listView = (ListView) root.findViewById(R.id.coordinate_list);
        adapter = new CoordinateAdapter(getContext());
        adapter.setFilter(null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
        // Requires at least one group; index 0 is loaded to match the initially highlighted tab.
        adapter.setItems(buildItems(coordinateSystems.get(0)));
    }

    /**
     * 添加TabHost.
     */
    public void addTabs(LinearLayout tabContent) {
        // A null or empty group list adds no tabs and leaves tabViews null.
        if (coordinateSystems != null && coordinateSystems.size() > 0) {
            int len = coordinateSystems.size();
            tabViews = new TextView[len];
            // A width of 0 with weight 1 gives each tab an equal share of the row.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            lp.weight = 1;
            // One divider instance is shared by every tab that receives it.
            Drawable drawable = createDividerDrawable();
            for (int i = 0; i < len; i++) {
                TextView textView = new TextView(getContext());
                // Strips "坐标系" and "经纬度" from the group name to shorten the label, e.g. a name
                // "X坐标系" shows as "X".
                textView.setText(coordinateSystems.get(i).getName().replace("坐标系", "").replace("经纬度", ""));
                // The tag holds the group index that tabClickListener reads back.
                textView.setTag(i);
                textView.setOnClickListener(tabClickListener);
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(getContext().getResources().getColor(R.color.text_color_gray));
                tabViews[i] = textView;
                tabContent.addView(textView, lp);
                // Every tab except the last gets a right-hand divider, so n tabs show n-1
                // separators.
                if (i < len - 1) {
                    textView.setCompoundDrawables(null, null, drawable, null);
                }
            }
        }
    }

    /**
     * 设置坐标系选择监听器.
     */
    public void setOnCoordinateSelectedListener(OnCoordinateSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * 选择坐标系事件监听器.
     */
    public interface OnCoordinateSelectedListener {
        void onSelected(SpatialReference crs);
    }

    /**
     * 加载布局.
     *
     * @param context 安卓环境上下文
     * @return 视图
     */
    private View createDialogView(Context context) {
        LayoutInflater inflate = LayoutInflater.from(context);
        View inflate1 = inflate.inflate(
                R.layout.dialog_coordinate_system_choese_layout,
                null);
        bindViews(inflate1);
        return inflate1;
    }

    /**
     * Thin vertical separator used as a right compound drawable: it is lineWidth wide, starts 2
     * lineWidths from the top and ends 8 lineWidths short of line_height_layer.
     */
    private Drawable createDividerDrawable() {
        Drawable bottomDrawable = new ColorDrawable(Color.parseColor("#DDDDDD"));
        bottomDrawable.setBounds(
                0,
                lineWidth * 2,
                lineWidth,
                (int) getContext().getResources().getDimension(R.dimen.line_height_layer) - lineWidth * 8);
        return bottomDrawable;
    }

    /**
     * Horizontal bar under a tab that spans lineWidth to width-8*lineWidth and is 3 lineWidths
     * tall; with width 200 and lineWidth 1 it covers x 1..192 and y 0..3.
     */
    private Drawable createIndicatorDrawable(int width) {
        Drawable bottomDrawable = new ColorDrawable(Color.parseColor("#0F88EB"));
        bottomDrawable.setBounds(
                lineWidth * 1,
                0,
                width - lineWidth * 8,
                lineWidth * 3);
        return bottomDrawable;
    }

    /**
     * 构建当前组领显示项.
     */
    private ArrayList<CoordinateItem> buildItems(CrsGroup group) {
        // Turns a group's entries into list rows. An entry code of -1 marks a zoned range, which
        // is expanded into one row per zone.
        ArrayList<CoordinateItem> items = new ArrayList<>();
        for (ZoneEntry entry : group.getEntries()) {
            int code = entry.getCode();
            if (code != -1) {
                String name = entry.getName();
                // Only this entry name gets its code appended, e.g. code N becomes "Web墨卡托投影(N)".
                if ("Web墨卡托投影".equals(name)) {                            // 特殊的
                    name += "(" + code + ")";
                }
                items.add(new CoordinateItem(code, name));
            } else {
                List<CoordinateItem> others = buildChildItems(entry);
                if (others != null) {
                    items.addAll(others);
                }
            }
        }
        return items;
    }

    /**
     * 展开多带/分带项.
     */
    private List<CoordinateItem> buildChildItems(ZoneEntry zoneEntry) {
        List<CoordinateItem> items = new ArrayList<>();
        int start = zoneEntry.start;
        int end = zoneEntry.end;
        // Both bounds are exclusive: start 10 and end 14 yield ids 11, 12 and 13, and end <=
        // start+1 yields an empty list.
        for (int id = start + 1; id < end; id++) {
            // The row id is the code later passed to SpatialReference.fromCode.
            String item = zoneEntry.formatName(id);
            items.add(new CoordinateItem(id, item));
        }
        return items;
    }

    private ViewClickListener tabClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            int newIndex = (int) v.getTag();
            // Clicking the already highlighted tab does nothing.
            if (newIndex != selectedIndex) {
                // The old tab loses its indicator but keeps a divider, and its text goes back to
                // gray.
                tabViews[selectedIndex].setCompoundDrawables(null, null, createDividerDrawable(), null); // 清空
                tabViews[selectedIndex].setTextColor(CoordinateSystemDialog.this.getContext().getResources().getColor(R.color.text_color_gray));
                TextView view = (TextView) v;
                // The new tab's indicator uses its current width, which is already laid out by the
                // time it can be clicked.
                view.setCompoundDrawables(null, null, createDividerDrawable(), createIndicatorDrawable(v.getWidth()));
                view.setTextColor(CoordinateSystemDialog.this.getContext().getResources().getColor(R.color.text_normal));
                // 列表切换为所选分组的坐标系
                adapter.setItems(buildItems(coordinateSystems.get(newIndex)));
                // Updated last, so the lines above still address the previously highlighted tab
                // through the old index.
                selectedIndex = newIndex;
            }
        }
    };

    /**
     * Row model: a spatial reference code and the text shown for it.
     */
    private class CoordinateItem {
        int id;
        String name;

        public CoordinateItem(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Serves the list rows and also handles row clicks; selectedPosition is the only selection
     * state, with -1 meaning none.
     */
    private class CoordinateAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private LayoutInflater inflater;
        private List<CoordinateItem> items;
        private CoordinateFilter filter;

        private int selectedPosition = -1;
        private int itemHeight;

        public CoordinateAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            // The context must be an Activity; each inflated row is given the toolbar height.
            itemHeight = DisplayUtil.getToolbarHeight((Activity) context);
        }

        public void setFilter(CoordinateFilter filter) {
            this.filter = filter;
        }

        @Override
        public int getCount() {
            // Until setItems is called, the list reports no rows.
            return items == null ? 0 : items.size();
        }

        @Override
        public SpatialReference getItem(int position) {
            // Builds a new SpatialReference from the row's code on each call instead of storing
            // one.
            return SpatialReference.fromCode(items.get(position).id);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are not used; every row returns 0.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ItemHolder itemHolder;
            // Rows are recycled: a new row is inflated only when no old view is offered, and its
            // holder is cached in the view's tag.
            if (null == view) {
                itemHolder = new ItemHolder();
                view = inflater.inflate(R.layout.coordinate_list_item, viewGroup, false);
                itemHolder.nameText = (TextView) view.findViewById(R.id.coordinate_name);
                itemHolder.selectIndicator = view.findViewById(R.id.coordinate_select);
                view.setTag(itemHolder);
                AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) view.getLayoutParams();
                // Height is forced once per inflated row, and recycled rows keep it.
                layoutParams.height = itemHeight;
                view.setLayoutParams(layoutParams);
            } else {
                itemHolder = (ItemHolder) view.getTag();
            }

            String label = items.get(i).name;
            itemHolder.nameText.setText(label);
            itemHolder.nameText.setTag(i);
            // Only the selected row shows its indicator; the others are GONE.
            if (i == selectedPosition) {
                itemHolder.selectIndicator.setVisibility(View.VISIBLE);
            } else {
                itemHolder.selectIndicator.setVisibility(View.GONE);
            }
            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clicking the selected row again changes nothing; otherwise the new position is
            // stored and the list is redrawn so the indicator moves.
            if (position != selectedPosition) {
                selectedPosition = position;
                if (filter != null) {
                    // The filter is handed the newly selected reference, and its boolean result
                    // does not affect the selection.
                    filter.accept(getItem(position));
                }
                notifyDataSetChanged();
            }
        }

        public SpatialReference getSelectedSystem() {
            // Returns null while nothing is selected, which the confirm button handles with a
            // toast.
            return selectedPosition == -1 ? null : getItem(selectedPosition);
        }

        public void setItems(List<CoordinateItem> items) {
            // Selection is cleared whenever the rows change, so a pick made in one group's list
            // does not carry over to another.
            selectedPosition = -1;
            this.items = items;
            notifyDataSetChanged();
        }

        class ItemHolder {
            TextView nameText;
            View selectIndicator;
        }
    }


    /**
     * 坐标系过滤器.
     */
    public interface CoordinateFilter {
        boolean accept(SpatialReference sr);
    }
}
