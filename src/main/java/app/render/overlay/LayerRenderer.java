/*
 * Adds no members; it names an OverlayRenderer under a separate type.
 */
package app.render.overlay;

public interface LayerRenderer extends OverlayRenderer {
}
