/*
 * Contract for a queryable map layer that also acts as a ValueSource. It covers area queries that
 * return a FeatureCursor, the layer's spatial reference, table name, extent, fields, owning data
 * source, geometry type and name, and the native vector dataset beneath it.
 */
package app.gis.layer;

import com.draderio.layer.config.ValueSource;
import com.lorvetec.api.spatialdatabase.mzDatasetVector;

import app.dataset.geometry.Envelope;
import app.dataset.geometry.GeometryType;
import app.geo.projection.SpatialReference;
import app.map.geo.render.Cancelable;

public interface Layer extends ValueSource {

    /**
     * 查询指定区域的要素
     *
     * @param cancelable 可取消
     */
    FeatureCursor query(QueryParams param, Cancelable cancelable);

    public SpatialReference getSpatialRef();

    public String getTableName();

    /**
     * 取得要素范围
     */
    Envelope getExtent();

    FieldCollection getFields();

    DataSource getDataSource();

    GeometryType getGeometryType();

    /**
     * 取得图层名称
     */
    String getName();

    /**
     * 底层矢量数据集（别名等表信息）
     */
    mzDatasetVector getDataset();
}
