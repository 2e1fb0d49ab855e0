/*
 * Stores extra coordinate data per map record in table FL_ADDITIONAL through a lazily obtained
 * DataProvider. The constructor creates the table. Each later call first resolves the provider
 * through ensureProvider, so a provider missing at construction is looked up again on the next
 * call. Statements are built as raw SQL text from column lists, values and conditions that callers
 * pass in already formatted.
 */
package com.draderio.map.additional;

import android.util.Log;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRowSet;
import com.draderio.mapzone.data.provider.DataProvider;

public class AdditionalDao {

    /**
     * Cached after the first successful ensureProvider; while DataManager has none it stays null
     * and is fetched again on the next call.
     */
    private DataProvider provider;

    /**
     * execSql swallows failures and returns -1, so construction succeeds even when no provider is
     * available yet.
     */
    public AdditionalDao() {

        initTable();

    }

    private void createTable() {

        StringBuilder sb = new StringBuilder();

        // Eight columns in the same order as AdditionalRecord.getColumnNames and toString; IF NOT
        // EXISTS makes running this again for every new instance harmless.
        sb.append(
                "CREATE TABLE IF NOT EXISTS FL_ADDITIONAL (")
                .append("MZTABNAME")
                .append(" ")
                .append("varchar(200)")
                .append(",")
                .append("MZMAINGUID")
                .append(" ")
                .append("varchar(200)")
                .append(",")
                .append("MZGPSX")
                .append(" ")
                .append("double")
                .append(",")
                .append("MZGPSY")
                .append(" ")
                .append("double")
                .append(",")
                .append("MZPROJECTION")
                .append(" ")
                .append("integer")
                .append(",")
                .append("MZPROJECTPARAM")
                .append(" ")
                .append("varchar(256)")
                .append(",")
                .append("MZPROJX")
                .append(" ")
                .append("double")
                .append(",")
                .append("MZPROJY")
                .append(" ")
                .append("double");

        sb.append(")");

        execSql(sb.toString());
    }

    private DataProvider obtainProvider() {
        return DataManager.getInstance().getDataProvider();
    }

    private boolean initTable() {
        createTable();
        return true;
    }

    public boolean ensureProvider() {
        // DataManager is asked only while nothing is cached; a non-null provider is reused.
        this.provider = provider == null ? obtainProvider() : provider;
        return provider != null;
    }

    /**
     * Throws IllegalStateException rather than returning null when no provider can be obtained.
     */
    public DataRowSet query(String sql) {
        if (ensureProvider()) {
            return provider.queryTableInfo(sql);
        }
        throw new IllegalStateException("db is null");
    }

    /**
     * Returns 0 whenever the provider call completes without throwing, whatever dropTable returns,
     * and -1 on any exception, including the missing-provider case.
     */
    public int execSql(String sql) {
        int result = 0;
        try {
            if (ensureProvider()) {
                provider.dropTable(sql);
            } else {
                throw new IllegalStateException("db is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }

    /**
     * values is a ready SET list and where a ready condition, both inserted verbatim; a missing
     * provider propagates as IllegalStateException, and otherwise the provider's boolean is
     * returned.
     */
    public boolean updateRow(String values, String where) {

        boolean success = false;

        StringBuilder sb = new StringBuilder();

        sb.append("update FL_ADDITIONAL set ");

        sb.append(values).append(" ");

        sb.append("where ").append(where);

        String insertSql = sb.toString();

        if (ensureProvider()) {
            success = provider.dropTable(insertSql);
        } else {
            throw new IllegalStateException("db is null");
        }

        return success;

    }

    /**
     * vname and vvalues must list columns and literals in matching order; any exception is logged
     * and yields false.
     */
    public boolean insertRow(String vname, String vvalues) {

        boolean success = false;

        try {

            StringBuilder sb = new StringBuilder();

            sb.append("insert into FL_ADDITIONAL(");

            sb.append(vname);

            sb.append(")");

            sb.append(" ");

            sb.append("values(");

            sb.append(vvalues);

            sb.append(")");

            String insertSql = sb.toString();

            if (ensureProvider()) {
                success = provider.dropTable(insertSql);
            } else {
                throw new IllegalStateException("db is null");
            }

        } catch (Exception e) {
            Log.e("AdditionalHelper", "Exception:" + e.getMessage());
            e.printStackTrace();
        }

        return success;

    }

}
