/*
 * Base for drawable map objects that can be hit-tested and shown depending on scale. Each object
 * holds on/off flags (enabled, editable, draggable, visible) and two pairs of scale bounds.
 * withinTolerance checks the viewport scale against one pair, and checkLayer compares the
 * reference from getExtent with the viewport's. hitTest chains the flag checks, hitTestRough
 * (range bounds) and the size bounds, while isVisible(MapViewport) combines the visible flag, the
 * range bounds and the reference check. Subclasses supply the reference, geometry, drawing and
 * active state.
 */
package app.layer.render;

import android.graphics.Canvas;

import app.dataset.geometry.Envelope;
import app.geo.projection.SpatialReference;
import app.map.geo.render.Cancelable;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

// ============================================================
// Selectable.java — 可命中测试 / 可选中对象基类
// ============================================================

/**
 * 包含一个或多个要素，可命中测试和绘制
 */
public abstract class Selectable {
    protected String key;
    private String label = "";
    private boolean visible = false;

    /**
     * Scale bounds, where 0 means no limit on that side. minRange and maxRange gate both
     * hit-testing and visibility; minSize and maxSize are used only by hitTest.
     */
    private double minRange = 0d;
    private double maxRange = 0d;
    private double minSize = 0d;
    private double maxSize = 0d;
    private boolean editable = true;
    private boolean draggable = true;
    private boolean enabled = true;

    /**
     * 图层是否支持高亮
     */
    public boolean isHighlightable() {
        return true;
    }

    /**
     * Passes when the object has no reference, when the two references are equal, or when the
     * subclass reports through matchesView that it fits the view anyway.
     */
    private boolean checkLayer(MapViewport mapviewport) {
        SpatialReference sr2 = this.getExtent();
        if (sr2 == null) {
            return true;
        }
        SpatialReference sr = mapviewport.getCoordSystem();
        return sr2.equals(sr) || matchesView();
    }

    public void setLabel(String label) {
        this.label = label;
    }

    protected void setKey(String key2) {
        key = key2;

    }

    public boolean hitTest(MapViewport mapViewport) {

        // The flags are checked first, so the scale and reference are only examined for objects
        // that may be dragged.
        if (!isEnabled()) {
            return false;
        }
        if (!isEditable()) {
            return false;
        }
        if (!this.isDraggable()) {
            return false;
        }

        // 1. 粗糙测试
        boolean ret = this.hitTestRough(mapViewport);
        if (!ret) {
            return false;
        }
        // The size bounds are checked only when at least one is set. With both at 0, the result of
        // hitTestRough stands.
        if (this.minSize != 0d || this.maxSize != 0d) {
            ret = this.withinTolerance(mapViewport, this.minSize, this.maxSize);
        }
        if (!ret) {
            return false;
        }
        // 检查图层
        if (!checkLayer(mapViewport)) {
            return false;
        }
        return true;
    }

    public boolean hitTestRough(MapViewport mapViewport) {
        if (!isEnabled()) {
            return false;
        }
        if (!isEditable()) {
            return false;
        }

        // 1. 检查与容差关系
        if (!this.withinTolerance(mapViewport, this.minRange, this.maxRange)) {
            return false;
        }
        // 检查图层
        if (!checkLayer(mapViewport)) {
            return false;
        }
        return true;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public boolean isDraggable() {
        // Being disabled overrides the stored flag, here and in isEditable.
        if (!isEnabled()) {
            return false;
        }
        return draggable;
    }

    public void setMinRange(double minRange) {
        this.minRange = minRange;
    }

    public boolean isEditable() {
        if (!isEnabled()) {
            return false;
        }
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setMinSize(double minSize) {
        this.minSize = minSize;
    }

    public void setMaxRange(double maxRange) {
        this.maxRange = maxRange;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * 为 0 的边界不作限制，否则要求 maxTolerance <= 比例 <= minTolerance
     *
     * @param mapViewport
     * @param minTolerance
     * @param maxTolerance
     * @return true 如果适合
     */
    private boolean withinTolerance(MapViewport mapViewport, double minTolerance,
                                    double maxTolerance) {
        // Example with minTolerance 5000 and maxTolerance 1000: scale 2000 passes, 500 fails
        // because max > scale, and 8000 fails because min < scale. With only max set, the scale
        // must be at least max; with only min set, it must be at most min.
        double mpp = mapViewport.getScale();
        if (minTolerance != 0d && maxTolerance != 0d) {
            // 此时：数量级
            if (minTolerance < mpp || maxTolerance > mpp) {
                return false;
            }
        } else if (minTolerance == 0d && maxTolerance != 0d) {
            // 最大地理距离
            if (maxTolerance <= mpp) {

            } else {
                return false;
            }
        } else if (minTolerance != 0d && maxTolerance == 0d) {
            // 最小地理距离
            if (minTolerance >= mpp) {

            } else {
                return false;
            }
        } else {
            // 全范围
        }
        return true;
    }

    public void setMaxSize(double maxSize) {
        this.maxSize = maxSize;
    }

    public double getMaxSize() {
        return maxSize;
    }

    public double getMaxRange() {
        return maxRange;
    }

    public double getMinSize() {
        return minSize;
    }

    public double getMinRange() {
        return minRange;
    }

    public String getLabel() {
        return label;
    }


    public String getKey() {
        return key;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Used as the object's spatial reference by checkLayer and getSpatialReference. Returning null
     * turns the reference check off.
     */
    public abstract SpatialReference getExtent();

    public abstract boolean matchesView();

    /**
     * 图层内是否可用(可选择)
     *
     * @param b
     */
    public abstract void setActive(boolean b);

    /**
     * Does nothing here; SelectableList overrides it with a stored flag.
     */
    public void setHighlightable(boolean b) {

    }

    public abstract boolean isActive();

    /**
     * @param canvas
     * @param mapViewport
     * @param cancelable
     */
    public abstract void draw(Canvas canvas,
                              MapViewport mapViewport, Cancelable cancelable);


    public abstract Envelope getGeometry();


    /**
     * @return 图层的坐标系
     */
    public SpatialReference getSpatialReference() {
        return getExtent();
    }

    /**
     * 图层在当前视图下显示：显示开关、比例范围和图层
     */
    public boolean isVisible(MapViewport mapViewport) {
        // Unlike hitTest, this ignores the enabled, editable and draggable flags and the size
        // bounds.
        return isVisible() && withinTolerance(mapViewport, this.minRange, this.maxRange) && checkLayer(mapViewport);
    }

    /**
     * 只有要素图层可选，FeatureLayer覆盖
     */
    public boolean isSelectable() {
        return false;
    }

    /**
     * 只有要素图层可选，FeatureLayer覆盖
     */
    public void setSelectable(boolean selectable) {
    }

    /**
     * 只有要素图层有标注，FeatureLayer覆盖
     */
    public void setLabelVisible(boolean visible) {
    }
}
