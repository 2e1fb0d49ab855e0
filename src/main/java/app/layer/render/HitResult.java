/*
 * Describes one hit or selection entry: the layer, the feature key and, optionally, the vertex
 * that was hit with its part index, or point-query JSON. FeatureSelection's hit tests create
 * entries that carry the vertex, and SelectableList creates key-only entries. The data row and
 * geometry are read from a FeatureLayer's dataset on first request and cached. getFeature and
 * getListener wrap the same entry for code that needs a Feature or a vertex-edit listener.
 */
package app.layer.render;

import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.TableDefinition;

import java.util.ArrayList;

import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.PointGeometry;
import app.gis.layer.Feature;
import app.map.overlay.VertexEditTool;

/**
 * 选择要素
 */
public class HitResult {
    /**
     * Vertex that was hit. It stays null when the entry is built from a key only.
     */
    private PointGeometry point;
    private Selectable layer;
    private String id;
    /**
     * Part index of the hit vertex: 0 for single geometries, and the path or polygon number for
     * multi-part ones. It is -1 when no vertex was hit.
     */
    private int index = -1;
    private String fieldJson;
    private String recordsJson;
    /**
     * Cached result of getDataRow. It stays null until a lookup finds a row.
     */
    private DataRow row;

    /**
     * 选择集中的一项：图层和要素主键
     */
    public HitResult(Selectable selectable, String key) {
        // Key-only entry, as SelectableList creates for its items: no hit point and index -1.
        this(selectable, key, null, -1);
    }

    /**
     * 点查结果：记录和字段说明的JSON
     */
    public HitResult(Selectable selectable, String recordsJson, String fieldJson) {
        // Point-query entries get an empty id, so a later getDataRow would look up PK_UID = ''.
        this(selectable, "", null, -1);
        this.fieldJson = fieldJson;
        this.recordsJson = recordsJson;
    }

    public HitResult(Selectable selectable, String oid, PointGeometry start2, int i) {
        layer = selectable;
        id = oid;
        point = start2;
        index = i;
    }

    public String getId() {
        return id;
    }

    public Selectable getLayer() {
        return layer;
    }

    public String getFieldJson() {
        return fieldJson;
    }

    public String getRecordsJson() {
        return recordsJson;
    }

    /**
     * @return 要素图层中主键为id的记录，其他图层或查不到时返回null
     */
    public DataRow getDataRow() {
        // Only a FeatureLayer has a dataset to query. A found row is cached, but a miss is not, so
        // the query runs again on each call until a row exists.
        if (row == null && layer instanceof FeatureLayer) {
            TableDefinition table = ((FeatureLayer) layer).getDataset();
            if (table != null) {
                // Takes the first row whose PK_UID equals the id and ignores any further matches.
                ArrayList<DataRow> rows = table.queryWhere("*", "PK_UID = '" + id + "'").getRows();
                if (rows != null && rows.size() > 0) {
                    row = rows.get(0);
                }
            }
        }
        return row;
    }

    /**
     * 列表中显示的名称：图层名和要素编号
     */
    @Override
    public String toString() {
        // Example: label "Roads" and id "12" give "Roads 12"; without a layer, only the id is
        // shown.
        return (layer == null ? "" : layer.getLabel() + " ") + id;
    }

    /**
     * 编辑本要素节点时的监听：给出要素所在的图层名；移动的节点在保存时才写入记录
     */
    public EditSessionListener getListener() {
        return new EditSessionListener();
    }

    public class EditSessionListener implements VertexEditTool.EditListener {

        public String getLayerName() {
            return layer instanceof FeatureLayer ? ((FeatureLayer) layer).getLabel() : null;
        }

        @Override
        public void onVertexSelected(int selectedPart, int selectedVertex) {
        }

        @Override
        public void onVertexMoved(int selectedPart, int selectedVertex, double x, double y, SpatialGeometry geometry2) {
        }
    }

    /**
     * @return 记录的图形
     */
    public SpatialGeometry getGeometry() {
        DataRow dataRow = getDataRow();
        // Returns the row's value object cast to SpatialGeometry, or null when no row was found.
        return dataRow == null ? null : (SpatialGeometry) dataRow.getValueObject();
    }

    public Feature getFeature() {
        // Adapter whose geometry is fetched through getDataRow each time it is asked for, not
        // captured when the adapter is made.
        return new Feature() {
            @Override
            public SpatialGeometry getGeometry() {
                return HitResult.this.getGeometry();
            }

            @Override
            public String getId() {
                return id;
            }
        };
    }

    public int getIndex() {
        return index;
    }

    public PointGeometry getPoint() {
        return point;
    }

    public boolean matches(HitResult res) {
        // Layers are compared by reference and ids by content.
        return layer == res.layer && id.equals(res.id);
    }

    /**
     * Uses a square test on the larger of the x and y differences. With the projected tolerance
     * 0.006, points (0, 0) and (0.005, 0.001) differ by at most 0.005 and count as near.
     * Geographic coordinates use 1e-9 instead.
     */
    public static boolean isNear(boolean isGeographic, double x, double y, double px, double py) {
        double offset = 0.006;
        if (isGeographic) {
            offset = 0.000000001;
        }
        return (Math.max(Math.abs(x - px), Math.abs(y - py)) < offset);
    }

}
