/*
 * Holds one attachment row and turns it into the column list and the value list that the insert
 * statements join together. columnNames and toString must stay in step: the i-th value belongs to
 * the i-th name, with fourteen of each. Coordinates are rounded to eight decimals and kept as
 * strings, and every text field is quoted with its single quotes doubled. Each full constructor
 * gives the record a fresh random mzguid, while records rebuilt from a cursor use the no-argument
 * constructor and setters.
 */
package main.java.com.mz_map_adjunct;

import android.text.TextUtils;

import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.util.NumberFormatter;

import java.io.Serializable;
import java.util.UUID;

/**
 * 
 *附件记录扩展类
 */
public class AdjunctRecord implements Serializable {
    private int pkUid;
    /**
     * lon and lat are strings holding the rounded decimal text, and toString writes them as quoted
     * literals.
     */
    private String path, projectId, name, tableId, bodyGuid, nameFormat, lon, lat, time, projectName, mzguid;
    /**
     * info and auth start empty rather than null, so a record built without them stores empty
     * strings.
     */
    private String info = "";
    private String auth = "";
    private int type;

    public AdjunctRecord() {
    }

    /**
     * Both values go through NumberFormatter with eight decimals; setLon and setLat pass 0 for the
     * coordinate they throw away.
     */
    private double[] numberFormat(double lon, double lat) {
        double dLon = NumberFormatter.roundDecimal(lon, 8);
        double dLat = NumberFormatter.roundDecimal(lat, 8);
        return new double[]{dLon, dLat};
    }

    /** 转义SQL字符串中的单引号 */
    private static String escape(String value) {
        // A null value stays null, and the StringBuffer append in toString then writes the text
        // null inside the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 设置附件编号
     * @param pk_uid
     */
    public void setPkUid(int pk_uid){
        this.pkUid = pk_uid;
    }
    /**
     * 设置附件名称
     * @param name
     */
    public void setName(String name){
        this.name = name;
    }
    /**
     * 设置所属项目ID
     * @param projectId
     */
    public void setProjectId(String projectId){
        this.projectId = projectId;
    }
    public void setPath(String path){
        this.path = path;
    }

    /**
     * 获得附件路径
     * @return
     */
    public String getPath(){
        return this.path;
    }

    /**
     * 设置附件唯一ID
     * @param mzguid
     */
    public void setMzguid(String mzguid) {
        this.mzguid = mzguid;
    }

    /**
     * 获得照片类型
     * @return int
     */
    public int getType() {
        return type;
    }

    /**
     *
     * 获得调用保存方法所需要的照片记录的所有列头信息
     * @return
     * String
     */
    public String columnNames() {
        StringBuffer columnNames = new StringBuffer();
        // PK_UID is left out so SQLite assigns it, and the order here sets the order that toString
        // must follow.
        columnNames.append("ADJUNCT_TYPE").append(",").append("PROJECT_ID")
                .append(",").append("PROJECT_NAME").append(",").append("MAIN_BODY_TABLE_ID")
                .append(",").append("MAIN_BODY_GUID").append(",").append("ADJUNCT_PATH")
                .append(",").append("ADJUNCT_NAME_FORMAT").append(",")
                .append("ADJUNCT_NAME").append(",").append("ADJUNCT_LON").append(",")
                .append("ADJUNCT_LAT").append(",").append("ADJUNCT_TIME").append(",")
                .append("ADJUNCT_INFO").append(",")
                .append("ADJUNCT_AUTH").append(",")
                .append("MZGUID");
        return columnNames.toString();
    }

    /**
     * 获得MZGUID
     * @return
     */
    public String getMzguid() {
        return mzguid;
    }

    /**
     * 设置照片所属项目的名称
     * @param projectName
     */
    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    /**
     * 获取照片所关联主体的图层id
     * @return String
     */
    public String getTableId() {
        return tableId;
    }


    /**
     * 获得照片编号
     * @return int
     */
    public int getPkUid() {
        return pkUid;
    }

    /**
     * 判断照片是否有名称信息,如果没有名字，那么返回false，否则返回true
     * @return boolean
     */
    public boolean hasName() {
        // Null and empty names both count as missing, and AdjunctManager skips saving such
        // records.
        return !TextUtils.isEmpty(name);
    }
    @Override
    public String toString() {

        StringBuffer columnsSpaceValue = new StringBuffer();
        // Only type goes in unquoted. The second and seventh values are nameFormat and projectId,
        // so they land in PROJECT_ID and ADJUNCT_NAME_FORMAT; cursorToAdjuncts reads them back
        // crosswise, which keeps each field through a round trip.
        columnsSpaceValue.append(getType()).append(",")
        .append("'").append(escape(nameFormat)).append("',").append("'").append(escape(projectName)).append("',")
        .append("'").append(escape(tableId)).append("',")
        .append("'").append(escape(bodyGuid)).append("',")
        .append("'").append(escape(path)).append("',")
        .append("'").append(escape(projectId)).append("',")
        .append("'").append(escape(name)).append("',")
        .append("'").append(lon).append("',")
        .append("'").append(lat).append("',").append("'").append(escape(time)).append("'")
        .append(",").append("'").append(escape(info)).append("'")
                .append(",").append("'").append(escape(auth)).append("'")
                .append(",").append("'").append(escape(mzguid)).append("'");

        String strColumns = columnsSpaceValue.toString();
        // Logs the full value list at debug level on every call, since any toString call builds
        // it.
        MzLog.logDebug("\u7167\u7247\u8bb0\u5f55\u4fdd\u5b58\u4fe1\u606f\uff1a" + strColumns);
        return strColumns;
    }

    public void setLon(double lon) {
        // Rounds before converting to text, with 0 as a dummy latitude.
        this.lon = Double.toString(numberFormat(lon, 0)[0]);
    }
    public String getLat() {
      return this.lat;
    }
    public String getLon() {
        return this.lon;
    }
    public String getName() {
        return this.name;
    }
    public void setTime(String time) {
        this.time = time;
    }
    public String getTime() {
        return this.time;
    }

    /**
     * 设置关联主体记录的GUID
     * @param bodyGuid
     */
    public void setBodyGuid(String bodyGuid) {
        this.bodyGuid = bodyGuid;
    }

    /**
     * 设置表格图层的id号
     * @param tableId
     */
    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    /**
     * 设置附件名称格式
     * @param nameFormat
     */
    public void setNameFormat(String nameFormat) {
        this.nameFormat = nameFormat;
    }

    /**
     * 获取关联主体记录的GUID
     * @return
     */
    public String getBodyGuid() {
        return bodyGuid;
    }


    /**
     * 设置关联的对象类型
     *
     * @param type
     */
    public void setType(int type) {
        this.type = type;
    }
    /**
     * 点位照片构造函数
     * 经纬度保留八位小数
     * @param type 照片类型
     * @param nameFormat 照片名称格式
     * @param tableId 地图表格Id
     * @param bodyGuid 关联主体记录GUID
     * @param path 照片路径
     * @param projectId 所属项目Id
     * @param name  照片名称
     * @param lon  照片经度
     * @param lat  照片纬度
     * @param time 照片时间
     */
    public AdjunctRecord(int type, String nameFormat, String tableId, String bodyGuid, String path, String projectId, String name,
            double lon, double lat, String time) {
        super();
        // A new UUID is drawn per construction, so two records built from equal arguments still
        // differ in MZGUID.
        this.mzguid = UUID.randomUUID().toString();
        this.type = type;
        this.name = name;
        this.nameFormat = nameFormat;
        // projectName is seeded from nameFormat until setProjectName replaces it.
        this.projectName = nameFormat;
        this.tableId = tableId;
        this.bodyGuid = bodyGuid;
        this.path = path;
        this.projectId = projectId;
        // The stored strings come from Double.toString, so a magnitude below 0.001 comes out in
        // exponent form such as 1.0E-4.
        double[] edit = numberFormat(lon, lat);
        this.lon = Double.toString(edit[0]);
        this.lat = Double.toString(edit[1]);
        this.time = time;
    }

    public void setLat(double lat) {
        // Rounds with 0 as a dummy longitude and keeps only the latitude half.
        this.lat = Double.toString(numberFormat(0, lat)[1]);
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    /**
     * 点位照片构造函数
     * 经纬度保留八位小数
     * @param type 照片类型
     * @param nameFormat 照片名称格式
     * @param tableId 地图表格Id
     * @param bodyGuid 关联主体记录GUID
     * @param path 照片路径
     * @param projectId 所属项目Id
     * @param name  照片名称
     * @param lon  照片经度
     * @param lat  照片纬度
     * @param time 照片时间
     * @param info 照片信息
     */
    public AdjunctRecord(int type, String nameFormat, String tableId, String bodyGuid, String path, String projectId, String name,
                         double lon, double lat, String time, String info) {
        super();
        // Same as the ten-argument constructor plus info; a null info is later written as the text
        // null, not the empty default.
        this.mzguid = UUID.randomUUID().toString();
        this.type = type;
        this.name = name;
        this.nameFormat = nameFormat;
        this.projectName = nameFormat;
        this.tableId = tableId;
        this.bodyGuid = bodyGuid;
        this.path = path;
        this.projectId = projectId;
        double[] edit = numberFormat(lon, lat);
        this.lon = Double.toString(edit[0]);
        this.lat = Double.toString(edit[1]);
        this.time = time;
        this.info = info;
    }

    /**
     * 点位照片构造函数
     * 经纬度保留八位小数
     * @param type 照片类型
     * @param nameFormat 照片名称格式
     * @param tableId 地图表格Id
     * @param bodyGuid 关联主体记录GUID
     * @param path 照片路径
     * @param projectId 所属项目Id
     * @param name  照片名称
     * @param lon  照片经度
     * @param lat  照片纬度
     * @param time 照片时间
     * @param info 照片信息
     * @param auth 权限
     */
    public AdjunctRecord(int type, String nameFormat, String tableId, String bodyGuid, String path, String projectId, String name,
                         double lon, double lat, String time, String info, String auth) {
        super();
        // Same as the eleven-argument constructor plus auth, which has the same null rule as info.
        this.mzguid = UUID.randomUUID().toString();
        this.type = type;
        this.name = name;
        this.nameFormat = nameFormat;
        this.projectName = nameFormat;
        this.tableId = tableId;
        this.bodyGuid = bodyGuid;
        this.path = path;
        this.projectId = projectId;
        double[] edit = numberFormat(lon, lat);
        this.lon = Double.toString(edit[0]);
        this.lat = Double.toString(edit[1]);
        this.time = time;
        this.info = info;
        this.auth = auth;
    }


}
