/*
 * Builds default form definitions from layer table metadata and registers them with the form
 * configuration manager. create() walks the layer list from DataManager and filters each table
 * through checkTable, which rejects dictionary tables, tables that already have a form or a
 * portrait dictionary, and tables with no visible fields. createFormByTable then passes the
 * visible fields to createDefaultForm, which turns them into one FormPage with a single section of
 * FormCells. Each cell's type comes from getStructFieldType, and date and time cells get their
 * formats from initDateTimeFormat. Fields that share a relation group collapse into one cell whose
 * children come from mergeGroupChild. saveJson2File separately serializes beans with Gson on a
 * background thread and hands the JSON to FormConfigManager.
 */
package cn.dradavo.mapzone.bussiness.Databasetojson;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import com.lorvetec.common.data.FormConfigManager;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.FormModel;
import com.lorvetec.common.model.FormPage;
import com.lorvetec.common.model.ListCell;
import com.draderio.grid.cell.CellTable;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DatabaseToJson {
    private static final String LANDSCAPE = "-LANDSCAPE";
    private static final String PORTRAIT = "-PORTRAIT";
    private static final String SIDE = "-SIDE";
    private static final String TAG = "DatabaseToJson";

    /**
     * Skips invisible fields, image attachment fields and group members already merged, so each
     * relation group yields one cell at the position of its first member. Example: A(group g,
     * index 2) then B(group g, index 1) gives one cell at A with children [B, A], and B is then
     * skipped.
     */
    public static FormPage createDefaultForm(String form_ID, String formName, ArrayList<FieldDefinition> listFields) {
        List<FormCell> mCells = new ArrayList();
        List<String> mergedGroups = new ArrayList();
        for (FieldDefinition fieldDef : listFields) {
            if (fieldDef != null) {
                if (!fieldDef.visible) {
                    // 不显示的属性字段，直接跳过
                    continue;
                }

                if (isAdjunctFile(fieldDef)) {
                    // 图片附件字段，跳过
                    continue;
                }

                String groupName = fieldDef.getRelationGroup();
                if (!TextUtils.isEmpty(groupName) && mergedGroups.contains(groupName)) {
                    // 如果是组成员，且已合并，跳过
                    continue;
                }

                int fieldType = getStructFieldType(fieldDef);
                // Type 15, a grouped dictionary field, gets 2 as the second argument and every
                // other type gets 1.
                FormCell cell = new FormCell(fieldType,
                        (fieldType == 15) ? 2 : 1,
                        fieldDef.aliasName, "", 0, fieldDef.fieldName);

                cell.setMaxLen(fieldDef.maxLength);
                cell.setDecimals(fieldDef.decimalDigits);

                // Only cells of type 8, 9 or 10 are changed; other types keep their defaults.
                initDateTimeFormat(cell);

                if (cell.isComposite()) {
                    cell.setDictionaryKey(fieldDef.fieldName);
                }

                if (!TextUtils.isEmpty(groupName)) {
                    /** 合并字段组 */
                    List<ListCell> countries = mergeGroupChild(listFields, groupName);
                    // Null means the group has at most one member, so the cell is rebuilt fresh as
                    // type 5 with a dictionary key. The max length, decimals and formats set above
                    // are not carried over to it.
                    if (countries == null) {
                        cell = new FormCell(5,
                                1,
                                fieldDef.aliasName, "", 0, fieldDef.fieldName);
                        cell.setDictionaryKey(fieldDef.fieldName);
                    } else {
                        cell.setChildren(countries);
                    }
                    // The group is recorded only after its cell is built, so later members of the
                    // same group stop at the group check above.
                    mergedGroups.add(groupName);
                }
                mCells.add(cell);
            }
        }
        // The page and its single section both take form_ID as their id, and form_ID is also the
        // form's key.
        FormPage formPage = new FormPage(1, form_ID, formName, 1, 0);
        FormModel mFormModel = new FormModel(form_ID, form_ID, formName, mCells);
        formPage.addSection(mFormModel);
        return formPage;
    }

    public static final void create() {
        List<TableDefinition> lines = DataManager.getInstance().getLayerList();
        if (lines == null || lines.isEmpty()) {
            return;
        }

        for (TableDefinition table : lines) {
            if (!checkTable(table)) {
                continue;
            }

            // checkTable has already ensured the table is non-null and has visible fields before a
            // form is built.
            FormPage form = createFormByTable(table);
            if (form == null) {
                continue;
            }

            FormConfigManager.getInstance().registerForm(form);
        }
    }

    private static FormPage createFormByTable(TableDefinition table) {
        ArrayList<FieldDefinition> fields = table.getVisibleFields();
        // The table name becomes the form id and the source alias becomes the form name, so
        // table.source must be non-null.
        FormPage page = createDefaultForm(table.getTableName(), table.source.tableAlias, fields);

        return page;
    }

    /**
     * Appends a type-18 cell for each image attachment field to the field list of the page's first
     * section. These are the same fields that createDefaultForm leaves out.
     */
    private static void addDefaultAdjunctView(FormPage page, ArrayList<FieldDefinition> listFields) {
        FormModel model = page.getSection(0);
        if (model == null) {
            return;
        }

        List<FormCell> cells = model.getFields();
        for (FieldDefinition item : listFields) {
            if (isAdjunctFile(item)) {
                FormCell cell = new FormCell(18,
                        0, item.aliasName, "", 0, item.fieldName);
                cells.add(cell);
            }
        }
    }

    /**
     * Returns true only when no registered form has this name and no dictionary is found under the
     * name plus "-PORTRAIT". Example: "road" checks the form "road" and the dictionary
     * "road-PORTRAIT".
     */
    public static final boolean enableCreate(String measureTableName) {
        /** 先查找有没有同名配置 */
        FormPage form = FormConfigManager.getInstance().findForm(measureTableName);
        CellTable lines = DataManager.getInstance().getDictionary((measureTableName + PORTRAIT));
        return ((form == null) && (lines == null));
    }

    /**
     * A table counts as a dictionary when sortFields or includedFields has a non-empty first
     * entry. A null table returns null rather than false.
     */
    private static final Boolean isDictionaryTable(TableDefinition table) {
        if (table == null) {
            return null;
        }

        String[] fileds = table.sortFields;
        if (fileds != null && fileds.length > 0 && !"".equals(fileds[0])) {
            return true;
        }

        fileds = table.includedFields;
        if (fileds != null && fileds.length > 0 && !"".equals(fileds[0])) {
            return true;
        }

        return false;
    }

    /**
     * The null check comes before isDictionaryTable, so its null result is never unboxed here.
     */
    private static boolean checkTable(TableDefinition table) {
        /** 判断是否为字典表 */
        if (table == null || isDictionaryTable(table)) {
            return false;
        }

        /** 表单是否已存在 */
        if (!enableCreate(table.getTableName())) {
            return false;
        }

        ArrayList<FieldDefinition> fields = table.getVisibleFields();
        if (fields == null || fields.isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * Matches on the whole list passed in, without checking the visible flag. Returns null for
     * groups of 0 or 1 members. Otherwise sorts ascending by relationIndex (indices 3 and 1 give
     * order 1, 3) and makes one ListCell per member, using the alias as the label and the field
     * name for both keys.
     */
    private static final List<ListCell> mergeGroupChild(ArrayList<FieldDefinition> listFields,
                                                        String groupName) {
        List<FieldDefinition> list = new ArrayList();
        for (FieldDefinition fieldDef : listFields) {
            String group = (fieldDef == null) ? null : fieldDef.getRelationGroup();
            if (!TextUtils.isEmpty(group) && groupName.equals(group)) {
                list.add(fieldDef);
            }
        }

        if (list.size() <= 1) {
            return null;
        } else {
            Collections.sort(list, new Comparator<FieldDefinition>() {
                @Override
                public int compare(FieldDefinition field, FieldDefinition field1) {
                    return (field.relationIndex - field1.relationIndex);
                }
            });
        }

        List<ListCell> arrayList = new ArrayList(2);
        for (FieldDefinition def : list) {
            ListCell cell = new ListCell(def.aliasName,
                    def.fieldName, def.fieldName);
            arrayList.add(cell);
        }
        return arrayList;
    }

    /**
     * Dictionary fields are checked first and take precedence over the value format. Text longer
     * than 300 gives 1; text of exactly 300 gives 0. Unlisted formats also give 0.
     */
    private static int getStructFieldType(FieldDefinition fieldDef) {
        if (fieldDef.isDictionary()) {
            if (TextUtils.isEmpty(fieldDef.getRelationGroup())) {
                /** 普通字典 */
                return 5;
            } else {
                /** 配对字典 */
                return 15;
            }
        }

        int filedType = 0;
        switch (fieldDef.getUniFormat()) {
            case UniValueFormatText:
                // The comparison is strict, so a maxLength of 301 gives 1 and 300 stays 0.
                if (fieldDef.maxLength > 300) {
                    filedType = 1;
                }
                break;
            case UniValueFormatDate:
                filedType = 8;
                break;
            case UniValueFormatTime:
                filedType = 9;
                break;
            case UniValueFormatDateAndTime:
                filedType = 10;
                break;
            case UniValueFormatInt:
                filedType = 2;
                break;
            case UniValueFormatDouble:
                filedType = 3;
                break;
            default:
                break;
        }
        return filedType;
    }

    /**
     * Each type gets a display hint written in Chinese date units and a dash- or colon-separated
     * save pattern.
     */
    public static final void initDateTimeFormat(FormCell cell) {
        int type = cell.getType();
        // The save formats use HH, the 24-hour pattern letter, for hours.
        if (type == 8) {
            cell.setHint("yyyy年M月d日");
            cell.setSaveFormat("yyyy-MM-dd");
        } else if (type == 9) {
            cell.setHint("HH点mm分ss秒");
            cell.setSaveFormat("HH:mm:ss");
        } else if (type == 10) {
            cell.setHint("yyyy年M月d日HH点mm分ss秒");
            cell.setSaveFormat("yyyy-MM-dd HH:mm:ss");
        }
    }

    /**
     * 是否为图片附件字段
     */
    private static boolean isAdjunctFile(FieldDefinition fieldDef) {
        // The control type is lower-cased first, so "FsImgFile" and "FSIMGFILE" both match
        // "fsimgfile".
        return fieldDef != null && !TextUtils.isEmpty(fieldDef.controlType)
                && fieldDef.controlType.toLowerCase().equals("fsimgfile");
    }

    /** 生成json配置文件后，保存到内存 */
    public static final void saveJson2File(final List<DatabaseToJsonBean> databaseListBean) {
        if (databaseListBean == null || databaseListBean.isEmpty()) {
            return;
        }
        /** JSON字符串转化 */
        new Thread(new Runnable() {
            @Override
            public void run() {
                String form_json = null;
                if (databaseListBean == null) {
                    return;
                }

                for (DatabaseToJsonBean bean : databaseListBean) {
                    // A new Gson instance is created for every bean.
                    form_json = new Gson().toJson(bean);
                    boolean state = FormConfigManager.getInstance().addFormFromJson(null, bean.getForm_id(), form_json);
                    // The add result is only logged and is not returned to the caller.
                    Log.d("保存到内存:", "表结构：" + bean.getForm_id() + "保存结果:" + (state ? "成功" : "失败"));
                }
            }
        }).start();
    }
}
