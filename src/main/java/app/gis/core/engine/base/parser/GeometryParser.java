/*
 * Turns WKT text into a geometry and folds every failure case into a null result.
 */
package app.gis.core.engine.base.parser;

import android.text.TextUtils;

import com.lorvetec.api.geometry.mzConverter;
import com.lorvetec.api.geometry.mzGeometry;

/**
 * 把服务端返回的WKT图形文本解析为几何对象
 */
public class GeometryParser {

    /**
     * @return 解析出的几何对象；文本为空或无法解析时返回null
     */
    public static mzGeometry parse(String wkt) {
        if (TextUtils.isEmpty(wkt)) {
            return null;
        }
        mzGeometry geometry = mzConverter.fromWkt(wkt);
        // A null result and an empty geometry both become null, so callers need only one null
        // check.
        return geometry == null || geometry.isEmpty() ? null : geometry;
    }
}
