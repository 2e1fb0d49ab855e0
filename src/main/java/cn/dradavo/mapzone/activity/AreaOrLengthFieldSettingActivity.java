/*
 * Lets the user pick which field of a map layer is auto-filled with feature area (mode 0) or
 * length (mode 1), its unit, a calculation scheme and, for scheme 1, a projected coordinate
 * system. onCreate_try reads the mode and layer label from the intent, then initData loads the
 * layer's spatial reference, stored TableInfo settings, field list and scheme list. initView then
 * wires the field list, unit radio buttons, scheme and projection pickers and the confirm menu.
 * Scheme choices pass through applyProjection, which updates the projection label and returns a
 * projection code. checkAndSave validates the inputs, and broadcastResult sends field, unit,
 * scheme number and code as a local broadcast.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.CoordinateListAdapter;
import cn.dradavo.mapzone.adapter.TableCheckAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.TableNameBean;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.wiget.CoordinateSystemDialog;

import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.layer.config.TableInfo;
import com.draderio.rules.model.ColumnMapping;
import com.draderio.rules.model.FilterItem;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.RadioCheckedListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import app.geo.projection.SpatialReference;
import app.layer.render.FeatureLayer;

import java.util.ArrayList;

public class AreaOrLengthFieldSettingActivity extends MzTitleBarActivity {

    /**
     * Intent extra key for the mode; onCreate_try falls back to 1 (length) when it is absent.
     */
    public static String SETTING_CODE_KEY = "settingcodekey";

    /**
     * Intent extra key for the layer label passed to findDataLayerByLabel and shown in the title.
     */
    public static String SETTING_LAYER_KEY = "settinglayerkey";

    private ListView listView;
    private TableCheckAdapter adapter;
    private String layerName;
    // 0:面积  1:长度
    private int mode;
    private EditText valueText;
    private RadioGroup unitGroup;
    private ArrayList<TableNameBean> tableBeans;
    /**
     * Position of the chosen field in tableBeans, or -1 when none is chosen; addFieldItem sets it
     * and the list adapter highlights it.
     */
    private int selectedIndex = -1;
    private String[] areaUnits = {"平方米", "亩", "公顷"};
    private String[] lengthUnits = {"米", "公里"};
    private String areaUnit = "";
    private String lengthUnit = "";
    private String areaField = "";
    private String lengthField = "";
    /**
     * Scheme number "1" to "5" used in area mode (0); it is paired with lengthCountCaseCode, and
     * clearCountCase resets both in mode 0.
     */
    String lengthCountCase = "";
    // 计算方案对应的投影编码
    String lengthCountCaseCode = "";
    /**
     * Read once in initData; its code decides which schemes are offered and forces scheme 4 in
     * applyProjection when it equals 1000000.
     */
    SpatialReference layerCoordSystem; // 当前图层坐标系
    /**
     * Projected system chosen for scheme 1 in length mode (1); applyProjection shows it again and
     * returns its code.
     */
    private SpatialReference areaCoordSystem;
    /**
     * Projected system chosen for scheme 1 in area mode (0), used the same way as areaCoordSystem.
     */
    private SpatialReference lengthCoordSystem;
    TextView projectionView;

    /**
     * Scheme number and code used in length mode (1); every method reads or writes these
     * area-named fields only when mode is 1.
     */
    String areaCountCase = "";
    String areaCountCaseCode = "";
    /**
     * Shows the chosen scheme text; checkAndSave and buildResultList read the scheme back from
     * this label, not from the scheme fields.
     */
    TextView countCaseView;
    // 定义一个ArrayList列表countCaseItems 用来存储计算方案
    ArrayList<String> countCaseItems;

    // 字段配置信息
    private TableInfo fieldConfig;
    // 原始文本
    private String originalText;
    // 用于存储选择的计算方案
    String selectedCountCase = "";

    // 是否启用投影
    private boolean projectionEnabled = false;


    /**
     * Shared click handler for the scheme label and the projection label, both registered in
     * initView.
     */
    ViewClickListener viewClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            int id = v.getId();
            if (id == R.id.count_case) {
                // 设置计算方案
                setActionInfo("设置计算方案");
                showCountCaseDialog();
            } else if (id == R.id.projection_coordinate_system) {
                // 设置投影坐标系
                setActionInfo("设置投影坐标系");
                chooseCoordinateSystem();
            }
        }
    };

    /**
     * 设置字段值
     */
    private void setFieldValue(String fieldName) {
        // Updates only the current mode's field and rewrites valueText with that mode's unit, so
        // the other mode's values stay as loaded.
        switch (mode) {
            case 0: // 面积
                areaField = fieldName;
                valueText.setText("字段:" + areaField + " ；单位:" + areaUnit);
                break;
            case 1: // 长度
                lengthField = fieldName;
                valueText.setText("字段:" + lengthField + " ；单位:" + lengthUnit);
                break;
        }
    }

    private void initData() {
        // Looks the layer up by label on the application's map; a label with no matching layer
        // would fail on the next line.
        FeatureLayer featureLayer = MapzoneApplication.getInstance().getMapControl().getGeoMap().findDataLayerByLabel(layerName);
        layerCoordSystem = featureLayer.getSpatialReference();
        TableDefinition tableDefinition = featureLayer.getDataset();
        tableBeans = new ArrayList<>();
        fieldConfig = tableDefinition.getTableInfo();
        if (fieldConfig == null) {
            areaField = "";
            lengthField = "";
            areaUnit = "";
            lengthUnit = "";
            lengthCountCase = "";
            lengthCountCaseCode = "";
            areaCountCase = "";
            areaCountCaseCode = "";
        } else {
            // Counts only the fields that addFieldItem lists, so selectedIndex matches adapter
            // positions.
            int index = 0;
            // In length mode the length config fills the scheme number, code and projection held
            // in the area-named fields, plus lengthField and lengthUnit.
            if (mode == 1) {
                ColumnMapping areaType = fieldConfig.getLengthConfig();
                areaCountCase = areaType.getTableName();
                areaCountCaseCode = areaType.getFormatName();
                if (!TextUtils.isEmpty(areaCountCaseCode)) {
                    // 3、6、4 为分带方案的返回值，不是坐标系编码
                    if (
                            !areaCountCaseCode.equals("3") && !areaCountCaseCode.equals("6") && !areaCountCaseCode.equals("4")
                    ) {
                        // A stored code other than the zone markers is a coordinate system code,
                        // so it is turned back into the remembered scheme-1 projection.
                        areaCoordSystem = SpatialReference.fromCode(Integer.parseInt(areaCountCaseCode));
                    }
                }
                // Turns the stored scheme number into its current code and sets the projection
                // label; the label exists because setContentView runs before initData.
                areaCountCaseCode = applyProjection(areaCountCase);
                lengthField = areaType.getFieldName();
                lengthUnit = areaType.getDisplayName();
                // Both paths take areaField from the length config's field name, so in length mode
                // areaField and lengthField start out equal.
                areaField = fieldConfig.getLengthConfig().getFieldName();
            } else {
                // Area mode mirrors the branch above: the area config fills the length-named
                // scheme fields, areaField and areaUnit.
                ColumnMapping lengthType = fieldConfig.getAreaConfig();
                lengthCountCase = lengthType.getTableName();
                lengthCountCaseCode = lengthType.getFormatName();
                if (!TextUtils.isEmpty(lengthCountCaseCode)) {
                    // 3、6、4 为分带方案的返回值，不是坐标系编码
                    if (!lengthCountCaseCode.equals("3") && !lengthCountCaseCode.equals("6") && !lengthCountCaseCode.equals("4")) {
                        lengthCoordSystem = SpatialReference.fromCode(Integer.parseInt(lengthCountCaseCode));
                    }
                }
                lengthCountCaseCode = applyProjection(lengthCountCase);
                areaField = lengthType.getFieldName();
                areaUnit = lengthType.getDisplayName();
                lengthField = fieldConfig.getLengthConfig().getFieldName();
            }
            // Example: fields PK_UID, NAME, AREA_F with areaField AREA_F in mode 0 give PK_UID
            // skipped, NAME at 0, AREA_F at 1, so selectedIndex becomes 1.
            for (FieldDefinition fieldDefinition : tableDefinition.getFields()) {
                if (addFieldItem(fieldDefinition, index)) {
                    index++;
                }
            }
        }
        // The list size follows the layer system: 1 item for code 1000000, 4 for projected codes
        // in getSupportedCodes, 5 for other projected systems and 3 for geographic ones.
        countCaseItems = new ArrayList<>();
        if (layerCoordSystem.getCode() == 1000000) {
            countCaseItems.add("使用图层坐标系计算");
        } else if (layerCoordSystem.isProjected()) {
            ArrayList<String> filterCodes = getSupportedCodes();

            // 检查图层的投影代码是否在列表中
            if (filterCodes.contains("" + layerCoordSystem.getCode())) {
                countCaseItems.add("方案1：指定投影坐标系计算");
                countCaseItems.add("方案2：使用3度分带方式且跨带时分带计算");
                countCaseItems.add("方案3：使用6度分带方式且跨带时分带计算");
                countCaseItems.add("方案4：使用图层坐标系计算");
            } else {
                countCaseItems.add("方案1：指定投影坐标系计算");
                countCaseItems.add("方案2：使用3度分带方式且跨带时分带计算");
                countCaseItems.add("方案3：使用6度分带方式且跨带时分带计算");
                countCaseItems.add("方案4：使用图层坐标系计算");
                countCaseItems.add("方案5：使用图层分带方式且跨带时分带计算");
            }
        } else { // 地理坐标系
            countCaseItems.add("方案1：指定投影坐标系计算");
            countCaseItems.add("方案2：使用3度分带方式且跨带时分带计算");
            countCaseItems.add("方案3：使用6度分带方式且跨带时分带计算");
        }
    }

    private void initView() {

        // Runs after initData, which has already filled tableBeans and selectedIndex for the
        // adapter and the unit fields for the radio buttons.
        MzLog.logDebug("");

        listView = findViewById(R.id.arealen_lv);
        valueText = findViewById(R.id.arealen_valuetext);
        // valueText starts with the loaded field and unit, and originalText captures it for the
        // discard check.
        valueText.setText(mode == 0 ? "字段:" + areaField + "；单位:" + areaUnit : "字段:" + lengthField + "；单位:" + lengthUnit);
        originalText = valueText.getText().toString();
        MzLog.logDebug("初始化LVForbidStrideBoundaryAdapter");
        adapter = new TableCheckAdapter(this, tableBeans, selectedIndex);
        listView.setAdapter(adapter);

        unitGroup = findViewById(R.id.arealen_unit);
        // Sets the button labels and checks the stored unit; this runs before the listener is
        // attached, so restoring the check does not pass through setUnitByIndex.
        if (mode == 1) {
            initLengthUnits();
        } else {
            initAreaUnits();
        }
        // Each button is matched by id and mapped to an index into the current mode's unit array;
        // the action texts are fixed whatever the mode.
        unitGroup.setOnCheckedChangeListener(new RadioCheckedListener() {
            @Override
            public void onCheckedChangedTry(RadioGroup group, int checkedId) throws Exception {
                if (checkedId == R.id.arealen_unit1) {
                    setActionInfo("设置面积或长度单位为平方米");
                    setUnitByIndex(0);
                } else if (checkedId == R.id.arealen_unit2) {
                    setActionInfo("设置面积或长度单位为亩");
                    setUnitByIndex(1);
                } else if (checkedId == R.id.arealen_unit3) {
                    setActionInfo("设置面积或长度单位为公顷");
                    setUnitByIndex(2);
                }
            }
        });

        countCaseView = (TextView) findViewById(R.id.count_case);
        countCaseView.setOnClickListener(viewClickListener);

        LinearLayout projectionLayout = findViewById(R.id.projection_coordinate_system_ll);

        projectionView = (TextView) findViewById(R.id.projection_coordinate_system);
        projectionView.setOnClickListener(viewClickListener);
        // projectionEnabled was set by applyProjection during initData, so scheme 1 leaves the
        // label clickable and any other scheme locks it.
        if (!projectionEnabled) {
            // 禁止操作投影坐标系
            projectionView.setFocusable(false);
            projectionView.setClickable(false);
        }

        // Shows the loaded scheme's text; an empty or unknown number gives an empty label.
        if (mode == 1) {
            countCaseView.setText(getCountCaseItem(areaCountCase));
        } else {
            countCaseView.setText(getCountCaseItem(lengthCountCase));
        }
        // 确定
        addTextMenuItem("确定", new ViewClickListener() {
            @Override
            public void onClick_try(View v) {
                // 检测字段是否冲突，如果存在冲突，提示用户是否继续选取该字段
                final ConflictInfo conflict = findConflict(
                        mode == 0 ? areaField : lengthField);
                if (conflict.type == 0) {
                    setActionInfo("获取面积或长度保存数据");
                    checkAndSave();
                } else {
                    DialogUtils.getInstance();
                    // On confirm, the other setting's use of the field is cleared before saving;
                    // cancel only closes the dialog.
                    DialogUtils.showTwoButtonDialog(AreaOrLengthFieldSettingActivity.this, MapSourceConfig.appName, conflict.message, "取消", "确定", new DialogUtils.ClickHandler() {
                        @Override
                        public void onClickListener_try(View view, Dialog dialog) {
                            // 确认后清除冲突字段原有的配置，再保存
                            if (view.getId() == R.id.dialog_sure) {
                                applyConflictChoice(conflict);
                                checkAndSave();
                            }
                            dialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * 重置计算方案与投影坐标系的选择
     */
    private void clearCountCase() {
        MzLog.logDebug("");
        // Resets the scheme for the current mode, using the same area/length pairing as initData;
        // the remembered projection system is kept, so choosing scheme 1 again shows it.
        switch (mode) {
            case 0: // 面积
                lengthCountCase = "";
                lengthCountCaseCode = "";
                countCaseView.setText("点击选择");
                projectionView.setText("点击选择");
                break;
            case 1: // 长度
                areaCountCase = "";
                areaCountCaseCode = "";
                countCaseView.setText("点击选择");
                projectionView.setText("点击选择");
                break;
        }
    }

    private void clearFieldValues() {
        // Clears only the current mode's field and unit together with the shown text.
        switch (mode) {
            case 0: // 面积
                areaUnit = "";
                areaField = "";
                valueText.setText("");
                break;
            case 1: // 长度
                lengthUnit = "";
                lengthField = "";
                valueText.setText("");
                break;
        }
    }

    /**
     * Assumes unitGroup has at least three RadioButton children in the order of areaUnits.
     */
    private void initAreaUnits() {
        MzLog.logDebug("");
        for (int i = 0; i < areaUnits.length; i++) {
            RadioButton radioButton = (RadioButton) unitGroup.getChildAt(i);
            radioButton.setText(areaUnits[i]);
            // Checks the button whose label equals the stored unit; an empty unit leaves all
            // unchecked.
            radioButton.setChecked(areaUnit.equals(areaUnits[i]));
        }
    }

    private void initLengthUnits() {
        MzLog.logDebug("");
        for (int i = 0; i < lengthUnits.length; i++) {
            RadioButton radioButton = (RadioButton) unitGroup.getChildAt(i);
            radioButton.setText(lengthUnits[i]);
            radioButton.setChecked(lengthUnit.equals(lengthUnits[i]));
        }
        // Length mode has only two units, so the third button is hidden and cannot be tapped.
        unitGroup.getChildAt(2).setVisibility(View.INVISIBLE);
    }

    private void setItemClickListener() {
        MzLog.logDebug("");
        listView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                setActionInfo("获取面积或长度设置字段");
                // Tapping the already selected row does nothing; any other row becomes the field
                // for the current mode.
                if (selectedIndex != position) {
                    selectedIndex = position;
                    setFieldValue(adapter.getItem(position).getTableName());
                    adapter.setSelectedIndex(selectedIndex);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    // 不提供图层分带方案的投影坐标系编码
    private ArrayList<String> getSupportedCodes() {
        ArrayList<String> filterCodes = new ArrayList<>();
        filterCodes.add("900913");
        filterCodes.add("3395");
        filterCodes.add("3857");
        filterCodes.add("102100");
        filterCodes.add("102113");
        filterCodes.add("54004");
        return filterCodes;
    }

    /**
     * If the user set nothing, the empty result is broadcast and the screen closes; otherwise
     * field, unit, scheme and projection are required in that order.
     */
    private void checkAndSave() {

        String nameText;
        String unitText;
        if (mode == 0) {
            nameText = areaField;
            unitText = areaUnit;
        } else {
            nameText = lengthField;
            unitText = lengthUnit;
        }
        // The "点击选择" placeholder counts as no choice, both here and in buildResultList.
        String comboxValue = countCaseView.getText().toString().trim();
        String projection_coordinate = projectionView.getText().toString().trim();

        if ((!TextUtils.isEmpty(comboxValue) && !comboxValue.equalsIgnoreCase("点击选择"))
                || (!TextUtils.isEmpty(projection_coordinate) && !projection_coordinate.equalsIgnoreCase("点击选择"))
                || !TextUtils.isEmpty(nameText) || !TextUtils.isEmpty(unitText)) {
            if (TextUtils.isEmpty(nameText)) {
                String modeName = mode == 0 ? "面积" : "长度";
                DialogUtils.getInstance();
                DialogUtils.showMessageDialog(context, "请选择" + modeName + "字段！");
            } else {
                // A unit is required. clear() leaves no button checked, so a unit must be picked
                // again.
                if (unitGroup.getCheckedRadioButtonId() == -1) {
                    DialogUtils.getInstance();
                    DialogUtils.showMessageDialog(context, "请选择单位！");
                } else {
                    if (TextUtils.isEmpty(comboxValue) || comboxValue.equals("点击选择")) {
                        DialogUtils.getInstance();
                        DialogUtils.showMessageDialog(context, "请选择计算方案！");
                    } else if (TextUtils.isEmpty(projection_coordinate) || projection_coordinate.equals("点击选择")) {
                        DialogUtils.getInstance();
                        DialogUtils.showMessageDialog(context, "请选择投影坐标系！");
                    } else {
                        // Runs only when every required choice is present; the broadcast is sent
                        // before the screen closes.
                        broadcastResult();
                        finish();
                    }
                }
            }
        } else {
            broadcastResult();
            finish();
        }
    }

    /**
     * Uses "面积" or "长度" both as the intent action and as the extra key, so a receiver must listen
     * for the matching mode.
     */
    private void broadcastResult() {
        setActionInfo("保存设置的面积Or长度信息");
        String type = mode == 0 ? "面积" : "长度";
        ArrayList<String> values = buildResultList(type);
        // 发送广播
        Intent intent = new Intent(type);
        intent.putStringArrayListExtra(type, values);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 显示计算方案选择对话框，确定后记录所选方案并更新投影坐标系
     */
    private void showCountCaseDialog() {
        // 传入布局XML文件的资源ID，返回值是一个View对象，表示加载的视图
        View dialogView = LayoutInflater.from(this).inflate(R.layout.area_length_choese_count_case_layout, null);

        // 将对话框布局中的ListView控件找到
        ListView listView = (ListView) dialogView.findViewById(R.id.count_case_list);

        // 构造ListView的适配器countCaseAdapter
        CoordinateListAdapter countCaseAdapter = new CoordinateListAdapter(this, countCaseItems);
        // 已保存的方案编号从1开始，未设置时不选中
        if (mode == 1) {
            // Stored schemes are numbered from 1 and the list from 0; for example "3" selects row
            // 2. Integer.valueOf throws on text that is not a number.
            countCaseAdapter.selectedIndex = TextUtils.isEmpty(areaCountCase) ? -1 : Integer.valueOf(areaCountCase) - 1;
        } else {
            countCaseAdapter.selectedIndex = TextUtils.isEmpty(lengthCountCase) ? -1 : Integer.valueOf(lengthCountCase) - 1;
        }
        // 将适配器选项与ListView对象关联
        listView.setAdapter(countCaseAdapter);

        // 设置ListView中各列表项被选中时的事件监听器
        listView.setOnItemClickListener(countCaseAdapter.getItemSelectListener());

        DialogUtils.getInstance();
        DialogUtils.showViewDialog(this, dialogView, MapSourceConfig.appName, new DialogUtils.ClickHandler() {
            @Override
            public void onClickListener_try(View view, Dialog dialog) {
                setActionInfo("获取计算方案");
                // Maps the chosen text back to its position; text not in the list gives -1, and
                // applyProjection("0") returns "" without changing the label.
                selectedCountCase = countCaseAdapter.getSelectedItem();
                countCaseView.setText(selectedCountCase);
                int selectedIndex = AreaOrLengthFieldSettingActivity.this.countCaseItems.indexOf(selectedCountCase);

                dialog.dismiss();

                if (mode == 1) {
                    // Stores the new scheme's code in the current mode's code field; the scheme
                    // number itself is derived from the label when saving.
                    areaCountCaseCode = applyProjection(String.valueOf(selectedIndex + 1));
                } else {
                    lengthCountCaseCode = applyProjection(String.valueOf(selectedIndex + 1));
                }

            }
        });
    }

    private void showDiscardDialog() {
        // Closes the screen only when the user does not press cancel; changes that were not saved
        // are dropped.
        DialogUtils.showMessageDialogOptional(this, MapSourceConfig.appName, "是否放弃修改", false,
                new DialogUtils.ClickHandler() {
                    @Override
                    public void onClickListener_try(View view, Dialog dialog) {
                        dialog.dismiss();
                        if (view.getId() == R.id.dialog_cancel) { // 取消
                            return;
                        }
                        finish();
                    }
                });
    }

    @Override
    public boolean beforeActivityFinish() {
        // Only valueText is compared, so a change of scheme or projection alone closes the screen
        // without asking.
        if (!originalText.equals(valueText.getText().toString())) {
            showDiscardDialog();
        } else {
            finish();
        }
        // Always returns false; this method calls finish itself when nothing changed.
        return false;
    }

    public void clear(View view) { // 清空
        MzLog.logDebug("");
        // Clears the selection state in the activity and the adapter together so the list
        // highlight matches selectedIndex.
        selectedIndex = -1;
        adapter.setSelectedIndex(selectedIndex);
        adapter.notifyDataSetChanged();
        // clearCheck reports id -1 to the radio listener, which matches no button, so the unit is
        // cleared by clearFieldValues instead.
        unitGroup.clearCheck();
        clearFieldValues();
        clearCountCase();
    }

    @Override
    protected boolean keycodeBack() {
        // Unlike beforeActivityFinish, this does not call finish when nothing has changed.
        if (!originalText.equals(valueText.getText().toString())) {
            showDiscardDialog();
        }
        return false;
    }

    public void chooseCoordinateSystem() {
        // 唤醒选择投影坐标系的对话框
        CoordinateSystemDialog osd = new CoordinateSystemDialog(AreaOrLengthFieldSettingActivity.this);
        osd.showDialog();
        osd.setOnCoordinateSelectedListener(new CoordinateSystemDialog.OnCoordinateSelectedListener() {
            @Override
            public void onSelected(SpatialReference spatialReference) {
                if (spatialReference != null) {
                    String projectedCoordinateSystemName = spatialReference.getName();
                    projectionView.setText(projectedCoordinateSystemName);
                    if (mode == 1) {
                        areaCoordSystem = spatialReference;
                    } else {
                        lengthCoordSystem = spatialReference;
                    }
                } else {
                    DialogUtils.getInstance();
                    DialogUtils.showMessageWithTitle(AreaOrLengthFieldSettingActivity.this, context.getResources().getString(R.string.app_name), "没有选择坐标系");
                }
            }
        });
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.activity_arealength_setting);
        setActionInfo("高级设置面积或长度界面初始化");
        // Mode 0 is area and any other value is treated as length by most checks; a missing extra
        // gives length mode.
        mode = getIntent().getIntExtra(SETTING_CODE_KEY, 1);
        layerName = getIntent().getStringExtra(SETTING_LAYER_KEY);
        setTitle((mode == 1 ? "自动填写长度 (" : "自动填写面积 (") + layerName + ")");
        // 初始化数据
        initData();
        // 初始化视图
        initView();
        // 设置LIstView的点击监听事件
        setItemClickListener();
    }

    /**
     * Result of findConflict: type 0 means no conflict, 1 to 5 name which existing setting uses
     * the field, and message is the prompt text.
     */
    class ConflictInfo {
        int type;
        String message;

        ConflictInfo() {
        }

        ConflictInfo(int type, String message) {
            this.type = type;
            this.message = message;
        }
    }

    private ConflictInfo findConflict(String name) {
        MzLog.logDebug("");
        // An empty name never conflicts; this also covers a null fieldConfig, whose field list is
        // empty so no name can be picked.
        if (TextUtils.isEmpty(name)) {
            return new ConflictInfo();
        }

        // 长度冲突检查
        if (mode != 0) {
            ColumnMapping areaType = fieldConfig.getAreaConfig();
            if (areaType != null) {
                String areaFieldName = areaType.getFieldName();
                if (!TextUtils.isEmpty(areaFieldName) && name.equalsIgnoreCase(areaFieldName)) {
                    String msg = name + "已被自动填写面积使用，是否继续使用这个字段。";
                    return new ConflictInfo(1, msg);
                }
            }
        }

        // 面积冲突检查
        if (mode != 1) {
            ColumnMapping lengthType = fieldConfig.getLengthConfig();
            if (lengthType != null) {
                String lengthFieldName = lengthType.getFieldName();
                if (!TextUtils.isEmpty(lengthFieldName) && name.equalsIgnoreCase(lengthFieldName)) {
                    String msg = name + "已被自动填写长度使用，是否继续使用这个字段。";
                    return new ConflictInfo(2, msg);
                }
            }
        }

        // 坐标字段检查
        FilterItem filter = fieldConfig.getCoordinateConfig();
        if (filter != null) {
            String key = filter.getKey();
            if (!TextUtils.isEmpty(key) && name.equalsIgnoreCase(key)) {
                String msg = name + "已被自动获取坐标-坐标X使用，是否继续使用这个字段。";
                return new ConflictInfo(3, msg);
            }

            String label = filter.getLabel();
            if (!TextUtils.isEmpty(label) && name.equalsIgnoreCase(label)) {
                String msg = name + "已被自动获取坐标-坐标Y使用，是否继续使用这个字段。";
                return new ConflictInfo(4, msg);
            }

            String expression = filter.getExpression();
            if (!TextUtils.isEmpty(expression) && name.equalsIgnoreCase(expression)) {
                String msg = name + "已被自动获取坐标-高程使用，是否继续使用这个字段。";
                return new ConflictInfo(5, msg);
            }
        }
        return new ConflictInfo();
    }

    /**
     * getCoordinateName该方法用于获取坐标系名称
     */
    private String getCoordinateName(String code) {
        MzLog.logDebug("");
        // Integer.parseInt throws when code is not a whole number.
        if (!TextUtils.isEmpty(code)) {
            // 获取指定代码的坐标系名称，如果代码为空的话，则返回空字符串
            return SpatialReference.nameOf(Integer.parseInt(code));
        } else {
            return "";
        }
    }

    /**
     * 根据计算方案编号从countCaseItems中获取对应选项的名称，编号无效时返回空字符串
     */
    private String getCountCaseItem(String byj) {
        MzLog.logDebug("");
        String countCaseItem = "";
        // Maps "1" to "5" to positions 0 to 4; the list may be shorter than five for some layer
        // systems. Any other string, including "", gives "".
        switch (byj) {
            case "1":
                // countCaseItems的列表项方案1：指定投影坐标系计算
                countCaseItem = countCaseItems.get(0);
                break;
            case "2":
                // countCaseItems的列表项方案2：使用3度分带方式且跨带时分带计算
                countCaseItem = countCaseItems.get(1);
                break;
            case "3":
                // countCaseItems的列表项方案3：使用6度分带方式且跨带时分带计算
                countCaseItem = countCaseItems.get(2);
                break;
            case "4":
                // countCaseItems的列表项方案4：使用图层坐标系计算
                countCaseItem = countCaseItems.get(3);
                break;
            case "5":
                // countCaseItems的列表项方案5：使用图层分带方式且跨带时分带计算
                countCaseItem = countCaseItems.get(4);
                break;
        }
        return countCaseItem;
    }


    // 根据计算方案设置投影坐标系的显示，并返回对应的投影编码
    private String applyProjection(String parm) {
        MzLog.logDebug("");
        // A layer with code 1000000 is offered only the layer-system option, so every request is
        // turned into scheme 4.
        if (layerCoordSystem.getCode() == 1000000) {
            parm = "4";
        }
        TextView view = (TextView) findViewById(R.id.projection_coordinate_system);

        String geographicCode = "" + layerCoordSystem.toGeographic().getCode();
        // The geographic counterpart's name with "经纬度" removed prefixes the zone labels for
        // schemes 2, 3 and 5.
        String prefix = this.getCoordinateName(geographicCode).replace("经纬度","");

        switch (parm) {
            case "1":
                // Scheme 1 is the only one that unlocks the projection label; the others lock it
                // and show a fixed text.
                projectionEnabled = true;
                // With no earlier system, both modes reset the label to "点击选择" and return "".
                if (this.mode == 1) {
                    view.setFocusable(true);
                    view.setClickable(true);
                    // 如果以前选中过数据，回显该数据
                    if (areaCoordSystem != null) {
                        // Shows the remembered system and returns its numeric code, which initData
                        // later turns back into that system.
                        view.setText(this.getCoordinateName("" + areaCoordSystem.getCode()));

                        return areaCoordSystem.getCode() + "";
                    }
                    view.setText("点击选择");
                } else {
                    view.setFocusable(true);
                    view.setClickable(true);
                    if (lengthCoordSystem != null) {
                        view.setText(this.getCoordinateName("" + lengthCoordSystem.getCode()));

                        return lengthCoordSystem.getCode() + "";
                    } else {
                        view.setText("点击选择");
                        return "";
                    }
                }

                return "";
            case "2":
                projectionEnabled = false;
                view.setFocusable(false);
                view.setClickable(false);
                view.setText(prefix + "3度分带(加分带)");
                // Schemes 2 and 3 return the zone width as their code ("3" and "6"), which
                // initData skips when looking up a coordinate system.
                return "3";
            case "3":
                projectionEnabled = false;
                view.setFocusable(false);
                view.setClickable(false);
                view.setText(prefix + "6度分带(加分带)");
                return "6";
            case "4":
                projectionEnabled = false;
                view.setFocusable(false);
                view.setClickable(false);
                // Scheme 4 shows the layer's own system name but returns "4", not the layer code.
                view.setText(this.getCoordinateName("" + this.layerCoordSystem.getCode()));
                return "4";

            case "5":
                projectionEnabled = false;
                view.setFocusable(false);
                view.setClickable(false);
                // The zone type for the layer code is used both in the label and as the returned
                // code.
                String zoneName = SpatialReference.zoneTypeOf(layerCoordSystem.getCode()).toString();
                view.setText(prefix + zoneName + "度分带(加分带)");
                return zoneName;
            default:
                // Unknown numbers, such as "0" from an unmatched label, leave the view unchanged
                // and return "".
                return "";
        }

    }

    /**
     * buildResultList：该方法的作用是构造计算结果的List，根据用户选择的计算方案和字段类型，
     * 将所选字段、单位以及投影坐标系编码等信息添加到List中，并返回该List。
     */
    private ArrayList<String> buildResultList(String type) {
        // The scheme is read back from the label, so the saved number is always the one the user
        // sees.
        String calculateType = countCaseView.getText().toString().trim();
        if (TextUtils.isEmpty(calculateType) || calculateType.equals("点击选择")) {
            calculateType = "";
        }
        // 选用哪种方式计算
        int indexAt = this.countCaseItems.indexOf(calculateType);

        ArrayList<String> valueList = new ArrayList<>();

        // 获取投影坐标系编码
        String projectionCode = applyProjection(indexAt + 1 + "");

        // The list order is field, unit, scheme number, projection code; with no scheme the number
        // is "0" and the code is "".
        if (type.equals("面积")) {
            valueList.add(areaField);
            valueList.add(areaUnit);
            valueList.add(indexAt + 1 + "");
            valueList.add(projectionCode);
        } else {
            valueList.add(lengthField);
            valueList.add(lengthUnit);
            valueList.add(indexAt + 1 + "");
            valueList.add(projectionCode);
        }
        return valueList;
    }

    private void setUnitByIndex(int index) {
        MzLog.logDebug("");
        // index comes from the radio button position; in length mode only 0 and 1 are reachable
        // because the third button is hidden.
        switch (mode) {
            case 0:
                areaUnit = areaUnits[index];
                valueText.setText("字段:" + areaField + " ；单位:" + areaUnit);
                break;
            case 1:
                lengthUnit = lengthUnits[index];
                valueText.setText("字段:" + lengthField + " ；单位:" + lengthUnit);
                break;
        }
    }

    private void applyConflictChoice(ConflictInfo conflict) {
        MzLog.logDebug("");
        // Clears the field name in the setting named by conflict.type on the TableInfo object held
        // by this screen; type 0 changes nothing.
        if (fieldConfig == null) {
            return;
        }
        switch (conflict.type) {
            case 1:
                fieldConfig.getAreaConfig().setFieldName("");
                break;
            case 2:
                fieldConfig.getLengthConfig().setFieldName("");
                break;
            case 3:
                fieldConfig.getCoordinateConfig().setKey("");
                break;
            case 4:
                fieldConfig.getCoordinateConfig().setLabel("");
                break;
            case 5:
                fieldConfig.getCoordinateConfig().setExpression("");
                break;
        }
    }

    /**
     * Writes to the same mode-dependent field that initData fills: areaCountCase in length mode,
     * lengthCountCase otherwise.
     */
    public void setCountCase(String string) {
        if (this.mode == 1) {
            areaCountCase = string;
        } else {
            lengthCountCase = string;
        }
    }

    private boolean addFieldItem(FieldDefinition fieldInfo, int index) {
        MzLog.logDebug("");
        // System fields are never listed, so they cannot be chosen as an area or length field.
        if (fieldInfo.fieldName.equalsIgnoreCase("MZAREA")
                || fieldInfo.fieldName.equalsIgnoreCase("MZLENGTH")
                || fieldInfo.fieldName.equalsIgnoreCase("PK_UID")
                || fieldInfo.fieldName.equalsIgnoreCase("MZGUID")
                || fieldInfo.fieldName.equalsIgnoreCase("EXTBLOB")) {
            return false;
        }

        // Remembers the position of the field already stored for the current mode so the list
        // opens with it highlighted.
        switch (mode) {
            case 0:
                if (fieldInfo.fieldName.equals(areaField)) {
                    selectedIndex = index;
                }
                break;
            case 1:
                if (fieldInfo.fieldName.equals(lengthField)) {
                    selectedIndex = index;
                }
                break;
        }

        // Each listed field becomes a row keyed by its field name, which setFieldValue later
        // stores, with its alias name for display.
        TableNameBean byjlTable = new TableNameBean();
        byjlTable.setTableName(fieldInfo.fieldName);
        byjlTable.setTableAliasName(fieldInfo.aliasName);
        tableBeans.add(byjlTable);

        return true;
    }
}
