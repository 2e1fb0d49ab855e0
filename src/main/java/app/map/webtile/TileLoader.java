/*
 * Dispatches tile loads and receives their results. getTile reads the shared TileCache.
 * requestTile wraps an index in a LoadTileTask and sends it to the shared download executor when
 * the request is a CachedTileLayer, or otherwise to a static local pool. Finished tiles come back
 * through onTileLoaded, which schedules them on the map's GeoMap while holding the MapControl
 * lock. shouldUseWebTile decides for each request whether the task may use the network.
 */
package app.map.webtile;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.calvira.dradavo.util.MapSettings;

import app.gis.engine.core.lib.graphics.Tile;
import app.map.geo.render.RenderBuffer;
import app.map.tile.CachedTileLayer;
import app.map.tile.TileCache;
import app.map.tile.TileIndex;
import app.map.tile.TileLayerManager;
import app.map.tile.TileRequest;
import app.offline.tiles.pool.TileThreadPoolExecutor;
import app.offline.tiles.pool.NamedThreadFactory;
import app.gis.engine.core.lib.util.common.tools.TileFormatResolver;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class TileLoader implements TileListener{
	protected final TileCache cache;
	public TileSource source;
	private final Context context;
	private final MapControl mapControl;
	private AtomicInteger requestCounter = new AtomicInteger(0);
	/**
	 * This static pool of eight fixed threads is shared by every TileLoader. Its queue is
	 * unbounded, so while the pool runs, tasks wait in line instead of being rejected.
	 */
	private static ThreadPoolExecutor localExecutor = new ThreadPoolExecutor(8, 8, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(5, "本地影像"), new ThreadPoolExecutor.DiscardOldestPolicy());
	private TileThreadPoolExecutor networkExecutor;
	private TileFormatResolver formatResolver;
	
	public TileLoader(TileSource source, MapControl mapControl) {
		this.cache = TileCache.getInstance();
		this.source = source;
		this.mapControl = mapControl;
		this.context = mapControl.getContext();
		networkExecutor = TileLayerManager.getDownloadExecutor();
		formatResolver = new TileFormatResolver(context);
	}
	
	public void clearLevel(int level) {
		cache.clearLevel(level);
	}
	
	/**
	 * Returns the cached tile or null. A tile that is valid and not loading is flagged with
	 * setNeedsReload(true) before it is returned.
	 */
	public Drawable getTile(TileIndex tileIndex) {
		if (tileIndex == null) return null;
		
		Tile tile = cache.getTile(tileIndex);
		if (tile != null && tile.isValid() && !tile.isLoading()) {
			tile.setNeedsReload(true);
		}
		
		return tile;
	}
	
	public void requestTile(TileIndex tileIndex, RenderBuffer renderBuffer, TileRequest request) {
		
		if (tileIndex == null) return;
		
		// shouldUseWebTile is evaluated for each request, so a changed setting applies from the
		// next request on.
		LoadTileTask task = new LoadTileTask(tileIndex, source, cache, requestCounter.get(), this, shouldUseWebTile(), renderBuffer);
		task.setRequest(request);
		
		if (request instanceof CachedTileLayer) {
			networkExecutor.execute(task);
		} else {
			localExecutor.execute(task);
		}
	}
	
	@Override
	public void onTileLoaded(TileIndex tileIndex) {
		// Synchronizing on mapControl serializes these pool-thread callbacks with any other code
		// that locks the same object.
		synchronized (mapControl) {
			mapControl.getGeoMap().scheduleTileCache(tileIndex);
		}
	}
	
	/**
	 * 是否使用网络地图
	 */
	private boolean shouldUseWebTile() {
		// Setting 3, or a format type of -1, gives false; setting 2 or 5 gives true; setting 1 or
		// 4 gives true only for format 1; any other value gives false. For example, setting 4 with
		// format 0 returns false.
		int setting = MapSettings.getInstanceNoContext().getIntSetting("loadWebtileType", 2);
		int webTile = formatResolver.getFormatType();
		if (setting == 3 || webTile == -1) {
			return false;
		} else if (setting == 2 || setting == 5) {
			return true;
		} else if (setting == 1 || setting == 4) {
			return webTile == 1;
		}
		return false;
	}

	/**
	 * Failed tiles are not queued again here.
	 */
	@Override
	public void onTaskRetry(LoadTileTask task) {
		
	}
}
