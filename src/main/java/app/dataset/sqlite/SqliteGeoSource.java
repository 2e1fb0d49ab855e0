/*
 * Opens or creates a SQLite spatial database through the native provider and exposes its vector
 * datasets as MzLayer objects, kept in a list and in maps keyed by name and by table name. Before
 * opening, metadata is migrated: a legacy encrypted table is renamed or dropped, and a temporary
 * FL_SYS_GEODATASET copy with suffix-stripped names is made, plus a trigger forwarding new rows to
 * system_metadata_s with the suffix restored. importLayer writes the same temporary table and
 * trigger for a new encrypted database. open or importLayer must run first, since they assign the
 * source the other methods read.
 */
package app.dataset.sqlite;

import android.content.Context;
import android.text.TextUtils;

import com.lorvetec.api.spatialdatabase.mzDataSource;
import com.lorvetec.api.spatialdatabase.mzDatasetVector;
import com.lorvetec.api.spatialdatabase.mzDsConnInfo;
import com.lorvetec.api.spatialdatabase.mzProviderManager;
import com.draderio.layer.config.DataManager;
import com.draderio.action.DatabaseEncryptHelper;
import com.draderio.mapzone.data.provider.DataProvider;
import com.draderio.mapzone.data.provider.UniNativeDB;
import com.draderio.mapzone.data.provider.UniNativeDBCursor;
import com.draderio.mapzone.data.provider.SQLiteDataProvider;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.NumberParser;

import app.gis.layer.DataSource;
import app.gis.layer.FieldCollection;
import app.gis.layer.Layer;
import app.session.SessionCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SqliteGeoSource implements DataSource {
	private String filePath;
	/**
	 * Layers in the order they were loaded or created; getLayerAt indexes this list.
	 */
	private ArrayList<Layer> datasets = new ArrayList<Layer>();
	/**
	 * Lookup maps filled alongside datasets; a later layer with the same name or table name
	 * replaces the earlier entry.
	 */
	private HashMap<String, Layer> datasetsByName = new HashMap<>();
	private HashMap<String, Layer> datasetsByTable = new HashMap<>();

	/**
	 * Native data source assigned by open or importLayer and read by getLayerCount, getSize, close
	 * and createLayer.
	 */
	private mzDataSource source;

	/**
	 * Snapshot of one FL_SYS_GEODATASET row, so names can be rewritten after the cursor is closed.
	 */
	private static class TableEntry {
		public int objectId;
		public String tableName;

		public TableEntry(int id, String tableName) {
			super();
			this.objectId = id;
			this.tableName = tableName;
		}
	}

	/**
	 * Migrates metadata before the native source is opened. Steps run in order: legacy table
	 * handling, a metadata-table existence check, a mode check, then creation of the temporary
	 * mirror only when no persistent FL_SYS_GEODATASET exists.
	 */
	private void upgradeEncryptedTable(UniNativeDB db, String suffix) {
		// 将旧的Encry_FL_SYS_GEODATASET升级为元数据表
		String tableName = DatabaseEncryptHelper.getMetadataTableName();
		boolean hasEncryTable = tableExists(db, "Encry_FL_SYS_GEODATASET");
		// The legacy table is renamed when the metadata table is missing and dropped otherwise;
		// either way the encrypt type is recorded, 0 when useSecondaryId is set and 1 otherwise.
		if (hasEncryTable) {
			boolean hasMetadataTable = tableExists(db, tableName);
			if (!hasMetadataTable) {
				db.execSQL("ALTER TABLE [" + "Encry_FL_SYS_GEODATASET" + "] RENAME TO [" + tableName + "];");
			} else {
				db.execSQL("drop table if exists " + "Encry_FL_SYS_GEODATASET" + ";");
			}
			int encryptType = DatabaseEncryptHelper.useSecondaryId ? 0 : 1;
			setEncryptType(db, encryptType);
		}

		// Without a metadata table there is nothing to mirror.
		if (!tableExists(db, tableName)) {
			return;
		}

		// In official mode, which is also the default, the passed suffix is used and the routine
		// stops when encryption is disabled; any other mode derives the suffix from the stored
		// table names instead.
		String switchModel = MapSettings.getInstanceNoContext().getStringOrDefault("SWITCHMODEL", "official");
		if (switchModel.equalsIgnoreCase("official")) {
			if (!DatabaseEncryptHelper.encryptEnabled) {
				return;
			}
		} else {
			suffix = findTableSuffix(db);
		}

		// sqlite_master lists only non-temporary tables, so this detects a persistent
		// FL_SYS_GEODATASET.
		boolean hasFlSysGeodataset = tableExists(db, "FL_SYS_GEODATASET");
		if (hasFlSysGeodataset) {
			return;
		}

		// The temporary table lives only for this connection and receives every metadata row;
		// SELECT * relies on the metadata table having these same columns in this order.
		db.execSQL("CREATE TEMPORARY TABLE [FL_SYS_GEODATASET] (OBJECTID INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "I_VERSION INTEGER," + "S_TABLE_NAME VARCHAR(256)," + "S_GEOMETRY_COLUMN VARCHAR(256),"
				+ "L_TYPE VARCHAR(30)," + "L_COORD_DIMENSION INTEGER," + "L_SRID INTEGER," + "L_INDEXTYPE INTEGER,"
				+ "L_XMin DOUBLE," + "L_YMin DOUBLE," + "L_XMax DOUBLE," + "L_YMax DOUBLE," + "EXTBLOB BLOB" + ");");
		db.execSQL("INSERT INTO " + "FL_SYS_GEODATASET SELECT * FROM " + tableName);

		// Names lose the suffix in the copy and the trigger appends it back on insert: with suffix
		// _ab, road_ab appears as road, and a new row named river is stored as river_ab in
		// system_metadata_s.
		stripTableSuffix(db, suffix);
		db.execSQL("CREATE  TRIGGER " + "MZ_TRIGGER_INSERT" + " AFTER INSERT \n" + "ON " + "FL_SYS_GEODATASET" + "\n"
				+ "BEGIN\n " + "INSERT INTO system_metadata_s(" + "OBJECTID," + "I_VERSION," + "S_TABLE_NAME,"
				+ "S_GEOMETRY_COLUMN," + "L_TYPE," + "L_COORD_DIMENSION," + "L_SRID," + "L_INDEXTYPE," + "L_XMin,"
				+ "L_YMin," + "L_XMax," + "L_YMax," + "EXTBLOB" + ") VALUES (" + "new." + "OBJECTID," + "new."
				+ "I_VERSION," + "new." + "S_TABLE_NAME" + "||\'" + escapeLiteral(suffix) + "\'," + "new." + "S_GEOMETRY_COLUMN"
				+ "," + "new." + "L_TYPE" + "," + "new." + "L_COORD_DIMENSION" + "," + "new." + "L_SRID" + ","
				+ "new." + "L_INDEXTYPE" + "," + "new." + "L_XMin" + "," + "new." + "L_YMin" + "," + "new."
				+ "L_XMax" + "," + "new." + "L_YMax" + "," + "new." + "EXTBLOB" + ");\n" + "END;");
	}

	/**
	 * Creates the native source, migrates its metadata through a UniNativeDB over the same native
	 * pointer, then opens it and loads datasets; the migration runs before open.
	 */
	private mzDataSource openSource(String v) {
		mzDsConnInfo dsConnInfo = new mzDsConnInfo();
		dsConnInfo.setType(1);
		dsConnInfo.setServer(v);
		mzDataSource tempDs = mzProviderManager.createDataSource(12, dsConnInfo);
		UniNativeDB db = new UniNativeDB(tempDs.getInnerPointer());
		upgradeEncryptedTable(db, DatabaseEncryptHelper.getTableSuffix());

		tempDs.open();
		int datasetCount = tempDs.getDatasetCount();
		for (int i = 0; i < datasetCount; i++) {
			mzDatasetVector mzDatasetVector = tempDs.getDatasetByIndex(i);

			// Datasets with an empty name are not wrapped or registered.
			if (TextUtils.isEmpty(mzDatasetVector.getName()) == false) {
				Layer dataset = new MzLayer(this, mzDatasetVector);
				this.datasets.add(dataset);
				datasetsByName.put(dataset.getName(), dataset);
				datasetsByTable.put(dataset.getTableName(), dataset);
			}
		}

		// The busy timeout is applied after loading, so it governs later statements on this
		// connection.
		db.setBusyTimeout(DataManager.timeoutMillis);
		return tempDs;
	}

	/**
	 * Returns false when the native factory gives null or no file exists at path; the source field
	 * is assigned before these checks. When encryption is enabled metadata is written whatever
	 * create returned, and create's result is returned.
	 */
	@Override
	public boolean importLayer(Context context, String path) {
		source = mzProviderManager.createSqliteDataSource(12, path);
		if (source == null) {
			return false;
		}
		if (new File(path).exists() == false) {
			return false;
		}

		this.filePath = path;
		boolean result = source.create();

		if (DatabaseEncryptHelper.encryptEnabled) {
			UniNativeDB db = new UniNativeDB(source.getInnerPointer());
			writeMetadata(context, db);
		}
		return result;
	}

	@Override
	public boolean close() {
		source.close();
		// Clears the shared SessionCache singleton after closing the source.
		SessionCache.getInstance().clear();
		return false;
	}

	/**
	 * Builds a new provider on each call from getSize and the stored path.
	 */
	@Override
	public DataProvider getProvider() {
		return new SQLiteDataProvider(this.getSize(), this.filePath, false);
	}

	/**
	 * Marks a new database as encrypted: user_version gets the computed tag, the encrypt type is
	 * recorded, the real metadata table is renamed, and a temporary FL_SYS_GEODATASET plus insert
	 * trigger take its place. Renaming first makes the ALTER hit the persistent table, since
	 * SQLite resolves an unqualified name to a temporary table before a main one.
	 */
	private void writeMetadata(Context context, UniNativeDB db) {
		boolean useSecondaryId = DatabaseEncryptHelper.useSecondaryId;
		int encryptType = useSecondaryId ? 0 : 1;
		long pragma = DatabaseEncryptHelper.computeEncryptionTag(context, encryptType);
		db.execSQL("Pragma user_version=" + Long.toString(pragma) + ";");

		setEncryptType(db, encryptType);

		db.execSQL("ALTER TABLE [" + "FL_SYS_GEODATASET" + "] RENAME TO [" + DatabaseEncryptHelper.getMetadataTableName()
				+ "];");

		db.execSQL("CREATE TEMPORARY TABLE [FL_SYS_GEODATASET] (OBJECTID INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "I_VERSION INTEGER," + "S_TABLE_NAME VARCHAR(256)," + "S_GEOMETRY_COLUMN VARCHAR(256),"
				+ "L_TYPE VARCHAR(30)," + "L_COORD_DIMENSION INTEGER," + "L_SRID INTEGER," + "L_INDEXTYPE INTEGER,"
				+ "L_XMin DOUBLE," + "L_YMin DOUBLE," + "L_XMax DOUBLE," + "L_YMax DOUBLE," + "EXTBLOB BLOB" + ");");

		// The suffix appended by this trigger comes from getTableSuffix.
		db.execSQL("CREATE  TRIGGER " + "MZ_TRIGGER_INSERT" + " AFTER INSERT \n" + "ON " + "FL_SYS_GEODATASET" + "\n"
				+ "BEGIN\n " + "INSERT INTO system_metadata_s(" + "OBJECTID," + "I_VERSION," + "S_TABLE_NAME,"
				+ "S_GEOMETRY_COLUMN," + "L_TYPE," + "L_COORD_DIMENSION," + "L_SRID," + "L_INDEXTYPE," + "L_XMin,"
				+ "L_YMin," + "L_XMax," + "L_YMax," + "EXTBLOB" + ") VALUES (" + "new." + "OBJECTID," + "new."
				+ "I_VERSION," + "new." + "S_TABLE_NAME" + "||\'" + DatabaseEncryptHelper.getTableSuffix() + "\',"
				+ "new." + "S_GEOMETRY_COLUMN" + "," + "new." + "L_TYPE" + "," + "new." + "L_COORD_DIMENSION" + ","
				+ "new." + "L_SRID" + "," + "new." + "L_INDEXTYPE" + "," + "new." + "L_XMin" + "," + "new." + "L_YMin"
				+ "," + "new." + "L_XMax" + "," + "new." + "L_YMax" + "," + "new." + "EXTBLOB" + ");\n" + "END;");
	}

	/**
	 * Compares names case-insensitively by upper-casing both sides; a null name is searched as an
	 * empty string and quotes are doubled before embedding. Returns true only when the count is
	 * above zero.
	 */
	private static boolean tableExists(UniNativeDB db, String tableName) {
		UniNativeDBCursor cursor = db
				.query("SELECT COUNT(*) as CNT FROM sqlite_master where type='table' and UPPER(name)='"
						+ escapeLiteral((tableName == null ? "" : tableName).toUpperCase()) + "' ");
		boolean hasTable = false;
		if (cursor.moveToNext()) {
			hasTable = NumberParser.parseIntOrZero(cursor.getValue(0)) > 0;
		}
		cursor.close();
		return hasTable;
	}

	/**
	 * Upserts the ENCRY_TYPE row of FL_SYS_DATA_CONFIG in FL_SYS_TABLEMETADATA, storing the value
	 * in s_datatype: updated when a row exists, inserted otherwise.
	 */
	private static void setEncryptType(UniNativeDB db, int encryptType) {
		UniNativeDBCursor cursor = db.query(
				"SELECT *  FROM FL_SYS_TABLEMETADATA where s_tableid='FL_SYS_DATA_CONFIG' and s_fieldname='ENCRY_TYPE' limit 1;");
		boolean hasRecord = cursor.moveToNext();
		cursor.close();

		if (hasRecord) {
			db.execSQL("UPDATE FL_SYS_TABLEMETADATA set " + "s_datatype='" + encryptType + "' "
					+ "where s_tableid='FL_SYS_DATA_CONFIG' and s_fieldname='ENCRY_TYPE';");
		} else {
			db.execSQL(
					"INSERT INTO FL_SYS_TABLEMETADATA (s_tableid,s_fieldname,s_datatype) VALUES ('FL_SYS_DATA_CONFIG', 'ENCRY_TYPE','"
							+ encryptType + "')");
		}
	}

	@Override
	public int getLayerCount() {
		return this.source.getDatasetCount();
	}

	/**
	 * Returns null for an unknown name; with duplicate names the last registered layer wins.
	 */
	@Override
	public Layer getLayerByName(String name) {
		return this.datasetsByName.get(name);
	}

	@Override
	public long getSize() {
		return this.source.getInnerPointer();
	}

	/**
	 * Clears all three collections before reopening, so layers from a previously opened file do
	 * not linger.
	 */
	@Override
	public boolean open(String v) {
		MzLog.logDebug("source = " + v);

		this.filePath = v;
		datasets.clear();
		datasetsByName.clear();
		datasetsByTable.clear();
		this.source = openSource(v);
		return this.source != null;
	}

	private String findTableSuffix(UniNativeDB db) {
		// Reads table names from the metadata table, not from FL_SYS_GEODATASET.
		UniNativeDBCursor cursor = db.query("SELECT s_table_name FROM " + DatabaseEncryptHelper.getMetadataTableName());
		String suffix = "";
		// Uses the first non-empty name only; the suffix keeps its underscore, e.g. "road_ab"
		// gives "_ab". A name with no underscore gives an empty suffix.
		while (cursor.moveToNext()) {
			String tableName = cursor.getValue(0);
			if (!TextUtils.isEmpty(tableName)) {
				tableName = tableName.trim();
				int u = tableName.lastIndexOf('_');
				suffix = u < 0 ? "" : tableName.substring(u);
				break;
			}
		}

		cursor.close();
		return suffix;
	}

	/**
	 * Rows are read into TableEntry objects first and updated after the cursor is closed. Any name
	 * ending with the suffix loses it; an empty suffix matches every row and leaves names
	 * unchanged, though each row is still updated.
	 */
	private void stripTableSuffix(UniNativeDB db, String suffix) {
		List<TableEntry> entries = new ArrayList<TableEntry>();
		UniNativeDBCursor cursor = db.query("SELECT objectid,s_table_name FROM FL_SYS_GEODATASET");
		while (cursor.moveToNext()) {
			int id = NumberParser.parseIntOrZero(cursor.getValue(0));
			String tableName = cursor.getValue(1);
			entries.add(new TableEntry(id, tableName));
		}
		cursor.close();

		for (TableEntry item : entries) {
			if (item.tableName.endsWith(suffix)) {
				String tn = item.tableName;
				tn = tn.substring(0, tn.length() - suffix.length());

				db.execSQL("UPDATE FL_SYS_GEODATASET SET S_TABLE_NAME='" + escapeLiteral(tn) + "' where objectId="
						+ item.objectId);
			}
		}
	}

	/**
	 * Doubles single quotes for SQL string literals, e.g. a'b becomes a''b; null becomes an empty
	 * string.
	 */
	private static String escapeLiteral(String value) {
		return value == null ? "" : value.replace("'", "''");
	}

	@Override
	public String getPath() {
		return this.filePath;
	}

	/**
	 * Indexes the loaded list, so an index outside it throws IndexOutOfBoundsException.
	 */
	@Override
	public Layer getLayerAt(int v) {
		return this.datasets.get(v);
	}

	/**
	 * fields must be an MzFieldCollection, as it is cast to one; the other arguments pass straight
	 * to the native createDatasetVector. Returns null when native creation fails, otherwise opens
	 * the dataset if needed, wraps it and registers it.
	 */
	@Override
	public Layer createLayer(FieldCollection fields, String name, String geom1, int type, int v4, int v5, int v6) {
		mzDatasetVector vdt = source.createDatasetVector(((MzFieldCollection) fields).getInfos(), name, geom1, type, v4,
				v5, v6);
		if (vdt == null) {
			return null;
		}

		if (!vdt.isOpen()) {
			vdt.open();
		}

		MzLayer dataset = new MzLayer(this, vdt);
		addDataset(dataset);
		return dataset;
	}

	/**
	 * Registers a layer in the list and both maps, as openSource does for loaded datasets.
	 */
	public void addDataset(MzLayer dataset) {
		this.datasets.add(dataset);
		datasetsByName.put(dataset.getName(), dataset);
		datasetsByTable.put(dataset.getTableName(), dataset);
	}
}
