/*
 * Process-wide entry point that saves an AdditionalRecord into FL_ADDITIONAL as either an insert
 * or an update. saveRecord first looks up rows by table name and main GUID. If there are none it
 * inserts the record's full column list; otherwise it rewrites the six coordinate columns of the
 * matching rows. The SQL fragments come from ConditionList and AdditionalRecord, which escape
 * string values.
 */
package com.draderio.map.additional;

import com.draderio.layer.config.DataRowSet;

public class AdditionalManager {

    private AdditionalDao dao = new AdditionalDao();

    public static AdditionalManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Holder idiom: the instance, and with it the DAO and its table creation, is built on the
     * first getInstance call.
     */
    private static class InstanceHolder {
        private static AdditionalManager INSTANCE = new AdditionalManager();
    }

    private String buildProjectionParams(AdditionalRecord record) {

        ConditionList.ConditionBuilder builder = new ConditionList.ConditionBuilder();

        builder.addGpsX(record.getGpsX());
        builder.addGpsY(record.getGpsY());
        builder.addProjX(record.getProjX());
        builder.addProjY(record.getProjY());
        builder.addProjection(record.getProjection());
        builder.addProjectParam(record.getProjectParam());

        ConditionList list = builder.build();

        // E.g. gpsX 1.5, gpsY 2.0, projX 3.0, projY 4.0, projection 3 and param p give
        // MZGPSX=1.5,MZGPSY=2.0,MZPROJX=3.0,MZPROJY=4.0,MZPROJECTION=3,MZPROJECTPARAM='p'.
        return list.joinWithComma();
    }

    private String buildTabParams(AdditionalRecord record) {

        ConditionList.ConditionBuilder builder = new ConditionList.ConditionBuilder();

        builder.addTabName(record.getTabName());
        builder.addGuid(record.getMainGuid());

        // E.g. tab a'b and guid g1 give MZTABNAME='a''b' and MZMAINGUID='g1'.
        return builder.build().joinWithAnd();
    }

    public boolean saveRecord(AdditionalRecord record) {

        boolean success = false;

        DataRowSet rows = queryRecord(record.getTabName(), record.getMainGuid());

        // A null row set is treated like an empty one, so the record is inserted.
        if (rows == null || rows.getRowCount() == 0) {
            success = insertRecord(record);
        } else {
            success = updateRecord(buildProjectionParams(record), buildTabParams(record));
        }

        return success;

    }

    private AdditionalManager() {
        super();
    }

    public boolean insertRecord(AdditionalRecord record) {

        boolean success = false;

        success = dao.insertRow(record.getColumnNames(), record.toString());

        return success;

    }

    /**
     * Throws IllegalStateException through the DAO when no provider is available.
     */
    public DataRowSet queryRecord(String tabName, String guid) {

        DataRowSet rowSet = null;

        AdditionalRecord record = new AdditionalRecord();

        StringBuilder sb = new StringBuilder();

        sb.append("select * from FL_ADDITIONAL where MZTABNAME=");
        sb.append("'" + ConditionList.escape(tabName) + "'").append(" ");
        sb.append("and MZMAINGUID=");
        sb.append("'" + ConditionList.escape(guid) + "'");

        String sql = sb.toString();

        rowSet = dao.query(sql);

        return rowSet;
    }

    public boolean updateRecord(String values, String where) {

        return dao.updateRow(values, where);

    }

}
