/*
 * Describes a tile pyramid through an origin, a resolution table indexed by zoom level, a covered
 * extent and a tile size in pixels. It turns a map resolution into a level, a map extent into an
 * inclusive range of columns and rows, and column and row indices back into map coordinates. The
 * inverted flag chooses whether row numbers grow upward or downward from originY, and offsetX and
 * offsetY shift the whole grid. If all four bounds are still zero, getTileRange fills them from
 * tileWidth and tileHeight the first time it runs.
 */
package app.map.tile;

import android.annotation.SuppressLint;

import app.geo.projection.SpatialReference;

@SuppressLint("DefaultLocale")
public class TileMatrix {

    /**
     * Indexed by zoom level; the map span of one tile at a level is resolutions[level] multiplied
     * by tileSize.
     */
    protected double[] resolutions;

    protected double originX;

    protected double originY;

    protected SpatialReference coordSystem;

    protected int currentLevel = -1;


    /**
     * 层级最小范围
     */
    protected int minZoom;
    /**
     * 层级最大范围
     */
    protected int maxZoom;

    /**
     * Y轴方向瓦片索引是否反向
     */
    private Boolean inverted = false;

    /**
     * Map-unit width and height of the whole grid, used by getTileRange to derive the extent when
     * no bounds were set; the first constructor leaves both at 0.
     */
    protected double tileWidth;

    protected double tileHeight;

    /**
     * All four start at 0, and getTileRange treats four zeros as unset and replaces them.
     */
    protected double minX, minY, maxX, maxY = 0;

    /**
     * Pixel length of a tile edge; only the first constructor changes this default.
     */
    protected int tileSize = 256;

    /**
     * Added to computed tile coordinates and subtracted from query coordinates in getTileRange,
     * which shifts the grid against map coordinates.
     */
    protected double offsetX = 0;

    protected double offsetY = 0;


    /**
     * @param coordSystem 坐标系
     * @param originX     原点X
     * @param originY     原点y
     * @param minZoom     最小级别
     * @param maxZoom     最大级别
     * @param resolution  第0级分辨率
     * @param minX        瓦片范围最小X
     * @param minY        瓦片范围最小Y
     * @param maxX        瓦片范围最大X
     * @param maxY        瓦片范围最大Y
     * @param inverted    Y轴方向瓦片索引是否反向
     * @param tileSize    瓦片大小
     */
    public TileMatrix(SpatialReference coordSystem, double originX, double originY,
                      int minZoom, int maxZoom, double resolution, double minX, double minY,
                      double maxX, double maxY, boolean inverted, int tileSize) {
        this.originX = originX;
        this.originY = originY;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.coordSystem = coordSystem;
        this.inverted = inverted;
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.tileSize = tileSize;

        // Level 0 gets resolution and each later level half of the one before, so 1024 with
        // maxZoom 2 gives 1024, 512, 256 in an array of maxZoom + 1 entries.
        resolutions = new double[this.maxZoom + 1];
        resolutions[0] = resolution;
        for (int level = 1; level <= this.maxZoom; level++) {
            resolutions[level] = resolutions[level - 1] / 2.0;
        }
        double minZoomResolution = resolutions[this.minZoom];
    }

    /**
     * @param coordSystem 坐标系
     * @param originX     原点X
     * @param originY     原点y
     * @param minZoom     最小级别
     * @param maxZoom     最大级别
     * @param resolution  分辨率
     * @param tileWidth   宽度
     * @param tileHeight  高度
     */
    public TileMatrix(SpatialReference coordSystem, double originX, double originY,
                      int minZoom, int maxZoom, double resolution, double tileWidth, double tileHeight) {
        this.originX = originX;
        this.originY = originY;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.coordSystem = coordSystem;

        resolutions = new double[maxZoom + 1];
        // Here resolution belongs to minZoom, so levels below it stay 0.0; with minZoom 3 and
        // resolution 8, levels 3, 4 and 5 get 8, 4 and 2.
        resolutions[minZoom] = resolution;

        // The minZoom parameter serves as the loop counter; the field already holds the original
        // value.
        for (++minZoom; minZoom <= maxZoom; minZoom++) {
            resolutions[minZoom] = resolutions[minZoom - 1] / 2.0;
        }
    }

    public TileMatrix(SpatialReference coordSystem, double originX, double originY,
                      int minZoom, int maxZoom, double resolution, double tileWidth, double tileHeight, Boolean inverted) {
        this.originX = originX;
        this.originY = originY;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.coordSystem = coordSystem;
        // Builds the same table as the previous constructor; only the inverted flag is added.
        this.inverted = inverted;
        resolutions = new double[maxZoom + 1];
        resolutions[minZoom] = resolution;
        for (++minZoom; minZoom <= maxZoom; minZoom++) {
            resolutions[minZoom] = resolutions[minZoom - 1] / 2.0;
        }
    }

    protected TileMatrix(SpatialReference coordSystem, double originX, double originY,
                         int minZoom, int maxZoom, double[] resolutions, double tileWidth, double tileHeight) {
        this.originX = originX;
        this.originY = originY;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.coordSystem = coordSystem;
        // The caller's array is stored directly, and its entries must cover minZoom through
        // maxZoom for the lookups here to stay in bounds.
        this.resolutions = resolutions;
    }

    protected TileMatrix(SpatialReference coordSystem, double originX, double originY,
                         int minZoom, int maxZoom, double[] resolutions, double resolution, double tileWidth, double tileHeight) {
        this.originX = originX;
        this.originY = originY;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.coordSystem = coordSystem;
        this.resolutions = resolutions;
    }

    /**
     * 根据分辨率获取最接近的瓦片级别
     *
     * @param resolution 地图分辨率
     * @return 瓦片级别
     */
    public int getLevelForResolution(double resolution) {
        // A resolution coarser than the minZoom entry gives minZoom, and one finer than the
        // maxZoom entry gives maxZoom. Otherwise the level with the nearer resolution wins: with
        // 1000, 500 and 250 at levels 0 to 2, the value 400 is 100 from 500 and 150 from 250, so
        // level 1 is returned. A tie goes to the finer level.
        int level = minZoom;
        if (resolution > resolutions[minZoom]) {
            return minZoom;
        }
        if (resolution < resolutions[maxZoom]) {
            return maxZoom;
        }
        for (int i = minZoom + 1; i < resolutions.length; i++) {
            double max = resolutions[i - 1];
            double min = resolutions[i];
            if (resolution >= min && resolution <= max) {
                level = max - resolution < resolution - min ? i - 1 : i;
            }
        }
        return level;
    }

    /**
     * 获取瓦片最大zoom级别
     */
    public int getMaxZoom() {
        return maxZoom;
    }

    /**
     * 获取瓦片最小zoom级别
     */
    public int getMinZoom() {
        return minZoom;
    }

    public double getOriginX() {
        return originX;
    }

    public double getOriginY() {
        return originY;
    }

    /**
     * 获取瓦片大小
     */
    public int getTileSize() {
        return tileSize;
    }

    /**
     * 获取瓦片宽度
     */
    public double getTileWidth() {
        return tileWidth;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMinX() {
        return minX;
    }

    public double getMaxY() {
        return maxY;
    }

    public double getMinY() {
        return minY;
    }

    public boolean isInverted() {
        return inverted;
    }

    private int getTileOffset(double coordinate, double tileSpan) {
        // The row index is the absolute Y distance from originY divided by the span, floored;
        // originY 100, coordinate 20 and span 32 give floor(80 / 32) = 2.
        return (int) (inverted ? Math.floor(Math.abs(coordinate - originY) / tileSpan)
                : Math.floor(Math.abs(originY - coordinate) / tileSpan));
    }

    public void setOffsetY(double offsetY) {
        this.offsetY = offsetY;
    }

    /**
     * 获取指定索引下瓦片的精确y坐标
     *
     * @param index    索引
     * @param tileSpan 跨度
     * @return 瓦片的坐标
     */
    public double getInvertedTileCoordinate(int index, double tileSpan) {
        if (inverted) {
            // With inverted set, rows count upward from originY, so this computes
            // originY + index*span.
            return originY + offsetY + index * tileSpan;
        } else {
            // Rows count downward from originY here, so the value is the top edge of the row.
            return originY + offsetY - index * tileSpan;
        }
    }

    /**
     * 根据分辨率和屏幕密度获取瓦片级别
     *
     * @param resolution 地图分辨率
     * @param dpi        屏幕密度
     * @return 瓦片级别，分辨率大于最小级别的分辨率时返回-1
     */
    public int getTileIndexAt(double resolution, float dpi) {
        // Picks the nearest level in the same way as getLevelForResolution, except that a
        // resolution coarser than minZoom gives -1 and the result is lowered by getDensityOffset;
        // the maxZoom early return skips that adjustment.
        int level = minZoom;
        // 分辨率大于最小级别的分辨率时返回异常值
        if (resolution > resolutions[minZoom]) {
            return -1;
        }
        if (resolution < resolutions[maxZoom]) {
            return maxZoom;
        }

        for (int i = minZoom + 1; i < resolutions.length; i++) {
            double max = resolutions[i - 1];
            double min = resolutions[i];
            if (resolution >= min && resolution <= max) {
                level = max - resolution < resolution - min ? i - 1 : i;
            }
        }
        return level - getDensityOffset(dpi);
    }

    private int getDensityOffset(float dpi) {
        // The int cast truncates toward zero: dpi 480 gives (480 - 192) / 192 = 1.5, so one level
        // coarser, while dpi 160 gives about -0.17 and dpi 96 gives -0.5, both of which become 0.
        float delta = dpi - 192; //根据dpi微调
        return (int) (delta / 192f);
    }

    public void setOffsetX(double offsetX) {
        this.offsetX = offsetX;
    }

    /**
     * 计算在某个层级下，指定区域内的瓦片范围
     *
     * @param level             查询层级
     * @param minXInGraphic     可视范围内左下角的X坐标
     * @param maxXInGraphic     可视范围内右上角的X坐标
     * @param minYInGraphic     可视范围内左下角的Y坐标
     * @param maxYInGraphic     可视范围内右上角的Y坐标
     * @return 图层在level层某个范围内的瓦片范围
     */
    public TileRange getTileRange(int level, double minXInGraphic, double maxXInGraphic,
                                  double minYInGraphic, double maxYInGraphic) {
        // Map span of one tile at this level; getTileSpan clamps a level that lies outside the
        // zoom range.
        double tileSpan = getTileSpan(level, tileSize);
        if (minX == 0 && maxX == 0 && minY == 0 && maxY == 0) {
            // Unset bounds are derived once and kept in the fields. Inverted grids are centered on
            // the origin, and others extend right and down from it: origin (0, 100) with width 200
            // and height 100 gives x from 0 to 200 and y from 0 to 100.
            if (inverted) {
                minX = originX - tileWidth / 2;
                maxX = originX + tileWidth / 2;
                minY = originY - tileHeight / 2;
                maxY = originY + tileHeight / 2;
            } else {
                minX = originX;
                maxX = minX + tileWidth;
                minY = originY - tileHeight;
                maxY = originY;
            }
        }

        // 查询范围与瓦片范围不相交
        boolean valid = (!(minXInGraphic > maxX || maxXInGraphic < minX
                || minYInGraphic > maxY || maxYInGraphic < minY));

        // A query that lies fully outside the bounds gets a range of all -1, which
        // TileRange.isInvalid reports.
        if (!valid) {
            return new TileRange(level, -1, -1, -1, -1);
        }

        // Offsets move the query into unshifted grid coordinates before clamping; when both
        // offsets are zero, the values pass through unchanged.
        minXInGraphic = offsetX == 0 && offsetY == 0 ? minXInGraphic : minXInGraphic - offsetX;
        maxXInGraphic = offsetX == 0 && offsetY == 0 ? maxXInGraphic : maxXInGraphic - offsetX;
        minYInGraphic = offsetX == 0 && offsetY == 0 ? minYInGraphic : minYInGraphic - offsetY;
        maxYInGraphic = offsetX == 0 && offsetY == 0 ? maxYInGraphic : maxYInGraphic - offsetY;

        // Clamping to the bounds keeps the indices inside the grid's extent.
        minXInGraphic = minXInGraphic > minX ? minXInGraphic : minX;
        maxXInGraphic = maxXInGraphic < maxX ? maxXInGraphic : maxX;
        minYInGraphic = minYInGraphic > minY ? minYInGraphic : minY;
        maxYInGraphic = maxYInGraphic < maxY ? maxYInGraphic : maxY;
        // Columns count from originX; with originX 0 and span 128, x 300 falls in column floor(300
        // / 128) = 2.
        int columnStart = getTileIndexFromOrigin(minXInGraphic, tileSpan);
        int columnEnd = getTileIndexFromOrigin(maxXInGraphic, tileSpan);
        int rowUpper = getTileOffset(maxYInGraphic, tileSpan);
        int rowDown = getTileOffset(minYInGraphic, tileSpan);
        // In a non-inverted grid the larger Y gives the smaller row, so rowUpper is the minimum
        // row; an inverted grid swaps the two.
        return inverted ? new TileRange(level, columnStart, columnEnd, rowDown, rowUpper) :
                new TileRange(level, columnStart, columnEnd, rowUpper, rowDown);
    }

    /**
     * 获取指定瓦片的坐标范围
     *
     * @param level      层级
     * @param startIndex 列索引
     * @param endIndex   行索引
     * @return 瓦片的坐标范围
     */
    public TileBounds getTileBounds(int level, int startIndex, int endIndex) {
        // startIndex is the column and endIndex the row. The row coordinate is the bottom edge in
        // an inverted grid and the top edge otherwise, so the other Y edge is one span above or
        // below it.
        double span = getTileSpan(level, tileSize);
        double xMin = getTileCoordinate(startIndex, span);
        double xMax = xMin + span;
        double yMin, yMax;
        if (inverted) {
            yMin = getInvertedTileCoordinate(endIndex, span);
            yMax = yMin + span;
        } else {
            yMax = getInvertedTileCoordinate(endIndex, span);
            yMin = yMax - span;
        }
        return new TileBounds(xMin, xMax, yMin, yMax);
    }

    private int getTileIndexFromOrigin(double coordinate, double tileSpan) {
        return (int) Math.floor(Math.abs(coordinate - originX) / tileSpan);
    }

    /**
     * 当前级别瓦片的跨度
     *
     * @param level    层级
     * @param tileSize 瓦片大小
     * @return 跨度
     */
    public double getTileSpan(int level, int tileSize) {
        // Out-of-range levels are clamped, so level 20 with maxZoom 18 uses resolutions[18]; a
        // resolution of 0.5 with tileSize 256 gives a span of 128.
        if (level > maxZoom || level < minZoom) {
            level = level > maxZoom ? maxZoom : minZoom;
        }
        return resolutions[level] * tileSize;
    }

    public double getResolution(int zoom) {
        // Unlike getTileSpan, this does not clamp: an out-of-range zoom gives -1.
        if (zoom <= maxZoom && zoom >= minZoom) {
            return resolutions[zoom];
        }
        return -1;
    }

    /**
     * 计算指定索引下瓦片的精确x坐标
     *
     * @param index    瓦片索引
     * @param tileSpan 瓦片跨度
     * @return 瓦片坐标
     */
    public double getTileCoordinate(int index, double tileSpan) {
        // Left edge of a column; originX 0, offsetX 0, index 3 and span 128 give 384.
        return originX + offsetX + index * tileSpan;
    }

    public SpatialReference getCoordSystem() {
        return coordSystem;
    }

    /**
     * 设置瓦片范围
     */
    public void setBounds(double xMin, double xMax,
                          double yMax, double yMin) {
        // The Y arguments come maximum first, then minimum; once any bound is nonzero,
        // getTileRange no longer derives bounds from tileWidth and tileHeight.
        minX = xMin;
        maxX = xMax;
        maxY = yMax;
        minY = yMin;
    }
}
