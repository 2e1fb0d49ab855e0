/*
 * Opens a SQLite file named adjunct.zdb in the attachment directory given by MapSettings and makes
 * sure the FS_DOCUMENT table exists in it. It then runs raw queries, inserts and deletes against
 * that table. Inserts and deletes build SQL by plain string joining and swallow every exception,
 * so callers get no sign that a write failed. The Cursor returned by rawQuery belongs to the
 * caller, who must close it.
 */
package main.java.com.mz_map_adjunct;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvira.dradavo.util.MapSettings;

import java.io.File;
import java.io.IOException;

public class AdjunctDatabase {

    private SQLiteDatabase database;

    public AdjunctDatabase() {
        String dir = MapSettings.getInstanceNoContext().getAttachmentDir();
        String path = dir + "/adjunct.zdb";
        File dbfile = new File(path);
        if (!dbfile.exists()) {
            try {
                dbfile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // When the file is missing it is first created empty; if that creation throws, only a
        // stack trace is printed and opening is still attempted.
        this.database = SQLiteDatabase.openOrCreateDatabase(path, null);
        createTable();
    }

    private void createTable() {
        // IF NOT EXISTS makes this do nothing on every open after the first. PK_UID is filled in
        // by SQLite, which is why inserts leave it out.
        this.database.execSQL("CREATE TABLE IF NOT EXISTS FS_DOCUMENT (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT,ADJUNCT_TYPE INTEGER,MZGUID varchar(200),PROJECT_ID varchar(200),PROJECT_NAME varchar(200),MAIN_BODY_TABLE_ID varchar(200),MAIN_BODY_GUID varchar(200),ADJUNCT_PATH varchar(200),ADJUNCT_NAME_FORMAT varchar(200),ADJUNCT_NAME varchar(200),ADJUNCT_LON double,ADJUNCT_LAT double,ADJUNCT_TIME long,ADJUNCT_UPLOAD_TIME varchar(200),ADJUNCT_ORDER INTEGER,ADJUNCT_INFO varchar(200),ADJUNCT_AUTH varchar(200))");
    }

    public Cursor rawQuery(String query_sql) {
        return this.database.rawQuery(query_sql, null);
    }

    /**
     * fields is a comma list of column names, and values holds the matching literals, already
     * quoted and escaped, in the same order, as AdjunctRecord.columnNames and toString produce
     * them.
     */
    public void insertRecord(String fields, String values) {
        try {
            StringBuffer insert_sql = new StringBuffer();
            insert_sql.append("insert into ").append("FS_DOCUMENT");
            insert_sql.append("(").append(fields).append(")");
            insert_sql.append(" values").append("(").append(values).append(")");
            this.database.execSQL(insert_sql.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteRecords(String where) {
        try {
            StringBuffer delete_sql = new StringBuffer();
            // where is appended as it is; an empty string leaves a bare WHERE, which fails, and
            // the catch swallows the failure.
            delete_sql.append("delete from ").append("FS_DOCUMENT").append(" WHERE ").append(where);
            this.database.execSQL(delete_sql.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
