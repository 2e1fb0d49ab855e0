/*
 * Parses a JSON template with Chinese keys into a template name, dictionary caches keyed by
 * library name, and layer definitions with their fields. parseTemplate fills all three; until then
 * the collection getters return empty collections. Dictionary nodes are numbered through the
 * static offsetId counter, which parseTemplate resets to 0, so ids run on across every tree of one
 * template. The coordinate kind is not read from JSON and stays null until setCoordKind is called.
 */
package app.template;

import android.text.TextUtils;
import android.util.SparseIntArray;

import app.dataset.geometry.GeometryType;
import app.geo.projection.SpatialReference;

import com.draderio.dictcache.DictCache;
import com.draderio.dictcache.DictNode;
import com.draderio.dictcache.DictTree;
import com.draderio.layer.config.DataRowTypes.DbFieldType;
import com.draderio.layer.config.FieldDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 模板文件解析
 */
public class TemplateParser implements DictColumns {


    private String templateName;

    private Map<String, DictCache> dictMap;
    private List<LayerDef> layers;
    private SpatialReference coordKind;

    /**
     * Last node id handed out. Static, so all instances share it, and direct parseDictMap calls
     * continue from its current value.
     */
    private static int offsetId = 0;

    private static DictTree parseDictionary(JSONObject object) throws JSONException {
        // Ids start just past the counter, which advances by the item count up front, so each tree
        // owns a contiguous range.
        int bH = offsetId + 1;
        SparseIntArray offsets = new SparseIntArray();

        String name = object.getString("字典名称");
        JSONArray fields = object.getJSONArray("字典项");
        offsetId += fields.length();

        DictTree dict = new DictTree(name, name);
        for (int i = 0; i < fields.length(); i++) {
            String field = fields.getString(i);
            // Text after the last '#' splits on '-' into two parts; an item without '-' throws
            // ArrayIndexOutOfBoundsException. With n leading '#' marks, code is n-1 and depth n+1,
            // and offsets keeps the newest id per level, so a parent is the latest node one level
            // up (0 if none). Example from offsetId 0: "01-A", "#0101-B", "##010101-C", "#0102-D"
            // get ids 1-4, parents 0,1,2,1 and depths 1,2,3,2.
            int code = field.lastIndexOf("#");
            String[] unitName = field.substring(code + 1).split("-");

            int currentId = bH + i;

            DictNode node = new DictNode(unitName[1], unitName[0], unitName[1], currentId);
            if (code == -1) {
                // A top-level item clears the remembered ids, so a later child never attaches to a
                // node from an earlier branch.
                offsets = new SparseIntArray();
                offsets.put(0, currentId);
                node.parentId = 0;
            } else {
                offsets.put(code + 1, currentId);
                node.parentId = offsets.get(code);
            }
            node.baseDepth = code + 2;

            dict.addNode(node);
        }

        return dict;
    }

    public boolean parseTemplate(JSONObject template) throws JSONException {
        // Resetting the counter and layer list makes a repeated parse start fresh. Dictionaries
        // are parsed before layers, and the result is true whenever no JSONException is thrown.
        offsetId = 0;
        layers = new ArrayList<>();

        templateName = template.getString("模板名称");
        dictMap = parseDictMap(template);

        JSONArray layerList = template.getJSONArray("图层");
        for (int i = 0; i < layerList.length(); i++) {
            JSONObject layerDescription = layerList.getJSONObject(i);
            LayerDef layer = parseLayer(layerDescription);
            layer.setFields(parseFields(layerDescription.getJSONArray("字段"), layer.getName()));
            layers.add(layer);
        }

        return true;
    }

    public Map<String, DictCache> getDictMap() {
        // Created lazily, so a call before parseTemplate gets an empty map instead of null;
        // getLayers does the same for layers.
        if (null == dictMap) {
            dictMap = new HashMap<>();
        }
        return dictMap;
    }

    public List<LayerDef> getLayers() {
        if (null == layers) {
            layers = new ArrayList<>();
        }
        return layers;
    }

    private LayerDef parseLayer(JSONObject jsonObject) throws JSONException {
        String layerName = jsonObject.getString("图层名称");
        String layerAlias = jsonObject.getString("图层别名");
        String layerPrefix = jsonObject.getString("图层类型");
        String coordKind = jsonObject.getString("坐标系统");
        // Unrecognised layer type text keeps this multipolygon default; the point type gives
        // single Point while the line type gives MultiPolyline.
        GeometryType geometryType = GeometryType.GeometryTypeMultiPolygon;
        switch (layerPrefix) {
            case "点图层":
                geometryType = GeometryType.GeometryTypePoint;
                break;
            case "线图层":
                geometryType = GeometryType.GeometryTypeMultiPolyline;
                break;
            case "面图层":
                geometryType = GeometryType.GeometryTypeMultiPolygon;
                break;
        }

        LayerDef layer = new LayerDef(layerName,
                layerAlias, SpatialReference.fromCode(Integer.parseInt(coordKind)),
                geometryType);

        return layer;
    }

    /**
     * Libraries are keyed by name, so a repeated name keeps only the last one.
     */
    public static Map<String, DictCache> parseDictMap(JSONObject template) throws JSONException {
        Map<String, DictCache> dictCacheMap = new HashMap<>();

        JSONArray fieldDicts = template.getJSONArray("字典");
        for (int i = 0; i < fieldDicts.length(); i++) {
            JSONObject dictObj = fieldDicts.getJSONObject(i);

            JSONArray dictTable = dictObj.getJSONArray("字典库");
            DictCache dictCache = parseDictList(dictTable);
            dictCacheMap.put(dictObj.getString("字典库名"), dictCache);
        }

        return dictCacheMap;
    }

    public SpatialReference getCoordKind() {
        return coordKind;
    }

    public void setCoordKind(SpatialReference coordKind) {
        this.coordKind = coordKind;
    }

    private static DictCache parseDictList(JSONArray dictionaryList) throws JSONException {
        DictCache dictCache = new DictCache();

        for (int k = 0; k < dictionaryList.length(); k++) {
            JSONObject jsonObject = dictionaryList.getJSONObject(k);
            DictTree dictTree = parseDictionary(jsonObject);

            dictCache.putTree(dictTree.getName(), dictTree);
        }

        return dictCache;
    }

    private List<FieldDefinition> parseFields(JSONArray fieldList, String tableName) throws JSONException {
        List<FieldDefinition> fields = new ArrayList<>();

        for (int k = 0; k < fieldList.length(); k++) {
            JSONObject jsonObject = fieldList.getJSONObject(k);
            String fieldName = jsonObject.getString("字段名称");
            String fieldAlias = jsonObject.getString("字段别名");
            String fieldType = jsonObject.getString("字段类型");
            String fieldLength = jsonObject.getString("字段长度");
            String digits = jsonObject.getString("字段小数位");

            // Unknown type text falls back to string; length and decimal digits must be integer
            // strings or Integer.valueOf throws NumberFormatException.
            DbFieldType dbFieldType = DbFieldType.DB_FIELDTYPE_STRING;

            switch (fieldType) {
                case "文本型":
                    dbFieldType = DbFieldType.DB_FIELDTYPE_STRING;
                    break;
                case "整型":
                    dbFieldType = DbFieldType.DB_FIELDTYPE_INTEGER;
                    break;
                case "双精度型":
                    dbFieldType = DbFieldType.DB_FIELDTYPE_DOUBLE;
                    break;
                case "日期型":
                    dbFieldType = DbFieldType.DB_FIELDTYPE_DATE;
                    break;
                case "日期时间":
                    dbFieldType = DbFieldType.DB_FIELDTYPE_DATETIME;
                    break;
            }

            FieldDefinition field = new FieldDefinition();
            field.fieldName = fieldName;
            field.aliasName = fieldAlias;
            field.dbType = dbFieldType;
            field.maxLength = Integer.valueOf(fieldLength);
            field.decimalDigits = Integer.valueOf(digits);
            field.tableName = tableName; // 图层名称
            String dictionaryFieldName = jsonObject.has("字段字典") ? jsonObject.getString("字段字典") : null;
            if (dictionaryFieldName != null) {
                // A link is set only when both parts are non-empty: "A:B" links tree B of library
                // A, "A:B:C" uses A and B, and "A:" splits to one part and leaves the field
                // unlinked.
                String[] splits = dictionaryFieldName.split(":");
                if (splits.length > 1 && !TextUtils.isEmpty(splits[0]) && !TextUtils.isEmpty(splits[1])) {
                    field.dictionaryFlag = true;
                    field.codeTablePk = splits[0];
                    field.note = splits[1];
                }
            }

            fields.add(field);
        }

        return fields;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }
}
