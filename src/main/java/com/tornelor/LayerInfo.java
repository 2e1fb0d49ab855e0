/*
 * Describes one layer or table in a transfer package: source id, type, column definitions, record
 * count and three optional JSON arrays. parse fills it from a JSON object, and toJson writes back
 * under the same keys it reads from, so the two round-trip. Column entries pass through parseField
 * and toFieldType on the way in and through toFieldJson on the way out. A PK_UID_COLUMN column is
 * ensured on parse and dropped on output. filter and zoneCode are only written, never read.
 */
package com.tornelor;

import android.text.TextUtils;

import com.draderio.rules.model.TableMetadata;
import com.tornelor.utils.ColumnType;
import com.tornelor.utils.DataConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图层信息
 *
 */
public class LayerInfo {

    private int recordCount = 0;       // 记录数
    private String name;               // 原始图层名称
    private String type;               // 原始图层类型，包括要素图层、属性表
    private String filter;             // 过滤条件
    private String geometryColumn;     // 几何字段名
    /**
     * toFieldJson replaces a field with this name by GEOMETRY_TYPE, compared case-insensitively.
     * The default matches the name parseField gives an SDE shape column.
     */
    private String geometryName = "Geometry";
    /**
     * parseFields sets this from whether a PK_UID_COLUMN entry appeared in the definition.
     */
    private boolean hasGeometry = false;
    private String alias;              // 图层别名

    /**
     * Null until parse or setFields runs. While it is null, toFieldJson returns null and toJson
     * omits the definition.
     */
    private List<FieldInfo> fields;
    private JSONArray relations;        // 关联关系
    private JSONArray lookups;
    private JSONArray indexes;
    private String sourceId;            // 源版本号
    private String zoneCode;            // 区号

    /**
     * 构造函数
     */
    public LayerInfo() {
    }

    public void setHasGeometry(boolean hasGeometry) {
        this.hasGeometry = hasGeometry;
    }

    public String getType() {
        return type;
    }

    public void setName(String layerName) {
        this.name = layerName;
    }

    public List<FieldInfo> getFields() {
        return fields;
    }

    /**
     * 获取图层名称
     */
    public String getName() {
        return name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getGeometryColumn() {
        return geometryColumn;
    }

    /**
     * 获取图层别名
     */
    public String getAlias() {
        return alias;
    }

    /**
     * 获取图层的关联关系
     */
    public JSONArray getRelations() {
        return relations;
    }

    public boolean hasGeometry() {
        return hasGeometry;
    }

    /**
     * Maps a source type name case-insensitively, for example "int32" to INTEGER and "LONGBLOB" to
     * BLOB. Unknown names give NoDefault, which parseField turns into TEXT.
     */
    private ColumnType toFieldType(String fieldType) {
        if (fieldType.equalsIgnoreCase("INT64")
                || fieldType.equalsIgnoreCase("INT32")) {
            return ColumnType.INTEGER;
        } else if (fieldType.equalsIgnoreCase("DATE")) {
            return ColumnType.DATE;
        } else if (fieldType.equalsIgnoreCase("DATETIME")) {
            return ColumnType.DATETIME;
        } else if (fieldType.equalsIgnoreCase("VARCHAR")
                || fieldType.equalsIgnoreCase("TEXT")) {
            return ColumnType.TEXT;
        } else if (fieldType.equalsIgnoreCase("DOUBLE")) {
            return ColumnType.REAL;
        } else if (fieldType.equalsIgnoreCase("BYTEARRAY")
                || fieldType.equalsIgnoreCase("BLOB")
                || fieldType.equalsIgnoreCase("LONGBLOB")) {
            return ColumnType.BLOB;
        } else {
            return ColumnType.NoDefault;
        }
    }

    public void setFields(List<FieldInfo> fields) {
        this.fields = fields;
    }

    /**
     * 设置图层类型，包括要素图层、属性表
     */
    public void setType(String type) {
        this.type = type;
    }

    public JSONArray getIndexes() {
        return indexes;
    }

    public void setGeometryName(String geometryName) {
        this.geometryName = geometryName;
    }

    /**
     * 设置geometry列信息
     *
     * @param geoColumn 几何列
     */
    public void setGeometryColumn(String geoColumn) {
        this.geometryColumn = geoColumn;
    }

    public JSONArray getLookups() {
        return lookups;
    }

    /**
     * 获取图层记录数
     */
    public int getRecordCount() {
        return recordCount;
    }

    public void setIndexes(JSONArray indexes) {
        this.indexes = indexes;
    }

    public void setLookups(JSONArray lookups) {
        this.lookups = lookups;
    }

    public void setRelations(JSONArray relation) {
        this.relations = relation;
    }

    /**
     * 解析json对象中的字段信息
     *
     * @param jDefine json对象
     */
    private boolean parseFields(JSONObject jDefine) throws JSONException {
        // getJSONArray throws JSONException when the key is absent, so a missing definition ends
        // up in parse's handler.
        JSONArray jdef = jDefine.getJSONArray(DataConstants.DEFINE_KEY);
        if (jdef == null) {
            return false;
        }
        // Each call replaces the list and recomputes hasGeometry from scratch.
        fields = new ArrayList<>();
        hasGeometry = false;
        for (int i = 0; i < jdef.length(); i++) {
            JSONArray jValue = jdef.getJSONArray(i);
            FieldInfo fi = new FieldInfo();
            parseField(fi, jValue);
            if (fi.fieldName.equalsIgnoreCase(DataConstants.PK_UID_COLUMN)) {
                hasGeometry = true;
            }
            fields.add(fi);
        }
        // Without a PK_UID_COLUMN entry, an INTEGER one with length and decimals 0 is inserted at
        // index 0, so every parsed list contains that column.
        if (!hasGeometry){
            FieldInfo fieldInfo = new FieldInfo();
            fieldInfo.fieldName = DataConstants.PK_UID_COLUMN;
            fieldInfo.fieldType = ColumnType.INTEGER;
            fields.add(0,fieldInfo);
        }


        return true;
    }

    /**
     * 设置记录数
     */
    public void setZoneCode(String zoneCode) {
        this.zoneCode = zoneCode;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    /**
     * 设置过滤条件
     */
    public void setFilter(String query) {
        this.filter = query;
    }

    /***
     * 通过json对象解析图层属性
     */
    public void parse(JSONObject dataObj) {
        // A null object leaves every field as it was.
        if (dataObj == null) {
            return;
        }
        try {
            // These four keys are required. A missing one throws JSONException, which is only
            // printed, so fields assigned before it keep their new values and the rest stay
            // unchanged.
            this.sourceId = dataObj.getString(DataConstants.VERSION_KEY);
            this.type = dataObj.getString(DataConstants.DATA_NAME_KEY);
            // Three source type names are rewritten to local names, compared case-insensitively;
            // any other type is kept as given.
            if (this.type.equalsIgnoreCase(DataConstants.DATAREG_TABLE_FS)){
                this.type = DataConstants.DATAREG_TABLE_FL;
            }else if (this.type.equalsIgnoreCase(DataConstants.DATA_TABLE_FS)){
                this.type = DataConstants.TABLE_TABLE_FL;
            }else if(this.type.equalsIgnoreCase(DataConstants.DATATABLE_METADATA_FS)){
                this.type = TableMetadata.TABLE_NAME;
            }
            this.geometryColumn = dataObj.getString(DataConstants.TABLE_NAME_KEY);
            this.alias = dataObj.getString(DataConstants.TABLE_TYPE_KEY);

            try {
                // The record count is read as text from the SRID_KEY entry. For example, "120"
                // gives 120, while an empty, missing or non-numeric value keeps the current count.
                String strCnt = dataObj.getString(DataConstants.SRID_KEY);
                if (!strCnt.isEmpty()) {
                    this.recordCount = Integer.parseInt(strCnt);
                }
            } catch (Exception ex) {
                // 记录数缺失或无效时保持原值
            }
            try {
                // Each optional array becomes null when it is absent or not an array, and toJson
                // writes an empty array in its place.
                this.lookups = dataObj.getJSONArray(DataConstants.INSERT_RECORD_KEY);
            } catch (Exception errj) {
                this.lookups = null;
            }
            try {
                this.indexes = dataObj.getJSONArray(DataConstants.DELETE_RECORD_KEY);
            } catch (Exception errj) {
                this.indexes = null;
            }
            try {
                this.relations = dataObj.getJSONArray(DataConstants.UPDATE_RECORD_KEY);
            } catch (Exception errj) {
                this.relations = null;
            }
            // Runs last, after the scalar fields are set. A non-numeric length or decimals value
            // throws NumberFormatException from parseField, which is not caught here and leaves
            // parse.
            parseFields(dataObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将图表字段转json对象
     */
    private JSONArray toFieldJson(boolean filterPK) {
        // Each field becomes [name, ColumnType, length, decimals], with both numbers as strings.
        // For example, a REAL column SHAPE_LEN of 18 and 6 gives [SHAPE_LEN, REAL, "18", "6"].
        JSONArray jAry = new JSONArray();
        if (this.fields == null) {
            return null;
        }
        for (FieldInfo fi : this.fields) {
            // When filterPK is set, a field is skipped if its upper-cased name equals
            // PK_UID_COLUMN.
            if (fi.fieldName.toUpperCase().equals(DataConstants.PK_UID_COLUMN) && filterPK) {
                continue;
            }
            JSONArray dataArr = new JSONArray();
            if (this.geometryName.equalsIgnoreCase(fi.fieldName)) {
                dataArr.put(DataConstants.GEOMETRY_TYPE);
            } else {
                dataArr.put(fi.fieldName);
            }
            dataArr.put(fi.fieldType);
            dataArr.put("" + fi.length);
            dataArr.put("" + fi.decimals);
            jAry.put(dataArr);
        }
        return jAry;
    }

    /**
     * 解析字段信息
     */
    private FieldInfo parseField(FieldInfo fi, JSONArray param) throws JSONException {
        // Expects at least four string entries: name, type, length and decimals. An SDE shape
        // expression is renamed to "Geometry" so that toFieldJson recognises it through
        // geometryName. Other names are trimmed.
        if (param.getString(0).equalsIgnoreCase("SDE.ST_ASBINARY(SHAPE)")){
            fi.fieldName = "Geometry";
        }else
            fi.fieldName = param.getString(0).trim();
        fi.fieldType = toFieldType(param.getString(1));
        if (fi.fieldType == ColumnType.NoDefault) {
            fi.fieldType = ColumnType.TEXT;
        }
        // Empty length or decimals become 0, so ["ID","INT32","",""] gives an INTEGER field with 0
        // and 0.
        if (TextUtils.isEmpty(param.getString(2))) {
            fi.length = 0;
        } else {
            fi.length = Integer.parseInt(param.getString(2));
        }

        if (TextUtils.isEmpty(param.getString(3))) {
            fi.decimals = 0;
        } else {
            fi.decimals = Integer.parseInt(param.getString(3));
        }
        return fi;
    }

    /**
     * 将图层转json对象
     */
    public JSONObject toJson() {
        // Writes the keys parse reads, plus CODE_KEY and ZONE_CODE_KEY only when filter or
        // zoneCode is non-empty. A JSONException is printed and the object built so far is
        // returned.
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put(DataConstants.VERSION_KEY, this.sourceId);
            dataObj.put(DataConstants.DATA_NAME_KEY, this.type);
            dataObj.put(DataConstants.TABLE_NAME_KEY, this.geometryColumn);
            dataObj.put(DataConstants.TABLE_TYPE_KEY, this.alias);
            dataObj.put(DataConstants.SRID_KEY, "" + this.recordCount);
            if (!TextUtils.isEmpty(this.filter)) {
                dataObj.put(DataConstants.CODE_KEY, this.filter);
            }
            if (!TextUtils.isEmpty(this.zoneCode)) {
                dataObj.put(DataConstants.ZONE_CODE_KEY, this.zoneCode);
            }
            // The key column is left out here; parse adds it back when this JSON is read again.
            JSONArray fieldArr = toFieldJson(true);
            if (null != fieldArr) {
                dataObj.put(DataConstants.DEFINE_KEY, fieldArr);
            }

            if (this.lookups == null) {
                dataObj.put(DataConstants.INSERT_RECORD_KEY, new JSONArray());
            } else {
                dataObj.put(DataConstants.INSERT_RECORD_KEY, this.lookups);
            }
            if (this.indexes == null) {
                dataObj.put(DataConstants.DELETE_RECORD_KEY, new JSONArray());
            } else {
                dataObj.put(DataConstants.DELETE_RECORD_KEY, this.indexes);
            }
            if (this.relations == null) {
                dataObj.put(DataConstants.UPDATE_RECORD_KEY, new JSONArray());
            } else {
                dataObj.put(DataConstants.UPDATE_RECORD_KEY, this.relations);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return dataObj;
    }

}
