/*
 * Marks line symbols as layer renderers and adds no members.
 */
package app.symbol.line;

import app.render.overlay.LayerRenderer;

public interface LineSymbol extends LayerRenderer {
}
