/*
 * Receives sketch events: a raw touch position as a PointF, and point geometries being created,
 * updated, removed, selected or deselected.
 */
package app.sketch.edit;

import android.graphics.PointF;

import app.dataset.geometry.PointGeometry;

public interface SketchListener {

    void onTouch(PointF point);

    void onCreated(PointGeometry geometry);

    void onUpdated(PointGeometry geometry);

    void onRemoved(PointGeometry geometry);

    void onSelected(PointGeometry geometry);

    void onDeselected(PointGeometry geometry);
}
