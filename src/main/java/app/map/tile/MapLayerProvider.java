/*
 * Declares no members; TileIndex implements it as a marker type.
 */
package app.map.tile;

public interface MapLayerProvider {
}
