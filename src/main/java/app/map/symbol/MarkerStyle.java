/*
 * Marker renderer type adding nothing to OverlayRenderer's methods.
 */
package app.map.symbol;

import app.render.overlay.OverlayRenderer;

public interface MarkerStyle extends OverlayRenderer {
}
