/*
 * Keeps attachment records in two stores, a local SQLite file (AdjunctDatabase) and the meta
 * provider (AdjunctDbHelper). Writes go to both stores, but only the provider's result is counted.
 * Reads and counts use the local file alone, and deletes go to both. Async saves and queries share
 * one single-thread executor, so they run one at a time in the order they were submitted. Results
 * go back through AdjunctCallback subclasses and, for saves, to the registered AdjunctListeners.
 * The manager is a lazily created singleton whose constructor opens the local database.
 */
package main.java.com.mz_map_adjunct;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.draderio.layer.config.DataManager;
import com.calvira.dradavo.util.MzLog;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdjunctManager {
    
    
    /**
     * Static and assigned in the private constructor, so it is only set once getInstance has run.
     */
    private static AdjunctDatabase database; 
    private static AdjunctManager instance;
    /**
     * Created on the first getDbHelper call or replaced by resetDbHelper, and shared by all
     * callers.
     */
    private static AdjunctDbHelper dbHelper;
    /** 操作线程池 */
    private ExecutorService executor;
    /** 附件选项*/
    private AdjunctOption options;
    /** 附件事件监听器 */
    private ArrayList<AdjunctListener> listeners = new ArrayList<>();
    
    private AdjunctManager(){     
        AdjunctManager.database = new AdjunctDatabase();
    }
    
    /**
     * Created on first use. Because it has one thread, a query queued after a save sees that
     * save's rows in the local file.
     */
    private ExecutorService getExecutor() {
        if (this.executor == null) {
            synchronized (AdjunctManager.class) {
                this.executor = Executors.newSingleThreadExecutor();
            }
        }
        return this.executor;
    }

    /**
     * 获取数据库访问助手
     * @return AdjunctDbHelper
     */
    public static AdjunctDbHelper getDbHelper() {
        // Building the helper also runs its CREATE TABLE through the provider, so the first call
        // needs a provider to be available.
        if (dbHelper == null) {
            synchronized (AdjunctManager.class) {
                dbHelper = new AdjunctDbHelper();
            }
        }

        return dbHelper;
    }
    

    
    /**
     * 获取附件管理器的实例
     * @return AdjunctManager
     */
    public static AdjunctManager getInstance() {
        if (instance == null) {
            synchronized (AdjunctManager.class) {
                // The second null test inside the lock stops two racing threads from each opening
                // the database.
                if (instance == null) {
                    instance = new AdjunctManager();
                }
            }
        }

        return instance;
    }
    
    /** 通知相关操作已完成 */
    private void notifyFinished() {
        try {
            // If one listener throws, the loop stops, so the listeners after it are not told.
            for (AdjunctListener listener : this.listeners) {
                listener.onFinished();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 重置数据库访问助手 */
    public static void resetDbHelper() {
        // Unlike getDbHelper, this always builds a fresh helper, which runs CREATE TABLE again
        // against whatever provider DataManager returns now.
        dbHelper = new AdjunctDbHelper();
    }
    
    /**
     * 获取附件选项
     * @return
     */
    public AdjunctOption getOptions(){
        return options;
    }
    
    /**
     * 设置附件选项
     * @param option
     */
    public void setOptions(AdjunctOption option){
        this.options = option;
    }
    /**
     * 增加监听器
     * @param listener
     */
    public void addListener(AdjunctListener listener) {
        // Adding the same listener twice has no effect, so it is notified once per event.
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    /**
     * 移除监听器
     * @param listener
     */
    public void removeListener(AdjunctListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * 统计查询对象的数量
     * @param query
     * @return int
     */
    public int countAdjuncts(AdjunctQuery query) {
        // -1 is returned when the query throws or when the count is not plain digits.
        int result = -1;
        try {

            return aggregateField("COUNT", "*", query);
        } catch (Exception e) {
            Log.i("AdjunctManager","Exception-->"+e.getMessage());
        }

        return result;

    }

    /**
     * 通过查询条件，查询所有的照片记录
     * @param query
     * @return ArrayList<AdjunctRecord>
     */
    public ArrayList<AdjunctRecord> queryAdjuncts(AdjunctQuery query) {
        ArrayList<AdjunctRecord> result = null;

        try {
            String where;
            // A query with no conditions gives an empty where, and the statement becomes select *
            // from FS_DOCUMENT, covering all rows.
            if (query.getWhereClause() == null) {
                where = "";
            } else {
                where = query.getWhereClause().toString();
            }
            StringBuilder query_sql = new StringBuilder();
            query_sql.append("select * from ").append("FS_DOCUMENT ");

            if(!TextUtils.isEmpty(where)){
                // Example: a builder given withType(2) yields select * from FS_DOCUMENT where
                // ADJUNCT_TYPE=2.
                query_sql.append("where ").append(where);
            }

            Cursor cursor = database.rawQuery(query_sql.toString());

            // Null is returned if anything throws, including when query itself is null; an empty
            // list means no rows matched.
            result = cursorToAdjuncts(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }

    /**
     * 保存照片记录
     * @param adjunct
     * @return boolean
     */
    private boolean saveAdjunct(AdjunctRecord adjunct) {
        // Records without a name are skipped and count as not saved.
        if (adjunct.hasName()) {
            String columnNames = adjunct.columnNames();
            try{
                // Failures in the local write are swallowed, so a record can reach the provider
                // without reaching the local file.
                this.database.insertRecord(columnNames, adjunct.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The return value reflects only the provider insert, not the local one.
            if (getDbHelper().openProvider()) {
                return getDbHelper().insertRecord(columnNames, adjunct.toString());
            }
        }

        return false;
    }
    
    /**
     * 保存记录
     * @param adjuncts
     * @param callback
     */
    public void saveAdjunctsAsync(final ArrayList<AdjunctRecord> adjuncts, final WriteCallback callback) {
        
        this.getExecutor().execute(new Runnable() {

                @Override
                public void run() {
                    // count only tallies records whose provider insert returned true, so it can be
                    // lower than adjuncts.size().
                    int count = 0;
                    try {
                        // A null or empty list logs a message and still reaches the finally block,
                        // so the callback gets 0 and the listeners get that same list, null
                        // included.
                        if (adjuncts != null && adjuncts.size() != 0) {
                            for (int i = 0, size = adjuncts.size(); i < size; i++) {
                                AdjunctRecord adjunct = adjuncts.get(i);
                                if (saveAdjunct(adjunct)) {
                                    count++;
                                }
                            }
                        } else {
                            MzLog.logInfo("\u5199\u5165\u9644\u4ef6\u8bb0\u5f55\uff1a \u6ca1\u6709\u9700\u8981\u5199\u5165\u7684\u9644\u4ef6\u8bb0\u5f55\u3002");
                        }
                    } catch (Exception e) {
                        MzLog.logInfo("\u5199\u5165\u9644\u4ef6\u8bb0\u5f55\u5931\u8d25\uff1a\n" + Log.getStackTraceString(e));
                    } finally {
                        // The callback runs first, then the listeners, and both run even when
                        // saving threw partway through.
                        try {
                            if (callback != null) {
                                callback.onWritten(count);
                            }
                        } catch (Exception e) {
                            MzLog.logInfo("\u5199\u5165\u9644\u4ef6\u8bb0\u5f55\u8c03\u7528\u56de\u8c03 \u53d1\u751f\u9519\u8bef\uff1a\n" + Log.getStackTraceString(e));
                        }
                        notifyListenersSaved(adjuncts);
                    }
                }
            });
    }
    
    /**
     * 通知监听者数据改变
     * @param adjuncts
     */
    private void notifyListenersSaved(ArrayList<AdjunctRecord> adjuncts){
        try {
            for (AdjunctListener listener : this.listeners) {
                listener.onSaved(adjuncts);
            }
        } catch (Exception e) {
            MzLog.logInfo("\u5199\u5165\u9644\u4ef6\u8bb0\u5f55\u8c03\u7528\u56de\u8c03 \u53d1\u751f\u9519\u8bef\uff1a\n" + Log.getStackTraceString(e));
        }
    }
    
    /**
     * 查询记录
     * @param query
     * @param callback
     * @param data
     */
    public void queryAdjunctsAsync(final AdjunctQuery query, final QueryCallback callback, final Object data) {
        this.getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                // queryAdjuncts may return null, and that null is passed to the callback
                // unchanged.
                ArrayList<AdjunctRecord> records = queryAdjuncts(query);
                try {
                    if (callback != null) {
                        callback.onQueried(records, data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * 删除记录
     * @param query
     * @return
     */
    public boolean deleteAdjuncts(AdjunctQuery query) {
        boolean result = false;
        try {
            DataManager.getInstance().getMetaProvider();
            String where;
            if (query.getWhereClause() == null) {
                where = "";
            } else {
                where = query.getWhereClause().toString();
            }

            // An empty where is turned down so that a delete with no condition cannot clear the
            // table; this early return also skips notifyFinished.
            if(TextUtils.isEmpty(where)){
                return false;
            }

            // The local delete runs first and its errors are swallowed; the return value comes
            // only from the provider delete.
            this.database.deleteRecords(where);

            result = getDbHelper().deleteRecords(where);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after a success and after a caught failure, but not after the empty-where return
        // above.
        this.notifyFinished();

        return result;
    }
    
    /**
     * " where " is appended only when the query has a where clause, so an empty one aggregates
     * over the whole table.
     */
    private int aggregateField(String field, String statistics, AdjunctQuery query) {
        StringBuffer query_sql = new StringBuffer();

        query_sql.append("select ").append(field).append("(").append(statistics).append(") from ");
        query_sql.append("FS_DOCUMENT");
        if (!TextUtils.isEmpty(query.getWhereClause())) {
            query_sql.append(" where ").append(query.getWhereClause());
        }
        // Example: COUNT, * and the clause ADJUNCT_TYPE=1 give select COUNT(*) from FS_DOCUMENT
        // where ADJUNCT_TYPE=1.
        Cursor cursor = database.rawQuery(query_sql.toString());

        int result = -1;
        // With no row, or with a value that is not all digits, result stays -1; a count that
        // arrives as the string 42 becomes 42.
        if (cursor.moveToNext()) {
            String temp = cursor.getString(0);
            if (TextUtils.isDigitsOnly(temp)) {
                result = Integer.valueOf(temp);
            }
        }
        cursor.close();

        return result;
    }
    

    
    /**
     * 将cursor对象转换成AdjunctRecord合集
     * @param cursor
     * @return
     */
    public static ArrayList<AdjunctRecord> cursorToAdjuncts(Cursor cursor) {
        ArrayList<AdjunctRecord> records = null;

        // A null cursor gives null. Otherwise the cursor is always closed here, and any read error
        // discards the partial list and returns null.
        if (cursor != null) {
            records = new ArrayList<AdjunctRecord>();
            try {
                while (cursor.moveToNext()) {
                    AdjunctRecord record = new AdjunctRecord();
                    record.setType(cursor.getInt(cursor.getColumnIndex("ADJUNCT_TYPE")));
                    record.setAuth(cursor.getString(cursor.getColumnIndex("ADJUNCT_AUTH")));
                    record.setInfo(cursor.getString(cursor.getColumnIndex("ADJUNCT_INFO")));
                    record.setInfo(cursor.getString(cursor.getColumnIndex("ADJUNCT_INFO")));
                    record.setLat(cursor.getDouble(cursor.getColumnIndex("ADJUNCT_LAT")));
                    record.setLon(cursor.getDouble(cursor.getColumnIndex("ADJUNCT_LON")));
                    record.setName(cursor.getString(cursor.getColumnIndex("ADJUNCT_NAME")));
                    // PROJECT_ID and ADJUNCT_NAME_FORMAT are read crosswise here, mirroring
                    // AdjunctRecord.toString, which writes nameFormat into PROJECT_ID and
                    // projectId into ADJUNCT_NAME_FORMAT; change both sides together.
                    record.setProjectId(cursor.getString(cursor.getColumnIndex("ADJUNCT_NAME_FORMAT")));
                    record.setPath(cursor.getString(cursor.getColumnIndex("ADJUNCT_PATH")));
                    record.setTime(cursor.getString(cursor.getColumnIndex("ADJUNCT_TIME")));
                    record.setBodyGuid(cursor.getString(cursor.getColumnIndex("MAIN_BODY_GUID")));
                    record.setTableId(cursor.getString(cursor.getColumnIndex("MAIN_BODY_TABLE_ID")));
                    record.setMzguid(cursor.getString(cursor.getColumnIndex("MZGUID")));
                    // pkUid is only ever set from storage; new records leave it at 0 and SQLite
                    // assigns it.
                    record.setPkUid(cursor.getInt(cursor.getColumnIndex("PK_UID")));
                    record.setNameFormat(cursor.getString(cursor.getColumnIndex("PROJECT_ID")));
                    record.setProjectName(cursor.getString(cursor.getColumnIndex("PROJECT_NAME")));
                    records.add(record);
                }
            } catch (Exception e) {
                Log.e("AdjunctManager", "Exception:" + e.getMessage());
                records = null;
            } finally {
                cursor.close();
            }
        }

        return records;
    }
    /**
     * These adapters let a caller implement only the method it needs, and the other method does
     * nothing.
     */
    public static abstract class QueryCallback implements AdjunctCallback {
        @Override
        public void onWritten(int count) {
        }
    }
    
    public static abstract class WriteCallback implements AdjunctCallback{
        @Override
        public void onQueried(ArrayList<AdjunctRecord> records, Object data) {
        }
    }
    

}
