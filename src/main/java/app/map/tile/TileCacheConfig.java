/*
 * Supplies one name; CachedTileLayer returns the offline map directory.
 */
package app.map.tile;

public interface TileCacheConfig {
    public String getName();
}
