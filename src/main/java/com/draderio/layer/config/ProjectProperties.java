/*
 * Holds a project's query-related settings read from the project configuration JSON and writes the
 * query table list back to the project file. loadConfig takes the object under the project key and
 * fills, in order, the query table list, the region relation group, the increment table name and
 * the fuzzy query settings; a null or key-less input gives defaults. Query tables are resolved to
 * TableDefinition objects through DataManager and are matched by name, ignoring case. saveToFile
 * reloads the file, replaces only the query table array and the version, and writes the whole root
 * back, so other keys already in the file are kept.
 */
package com.draderio.layer.config;

import android.util.Log;

import com.draderio.rules.model.RankedItem;
import com.draderio.rules.model.SortedItemGroup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 项目工程文件相关配置数据;
 */
public class ProjectProperties {

    // ///////////////////////查询相关的配置//////////////////////////////////////
    /** 可以查询的数据表列表；*/
    private List<TableDefinition> queryTables;
    /** 保存政区区划图层和政区字段相关配置 */
    private SortedItemGroup regionRelation;
    /** 增量数据表的定义 */
    private String incrementTable;

    /**
     * 构造方法，初始化可查询表列表；
     */
    public ProjectProperties() {
        // queryTables must exist before loadConfig or any add or contains call, because those
        // methods use it without a null check.
        initQueryTables();
    }

    /**
     * 分析并构造政区图层列表;
     * @param regionRelationObj 包含有政区图层信息的工程对象；
     * @return 政区图层对象的列表;
     * @throws JSONException
     */
    private java.util.List<RankedItem> parseRegionLayers(
            JSONObject regionRelationObj) throws JSONException {
        List<RankedItem> regionLayers = new ArrayList<RankedItem>();
        // get, unlike opt, throws JSONException when the key is absent, and that exception travels
        // up to loadConfig; a value that is present but not an array yields an empty list.
        Object obj = regionRelationObj.get("\u653f\u533a\u56fe\u5c42");
        if (obj instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) obj;
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject jsObj = jsonArray.getJSONObject(i);
                // Missing entries fall back to an empty name, rank -1 and an empty field, so each
                // array element produces one RankedItem; getJSONObject throws if an element is not
                // an object.
                String layerName = jsObj.optString(
                        "\u56fe\u5c42\u540d", "");
                int layerRank = jsObj.optInt(
                        "\u56fe\u5c42\u7ea7\u522b", -1);
                String qzField = jsObj.optString(
                        "\u653f\u533a\u5b57\u6bb5",
                        "");
                regionLayers.add(new RankedItem(layerName, layerRank, qzField));
            }
        }
        return regionLayers;
    }

    /**
     * 加载可查询表；
     * @param projectObj 工程配置属性；
     * @throws JSONException
     */
    private void loadQueryTables(JSONObject projectObj) throws JSONException {
        // Clearing first makes a reload replace the list rather than append to it.
        queryTables.clear();
        if (projectObj == null) {
            // 没有对应的属性值，加载默认数据表列表；
            loadDefaultTables();
            return;
        }
        // opt returns null when the key is missing, so a project object without this key takes
        // the default branch.
        Object obj = projectObj.opt("\u53ef\u67e5\u8be2\u8868");
        // A present array, even an empty one, is used as is: [] leaves the list empty and does not
        // fall back to the defaults, while any other value type does fall back.
        if (obj != null && obj instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) obj;
            if (jsonArray != null) {
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    String tableName = jsonArray.getString(i);
                    // Names that DataManager cannot resolve are skipped as well; if table A exists
                    // and X does not, ["A", "a", "X"] leaves exactly one entry.
                    addQueryTable(tableName);// 已经存在查询表中的不会被加入;
                }
            }
        } else {
            loadDefaultTables();
        }
    }

    /**
     * 从工程配置中解析政区图层和政区字段的配置数据；
     * @param projectObj 原始配置文件数据；为null或未定义政区关系时返回空的政区关系对象;
     * @return 工程配置的政区关系对象；
     * @throws JSONException
     */
    private SortedItemGroup parseRegionRelation(JSONObject projectObj)
            throws JSONException {
        if (projectObj == null) {
            return new SortedItemGroup();
        }
        SortedItemGroup regionRelation = null;
        // As in loadQueryTables, a missing key or a present but non-object value gives an empty
        // group.
        Object relationValue = projectObj.opt("\u653f\u533a\u5173\u7cfb");
        if (relationValue != null && relationValue instanceof JSONObject) {
            JSONObject qzsxObject = (JSONObject) relationValue;
            // A missing domain becomes an empty string and missing levels become -1.
            String regionFleldDomain = qzsxObject.optString("\u653f\u533a\u5b57\u5178\u57df", "");
            int topRegionLevel = qzsxObject.optInt("\u653f\u533a\u9876\u7ea7\u7ea7\u522b", -1);
            int lowRegionLevel = qzsxObject.optInt("\u653f\u533a\u4f4e\u7ea7\u7ea7\u522b", -1);
            // parseRegionLayers throws when this object lacks the layer key, so such a relation
            // object stops the rest of loadConfig.
            java.util.List<RankedItem> regionLayers = parseRegionLayers(qzsxObject);
            regionRelation = new SortedItemGroup(regionFleldDomain,
                    topRegionLevel, lowRegionLevel, regionLayers);
        } else {
            regionRelation = new SortedItemGroup();
        }
        return regionRelation;
    }

    /**
     * 加载默认可查询数据表;
     */
    private void loadDefaultTables() {
        // 默认设置所有可视图层为可查询数据表；
        queryTables.addAll(DataManager.getInstance().getAvailableLayers(true));
    }
    /**
     * 初始化可查询数据表集合列表；
     */
    private void initQueryTables() {
        queryTables = new ArrayList<TableDefinition>();
    }
    /**
     * 将当前配置对象的可查询表集合转换成JSONArray对象, 便于需要按照格式保存到文件中;
     * @return 当前配置对象的查询数据表集合的表名列表 ;
     */
    private JSONArray serializeQueryTables() {
        // Only names are written, in list order; saveToFile stores this array and loadQueryTables
        // reads it back through addQueryTable.
        JSONArray jsonArray = new JSONArray();
        for (TableDefinition item : queryTables) {
            jsonArray.put(item.getName());
        }
        return jsonArray;
    }
    /**
     * 从JSON文件对象中加载工程相关配置信息；数据为null时，所有属性为默认值
     * @param jsonObj 工程配置JSON文件对象，为null时所有属性为默认值；
     */
    public void loadConfig(JSONObject jsonObj) {
        try {
            // ///////////////////////查询相关的配置//////////////////////////////////
            JSONObject projectObject = null;
            // has() guards getJSONObject, which would throw on a missing key; a present value that
            // is not an object still throws and is caught below.
            if (jsonObj != null && jsonObj.has("\u5de5\u7a0b\u914d\u7f6e")) {
                projectObject = jsonObj.getJSONObject("\u5de5\u7a0b\u914d\u7f6e");
            }
            // 可以查询的数据表列表；
            loadQueryTables(projectObject);
            // 政区与图层之间的关系
            regionRelation = parseRegionRelation(projectObject);
            // 增量表
            if (projectObject == null) {
                incrementTable = null;
            } else {
                // getString throws when the key is missing, so the project object needs this key
                // for the fuzzy settings below to be read.
                incrementTable = projectObject.getString("\u53ef\u751f\u6210\u589e\u91cf\u8868");
            }

            // //////////////////////////////模糊查询的配置信息//////////////////////////
            if (projectObject == null) {
                fuzzyQueryTable = null;
            } else {
                fuzzyQueryTable = projectObject.getString("\u53ef\u6a21\u7cca\u67e5\u8be2\u8868");
                fuzzyHint = projectObject.getString("\u6a21\u7cca\u67e5\u8be2\u6846\u63d0\u793a\u6587\u5b57");
                fuzzyPageSize = projectObject.getString("\u6a21\u7cca\u67e5\u8be2\u5206\u9875\u65f6\u6bcf\u9875\u4e2d\u5305\u542b\u7684\u6570\u91cf");
            }
        } catch (JSONException ex) {
            // Errors are only logged, so the caller cannot tell that loading stopped partway.
            Log.e("DataProperties",
                    "\u52a0\u8f7d\u5de5\u7a0b\u914d\u7f6e\u5931\u8d25:"
                            + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * 获取规则相关的政区图层和政区字段相关配置对象
     * @return 政区图层图层和行政区字段相关的图层对象
     */
    public SortedItemGroup getRegionRelation() {
        return regionRelation;
    }

    /**
     * 获取图层编辑时增量表的名称
     * @return 图层编辑时增量表的名称
     */
    public String getIncrementTable() {
        return incrementTable;
    }

    /**
     * 去除可查询表；把表名相同（不区分大小写）的可查询表去除；表名不匹配情况下不作任何动作；
     * @param layerName 待去除的可查询图层表名称；
     */
    public void removeQueryTable(String layerName) {
        // The break is required because removing from the list while the for-each iterator is
        // still active would throw ConcurrentModificationException on the next step; only the
        // first case-insensitive match is removed.
        for (TableDefinition tableObj : queryTables) {
            if (layerName.equalsIgnoreCase(tableObj.getName())) {
                queryTables.remove(tableObj);
                break;
            }
        }
    }

    /**
     * 判断指定图层表是否在数据配置属性中的可查询表中;<br>
     * 表名相同（不区分大小写）被认为是相同数据;<br>
     * @param tableName 指定的图层表名称;
     * @return true:队列包含表对象;false:队列不存在表对象;
     */
    public boolean containsQueryTable(String tableName) {
        if (queryTables.isEmpty()) {
            return false;
        }
        for (TableDefinition item : queryTables) {
            // The comparison is case-insensitive, so "roads" matches a table named "ROADS"; a null
            // tableName throws NullPointerException here once the list is non-empty.
            if (tableName.equalsIgnoreCase(item.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 保存工程相关配置到指定的项目工程配置文件中；<br>
     * 外部调用者可以调用多次，以同步修改后的属性值到文件中。
     * @param projectFile 项目工程文件对象；
     * @return 0:成功
     * 1:JSON格式异常
     * 2:IO异常
     */
    public int saveToFile(String projectFile) {
        int result = 0;
        File projectFileObj = new File(projectFile);
        try {
            // The returned root already contains the project object, so the put into
            // projcetJsonObject below changes what gets written.
            JSONObject[] projectJsons = openConfigFiles(projectFileObj);
            JSONObject rootJsonObject = projectJsons[0];
            JSONObject projcetJsonObject = projectJsons[1];
            // 设置可查询表；
            JSONArray queryArray = serializeQueryTables();
            // Only the query table array and the version are updated; region relation, increment
            // table and fuzzy settings already in the file stay as they are.
            projcetJsonObject.put("\u53ef\u67e5\u8be2\u8868", queryArray);

            // 设置版本号
            rootJsonObject.put("version", 22);
            LayerConfig.writeJsonFile(projectFileObj, rootJsonObject);
        } catch (JSONException e) {
            result = 1;
            Log.e("DataProperties",
                    "\u4fdd\u5b58\u5de5\u7a0b\u914d\u7f6e\u5931\u8d25:"
                            + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            result = 2;
            Log.e("DataProperties",
                    "\u4fdd\u5b58\u5de5\u7a0b\u914d\u7f6e\u5931\u8d25:"
                            + e.getMessage());
            e.printStackTrace();
        }
        return result;

    }

    /**
     * 修改工程文件之前读取工程文件以获取其中的工程文件JSON对象属性和根属性对象，便于后期添加; 如果工程文件不存在，则创建空文件并生成新的根对象和工程属性对象，但不保存；
     * @param projectFileObj 文件对象；
     * @return JSONObject[2]：JSONObject[0]为工程文件根JSON对象，JSONObject[1]为工程属性JSON对象。
     */
    private JSONObject[] openConfigFiles(File projectFileObj)
            throws IOException, JSONException {
        JSONObject rootJsonObject;
        JSONObject projcetJsonObject;
        // 配置文件不存在时，新建文件和工程属性对象；
        if (!projectFileObj.exists()) {
            // createNewFile puts an empty file on disk at once; it gets content only when
            // saveToFile writes the root.
            projectFileObj.createNewFile();
            rootJsonObject = new JSONObject();
            projcetJsonObject = new JSONObject();
            rootJsonObject.put("\u5de5\u7a0b\u914d\u7f6e", projcetJsonObject);
        }
        // 已经存在项目工程配置文件时，加载规则项到内存来
        else {
            String text = LayerConfig.readJsonFile(projectFileObj);
            // File text that does not parse throws JSONException here, which saveToFile reports as
            // 1.
            rootJsonObject = new JSONObject(text);
            // 如果没有工程属性，则新建；
            if (rootJsonObject.has("\u5de5\u7a0b\u914d\u7f6e")) {
                projcetJsonObject = rootJsonObject.getJSONObject("\u5de5\u7a0b\u914d\u7f6e");
            } else {
                projcetJsonObject = new JSONObject();
                rootJsonObject.put("\u5de5\u7a0b\u914d\u7f6e", projcetJsonObject);
            }
        }
        // Index 0 is the root and index 1 is the project object nested inside it; saveToFile
        // relies on this order.
        JSONObject[] projectJsons = { rootJsonObject, projcetJsonObject };
        return projectJsons;
    }

    // /////////////////////////////////以下是属性方法/////////////////////////////////////
    // //////////////////////查询功能相关//////////////////////////

    /** 项目——可模糊查询的数据图层名称 */
    private String fuzzyQueryTable;

    /** 获取可模糊查询的数据表名称； */
    public String getFuzzyQueryTable() {
        return fuzzyQueryTable;
    }

    /**
     * 判断指定数据表是否在可查询图层列表中；
     * @param dataSource 数据表；
     * @return true：同名数据表在列表中，其他情况下均为false；
     */
    public boolean containsQueryTableEntry(TableDefinition dataSource) {
        // dataSource must be non-null; the match is by name only, so a different TableDefinition
        // with the same name counts as contained.
        String tableName = dataSource.getName();
        return containsQueryTable(tableName);
    }
    /** 项目——模糊查询提示 */
    private String fuzzyHint;

    /** 项目——模糊查询每页数据量 */
    private String fuzzyPageSize;

    /**
     * 获取模糊查询的分页大小的字符串表示；
     * @return 每一页分页大小的字符串表示形式；
     */
    public String getFuzzyPageSize() {
        return fuzzyPageSize;
    }

    /**
     * 添加查询数据表；在配置文件中已经存在时，不会重复添加；调用外部需要判断返回情况；
     * @param queryTable 图层名称；
     * @return false: 指定图层不存在或已经存在; true:添加到列表中
     */
    public boolean addQueryTable(String queryTable) {
        // Two checks run in order: the name must resolve through DataManager, then it must not
        // already be listed, ignoring case; the object stored is the one DataManager returned.
        TableDefinition tableDef = DataManager.getInstance().getLayerByName(
                queryTable);
        if (tableDef == null) {
            return false;
        }
        if (!containsQueryTable(queryTable)) {
            // 使用原图层建立查询图层；
            queryTables.add(tableDef);
            return true;
        }
        return false;
    }

    /**
     * 获取可查询的图层实例对象列表;
     */
    public List<TableDefinition> getQueryTables() {
        // The live list is returned, so changes made by callers alter this configuration and what
        // saveToFile writes.
        return queryTables;
    }
    /**
     * 添加可查询图层实例对象;
     */
    public void addQueryTableEntry(TableDefinition layerDef) {
        // Unlike addQueryTable, there is no existence or duplicate check, so the same table can
        // end up listed twice.
        queryTables.add(layerDef);
    }
    /**
     * 获得模糊匹配时的提示;
     * @return 模糊查询的提示;
     */
    public String getFuzzyHint() {
        return fuzzyHint;
    }
}
