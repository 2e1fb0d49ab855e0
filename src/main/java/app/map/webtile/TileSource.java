package app.map.webtile;

import android.util.Log;

import app.gis.engine.core.lib.graphics.Tile;
import app.map.tile.TileCache;
import app.map.tile.TileIndex;

/**
 * Base for tile sources; each one has a draw path and a key that must be unique.
 */
public abstract class TileSource
{
	/** 绘制路径 */
	String url;
	/** 唯一识别码(sourceKey) 必须唯一 */
	String sourceKey;

	/**
	 * 构造函数 - TileSource类型的实例化需要指定绘制路径与唯一key
	 * @param url 绘制路径
	 * @param sourceKey TileSource唯一key
	 */
	public TileSource(String url, String sourceKey)
	{
		this.url = url;
		this.sourceKey = sourceKey;
		// Logs every source's key and path on construction.
		Log.v("", "sourceKey = " + sourceKey + "    url = " +  url);
	}

	/**
	 * 获取唯一识别码
	 * @return 唯一识别码
	 */
	public String getSourceKey()
	{
		return sourceKey;
	}

	/**
	 * 创建新的Tile对象并进行绘制
	 * @param cache 瓦片缓存
	 * @param tileIndex 地图行列号
	 */
	public abstract Tile loadTile(TileCache cache, TileIndex tileIndex, boolean postponeLoad, boolean allowLoad);

	/**
	 * 以新的地址复制瓦片源
	 * @param url
	 * @return
	 */
	public abstract TileSource copyWithUrl(String url);
}
