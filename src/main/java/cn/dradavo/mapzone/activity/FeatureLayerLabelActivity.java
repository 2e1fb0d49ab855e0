/*
 * Lets the user edit how a feature layer's labels look: which fields (up to four) are shown, their
 * size and color, whether labels are visible, and the zoom range in which they appear.
 * onCreate_try binds the views first. initData then reads the layer's current label tree into
 * labelItems, a shared labelStyle and the spinners, and only after that does refreshMenu attach
 * the listeners. The listeners change labelItems, selectedFields and labelStyle, and
 * rebuildLabelPreview turns that state into a new label tree drawn in the preview view. Pressing
 * back saves through saveLabelSettings, which writes the tree and zoom range to the layer and
 * saves the current map.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.helper2.ScaleSelectDialog;
import cn.dradavo.mapzone.view.ColorPickerDialog;
import cn.dradavo.mapzone.view.LabelTestView;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.FieldDefinition;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.CheckedChangeListener;
import com.calvira.dradavo.listener.ItemSelectedListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import app.mapzone.document.MapDocumentManager;
import f.a.a.a.a.d.label.LabelContent;
import f.a.a.a.a.d.label.LabelElement;
import f.a.a.a.a.d.label.LabelStack;
import f.a.a.a.a.d.label.LabelText;
import f.a.a.a.a.d.label.LabelTextBuilder;
import app.layer.render.FeatureLayer;
import app.style.text.TextLabelStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity itself is the color picker's callback target, so the dialog opened from the color
 * swatch reports back to onColorSelected below.
 */
public class FeatureLayerLabelActivity extends MzTitleBarActivity implements
                                                                  ColorPickerDialog.ColorPickerListener
{
    /** 文本大小适配器 */
    private ArrayAdapter<String> sizeAdapter;
    /** 标注选中项适配器 */
    private ArrayAdapter<String> textAdapter;
    /** 文本大小集合 */
    private List<String> sizeItems = new ArrayList<String>();
    /**当前图层 */
    private FeatureLayer layer;
    /** 图层名称 */
    private String featureLayerName;

    /** 标注testView */
    private LabelTestView labelTestView;
    /** 标注渲染器 */
    private LabelElement labelRenderer;
    /**
     * The field definitions of the layer's source table are looked up here by tableName to fill
     * the field spinners.
     */
    private DataManager layerInfoManager;
    /** 图层数据源名称 */
    private String tableName;
    /**
     * Spinner positions map straight into this list: index 0 is a placeholder entry and index i+1
     * holds the i-th field of the source table, kept parallel with fieldDisplayNames.
     */
    private List<String> fieldNames = new ArrayList<String>();
    /**
     * Text shown in the four field spinners, parallel to fieldNames; a field's alias is shown when
     * it has one, otherwise its name.
     */
    private List<String> fieldDisplayNames = new ArrayList<String>();

    /** 标注项集合 */
    private List<LabelText> labelItems = new ArrayList<LabelText>();

    /**
     * One chosen field name per label slot; slot i belongs to labelItems.get(i) and to the i-th
     * field spinner, which is why at most four labels can be configured.
     */
    private String[] selectedFields = new String[4];

    /** 标注样式 */
    private TextLabelStyle labelStyle = null;

    //ui
    private FrameLayout	colorLayout;
    /** 标注大小选择 */
    private Spinner sizeSpinner;
    /** 选择索引 */
    private RadioGroup radioGroup;
    /** 标注字段选择器1 */
    private Spinner textOneSpinner;
    /** 标注字段选择器2 */
    private Spinner textTwoSpinner;
    /** 标注字段选择器3 */
    private Spinner textThreeSpinner;
    /** 标注字段选择器4 */
    private Spinner textFourSpinner;
    /** 显示标注 */
    private CheckBox showLabelCheck;
    /** 显示的缩放的范围 */
    private EditText zoomOutEdit, zoomInEdit;

    //data
    /** 全局键值 */
    private String[] labelKeys = { "A", "B", "C", "D" };

    /**
     * Must run after initView, because it writes into colorLayout, the spinners, the radio buttons
     * and the zoom fields.
     */
    private void initData()
    {
        MzLog.logDebug("");
        //初始化渲染器管理对象,标注对象，默认大小为7
        featureLayerName = getIntent().getStringExtra("FeatureLayerName");
        // The layer name comes from the intent extra "FeatureLayerName"; the layer's filter holds
        // its existing label tree, or null when it has none.
        layer = MapzoneApplication.getInstance().getGeoMap()
                .findDataLayerByLabel(featureLayerName);
        labelRenderer = layer.getFilter();
        labelStyle = new TextLabelStyle();
        tableName = layer.getSource().getName();
        //标注字段信息
        layerInfoManager = DataManager
                .getInstance();
        //初始化标注样式
        if (labelRenderer != null) {
            // The style comes from the first leaf of the existing label tree. A stack's first
            // child may itself be a stack, so the search goes at most two levels deep, which
            // matches the shapes built in rebuildLabelPreview. Every leaf is cast to LabelText.
            if (labelRenderer instanceof LabelStack) {

                LabelStack labelRendererStack = (LabelStack) labelRenderer;
                LabelElement firstRendererItem = labelRendererStack.getFirst();
                if (firstRendererItem instanceof LabelStack) {
                    labelStyle = ((LabelText) ((LabelStack) firstRendererItem)
                            .getFirst()).getStyle();
                } else {
                    labelStyle = ((LabelText) firstRendererItem).getStyle();
                }
            } else {
                labelStyle = ((LabelText) labelRenderer).getStyle();
            }
        } else
            labelStyle.setSize(7f);
        //初始化样式面板颜色
        colorLayout.setBackgroundColor(labelStyle.getColor());

        //初始化标注大小面板
        int sizeIndex = 0;
        // Builds the size choices "1" to "19" and preselects the one equal to the style's scale
        // truncated to an int. For example, a scale of 7.6 selects index 6, which shows "7". A
        // scale outside 1 to 19 leaves the first entry selected.
        for (int sizeItem = 1; sizeItem < 20; sizeItem++) {
            if ((int) labelStyle.getScale() == sizeItem) {
                sizeIndex = sizeItem - 1;
            }
            sizeItems.add(sizeItem + "");
        }
        sizeAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_show_layout, sizeItems);
        sizeAdapter
                .setDropDownViewResource(R.layout.spinner_drop_item_layout);
        sizeSpinner.setAdapter(sizeAdapter);
        sizeSpinner.setSelection(sizeIndex);

        // Flattens the existing tree into labelItems, first child before second, so the slot order
        // matches what rebuildLabelPreview builds.
        if (labelRenderer != null)
            collectLabelItems(labelRenderer);
        //初始化标注选择状态
        RadioButton rb = null;
        // The radio button matching the number of existing labels is checked here, before
        // refreshMenu attaches radioListener, so this step does not resize labelItems. A count
        // above four checks no button.
        switch (labelItems.size()) {
        case 0:
            rb = (RadioButton) findViewById(R.id.label_radio_clean); // 不显示标注状态
            rb.setChecked(true);
            break;
        case 1:
            rb = (RadioButton) findViewById(R.id.label_radio_one); // 显示一个标注状态
            rb.setChecked(true);
            break;
        case 2:
            rb = (RadioButton) findViewById(R.id.label_radio_two); // 显示两个标注状态
            rb.setChecked(true);
            break;
        case 3:
            rb = (RadioButton) findViewById(R.id.label_radio_three);// 显示三个标注状态
            rb.setChecked(true);
            break;
        case 4:
            rb = (RadioButton) findViewById(R.id.label_radio_four); // 显示四个标注状态
            rb.setChecked(true);
            break;
        default:
            break;
        }

        //获取标注字段集合
        ArrayList<FieldDefinition> fi = layerInfoManager.getLayerByName(tableName).getFields();
        // 添加 标注下拉选择字段
        fieldNames.add("A");
        // The placeholder sits at index 0 in both lists, so both stay aligned with the spinner
        // positions.
        fieldDisplayNames.add("请选择字段");
        for (int i = 0; i < fi.size(); i++) {
            fieldNames.add(fi.get(i).fieldName);
            if (TextUtils.isEmpty(fi.get(i).aliasName)) {
                fieldDisplayNames.add(fi.get(i).fieldName);
            }
            else {
                fieldDisplayNames.add(fi.get(i).aliasName);
            }
        }

        // The adapters are set only after the field lists are filled, because selectSpinnerItem
        // searches fieldNames for each existing label's field.
        initTextAdapters();

        // 图层是否显示标注
        showLabelCheck.setChecked(layer.isLabelVisible());
        // 初始化标注指定字段
        selectedFields[0] = fieldNames.get(0);
        // Every slot starts at the placeholder name; a field spinner listener overwrites its slot
        // when that spinner reports a selection.
        selectedFields[1] = fieldNames.get(0);
        selectedFields[2] = fieldNames.get(0);
        selectedFields[3] = fieldNames.get(0);

        // 没有标注项时添加示例文字
        if (labelItems.size() == 0) {
            // With no labels, the list still gets one sample item so the preview has something to
            // draw. The radio stays on "none", and keycodeBack clears the list again if that
            // option is still checked on exit.
            labelItems.add(new LabelText(labelStyle, "示例文字"));
        }

        //初始化缩放的范围值
        zoomOutEdit.setText("" + (int) layer.getLabelMinScale());
        // The zoom-out field shows the layer's minimum label scale and the zoom-in field its
        // maximum, both truncated to whole numbers; applyZoomSettings writes them back in the same
        // pairing.
        zoomInEdit.setText("" + (int) layer.getLabelMaxScale());
    }

    //初始化view
    private void initView()
    {
        labelTestView = (LabelTestView) findViewById(R.id.labeltestview);
        colorLayout = (FrameLayout) findViewById(R.id.label_color);
        sizeSpinner = (Spinner) findViewById(R.id.label_size);
        radioGroup = (RadioGroup) findViewById(R.id.label_radio_group);
        textOneSpinner = (Spinner) findViewById(R.id.label_text_one);
        textTwoSpinner = (Spinner) findViewById(R.id.label_text_two);
        textThreeSpinner = (Spinner) findViewById(R.id.label_text_three);
        textFourSpinner = (Spinner) findViewById(R.id.label_text_four);
        showLabelCheck = (CheckBox) findViewById(R.id.show_label);
        zoomOutEdit = (EditText) findViewById(R.id.et_zoom_out_label_activity);
        zoomInEdit = (EditText) findViewById(R.id.et_zoom_in_label_activity);
        // This button opens the scale picker through openZoomPicker.
        findViewById(R.id.btn_setting_zoom_label_activity).setOnClickListener(zoomButtonListener);

    }

    /** 获取设置标注信息 */
    private void rebuildLabelPreview()
    {
        // Called on resume, after size or count changes, and before saving. Field spinner changes
        // alone do not call it, so a new field choice shows up at the next rebuild.
        MzLog.logDebug("");
        DataRow labelData = new DataRow(tableName);
        for (int i = 0; i < labelItems.size(); i++) {
            // Each item's text becomes the bracketed field name of its slot, for example "[NAME]",
            // and gets the shared labelStyle. The sample data row maps that field to the slot's
            // key "A" to "D"; if two slots pick the same field, the later slot's key replaces the
            // earlier one in the row.
            labelItems.get(i).setText("[" + selectedFields[i] + "]");
            labelItems.get(i).setStyle(labelStyle);
            labelData.setValue(selectedFields[i], labelKeys[i]);
        }

        //  标注渲染器更新
        switch (labelItems.size()) {
        // Layout by count: two labels stack vertically; three put the first two side by side above
        // the third; four form two side-by-side pairs, one above the other. Zero labels leave no
        // renderer.
        case 0:
            labelRenderer = null;
            break;
        case 1:
            labelRenderer = labelItems.get(0);
            break;
        case 2:
            labelRenderer = labelItems.get(0).stackVertical(labelItems.get(1));
            break;
        case 3:
            labelRenderer = labelItems
                    .get(0)
                    .stackHorizontal(labelItems.get(1))
                    .stackVertical(labelItems.get(2));
            break;
        case 4:
            labelRenderer = labelItems
                    .get(0)
                    .stackHorizontal(labelItems.get(1))
                    .stackVertical(
                            labelItems.get(2).stackHorizontal(labelItems.get(3)));
            break;
        }

        // 设置标注内容
        LabelContent labelText = new LabelContent();
        // Only a stack or a single text adds content; with no renderer the content stays empty.
        if (labelRenderer instanceof LabelStack) {
            ((LabelStack) labelRenderer).collectContent(labelText);
        } else if (labelRenderer instanceof LabelText) {
            ((LabelText) labelRenderer).collectContent(labelText);
        }

        // 获取构建的标注
        LabelTextBuilder stringBuilder = new LabelTextBuilder(labelText);
        stringBuilder.build(labelData);
        List<StringBuilder> list = stringBuilder.getLines();
        int len = list.size();
        // After the builder fills its lines from the data row, each line is cleared and replaced
        // by the key of the same index, so the preview shows the letters "A" to "D" in place of
        // field values.
        for (int i = 0; i < len; i++) {
            StringBuilder str = list.get(i);
            str.delete(0, str.length());
            str.append(labelKeys[i]);
        }
        // 测量标注
        if (labelRenderer != null) {
            // Measuring uses the built lines, so it comes after they are in place; with no
            // renderer the preview gets null along with the builder.
            labelRenderer.measure(stringBuilder);
        }
        labelTestView.setLabel(labelRenderer, stringBuilder);
    }

    /**
     * Attached only after initData, so the values set during setup do not fire these listeners.
     */
    private void refreshMenu()
    {
        // 设置标注颜色
        colorLayout.setOnClickListener(colorClickListener);
        // 设置字体大小
        sizeSpinner.setOnItemSelectedListener(sizeSelectListener);
        // 设置标注数量
        radioGroup.setOnCheckedChangeListener(radioListener);
        // 设置标注字段
        textOneSpinner.setOnItemSelectedListener(textOneListener);
        textTwoSpinner.setOnItemSelectedListener(textTwoListener);
        textThreeSpinner.setOnItemSelectedListener(textThreeListener);
        textFourSpinner.setOnItemSelectedListener(textFourListener);
        // 设置是否显示标注
        showLabelCheck.setOnCheckedChangeListener(showLabelListener);
    }

    /**
     * All four field spinners share one adapter over fieldDisplayNames, so a given position means
     * the same field in each of them.
     */
    private void initTextAdapters()
    {
        textAdapter = new ArrayAdapter<String>(this,
                                               R.layout.spinner_show_layout,
                                               fieldDisplayNames);
        textAdapter
                .setDropDownViewResource(R.layout.spinner_drop_item_layout);
        textOneSpinner.setAdapter(textAdapter);
        textTwoSpinner.setAdapter(textAdapter);
        textThreeSpinner.setAdapter(textAdapter);
        textFourSpinner.setAdapter(textAdapter);
        // 设置标注字段选择值
        for (int a = 0; a < labelItems.size(); a++) {
            // The existing label in slot i selects its field in the i-th spinner;
            // selectSpinnerItem ignores slots beyond the fourth.
            selectSpinnerItem(labelItems.get(a), a);
        }
    }

    //自定义的监听事件

    /** 标注颜色监听事件 */
    private ViewClickListener colorClickListener = new ViewClickListener()
    {
        @Override
        public void onClick_try(View v) throws Exception
        {
            setActionInfo("点击颜色监听");
            // The dialog starts from the current label color and reports to this activity's
            // onColorSelected.
            ColorPickerDialog dialog = new ColorPickerDialog(
                    FeatureLayerLabelActivity.this,
                    labelStyle.getColor(), null,
                    getString(R.string.confirm),
                    getString(R.string.btn_cancel),
                    FeatureLayerLabelActivity.this);
            dialog.show();
        }
    };

    /** 标注大小选择监听事件 */
    private ItemSelectedListener sizeSelectListener = new ItemSelectedListener()
    {

        @Override
        public void onItemSelectedTry(AdapterView<?> arg0, View arg1,
                int arg2, long arg3)
        {
            setActionInfo("点击大小监听");
            // The position indexes sizeItems, so position 6 sets size 7; the preview is rebuilt
            // right away.
            labelStyle.setSize(Float.parseFloat(sizeItems.get(arg2)));
            rebuildLabelPreview();
        }

        @Override
        public void onNothingSelectedTry(AdapterView<?> arg0)
        {
        }
    };

    /** 显示标注选择监听事件 */
    private CheckedChangeListener showLabelListener = new CheckedChangeListener()
    {
        @Override
        public void onCheckedChangedTry(CompoundButton arg0, boolean arg1)
        {
            // Visibility is written to the layer immediately, not held back until saving.
            layer.setLabelVisible(arg1);
        }
    };

    /** 标注数量监听事件 */
    private RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId)
        {
            // Maps the checked button to a label count from 0 to 4; an unknown id counts as 0.
            int abi = 0;
            if (checkedId == R.id.label_radio_clean) {
                // 不显示标注
            } else if (checkedId == R.id.label_radio_one) {
                // 显示一个标注
                abi = 1;
            } else if (checkedId == R.id.label_radio_two) {
                // 显示两个标注
                abi = 2;
            } else if (checkedId == R.id.label_radio_three) {
                // 显示三个标注
                abi = 3;
            } else if (checkedId == R.id.label_radio_four) {
                // 显示四个标注
                abi = 4;
            }

            // Grows labelItems with new items that show the placeholder field and use the shared
            // style, or drops items from the end, so the remaining slots keep their fields. For
            // example, going from 1 to 3 adds two items, and going from 3 to 1 removes the last
            // two.
            if (abi > labelItems.size()) {
                while (labelItems.size() < abi) {
                    LabelText text = new LabelText(labelStyle, "["
                            + fieldNames.get(0) + "]");
                    labelItems.add(text);
                }
            } else if (abi < labelItems.size()) {
                while (labelItems.size() > abi) {
                    labelItems.remove(labelItems.size() - 1);
                }
            }
            rebuildLabelPreview();
        }
    };

    /** 标注内容选择监听事件--第一 */
    private ItemSelectedListener textOneListener = new ItemSelectedListener()
    {

        @Override
        public void onItemSelectedTry(AdapterView<?> arg0, View arg1,
                int arg2, long arg3)
        {
            try {
                // Stores the field name at the chosen position in slot 0; an out-of-range position
                // is caught and printed, leaving the slot unchanged. The preview is not rebuilt
                // here.
                selectedFields[0] = fieldNames.get(arg2);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onNothingSelectedTry(AdapterView<?> arg0)
        {
        }
    };
    /** 标注内容选择监听事件--第二 */
    private ItemSelectedListener textTwoListener = new ItemSelectedListener()
    {

        @Override
        public void onItemSelectedTry(AdapterView<?> arg0, View arg1,
                int arg2, long arg3)
        {
            try {
                // Same as the first field listener, for slot 1.
                selectedFields[1] = fieldNames.get(arg2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onNothingSelectedTry(AdapterView<?> arg0)
        {
        }
    };
    /** 标注内容选择监听事件--第三 */
    private ItemSelectedListener textThreeListener = new ItemSelectedListener()
    {

        @Override
        public void onItemSelectedTry(AdapterView<?> arg0, View arg1,
                int arg2, long arg3)
        {
            try {
                // Same as the first field listener, for slot 2.
                selectedFields[2] = fieldNames.get(arg2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onNothingSelectedTry(AdapterView<?> arg0)
        {
        }
    };
    /** 标注内容选择监听事件--第四 */
    private ItemSelectedListener textFourListener = new ItemSelectedListener()
    {

        @Override
        public void onItemSelectedTry(AdapterView<?> arg0, View arg1,
                int arg2, long arg3)
        {
            try {
                // Same as the first field listener, for slot 3.
                selectedFields[3] = fieldNames.get(arg2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onNothingSelectedTry(AdapterView<?> arg0)
        {
        }
    };

    /**
     * Rebuilds the tree from the current UI state, makes every leaf use labelStyle, stores the
     * tree as the layer's filter, writes the zoom range, then saves the current map. With "none"
     * chosen, the renderer is null and the layer's filter is set to null.
     */
    private void saveLabelSettings()
    {
        MzLog.logDebug("");
        rebuildLabelPreview();
        //统一标注样式
        if (labelRenderer != null) {
            applyLabelStyle(labelRenderer);
        }
        //修改labelrenderer
        layer.setFilter(labelRenderer);

        //保存缩放的范围
        applyZoomSettings();

        // 保存地图
        MapDocumentManager.getInstance(this).saveCurrentMap(
                MapzoneApplication
                        .getInstance()
                        .getMapControl());
    }

    /** 保存此图层标注的缩放比例 */
    private void applyZoomSettings()
    {
        MzLog.logDebug("");
        String minZoomText = zoomOutEdit.getText().toString(); // 缩小
        String maxZoomText = zoomInEdit.getText().toString(); // 放大
        // Each field is parsed by FileUtils.parseDoubleSafe; the zoom-out text becomes the minimum
        // zoom and the zoom-in text the maximum.
        layer.setMinZoom(FileUtils.parseDoubleSafe(minZoomText));
        layer.setMaxZoom(FileUtils.parseDoubleSafe(maxZoomText));
    }

    /**
     * Asks whether to drop the changes. Cancel only closes the dialog; any other button removes
     * entry 0 from the application's stack and finishes without saving.
     */
    private void confirmDiscardChanges()
    {
        DialogUtils.getInstance();
        DialogUtils.showMessageDialogOptional(
                context,
                MapSourceConfig.appName,
                "还有未选择的标注字段,是否放弃修改?",
                false,
                new DialogUtils.ClickHandler()
                {
                    @Override
                    public void onClickListener_try(View v,
                            Dialog dialog)
                    {
                        dialog.dismiss();
                        if (v.getId() == R.id.dialog_cancel) {
                            return;
                        }
                        MapzoneApplication.getInstance().removeStackAt(0);
                        finish();
                    }
                });
    }

    private ViewClickListener zoomButtonListener = new ViewClickListener()
    {

        @Override
        public void onClick_try(View v) throws Exception
        {
            openZoomPicker();
        }
    };

    /** 打开缩放范围选择对话框 */
    private void openZoomPicker()
    {
        final ScaleSelectDialog dialog = new ScaleSelectDialog(this);
        dialog.show();
        dialog.setListener(new ScaleSelectDialog.OnScaleSelectListener() {
            @Override
            public void onScaleSelected(ScaleSelectDialog.ScaleItem selectedScale)
            {
                if (selectedScale == null) {
                    return;
                }
                // The picked item's max scale goes into the zoom-out field and its min scale into
                // the zoom-in field; nothing reaches the layer until saving. A null pick changes
                // nothing.
                zoomOutEdit.setText(String.valueOf(selectedScale.maxScale));
                zoomInEdit.setText(String.valueOf(selectedScale.minScale));
            }
        });
    }

    @Override
    public boolean beforeActivityFinish()
    {
        return super.beforeActivityFinish();
    }

    @Override
    protected boolean keycodeBack()
    {
        /*@ 有文字为选择字段,不保存退出*/
        if (radioGroup.getCheckedRadioButtonId() == -1) {
            return false;
        }
        // "None" clears labelItems, which also drops the sample item, so the saved filter is null.
        if (radioGroup.getCheckedRadioButtonId() == R.id.label_radio_clean) {
            labelItems.clear();
        }
        for (int i = 0; i < labelItems.size(); i++) {
            if ((selectedFields[i].equals("请选择字段"))) {
                // Shows the discard dialog and returns true; the dialog's button then decides
                // whether the activity finishes.
                confirmDiscardChanges();
                return true;
            }
        }
        // 保存标注设置
        saveLabelSettings();
        // After saving, the map is asked to render again so the new label settings appear.
        MapzoneApplication.getInstance().getMapControl().getGeoMap().submitRender();
        return false;
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState)
    {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.featurelayer_label);
        // 设置导航栏标题
        setTitle("图层标注");
        setActionInfo("图层标注");
        // The views must exist before initData fills them, and the listeners are attached last.
        initView();
        // 初始化数据
        initData();
        // 设置监听事件
        refreshMenu();
    }

    @Override
    protected void onResume_try() throws Exception
    {
        super.onResume_try();
        // This also runs right after onCreate_try, so the first preview is drawn here from the
        // state initData prepared.
        rebuildLabelPreview();
    }

    /** 设置标注字段选择器值 */
    private void selectSpinnerItem(LabelText text, int labels)
    {
        try {
            String temp = text.getText();
            // Takes the text between the first "[" and the last "]", so "[NAME]" yields "NAME",
            // then selects the first field that matches it, ignoring case, in that slot's spinner.
            // Text without brackets throws inside the try and is printed, leaving the spinner as
            // it was.
            temp = temp.substring(temp.indexOf("[") + 1, temp.lastIndexOf("]"));
            for (int i = 0; i < fieldNames.size(); i++) {
                if (fieldNames.get(i).equalsIgnoreCase(temp)) {
                    switch (labels) {
                    case 0:
                        textOneSpinner.setSelection(i);
                        break;
                    case 1:
                        textTwoSpinner.setSelection(i);
                        break;
                    case 2:
                        textThreeSpinner.setSelection(i);
                        break;
                    case 3:
                        textFourSpinner.setSelection(i);
                        break;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyLabelStyle(LabelElement labelItem)
    {
        MzLog.logDebug("");
        // Walks the tree first child then second and gives every text leaf the shared labelStyle;
        // any node that is not a stack is treated as a LabelText.
        if (labelItem instanceof LabelStack) {
            LabelStack stack = (LabelStack) labelItem;
            applyLabelStyle(stack.getFirst());
            applyLabelStyle(stack.getSecond());
        } else {
            ((LabelText) labelItem).setStyle(labelStyle);
        }
    }

    private void collectLabelItems(LabelElement labelItem)
    {
        MzLog.logDebug("");
        // Uses the same order as applyLabelStyle. For the four-label shape built in
        // rebuildLabelPreview, (0 beside 1) above (2 beside 3), it yields items 0, 1, 2, 3 in that
        // order.
        if (labelItem instanceof LabelStack) {
            LabelStack stack = (LabelStack) labelItem;
            collectLabelItems(stack.getFirst());
            collectLabelItems(stack.getSecond());
        } else {
            labelItems.add((LabelText) labelItem);
        }
    }

    /** 设置标注颜色 */
    @Override
    public void onColorSelected(ColorPickerDialog dialog, int color)
    {
        // Items built by this activity hold the same labelStyle object, so changing its color and
        // redrawing updates the preview without rebuilding the tree.
        labelStyle.setColor(color);
        colorLayout.setBackgroundColor(labelStyle.getColor());
        colorLayout.invalidate();
        labelTestView.invalidate();
    }

    @Override
    public void onCancel(ColorPickerDialog dialog)
    {
    }
}
