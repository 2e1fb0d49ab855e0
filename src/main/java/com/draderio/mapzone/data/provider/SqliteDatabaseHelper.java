/*
 * Wraps one SQLite database file, opened at version 1 with no schema of its own, and answers the
 * ProviderConnection calls by running SQL against it. Most queries pass through normalizeSql, then
 * a raw query or SQLiteQueryBuilder, and end in cursorToJsonArray, which turns each row into a
 * JSONObject keyed by lower-case column names and closes the cursor. tableExists and queryScalar
 * evaluate an expression against SQLITE_MASTER through queryJson. hasTable, getTable and execute
 * read table metadata and close their cursors themselves.
 */
package com.draderio.mapzone.data.provider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.draderio.layer.config.DataRowTypes;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableInfo;
import com.draderio.layer.config.TableNameArray;
import com.draderio.screen.SqliteFileUtil;
import com.calvira.dradavo.util.MzLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SqliteDatabaseHelper extends SQLiteOpenHelper implements ProviderConnection {

	public SqliteDatabaseHelper(Context context, String name) {
		// Passes no cursor factory and a fixed version 1, so with the empty onCreate and onUpgrade
		// the helper only opens an existing file or creates an empty one.
		super(context, name, null, 1);
	}

	/**
	 * sql 语法正常化：小写罗马数字转为大写罗马数字
	 *
	 * @param sql
	 * @return
	 */
	public static String normalizeSql(String sql) {
		// Each code unit in U+2170..U+217F is shifted down by 0x10 into U+2160..U+216F, so U+2173
		// becomes U+2163; all other characters are left unchanged.
		char[] c = sql.toCharArray();
		for (int i = 0, len = c.length; i < len; i++) {
			if (c[i] >= 0x2170 && c[i] <= 0x217f) {
				c[i] -= 0x10;
			}
		}
		return new String(c);
	}

	@Override
	public JSONArray queryJson(String table, String columns, String selection, String sortOrder, String limit) {
		// Empty selectionArg, groupBy and having count as absent, and BLOB columns come back as
		// the text "BLOB".
		return this.queryWithOptions(table, columns, selection, "", "", "", sortOrder, limit, false);
	}
	

	/** 在sqlite系统表上计算表达式，判断结果是否为1 */
	@Override
	public boolean tableExists(String expression) {
		// The non-empty limit sends this down the raw-SQL branch, e.g. SELECT (EXPR) AS DATAVALUE
		// FROM SQLITE_MASTER LIMIT 1; the alias is upper-cased there, but cursorToJsonArray
		// lower-cases column names, so the key "datavalue" still matches.
		JSONArray resultjar = queryJson("SQLITE_MASTER", "(" + expression + ") as datavalue", "", "", " LIMIT 1");
		try {
			// With no row (an empty SQLITE_MASTER) getJSONObject(0) throws and false is returned;
			// any text other than "1", such as "2", is also false.
			return resultjar.getJSONObject(0).getString("datavalue").equals("1");
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * 判断sqlite表是否存在 其中表名大小写不区分
	 */
	@Override
	public boolean hasTable(String tableName) {
		MzLog.logDebug("tableName = " + tableName);
		String sql = "select count(*) from Sqlite_master where type ='table' and upper(name) = upper(?)";
		MzLog.logDebug("isTableExist sql查询语句：(" + sql + ")");
		// The name is trimmed, normalized and bound as a parameter, and upper() on both sides lets
		// "Roads" match a table named ROADS.
		Cursor cursor = rawCursor(sql, new String[] { normalizeSql(tableName.trim()) });
		boolean result = cursor.moveToNext() && cursor.getInt(0) > 0;
		cursor.close();
		MzLog.logDebug("isTableExist sql查询结果：(" + result + ")");
		return result;
	}

	/**
	 * @param sql
	 *            要执行的sql语句
	 */
	@Override
	public boolean dropTable(String sql) {
		SQLiteDatabase database = null;
		try {
			// Any statement is run, not only DROP; success returns true, and a SQLException is
			// logged and rethrown instead of becoming false.
			sql = normalizeSql(sql);
			MzLog.logDebug("sql语句: " + sql);
			database = getWritableDatabase();
			database.execSQL(sql);
			SqliteFileUtil.isWalEnabled(database);
			MzLog.logDebug("sql语句结果: " + true + " ");
			return true;
		} catch (SQLException e) {
			MzLog.logDebug("sql语句结果:false,错误原因： " + e.getMessage());
			throw e;
		}
	}

	/**
	 * 查询获取表的字段名，字段类型统一为字符串
	 */
	@SuppressLint("NewApi")
	@Override
	public TableInfo getTable(String tableName) {
		MzLog.logDebug("tableName = " + tableName);
		TableInfo tableInfo = new TableInfo(tableName);
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(tableName);
		String[] columns = { "*" };
		MzLog.logDebug("queryTableInfo sql查询各参数: table[" + tableName + "], 查询columns[" + columns.toString()
				+ "],查询条件selection[1<1]");
		// The selection 1<1 is never true, so no rows are read and only the result's column names
		// are used.
		Cursor cursor = queryBuilder.query(getReadableDatabase(), columns, "1<1", null, null, null,
				null, null, null);

		if (!cursor.isClosed()) {
			int columnCount = cursor.getColumnCount();
			for (int i = 0; i < columnCount; i++) {

				// Names are lower-cased and every field is typed as string, whatever type SQLite
				// reports.
				String columnName = cursor.getColumnName(i).toLowerCase();
				if (cursor.moveToFirst()) {
					cursor.getType(i);
				}
				FieldDefinition localfield = new FieldDefinition();
				localfield.fieldName = columnName;
				localfield.fieldType = DataRowTypes.FieldType.FIELD_TYPE_STRING;
				tableInfo.addField(localfield);
			}
			cursor.close();
		}

		MzLog.logDebug("queryTableInfo sql查询结果: " + tableInfo);
		return tableInfo;
	}

	/**
	 * 带参数查询 其中查询列统一转为大写
	 */
	@SuppressLint("NewApi")
	public JSONArray queryWithOptions(String tableName, String columns, String selection, String selectionArg,
			String groupBy, String having, String orderBy, String limit, boolean blobAsBytes) {
		Cursor cursor;
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(tableName);

		String[] columnNames = null;
		// Column text is upper-cased outside single-quoted literals and split on commas; null or
		// empty columns leave columnNames null, which SQLiteQueryBuilder treats as all columns.
		if ((columns != null) && (!columns.isEmpty())) {
			columns = upperOutsideQuotes(columns);
			columnNames = columns.split(",");
		}

		if ((selectionArg != null) && (selectionArg.length() > 0)) {
			selectionArg.split(",");

		}

		String groupByArg = null;
		if ((groupBy != null) && (groupBy.length() > 0)) {
			groupByArg = groupBy;
		}

		String havingArg = null;
		if ((having != null) && (having.length() > 0)) {
			havingArg = having;
		}

		String orderByArg = null;
		if ((orderBy != null) && (orderBy.length() > 0)) {
			orderByArg = orderBy;
		}

		// A non-empty limit switches to hand-built SQL with limit appended verbatim, so it must
		// carry its own leading space and keyword, e.g. " LIMIT 1"; groupBy and having are not
		// part of this statement.
		if ((limit != null) && (!limit.isEmpty())) {

			String sql = "SELECT " + columns + " FROM " + tableName
					+ (((selection != null) && (!selection.isEmpty())) ? (" WHERE " + selection) : "")
					+ (((orderBy != null) && (!orderBy.isEmpty())) ? (" ORDER BY " + orderBy) : "") + limit;
			sql = normalizeSql(sql);
			MzLog.logDebug("sql语句：(" + sql + ")");
			cursor = getReadableDatabase().rawQuery(sql, null);

		} else {

			MzLog.logDebug("sql语句参数: table[" + tableName + "], 查询columns[" + columnNames + "],查询条件selection["
					+ selection + "]， selectionArgs[" + "null" + "]" + ", groupBy[" + groupByArg + "], having["
					+ havingArg + "], orderBy[" + orderByArg + "]");
			// Without a limit the builder assembles the statement from the parts; selection is
			// passed with no bound arguments.
			cursor = queryBuilder.query(getReadableDatabase(), columnNames, selection, null,
					groupByArg, havingArg, orderByArg, limit, null);
		}

		JSONArray resultjar = cursorToJsonArray(cursor, blobAsBytes);

		MzLog.logDebug("sql受影响的结果记录数: count=" + resultjar.length());
		return resultjar;
	}

	/**
	 * Flips a flag at each single quote so quoted text keeps its case: "name='Ab'" becomes
	 * "NAME='Ab'", and a doubled quote flips twice and leaves the state unchanged.
	 */
	private static String upperOutsideQuotes(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		boolean inQuote = false;
		for (char ch : s.toCharArray()) {
			if (ch == '\'') {
				inQuote = !inQuote;
			}
			sb.append(inQuote ? ch : Character.toUpperCase(ch));
		}
		return sb.toString();
	}

	@Override
	public void fillRows(RowCallback readcallback, String sql) {
		sql = normalizeSql(sql);
		MzLog.logDebug("rawQuery执行语句:" + sql);
		// The callback receives the open cursor before its first row; it is closed afterwards
		// unless the callback already closed it, so the callback must not keep it.
		Cursor cursor = getReadableDatabase().rawQuery(sql, null);
		if (cursor != null) {
			MzLog.logDebug("sql查询结果受影响的记录数: count=" + cursor.getCount());
		}

		if (readcallback != null) {
			readcallback.readCursor(cursor);
		}

		if (!cursor.isClosed()) {
			cursor.close();
		}

	}

	/**
	 * @param cursor
	 * @return 将cursor内容转成json
	 */
	public static JSONArray cursorToJsonArray(Cursor cursor, boolean flagIsByteArray) {
		TableNameArray tableArray = new TableNameArray();
		// A closed cursor yields an empty result with no column names set.
		if (cursor.isClosed()) {
			return tableArray;
		}
		int cols_nums = cursor.getColumnCount();
		String[] cols_name = cursor.getColumnNames();

		// 将字段名称统一转成小写
		for (int i = 0, len = cols_name.length; i < len; i++) {
			cols_name[i] = cols_name[i].toLowerCase();
		}
		// The lower-cased names are stored on the result and also used as JSON keys, so ROAD_ID
		// becomes road_id.
		tableArray.setTables(cols_name);
		try {
			while (cursor.moveToNext()) {
				JSONObject rowObject = new JSONObject();
				for (int i = 0; i < cols_nums; i++) {
					// SQL NULL becomes "", integers are read through getString, and REAL values go
					// through String.valueOf, so 3 stored as REAL becomes "3.0".
					Object columnValue = "";
					if (!cursor.isNull(i)) {
						int type = cursor.getType(i);
						switch (type) {
						case Cursor.FIELD_TYPE_NULL:
							if (cursor.isNull(i)) {
								columnValue = "";
							}
							break;
						case Cursor.FIELD_TYPE_INTEGER:
							columnValue = cursor.getString(i);
							break;

						case Cursor.FIELD_TYPE_FLOAT:
							columnValue = String.valueOf(cursor.getDouble(i));
							break;
						case Cursor.FIELD_TYPE_STRING:
							columnValue = cursor.getString(i);
							break;
						case Cursor.FIELD_TYPE_BLOB:
							if (flagIsByteArray) {
								// With flagIsByteArray true the raw byte[] is stored; otherwise
								// only the text "BLOB".
								columnValue = cursor.getBlob(i);
							}else {
								columnValue = "BLOB";
							}

							break;
						default:
							columnValue = "Unknown";
							break;
						}
					} else {
						columnValue = "";
					}

					rowObject.put(cols_name[i], columnValue);
				}
				tableArray.put(rowObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cursor.close();

		return tableArray;
	}

	/** 得到字段对应的值 */
	@Override
	public String queryScalar(String expression) {
		String result = "";
		// Same query path as tableExists, but returns the raw text of datavalue, or "" when no row
		// comes back.
		JSONArray resultjar = queryJson("SQLITE_MASTER", "(" + expression + ") as datavalue", "", "", " LIMIT 1");
		try {
			result = resultjar.getJSONObject(0).getString("datavalue");
		} catch (JSONException e) {
			e.printStackTrace();

		}
		return result;
	}


	@Override
	public JSONArray queryJsonRows(String sql, boolean byteAsBytes) {
		MzLog.logDebug("sql = " + sql);
		String sql_normalized = normalizeSql(sql);
		MzLog.logDebug("rawQuery查询语句：(" + sql_normalized + ")");
		Cursor cursor = getReadableDatabase().rawQuery(sql_normalized, null);
		JSONArray array = cursorToJsonArray(cursor,byteAsBytes);
		MzLog.logDebug("sql查询结果受影响的记录数: count=" + array.length());
		return array;

	}

	/**
	 * @param sql
	 *            原始sql语句
	 * @param params
	 *            sql语句参数 按顺序传入
	 */
	private Cursor rawCursor(String sql, String[] params) {
		Cursor cursor = null;
		sql = normalizeSql(sql);
		MzLog.logDebug("sql查询语句：(" + sql + ")");
		// Returns an open cursor that the caller must close, as hasTable and execute do.
		cursor = getReadableDatabase().rawQuery(sql, params);
		return cursor;
	}

	/**
	 * 判断表格字段是否存在
	 * 
	 * @param tablename
	 *            表格名称
	 * @param fieldname
	 *            字段名称
	 * @return 返回 true /false 表示是否存在
	 */

	@Override
	public boolean execute(String tablename, String fieldname) {
		boolean result = false;
		// A null or empty table or field name returns false without touching the database.
		if (TextUtils.isEmpty(tablename) || TextUtils.isEmpty(fieldname)) {
			return result;
		}
		// 0=1 matches nothing, so only the column list is read; getColumnIndex gives -1 when the
		// field is absent.
		String sql = "select * from " + tablename + " where 0=1";
		MzLog.logDebug("isTablehasField sql查询语句：(" + sql + ")");
		Cursor cursor = rawCursor(sql, null);
		try {
			if (!cursor.isClosed()) {
				int index = cursor.getColumnIndex(fieldname);
				if ((index != -1)) {
					result = true;
				}
				cursor.close();
			}
		} catch (Exception e) {
			// An exception closes the cursor and is swallowed, and whatever result was already set
			// is returned.
			cursor.close();
			e.printStackTrace();
		}

		MzLog.logDebug("isTablehasField sql查询结果：(" + result + ")");
		return result;

	}

	/**
	 * No tables are created here; they come from the opened file or from statements run through
	 * dropTable.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * Nothing is migrated; with the version fixed at 1 there is no newer version to upgrade to.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
