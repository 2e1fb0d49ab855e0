/*
 * Lists the shapes a sketch can draw: point, polyline, polygon and point text.
 */
package app.sketch.edit;

/**
 * 图形绘制类型
 *
 */
public enum SketchType {
    SketchSimplePoint,
    SketchSimplePolyline,
    SketchSimplePolygon,
    SketchSimplePointText,
}
