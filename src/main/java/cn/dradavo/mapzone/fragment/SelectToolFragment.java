/*
 * Builds the bottom editing toolbar shown while map features are selected, and enables or disables
 * its buttons from the current selection. createView asks buildItems for the configured tools, and
 * addItemsToBar turns each one into an ImageTextView keyed by title in viewsByName. setSelection
 * then computes the toolStates array through refreshStates and pushes it to those views. A
 * ToolActionListener from ToolManager, when registered, can take over state computation, item
 * clicks and extra item setup before the built-in rules run. Taps go through toolClickListener to
 * map commands or the activity, and the 更多 button opens a popup grid built by createMoreMenu.
 */
package cn.dradavo.mapzone.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.dataset.geometry.GeometryType;
import app.dataset.geometry.PointGeometry;
import app.layer.render.FeatureLayer;
import app.layer.render.HitResult;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.adapter.ToolGridAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.DetailsMenusBean;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.fragment.update.ToolActionListener;
import cn.dradavo.mapzone.fragment.update.ToolManager;
import cn.dradavo.mapzone.helper2.MapCommands;
import cn.dradavo.mapzone.helper2.MapToolHelper;
import cn.dradavo.mapzone.wiget.ImageTextView;
import com.draderio.layer.config.DataRow;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class SelectToolFragment extends BaseFragment {
    /**
     * Title of the photo tool, used both to build its button and as the key that matches clicks
     * and state updates, so every one of those places follows it if it is reassigned.
     */
    public static String PHOTO_LABEL = "拍照";
    /**
     * Count badge inside the 属性 button; it is only assigned when that button is built, so it stays
     * null when the property tool is hidden.
     */
    private TextView countText;
    /**
     * Size of the list last passed to setSelection, with null counted as 0.
     */
    private int selectionSize = 0;

    private LinearLayout toolBar;//底部属性工具栏

    /**
     * Item views keyed by title; setItemEnabled finds buttons here, so two items with the same
     * title leave only the later view reachable.
     */
    private HashMap<String, ImageTextView> viewsByName = new HashMap();

    /**
     * Six enable flags rebuilt by refreshStates; setSelection reads index 0 for 分割, 1 for 修边, 2
     * for 合并, 3 for the photo tool, 4 for 导航 and 5 for 更多. It stays null until refreshStates first
     * runs.
     */
    protected boolean[] toolStates;

    /**
     * Hit results last given to setSelection, kept so addItemsToBar can apply them once the views
     * exist.
     */
    protected List<HitResult> selection;

    /**
     * Flags applied by restoreSavedStates after the bar is built; applyStates defines their index
     * order.
     */
    public boolean[] savedStates = null;

    /**
     * Items added by other code; buildItems inserts each at its order index, and state updates
     * enable them from their own enabled flag.
     */
    public List<SelectToolFragment.ToolItem> extraItems = new ArrayList();


    /**
     * Popup holding the 更多 grid; kept so a second tap while it is showing is ignored and so a grid
     * click can dismiss it.
     */
    private PopupWindow toolsPopup;//更多layout

    // 返回连续同类型（非点）要素的个数，遇到类型不同或不被接受的要素时返回 -1
    private int countLeadingSameType(List<HitResult> hitResults) {
        // Hits on non-feature layers and on point layers are skipped without ending the run, so
        // they neither count nor reset the type. Example: polygon, point, polygon gives 2; polygon
        // then polyline gives -1 at the second hit; a lone polygon gives 1.
        Iterator<HitResult> iterator = hitResults.iterator();
        GeometryType geometryType = null;
        int i = 0;
        while (iterator.hasNext()) {
            HitResult hitResult = iterator.next();

            if (!(hitResult.getLayer() instanceof FeatureLayer))
                continue;
            FeatureLayer featureLayer = (FeatureLayer) hitResult.getLayer();
            GeometryType type = featureLayer.getGeometryType();
            if ((type == GeometryType.GeometryTypePoint) || (type == GeometryType.GeometryTypeMultiPoint))
                continue;
            // The first counted hit fixes the type, and any later non-point feature of another
            // type aborts the whole count.
            if (geometryType != null && type != geometryType)
                return -1;
            if (!acceptItem(hitResult))
                return -1;
            i++;
            geometryType = type;
        }
        return i;
    }

    /**
     * Does nothing when no states were saved.
     */
    private void restoreSavedStates() {
        if (this.savedStates != null)
            applyStates(this.savedStates);
    }

    /**
     * The tool handlers deburr, split and merge share one sequence: record the action text, start
     * the map command, then remove the activity's sidebar fragments so the map is left to the
     * command.
     */
    protected void deburr(BaseMainActivity mainActivity) {
        setActionInfo2("点击修边");
        MapCommands.startDeburr();
        mainActivity.removeSidebarFragments();
    }

    /**
     * Same sequence as deburr, starting the split command instead.
     */
    protected void split(BaseMainActivity mainActivity) {
        setActionInfo2("点击分割");
        MapCommands.startSplit();
        mainActivity.removeSidebarFragments();
    }

    /**
     * A null list counts as an empty selection.
     */
    public int getSelectionSize(List<HitResult> hitResults) {
        return hitResults == null ? 0 : hitResults.size();
    }

    /**
     * The list is stored even before the views exist, so addItemsToBar can run this method again
     * with it later.
     */
    public void setSelection(List<HitResult> ItemList) {
        this.selectionSize = (ItemList == null ? 0 : ItemList.size());
        this.selection = ItemList;
        // With no views built there is nothing to enable; the states are worked out later when
        // addItemsToBar calls back in.
        if ((this.viewsByName == null) || this.viewsByName.isEmpty())
            return;
        // toolStates is rebuilt from the new selection before any button reads it.
        refreshStates();
        // An empty selection stops here, so the buttons keep their previous enabled state and the
        // badge its previous number.
        if (this.selectionSize == 0)
            return;
        if (this.countText != null)
            this.countText.setText(String.valueOf(this.selectionSize));

        // Each built-in tool is updated under the same configuration flag that made buildItems
        // create it, and setItemEnabled ignores titles it has no view for.
        if (APPConfiguration.MainBottomEditingToolbar.isShowDeburring)
            setItemEnabled("修边", this.toolStates[1]);
        if (APPConfiguration.MainBottomEditingToolbar.isShowSegmentation)
            setItemEnabled("分割", this.toolStates[0]);
        if (APPConfiguration.MainBottomEditingToolbar.isShowPhoto)
            setItemEnabled(PHOTO_LABEL,this.toolStates[3]);
        if (APPConfiguration.MainBottomEditingToolbar.isShowNavigation)
            setItemEnabled("导航", this.toolStates[4]);
        if (APPConfiguration.MainBottomEditingToolbar.isShowMerge)
            setItemEnabled("合并", this.toolStates[2]);
        if (APPConfiguration.MainBottomEditingToolbar.isShowMoreTools)
            setItemEnabled("更多", this.toolStates[5]);

        // Extra items are handled last; with a handler, onMenuAction sees the selection and the
        // item before the item's enabled flag is applied.
        ToolActionListener actionListener = ToolManager.getInstance().getActionHandler();
        //先处理插件中是否有动作注册
        if (actionListener == null) {
            //没有扩展工具插件，只显示拓展注册项
            for (SelectToolFragment.ToolItem item : this.extraItems) {
                setItemEnabled(item.getTitle(), item.enabled);
            }
        } else {
            //回调设置工具初始状态
            for (SelectToolFragment.ToolItem item : this.extraItems) {
                actionListener.onMenuAction(ItemList, item.getTitle(), item);
                setItemEnabled(item.getTitle(), item.enabled);
            }
        }
    }

    @Override
    public void onDestroyTry() throws Exception {
        super.onDestroyTry();
        this.viewsByName.clear();
    }

    /**
     * Requires toolStates to be allocated, as refreshStates does before it calls this.
     */
    public void clearStates() {
        this.toolStates[0]=false;
        this.toolStates[1]=false;
        this.toolStates[2]=false;
        this.toolStates[3]=false;
        this.toolStates[4]=false;
        this.toolStates[5]=false;
    }

    /**
     * Casts the host to BaseMainActivity, which performs the deletion of the selected geometry.
     */
    protected void deleteSelected() {       //  点击删除按钮
        ((BaseMainActivity) getActivity()).deleteSelectedGeometry();
    }

    /**
     * Built-in tools are listed in a fixed order, each only when its configuration flag is on, and
     * all share toolClickListener, which dispatches on the title.
     */
    public List<SelectToolFragment.ToolItem> buildItems() {
        List<SelectToolFragment.ToolItem> items = new ArrayList<>();
        if (APPConfiguration.MainBottomEditingToolbar.isShowProperty)
            items.add(new SelectToolFragment.ToolItem("属性", R.drawable.ic_select_detail, this.toolClickListener));
        if (APPConfiguration.MainBottomEditingToolbar.isShowDeburring)
            items.add(new SelectToolFragment.ToolItem("修边", R.drawable.ic_sketch_reshape, this.toolClickListener));
        if (APPConfiguration.MainBottomEditingToolbar.isShowSegmentation)
            items.add(new SelectToolFragment.ToolItem("分割", R.drawable.ic_sketch_split, this.toolClickListener));
        if (APPConfiguration.MainBottomEditingToolbar.isShowMerge)
            items.add(new SelectToolFragment.ToolItem("合并", R.drawable.ic_sketch_merge, this.toolClickListener));
        if (APPConfiguration.MainBottomEditingToolbar.isShowPhoto)
            items.add(new SelectToolFragment.ToolItem(PHOTO_LABEL, R.drawable.ic_picture_pressed, this.toolClickListener));
        if (APPConfiguration.MainBottomEditingToolbar.isShowNavigation)
            items.add(new SelectToolFragment.ToolItem("导航", R.drawable.ic_nav_pressed, this.toolClickListener));
        if (APPConfiguration.MainBottomEditingToolbar.isShowMoreTools)
            items.add(new SelectToolFragment.ToolItem("更多", R.drawable.ic_tool_more_pressed, this.toolClickListener));
        // An extra item is inserted at its order only when that index is below the current list
        // size, and each insert enlarges the list for the next one. Example: with four built-ins,
        // an item of order 2 becomes the third entry, while order 4 or more is not added.
        for (SelectToolFragment.ToolItem extraItem : this.extraItems)
            if (items.size() > extraItem.getOrder())
                items.add(extraItem.getOrder(), extraItem);
        return items;
    }

    /**
     * Opens the selection menu for the current selection through MapCommands.
     */
    public void showProperties() {
        setActionInfo2("点击属性");
        MapCommands.showSelectionMenu(getActivity());
    }


    /**
     * Always allocates a fresh all-false array, so flags never carry over between selections. A
     * handler that returns true from onCheckedChange has filled the array itself, and the built-in
     * rules are skipped. Otherwise one item gets the per-geometry rules and several items get the
     * multi-selection rules.
     */
    public void refreshStates() {
        this.toolStates = new boolean[6];

        ToolActionListener handler = ToolManager.getInstance().getActionHandler();
        if ((handler != null) && (handler.onCheckedChange(this.selection, this.toolStates))) {
            return;
        }
        // A null or empty selection leaves every tool disabled.
        if ((this.selection == null) || (this.selection.size() < 1)) {
            this.toolStates[0] = false;
            this.toolStates[1] = false;
            this.toolStates[2] = false;
            this.toolStates[3] = false;
            this.toolStates[4] = false;
            this.toolStates[5] = false;

            return;
        }
        int j = getSelectionSize(this.selection);
        if (j == 0)
            clearStates();
        else if (j == 1)
            updateStatesForItem(this.selection.get(0));
        else
            updateStatesFromSelection(this.selection);
    }

    /**
     * Builds the grid shown in the 更多 popup, with each entry included by its configuration flag.
     * Tapping an entry dispatches on its menu name, and each tap that passes the emptiness check
     * ends by dismissing the popup.
     */
    private View createMoreMenu(Context context) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.select_tool_view_layout, null, false);

        GridView gridView = (GridView) view
                .findViewById(R.id.select_tools_view_gridview);
        List<DetailsMenusBean> lists = new ArrayList();
        if (APPConfiguration.MainBottomEditingToolbar.isShowDelete)
            lists.add(new DetailsMenusBean(9, "删除", R.drawable.ic_my_clear_normal));

        if (APPConfiguration.MainBottomEditingToolbar.isShowCopyValue)
            lists.add(new DetailsMenusBean(1, "属性复制", R.drawable.ic_tool_copy_value_normal));
        if (APPConfiguration.MainBottomEditingToolbar.isShowPasteValue)
            lists.add(new DetailsMenusBean(2, "属性粘贴", R.drawable.ic_tool_paste_value_normal));
        if (APPConfiguration.MainBottomEditingToolbar.isShowCopyGeometry)
            lists.add(new DetailsMenusBean(3, "复制到", R.drawable.ic_tool_copy_geometry_normal));
        if (APPConfiguration.MainBottomEditingToolbar.isShowSelectSplit) {
            // This entry depends on the geometry type of the first hit: lines and polygons get it,
            // points and multipoints do not.
            GeometryType geometryType = MapzoneApplication.getInstance().getGeoMap().findHitResults(0).get(0)
                    .getGeometry().getGeometryType();
            //判断几何类型
            if ((!GeometryType.GeometryTypePoint.equals(geometryType))
                    && (!GeometryType.GeometryTypeMultiPoint.equals(geometryType)))
                lists.add(new DetailsMenusBean(4, "选择要素分割",
                        R.drawable.ic_tool_select_split_normal));
        }
        if (APPConfiguration.MainBottomEditingToolbar.isShowNodeList)
            lists.add(new DetailsMenusBean(10, "节点编辑", R.drawable.ic_tool_node_list_normal));
        if (APPConfiguration.MainBottomEditingToolbar.isShowOverlayAnalysis)
            lists.add(new DetailsMenusBean(6, "叠加分析",
                    R.drawable.ic_tool_overlay_analysis));

        if (APPConfiguration.MainBottomEditingToolbar.isShowCreateBySelect) {
            lists.add(new DetailsMenusBean(7, "选择要素创建", R.drawable.ic_tool_copy_geometry_normal));
        }

        if (APPConfiguration.MainBottomEditingToolbar.isShowBufferArea) {
            // Buffer creation is offered only for exactly one selected feature; a null list or
            // several hits hide it.
            List<HitResult> resultList = MapzoneApplication.getInstance().getMapControl().getGeoMap().findHitResults(0);
            if (resultList != null && resultList.size() == 1) {
                lists.add(new DetailsMenusBean(8, "生成缓冲区", R.drawable.ic_tool_copy_geometry_normal));
            }
        }

        gridView.setAdapter(new ToolGridAdapter(context, lists));
        gridView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> parent, View parentView, int position, long id) {
                DetailsMenusBean menusBean = (DetailsMenusBean) parent.getAdapter().getItem(position);
                if (menusBean.isEmpty()) {
                    return;
                }
                // Casting the context requires the anchor view to belong to a BaseMainActivity.
                BaseMainActivity mainActivity = (BaseMainActivity) context;
                switch (menusBean.getMenuName()) {
                    case "属性复制":
                        setActionInfo("属性复制");
                        mainActivity.copyAttributes();
                        mainActivity.hidePhotoWall();
                        break;
                    case "属性粘贴":
                        setActionInfo("属性粘贴");
                        mainActivity.pasteAttributes();
                        break;
                    case "复制到":
                        setActionInfo("复制到");
                        // 复制到 and 选择要素创建 need at least one selected feature; without one, a
                        // single-button dialog asks the user to pick one and the command is not
                        // started.
                        if (!hasSelection(mainActivity.getMapControl())) {
                            String qxje = MapSettings.getInstanceNoContext().getUserId();
                            DialogUtils.getInstance().showSingleButtonDialog(context, qxje, "请先选一个要素。");
                            break;
                        }
                        MapCommands.startCopyTo();
                        mainActivity.hidePhotoWall();
                        mainActivity.removeBaseSidebar();
                        break;
                    case "导出节点":
                        setActionInfo("导出节点");
                        mainActivity.showSidebarFormFragment();
                        break;
                    case "选择要素分割":
                        setActionInfo("选择要素分割");
                        MapCommands.startSplitBySelected();
                        mainActivity.removeBaseSidebar();
                        break;
                    case "节点编辑":
                        setActionInfo("节点编辑");
                        mainActivity.openNodeEditing();
                        break;
                    case "叠加分析":
                        setActionInfo("叠加分析");
                        mainActivity.openAnalysisFragment();
                        break;
                    case "删除":
                        deleteSelected();
                        break;
                    case "选择要素创建":
                        setActionInfo("选择要素创建");
                        if (!hasSelection(mainActivity.getMapControl())) {
                            String qxje = MapSettings.getInstanceNoContext().getUserId();
                            DialogUtils.getInstance().showSingleButtonDialog(context, qxje, "请先选一个要素。");
                            break;
                        }
                        MapCommands.startCreateFromSelected();
                        mainActivity.hidePhotoWall();
                        mainActivity.removeBaseSidebar();
                        break;
                    case "生成缓冲区":
                        setActionInfo("生成缓冲区");
                        MapCommands.startBuffer();
                        mainActivity.hidePhotoWall();
                        mainActivity.removeBaseSidebar();
                        break;
                    default:
                        break;
                }
                // Reached from every break, so the popup also closes after the no-selection
                // dialog.
                toolsPopup.dismiss();
            }
        });
        return view;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {     //创建底部属性工具条
        // In landscape the root gets a fixed size of 60dp per item by 50dp; for example seven
        // items at density 2.0 give 840 by 100 pixels. Portrait keeps the layout's own parameters.
        View view = inflater.inflate(R.layout.fragment_select_tools, container, false);
        List<ToolItem> items = buildItems();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            view.setLayoutParams(new FrameLayout.LayoutParams(dpToPx(60) * items.size(), dpToPx(50)));
        addItemsToBar(view, items);//加载底部属性工具条
        MzLog.logDebug("SelectToolFragment，底部属性工具栏");
        return view;
    }

    /**
     * Pushes an outside flag array to the views. It expects at least six entries, ordered 修边, 分割,
     * photo, 导航, 合并, 更多, and returns early before the views exist or when given null.
     */
    public void applyStates(boolean[] enabled) {
        if ((this.viewsByName == null) || this.viewsByName.isEmpty())
            return;
        if (enabled == null)
            return;
        if (APPConfiguration.MainBottomEditingToolbar.isShowDeburring)
            setItemEnabled("修边", enabled[0]);
        if (APPConfiguration.MainBottomEditingToolbar.isShowSegmentation)
            setItemEnabled("分割", enabled[1]);
        if (APPConfiguration.MainBottomEditingToolbar.isShowPhoto)
            setItemEnabled(PHOTO_LABEL, enabled[2]);
        if (APPConfiguration.MainBottomEditingToolbar.isShowNavigation)
            setItemEnabled("导航", enabled[3]);
        if (APPConfiguration.MainBottomEditingToolbar.isShowMerge)
            setItemEnabled("合并", enabled[4]);
        if (APPConfiguration.MainBottomEditingToolbar.isShowMoreTools)
            setItemEnabled("更多", enabled[5]);
        for (SelectToolFragment.ToolItem item : this.extraItems)
            setItemEnabled(item.getTitle(), item.enabled);
    }

    /**
     * Single-selection rules: photo, navigation and more are on, merge is off. Index 0 is on for
     * lines and for any other non-point type such as polygons, and index 1 only for types that are
     * neither points nor lines. A hit whose layer is not a FeatureLayer returns after the first
     * four assignments, so 0 and 1 keep the false that refreshStates gave them.
     */
    public void updateStatesForItem(HitResult hitResult) {
        this.toolStates[3] = true;
        this.toolStates[4] = true;
        this.toolStates[5] = true;
        this.toolStates[2] = false;
        if (!(hitResult.getLayer() instanceof FeatureLayer))
            return;
        FeatureLayer featureLayer = (FeatureLayer) hitResult.getLayer();
        GeometryType geometryType = featureLayer.getGeometryType();
        switch (geometryType) {
            case GeometryTypeMultiPoint:
            case GeometryTypePoint:
                this.toolStates[0] = false;
                this.toolStates[1] = false;
                break;
            case GeometryTypeMultiPolyline:
            case GeometryTypePolyline:
                this.toolStates[0] = true;
                this.toolStates[1] = false;
                break;
            default:
                this.toolStates[1] = true;
                this.toolStates[0] = true;
        }
    }

    /**
     * Multi-selection rules: everything is off except merge, which turns on when
     * countLeadingSameType finds more than one non-point feature of a single type. Example: two
     * polygons give 2 and enable merge; a polygon with a line gives -1, and one polygon among
     * points gives 1, both leaving it off.
     */
    public void updateStatesFromSelection(List<HitResult> hitResults) {
        this.toolStates[0] = false;
        this.toolStates[1] = false;
        this.toolStates[3] = false;
        this.toolStates[4] = false;
        this.toolStates[5] = false;
        this.toolStates[2] = false;
        int i = countLeadingSameType(hitResults);
        this.toolStates[2] = (i > 1 ? true : false);
    }

    /**
     * Same sequence as deburr, starting the merge command.
     */
    protected void merge(BaseMainActivity mainActivity) {
        setActionInfo2("点击合并");
        MapCommands.startMerge();
        mainActivity.removeSidebarFragments();
    }
    /*  加载底部属性工具条  */

    private void addItemsToBar(View view, List<SelectToolFragment.ToolItem> items) {
        // The title map is rebuilt from the items passed in, so titles from an earlier build do
        // not stay registered.
        this.viewsByName.clear();
        this.toolBar = (LinearLayout) view.findViewById(R.id.ll_select_tools_bar);
        // Width 0 with weight 1 gives every item an equal share of the bar.
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        itemParams.topMargin = 5;
        itemParams.weight = 1;
        Iterator<SelectToolFragment.ToolItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            SelectToolFragment.ToolItem item = iterator.next();
            this.toolBar.addView(createItemView(item), itemParams);
        }
        // setSelection runs once the views exist so a selection set before creation takes effect;
        // savedStates is applied after it and so wins for the flags it covers.
        setSelection(this.selection);
        restoreSavedStates();
    }

    /**
     * The 属性 item uses a layout with a count badge and captures it in countText, while the other
     * items use the default ImageTextView layout. The item is stored as the view's tag and its id
     * becomes the view id, which is -1 for built-ins and the order index for extra items.
     */
    private View createItemView(ToolItem item) {
        ImageTextView view;
        String title = item.getTitle();
        if (title.equals("属性")) {
            view = new ImageTextView(getActivity(), R.layout.view_image_text_layout_attr);
            this.countText = (TextView) view.findViewById(R.id.tv_select_count_select_toolbar);
        } else {
            view = new ImageTextView(getActivity(), null);
        }
        view.setContent(title, item.getIconRes());
        view.setOnClickListener(item.getClickListener());
        view.setId(item.getId());
        view.setTag(item);
        this.viewsByName.put(title, view);
        return view;
    }

    /**
     * Unknown titles are ignored, so callers can update tools that the configuration did not
     * build.
     */
    public void setItemEnabled(String title, boolean enabled) {
        if (this.viewsByName.containsKey(title)) {
            ImageTextView itemView = this.viewsByName.get(title);
            if (itemView != null)
                itemView.setEnabled(enabled);
        }
    }

    /**
     * Hook used by countLeadingSameType; accepting every hit here means only geometry types limit
     * merging, and a subclass can narrow it.
     */
    public boolean acceptItem(HitResult HitResult) {
        return true;
    }

    /**
     * One toolbar button: its title, which is also the dispatch key, an icon resource, a click
     * listener, and an order that serves as both the insertion index and the view id. The enabled
     * flag is read for extra items by setSelection and applyStates and starts as false.
     */
    public static class ToolItem {
        private int order;
        private String title;
        private int iconRes;
        private View.OnClickListener clickListener;
        private int id;
        private boolean enabled;

        public int getIconRes() {
            return this.iconRes;
        }

        public View.OnClickListener getClickListener() {
            return this.clickListener;
        }

        public int getOrder() {
            return this.order;
        }

        public String getTitle() {
            return this.title;
        }

        /**
         * Built-in items use order -1, which also becomes their view id.
         */
        public ToolItem(String title, int iconRes, View.OnClickListener clickListener) {
            this(-1, title, iconRes, clickListener);
        }

        public ToolItem(int ind, String title, int iconRes, View.OnClickListener clickListener) {
            this.title = title;
            this.order = ind;
            this.id = ind;
            this.iconRes = iconRes;
            this.clickListener = clickListener;
        }

        public int getId() {
            return this.id;
        }
    }

    //底部工具条点击事件
    public ViewClickListener toolClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            // The button's displayed text is the dispatch key, so it has to match the titles given
            // in buildItems.
            ImageTextView textView = (ImageTextView) v;
            String actionString = textView.getText();

            BaseMainActivity mainActivity = (BaseMainActivity) getActivity();
            ToolActionListener listener = ToolManager.getInstance().getActionHandler();
            // A handler returning true consumes the click and the built-in action is skipped;
            // extra items depend on this, since the chain below only knows built-in titles.
            if ((listener != null) && (listener.onItemClick(v, actionString))) {
                return;
            }

            if (actionString.equals("属性")) {
                showProperties();
            } else if (actionString.equals("修边")) {
                deburr(mainActivity);
            } else if (actionString.equals("分割")) {
                split(mainActivity);
            } else if (actionString.equals("合并")) {
                merge(mainActivity);
            } else if (actionString.equals(PHOTO_LABEL)) {
                setActionInfo("点击" + PHOTO_LABEL);
                MapControl map = MapzoneApplication.getInstance().getMapControl();

                // The photo is tied to the first hit: its mzguid column when that is non-empty,
                // otherwise the row's primary key, with the name of its layer's source as the
                // table name.
                List<HitResult> selections = map.getGeoMap().findHitResults(0);
                HitResult firstSelect = selections.get(0);
                DataRow row = firstSelect == null ? null : firstSelect.getDataRow();
                String guidColumnName = row == null ? null : row.getString("mzguid");
                String mzguid = row != null && TextUtils.isEmpty(guidColumnName) ? row.getPrimaryKeyValue() : guidColumnName;
                String tableName = firstSelect == null ? null : ((FeatureLayer) firstSelect.getLayer()).getSource().getName();
                MapToolHelper.startCameraPhotoWithRequest(getActivity(), mzguid, tableName, row);
            } else if (actionString.equals("导航")) {
                setActionInfo("点击导航");
                // Navigation only goes ahead when a current location is available; otherwise the
                // tap only records the action text.
                PointGeometry currentPosition = MapCommands.getCurrentLocationObject(getActivity());
                if (currentPosition != null) {
                    MapCommands.selectLocation(currentPosition);
                    mainActivity.removeSidebarFragments();
                }
            } else if (actionString.equals("更多")) {
                setActionInfo("主界面点击更多");
                showMoreMenu(v);
            }

        }
    };

    /**
     * Content is built fresh for each opening, so the entries reflect the current selection and
     * configuration.
     */
    private void showMoreMenu(View anchor) {        //点击更多按钮
        if ((this.toolsPopup != null) && (this.toolsPopup.isShowing())) {
            return;
        }
        Context context = anchor.getContext();
        float density = context.getResources().getDisplayMetrics().density;

        View contentView = createMoreMenu(context);

        // The popup is 240dp by 160dp and shifted left so it centres under the anchor: at density
        // 2.0 with a 120px anchor, the width is 480 and offX is -(480-120)/2 = -180.
        int toolsWidth = (int) (240.0F * density);
        int offX = -(toolsWidth - anchor.getWidth()) / 2;
        this.toolsPopup = new PopupWindow(contentView, toolsWidth, (int) (160.0F * density), true);
        // With a background set and outside touches enabled, a tap outside the focusable popup
        // closes it.
        this.toolsPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.toolsPopup.setOutsideTouchable(true);
        this.toolsPopup.setTouchable(true);
        this.toolsPopup.showAsDropDown(anchor, offX, 0);
    }

    /**
     * True when findHitResults(0) returns a non-empty list; null counts as no selection.
     */
    private boolean hasSelection(MapControl mapControl) {
        boolean isSelect = false;
        List hits = mapControl.getGeoMap().findHitResults(0);
        if ((hits != null) && (hits.size() > 0))
            isSelect = true;
        return isSelect;
    }

    private int dpToPx(float dp) {
        Context context = getContext();
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float density = metrics.density;
        // Rounds half away from zero: 45dp at density 1.5 is 67.5, plus 0.5 gives 68.0, which
        // truncates to 68; a negative dp subtracts 0.5 so truncation still rounds its magnitude.
        return (int) (dp * density + (dp >= 0.0F ? 1 : -1) * 0.5F);
    }

}
