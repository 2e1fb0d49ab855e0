/*
 * Brings a JSON layer configuration up to VERSION_MAX, or builds a new one from the table map when
 * there is no config text or no tables. upgradeConfig reads the stored "version" and takes one of
 * three paths. If it matches VERSION_MAX, the text is returned unchanged. If it is higher, a "-1_"
 * error code is returned. If it is lower, upgradeExistingConfig runs applyUpgradeStep on each
 * matching layer and upgradeByVersion on the 工程配置 object, both starting from the stored version,
 * and then stamps VERSION_MAX. Most steps add a key only when it is absent, but several later
 * layer steps overwrite their keys.
 */
package com.draderio.layer.config;

import android.text.TextUtils;

import java.util.Map;

import com.calvira.dradavo.util.MapSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图层配置升级器
 * <p>
 * 处理图层配置文件的版本升级逻辑
 * </p>
 */
public class LayerConfigUpgrader {

    /**
     * Created on the first getInstance call and then reused; the class keeps no other state.
     */
    private static LayerConfigUpgrader instance;

    private LayerConfigUpgrader() {
    }

    public static LayerConfigUpgrader getInstance() {
        if (instance == null) {
            instance = new LayerConfigUpgrader();
        }
        return instance;
    }

    /**
     * 升级配置
     *
     * @param configValue 原始配置文件
     * @param tableMap    图层表信息
     * @return 升级后的配置文件
     */
    public String upgradeConfig(String configValue, Map<String, TableDefinition> tableMap) {
        // A null or empty table map takes this branch even when configValue holds a valid config,
        // so that config is replaced by a fresh default.
        if (tableMap == null || tableMap.size() == 0 || TextUtils.isEmpty(configValue)) {
            // 配置文件不存在或没有图层表，生成新的配置
            return createDefaultConfig(tableMap);
        }

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(configValue);
            // A config with no "version" key counts as version 0 and is upgraded through every
            // step.
            int newVersion = jsonObject.optInt("version", 0);
            if (newVersion == VERSION_MAX) {
                // 版本一样，不用升级
                return configValue;
            } else if (newVersion > VERSION_MAX) {
                // 版本高于目前的版本,需要提示升级
                // -1_表示错误码, 后面是配置文件的版本值
                return "-1_" + newVersion;
            }

            if (newVersion < VERSION_MAX) {
                // 旧版本升级
                return upgradeExistingConfig(jsonObject, tableMap);
            }
        } catch (JSONException e) {
            // If the text is not valid JSON, the exception is only printed and the original text
            // is returned below as if no upgrade were needed.
            e.printStackTrace();
        }

        return configValue;
    }

    /**
     * 创建默认配置
     */
    private String createDefaultConfig(Map<String, TableDefinition> tableMap) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The default config is run through every upgrade step from level 0, so it reports
            // VERSION_MAX.
            jsonObject.put("version", VERSION_MAX);
            // Level 0 makes applyUpgradeStep start at case 1, so each new layer gets every layer
            // step.
            buildLayerArray(tableMap, jsonObject, 0);
            // Level 0 selects case 1 in upgradeByVersion, which adds the query-table,
            // increment-table and fuzzy-query defaults to a new 工程配置 object.
            upgradeProjectConfig(jsonObject, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * 升级工程配置
     */
    private void upgradeProjectConfig(JSONObject jsonObject, int layerlevel) throws JSONException {
        JSONObject objectProject;
        // A missing 工程配置 is started as an empty object, and the put below attaches it to the root.
        if (jsonObject.has("工程配置")) {
            objectProject = jsonObject.getJSONObject("工程配置");
        } else {
            objectProject = new JSONObject();
        }
        upgradeByVersion(objectProject, layerlevel);

        jsonObject.put("工程配置", objectProject);
    }

    /**
     * 升级已有配置中的工程配置
     */
    private void applyProjectConfig(JSONObject jsonObject, Map<String, TableDefinition> tableMap, int layerlevel) throws JSONException {
        // Only delegates; the table map is not consulted for the project section.
        upgradeProjectConfig(jsonObject, layerlevel);
    }

    /**
     * 升级图层定义（简要信息、可区分标识、面积、长度等）
     */
    private void upgradeLayerDefinitions(JSONObject objectLayer) throws JSONException {

        //追加简要信息定制
        putDefaultIfMissing(objectLayer, "简要信息定义");

        //追加可区分标识定义
        putDefaultIfMissing(objectLayer, "可区分标识定义");

        //追加数据锁定
        putIfMissing(objectLayer, "数据锁定", "0");

        //追加禁用拓扑
        putIfMissing(objectLayer, "禁用拓扑", "0");

        //追加禁止超边界
        putDefaultIfMissing(objectLayer, "禁止超边界");

        //追加禁止图层相交
        putDefaultIfMissing(objectLayer, "禁止图层相交");

        //追加显示字段定义
        putDefaultIfMissing(objectLayer, "显示字段定义");

        //追加可多选字段
        putDefaultIfMissing(objectLayer, "可多选字段");

        //追加附件命名定义
        putIfMissing(objectLayer, "附件命名定义", "[mzguid]");

        //追加查询字段定义
        putDefaultIfMissing(objectLayer, "查询字段定义");

        //追加面积
        putDefaultIfMissing(objectLayer, "面积");
        //追加长度
        putDefaultIfMissing(objectLayer, "长度");
        //追加获取坐标
        putDefaultIfMissing(objectLayer, "获取坐标");
        //追加级联字段定义
        putDefaultIfMissing(objectLayer, "级联字段定义");
    }

    /**
     * Stored versions below this value are upgraded; applyUpgradeStep has steps only up to case
     * 20, so layers at level 20 or 21 gain no keys.
     */
    private static final int VERSION_MAX = 22;

    /**
     * 按版本升级配置
     *
     * @param objectProject 工程配置对象
     * @param layerlevel    当前版本
     */
    private void upgradeByVersion(JSONObject objectProject, int layerlevel) throws JSONException {
        // Unlike applyUpgradeStep, only two groups of levels act here. Levels 0 to 4 add all three
        // groups of project defaults. Level 10 adds the increment table and then falls into case
        // 12. Level 11 adds only the fuzzy-query defaults. Levels 5 to 9 and 12 and above change
        // nothing.
        switch (layerlevel + 1) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                //追加可查询表
                upgradeQueryTables(objectProject);
                //追加可生成增量表
                upgradeIncrementTable(objectProject);
                addFuzzyQueryDefaults(objectProject);
                break;
            case 11:
                // No break: case 11 deliberately continues into case 12 so the fuzzy-query
                // defaults are added too.
                upgradeIncrementTable(objectProject);
            case 12:
                addFuzzyQueryDefaults(objectProject);
                break;
        }
    }

    /**
     * 构建图层数组
     */
    private void buildLayerArray(Map<String, TableDefinition> tableMap, JSONObject jsonObject, int layerlevel) throws JSONException {
        JSONArray array = new JSONArray();
        // A null map still yields an empty 图层 array, so the default config always has that key.
        if (tableMap == null) {
            jsonObject.put("图层", array);
            return;
        }
        // Layers appear in the map's key iteration order, and each entry's value must be non-null
        // because its getters are called directly.
        for (String key : tableMap.keySet()) {
            TableDefinition tableDefinition = tableMap.get(key);

            JSONObject objectLayer = new JSONObject();
            objectLayer.put("表名称", tableDefinition.getTableName());
            objectLayer.put("表别名", tableDefinition.getDisplayName());

            // Applies every step after layerlevel, so the new layer matches the version the caller
            // stores.
            applyUpgradeStep(objectLayer, layerlevel);

            array.put(objectLayer);
        }
        jsonObject.put("图层", array);
    }

    /**
     * 升级现有配置
     */
    private String upgradeExistingConfig(JSONObject jsonObject, Map<String, TableDefinition> tableMap) {
        try {
            // The layer and project steps both start from this stored level; for example, level 9
            // runs layer steps 10 to 20 and no project step.
            int layerlevel = jsonObject.optInt("version", 0);

            // 升级现有图层
            JSONArray layerArray = jsonObject.getJSONArray("图层");
            // getJSONArray above throws if 图层 is missing, which skips the layer, project and
            // version updates alike.
            for (int i = 0; i < layerArray.length(); i++) {
                JSONObject objectLayer = layerArray.getJSONObject(i);
                // The name is lower-cased before lookup, so only lower-case map keys can match;
                // layers whose table is absent from the map are left at their old shape.
                String tbName = objectLayer.getString("表名称").toLowerCase();
                if (tableMap.containsKey(tbName)) {
                    applyUpgradeStep(objectLayer, layerlevel);
                    // Stores back the same object that was changed in place.
                    layerArray.put(i, objectLayer);
                }
            }

            // 升级工程配置
            applyProjectConfig(jsonObject, tableMap, layerlevel);

            // The version is raised only after every layer and the project section were processed
            // without an exception.
            jsonObject.put("version", VERSION_MAX);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSONException; the object is returned with its old version and with
        // any changes made before the failure.
        return jsonObject.toString();
    }

    /**
     * 应用升级步骤到图层对象
     */
    private void applyUpgradeStep(JSONObject objectLayer, int layerlevel) throws JSONException {
        // Cases fall through on purpose: starting at level+1, every later step runs too. For
        // example, level 9 runs steps 10 through 20. Cases 4 and 11 add nothing themselves and
        // fall through to the next step.
        switch (layerlevel + 1) {
            case 1:
                //追加简要信息定制、自动填写字段等信息
                upgradeLayerDefinitions(objectLayer);
            case 2:
                //追加自动填写字段值
                upgradeAutoFillFields(objectLayer);
            case 3:
                // 追加字段检查规则、允许保存历史记录的字段
                upgradeFieldCheckRules(objectLayer);
            // Case 4 has no step of its own, so levels 3 and 4 both start at the toolbox and
            // sub-table step.
            case 4:
            case 5:
                // 追加工具箱配置、子表配置
                upgradeToolboxAndSubTable(objectLayer);
            case 6:
                //追加字段编号配置
                upgradeFieldNumbering(objectLayer);
            // upgradeSubTableList needs 子表配置; a chain that starts at case 5 or earlier has just
            // added it.
            case 7:
                //追加子表列表
                upgradeSubTableList(objectLayer);
            case 8:
                //追加继承字段
                upgradeInheritRules(objectLayer);
            case 9:
                //追加投影配置
                upgradeProjection(objectLayer);
            case 10:
                //追加长度、面积等字段信息
                upgradeMeasureFields(objectLayer);
            // Levels 10 and 11 both start with the fuzzy-query step.
            case 11:
            case 12:
                addFuzzyQuerySettings(objectLayer);
            case 13:
                // From here to case 20 each step puts its keys without checking, so values already
                // present are overwritten.
                addImportShapeFlag(objectLayer);
            case 14:
                addExportSettings(objectLayer);
            case 15:
                addWatermarkSettings(objectLayer);
            case 16:
                addAttachmentValueSettings(objectLayer);
            case 17:
                addDbPhotoSetting(objectLayer);
            case 18:
                addTopologyList(objectLayer);
            case 19:
                addLayerAbbreviation(objectLayer);
            case 20:
                addRecordUploadConfig(objectLayer);
            // Levels 20 and above land here and change nothing.
            default:
                break;
        }
    }

    //region 各个版本的升级方法

    /**
     * 追加自动填写字段值
     */
    private void upgradeAutoFillFields(JSONObject objectLayer) throws JSONException {
        //追加自动填写字段值
        putDefaultIfMissing(objectLayer, "自动填写字段值");
    }

    /**
     * 添加以记录为单位上传配置
     */
    private void addRecordUploadConfig(JSONObject objectLayer) {

        // Replaces any existing 以记录为单位上传配置 with a default whose node flag is false and whose node
        // field list is empty.
        try {
            JSONObject recordUpload = new JSONObject();
            recordUpload.put("是否设置为选择节点", false);
            recordUpload.put("节点展示字段", new JSONArray());
            objectLayer.put("以记录为单位上传配置", recordUpload);
        } catch (Exception exception) {
            // Errors are printed and swallowed so the remaining fall-through steps still run.
            exception.printStackTrace();
        }
    }

    /**
     * 追加字段检查规则、允许保存历史记录的字段
     */
    private void upgradeFieldCheckRules(JSONObject objectLayer) throws JSONException {
        //追加字段检查规则
        putDefaultIfMissing(objectLayer, "字段检查规则");

        //追加允许保存历史记录的字段
        putIfMissing(objectLayer, "允许保存历史记录的字段", new JSONArray());
    }

    /**
     * 追加可查询表、政区关系
     */
    private void upgradeQueryTables(JSONObject objectProject) throws JSONException {
        //追加可查询表
        putDefaultIfMissing(objectProject, "可查询表");
        //追加政区关系
        putDefaultIfMissing(objectProject, "政区关系");
    }

    /**
     * 追加模糊查询表、提示文字与分页数量
     */
    private void addFuzzyQueryDefaults(JSONObject objectProject) throws JSONException {
        putDefaultIfMissing(objectProject, "可模糊查询表");
        putDefaultIfMissing(objectProject, "模糊查询框提示文字");
        putDefaultIfMissing(objectProject, "模糊查询分页时每页中包含的数量");
    }

    /**
     * 追加工具箱配置、子表配置
     */
    private void upgradeToolboxAndSubTable(JSONObject objectLayer) throws JSONException {
        // Existing toolbox or sub-table settings are kept; only missing ones get an empty array or
        // a sub-table config whose 是否显示子表 is "1".
        if (!objectLayer.has("工具箱配置")) {
            objectLayer.put("工具箱配置", new JSONArray());
        }
        if (!objectLayer.has("子表配置")) {
            JSONObject objectSubtable = new JSONObject();
            objectSubtable.put("是否显示子表", "1");
            objectLayer.put("子表配置", objectSubtable);
        }
    }

    /**
     * 追加字段编号配置
     */
    private void upgradeFieldNumbering(JSONObject objectLayer) throws JSONException {
        //追加字段编号配置
        putDefaultIfMissing(objectLayer, "字段编号自增规则");
    }

    /**
     * 追加子表列表
     */
    private void upgradeSubTableList(JSONObject objectLayer) throws JSONException {

        // getJSONObject throws JSONException when 子表配置 is absent or not an object, which aborts
        // the rest of the layer chain.
        JSONObject objectSubtable = objectLayer.getJSONObject("子表配置");
        if (!objectSubtable.has("子表列表")) {
            objectSubtable.put("子表列表", new JSONArray());
        }
    }

    /**
     * 追加继承字段
     */
    private void upgradeInheritRules(JSONObject objectLayer) throws JSONException {
        //追加继承字段
        putDefaultIfMissing(objectLayer, "继承字段规则");
    }

    /**
     * 追加投影配置
     */
    private void upgradeProjection(JSONObject objectLayer) throws JSONException {
        // When 获取坐标 is an object with non-empty 字段x, 字段y and 坐标系, its 投影方式 is set to "3" and the
        // method returns. Otherwise only a missing 获取坐标 is filled with "".
        if (objectLayer.has("获取坐标")) {
            Object xyObj = objectLayer.get("获取坐标");
            if (xyObj != null && xyObj instanceof JSONObject) {
                JSONObject objectxy = (JSONObject) xyObj;
                if (objectxy != null) {
                    // optString yields "" for absent keys, so a missing key fails the emptiness
                    // checks below.
                    String fielsdx = objectxy.optString("字段x");
                    String fielsdy = objectxy.optString("字段y");
                    String coodrys = objectxy.optString("坐标系");

                    if (!TextUtils.isEmpty(fielsdx)
                            && !TextUtils.isEmpty(fielsdy)
                            && !TextUtils.isEmpty(coodrys)) {
                        objectxy.put("投影方式", "3");
                        return;
                    }
                }
            }
        }


        //追加获取坐标
        putDefaultIfMissing(objectLayer, "获取坐标");
    }

    /**
     * 追加长度、面积等字段信息
     */
    private void upgradeMeasureFields(JSONObject objectLayer) throws JSONException {
        if (objectLayer.has("获取坐标")) {
            Object xyObj = objectLayer.get("获取坐标");
            if (xyObj != null && xyObj instanceof JSONObject) {
                JSONObject objectxy = (JSONObject) xyObj;
                if (objectxy != null) {
                    // Each precision is set to -1 even when a value already exists; this happens
                    // only when 获取坐标, 面积 or 长度 is an object, and the "" defaults from step 1 are
                    // skipped.
                    objectxy.put("字段x小数位精度", -1);
                    objectxy.put("字段y小数位精度", -1);
                    objectxy.put("高程小数位精度", -1);

                }
            }
        }
        if (objectLayer.has("面积")) {
            Object areaObj = objectLayer.get("面积");
            if (areaObj != null && areaObj instanceof JSONObject) {
                JSONObject mjs = (JSONObject) areaObj;
                if (mjs != null) {
                    mjs.put("小数位精度", -1);
                }
            }
        }
        if (objectLayer.has("长度")) {
            Object changduOject = objectLayer.get("长度");
            if (changduOject != null && changduOject instanceof JSONObject) {
                JSONObject changdus = (JSONObject) changduOject;
                if (changdus != null) {
                    changdus.put("小数位精度", -1);
                }
            }
        }

        // The date-format field list is added as an empty array only when missing.
        if (!objectLayer.has("时间格式化字段配置")) {
            objectLayer.put("时间格式化字段配置", new JSONArray());
        }

        //跟随上面的几个字段升级，也一块升级一下
        putDefaultIfMissing(objectLayer, "获取坐标");
    }

    /**
     * 追加可生成增量表
     */
    private void upgradeIncrementTable(JSONObject objectLayer) throws JSONException {
        //追加可生成增量表
        putDefaultIfMissing(objectLayer, "可生成增量表");
    }

    /**
     * 追加模糊查询设置
     */
    private void addFuzzyQuerySettings(JSONObject objectLayer) throws JSONException {
        if (!objectLayer.has("模糊查询设置")) {
            JSONObject obj = new JSONObject();
            obj.put("结果显示语句", "");
            obj.put("被查询字段", "");
            objectLayer.put("模糊查询设置", obj);
        }
    }

    /**
     * 追加是否支持导入shape标记
     */
    private void addImportShapeFlag(JSONObject objectLayer) throws JSONException {
        // Overwrites any earlier value with true.
        objectLayer.put("是否可以导入shape", true);
    }

    /**
     * 追加导出相关的配置
     */
    private void addExportSettings(JSONObject objectLayer) throws JSONException {
        // 只有专业版可以导出shape
        MapSettings mapSettings = MapSettings.getInstanceNoContext();
        // The flag is true only when MapSettings reports a product name equal to "product",
        // ignoring case; for example, "Product" gives true.
        boolean canExport = "product".equalsIgnoreCase(mapSettings.getProductName());

        // All eight export keys are written unconditionally, so upgrading resets customised export
        // settings.
        objectLayer.put("是否可以导出shape", canExport);
        objectLayer.put("是否导出附件", false);
        objectLayer.put("导出条件", "");
        objectLayer.put("导出目录", "");
        objectLayer.put("目录是否分组", false);
        objectLayer.put("是否分类", false);
        objectLayer.put("是否对导出目录翻译", true);
        objectLayer.put("导出附件命名格式", "");
    }

    /**
     * 追加水印设置的一些配置
     */
    private void addWatermarkSettings(JSONObject objectLayer) {
        try {
            // Watermark defaults are position "1", font size "12" and colour "#FF0000"; every
            // value except the boolean flag is stored as a string.
            JSONObject jsonBase = new JSONObject();
            jsonBase.put("位置", "1");
            jsonBase.put("字体大小", "12");
            jsonBase.put("字体颜色", "#FF0000");
            jsonBase.put("字体透明度", "0");
            jsonBase.put("背景颜色", "");
            jsonBase.put("背景透明度", "");

            JSONObject watermarkSettings = new JSONObject();
            watermarkSettings.put("是否显示水印", false);
            watermarkSettings.put("基本参数", jsonBase);
            watermarkSettings.put("显示字段", "");

            // Replaces any existing 水印设置, and a failure is printed rather than stopping later
            // steps.
            objectLayer.put("水印设置", watermarkSettings);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 追加附件自定义值内容设置
     *
     * @param objectLayer 图层配置对象
     */
    private void addAttachmentValueSettings(JSONObject objectLayer) {
        try {
            objectLayer.put("附件自定义值内容设置", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void addDbPhotoSetting(JSONObject config) {
        try {
            // The flag is stored as the string "false", not as a JSON boolean.
            config.put("使用数据库照片类型", "false");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void addTopologyList(JSONObject config) {
        try {
            config.put("跨图层拓扑", new JSONArray());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void addLayerAbbreviation(JSONObject config) {
        try {
            config.put("图层简称", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 给配置文件追加一个空字符串的默认项
     *
     * @param key 配置项键名
     */
    private void putDefaultIfMissing(JSONObject objectLayer, String key) throws JSONException {
        putIfMissing(objectLayer, key, "");
    }

    /**
     * 给配置文件追加指定值
     *
     * @param key        配置项键名
     * @param defaultVal 默认值
     */
    private void putIfMissing(JSONObject objectLayer, String key, Object defaultVal) throws JSONException {
        // A key that exists with any value, including an empty string, is left untouched, which
        // keeps these steps repeatable.
        if (!objectLayer.has(key)) {
            objectLayer.put(key, defaultVal);
        }
    }

    //endregion
}
