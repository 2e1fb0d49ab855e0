/*
 * Holds one administrative zone as returned by the service and derives spatial objects from its
 * text fields on demand. getGeometry parses shape once, tags it with input SRID 4490, reprojects
 * it when another SRID is asked for, and caches the result. getEnvelope builds a bounding box
 * lazily from the extent array. Equality and hashing use id alone. toJson copies the fields into a
 * DataRow and attaches the geometry, which fills the cache as a side effect.
 */
package cn.dradavo.mzldtmodule.zone;

import com.lorvetec.api.geometry.mzGeometry;
import com.draderio.layer.config.DataRow;

import app.dataset.geometry.Envelope;
import app.dataset.geometry.SpatialGeometry;
import app.map.geometry.GeometryUtils;
import app.geo.projection.GeometryReprojector;
import app.geo.projection.SpatialReference;
import app.gis.core.engine.base.parser.GeometryParser;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

public class Zone {
    protected SpatialGeometry geometryCache;
    protected String name;
    protected String code;
    protected int id;
    protected int level;
    protected int pid;
    protected String extent;
    protected String center;
    protected String shape;
    private Envelope envelope;

    public Zone(String name, String code, int id, int level, int pid, String extent, String center, String shape) {
        this.name = name;
        this.code = code;
        this.id = id;
        this.level = level;
        this.pid = pid;
        this.extent = extent;
        this.center = center;
        this.shape = shape;

    }

    /**
     * Only the first successful call decides the projection: later calls return the cached object
     * whatever srid they pass. When parsing yields null, nothing is cached, so each later call
     * parses again.
     */
    public SpatialGeometry getGeometry(int srid) {
        if (null != geometryCache) {
            return geometryCache;
        }
        mzGeometry geometry = GeometryParser.parse(shape);
        if (null == geometry) {
            return geometryCache;
        }
        int inputSrid = 4490; // 服务端返回的图形按4490处理
        geometry.setSrid(inputSrid);
        SpatialGeometry geo = GeometryUtils.wrap(geometry);
        if (inputSrid != srid) {
            // When no transform is found, the geometry stays in 4490 but is still cached and
            // returned.
            GeometryReprojector reprojector = SpatialReference.getTransform(geo.getSpatialReference(), SpatialReference.fromCode(srid));
            if (null != reprojector) {
                reprojector.reproject(geo);
            }
        }
        geometryCache = geo;
        return geometryCache;
    }

    /**
     * extent is read as [xMin, yMin, xMax, yMax], while Envelope takes xMin, xMax, yMin, yMax. For
     * [116.0, 39.5, 117.0, 40.5] that gives x 116–117 and y 39.5–40.5. Bad JSON, an empty array or
     * fewer than four numbers leave envelope null, so the next call tries again.
     */
    public Envelope getEnvelope() {
        if (null == envelope) {
            JSONArray extentJson;
            try {
                extentJson = new JSONArray(extent);
                if (extentJson.length() > 0) {
                    double xMin = extentJson.getDouble(0);
                    double yMin = extentJson.getDouble(1);
                    double xMax = extentJson.getDouble(2);
                    double yMax = extentJson.getDouble(3);
                    int inputSrid = 4490; // 服务端返回的范围按4490处理
                    envelope = new Envelope(SpatialReference.fromCode(inputSrid),
                            xMin, xMax, yMin, yMax);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return envelope;
    }

    /**
     * Null until getGeometry has succeeded at least once; this method never parses anything.
     */
    public SpatialGeometry getCachedGeometry() {
        return geometryCache;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The object must be exactly Zone, not a subclass. Two zones with the same id but different
     * names or shapes are equal.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (this == obj) {
            result = true;
        } else {
            if (null != obj && Zone.class == obj.getClass()) {
                result = Objects.equals(this.getId(), ((Zone) obj).getId());
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.getId());
    }

    public String getCode() {
        return code;
    }

    /**
     * Numbers are stored as decimal strings, and shape goes under "geojson". Because getGeometry
     * caches, sridToProject has an effect only if no geometry has been built yet.
     */
    public DataRow toJson(String tag, int sridToProject) {
        DataRow row = new DataRow(tag);
        row.setValue("name", name);
        row.setValue("code", code);
        row.setValue("id", Integer.toString(id));
        row.setValue("level", Integer.toString(level));
        row.setValue("pid", Integer.toString(pid));
        row.setValue("extent", extent);
        row.setValue("center", center);
        row.setValue("geojson", shape);
        SpatialGeometry geo = this.getGeometry(sridToProject);
        row.setValueObject(geo);
        return row;
    }
}
