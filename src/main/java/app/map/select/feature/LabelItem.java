/*
 * Places one text label for a map feature and tests screen touches against it. prepare lays out
 * the text from the feature's attributes, setGeometry supplies the anchor point, and draw projects
 * that point, offsets it by the measured label bounds and keeps the result, which hitTest then
 * uses. Without a label element, draw and prepare do nothing and hitTest returns false.
 */
package app.map.select.feature;

import android.graphics.Canvas;
import android.graphics.PointF;

import com.lorvetec.api.geometry.mzGeometry;
import com.draderio.layer.config.DataRow;

import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.GeometryType;
import app.dataset.geometry.PointGeometry;
import app.layer.render.FeatureLayer;
import app.render.overlay.SymbolStyles;

import f.a.a.a.a.d.label.Bounds;
import f.a.a.a.a.d.label.LabelContent;
import f.a.a.a.a.d.label.LabelElement;
import f.a.a.a.a.d.label.LabelTextBuilder;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public class LabelItem {

    private LabelElement renderer;

    private LabelContent style;

    private LabelTextBuilder builder;

    /**
     * 计算后的屏幕位置
     */
    private PointF screenPoint;
    private SpatialGeometry feature;
    private PointGeometry geometry;
    private String text;

    public LabelItem(FeatureLayer layer, LabelContent rule, String text, SpatialGeometry feature,
                     LabelElement renderer) {
        this.text = text;
        this.feature = feature;
        this.style = rule;
        this.builder = new LabelTextBuilder(rule);
        if (renderer != null)
            this.renderer = renderer;
    }

    public void draw(Canvas canvas, MapViewport mapControl) {
        if (renderer != null) {
            // Kept so that hitTest can compare touches against where the label was last drawn.
            screenPoint = mapControl.pointToScreen(geometry);
            Bounds bounds = renderer.measureRect(builder);
            if (null == bounds) {
                return;
            }
            boolean isPoint = (feature.getGeometryType() == GeometryType.GeometryTypeMultiPoint)
                    || (feature.getGeometryType() == GeometryType.GeometryTypePoint);
            // Point labels start 5 pixels to the right of the point, and other labels are centered
            // on it horizontally; both are centered vertically. Bounds 40 wide and 10 high at
            // (100,50) start at (80,45) for a line or polygon and at (105,45) for a point.
            if (isPoint) {
                screenPoint.x = screenPoint.x + 5;
            } else {
                screenPoint.x = screenPoint.x - (bounds.width / 2);
            }
            screenPoint.y = screenPoint.y - (bounds.height / 2);
            renderer.draw(canvas, screenPoint, builder);
        }
    }

    public String getText() {
        return text;
    }

    /**
     * 准备标注布局
     *
     * @param bundle 待绘制的要素属性
     */
    public void prepare(DataRow bundle) {
        if (null != renderer) {
            renderer.prepareLayout(style, builder, bundle);
        }
    }

    public boolean hitTest(PointF screen) {
        if (null == renderer) {
            return false;
        }
        // 看看是否在里面
        return doHitTest(screen, renderer.measureRect(builder));
    }

    /**
     * Converts the touch into offsets from screenPoint and accepts it if they fall inside the
     * bounds widened by a margin on every side; with bounds centered at (20,5), width 40 and a
     * margin of 6 pixels, x offsets from -6 to 46 pass. This returns false until draw has set
     * screenPoint.
     */
    private boolean doHitTest(PointF screen, Bounds r) {
        if (screenPoint == null)
            return false;

        float x = screen.x - screenPoint.x;
        float y = screen.y - screenPoint.y;

        int foceY = 2;
        float expand = SymbolStyles.toPixels(5, foceY);
        PointF tmpPoint = r.center();
        if ((Math.abs(tmpPoint.x - x) < r.width / 2.0 + expand)
                && (Math.abs(tmpPoint.y - y) < r.height / 2.0 + expand)) {
            return true;
        }
        return false;
    }

    /**
     * Calls dispose on the previous point's inner geometry before replacing it; that inner
     * geometry must be an mzGeometry, otherwise the cast throws.
     */
    public void setGeometry(PointGeometry centroid) {
        if (null != geometry) {
            ((mzGeometry) geometry.getGeometry()).dispose();
        }
        this.geometry = centroid;
    }

}
