/*
 * Overlay renderers for text that also report their text size.
 */
package app.style.text;

import app.render.overlay.OverlayRenderer;

public interface TextStyle extends OverlayRenderer {

	public float getSize();

}
