/*
 * Sends the same FS_DOCUMENT schema, inserts and deletes as the local file database, but through
 * the meta DataProvider that DataManager hands out. Every public operation first calls
 * openProvider, which fetches the provider again each time. A null provider is turned into an
 * exception, which is caught and reported as -1 or false. Statements go to the provider's
 * dropTable method as complete SQL strings, and its boolean result becomes the insert and delete
 * return value.
 */
package main.java.com.mz_map_adjunct;

import android.util.Log;

import com.draderio.layer.config.DataManager;
import com.draderio.mapzone.data.provider.DataProvider;

public class AdjunctDbHelper {
    private DataProvider provider;

    /**
     * Building a helper issues the CREATE TABLE statement at once, so a provider must already be
     * available for the table to be created.
     */
    public AdjunctDbHelper() {
        ensureTable();
    }

    private void createTable() {
        this.executeSql("CREATE TABLE IF NOT EXISTS FS_DOCUMENT (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT,ADJUNCT_TYPE INTEGER,MZGUID varchar(200),PROJECT_ID varchar(200),PROJECT_NAME varchar(200),MAIN_BODY_TABLE_ID varchar(200),MAIN_BODY_GUID varchar(200),ADJUNCT_PATH varchar(200),ADJUNCT_NAME_FORMAT varchar(200),ADJUNCT_NAME varchar(200),ADJUNCT_LON double,ADJUNCT_LAT double,ADJUNCT_TIME long,ADJUNCT_UPLOAD_TIME varchar(200),ADJUNCT_ORDER INTEGER,ADJUNCT_INFO varchar(200),ADJUNCT_AUTH varchar(200))");
    }


    private DataProvider getProvider() {
        return DataManager.getInstance().getMetaProvider();
    }

    /**
     * Returns true whatever executeSql reports.
     */
    private boolean ensureTable() {
        createTable();
        return true;
    }

    /**
     * 打开图层记录数据库连接
     * @return boolean
     */
    public boolean openProvider() {
        // The field is overwritten on each call, so a provider that DataManager replaces is picked
        // up by the next operation.
        this.provider = getProvider();
        return this.provider != null;
    }


    
    /**
     * 执行制定的SQL语句
     * @param sql
     * @return -1：执行SQL发生异常 0：没有发生异常
     * 
     */
    public int executeSql(String sql) {
        try {
            if (!openProvider()) {
                throw new IllegalStateException("db is null");
            }
            // The boolean from dropTable is ignored here; 0 only means that no exception was
            // thrown.
            provider.dropTable(sql);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

    }
    
    /**
     * 插入记录
     * @param fields
     * @param values
     * @return
     */
    public boolean insertRecord(String fields,String values){
        try {
            if (!openProvider()) {
                throw new IllegalStateException("db is null");
            }

            // Same statement shape as the local database, insert into FS_DOCUMENT(fields)
            // values(values), with values expected to be pre-escaped literals.
            String insertSql = new StringBuilder().append("insert into ").append("FS_DOCUMENT")
                    .append("(").append(fields).append(")").append(" values").append("(").append(values).append(")")
                    .toString();

            return provider.dropTable(insertSql);
        } catch (Exception e) {
            Log.e("AjunctDBHelper","Exception:" + e.getMessage());
            e.printStackTrace();
        }

        return false;
    }
    
    /**
     * 删除记录
     * @param where
     * @return
     */
    public boolean deleteRecords(String where){
        try {
            if (!openProvider()) {
                throw new IllegalStateException("db is null");
            }

            StringBuffer delete_sql = new StringBuffer();
            delete_sql.append("delete from ").append("FS_DOCUMENT").append(" WHERE ").append(where);
            // where is not checked here; AdjunctManager.deleteAdjuncts turns down an empty one
            // before it calls this.
            return provider.dropTable(delete_sql.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

}
