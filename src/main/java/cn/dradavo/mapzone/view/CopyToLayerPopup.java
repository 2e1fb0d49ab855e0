/*
 * Offers a bottom popup that copies the first map hit into another layer. The constructor reads
 * the map's first hit result and keeps only the layers that are editable, whose source name
 * differs from the hit's table and whose geometry family matches; it then sizes the popup from
 * that list. Tapping a row stores selectedIndex and redraws the adapter, which shows a create
 * button on that row only. The button runs createListener: it checks the lock, asks whether to
 * copy geometry alone or geometry with attributes, sets the sketch mode and calls
 * MapCommands.runCopyTo. Dismissing the popup by any path sets the main page state back to 0.
 */
package cn.dradavo.mapzone.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.helper2.MapCommands;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.LayerConfig;
import com.draderio.layer.config.TableDefinition;
import com.draderio.screen.DisplayUtil;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;
import app.dataset.geometry.GeometryType;
import app.layer.render.FeatureLayer;
import app.layer.render.HitResult;
import app.attribute.autofill.SketchEditor;

import java.util.ArrayList;
import java.util.List;

public class CopyToLayerPopup extends PopupWindow implements PopupWindow.OnDismissListener {

    private View anchor;
    private Context context;

    private int width;
    private int height;
    /**
     * Margin in pixels kept on each side of the screen width; on a 1080-pixel screen the popup is
     * 1080 - 2 * 2 = 1076 wide.
     */
    private int padding = 2;
    private int itemHeight;
    private int maxHeight;

    private ListView listView;
    private LayerListAdapter adapter;
    /**
     * Candidate target layers, filled once in the constructor and handed to the adapter by
     * reference, so list positions are indexes into this list.
     */
    List<FeatureLayer> items = new ArrayList<>();

    /**
     * Position of the chosen row in items, or -1 while nothing is chosen; both createListener and
     * the adapter read it.
     */
    private int selectedIndex = -1;

    private Activity activity;

    public CopyToLayerPopup(Context context, View anchor) {
        this.context = context;
        this.anchor = anchor;

        this.activity = (Activity) context;
        // Each row is as tall as the toolbar, and the list area is capped at three rows.
        itemHeight = DisplayUtil.getToolbarHeight(activity);
        int barHeight = anchor.getHeight();
        // 密度
        float density = context.getResources().getDisplayMetrics().density;
        // 屏幕尺寸
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        width = size.x - padding * 2;
        maxHeight = itemHeight * 3;

        List<FeatureLayer> allLayers = MapzoneApplication.getInstance().getGeoMap().getDataFeatureLayers();

        // The popup needs at least one hit on the map: the first result supplies the source table
        // name and the geometry type that filter the candidate layers.
        HitResult hitResult = MapzoneApplication.getInstance().getGeoMap().findHitResults(0).get(0);
        DataRow dataRow = hitResult.getDataRow();
        GeometryType type = MapzoneApplication.getInstance().getGeoMap().findHitResults(0).get(0)
                .getGeometry().getGeometryType();
        for (FeatureLayer layer : allLayers) {
            String layerName = layer.getSource().getName();
            GeometryType layerType = layer.getGeometryType();
            // A layer is offered only if it is not the hit's own table, is editable and takes a
            // compatible geometry; for example, a polygon hit accepts an editable multipolygon
            // layer but not a polyline one.
            if (!layerName.equals(dataRow.getTableName())) {
                if (layer.isEditable()) {
                    if (isCompatibleGeometry(type, layerType)) {
                        items.add(layer);
                    }
                }
            }
        }

        // Height counts one extra row besides the items and is capped at maxHeight; with
        // itemHeight 100 and five items, min(600, 300) gives 300, and the next step adds 165 for
        // 465 pixels.
        height = Math.min((items.size() + 1) * itemHeight, maxHeight);
        // 设置popupWindow 宽度高度
        this.setWidth(width);
        this.height = this.height + 165;
        this.setHeight(this.height);
        this.setFocusable(true);
        this.setOutsideTouchable(false);
        this.setBackgroundDrawable(new ColorDrawable());
        // 设置软键盘 活动模式
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // 设置内容view
        this.setContentView(buildContentView());

        // Registering itself makes onDismiss run however the popup closes, including closePopup
        // and the dismiss after a copy.
        this.setOnDismissListener(this);
    }

    @Override
    public void onDismiss() {
        // Resets the shared main page state to 0 whenever the popup goes away, whether or not a
        // copy ran.
        MainPageStateBiz.getInstance().setState(0);
    }

    private View buildContentView() {

        View view = LayoutInflater.from(context).inflate(R.layout.editpop_layout, null);

        TextView title = view.findViewById(R.id.editpop_layout_title);
        title.setText("选择一个选中图斑要创建到的目标图层 。");
        ImageButton close = view.findViewById(R.id.editpop_close);
        close.setOnClickListener(closeListener);

        listView = view.findViewById(R.id.lv_custom_popup_merge);
        adapter = new LayerListAdapter(items);
        listView.setAdapter(adapter);
        // Clicking the already selected row does nothing; a new position is stored and the whole
        // list is redrawn, so getView moves the check mark and the create button.
        listView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                if (selectedIndex != position) {
                    selectedIndex = position;
                    adapter.notifyDataSetChanged();
                }
            }
        });
        return view;
    }

    public void showPopup() {
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Shows at the bottom of the window that holds the anchor; the anchor is only used to find
        // that window.
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0);

    }

    ViewClickListener closeListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            closePopup();
        }
    };

    ViewClickListener createListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            // With no row selected only a toast is shown; otherwise the chosen layer's source name
            // is checked for a lock before anything changes.
            if (selectedIndex == -1) {
                Toast.makeText(context, "请选择创建到哪一个图层", Toast.LENGTH_SHORT).show();
            } else if (selectedIndex >= 0) {

                String name = adapter.getItem(selectedIndex).getSource().getName();

                if (isLayerLocked(name)) {
                    return;
                }

                // Multi-sketch is switched on before the options dialog and switched off again on
                // cancel or after the copy ends.
                SketchEditor.setMultiSketch(true);

                @SuppressLint("InflateParams")
                View view = View.inflate(context, R.layout.create_by_select_dialog, null);
                CheckBox copy_geometry = view.findViewById(R.id.copy_geometry);
                CheckBox copy_geometry_property = view.findViewById(R.id.copy_geometry_property);

                LinearLayout copy_geometry_ll = view.findViewById(R.id.copy_geometry_ll);
                // The two option rows act like radio buttons that can also both be cleared:
                // checking one unchecks the other, and tapping a checked row just unchecks it.
                copy_geometry_ll.setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onClick_try(View v) throws Exception {
                        if (copy_geometry.isChecked()) {
                            copy_geometry.setChecked(false);
                        } else {
                            copy_geometry.setChecked(true);
                            copy_geometry_property.setChecked(false);
                        }
                    }
                });

                LinearLayout copy_geometry_property_ll = view.findViewById(R.id.copy_geometry_property_ll);
                copy_geometry_property_ll.setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onClick_try(View v) throws Exception {
                        if (copy_geometry_property.isChecked()) {
                            copy_geometry_property.setChecked(false);
                        } else {
                            copy_geometry_property.setChecked(true);
                            copy_geometry.setChecked(false);
                        }
                    }
                });

                DialogUtils.ClickHandler clickHandler = new DialogUtils.ClickHandler() {
                    @Override
                    public void onClickListener_try(View v, Dialog dialog) {
                        // Confirm with no option checked shows a message and leaves the options
                        // dialog open; any other button closes it and cancels the copy.
                        if (v.getId() == R.id.dialog_sure) {
                            if (!(copy_geometry.isChecked() || copy_geometry_property.isChecked())) {
                                DialogUtils.getInstance().showMessageDialog(context, "没有选择项！");
                                return;
                            } else {
                                dialog.dismiss();
                            }

                            // Mode 1 is used when only the geometry box is checked and mode 2 when
                            // geometry with attributes is checked; the row handlers allow at most
                            // one at a time.
                            if (copy_geometry.isChecked()) {
                                SketchEditor.setSketchMode(1);
                            } else if (copy_geometry_property.isChecked()) {
                                SketchEditor.setSketchMode(2);
                            }
                        } else {
                            dialog.dismiss();
                            SketchEditor.setMultiSketch(false);
                            return;
                        }

                        MainPageStateBiz.getInstance().setState(0);

                        // runCopyTo gets the selected target layer and the map control; its
                        // boolean result picks the success or failure message shown before the
                        // popup is dismissed.
                        boolean finished = MapCommands.runCopyTo(activity, adapter.getItem(selectedIndex),
                                MapzoneApplication.getInstance().getMapControl());
                        String msg = finished ? "执行创建到已完成，创建成功!" : "创建过程出错，复制失败!";
                        DialogUtils.getInstance().showMessageDialog(context, msg);
                        CopyToLayerPopup.this.dismiss();

                        SketchEditor.setMultiSketch(false);
                    }

                };
                DialogUtils.getInstance().showViewDialog(context, view, MapSettings.getInstanceNoContext().getUserId(),
                        clickHandler);


            }
        }
    };

    /**
     * Adapter over the candidate list; it reads selectedIndex from the popup to decide which
     * single row shows a checked box and the create button.
     */
    private class LayerListAdapter extends BaseAdapter {

        private List<FeatureLayer> layers;
        private LayoutInflater inflater;

        public LayerListAdapter(List<FeatureLayer> layers) {
            this.layers = layers;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return layers == null ? 0 : layers.size();
        }

        @Override
        public FeatureLayer getItem(int position) {
            return layers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayerItemViewHolder holder = null;
            // Rows are recycled through the view holder kept in the tag. Inflating against the
            // parent gives the row list layout params, whose height is forced to itemHeight so
            // rows match the height computed in the constructor.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.editpop_item_layout, parent, false);
                holder = new LayerItemViewHolder();
                holder.button = convertView.findViewById(R.id.editpop_item_select);
                holder.checkBox = convertView.findViewById(R.id.editpop_item_arrow);
                convertView.setTag(holder);
                AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
                layoutParams.height = itemHeight;
                convertView.setLayoutParams(layoutParams);
            } else {
                holder = (LayerItemViewHolder) convertView.getTag();
            }

            FeatureLayer layer = layers.get(position);

            // Only the selected row gets the visible create button wired to createListener; other
            // rows keep their button invisible but still in the layout.
            if (selectedIndex == position) {
                holder.checkBox.setChecked(true);
                holder.button.setVisibility(View.VISIBLE);
                holder.button.setOnClickListener(createListener);
                holder.button.setText("创建");
            } else {
                holder.checkBox.setChecked(false);
                holder.button.setVisibility(View.INVISIBLE);
            }
            holder.checkBox.setText(layer.getLabel());
            return convertView;
        }

        class LayerItemViewHolder {
            private CheckBox checkBox;
            private Button button;
        }

    }

    // 判断图斑是否为同类型
    private boolean isCompatibleGeometry(GeometryType type1, GeometryType type2) {
        // Single and multi forms of the same kind match each other: point with multipoint,
        // polyline with multipolyline, polygon with multipolygon. Any other type matches only
        // itself.
        if ((type1.equals(GeometryType.GeometryTypePoint) || (type1.equals(GeometryType.GeometryTypeMultiPoint)))) {
            return type2.equals(GeometryType.GeometryTypePoint) || type2.equals(GeometryType.GeometryTypeMultiPoint);
        } else if ((type1.equals(GeometryType.GeometryTypePolyline)
                || (type1.equals(GeometryType.GeometryTypeMultiPolyline)))) {
            return type2.equals(GeometryType.GeometryTypePolyline)
                    || type2.equals(GeometryType.GeometryTypeMultiPolyline);
        } else if ((type1.equals(GeometryType.GeometryTypePolygon)
                || (type1.equals(GeometryType.GeometryTypeMultiPolygon)))) {
            return type2.equals(GeometryType.GeometryTypePolygon) || type2.equals(GeometryType.GeometryTypeMultiPolygon);
        } else {
            return type1.equals(type2);
        }
    }

    // 判断图层是否锁定
    private boolean isLayerLocked(String layerName) {
        MzLog.logDebug("");
        TableDefinition tableDefinition = DataManager.getInstance().getLayerByName(layerName);
        // A layer counts as locked only when its configuration exists and its lock value is
        // neither empty nor "0"; a missing table definition means unlocked.
        LayerConfig layerConfig = tableDefinition == null ? null : tableDefinition.getTableInfo();
        if (layerConfig != null
                && !(TextUtils.isEmpty(layerConfig.getDataLock()) || layerConfig.getDataLock().equals("0"))) {
            // The warning names the layer by its map label rather than its source name.
            String layerAlias = MapzoneApplication.getInstance().getGeoMap().findFeatureLayer(layerName).getLabel();
            DialogUtils.getInstance().showMessageWithTitle(activity, MapSourceConfig.appName,
                    "“" + layerAlias + "”图层被锁定，无法编辑");
            return true;
        }
        return false;
    }

    // 弹出框收缩
    public void closePopup() {
        this.dismiss();
    }
}
