/*
 * Parses a TileMetaData.txt key/value file into a LocalTileSchema and reads single tile images
 * from the .idx/.dat files stored beside it. read scans every line for known keys and optional
 * per-level values, then picks a schema constructor. readTile recomputes the schema's tile bounds
 * when the level changes, then uses the tile mode to derive an index file name and the byte
 * position of a 16-byte entry. It checks that entry's column and row, and decodes the referenced
 * byte range of the data file as a Bitmap.
 */
package app.map.tile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.geo.projection.SpatialReference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * 读取元数据信息方法
 */
public class TileMetaDataReader {

	/**
	 * Its parent directory holds the index and data files and supplies the layer name.
	 */
	private File file;

	/**
	 * In tile mode 0, index files shorter than this many bytes use the real width of a clipped
	 * last block column when locating entries.
	 */
	private static int fileSizeThreshold = 262184;//索引文件大小阈值
	
	private static int tileSize = 128;

	public TileMetaDataReader(Context context, File file) {
		Map<String, Bitmap> cache = new HashMap<String, Bitmap>();
		this.file = file;
		AtomicInteger accessTime = new AtomicInteger(0);
	}

	/**
	 * Returns null only after an IOException. A missing or non-numeric value for any key that gets
	 * parsed throws an unchecked exception out of this method.
	 */
	public LocalTileSchema read() {
		BufferedReader reader = null;
		try {
			List<Double> levelResList = new ArrayList<Double>();
			String midPath = file.getParent();
			reader = new BufferedReader(new FileReader(file));
			String line = reader.readLine();

			// The layer name is the last segment of the parent directory; for example,
			// /data/maps/roads/TileMetaData.txt gives roads.
			String layerPath = midPath.substring(midPath.lastIndexOf("/") + 1);

			String beginLevel = null;
			String firstDPI = null;
			String endLevel = null;
			String version = null;
			String srid = null;
			String originX = null;
			String originY = null;
			String minX = null;
			String minY = null;
			String maxX = null;
			String maxY = null;
			String picWidth = null;
			String picHeight = null;
			String tilecount = null;
			String picType = null;

			while (line != null) {
				// The key is the text before the first colon, matched ignoring case, and values
				// are cut at any second colon. A known key with nothing after its colon makes
				// split(":")[1] throw ArrayIndexOutOfBoundsException, because split drops trailing
				// empty strings.
				String flag = line.split(":")[0];
				switch (flag.toUpperCase()) {
				case "BEGINLEVEL":
					beginLevel = line.split(":")[1].trim();
					break;
				case "FIRSTDPI":
					firstDPI = line.split(":")[1].trim();
					break;
				case "ENDLEVEL":
					endLevel = line.split(":")[1].trim();
					break;
				case "VERSION":
					version = line.split(":")[1].trim();
					break;
				case "SRID":
					srid = line.split(":")[1].trim();
					break;
				case "ORGINX":
					originX = line.split(":")[1].trim();
					break;
				case "ORGINY":
					originY = line.split(":")[1].trim();
					break;
				case "MINX":
					minX = line.split(":")[1].trim();
					break;
				case "MAXX":
					maxX = line.split(":")[1].trim();
					break;
				case "MINY":
					minY = line.split(":")[1].trim();
					break;
				case "MAXY":
					maxY = line.split(":")[1].trim();
					break;
				case "PICWIDTH":
					picWidth = line.split(":")[1].trim();
					break;
				case "PICHEIGHT":
					picHeight = line.split(":")[1].trim();
					break;
				case "TILECOUNT":
					tilecount = line.split(":")[1].trim();
					break;
				case "PICTYPE":
					picType = line.split(":")[1].trim();
					break;

				default:
					break;
				}

				flag = line.split(":")[0];
				// Each key containing LEVEL-DPI adds one per-level value in file order. A value
				// that fails to parse is skipped, which shifts every later value down one level.
				if (flag.toUpperCase().contains("Level-DPI".toUpperCase())) {
					try {
						levelResList.add(Double.parseDouble(line.split(":")[1].trim()));
					} catch (Exception e) {
					}
				}
				line = reader.readLine();
			}

			reader.close();
			int mBeginLevel = Integer.parseInt(beginLevel);
			double mResolutionFirstLevel = Double.parseDouble(firstDPI);
			int mEndLevel = Integer.parseInt(endLevel);
			// Indexed by level, so levels below beginLevel stay 0. More per-level values than
			// endLevel - beginLevel + 1 throw ArrayIndexOutOfBoundsException.
			double[] Dpi = new double[mEndLevel + 1];
			LocalTileSchema mapTileLayer = null;
			if (levelResList.size() > 0) {
				for (int i = 0; i < levelResList.size(); i++) {
					Dpi[mBeginLevel + i] = levelResList.get(i).doubleValue();
				}
				// Without VERSION the schema gets tile mode 0 and block size 1. picWidth and
				// picHeight fill the dpi and horisontalDPI parameters.
				if (version == null) {
					mapTileLayer = new LocalTileSchema(SpatialReference.fromCode(Integer.parseInt(srid)),
							Double.parseDouble(originX), Double.parseDouble(originY), mBeginLevel, mEndLevel, Dpi, mResolutionFirstLevel,
							Double.parseDouble(minX), Double.parseDouble(maxX), Double.parseDouble(minY), Double.parseDouble(maxY),
							Double.parseDouble(picWidth), Double.parseDouble(picHeight), 0, 1,layerPath);
				} else {
					mapTileLayer = new LocalTileSchema(SpatialReference.fromCode(Integer.parseInt(srid)),
							Double.parseDouble(originX), Double.parseDouble(originY), mBeginLevel, mEndLevel, Dpi, mResolutionFirstLevel,
							Double.parseDouble(minX), Double.parseDouble(maxX), Double.parseDouble(minY), Double.parseDouble(maxY),
							Double.parseDouble(picWidth), Double.parseDouble(picHeight), Integer.parseInt(version), Integer.parseInt(tilecount), layerPath);
				}

				return mapTileLayer;
			}

			// With no per-level values, the first-level value is halved once per level below
			// beginLevel; for example, 0.5 with beginLevel 3 becomes 0.0625.
			if (mBeginLevel != 0) {
				for (int i = 0; i < mBeginLevel; i++) {
					mResolutionFirstLevel = mResolutionFirstLevel / 2;
				}
			}
			if (version == null) {
				mapTileLayer = new LocalTileSchema(SpatialReference.fromCode(Integer.parseInt(srid)), Double.parseDouble(originX),
						Double.parseDouble(originY), mBeginLevel, mEndLevel, mResolutionFirstLevel, Double.parseDouble(minX),
						Double.parseDouble(maxX), Double.parseDouble(minY), Double.parseDouble(maxY), Double.parseDouble(picWidth),
						Double.parseDouble(picHeight), 0, 1, layerPath);
			} else {
				mapTileLayer = new LocalTileSchema(SpatialReference.fromCode(Integer.parseInt(srid)), Double.parseDouble(originX),
						Double.parseDouble(originY), mBeginLevel, mEndLevel, mResolutionFirstLevel, Double.parseDouble(minX),
						Double.parseDouble(maxX), Double.parseDouble(minY), Double.parseDouble(maxY), Double.parseDouble(picWidth),
						Double.parseDouble(picHeight), Integer.parseInt(version), Integer.parseInt(tilecount), layerPath);
			}

			return mapTileLayer;

		} catch (IOException e) {
			MapControl.logException(e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					MapControl.logException(e);
				}
			}
		}

		return null;
	}

	/**
	 * Returns null when the index file is missing, the entry's column and row differ from the
	 * request, the stored length is zero, or the offset and length fall outside the data file. I/O
	 * errors propagate to the caller.
	 */
	public Bitmap readTile(String layerName, int column, int row, int level, LocalTileSchema ls) throws IOException {
		Bitmap readBitmap = null;
		File datfile = null;
		FileInputStream idxfis = null;
		FileInputStream datfis = null;
		int startX = 0;
		int startY = 0;
		int rowIndexOfBlock = 0;
		int colIndexOfBlock = 0;
		int blockIndex = 0;
		String idxName = null;

		// Tile bounds are kept on the schema for one level, so they are recomputed only when the
		// requested level differs from the last one.
		if (level != ls.getLevel()) {
			ls.setTileWidth(-1);
			ls.setRowCount(-1);
			ls.setResolutionLevel(-1);

			ls.setLevel(level);
			// d1 is getResolution(level) times getTileWidth(). Dividing an offset from the origin
			// by d1 and flooring gives a tile index; for example, minX 1000, originX 0 and d1 256
			// give column 3.
			double d1 = ls.getResolution(level) * ls.getTileWidth();
			int startINdx = (int) Math.floor((ls.getMinX() - ls.getOriginX()) / d1);
			int endINdx = (int) Math.floor((ls.getMaxX() - ls.getOriginX()) / d1);
			int startJndx = (int) Math.floor((ls.getOriginY() - ls.getMaxY()) / d1);
			int endJndx = (int) Math.floor((ls.getMaxY() - ls.getOriginY()) / d1);

			ls.setOriginTileX(startINdx);
			ls.setMaxTileX(endINdx);
			ls.setOriginTileY(startJndx);
			ls.setColumnCount(endJndx);
		}

		if (ls.getTileMode() == 0) {//所有块共用一个索引文件
			// Both operands are ints, so the quotient is truncated before Math.ceil; 300 columns
			// with block size 128 give 2.
			int blockCountXDir = (int) Math.ceil((ls.getMaxTileX() - ls.getOriginTileX() + 1) / ls.getBlockSize());//X方向瓦片块的数量
			int RowPerBlock = tileSize; //每块的行数（纵向）
			int ColumnPerBlock = tileSize; //每块的列数（横向）

			// Blocks are counted from the schema's tile origin in steps of tileSize. For example,
			// row 300 with origin row 10 falls in block row 2, whose first row is 266.
			rowIndexOfBlock = (int) Math.floor((row - ls.getOriginTileY()) / RowPerBlock); //该瓦片属于第几个瓦片块的索引（纵向）
			colIndexOfBlock = (int) Math.floor((column - ls.getOriginTileX()) / ColumnPerBlock); //该瓦片属于第几个瓦片块的索引（横向）
			
			blockIndex = blockCountXDir * rowIndexOfBlock + colIndexOfBlock + 1; //块索引
			
			idxName = 	file.getParent() + "/TileData_" + ls.getLevel() +	"-" + 1 + ".idx";//索引文件文件名
			
			File indexFile = new File(idxName);
			if(!indexFile.exists()){
				return null;
			}else{
				long idx_leng = indexFile.length();//索引文件长度
				
				startY = ls.getOriginTileY() + RowPerBlock * rowIndexOfBlock;//块原点
				startX = ls.getOriginTileX() + ColumnPerBlock * colIndexOfBlock;//块原点
				int seek = 0; //x方向切片所在索引块的具体位置
				
				// Entries are 16 bytes each and start after the first 40 bytes. For a smaller file
				// the row stride is the block's clipped width: startX 256 and maxTileX 299 give
				// 44, so row 266, column 260 sits at (0*44 + 4)*16 + 40 = 104.
				if(idx_leng < fileSizeThreshold){ //索引文件较小时按实际块宽度计算
					int blockWidth = Math.min(startX + ColumnPerBlock, ls.getMaxTileX()+1) - startX;//块宽度
					seek = (blockWidth * (row - startY) + (column - startX)) * 4 * 4 + 40;//目标切片在所在数据块的具体位置
				}else{
					seek = (ColumnPerBlock * (row - startY) + (column - startX)) * 4 * 4 + 40;
				}
				
				idxfis = new FileInputStream(indexFile);
				byte[] datHeader = new byte[16];
				long skip = idxfis.skip(seek);

				int read = idxfis.read(datHeader);
				idxfis.close();

				// An entry holds four little-endian ints: column, row, data offset and data
				// length. The column and row must match the request before any data is read.
				startX = readInt(datHeader, 0);//左
				startY = readInt(datHeader, 4);//上
				int offset = readInt(datHeader, 8);//数据偏移
				int length = readInt(datHeader, 12);
				if (startX == column && startY == row) {
					
				} else {
					return null;
				}
				// 取数据
				if (length != 0) {
					String datName = file.getParent() + "/TileData_" + ls.getLevel() + "-" + 1 + ".dat";//数据文件文件名
					datfile = new File(datName);
					datfis = new FileInputStream(datfile);
					if (!isWithinFile(datfile, offset, length)) {
						datfis.close();
						return null;
					}
					byte[] body = new byte[length];
					datfis.skip(offset);
					datfis.read(body);
					datfis.close();
					ls.setRowCount(rowIndexOfBlock);
					ls.setResolutionLevel(colIndexOfBlock);
					ls.setTileWidth(blockIndex);
					readBitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
				} else {
					return null;

				}
			}
		} else if (ls.getTileMode() >= 100) { //碎片化
			// This mode keeps one index and data pair per block, named by 1-based block row and
			// column. For example, row 300, column 10 and block size 128 give
			// TileData_<level>_3-1.
			int blockCountXDir = (int) Math.ceil((ls.getMaxTileX() - ls.getOriginTileX() + 1)
					/ ls.getBlockSize());
			rowIndexOfBlock = (int) Math.floor(row / ls.getBlockSize()) + 1;
			colIndexOfBlock = (int) Math.floor(column / ls.getBlockSize()) + 1;

			blockIndex = blockCountXDir * rowIndexOfBlock + colIndexOfBlock + 1;
			// The shift binds looser than the additions, so the whole sum is multiplied by four.
			// With block size 128, row 1 and column 2, (512 + 8 + 10) << 2 gives 2120.
			int seek = (row % ls.getBlockSize()) * ls.getBlockSize() * 4 + (column % ls.getBlockSize()) * 4 + 10 << 2;
			idxName = 	file.getParent() + "/TileData_" + ls.getLevel() + "_"+ rowIndexOfBlock + "-" + colIndexOfBlock + ".idx";
			File indexFile = new File(idxName);
			if (!indexFile.exists()) {
				return null;
			} else {

				idxfis = new FileInputStream(indexFile);
				byte[] datHeader = new byte[16];
				long skip = idxfis.skip(seek);

				int read = idxfis.read(datHeader);
				idxfis.close();
				startX = readInt(datHeader, 0);
				startY = readInt(datHeader, 4);
				int offset = readInt(datHeader, 8);
				int length = readInt(datHeader, 12);
				if (startX == column && startY == row) {
				} else {
					return null;
				}
				// 取数据
				if (length != 0) {
					String datName = file.getParent() + "/TileData_"  + ls.getLevel()+ "_" + rowIndexOfBlock + "-" + colIndexOfBlock + ".dat";
					datfile = new File(datName);
					datfis = new FileInputStream(datfile);
					if (!isWithinFile(datfile, offset, length)) {
						datfis.close();
						return null;
					}
					byte[] body = new byte[length];
					datfis.skip(offset);

					datfis.read(body);
					datfis.close();
					ls.setRowCount(rowIndexOfBlock);
					ls.setResolutionLevel(colIndexOfBlock);
					ls.setTileWidth(blockIndex);
					readBitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
				} else {
					return null;

				}
			}
		} else {
			// This value stays on the schema, so getBlockSize returns 128 after this call.
			ls.setBlockSize(128);
			// The division is done in double here, so Math.ceil rounds up; 300 columns give 3
			// blocks.
			int blockCountXDir = (int) Math.ceil((ls.getMaxTileX() - ls.getOriginTileX() + 1)
					/ (double) ls.getBlockSize());
			int RowPerBlock = ls.getBlockSize();
			int ColumnPerBlock = ls.getBlockSize();

			rowIndexOfBlock = (int) Math.floor(row / ls.getBlockSize());
			colIndexOfBlock = (int) Math.floor(column / ls.getBlockSize());
			// Blocks are numbered from 1, row by row. Block row 1 and block column 2 with 3 blocks
			// per row give 6, read from TileData_<level>-6.idx.
			int blockIndex_1 = blockCountXDir * rowIndexOfBlock + colIndexOfBlock + 1;

			startY = ls.getOriginTileY() + RowPerBlock * rowIndexOfBlock;
			startX = ls.getOriginTileX() + ColumnPerBlock * colIndexOfBlock;
			int seek = (ColumnPerBlock * (row - startY) + (column - startX)) * 4 * 4 + 40;
			idxName = file.getParent()+ "/TileData_" + ls.getLevel() + "-" + blockIndex_1 + ".idx";
			File indexFile = new File(idxName);
			if (!indexFile.exists()) {
				return null;
			} else {
				idxfis = new FileInputStream(indexFile);
				byte[] datHeader = new byte[16];
				idxfis.skip(seek);

				idxfis.read(datHeader);
				idxfis.close();
				startX = readInt(datHeader, 0);
				startY = readInt(datHeader, 4);
				int offset = readInt(datHeader, 8);
				int length = readInt(datHeader, 12);
				if (startX == column && startY == row) {
				} else {
					return null;
				}

				// 取数据
				if (length != 0) {
					String datName = file.getParent() + "/TileData_" + ls.getLevel() + "-" + blockIndex_1 + ".dat";
					datfile = new File(datName);
					datfis = new FileInputStream(datfile);
					if (!isWithinFile(datfile, offset, length)) {
						datfis.close();
						return null;
					}
					byte[] body = new byte[length];
					datfis.skip(offset);
					datfis.read(body);
					datfis.close();

					ls.setTileWidth(blockIndex_1);
					readBitmap = BitmapFactory.decodeByteArray(body, 0, body.length);

				} else {
					return null;

				}
			}
		}

		return readBitmap;
	}

	/**
	 * Long arithmetic keeps offset + length from overflowing int. For example, offset 100 and
	 * length 50 fail against a 149-byte file.
	 */
	private static boolean isWithinFile(File f, int offset, int length) {
		return offset >= 0 && length > 0 && (long) offset + (long) length <= f.length();
	}

	/**
	 * Reads little-endian: bytes 1, 2, 0, 0 give 1 + 2*256 = 513. Masking with 0xFF stops negative
	 * bytes from sign-extending.
	 */
	public int readInt(byte[] b, int off) {
		return b[off + 0] & 0xFF | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
	}

}
