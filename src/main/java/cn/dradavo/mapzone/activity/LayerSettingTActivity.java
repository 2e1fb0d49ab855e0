package cn.dradavo.mapzone.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.ShortcutAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.ShortcutToolBoxBean;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.groupingstatistics.GroupingStatisticsActivity;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.view.BasePopup;
import cn.dradavo.mapzone.view.LongClickButton;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;
import com.draderio.layer.config.DataRowSet;
import app.layer.render.FeatureLayer;
import app.dataset.geometry.Envelope;
import app.dataset.sqlite.MzLayer;
import app.mapzone.document.MapDocumentManager;
import geo.map.engine.core.base.model.document.event.MapEvent;

import java.text.DecimalFormat;
import java.util.ArrayList;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LayerSettingTActivity extends MzTitleBarActivity {
    private String featureLayerName;
    private String layerDisplayName;
    private FeatureLayer featureLayer;
    private TextView layerNameView;
    private TextView tableNameView;
    private TextView layerTypeView;
    private TextView storageLocationView;
    private TextView coordinateSystemView;
    private TextView recordSizeView;
    private TextView dataRangeView;
    private EditText zoomOutEdit;
    private EditText zoomInEdit;
    private TextView alphaValueView;
    private SeekBar alphaSeekBar;
    private TableDefinition layerTable;

    /**
     * Opens the scale preset dialog from the zoom setting button.
     */
    private View.OnClickListener settingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showScaleDialog();
        }
    };
    private ViewClickListener toolItemClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) {
            // The tool buttons are told apart by their visible label, so each case string must
            // match the text given to ShortcutToolBoxBean in setupToolBox. Any other label leaves
            // index at -1 and falls to the empty default.
            String title = ((TextView) v).getText().toString();
            int index = -1;
            switch (title) {
                case "字段":
                    index = 0;
                    break;
                case "标注":
                    index = 1;
                    break;
                case "分类符号":
                    index = 2;
                    break;
                case "高级设置":
                    index = 3;
                    break;
            }
            switch (index) {
                case 0:
                    // Field settings work for both a map layer and a bare table: the layer's
                    // source name and label are sent when a layer exists, otherwise the table's
                    // own name and display name.
                    if (featureLayer != null) {
                        Intent intent = new Intent(context,
                                LayerFieldActivity.class);
                        intent.putExtra("TableName", featureLayer.getSource()
                                .getName());
                        intent.putExtra("FeatureLayerName", featureLayer.getLabel());
                        startActivity(intent);
                    } else if (layerTable != null) {
                        Intent intent = new Intent(context,
                                LayerFieldActivity.class);
                        intent.putExtra("TableName", layerTable.getTableName());
                        intent.putExtra("FeatureLayerName", layerTable.getDisplayName());
                        startActivity(intent);
                    }
                    break;
                case 1:
                    Intent intent = new Intent(context,
                            FeatureLayerLabelActivity.class);
                    intent.putExtra("FeatureLayerName", featureLayer.getLabel());
                    startActivity(intent);
                    break;
                case 2:
                    Intent renderIntent = new Intent(context,
                            FeatureLayerRendererActivity.class);
                    renderIntent.putExtra("FeatureLayerName", featureLayer.getLabel());
                    startActivity(renderIntent);
                    break;
                case 3:
                    // The table name is taken from the text already shown in tableNameView, which
                    // showLayerInfo filled from the layer source.
                    if (featureLayer != null) {
                        Intent intentFeatureLayer = new Intent(context,
                                FeatureLayerAdvancedSetting_new.class);
                        intentFeatureLayer.putExtra("FeatureLayerName", featureLayer.getLabel());
                        intentFeatureLayer.putExtra("TableName", "" + tableNameView.getText());
                        startActivity(intentFeatureLayer);
                    }else {
                        Intent intentTableLayer = new Intent(LayerSettingTActivity.this,
                                FeatureLayerAdvancedSetting_new.class);
                        intentTableLayer.putExtra("FeatureLayerName", layerTable.getDisplayName());
                        intentTableLayer.putExtra("TableName", "" + layerTable.getTableName());
                        startActivity(intentTableLayer);
                    }

                    break;
                default:
            }
        }
    };

    /**
     * Tries the map first and falls back to DataManager, so featureLayer is null exactly when no
     * map layer has that name. layerDisplayName is set from the dataset or table name and is later
     * used by addGroupStatisticsMenu to look the table up again.
     */
    private void initData() {
        featureLayerName = getIntent().getStringExtra("FeatureLayerName");
        setTitle("图层属性");
        featureLayer = MapzoneApplication.getInstance().getGeoMap()
                .findFeatureLayer(featureLayerName);
        if (featureLayer == null) {
            layerTable = DataManager.getInstance().getLayerByName(featureLayerName);
            layerDisplayName = layerTable.getName();
        } else {
            layerDisplayName = featureLayer.getDataset().getName();

        }
    }

    private void initView() {
        // A spatial table with no map layer borrows the FeatureLayer registered as the table's
        // listener, so the layer branch of showLayerInfo can be used for it.
        if (null != featureLayer || (null != layerTable && layerTable.isSpatial())) {
            if (null == featureLayer) {
                if (null != layerTable && layerTable.isSpatial()) {
                    featureLayer = (FeatureLayer) layerTable.getListener();
                }
            }
            bindViews();
        }
        // A plain attribute table has no geometry, so the coordinate, data extent and
        // scale/opacity sections are hidden after binding.
        if (null != layerTable && !layerTable.isSpatial()) {
            bindViews();
            findViewById(R.id.coordinate_message_lv).setVisibility(View.GONE);
            findViewById(R.id.data_locate).setVisibility(View.GONE);
            findViewById(R.id.show_bili_alpha).setVisibility(View.GONE);
        }


    }

    /**
     * Fills the labels from whichever source initView resolved. A spatial table reaches the first
     * branch through the borrowed listener layer, and only a non-spatial table reaches the second.
     */
    private void showLayerInfo() {
        if (null != featureLayer) {
            layerNameView.setText(featureLayer.getLabel());
            tableNameView.setText(featureLayer.getSource().getName());
            layerTypeView.setText(geometryTypeName());
            storageLocationView.setText(coordinateSystemName());
            coordinateSystemView.setText(featureLayer.getSpatialReference().getName());
            recordSizeView.setText(Integer.toString(recordCount()) + "");
            zoomOutEdit.setText((int) featureLayer.getMinRange() + "");
            zoomInEdit.setText((int) featureLayer.getMaxRange() + "");
            // Geographic coordinates keep up to seven decimals and projected ones two, e.g.
            // 120.12345678 shows as 120.1234568 and 512345.678 as 512345.68.
            DecimalFormat format = null;
            if (featureLayer.getSpatialReference().isGeographic()) {
                format = new DecimalFormat("0.#######");
            } else {
                format = new DecimalFormat("0.##");
            }
            Envelope env = featureLayer.getGeometry();
            // An extent whose left edge is 0 is taken as not yet computed: the dataset bounds are
            // recalculated and the envelope read again before display.
            if (0 != env.getXMin()) {
                dataRangeView.setText("左:" + format.format(env.getXMin()) + "  右:"
                        + format.format(env.getXMax()) + "\n下:"
                        + format.format(env.getYMin()) + "  上:"
                        + format.format(env.getYMax()));
            } else {
                MzLayer layer = (MzLayer) featureLayer.getSource();
                layer.getDataset().reCalcBounds();
                env = featureLayer.getGeometry();
                dataRangeView.setText("左:" + format.format(env.getXMin()) + "  右:"
                        + format.format(env.getXMax()) + "\n下:"
                        + format.format(env.getYMin()) + "  上:"
                        + format.format(env.getYMax()));
            }
            int alpha = featureLayer.getOpacity();
            int alphaValue = alphaToPercent(alpha);
            // The tag keeps the raw 0–255 opacity that saveLayerSettings writes back to the
            // layer. The label text only holds the rounded percent, so the exact value cannot be
            // recovered from it.
            alphaValueView.setTag(alpha);
            alphaValueView.setText(formatPercent(alphaValue));
            // The seek bar runs backwards from opacity: opacity 255 puts it at 0, opacity 0 at
            // 255. This runs before bindViews attaches the change listener, so the label and tag
            // are set here by hand.
            alphaSeekBar.setProgress(255 - alpha);
        } else if (null != layerTable && !layerTable.isSpatial()) {
            layerNameView.setText(layerTable.getDisplayName());
            tableNameView.setText(layerTable.getTableName());
            layerTypeView.setText("属性表");
            storageLocationView.setText(coordinateSystemName());
            // An empty where clause is passed, and the row count of the returned set is shown as
            // the record count.
            DataRowSet row = layerTable.queryWhere("*", "");
            recordSizeView.setText(row.getRowCount() + "");
        }
    }

    /**
     * Single and multi variants of a geometry share one label; any other geometry type keeps the
     * unknown-type text.
     */
    private String geometryTypeName() {
        String typeName = "未知类型";
        switch (featureLayer.getGeometryType()) {
            case GeometryTypePoint:
            case GeometryTypeMultiPoint:
                typeName = "点";
                break;
            case GeometryTypePolyline:
            case GeometryTypeMultiPolyline:
                typeName = "线";
                break;
            case GeometryTypePolygon:
            case GeometryTypeMultiPolygon:
                typeName = "面";
                break;
        }
        return typeName;
    }

    /**
     * Counts pk_uid values in the layer's source table, the name wrapped in square brackets, and
     * reads the first column of the first result row.
     */
    private int recordCount() {
        String sql = "select count (pk_uid) from ["
                + featureLayer.getSource().getName() + "]";
        return featureLayer.getDataset().getProviderForTable().queryTableInfo(sql).getRow(0).getIntAt(0);
    }

    /**
     * Returns the data folder path from MapSettings, which both branches of showLayerInfo show in
     * the storage location field.
     */
    private String coordinateSystemName() {
        return MapSettings.getInstanceNoContext().getDataFolderPath();
    }

    /**
     * Each preset is built as name, upper, lower; applyScaleLevel puts upper into the zoom-out
     * field and lower into the zoom-in field. The first preset has both at 0, which
     * saveLayerSettings turns into show-at-all-scales.
     */
    private ArrayList<ScaleLevel> createScaleLevels() {
        ArrayList<ScaleLevel> scales = new ArrayList<>();
        scales.add(new ScaleLevel("保持显示", 0, 0));
        scales.add(new ScaleLevel("地块", 50000, 0));
        scales.add(new ScaleLevel("村级", 250000, 25000));
        scales.add(new ScaleLevel("乡级", 500000, 100000));
        scales.add(new ScaleLevel("县级", 1000000, 250000));
        scales.add(new ScaleLevel("市级", 0, 500000));
        return scales;
    }

    private void setupToolBox() {
        GridView toolBox = (GridView) findViewById(R.id.gv_tool_layer_setting);
        ArrayList<ShortcutToolBoxBean> tools = new ArrayList<>();

        if (APPConfiguration.LayerSettings.isShowFieldSetting) {
            tools.add(new ShortcutToolBoxBean(R.drawable.ic_field_pressed, "字段", 1));
        }

        // Label and symbol tools need a map layer, so a table opened without one gets neither.
        if (APPConfiguration.LayerSettings.isShowLabelSetting && null != featureLayer) {
            tools.add(new ShortcutToolBoxBean(R.drawable.ic_label_pressed, "标注", 0));
        }

        if (APPConfiguration.LayerSettings.isShowSymbolSetting && null != featureLayer) {
            tools.add(new ShortcutToolBoxBean(R.drawable.ic_class_symbol_pressed, "分类符号", 0));
        }

        if (APPConfiguration.LayerSettings.isShowAdvanceSetting) {
            tools.add(new ShortcutToolBoxBean(R.drawable.ic_advanced_setting_pressed, "高级设置", 0));
        }

        // With no tools enabled, the first four children of the main layout are hidden.
        if (tools.isEmpty()) {
            ViewGroup parentLayout = (ViewGroup) findViewById(R.id.main_content_layer_setting);
            for (int index = 0; index < 4; index++) {
                View childAt = parentLayout.getChildAt(index);
                childAt.setVisibility(View.GONE);
            }
        } else {
            ShortcutAdapter toolBoxAdapter = new ShortcutAdapter(this, tools);
            toolBox.setAdapter(toolBoxAdapter);
            toolBoxAdapter.setClickListener(toolItemClickListener);
        }


    }

    /**
     * Adds the more button to the title bar only when at least one menu entry was collected.
     */
    private void setupMoreMenu() {
        ArrayList<Integer> icons = new ArrayList<Integer>();
        ArrayList<String> texts = new ArrayList<String>();

        addGroupStatisticsMenu(icons, texts);

        if (texts.isEmpty()) {
            return;
        }


        addIconMenuItem(R.drawable.icon_more_bg, new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                showMoreMenu(v, icons, texts);
            }
        });
    }


    /**
     * setupToolBox runs first so it sees the featureLayer set by initView. showLayerInfo runs
     * after the views are found and before the seek bar listener is attached.
     */
    private void bindViews() {

        setupToolBox();
        LinearLayout mainLayout = (LinearLayout)findViewById(R.id.main_content_layer_setting);

        layerNameView = (TextView) mainLayout.findViewById(R.id.tv_layer_name_layer_activity);
        tableNameView = (TextView) mainLayout.findViewById(R.id.tv_layer_property_table_name);
        layerTypeView = (TextView) mainLayout.findViewById(R.id.tv_layer_type_layer_activity);
        storageLocationView = (TextView) mainLayout
                .findViewById(R.id.tv_storage_location_layer_activity);
        coordinateSystemView = (TextView) mainLayout
                .findViewById(R.id.tv_coordinate_system_layer_activity);
        recordSizeView = (TextView) mainLayout.findViewById(R.id.tv_record_size_layer_activity);
        dataRangeView = (TextView) mainLayout.findViewById(R.id.tv_data_range_layer_activity);
        zoomOutEdit = (EditText) mainLayout.findViewById(R.id.et_zoom_out_layer_activity);
        zoomInEdit = (EditText) mainLayout.findViewById(R.id.et_zoom_in_layer_activity);
        View btn_zoom_setting = mainLayout.findViewById(R.id.btn_setting_zoom_layer_activity);
        btn_zoom_setting.setOnClickListener(settingClickListener);//增加缩放比例设置

        LongClickButton alphaMinusButton = (LongClickButton) mainLayout.findViewById(R.id.btn_alphy_jian);
        LongClickButton alphaAddButton = (LongClickButton) mainLayout.findViewById(R.id.btn_alphy_jia);
        alphaValueView = (TextView) mainLayout.findViewById(R.id.tv_alphy_value);
        alphaSeekBar = (SeekBar) mainLayout.findViewById(R.id.seekbar_alphy);
        // The bar runs from 0 to 255, one step per raw opacity value.
        alphaSeekBar.setMax(255);

        btn_zoom_setting.setOnClickListener(settingClickListener);// 设置事件


        showLayerInfo();

        alphaSeekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) { // 拖动结束
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) { // 开始拖动
                    }

                    // Also called for programmatic setProgress calls, as from the plus and minus
                    // buttons, so every change updates the label and tag.
                    public void onProgressChanged(SeekBar seekBar, int progress, // 拖动中
                                                  boolean fromUser) {
                        updateAlphaText(progress);

                    }
                });
        // Holding a button repeats the step, with 30 passed as the repeat interval; a single tap
        // goes through the click listener below.
        alphaMinusButton.configureRepeat(new LongClickButton.RepeatListener() {

            @Override
            public void onRepeat() {
                decreaseAlpha();

            }
        }, 30);
        alphaAddButton.configureRepeat(new LongClickButton.RepeatListener() {

            @Override
            public void onRepeat() {
                increaseAlpha();

            }
        }, 30);
        alphaMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decreaseAlpha();
            }
        });
        alphaAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                increaseAlpha();
            }
        });


    }

    /**
     * Works in percent from the label, not in raw steps. With the label at "49%", 54% becomes
     * percentToAlpha(54) = 137 as progress, which the listener shows as 53%, so one press can move
     * less than 5 because of integer truncation.
     */
    private void increaseAlpha() {
        setActionInfo("设置透明度加");
        if (alphaSeekBar.getProgress() >= 255) {
            alphaSeekBar.setProgress(255);
        } else {
            // The label always ends in "%" from formatPercent, so stripping it leaves an integer
            // to parse.
            int progress = Integer.parseInt(alphaValueView.getText().toString().replace("%", "")) + 5;
            int alpha = percentToAlpha(progress);
            if (alpha > 255) {
                alpha = 255;
            }
            alphaSeekBar.setProgress(alpha);
        }
    }

    /**
     * Mirrors increaseAlpha, stepping 5 percent down. percentToAlpha already returns 0 for zero or
     * negative percent.
     */
    private void decreaseAlpha() {
        setActionInfo("设置透明度减");
        if (alphaSeekBar.getProgress() < 0) {
            alphaSeekBar.setProgress(0);
        } else {
            int progress = Integer.parseInt(alphaValueView.getText().toString().replace("%", "")) - 5;
            int alpha = percentToAlpha(progress);
            if (alpha < 0) {
                alpha = 0;
            }
            alphaSeekBar.setProgress(alpha);
        }
    }

    /**
     * Lists the presets with toString labels and applies the tapped one to both range fields
     * before closing the dialog. Nothing is saved here; the fields are read only in
     * saveLayerSettings.
     */
    private void showScaleDialog() {
        ArrayList<ScaleLevel> scaleLevels = createScaleLevels();
        String[] scalesArray = toStringArray(scaleLevels);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_content_listview, null);
        ListView listView = (ListView) contentView.findViewById(R.id.listview_dialog_content);
        listView.setDivider(null);
        listView.setPadding(64, 0, 64, 0);
        ArrayAdapter<String> scaleAdapter = new ArrayAdapter<>(context, R.layout.dialog_tv_item, scalesArray);
        listView.setAdapter(scaleAdapter);

        DialogUtils.getInstance();
        AlertDialog dialog = DialogUtils.showViewDialogWithCallback(LayerSettingTActivity.this, contentView, true);


        listView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                applyScaleLevel(scaleLevels.get(position));
                dialog.dismiss();
            }
        });
    }

    @Override
    protected boolean keycodeBack() {
        // 注销
        EventBus.getDefault().unregister(this);
        saveLayerSettings();
        return false;
    }

    /**
     * The range fields hold scale denominators. Both 0 shows the layer at all scales; any other
     * pair turns that off. For the village preset the layer is saved with min 250000 and max
     * 25000.
     */
    public void saveLayerSettings() {
        MapControl map = MapzoneApplication.getInstance()
                .getMapControl();
        if (featureLayer != null) {
            //记录新的范围
            String minRange = zoomOutEdit.getText().toString();
            String maxRange = zoomInEdit.getText().toString();
            double minr = FileUtils.parseDoubleSafe(minRange);
            double maxr = FileUtils.parseDoubleSafe(maxRange);
            featureLayer.setMinRange(minr);
            featureLayer.setMaxRange(maxr);
            if (0 == minr && 0 == maxr) {
                featureLayer.setShowAtAllScales(true);
            } else {
                featureLayer.setShowAtAllScales(false);
            }

            // The tag is set in showLayerInfo and in updateAlphaText, both of which run only when a
            // feature layer exists, so it is read only inside this guard.
            int alpha = (int) alphaValueView.getTag();
            featureLayer.setOpacity(alpha);


            Log.e("TAG", "SETTING");


        }

        // 直接全图刷新
        map.getGeoMap().submitRender();

        MapDocumentManager.getInstance(this).saveCurrentMap(map);
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.activity_layer_setting);
        MzLog.logDebug("LayerSettingTActivity，工程属性界面包含属性表");
        setActionInfo("工程属性界面包含属性表");
        initData();
        initView();
        setupMoreMenu();
        EventBus.getDefault().register(this);
    }

    /**
     * Guarded because keycodeBack may already have unregistered this activity.
     */
    @Override
    protected void onDestroy_try() throws Exception {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy_try();
    }

    /**
     * MAIN_ORDERED delivers events on the main thread in posting order, so the dialog can be shown
     * directly. Only events of type 2 are shown, with the app name as title.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void receiveMessageOnMainThread(MapEvent event) {
        if (event.type == 2) {
            DialogUtils.getInstance();
            DialogUtils.showMessageWithTitle(this, getResources().getString(R.string.app_name), event.message);
        }
    }

    private String formatPercent(int percentValue) {
        return percentValue + "%";
    }

    /**
     * Turns raw opacity into the transparency percent shown to the user: 0 gives 100%, 255 gives
     * 0%, and 128 gives (127 / 255 * 100) = 49.8, truncated to 49.
     */
    private int alphaToPercent(int alpha) {
        if (alpha == 0) {
            return 100;
        }

        if (alpha == 255) {
            return 0;
        }

        return (int) ((255 - alpha) * 1f / 255 * 100);
    }

    /**
     * Despite its name, the result is used as seek bar progress. Out-of-range percents are
     * clamped, and 54 gives 54 / 100 * 255 = 137.7, truncated to 137.
     */
    private int percentToAlpha(int percent) {
        setActionInfo("获取程序要保存的不透明度值");
        if (percent <= 0) {
            return 0;
        }

        if (percent >= 100) {
            return 255;
        }

        return (int) ((percent * 1f / 100 * 255));
    }


    /**
     * Progress is inverted back to opacity: progress 200 stores opacity 55 in the tag and shows
     * alphaToPercent(55) = 78%.
     */
    private void updateAlphaText(int progress) {
        alphaValueView.setTag(255 - progress);
        alphaValueView.setText(formatPercent(alphaToPercent(255 - progress)));
    }

    /**
     * Group statistics is offered only for spatial layers and only when the configuration flag
     * allows it.
     */
    private void addGroupStatisticsMenu(ArrayList<Integer> icons, ArrayList<String> texts) {

        if (DataManager.getInstance().getLayerByName(layerDisplayName).isSpatial()) {
            if (APPConfiguration.LayerSettings.isShowMoreGroupStatisticsButton) {
                icons.add(R.drawable.ic_add_menu);
                texts.add("分组统计");
            }
        }
    }

    private void showMoreMenu(View anchor, ArrayList<Integer> icons, ArrayList<String> texts) {
        new BasePopup(this, anchor, icons, texts, false, new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the only entry addGroupStatisticsMenu can add, and it opens
                // statistics on the layer's source table.
                switch (position) {
                    case 0:
                        setActionInfo("点击分组统计");
                        Intent intent = new Intent(LayerSettingTActivity.this, GroupingStatisticsActivity.class);
                        intent.putExtra("grouping_statistics_table_name", featureLayer.getSource().getName());
                        startActivity(intent);
                }
            }
        });
    }


    /**
     * The zoom-out field gets the larger denominator and the zoom-in field the smaller, matching
     * the min and max ranges set in saveLayerSettings.
     */
    private void applyScaleLevel(ScaleLevel level) {
        zoomOutEdit.setText(String.valueOf(level.scaleUpper));
        zoomInEdit.setText(String.valueOf(level.scaleLower));
    }

    private String[] toStringArray(ArrayList<ScaleLevel> levels) {
        int size = levels.size();
        String[] array = new String[size];
        for (int index = 0; index < size; ++index) {
            array[index] = levels.get(index).toString();
        }
        return array;
    }

    private class ScaleLevel {
        public int scaleUpper;
        public int scaleLower;
        public String levelName;

        public ScaleLevel(String name, int upper, int lower) {
            scaleUpper = upper;
            scaleLower = lower;
            levelName = name;
        }

        /**
         * Values under 10000 are printed as is; larger ones in units of 万 with one decimal, so
         * 25000 gives "2.5万" and 250000 "25.0万".
         */
        public String formatCount(int value) {
            String text = null;

            if (value < 10000) {
                text = String.valueOf(value);
            } else {
                double f = value;
                double fResult = f / 10000;
                text = String.format("%.1f万", fResult);
            }

            return text;
        }

        /**
         * A 0 bound prints as unlimited; the village preset reads "村级[1:2.5万-1:25.0万]", lower
         * bound first.
         */
        public String toString() {
            String upperText = 0 != scaleUpper ? "1:" + formatCount(scaleUpper) : "不限";
            String lowerText = 0 != scaleLower ? "1:" + formatCount(scaleLower) : "不限";
            return levelName + "[" + lowerText + "-" + upperText + "]";
        }

    }
}
