/*
 * Exposes one native vector dataset as an app Layer. It reads extent, fields, geometry type and
 * single geometries from the dataset, and it runs envelope queries that come back as
 * MzFeatureCursor. Rows are written through three methods: getDisplayText inserts, isEditable
 * updates and isSavable deletes. The insert and update paths first reproject the row's geometry
 * into the layer's spatial reference, and all three call refreshNativeDb afterwards. getBinding
 * registers the layer as the listener of the table definition that has the same name.
 */
package app.dataset.sqlite;

import android.text.TextUtils;

import com.lorvetec.api.geometry.mzEnvelope;
import com.lorvetec.api.geometry.mzGeometry;
import com.lorvetec.api.spatialdatabase.mzDatasetVector;
import com.lorvetec.api.spatialdatabase.mzFeature;
import com.lorvetec.api.spatialdatabase.mzFeatureCursor;
import com.lorvetec.api.spatialdatabase.mzFieldInfos;
import com.lorvetec.api.spatialdatabase.mzQueryDef;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.TableDefinition;
import com.draderio.screen.SqliteFileUtil;
import com.draderio.mapzone.data.provider.UniNativeDB;
import com.calvira.dradavo.util.MzLog;

import app.dataset.geometry.Envelope;
import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.GeometryType;
import app.geo.projection.SpatialReference;
import app.gis.layer.Bindable;
import app.gis.layer.DataSource;
import app.gis.layer.FeatureCursor;
import app.gis.layer.FieldCollection;
import app.gis.layer.Layer;
import app.gis.layer.QueryParams;
import app.map.geo.render.Cancelable;

import java.util.Iterator;

public class MzLayer implements Layer, Bindable {

    private String name;
    private SpatialReference spatialRef;
    private mzDatasetVector dataset;
    /**
     * Source whose reported size is used to open the database in refreshNativeDb.
     */
    private final SqliteGeoSource dataSource;
    /**
     * Holds the dataset's geometry field name; row columns matching it case-insensitively are
     * skipped when values are copied into a feature.
     */
    private String oidField = "";
    private FieldCollection fieldCollection;

    /**
     * Combined with each query's where clause in getWHereFilter.
     */
    private String baseFilter;

    /**
     * The spatial reference is resolved once from the dataset's SRID and kept for every later
     * transform.
     */
    public MzLayer(SqliteGeoSource dataSource, mzDatasetVector vector) {
        this.dataSource = dataSource;
        this.dataset = vector;
        spatialRef = SpatialReference.fromCode(vector.getSrid());
        this.name = vector.getName();
        this.oidField = vector.getGeometryFieldName();
    }

    /**
     * Builds a new native feature from the row and lets the dataset assign its id. That id is
     * written into the row's pk_uid column and returned as text.
     */
    private String insertRecord(DataRow dataRow) {
        mzFeature feature = new mzFeature();

        //空间参考变化
        SpatialGeometry geom = (SpatialGeometry) dataRow.getValueObject();
        if (geom != null) {
            SpatialReference sr1 = geom.getSpatialReference();
            SpatialReference sr2 = this.spatialRef;
            // References are compared by identity, so two distinct objects describing the same
            // system still trigger a reprojection, which changes geom in place.
            if (sr1 != sr2) {
                SpatialReference.getTransform(
                        sr1, sr2).reproject(geom);
            }

            mzGeometry g = null;
            if (geom != null) {
                g = (mzGeometry) geom.getGeometry();
            }

            if (g != null) {
                feature.setGeometry(g);
            }
        }
        for (int i = 0; i < dataRow.getColumnCount(); i++) {
            String key = dataRow.getKeyName(i);
            // Bracketed names lose their first and last characters, so "[NAME]" becomes "NAME"
            // before it is matched or read.
            if (key.contains("[")) {
                key = key.substring(1, key.length() - 1);
            }
            if (key.compareToIgnoreCase(oidField) == 0) {
                continue;
            }
            // Every value is read by the stripped key and stored as a string, whatever the column
            // type.
            String value = dataRow.getString(key);

            feature.setValueString(key, value);
        }

        MzLog.logDebug("新建图形表记录，添加内容：" + dataRow.getValues().toString());

        int featureID = dataset.addFeature(feature);


        MzLog.logDebug("新建图形表记录，添加返回的FeatureID：" + featureID);

        String id = String.valueOf(featureID);
        // Lets the caller's row carry the id the stored feature received.
        dataRow.setValue("pk_uid", id);
        return id;
    }

    /**
     * Works like insertRecord, but it sets the feature id from the row's primary key before
     * adding. It returns that key instead of the id the dataset reports, and it leaves pk_uid
     * untouched.
     */
    private String insertRecordWithId(DataRow dataRow) {
        mzFeature feature = new mzFeature();
        String id = dataRow.getPrimaryKeyValue();
        //空间参考变化


        SpatialGeometry geom = (SpatialGeometry) dataRow.getValueObject();
        if (geom != null) {
            SpatialReference sr1 = geom.getSpatialReference();
            SpatialReference sr2 = this.spatialRef;
            if (sr1 != sr2) {
                SpatialReference.getTransform(
                        sr1, sr2).reproject(geom);
            }

            mzGeometry g = null;
            if (geom != null) {
                g = (mzGeometry) geom.getGeometry();
            }

            if (g != null) {
                feature.setGeometry(g);
            }
        }

        for (int i = 0; i < dataRow.getColumnCount(); i++) {
            String key = dataRow.getKeyName(i);
            if (key.contains("[")) {
                key = key.substring(1, key.length() - 1);
            }
            if (key.compareToIgnoreCase(oidField) == 0) {
                continue;
            }
            String value = dataRow.getString(key);

            feature.setValueString(key, value);
        }
        //传入id
        feature.setId(Integer.parseInt(dataRow.getPrimaryKeyValue()));

        MzLog.logDebug("新建图形表记录，添加内容：" + dataRow.getValues().toString());

        int featureID = dataset.addFeature(feature);


        MzLog.logDebug("新建图形表记录，添加返回的FeatureID：" + featureID);

        return id;
    }


    @Override
    public SpatialReference getSpatialRef() {
        return spatialRef;
    }

    /**
     * 取得表名，为空时返回图层名称。
     */
    @Override
    public String getTableName() {
        // Only a null alias falls back to the layer name; an empty alias is returned as it is.
        String name1 = dataset.getAlias();
        if (name1 == null) {
            name1 = name;
        }

        return name1;
    }

    @Override
    public Envelope getExtent() {
        mzEnvelope env = dataset.getBounds();
        // The native bounds are read as left, right, bottom and top and passed in that order,
        // tagged with the layer's reference.
        Envelope envelope = new Envelope(spatialRef, env.getLeft(),
                env.getRight(), env.getBottom(), env.getTop());
        return envelope;
    }

    @Override
    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public TableDefinition getBinding() {
        // When the name matches, this layer becomes the table's listener again on each call.
        TableDefinition table = DataManager.getInstance().getLayerByName(name);
        if (table != null) {
            table.setListener(this);
        }

        return table;
    }

    @Override
    public String getName() {
        return name;
    }

    public mzDatasetVector getDataset() {
        return dataset;
    }

    public String getOidField() {
        return oidField;
    }

    /**
     * Transforms the requested envelope into the layer's reference, builds a query with that
     * envelope as the spatial filter and runs it with the tolerance. It returns null when the
     * dataset gives no cursor or when cancellation is requested, closing the native cursor in the
     * second case.
     */
    @Override
    public FeatureCursor query(QueryParams param, Cancelable cancel) {
        Envelope extent = param.getExtent();
        SpatialReference sr1 = extent.getSpatialReference();
        SpatialReference sr2 = getSpatialRef();
        extent = SpatialReference.transformEnvelope(sr1, sr2, extent);
        double xmin = extent.getXMin();
        double xmax = extent.getXMax();
        double ymin = extent.getYMin();
        double ymax = extent.getYMax();

        double tolerance = 0;
        tolerance = param.getTolerance();

        mzQueryDef queryDef = buildQuery(xmin, xmax, ymax, ymin, tolerance,
                param.getWhereClause(), param.getFieldList());

        mzFeatureCursor mzCursor = dataset.query(queryDef, tolerance);
        if (mzCursor == null) {
            return null;
        }

        // Cancellation is checked only after the native query has run, so a cancelled request
        // still pays for the query but gets no cursor.
        if (cancel != null && cancel.isCanceled()) {
            mzCursor.close();
            return null;
        }

        FeatureCursor cursor = new MzFeatureCursor(this, mzCursor, param.getFieldNames());

        return cursor;
    }

    /**
     * 把数据写到图形层表里
     *
     * @return 是否成功
     */
    @Override
    public boolean isEditable(DataRow dataRow) {
        // Updates an existing feature. The row's geometry is reprojected and set, every value is
        // copied, the id is taken from the primary key, and the result of updateFeature is
        // returned after the flush.
        mzFeature feature = new mzFeature();

        //空间参考变化
        SpatialGeometry geom = (SpatialGeometry) dataRow.getValueObject();
        if (geom != null) {
            SpatialReference sr1 = geom.getSpatialReference();
            SpatialReference sr2 = this.spatialRef;
            if (sr1 != sr2) {
                SpatialReference.getTransform(
                        sr1, sr2).reproject(geom);
            }


            mzGeometry g = null;
            if (geom != null) {
                g = (mzGeometry) geom.getGeometry();
            }

            String pk_uid = dataRow.getPrimaryKeyValue();

            if (g != null) {
                feature.setGeometry(g);
            }
        }

        // Unlike the insert paths, this walks the row's value keys and upper-cases each one before
        // storing it, so "[name]" becomes "NAME".
        Iterator<String> iterator = dataRow.getValues().keys();

        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.contains("[")) {
                key = key.substring(1, key.length() - 1);
            }
            if (key.compareToIgnoreCase(oidField) == 0) {
                continue;
            }
            String value = dataRow.getString(key);

            feature.setValueString(key.toUpperCase(), value);
        }
        // A non-integer primary key throws NumberFormatException before any update is made.
        feature.setId(Integer.parseInt(dataRow.getPrimaryKeyValue()));
        MzLog.logDebug("图形表更新内容：" + dataRow.getValues().toString());
        boolean isSuccess = dataset.updateFeature(feature);

        // The flush runs whether updateFeature reported success or not.
        refreshNativeDb();

        return isSuccess;
    }

    /*
     * flush当前数据库
     */
    private void refreshNativeDb() {
        // Opens a UniNativeDB sized by the data source and passes it to
        // SqliteFileUtil.checkpointIfWal. Insert, update and delete each call this after writing.
        long size = this.getDataSource().getSize();
        UniNativeDB db = new UniNativeDB(size);
        SqliteFileUtil.checkpointIfWal(db);
    }

    /**
     * 从图形表里删除记录
     *
     * @param dataRow
     * @return boolean 删除是否成功
     */
    @Override
    public boolean isSavable(DataRow dataRow) {
        // Deletes the feature whose id is the row's primary key and returns what deleteFeature
        // reports. A non-integer key throws NumberFormatException before anything is deleted, and
        // the flush runs even when deletion fails.
        String pk_uid = dataRow.getPrimaryKeyValue();

        MzLog.logDebug("图形表删除时的内容：" + dataRow.getValues().toString());

        boolean isSuccess = dataset.deleteFeature(Integer.parseInt(pk_uid));

        refreshNativeDb();

        return isSuccess;
    }

    private mzQueryDef buildQuery(double xmin, double xmax, double ymax, double ymin,
                                  double tolerance, String fields, String whereClause) {
        mzQueryDef queryDef = new mzQueryDef();
        // A null fields string throws NullPointerException here.
        if (fields.equals("")) {
            //没有指定字段，都查询。
            queryDef.setAllFields(1);
        }

        // An empty combined filter leaves the query without any where clause.
        whereClause = getWHereFilter(whereClause);

        if (!TextUtils.isEmpty(whereClause)) {
            queryDef.setWhereClause(whereClause);
        }

        // The spatial filter is switched on for every query, with bounds taken from the already
        // transformed envelope.
        queryDef.setSpatialFilter(1);
        mzEnvelope bounds = new mzEnvelope();
        bounds.setLeft(xmin);
        bounds.setBottom(ymin);
        bounds.setRight(xmax);
        bounds.setTop(ymax);
        queryDef.setBounds(bounds);


        // Each comma-separated name is added without trimming, so "A,B" adds A and then B.
        if (fields.compareTo("") != 0) {
            String[] fieldArr = fields.split(",");
            int count = fieldArr.length;
            for (int i = 0; i < fieldArr.length; ++i) {
                String field = fieldArr[i];
                queryDef.addField(field);
            }
        }

        return queryDef;
    }

    //查询条件
    private String getWHereFilter(String whereClause) {
        // Both parts must be non-empty to be joined, so "A=1" and "B=2" give "A=1 and B=2"; in
        // every other case baseFilter is returned as it is.
        if (!TextUtils.isEmpty(whereClause)
                && !TextUtils.isEmpty(baseFilter)) {
            return whereClause + " and " + baseFilter;
        }
        return baseFilter;
    }

    @Override
    public FieldCollection getFields() {
        // Built from the dataset's field infos on the first call; later calls return the same
        // collection.
        if (fieldCollection == null) {
            mzFieldInfos fieldInfoss = dataset.getFieldInfos();
            fieldCollection = new MzFieldCollection(fieldInfoss);
        }

        return fieldCollection;
    }

    @Override
    public GeometryType getGeometryType() {
        // Native codes 1, 2, 3 and 5 map to point, multipoint, polyline and polygon, and any other
        // code, including 4, stays GeometryTypeUnknown.
        int gtype = this.dataset.getType();
        GeometryType gt = GeometryType.GeometryTypeUnknown;
        switch (gtype) {
            case 1: //点
                gt = GeometryType.GeometryTypePoint;
                break;
            case 2: //多点
                gt = GeometryType.GeometryTypeMultiPoint;
                break;
            case 3: // 线
                gt = GeometryType.GeometryTypePolyline;
                break;
            case 5: // 面
                gt = GeometryType.GeometryTypePolygon;
                break;
        }
        return gt;
    }

    @Override
    public SpatialGeometry getValue(String key) {
        // Treats the key as a feature id, so a non-numeric key throws NumberFormatException. The
        // adapter returns null when the dataset hands back a null feature.
        mzFeature feature = dataset.getFeature(Integer.parseInt(key));
        MzFeatureAdapter featureAdapter = new MzFeatureAdapter(this, feature);

        return featureAdapter.getGeometry();
    }

    /**
     * 将数据插入图形表
     *
     * @param dataRow
     * @return
     */
    @Override
    public String getDisplayText(DataRow dataRow) {
        // Inserts the row. A pk_uid column with a non-empty primary key value goes through
        // insertRecordWithId to keep that id, and anything else goes through insertRecord so the
        // dataset assigns one. Both paths flush the database and return the id string.
        String uidStr = "";
        //如果包含本地主键，就用这主键。
        boolean isFound = dataRow.getValues().has("pk_uid");
        if (isFound) {
            uidStr = dataRow.getPrimaryKeyValue();
            if (!uidStr.equals("")) {
                // FeatureId 不为空的分支，要插入ID。
                uidStr = insertRecordWithId(dataRow);
                refreshNativeDb();
                return uidStr;
            }
        }
        uidStr = insertRecord(dataRow);
        refreshNativeDb();
        return uidStr;
    }
}
