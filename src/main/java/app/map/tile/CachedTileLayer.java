/*
 * Builds a tile layer over a cached web tile source: the constructor copies the model's name, URL,
 * label and grid into the shared TileRequest fields and wraps a WebTileSource in a TileLoader,
 * whose cache folder is the offline map directory from MapSettings. The layer also keeps a list of
 * hit results that addItem fills and consumeItems empties.
 */
package app.map.tile;

import android.graphics.Canvas;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.dataset.geometry.Envelope;
import app.map.geo.render.Cancelable;
import app.layer.render.HitResult;
import app.map.webtile.TileLoader;
import app.map.webtile.WebTileSource;
import com.calvira.dradavo.util.MapSettings;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public class CachedTileLayer extends TileRequest {//缓存瓦片图层
    private TileCacheConfig nameProvider;

    private TileSource model;

    private app.map.webtile.TileSource trackSource;

    /**
     * Hit results collected through addItem; getItems hands out this same list, so callers see
     * later additions and clears.
     */
    protected ArrayList<HitResult> trackItems = new ArrayList<HitResult>();

    public CachedTileLayer(TileSource model, MapControl mapControl) {
        // model must be assigned before initLayer runs, because initLayer reads model.isSelected()
        // when building the web source.
        this.model = model;
        initLayer(model.getName(), model.getUrl(), model.getLabel(),
                model.getGrid(), mapControl);
    }

    private void initLayer(String title, String url, String label, TileMatrix grid, MapControl mapControl) {
        this.mapControl = mapControl;
        this.setLabel(title);
        this.setKey(url);
        // Looked up on each getName call, so a changed offline directory setting is picked up
        // without rebuilding the layer.
        nameProvider = new TileCacheConfig() {//对应的缓存文件夹目录
            @Override
            public String getName() {
                return MapSettings.getInstanceNoContext().getOfflineMapDir();
            }
        };

        trackSource = new WebTileSource(mapControl, url, label,
                nameProvider, false, model.isSelected());
        this.trackSource.copyWithUrl(url);

        this.tileScheme = grid;
        // All drawing and fetching in TileRequest goes through this loader, so it must wrap the
        // source built just above.
        this.tileDrawer = new TileLoader(trackSource, mapControl);

        // 初始化
        resetLoadedCount();
    }

    @Override
    public void setActive(boolean checked) {
    }

    @Override
    public boolean isActive() {
        return false;
    }

    public boolean consumeItems() {
        // Reports whether anything was pending before the clear, e.g. two items give true and a
        // second call then gives false.
        boolean rtn = trackItems.size() > 0;
        trackItems.clear();
        return rtn;
    }

    public List<HitResult> getItems() {
        return trackItems;
    }

    @Override
    public boolean matchesView() {
        return false;
    }

    @Override
    public Envelope getGeometry() {
        return null;
    }

    public TileSource getModel() {
        return model;
    }

    public boolean hasTitle() {
        // True only when the model's path is neither null nor empty.
        return !TextUtils.isEmpty(getModel().getPath());
    }

    public void addItem(String[] data) {
        // Expects at least four entries; only indexes 2 and 3 are passed to the hit result, and a
        // shorter array throws.
        HitResult hitResult = new HitResult(this, data[2], data[3]);
        trackItems.add(hitResult);
    }

    @Override
    public void draw(Canvas canvas, MapViewport viewport, Cancelable cancelable) {

    }
}
