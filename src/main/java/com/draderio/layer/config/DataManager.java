/*
 * Process-wide singleton that holds the registry of the open project. open() clears the previous
 * project with close() and creates or reuses the main provider. It then reads the registration
 * tables into layers, keyed by table name, and the relation table into relations, keyed
 * "left-right". Last, it loads the settings file that fills each layer's config and the project
 * properties. openWithTableName() adds another database's tables under that database's connection
 * id. Name lookups fall back to case-insensitive matching and then to re-reading the registration,
 * and row checks are handed to the RowFilter the caller sets.
 */
package com.draderio.layer.config;

import android.content.Context;
import android.text.TextUtils;

import com.draderio.action.ActionManager;
import com.draderio.action.BusinessAction;
import com.draderio.datacheck.DataCheckLogic;
import com.draderio.dictcache.DictCache;
import com.draderio.dictcache.DictTree;
import com.draderio.grid.GridModel;
import com.draderio.grid.cell.CellTable;
import com.draderio.grid.cell.ValueFormat;
import com.draderio.mapzone.checkrule.ui.RuleClickInterceptor;
import com.draderio.mapzone.data.provider.DataProvider;
import com.draderio.mapzone.data.provider.SQLiteDataProvider;
import com.draderio.mapzone.data.provider.TableRelationInfo;
import com.draderio.mapzone.widget.query.QueryLoadTask.QueryParams;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 当前打开工程的数据管理器：登记数据表(图层)、表关系、字典、表单和数据提供者。
 * 工程打开时由 open/openWithTableName 从数据库的注册表(FL_SYS_DATAREG、FL_SYS_TABLE、FL_SYS_TABLERELATION)
 * 和工程目录下的高级设置文件(advanced_settings.cus)加载。
 */
public class DataManager implements DataRowTypes {

    /**
     * 数据库访问引擎
     */
    public enum Engine {
        DBEngineNative,
        DBEngineAndroid,
    }

    /** 保存数据时的同步锁 */
    public static final Object lock = new Object();
    /** 数据库忙等待时间(毫秒) */
    public static int timeoutMillis = 5000;
    /** 主数据库已加载完成 */
    public static boolean initialized = false;

    /**
     * Created lazily by getInstance, so there is one registry per process.
     */
    private static DataManager instance;

    private Context context;
    private ConfigStore contextHelper;
    /**
     * Only the native engine uses the connection handle passed to open; with the Android engine,
     * createProvider always opens by path.
     */
    private Engine engine = Engine.DBEngineNative;
    private String dbPath;
    private long dbSize;
    private boolean readOnly = false;
    /**
     * Survives close(). open() creates one only when none is set, so a provider installed with
     * setMetaProvider, or the one from an earlier open, is reused.
     */
    private DataProvider metaProvider;
    /**
     * When set, getFileSize delegates every lookup to it, including the main database path.
     */
    private LongValueReader sizeCalculator;
    private RuleClickInterceptor checkRuleView;
    private RowFilter rowFilter;
    private TableFilter tableFilter;
    /**
     * Guards against re-entry: loadTables resolves relation ends through findLayer, which on a
     * miss calls loadRegisteredTable, which would call loadTables again; with the flag, at most
     * one nested reload runs.
     */
    private boolean loadingTables;

    /** 连接id -> 数据提供者 */
    private Map<String, DataProvider> providers = new HashMap<>();
    /** 表名 -> 表定义，按注册顺序 */
    private LinkedHashMap<String, TableDefinition> layers = new LinkedHashMap<>();
    /** "左表-右表" -> 表关系 */
    private LinkedHashMap<String, LinkRule> relations = new LinkedHashMap<>();
    /**
     * Keyed by exact name and filled by loadConfig and loadRegisteredTable, so getTypeByName needs
     * the registered spelling.
     */
    private Map<String, TableInfo> tableTypes = new HashMap<>();
    /**
     * Dictionaries and forms are not cleared by close(), so their entries remain after a project
     * is closed.
     */
    private Map<String, CellTable> dictionaries = new HashMap<>();
    private Map<String, GridModel> forms = new HashMap<>();
    private DictCache catalog = new DictCache();
    private ActionManager actionManager = new ActionManager();
    /**
     * Replaced by a fresh instance on every loadConfig.
     */
    private ProjectProperties tableConfig = new ProjectProperties();

    private DataManager() {
    }

    /**
     * Synchronized so threads calling it at first use all get the same instance.
     */
    public static synchronized DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    // ////////////////////////////// 打开状态 //////////////////////////////

    public void initContext(Context context) {
        // Keeps the application context when there is one, so the singleton does not hold the
        // Activity passed in; ConfigStore is rebuilt on every call.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.contextHelper = new ConfigStore(this.context);
    }

    /**
     * 打开主数据库：清空上一个工程的登记信息，按注册表加载数据表、表关系和高级设置
     *
     * @param context context
     * @param path    数据库路径
     * @param size    数据库连接句柄(native)或大小，传给数据提供者
     */
    public void open(Context context, String path, long size) {
        // Reset first so isProjectOpen() reports false while the new project loads.
        initialized = false;
        // Clears the previous project's tables, relations and providers, but not metaProvider.
        close();
        initContext(context);
        this.dbPath = path;
        this.dbSize = size;
        if (metaProvider == null) {
            metaProvider = createProvider(path, size);
        }
        // A path containing "zdb" in any case selects the FL_SYS_ tables: /data/Proj.ZDB reads
        // FL_SYS_DATAREG, and any other path reads FS_DATA_DATAREG.
        String prefix = path.toLowerCase().contains("zdb") ? "FL_SYS_" : "FS_DATA_";
        // Registering the main provider under its file name lets getProvider find it by the
        // connection id its tables carry.
        providers.put(new File(path).getName(), metaProvider);
        boolean ok = loadTables(metaProvider, prefix, new File(path).getName());
        // Runs after the tables are loaded, so the settings file can be matched against registered
        // layers.
        loadConfig();
        actionManager.startAll();
        // 预加载质检项及忽略项配置
        DataCheckLogic.getInstance().init(path);
        // Only a failed read of the registration tables leaves the project uninitialized; a
        // missing or broken settings file does not.
        initialized = ok;
    }

    /**
     * 追加打开同目录下的其他数据库(FL_SYS_入库的数据)，把其中注册的表加入当前工程
     *
     * @param tablePrefix  系统表前缀，如 "FL_SYS_"
     * @param connectionId 该库的连接标识(文件名)
     */
    public void openWithTableName(Context context, String path, String tablePrefix, long size, String connectionId) {
        // Unlike open, nothing is cleared. Table names already registered keep their first
        // definition, and the load result is ignored.
        initContext(context);
        DataProvider provider = createProvider(path, size);
        providers.put(connectionId, provider);
        loadTables(provider, tablePrefix, connectionId);
    }

    private DataProvider createProvider(String path, long size) {
        // A zero size always takes the path-based constructor, which needs the context set by
        // initContext beforehand.
        if (engine == Engine.DBEngineNative && size != 0) {
            return new SQLiteDataProvider(size, path, true);
        }
        return new SQLiteDataProvider(context, path, true);
    }

    /**
     * 读取注册表：DATAREG 每行一张表，TABLE 行给出树字段、代码字段和表类型
     */
    private boolean loadTables(DataProvider provider, String prefix, String connectionId) {
        DataRowSet regs;
        DataRowSet tables;
        try {
            // Any query exception, or a null result below, returns false before layers is touched.
            regs = provider.queryTableInfo("SELECT * FROM " + prefix + "DATAREG");
            tables = provider.queryTableInfo("SELECT * FROM " + prefix + "TABLE");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (regs == null || tables == null) {
            return false;
        }
        // Indexes TABLE rows by upper-cased id so the DATAREG lookup is case-insensitive; when ids
        // repeat, the later row wins.
        Map<String, DataRow> tableRows = new HashMap<>();
        for (DataRow row : tables.getRows()) {
            String id = row.getString("s_tableid");
            if (id != null) {
                tableRows.put(id.toUpperCase(), row);
            }
        }
        for (DataRow reg : regs.getRows()) {
            String tableId = reg.getString("s_tableid");
            // Registrations without id or name, or without a matching TABLE row, are skipped
            // silently.
            if (TextUtils.isEmpty(tableId) || TextUtils.isEmpty(reg.getString("s_tablename"))) {
                continue;
            }
            DataRow tableRow = tableRows.get(tableId.toUpperCase());
            if (tableRow == null) {
                continue;
            }
            TableRelationInfo info = TableRelationInfo.fromRow(toTableType(tableRow.getString("i_tabletype")),
                    reg, tableRow, connectionId, connectionId);
            // Tree and code fields are stored as empty strings, never null.
            if (info.treeField == null) info.treeField = "";
            if (info.codeField == null) info.codeField = "";
            // The first registration of a name wins, which lets a reload add only new tables.
            if (layers.containsKey(info.tableName)) {
                continue;
            }
            TableDefinition td = new TableDefinition(info);
            layers.put(info.tableName, td);
        }
        // Relations are re-read on every successful call, replacing entries that have the same
        // left-right key.
        loadRelations(provider, prefix);
        return true;
    }

    /**
     * Trimmed codes "3", "4" and "5" map to point, polyline and polygon; null or any other value,
     * e.g. "2", gives an ordinary table.
     */
    private static TableType toTableType(String value) {
        if (value == null) {
            return TableType.TableOrdinary;
        }
        switch (value.trim()) {
            case "3":
                return TableType.TablePoint;
            case "4":
                return TableType.TablePolyline;
            case "5":
                return TableType.TablePolygon;
            default:
                return TableType.TableOrdinary;
        }
    }

    /**
     * 表关系：左表、右表和 "左字段=右字段,..." 形式的关联字段
     */
    private void loadRelations(DataProvider provider, String prefix) {
        // A database without a relation table simply has no relations.
        if (!((SQLiteDataProvider) provider).hasTable(prefix + "TABLERELATION")) {
            return;
        }
        try {
            DataRowSet set = provider.queryTableInfo("SELECT * FROM " + prefix + "TABLERELATION");
            for (DataRow row : set.getRows()) {
                // Ends may be ids or names; tableNameOf turns known ids into table names, so keys
                // and lookups use names.
                String left = tableNameOf(row.getString("s_lefttableid"));
                String right = tableNameOf(row.getString("s_righttableid"));
                String mapping = row.getString("s_relationfields");
                // Rows missing either end or the field mapping are skipped.
                if (TextUtils.isEmpty(left) || TextUtils.isEmpty(right) || TextUtils.isEmpty(mapping)) {
                    continue;
                }
                // the label is the relation type that the forms read: "0" one child record, "1" a list of them
                LinkRule rule = new LinkRule(row.getString("s_relationid"), row.getString("s_relationtype"),
                        left, right, mapping, row.getString("s_relationname"));
                // A later row for the same pair replaces the earlier one but keeps its original
                // position in the LinkedHashMap.
                relations.put(left + "-" + right, rule);
            }
        } catch (Exception e) {
            // An error stops the scan but keeps the relations already read.
            e.printStackTrace();
        }
    }

    // 关系表里既可能写表id，也可能写表名
    private String tableNameOf(String idOrName) {
        // Null, empty and unknown values come back unchanged.
        if (TextUtils.isEmpty(idOrName)) {
            return idOrName;
        }
        TableDefinition td = findLayer(idOrName);
        return td == null ? idOrName : td.getName();
    }

    /**
     * 读取工程目录下的高级设置文件：各图层配置("图层")与工程配置("工程配置")
     */
    private void loadConfig() {
        tableConfig = new ProjectProperties();
        String path = getConfigPath();
        // Without a readable file, the text stays empty and is still passed to the upgrader.
        String text = "";
        File file = path == null ? null : new File(path);
        try {
            if (file != null && file.exists()) {
                text = LayerConfig.readJsonFile(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        text = LayerConfigUpgrader.getInstance().upgradeConfig(text, layers);
        // A null result, or one starting with "-1_", gives default project properties and leaves
        // tableTypes and the layer configs untouched.
        if (text == null || text.startsWith("-1_")) {
            tableConfig.loadConfig(null);
            return;
        }
        // A layer whose TableInfo fails to load is skipped without stopping the others.
        for (TableDefinition td : layers.values()) {
            try {
                TableInfo info = td.getTableInfo();
                if (info != null) {
                    tableTypes.put(td.getName(), info);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            JSONObject root = new JSONObject(text);
            JSONArray array = root.optJSONArray("图层");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    // Entries are matched by their "表名称" value through getLayerByName; entries
                    // that name no layer are ignored.
                    TableDefinition td = getLayerByName(obj.optString("表名称"));
                    if (td != null) {
                        td.getLayerConfig().loadFromJson(obj);
                    }
                }
            }
            tableConfig.loadConfig(root);
        } catch (Exception e) {
            // A JSON error falls back to default project properties, but layer configs already
            // applied stay.
            e.printStackTrace();
            tableConfig.loadConfig(null);
        }
    }

    private String getConfigPath() {
        // Without an open database there is no settings path.
        if (TextUtils.isEmpty(dbPath)) {
            return null;
        }
        File db = new File(dbPath);
        // advanced_settings.cus next to the database is preferred. Otherwise a file named after
        // the database is used, e.g. /p/Proj.ZDB gives /p/proj.cus. If neither exists, the
        // advanced_settings path is still returned, and loadConfig checks that it exists.
        File cfg = new File(db.getParent(), "advanced_settings.cus");
        if (!cfg.exists()) {
            File named = new File(db.getParent(), db.getName().toLowerCase().replace(".zdb", ".cus"));
            if (named.exists()) {
                return named.getAbsolutePath();
            }
        }
        return cfg.getAbsolutePath();
    }

    /**
     * 关闭当前工程：清空登记的表、关系、字典和提供者
     */
    public void close() {
        // dbPath becomes null, so isOpen() is false; metaProvider, dictionaries, forms,
        // tableConfig and initialized are left as they were.
        layers.clear();
        relations.clear();
        tableTypes.clear();
        providers.clear();
        catalog.clearAll();
        actionManager.clear();
        dbPath = null;
    }

    public boolean isOpen() {
        return !TextUtils.isEmpty(dbPath);
    }

    public boolean isOpened() {
        return isOpen();
    }

    /**
     * Needs both a path and a successful open; openWithTableName sets neither.
     */
    public boolean isProjectOpen() {
        return isOpen() && initialized;
    }

    public boolean hasDbPath() {
        return !TextUtils.isEmpty(dbPath);
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * 当前工程是否有矢量(空间)图层
     */
    public boolean hasVectorData() {
        // True as soon as any registered layer, system tables included, is spatial.
        for (TableDefinition td : layers.values()) {
            if (td.isSpatial()) {
                return true;
            }
        }
        return false;
    }

    public boolean isMapControlShow() {
        return hasVectorData();
    }

    public Engine getEngine() {
        return engine;
    }

    public void setEngine(Engine engine) {
        this.engine = engine;
    }

    // ////////////////////////////// 文件 //////////////////////////////

    public String getDbPath() {
        return dbPath;
    }

    public String getFilePath() {
        return dbPath;
    }

    /**
     * 数据库文件名(不含扩展名)
     */
    public String getDbName() {
        if (TextUtils.isEmpty(dbPath)) {
            return "";
        }
        String name = new File(dbPath).getName();
        // dot > 0 keeps a name that starts with a dot whole; "proj.v2.zdb" gives "proj.v2".
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * 数据库的连接值：由会话缓存按路径给出，打开的主库用打开时的值
     */
    public long getFileSize(String path) {
        // The reader takes precedence for every path. Without it, only the exact main path yields
        // the value from open, and any other path gives 0.
        if (sizeCalculator != null) {
            return sizeCalculator.parseLong(path);
        }
        if (path != null && path.equals(dbPath)) {
            return dbSize;
        }
        return 0;
    }

    public void setSizeCalculator(LongValueReader sizeCalculator) {
        this.sizeCalculator = sizeCalculator;
    }

    public ConfigStore getContextHelper() {
        return contextHelper;
    }

    // ////////////////////////////// 数据提供者 //////////////////////////////

    public DataProvider getMetaProvider() {
        return metaProvider;
    }

    public void setMetaProvider(DataProvider provider) {
        this.metaProvider = provider;
    }

    public DataProvider getMetaDb() {
        return metaProvider;
    }

    public DataProvider getDataProvider() {
        return metaProvider;
    }

    public DataProvider getZDBDataProvider() {
        return metaProvider;
    }

    public SQLiteDataProvider getCurrentProvider() {
        return (SQLiteDataProvider) metaProvider;
    }

    /**
     * 按连接id取数据提供者，未登记的连接(同库的表)使用主库
     */
    public SQLiteDataProvider getProvider(String connectionId) {
        // A null or unregistered id falls back to the main provider.
        DataProvider provider = connectionId == null ? null : providers.get(connectionId);
        if (provider == null) {
            provider = metaProvider;
        }
        return (SQLiteDataProvider) provider;
    }

    // ////////////////////////////// 图层与数据表 //////////////////////////////

    /**
     * 按表名取表定义(不区分大小写)
     */
    public TableDefinition getLayerByName(String tableName) {
        if (tableName == null) {
            return null;
        }
        // The exact key is tried first. The case-insensitive scan runs on the name with square
        // brackets removed, so "[roads]" finds "ROADS".
        TableDefinition td = layers.get(tableName);
        if (td != null) {
            return td;
        }
        String name = tableName.replace("[", "").replace("]", "");
        for (TableDefinition item : layers.values()) {
            if (item.getName().equalsIgnoreCase(name)) {
                return item;
            }
        }
        // While a project is open, a name still not found makes the registration be read again
        // from the database.
        return loadRegisteredTable(name);
    }

    /**
     * 工程打开后才登记的表(新建图层、导入Shape)：重读主数据库的注册表，补入尚未登记的表
     */
    private TableDefinition loadRegisteredTable(String name) {
        // Returns null while a reload is already running (see loadingTables) or when no main
        // database is open.
        if (loadingTables || metaProvider == null || TextUtils.isEmpty(dbPath)) {
            return null;
        }
        loadingTables = true;
        try {
            String prefix = dbPath.toLowerCase().contains("zdb") ? "FL_SYS_" : "FS_DATA_";
            // Only the main database is re-read, with its prefix chosen as in open(); databases
            // added by openWithTableName are not reloaded here.
            loadTables(metaProvider, prefix, new File(dbPath).getName());
        } finally {
            loadingTables = false;
        }
        for (TableDefinition item : layers.values()) {
            if (item.getName().equalsIgnoreCase(name)) {
                // Records the new layer's TableInfo so getTypeByName finds it, as loadConfig does
                // for tables present at open.
                tableTypes.put(item.getName(), item.getTableInfo());
                return item;
            }
        }
        return null;
    }

    /**
     * 按表名或表id取表定义
     */
    public TableDefinition findLayer(String nameOrId) {
        TableDefinition td = getLayerByName(nameOrId);
        // The name lookup runs first; a null argument stops here.
        if (td != null || nameOrId == null) {
            return td;
        }
        for (TableDefinition item : layers.values()) {
            // Then each layer's getTableName() is compared, the value getTableIdByName returns.
            if (nameOrId.equalsIgnoreCase(item.getTableName())) {
                return item;
            }
        }
        return null;
    }

    /**
     * 按表别名取表定义，找不到时按表名或表id
     */
    public TableDefinition findLayerByTitle(String title) {
        if (title == null) {
            return null;
        }
        for (TableDefinition item : layers.values()) {
            // Aliases are compared exactly and before names, so an alias equal to another table's
            // name resolves to the aliased layer.
            if (title.equals(item.source.tableAlias)) {
                return item;
            }
        }
        return findLayer(title);
    }

    public TableDefinition getTable(String tableName) {
        return findLayer(tableName);
    }

    public boolean tableExists(String tableName) {
        return findLayer(tableName) != null;
    }

    public List<TableDefinition> getLayerList() {
        // Returns a copy in registration order, so changing it does not affect the registry.
        return new ArrayList<>(layers.values());
    }

    /**
     * 可用图层：系统表(FL_SYS_/FS_)除外；onlySpatial 为 true 时只要空间图层
     */
    public ArrayList<TableDefinition> getAvailableLayers(boolean onlySpatial) {
        ArrayList<TableDefinition> list = new ArrayList<>();
        for (TableDefinition td : layers.values()) {
            String name = td.getName().toUpperCase();
            // Prefixes are checked on the upper-cased name, so fs_log is excluded too; "FS_" also
            // covers FS_DATA_ tables.
            if (name.startsWith("FL_SYS_") || name.startsWith("FS_")) {
                continue;
            }
            if (!onlySpatial || td.isSpatial()) {
                list.add(td);
            }
        }
        return list;
    }

    public ArrayList<TableDefinition> getVisibleLayers() {
        ArrayList<TableDefinition> list = getAvailableLayers(false);
        if (tableFilter != null) {
            // The filter only ever sees non-system layers.
            list = tableFilter.filterTables(list);
        }
        return list;
    }

    public void setTableFilter(TableFilter tableFilter) {
        this.tableFilter = tableFilter;
    }

    /**
     * 与指定表关联的子表(关系的右表)
     */
    public ArrayList<TableDefinition> getRelatedLayers(String tableName) {
        ArrayList<TableDefinition> list = new ArrayList<>();
        // Follows relations whose left table matches case-insensitively, in relation order; right
        // tables that are unregistered or already listed are skipped.
        for (LinkRule rule : getRelationsByTable(tableName)) {
            TableDefinition td = getLayerByName(rule.getRightTable());
            if (td != null && !list.contains(td)) {
                list.add(td);
            }
        }
        return list;
    }

    /**
     * 子表名列表
     */
    public List<String> getFieldNames(String tableName) {
        // Returns the child table names from getRelatedLayers, not field names.
        List<String> names = new ArrayList<>();
        for (TableDefinition td : getRelatedLayers(tableName)) {
            names.add(td.getName());
        }
        return names;
    }

    /**
     * 使用同一张数据表的图层定义
     */
    public ArrayList<TableDefinition> getLayersForTable(String tableName) {
        ArrayList<TableDefinition> list = new ArrayList<>();
        for (TableDefinition td : layers.values()) {
            // A layer matches on either its name or its getTableName() value, case-insensitively.
            if (td.getName().equalsIgnoreCase(tableName) || td.getTableName().equalsIgnoreCase(tableName)) {
                list.add(td);
            }
        }
        return list;
    }

    public String getTableIdByName(String tableName) {
        TableDefinition td = getLayerByName(tableName);
        return td == null ? null : td.getTableName();
    }

    /**
     * 字典表引用 "表名.字段" 中的表名部分对应的表名
     */
    public String getTableName(String codeTablePk) {
        if (codeTablePk == null) {
            return null;
        }
        // Cuts at the first dot, so "Parcel.CODE" resolves "Parcel"; a part that is not registered
        // is returned as written.
        String table = codeTablePk;
        int dot = table.indexOf('.');
        if (dot >= 0) {
            table = table.substring(0, dot);
        }
        TableDefinition td = findLayer(table);
        return td == null ? table : td.getName();
    }

    public TableInfo getTypeByName(String tableName) {
        // The key is exact and case-sensitive; see tableTypes.
        return tableTypes.get(tableName);
    }

    public ProjectProperties getTableConfig() {
        return tableConfig;
    }

    // ////////////////////////////// 表关系 //////////////////////////////

    /**
     * @param key "左表-右表"
     */
    public LinkRule getRelation(String key) {
        // The key must match exactly, case included; findRelation does the case-insensitive
        // search.
        return relations.get(key);
    }

    public LinkRule getLinkRule(String leftTable, String rightTable) {
        return relations.get(leftTable + "-" + rightTable);
    }

    public LinkRule findRelation(String leftTable, String rightTable) {
        for (LinkRule rule : relations.values()) {
            if (rule.getLeftTable().equalsIgnoreCase(leftTable) && rule.getRightTable().equalsIgnoreCase(rightTable)) {
                return rule;
            }
        }
        return null;
    }

    public ArrayList<LinkRule> getRelationsByTable(String tableName) {
        ArrayList<LinkRule> list = new ArrayList<>();
        for (LinkRule rule : relations.values()) {
            if (rule.getLeftTable().equalsIgnoreCase(tableName)) {
                list.add(rule);
            }
        }
        return list;
    }

    /**
     * 主表名：以该表为右表(子表)的关系的左表，没有时为 null
     */
    public String getParentTableName(String tableName) {
        // With several parents, the first relation registered wins.
        for (LinkRule rule : relations.values()) {
            if (rule.getRightTable().equalsIgnoreCase(tableName)) {
                return rule.getLeftTable();
            }
        }
        return null;
    }

    /**
     * 右表中与左表记录关联的查询条件
     */
    public String formatRelation(String leftTable, String rightTable, DataRow leftRow) {
        // Uses the exact "left-right" key; with no such relation the result is an empty string,
        // not null.
        LinkRule rule = getLinkRule(leftTable, rightTable);
        if (rule == null) {
            return "";
        }
        return rule.toWhereClause(leftRow);
    }

    // ////////////////////////////// 字典与表单 //////////////////////////////

    public DictCache getCatalog() {
        return catalog;
    }

    public CellTable getDictionary(String name) {
        return dictionaries.get(name);
    }

    public void putDictionary(String name, CellTable table) {
        dictionaries.put(name, table);
    }

    public boolean hasDictionary(String name) {
        return dictionaries.containsKey(name);
    }

    public void putForm(String name, GridModel model) {
        forms.put(name, model);
    }

    public GridModel getForm(String name) {
        return forms.get(name);
    }

    public DictTree getFieldCatalog(FieldDefinition field) {
        return catalog.getTree(field);
    }

    public DictTree getDictTree(FieldDefinition field) {
        return catalog.getTree(field);
    }

    public DictTree getFieldCatalogEntry(FieldDefinition field, String filter) {
        return catalog.getTreeFiltered(field, filter);
    }

    public DictTree queryLookupResult(FieldDefinition field, String filter) {
        return catalog.getTreeFiltered(field, filter);
    }

    /**
     * 表单单元格的值格式：按 表名、字段名 取字段定义的格式
     */
    public ValueFormat getFieldFormat(String tableName, String fieldName) {
        TableDefinition td = findLayer(tableName);
        FieldDefinition fd = td == null ? null : td.getField(fieldName);
        // Falls back to the plain text format when the table or the field is not found.
        return fd == null ? ValueFormat.UniValueFormatText : fd.getUniFormat();
    }

    // ////////////////////////////// 业务动作与规则 //////////////////////////////

    public BusinessAction getStyle(String tableName) {
        return actionManager.get(tableName);
    }

    public BusinessAction getLayerStyle(TableDefinition layer) {
        return actionManager.forLayer(layer);
    }

    public BusinessAction getRecordStyle(DataRow row) {
        return actionManager.forObject(row);
    }

    public void setRowFilter(RowFilter rowFilter) {
        this.rowFilter = rowFilter;
    }

    /**
     * 打开记录详情：交给登记的行处理者
     */
    public boolean isRuleValid(DataRow row) {
        // Wraps the row in a one-row list at position 0, with no query parameters, and returns
        // what the row filter reports.
        ArrayList<DataRow> rows = new ArrayList<>();
        rows.add(row);
        return checkRules(rows, 0, null);
    }

    /**
     * 在地图上定位记录
     */
    public boolean isRuleValidForRecord(DataRow row) {
        // False when no filter is set or the row is null; otherwise the filter decides from the
        // table name and primary key.
        return rowFilter != null && row != null && rowFilter.matchesValue(row.getTableName(), row.getPrimaryKeyValue());
    }

    /**
     * 把查询结果的一页及其中选中的位置交给行处理者
     */
    public boolean checkRules(ArrayList<DataRow> rows, int position, QueryParams params) {
        // Without a filter, the rows are not handled and the result is false.
        return rowFilter != null && rowFilter.onRowsLoaded(rows, position, params);
    }

    public RuleClickInterceptor getCheckRuleView() {
        return checkRuleView;
    }

    public void setCheckRuleView(RuleClickInterceptor checkRuleView) {
        this.checkRuleView = checkRuleView;
    }
}
