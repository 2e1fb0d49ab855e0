/*
 * Describes a locally stored tile pyramid and its extent, and passes tile requests to the reader
 * that built it. load picks the reader by file: a .zti path goes to TileDatabase, and a file named
 * TileMetaData.txt (any case) goes to TileMetaDataReader. The schema then keeps that reader so
 * getTile can fetch bitmaps through it. The level, tile-origin, max-tile-x, block-size and
 * tile-mode fields are state that TileMetaDataReader.readTile reads and rewrites on the schema it
 * is given.
 */
package app.map.tile;

import android.graphics.Bitmap;

import app.geo.projection.SpatialReference;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class LocalTileSchema extends TileMatrix {

	/**
	 * Keyed by the exact path string passed to load. A path that produced null is cached too, so
	 * later calls return null without reading the disk again. Null or empty paths and paths whose
	 * file is missing are never stored.
	 */
	private static Map<String, LocalTileSchema> cache = new HashMap<String, LocalTileSchema>();

	private String layerName;
	/**
	 * Starts at -1 so the first readTile call with any other level recomputes the tile bounds.
	 */
	private int level = -1;
	private int originTileX = 0;
	private int originTileY = 0;
	private int maxTileX = 0;
	/**
	 * Tiles per block side. It comes from TILECOUNT, or is 1 when the metadata has no VERSION.
	 * readTile overwrites it with 128 for tile modes other than 0 and 100 or more.
	 */
	private int blockSize;
	/**
	 * Taken from the metadata VERSION, or 0 when absent. readTile chooses one of three file
	 * layouts: 0, 100 or more, or anything else.
	 */
	private int tileMode;

	private TileMetaDataReader metaReader;
	private TileDatabase ztiSource;

	/**
	 * Returns the cached entry when present, or builds and caches a schema. Unchecked exceptions
	 * thrown while parsing TileMetaData.txt propagate out of this method, and nothing is cached
	 * for that path.
	 */
	public static LocalTileSchema load(String path, MapControl mapView) {
		// query in cache
		if (cache.containsKey(path))
			return cache.get(path);

		LocalTileSchema schema = null;
		// load from path
		if (path != null && !"".equals(path)) {
			File file = new File(path);
			if (!file.exists()) {
				return null;
			}
			if (path.toLowerCase().endsWith(".zti")) {
				TileDatabase ztiSource = new TileDatabase(mapView.getContext(), path, null, 1);
				schema = ztiSource.readLayerInfo();
				// readLayerInfo returning null leaves schema null; read returning null makes its
				// setter call throw NullPointerException.
				if (schema != null)
					schema.setZtiSource(ztiSource);
			} else if (file.getName().toLowerCase().equals("TileMetaData.txt".toLowerCase())) {
				TileMetaDataReader reader = new TileMetaDataReader(mapView.getContext(), file);
				schema = reader.read();
				schema.setMetaReader(reader);
			} else {
				file.isDirectory();
			}

			// Runs even when schema is still null, for example for an unmatched file name or a
			// null from readLayerInfo. That path then stays null for the life of the static cache.
			cache.put(path, schema);
		}

		return schema;
	}

	public LocalTileSchema(SpatialReference coordSystem, double originX, double originY, int minLevel,
			int maxLevel, double[] resolutions, double xMin, double xMax, double yMin, double yMax,
			String layerName) {
		// The parent receives the extent's width and height; for example, xMin 100 and xMax 900
		// give 800. The bounds themselves go into the inherited minX, maxX, minY and maxY.
		super(coordSystem, originX, originY, minLevel, maxLevel, resolutions, xMax - xMin, yMax - yMin);
		this.maxX = xMax;
		this.minX = xMin;
		this.maxY = yMax;
		this.minY = yMin;
		this.layerName = layerName;
	}

	public LocalTileSchema(SpatialReference coordSystem, double originX, double originY, int minLevel,
			int maxLevel, double[] resolutions, double width, double xMin, double xMax, double yMin,
			double yMax, double dpi, double horisontalDPI, int edition, int amounts, String layerName) {
		// edition becomes the tile mode and amounts becomes the block size, which readTile uses to
		// locate index files.
		super(coordSystem, originX, originY, minLevel, maxLevel, resolutions, width, dpi, horisontalDPI);
		this.maxX = xMax;
		this.minX = xMin;
		this.maxY = yMax;
		this.minY = yMin;
		this.layerName = layerName;
		this.tileMode = edition;
		this.blockSize = amounts;
	}

	public LocalTileSchema(SpatialReference coordSystem, double originX, double originY, int minLevel,
			int maxLevel, double width, double xMin, double xMax, double yMin, double yMax, double dpi,
			double horisontalDPI, int edition, int amounts, String layerName) {
		super(coordSystem, originX, originY, minLevel, maxLevel, width, dpi, horisontalDPI);
		this.maxX = xMax;
		this.minX = xMin;
		this.maxY = yMax;
		this.minY = yMin;
		this.layerName = layerName;
		this.tileMode = edition;
		this.blockSize = amounts;
	}

	/**
	 * Returns null when neither reader is set or the reader finds no tile. An IOException from the
	 * metadata reader is logged and also gives null.
	 */
	public Bitmap getTile(int column, int row, int level) {
		if (ztiSource != null) {
			return ztiSource.loadTile(layerName, column, row, level);
		} else if (metaReader != null) {
			try {
				return metaReader.readTile(layerName, column, row, level, this);
			} catch (IOException e) {
				MapControl.logException(e);
			}
		}
		return null;
	}

	public void setResolutionLevel(int level) {
	}

	public void setTileWidth(int width) {

	}

	public void setRowCount(int rowCount) {
	}

	public void setMaxTileX(int maxX) {
		this.maxTileX = maxX;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setOriginTileX(int originTileX) {
		this.originTileX = originTileX;
	}

	public void setOriginTileY(int originTileY) {
		this.originTileY = originTileY;
	}

	public void setColumnCount(int columnCount) {

	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	public int getMaxTileX() {
		return this.maxTileX;
	}

	public int getLevel() {
		return this.level;
	}

	@Override
	public String toString() {
		return "LocalTileSchema [xMin=" + minX + ", xMax=" + maxX + ", yMin=" + minY + ", yMax=" + maxY
				+ ", layerName=" + layerName + ", originX=" + originX + ", originY=" + originY + ", resolutions="
				+ Arrays.toString(resolutions) + ", minLevel=" + minZoom + ", maxLevel=" +  maxZoom + ", width="
				+ tileWidth + ", height=" + tileHeight + ", coordSystem=" + coordSystem + ", LEVEL_OFFSET_BY_DENSITY="
				+ currentLevel + "]";
	}

	public int getOriginTileX() {
		return this.originTileX;
	}

	public int getOriginTileY() {
		return this.originTileY;
	}

	public int getBlockSize() {
		return this.blockSize;
	}

	public int getTileMode() {
		return this.tileMode;
	}

	public void setMetaReader(TileMetaDataReader metaReader) {
		this.metaReader = metaReader;
	}

	public void setZtiSource(TileDatabase ztiSource) {
		this.ztiSource = ztiSource;
	}

}
