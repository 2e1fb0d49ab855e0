/*
 * Shows the properties of one tile layer, passed as a serializable FieldValueItem under "webTile",
 * and lets the user delete its offline cache file. The name comes from that item, while type and
 * coordinate system are fixed strings. Location and size both come from storagePath, which
 * getDefaultStoragePath supplies. Clearing runs from the confirm dialog to clearOfflineMap, which
 * deletes the file and its "-journal" companion and then calls refreshCacheSize. Once
 * FileUtils.getFileLength reports -1, the size bar is replaced by the no-cache view.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.fragment.FieldValueItem;
import cn.dradavo.mapzone.helper2.FileUtils;

import app.layer.render.Selectable;
import app.map.tile.CachedTileLayer;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * 图层属性
 *
 */
public class LayerPropertyActivity extends MzTitleBarActivity {

    private LinearLayout cacheInfoBar;
    private TextView noCacheView;
    private TextView nameView;
    private TextView typeView;
    private TextView locationView;
    private TextView coordinateView;
    private TextView cacheSizeView;
    private Button clearButton;
    /**
     * Path of the offline cache file; it feeds the location text, the size lookup and both
     * deletions.
     */
    private String storagePath = "";
    private FieldValueItem layerInfo;

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);

        setContentView(R.layout.activity_layer_property);
        setTitle("图层属性");
        setActionInfo("图层属性");
        MzLog.logDebug("LayerPropertyActivity，图层属性");
        // 初始化数据
        initData();
        // 初始化视图
        initView();
    }

    @Override
    protected boolean keycodeBack() {
        return false;
    }

    /**
     * Matches layer keys case-insensitively and accepts only CachedTileLayer instances. Example:
     * "img" matches key "IMG". Returns null when there is no map control or no match.
     */
    private CachedTileLayer findTileLayer(String layerName) {
        MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
        if (mapControl == null) {
            return null;
        }
        String keyToUpper = layerName.toUpperCase();
        for (Selectable layer : mapControl.getTileLayerManager().getAllLayers()) {
            if (keyToUpper.equals(layer.getKey().toUpperCase())
                    && layer instanceof CachedTileLayer) {
                return ((CachedTileLayer) layer);
            }
        }
        return null;
    }

    /**
     * 初始化数据
     */
    private void initData() {
        layerInfo = (FieldValueItem) getIntent().getSerializableExtra("webTile");
        // Must run before initView, because showLayerInfo reads both layerInfo and storagePath.
        storagePath = getDefaultStoragePath();
    }


    /**
     * 初始化视图
     */
    private void initView() {
        LinearLayout contentView = findViewById(R.id.main_content_layer_property_setting);
        nameView = contentView.findViewById(R.id.tv_layer_property_name_layer_property_activity);
        typeView = contentView.findViewById(R.id.tv_layer_property_type_layer_property_activity);
        locationView = contentView.findViewById(R.id.tv_storage_location_layer_property_activity);
        coordinateView = contentView.findViewById(R.id.tv_coordinate_system_layer_property_activity);
        cacheSizeView = contentView.findViewById(R.id.tv_cache_size_layer_property_activity);
        cacheInfoBar = contentView.findViewById(R.id.ll_cache_info_bar_layer_property_activity);
        noCacheView = contentView.findViewById(R.id.tv_no_cache_view_layer_property_activity);
        clearButton = contentView.findViewById(R.id.btn_clear_cache_layer_property_activity);
        clearButton.setOnClickListener(clearListener);

        showLayerInfo();
    }

    /**
     * 清除离线地图
     */
    private void clearOfflineMap() {
        setActionInfo("清除离线地图");
        String layerName = layerInfo.getValue();
        CachedTileLayer tileLayer = findTileLayer(layerName);
        // The toast reports only the main file's deletion; the result of deleting the journal file
        // is ignored.
        boolean deleteFile = FileUtils.deleteFile(storagePath);
        if (deleteFile) {
            Toast.makeText(this, "离线地图清除完成", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "离线地图清除失败", Toast.LENGTH_LONG).show();
        }
        FileUtils.deleteFile(storagePath + "-journal");
        refreshCacheSize();
    }

    /**
     * 清除按钮
     */
    ViewClickListener clearListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            confirmClear();
        }
    };

    /**
     * 显示图层信息
     */
    private void showLayerInfo() {
        // With no layer item every text view keeps its layout text and the cache size is never
        // checked.
        if (layerInfo != null) {
            nameView.setText(layerInfo.getName());
            typeView.setText(getLayerTypeName());
            locationView.setText(storagePath);
            coordinateView.setText(getCoordinateSystemName());
            refreshCacheSize();
        }
    }

    private String getDefaultStoragePath() {
        return "";
    }

    /**
     * 刷新显示的缓存大小
     */
    private void refreshCacheSize() {
        long cacheSize = FileUtils.getFileLength(storagePath);
        // -1L means no file exists. The bar is then hidden, and nothing on this screen shows it
        // again.
        if (cacheSize != -1L) {
            String sizeText = FileUtils.formatSize(cacheSize);
            cacheSizeView.setText(sizeText);
        } else {
            cacheInfoBar.setVisibility(View.GONE);
            noCacheView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 弹框 ：确定清除
     */

    private void confirmClear() {
        String title = MapSourceConfig.appName;
        String message = "确定清除" + layerInfo.getName() + "的离线地图?";
        DialogUtils.getInstance().showMessageDialogOptional(context, title,
                message, false, new DialogUtils.ClickHandler() {
                    @Override
                    public void onClickListener_try(View v, Dialog d) {
                        d.dismiss();
                        // The dialog closes first; the cancel button stops there, and any other
                        // button clears the cache.
                        if (v.getId() == R.id.dialog_cancel) {
                            return;
                        }
                        clearOfflineMap();
                    }
                });
    }

    /**
     * 获取坐标系统名称
     *
     * @return 坐标系统名称
     */
    private String getCoordinateSystemName() {
        return "Web墨卡托";
    }

    /**
     * 获取图层类型名称
     *
     * @return 图层类型名称
     */
    private String getLayerTypeName() {
        return "在线影像";
    }
}
