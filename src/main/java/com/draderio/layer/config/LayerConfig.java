/*
 * Holds one layer's entry from the layer configuration file as plain fields and model objects, and
 * turns them back into JSON. loadFromJson fills the fields from one element of the file's 图层 array
 * through a fixed sequence of read and parse helpers. saveToPath loads the whole file, rewrites or
 * appends the entry whose 表名称 equals tableName through writeLayerJson and its build and write
 * helpers, and stores the result encrypted. readJsonFile and writeJsonFile are the shared file
 * path: reading accepts plain or encrypted text, while writing always encrypts. buildTitle,
 * buildAttachName and buildNameWithCustomValue expand bracketed field templates against a DataRow.
 */
package com.draderio.layer.config;

import android.text.TextUtils;

import com.draderio.dictionary.rule.Rule;
import com.draderio.dictionary.rule.RuleFileLoader;
import com.draderio.dictionary.rule.RuleRegistry;
import com.draderio.screen.DesCipher;
import com.draderio.dictcache.DictNode;
import com.draderio.dictcache.DictTree;
import com.draderio.rules.model.ColumnMapping;
import com.draderio.rules.model.DateFormatField;
import com.draderio.rules.model.FieldCalcSource;
import com.draderio.rules.model.FieldGroup;
import com.draderio.rules.model.FilterItem;
import com.draderio.rules.model.FixedValueSource;
import com.draderio.rules.model.GeoLocationSource;
import com.draderio.rules.model.KeyValuePair;
import com.draderio.rules.model.MultiValueList;
import com.draderio.rules.model.PresetValueSource;
import com.draderio.rules.model.SpatialIntersectSource;
import com.draderio.rules.model.ValueBinding;
import com.draderio.rules.model.ValueGroup;
import com.draderio.rules.model.ValueSource;
import com.calvira.dradavo.util.MapSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述: 专题图配置类，读取Projects下的layer.cfg数据,<br>
 * 并将读取数据封装为相应的java对象，提供访问算法，并能将内存中<br>
 * 的专题图配置转换为json字符串并写入不同的地方<br>
 */
public class LayerConfig {


    /**
     * 表名称
     */
    protected String tableName;

    /**
     * 图层简称
     */
    private String layerAbbr = "";

    /**
     * 显示字段定义
     */
    private String displayFieldDef = "";

    /**
     * 全屏字段 显示
     */
    private String fullScreenFieldDef = "";

    /**
     * 可多选字段 格式化后的字段名称列表
     */
    private ArrayList<String> multiSelectList = new ArrayList<>();

    /**
     * 表概要字段定义
     */
    private String tableSummary = "";

    /**
     * 可区分标识定义
     */
    private String uniqueKeyDef = "";

    /**
     * 附件命名定义
     */
    private String attachNameRule = "[mzguid]";

    /**
     * 查询字段定义
     */
    private List<FieldGroup> queryFields = new ArrayList<>();

    /**
     * 字段自动填写定义
     */
    private List<ValueBinding> autoFillFields = new ArrayList<>();

    /**
     * 级联字段定义
     */
    private List<List<String>> cascadeFields = new ArrayList<>();

    /**
     * 字段检查规则定义
     */
    private List<Rule> fieldCheckRules = new ArrayList<>();

    /**
     * 允许保存历史记录的字段
     */
    private List<String> historyFields = new ArrayList<>();

    /**
     * 工具箱配置
     */
    private List<String> toolboxConfig = new ArrayList<>();

    /**
     * 面积配置
     */
    private ColumnMapping areaConfig = new ColumnMapping("", "", "", "", -1);

    /**
     * 长度配置
     */
    private ColumnMapping lengthConfig = new ColumnMapping("", "", "", "", -1);

    /**
     * 坐标设置
     */
    private FilterItem coordinateConfig = new FilterItem();

    /**
     * 被查询字段
     */
    private String queriedFieldDef = "";

    /**
     * 数据锁定
     */
    private String dataLock = "0";

    /**
     * 禁用拓扑
     */
    private String disableTopology = "0";

    /**
     * 禁止超边界
     */
    private String disableOverlap = "";

    /**
     * 禁止图层相交
     */
    private String disableLayerIntersect = "";

    /**
     * 模糊查询被查询字段
     */
    private String queriedField = "";

    /**
     * 模糊查询结果 显示语句
     */
    private String resultSentence = "";

    /**
     * 是否可以导入shape
     */
    private boolean canImportShape = true;

    /**
     * 是否可以导出shape
     */
    private boolean canExportShape = true;

    /**
     * 是否需要导出附件
     */
    private boolean exportAttachment = true;

    /**
     * 导出条件
     */
    private String exportCondition = "";

    /**
     * 导出目录
     */
    private String exportDir = "";

    /**
     * 目录是否分组
     */
    private boolean dirGrouped = false;

    /**
     * 是否分类
     */
    private boolean classify = false;

    /**
     * 是否对导出目录翻译
     */
    private boolean translateExportDir = false;

    /**
     * 附件命名格式
     */
    private String exportAttachNameFormat = "";

    /**
     * 继承字段规则
     */
    private ValueGroup parentConfig = new ValueGroup();

    /**
     * 水印配置 位置
     */
    private String watermarkPosition = "";

    /**
     * 水印配置 字体大小
     */
    private String watermarkFontSize = "";

    /**
     * 水印配置 字体颜色
     */
    private String watermarkFontColor = "";

    /**
     * 水印配置 字体透明度
     */
    private String fontOpacity = "";

    /**
     * 水印配置 背景颜色
     */
    private String watermarkBgColor = "";

    /**
     * 水印配置 背景透明度
     */
    private String watermarkBgOpacity = "";

    /**
     * 水印配置 显示字段
     */
    private String watermarkField = "";

    /**
     * 编号规则
     */
    private MultiValueList codeRule = new MultiValueList();

    /**
     * "水印设置"配置
     */
    private JSONObject watermarkConfig = null;

    /**
     * "水印设置是否生效"
     */
    private boolean watermarkEnabled;

    /**
     * "是否显示子表"
     */
    private String showSubTable = "1";

    /**
     * "子表列表"
     */
    private List<String> subTableList = new ArrayList<>();

    /**
     * "时间格式化字段配置"
     */
    private List<DateFormatField> dateFormatFields = new ArrayList<>();

    /**
     * "附件自定义值内容"
     */
    private String attachCustomValue = "";
    /**
     * "是否使用数据库照片类型，还是统一的字符形式"
     */
    private boolean useDbPhoto = false;

    /**
     * 是否设置为选择节点
     */
    private boolean selectableNode = false;

    /**
     *"跨图层拓扑"
     */
    public List<String> topologyLayers = new ArrayList<>();
    /**
     * 节点展示字段
     */
    private List<String> nodeDisplayFields = new ArrayList<>();

    /**
     * 竖屏显示列数
     */
    private int verticalColumns = 3;

    /**
     * 横屏显示列数
     */
    private int horizontalColumns = 5;

    /**
     * Writes the node flag, the node display field names and both column counts as one nested
     * object under 以记录为单位上传配置, the shape readUploadConfig expects. The nested object is attached
     * by the last statement in the try block, so if any earlier put fails nothing is attached.
     */
    private void writeUploadConfig(JSONObject obj) {
        // 记录为单位上传配置
        try {
            JSONObject uploadObj = new JSONObject();
            uploadObj.put("是否设置为选择节点", selectableNode);
            JSONArray nodeDisplayFieldsArray = new JSONArray();
            for (String nodeField : nodeDisplayFields) {
                nodeDisplayFieldsArray.put(nodeField);
            }
            uploadObj.put("节点展示字段", nodeDisplayFieldsArray);
            uploadObj.put("横屏显示列数", getHorizontalColumns());
            uploadObj.put("竖屏显示列数", getVerticalColumns());
            obj.put("以记录为单位上传配置", uploadObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     * 是否使用数据库照片类型，还是统一的字符形式 写入文件
     *
     * @param obj
     */
    private void writePhotoType(JSONObject obj) {
        // Mirrors readPhotoType, so the boolean is written under the same key it is read from.
        try {
            obj.put("使用数据库照片类型", useDbPhoto);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 子表列表写入文件
     *
     * @param obj
     */
    private void writeSubTableConfig(JSONObject obj) {
        // Requires that 子表配置 already holds an object, which writeLayerJson ensures by putting
        // buildSubTableJson first. Without it, getJSONObject throws, the exception is printed and
        // 子表列表 is not written.
        try {
            JSONObject subObj = obj.getJSONObject("子表配置");
            JSONArray subTableConfigArray = new JSONArray();
            for (String subTableName : subTableList) {
                subTableConfigArray.put(subTableName);
            }
            subObj.put("子表列表", subTableConfigArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 日期字段格式化配置写入文件
     *
     * @param obj
     */
    private void writeDateFormatConfig(JSONObject obj) {
        // Each DateFormatField becomes one object with 字段, 字段类型 and 格式化规则, the three keys
        // readDateFormatConfig reads back. A formatter whose put fails is left out, while the
        // others are still added.
        JSONArray jsonArray = new JSONArray();
        for (DateFormatField dateformatter : dateFormatFields) {
            JSONObject dateformatObj = new JSONObject();
            try {
                dateformatObj.put("字段", dateformatter.getFieldName());
                dateformatObj.put("字段类型", dateformatter.getFieldType());
                dateformatObj.put("格式化规则", dateformatter.getFormatRule());
                jsonArray.put(dateformatObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            obj.put("时间格式化字段配置", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 写入跨图层拓扑配置
     *
     * @param obj
     */
    private void writeTopologyLayers(JSONObject obj) {
        // Copies topologyLayers in list order into the 跨图层拓扑 array. The loop variable shadows the
        // tableName field only inside this loop.
        try {
            JSONArray arrTopology = new JSONArray();
            for (String tableName : topologyLayers) {
                arrTopology.put(tableName);
            }
            obj.put("跨图层拓扑", arrTopology);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将图层简称写入json文件
     *
     * @param obj
     */
    private void writeLayerAbbr(JSONObject obj) {
        try {
            obj.put("图层简称", layerAbbr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 自动填写字段配置写入
     *
     * @return 自动填写字段列表
     */
    private JSONArray buildAutoFillArray() {
        // Null or empty bindings give an empty array, and bindings whose isEmpty reports true are
        // left out. One failing conversion ends the loop, so the bindings after it are not
        // written.
        JSONArray jsonArray = new JSONArray();
        if (autoFillFields != null && autoFillFields.size() > 0) {
            try {
                for (ValueBinding autoFillField : autoFillFields) {
                    if (!autoFillField.isEmpty()) {
                        JSONObject jsonObject = buildAutoFillJson(autoFillField);
                        jsonArray.put(jsonObject);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return jsonArray;
    }

    /**
     * 读取图层配置文件，内容不是合法json时先解密再返回
     *
     * @param file
     * @return
     * @throws IOException
     */
    public static String readJsonFile(File file) throws IOException {

        // The text is read as UTF-8 and its lines are concatenated without the line breaks, which
        // JSON treats as whitespace outside strings.
        FileInputStream in = new FileInputStream(file);
        InputStreamReader inputStreamReader = new InputStreamReader(in, "UTF-8");
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuilder sb = new StringBuilder();
        String line = "";
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        in.close();
        String str = sb.toString();
        // Parsing serves only as a test and the parsed object is discarded. Text that is valid
        // JSON is returned unchanged; anything else, including the output of writeJsonFile, is
        // passed through DesCipher.decrypt and the decrypted text is returned.
        try {
            new JSONObject(str);
        } catch (Exception e) {
            str = DesCipher.decrypt(str);
        }
        return str;
    }

    /**
     * 级联字段定义写入
     *
     * @return 级联字段列表
     */
    private JSONArray buildCascadeArray() {
        // Reverses readCascadeFields: each inner list is joined with commas into one string, so
        // [A, B, C] becomes "A,B,C". An empty inner list yields an empty string.
        JSONArray jsonArray = new JSONArray();
        if (cascadeFields != null && cascadeFields.size() > 0) {
            for (List<String> lis : cascadeFields) {
                StringBuilder sb = new StringBuilder();
                int size = lis.size();
                for (int i = 0; i < size; i++) {
                    sb.append(lis.get(i));
                    if (i != size - 1) {
                        sb.append(",");
                    }
                }
                jsonArray.put(sb.toString());
            }
        }
        return jsonArray;
    }

    /**
     * 字段编号自增规则写入
     *
     * @return 编号自增规则
     */
    private JSONObject buildCodeRuleJson() {
        // An empty object is returned when the rule has no field name. This matches readCodeRule,
        // which ignores a rule without 字段名.
        JSONObject codeRuleJson = new JSONObject();
        if (!codeRule.isNameEmpty()) {
            try {
                codeRuleJson.put("字段名", codeRule.getName());
                codeRuleJson.put("编码自增步长", codeRule.getType());
                codeRuleJson.put("编码长度", codeRule.getCount());
                codeRuleJson.put("编码范围", codeRule.joinValues());
                // This entry carries explanatory text in its key and an empty value. It is written
                // on every save so the stored file keeps that description next to 字段补0规则.
                codeRuleJson.put("//字段填充规则: 0【左填充】1【右填充】,2【不填充】默认情况0", "");
                codeRuleJson.put("字段补0规则", codeRule.getLevel());
                codeRuleJson.put("编号字段填充字符", codeRule.getRemark());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return codeRuleJson;
    }

    /**
     * 度量配置写入
     *
     * @param measureConfig 度量配置
     * @return
     */
    private JSONObject buildMeasureJson(ColumnMapping measureConfig) {
        // Shared by the area and length settings. The five ColumnMapping values are written under
        // the keys parseAreaConfig reads, so both methods must keep the same pairing, for example
        // getIndex() with 小数位精度, which holds -1 when unset.
        String computeScheme = measureConfig.getTableName();
        String field = measureConfig.getFieldName();
        String unit = measureConfig.getDisplayName();
        String coordinateSystem = measureConfig.getFormatName();
        int decimalPlaces = measureConfig.getIndex();
        JSONObject areaJson = new JSONObject();
        try {
            areaJson.put("计算方案", computeScheme);
            areaJson.put("字段", field);
            areaJson.put("单位", unit);
            areaJson.put("投影坐标系", coordinateSystem);
            areaJson.put("小数位精度", decimalPlaces);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return areaJson;
    }

    /**
     * 继承字段规则写入
     *
     * @return 继承字段规则
     */
    private JSONObject buildParentJson() {
        // Written only when parentConfig is not empty. readParentConfig ignores an object without
        // a 继承字段 array, so the empty object written here leaves parentConfig untouched on the next
        // load.
        JSONObject parentJson = new JSONObject();
        if (!parentConfig.isEmpty()) {
            try {
                parentJson.put("外键字段", parentConfig.getKey());
                parentJson.put("取最大值的序号字段", parentConfig.getName());
                JSONArray jsonArray = new JSONArray();
                List<String> probates = parentConfig.getValues();
                for (String pro : probates) {
                    jsonArray.put(pro);
                }
                parentJson.put("继承字段", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return parentJson;
    }

    /**
     * 历史字段读取
     *
     * @param obj
     */
    private void readHistoryFields(JSONObject obj) {
        // When the key exists the list is cleared first, so a value that is not an array leaves no
        // history fields. Blank names are skipped and the rest are upper-cased, so "area" is
        // stored as "AREA".
        if (obj.has("允许保存历史记录的字段")) {
            historyFields.clear();
            try {
                Object table;
                table = obj.get("允许保存历史记录的字段");
                if (table instanceof JSONArray) {
                    JSONArray array = (JSONArray) table;
                    String table1;
                    int length = array.length();
                    for (int i = 0; i < length; i++) {
                        table1 = array.getString(i);
                        if (!TextUtils.isEmpty(table1)) {
                            //将历史字段改为大写
                            table1 = table1.toUpperCase();
                            historyFields.add(table1);
                        }
                    }
                }

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 是否显示子表字段写入
     *
     * @return
     */
    private JSONObject buildSubTableJson() {
        // A null or empty flag is normalised to "0" in the field itself before writing, so after a
        // save getShowSubTable also returns "0".
        JSONObject subJson = new JSONObject();
        if (TextUtils.isEmpty(showSubTable)) {
            showSubTable = "0";
        }
        try {
            subJson.put("是否显示子表", showSubTable);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return subJson;
    }

    /**
     * 附件自定义值内容
     */
    private void readAttachCustomValue(JSONObject obj) {
        // Leaves attachCustomValue unchanged when the key is missing. writeAttachCustomValue
        // writes it back under the same key.
        try {
            if (obj.has("附件自定义值内容设置")) {
                attachCustomValue = obj.getString("附件自定义值内容设置");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 工具箱配置写入
     *
     * @return
     */
    private JSONArray buildToolboxArray() {
        // Returns an empty array for a null or empty list, otherwise the entries in list order.
        JSONArray jsonArray = new JSONArray();
        if (toolboxConfig == null || toolboxConfig.size() == 0) {

        } else {
            for (String config : toolboxConfig) {
                jsonArray.put(config);
            }
        }
        return jsonArray;
    }

    /**
     * 单个自动填写字段解析
     *
     * @param obj 单个字段自动填写字段配置
     * @return 解析自动填写字段
     */
    private ValueBinding parseAutoFillField(JSONObject obj) {

        // Reads the field name, the numeric 填写方式 and its 填写内容 object, then builds the ValueSource
        // that matches the mode. A missing key throws, and the method then returns null, just as
        // it does for a mode outside 1 to 5.
        try {
            String fieldName = obj.getString("字段名");
            int type = obj.getInt("填写方式");
            JSONObject content = obj.getJSONObject("填写内容");
            ValueSource source = null;
            // Each case reads its own keys from 填写内容. For example, mode 2 reads 类型 as an int and
            // 固定值 as text for a FixedValueSource. buildAutoFillJson writes this object back
            // through the source's own toJson.
            switch (type) {
                case 1:
                    String layerName = content.getString("属性获取表名");
                    String fN = content.getString("属性获取字段名");
                    int rule = content.getInt("属性获取规则");
                    source = new SpatialIntersectSource(rule, layerName, fN);
                    break;
                case 2:
                    int dateType = content.getInt("类型");
                    String sourceValue = content.getString("固定值");
                    source = new FixedValueSource(dateType, sourceValue);
                    break;
                case 3:
                    int order = content.getInt("属性获取方式");
                    String sourceName = content.getString("属性获取字段名");
                    String formatted = content.getString("属性获取字段名格式化");
                    source = new FieldCalcSource(order, sourceName, formatted);
                    break;
                case 4:
                    String name = content.getString("fieldName");
                    source = new PresetValueSource(name);
                    break;
                case 5:
                    int max = content.getInt("字段级别");
                    String id = content.getString("GeoLocationServiceID");
                    source = new GeoLocationSource(max, id);
                    break;
            }
            // A binding is returned only when one of the five cases produced a source.
            if (source != null) {
                ValueBinding autoFillField = new ValueBinding(fieldName, type, source);
                return autoFillField;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * 读取自动填写字段
     */
    private void readAutoFillFields(JSONObject obj) {
        // A fresh list replaces autoFillFields only when the key is present, and a value that is
        // not an array leaves it empty. If reading fails part way, the entries already parsed are
        // kept, because the assignment comes after the catch.
        if (obj.has("自动填写字段值")) {
            List<ValueBinding> autoFillFields = new ArrayList<>();
            try {
                Object objauto = obj.get("自动填写字段值");
                if (objauto instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) objauto;
                    int length = jsonArray.length();
                    for (int j = 0; j < length; j++) {
                        // 自动填写字段解析
                        ValueBinding autoFillField = parseAutoFillField(jsonArray.getJSONObject(j));
                        // Entries that parseAutoFillField could not turn into a binding are
                        // dropped rather than stored as null.
                        if (autoFillField != null) {
                            autoFillFields.add(autoFillField);
                        }
                    }
                }

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            this.autoFillFields = autoFillFields;
        }
    }

    /**
     * 读取级联字段
     */
    private void readCascadeFields(JSONObject obj) {
        // The list is cleared even when the key is absent, so a reload without 级联字段定义 ends with no
        // cascades. Each string is split on commas into one ordered group: "A,B,C" gives [A, B,
        // C]. String.split drops trailing empty parts, so "A,B," gives [A, B].
        try {
            cascadeFields.clear();
            if (obj.has("级联字段定义")) {
                Object objcasc = obj.get("级联字段定义");
                JSONArray jsonArray;
                if (objcasc instanceof JSONArray) {
                    jsonArray = (JSONArray) objcasc;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String str = jsonArray.getString(i);
                        String[] strs = str.split(",");
                        List<String> listStr = new ArrayList<>();
                        for (String item : strs) {
                            listStr.add(item);
                        }
                        cascadeFields.add(listStr);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询字段解析
     *
     * @param obj 图层配置json
     * @return 被查询字段解析
     */
    private List<FieldGroup> parseQueryFields(JSONObject obj) {

        // tableName must be set before loading, because the display name of that table is looked
        // up once and given to every group. A missing 查询字段定义 key or a malformed entry throws a
        // JSONException, which is caught, and the groups built before it are returned.
        List<FieldGroup> queryFields = new ArrayList<>();
        try {
            Object table = obj.get("查询字段定义");
            JSONArray array;
            if (table != null && table instanceof JSONArray) {
                array = (JSONArray) table;
                TableDefinition tableDefinition = DataManager.getInstance().getLayerByName(tableName);
                String tableAlias = tableDefinition.getDisplayName();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = (JSONObject) array.get(i);
                    String name = object.getString("名称");
                    String type = object.getString("类型");
                    FieldGroup queryParams = new FieldGroup();
                    // Each group is tagged with tableName as its code, which buildQueryFieldJson
                    // later compares with the table being written.
                    queryParams.setCode(tableName);
                    queryParams.notifyRename(tableAlias);
                    queryParams.setName(name);
                    queryParams.setDescription(type);
                    // The 类型 text decides how 查询字段 is read: "1" as a map of fields and "2" as a
                    // list of names. 结果字段 must be present as an array.
                    List<KeyValuePair> pairs = parseResultParams(object, type);
                    queryParams.setEntries(pairs);
                    List<String> showFields = parseResultFields(object);
                    queryParams.setFieldNames(showFields);
                    queryFields.add(queryParams);
                }
            }
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
        return queryFields;
    }

    /**
     * Does nothing unless 继承字段规则 is an object holding a 继承字段 array. In that case the array, the
     * foreign key and the sequence field replace the values in parentConfig, and both names
     * default to empty text.
     */
    private void readParentConfig(JSONObject tableObj) {
        if (tableObj.has("继承字段规则")) {
            try {
                Object table = tableObj.get("继承字段规则");
                if (table != null && table instanceof JSONObject) {
                    JSONObject obj = (JSONObject) table;
                    if (!obj.has("继承字段")) {
                        return;
                    }
                    table = obj.get("继承字段");
                    if (table != null && table instanceof JSONArray) {
                        JSONArray array = (JSONArray) table;
                        List<String> list = new ArrayList<>();
                        for (int j = 0; j < array.length(); j++) {
                            list.add(array.getString(j));
                        }
                        String foreignKey = obj.optString("外键字段", "");
                        String sequenceort = obj.optString("取最大值的序号字段", "");
                        parentConfig.setKey(foreignKey);
                        parentConfig.setName(sequenceort);
                        parentConfig.setValues(list);
                    }
                }

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 字段编号自增规则读取
     */
    private void readCodeRule(JSONObject obj) {
        // Requires 字段名, and 编码自增步长, 编码长度, 编码范围 and 字段补0规则 must also be present. Otherwise getInt
        // or getString throws before any setter runs, and codeRule keeps its previous values. Only
        // the fill character has a default, "0".
        if (obj.has("字段编号自增规则")) {
            try {
                Object fieldObj = obj.get("字段编号自增规则");
                if (fieldObj == null || !(fieldObj instanceof JSONObject)) {
                    return;
                }
                JSONObject jsonObject = (JSONObject) fieldObj;
                String field;
                if (jsonObject.has("字段名")) {
                    field = jsonObject.getString("字段名");
                } else {
                    return;
                }
                int step = jsonObject.getInt("编码自增步长");
                int len = jsonObject.getInt("编码长度");
                String range = jsonObject.getString("编码范围");
                int rule = jsonObject.getInt("字段补0规则");
                String fillChar = jsonObject.optString("编号字段填充字符", "0");
                codeRule.setName(field);
                codeRule.setType(step);
                codeRule.setCount(len);
                codeRule.setValues(range);
                codeRule.setLevel(rule);
                codeRule.setRemark(fillChar);

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 字段检查规则解析
     */
    private void readFieldCheckRules(JSONObject jo) {
        // The rules are built from 字段检查规则 using this entry's 表名称 and registered in RuleRegistry
        // before being kept here. If 表名称 is missing or the value is not an array, an empty list is
        // registered and replaces the current rules.
        if (jo.has("字段检查规则")) {
            List<Rule> checkRules = new ArrayList<>();
            try {
                String table = jo.getString("表名称");
                Object arrays = jo.get("字段检查规则");
                if (arrays instanceof JSONArray) {
                    checkRules = RuleFileLoader.fromJsonArray((JSONArray) arrays, table);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            RuleRegistry.getInstance().registerAll(checkRules);
            fieldCheckRules = checkRules;
        }
    }

    /**
     * 查询字段定义写入
     *
     * @param layerName 图层名称
     * @return 查询字段数据
     */
    private Object buildQueryFieldJson(String layerName) {
        // Returns the empty string instead of an array when there are no groups, and writes only
        // the groups whose code equals layerName. A conversion failure also yields the empty
        // string, so 查询字段定义 holds either a JSONArray or "".
        List<FieldGroup> tableQueryFields = getQueryFields();
        if (tableQueryFields == null || tableQueryFields.size() == 0) {
            return "";
        }
        try {
            JSONArray fields = new JSONArray();
            for (FieldGroup queryFP : tableQueryFields) {
                String temName = queryFP.getCode();
                if (!temName.equals(layerName)) {
                    continue;
                }
                String name = queryFP.getName();
                String desc = queryFP.getDescription();
                JSONObject field = new JSONObject();
                field.put("名称", name);
                field.put("类型", desc);
                field.put("查询字段", buildQueryFieldValue(queryFP));
                field.put("结果字段", buildFieldNamesArray(queryFP));
                fields.put(field);

            }
            return fields;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 读取记录为单位上传配置参数内容
     *
     * @param obj
     */
    private void readUploadConfig(JSONObject obj) {
        // Inside the section, 是否设置为选择节点 and 节点展示字段 are required. A missing boolean aborts before
        // the column counts are read, and a missing array aborts after them. The counts fall back
        // to 5 landscape and 3 portrait columns, the same values the fields start with.
        try {
            if (obj.has("以记录为单位上传配置")) {
                JSONObject config = obj.getJSONObject("以记录为单位上传配置");
                selectableNode = config.getBoolean("是否设置为选择节点");
                if (config.has("横屏显示列数")) {
                    horizontalColumns = config.getInt("横屏显示列数");
                } else {
                    horizontalColumns = 5;
                }
                if (config.has("竖屏显示列数")) {
                    verticalColumns = config.getInt("竖屏显示列数");
                } else {
                    verticalColumns = 3;
                }
                JSONArray arr = config.getJSONArray("节点展示字段");
                nodeDisplayFields = new ArrayList<String>();
                for (int i = 0; i < arr.length(); i++) {
                    // A non-string element raises ClassCastException, which the catch of Exception
                    // absorbs. nodeDisplayFields then holds only the names read before that
                    // element.
                    nodeDisplayFields.add((String) arr.get(i));
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }


    /**
     * A value that is not a boolean makes getBoolean throw, and after the catch useDbPhoto keeps
     * its current value.
     */
    private void readPhotoType(JSONObject tableObj) {
        try {
            if (tableObj.has("使用数据库照片类型")) {
                useDbPhoto = tableObj.getBoolean("使用数据库照片类型");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     * 读取layer.cfg中图层简称配置
     * @param tableObj
     */
    private void readLayerAbbr(JSONObject tableObj) {
        try {
            if (tableObj.has("图层简称")) {
                layerAbbr = tableObj.getString("图层简称");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取子表项配置
     *
     * @param tableObj json对象
     */
    private void readSubTableConfig(JSONObject tableObj) {
        // Reads only the 是否显示子表 flag. The list in the same section is read by readSubTableList,
        // which loadFromJson calls later.
        if (tableObj.has("子表配置")) {
            try {
                JSONObject sub = tableObj.getJSONObject("子表配置");
                showSubTable = sub.getString("是否显示子表");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 读取子表列表配置
     *
     * @param tableObj json对象
     */
    private void readSubTableList(JSONObject tableObj) {
        // Entries are appended to the current subTableList. A missing 子表列表 array throws, is
        // caught, and leaves the list as it was.
        if (tableObj.has("子表配置")) {
            try {
                JSONObject sub = tableObj.getJSONObject("子表配置");
                JSONArray subs = sub.getJSONArray("子表列表");
                for (int i = 0; i < subs.length(); i++) {
                    subTableList.add(subs.getString(i));
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 读取工具箱配置
     *
     * @param obj json对象
     */
    private void readToolboxConfig(JSONObject obj) {
        // Appends each string of the 工具箱配置 array to toolboxConfig, in array order.
        // getToolboxConfig hands out copies of this list.
        if (obj.has("工具箱配置")) {
            try {
                JSONArray taskBarArray = obj.getJSONArray("工具箱配置");
                for (int i = 0; i < taskBarArray.length(); i++) {
                    toolboxConfig.add(taskBarArray.getString(i));
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 读取日期类型格式化字段的配置
     *
     * @param obj json数据
     */
    private void readDateFormatConfig(JSONObject obj) {
        // Each element must carry 字段, 字段类型 and 格式化规则. The first element missing one of them ends
        // the loop, and the DateFormatField objects already appended are kept.
        if (obj.has("时间格式化字段配置")) {
            try {
                JSONArray array = obj.getJSONArray("时间格式化字段配置");
                for (int i = 0; i < array.length(); i++) {
                    String field = array.getJSONObject(i).getString("字段");
                    String type = array.getJSONObject(i).getString("字段类型");
                    String rule = array.getJSONObject(i).getString("格式化规则");
                    DateFormatField dateformater = new DateFormatField(field, type, rule);
                    dateFormatFields.add(dateformater);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 读取跨图层拓扑配置
     *
     * @param tableObj json对象
     */
    private void readTopologyLayers(JSONObject tableObj) {
        // Appends the names in array order. A value that is not an array throws, is caught, and
        // leaves topologyLayers unchanged.
        try {
            if (tableObj.has("跨图层拓扑")) {
                JSONArray array = tableObj.getJSONArray("跨图层拓扑");
                for (int i = 0; i < array.length(); i++) {
                    topologyLayers.add(array.getString(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取水印配置
     *
     * @param tableObj json对象
     */
    private void readWatermarkSettings(JSONObject tableObj) {
        // All six 基本参数 keys are required, and a missing one stops reading after the earlier fields
        // have been set. watermarkConfig is assigned last, so the raw object is kept only when
        // every step succeeded. readWatermarkParams repeats these steps for setWatermarkConfig.
        try {
            if (tableObj.has("水印设置")) {
                JSONObject config = tableObj.getJSONObject("水印设置");
                if (config.has("是否显示水印")) {
                    watermarkEnabled = config.getBoolean("是否显示水印");
                }
                if (config.has("基本参数")) {
                    JSONObject baseObj = config.getJSONObject("基本参数");
                    watermarkPosition = baseObj.getString("位置");
                    watermarkFontSize = baseObj.getString("字体大小");
                    watermarkFontColor = baseObj.getString("字体颜色");
                    fontOpacity = baseObj.getString("字体透明度");
                    watermarkBgColor = baseObj.getString("背景颜色");
                    watermarkBgOpacity = baseObj.getString("背景透明度");
                }
                if (config.has("显示字段")) {
                    watermarkField = config.getString("显示字段");
                }
                watermarkConfig = config;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 写入基本信息
     *
     * @param obj json
     * @throws JSONException 异常
     */
    private void writeLayerJson(JSONObject obj) throws JSONException {
        // Puts every setting into obj, overwriting keys that already exist and leaving any other
        // keys of an existing entry in place. The table alias is looked up from DataManager using
        // the current tableName.
        obj.put("表名称", tableName);
        DataManager manager = DataManager.getInstance();
        TableDefinition table = manager.getLayerByName(tableName);
        String alias = table.getDisplayName();
        obj.put("表别名", alias);
        obj.put("简要信息定义", tableSummary);
        obj.put("可区分标识定义", uniqueKeyDef);
        obj.put("数据锁定", dataLock);
        obj.put("禁用拓扑", disableTopology);
        obj.put("禁止超边界", disableOverlap);
        obj.put("禁止图层相交", disableLayerIntersect);
        obj.put("显示字段定义", displayFieldDef);
        obj.put("全屏显示字段定义", fullScreenFieldDef);
        // The multiSelectFields string is written, not multiSelectList. Both setters rebuild the
        // list whenever they change the string.
        obj.put("可多选字段", multiSelectFields);
        obj.put("被查询字段定义", queriedFieldDef);
        obj.put("附件命名定义", attachNameRule);
        // The value is an array, or the empty string when there are no query groups.
        obj.put("查询字段定义", buildQueryFieldJson(tableName));
        obj.put("面积", buildMeasureJson(areaConfig));
        obj.put("长度", buildMeasureJson(lengthConfig));
        obj.put("级联字段定义", buildCascadeArray());
        obj.put("获取坐标", buildCoordinateJson(coordinateConfig));
        obj.put("自动填写字段值", buildAutoFillArray());
        // Goes through the getter, so the rules written are exactly the list last read by
        // readFieldCheckRules.
        obj.put("字段检查规则", RuleFileLoader.toJsonArray(getFieldCheckRules()));
        obj.put("工具箱配置", buildToolboxArray());
        // 子表配置 must be in obj before writeSubTableConfig runs below, because that call adds 子表列表
        // into this same nested object.
        obj.put("子表配置", buildSubTableJson());
        obj.put("字段编号自增规则", buildCodeRuleJson());
        // 子表列表写入
        writeSubTableConfig(obj);
        obj.put("继承字段规则", buildParentJson());
        //时间格式化字段配置写入文件
        writeDateFormatConfig(obj);
        // The fuzzy query section is written from resultSentence and queriedField.
        writeFuzzyQueryConfig(obj);
        obj.put("是否可以导入shape", this.canImportShape);
        obj.put("是否可以导出shape", this.canExportShape);
        obj.put("是否导出附件", this.exportAttachment);
        obj.put("导出条件", this.exportCondition);
        obj.put("导出目录", this.exportDir);
        obj.put("目录是否分组", this.dirGrouped);
        obj.put("是否分类", this.classify);
        obj.put("是否对导出目录翻译", this.translateExportDir);
        obj.put("导出附件命名格式", this.exportAttachNameFormat);
        // org.json removes a key when its value is null, so saving without a watermark
        // configuration drops any 水印设置 the existing entry held.
        obj.put("水印设置", this.watermarkConfig);
        // 附件自定义值
        writeAttachCustomValue(obj);
        // 是否使用数据库照片类型，还是统一的字符形式
        writePhotoType(obj);
        // 写入跨图层拓扑
        writeTopologyLayers(obj);
        // 图层简称写入
        writeLayerAbbr(obj);
        //记录为单位上传配置写入json
        writeUploadConfig(obj);
    }


    /**
     * 模糊查询配置
     *
     * @param obj
     */
    private void writeFuzzyQueryConfig(JSONObject obj) {
        // Written as a nested object whose two keys are the ones readFuzzyQueryConfig looks for.
        // The new object replaces any existing 模糊查询设置.
        try {
            JSONObject fuzzy = new JSONObject();
            fuzzy.put("结果显示语句", resultSentence);
            fuzzy.put("被查询字段", queriedField);
            obj.put("模糊查询设置", fuzzy);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询字段查询参数解析
     *
     * @param paramsObj json对象
     * @param type      参数类型
     */
    private List<KeyValuePair> parseResultParams(JSONObject paramsObj, String type) throws JSONException {
        // Type "1" reads 查询字段 as an object and turns each key and its string value into a pair.
        // Type "2" reads it as an array of names, each paired with an empty value. Any other type,
        // or a missing or empty 查询字段, yields an empty list. buildQueryFieldValue reverses both
        // forms.
        List<KeyValuePair> params = new ArrayList<>();
        if (type.equals("1")) {
            // optJSONObject yields null when "查询字段" is missing or not an object, and an empty
            // list is then returned.
            JSONObject queryParams = paramsObj.optJSONObject("查询字段");
            if (queryParams == null || "".equals(queryParams)) {
                return params;
            }
            if (queryParams.length() == 0) {
                return params;
            }
            Iterator<?> keys = queryParams.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                String field = queryParams.getString(key);
                KeyValuePair crtParam = new KeyValuePair(key, field);
                params.add(crtParam);
            }

        } else if (type.equals("2")) {
            JSONArray queryParams = paramsObj.optJSONArray("查询字段");
            if (queryParams == null || "".equals(queryParams)) {
                return params;
            }
            if (queryParams.length() == 0) {
                return params;
            }
            for (int i = 0; i < queryParams.length(); i++) {
                // Elements must be strings. Another type raises ClassCastException, which is not a
                // JSONException, so neither parseQueryFields nor loadFromJson catches it.
                String param = (String) queryParams.get(i);
                KeyValuePair crtParam = new KeyValuePair(param, "");
                params.add(crtParam);
            }

        }
        return params;
    }

    /**
     * 解析结果字段
     *
     * @param paramsObj json数据
     * @return 查询字段列表
     * @throws JSONException json异常
     */
    private List<String> parseResultFields(JSONObject paramsObj) throws JSONException {

        List<String> resultFieldsStrList = new ArrayList<>();
        // The cast assumes 结果字段 exists and is an array. A missing key makes get throw a
        // JSONException, another type throws ClassCastException, and each element must likewise be
        // a string.
        JSONArray resultFields = (JSONArray) paramsObj.get("结果字段");
        if (resultFields == null || "".equals(resultFields)) {
            return resultFieldsStrList;
        }
        if (resultFields.length() == 0) {
            return resultFieldsStrList;
        }
        for (int i = 0; i < resultFields.length(); i++) {
            String param = (String) resultFields.get(i);
            resultFieldsStrList.add(param);
        }
        return resultFieldsStrList;
    }

    /**
     * 读取配置源文件 普通json文件可以获取json对象，因此不需要加密的文件同样可以读取
     *
     * @param layerFile
     * @throws IOException   异常
     * @throws JSONException
     */
    private void readLayerFile(File layerFile) throws IOException, JSONException {

        // Loads the whole file, merges this layer's settings into it and writes it back, so
        // entries for other tables survive the save. Empty text leads to a fresh file holding only
        // this layer.
        String str = readJsonFile(layerFile);
        if (TextUtils.isEmpty(str)) {
            writeDefaultFile(layerFile);
            return;
        }

        JSONObject jo = new JSONObject(str);
        JSONArray layerArray;
        // A file without a 图层 array gets a new empty one attached to the root before the search.
        if (jo.has("图层")) {
            layerArray = jo.getJSONArray("图层");
        } else {
            layerArray = new JSONArray();
            //layerArray添加到jo中
            jo.put("图层", layerArray);
        }

        boolean hasEntity = false;
        //循环查找"表名称"为tablename的json对象，进行相应的写入
        for (int i = 0; i < layerArray.length(); i++) {
            JSONObject obj = layerArray.getJSONObject(i);
            // Every entry checked up to the match must have a 表名称 string, otherwise getString
            // throws and the save fails. Only the first matching entry is updated.
            if (tableName.equals(obj.getString("表名称"))) {
                hasEntity = true;
                writeLayerJson(obj);
                layerArray.put(i, obj);
                break;
            }
        }


        // The table has no entry yet, so a new one is appended at the end of the array.
        if (!hasEntity) {
            JSONObject obj = new JSONObject();
            writeLayerJson(obj);
            layerArray.put(obj);
        }
        // The version is set to 22 on every save, as in writeDefaultFile.
        jo.put("version", 22);
        writeJsonFile(layerFile, jo);
    }


    /**
     * 将jsonObject写入文件，请注意，文本文件将会写成加密文件
     *
     * @param file       生成的文件，不存在时创建
     * @param jsonObject 对象
     * @throws IOException IO异常
     */
    public static void writeJsonFile(File file, JSONObject jsonObject) throws IOException {
        // The file is created if absent and then overwritten. Its text is always DesCipher.encrypt
        // of the JSON string, so readJsonFile takes its decrypt branch when the stored text is not
        // itself valid JSON.
        if (!file.exists()) {
            file.createNewFile();
        }
        FileOutputStream writer = new FileOutputStream(file);
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(writer, "UTF-8");
        outputStreamWriter.write(DesCipher.encrypt(jsonObject.toString()));
        outputStreamWriter.flush();
        outputStreamWriter.close();
        writer.close();
    }

    /**
     * 设置可多选字段内容
     */
    private void applyMultiSelect(String value) {
        // Routes loading through setMultiSelectFields, so multiSelectList is rebuilt together with
        // the string.
        setMultiSelectFields(value);
    }


    /**
     * 创建默认layer.cfg文件
     */
    private void writeDefaultFile(File layerFile) throws JSONException, IOException {
        // Builds a root with version 22 and a 图层 array holding only this layer's entry, then saves
        // it encrypted through writeJsonFile.
        JSONObject layerFileObj = new JSONObject();
        layerFileObj.put("version", 22);
        JSONArray layersArray = new JSONArray();
        JSONObject layerObj = new JSONObject();
        writeLayerJson(layerObj);
        layersArray.put(layerObj);
        layerFileObj.put("图层", layersArray);
        writeJsonFile(layerFile, layerFileObj);
    }

    public int getVerticalColumns() {
        return verticalColumns;
    }

    public List<String> getSubTableList() {
        return subTableList;
    }


    /**
     * Returns a new list on every call, empty when nothing is configured, so callers can change it
     * without touching toolboxConfig. The other list getters here return the fields themselves.
     */
    public List<String> getToolboxConfig() {
        if (toolboxConfig == null || toolboxConfig.isEmpty()) {
            return new ArrayList<>();
        }
        return copyList(toolboxConfig);
    }


    public List<DateFormatField> getDateFormatFields() {
        return dateFormatFields;
    }

    /**
     * 获取跨图层拓扑图层列表
     *
     * @return
     */
    public List<String> getTopologyLayers() {
        return topologyLayers;
    }


    public List<Rule> getFieldCheckRules() {
        return fieldCheckRules;
    }



    public String getBackgroundOpacity() {
        return watermarkBgOpacity;
    }


    public String getBackgroundColor() {
        return watermarkBgColor;
    }


    public boolean isWatermarkEnabled() {
        return watermarkEnabled;
    }


    public String getWatermarkField() {
        return watermarkField;
    }

    /**
     * 获取水印字段透明度
     *
     * @return
     */
    public String getFontOpacity() {
        return fontOpacity;
    }

    /**
     * 获取水印字段颜色
     *
     * @return
     */
    public String getFontColor() {
        return watermarkFontColor;
    }


    public String getWatermarkPosition() {
        return watermarkPosition;
    }

    /**
     * 获取水印字段大小
     *
     * @return
     */
    public String getFontSize() {
        return watermarkFontSize;
    }

    /**
     * 获取水印实体配置
     *
     * @return
     */
    public JSONObject getWatermarkConfig() {
        // Null until a 水印设置 object has been read successfully or set through setWatermarkConfig.
        return watermarkConfig;
    }

    public boolean isExportAttachment() {
        return exportAttachment;
    }

    public boolean isCanExportShape() {
        return canExportShape;
    }

    public boolean isCanImportShape() {
        return canImportShape;
    }

    public boolean isSelectableNode() {
        return selectableNode;
    }

    /**
     * Creates the file when it is missing, then merges this layer into it. Returns true once the
     * encrypted file has been written, and false after an IOException or JSONException has been
     * printed.
     */
    public boolean saveToPath(String path) {

        try {
            File layerFile = new File(path);
            if (!layerFile.exists()) {
                layerFile.createNewFile();
            }
            readLayerFile(layerFile);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getExportDir() {
        return exportDir;
    }

    public int getHorizontalColumns() {
        return horizontalColumns;
    }

    /**
     * 读取水印配置设置参数
     *
     * @param config 水印设置json数据
     */
    private void readWatermarkParams(JSONObject config) {
        // Applies the same parsing as readWatermarkSettings to the 水印设置 object itself. A null
        // config throws NullPointerException at has, which the catch of Exception absorbs, leaving
        // the watermark fields as they were.
        try {
            if (config.has("是否显示水印")) {
                watermarkEnabled = config.getBoolean("是否显示水印");
            }
            if (config.has("基本参数")) {
                JSONObject baseObj = config.getJSONObject("基本参数");
                watermarkPosition = baseObj.getString("位置");
                watermarkFontSize = baseObj.getString("字体大小");
                watermarkFontColor = baseObj.getString("字体颜色");
                fontOpacity = baseObj.getString("字体透明度");
                watermarkBgColor = baseObj.getString("背景颜色");
                watermarkBgOpacity = baseObj.getString("背景透明度");
            }
            if (config.has("显示字段")) {
                watermarkField = config.getString("显示字段");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 附件自定义值写入json
     *
     * @param obj
     */
    private void writeAttachCustomValue(JSONObject obj) {
        try {
            obj.put("附件自定义值内容设置", attachCustomValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isUseDbPhoto() {
        return useDbPhoto;
    }


    public String getShowSubTable() {
        return showSubTable;
    }

    /**
     * 设置可区分标识
     *
     * @param uniqueKeyDef 可区分标识
     */
    public void setUniqueKeyDef(String uniqueKeyDef) {
        this.uniqueKeyDef = uniqueKeyDef;
    }


    public String getAttachNameFormat() {
        return exportAttachNameFormat;
    }


    public String getExportCondition() {
        return exportCondition;
    }


    /**
     * Returns the ValueGroup that readParentConfig fills in place, so changes made through it are
     * written by buildParentJson.
     */
    public ValueGroup getParentConfig() {
        return parentConfig;
    }


    public String getAttachCustomValue() {
        return attachCustomValue;
    }


    public String getQueriedFieldDef() {
        return queriedFieldDef;
    }


    /**
     * Returns the MultiValueList that readCodeRule updates in place. buildCodeRuleJson writes it
     * only when its name is set.
     */
    public MultiValueList getCodeRule() {
        return codeRule;
    }


    public String getDisplayFieldDef() {
        return displayFieldDef;
    }

    public String getFullScreenFieldDef() {
        return fullScreenFieldDef;
    }

    public String getDisableTopology() {
        return disableTopology;
    }

    public List<String> getNodeDisplayFields() {
        return nodeDisplayFields;
    }

    public String getLayerAbbr() {
        return layerAbbr;
    }

    public String getDisableOverlap() {
        return disableOverlap;
    }

    public String getDataLock() {
        return dataLock;
    }

    public String getMultiSelectFields() {
        return multiSelectFields;
    }

    /**
     * 可多选字段
     */
    private String multiSelectFields = "";

    public void setTableSummary(String tableSummary) {
        this.tableSummary = tableSummary;
    }

    public List<String> getHistoryFields() {
        return historyFields;
    }

    public int getAttachCount() {
        return attachCount;
    }

    /**
     * Returns the list itself. buildQueryFieldJson reads it through this getter when saving.
     */
    public List<FieldGroup> getQueryFields() {
        return queryFields;
    }

    /**
     * 设置是否禁止超边界
     *
     * @param disableOverlap 超边界规则
     */
    public void setDisableOverlap(String disableOverlap) {
        this.disableOverlap = disableOverlap;
    }

    public void setDataLock(String dataLock) {
        this.dataLock = dataLock;
    }


    public List<ValueBinding> getAutoFillFields() {
        return autoFillFields;
    }

    public String getUniqueKeyDef() {
        return uniqueKeyDef;
    }

    /**
     * Walks the keys of 模糊查询设置 and picks up only 结果显示语句 and 被查询字段, ignoring any other key. A value
     * that is not a string raises ClassCastException, which is caught together with JSON errors.
     */
    private void readFuzzyQueryConfig(JSONObject obj) {
        if (obj.has("模糊查询设置")) {
            try {
                JSONObject fuzzy = obj.getJSONObject("模糊查询设置");
                Iterator<String> ite = fuzzy.keys();
                while (ite.hasNext()) {
                    String str = ite.next();
                    if (str.equals("结果显示语句")) {
                        resultSentence = (String) fuzzy.get(str);
                    } else if (str.equals("被查询字段")) {
                        queriedField = (String) fuzzy.get(str);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public String getQueriedField() {
        return queriedField;
    }


    public ColumnMapping getLengthConfig() {
        return lengthConfig;
    }


    public ColumnMapping getAreaConfig() {
        return areaConfig;
    }

    /**
     * 设置可多选字段，并进行格式化
     *
     * @param multiSelectFields 多选字段含[xxx]
     */
    public void setMultiSelectFields(String multiSelectFields) {

        // Null becomes empty text. The string is stored as given, while the lookup list gets its
        // lower-cased comma-separated parts with brackets and spaces kept, so "Name,Code" gives
        // [name, code]. isMultiSelectField lower-cases its argument before comparing.
        if (multiSelectFields == null) {
            multiSelectFields = "";
        }
        this.multiSelectFields = multiSelectFields;
        multiSelectList.clear();
        multiSelectFields = multiSelectFields.toLowerCase();
        if (TextUtils.isEmpty(multiSelectFields)) {
            return;
        }
        String[] strs = multiSelectFields.split(",");
        for (String item : strs) {
            multiSelectList.add(item);
        }
    }


    /**
     * 设置被查询字段定义
     *
     * @param queriedFieldDef 被查询字段定义
     */
    public void setQueriedFieldDef(String queriedFieldDef) {
        this.queriedFieldDef = queriedFieldDef;
    }

    /**
     * 查询字段定义写入
     *
     * @param queryParam 查询字段对象
     * @return 查询字段数据
     */
    private Object buildQueryFieldValue(FieldGroup queryParam) throws JSONException {
        // Type "1" writes the pairs as an object of key to value, and a repeated key keeps its
        // last value. Type "2" writes only the keys as an array. No pairs, or any other type,
        // gives the empty string.
        List<KeyValuePair> params = queryParam.getEntries();
        if (params == null || params.size() == 0) {
            return "";
        }
        String type = queryParam.getDescription();
        if (type.equals("1")) {
            JSONObject fields = new JSONObject();
            for (int i = 0; i < params.size(); i++) {
                KeyValuePair keyValuePair = params.get(i);
                fields.put(keyValuePair.getKey(), keyValuePair.getValue());
            }
            return fields;
        } else if (type.equals("2")) {
            JSONArray fields = new JSONArray();
            for (int i = 0; i < params.size(); i++) {
                KeyValuePair keyValuePair = params.get(i);
                fields.put(keyValuePair.getKey());
            }
            return fields;
        }
        return "";
    }

    /**
     * 将图层简称设置到图层配置文件中
     *
     * @param layerAbbr
     */
    public void setLayerAbbr(String layerAbbr) {
        this.layerAbbr = layerAbbr;
    }


    public FilterItem getCoordinateConfig() {
        return coordinateConfig;
    }

    /**
     * 设置概要信息显示字段
     *
     * @param displayFieldDef 字段列表
     */
    public void setDisplayFieldDef(String displayFieldDef) {
        this.displayFieldDef = displayFieldDef;
    }

    /**
     * 查询显示字段列表（与显示字段定义一同设置）
     */
    private List<String> displayFieldList = new ArrayList<>();

    public void setDisplayFieldList(List<String> displayFieldList) {
        this.displayFieldList = displayFieldList;
    }

    public String getAttachNameRule() {
        return attachNameRule;
    }

    /**
     * 设置附件命名定义
     *
     * @param attachNameRule 附件命名定义
     */
    public void setAttachNameRule(String attachNameRule) {
        this.attachNameRule = attachNameRule;
    }

    /**
     * 将字段自动填写配置转化为json对象
     *
     * @param autoField 自动填写字段模型
     * @return 自动填写字段JSON对象
     * @throws JSONException json异常
     */
    private JSONObject buildAutoFillJson(ValueBinding autoField) throws JSONException {
        // The 填写内容 object comes from the source's own toJson, so each ValueSource must write the
        // keys that parseAutoFillField reads for its mode.
        JSONObject fieldsJson = new JSONObject();
        fieldsJson.put("字段名", autoField.getName());
        fieldsJson.put("填写方式", autoField.getType());
        JSONObject contentJson = autoField.getSource().toJson();
        fieldsJson.put("填写内容", contentJson);
        return fieldsJson;
    }

    /**
     * 按可区分标识定义构建文本
     *
     * @param entity
     * @return
     */
    public String buildTitle(DataRow entity) {

        // Scans uniqueKeyDef one character at a time: text outside brackets is copied, and each
        // [name] is replaced by that field's value. A dictionary field has its stored value split
        // on commas, and each code found in the lookup tree is shown by its node name while
        // unknown codes are skipped. Other fields use getFormattedValue, so "No.[code]" with code
        // A1 gives "No.A1".
        final StringBuilder sb = new StringBuilder();
        TableDefinition defition = DataManager.getInstance().getLayerByName(entity.getTableName());
        StringBuilder builder = new StringBuilder();
        boolean containField = false;
        // The text collected after a '[' that is never closed is not added to the result. A second
        // '[' inside brackets keeps the text collected so far.
        for (int i = 0; i < this.uniqueKeyDef.length(); i++) {
            String tag = this.uniqueKeyDef.substring(i, i + 1);
            if ("[".equals(tag)) {
                containField = true;
                continue;
            } else if ("]".equals(tag)) {
                FieldDefinition field = defition.getField(builder.toString());
                if (field != null && field.isDictionary()) {
                    String[] values = entity.getString(builder.toString()).split(",");
                    DictTree root = entity.getLookupResult(field);
                    for (int m = 0; m < values.length; m++) {
                        DictNode property = root.getNodeByCode(values[m]);
                        if (property != null) {
                            if (m == values.length - 1) {
                                sb.append(property.name);
                            } else {
                                sb.append(property.name);
                                sb.append(",");
                            }
                        }
                    }
                } else {
                    sb.append(entity.getFormattedValue(builder.toString()));
                }
                builder.delete(0, builder.length());
                containField = false;
                continue;
            }
            if (containField) {
                builder.append(tag);
            } else {
                sb.append(tag);
            }
        }
        return sb.toString();
    }

    /**
     * 获取表概要字符串
     *
     * @return 字符串
     */
    public String getTableSummary() {
        return this.tableSummary;
    }

    /**
     * 坐标配置写入
     *
     * @param coordiField 坐标字段对象
     * @return 坐标配置json
     */
    private JSONObject buildCoordinateJson(FilterItem coordiField) {
        // Writes the ten FilterItem values under the keys parseCoordinateConfig reads. The
        // getter-to-key pairing here and the constructor argument order there must stay in step.
        JSONObject json = new JSONObject();
        try {
            json.put("字段x", coordiField.getKey());
            json.put("字段y", coordiField.getLabel());
            json.put("高程", coordiField.getExpression());
            json.put("坐标系", coordiField.getSourceField());
            json.put("投影方式", coordiField.getRelation());
            json.put("是否使用参数", coordiField.getUnit());
            json.put("使用平均坐标", coordiField.getDefaultValue());
            json.put("字段x小数位精度", coordiField.getRank());
            json.put("字段y小数位精度", coordiField.getScale());
            json.put("高程小数位精度", coordiField.getValueType());
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 加载配置文件
     *
     * @param tableObj json对象
     */
    public boolean loadFromJson(JSONObject tableObj) {
        // Reads this layer's entry in a fixed order, and optional keys fall back to defaults. 面积,
        // 长度 and 获取坐标 are fetched with get, so when one is missing the JSONException makes the
        // method return false, and every setting read after it keeps its previous value. tableName
        // must already be set for parseQueryFields.
        try {
            this.tableSummary = tableObj.optString("简要信息定义", "");
            this.uniqueKeyDef = tableObj.optString("可区分标识定义", "");
            this.dataLock = tableObj.optString("数据锁定", "0");
            this.disableTopology = tableObj.optString("禁用拓扑", "0");
            this.disableOverlap = tableObj.optString("禁止超边界", "");
            this.disableLayerIntersect = tableObj.optString("禁止图层相交", "");
            this.displayFieldDef = tableObj.optString("显示字段定义", "");
            this.fullScreenFieldDef = tableObj.optString("全屏显示字段定义", "");
            this.queriedFieldDef = tableObj.optString("被查询字段定义", "");
            this.applyMultiSelect(tableObj.optString("可多选字段", ""));
            this.attachNameRule = tableObj.optString("附件命名定义", "[mzguid]");
            this.queryFields = this.parseQueryFields(tableObj);
            // The same parser serves 面积 and 长度, because both are stored in the ColumnMapping
            // shape.
            this.areaConfig = this.parseAreaConfig(tableObj.get("面积"));
            this.lengthConfig = this.parseAreaConfig(tableObj.get("长度"));
            this.readCascadeFields(tableObj);
            this.readAutoFillFields(tableObj);
            // The check rules are also registered in RuleRegistry at this step, before the
            // remaining settings are read.
            this.readFieldCheckRules(tableObj);
            this.readHistoryFields(tableObj);
            this.readToolboxConfig(tableObj);
            this.readSubTableConfig(tableObj);
            this.readCodeRule(tableObj);
            this.readSubTableList(tableObj);
            this.coordinateConfig = this
                    .parseCoordinateConfig(tableObj.get("获取坐标"));
            this.readParentConfig(tableObj);
            this.readDateFormatConfig(tableObj);
            this.readFuzzyQueryConfig(tableObj);
            this.canImportShape = tableObj.optBoolean("是否可以导入shape", true);
            // When the key is absent, shape export defaults to true only if the product name from
            // MapSettings equals "product", ignoring case.
            this.canExportShape = tableObj.optBoolean("是否可以导出shape",
                    "product".equalsIgnoreCase(MapSettings.getInstanceNoContext().getProductName()));
            //是否导出附件
            this.exportAttachment = tableObj.optBoolean("是否导出附件", true);
            //导出条件
            this.exportCondition = tableObj.optString("导出条件", "");
            //导出目录
            this.exportDir = tableObj.optString("导出目录", "");
            //是否目录分组
            this.dirGrouped = tableObj.optBoolean("目录是否分组", false);
            //是否分类
            this.classify = tableObj.optBoolean("是否分类", false);
            //导出目录是否翻译
            this.translateExportDir = tableObj.optBoolean("是否对导出目录翻译", false);
            //导出命名格式
            this.exportAttachNameFormat = tableObj.optString("导出附件命名格式", "");
            //读取水印设置
            this.readWatermarkSettings(tableObj);
            // 附件自定义值内容
            readAttachCustomValue(tableObj);
            //是否使用数据库照片类型，还是统一的字符形式
            this.readPhotoType(tableObj);
            // 读取跨图层拓扑
            this.readTopologyLayers(tableObj);
            // 图层简称
            this.readLayerAbbr(tableObj);
            //记录为单位上传配置
            this.readUploadConfig(tableObj);
        } catch (final JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * 坐标对象解析
     *
     * @param coordinate json对象
     * @return 坐标配置对象
     */
    private FilterItem parseCoordinateConfig(Object coordinate) {
        // Anything other than a JSONObject gives an empty FilterItem. Missing text keys read as
        // empty strings through optString, and missing precisions read as -1. The arguments follow
        // the FilterItem constructor order, in which the projection value comes before the values
        // from 是否使用参数 and 使用平均坐标.
        FilterItem coordiField;
        if (coordinate != null && coordinate instanceof JSONObject) {
            final JSONObject obj = (JSONObject) coordinate;
            if (obj != null) {
                final String x = obj.optString("字段x");
                final String y = obj.optString("字段y");
                final String height = obj.optString("高程");
                final String cooridate = obj.optString("坐标系");
                final String relation = obj.optString("是否使用参数");
                final String scope = obj.optString("使用平均坐标");
                final String projection = obj.optString("投影方式", "");
                final int ranki = obj.optInt("字段x小数位精度", -1);
                final int ranky = obj.optInt("字段y小数位精度", -1);
                final int rankh = obj.optInt("高程小数位精度", -1);

                coordiField = new FilterItem(x, y, height, cooridate, projection, relation, scope, ranki,
                        ranky, rankh);
            } else {
                coordiField = new FilterItem();
            }
        } else {
            coordiField = new FilterItem();
        }
        return coordiField;
    }

    /**
     * 获取模糊查询结果显示语句
     *
     * @return 结果显示语句
     */
    public String getResultSentence() {
        return this.resultSentence;
    }

    /**
     * 设置获取区域坐标配置
     *
     * @param coordinateConfig 获取区域坐标配置
     */
    public void setCoordinateConfig(FilterItem coordinateConfig) {
        this.coordinateConfig = coordinateConfig;
    }

    /**
     * 设置面积配置
     *
     * @param areaConfig 面积配置
     */
    public void setAreaConfig(ColumnMapping areaConfig) {
        this.areaConfig = areaConfig;
    }

    /**
     * 设置水印配置
     *
     * @param config 水印配置
     */
    public void setWatermarkConfig(JSONObject config) {
        // Keeps the raw object for saving and refreshes the separate watermark fields from it
        // through readWatermarkParams. Keys missing from config leave the matching fields as they
        // were.
        this.watermarkConfig = config;
        readWatermarkParams(config);
    }

    public boolean isTranslateExportDir() {
        return this.translateExportDir;
    }

    /**
     * 设置长度配置
     *
     * @param lengthConfig 长度配置
     */
    public void setLengthConfig(ColumnMapping lengthConfig) {
        this.lengthConfig = lengthConfig;
    }

    /**
     * 查询结果字段写入json
     *
     * @param queryField 查询结果字段对象
     * @return 查询条件字段数据
     */
    private JSONArray buildFieldNamesArray(FieldGroup queryField) {
        // A null or empty field list produces an empty array, which parseResultFields reads back
        // as an empty list.
        JSONArray fields = new JSONArray();
        List<String> fis = queryField.getFieldNames();
        if (fis == null || fis.size() == 0) {

        } else {
            for (int i = 0; i < fis.size(); i++) {
                fields.put(fis.get(i));
            }
        }
        return fields;
    }

    /**
     * 复制字符串列表
     *
     * @param toolboxConfig 源工具箱配置
     * @return 工具箱配置拷贝
     */
    private List<String> copyList(List<String> toolboxConfig) {
        List<String> newTasks = new ArrayList<>();
        newTasks.addAll(toolboxConfig);
        return newTasks;
    }

    /**
     * 按简要信息定义构建概要文本
     *
     * @param entity 数据实体
     * @return
     */
    public String buildAttachName(DataRow entity) {
        // Expands the tableSummary template the same way as buildTitle, with two differences for
        // dictionary fields. When the lookup tree has neither a name nor a code, the stored value
        // is copied unchanged. A code with no node is shown as itself, so for a stored "01,99"
        // where only 01 has a node, the output is that node's name, a comma, then 99.
        final StringBuilder sb = new StringBuilder();
        TableDefinition defition = DataManager.getInstance().getLayerByName(entity.getTableName());
        StringBuilder builder = new StringBuilder();
        boolean containField = false;
        for (int i = 0; i < this.tableSummary.length(); i++) {
            String tag = this.tableSummary.substring(i, i + 1);
            if ("[".equals(tag)) {
                containField = true;
                continue;
            } else if ("]".equals(tag)) {
                FieldDefinition field = defition.getField(builder.toString());
                if (field != null && field.isDictionary()) {
                    String values = entity.getString(builder.toString());
                    DictTree root = entity.getLookupResult(field);
                    if (TextUtils.isEmpty(root.getName()) && TextUtils.isEmpty(root.getCode())) {
                        sb.append(values);
                    } else {
                        String[] splits = values.split(",");
                        for (int m = 0; m < splits.length; m++) {
                            DictNode property = root.getNodeByCode(splits[m]);
                            if (property != null) {
                                if (m == splits.length - 1) {
                                    sb.append(property.name);
                                } else {
                                    sb.append(property.name);
                                    sb.append(",");
                                }
                            } else {
                                if (m == splits.length - 1) {
                                    sb.append(splits[m]);
                                } else {
                                    sb.append(splits[m]);
                                    sb.append(",");
                                }
                            }
                        }
                    }
                } else {
                    sb.append(entity.getFormattedValue(builder.toString()));
                }
                builder.delete(0, builder.length());
                containField = false;
                continue;
            }
            if (containField) {
                builder.append(tag);
            } else {
                sb.append(tag);
            }
        }
        return sb.toString();
    }

    /**
     * 解析面积配置
     *
     * @param area 面积配置数据
     * @return
     */
    private ColumnMapping parseAreaConfig(Object area) {
        // A value that is not an object gives a ColumnMapping of empty strings and precision -1,
        // matching the field defaults. Inside an object, each missing key falls back in the same
        // way.
        ColumnMapping areaconfig;
        if (area != null && area instanceof JSONObject) {
            final JSONObject obj = (JSONObject) area;
            if (obj == null) {
                areaconfig = new ColumnMapping("", "", "", "", -1);
            } else {
                final String computeScheme = obj.optString("计算方案", "");
                final String field = obj.optString("字段", "");
                final String unit = obj.optString("单位", "");
                final String coorinfo = obj.optString("投影坐标系", "");
                final int decimal = obj.optInt("小数位精度", -1);
                areaconfig = new ColumnMapping(computeScheme, field, unit,
                        coorinfo, decimal);
            }
        } else {
            areaconfig = new ColumnMapping("", "", "", "", -1);
        }
        return areaconfig;
    }

    /**
     * 返回附件命名
     *
     * @param entity 数据实体
     * @return 附件命名
     */
    public String buildNameWithCustomValue(DataRow entity) {
        // Expands attachNameRule: [自定义值] is kept as the literal text 自定义值, and any other bracketed
        // name becomes entity.getFormattedValue of that name. The default rule [mzguid] therefore
        // yields the formatted mzguid value alone.
        final StringBuilder sb = new StringBuilder();
        StringBuilder builder = new StringBuilder();
        boolean containField = false;
        for (int i = 0; i < this.attachNameRule.length(); i++) {
            String tag = this.attachNameRule.substring(i, i + 1);
            if ("[".equals(tag)) {
                containField = true;
                continue;
            } else if ("]".equals(tag)) {
                if (builder.toString().equals("自定义值")) {
                    sb.append("自定义值");
                } else {
                    sb.append(entity.getFormattedValue(builder.toString()));
                }
                builder.delete(0, builder.length());
                containField = false;
                continue;
            }
            if (containField) {
                builder.append(tag);
            } else {
                sb.append(tag);
            }
        }
        return sb.toString();
    }

    /**
     * 判断当前字段是否为多选字段
     *
     * @param fieldName 字段名
     * @return 是否为多选字段
     */
    public boolean isMultiSelectField(String fieldName) {
        // Exact match against multiSelectList after lower-casing, so the comparison ignores case.
        // A null name throws NullPointerException.
        fieldName = fieldName.toLowerCase();
        for (String field : multiSelectList) {
            if (fieldName.equals(field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 设置可多选字段
     *
     * @param multiSelectFields 可多选字段列表 不带[]
     */
    public void setMultiSelectList(ArrayList<String> multiSelectFields) {
        // Null or empty input clears both the string and the list. Otherwise each entry is
        // trimmed, lower-cased and stripped of one leading '[' and one trailing ']'. For example
        // [" [Name] ", "code"] gives the list [name, code] and the string "name,code".
        if (multiSelectFields == null || multiSelectFields.size() == 0) {
            this.multiSelectFields = "";
            multiSelectList.clear();
            return;
        }
        // multiSelectList is rebuilt from the caller's entries, normalised the same way as the
        // joined string, so they match isMultiSelectField.
        multiSelectList = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        int size = multiSelectFields.size();
        for (int i = 0; i < size; i++) {
            String a = multiSelectFields.get(i).trim().toLowerCase();
            if (a.startsWith("[")) {
                a = a.substring(1);
            }
            if (a.endsWith("]")) {
                a = a.substring(0, a.length() - 1);
            }
            multiSelectList.add(a);
            sb.append(a);
            if (i != size - 1) {
                sb.append(",");
            }
        }

        this.multiSelectFields = sb.toString();
    }

    /**
     * 添加概要信息字段列表
     *
     * @param strarr 字符串列表
     */
    public void appendDisplayFields(List<String> strarr) {
        // Each field is added followed by a comma, and the final comma is cut, so an empty
        // definition plus [A, B] becomes "A,B". The new names are joined directly to any text
        // already present, and an empty list changes nothing.
        if (strarr.size() > 0) {
            for (String field : strarr) {
                this.displayFieldDef += (field + ",");
            }
            this.displayFieldDef = this.displayFieldDef.substring(0, this.displayFieldDef.length() - 1);
        }
    }

    /**
     * 添加自动填写字段
     *
     * @param af 自动填写字段
     */
    public void addAutoFillField(ValueBinding af) {
        // Appends to the live list, which buildAutoFillArray writes on the next save, skipping
        // bindings whose isEmpty is true.
        this.autoFillFields.add(af);
    }

    private int attachCount = 0;

    /**
     * @param canExport
     */
    public void setCanExportShape(boolean canExport) {
        // Overrides the value loadFromJson took from the file or from the product-name default.
        this.canExportShape = canExport;
    }

    public boolean isClassify() {
        return classify;
    }

    public boolean isDirGrouped() {
        return dirGrouped;
    }


}
