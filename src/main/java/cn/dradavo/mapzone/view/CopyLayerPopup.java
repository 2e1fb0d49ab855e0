/*
 * A bottom-anchored popup lets the user pick another editable layer to copy the currently hit
 * feature into. The constructor reads the first hit result and keeps only the map's data feature
 * layers that come from a different table, are editable and share the feature's geometry family.
 * The list, its adapter and the copy button all share selectedPosition, and the selected row is
 * the only one that shows a copy button. Pressing that button checks the target's data lock, then
 * opens a dialog to choose geometry-only or geometry-with-properties copying. It sets the
 * SketchEditor mode, runs MapCommands.runCopyTo and reports the result. Every dismissal resets
 * MainPageStateBiz to state 0; callers construct the popup and then call show().
 */
package cn.dradavo.mapzone.view;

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
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.helper2.MapCommands;
import cn.dradavo.mapzone.constants.MapSourceConfig;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.LayerConfig;
import com.draderio.layer.config.TableDefinition;
import com.draderio.screen.DisplayUtil;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;
import com.calvira.dradavo.view.DialogUtils.ClickHandler;

import app.attribute.autofill.SketchEditor;
import app.dataset.geometry.GeometryType;
import app.layer.render.FeatureLayer;

import java.util.ArrayList;
import java.util.List;

/**
 * 图层编辑 复制到目标图层 弹出popup
 */
public class CopyLayerPopup extends PopupWindow implements PopupWindow.OnDismissListener {

    private Context context;
    private View anchorView;
    private int popupHeight;
    private int popupWidth;
    private int maxHeight;
    /**
     * Pixel gap kept on each side of the popup, so the popup is the screen width minus 4.
     */
    private int margin = 2;
    /**
     * Row height, taken from the toolbar height; it sizes each list row and the popup height.
     */
    private int itemHeight;
    private Activity activity;
    /**
     * Candidate target layers, filled once in the constructor; the adapter holds this same list
     * reference.
     */
    List<FeatureLayer> layers = new ArrayList<FeatureLayer>();
    /**
     * Index of the tapped row, or INVALID_POSITION until a row is tapped; getView and copyListener
     * both read it.
     */
    private int selectedPosition = ListView.INVALID_POSITION;
    private LayerAdapter adapter;
    private ListView listView;

    public CopyLayerPopup(Context context, View anchorView) {
        super();
        this.context = context;
        this.anchorView = anchorView;

        this.context = context;
        this.anchorView = anchorView;
        activity = (Activity) context;
        itemHeight = DisplayUtil.getToolbarHeight(activity);

        anchorView.getHeight();
        // 获取屏幕宽度
        float density = context.getResources().getDisplayMetrics().density;
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);

        // For example, a screen 1080 px wide gives a popup 1076 px wide.
        popupWidth = size.x - margin * 2;
        // Caps the list part of the height at three rows.
        maxHeight = itemHeight * 3;

        List<FeatureLayer> totalLayers = MapzoneApplication.getInstance().getGeoMap().getDataFeatureLayers();

        // Requires a current hit result: the first one supplies both the table name used to
        // exclude the source layer and the geometry type used for matching.
        DataRow dataRow = MapzoneApplication.getInstance().getGeoMap().findHitResults(0).get(0).getDataRow();
        GeometryType currentType = MapzoneApplication.getInstance().getGeoMap().findHitResults(0).get(0).getGeometry().getGeometryType();
        for (FeatureLayer currentLayer : totalLayers) {
            // Skips the layer whose source name equals the feature's own table, so a feature is
            // never offered its own layer.
            if (!currentLayer.getSource().getName().equals(dataRow.getTableName())) {
                if (currentLayer.isEditable() && isCompatibleGeometry(currentType, currentLayer.getGeometryType())) {
                    layers.add(currentLayer);
                }
            }
        }

        // Counts one extra row beyond the layers, then caps the result. With itemHeight 100, one
        // layer gives min(200, 300) = 200, while five layers give 300.
        this.popupHeight = Math.min((layers.size() + 1) * itemHeight, maxHeight);

        setWidth(popupWidth);
        // A fixed 165 px is added after the cap, so the example heights become 365 and 465.
        this.popupHeight += 165;
        setHeight(popupHeight);
        // Focusable so the popup takes input, but taps outside it do not close it.
        setFocusable(true);
        setOutsideTouchable(false);
        // A non-null background is set so that the focusable popup reacts to dismissal, for
        // example from Back.
        setBackgroundDrawable(new ColorDrawable());
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The content view must be built after the layers list is filled, because the adapter
        // wraps that list.
        setContentView(createContentView());
        setOnDismissListener(this);

    }

    @Override
    public void onDismiss() {
        // Runs on every dismissal path: the close button, the end of a copy, or Back.
        MainPageStateBiz.getInstance().setState(0);
    }

    private View createContentView() {

        View contentView = LayoutInflater.from(context).inflate(R.layout.editpop_layout, null);

        TextView title = (TextView) contentView.findViewById(R.id.editpop_layout_title);

        title.setText("选择一个选中图斑要复制到的目标图层 " + "注意：复制操作不会对目标图斑进行拓扑和分割操作，如果目标位置已经存在图斑会产生重叠面。");
        ImageButton close = (ImageButton) contentView.findViewById(R.id.editpop_close);

        close.setOnClickListener(closeListener);

        listView = (ListView) contentView.findViewById(R.id.lv_custom_popup_merge);

        adapter = new LayerAdapter(layers);
        listView.setAdapter(adapter);
        // Tapping a different row stores its index and refreshes the list, so getView moves the
        // check mark and the copy button. Tapping the same row again changes nothing, so a
        // selection cannot be cleared.
        listView.setOnItemClickListener(new ItemClickListener() {

            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                if (selectedPosition != position) {
                    selectedPosition = position;
                    adapter.notifyDataSetChanged();

                }

            }
        });

        return contentView;
    }

    /**
     * The close button only dismisses the popup; the state reset happens in onDismiss.
     */
    ViewClickListener closeListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {
            dismissPopup();

        }
    };

    private class LayerAdapter extends BaseAdapter {

        private List<FeatureLayer> layers;

        private LayoutInflater inflater;

        public LayerAdapter(List<FeatureLayer> layers) {
            this.layers = layers;
            inflater = LayoutInflater.from(context);

        }

        @Override
        public int getCount() {
            // An absent list counts as empty rather than throwing.
            return layers == null ? 0 : layers.size();
        }

        @Override
        public FeatureLayer getItem(int position) {
            return layers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0; selection works on positions, not ids.
            return 0;
        }

        /**
         * 逐个返回ListView的每个item。convertView参数用于 将之前加载好的布局进行缓存重用。不用频繁加载布局，节省了很多系统开销
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflating against the parent without attaching gives the row
                // AbsListView.LayoutParams, which the cast below relies on.
                convertView = inflater.inflate(R.layout.editpop_item_layout, parent, false);
                holder = new ViewHolder();
                holder.button = (Button) convertView.findViewById(R.id.editpop_item_select);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.editpop_item_arrow);
                convertView.setTag(holder);

                AbsListView.LayoutParams new_prarms = (AbsListView.LayoutParams) convertView.getLayoutParams();
                // The height is forced only on fresh rows; recycled rows keep the height they
                // already have.
                new_prarms.height = itemHeight;
                convertView.setLayoutParams(new_prarms);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            FeatureLayer checkedLayer = layers.get(position);
            // Rows are recycled, so both branches must reset the checkbox and the button, or a
            // stale check mark would carry over.
            if (selectedPosition == position) {
                // 选中项显示复制按钮
                holder.checkBox.setChecked(true);
                holder.button.setVisibility(View.VISIBLE);
                // The listener reads selectedPosition, not the row it sits on, so it always copies
                // to the currently selected layer.
                holder.button.setOnClickListener(copyListener);
                holder.button.setText("复制");
            } else {
                holder.checkBox.setChecked(false);
                holder.button.setVisibility(View.INVISIBLE);

            }

            // The checkbox text shows the layer label, not its source name.
            holder.checkBox.setText(checkedLayer.getLabel());

            return convertView;
        }

        /** getView中每个Item布局的控件引用 */
        class ViewHolder {

            private Button button;
            private CheckBox checkBox;
        }

    }

    ViewClickListener copyListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {
            // A toast is shown when nothing has been chosen yet.
            if (selectedPosition == ListView.INVALID_POSITION) {
                Toast.makeText(context, "请选择复制到哪一个图层", Toast.LENGTH_SHORT).show();
            } else {
                if (selectedPosition < 0) {
                    return;
                }
                // The target is looked up by its source name. A locked layer has already shown its
                // own message inside isLayerLocked, so nothing else happens here.
                if (!isLayerLocked(adapter.getItem(selectedPosition).getSource().getName())) {

                    View copyLayerContentView = View.inflate(context, R.layout.copy_layer_dialog, null);
                    final CheckBox cb_geometry2 = (CheckBox) copyLayerContentView.findViewById(R.id.copy_geometry);
                    final CheckBox cb_geometry_property = (CheckBox) copyLayerContentView
                            .findViewById(R.id.copy_geometry_property);
                    LinearLayout cb_geometry_ll2 = (LinearLayout) copyLayerContentView
                            .findViewById(R.id.copy_geometry_ll);
                    LinearLayout copy_geometry_property_ll = (LinearLayout) copyLayerContentView
                            .findViewById(R.id.copy_geometry_property_ll);
                    // The two option rows act as exclusive toggles: checking one clears the other,
                    // and unchecking leaves both clear.
                    cb_geometry_ll2.setOnClickListener(new ViewClickListener() {

                        @Override
                        public void onClick_try(View v) throws Exception {
                            if (cb_geometry2.isChecked()) {
                                cb_geometry2.setChecked(false);
                            } else {
                                cb_geometry2.setChecked(true);
                                cb_geometry_property.setChecked(false);
                            }

                        }
                    });
                    copy_geometry_property_ll.setOnClickListener(new ViewClickListener() {

                        @Override
                        public void onClick_try(View v) throws Exception {
                            if (cb_geometry_property.isChecked()) {
                                cb_geometry_property.setChecked(false);
                            } else {
                                cb_geometry_property.setChecked(true);
                                cb_geometry2.setChecked(false);
                            }

                        }
                    });

                    ClickHandler handler = new ClickHandler() {

                        @Override
                        public void onClickListener_try(View v, Dialog dialog) {
                            // Only the confirm button runs the copy; any other button just closes
                            // the dialog.
                            if (v.getId() == R.id.dialog_sure) {
                                // With neither option checked, the dialog stays open and a message
                                // is shown instead.
                                if (cb_geometry2.isChecked() || cb_geometry_property.isChecked()) {
                                    dialog.dismiss();
                                    // Mode 1 is used when the geometry-only box is checked, mode 2
                                    // for geometry with properties; the mode is set globally on
                                    // SketchEditor before the copy runs.
                                    if (cb_geometry2.isChecked()) {
                                        SketchEditor.setSketchMode(1);
                                    } else {
                                        if (cb_geometry_property.isChecked()) {
                                            SketchEditor.setSketchMode(2);
                                        }
                                    }
                                    // The page state is reset before the copy runs, and again
                                    // later by onDismiss.
                                    MainPageStateBiz.getInstance().setState(0);
                                    // The copy uses the selected layer and the map control; its
                                    // boolean result picks which message is shown.
                                    boolean b = MapCommands.runCopyTo(activity, adapter.getItem(selectedPosition),
                                            MapzoneApplication.getInstance().getMapControl());
                                    String temp = null;

                                    if (b) {
                                        temp = "执行复制到已完成，复制成功!";

                                    } else {
                                        temp = "复制过程出错，复制失败!";
                                    }

                                    DialogUtils.getInstance().showMessageDialog(context, temp);
                                    // The popup closes after success and after failure alike,
                                    // which triggers onDismiss.
                                    CopyLayerPopup.this.dismiss();

                                } else {
                                    DialogUtils.getInstance().showMessageDialog(CopyLayerPopup.this.context,
                                            "没有选择项！");
                                }
                            } else {
                                dialog.dismiss();
                            }

                        }
                    };
                    // Shows the option dialog, passing the user id from MapSettings along with the
                    // handler that reads the two checkboxes.
                    DialogUtils.getInstance().showViewDialog(CopyLayerPopup.this.context, copyLayerContentView,
                            MapSettings.getInstanceNoContext().getUserId(), handler);
                }
            }

        }
    };

    /**
     * Places the popup at the bottom of the anchor's window with no offset.
     */
    public void show() {
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * 两个几何类型是否兼容，如果选择集中的图斑是点，则目标图层也只能是点
     *
     * @param type1
     *            选择集中的图斑的几何类型
     * @param type2
     *            目标图层的几何类型
     * @return 是否兼容
     */
    private boolean isCompatibleGeometry(GeometryType type1, GeometryType type2) {
        // Point and MultiPoint are interchangeable, and the same holds for the line pair and the
        // polygon pair. For example, a Polygon selection accepts a MultiPolygon layer but rejects
        // a Polyline layer.
        if (type1.equals(GeometryType.GeometryTypePoint) || type1.equals(GeometryType.GeometryTypeMultiPoint)) {
            return type2.equals(GeometryType.GeometryTypePoint) || type2.equals(GeometryType.GeometryTypeMultiPoint);
        } else if (type1.equals(GeometryType.GeometryTypePolyline)
                || type1.equals(GeometryType.GeometryTypeMultiPolyline)) {
            return type2.equals(GeometryType.GeometryTypePolyline)
                    || type2.equals(GeometryType.GeometryTypeMultiPolyline);
        } else if (type1.equals(GeometryType.GeometryTypePolygon)
                || type1.equals(GeometryType.GeometryTypeMultiPolygon)) {
            return type2.equals(GeometryType.GeometryTypePolygon) || type2.equals(GeometryType.GeometryTypeMultiPolygon);
        }

        // Any other geometry type matches only an identical type.
        return type1.equals(type2);
    }

    /**
     * Treats a layer as locked when it has a table definition with a config whose data lock is
     * non-empty and not "0". For example, "1" means locked, while "0", an empty value or a missing
     * definition means unlocked. When it returns true, it has already shown the user a message
     * naming the layer.
     */
    private boolean isLayerLocked(String layerName) {
        MzLog.logDebug("");
        TableDefinition rst = DataManager.getInstance().getLayerByName(layerName);
        LayerConfig layerParams = null;
        if (rst == null) {
            layerParams = null;
        } else {
            layerParams = rst.getLayerConfig();
        }
        if (layerParams != null && !TextUtils.isEmpty(layerParams.getDataLock()) && !layerParams.getDataLock().equals("0")) {

            // The message uses the feature layer's label rather than the raw source name.
            String clickLayerAliasName = MapzoneApplication.getInstance().getGeoMap().findFeatureLayer(layerName)
                    .getLabel();
            DialogUtils.getInstance().showMessageWithTitle(activity, MapSourceConfig.appName,
                    "“" + clickLayerAliasName + "”图层被锁定，无法编辑");
            return true;
        }
        return false;
    }

    /**
     * Public wrapper so outside code can close the popup, which also runs onDismiss.
     */
    public void dismissPopup() {
        this.dismiss();

    }

}
