/*
 * Shows a form for one attribute field of a data table and, when the form is confirmed, records
 * it. Depending on the mode passed in the launching intent, it adds the field to an existing
 * layer, updates a field of an existing layer, appends it to CreateLayerActivity.fieldList, or
 * only displays it. The flow starts in onCreate_try. It reads the intent, locates the field, binds
 * and fills the views, then clears the modified flag set by that filling. Dictionary choice, type
 * and digit pickers, and text watchers keep shared state in fields. validateInput copies that
 * state into currentField before saveField writes it.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.dictionary.DictionarySelectDialog;
import cn.dradavo.mapzone.view.DropDownListPopup;

import app.dataset.sqlite.MzField;
import app.dataset.sqlite.MzFieldCollection;

import com.draderio.dictcache.DictDomain;
import com.draderio.dictcache.DictNode;
import com.draderio.rules.model.TableMetadata;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.DataRowTypes;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.panel.DicTreeAdapter;
import com.draderio.mapzone.data.provider.DataProvider;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.listener.CheckedChangeListener;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen modes come from openStatus: 1 adds a field to an existing layer, 2 shows an existing
 * layer field, 3 adds to the layer under construction, 4 shows a field of that layer.
 */
public class StructFieldActivity extends MzTitleBarActivity {

    private String tableName;
    private String fieldName;
    /**
     * Null until validateInput creates it for a new field. It is reset to null after each
     * successful add-button save, so the next save builds a fresh definition.
     */
    public FieldDefinition currentField;
    /**
     * One of 1 to 4. It selects the lookup in findCurrentField, which views are locked, whether
     * order arrows work, and which branch saveField takes.
     */
    private int openStatus;

    private TextView addButton; // 添加字段按钮
    private EditText nameEdit;
    private EditText aliasEdit;
    private TextView typeText;
    private EditText lengthEdit;
    private TextView digitsText;
    private CheckBox useDictionaryBox; // 使用字典
    private TextView dictionaryText;// 字段字典
    private ListView dictList; // 字典选项的列表
    private TextView orderText; // 序号文本

    /**
     * Text last shown for the chosen dictionary. The check listener saves and restores it when the
     * dictionary box is toggled off and on.
     */
    public String dictionaryLabel = ""; // 字典的显示文本
    /**
     * Set by parseDictionaryLabel or by a dictionary pick. It is the key used by findDictionary
     * and findRelation.
     */
    private String dictionaryName = "";
    /**
     * Level condition appended to domainFilter, for example " AND I_JB>=2", or empty when no level
     * was chosen.
     */
    public String levelClause;
    /**
     * Complete where-clause stored as the field's codeTableWhere. If it is empty, validateInput
     * treats the field as having no dictionary even when the box is checked.
     */
    private String domainFilter;
    /**
     * Relation group and level, both strings. validateInput writes them to the field only when
     * both are non-empty.
     */
    public String relationCode;
    public String dictionaryLevel;
    private DictDomain selectedDictionary;

    private DicTreeAdapter dictAdapter;
    /**
     * Becomes true the first time the alias box gains focus. From then on nameSyncWatcher stops
     * copying the name into the alias.
     */
    private boolean aliasFocused;
    /**
     * Marks unsaved edits for confirmBack. onCreate_try resets it after the initial fill, because
     * filling the views fires the same watchers.
     */
    private boolean modified;
    /**
     * Type currently selected in the form. setFieldType keeps it in step with the type label, and
     * validateInput copies it into currentField.
     */
    private DataRowTypes.DbFieldType fieldType;

    /**
     * Must run before bindViews, which reads openStatus, currentField and fieldType. A missing
     * "openStatus" extra defaults to mode 1.
     */
    private void initData() {
        Intent intent = getIntent();
        openStatus = intent.getIntExtra("openStatus", 1);
        tableName = intent.getStringExtra("tableName");
        fieldName = intent.getStringExtra("fieldName");
        // Only the viewing modes 2 and 4 find an existing definition. The adding modes start with
        // null and the string type.
        currentField = findCurrentField();
        if (currentField != null) {
            fieldType = currentField.dbType;
        } else {
            fieldType = DataRowTypes.DbFieldType.DB_FIELDTYPE_STRING;
        }
    }

    /**
     * Order matters: chooseFieldType maps the picked list position back through this same list.
     */
    private ArrayList<DataRowTypes.DbFieldType> listFieldTypes() {
        ArrayList<DataRowTypes.DbFieldType> dbTypes = new ArrayList<>();
        dbTypes.add(DataRowTypes.DbFieldType.DB_FIELDTYPE_STRING);
        dbTypes.add(DataRowTypes.DbFieldType.DB_FIELDTYPE_INTEGER);
        dbTypes.add(DataRowTypes.DbFieldType.DB_FIELDTYPE_DOUBLE);
        dbTypes.add(DataRowTypes.DbFieldType.DB_FIELDTYPE_DATE);
        dbTypes.add(DataRowTypes.DbFieldType.DB_FIELDTYPE_DATETIME);
        return dbTypes;
    }

    /**
     * Returns 0 when the digits label is empty or does not parse as an integer.
     */
    private int readDigitsText() {
        int decimalDigits = 0;
        String digitsTxt = digitsText.getText().toString().trim();
        if (!TextUtils.isEmpty(digitsTxt)) {
            try {
                decimalDigits = Integer.parseInt(digitsTxt);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        return decimalDigits;
    }

    /**
     * Mode 2 looks the field up in the layer registered with DataManager. Mode 4 scans
     * CreateLayerActivity.fieldList, ignoring case. Any other mode returns null.
     */
    private FieldDefinition findCurrentField() {
        FieldDefinition theField = null;
        if (isReadOnly()) {
            if (openStatus == 2) {
                TableDefinition layer = DataManager.getInstance().findLayer(tableName);
                if (layer != null) {
                    theField = layer.getField(this.fieldName);
                }
            } else if (openStatus == 4) {
                theField = null;
                for (FieldDefinition aField : CreateLayerActivity.fieldList) {
                    if (aField.fieldName.equalsIgnoreCase(this.fieldName)) {
                        theField = aField;
                        break;
                    }
                }
            }
        }
        return theField;
    }

    /**
     * Called only when currentField is non-null. Setting the check box fires dictCheckListener,
     * which shows or hides the dictionary views.
     */
    private void loadDictionary() {
        boolean isFieldDic = currentField.isDictionary();
        useDictionaryBox.setChecked(isFieldDic);
        if (isFieldDic) {
            domainFilter = currentField.codeTableWhere;
            // parseDictionaryLabel also sets dictionaryName as a side effect, so it must run
            // before findDictionary below.
            dictionaryLabel = parseDictionaryLabel(currentField);
            dictionaryText.setText(dictionaryLabel);
            DictDomain dic = findDictionary(dictionaryName);
            // If no catalog domain has that name, the label still shows but the item list stays
            // empty.
            if (dic != null) {
                selectedDictionary = dic;
                bindDictionaryItems(selectedDictionary);
            }
        }
    }

    /**
     * Adding modes get the add button for saving several fields in a row. Viewing modes lock name,
     * type and digits but leave alias and length editable.
     */
    private void setupEditMode() {
        if (isNewField()) {
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(clickHandler2);
        }

        if (isReadOnly()) {
            nameEdit.setFocusable(false);
            nameEdit.setClickable(false);
            typeText.setFocusable(false);
            typeText.setClickable(false);
            digitsText.setFocusable(false);
            digitsText.setClickable(false);
        }
    }

    private void setupTitleBar() {
        // The title-bar back arrow goes through the same unsaved-edit check as the hardware back
        // key.
        setBackClickListener(new ViewClickListener() {

            @Override
            public void onClick_try(View v) throws Exception {
                confirmBack();
            }
        });
        setTitle("字段属性");
        // The confirm item closes the screen only when saveField succeeds. On a validation or
        // duplicate failure, the form stays open with a toast.
        addTextMenuItem("确定", new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                if (saveField()) {
                    finish();
                }
            }
        });
    }

    /**
     * Listeners are attached before fillFields runs. The fill therefore triggers them, which is
     * why onCreate_try clears modified afterwards.
     */
    private void bindViews() {
        addButton = findViewById(R.id.templayer_feild_add);
        nameEdit = findViewById(R.id.templayer_feildname);
        aliasEdit = findViewById(R.id.templayer_feildalias);
        typeText = findViewById(R.id.templayer_feildtype);
        lengthEdit = findViewById(R.id.templayer_feildlength);
        digitsText = findViewById(R.id.templayer_feildnumberdigits);
        useDictionaryBox = findViewById(R.id.templayer_usedictionary);
        dictionaryText = findViewById(R.id.templayer_feilddictionary);
        useDictionaryBox.setOnCheckedChangeListener(dictCheckListener);
        dictList = findViewById(R.id.templayer_feild_showdiclist);

        nameEdit.addTextChangedListener(this.nameSyncWatcher);
        aliasEdit.addTextChangedListener(this.modifiedWatcher);
        lengthEdit.addTextChangedListener(this.modifiedWatcher);
        aliasEdit.setOnFocusChangeListener(this.aliasFocusListener);
        ImageView reduceImgv = findViewById(R.id.reduce_arrow_iv);
        ImageView addImgv = findViewById(R.id.add_arrow_iv);
        orderText = findViewById(R.id.xuhao_tv);
        // Only mode 2 has a persisted field order. The label shows the field's zero-based index in
        // the layer's field list.
        if (openStatus == 2) {// 图层有序号显示序号，箭头序号
            reduceImgv.setOnClickListener(clickHandler2);
            addImgv.setOnClickListener(clickHandler2);
            TableDefinition workingVector = DataManager.getInstance().getLayerByName(tableName);
            int order = workingVector.getFields().indexOf(currentField);
            this.orderText.setText(order + "");
        }
        this.dictAdapter = new DicTreeAdapter(getBaseContext(),
                null,
                48, false, 24);

        dictList.setAdapter(this.dictAdapter);
        // setupEditMode relies on openStatus, and fillFields relies on currentField and fieldType,
        // so both need initData to have run.
        this.setupEditMode();
        this.fillFields();
    }

    /**
     * Modes 1 and 3 create a field. Modes 2 and 4 show one, so the two sets do not overlap.
     */
    private boolean isNewField() {
        return openStatus == 1 || openStatus == 3;
    }

    private boolean isReadOnly() {
        return openStatus == 2 || openStatus == 4;
    }

    /**
     * setFieldType runs first and may put a default length or "2" digits into the boxes. The
     * stored values below then overwrite them.
     */
    private void fillFields() {
        setFieldType(fieldType);
        if (currentField != null) {
            // Setting the name fires nameSyncWatcher, which copies it into the alias box. The next
            // alias assignment then replaces that copy with the stored alias.
            nameEdit.setText(currentField.fieldName);
            int size = Math.max(0, currentField.fieldName.length());
            nameEdit.setSelection(size);
            aliasEdit.setText(currentField.aliasName);
            lengthEdit.setText(Integer.toString(currentField.maxLength));
            digitsText.setText(Integer.toString(currentField.decimalDigits));
            loadDictionary();
        }
    }

    /**
     * validateInput copies the form into currentField, creating it if needed, before any branch
     * below reads it.
     */
    private boolean saveField() {
        setActionInfo("设置字段属性保存");
        if (this.validateInput() == false) {
            return false;
        }

        switch (openStatus) {

            case 1:

                // Mode 1 checks against the layer in DataManager. The name check uses that layer's
                // getField, while the alias check compares exactly, including case.
                if (this.fieldExists(this.currentField.fieldName)) {
                    Toast.makeText(this, "字段名已存在，请修改后再保存。", Toast.LENGTH_SHORT).show();
                    return false;
                }

                if (this.aliasExists(this.currentField.aliasName)) {
                    Toast.makeText(this, "字段别名已存在，请修改后再保存。", Toast.LENGTH_SHORT).show();
                    return false;
                }

                // The table column and metadata row are written first. For a spatial layer, the
                // map's feature-layer field collection is then extended so the map source also
                // lists the new field.
                this.createColumn(currentField);

                if (DataManager.getInstance().getLayerByName(tableName).isSpatial()) {
                    // 空间数据
                    MzFieldCollection mzFields = (MzFieldCollection) MapzoneApplication.getInstance().getGeoMap()
                            .findFeatureLayer(tableName).getSource().getFields();
                    final MzField mzField = new MzField();
                    final String name = currentField.fieldName;
                    final String alias = currentField.aliasName;
                    // The integer passed to setType comes from defaultTypeLength, for example 4
                    // for an integer field.
                    final int typeCode = defaultTypeLength(currentField.dbType);
                    final int length = currentField.maxLength;
                    final int digits = currentField.decimalDigits;
                    mzField.setAlias(alias);
                    mzField.setName(name);
                    mzField.setPrecision(digits);
                    mzField.setLength(length);
                    mzField.setType(typeCode);
                    mzFields.addField(mzField);
                }
                break;

            case 2:
                // 查看图层字段
                DataProvider dataProvider = DataManager.getInstance().getCurrentProvider();
                // Viewing an existing layer field still saves the edited alias, length and
                // dictionary settings through updateInDb.
                this.currentField.updateInDb(dataProvider);
                break;

            case 3:// 新添加字段
                // Mode 3 only appends to the in-memory list of the layer being created. Both
                // duplicate checks ignore case.
                if (this.hasName(CreateLayerActivity.fieldList, currentField.fieldName)) {
                    Toast.makeText(this, "字段名已存在，请修改后再保存。", Toast.LENGTH_SHORT).show();
                    return false;
                }

                if (this.hasAlias(CreateLayerActivity.fieldList, currentField.aliasName)) {
                    Toast.makeText(this, "字段别名已存在，请修改后再保存。", Toast.LENGTH_SHORT).show();
                    return false;
                }
                CreateLayerActivity.fieldList.add(currentField);
                break;

            // Mode 4 is display-only. Confirming just closes the screen after validation.
            case 4:// 查看新增字段信息
                break;
        }

        return true;
    }

    /**
     * The soft keyboard is hidden first so the picker or message dialog is not covered.
     */
    public void chooseDictionary(final View anchor) {
        InputMethodManager manager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
        List<DictDomain> dicts = DataManager.getInstance().getCatalog().getDomains();
        // With an empty dictionary catalog, the user is offered the dictionary manager instead of
        // a picker. Only the confirm button opens it, and either button dismisses the dialog.
        if (dicts.size() <= 0) {
            DialogUtils.getInstance().showMessageDialogOptional(anchor.getContext(),
                    MapSourceConfig.appName,
                    "当前数据中没有字典！是否进入字典管理页面", false, new DialogUtils.ClickHandler() {

                        @Override
                        public void onClickListener_try(View cmp, Dialog dialog) {
                            if (cmp.getId() == R.id.dialog_sure) {
                                StructFieldActivity.this.startActivity(DictionaryManagerActivity.class);
                            }
                            dialog.dismiss();
                        }
                    });
        } else {
            DictionarySelectDialog selectDialog = new DictionarySelectDialog();
            selectDialog.setListener(new DictionarySelectDialog.DictionaryConfirmListener() {
                @Override
                public void onConfirm(DialogInterface dialog, DictDomain domain, String relation, String level) {
                    new ImmediateTask(StructFieldActivity.this) {
                        @Override
                        public void performTask(Context c) throws Exception {
                            setActionInfo("选择字典级别");
                            modified = true;
                            String dicName = "";
                            // A null domain leaves every dictionary field unchanged and just
                            // closes the dialog.
                            if (domain != null) {
                                selectedDictionary = domain;
                                String fco = "";
                                dicName = domain.getDomainName();
                                dictionaryName = dicName;
                                levelClause = "";
                                // When relation or level is "空", no level clause is added. The
                                // group and level are taken from an existing metadata row for this
                                // dictionary. If none exists, relationCode and dictionaryLevel
                                // keep whatever they held.
                                if ("空".equals(relation) || "空".equals(level)) {
                                    DictionaryRelation dictionaryRelation = findRelation(dictionaryName);
                                    if (null != dictionaryRelation) {
                                        relationCode = dictionaryRelation.groupAlias;
                                        dictionaryLevel = dictionaryRelation.relationIndex;
                                    }
                                } else {
                                    // Example: domain "Soil", relation "等于", level "2". This gives
                                    // the label "Soil 第2级", levelClause " AND I_JB=2", and a
                                    // relation group derived from the domain name through
                                    // uniqueAlias.
                                    if (relation.equals("等于")) {
                                        fco = " 第" + level + "级";
                                        relationCode = uniqueAlias(DataManager.getInstance().getCurrentProvider(),
                                                domain.getDomainName(),
                                                level);
                                        dictionaryLevel = level;
                                        levelClause = " AND I_JB=" + level;
                                    } else if (relation.equals("大于")) {
                                        fco = " 级别>" + level;
                                        levelClause = " AND I_JB>" + level;
                                        relationCode = "";
                                        dictionaryLevel = "";
                                    } else {
                                        fco = " 级别>=" + level;
                                        levelClause = " AND I_JB>=" + level;
                                        relationCode = "";
                                        dictionaryLevel = "";
                                    }
                                }

                                // Example: "Soil" with " AND I_JB=2" becomes
                                // "[C_DOMAINNAME]=''Soil'' AND I_JB=2". parseDictionaryLabel later
                                // reads this format back.
                                domainFilter = "[C_DOMAINNAME]=''" + dictionaryName + "''" + levelClause;
                                dicName += fco;
                                dictionaryLabel = dicName;
                                dictionaryText.setText(dicName);
                                bindDictionaryItems(selectedDictionary);
                            }
                            dialog.dismiss();
                        }
                    };
                }
            });
            // The current dictionaryName is passed so the dialog can start from the existing
            // choice.
            selectDialog.show(this, dictionaryName);
        }
    }

    /**
     * Offers the digit counts 1 to 8. The chosen text goes into the digits label, which
     * readDigitsText parses at save time.
     */
    public void chooseFieldNumberdigits(final View anchor) {
        final ArrayList<String> digits = new ArrayList();
        for (int i = 1; i < 9; ++i) {
            digits.add("" + i);

        }
        DropDownListPopup drop = new DropDownListPopup(this, 5, anchor, digits, null, new ItemClickListener() {

            @Override
            public void onItemClickTry(AdapterView<?> item, View view, int position, long id) {
                modified = true;
                digitsText.setText(digits.get(position));
            }
        });
        drop.showAtTopRight();
    }

    /**
     * Labels and types are built from the same list, so the clicked position indexes both.
     */
    public void chooseFieldType(final View anchor) {
        final ArrayList<DataRowTypes.DbFieldType> types = this.listFieldTypes();
        ArrayList<String> typeTexts = this.toTypeLabels(types);
        DropDownListPopup drop = new DropDownListPopup(this, 5, anchor, typeTexts, null, new ItemClickListener() {

            @Override
            public void onItemClickTry(AdapterView<?> item, View view, int position, long id) {
                modified = true;
                // setFieldType also resets dependent views, such as the dictionary box and the
                // digits row.
                setFieldType(types.get(position));

            }
        });
        drop.showAtTopRight();
    }

    @Override
    protected boolean keycodeBack() {
        this.confirmBack();
        return false;
    }

    /**
     * Case-insensitive alias match over a plain list. It is used for mode 3, where the fields
     * exist only in CreateLayerActivity.fieldList.
     */
    private boolean hasAlias(List<FieldDefinition> fields, String alias) {
        boolean b = false;
        for (FieldDefinition f : fields) {
            if (f.aliasName.equalsIgnoreCase(alias)) {
                b = true;
                break;
            }
        }
        return b;
    }

    /**
     * Modes 1 and 2 use the registered layer's source table id. For a layer still being created,
     * the table name itself serves as the id.
     */
    private String resolveTableId(String tabelName) {
        return openStatus == 1 || openStatus == 2 ? DataManager.getInstance()
                .getLayerByName(tabelName).source.tableId : tabelName;
    }

    /**
     * False when the layer is not registered, so a duplicate name is then not reported.
     */
    private boolean fieldExists(String name) {
        TableDefinition layer = DataManager.getInstance().findLayer(tableName);
        return layer != null && layer.getField(name) != null;
    }

    /**
     * Unlike hasAlias, this comparison is case-sensitive.
     */
    private boolean aliasExists(String alias) {
        boolean exists = false;
        TableDefinition layer = DataManager.getInstance().findLayer(tableName);
        for (FieldDefinition field : layer.getFields()) {
            if (field.aliasName.equals(alias)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * Returns false after a toast on the first failing check, without touching currentField. On
     * success it writes every form value into currentField.
     */
    private boolean validateInput() {
        String fieldName = nameEdit.getText().toString().trim();
        String aliasName = aliasEdit.getText().toString().trim();
        String lengthText = lengthEdit.getText().toString().trim();
        if (TextUtils.isEmpty(fieldName)) {
            DialogUtils.getInstance().showShortToast(this, "字段名不可以为空");
            return false;
        }
        if (TextUtils.isEmpty(aliasName)) {
            DialogUtils.getInstance().showShortToast(this, "字段别名不可以为空");
            return false;
        } else if (!TextUtils.isDigitsOnly(lengthText)) {
            DialogUtils.getInstance().showShortToast(this, "字段长度只可为数字");
            return false;
        }
        // A new definition takes its table name from the intent, and its id from resolveTableId.
        if (currentField == null) {
            currentField = new FieldDefinition();
            currentField.tableName = tableName;
            currentField.tableId = this.resolveTableId(currentField.tableName);
        }
        currentField.fieldName = fieldName;
        currentField.aliasName = aliasName;
        currentField.dbType = fieldType;
        // Keeps the two type representations on the definition consistent. toDbFieldType maps, for
        // example, DB_FIELDTYPE_DATETIME to FIELD_TYPE_DATE_AND_TIME.
        currentField.fieldType = toDbFieldType(currentField.dbType);
        currentField.maxLength = Integer.parseInt(lengthText);
        currentField.decimalDigits = readDigitsText();
        // The dictionary is kept only if the box is checked and a filter exists. Otherwise, the
        // else branch clears the note, code table, filter and relation group, and sets the
        // relation index to 0.
        if (useDictionaryBox.isChecked() && !TextUtils.isEmpty(domainFilter)) {
            currentField.dictionaryFlag = false;
            currentField.codeTablePk = selectedDictionary.getTableName();
            currentField.codeTableWhere = domainFilter;
            // A relation is stored only for the "等于" choice or a relation found in metadata, since
            // the range choices clear both values.
            if (!TextUtils.isEmpty(dictionaryLevel) && !TextUtils.isEmpty(relationCode)) {
                currentField.setRelationGroup(relationCode);
                currentField.setRelationIndex(Integer.valueOf(dictionaryLevel));
            }
        } else {
            currentField.note = "";
            currentField.codeTablePk = "";
            currentField.codeTableWhere = "";
            currentField.setRelationGroup("");
            currentField.setRelationIndex(0);
        }
        return true;
    }

    /**
     * Asks before leaving only for a new or modified field that has some name or alias text.
     * Otherwise it closes immediately.
     */
    private void confirmBack() {
        if (currentField == null || modified) {
            String strname = nameEdit.getText().toString().trim();
            String aliasname = aliasEdit.getText().toString().trim();
            if (!TextUtils.isEmpty(strname) || !TextUtils.isEmpty(aliasname)) {
                DialogUtils.getInstance().showMessageDialogOptional(this,
                        MapSourceConfig.appName,
                        "字段编辑中，确认要返回吗？",
                        false, new DialogUtils.ClickHandler() {

                            @Override
                            public void onClickListener_try(View cmp, Dialog dialog) {
                                dialog.dismiss();
                                // Only the cancel button keeps the screen. Any other button in the
                                // dialog closes it.
                                if (cmp.getId() == R.id.dialog_cancel) {
                                    return;
                                }
                                finish();
                            }
                        });
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Case-insensitive name match over a plain list, used for mode 3 duplicate checks.
     */
    private boolean hasName(List<FieldDefinition> fields, String name) {
        boolean b = false;
        for (FieldDefinition f : fields) {
            if (f.fieldName.equalsIgnoreCase(name)) {
                b = true;
                break;
            }
        }
        return b;
    }

    /**
     * Uses the table's own provider when the table is a registered layer, otherwise the current
     * provider. Returns 0 when the query yields no rows.
     */
    private int queryMaxValue(String table, String maxWhat) {
        int maxValue = 0;
        TableDefinition layer = DataManager.getInstance().findLayer(table);
        DataProvider provider = layer != null ? layer.getProviderForTable()
                : DataManager.getInstance().getCurrentProvider();
        DataRowSet rowSet = provider.queryTableInfo("SELECT MAX(" + maxWhat + ") FROM [" + table + "]");
        if (rowSet != null && rowSet.getRowCount() > 0) {
            maxValue = rowSet.getRow(0).getIntAt(0);
        }
        return maxValue;
    }

    /**
     * Chooses the column type in the ALTER statement. Strings and unknown types use the field
     * length, for example VARCHAR(150). Dates and date-times use VARCHAR(50).
     */
    private String columnSqlType(FieldDefinition field) {
        String type;
        switch (field.dbType) {

            case DB_FIELDTYPE_STRING:
                type = "VARCHAR(" + field.maxLength + ")";
                break;

            case DB_FIELDTYPE_INTEGER:
                type = "INTEGER";
                break;

            case DB_FIELDTYPE_DOUBLE:
                type = "DOUBLE";
                break;

            case DB_FIELDTYPE_DATE:
            case DB_FIELDTYPE_DATETIME:
                type = "VARCHAR(50)";
                break;

            default:
                type = "VARCHAR(" + field.maxLength + ")";
                break;

        }
        return type;
    }

    /**
     * Exact, case-sensitive match on the domain name. Returns null when there is no match.
     */
    private DictDomain findDictionary(String name) {
        DictDomain result = null;
        List<DictDomain> catalog = DataManager.getInstance().getCatalog().getDomains();
        for (DictDomain dict : catalog) {
            if (name.equals(dict.getDomainName())) {
                result = dict;
                break;
            }
        }
        return result;
    }

    /**
     * Adds the physical column, inserts a metadata row for it, saves the field's remaining
     * attributes, and adds it to the layer's table info. Returns false only when the table is not
     * a registered layer.
     */
    private boolean createColumn(FieldDefinition field) {
        String tableName = field.tableName;
        String columnName = field.fieldName;
        // Quote characters inside the names are doubled so they stay inside their quoted
        // identifiers.
        String cmd = "ALTER TABLE '" + tableName.replace("'", "''") + "' ADD COLUMN \""
                + columnName.replace("\"", "\"\"") + "\" " + columnSqlType(field);

        TableDefinition layer = DataManager.getInstance().findLayer(tableName);
        if (layer == null) {
            return false;
        }
        DataProvider provider = layer.getProviderForTable();
        provider.dropTable(cmd);
        String tableIdentifier = findTableId(provider, tableName);
        String dataTypeName = field.dbTypeName();
        // New OBJECTID and I_FIELDID values are one past the current maxima in the metadata table.
        // For example, a maximum of 41 gives 42.
        String nextObjectId = Integer.toString(queryMaxValue(TableMetadata.TABLE_NAME, "OBJECTID") + 1, 10);
        String nextFieldId = Integer.toString(queryMaxValue(TableMetadata.TABLE_NAME, "I_FIELDID") + 1, 10);
        // Fixed flags, in column order: S_ISAUTO "否", S_ISKEY "否", S_ALLOWNULL "是", S_READONLY
        // "否", S_CANSHOW "是".
        String cmd2 = "INSERT INTO " + TableMetadata.TABLE_NAME +
                " (OBJECTID,I_VERSION,S_TABLEID,S_FIELDNAME,I_FIELDID,S_FIELDALIASNAME,S_DATATYPE,S_ISAUTO,S_ISKEY,S_ALLOWNULL,S_READONLY,S_CANSHOW) "
                + " VALUES (" + nextObjectId + ",1,'"
                + tableIdentifier.replace("'", "''") + "','" + field.fieldName.replace("'", "''") + "'," + nextFieldId + ",'"
                + field.aliasName.replace("'", "''") + "'," + "'" + dataTypeName + "'" + ",'否','否'," +
                "'是','否','是')";
        provider.dropTable(cmd2);
        field.updateInDb(provider);
        layer.getTableInfo().addField(field);
        return true;
    }

    /**
     * Reverses the filter format built in chooseDictionary. For example, "[C_DOMAINNAME]=''Soil''
     * AND I_JB=2" sets dictionaryName to "Soil" and returns "Soil级别=2".
     */
    private String parseDictionaryLabel(final FieldDefinition field) {
        String where = field.codeTableWhere;
        String label = "";
        if (!TextUtils.isEmpty(where)) {
            // The split ignores case, so "and" in any case separates the name part from the level
            // part.
            String[] separate = where.split("(?i)AND");
            if (separate.length > 0) {
                dictionaryName = separate[0].trim().split("=")[1];
                dictionaryName = dictionaryName.replace("'", "");
                label = dictionaryName;
            }
            if (separate.length > 1) {
                String level = separate[1].trim().toUpperCase();
                label += level.replace("I_JB", "级别");
            }
        }
        return label;
    }

    private String typeSqlName(DataRowTypes.DbFieldType type) {
        return FieldDefinition.describeDbType(type);
    }

    /**
     * Takes the first metadata row whose code-table filter mentions this dictionary and has a
     * non-blank relation group. Its group name is passed through uniqueAlias so it does not
     * collide on this table.
     */
    private DictionaryRelation findRelation(String dictionaryName) {
        DataProvider provider = DataManager.getInstance().getCurrentProvider();
        DataRowSet rowSet = provider.queryTableInfo("SELECT S_RELATIONGROUP,I_RELATIONINDEX FROM " + TableMetadata.TABLE_NAME + " where S_CODETABLEWHERE like '%" + dictionaryName + "%' and S_RELATIONGROUP is not null and trim(S_RELATIONGROUP)<>''");
        if (null != rowSet && rowSet.getRowCount() > 0) {
            String alias = rowSet.getRow(0).getString("S_RELATIONGROUP");
            String level = rowSet.getRow(0).getString("I_RELATIONINDEX");
            DictionaryRelation relation = new DictionaryRelation();
            relation.groupAlias = uniqueAlias(provider, alias, level);
            relation.relationIndex = level;
            return relation;
        }
        return null;
    }

    /**
     * Gives the integer passed to MzField.setType. Date and string share one value, and types not
     * listed give 0.
     */
    private static int defaultTypeLength(DataRowTypes.DbFieldType type) {
        switch (type) {
            case DB_FIELDTYPE_DATE:
            case DB_FIELDTYPE_DATETIME:
                return 10;
            case DB_FIELDTYPE_STRING:
                return 10;
            case DB_FIELDTYPE_BLOB:
                return 9;
            case DB_FIELDTYPE_DOUBLE:
                return 7;
            case DB_FIELDTYPE_INTEGER:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Any type other than string unchecks the dictionary box, which hides the dictionary views. A
     * length is filled in only when the box is empty: 150 for strings, 50 otherwise.
     */
    private void setFieldType(DataRowTypes.DbFieldType type) {
        this.fieldType = type;
        if (type != DataRowTypes.DbFieldType.DB_FIELDTYPE_STRING) {
            useDictionaryBox.setChecked(false);
        }
        typeText.setText(typeSqlName(type));
        if (TextUtils.isEmpty(lengthEdit.getText().toString())) {
            if (type == DataRowTypes.DbFieldType.DB_FIELDTYPE_STRING) {
                lengthEdit.setText(String.valueOf(150));
            } else {
                lengthEdit.setText(String.valueOf(50));
            }
        }
        // The digits row shows only for DOUBLE, and selecting DOUBLE always resets the digits to
        // "2".
        if (type != DataRowTypes.DbFieldType.DB_FIELDTYPE_DOUBLE) {
            findViewById(R.id.templayer_numberdigits_ll).setVisibility(View.GONE);
        } else {
            findViewById(R.id.templayer_numberdigits_ll).setVisibility(View.VISIBLE);
            digitsText.setText("2");
        }
    }

    /**
     * Public static mapping from the database type enum to the row field type. Unlisted values
     * fall back to string.
     */
    public static DataRowTypes.FieldType toDbFieldType(DataRowTypes.DbFieldType type) {
        DataRowTypes.FieldType result;
        switch (type) {
            case DB_FIELDTYPE_STRING:
                result = DataRowTypes.FieldType.FIELD_TYPE_STRING;
                break;
            case DB_FIELDTYPE_BLOB:
                result = DataRowTypes.FieldType.FIELD_TYPE_BLOB;
                break;
            case DB_FIELDTYPE_DATE:
                result = DataRowTypes.FieldType.FIELD_TYPE_DATE;
                break;
            case DB_FIELDTYPE_DATETIME:
                result = DataRowTypes.FieldType.FIELD_TYPE_DATE_AND_TIME;
                break;
            case DB_FIELDTYPE_DOUBLE:
                result = DataRowTypes.FieldType.FIELD_TYPE_DOUBLE;
                break;
            case DB_FIELDTYPE_INTEGER:
                result = DataRowTypes.FieldType.FIELD_TYPE_INTEGER;
                break;
            case DB_FIELDTYPE_TIME:
                result = DataRowTypes.FieldType.FIELD_TYPE_TIME;
                break;
            default:
                result = DataRowTypes.FieldType.FIELD_TYPE_STRING;
        }
        return result;
    }

    /**
     * Looks up the table id in FL_SYS_DATAREG by table name. If the lookup finds nothing, the
     * table name itself is returned.
     */
    private String findTableId(DataProvider provider, String tableName) {
        DataRowSet rowSet = provider.queryTableInfo("SELECT S_TABLEID FROM FL_SYS_DATAREG WHERE S_TABLENAME='" + tableName + "'");
        if (rowSet != null && rowSet.getRowCount() > 0) {
            DataRow row = rowSet.getRow(0);
            if (row != null) {
                return row.getValueAt(0);
            }
        }
        return tableName;
    }

    // 关联组名已被占用时依次追加 A、B、C… 后缀
    private String uniqueAlias(DataProvider provider, String groupAlias, String level) {
        // The suffix replaces rather than accumulates: "G1" is tried, then "G1A", then "G1B". The
        // check is scoped to this field's table id and the given level. Without currentField, the
        // alias is returned unchanged.
        if (null != this.currentField) {
            int suffix = 'A';
            String tableId = this.currentField.tableId;
            String result = groupAlias;
            while (true) {
                if (relationExists(provider, tableId, result, level)) {
                    result = groupAlias + ((char) suffix);
                    suffix++;
                } else {
                    groupAlias = result;
                    break;
                }
            }
        }
        return groupAlias;
    }

    /**
     * True when any metadata row on this table already uses the group name at this relation index.
     */
    private boolean relationExists(DataProvider provider, String tableId, String code, String level) {
        String sql = "SELECT * FROM " + TableMetadata.TABLE_NAME + " where S_TABLEID='" + tableId +
                "' and S_RELATIONGROUP='" + code + "' and I_RELATIONINDEX=" + level;
        DataRowSet rowSet = provider.queryTableInfo(sql);
        return null != rowSet && rowSet.getRowCount() > 0;
    }

    /**
     * Shows the dictionary's root nodes in the list.
     */
    private void bindDictionaryItems(DictDomain dict) {
        this.dictAdapter.setTreeData(dict.getRoots(), true);
    }

    private ArrayList<String> toTypeLabels(ArrayList<DataRowTypes.DbFieldType> dbTypes) {
        ArrayList<String> result = new ArrayList();
        for (DataRowTypes.DbFieldType type : dbTypes) {
            result.add(typeSqlName(type));
        }
        return result;
    }

    public void chooseFieldNumberDigits(View view) {
    }


    /**
     * Records that the user has reached the alias box, so later name edits no longer overwrite a
     * hand-typed alias.
     */
    private View.OnFocusChangeListener aliasFocusListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                aliasFocused = true;
            }
        }
    };
    /**
     * Copies each name edit into the alias box until the alias box has had focus. Because that
     * copy changes the alias box, it also sets modified.
     */
    private TextWatcher nameSyncWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!aliasFocused) {
                aliasEdit.setText(s);
            }
        }
    };
    /**
     * Shared by the alias and length boxes. Any text change, including programmatic ones, marks
     * the form as modified.
     */
    private TextWatcher modifiedWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            modified = true;
        }
    };
    /**
     * Checking the box restores the saved label, or a placeholder when none exists, and shows the
     * dictionary views. Unchecking saves the label and hides them with INVISIBLE, so the layout
     * keeps its space.
     */
    private CheckedChangeListener dictCheckListener = new CheckedChangeListener() {
        public void onCheckedChangedTry(CompoundButton btn, boolean checked) {
            modified = true;
            View dv = findViewById(R.id.templayer_feild_choesedic);
            if (checked) {
                if (TextUtils.isEmpty(dictionaryLabel)) {
                    dictionaryText.setText("字典项目列表");
                } else {
                    dictionaryText.setText(dictionaryLabel);
                }
                dictList.setVisibility(View.VISIBLE);
                dv.setVisibility(View.VISIBLE);
                dictionaryText.setVisibility(View.VISIBLE);
            } else {
                dictionaryLabel = dictionaryText.getText().toString();
                dictionaryText.setText("");
                dv.setVisibility(View.INVISIBLE);
                dictionaryText.setVisibility(View.INVISIBLE);
                dictList.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Handles the add button in adding modes and the order arrows in mode 2.
     */
    ViewClickListener clickHandler2 = new ViewClickListener() {

        public void onClick_try(View view) throws Exception {
            int id = view.getId();
            // 点击添加按钮，添加字段
            if (id == R.id.templayer_feild_add) {
                boolean dl = saveField();
                if (dl) {
                    Toast.makeText(context, "增加字段成功", Toast.LENGTH_SHORT).show();
                    // After a successful add, all dictionary state is cleared and currentField is
                    // set to null. The next save then creates a new definition. The length box is
                    // not cleared, so setFieldType keeps the previous length.
                    currentField = null;
                    selectedDictionary = null;
                    dictionaryName = "";
                    dictionaryLabel = "";
                    levelClause = "";
                    relationCode = "";
                    dictionaryLevel = "";
                    domainFilter = "";
                    aliasFocused = false;
                    setFieldType(DataRowTypes.DbFieldType.DB_FIELDTYPE_STRING);
                    nameEdit.setText("");
                    aliasEdit.setText("");
                    dictionaryText.setText("");
                    nameEdit.requestFocus();
                    useDictionaryBox.setChecked(false);
                    dictAdapter.setTreeData(new ArrayList<DictNode>());
                }
            }


            else if (id == R.id.reduce_arrow_iv) { // 点击减箭头，序号从大向小变化
                // Swaps the field with its predecessor, both in the in-memory list and in the
                // metadata I_FIELDID values. For example, at index 3 the current field gets 2 and
                // the previous field gets 3.
                TableDefinition workingVector = DataManager.getInstance().getLayerByName(tableName);
                int order = workingVector.getFields().indexOf(currentField);
                if (order > 0) {
                    String swappedFieldName = workingVector.getFields().get(order - 1).fieldName.toUpperCase();
                    workingVector.getFields().remove(currentField);
                    workingVector.getFields().add(order - 1, currentField);
                    orderText.setText((order - 1) + "");

                    String sql = "UPDATE " + TableMetadata.TABLE_NAME + "  SET  I_FIELDID  =  CASE  ";
                    sql += " WHEN S_FIELDNAME = '" + swappedFieldName.replace("'", "''") + "' THEN  '" + order + "'";
                    sql += " WHEN S_FIELDNAME = '" + currentField.fieldName.toUpperCase().replace("'", "''") + "' THEN  '" + (order - 1) + "'";
                    sql += "  ELSE  I_FIELDID END WHERE S_TABLEID =  '" + workingVector.source.tableId.replace("'", "''") + "'";
                    workingVector.getProviderForTable().dropTable(sql);

                }


            }


            else if (id == R.id.add_arrow_iv) { // 点击加箭头，序号从小往大变化
                // At the last index, the swap is refused with a toast. Otherwise the field swaps
                // with its successor. For example, at index 3 the current field gets 4 and the
                // next field gets 3.
                TableDefinition workingVector = DataManager.getInstance().getLayerByName(tableName);
                int order = workingVector.getFields().indexOf(currentField);
                if (order == workingVector.getFields().size() - 1) {
                    Toast.makeText(StructFieldActivity.this, "已经是最后一个序号", Toast.LENGTH_LONG).show();
                    return;
                }
                String swappedFieldName = workingVector.getFields().get(order + 1).fieldName.toUpperCase();
                workingVector.getFields().remove(currentField);
                workingVector.getFields().add(order + 1, currentField);
                orderText.setText((order + 1) + "");

                String sql = "UPDATE " + TableMetadata.TABLE_NAME + "  SET  I_FIELDID  =  CASE  ";
                sql += " WHEN S_FIELDNAME = '" + swappedFieldName.replace("'", "''") + "' THEN  '" + order + "'";
                sql += " WHEN S_FIELDNAME = '" + currentField.fieldName.toUpperCase().replace("'", "''") + "' THEN  '" + (order + 1) + "'";
                sql += "  ELSE  I_FIELDID END WHERE S_TABLEID =  '" + workingVector.source.tableId.replace("'", "''") + "'";
                workingVector.getProviderForTable().dropTable(sql);

            }

        }
    };

    /**
     * Reads the intent, builds the title bar, and binds and fills the views. Then it clears
     * modified, since the initial fill ran the change watchers.
     */
    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.activity_structfield_content);
        this.setActionInfo("执行字段属性");
        initData();
        this.setupTitleBar();
        this.bindViews();
        modified = false;
        MzLog.logInfo("StructFieldActivity，执行字段属性");
    }

    @Override
    protected void onDestroy_try() throws Exception {
        super.onDestroy_try();
    }

    /**
     * Holds the group name and level found by findRelation, both kept as strings.
     */
    public class DictionaryRelation {
        public String groupAlias;
        public String relationIndex;
    }


}
