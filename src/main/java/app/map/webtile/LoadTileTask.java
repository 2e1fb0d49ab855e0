/*
 * A pooled unit of work that loads one tile. It drops itself when the tile's request id no longer
 * matches the request's current counter. Otherwise it asks the source to load the tile into the
 * cache and tells the listener whether it succeeded or needs a retry. setRequest must be called
 * before the task runs, because performTask reads the request.
 */
package app.map.webtile;

import android.content.Context;
import android.view.View;

import com.calvira.dradavo.error.SafeTask;
import com.calvira.dradavo.util.MzLog;

import app.map.geo.render.RenderBuffer;
import app.map.tile.TileCache;
import app.gis.engine.core.lib.graphics.Tile;
import app.map.tile.TileIndex;
import app.map.tile.TileRequest;

public class LoadTileTask extends SafeTask {
	private final TileIndex tileIndex;
	private final TileSource source;
	private final TileCache cache;
	private final TileListener listener;
	private final boolean allowNetwork;
	private TileRequest request;
	
	/**
	 * 构造函数 - 需要  tileIndex  source
	 * @param tileIndex 地图行列号
	 * @param source 绘制源 
	 * @param requestId 请求计数
	 */
	public LoadTileTask(TileIndex tileIndex, TileSource source, TileCache cache, int requestId, TileListener listener, boolean allowNetwork, RenderBuffer renderBuffer) {
		super(null);
		this.tileIndex = tileIndex;
		this.source = source;
		this.cache = cache;
		this.listener = listener;
		this.allowNetwork = allowNetwork;
	}

	/**
	 * 设置Request
	 * @param request
	 */
	public void setRequest(TileRequest request) {
		this.request = request;
	}

	/**
	 * 执行绘制瓦片进程
	 */
	@Override
	public void performTask(Context context) throws Exception {
		// Stale check: if the tile index carries id 3 and the counter has moved to 4, the task
		// returns without loading anything or calling the listener.
		if (tileIndex.getRequestId() != request.getRequestCounter().get()) {
			return;
		}
		// postponeLoad is always false here, and allowNetwork is passed through as the last
		// argument.
		Tile tile = source.loadTile(cache, tileIndex, false, allowNetwork);
		if (tile == null) {
			// A null tile triggers onTaskRetry; TileLoader's implementation of that callback does
			// nothing.
			listener.onTaskRetry(this);
			MzLog.logDebug("获取瓦片失败"+tileIndex.getPath());
		} else {
			//通知监听者瓦片已加载
			listener.onTileLoaded(tileIndex);
		}
	}
	
	@Override
	public boolean onError(Exception exception, Context context, View view) {
		// Returns true for every exception raised by performTask.
		return true;
	}
}
