/*
 * Lets the user build a template string for one layer setting (the setting type is an intent
 * extra) by typing, clicking field buttons that insert "[fieldName]" placeholders, or clicking
 * symbol buttons that insert text at the cursor. onCreate reads the type, then runs initView
 * before initData, because initData fills views that initView looks up. It also runs bindListeners
 * after the initial setText, so the text watcher does not fire for the starting value. The text
 * watcher keeps currentValue and each field bean's selected flag in line with the editor.
 * Confirming sends currentValue in a local broadcast keyed by type, while leaving returns it
 * through setResult.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.AdvancedSettingAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.AdvancedSettingBean;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.fragment.IdentifyFragment;
import com.calvira.dradavo.util.TimeUtils;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableInfo;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Both the confirm path and the leave path call MapzoneApplication.removeStackAt(0) before
 * finishing.
 */
public class FeatureLayerAdvancedSettingItem_new extends MzTitleBarActivity {

    private ListView listView;

    private EditText valueEditText;

    private Button cleanButton;

    private String featureLayerName;

    private AdvancedSettingAdapter adapter;

    private DataManager workspace;

    private TableInfo table;
    private String tableName;


    /**
     * Read from the intent; when false, the editor is disabled and no text watcher is attached, so
     * currentValue keeps the value passed in.
     */
    private boolean isEditMode;

    // 当前选中的值
    private String currentValue;

    /**
     * Snapshot of the starting text, taken at the end of initData; confirmLeave compares the
     * editor against it to decide whether to ask before leaving.
     */
    String originalValue = "";

    // 设置的类型，简要信息定义，可区分标识定义，附件命名定义
    String settingType;

    /**
     * Passed to setResult by returnResult; it is never changed in this class.
     */
    private int resultCode = 2;

    /**
     * One bean per listed field, in the order buildAutoFillArray returns them; the adapter row
     * position indexes into this list.
     */
    private List<AdvancedSettingBean> fieldBeans = new ArrayList();

    TextView previewText;
    ScrollView previewScroll;

    /**
     * Dispatches on view id rather than on the local variable names used in initView; every case
     * goes through insertText, so the preview is refreshed after each insert.
     */
    ViewClickListener symbolClickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {
            switch (v.getId()) {
                case R.id.custom_maohao:// ：
                    insertText("\uff1a");
                    break;
                case R.id.custom_semicolon:// ；
                    insertText("\uff1b");
                    break;
                case R.id.custom_median:// 横杠
                    insertText("\u2014");
                    break;
                case R.id.custom_virgule:// 竖线
                    insertText("|");
                    break;
                case R.id.custom_newline:// 换行
                    insertText("\n");
                    break;
                case R.id.custom_tab:// 制表符
                    insertText("    ");
                    break;
                case R.id.custom_blank:// 空格
                    insertText(" ");
                    break;
                case R.id.custom_bracket_left:// (
                    insertText("(");
                    break;
                case R.id.custom_bracket_right:// )
                    insertText(")");
                    break;
                default:
                    break;
            }

        }
    };

    private ViewClickListener fieldClickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {
            // The tag is read as a position into fieldBeans; clicks on views without an Integer
            // tag, or on non-Button views, are ignored.
            Object tag = v.getTag();
            if (tag != null && tag instanceof Integer) {
                if (v instanceof Button) {
                    int position = ((Integer) tag).intValue();
                    int id = v.getId();
                    String fieldAliasName = fieldBeans.get(position).getFieldAliasName();
                    String fieldName = fieldBeans.get(position).getFieldName();
                    Editable editableObject;
                    switch (id) {
                        // Each of the three buttons returns early when the text it needs is empty,
                        // so nothing is inserted for a field without a name.
                        case R.id.custom_name:
                            if (TextUtils.isEmpty(fieldAliasName)) {
                                return;
                            }
                            insertText(fieldAliasName);
                            break;
                        case R.id.custom_value:
                            if (TextUtils.isEmpty(fieldName)) {
                                return;
                            }
                            insertText("[" + fieldName + "]");
                            break;
                        // For alias "Area" and field "AREA", this inserts "Area_[AREA]" for the
                        // adjunct_setting type, or "Area：[AREA]" with the full-width colon
                        // otherwise.
                        case R.id.custom_name_value:
                            if (TextUtils.isEmpty(fieldAliasName) || TextUtils.isEmpty(fieldName)) {
                                return;
                            }
                            // Inserts directly instead of calling insertText, so the preview is
                            // only refreshed in the adjunct_setting branch.
                            int selectionStart = valueEditText.getSelectionStart();
                            editableObject = valueEditText.getText();
                            if (settingType.equals("\u9644\u4ef6\u547d\u540d\u5b9a\u4e49")) {
                                editableObject.insert(selectionStart,
                                        fieldAliasName + "_[" + fieldName + "]");
                                previewText.setText("\u9644\u4ef6\u540d\u9884\u89c8\uff1a" + valueEditText.getText() + "_" + TimeUtils.getFileTime() + ".jpg");
                            } else {
                                editableObject.insert(selectionStart,
                                        fieldAliasName + "\uff1a" + "[" + fieldName + "]");
                            }
                            break;
                    }
                }
            }
        }
    };

    /**
     * Asks for confirmation and clears only when the user picks a button other than dialog_cancel;
     * the dialog is dismissed in both cases.
     */
    private ViewClickListener clearClickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {

            // 清空currentValue的值

            DialogUtils.getInstance().showMessageDialogOptional(FeatureLayerAdvancedSettingItem_new.this,
                    MapSourceConfig.appName, "\u662f\u5426\u6e05\u9664\u6240\u6709\u5185\u5bb9", false, new DialogUtils.ClickHandler() {
                        @Override
                        public void onClickListener_try(View v_0, Dialog dialog) {
                            dialog.dismiss();
                            if (v_0.getId() == R.id.dialog_cancel) {
                                // 取消
                            } else {
                                currentValue = "";
                                for (AdvancedSettingBean bean : fieldBeans) {
                                    bean.setSelect(false);
                                }
                                adapter.notifyDataSetChanged();
                                // In edit mode this setText also fires valueWatcher, which
                                // recomputes selections and currentValue from the now-empty text.
                                valueEditText.setText(currentValue);

                                previewText.setText("\u9644\u4ef6\u540d\u9884\u89c8\uff1a" + currentValue + "_" + TimeUtils.getFileTime() + ".jpg");
                            }

                        }
                    });
        }
    };


    /**
     * Must run after initView and after settingType is set: it uses listView, valueEditText and
     * previewText, and passes settingType to the adapter.
     */
    private void initData() {
        featureLayerName = getIntent().getStringExtra("FeatureLayerName");
        isEditMode = getIntent().getBooleanExtra("INTENTLAYERADVANCESEISEDIT", false);
        currentValue = getIntent().getStringExtra("INTENTLAYERADVANCESEVALUE");
        tableName = getIntent().getStringExtra("TableName");
        if (currentValue == null) {
            currentValue = "";
        }
        workspace = DataManager.getInstance();
        // The layer is looked up by the TableName extra; the FeatureLayerName extra is only used
        // for titles and the broadcast.
        table = workspace.getLayerByName(tableName).getTableInfo();

        ArrayList<FieldDefinition> listFields = table.buildAutoFillArray();
        for (int i = 0; i < listFields.size(); i++) {
            FieldDefinition field = listFields.get(i);
            String fieldName = field.fieldName;
            // Skips the three system columns, compared case-insensitively, so they never get
            // buttons in the list.
            if (!fieldName.equalsIgnoreCase("EXTBLOB") && !fieldName.equalsIgnoreCase("PK_UID") && !fieldName.equalsIgnoreCase("MZGUID")) {
                AdvancedSettingBean advancedSettingBean = new AdvancedSettingBean();
                advancedSettingBean.setFieldName(listFields.get(i).fieldName);
                // An empty alias falls back to the field name, so the alias-inserting buttons
                // always have text for the fields kept here.
                if (TextUtils.isEmpty(listFields.get(i).aliasName)) {
                    advancedSettingBean.setFieldAliasName(listFields.get(i).fieldName);
                } else {
                    advancedSettingBean.setFieldAliasName(listFields.get(i).aliasName);
                }
                // 当前值中已包含的字段标记为选中
                if (currentValue.contains("[" + listFields.get(i).fieldName + "]")) {
                    advancedSettingBean.setSelect(true);
                }
                fieldBeans.add(advancedSettingBean);
            }

        }
        adapter = new AdvancedSettingAdapter(fieldBeans, this);
        adapter.setClickListener(fieldClickListener);
        adapter.setMode(settingType);
        listView.setAdapter(adapter);


        if (isEditMode) {
            valueEditText.setFocusable(true);
            valueEditText.setEnabled(true);
        } else {
            valueEditText.setFocusable(false);
            valueEditText.setEnabled(false);
        }

        valueEditText.setText(currentValue);
        // This preview has no timestamp; onCreate overwrites it with the timestamped form for the
        // adjunct_setting type and hides it otherwise.
        previewText.setText("\u9644\u4ef6\u540d\u9884\u89c8\uff1a" + currentValue + ".jpg");

        originalValue = currentValue;
    }

    /**
     * Binds the nine symbol buttons to symbolClickListener and adjusts them by setting type;
     * settingType must already be set, or the equals calls throw.
     */
    private void initView() {
        listView = findViewById(R.id.fieldlistview);
        valueEditText = findViewById(R.id.valuetext);
        Button maohao = findViewById(R.id.custom_maohao);
        Button median = findViewById(R.id.custom_semicolon);
        ImageButton semicolon = findViewById(R.id.custom_median);
        Button bracket_left = findViewById(R.id.custom_virgule);
        ImageButton bracket_right = findViewById(R.id.custom_newline);
        Button comma = findViewById(R.id.custom_tab);
        ImageButton period = findViewById(R.id.custom_blank);
        Button Apostrophe = findViewById(R.id.custom_bracket_left);
        Button quotationMarks = findViewById(R.id.custom_bracket_right);
        cleanButton = findViewById(R.id.cleanvalue);

        maohao.setOnClickListener(symbolClickListener);
        median.setOnClickListener(symbolClickListener);
        semicolon.setOnClickListener(symbolClickListener);
        bracket_left.setOnClickListener(symbolClickListener);
        bracket_right.setOnClickListener(symbolClickListener);
        comma.setOnClickListener(symbolClickListener);
        period.setOnClickListener(symbolClickListener);
        Apostrophe.setOnClickListener(symbolClickListener);
        quotationMarks.setOnClickListener(symbolClickListener);

        // For the adjunct_setting type, the buttons with ids custom_maohao and custom_virgule stop
        // taking clicks and get the disabled background.
        if (settingType.equals("\u9644\u4ef6\u547d\u540d\u5b9a\u4e49")) {
            // 冒号和竖线都不允许使用
            maohao.setClickable(false);
            bracket_left.setClickable(false);
            maohao.setBackgroundResource(R.drawable.bg_button_cannotclick);
            bracket_left.setBackgroundResource(R.drawable.bg_button_cannotclick);
        } else {
            maohao.setClickable(true);
            bracket_left.setClickable(true);
        }

        // GONE frees the space of the first five buttons, while INVISIBLE keeps the space of the
        // last four, so the row layout stays in place.
        if (settingType.equals("\u53ef\u533a\u5206\u6807\u8bc6\u5b9a\u4e49")) {
            // 隐藏多余的按键
            maohao.setVisibility(View.GONE);
            median.setVisibility(View.GONE);
            semicolon.setVisibility(View.GONE);
            bracket_left.setVisibility(View.GONE);
            bracket_right.setVisibility(View.GONE);
            comma.setVisibility(View.INVISIBLE);
            period.setVisibility(View.INVISIBLE);
            Apostrophe.setVisibility(View.INVISIBLE);
            quotationMarks.setVisibility(View.INVISIBLE);
            // 调整清空按钮的下边距
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cleanButton.getLayoutParams();
            // dp转px
            float density = getResources().getDisplayMetrics().density;
            // Converts 5 dp to pixels; at density 2.0 this is 10 px. The params object is changed
            // in place, before the first layout.
            int dp5 = (int) (density * 5.0F);
            params.setMargins(0, 0, 0, dp5);

        } else {
            maohao.setVisibility(View.VISIBLE);
            median.setVisibility(View.VISIBLE);
            semicolon.setVisibility(View.VISIBLE);
            bracket_left.setVisibility(View.VISIBLE);
            bracket_right.setVisibility(View.VISIBLE);
            comma.setVisibility(View.VISIBLE);
            period.setVisibility(View.VISIBLE);
            Apostrophe.setVisibility(View.VISIBLE);
            quotationMarks.setVisibility(View.VISIBLE);
        }
        previewText = findViewById(R.id.adjunct_preview);
        previewScroll = findViewById(R.id.sv_preview);
    }

    /**
     * Hands currentValue back through setResult with resultCode 2; confirmLeave calls this both
     * when nothing changed and when the user agrees to discard changes.
     */
    private void returnResult() {
        MzLog.logDebug("");
        Intent intent = new Intent();
        intent.putExtra("INTENTLAYERADVANCESEVALUE", currentValue);
        MapzoneApplication.getInstance().removeStackAt(0);
        setResult(resultCode, intent);
        finish();
    }


    /**
     * Called after initData's setText, so adding the watcher here keeps the initial value from
     * triggering a recompute.
     */
    private void bindListeners() {
        cleanButton.setOnClickListener(clearClickListener);
        if (isEditMode) {
            valueEditText.addTextChangedListener(valueWatcher);
        }
    }

    private TextWatcher valueWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {

            // Work is wrapped in an ImmediateTask; the captured s is read inside it, so the task
            // sees the text as passed to this callback.
            new ImmediateTask(FeatureLayerAdvancedSettingItem_new.this) {

                @Override
                public void performTask(Context owner) throws Exception {
                    setActionInfo("");
                    for (AdvancedSettingBean bean : fieldBeans) {
                        // A field counts as selected only if its exact bracketed name appears; for
                        // the text "[AREA]_x", the AREA bean is selected and all others are
                        // cleared.
                        if (s.toString().contains("[" + bean.getFieldName() + "]")) {
                            bean.setSelect(true);
                        } else {
                            bean.setSelect(false);
                        }

                    }
                    currentValue = s.toString();
                    adapter.notifyDataSetChanged();
                }
            };
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Both this hook and the back key go through confirmLeave; they differ only in the boolean
     * they return to the base class.
     */
    @Override
    public boolean beforeActivityFinish() {
        confirmLeave();
        return false;
    }

    @Override
    protected boolean keycodeBack() {
        confirmLeave();
        return true;
    }

    public void confirmLeave() {
        // Compares the live editor text, not currentValue, against the snapshot taken in initData.
        if (valueEditText.getText().toString().equals(this.originalValue)) {
            returnResult();
        } else {
            DialogUtils.getInstance().showMessageDialogOptional(FeatureLayerAdvancedSettingItem_new.this,
                    MapSourceConfig.appName, "\u662f\u5426\u653e\u5f03\u4fee\u6539", false, new DialogUtils.ClickHandler() {
                        @Override
                        public void onClickListener_try(View v_0, Dialog dialog) {
                            dialog.dismiss();
                            if (v_0.getId() == R.id.dialog_cancel) {
                                // 取消
                            } else {
                                returnResult();
                            }

                        }
                    });
        }
    }

    /**
     * Order matters: settingType is read first, initView uses it, initData then fills the views,
     * and the title needs featureLayerName from initData.
     */
    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.advanced_setting_item_new);
        settingType = getIntent().getStringExtra("INTENTLAYERADVANCESETITLE");
        initView();
        initData();
        setTitle(settingType + " (" + featureLayerName + ")");
        setActionInfo(settingType + " (" + featureLayerName + ")");
        // 光标定位到末尾
        valueEditText.setSelection(currentValue.length());
        //只显示附件命名定义的预览文本
        if (settingType.equals("\u9644\u4ef6\u547d\u540d\u5b9a\u4e49")) {
            previewScroll.setVisibility(View.VISIBLE);
            previewText.setVisibility(View.VISIBLE);
            previewText.setText("\u9644\u4ef6\u540d\u9884\u89c8\uff1a" + currentValue + "_" + TimeUtils.getFileTime() + ".jpg");
        } else {
            previewText.setVisibility(View.GONE);
            previewScroll.setVisibility(View.GONE);
        }
        bindListeners();
        // The confirm menu item reports through sendSettingBroadcast rather than setResult, then
        // pops the app stack and finishes.
        this.addTextMenuItem("\u786e\u5b9a", new ViewClickListener() {

            @Override
            public void onClick_try(View v) throws Exception {
                setActionInfo("\u7b80\u8981\u4fe1\u606f\u5b9a\u4e49\u70b9\u51fb\u786e\u5b9a");
                if (settingType.equals("\u9644\u4ef6\u547d\u540d\u5b9a\u4e49")) {
                    // 检查附件名是否为合法的文件名
                    String re = "(?!((^(con)$)|^(con)//..*|(^(prn)$)|^(prn)//..*|(^(aux)$)|^(aux)//..*|(^(nul)$)|^(nul)//..*|(^(com)[1-9]$)|^(com)[1-9]//..*|(^(lpt)[1-9]$)|^(lpt)[1-9]//..*)|^//s+|.*//s$)(^[^\\\\/////://*//?///\"//<//>//|]{1,255}$)";
                    Pattern p = Pattern.compile(re, Pattern.CASE_INSENSITIVE);
                    // An empty value is rejected with a toast before the pattern is tested; a
                    // value that fails the case-insensitive pattern gets a message dialog, and the
                    // screen stays open in both cases.
                    if (TextUtils.isEmpty(currentValue)) {
                        Toast.makeText(getBaseContext(), "\u9644\u4ef6\u540d\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!p.matcher(currentValue).matches()) {
                        DialogUtils.getInstance().showMessageWithTitle(FeatureLayerAdvancedSettingItem_new.this, MapSourceConfig.appName, "\u9644\u4ef6\u6587\u4ef6\u540d\u4e0d\u80fd\u5305\u542b\u4e0b\u5217\u4efb\u4f55\u5b57\u7b26\uff1a\\ / : * ? \" < > |");
                        return;
                    }

                    MapzoneApplication.getInstance().removeStackAt(0);
                    sendSettingBroadcast(settingType);
                    finish();
                } else {
                    MapzoneApplication.getInstance().removeStackAt(0);
                    sendSettingBroadcast(settingType);
                    finish();
                }

            }

        });
    }

    // 设置完成之后将值返回并发送广播
    private void sendSettingBroadcast(String settingType) {
        Intent intent;
        switch (settingType) {
            case "\u7b80\u8981\u4fe1\u606f\u5b9a\u4e49":
                intent = new Intent("custorm_setting");
                intent.putExtra(IdentifyFragment.requestCode, 1);
                intent.putExtra("INTENTLAYERADVANCESEVALUE", currentValue);
                intent.putExtra("FeatureLayerName", featureLayerName);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                break;
            case "\u53ef\u533a\u5206\u6807\u8bc6\u5b9a\u4e49":
                intent = new Intent("distinguishable_setting");
                intent.putExtra("INTENTLAYERADVANCESEVALUE", currentValue);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                break;
            case "\u9644\u4ef6\u547d\u540d\u5b9a\u4e49":
                intent = new Intent("adjunct_setting");
                intent.putExtra("INTENTLAYERADVANCESEVALUE", currentValue);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                break;
            default:
                break;
        }
    }

    // 在光标处插入文字，并刷新附件名预览
    private void insertText(String text) {
        MzLog.logDebug("");
        int selectionStart = valueEditText.getSelectionStart();
        Editable editableObject = valueEditText.getText();
        editableObject.insert(selectionStart, text);
        String previewTextString = "\u9644\u4ef6\u540d\u9884\u89c8\uff1a" + valueEditText.getText().toString() + "_" + TimeUtils.getFileTime() + ".jpg";
        previewText.setText(previewTextString);
    }

}
