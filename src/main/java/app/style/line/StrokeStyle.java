/*
 * Groups LayerRenderer styles such as OutlinedLineStyle under one type; declares no members.
 */
package app.style.line;

import app.render.overlay.LayerRenderer;

public interface StrokeStyle extends LayerRenderer {
}
