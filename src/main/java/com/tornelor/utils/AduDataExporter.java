/*
 * Moves geodata between zipped packages and .zdb databases in both directions. importPackage
 * unzips a package, rebuilds every layer in a new timestamped .zdb through DatabaseImporter, then
 * moveConfigFiles places the map and form files beside it. exportAduPackage fetches the change
 * tables of a source database (names ending _A, _U, _D) into a temporary copy, writes them as
 * batched JSON through exportTableChanges, and zips them with any attachments. commitChangeUsers
 * stamps the committing user and time into those change tables. importPackage and exportAduPackage
 * reset the shared static errorMessage, return an empty string on failure and leave the reason
 * there.
 */
package com.tornelor.utils;

import android.database.Cursor;
import android.text.TextUtils;

import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.lorvetec.api.replica.mzReplicaConnection;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.mapzone.data.provider.DataProvider;
import com.draderio.mapzone.data.provider.SQLiteDataProvider;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.tornelor.FieldInfo;
import com.tornelor.JsonConfigStore;
import com.tornelor.LayerInfo;
import com.tornelor.LayerRegistry;
import com.tornelor.DatabaseImporter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * ADU数据导出工具类 处理adu数据的导出、压缩和文件移动等操作
 */
public class AduDataExporter {
	
	/**
	 * 错误消息
	 */
	public static String errorMessage = "";
	
	/**
	 * 移动配置文件
	 * 
	 * @param cache
	 *            缓存目录
	 * @param outputFile
	 *            输出文件
	 * @return 操作是否成功
	 */
	private static boolean moveConfigFiles(File cache, File outputFile) {
		// The .mzmap file (suffix matched case-insensitively) is passed to
		// MzMapUtils.updateDataName with the output database's file name and kept for the end, the
		// 表单 directory is kept, and every other entry is moved straight into the output database's
		// folder. Any exception, including the one that follows a null listFiles result when cache
		// is not a directory, gives false with errorMessage set.
		try {
			File mzmapFile = null;
			File formDir = null;
			for (File file : cache.listFiles()) {
				if (file.isFile()
						&& file.getName().toUpperCase().endsWith(".MZMAP")) {
					MzMapUtils.updateDataName(file.getAbsolutePath(),
							outputFile.getName());
					// With several .mzmap files only the last one listed is remembered; the others
					// stay in the cache and are deleted with it by importPackage.
					mzmapFile = file;
				} else if (file.isDirectory()
						&& file.getName().equals("表单")) {
					formDir = file;
				} else {
					// A rename that fails leaves the entry in the cache, which importPackage
					// deletes afterwards.
					file.renameTo(new File(outputFile.getParent() + "/"
							+ file.getName()));
				}
			}
			// The output folder gets a 表单 directory even when the package had no forms.
			File newFormDir = new File(outputFile.getParent() + "/表单");
			if (!newFormDir.exists()) {
				newFormDir.mkdirs();
			}
			// Form files are moved only when a "表单" directory was in the cache.
			if (formDir != null) {
				for (File file : formDir.listFiles()) {
					file.renameTo(new File(newFormDir.getAbsolutePath() + "/"
							+ file.getName()));
				}
			}
			if (mzmapFile != null) {
				// The map file is named after the database, e.g. output survey1.zdb gives
				// survey1.mzmap, which is the exact name importPackage looks for to pick its
				// return value.
				String zdbFileName = outputFile.getName().substring(0,
						outputFile.getName().lastIndexOf("."));
				mzmapFile.renameTo(new File(
						outputFile.getParent() + "/" + zdbFileName + ".mzmap"));
			}
		} catch (Exception e) {
			errorMessage = "释放配置文件失败:" + e.toString();
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 导入压缩包
	 * 
	 * @param packagePath
	 *            压缩包路径
	 * @return 成功时返回项目文件路径,失败时返回空字符串
	 */
	public static String importPackage(String packagePath) {
		// Cleared first so a message left by an earlier call is not reported for this one.
		errorMessage = "";
		File file = new File(packagePath);
		String fileName = file.getName();
		int lastIndexOf = file.getName().lastIndexOf(".");
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
		String format = sdf.format(new Date(System.currentTimeMillis()));
		// The project name is the package name without its extension plus a yyMMddHHmmss stamp,
		// e.g. field.zip gives field followed by twelve digits, so imports made in different
		// seconds land in separate folders. The name needs a dot: without one lastIndexOf gives -1
		// and substring throws.
		fileName = fileName.substring(0, lastIndexOf) + format;

		// The cache is an unZip folder beside the package; the first unzip must leave data.zip and
		// configFile.zip in it, and each is then expanded into its own subfolder.
		String cacheDir = file.getParent() + "/" + "unZip/";
		String dataFile = cacheDir + "/data.zip";
		String configFile = cacheDir + "/configFile.zip";
		// 解压压缩包和其中的文件
		try {
			FileUtils.unzipDetectCharset(new File(packagePath), cacheDir, true);
			FileUtils.unzipDetectCharset(new File(dataFile), cacheDir + "/data",
					true);
			FileUtils.unzipDetectCharset(new File(configFile), cacheDir
					+ "/configFile", true);
		} catch (Exception e) {
			// Any unzip failure removes the whole cache before returning.
			FileUtils.deleteDirectoryTree(new File(cacheDir));
			errorMessage = "解压文件失败: " + e.toString();
			return "";
		}
		// 创建JSON配置存储对象
		JsonConfigStore store = new JsonConfigStore(cacheDir + "/data");
		LayerRegistry layerRegistry = new LayerRegistry();
		// Each entry in the data folder is loaded as one layer through store.loadConfig; with an
		// empty folder the loop is skipped and no importer is created.
		String[] namesString = new File(cacheDir + "/data").list();
		if (namesString.length > 0) {
			for (int i = 0; i < namesString.length; i++) {
				LayerInfo layerInfo = store.loadConfig(namesString[i]);
				// The project path does not depend on the loop entry, so the registry holds a
				// single DatabaseImporter, opened on the first layer and reused for all later
				// ones.
				String project = MapSettings.getInstance().getDataFolderPath()
						+ fileName + "/" + fileName + ".zdb";
				DatabaseImporter layer;
				if (layerRegistry.contains(project)) {
					layer = layerRegistry.get(project);
				} else {
					layer = new DatabaseImporter(MapSettings.getInstance()
							.getDataFolderPath()
							+ fileName + "/" + fileName + ".zdb");
					layer.open();
					layerRegistry.put(MapSettings.getInstance()
							.getDataFolderPath()
							+ fileName + "/" + fileName + ".zdb", layer);
				}
				// A table that cannot be prepared aborts the whole import with the cache deleted;
				// layers imported before it stay in the new database.
				try {
					layer.prepareTable(layerInfo);
				} catch (Exception e) {
					FileUtils.deleteDirectoryTree(new File(cacheDir));
					errorMessage = DataConstants.ERR_TABLE_CREATE + ":"
							+ e.toString();
					return "";
				}
				layer.importData(layerInfo);
			}
		}
		// The registry's importers are stopped and the registry emptied before the config files
		// are moved next to the database.
		layerRegistry.stopAll();
		layerRegistry.clear();
		File outputFile = new File(MapSettings.getInstance().getDataFolderPath()
				+ fileName + "/" + fileName + ".zdb");
		// The cache is deleted whether or not the config files were moved.
		boolean b = moveConfigFiles(new File(cacheDir + "/configFile"),
				outputFile);
		FileUtils.deleteDirectoryTree(new File(cacheDir));
		// Returns the renamed map file when moveConfigFiles produced one, else the database path;
		// a failed move gives an empty string with errorMessage set by moveConfigFiles.
		if (b) {
			File mapFile = new File(outputFile.getParent() + "/" + fileName
					+ ".mzmap");
			if (mapFile.exists()) {
				return mapFile.getAbsolutePath();
			} else {
				return outputFile.getAbsolutePath();
			}
		} else {
			return "";
		}
	}

	/**
	 * 导出adu数据包
	 * 
	 * @param aduDataPath
	 *            adu数据路径
	 * @return 压缩包路径,失败时返回空字符串
	 */
	public static String exportAduPackage(String aduDataPath) {
		// Cleared first so a message left by an earlier call is not reported for this one.
		errorMessage = "";
		// ----存储区号 json
		Map<String, String> mapZoneCodeDatas = new HashMap<String, String>();
		// ----增量目录
		File outputFile = new File(MapSettings.getInstance().getBaseDir()
				+ "/数据提交");
		if (!outputFile.exists()) {
			outputFile.mkdirs();
		}
		// The 临时 working folder is wiped and recreated on each call, so nothing from an earlier
		// export ends up in the new archive; each failure return below deletes it again, as does
		// the success path.
		File unZipTmpFile = new File(outputFile + "/临时");
		if (unZipTmpFile.exists()) {
			FileUtils.deleteDirectoryTree(unZipTmpFile);
		}
		unZipTmpFile.mkdirs();
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
		String format = sdf.format(new Date(System.currentTimeMillis()));
		// The fetched changes go into a fresh database named adu plus the same yyMMddHHmmss stamp
		// that later names the output zip.
		String config = unZipTmpFile.getAbsolutePath() + "/" + "adu" + format
				+ ".zdb";
		SqliteHelper helper = new SqliteHelper(config, false);
		// -----判断是否传入了数据库路径
		File dbFile = new File(aduDataPath);
		if (!dbFile.exists()) {
			FileUtils.deleteDirectoryTree(unZipTmpFile);
			errorMessage = DataConstants.ERR_SOURCE_DB_MISSING;
			return "";
		}
		// Table names come from the S_TABLE_NAME column of the source's FL_SYS_GEODATASET table,
		// read through a separate provider that is closed straight away.
		String[] tableNames = listAllTableNames(aduDataPath);
		// ----拉取数据
		mzReplicaConnection connection = ReplicaSyncUtils.openConnection(aduDataPath, null);
		if (connection == null) {
			FileUtils.deleteDirectoryTree(unZipTmpFile);
			errorMessage = DataConstants.ERR_DB_CONNECT;
			return "";
		}
		// Table states are cleared on the connection before the listed tables are attached and
		// fetched into config; a false result aborts with ERR_INCREMENT_INFO.
		ReplicaSyncUtils.clearTableStates(connection, null);
		boolean isSuccess = ReplicaSyncUtils.attachAndFetchTables(connection, tableNames,
				config, null);
		if (!isSuccess) {
			FileUtils.deleteDirectoryTree(unZipTmpFile);
			errorMessage = DataConstants.ERR_INCREMENT_INFO;
			return "";
		}
		// The helper is reopened after attachAndFetchTables has written into config, so the table
		// list read next includes the fetched tables.
		helper.reopen();
		// 查找增量表
		List<String> tables = findChangeTableBases(helper);
		String filePath = new File(aduDataPath).getParentFile().getName();
		// 拷贝附件
		copyAdjuncts(helper, filePath, unZipTmpFile, aduDataPath);
		String adjunctzip = "";
		// 判断是否存在附件,存在就进行压缩
		if (new File(unZipTmpFile.getAbsolutePath() + "/附件/").exists()) {
			adjunctzip = unZipTmpFile.getAbsolutePath() + "/adjunct.zip";
			FileUtils.zipDirectory(unZipTmpFile.getAbsolutePath() + "/附件/",
					adjunctzip);
		}
		// The export is refused only when there are neither change tables nor attachments;
		// attachments alone still produce a package.
		if (tables.size() <= 0 && TextUtils.isEmpty(adjunctzip)) {
			helper.close();
			FileUtils.deleteDirectoryTree(unZipTmpFile);
			errorMessage = DataConstants.MSG_NO_CHANGES;
			return "";
		}
		// -----存储增量信息
		String jsonFilePath = unZipTmpFile.getAbsolutePath() + "/json/";
		// JSON files go into a fresh json folder inside the working folder, which is later zipped
		// on its own into data.zip.
		File json = new File(jsonFilePath);
		if (json.exists()) {
			FileUtils.deleteDirectoryTree(json);
		}
		FileUtils.ensureDirectory(jsonFilePath);
		// ----加载存储区号数据 json
		loadZoneCodes(mapZoneCodeDatas);
		// Each change table is exported in batches of 60 rows and tagged with its SYS_ZoneCode
		// value when its base name is a key there, otherwise with an empty string, which
		// exportTableChanges treats as no zone code.
		JsonConfigStore store = new JsonConfigStore(jsonFilePath);
		for (String tableBase : tables) {
			exportTableChanges(store, helper, tableBase, 60,
					mapZoneCodeDatas.containsKey(tableBase) ? mapZoneCodeDatas
							.get(tableBase) : "");

		}
		helper.close();
		// 打包data文件
		FileUtils.zipDirectory(jsonFilePath,
				unZipTmpFile.getAbsolutePath() + "/data.zip");
		// 进行压缩,选择要压缩的文件
		List<String> additionalFiles = new ArrayList<String>();
		// The list passed to zipFiltered names only adjunct.zip and data.zip as the files chosen
		// for the final archive; adjunct.zip is listed even when no attachments were zipped.
		additionalFiles.add("adjunct.zip");
		additionalFiles.add("data.zip");
		File fZdb = new File(aduDataPath);
		// The output name is the source database name without its extension, an underscore and the
		// stamp, e.g. parcels.zdb gives parcels_ followed by twelve digits and .zip; the source
		// name needs a dot here too.
		String zdbName = fZdb.getName().substring(0,
				fZdb.getName().lastIndexOf("."));
		String ofile = zdbName + "_" + format;
		FileUtils.zipFiltered(unZipTmpFile.getAbsolutePath(), outputFile
				.getAbsolutePath()
				+ "/" + ofile + ".zip", additionalFiles);
		FileUtils.deleteDirectoryTree(unZipTmpFile);
		return outputFile.getAbsolutePath() + "/" + ofile + ".zip";
	}

	/**
	 * 列出所有表名
	 * 
	 * @param path
	 *            数据库路径
	 * @return 表名数组
	 */
	private static String[] listAllTableNames(String path) {
		// The provider is opened only to read the table list and is closed before returning.
		DataProvider provider = new SQLiteDataProvider(MapSettings.getInstance().getContext(), path);
		String[] tableNames = listTableNames(provider);
		provider.close();
		return tableNames;
	}

	/**
	 * 加载区号数据
	 * 
	 * @param maps
	 *            存储区号数据的Map
	 */
	public static void loadZoneCodes(Map<String, String> maps) {
		DataRowSet byTable = null;
		// Adds Name to ZoneCode pairs from the meta provider's SYS_ZoneCode table; nothing is
		// added without an SQLite meta provider or that table. Entries already in maps are kept
		// unless a row repeats their name, and a repeated Name keeps the value of its last row.
		DataProvider metaProvider = DataManager.getInstance().getMetaProvider();
		if (metaProvider != null && metaProvider instanceof SQLiteDataProvider) {
			SQLiteDataProvider metaProvider2 = (SQLiteDataProvider) metaProvider;
			if (metaProvider2 != null) {
				if (metaProvider2.hasTable("SYS_ZoneCode")) {
					byTable = metaProvider2
							.queryTableInfo("select * from 'SYS_ZoneCode'");
					if (byTable != null && byTable.getRowCount() > 0) {
						for (DataRow dataRow : byTable.getRows()) {
							maps.put(dataRow.getString("Name"),
									dataRow.getString("ZoneCode"));
						}
					}
				}
			}
		}
	}

	public static String[] listTableNames(DataProvider provider) {
		// A null provider or an empty FL_SYS_GEODATASET result gives an empty array, never null,
		// so callers can loop without a check.
		if (provider == null) {
			return new String[0];
		}
		String sql = "select " + DataConstants.TABLE_NAME_COLUMN + " from "
				+ DataConstants.GEODATASET_TABLE;
		DataRowSet rows = provider.queryTableInfo(sql);
		if (rows == null || rows.getRowCount() <= 0) {
			return new String[0];
		}
		List<String> tableNames = new ArrayList<String>();
		for (DataRow row : rows.getRows()) {
			tableNames.add(row.getString(DataConstants.TABLE_NAME_COLUMN));
		}
		String[] ss = new String[tableNames.size()];
		for (int i = 0; i < tableNames.size(); i++) {
			ss[i] = tableNames.get(i);
		}
		return ss;
	}

	/**
	 * 查找增量表的基本名称
	 * 
	 * @param helper
	 *            SQLite助手
	 * @return 增量表基本名称列表
	 */
	private static List<String> findChangeTableBases(SqliteHelper helper) {
		// 表名集合
		List<String> tables = new ArrayList<String>();
		// Suffixes are compared case-insensitively but base names are deduplicated
		// case-sensitively in first-seen order: PARCEL_A, PARCEL_D, parcel_u give PARCEL and
		// parcel. Names shorter than two characters are skipped, and a table named just _A gives
		// an empty base name.
		List<String> tableNames = helper.getTableNames();
		for (String name : tableNames) {
			// 表名长度不小于2
			if (name.length() < 2) {
				continue;
			}
			String suffix = name.substring(name.length() - 2);
			// 后2个字符为"_A"、"_U"、"_D"
			if (suffix.toUpperCase().equals("_A")
					|| suffix.toUpperCase().equals("_U")
					|| suffix.toUpperCase().equals("_D")) {
				// 表名去掉后2个字符,作为要查找的数据表名称
				String tableName = name.substring(0, name.length() - 2);
				boolean isIn = false;
				// 表名不在表名集合里面,则加入到集合中
				for (String string : tables) {
					if (string.equals(tableName)) {
						isIn = true;
						break;
					}
				}
				if (!isIn) {
					tables.add(tableName);
				}
			}
		}
		return tables;
	}

	/**
	 * 查询图层类型
	 * 
	 * @param helper
	 *            SQLite助手
	 * @param tableName
	 *            表名
	 * @return 图层类型
	 */
	private static String queryLayerType(SqliteHelper helper, String tableName) {
		// Reads L_TYPE for the table from FL_SYS_GEODATASET and converts it with
		// FileUtils.toGeometryType; a null cursor or no matching row gives VALUE_ONE, the
		// attribute-table code.
		String strSql = "select [" + DataConstants.TYPE_COLUMN + "] from ["
				+ DataConstants.GEODATASET_TABLE + "] where ["
				+ DataConstants.TABLE_NAME_COLUMN + "] = '" + tableName + "'";
		String layerType = DataConstants.EMPTY_VALUE;
		Cursor cursor = helper.query(strSql);
		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToNext()) {
				String sgeo = cursor.getString(cursor
						.getColumnIndex(DataConstants.TYPE_COLUMN));
				layerType = FileUtils.toGeometryType(sgeo);
			}
		} else
			layerType = DataConstants.VALUE_ONE;
		return layerType;
	}

	/**
	 * 查询坐标系
	 * 
	 * @param helper
	 *            SQLite助手
	 * @return 坐标系
	 */
	private static int querySrid(SqliteHelper helper) {
		// Takes L_SRID from the first row of FL_SYS_GEODATASET with no table filter, so every
		// exported table gets the same SRID; a null cursor, no row or an empty value gives 0, and
		// a non-numeric value makes parseInt throw.
		String strSql = "select [" + DataConstants.SRID_COLUMN + "] from ["
				+ DataConstants.GEODATASET_TABLE + "]";
		Cursor geoCursor = helper.query(strSql);
		if (geoCursor == null) {
			return 0;
		}
		if (geoCursor.getCount() == 0) {
			return 0;
		}
		if (geoCursor.moveToNext()) {
			String srid = geoCursor.getString(geoCursor
					.getColumnIndex(DataConstants.SRID_COLUMN));
			if (!srid.isEmpty())
				return Integer.parseInt(srid);
		}
		return 0;
	}

	// 列名不区分大小写
	private static int columnIndex(Cursor cursor, String name) {
		// Matches the name case-insensitively, e.g. adjunct_path finds ADJUNCT_PATH; returns -1
		// when no column matches.
		String[] names = cursor.getColumnNames();
		for (int i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 拷贝附件
	 * 
	 * @param helper
	 *            SQLite助手
	 * @param folderName
	 *            数据所在目录名
	 * @param targetFile
	 *            目标文件
	 * @param zdbPath
	 *            zdb路径
	 */
	private static void copyAdjuncts(SqliteHelper helper, String folderName,
			File targetFile, String zdbPath) {
		// Only the FS_DOCUMENT_A and FS_DOCUMENT_U tables are read; rows of FS_DOCUMENT_D bring no
		// files.
		if (helper.tableExists("FS_DOCUMENT_A")) {
			Cursor query = helper.query("SELECT * FROM FS_DOCUMENT_A");
			StringBuilder sb = new StringBuilder();
			File sourceFile;
			File file;
			String zdbParent = new File(zdbPath).getParent();
			while (query.moveToNext()) {
				// The builder is emptied for each row so the paths of earlier rows don't pile up
				// in it.
				sb.delete(0, sb.length());
				// Source and target keep the same relative layout: for ADJUNCT_PATH p and
				// ADJUNCT_NAME n, the zdb folder's 附件/p/n is copied to targetFile's 附件/p/n,
				// overwriting an earlier copy; rows whose source file is missing are skipped.
				String APATH = query.getString(columnIndex(query, "ADJUNCT_PATH"));
				String ANAME = query.getString(columnIndex(query, "ADJUNCT_NAME"));
				sb.append(zdbParent);
				sb.append("/附件/");
				sb.append(APATH);
				sb.append("/");
				sb.append(ANAME);
				sourceFile = new File(sb.toString());
				file = new File(targetFile.getAbsolutePath() + "/附件/" + APATH
						+ "/" + ANAME);
				if (sourceFile.exists()) {
					FileUtils.copyFileOverwrite(sourceFile, file, true);
				}
			}
		}
		if (helper.tableExists("FS_DOCUMENT_U")) {
			// Same copy for the U table; a file listed in both tables is copied twice, the second
			// copy overwriting the first.
			Cursor query = helper.query("SELECT * FROM FS_DOCUMENT_U");
			StringBuilder sb = new StringBuilder();
			File sourceFile;
			File file;
			String zdbParent = new File(zdbPath).getParent();
			while (query.moveToNext()) {
				sb.delete(0, sb.length());
				String APATH = query.getString(columnIndex(query, "ADJUNCT_PATH"));
				String ANAME = query.getString(columnIndex(query, "ADJUNCT_NAME"));
				sb.append(zdbParent);
				sb.append("/附件/");
				sb.append(APATH);
				sb.append("/");
				sb.append(ANAME);
				sourceFile = new File(sb.toString());
				file = new File(targetFile.getAbsolutePath() + "/附件/" + APATH
						+ "/" + ANAME);
				if (sourceFile.exists()) {
					FileUtils.copyFileOverwrite(sourceFile, file, true);
				}
			}
		}

	}

	/**
	 * 导出表变更数据
	 * 
	 * @param store
	 *            JSON配置存储
	 * @param helper
	 *            SQLite助手
	 * @param tableBase
	 *            表基本名称
	 * @param batch
	 *            批处理大小
	 * @param section
	 *            区号
	 * @return 导出是否成功
	 */
	private static boolean exportTableChanges(JsonConfigStore store,
			SqliteHelper helper, String tableBase, int batch, String section) {
		// If any of the three cursors fails to open, the _A columns can't be read or no MZGUID
		// column exists, false is returned before anything is saved; exportAduPackage does not
		// read this result.
		CursorJsonReader addReader = new CursorJsonReader();
		CursorJsonReader deleteReader = new CursorJsonReader();
		CursorJsonReader updateReader = new CursorJsonReader();
		if (!addReader.openCursor(helper, tableBase + "_A", "")) {
			return false;
		}
		if (!deleteReader.openCursor(helper, tableBase + "_D", "")) {
			return false;
		}
		if (!updateReader.openCursor(helper, tableBase + "_U", "")) {
			return false;
		}

		// Column definitions come from the _A table alone and are used to read all three tables.
		List<FieldInfo> columns = helper.getTableColumns(tableBase + "_A");
		if (columns == null) {
			return false;
		}

		// Records whether a PK_UID column exists, compared upper-cased; the flag is stored through
		// setHasGeometry.
		boolean hasPkUid = false;
		for (FieldInfo column : columns) {
			if (column.fieldName.toUpperCase().equals(DataConstants.PK_UID_COLUMN)) {
				hasPkUid = true;
				break;
			}
		}

		// For deletions only the MZGUID value is read, located by its position in columns.
		int guidIndex = indexOfGuid(columns);
		if (guidIndex < 0) {
			return false;
		}

		String geomColumn = queryGeometryColumn(helper, tableBase);
		String geomType = queryLayerType(helper, tableBase);
		int srid = querySrid(helper);

		// The first batch is read before the loop; each round saves one LayerInfo with up to batch
		// rows from each table, and the loop ends only when all three readers return null in the
		// same round.
		JSONArray aData = addReader.readRows(columns, batch, true);
		JSONArray dData = deleteReader.readColumn(columns, guidIndex, batch);
		JSONArray uData = updateReader.readRows(columns, batch, true);
		int counter = 0;

		while (true) {

			if (aData != null || dData != null || uData != null) {
				LayerInfo info = new LayerInfo();
				info.setHasGeometry(hasPkUid);
				info.setType(tableBase);
				info.setSourceId("1.0");
				info.setGeometryColumn(tableBase);
				info.setName(tableBase);
				info.setFields(columns);
				// These setters are given values other than their names suggest, as the importer
				// reads them: the table as type (dataName) and geometry column (tableName), the
				// SRID as record count, the geometry type as alias, A/D/U rows as
				// lookups/indexes/relations (insertrecord/deleterecord/updaterecord).
				info.setRecordCount(srid);
				// Only geometry types 3, 4 and 5, the point, line and polygon codes in
				// DataConstants, carry the geometry column name.
				if (geomType.equals(DataConstants.VALUE_THREE)
						|| geomType.equals(DataConstants.VALUE_FOUR)
						|| geomType.equals(DataConstants.VALUE_FIVE)) {
					info.setGeometryName(geomColumn);// 如果不是直接写入空字符串
				} else {
					info.setGeometryName("");
				}
				info.setAlias(geomType);
				info.setLookups(aData);
				info.setIndexes(dData);
				info.setRelations(uData);
				// Each batch gets its own name from the counter, e.g. PARCEL_0.json for the first
				// batch of PARCEL and PARCEL_1.json for the next.
				info.setFilter(tableBase + "_" + counter + ".json");
				// The zone code is set only for a non-empty section.
				if (!TextUtils.isEmpty(section)) {
					info.setZoneCode(section);
				}

				store.saveConfig(info);
			} else {
				break;
			}
			counter += 1;

			aData = addReader.readRows(columns, batch, true);
			dData = deleteReader.readColumn(columns, guidIndex, batch);
			uData = updateReader.readRows(columns, batch, true);
		}

		return true;
	}

	/**
	 * 查找GUID所在列的索引
	 * 
	 * @param columns
	 *            列信息列表
	 * @return GUID列索引，未找到返回-1
	 */
	private static int indexOfGuid(List<FieldInfo> columns) {
		// i counts positions from 0, so the result is MZGUID's index in columns, or -1 when none
		// matches.
		int i = -1;
		for (FieldInfo column : columns) {
			i++;
			if (column.fieldName.toUpperCase().equals(DataConstants.MZGUID_COLUMN)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 查询几何列名称
	 * 
	 * @param helper
	 *            SQLite助手
	 * @param tableName
	 *            表名
	 * @return 几何列名称
	 */
	private static String queryGeometryColumn(SqliteHelper helper,
			String tableName) {
		// Returns S_GEOMETRY_COLUMN of the first row for the table, or an empty string when the
		// cursor is null or has no row.
		String query = "select [" + DataConstants.GEOMETRY_COLUMN_NAME
				+ "] from [" + DataConstants.GEODATASET_TABLE + "] where "
				+ DataConstants.TABLE_NAME_COLUMN + "='" + tableName + "'";
		Cursor cursor = helper.query(query);
		if (cursor == null) {
			return "";
		}
		if (cursor.moveToNext()) {
			return cursor.getString(cursor
					.getColumnIndex(DataConstants.GEOMETRY_COLUMN_NAME));
		}
		return "";
	}

	/**
	 * commit_username、commit_userid、commit_date 填值
	 * 
	 * @param path
	 *            数据库路径
	 * @param unitList
	 *            表名列表
	 */
	public static void commitChangeUsers(String path, List<String> unitList) {
		// For each listed table, its _A, _U and _D tables are stamped with the logged-in user and
		// the current time when helper.tableSqlMatches accepts them with the three commit column
		// names.
		SqliteHelper helper = new SqliteHelper(path);
		LoginInfo loginInfo = LoginSet.userLogin.getLoginInfo();
		String userName = "";
		String userID = "";
		if (loginInfo != null) {
			userName = loginInfo.getUserName();
			userID = loginInfo.getUserID();
		}
		// One timestamp, formatted yyyy-MM-dd HH:mm:ss, is shared by every table in this call.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = sdf.format(new Date());
		for (String tableName : unitList) {
			// 新增
			String aName = tableName + "_A";
			// 修改
			String uName = tableName + "_U";
			// 删除
			String dName = tableName + "_D";
			String[] names = { "commit_username", "commit_userid", "commit_date" };
			String string = "";
			// With neither login name nor ID only commit_date is set; otherwise the name is quoted
			// with its single quotes doubled, e.g. a'b becomes 'a''b', and the ID is written in
			// unquoted.
			if (TextUtils.isEmpty(userName) && TextUtils.isEmpty(userID)) {
				string = " set commit_date='" + date + "'";
			} else {
				string = " set commit_username ='" + escapeSql(userName)
						+ "', commit_userid=" + userID + ", commit_date='"
						+ date + "'";
			}
			// 新增表
			if (helper.tableSqlMatches(aName, names)) {
				// 新增数据A表
				String modfiSql = "update " + aName + string;
				// The update has no WHERE clause, so every row in the table is stamped, including
				// rows stamped by earlier calls.
				helper.execSql(modfiSql);
				MzLog.logDebug("增量A表更新字段：" + modfiSql);
			}
			// 修改表
			if (helper.tableSqlMatches(uName, names)) {
				String upfiSql = "update " + uName + string;
				helper.execSql(upfiSql);
				MzLog.logDebug("增量U表更新字段：" + upfiSql);
			}
			// 删除表
			if (helper.tableSqlMatches(dName, names)) {
				String deletfiSql = "update " + dName + string;
				helper.execSql(deletfiSql);
				MzLog.logDebug("增量D表更新字段：" + deletfiSql);
			}
		}
		// The helper is closed only after all tables are processed.
		helper.close();
		MzLog.logDebug("adu增量表维护更新人或更新时间已完成");
	}

	/**
	 * 转义SQL字符串中的单引号
	 */
	private static String escapeSql(String value) {
		// null stays null; each single quote is doubled.
		return value == null ? null : value.replace("'", "''");
	}

}
