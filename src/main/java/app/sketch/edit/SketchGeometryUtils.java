/*
 * Relates a drawn sketch geometry to the features of a FeatureLayer and computes length and area
 * field values for a record. The query methods share one pattern: an envelope query on the layer
 * source gives candidates, a SpatialOperations test narrows them, the cursor is closed, and record
 * lookups then run an id filter on the layer's TableDefinition. Measurement runs
 * refreshAreaValues, formatAreaRow, buildAreaReport for raw values chosen by the table's length
 * and area ColumnMapping, formatMeasure and formatLengthValue for unit and decimal formatting,
 * then applyAreaFields to write into the DataRow. All methods are static and the class holds no
 * state.
 */
package app.sketch.edit;

import android.text.TextUtils;

import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.LayerConfig;
import com.draderio.layer.config.TableDefinition;
import com.draderio.rules.model.ColumnMapping;

import app.dataset.geometry.Envelope;
import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.GeometryType;
import app.dataset.geometry.MultiLinePathGeometry;
import app.dataset.geometry.MultiPolygonGeometry;
import app.dataset.geometry.PathGeometry;
import app.dataset.geometry.PolygonGeometry;
import app.geo.projection.SpatialReference;
import app.geo.projection.UtmZone;
import app.map.geometry.SpatialOperations;
import app.gis.layer.Feature;
import app.gis.layer.FeatureCursor;
import app.gis.layer.Layer;
import app.gis.layer.QueryParams;
import app.layer.render.FeatureLayer;

import app.util.CoordinateFormat;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * 存放绘制过程中使用的成方法
 * {@link #queryIntersectedFeatures}-查询当前图层于当前几何有相交关系的要素对应的DataRow列表
 * {@link #formatAreaByUnit}-格式化面积或长度的值
 */
public class SketchGeometryUtils {

    /**
     * 检查绘制的几何和图层图形覆盖的内容结果是否一致。
     * @param rows 图层和几何相交的内容
     * @return 面状几何合并后为单个多边形时返回true；线状几何依次求交后为单条线时返回true；否则返回false
     */
    public static boolean checkOverlapResult(List<DataRow> rows) {
        // rows must hold at least one entry, because get(0) below picks the branch; each row's
        // value object must be a SpatialGeometry or the cast fails.
        List<SpatialGeometry> arrayList = new ArrayList<SpatialGeometry>();
        for (DataRow dataRow : rows) {
            arrayList.add((SpatialGeometry)dataRow.getValueObject());
        }
        SpatialGeometry result = arrayList.get(0);
        // The type of the first geometry alone decides the branch: polygons are unioned together,
        // anything else is intersected pairwise. Example: two adjacent squares union into one
        // PolygonGeometry, or into a MultiPolygonGeometry with one polygon, and the result is
        // true; two separated squares give two polygons and false.
        if (result instanceof MultiPolygonGeometry || result instanceof PolygonGeometry){
            SpatialGeometry gRight = SpatialOperations.unionAll(arrayList);
            if (gRight instanceof MultiPolygonGeometry) {
                MultiPolygonGeometry multiPolygonGeometry = (MultiPolygonGeometry) gRight;
                return multiPolygonGeometry.getPolygonCount() == 1;
            }else if (gRight instanceof PolygonGeometry){
                return true;
            }
            return  false;
        } else{
            int nCount = arrayList.size();
            // Each pass keeps only the first part of the intersection of the running result with
            // the next geometry; when the last pass is empty, result is null and the method
            // returns false.
            for (int i=1; i< nCount; i++){
                List<SpatialGeometry> common = SpatialOperations.intersection(result, arrayList.get(i));
                result = common.isEmpty() ? null : common.get(0);
            }
            // A single-line result counts as consistent: either a MultiLinePathGeometry with
            // exactly one part or a plain PathGeometry.
            if (result instanceof  MultiLinePathGeometry){
                MultiLinePathGeometry lineString = (MultiLinePathGeometry) result;
                return lineString.getPartCount() == 1;
            }
            if (result instanceof PathGeometry){
                return true;
            }
        }
        return false;
    }
    /**
     * 查询指定图层和几何对象相交的要素（几何有交集）
     * @param layer 进行选择的图层
     * @param geo 被选择的几何
     * @return 返回相交的要素列表，没有则返回null
     */
    public static List<DataRow> queryIntersectedFeatures(FeatureLayer layer, SpatialGeometry geo) {

        // Works in two stages: the envelope query gives candidate features, the exact intersects
        // test narrows them, and the ids of the survivors are used to fetch full attribute rows
        // from the dataset.
        Layer fLayer = layer.getSource();
        TableDefinition dataSet = layer.getDataset();
        Envelope area = geo.toGeometryData();
        QueryParams qp = new QueryParams("", "", area, -1.0);
        FeatureCursor cursor = fLayer.query(qp, null);
        if (cursor == null) {
            return null;
        }


        Feature curOldObj = cursor.nextFeature();
        // Builds a filter such as pk_uid in(7,9) for features 7 and 9; ids are appended as text
        // without quotes.
        StringBuilder oids = new StringBuilder("pk_uid in(");
        while (curOldObj != null) {
            String oid = curOldObj.getId();
            //判断旧图斑与待删除图斑是否相交
            if (SpatialOperations.intersects(geo, curOldObj.getGeometry())) {
                oids.append(oid).append(",");
            }
            curOldObj = cursor.nextFeature();
        }

        // 去除oids的最后一个逗号并添加")"
        if (oids.charAt(oids.length() - 1) == ',') {
            // Only a trailing comma is removed; with no matches the text still ends in "(" and is
            // left as is.
            oids.deleteCharAt(oids.length() - 1);
        }
        oids.append(")");
        cursor.close();
        DataRowSet latestOldAttrSet = dataSet.queryWhere("*", oids.toString());
        // Null when the attribute query fails, otherwise its row list, which may be empty.
        return latestOldAttrSet != null? latestOldAttrSet.getRows(): null;
    }

    /**
     * 在指定的图层中，查询与当前几何体相交（部分覆盖或者包含它）的每个图斑对应的记录
     * @param targetLayer 目标图层
     * @param geometry 图形对象
     * @return 与当前几何体相交的图层要素对应的数据库记录
     */
    public static List<DataRow> queryCoveredFeatures(FeatureLayer targetLayer, SpatialGeometry geometry) {
        // Same pipeline as queryIntersectedFeatures, but a feature also passes when it contains
        // the geometry, tested with the feature as first argument.
        Layer fLayer = targetLayer.getSource();
        TableDefinition myTable = targetLayer.getDataset();
        Envelope qeo = geometry.toGeometryData();
        QueryParams qp = new QueryParams("", "", qeo, -1.0);
        FeatureCursor fCursor = fLayer.query(qp, null);
        //查询失败则返回null
        if (fCursor == null) {
            return null;
        }
        Feature fea = fCursor.nextFeature();
        // Same filter shape as queryIntersectedFeatures; when nothing is collected the list stays
        // empty, "pk_uid in()", which matches no rows.
        StringBuilder useIds = new StringBuilder();
        useIds.append("pk_uid in");
        useIds.append("(");
        while (fea != null) {
            String geoID = fea.getId();
            SpatialGeometry oldGe = fea.getGeometry();
            //记录与当前几何体相交的每个图斑（部分覆盖或者包含它）
            if (SpatialOperations.intersects(oldGe, geometry)) {
                useIds.append(geoID).append(",");
            } else if(SpatialOperations.contains(oldGe, geometry)){
                useIds.append(geoID).append(",");
            }
            fea = fCursor.nextFeature();
        }
        // 去除oids的最后一个逗号并添加")"
        if (useIds.charAt(useIds.length() - 1) == ',') {
            useIds.deleteCharAt(useIds.length() - 1);
        }
        useIds.append(")");
        fCursor.close();
        DataRowSet ds = myTable.queryWhere("*", useIds.toString());
        // Null when the attribute query fails, otherwise the rows for every collected id.
        return ds != null? ds.getRows(): null;
    }
    /**
     * 查找与geo相交或被其包含的要素
     * @param layer 要素所在的图层
     * @param geo 被参照的几何
     * @return 与geo相交的要素列表，查询失败时返回空列表
     */
    public static List<Feature> findOverlappingFeatures(FeatureLayer layer, SpatialGeometry geo) {
        // Unlike the id-based queries, a failed query yields an empty list rather than null.
        List<Feature> validFeatures = new ArrayList<Feature>();
        QueryParams qp = new QueryParams("", "", geo.toGeometryData(), -1.0);
        FeatureCursor cursor = layer.getSource().query(qp, null);
        if(cursor == null){
            return validFeatures;
        }
        Feature feat = cursor.nextFeature();
        while (feat != null) {
            SpatialGeometry old = feat.getGeometry();
            // The feature is kept if either test holds; the whole Feature is returned rather than
            // its row.
            if (SpatialOperations.contains(old, geo)||SpatialOperations.intersects(old, geo)) {
                validFeatures.add(feat);
            }
            feat = cursor.nextFeature();
        }
        cursor.close();
        return validFeatures;
    }
    /**
     * 查找geo交叉区域最大的邻接要素对应的数据行
     * @param layer 参考图层
     * @param geo 被参考的几何
     * @return  geo交叉区域最大的要素对应的数据行
     */
    public static DataRow findFeatureRecord(FeatureLayer layer, SpatialGeometry geo){
        // The choice is made by findMaxOverlapFeature, then that one feature's row is loaded; the
        // id is quoted, as PK_UID='12', unlike the unquoted in-list filters.
        Feature maxOver = findMaxOverlapFeature(layer, geo);
        DataRow dataRow = null;
        if(maxOver!=null){
            DataRowSet ds=layer.getDataset().queryWhere("*","PK_UID='"+maxOver.getId()+"'");
            // Null is returned when no feature overlaps or the row lookup fails or is empty; only
            // the first returned row is used.
            if(ds!=null&&ds.getRowCount()>0){
                dataRow=ds.getRow(0);
            }
        }
        return dataRow;
    }
    /**
     * 查找geo交叉区域最大的邻接要素
     * @param layer 参考图层
     * @param geo 被参考的几何
     * @return  geo交叉区域最大的要素
     */
    public static Feature findMaxOverlapFeature(FeatureLayer layer, SpatialGeometry geo) {
        // Starting at -1 means the first candidate always wins, even when its overlap area is 0,
        // so the result is null only when no feature overlaps.
        double area=-1;
        Feature mapFeature=null;
        List<SpatialGeometry> others=null;
        List<Feature> validFeatures=findOverlappingFeatures(layer, geo);
        for (Feature otherFe : validFeatures) {
            // The area measured is the region each feature shares with geo. The feature with the
            // largest shared area is chosen.
            others=SpatialOperations.intersection(otherFe.getGeometry(), geo);
            double sumArea=0.0;
            SpatialGeometry temp=null;
            // Only polygon parts add area, measured with UtmZone.ZoneType3; other parts of the
            // intersection add nothing. Example: shared areas of 30 and 50 pick the second
            // feature.
            for (int i = 0; i < others.size(); i++) {
                temp=others.get(i);
                if(temp instanceof PolygonGeometry){
                    sumArea+=((PolygonGeometry) temp).getArea(UtmZone.ZoneType3);
                }else if(temp instanceof MultiPolygonGeometry){
                    sumArea+=((MultiPolygonGeometry) temp).getArea(UtmZone.ZoneType3);
                }
            }
            // Strict greater-than keeps the earliest feature when two overlap areas are equal.
            if(sumArea>area){
                mapFeature=otherFe;
                area=sumArea;
            }
        }
        return mapFeature;
    }
    /**
     * 查询与当前几何相邻的几何集合，查询条件是相邻或者包含，排除条件是自己。
     * @param layer 图层
     * @param geo 几何对象
     * @param Geometries 用于收集相邻几何的集合，如果为null函数直接返回false
     * @param PK_UIDS 收集相邻的几何主键，如果为null函数直接返回false
     * @param refixPKUID 要排除的主键
     * @return  如果找到相邻几何返回true否则为false
     */
    public static boolean collectNeighbors(FeatureLayer layer, SpatialGeometry geo, List<SpatialGeometry> Geometries
            , List<Integer> PK_UIDS, int refixPKUID) {
        // Both output lists must be non-null; they are appended to, not cleared, so entries
        // already present also make the return value true.
        if(PK_UIDS == null || Geometries == null ){
            return false;
        }
        Layer fLayer = layer.getSource();
        Envelope qeo = geo.toGeometryData();
        QueryParams qp = new QueryParams("", "", qeo, -1.0);
        FeatureCursor fCursor = fLayer.query(qp, null);
        //查询失败则返回false
        if (fCursor == null) {
            return false;
        }

        Feature fea = fCursor.nextFeature();

        while (fea != null) {
            // Feature ids must parse as int; a non-numeric id throws NumberFormatException.
            int PK_UID = Integer.parseInt(fea.getId());
            if (PK_UID == refixPKUID) {// 排除自己
                fea = fCursor.nextFeature();
                continue;
            }
            SpatialGeometry old = fea.getGeometry();
            boolean pass = false;
            //包含或相交均视为相邻
            if (SpatialOperations.contains(old, geo) || SpatialOperations.intersects(geo, old)) {
                pass = true;
            }
            if (pass) {
                // Geometry and id are added together, so entries added here share the same index
                // in both lists.
                Geometries.add(old);
                PK_UIDS.add(PK_UID);
            }
            fea = fCursor.nextFeature();
        }
        fCursor.close();
        return !Geometries.isEmpty();
    }
    /**
     * 构造几何在指定的图层里所在的位置时候没有与旧图斑相邻或包含关系
     * @param geoObj 待检测的几何
     * @param layer 图层
     */
    public static boolean isClearOfNeighbors(SpatialGeometry geoObj, FeatureLayer layer) {
        // Passing -1 as the excluded id skips no feature unless one has id -1; the collected ids
        // are discarded. The result is true only when no collected neighbour intersects geoObj.
        List<SpatialGeometry> geometries = new ArrayList<SpatialGeometry>();
        collectNeighbors(layer, geoObj, geometries, new ArrayList<Integer>(), -1);
        return isDisjointFromAll(geoObj, geometries);
    }
    /**
     * 更新数据集dataRow的面积和长度字段的值
     * @param dataSet 数据集
     * @param dataRow 记录
     */
    public static void refreshAreaValues(TableDefinition dataSet, DataRow dataRow) {
        // formatAreaRow computes and formats, applyAreaFields writes; only non-empty field names
        // lead to writes.
        String[] objStrings = formatAreaRow(dataSet, dataRow);
        applyAreaFields(dataRow, objStrings);
    }
    /**
     * 是否自动添加面积和长度
     * @param dataSet 数据集
     * @return 返回天添加面积好长度的设置。true为自动设置面积和长度。false不自动设置。
     */
    public static boolean isAutoCalcEnabled(TableDefinition dataSet){
        LayerConfig tabInfo = dataSet.getTableInfo();
        // True only when table info exists and its getDisableTopology value equals "1" ignoring
        // case; a missing table info gives false.
        return tabInfo != null && tabInfo.getDisableTopology().equalsIgnoreCase("1");
    }
    /**
     * 构造绘制像阔内更新几何对应记录的长度和面积的表
     * @param dataSet 记录来自的数据集
     * @param dataRow 记录
     * @return 第一行依次为长度字段名、长度值、面积字段名、面积值；第二行依次为长度字段单位、面积字段单位。
     */
    public static String[][] buildAreaReport(TableDefinition dataSet, DataRow dataRow) {
        double areaVal, lengthVal;
        // The row's value object must be a SpatialGeometry; the same object is measured for both
        // length and area.
        SpatialGeometry geoObj = (SpatialGeometry) dataRow.getValueObject();
        LayerConfig tabInfo = dataSet.getTableInfo();
        // tabInfo must be non-null here, since getAreaConfig is called on it directly.
        ColumnMapping display = tabInfo.getAreaConfig();
        String areaName = "";
        String areaFormat = "";
        boolean addAreaVal = false;
        if (display != null) {
            areaName = display.getFieldName();// 面积字段名
            areaFormat = display.getDisplayName();// 面积字段单位
            // Area is computed only when the mapping is complete and the named field exists in the
            // dataset; otherwise it stays 0.0 while name and unit are still reported.
            if (display.isComplete() && dataSet.findField(areaName) != null) {
                addAreaVal = true;
            }
        }
        // The area mapping's table name selects the measuring method and its format name holds the
        // zone or coordinate-system number, both passed to computeAreaValue.
        areaVal = addAreaVal ? computeAreaValue(geoObj, display.getTableName(), display.getFormatName(), areaFormat) : 0.0;// 面积
        ColumnMapping analOne = tabInfo.getLengthConfig();
        String lengthName = analOne.getFieldName();// 长度字段名
        String lengthFormat = analOne.getDisplayName();// 长度字段单位
        boolean addLengthVal = false;
        if (analOne.isComplete() && dataSet.findField(lengthName) != null) {
            addLengthVal = true;
        }
        // Length type "2", "3" or "5" measures directly in the zone given by the format name; any
        // other type reprojects to the reference from resolveFieldPrecision and measures there.
        boolean coorType = isCoordinateType(analOne.getTableName());
        // The four cases differ only in their casts; any other geometry type gets length 0.0.
        switch (geoObj.getGeometryType()) {
            case GeometryTypeMultiPolygon: {
                MultiPolygonGeometry surface = (MultiPolygonGeometry) geoObj;
                if (addLengthVal) {
                    if (coorType) {
                        lengthVal = surface.getLength(parseZoneType(analOne.getFormatName()));
                    } else {
                        SpatialGeometry geom = convertGeometry(geoObj, SpatialReference.fromCode(resolveFieldPrecision(geoObj, analOne)));
                        lengthVal = ((MultiPolygonGeometry) geom).getLength();
                    }
                } else {
                    lengthVal = 0.0;
                }
                break;
            }
            case GeometryTypePolygon: {
                PolygonGeometry surface = (PolygonGeometry) geoObj;
                if (addLengthVal) {
                    if (coorType) {
                        lengthVal = surface.getLength(parseZoneType(analOne.getFormatName()));
                    } else {
                        SpatialGeometry geom = convertGeometry(geoObj, SpatialReference.fromCode(resolveFieldPrecision(geoObj, analOne)));
                        lengthVal = ((PolygonGeometry) geom).getLength();
                    }
                } else {
                    lengthVal = 0.0;
                }
                break;
            }
            case GeometryTypePolyline: {
                PathGeometry surface = (PathGeometry) geoObj;
                if (addLengthVal) {
                    if (coorType) {
                        lengthVal = surface.getLength(parseZoneType(analOne.getFormatName()));
                    } else {
                        SpatialGeometry geom = convertGeometry(geoObj, SpatialReference.fromCode(resolveFieldPrecision(geoObj, analOne)));
                        lengthVal = ((PathGeometry) geom).getLength();
                    }
                } else {
                    lengthVal = 0.0;
                }
                break;
            }
            case GeometryTypeMultiPolyline: {
                MultiLinePathGeometry surface = (MultiLinePathGeometry) geoObj;
                if (addLengthVal) {
                    if (coorType) {
                        lengthVal = surface.getLength(parseZoneType(analOne.getFormatName()));
                    } else {
                        SpatialGeometry geom = convertGeometry(geoObj, SpatialReference.fromCode(resolveFieldPrecision(geoObj, analOne)));
                        lengthVal = ((MultiLinePathGeometry) geom).getLength();
                    }
                } else {
                    lengthVal = 0.0;
                }
                break;
            }
            default:
                lengthVal = 0.0;
                break;
        }
        // Values are written with String.valueOf, so 12.5 becomes "12.5"; formatAreaRow parses
        // them back with Double.valueOf.
        return new String[][]{{lengthName, String.valueOf(lengthVal),areaName,String.valueOf(areaVal)},{lengthFormat,areaFormat}};
    }
    /**
     * 查找与当前几何相交的第一个图层要素对应的数据库记录
     * @param targetLayer 目标图层
     * @param geometry 图形对象
     * @return 与当前几何相交的图层要素对应的数据库记录
     */
    public static DataRow findCoveringRecord(FeatureLayer targetLayer, SpatialGeometry geometry) {
        // Stops at the first intersecting feature in cursor order, so with several overlaps the
        // result depends on that order, not on overlap size as in findFeatureRecord.
        Envelope area = geometry.toGeometryData();
        QueryParams qp = new QueryParams("", "", area, -1.0);
        FeatureCursor fc = targetLayer.getSource().query(qp, null);
        if(fc==null){
            return null;
        }
        Feature fea = null;
        Feature tmp = fc.nextFeature();
        // 查找要素
        while (tmp != null) {
            SpatialGeometry oldG = tmp.getGeometry();
            if (SpatialOperations.intersects(oldG, geometry)) {
                fea = tmp;
                break;
            }
            tmp=fc.nextFeature();
        }
        fc.close();
        DataRow dr=null;
        // 查询要素对应的记录
        if(fea!=null){
            // Quoted PK_UID filter as in findFeatureRecord; null when nothing intersects or the
            // lookup yields no rows.
            DataRowSet ds=targetLayer.getDataset().queryWhere("*","PK_UID='"+fea.getId()+"'");
            if(ds!=null&&ds.getRowCount()>0){
                dr=ds.getRow(0);
            }
        }
        return dr;
    }
    /**
     * 几何对象geometry是否与列表g2的所有几何都不相交
     * @param geometry 待检测的几何
     * @param g2 用于与geometry进行相交检测的几何
     */
    public static boolean isDisjointFromAll(SpatialGeometry geometry, List<SpatialGeometry> g2) {
        // A null or empty list counts as disjoint and returns true.
        if(g2==null||g2.isEmpty()){
            return true;
        }
        for (SpatialGeometry temp : g2) {
            // Returns false at the first intersecting geometry without testing the rest.
            if (SpatialOperations.intersects(temp, geometry))
                return false;
        }
        return true;
    }
    /**
     * 获取面积字段名的列表
     * @param dsTable 面积字段所属的数据集
     * @return 面积字段名的列表
     */
    static public List<String> getAreaFieldNames(TableDefinition dsTable) {
        // Without table info an empty list is returned; otherwise the list from getTopologyLayers
        // is returned as is.
        List<String> colNames = new ArrayList<String>();
        LayerConfig tableInfo = dsTable.getTableInfo();
        if (tableInfo != null)
            colNames = tableInfo.getTopologyLayers();
        return colNames;
    }
    /**
     * 将当前几何和指定的几何图层里邻域合并
     * @param g1 原始几何
     * @param fl 对应的拓扑图层
     * @return 合并后的几何
     */
    public static SpatialGeometry mergeNeighbors(SpatialGeometry g1, FeatureLayer fl) {
        // Returns null only for a null input, and g1 itself when the query fails or yields no
        // feature geometry.
        if(g1==null){
            return null;
        }
        Layer neighLayer = fl.getSource();
        Envelope qeo = g1.toGeometryData();
        QueryParams qp = new QueryParams("", "", qeo, -1.0);
        FeatureCursor fCursor = neighLayer.query(qp, null);
        SpatialGeometry temGe = null;
        if (fCursor == null) {
            return g1;
        }
        Feature neigFea = fCursor.nextFeature();
        List<SpatialGeometry> others = new ArrayList<SpatialGeometry>();
        List<SpatialGeometry> geometries = new ArrayList<SpatialGeometry>();
        geometries.add(g1);
        // Every feature from the envelope query is collected with no exact intersects test;
        // features without a geometry are skipped.
        while (neigFea != null) {
            temGe = neigFea.getGeometry();
            if (temGe == null) {
                neigFea = fCursor.nextFeature();
                continue;
            }
            others.add(temGe);
            neigFea = fCursor.nextFeature();
        }
        fCursor.close();
        if (others.size() > 0) {
            // unionAcross receives a single-element list holding g1 and the list of all collected
            // geometries.
            g1 = SpatialOperations.unionAcross(geometries, others);
        }
        return g1;
    }
    // 判断是否为坐标长度类型
    private static boolean isCoordinateType(String obj) {
        // Codes "2", "3" and "5" select a direct zone-based measure; every other string, including
        // "1", gives false. A null argument throws NullPointerException from the string switch.
        switch (obj) {
            case "2":
            case "3":
            case "5":
                return true;
        }
        return false;
    }
    /**
     * 根据长度单位和长度值构造对应的字符串
     * @param uint 长度单位
     * @param value 长度数值
     * @param tabDef 长度字段对应的表信息（查询长度字段小数点位数）
     * @return 返回构造成功的长度字符串，单位不支持时返回null
     */
    static public String formatMeasure(String uint,double value,TableDefinition tabDef){
        String retStr = null;
        // Decimals come from the length mapping's index; exactly -1 means use the field's
        // decimalDigits, or 2 when the field is missing, and any other value is used as given.
        ColumnMapping display = tabDef.getTableInfo().getLengthConfig();
        String fieldName = display.getFieldName();
        int decimal  = display.getIndex();
        if (decimal==-1) {// 默认小数点位数为两位
            FieldDefinition fd = tabDef.findField(fieldName);
            if (fd != null)
                decimal = fd.decimalDigits;
            else
                decimal=2;
        }
        // Unit "米" formats the value as given and "公里" divides by 1000, so 2500 becomes 2.5 before
        // formatting; any other unit leaves the result null.
        switch (uint){
            case "米":
                retStr = CoordinateFormat.formatNumber(value, decimal, false);
                break;
            case "公里":
                NumberFormat nfFormat = NumberFormat.getInstance();
                nfFormat.setGroupingUsed(false);
                double newValue=value/1000;
                retStr=CoordinateFormat.formatNumber(newValue, decimal, false);
                break;
        }
        return retStr;
    }

    /**
     * 获取指定图层的定义设置中的对应地图实例。
     * @param curLayer 图层
     * @param map 与curLayer同时放置在地图中的地图控件
     * @return 返回curLayer对应的地图实例，没有设置或者没有找到对应的则返回null
     */
    static public FeatureLayer resolveGeoMap(FeatureLayer curLayer, MapControl map){
        // Resolves through the layer's dataset, so both methods apply the same rule.
        return resolveGeoMapFromProject(curLayer.getDataset(), map);
    }
    /**
     * 根据工程中图层的定义，判断拓扑判断时对应地图中的地图实例
     * @param myData 要判断的图层
     * @param map 被查找的地图实例
     * @return 如果myData配置了拓扑从图层，则按照图层名称从map中返回查找到的图层，否则返回null。
     */
    static public FeatureLayer resolveGeoMapFromProject(TableDefinition myData, MapControl map){
        LayerConfig curLayerInfo =myData.getTableInfo();
        String disableOverlap=curLayerInfo==null?null:curLayerInfo.getDisableOverlap();
        // Null when table info or its getDisableOverlap value is missing, or when that value
        // equals the dataset's own display name; otherwise the value is used as the label to look
        // up a layer in the map.
        if(disableOverlap==null||disableOverlap.equals(myData.getDisplayName())){
            return null;
        }
        return map.getGeoMap().findDataLayerByLabel(disableOverlap);
    }
    /**
     * 把格式化后的长度和面积写入记录
     * @param dataRow 记录
     * @param values {@link #formatAreaRow}返回的数组
     */
    public static void applyAreaFields(DataRow dataRow, String[] values) {
        // Indexes follow formatAreaRow: field name 3 gets formatted area 5, field name 0 gets
        // formatted length 2. An empty or null name skips that write, while a null formatted value
        // is still written.
        if (!TextUtils.isEmpty(values[3])) {
            dataRow.setValue(values[3], values[5]);
        }
        if (!TextUtils.isEmpty(values[0])) {
            dataRow.setValue(values[0], values[2]);
        }
    }
    /**
     * 计算记录的长度和面积并按字段单位格式化
     * @param dataSet 记录来自的数据集
     * @param dataRow 记录
     * @return 依次为长度字段名、长度单位、长度值、面积字段名、面积单位、面积值
     */
    public static String[] formatAreaRow(TableDefinition dataSet, DataRow dataRow) {
        String[][] report = buildAreaReport(dataSet, dataRow);
        // Length goes through formatMeasure with the length unit and area through
        // formatLengthValue with the area unit. Example: report rows
        // {"LEN","2500.0","AREA","10000.0"} and {"公里","公顷"} give LEN, 公里, formatted 2.5, AREA, 公顷,
        // formatted 1.
        return new String[]{report[0][0], report[1][0], formatMeasure(report[1][0], Double.valueOf(report[0][1]).doubleValue(), dataSet), report[0][2],
                report[1][1], formatLengthValue(report[1][1], Double.valueOf(report[0][3]).doubleValue(), dataSet)};
    }
    /**
     * 计算面状几何的面积，非面状几何返回0
     * @param geoObj 几何对象
     * @param coorType 面积的计算方式
     * @param formats 分带或坐标系统的编号
     * @param unit 面积单位
     * @return 面积值
     */
    public static double computeAreaValue(SpatialGeometry geoObj, String coorType, String formats, String unit) {
        // Only polygon and multipolygon give an area; other types return 0.0. With coorType "2",
        // "3" or "5", formats is a zone number for getArea; otherwise resolvePrecision picks a
        // coordinate-system code and the area is taken after reprojection.
        boolean coorType1 = isCoordinateType(coorType);
        double areaVal;
        switch (geoObj.getGeometryType()) {
            case GeometryTypePolygon: {
                PolygonGeometry surface = (PolygonGeometry) geoObj;
                if (coorType1) {
                    areaVal = surface.getArea(parseZoneType(formats));
                } else {
                    SpatialGeometry geom = convertGeometry(geoObj, SpatialReference.fromCode(resolvePrecision(geoObj, coorType, formats)));
                    areaVal = ((PolygonGeometry) geom).getArea();
                }
                break;
            }
            case GeometryTypeMultiPolygon: {
                MultiPolygonGeometry surface = (MultiPolygonGeometry) geoObj;
                if (coorType1) {
                    areaVal = surface.getArea(parseZoneType(formats));
                } else {
                    SpatialGeometry geom = convertGeometry(geoObj, SpatialReference.fromCode(resolvePrecision(geoObj, coorType, formats)));
                    areaVal = ((MultiPolygonGeometry) geom).getArea();
                }
                break;
            }
            default:
                areaVal = 0.0;
                break;
        }
        return areaVal;
    }
    /**
     * Returns a coordinate-system code: with coorType "1" it parses formats; otherwise an
     * unprojected reference keeps its own code, and a projected one is mapped by zoneFor using the
     * envelope centre's X and the zone type of its current code.
     */
    static private int resolvePrecision(SpatialGeometry geoObj,String coorType,String formats) {
        int precision = -1;
        // 地图输入坐标时
        if (coorType.equalsIgnoreCase("1")) {
            precision = Integer.valueOf(formats);
        } else {//计算坐标为指定坐标系统的面积或者长度
            SpatialReference sptr = geoObj.getSpatialReference();
            if (!sptr.isProjected()) {
                precision = sptr.getCode(); //直接使用数据本身的投影坐标系统
            } else {
                precision = SpatialReference.zoneFor(sptr, geoObj.toGeometryData().getCenter().getX(), SpatialReference.zoneTypeOf(sptr.getCode()), true).getCode();
            }
        }
        return precision;
    }
    /**
     * Same rule as resolvePrecision, reading the method from the mapping's table name and the code
     * from its format name.
     */
    static private int resolveFieldPrecision(SpatialGeometry geoObj,ColumnMapping analOne) {
        int precision = -1;
        // 地图输入坐标时
        if (analOne.getTableName().equalsIgnoreCase("1")) {
            // A non-numeric format name throws NumberFormatException.
            precision = Integer.valueOf(analOne.getFormatName());
        } else {//计算坐标为指定坐标系统的面积或者长度
            SpatialReference sptr = geoObj.getSpatialReference();
            if (!sptr.isProjected()) {
                precision = sptr.getCode(); //直接使用数据本身的投影坐标系统
            } else {
                precision = SpatialReference.zoneFor(sptr, geoObj.toGeometryData().getCenter().getX(), SpatialReference.zoneTypeOf(sptr.getCode()), true).getCode();
            }
        }
        return precision;
    }
    /**
     * 从一个参考几何图形对象构造对应指定面积单位的面积字符串
     * @param geoObj 参考的几何图形对象
     * @param uint 面积的单位：平方米、亩、公顷
     * @param decimal 小数点位数
     * @param coorType 面积的计算方式，为2、3、5时按分带直接计算，否则转换到precision指定的坐标系统后计算
     * @param precision 分带或坐标系统的编号
     * @return 返回具有对应单位的面积字符串；geoObj为null或非面状对象时返回空串，uint不支持时返回null。
     */
    public static String formatAreaByUnit(SpatialGeometry geoObj, String uint
            ,int decimal, String coorType,int precision) {
        // A null or non-areal geometry yields an empty string before the unit is examined.
        if (geoObj == null) {
            return "";
        }
        GeometryType geomType = geoObj.getGeometryType();
        if ((geomType !=GeometryType.GeometryTypePolygon) && (geomType !=GeometryType.GeometryTypeMultiPolygon)) {
            return "";// 构造面积的为非面状几何，无法构造面积或者长度字段！
        }
        double areaVal = 0.0;
        // Here precision is used directly: as a UtmZone number when coorType is "2", "3" or "5",
        // otherwise as a spatial reference code for reprojection.
        boolean coorType1 = isCoordinateType(coorType);
        switch (geoObj.getGeometryType()) {
            case GeometryTypePolygon: {
                PolygonGeometry surface = (PolygonGeometry) geoObj;
                if (coorType1) {
                    areaVal = surface.getArea(toZoneType(precision));
                } else {
                    SpatialGeometry geom = convertGeometry(geoObj, SpatialReference.fromCode(precision));
                    areaVal = ((PolygonGeometry) geom).getArea();
                }
                break;
            }
            case GeometryTypeMultiPolygon: {
                MultiPolygonGeometry surface = (MultiPolygonGeometry) geoObj;
                if (coorType1) {
                    areaVal = surface.getArea(toZoneType(precision));
                } else {
                    SpatialGeometry geom = convertGeometry(geoObj, SpatialReference.fromCode(precision));
                    areaVal = ((MultiPolygonGeometry) geom).getArea();
                }
                break;
            }
        }
        return formatByUnit(areaVal, uint,decimal);
    }
    // 根据精度名称获取枚举类型
    private static UtmZone parseZoneType(String precision) {
        // Parses the text with Integer.valueOf before the zone lookup; non-numeric text throws
        // NumberFormatException.
        return UtmZone.forNumber(Integer.valueOf(precision));
    }
    // 根据精度名称获取枚举类型
    private static UtmZone toZoneType(int precision) {
        return UtmZone.forNumber( precision);
    }

    // 将几何从一种空间几何转换为另外一种空间参考
    public static SpatialGeometry convertGeometry(SpatialGeometry geom, SpatialReference requestSR) {
        SpatialReference sr = geom.getSpatialReference();
        // Equal codes return the same instance unchanged; otherwise the result of geom.copy() is
        // reprojected, so geom itself is not passed to reproject.
        if (sr.getCode() == requestSR.getCode()) {

            return geom;
        }
        SpatialGeometry g = geom.copy();
        SpatialReference.getTransform(sr, requestSR).reproject(g);
        return g;
    }
    /**
     * 按面积字段的配置格式化面积值
     * @param display 面积单位
     * @param length 面积数值
     * @param myData 面积字段所属的数据集
     * @return 格式化后的面积字符串
     */
    static public String formatLengthValue(String display,double length,TableDefinition myData){
        ColumnMapping analOne =myData.getTableInfo().getAreaConfig();
        String lengthName = analOne.getFieldName();// 数据库字段名
        // An index above -1 is used as the decimal count; -1 or below falls back to the area
        // field's decimalDigits, or 2 when that field is missing.
        int precision = analOne.getIndex();
        if (precision > -1) {//小数点位数
        } else {// 默认小数点位数为两位
            FieldDefinition fd = myData.findField(lengthName);
            if (fd != null)
                precision = fd.decimalDigits;
            else
                precision = 2;
        }
        return formatByUnit(length, display, precision);
    }
    public static String formatByUnit(double value,String unit,int precision){
        String objStr = null;
        // Zero returns "0" before the unit is examined, so a zero value never yields null, even
        // for an unsupported unit.
        if(value==0.0){
            return "0";
        }
        NumberFormat nfFormat = NumberFormat.getInstance();
        nfFormat.setGroupingUsed(false);
        // Units: "平方米" as given, "亩" times 0.0015, "公顷" divided by 10000; for 10000 that gives
        // 10000, 15 and 1 before formatting. Any other unit returns null.
        switch (unit) {
            case "平方米":
                objStr = CoordinateFormat.formatNumber(value, precision, false);
                break;
            case "亩":
                double tempArea = value * 0.0015;
                objStr = CoordinateFormat.formatNumber(tempArea, precision, false);
                break;
            case "公顷":
                double newarea = value / 10000;
                objStr = CoordinateFormat.formatNumber(newarea, precision, false);
                break;
        }
        return objStr;
    }
}
