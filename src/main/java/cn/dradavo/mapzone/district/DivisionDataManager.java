/*
 * Answers administrative-division queries from the FL_SYS_BACKUPDICTS dictionary table and from
 * per-level map layers described by a region-relation config, which the singleton reads once when
 * it is built. The constructor loads levelInfo and turns its name into whereClause, and each
 * dictionary query puts that filter in front of its own condition. A child lookup joins two
 * sources: dictionary rows whose parent matches the given code, kept only when their code also
 * appears in the next level's layer. findDivisionAtCenter finds the feature under the map centre,
 * splits its code into prefixes and resolves each prefix to a dictionary row, chaining the results
 * from parent to child.
 */
package cn.dradavo.mapzone.district;

import android.text.TextUtils;

import cn.dradavo.mapzone.wiget.offline.ui.administrativedivision.DivisionNode;
import cn.dradavo.mapzone.wiget.offline.ui.administrativedivision.DivisionService;
import cn.dradavo.mapzone.wiget.offline.ui.administrativedivision.DivisionTreeNode;

import com.lorvetec.api.geometry.mzPoint;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.TableDefinition;
import com.draderio.rules.model.RankedItem;
import com.draderio.rules.model.SortedItemGroup;
import com.calvira.dradavo.util.MzLog;

import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.layer.render.FeatureLayer;
import app.sketch.edit.SketchGeometryUtils;
import app.map.geo.render.GeoMapView;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class DivisionDataManager extends DistrictHolder {
    private static DivisionDataManager instance;
    private DivisionDataManager(){
        MzLog.logDebug("");
        // The region-relation config may be null; the level getters then return -1 and
        // buildDomainFilter produces an empty filter.
        levelInfo = DataManager.getInstance().getTableConfig().getRegionRelation();
        buildDomainFilter();
    }
    /**
     * Lazily creates the single instance, with a null check both before and inside a lock on
     * DivisionService.class, so the constructor's config read and filter build run once.
     */
    public static DivisionDataManager getInstance(){
        if (instance == null){
            synchronized (DivisionService.class){
                if (instance == null){
                    instance = new DivisionDataManager();
                }
            }
        }
        return instance;
    }
    /**
     * Level configuration: getIndex() is the deepest level, getId() is the top level, and
     * findItem(n) gives the layer config for level n.
     */
    public SortedItemGroup levelInfo;
    /**
     * Domain condition such as [C_DOMAINNAME]='X', or empty when no domain name is configured.
     */
    public String whereClause;

    /**
     * Every dictionary query prefixes whereClause, joined by " AND " only when it is not empty.
     */
    private void buildDomainFilter(){
        MzLog.logDebug("");
        String domainName = levelInfo == null ? null : levelInfo.getName();
        whereClause = (!TextUtils.isEmpty(domainName)) ?
                "[C_DOMAINNAME]='" + domainName + "'" : "";
    }

    // 转义 SQL 字符串中的单引号
    private static String escapeSql(String value){
        // Doubles each single quote, so a'b becomes a''b inside a quoted SQL literal; null is
        // returned as null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Deepest level, taken from the group's index, or -1 when there is no config; getLevelConfig
     * and isLevelInRange use it as the upper bound.
     */
    public int getMaxLevel(){
        return ((levelInfo)==null) ? -1 : levelInfo.getIndex();
    }

    /**
     * Top level, taken from the group's id, or -1 when there is no config; queryTopDivision and
     * isLevelInRange use it as the lower bound.
     */
    public int getMinLevel(){
        return ((levelInfo)==null) ? -1 : levelInfo.getId();
    }

    public DivisionNode queryTopDivision(){
        MzLog.logDebug("");
        TableDefinition tableDefinition =
                DataManager
                .getInstance()
                .getLayerByName("FL_SYS_BACKUPDICTS");

        // With a domain filter and a top level of 1, restrictions becomes [C_DOMAINNAME]='X' AND
        // I_JB=1; without a filter it is just I_JB=1.
        String restrictions = (TextUtils.isEmpty(whereClause) ? "" : whereClause + " AND ")
                + "I_JB=" + getMinLevel();

        // 查询行政区表中是否包含最顶级记录
        DataRowSet dataRowSet = tableDefinition
                .queryWhere("I_ID,I_PARID,C_CODE,C_DESCRIBE,I_JB,I_ISUSED,I_ISEDIT,I_BH,C_DOMAINNAME", restrictions);

        // Only the first matching row is used, and an empty result gives null, which
        // DivisionFilterPopup treats as nothing to show.
        if(dataRowSet.getRowCount() == 0){
            return null;
        }

        return toDivision(dataRowSet.getRow(0));
    }

    /**
     * 根据指定层级{@code level}，
     * 获取下一级行政区划图层中的所有编码.
     *
     * @param level 层级
     * @param code 行政区划编码
     */
    private ArrayList<String> getChildCodes(int level, String code){
        MzLog.logDebug("");
        ArrayList<String> children = new ArrayList<>();

        // Layer config for level + 1; it is null at or past the deepest level, and the list then
        // stays empty.
        RankedItem submergedItem = getLevelConfig(level);
        if(submergedItem == null){
            return children;
        }

        // The layer name is the table and its label is the code column; every distinct code in
        // that whole table is collected, not only the codes under the given code.
        String from = submergedItem.getName();
        String select = submergedItem.getLabel();

        DataRowSet dataRowSet =
                queryDistinctColumn(from, select);

        if(dataRowSet == null){
            return children;
        }

        for (DataRow dataRow : dataRowSet.getRows()){
            children.add(dataRow.getString(select));
        }

        return children;
    }

    /**
     * 根据指定级次的编码{@code code}，获取所有子级行政区划.
     *
     * @param level 层级
     * @param code 行政区划编码
     */
    public ArrayList<DivisionTreeNode> queryChildDivisions(int level, String code){
        MzLog.logDebug("");
        ArrayList<DivisionTreeNode> children = new ArrayList<>();

        // 查询行政区表中所有子级记录
        DataRowSet dataRowSet =
                buildChildQuery(level, code);

        ArrayList<String> codes =
                getChildCodes(level, code);

        //
        // 没有子级，则直接返回空集合
        //
        if(dataRowSet.getRowCount() == 0
                || codes.isEmpty()){
            return children;
        }

        for (int i = 0; i < dataRowSet.getRowCount(); ++i){
            DataRow dataRow = dataRowSet.getRow(i);
            // contains scans the list linearly, so this loop costs the number of rows times the
            // number of codes.
            if(codes.contains(dataRow.getString("C_CODE"))){
                DivisionNode division = toDivision(dataRow);
                division.setForceChildren(true);
                children.add(division);
            }
        }
        return children;
    }

    /**
     * 按指定层级和区划编码，查询其子级别.
     *
     * @param level 层级
     * @param code 区划编码
     * @return 子级数据集
     */
    private DataRowSet buildChildQuery(int level, String code){
        MzLog.logDebug("");
        // The subquery picks the parent's I_ID by its level and code under the same domain filter;
        // if no row matches, I_PARID = (empty subquery) matches nothing and the result is empty.
        String parentIdStatement =
                "SELECT I_ID FROM FL_SYS_BACKUPDICTS"
                     +" where " + (TextUtils.isEmpty(whereClause) ? "" : whereClause + " AND ") + "I_JB=" + level +
                    " AND C_CODE = '"+ escapeSql(code) + "'";

        String restrictions = (TextUtils.isEmpty(whereClause) ? "" : whereClause + " and ")
                + " I_PARID = ("
                + parentIdStatement
                + ")";

        TableDefinition tableDefinition =
                DataManager
                .getInstance()
                .getLayerByName("FL_SYS_BACKUPDICTS");

        DataRowSet dataRowSet = tableDefinition.queryWhere(
                "I_ID,I_PARID,C_CODE,C_DESCRIBE,I_JB,I_ISUSED,I_ISEDIT,I_BH,C_DOMAINNAME",
                restrictions);

        return dataRowSet;
    }

    /**
     * True for min <= orderIndex <= max; for example, ranks 1 to 4 pass when the top level is 1
     * and the deepest level is 4.
     */
    private boolean isLevelInRange(int orderIndex){
        return orderIndex < getMinLevel() || orderIndex > getMaxLevel() ? false : true;
    }

    /**
     * 按照行政区划层级关系，拆分一个区域编码.
     *
     * <p style="color:#ff0000;">
     * 比如： 330106001 将会被拆分为 {"33", "3301", "330106", "330106001", "-1"}
     */
    private String[] splitCodeByLevels(String code){
        MzLog.logDebug("");
        // The five slots hold the province, city, county, township and village prefixes; slots
        // left at -1 are skipped by findDivisionAtCenter.
        String[] levels = new String[]{
                "-1",
                "-1",
                "-1",
                "-1",
                "-1"
        };

        // Lengths 5, 7, 8, 10, 11 and above 12 match no branch and return all -1; for example,
        // 330106 gives {33, 3301, 330106, -1, -1}.
        if (code.length() <= 2) {
            levels[0] = code.substring(0, 2); // 省
        } else if (code.length() <= 4) {
            levels[0] = code.substring(0, 2); // 省
            levels[1] = code.substring(0, 4); // 市
        } else if (code.length() == 6) {
            levels[0] = code.substring(0, 2); // 省
            levels[1] = code.substring(0, 4); // 市
            levels[2] = code.substring(0, 6); // 县
        } else if (code.length() == 9) {
            levels[0] = code.substring(0, 2); // 省
            levels[1] = code.substring(0, 4); // 市
            levels[2] = code.substring(0, 6); // 县
            levels[3] = code; // 乡
        } else if (code.length() == 12) {
            levels[0] = code.substring(0, 2); // 省
            levels[1] = code.substring(0, 4); // 市
            levels[2] = code.substring(0, 6); // 县
            levels[3] = code.substring(0, 9); // 乡
            levels[4] = code; // 村
        }

        return levels;
    }
    
    private DataRowSet queryDistinctColumn(String tableName, String columnName) {
        MzLog.logDebug("");
        // Returns null for an empty name or an unknown layer; getChildCodes treats null as having
        // no codes.
        if(TextUtils.isEmpty(tableName)
                || TextUtils.isEmpty(columnName)){
            return null;
        }

        TableDefinition tableDefinition =
                DataManager
                .getInstance()
                .getLayerByName(tableName);
        
        if(tableDefinition == null){
            return null;
        }
        
        // Brackets the table name unless it already contains '[', so T becomes [T]; the column
        // name is inserted as given.
        String name =
                tableName.indexOf('[') < 0 ? 
                        "[" + tableName + "]" : tableName;
        
        final String sql = "SELECT DISTINCT " 
                + columnName + " FROM " + " " + name;
               
        // Runs as raw SQL through the table's provider rather than through queryWhere, so no
        // whereClause is applied to this query.
        return 
                tableDefinition
                .getProviderForTable()
                .queryTableInfo(sql);
    }

    /**
     * 根据指定的 {@code level} 查询
     * 下一级行政区划层级对象，
     * 即 {@link RankedItem}.
     *
     * @param level 层级
     */
    private RankedItem getLevelConfig(int level){
        MzLog.logDebug("");
        // At or past the deepest level there is no next level; with a deepest level of 4, level 4
        // returns null and level 3 returns findItem(4).
        if(level >= levelInfo.getIndex()){
            return null;
        }
        return levelInfo.findItem(level + 1);
    }

    /**
     * 根据编码查询该编码对应的行政区划数据.
     *
     * @param code 行政区划编码
     */
    public ArrayList<DivisionTreeNode> queryDivisionsByCode(String code){
        MzLog.logDebug("");
        ArrayList<DivisionTreeNode> divisions = new ArrayList<>();

        TableDefinition td = DataManager.getInstance().
                getLayerByName("FL_SYS_BACKUPDICTS");

        // A missing dictionary layer gives null, unlike the empty list returned when nothing
        // matches; resolveDivision handles both cases.
        if (td == null) {
            return null;
        }

        // Several rows may share a code, and each one becomes a node; resolveDivision accepts only
        // a single match.
        DataRowSet drs = td.queryWhere(
                "I_ID,I_PARID,C_CODE,C_DESCRIBE,I_JB,I_ISUSED,I_ISEDIT,I_BH,C_DOMAINNAME",
                (TextUtils.isEmpty(whereClause) ? "" : whereClause + " AND ") + "C_CODE='" + escapeSql(code) + "'");

        for (int i = 0; i < drs.getRowCount(); i++){
            DataRow dr = drs.getRow(i);
            DivisionNode division = toDivision(dr);
            division.setForceChildren(true);
            divisions.add(division);
        }
        return divisions;
    }


    /**
     * 复制地图中心点的坐标及空间参考，生成新的点对象.
     *
     * @param mapControl
     */
    private PointGeometry toGeoCenter(MapControl mapControl){
        MzLog.logDebug("");
        PointGeometry pt = mapControl.getCenterPoint();
        SpatialReference ref = pt.getSpatialReference();

        mzPoint geoPt = new mzPoint();
        geoPt.setX(pt.getX());
        geoPt.setY(pt.getY());
        // The copy carries the reference's code as its SRID and is wrapped with the same
        // reference; the map's centre point is only read.
        geoPt.setSrid(ref.getCode());
        
        PointGeometry center = new PointGeometry(ref, geoPt);
        
        return center;
    }

    /**
     * Builds a node from the id, parent id, code, name and level; the other columns the queries
     * select, such as I_ISUSED, are not read.
     */
    private DivisionNode toDivision(DataRow dr){
        long id = dr.getLong("I_ID");
        long parentId = dr.getLong("I_PARID");
        String code = dr.getString("C_CODE");
        String name = dr.getString("C_DESCRIBE");
        int level = dr.getInt("I_JB");

        DivisionNode division = new DivisionNode(id, parentId, code, name, level);
        return division;
    }

    /**
     * 根据指定的行政区划对象，查询其行数据.
     *
     * @param division
     */
    public DataRow queryRowForDivision(DivisionNode division){
        // The division's own level selects the layer, and getCode() is matched against that
        // layer's label column; only the first matching row is returned.
        MzLog.logDebug("");
        // No level bound is checked here; when findItem gives nothing for the division's level,
        // the result is null.
        RankedItem submergedItem = levelInfo.findItem(division.getLevel());
        if(submergedItem == null){
            return null;
        }

        String from = submergedItem.getName(); //表名
        String where =
                submergedItem.getLabel()
                + " ='" + escapeSql(division.getCode()) + "'"; //条件

        TableDefinition td =
                DataManager
                .getInstance()
                .getLayerByName(from);
        if(td == null){
            return null;
        }
        DataRowSet dataRowSet =
                td.queryWhere("*", where);
        if(dataRowSet.getRowCount() == 0){
            return null;
        }
        return dataRowSet.getRow(0);
    }

    /**
     * 查询地图中心点所在的行政区划，返回由上级到下级连接起来的行政区划链.
     */
    public DivisionNode findDivisionAtCenter(MapControl mapControl){
        MzLog.logDebug("");
        PointGeometry pt = toGeoCenter(mapControl);
        DivisionNode division = null;

        // Layer configs come in the order sortItems(2) returns, and the first in-range layer that
        // has a feature under the centre decides the result.
        List<RankedItem> itemSortedList =
                levelInfo.sortItems(2);
        if(itemSortedList == null){
            return division;
        }

        for (RankedItem item : itemSortedList){
            String layerName = item.getName();
            int orderIndex = item.getRank();
            //
            // 跳过超出行政级次范围的图层
            if(!isLevelInRange(orderIndex)){
                continue;
            }
            
            // Null when the layer is missing, is not visible for the viewport or has no feature at
            // the point; the next layer is then tried.
            DataRow drDes = queryFeatureRow(mapControl, pt, layerName);

           if (drDes == null){
               continue;
           }

            String[] codes =
                    splitCodeByLevels(drDes.getString(item.getLabel()));

            // Walks from the deepest prefix upward, so each resolved node becomes the parent of
            // the previous result. For 330106, slots 4 and 3 are -1, then 330106 gives N, 3301
            // gives M holding N, 33 gives P holding M, and P is returned.
            for (int i = codes.length - 1; i > -1; --i) {
                String code = codes[i];
                if (code.equals("-1")) {
                    continue;
                }
                // A prefix that does not resolve to exactly one row is passed over, and the chain
                // skips that level.
                division = resolveDivision(code, division);
            }
            // Stops after the first layer that has a feature, even if no prefix resolved, so the
            // result can still be null.
            break;
        }
        return division;
    }

    /**
     * 按编码查询行政区划，并将 {@code child} 挂到其下.
     */
    private DivisionNode resolveDivision(String code, DivisionNode child){
        MzLog.logDebug("");
        if(TextUtils.isEmpty(code)){
            return child;
        }

        ArrayList<DivisionTreeNode> divisions = queryDivisionsByCode(code);

        if (divisions == null || divisions.size() == 0) {
            return child;
        }

        DivisionNode parent = null;

        // More than one match is treated like none, and child is returned unchanged.
        if(divisions.size() == 1){
            parent = (DivisionNode) divisions.get(0);
        }

        if(parent == null){
            return child;
        }

        // A null child means this is the deepest node resolved so far, so it gets no child.
        if(child != null){
            parent.addChild(child);
        }

        child = parent;

        return child;
    }

    private DataRow queryFeatureRow(MapControl mapControl, PointGeometry pt, String layerName){
        MzLog.logDebug("");
        GeoMapView geoMapView = mapControl.getGeoMap();
        if (geoMapView == null){
            return null;
        }
        FeatureLayer fl = geoMapView.findDataLayerByLabel(layerName);
        if (fl == null) {
            return null;
        }
        // Layers that are not visible in the current viewport are ignored, so the result depends
        // on what the map is currently showing.
        boolean inView =
                fl.isVisible(geoMapView.getViewport());
        if (!inView){
            return null;
        }
        return
                SketchGeometryUtils.findCoveringRecord(fl, pt);
    }
}
