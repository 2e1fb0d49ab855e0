/*
 * Lists map hit results in a bottom popup and lets the user highlight one and delete it after
 * confirmation. showPopup registers the popup as a render listener and as the application payload.
 * After that, each finished render swaps the list for the map's current hits and recomputes which
 * row is selected. onDismiss removes both registrations, clears the highlight and resets the main
 * page state to 0. A row click stores the chosen hit and selects or highlights its feature; the
 * delete button on that row runs the editable and lock checks, the confirmation and the delete
 * command.
 */
package cn.dradavo.mapzone.view;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.ui.SelectionListener;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.LayerConfig;
import com.draderio.screen.DisplayUtil;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.view.DialogUtils;
import app.edit.command.EditCommandHandler;
import app.dataset.geometry.SpatialGeometry;
import app.layer.render.FeatureLayer;
import app.map.geo.render.RenderListener;
import app.layer.render.HitResult;

import java.util.ArrayList;
import java.util.List;

public class DeleteLayerPopup extends PopupWindow implements PopupWindow.OnDismissListener, RenderListener {

    /**
     * Current hits shown by the list; replaced after each render and after a delete, and read
     * directly by the adapter rather than copied.
     */
    private List<HitResult> layers;

    private FragmentActivity activity;
    private int width;
    private int height;
    private int itemHeight;
    private int maxHeight;

    /**
     * selectedItem and selectedName identify the chosen hit across list refreshes,
     * selectedPosition is its current row or -1, and lastSelected is the hit whose layer selection
     * is cleared on the next click.
     */
    private String selectedName;
    private HitResult selectedItem;
    private HitResult lastSelected;

    private int selectedPosition = -1;

    private ListView listView;
    private DeleteLayerAdapter adapter;

    private EditCommandHandler commandHandler;

    public DeleteLayerPopup(FragmentActivity context, List<HitResult> layers) {
        activity = context;
        itemHeight = DisplayUtil.getToolbarHeight(activity);
        // 密度
        float density = context.getResources().getDisplayMetrics().density;

        this.layers = layers;

        // 屏幕尺寸
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);

        width = size.x;
        // The list shows up to five rows.
        maxHeight = itemHeight * 5;

        // The cast truncates the sum before multiplying: with itemHeight 120, three hits give
        // (int) 4.5 = 4 rows, or 480 pixels; seven hits give 8 rows, or 960, capped at 600.
        height = Math.min((int) (layers.size() + 1.5) * itemHeight, maxHeight);
        // 设置popupWindow 宽度高度
        this.setWidth(width);
        this.setHeight(height);
        this.setFocusable(true);
        this.setOutsideTouchable(false);
        this.setBackgroundDrawable(new BitmapDrawable());
        // Only the last background set is kept; Color.alpha(0) evaluates to 0, so it is a fully
        // transparent colour drawable.
        this.setBackgroundDrawable(new ColorDrawable(Color.alpha(0)));
        // 设置软键盘 活动模式
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // 设置内容view
        this.setContentView(buildContentView());

        this.setOnDismissListener(this);

        // One command handler per popup carries out deletes on the map control.
        commandHandler = new EditCommandHandler(MapzoneApplication.getInstance().getMapControl());
    }

    @Override
    public void onDismiss() {

        // Undoes the two registrations made in showPopup so later renders no longer replace this
        // list.
        MapzoneApplication.getInstance().applyPayload(this);
        MapzoneApplication.getInstance().getGeoMap().removeRenderListener(this);

        // Drops the chosen feature's selection so nothing stays selected on the map after the
        // popup closes.
        clearSelection();

        MainPageStateBiz.getInstance().setState(0);
    }

    private void clearSelection() {
        // With nothing chosen there is no layer to clear and no render is requested.
        if (selectedItem != null) {
            FeatureLayer layer = (FeatureLayer) selectedItem.getLayer();
            layer.clearSelection();
            MapzoneApplication.getInstance().getMapControl().getGeoMap().submitRender();
        }
    }

    private void closePopup() {
        this.dismiss();
    }

    private View buildContentView() {

        View view = LayoutInflater.from(activity).inflate(R.layout.editpop_layout, null);
        TextView title = view.findViewById(R.id.editpop_layout_title);
        title.setText("删  除  列  表");
        ImageButton close = view.findViewById(R.id.editpop_close);
        close.setOnClickListener(closeListener);

        listView = view.findViewById(R.id.lv_custom_popup_merge);
        adapter = new DeleteLayerAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                // The chosen hit is recorded on every click, even a repeat of the same row, and
                // the previous hit's layer selection is cleared first.
                selectedItem = layers.get(position);
                selectedName = selectedItem.getId();

                if (lastSelected != null) {
                    FeatureLayer lastSelectedLayer = (FeatureLayer) lastSelected.getLayer();
                    lastSelectedLayer.clearSelection();
                }

                // For a new row the layer selection is reset to just this feature. If the feature
                // is not among the layer's render items, its geometry from the data row is
                // highlighted directly; otherwise a render is submitted to redraw the selection.
                if (selectedPosition != position) {
                    selectedPosition = position;

                    FeatureLayer layer = (FeatureLayer) selectedItem.getLayer();

                    layer.clearSelection();
                    layer.addItem(selectedName);

                    if (layer.getRenderItems().findFeature(selectedName) == null) {
                        DataRow dataRow = selectedItem.getDataRow();
                        SpatialGeometry geo = (SpatialGeometry) dataRow.getValueObject();
                        MapzoneApplication.getInstance().getMapControl().getGeoMap().highlightGeometry(geo);
                    } else {
                        MapzoneApplication.getInstance().getMapControl().getGeoMap().submitRender();
                    }

                    // Kept so the next click can clear this layer's selection.
                    lastSelected = selectedItem;
                    adapter.notifyDataSetChanged();
                }
            }
        });
        return view;
    }

    public void showPopup() {

        // Must happen before showing so render ends update the list; onDismiss reverses both
        // calls.
        MapzoneApplication.getInstance().getGeoMap().registerRenderListener(this);
        MapzoneApplication.getInstance().setPayload(this);

        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Anchored to the decor view at the bottom right of the activity window.
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
    }

    @Override
    public void onRenderStart() {
    }

    @Override
    public void onRenderEnd() {
        // After each render, the list is replaced with the map's current selected features. This
        // can reorder or shrink the items, so selectedPosition is looked up again. Renders end on
        // the map's render thread, so the list is changed on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layers = MapzoneApplication.getInstance().getGeoMap().findHitResults(0);
                selectedPosition = findSelectedPosition();
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Matches on the same layer object plus a null-safe id comparison, so the selection survives
     * reordering. It returns -1 when nothing is chosen or the hit is gone, and then no row shows
     * the delete button.
     */
    private int findSelectedPosition() {
        if (layers == null || selectedItem == null) {
            return -1;
        }
        for (int i = 0; i < layers.size(); i++) {
            HitResult hit = layers.get(i);
            if (hit.getLayer() == selectedItem.getLayer() && TextUtils.equals(hit.getId(), selectedName)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onRenderCancel() {
    }

    private ViewClickListener closeListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            closePopup();
        }
    };

    class DeleteLayerAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public DeleteLayerAdapter() {
            inflater = LayoutInflater.from(activity);
        }

        /**
         * Replaces the popup's own list field, which the adapter reads, and redraws the rows.
         */
        void setLayers(List<HitResult> layers) {
            DeleteLayerPopup.this.layers = layers;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return layers == null ? 0 : layers.size();
        }

        @Override
        public HitResult getItem(int position) {
            return layers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            DeleteLayerViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.editpop_item_layout, parent, false);
                holder = new DeleteLayerViewHolder();
                holder.button = convertView.findViewById(R.id.editpop_item_select);
                holder.checkBox = convertView.findViewById(R.id.editpop_item_arrow);
                // Keeping the button unfocusable lets taps on the rest of the row still reach the
                // list's item click listener.
                holder.button.setFocusable(false);
                holder.button.setText("删除");
                convertView.setTag(holder);
                AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
                layoutParams.height = itemHeight;
                convertView.setLayoutParams(layoutParams);
            } else {
                holder = (DeleteLayerViewHolder) convertView.getTag();
            }

            HitResult item = layers.get(position);
            // Row text comes from the hit's toString, which the confirmation message reuses.
            holder.checkBox.setText(item.toString());

            if (selectedPosition == position) {
                holder.checkBox.setChecked(true);
                holder.button.setVisibility(View.VISIBLE);
                // A new listener is attached on each bind so it captures the hit for this
                // position.
                holder.button.setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onClick_try(View v) throws Exception {

                        // Stops without a message when the main page state refuses editing of this
                        // row.
                        if (!MainPageStateBiz.getInstance().checkEditable(item.getDataRow())) {
                            return;
                        }

                        FeatureLayer featureLayer = (FeatureLayer) item.getLayer();

                        LayerConfig layerConfig = featureLayer.getDataset().getTableInfo();
                        // Any lock value other than empty or "0" blocks the delete with a warning.
                        if (layerConfig != null
                                && !(TextUtils.isEmpty(layerConfig.getDataLock()) || layerConfig.getDataLock().equals("0"))) {
                            DialogUtils.getInstance().showMessageWithTitle(activity, MapSourceConfig.appName,
                                    "图层被锁定，无法编辑");
                            return;
                        }

                        String msg = "确定要删除  " + item.toString() + "  吗？";
                        DialogUtils.getInstance().showMessageDialogOptional(activity, MapSourceConfig.appName, msg, false,
                                new DialogUtils.ClickHandler() {
                                    @Override
                                    public void onClickListener_try(View view, Dialog alertDialog) {
                                        // The confirmation is closed first; only a button other
                                        // than cancel goes on to delete.
                                        alertDialog.dismiss();
                                        //按钮响应事件
                                        if (view.getId() == R.id.dialog_cancel) {
                                            return;
                                        }


                                        // Selection listeners hear about the row before the delete
                                        // runs and are reset at the end, after the map selection
                                        // is cleared.
                                        ArrayList<DataRow> deleteLayer = new ArrayList<>();
                                        deleteLayer.add(item.getDataRow());
                                        List<SelectionListener> selectionListeners = MainPageStateBiz.getInstance().getFeatureList();
                                        for (int i = 0; i < selectionListeners.size(); i++) {
                                            selectionListeners.get(i).onSelected(item.getDataRow());
                                        }
                                        // beginDelete followed by the CommandFinish command
                                        // removes this single row.
                                        commandHandler.beginDelete(deleteLayer);
                                        commandHandler.onCommand("CommandFinish");
                                        // The hit is dropped from the local list at once; the next
                                        // render end replaces the list again.
                                        layers.remove(item);
                                        adapter.setLayers(layers);

                                        // The deleted hit's layer label is stored and pushed in
                                        // the main page state.
                                        MainPageStateBiz.getInstance().setLayerName(item.getLayer().getLabel());
                                        MainPageStateBiz.getInstance().pushLayerName();

                                        // An emptied list closes the popup, which runs onDismiss;
                                        // otherwise the selected row is cleared so no delete
                                        // button shows.
                                        if (layers == null || layers.isEmpty()) {
                                            closePopup();
                                        } else {
                                            selectedPosition = -1;
                                        }

                                        ((BaseMainActivity) activity).removeIdentifyFragment();

                                        MapzoneApplication.getInstance().getGeoMap().clearSelection();

                                        for (int i = 0; i < selectionListeners.size(); i++) {
                                            selectionListeners.get(i).onReset();
                                        }
                                    }

                                });
                    }
                });
            } else {
                holder.checkBox.setChecked(false);
                holder.button.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        private class DeleteLayerViewHolder {
            private CheckBox checkBox;
            private Button button;
        }

    }

}
