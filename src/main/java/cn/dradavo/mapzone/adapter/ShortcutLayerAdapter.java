/*
 * Backs the shortcut layer list. Each row mirrors one SavedState entry and, by position, one
 * vector layer of the map, with buttons that toggle visibility, selection, editing and labels. A
 * click flips the flag on the entry, applies it to the map layer, records the toggle, refreshes
 * the list, submits a render and then refreshes the attached StatusLayerSetting. Dragging a row
 * moves the entry and the matching map layer together, then syncLayerSettings pushes every entry's
 * flags back onto the layers found by name. hasChanges reports whether a drag, a header change or
 * an uncancelled toggle has happened.
 */
package cn.dradavo.mapzone.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.StatusLayerSetting;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.wiget.ListItemListener;
import cn.dradavo.mapzone.wiget.SavedState;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.helper2.UiHelper;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.TableDefinition;
import com.draderio.screen.DisplayUtil;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import app.layer.render.FeatureLayer;
import app.layer.render.Selectable;
import app.map.geo.render.GeoMapView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class ShortcutLayerAdapter extends BaseAdapter implements ListItemListener {

    private Context context;
    /**
     * Shared by getView, bindViews and bindItem. getView points it at the current row's holder
     * before the other two use it, so those two are only valid when called from getView.
     */
    private ShortcutViewHolder viewHolder;
    /*
     * 存储的为矢量图层，要和items的数据一一对应。
     */
    private List<Selectable> layers;
    // 快捷矢量图层设置对象
    private ArrayList<SavedState> items = new ArrayList<SavedState>();
    /**
     * Set once a drag reorder or a change of the header (setModified) has run. Together with
     * toggles it drives hasChanges.
     */
    private boolean modified;

    public void setModified() {
        modified = true;
    }

    // 按键状态的切换，有标识变化的才会进入toggles，再次切换同一项时移除
    private Map<String, Integer> toggles;

    private StatusLayerSetting statusLayer;

    public ShortcutLayerAdapter(Context context) {
        this.context = context;
        this.toggles = new HashMap<String, Integer>();
        MzLog.logDebug("KjtcLayerSettingsAdapter，加载快捷图层中矢量图层");
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Returns the position itself rather than the SavedState, so callers that want the entry must
     * read items.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            viewHolder = new ShortcutViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.title_item_shortcut_layer_setting, null);
            bindViews(convertView);
            convertView.setTag(viewHolder);
            convertView.setVisibility(View.VISIBLE);

        } else {
            viewHolder = (ShortcutViewHolder) convertView.getTag();
        }
        // Refreshed on every bind from the map's layer list and indexed by row position, so row n
        // drives map layer n. The click handler also reads this field, so it reflects the list as
        // of the latest bind.
        layers = MapzoneApplication.getInstance().getGeoMap().getLayerList();
        bindItem(items.get(position), layers.get(position), position);

        return convertView;
    }

    /**
     * 同步图层选择状态
     */
    public void syncLayerSettings() {

        // Looks up each map layer by the entry's name and copies the flags with the same pairing
        // the click handler uses: checked to visible, selectable to label visible, visible to
        // selectable and enabled to editable. One render is submitted after all layers are
        // updated.
        MapControl mapControl = MapzoneApplication.getInstance().getMapControl();

        FeatureLayer tmpLayer = null;

        GeoMapView geoMapView = mapControl.getGeoMap();
        int count = items.size();

        SavedState itemState;
        for (int i = 0; i < count; i++) {
            itemState = items.get(i);
            tmpLayer = geoMapView.findDataLayerByLabel(itemState.getName());
            tmpLayer.setVisible(itemState.isChecked());
            tmpLayer.setLabelVisible(itemState.isSelectable());
            tmpLayer.setSelectable(itemState.isVisible());
            tmpLayer.setEditable(itemState.isEnabled());
        }

        mapControl.getGeoMap().submitRender();
    }

    public boolean hasChanges() {

        // Toggling the same button twice removes its key again, so repeated toggles alone can
        // bring this back to false. A drag or setModified keeps it true.
        return modified || toggles.size() != 0;
    }

    public void setItems(ArrayList<SavedState> items) {

        this.items = items;
        // Passed on only when a StatusLayerSetting is already attached; one attached later does
        // not get the list from here.
        if (null != statusLayer)
            statusLayer.setData(this.items);
    }

    private ViewClickListener clickListener = new ViewClickListener() {
        // Remembers row positions that have already had a render submitted while their select flag
        // was on.
        private SparseBooleanArray shownPositions = new SparseBooleanArray();

        @Override
        public void onClick_try(View v) throws Exception {

            int vId = v.getId();
            // Each button's tag holds its row position. bindItem resets the tag on every bind, so
            // a recycled button points at the row it currently shows.
            int pos = (Integer) v.getTag();
            SavedState st = items.get(pos);

            // A locked entry ignores every button: nothing is toggled, recorded or rendered.
            if (st.isLocked()) {
                return;
            }

            GeoMapView geoMapView = MapzoneApplication.getInstance().getMapControl().getGeoMap();

            Selectable kjtcItemLayer = layers.get(pos);
            // Button kind used in the toggle key: 1 show, 2 select, 3 edit, 4 label. It stays 0 if
            // the id matches none of them.
            int type = 0;

            // When this check returns true, the click is dropped without touching the entry, and
            // only the header is refreshed.
            if (MainPageStateBiz.getInstance().checkLayerEditing(st.getName(), context)) {
                statusLayer.initViewStatus();
                return;
            }

            if (vId == R.id.layer_show_shortcut_layer_setting) {
                // 显示图层
                type = 1;
                st.setChecked(!st.isChecked());
                kjtcItemLayer.setVisible(st.isChecked());

                // Hiding a layer clears the map's current selection, and so does making a layer
                // unselectable below.
                if (!st.isChecked()) {
                    geoMapView.clearSelection();
                }

            } else if (vId == R.id.layer_select_shortcut_layer_setting) {
                // 选择图层
                type = 2;
                st.setVisible(!st.isVisible());
                kjtcItemLayer.setSelectable(st.isVisible());

                if (!st.isVisible()) {
                    geoMapView.clearSelection();
                }

            } else if (vId == R.id.layer_edit_shortcut_layer_setting) {

                String layerName = st.getSummary();
                TableDefinition layerDefine = DataManager.getInstance().getLayerByName(layerName);
                String lockState = layerDefine == null ? "" : layerDefine.getTableInfo().getDataLock();//获取锁定状态
                // Lock states "1" and "2" block the edit toggle. bindItem shows these layers as
                // not editable for the same states. As in bindItem, a missing layerDefine is
                // treated as not locked.
                if (lockState.equals("1") || lockState.equals("2")) {
                    DialogUtils.getInstance().showMessageDialog(ShortcutLayerAdapter.this.context, "属性或者图形被锁定,无法修改编辑状态,若需要修改请到高级配置中修改图层状态。");
                    return;
                }

                // 编辑图层
                type = 3;
                st.setEnabled(!st.isEnabled());
                kjtcItemLayer.setEditable(st.isEnabled());

            } else if (vId == R.id.layer_labelling_shortcut_layer_setting) {
                // 显示图层标注
                type = 4;
                st.setSelectable(!st.isSelectable());
                kjtcItemLayer.setLabelVisible(st.isSelectable());

            }
            // Recorded per row and button, e.g. the select button on row 2 gives key 2-2.
            toggleShortcut(pos + "-" + type);
            notifyDataSetChanged();

            if (!shownPositions.get(pos) && st.isVisible()) {
                MapzoneApplication.getInstance().getMapControl().getGeoMap().submitRender();
                shownPositions.put(pos, true);
            } else {
                MapzoneApplication.getInstance().getMapControl().getGeoMap().submitRender();
            }
            // statusLayer is used here without a null check, so setStatusLayerSetting must run
            // before any button is clicked.
            statusLayer.initViewStatus();
        }
    };

    private static class ShortcutViewHolder {
        public ImageView icon;
        public TextView contentText;
        public ImageButton showButton;
        public ImageButton editButton;
        public ImageButton labelButton;
        public ImageButton selectButton;
    }

    private void bindViews(View convertView) {
        viewHolder.icon = (ImageView) convertView.findViewById(R.id.im_layer_type_layer_item);
        viewHolder.contentText = (TextView) convertView.findViewById(R.id.layer_shortcut_content);
        viewHolder.showButton = (ImageButton) convertView.findViewById(R.id.layer_show_shortcut_layer_setting);
        viewHolder.labelButton = (ImageButton) convertView.findViewById(R.id.layer_labelling_shortcut_layer_setting);
        viewHolder.editButton = (ImageButton) convertView.findViewById(R.id.layer_edit_shortcut_layer_setting);
        viewHolder.selectButton = (ImageButton) convertView.findViewById(R.id.layer_select_shortcut_layer_setting);

        // Buttons switched off by configuration. The edit button uses GONE and frees its space;
        // the others use INVISIBLE and keep theirs, so the remaining buttons stay in place.
        if (!APPConfiguration.ShortCutLayer.layerIsVisible) {
            viewHolder.showButton.setVisibility(View.INVISIBLE);
        }
        if (!APPConfiguration.ShortCutLayer.layerIsDimension) {
            viewHolder.labelButton.setVisibility(View.INVISIBLE);
        }
        if (!APPConfiguration.ShortCutLayer.layerIsEdit) {
            viewHolder.editButton.setVisibility(View.GONE);
        }
        if (!APPConfiguration.ShortCutLayer.layerIsSelected) {
            viewHolder.selectButton.setVisibility(View.INVISIBLE);
        }

        // The row height becomes 80 percent of the display helper's list item height, e.g. 100 px
        // gives 80. When the context is not an Activity, the inflated layout's height stays.
        if ((context) instanceof Activity) {
            int itemHeight = DisplayUtil.getListItemHeight((Activity) context);
            AbsListView.LayoutParams itemParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    (int) (itemHeight * 0.8));
            convertView.setLayoutParams(itemParams);
        }
    }

    private void bindItem(SavedState item, Selectable layer, int pos) {
        // im_layer_type_layer_item 矢量图标
        viewHolder.contentText.setText(item.getName());
        // The icon comes from the entry's target through UiHelper and is cast to BitmapDrawable,
        // so the resource must be a bitmap.
        Drawable geomIconResId = context.getResources().getDrawable((UiHelper.getGeometryIcon(item.getTarget())));
        viewHolder.icon.setBackgroundDrawable((BitmapDrawable) geomIconResId);

        setButtonState(viewHolder.showButton, item.isChecked());
        setButtonState(viewHolder.selectButton, item.isVisible());

        // 编辑状态根据图层的锁定状态进行判断，若图层已锁定，则直接显示为未编辑状态。
        String layerName = item.getSummary();
        TableDefinition layer_define = DataManager.getInstance().getLayerByName(layerName);

        // Lock states 1 and 2 are the same pair that the edit click refuses to toggle.
        if (layer_define != null) {
            String lockState = layer_define.getTableInfo().getDataLock();

            if (lockState.equals("1") || lockState.equals("2")) {
                setButtonState(viewHolder.editButton, false);
            } else {
                setButtonState(viewHolder.editButton, item.isEnabled());
            }
        }
        // 标注
        setButtonState(viewHolder.labelButton, item.isSelectable());

        // Tags and listeners are set again on every bind because the holder's buttons are reused
        // across positions.
        viewHolder.showButton.setTag(pos);
        viewHolder.showButton.setOnClickListener(clickListener);
        viewHolder.selectButton.setTag(pos);
        viewHolder.selectButton.setOnClickListener(clickListener);
        viewHolder.editButton.setTag(pos);
        viewHolder.editButton.setOnClickListener(clickListener);
        viewHolder.labelButton.setTag(pos);
        viewHolder.labelButton.setOnClickListener(clickListener);
    }

    /**
     * 按钮状态切换
     */
    private void setButtonState(ImageView view, boolean isSelect) {
        view.setImageResource(isSelect ? R.drawable.btn_shortcut_item_selected : R.drawable.btn_shortcut_item_normal);
    }

    private void toggleShortcut(String key) {

        // A present key means this button was toggled an odd number of times. The second toggle
        // removes the key, marking the pair as cancelled.
        if (this.toggles.containsKey(key)) {
            this.toggles.remove(key);
        } else {
            this.toggles.put(key, 0);
        }
    }

    /**
     * 快捷矢量图层的调整项对象设置
     */
    public void setStatusLayerSetting(StatusLayerSetting st) {

        this.statusLayer = st;
        // Also hands this adapter to the header, so the two hold references to each other.
        statusLayer.setShortcutLayerAdapter(this);
    }

    @Override
    public void onItemClickAt(ListView parent, View view, final int from, final int to, long id) {

        // 拖动后同步调整快捷图层项与地图中矢量图层的顺序
        new ImmediateTask(context) {

            @Override
            public void performTask(Context context) throws Exception {
                setActionInfo("");
                // The entry is moved first so its new neighbours can be read, e.g. items A,B,C
                // dragged from 0 to 2 become B,C,A.
                SavedState ss = items.remove(from);
                items.add(to, ss);
                List<Selectable> currentLayers = MapzoneApplication.getInstance().getGeoMap().getLayerList();

                for (int i = 0; i < currentLayers.size(); i++) {
                    // The map layer is matched by a label equal to the entry's name, then inserted
                    // after the map layer named like the entry now in front of it. With B,C,A,
                    // layer A goes right after layer C.
                    if (currentLayers.get(i).getLabel().equals(ss.getName())) {
                        Selectable removedItem_vector = currentLayers.remove(i);
                        // 查找拖动后位于其前一项的快捷图层名称，插入到该图层之后
                        String rowid = "";
                        boolean isFind = false;
                        for (int j = 0; j < items.size(); j++) {
                            if (items.get(j).getName().equals(ss.getName())) {
                                // An entry moved to the top has no predecessor, so its layer goes
                                // to index 0 of the map list instead.
                                if (j == 0) {
                                    currentLayers.add(0, removedItem_vector);
                                    isFind = true;
                                    break;
                                }
                                rowid = items.get(j - 1).getName();
                            }
                        }
                        if (isFind) {
                            break;
                        }
                        for (int k = 0; k < currentLayers.size(); k++) {
                            if (currentLayers.get(k).getLabel().equals(rowid)) {
                                currentLayers.add(k + 1, removedItem_vector);
                                break;
                            }
                        }
                    }
                }

                // The reordered list is handed back to the map. Then every entry's flags are
                // reapplied to the layers found by name.
                MapzoneApplication.getInstance().getGeoMap().addItems(currentLayers);
                modified = true;

                syncLayerSettings();

            }
        };
    }

    @Override
    public void onItemClick(ListView parent, View view, int position, long id) {

    }

    @Override
    public int getViewType() {
        // Reports R.id.fl_drag_view_layer_item to the ListItemListener caller.
        return R.id.fl_drag_view_layer_item;
    }
}
