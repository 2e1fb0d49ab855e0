/*
 * Turns a parsed template into a new SQLite geodatabase: importDictionary creates the template
 * folder and database file, builds a feature table per layer definition, registers the dictionary
 * tables, backs up each referenced dictionary tree and saves a map document. importLayer
 * separately adds one layer to a database whose DataSource was stored in SessionCache and puts it
 * on a map control. Layer creation runs fillDefaults, then buildTableDef and the numeric code
 * mappings. Every SQL string this class builds is run by passing it to the provider's dropTable.
 */
package app.template;

import static app.template.DictColumns.COLUMN_NAMES;

import android.content.Context;
import android.text.TextUtils;

import app.dataset.geometry.GeometryType;
import app.dataset.sqlite.MzField;
import app.dataset.sqlite.MzFieldCollection;
import app.dataset.sqlite.SqliteGeoSource;
import app.gis.layer.DataSource;
import app.gis.layer.Field;
import app.gis.layer.FieldCollection;
import app.gis.layer.Layer;
import app.layer.config.LayerConfig;
import app.layer.render.FeatureLayer;
import app.mapzone.document.MapDocumentManager;
import app.session.SessionCache;

import com.draderio.dictcache.DictNode;
import com.draderio.dictcache.DictTree;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRowTypes;
import com.draderio.layer.config.DataRowTypes.DbFieldType;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.rules.model.TableMetadata;
import com.draderio.mapzone.data.provider.DataProvider;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * 模板导出导出
 * 图层、字典
 */
public class DictImporter {
    /**
     * Result codes: 0 success, -1 folder could not be created, -2 a database with the template's
     * name already exists, -3 the data source could not be opened, -4 no map name came back. The
     * map is built only after layers and dictionaries have been written to the source.
     */
    public static int importDictionary(Context context, TemplateParser parser, String folder) {
        // 模板文件夹
        String dbPath = ensureDirectory(parser, folder);
        if (dbPath.equals("")) {
            return -1;
        }

        // 模板文件
        File file = new File(dbPath, parser.getTemplateName() + ".zdb");//zdb
        if (file.exists()) {
            return -2;
        }

        //创建数据库文件
        String absoluteName = file.getAbsolutePath();
        DataSource dataSource = openDatabase(context, absoluteName);
        if (dataSource == null) {
            return -3;
        }

        // 模板中的图层
        importLayers(dataSource, parser);
        // 模板中的字典
        importDicts(context, parser, absoluteName, dataSource);
        // 模板文件
        String mapName = MapDocumentManager.getInstance(context)
                .buildAndSaveMap(dataSource, absoluteName, parser.getCoordKind());
        if (TextUtils.isEmpty(mapName)) {
            return -4;
        }

        dataSource.close();
        return 0;
    }

    /**
     * Columns follow the layer's field order; MZAREA and MZLENGTH are included only because
     * createLayer runs fillDefaults before this.
     */
    private static FieldCollection buildTableDef(LayerDef layerDef) {
        MzFieldCollection columns = new MzFieldCollection();

        List<FieldDefinition> fields = layerDef.getFields();
        for (int k = 0; k < fields.size(); k++) {
            columns.addField(toColumnDef(fields.get(k)));
        }
        return columns;
    }

    /**
     * Geometry kind code for createLayer: single and multi lines share 5 and single and multi
     * polygons share 7, while point and multipoint differ (1 and 2); any other type gives 0.
     */
    private static int geometryType(GeometryType geometryType) {
        switch (geometryType) {
            case GeometryTypePoint:
                return 1;
            case GeometryTypeMultiPoint:
                return 2;
            case GeometryTypePolyline:
            case GeometryTypeMultiPolyline:
                return 5;
            case GeometryTypePolygon:
            case GeometryTypeMultiPolygon:
                return 7;
            default:
                return 0;
        }
    }

    /**
     * Returns the absolute path of parent/templateName, creating it with any missing parents. An
     * existing folder is reused; an empty string means mkdirs failed, which importDictionary turns
     * into -1.
     */
    private static String ensureDirectory(TemplateParser description, String parent) {
        File dbFolder = new File(parent, description.getTemplateName());
        if (!dbFolder.exists()) {
            boolean createOk = dbFolder.mkdirs();
            if (createOk) {
                return dbFolder.getAbsolutePath();
            }
            return "";
        }
        return dbFolder.getAbsolutePath();
    }

    /**
     * An existing file yields null, so only a new path is opened; the source is kept only when
     * importLayer reports success.
     */
    private static DataSource openDatabase(Context context, String dbPath) {
        if (new File(dbPath).exists()) {
            return null;
        }
        DataSource dataSource = new SqliteGeoSource();
        boolean result = dataSource.importLayer(context, dbPath);

        return result ? dataSource : null;
    }

    /**
     * Maps field types to numeric column type codes; any type not listed gives 0.
     */
    private static int fieldTypeCode(DbFieldType dbFieldType) {
        switch (dbFieldType) {
            case DB_FIELDTYPE_STRING:
                return 10;
            case DB_FIELDTYPE_INTEGER:
                return 4;
            case DB_FIELDTYPE_DOUBLE:
                return 7;
            case DB_FIELDTYPE_DATE:
                return 8;
            case DB_FIELDTYPE_DATETIME:
                return 22;
            case DB_FIELDTYPE_BLOB:
                return 9;
            default:
                return 0;
        }
    }

    /**
     * Copies name, alias, length and precision as given and marks every column nullable.
     */
    private static Field toColumnDef(FieldDefinition field) {
        MzField columnDef = new MzField();
        String alias = field.aliasName;
        String name = field.fieldName;
        int precision = field.decimalDigits;
        int length = field.maxLength;
        int type = fieldTypeCode(field.dbType);

        columnDef.setAlias(alias);
        columnDef.setName(name);
        columnDef.setPrecision(precision);
        columnDef.setLength(length);
        columnDef.setType(type);
        columnDef.setNullable(true);

        return columnDef;
    }

    /**
     * Point, line and polygon families collapse to 0, 1 and 2 whether single or multi; anything
     * else gives -1.
     */
    private static int geometryCode(GeometryType geometryType) {
        switch (geometryType) {
            case GeometryTypePoint:
            case GeometryTypeMultiPoint:
                return 0;
            case GeometryTypePolyline:
            case GeometryTypeMultiPolyline:
                return 1;
            case GeometryTypePolygon:
            case GeometryTypeMultiPolygon:
                return 2;
            default:
                return -1;
        }
    }

    /**
     * fillDefaults changes layerDef's own field list first, so both the created table and the
     * later updateInDb calls include MZAREA and MZLENGTH. Field definitions are written to the
     * provider only when a layer was created; otherwise the result is null.
     */
    public static FeatureLayer createLayer(DataSource dataSource, LayerDef layerDef) {
        fillDefaults(layerDef);

        Layer layer = dataSource.createLayer(buildTableDef(layerDef),
                layerDef.getName(),
                layerDef.getAlias(),
                geometryType(layerDef.getGeometryType()),
                layerDef.getLayerKind(),
                geometryCode(layerDef.getGeometryType()),
                1);

        if (null != layer) {
            List<FieldDefinition> fieldDefinitions = layerDef.getFields();
            for (FieldDefinition field : fieldDefinitions) {
                field.updateInDb(dataSource.getProvider());
            }
        }

        return layer == null ? null : new FeatureLayer(layer);
    }

    /**
     * 业务字段处理
     * 添加面积&长度字段 MZAREA, MZLENGTH
     */
    private static void fillDefaults(LayerDef layerDef) {
        List<FieldDefinition> fieldDefinitions = layerDef.getFields();
        if (null == fieldDefinitions) {
            return;
        }

        // 面积&长度字段
        boolean lengthFieldExists = false, areaFieldExists = false;

        // Each flag stays true once its exact, case-sensitive name is seen, and the loop stops
        // when both are found. Example: fields [NAME, MZAREA] leave only the length flag false, so
        // only MZLENGTH is appended, as a double with 8 decimals.
        for (FieldDefinition definition : fieldDefinitions) { // 面积和长度字段是否已经存在
            if (lengthFieldExists == false) {
                lengthFieldExists = definition.fieldName.equals("MZLENGTH");
            }

            if (areaFieldExists == false) {
                areaFieldExists = definition.fieldName.equals("MZAREA");
            }

            if (areaFieldExists && lengthFieldExists) {
                break;
            }
        }

        // Missing fields go at the end, MZAREA before MZLENGTH; a second call finds both and adds
        // nothing.
        if (!areaFieldExists) {
            FieldDefinition field = new FieldDefinition("MZAREA", "MZAREA", DbFieldType.DB_FIELDTYPE_DOUBLE);
            field.decimalDigits = 8;
            fieldDefinitions.add(field);
        }

        if (!lengthFieldExists) {
            FieldDefinition field = new FieldDefinition("MZLENGTH", "MZLENGTH", DbFieldType.DB_FIELDTYPE_DOUBLE);
            field.decimalDigits = 8;
            fieldDefinitions.add(field);
        }
    }

    /**
     * Called with the new layer and its config after the layer is on the map but before the config
     * is added to the map document; importLayer ignores the boolean it returns.
     */
    public interface LayerListener {
        boolean onLayerLoaded(FeatureLayer feature, LayerConfig config);
    }

    /**
     * Precondition: the file exists and its DataSource was stored in SessionCache under exactly
     * this path string, else getObject throws a RuntimeException that is not caught here. Returns
     * false, leaving the map untouched, for an empty or missing file name or when the layer cannot
     * be created.
     */
    public static boolean importLayer(
            Context context,
            LayerDef layerDef,
            String fileName,
            MapControl mapControl,
            LayerListener listener) {

        // 1. 构建图层
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }

        if (!new File(fileName).exists()) {
            return false;
        }

        DataSource source = (DataSource) SessionCache.getInstance().getObject(fileName);
        FeatureLayer featureLayer = createLayer(source, layerDef);
        if (featureLayer == null) {
            return false;
        }

        // the project's table saves its rows through the new dataset, as opening the project binds each table
        DataManager.getInstance().getLayerByName(layerDef.getName()).setListener(featureLayer.getSource());
        // 2. 添加到地图
        mapControl.getGeoMap().addLayer(featureLayer);
        // 将图层添加
        MapDocumentManager documentManager = MapDocumentManager.getInstance(context);
        // The config is named after the file's base name, not its full path.
        LayerConfig layerConfig = LayerConfig.LayerConfigReader.createFromDatabaseLayer(featureLayer.getSource(),
                new File(fileName).getName());
        if (listener != null) {
            listener.onLayerLoaded(featureLayer, layerConfig);
        }
        // Registration follows the listener call, and base-map settings are applied last with the
        // same path and source.
        documentManager.addLayerEntry(mapControl, layerConfig);
        documentManager.applyBaseMapSettings(context, fileName, source);

        return true;
    }

    public static boolean importLayerDefault(Context context, LayerDef layerDef, String fileName, MapControl mapControl) {
        return importLayer(context, layerDef, fileName, mapControl, null);
    }

    /**
     * Creates layers in template order; a layer the source rejects is skipped and does not change
     * importDictionary's result.
     */
    private static void importLayers(DataSource dataSource, TemplateParser parser) {
        List<LayerDef> layers = parser.getLayers();

        for (int j = 0; j < layers.size(); j++) {
            LayerDef layerDef = layers.get(j);

            createLayer(dataSource, layerDef);
        }
    }

    /**
     * Registration rows and the backup table are written before any field reference is changed.
     */
    private static void importDicts(Context context, TemplateParser parser, String dbPath, DataSource dataSource) {
        // 注册表
        registerDictTable(context, dbPath, dataSource);
        // 备份字典表
        createBackupTable(dataSource.getProvider());

        //add Code Table
        HashMap<String, DictTree> realDicts = new HashMap<>();
        for (LayerDef layer : parser.getLayers()) {
            List<FieldDefinition> fieldDefinitions = layer.getFields();

            for (FieldDefinition field : fieldDefinitions) {
                if (field.dictionaryFlag && !TextUtils.isEmpty(field.codeTablePk)) {
                    // A codeTablePk missing from the parser's map makes get return null, so this
                    // line throws NullPointerException. Library A with tree B gives key "A%B", so
                    // fields sharing a tree store it once and its nodes are backed up once, while
                    // addCodeTableRef still runs for each such field.
                    DictTree dictionaryDests = parser.getDictMap().get(field.codeTablePk).getTreeByKey(field.note);
                    realDicts.put(field.codeTablePk + "%" + field.note, dictionaryDests);
                    // 注册表修改
                    addCodeTableRef(layer.getName(), field, dataSource);
                }
            }
        }

        // 字典备份
        insertBackupDicts(realDicts, dataSource);

    }

    /**
     * One INSERT per node of every tree, built in one builder that is cleared for each node.
     * Columns come from COLUMN_NAMES by index, skipping index 3; values follow in the same order
     * (node id, parent id, depth, tree name, tree code, node code, node name), each quoted and
     * escaped, so ids and depths go in as text literals.
     */
    private static void insertBackupDicts(Map<String, DictTree> dictDomainList, DataSource dataSource) {
        StringBuilder sb = new StringBuilder();

        DataProvider provider = dataSource.getProvider();
        Iterator iter = dictDomainList.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            DictTree dict = (DictTree) entry.getValue();

            Collection<DictNode> nodes = dict.getAllNodes();
            for (final DictNode node : nodes) {
                sb.delete(0, sb.length());

                sb.append("insert into ");
                sb.append("FL_SYS_BACKUPDICTS");
                sb.append("(");
                sb.append(COLUMN_NAMES[0]);
                sb.append(",");
                sb.append(COLUMN_NAMES[1]);
                sb.append(",");
                sb.append(COLUMN_NAMES[2]);
                sb.append(",");
                sb.append(COLUMN_NAMES[4]);
                sb.append(",");
                sb.append(COLUMN_NAMES[5]);
                sb.append(",");
                sb.append(COLUMN_NAMES[6]);
                sb.append(",");
                sb.append(COLUMN_NAMES[7]);
                sb.append(") values(");

                sb.append("'");
                sb.append(escapeLiteral(node.getIdText()));
                sb.append("',");

                sb.append("'");
                sb.append(escapeLiteral(node.parentId));
                sb.append("',");

                sb.append("'");
                sb.append(escapeLiteral(node.baseDepth));
                sb.append("',");

                sb.append("'");
                sb.append(escapeLiteral(dict.getName()));
                sb.append("',");

                sb.append("'");
                sb.append(escapeLiteral(dict.getCode()));
                sb.append("',");

                sb.append("'");
                sb.append(escapeLiteral(node.code));
                sb.append("',");

                sb.append("'");
                sb.append(escapeLiteral(node.name));
                sb.append("')");

                String insert = sb.toString();
                provider.dropTable(insert);


            }
        }
    }

    /**
     * Points the field's metadata row at FL_SYS_DICTS with a where clause stored as text. The note
     * is escaped twice because it sits in a literal inside a literal: O'K becomes O''''K here, and
     * the column stores [C_DOMAINNAME]='O''K', itself a valid quoted condition. Table and field
     * names are escaped once.
     */
    private static void addCodeTableRef(String tableName, FieldDefinition field, DataSource dataSource) {
        String dropSql = "update " + TableMetadata.TABLE_NAME
                + " set S_CODETABLEPK='FL_SYS_DICTS',S_CODETABLEWHERE='[C_DOMAINNAME]=''" + escapeLiteral(escapeLiteral(field.note))
                + "''' where S_TABLEID='" + escapeLiteral(tableName) + "' and S_FIELDNAME='" + escapeLiteral(field.fieldName) + "'";

        dataSource.getProvider().dropTable(dropSql);
    }

    /**
     * String.valueOf turns null into the text null; single quotes are doubled, so a'b becomes
     * a''b.
     */
    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    private static void registerDictTable(Context context, String filename, DataSource dataSource) {
        DataProvider provider = dataSource.getProvider();

        String l = "insert  into FL_SYS_DATAREG (S_TABLEID,S_TABLENAME,S_TABLEALIASNAME)  "
                + "values('FL_SYS_DICTS','FL_SYS_DICTS','FL_SYS_DICTS')";

        provider.dropTable(l);

        String TABLE_NAME = "FL_SYS_TABLE";
        // The tree-field list is positional: OBJECTID, L_PARENTID, C_VALCODE, C_VALNAME, L_LEVEL,
        // two empty slots, L_ORDERID, C_DOMAINNAME. The table type is the ordinal of
        // TableOrdinary, so reordering that enum changes the stored value.
        String strTableSql = "insert  into " + TABLE_NAME + " (S_TABLEID,S_TREETABLEFIELD,S_CODETABLEFIELD,I_TABLETYPE)  "
                + "values('FL_SYS_DICTS','" + COLUMN_NAMES[0] + "," + COLUMN_NAMES[1] + "," + COLUMN_NAMES[6] + "," + COLUMN_NAMES[7] + "," + COLUMN_NAMES[2] + ",,," + COLUMN_NAMES[3] + "," + COLUMN_NAMES[4] + "',"
                + "'C_VALCODE,C_VALNAME'," + DataRowTypes.TableType.TableOrdinary.ordinal() + ")";
        provider.dropTable(strTableSql);

    }


    /**
     * 创建字典备份表并注册，返回表名
     */
    public static String createBackupTable(DataProvider provider) {
        // Creates the backup table with an autoincrement key, then registers it in FL_SYS_DATAREG
        // with the fixed OBJECTID 1 and in FL_SYS_TABLE under the dictionary group.
        String strSql = "CREATE TABLE " + "FL_SYS_BACKUPDICTS"
                + "(I_ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "I_PARID BIGINT ,"
                + "C_CODE NVARCHAR(20) ,"
                + "C_DESCRIBE NVARCHAR(20) ,"
                + "I_JB INT ,"
                + "I_ISUSED SMALLINT ,"
                + "I_ISEDIT SMALLINT ,"
                + "I_BH INT ,"
                + "C_DOMAINNAME NVARCHAR(50) )";

        provider.dropTable(strSql);
        String dropSql = "INSERT INTO FL_SYS_DATAREG(OBJECTID,I_VERSION,I_GROUPNAME,S_TABLEID,S_TABLENAME,S_CONNECTIONID,S_TABLEALIASNAME) "
                + "VALUES(1,1,'数据字典','"
                + "FL_SYS_BACKUPDICTS"
                + "','"
                + "FL_SYS_BACKUPDICTS"
                + "','','数据字典')";
        provider.dropTable(dropSql);

        //字段顺序必须与表对应
        String tableTemplate = "INSERT INTO FL_SYS_TABLE(I_VERSION,S_TABLEID,S_TABLEALIASNAME,S_TREETABLEFIELD,S_CODETABLEFIELD,I_TABLETYPE,S_TABLEGROUP) "
                + "VALUES(1,'"
                + "FL_SYS_BACKUPDICTS"
                + "','数据字典','I_ID,I_PARID,C_CODE,C_DESCRIBE,I_JB,I_ISUSED,I_ISEDIT,I_BH,C_DOMAINNAME',"
                + "'C_CODE,C_DESCRIBE','"
                + "1"
                + "','数据字典')";
        // The tree-field list repeats the CREATE TABLE columns in order, the code fields are
        // C_CODE and C_DESCRIBE, and I_TABLETYPE is written as the text '1'.
        provider.dropTable(tableTemplate);

        return "FL_SYS_BACKUPDICTS";
    }

}
