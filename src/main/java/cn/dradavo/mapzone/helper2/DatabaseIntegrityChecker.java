/*
 * Runs two kinds of checks on an open SQLite database and reports failures by appending CheckError
 * entries to a caller-supplied list while also returning an overall boolean. checkIntegrity only
 * reads sqlite_master and flags the database as damaged when that table has too few rows.
 * checkAvailability runs the configured CheckItem queries, then hands the same database and error
 * list to an optional CheckHandler. Both methods go through one shared, eagerly created instance,
 * so the check items set through setCheckItems apply to every later caller.
 */
package cn.dradavo.mapzone.helper2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calvira.dradavo.util.MzLog;

import cn.dradavo.mapzone.helper2.CheckError;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class DatabaseIntegrityChecker {
    /**
     * Created when the class loads, so getInstance never returns null and every caller shares the
     * same checkItems and validator.
     */
    private static DatabaseIntegrityChecker instance = new DatabaseIntegrityChecker();
    private CheckHandler validator;
    /**
     * Holds the caller's list reference as is; while it is null or empty, checkAvailability skips
     * straight to the validator step.
     */
    private List<CheckItem> checkItems;

    public static DatabaseIntegrityChecker getInstance() {
        return instance;
    }


    public void setCheckItems(List<CheckItem> checkItems) {
        this.checkItems = checkItems;
    }

    /**
     * Returns false if sqlite_master looks too small or if any exception is thrown, and adds code
     * -200 or -201 to errors in those cases; the file-existence logs before and after only record
     * state and never affect the result.
     */
    public boolean checkIntegrity(SQLiteDatabase database, List<CheckError> errors) {
        boolean resultOK = true;
        Cursor cursor = null;
        String dbPath = database.getPath();
        MzLog.logInfo("dbPath = " + dbPath);
        File file = new File(dbPath);
        MzLog.logInfo("dbPath.exists() = " + file.exists());
        try {
            MzLog.logInfo("数据检查 sqlite_master");
            String sql = "SELECT * FROM sqlite_master";
            cursor = database.rawQuery(sql, null);
            MzLog.logInfo("数据检查 cursor = " + cursor);
            // Fewer than two schema rows counts as damage: an empty database (0 rows) or one
            // holding a single table with no other schema object (1 row) both add error -200.
            if (cursor == null || cursor.getCount() <= 1) {
                MzLog.logDebug("数据库完整性: sqlite_master 没有记录");
                errors.add(new CheckError("dataIntegrityCheck", "数据库已损坏:sqlite_master 没有记录", -200));
                resultOK = false;
            }

            MzLog.logInfo("数据检查 关闭cursor");
            if (cursor != null) {
                cursor.close();
            }

            MzLog.logInfo("数据检查 完整性检查");
            MzLog.logInfo("数据检查 正常结束");
        } catch (Exception e) {
            MzLog.logDebug("数据检查 出现异常" + e.getMessage());
            logException(e);
            errors.add(new CheckError("dataIntegrityCheck", "数据检查出现异常" + e.getMessage(), -201));
            e.printStackTrace();
            resultOK = false;
        }
        MzLog.logInfo("after dbPath.exists() = " + file.exists());
        return resultOK;
    }

    /**
     * Writes the exception's stack trace, then each cause's trace in turn, into one StringWriter
     * so the whole chain reaches the log as a single error entry.
     */
    private void logException(Exception ex) {
        StringWriter errors = new StringWriter();

        PrintWriter pw = new PrintWriter(errors);
        ex.printStackTrace(pw);
        Throwable throwable = ex.getCause();
        while (throwable != null) {
            throwable.printStackTrace(pw);
            throwable = throwable.getCause();
        }
        pw.close();

        String result = errors.toString();
        MzLog.logError(result);
    }

    /**
     * Every CheckItem with a non-empty query must return at least one row; each one that returns
     * none adds a -200 error carrying its description, and items with an empty query are skipped.
     */
    public boolean checkAvailability(String key, SQLiteDatabase database, List<CheckError> errors) {
        boolean allValid = true;
        if (this.checkItems != null && this.checkItems.size() > 0) {
            for (CheckItem item : this.checkItems) {
                String query = item.getQuery();
                if (TextUtils.isEmpty(query)) {
                    continue;
                }
                // Exceptions from rawQuery, such as invalid SQL raising SQLiteException, are not
                // caught here and reach the caller.
                Cursor cursor = database.rawQuery(query, null);
                if (cursor.getCount() <= 0) {
                    allValid = false;
                    MzLog.logDebug("数据可用性检查结果错误:" + item.getDescription());
                    errors.add(new CheckError("数据可用性检查", item.getDescription(), -200));
                }
                cursor.close();
            }
        }
        if (validator == null) {
            return allValid;
        }
        // The validator is the first operand of &&, so it always runs and can append its own
        // errors even after an item check has already failed.
        return validator.validate(key, database, errors) && allValid;
    }

    /**
     * Plug-in check that receives the key passed to checkAvailability, adds its own errors to the
     * list and returns whether it passed.
     */
    public interface CheckHandler {
        boolean validate(String upid, SQLiteDatabase database, List<CheckError> errors);
    }

    /**
     * A SQL query that must return at least one row, paired with the message reported when it
     * returns none.
     */
    public static class CheckItem {
        // 检查方式
        private String query;
        // 提示信息
        private String description;

        public CheckItem(String query, String description) {
            this.query = query;
            this.description = description;
        }

        public String getDescription() {
            return this.description;
        }

        public String getQuery() {
            return this.query;
        }
    }
}
