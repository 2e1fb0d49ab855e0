/*
 * Reads a tiled map package kept in a SQLite database whose tile images live in separate files
 * next to it. readLayerInfo builds a LocalTileSchema from three lookups: the first row of
 * tblayerinfo, the level group for that row's srid, and that group's resolutions in level order.
 * loadTile finds a tile's file id, byte offset and size in a per-level index table, resolves the
 * file id to a file beside the database, reads that byte range and decodes it to a Bitmap. The
 * helper issues only select queries, and onCreate and onUpgrade do nothing.
 */
package app.map.tile;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.geo.projection.SpatialReference;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * 瓦片数据库访问类
 */
public class TileDatabase extends SQLiteOpenHelper {
	/**
	 * Maps a tile file id to its File so that tbtilefiles is queried once per id for the life of
	 * this helper; entries are never removed.
	 */
	Map<Integer, File> fileCache;
	public TileDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		fileCache = new HashMap<Integer, File>();
	}

	/**
	 * No tables are created, so on a new empty database the select queries below throw because
	 * their tables do not exist.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

	}

	/**
	 * Returns null when tblayerinfo, the tbspatialreference match or the tblevelinfo rows are
	 * empty; only the first tblayerinfo row is used.
	 */
	public LocalTileSchema readLayerInfo() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from tblayerinfo", null);
		cursor.moveToFirst();
		if (cursor.isAfterLast()) return null;
		String layerName = cursor.getString(cursor.getColumnIndex("c_layername"));
		int srid = cursor.getInt(cursor.getColumnIndex("l_srid"));
		double originX = cursor.getDouble(cursor.getColumnIndex("l_originx"));
		double originY = cursor.getDouble(cursor.getColumnIndex("l_originy"));
		
		double xmin = cursor.getDouble(cursor.getColumnIndex("l_xmin"));
		double xmax = cursor.getDouble(cursor.getColumnIndex("l_xmax"));
		// The bounds are ordered with min and max, so swapped stored values still work: l_xmin 500
		// and l_xmax 100 give minX 100 and maxX 500.
		double minX = Math.min(xmin, xmax);
		double maxX = Math.max(xmin, xmax);
		double ymin = cursor.getDouble(cursor.getColumnIndex("l_ymin"));
		double ymax = cursor.getDouble(cursor.getColumnIndex("l_ymax"));
		double minY = Math.min(ymin, ymax);
		double maxY = Math.max(ymin, ymax);
		
		// The top level becomes the minimum level and the bottom level becomes the maximum.
		int minLevel = cursor.getInt(cursor.getColumnIndex("l_toplevel"));
		int maxLevel = cursor.getInt(cursor.getColumnIndex("l_bottomlevel"));
		cursor.close();
		
		int levelGroupId;
		cursor = db.rawQuery("select l_levelid from tbspatialreference where l_srid = " + srid, null);
		cursor.moveToFirst();
		if (cursor.isAfterLast()) return null;
		levelGroupId = cursor.getInt(0);		
		cursor.close();
		
		// resolutions[i] holds the resolution of the i-th level in ascending l_level order, not
		// the resolution at level number i. For example, levels 3, 4 and 5 fill slots 0, 1 and 2.
		cursor = db.rawQuery("select l_level,  l_resolution from tblevelinfo where l_levelid = " + levelGroupId + " order by l_level", null);
		cursor.moveToFirst();
		double[] resolutions = new double[cursor.getCount()];
		if (cursor.isAfterLast()) return null;
		for (int i = 0; i < resolutions.length; i++)
		{
			resolutions[i] = cursor.getDouble(1);
			cursor.moveToNext();
		}
		cursor.close();
		
		return new LocalTileSchema(SpatialReference.fromCode(srid), originX, originY, minLevel, maxLevel, resolutions, minX, maxX, minY, maxY, layerName);
	}

	/**
	 * @param layerName 指定瓦片图层
	 * @param row 瓦片行号
	 * @param col 瓦片列号
	 * @param level 瓦片所在层级
	 * @return 瓦片图片
	 */
	public Bitmap loadTile(String layerName, int row, int col, int level) {		
		// Each level has its own index table: layer "roads" at level 12 is read from table
		// roads_12, bracketed in the query as a SQLite identifier.
		layerName += "_" + level;
		SQLiteDatabase db = getReadableDatabase();
		// Locale.US keeps the formatted numbers in ASCII digits whatever the device locale is.
		Cursor cursor = db.rawQuery(String.format(Locale.US, "select l_fileid, l_offset, l_size from [%s] where l_row = %d and l_col = %d", layerName, col, row), null);
		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			cursor.close();
			return null;
		}
		int fileId = cursor.getInt(cursor.getColumnIndex("l_fileid"));
		// The offset is read as a long, so offsets past the int range still fit.
		long offset = cursor.getLong(cursor.getColumnIndex("l_offset"));
		int size = cursor.getInt(cursor.getColumnIndex("l_size"));
		cursor.close();
		
		File file;
		if (fileCache.containsKey(fileId))
			file = fileCache.get(fileId);
		else
		{
			cursor = db.rawQuery("select c_filename from tbtilefiles where l_fileid = " + fileId , null);
			cursor.moveToFirst();
			if (cursor.isAfterLast()) {
				cursor.close();
				return null;
			}
			String filename = cursor.getString(0);
			cursor.close();
			String path = db.getPath();
			// Tile files sit in a folder named like the database without ".zti" in any case, e.g.
			// /maps/a.zti gives /maps/a/ and /maps/B.ZTI gives /maps/B/.
			path = path.substring(0, path.length() - ".zti".length());
			path = path + "/" + filename;
			file = new File(path);
			// The File is cached whether or not it exists, so later calls for this id skip the
			// database lookup.
			fileCache.put(fileId, file);
		}
			
		// The stream skips to the tile's offset and reads size bytes into a buffer, which is then
		// decoded. An IOException such as a missing file is logged and gives null, and
		// decodeByteArray also returns null when the bytes are not an image.
		try {
			InputStream fis = new FileInputStream(file);
			fis.skip(offset);
			byte[] buff = new byte[size];
			fis.read(buff, 0, size);
			fis.close();
			return	BitmapFactory.decodeByteArray(buff, 0, size);
		} catch (IOException e) {
			MapControl.logException(e);
		} 
		return null;
	}
}
