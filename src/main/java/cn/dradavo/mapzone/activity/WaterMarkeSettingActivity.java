/*
 * Lets the user edit a layer's photo watermark: whether it shows, its text template, position,
 * font size, color and transparency. onCreate_try reads the layer named by the TableName extra,
 * builds the views, then initData loads the stored options and the layer's fields into two lists.
 * One list holds fixed constants and the other database fields, and their buttons insert tokens at
 * the editor cursor: fields as [NAME], constants as [#NAME#]. The preview action fills constant
 * tokens with GPS, clock and attitude values and draws them on a template bitmap. Confirm
 * broadcasts an eight-entry string list, and back navigation asks before dropping edited text.
 */
package cn.dradavo.mapzone.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.AdvancedSettingAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.AdvancedSettingBean;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.fragment.IdentifyFragment;
import cn.dradavo.mapzone.helper2.AppStartup;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.view.ColorPickerDialog;
import cn.dradavo.mapzone.view.LongClickButton;
import cn.dradavo.mapzone.view.PhotoWMColorPickerPreference;

import app.camera.core.CameraController;
import app.camera.CameraHelper;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.LayerConfig;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.base.store.MapRecordStore;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.common.SafeJsonObject;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import main.java.com.mz_map_adjunct.WatermarkConfig;
import main.java.com.mz_map_adjunct.watermark.WatermarkPainter;

/**
 * @描述 ：相机水印设置界面
 */
public class WaterMarkeSettingActivity extends MzTitleBarActivity implements ColorPickerDialog.ColorPickerListener {
    /**
     * Result code handed to setResult when the screen closes through returnResult.
     */
    private int resultCode = 2;
    String title;
    TextView previewText;
    ScrollView previewScroll;
    private DataManager databaseManager;
    private String tableName; // 图层表名
    /**
     * Stays empty until initData copies the loaded template into it.
     */
    String originalText = "";
    private String featureLayerName;//要素类名称
    private Camera camera;
    /**
     * Display names of the seven constants; initConstants fills this and builds constantBeans from
     * it in the same order, so index i in one matches index i in the other.
     */
    private List<String> constantNames;
    private List<AdvancedSettingBean> constantBeans;
    /**
     * Taken from the INTENTLAYERADVANCESEISEDIT extra (default false); when false the value editor
     * is disabled and no text watcher is attached, so watermarkText does not follow the editor's
     * content.
     */
    private boolean editable;
    /**
     * Always one of locationCodes, "1" to "9"; the location spinner's listener updates it, and it
     * goes into both the confirm result list and the preview config map.
     */
    private String locationCode = "1"; //位置CODE
    /**
     * Transparency percent as text; formatAlpha overwrites it each time the label is refreshed,
     * and the confirm action re-reads it from the label before sending.
     */
    private String alphaValue = "0"; //透明度

    private LinearLayout baseSettingPanel;
    private ImageButton baseSettingArrow;
    private LinearLayout showWatermarkLayout;
    private CheckBox showWatermarkCheckBox; //显示水印
    private TextView locationLabel;
    private Spinner locationSpinner; //位置
    private EditText textSizeEdit;//字体大小
    private TextView colorText;//颜色
    private ImageView colorImage; //选择颜色
    private ListView constantListView;
    private ImageButton constantArrow;
    private ImageButton databaseArrow;

    private LongClickButton alphaMinusButton;
    private LongClickButton alphaPlusButton;
    private TextView alphaValueText;

    private SeekBar alphaSeekBar;
    private ListView fieldListView;
    private EditText valueEdit;
    private Button cleanButton;
    private AdvancedSettingAdapter fieldAdapter;
    /**
     * Current template with [FIELD] and [#CONST#] tokens; set by initData, by valueTextWatcher and
     * by the clear action. insertText only edits the editor, so inserted tokens reach this field
     * only through the watcher.
     */
    private String watermarkText;
    /**
     * Layer table settings; updateAlphaFromSetting and initData read the stored watermark options
     * from it, so it must be set before initView runs.
     */
    private LayerConfig tableSetting;
    /**
     * One bean per layer field except EXTBLOB, PK_UID and MZGUID; a bean's select flag is true
     * while its [NAME] token appears in the template.
     */
    private List<AdvancedSettingBean> fieldList1 = new ArrayList<AdvancedSettingBean>();

    /**
     * Both formats are used by buildWatermarkInfo to produce the DATE and TIME constant values,
     * e.g. 2024-05-01 style dates and 14:03:09 style times.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    /**
     * The two arrays are parallel: spinner position i shows locationNames[i] and selects
     * locationCodes[i], so position 0 gives "1" and position 8 gives "9"; the names run row by row
     * over a three-by-three grid.
     */
    private String[] locationCodes = {"1", "2", "3", "4", "5", "6", "7", "8", "9"};
    private String[] locationNames = {"左上", "中上", "右上", "左中", "中心", "右中", "左下", "中下", "右下"};

    /**
     * 被点击设置 水印设置符号按钮
     */
    ViewClickListener symbolClickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {
            // Each symbol button inserts its text at the editor cursor through insertText; the tab
            // button inserts four spaces rather than a tab character, and the newline button a
            // real line break.
            int id = v.getId();
            if (id == R.id.custom_maohao) {
                insertText("：");
            } else if (id == R.id.custom_semicolon) {
                insertText("；");
            } else if (id == R.id.custom_median) {
                insertText("—");
            } else if (id == R.id.custom_virgule) {
                insertText("|");
            } else if (id == R.id.custom_newline) {
                insertText("\n");
            } else if (id == R.id.custom_tab) {
                insertText("    ");
            } else if (id == R.id.custom_blank) {
                insertText(" ");
            } else if (id == R.id.custom_bracket_left) {
                insertText("(");
            } else if (id == R.id.custom_bracket_right) {
                insertText(")");
            }
        }
    };

    /**
     * 点击设置监听器
     */
    ViewClickListener settingClickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {
            int id = v.getId();
            if (id == R.id.iv_selectecolor) {
                // The picker always opens at red, not at the current color; the chosen color comes
                // back through onColorSelected and the cancel path changes nothing.
                new ColorPickerDialog(context, Color.RED, null,
                        context.getString(R.string.confirm), context.getString(R.string.btn_cancel),
                        WaterMarkeSettingActivity.this).show();
            } else if (id == R.id.base_setting) {
                // Each section header toggles its panel between VISIBLE and GONE and swaps the
                // arrow: down while open, right while closed. The same pattern repeats for the
                // constant and database sections below.
                if (baseSettingPanel.getVisibility() != View.VISIBLE) {
                    baseSettingPanel.setVisibility(View.VISIBLE);
                    baseSettingArrow.setBackground(getResources().getDrawable(
                            R.drawable.wm_arrow_down));
                } else {
                    baseSettingPanel.setVisibility(View.GONE);
                    baseSettingArrow.setBackground(getResources().getDrawable(
                            R.drawable.wm_arrow_right));
                }
            } else if (id == R.id.constant_setting) {
                if (constantListView.getVisibility() != View.VISIBLE) {
                    constantListView.setVisibility(View.VISIBLE);
                    constantArrow.setBackground(getResources().getDrawable(R.drawable.wm_arrow_down));
                } else {
                    constantListView.setVisibility(View.GONE);
                    constantArrow.setBackground(getResources().getDrawable(R.drawable.wm_arrow_right));
                }
            } else if (id == R.id.database_setting) {
                if (fieldListView.getVisibility() != View.VISIBLE) {
                    fieldListView.setVisibility(View.VISIBLE);
                    databaseArrow.setBackground(getResources()
                            .getDrawable(R.drawable.wm_arrow_down));
                } else {
                    fieldListView.setVisibility(View.GONE);
                    databaseArrow.setBackground(getResources().getDrawable(R.drawable.wm_arrow_right));
                }
            } else if (id == R.id.ll_ishowwm) {
                // A click anywhere on the row flips the checkbox, so the whole row works as one
                // toggle.
                showWatermarkCheckBox.setChecked(!showWatermarkCheckBox.isChecked());
            } else if (id == R.id.tv_sl_wmlocation) {
                // The location label only opens an example picture of the positions; the actual
                // choice is made in locationSpinner.
                showLocationPopup();
            }
        }
    };

    private AlertDialog dialog = null;


    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        // The layout must be set before initView looks up any view by id.
        setContentView(R.layout.advanced_water_marke);
        // The title selects the mode: later code compares it with fixed strings to decide whether
        // the file-name preview shows, which symbol buttons are usable and whether name-value
        // tokens are joined with "_" or ":".
        title = getIntent().getStringExtra("INTENTLAYERADVANCESETITLE");
        constantNames = new ArrayList<String>();
        constantBeans = new ArrayList<AdvancedSettingBean>();
        // Constants are built before initView because initSettingViews hands constantBeans to the
        // constant list adapter.
        initConstants();

        featureLayerName = this.getIntent().getStringExtra("FeatureLayerName");
        editable = this.getIntent().getBooleanExtra("INTENTLAYERADVANCESEISEDIT", false);

        tableName = getIntent().getStringExtra("TableName");
        // Read before initView because initAlphaControls, through updateAlphaFromSetting, reads
        // the stored opacity from tableSetting.
        tableSetting = DataManager.getInstance().getLayerByName(tableName).getTableInfo();

        initView();
        initData();

        setTitle(title + " (" + featureLayerName + ")");
        setActionInfo(title + " (" + featureLayerName + ")");

        // Puts the cursor at the end of the loaded template so the first inserted token is
        // appended; watermarkText is non-null here because initData turns null into an empty
        // string.
        valueEdit.setSelection(watermarkText.length());
        //根据标题改变相应的规则
        if (title.equals("附件命名定义")) {
            previewScroll.setVisibility(View.VISIBLE);
            previewText.setVisibility(View.VISIBLE);
            // Shows the template with its tokens unreplaced; e.g. template A_[NAME] shows
            // A_[NAME], an underscore, the current timestamp and .jpg after the label.
            previewText.setText("附件名预览：" + watermarkText + "_" + FileUtils.currentTimestamp() + ".jpg");
        } else {
            previewText.setVisibility(View.GONE);
            previewScroll.setVisibility(View.GONE);
        }
        // Bound after initData has filled the editor, so the initial setText does not run
        // valueTextWatcher.
        bindListeners();

        // Confirm sends the settings by local broadcast and finishes, instead of returning them
        // through setResult as returnResult does.
        addTextMenuItem("确定", new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                setActionInfo("设置水印");
                Pattern pattern = Pattern
                        .compile("(?!((^(con)$)|^(con)//..*|(^(prn)$)|^(prn)//..*|(^(aux)$)|^(aux)//..*|(^(nul)$)|^(nul)//..*|(^(com)[1-9]$)|^(com)[1-9]//..*|(^(lpt)[1-9]$)|^(lpt)[1-9]//..*)|^//s+|.*//s$)(^[^\\\\/////://*//?///\"//<//>//|]{1,255}$)", Pattern.CASE_INSENSITIVE);
                pattern.matcher(watermarkText).matches();
                // Starts at "0" and takes the number before "%" from the label, e.g. "35%" gives
                // "35"; a label without "%" leaves "0".
                alphaValue = "0";
                if (alphaValueText.getText().toString().contains("%")) {
                    alphaValue = alphaValueText.getText().toString().split("%")[0];
                }

                //返回  展示是否  水印字段     位置    文字大小      文字颜色     透明度   X         Y
                ArrayList<String> result = new ArrayList<String>();
                // Size and color go out as the raw editor text without the empty checks the
                // preview action makes, so either may be empty; the two trailing slots are always
                // empty strings.
                result.add("" + showWatermarkCheckBox.isChecked());
                result.add(watermarkText + "");
                result.add(locationCode + "");
                result.add(textSizeEdit.getText() + "");
                result.add(colorText.getText() + "");
                result.add(alphaValue + "");
                result.add("" + "");
                result.add("" + "");

                // Removes the application's stack entry at index 0 before finishing, the same step
                // returnResult takes.
                MapzoneApplication.getInstance().removeStackAt(0);
                broadcastResult(title, result);
                finish();
            }
        });

        addTextMenuItem("预览", new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                // Without camera permission it only requests it and returns; the user taps preview
                // again once granted, which matters because refreshMenu opens the camera to read
                // picture sizes.
                if (!AppStartup.hasCameraPermission(WaterMarkeSettingActivity.this)) {
                    String[] PERMISSIONSCAMERA = {
                            Manifest.permission.CAMERA,
                    };
                    ActivityCompat.requestPermissions(WaterMarkeSettingActivity.this, PERMISSIONSCAMERA, 112);
                    return;
                }

                // The checks run in order and stop at the first failure: show flag, font size,
                // color, then template text, each with its own toast.
                if (!showWatermarkCheckBox.isChecked()) {
                    Toast.makeText(WaterMarkeSettingActivity.this, "没有设置显示水印", Toast.LENGTH_LONG).show();
                    return;
                }

                if (TextUtils.isEmpty(textSizeEdit.getText())) {
                    Toast.makeText(WaterMarkeSettingActivity.this, "请设置字体大小", Toast.LENGTH_LONG).show();
                    return;
                }

                if (TextUtils.isEmpty(colorText.getText())) {
                    Toast.makeText(WaterMarkeSettingActivity.this, "请设置字体颜色", Toast.LENGTH_LONG).show();
                    return;
                }

                String _format = watermarkText;
                //过滤水印预览中的字段
                if (watermarkText == null || TextUtils.isEmpty(watermarkText)) {
                    Toast.makeText(WaterMarkeSettingActivity.this, "请设置水印内容", Toast.LENGTH_LONG).show();
                    return;
                }
                // A null location is accepted here; buildWatermarkInfo then uses "0" coordinates
                // and the current clock.
                Location location = MapzoneApplication.getInstance().getMapControl().getGeoMap().getGpsManager().getLocation();
                MapRecordStore watermarkInfo = buildWatermarkInfo(location);
                // Only constant tokens are filled in: parseFieldNames returns the text inside each
                // bracket pair, e.g. "#LON#" for [#LON#], and keys not starting with "#", the
                // layer fields, stay as written in the preview.
                List<String> parsefieldName = parseFieldNames(_format);
                for (String key : parsefieldName) {
                    if (!key.startsWith("#")) continue;
                    // Removing every "#" and upper-casing turns "#PitchDegree#" into
                    // "PITCHDEGREE", matching the keys buildWatermarkInfo stores; a missing value
                    // becomes an empty string.
                    String value = watermarkInfo.getValue(key.replace("#", "").toUpperCase());
                    if (value == null) {
                        value = "";
                    }
                    // String.replace swaps every occurrence, so a token used twice is filled both
                    // times and a later pass for the same key finds nothing left.
                    _format = _format.replace("[" + key + "]", value);
                }

                // The painter reads size, position, color, alpha percent and the already-filled
                // content from these keys.
                HashMap<String, String> configMap = new HashMap<>();
                configMap.put(WatermarkConfig.waterMarkSize, textSizeEdit.getText() + "");
                configMap.put(WatermarkConfig.waterMarkLocation, locationCode);
                configMap.put(WatermarkConfig.waterMarkColor, colorText.getText() + "");
                configMap.put(WatermarkConfig.waterMarkAlpha, alphaValue);
                configMap.put(WatermarkConfig.waterMarkContent, _format);

                // The first drawing uses the bundled template at its own size; the size spinner in
                // the dialog then redraws the template cropped to a chosen picture size.
                Bitmap mergedBitMap = BitmapFactory.decodeResource(getResources(), R.drawable.wmtemplate);

                mergedBitMap = WatermarkPainter.getInstance().drawTemplateText(mergedBitMap, configMap);

                showPreviewDialog(mergedBitMap, configMap);
            }
        });
    }

    /**
     * 返回上个界面，如返回有值，传回来
     */
    @Override
    public boolean beforeActivityFinish() {
        // Leaving goes through confirmLeave, which finishes the screen itself, either at once or
        // after the user agrees.
        confirmLeave();
        return false;
    }

    @Override
    protected boolean keycodeBack() {
        // The back key takes the same path and reports the key as handled.
        confirmLeave();
        return true;
    }

    /**
     * 点击其他地方，消除预览
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch-down the activity itself receives closes the preview dialog if it is showing;
        // every event is reported as consumed.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                float y = event.getY();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
        }
        return true;
    }

    //像素转换
    private int dipToPx(int px) {
        // The argument is in dp despite its name.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                px, getResources().getDisplayMetrics()));
    }

    /**
     * 返回结果并关闭界面
     */
    private void returnResult() {
        MzLog.logDebug("");
        // Only the template text is returned here, as the INTENTLAYERADVANCESEVALUE extra with
        // resultCode; nothing is broadcast on this path.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("INTENTLAYERADVANCESEVALUE", watermarkText);
        MapzoneApplication.getInstance().removeStackAt(0);

        setResult(resultCode, resultIntent);
        finish();
    }

    /**
     * 控制透明度
     */
    private void initAlphaControls() {
        alphaMinusButton = findViewById(R.id.pt_wm_btn_alphy_jian);
        alphaPlusButton = findViewById(R.id.pt_wm_btn_alphy_jia);
        alphaValueText = findViewById(R.id.pt_wm_tv_alphy_value);
        alphaSeekBar = findViewById(R.id.pt_wm_seekbar_alphy);
        // The bar runs over 0..255 in alpha units while the label shows a 0..100 percent.
        alphaSeekBar.setMax(255);
        // Loads the stored opacity before the listener is attached, so this first setProgress
        // neither relabels the bar nor saves a value.
        updateAlphaFromSetting();
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // The bar is inverted: progress 0 gives value 255 and "0%", progress 255 gives
                // value 0 and "100%"; e.g. progress 51 gives value 204 and (255-204)/255*100 =
                // 20%.
                int value = 255 - progress;
                alphaValueText.setTag(value);
                alphaValueText.setText(formatAlpha(alphaToPercent(value)));
                // Every change is saved at once to app settings under
                // WatermarkConfig.photoWmTextAlpha, and the raw value is also kept in the label's
                // tag.
                MapSettings.getInstanceNoContext().saveInt(WatermarkConfig.photoWmTextAlpha, value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Holding either button repeats its step through LongClickButton's repeat listener; a
        // plain tap runs one step through the click listeners below.
        alphaMinusButton.configureRepeat(new LongClickButton.RepeatListener() {
            @Override
            public void onRepeat() {
                decreaseAlpha();
            }
        }, 30L);

        alphaPlusButton.configureRepeat(new LongClickButton.RepeatListener() {
            @Override
            public void onRepeat() {
                increaseAlpha();
            }
        }, 30L);
        alphaMinusButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                decreaseAlpha();
            }

        });

        alphaPlusButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                increaseAlpha();
            }
        });
    }

    /**
     * 初始化常量
     */
    private void initConstants() {
        constantNames.add("经度");
        constantNames.add("纬度");
        constantNames.add("日期");
        constantNames.add("时间");
        constantNames.add("俯仰角");
        constantNames.add("侧偏角");
        constantNames.add("方位角");
        // Maps each display name to the key used in [#KEY#] tokens; the preview upper-cases these
        // keys, e.g. PitchDegree becomes PITCHDEGREE, to match buildWatermarkInfo.
        for (int i = 0; i < constantNames.size(); i++) {
            AdvancedSettingBean bean = new AdvancedSettingBean();
            String name = constantNames.get(i);
            if (name.equals("经度")) {
                bean.setFieldName("LON");
            } else if (name.equals("纬度")) {
                bean.setFieldName("LAT");
            } else if (name.equals("日期")) {
                bean.setFieldName("DATE");
            } else if (name.equals("时间")) {
                bean.setFieldName("TIME");
            } else if (name.equals("俯仰角")) {
                bean.setFieldName("PitchDegree");
            } else if (name.equals("侧偏角")) {
                bean.setFieldName("RollDegree");
            } else if (name.equals("方位角")) {
                bean.setFieldName("YawDegree");
            }
            bean.setFieldAliasName(name);
            constantBeans.add(bean);
        }
    }

    /**
     * 将  按钮点击  与实现方法  绑定
     */
    private void bindListeners() {
        //清空键  监听绑定界面
        cleanButton.setOnClickListener(clearClickListener);
        // The watcher that keeps watermarkText and the field checkmarks in step with the editor is
        // attached only in editable mode.
        if (editable) {
            valueEdit.addTextChangedListener(valueTextWatcher);
        }
    }

    /**
     * 将水印设置  viwe与各个控件绑定
     */
    private void initSettingViews() {
        //控制透明度的view 控制
        initAlphaControls();

        LinearLayout baseSetting = (LinearLayout) findViewById(R.id.base_setting);
        baseSettingPanel = (LinearLayout) findViewById(R.id.base_setting_value);
        baseSettingArrow = (ImageButton) findViewById(R.id.ib_base_setting);

        LinearLayout constantSetting = (LinearLayout) findViewById(R.id.constant_setting);
        constantListView = (ListView) findViewById(R.id.lv_constants);
        constantArrow = (ImageButton) findViewById(R.id.ib_constant_setting);

        LinearLayout databaseSetting = (LinearLayout) findViewById(R.id.database_setting);
        databaseArrow = (ImageButton) findViewById(R.id.ib_database_setting);

        colorImage = (ImageView) findViewById(R.id.iv_selectecolor);
        showWatermarkLayout = (LinearLayout) findViewById(R.id.ll_ishowwm);
        showWatermarkCheckBox = (CheckBox) findViewById(R.id.ck_ishowwm);
        locationLabel = (TextView) findViewById(R.id.tv_sl_wmlocation);
        locationSpinner = (Spinner) findViewById(R.id.spinner_wmlocation);
        // Fills the spinner and attaches its listener before initData sets the stored position, so
        // the stored position reaches locationCode.
        initLocationSpinner(locationSpinner);
        textSizeEdit = (EditText) findViewById(R.id.et_wm_textsize);
        colorText = (TextView) findViewById(R.id.et_wm_color);

        showWatermarkLayout.setOnClickListener(settingClickListener);
        baseSetting.setOnClickListener(settingClickListener);
        constantSetting.setOnClickListener(settingClickListener);
        databaseSetting.setOnClickListener(settingClickListener);
        colorImage.setOnClickListener(settingClickListener);
        locationLabel.setOnClickListener(settingClickListener);

        // Constants get their own adapter with constantClickListener, which wraps keys as [#KEY#];
        // setMode passes the title's mode on to the adapter.
        AdvancedSettingAdapter constantAdapter = new AdvancedSettingAdapter(constantBeans, WaterMarkeSettingActivity.this);
        constantAdapter.setClickListener(constantClickListener);

        constantAdapter.setMode(title);
        constantListView.setAdapter(constantAdapter);
    }

    private void increaseAlpha() {
        // At the top end the bar is only pinned at 255.
        if (alphaSeekBar.getProgress() >= 255) {
            alphaSeekBar.setProgress(255);
        } else {
            // Reads the percent back from the label, adds 5 and converts it with percentToAlpha
            // into a bar position capped at 255; e.g. "20%" gives 25 and then progress 63.
            String alphaStr = alphaValueText.getText().toString();
            int progress = Integer.parseInt(alphaStr.replace("%", ""));
            progress += 5;
            progress = percentToAlpha(progress);
            if (progress > 255) {
                progress = 255;
            }
            alphaSeekBar.setProgress(progress);
        }
    }

    private void decreaseAlpha() {
        if (alphaSeekBar.getProgress() < 0) {
            alphaSeekBar.setProgress(0);
        } else {
            // Mirror of increaseAlpha: label percent minus 5, converted, floored at 0; e.g. "3%"
            // gives -2, which percentToAlpha already maps to 0.
            String alphaStr = alphaValueText.getText().toString();
            int progress = Integer.parseInt(alphaStr.replace("%", ""));
            progress -= 5;
            progress = percentToAlpha(progress);
            if (progress < 0) {
                // 最小值
                progress = 0;
            }
            alphaSeekBar.setProgress(progress);
        }
    }

    /**
     * 点击位置说明时弹出的位置示例窗口
     */
    private void showLocationPopup() {
        // Reuses the preview dialog layout with its title row hidden, showing only the example
        // picture.
        View view = View.inflate(this, R.layout.layout_dialog_watermark, null);
        LinearLayout nLayout = (LinearLayout) view.findViewById(R.id.ll_wm_dialogtitle);
        nLayout.setVisibility(View.GONE);
        ImageView imageView = (ImageView) view.findViewById(R.id.iv_picture);

        PopupWindow popup = null;
        // Portrait uses a 200 by 350 dp popup with the portrait example picture; landscape uses
        // 510 by 290 dp with the landscape picture.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            popup = new PopupWindow(view, dipToPx(200), dipToPx(350));
            imageView.setBackground(getResources().getDrawable(R.drawable.shili_wm_location));
        } else {
            popup = new PopupWindow(view, dipToPx(510), dipToPx(290));
            imageView.setBackground(getResources().getDrawable(R.drawable.shili_wm_location_l));
        }
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popup.setFocusable(true);
        // A background drawable together with outside touch lets a tap outside the popup dismiss
        // it.
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setOutsideTouchable(true);
        popup.setAnimationStyle(R.style.PopupAnimation2);

        popup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    public void confirmLeave() {
        // Unchanged text, compared with the baseline initData saved, closes at once; otherwise a
        // dialog asks whether to drop the changes and any button other than cancel calls
        // returnResult.
        if (valueEdit.getText().toString().equals(originalText)) {
            returnResult();
        } else {
            DialogUtils.getInstance().showMessageDialogOptional(this, MapSourceConfig.appName, "是否放弃修改", false, new DialogUtils.ClickHandler() {
                @Override
                public void onClickListener_try(View view, Dialog dialog) {
                    dialog.dismiss();
                    if (view.getId() == R.id.dialog_cancel) {
                        return;
                    }
                    returnResult();
                }
            });
        }
    }

    /**
     * 将透明度百分比格式化为显示文字，并记录当前透明度
     *
     * @param percent 透明度百分比
     * @return 带%的文字
     */
    private String formatAlpha(int percent) {
        // Keeps alphaValue in step with the label so the preview and confirm actions see the same
        // number; e.g. 40 sets alphaValue to "40" and returns "40%".
        alphaValue = percent + "";
        return percent + "%";
    }

    /**
     * 获取可选的照片尺寸列表
     */
    public List<CameraController.SizeItem> refreshMenu() {
        // Wraps each size from getPreviewSizes in a SizeItem for the preview spinner; each call
        // opens and releases the camera, so it relies on the permission check in the preview
        // action.
        List<CameraController.SizeItem> sizes = new ArrayList<>();
        for (Camera.Size s : getPreviewSizes())
            sizes.add(new CameraController.SizeItem(s));
        return sizes;
    }

    /**
     * 清空文本内容时弹出的确定按钮
     */
    private ViewClickListener clearClickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {
            // Clearing asks first; only a button other than cancel empties the template.
            DialogUtils.getInstance().showMessageDialogOptional(WaterMarkeSettingActivity.this, MapSourceConfig.appName, "是否清除所有内容", false, new DialogUtils.ClickHandler() {
                @Override
                public void onClickListener_try(View view, Dialog dialog) {
                    dialog.dismiss();
                    if (view.getId() == R.id.dialog_cancel) {
                        return;
                    }
                    //变为空值
                    watermarkText = "";

                    // Unticks every field and refreshes the list so the checkmarks match the empty
                    // template; setText then also runs valueTextWatcher in editable mode.
                    for (AdvancedSettingBean bean : fieldList1) {
                        bean.setSelect(false);
                    }
                    //刷新列表
                    fieldAdapter.notifyDataSetChanged();
                    valueEdit.setText(watermarkText);
                    previewText.setText("附件名预览：" + watermarkText + "_" + FileUtils.currentTimestamp() + ".jpg");
                }
            });
        }
    };

    /***
     * 在光标处插入符号或字段文字，并更新附件名预览
     */
    private void insertText(String addValue) {
        MzLog.logDebug("");
        int index = valueEdit.getSelectionStart();
        // Inserts at the selection start, which is the cursor when nothing is selected; selected
        // text is kept and the new text goes before it.
        valueEdit.getText().insert(index, addValue);
        // The preview label is refreshed in every mode, though it is only visible in the title
        // mode that shows it.
        previewText.setText("附件名预览：" + valueEdit.getText().toString() + "_" + FileUtils.currentTimestamp() + ".jpg");
    }

    /**
     * 监听输入框变化，同步字段的选中状态
     */
    private TextWatcher valueTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            // Each change rescans the whole text: a field is selected exactly while its [NAME]
            // token appears anywhere, so deleting the last copy of a token unticks it.
            new ImmediateTask(WaterMarkeSettingActivity.this) {
                @Override
                public void performTask(Context context) throws Exception {
                    setActionInfo("");
                    for (AdvancedSettingBean bean : fieldList1) {
                        if (s.toString().contains("[" + bean.getFieldName() + "]")) {
                            bean.setSelect(true);
                        } else {
                            bean.setSelect(false);
                        }
                    }
                    // The template follows the editor only through this watcher.
                    watermarkText = s.toString();
                    fieldAdapter.notifyDataSetChanged();
                }
            };
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * 插入字段名称
     */
    private ViewClickListener fieldClickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {
            Object object = v.getTag();
            // The adapter tags each button with its row position; a click without an Integer tag
            // or not from a Button is ignored.
            if (object == null || !(object instanceof Integer) || !(v instanceof Button)) {
                return;
            }
            int position = (Integer) object;
            int id = v.getId();
            String fieldAliasName = fieldList1.get(position).getFieldAliasName();
            String fieldName1 = fieldList1.get(position).getFieldName();
            // Each row has three buttons: name inserts the alias, value inserts [NAME], and
            // name-value inserts both; e.g. alias Area and field AREA give Area_[AREA] in the
            // title mode with the file-name preview and Area:[AREA] otherwise.
            if (id == R.id.custom_name) {
                if (TextUtils.isEmpty(fieldAliasName)) {
                    return;
                }
                insertText(fieldAliasName);
            } else if (id == R.id.custom_value) {
                if (TextUtils.isEmpty(fieldName1)) {
                    return;
                }
                insertText("[" + fieldName1 + "]");
            } else if (id == R.id.custom_name_value) {
                if (TextUtils.isEmpty(fieldAliasName) || TextUtils.isEmpty(fieldName1)) {
                    return;
                } else {
                    // The name-value case inserts directly rather than through insertText, so the
                    // file-name preview is refreshed only in its own title branch.
                    int selectionStart = valueEdit.getSelectionStart();
                    Editable text = valueEdit.getText();
                    if (title.equals("附件命名定义")) {
                        text.insert(selectionStart, fieldAliasName + "_" + "[" + fieldName1 + "]");
                        previewText.setText("附件名预览：" + valueEdit.getText() + "_" + FileUtils.currentTimestamp() + ".jpg");
                    } else {
                        text.insert(selectionStart, fieldAliasName + ":" + "[" + fieldName1 + "]");
                    }
                }
            }
        }
    };

    /**
     * 常量插入控制
     */
    private ViewClickListener constantClickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {
            Object object = v.getTag();
            // Same handling as fieldClickListener but over constantBeans and with [#KEY#] tokens;
            // e.g. the value button on the date row inserts [#DATE#], which the preview fills with
            // a yyyy-MM-dd date.
            if (object == null || !(object instanceof Integer) || !(v instanceof Button)) {
                return;
            }

            int position = (Integer) object;
            int id = v.getId();
            String fieldAliasName = constantBeans.get(position).getFieldAliasName();
            String fieldName1 = constantBeans.get(position).getFieldName();
            if (id == R.id.custom_name) {
                if (TextUtils.isEmpty(fieldAliasName)) {
                    return;
                }
                insertText(fieldAliasName);
            } else if (id == R.id.custom_value) {
                if (TextUtils.isEmpty(fieldName1)) {
                    return;
                }
                insertText("[#" + fieldName1 + "#]");
            } else if (id == R.id.custom_name_value) {
                if (TextUtils.isEmpty(fieldAliasName) || TextUtils.isEmpty(fieldName1)) {
                    return;
                } else {
                    int selectionStart = valueEdit.getSelectionStart();
                    Editable text = valueEdit.getText();
                    if (title.equals("附件命名定义")) {
                        text.insert(selectionStart, fieldAliasName + "_" + "[#" + fieldName1 + "#]");
                        previewText.setText("附件名预览：" + valueEdit.getText() + "_" + FileUtils.currentTimestamp() + ".jpg");
                    } else {
                        text.insert(selectionStart, fieldAliasName + ":" + "[#" + fieldName1 + "#]");
                    }
                }
            }
        }
    };

    /**
     * 初始化字段数据，控制显示
     */
    private void initData() {
        // Stored options are loaded only when the layer has table settings; otherwise the views
        // keep their defaults.
        if (tableSetting != null) {
            boolean watermarkEnabled = tableSetting.isWatermarkEnabled();
            showWatermarkCheckBox.setChecked(watermarkEnabled);
            String locationCode = tableSetting.getWatermarkPosition();
            // The position is used only if it looks numeric; code "5" selects spinner index 4, and
            // the spinner's listener then sets locationCode from that index.
            if (locationCode.matches("^[0-9]+(.[0-9]+)?$") == true) {
                locationSpinner.setSelection(Integer.parseInt(locationCode) - 1);
            }

            String sizeText = tableSetting.getFontSize();
            textSizeEdit.setText(sizeText);
            String colorHex = tableSetting.getFontColor();
            // The color is applied only when stored; colorFromHex turns the hex text into the
            // swatch color, and the text itself is what confirm and preview send.
            if (!TextUtils.isEmpty(colorHex)) {
                colorText.setText(colorHex);
                int color = PhotoWMColorPickerPreference.colorFromHex(colorHex);
                colorImage.setBackgroundColor(color);
            }
            watermarkText = tableSetting.getWatermarkField();
        }
        //初始水印设置
        if (watermarkText == null) {
            watermarkText = "";
        }

        //获取图层的设置
        databaseManager = DataManager.getInstance();
        // tableSetting is fetched again from the same layer after the stored options have been
        // read.
        tableSetting = databaseManager.getLayerByName(tableName).getTableInfo();
        //获取图层所有字段
        ArrayList<FieldDefinition> fields = databaseManager.getLayerByName(tableName).getFields();

        //赋值字段列表（除PK_UID，MZGUID，EXTBLOB）  用于构造adapter
        for (int i = 0; i < fields.size(); i++) {
            String fieldName = fields.get(i).fieldName;
            // Skips the three internal columns; the alias falls back to the field name when empty,
            // and a field starts ticked when its [NAME] token already appears in the template.
            if ((!fieldName.equalsIgnoreCase("EXTBLOB")) && (!fieldName.equalsIgnoreCase("PK_UID")) && (!fieldName.equalsIgnoreCase("MZGUID"))) {
                AdvancedSettingBean bean = new AdvancedSettingBean();
                bean.setFieldName(fields.get(i).fieldName);
                if (TextUtils.isEmpty(fields.get(i).aliasName)) {
                    bean.setFieldAliasName(fields.get(i).fieldName);
                } else {
                    bean.setFieldAliasName(fields.get(i).aliasName);
                }
                if (watermarkText.contains("[" + fields.get(i).fieldName + "]")) {
                    bean.setSelect(true);
                }
                fieldList1.add(bean);
            }
        }

        //构造adapter并绑定给ListView
        fieldAdapter = new AdvancedSettingAdapter(fieldList1, WaterMarkeSettingActivity.this);
        fieldAdapter.setClickListener(fieldClickListener);

        fieldAdapter.setMode(title);
        fieldListView.setAdapter(fieldAdapter);

        // Non-editable mode also disables the editor, so it cannot be typed into; bindListeners
        // skips the text watcher in that case.
        if (editable) {
            valueEdit.setFocusable(true);
            valueEdit.setEnabled(true);
        } else {
            valueEdit.setFocusable(false);
            valueEdit.setEnabled(false);
        }

        valueEdit.setText(watermarkText);
        // This first preview line has no underscore-timestamp part; refreshes from insertText and
        // the clear action add it.
        previewText.setText("附件名预览：" + watermarkText + ".jpg");
        // The saved baseline that confirmLeave compares against to detect unsaved edits.
        originalText = watermarkText;
    }

    /**
     * 初始化视图
     */
    private void initView() {
        //绑定设置内容
        initSettingViews();

        // Looked up after initSettingViews, which handles the settings section; initData later
        // writes into these views, so initView must run before it.
        fieldListView = (ListView) findViewById(R.id.fieldlistview);
        valueEdit = (EditText) findViewById(R.id.valuetext);
        Button maohaoButton = (Button) findViewById(R.id.custom_maohao);
        Button semicolonButton = (Button) findViewById(R.id.custom_semicolon);
        ImageButton medianButton = (ImageButton) findViewById(R.id.custom_median);
        Button virguleButton = (Button) findViewById(R.id.custom_virgule);
        ImageButton newlineButton = (ImageButton) findViewById(R.id.custom_newline);
        Button tabButton = (Button) findViewById(R.id.custom_tab);
        ImageButton blankButton = (ImageButton) findViewById(R.id.custom_blank);
        Button bracketLeftButton = (Button) findViewById(R.id.custom_bracket_left);
        Button bracketRightButton = (Button) findViewById(R.id.custom_bracket_right);

        cleanButton = (Button) findViewById(R.id.cleanvalue);

        maohaoButton.setOnClickListener(symbolClickListener);
        semicolonButton.setOnClickListener(symbolClickListener);
        medianButton.setOnClickListener(symbolClickListener);
        virguleButton.setOnClickListener(symbolClickListener);
        newlineButton.setOnClickListener(symbolClickListener);
        tabButton.setOnClickListener(symbolClickListener);
        blankButton.setOnClickListener(symbolClickListener);
        bracketLeftButton.setOnClickListener(symbolClickListener);
        bracketRightButton.setOnClickListener(symbolClickListener);

        if (title.equals("附件命名定义")) {
            // In the title mode with the file-name preview, the colon and vertical-bar buttons are
            // made unclickable and shown with the disabled background.
            maohaoButton.setClickable(false);
            virguleButton.setClickable(false);
            maohaoButton.setBackgroundResource(R.drawable.bg_button_cannotclick);
            virguleButton.setBackgroundResource(R.drawable.bg_button_cannotclick);
        } else {
            maohaoButton.setClickable(true);
            virguleButton.setClickable(true);
        }

        if (title.equals("可区分标识定义")) {
            // In this title mode the first five symbol buttons are removed from the layout and the
            // other four are hidden but keep their space; the clear button gets a bottom margin of
            // 5 dp.
            maohaoButton.setVisibility(View.GONE);
            semicolonButton.setVisibility(View.GONE);
            medianButton.setVisibility(View.GONE);
            virguleButton.setVisibility(View.GONE);
            newlineButton.setVisibility(View.GONE);
            tabButton.setVisibility(View.INVISIBLE);
            blankButton.setVisibility(View.INVISIBLE);
            bracketLeftButton.setVisibility(View.INVISIBLE);
            bracketRightButton.setVisibility(View.INVISIBLE);
            ((LinearLayout.LayoutParams) cleanButton.getLayoutParams()).setMargins(0, 0, 0, (int) (getResources().getDisplayMetrics().density * 5));
        } else {
            maohaoButton.setVisibility(View.VISIBLE);
            semicolonButton.setVisibility(View.VISIBLE);
            medianButton.setVisibility(View.VISIBLE);
            virguleButton.setVisibility(View.VISIBLE);
            newlineButton.setVisibility(View.VISIBLE);
            tabButton.setVisibility(View.VISIBLE);
            blankButton.setVisibility(View.VISIBLE);
            bracketLeftButton.setVisibility(View.VISIBLE);
            bracketRightButton.setVisibility(View.VISIBLE);
        }

        previewText = (TextView) findViewById(R.id.adjunct_preview);
        previewScroll = (ScrollView) findViewById(R.id.sv_preview);
    }

    /***
     * 获取相机支持的照片尺寸（按像素数从大到小，只保留限定范围内的尺寸）
     */
    private List<Camera.Size> getPreviewSizes() {
        List<Camera.Size> mSizes = new ArrayList<>();
        // Opens the camera only to read its parameters and releases it in finally, so the device
        // is freed even if getParameters throws; camera is null again afterwards.
        if (camera == null) {
            camera = Camera.open();
        }
        Camera.Parameters mParameters;
        try {
            mParameters = camera.getParameters();
        } finally {
            camera.release();
            camera = null;
        }
        List<Camera.Size> sizes = mParameters.getSupportedPictureSizes();
        // Sorts by pixel count, largest first; e.g. 4000x3000 (12,000,000) comes before 1920x1080
        // (2,073,600).
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size o1, Camera.Size o2) {
                return o2.width * o2.height - o1.width * o1.height;
            }
        });

        for (Camera.Size size : sizes) {
            int num = size.width * size.height;
            // Keeps sizes from 2,000,000 pixels up to CameraHelper.maxPixels inclusive; e.g.
            // 1600x1200 (1,920,000) is dropped.
            if (num <= CameraHelper.maxPixels && num >= 2000000) {
                mSizes.add(size);
            }
        }

        return mSizes;
    }

    private void updateAlphaFromSetting() {
        // The stored opacity is a 0..100 percent, empty meaning 0; it is shown as-is and scaled to
        // the bar, e.g. 40 gives (40/100)*255 = 102.
        String alphaStr = tableSetting.getFontOpacity();
        int alpha;
        if (TextUtils.isEmpty(alphaStr)) {
            alpha = 0;
        } else {
            alpha = Integer.parseInt(alphaStr);
        }
        alphaValueText.setText("" + formatAlpha(alpha));
        double max = 100; //透明度是0-100，out是0-255
        double alphaCourrent = alpha;
        int outCumiao = (int) ((alphaCourrent / max) * 255);
        alphaSeekBar.setProgress(outCumiao);
    }

    /**
     * 将水印设置结果广播出去
     *
     * @param title  标题
     * @param values 内容
     */
    private void broadcastResult(String title, ArrayList<String> values) {
        // Sent through LocalBroadcastManager to receivers in this app registered for the same
        // action string, carrying the value list and the layer name.
        Intent intent = new Intent("水印设置");
        intent.putExtra(IdentifyFragment.requestCode, "水印设置");
        intent.putExtra("INTENTLAYERADVANCESEVALUE", values);
        intent.putExtra("FeatureLayerName", featureLayerName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void initLocationSpinner(final Spinner spinner) {
        // 建立Adapter并且绑定数据源
        ArrayAdapter<String> _Adapter = new ArrayAdapter<String>(this, R.layout.item_wm_spinner, locationNames);
        spinner.setAdapter(_Adapter);
        // The second setSelection wins, so index 0, code "1", starts selected, matching the
        // initial locationCode until initData applies the stored position.
        spinner.setSelection(1);//默认选中中上位置
        spinner.setPrompt("请选择位置");//显示在对话框的标题
        spinner.setSelection(0);//默认选中索引

        //绑定 Spinner 下拉列表选中事件
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spinner.setSelection(position);
                // The position maps straight into locationCodes, e.g. position 4 gives "5".
                locationCode = locationCodes[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * 预览水印图片
     *
     * @param bitmap 切换处理后的Bitmap
     */
    private void showPreviewDialog(final Bitmap bitmap, final HashMap<String, String> paramMap) {
        View view = View.inflate(this, R.layout.layout_dialog_watermark, null);
        // The image view is filled only by the size spinner's selection callback, which redraws
        // from the template with the same config map.
        final ImageView imageView = (ImageView) view.findViewById(R.id.iv_picture);
        final Spinner spinner = (Spinner) view.findViewById(R.id.sp_wm_setting_preview);

        //创建adapter对象
        final List<CameraController.SizeItem> sizes = refreshMenu();
        final ArrayAdapter<CameraController.SizeItem> mformatAdapter = new ArrayAdapter<CameraController.SizeItem>(this, R.layout.wm_setting_spinner_select,
                sizes);
        mformatAdapter.setDropDownViewResource(R.layout.wm_setting_spinner_drapdown);
        spinner.setAdapter(mformatAdapter);
        spinner.setSelection(0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    spinner.setSelection(position);
                    //重新切图
                    Bitmap mergedBitMap_temp = BitmapFactory.decodeResource(getResources(), R.drawable.wmtemplate);
                    // Passes the size's height as dstW and its width as dstH, so a 4000x3000 size
                    // yields a crop 3000 wide and 4000 high.
                    mergedBitMap_temp = cropBitmap(mergedBitMap_temp, sizes.get(position).height, sizes.get(position).width);
                    mergedBitMap_temp = WatermarkPainter.getInstance().drawTemplateText(mergedBitMap_temp, paramMap);
                    imageView.setImageBitmap(mergedBitMap_temp);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setPositiveButton("", null);
        builder.setNegativeButton("", null);
        // Kept in the field so onTouchEvent can dismiss it.
        dialog = builder.create();
        dialog.show();
        Window window = dialog.getWindow();

        // Portrait sizes the window at 300 by 550 dp; landscape keeps 300 dp width and uses the
        // screen height minus 300 px.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            window.setLayout(dipToPx(300), dipToPx(550));
        } else {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            window.setLayout(dipToPx(300), dm.heightPixels - 300);
        }
    }

    @Override
    public void onColorSelected(ColorPickerDialog pickerDialog, int color) {
        // Updates the swatch and the hex text that the confirm and preview actions read.
        colorImage.setBackgroundColor(color);
        colorText.setText(PhotoWMColorPickerPreference.colorToHex(color));
    }

    @Override
    public void onCancel(ColorPickerDialog pickerDialog) {
    }

    /**
     * 将bitmap按长宽缩放后裁剪
     * 主要使用了Bitmap.createBitmap()
     *
     * @param bitmap 原图
     * @param dstW   缩放至目标宽
     * @param dstH   缩放至目标高
     * @return 处理后图片
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int dstW, int dstH) {
        // Scales by the larger of the two ratios so the image covers the target both ways, then
        // cuts the excess. Example: 1000x500 to 400x400 gives ratios 0.4 and 0.8, scale 0.8 makes
        // 800x400, and the else branch keeps x 400..800, the right part.
        int imgWidth = bitmap.getWidth();
        int imgHeight = bitmap.getHeight();
        float ratioWidth = dstW / (float) imgWidth;
        float ratioHeight = dstH / (float) imgHeight;
        float ratio = ratioHeight > ratioWidth ? ratioHeight : ratioWidth;
        boolean compareByHeight = ratio == ratioWidth ? true : false;

        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);
        // 将原始图片按照缩放系数，等比例缩放
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, imgWidth, imgHeight, matrix, true);

        imgWidth = bitmap.getWidth();// 重新获取宽度
        imgHeight = bitmap.getHeight();// 重新获取高度
        // When the width ratio wins, the crop keeps the bottom rows starting at y = height - dstH;
        // otherwise it keeps the rightmost columns.
        if (compareByHeight) {
            int retX = 0;
            int retY = imgHeight - dstH;
            bitmap = Bitmap.createBitmap(bitmap, retX, retY, imgWidth, dstH);
        } else {
            int retX = imgWidth - dstW;
            int retY = 0;
            bitmap = Bitmap.createBitmap(bitmap, retX, retY, dstW, imgHeight);
        }
        return bitmap;
    }

    private int alphaToPercent(int alpha) {
        // Maps 0..255 to 100..0 with truncation; e.g. 128 gives (127/255)*100 = 49.8, returned as
        // 49.
        if (alpha == 0) {
            return 100;
        } else if (alpha == 255) {
            return 0;
        } else {
            return (int) ((255 - alpha) * 1f / 255 * 100f);
        }

    }

    private int percentToAlpha(int percent) {
        // Clamps to 0..255 and truncates; e.g. 50 gives 127.5, returned as 127.
        if (percent <= 0) {
            return 0;
        } else if (percent >= 100) {
            return 255;
        } else {
            return (int) (percent * 1f / 100 * 255);
        }
    }


    /**
     * 根据 [key] 的格式 解析出 key 的内容
     */
    private List<String> parseFieldNames(String input) {
        List<String> fieldNames = new ArrayList<>();

        // Returns the text inside each bracket pair in order; e.g. "A[#LON#] B[NAME]" gives
        // "#LON#" and "NAME".
        if (input == null || !input.contains("[")) {
            return fieldNames;
        }
        int start = 0;
        while ((start = input.indexOf('[', start)) >= 0) {
            // Looks for the first "]" after the "["; brackets are not balanced, so "[a[b]" gives
            // "a[b", "[]" gives an empty key, and an unclosed "[" ends the scan.
            int end = input.indexOf(']', ++start);
            if (end < 0) {
                break;
            }
            String fieldName = input.substring(start, end);
            fieldNames.add(fieldName);
            start = end + 1;
        }
        return fieldNames;
    }

    /**
     * 构造水印常量（经纬度、日期时间、姿态角）的取值记录
     */
    private MapRecordStore buildWatermarkInfo(Location location) {
        // Keys are stored upper-case to match the preview's toUpperCase lookup; with a null
        // location LON and LAT are "0".
        HashMap<String, String> infoMap = new HashMap<>();

        String longitude = location != null ? WatermarkPainter.getInstance().locationFormat.format(location.getLongitude()) : "0";
        String latitude = location != null ? WatermarkPainter.getInstance().locationFormat.format(location.getLatitude()) : "0";
        infoMap.put("LON", longitude);
        infoMap.put("LAT", latitude);

        // Date and time come from the location's timestamp when there is one, otherwise from the
        // current clock.
        long timestamp = location != null ? location.getTime() : System.currentTimeMillis();
        String date = dateFormat.format(timestamp);
        String time = timeFormat.format(timestamp);
        infoMap.put("DATE", date);
        infoMap.put("TIME", time);

        // Attitude angles come from the stored takePictureInfo JSON, read by the English key when
        // present and by the alternative key otherwise.
        String photoInfo = MapSettings.getInstanceNoContext().getStoredString("takePictureInfo");
        SafeJsonObject jsonObject = new SafeJsonObject(photoInfo);
        infoMap.put("PITCHDEGREE", jsonObject.optString(jsonObject.has("PitchDegree") ? "PitchDegree" : "俯仰角"));
        infoMap.put("ROLLDEGREE", jsonObject.optString(jsonObject.has("RollDegree") ? "RollDegree" : "横滚角"));
        infoMap.put("YAWDEGREE", jsonObject.optString(jsonObject.has("YawDegree") ? "YawDegree" : "方位角"));

        MapRecordStore watermarkInfo = new MapRecordStore(infoMap);
        // The location is also attached to the record, null included.
        watermarkInfo.setLocation(location);
        return watermarkInfo;
    }
}
