/*
 * Shows a vector layer on an Android canvas. loadFeatures queries the underlying layer through a
 * data source kept in the SessionCache, then widens, reprojects and clips each geometry to the
 * query extent, and builds render items and optional label items. It then fetches attribute rows
 * by primary key to assign styles and label text, and swaps the new sets in under lock. The draw
 * methods and hit-test methods read those sets under the same lock, so they see either the old or
 * the new sets. Selection state (itemIndex, items, selectedIndex) is inherited and keyed by
 * feature id. setRenderer tunes the overlay symbol made in the constructor to the renderer's
 * default rule, and getRenderer lazily builds a default RuleSet.
 */
package app.layer.render;

import android.graphics.Canvas;
import android.graphics.PointF;

import com.lorvetec.api.geometry.mzGeometry;
import com.lorvetec.api.geometry.mzLabelPosition;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.TableDefinition;
import com.draderio.mapzone.data.provider.DataProvider;

import app.session.SessionCache;
import app.log.Logger;
import app.gis.layer.Bindable;
import app.gis.layer.DataSource;
import app.gis.layer.Feature;
import app.gis.layer.FeatureCursor;
import app.gis.layer.Layer;
import app.gis.layer.QueryParams;

import app.dataset.geometry.Envelope;
import app.dataset.geometry.GeometryType;
import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.PointGeometry;
import app.geo.projection.GeometryReprojector;
import app.geo.projection.SpatialReference;
import app.map.geometry.GeometryUtils;

import f.a.a.a.a.d.label.LabelContent;
import f.a.a.a.a.d.label.LabelElement;
import app.map.select.feature.FeatureSelection;
import app.map.select.feature.LabelItem;
import app.map.select.feature.LabelList;
import app.map.select.feature.SelectionSet;
import gesture.registry.PolicyManager;
import gesture.action.FieldPolicy;
import app.split.rule.MultiRuleSource;
import app.split.rule.RuleSet;
import app.split.rule.SingleRuleSource;
import app.split.rule.ColumnSource;
import app.layer.render.HitResult;
import app.render.overlay.HatchRenderer;
import app.render.overlay.OverlayRenderer;
import app.render.overlay.SymbolStyles;
import app.symbol.line.SimpleLineSymbol;
import app.map.symbol.MarkerSymbol;
import app.style.line.OutlinedLineStyle;
import app.map.geo.render.Cancelable;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 要素层，表示矢量数据层的显示。
 */
public class FeatureLayer extends SelectableList {

	/**
	 * 矢量数据层对应数据源
	 */
	private Layer source;

	/**
	 * 名称
	 */
	private String layerName;
	private boolean selectable;
	/**
	 * Starts at 0xff (255, fully opaque); setOpacity stores any int as given.
	 */
	private int opacity = 0xff;
	/**
	 * Shared by every LabelItem built in loadFeatures and emptied by setFilter whenever the label
	 * expression changes.
	 */
	private LabelContent labelCache = new LabelContent();
	/**
	 * Used by drawRenderItems for items whose ids are in selectedIndex.
	 */
	private HatchRenderer textStyle = new HatchRenderer();
	private String label2 = "";
	/**
	 * Built from the source in the constructor; setRenderer casts it to the marker, outlined or
	 * line symbol class matching the geometry type, and drawRenderItems draws items in itemIndex
	 * with it.
	 */
	private OverlayRenderer symbolStyle;
	/**
	 * Null until setRenderer is called or getRenderer creates a default for single point, line or
	 * polygon layers.
	 */
	private ColumnSource renderer;
	/**
	 * 渲染集合
	 */
	private SelectionSet renderItems = new SelectionSet();
	/**
	 * Replaced together with renderItems at the end of each load, never filled in place.
	 */
	private LabelList labelItems = new LabelList();
	/**
	 * Guards reads of renderItems and labelItems and their replacement by loadFeatures.
	 */
	private final Object lock = new Object();
	/**
	 * 注记内容
	 */
	private LabelElement filter;

	/** 注记显示时的位置 */
	private mzLabelPosition labelPosition;
	/**
	 * Once set, every later loadFeatures returns at once; nothing resets it.
	 */
	private boolean disposed = false;

	/**
	 * 要素层的渲染数据集合
	 */
	public synchronized SelectionSet getRenderItems() {
		// Returns the current reference without taking lock; the next successful load disposes and
		// clears this set, so a caller holding it then sees it empty.
		return renderItems;
	}

	/**
	 * 返回要素层的几何类型
	 */
	public GeometryType getGeometryType() {
		return source.getGeometryType();
	}

	public mzLabelPosition getLabelPosition() {
		return this.labelPosition;
	}

	/**
	 * loadAttributes uses toText(true) to get field names, while this display form uses
	 * toText(false).
	 */
	public String getFilterText() {
		if (filter == null)
			return "";
		return filter.toText(false);
	}

	/**
	 * Null unless the layer implements Bindable; loadAttributes reads the table from here to query
	 * attributes.
	 */
	public TableDefinition getDataset() {
		if (source == null)
			return null;
		if (source instanceof Bindable) {
			return ((Bindable) source).getBinding();
		} else
			return null;
	}

	public String getLabel2() {
		return label2;
	}

	public LabelElement getFilter() {
		return filter;
	}

	public boolean isSelectable() {
		return selectable;
	}

	/**
	 * 设置渲染器
	 */
	public void setRenderer(ColumnSource renderer) {
		// The renderer is stored first; symbolStyle changes only when the renderer is a RuleSet,
		// and each branch assumes createEditSymbol returned the symbol class that the branch casts
		// to.
		this.renderer = renderer;
		// 设置显示样式
		if (source.getGeometryType().equals(GeometryType.GeometryTypePoint)
				|| source.getGeometryType().equals(GeometryType.GeometryTypeMultiPoint)) {
			final MarkerSymbol symbol = (MarkerSymbol) symbolStyle;
			if (renderer instanceof RuleSet) {
				RuleSet ruleSet = (RuleSet) renderer;
				// The default rule's style is used when it has the right class, otherwise a fresh
				// default symbol stands in.
				OverlayRenderer style = ruleSet.getOrCreateDefaultRule().getValueType();
				MarkerSymbol sound = (style instanceof MarkerSymbol) ? (MarkerSymbol) style
						: (MarkerSymbol) SymbolStyles.createDefaultPointSymbol();
				symbol.setStrokeColor(sound.getStrokeColor());
				// Halo size is the rule's base size times 1.6 for SVG shapes and times 1.1
				// otherwise, e.g. base 10 gives 16 or 11.
				float base = sound.getBaseSize();
				float strokeRatio = 0;
				if (sound.getShapeName().equals("SVG")) {
					strokeRatio = base * 1.6f;
				}else {
					strokeRatio = base * 1.1f;
				}
				symbol.setHaloSize(strokeRatio);
				// Base size and stroke ratio are zeroed, so the halo size is the only size carried
				// over from the rule's marker.
				symbol.setBaseSize(0);
				symbol.setStrokeRatio(0);
				symbol.setShape(sound.getShapeName());
				symbol.setLabelVisible(true);
			}
		} else if (source.getGeometryType().equals(GeometryType.GeometryTypePolygon)
				|| source.getGeometryType().equals(GeometryType.GeometryTypeMultiPolygon)) {
			final OutlinedLineStyle symbol = (OutlinedLineStyle) symbolStyle;
			if (renderer instanceof RuleSet) {
				RuleSet ruleSet = (RuleSet) renderer;
				OverlayRenderer style = ruleSet.getOrCreateDefaultRule().getValueType();
				OutlinedLineStyle sound = (style instanceof OutlinedLineStyle) ? (OutlinedLineStyle) style
						: (OutlinedLineStyle) SymbolStyles.createEditSymbol(source);
				// Outline is the rule width plus 0.2, e.g. 1.0 becomes 1.2, at full opacity 255.
				float width = sound.getWidth() + 0.2f;
				symbol.setWidth(width);
				symbol.setOpacity(255);
			}
		} else if (source.getGeometryType().equals(GeometryType.GeometryTypeMultiPolyline)
				|| source.getGeometryType().equals(GeometryType.GeometryTypePolyline)) {
			final SimpleLineSymbol symbol = (SimpleLineSymbol) symbolStyle;
			if (renderer instanceof RuleSet) {
				RuleSet ruleSet = (RuleSet) renderer;
				OverlayRenderer style = ruleSet.getOrCreateDefaultRule().getValueType();
				SimpleLineSymbol sound = (style instanceof SimpleLineSymbol) ? (SimpleLineSymbol) style
						: (SimpleLineSymbol) SymbolStyles.createEditSymbol(source);
				float width = sound.getWidth();
				// Width becomes four times the rule width and outline extra grows by 0.2, e.g.
				// width 2 and extra 0.5 give 8 and 0.7.
				symbol.setWidth(width * 4);
				float strokeRatio = sound.getOutlineExtra();
				symbol.setOutlineExtra(strokeRatio + 0.2f);
			}
		}
	}
	/**
	 * 返回要素层的空间参考
	 */
	@Override
	public SpatialReference getSpatialReference() {
		return source.getSpatialRef();
	}

	/**
	 * 返回要素层的覆盖范围
	 */
	@Override
	public Envelope getGeometry() {
		return source == null ? null : source.getExtent();
	}

	@Override
	public SpatialReference getExtent() {
		return getSpatialReference();
	}

	public void setLabel2(String label2) {
		this.label2 = label2;
	}

	/**
	 * 设置要素层是否可选
	 */
	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	@Override
	public String getLabel() {
		return layerName;
	}

	/**
	 * 销毁要素层
	 */
	public void dispose() {
		// Only sets the flag; items already loaded stay and can still be drawn.
		disposed = true;
	}

	public int getOpacity() {
		return opacity;
	}

	public Layer getSource() {
		return source;
	}

	/**
	 * The created RuleSet is cached in renderer, so later calls return the same instance;
	 * multipoint and multi types leave it null.
	 */
	public ColumnSource getRenderer() {
		if (renderer != null)
			return renderer;
		OverlayRenderer style = null;
		switch (source.getGeometryType()) {
			case GeometryTypePoint:
				style = SymbolStyles.createDefaultPointSymbol();
				break;
			case GeometryTypePolyline:
				style = SymbolStyles.createMagentaLineSymbol();
				break;
			case GeometryTypePolygon:
				style = SymbolStyles.createDefaultPolygonSymbol();
				break;
			default:
				break;
		}
		if (style != null) {
			renderer = new RuleSet("");
			((RuleSet) renderer).setDefaultRule("", style);
		}
		return renderer;
	}

	/**
	 * Looks up the shared DataSource by path in the SessionCache and logs its size;
	 * storeDataSource puts it back under its own path on every exit of loadFeatures.
	 */
	private DataSource lockObject(String path) {
		Logger.log("GISLog", this, "[" + getLabel() + "]", "lockObject Begin");
		SessionCache cache = SessionCache.getInstance();
		DataSource polySource = (DataSource) cache.getObject(path);
		Logger.log("GISLog", this, "[" + getLabel() + "]", "lockObject sucess:" + polySource.getSize());
		return polySource;
	}

	/**
	 * 要素层的位置命中测试
	 */
	public  HitResult toggleSelectionAt(PointF screenLocation) {
		// findLabelAt matches only label hit areas; if the id is still in itemIndex afterwards it
		// is removed and a result with a null layer signals deselection.
		HitResult hitResult = findLabelAt(screenLocation);
		if (hitResult != null && itemIndex.containsKey(hitResult.getId())) {
			removeItem(hitResult.getId());
			return new HitResult(null, hitResult.getId());
		}
		return hitResult;
	}

	/**
	 * 要素层构造函数
	 */
	public FeatureLayer(Layer source, String layerName) {
		// The given name replaces the table name set by the other constructor.
		this(source);
		this.layerName = layerName;
	}

	/**
	 * 要素层构造函数
	 */
	public FeatureLayer(Layer source) {
		// The display name defaults to the table name, and the edit symbol is derived from the
		// source's geometry.
		this.layerName = source.getTableName();
		this.source = source;
		this.symbolStyle = SymbolStyles.createEditSymbol(source);
		SymbolStyles.createSelectedSymbol(source);
		this.labelPosition = new mzLabelPosition();
	}

	/**
	 * 要素层装载要素集合
	 */
	public void loadFeatures(QueryParams parameter, Cancelable token, SpatialReference sr, MapViewport viewport,
			int srcExt) {
		if (disposed)
			return;
		DataSource polySource = lockObject(source.getDataSource().getPath());
		FeatureCursor cursor = polySource
				.getLayerByName(source.getName()).query(parameter, token);
		// A null cursor leaves the current render and label sets untouched.
		if (cursor == null) {
			storeDataSource(polySource);
			return;
		}
		int index = 0;
		final SelectionSet loadedItems = new SelectionSet();
		final LabelList loadedLabels = new LabelList();
		final StringBuilder primaryKeys = new StringBuilder();
		// The query extent is both the clip rectangle and the target spatial reference for
		// reprojection.
		final Envelope srcFullExt = parameter.getExtent();
		// The viewport at load time is cloned as the anchor that drawItems passes to each item
		// together with the current viewport.
		loadedItems.setAnchor(viewport.clone());

		final SpatialReference src = source.getSpatialRef();
		final GeometryReprojector proj = SpatialReference.getTransform(src,
				srcFullExt.getSpatialReference());
		while (!cursor.isEnd()) {
			index++;
			// 每处理5个要素检查一次是否取消
			if (index % 5 == 0 && token != null && token.isCanceled()) {
				synchronized (lock) {
					clearItems(renderItems, labelItems);
					clearItems(loadedItems, loadedLabels);
				}
				cursor.close();
				storeDataSource(polySource);
				return;
			}
			SpatialGeometry geometry = cursor.getGeometry();
			String pk = cursor.getFeatureId();
			if (geometry != null) {
				// Lines and polygons are widened by the query tolerance in source coordinates,
				// before reprojection.
				scaleGeometry(geometry, parameter.getTolerance(), 2.5d);
				final mzLabelPosition labelPosition = getLabelPosition();
				proj.reproject(geometry);
				SpatialGeometry loadedGeometry = projectGeometry(geometry, srcFullExt);
				// A feature whose clip result is null is skipped entirely: no item, no label and
				// no primary key.
				if (loadedGeometry == null) {
					((mzGeometry) geometry.getGeometry()).dispose();
				}else {
					// The item keeps the clipped copy; label placement below uses the unclipped,
					// reprojected geometry, which is disposed right after.
					loadedItems.addFeature(new FeatureSelection(this, pk, loadedGeometry, sr));
					PointGeometry position = null;
					if(isLabelVisible() && getFilter() != null) {
						final PointGeometry midPoint = GeometryUtils.placeLabel(geometry, labelPosition);
						position = new PointGeometry(midPoint.getSpatialReference(), midPoint.getX(),
								midPoint.getY());
					}
					if(position != null) {
						// loadAttributes and findLabelAt look labels up by getText(), treating it
						// as the feature id.
						final LabelItem label = new LabelItem(this, labelCache, pk, loadedGeometry, filter);
						label.setGeometry(position);
						loadedLabels.addLabel(label);
					}
					((mzGeometry) geometry.getGeometry()).dispose();
					// Keys are joined with a trailing comma that loadAttributes trims, e.g. "3,7,"
					// becomes "pk_uid in (3,7)".
					primaryKeys.append(pk);
					primaryKeys.append(",");
				}
			}
			cursor.moveNext();
		}
		cursor.close();
		// Attributes and styles are applied before the swap, so new items are already styled when
		// draw first sees them.
		loadAttributes(primaryKeys, loadedItems, loadedLabels, polySource.getProvider());
		storeDataSource(polySource);
		synchronized (lock) {
			clearItems(renderItems, labelItems);
			renderItems = loadedItems;
			labelItems = loadedLabels;
		}
	}

	/**
	 * Disposes each item's native geometry before emptying both lists; a null item set returns
	 * without touching labels.
	 */
	private void clearItems(SelectionSet items, LabelList labels) {
		if(items == null) {
			return;
		}
		int count = items.getCount();
		for (int i = 0; i < count; i++) {
			final FeatureSelection item = items.getFeature(i);
			((mzGeometry) (item.getFeature().getGeometry())).dispose();
		}
		items.clear();
		labels.clear();
	}

	private void storeDataSource(DataSource polySource) {
		SessionCache.getInstance().setObject(polySource.getPath(), polySource);
	}

	private void loadAttributes(StringBuilder keys, SelectionSet items, LabelList labels,
			DataProvider provider) {
		// An empty key list means no feature survived clipping, so no query is made.
		if (keys.length() == 0)
			return;
		// load field values
		List<String> columns = null;
		// getRenderer() creates a default RuleSet when none is set for the single types; for the
		// multi types it returns null and no renderer fields are requested.
		if (renderer == null)
			columns = getRenderer() == null ? null : getRenderer().getFieldNames();
		else
			columns = renderer.getFieldNames();

		// Each renderer field is followed by a comma, e.g. ["type","code"] gives "type,code,".
		String valueFields = "";
		if (columns != null) {
			for (int i = 0; i < columns.size(); i++) {
				valueFields += columns.get(i);
				valueFields += ",";
			}
		}
		TableDefinition table = getDataset();
		String tableName = table.getName();
		// Label fields are kept only when the table has them once brackets are stripped, e.g.
		// "[name],[area]" with only name in the table gives "[name],".
		String labelFields = (filter == null || keys.length() <= 0) ? "" : filter.toText(true);
		String[] fieldValues = labelFields.split(",");
		labelFields = "";
		for (String fieldName : fieldValues) {
			if (table.getField(fieldName.replace("[", "").replace("]", "")) != null)
				labelFields += fieldName + ",";
		}
		// pk_uid always comes last so rows can be matched back to features, e.g.
		// "type,[name],pk_uid".
		String queryFields = valueFields + labelFields + "pk_uid";

		// A FieldPolicy registered for the table may rewrite the field list and later drops labels
		// whose row it cannot handle.
		FieldPolicy policy = PolicyManager.getInstance().getTool(tableName);
		if (policy != null)
			queryFields = policy.resolveKey(tableName, queryFields);

		String whereCause = "";
		if (keys.length() > 0) {
			String primaryKeys = keys.substring(0, keys.length() - 1);
			whereCause = "pk_uid in (" + primaryKeys + ")";
		} else {
			whereCause = "pk_uid in (" + ")";
		}
		List<DataRow> sources = null;
		// The data source's provider is used when it has one; otherwise the table queries on its
		// own.
		if (provider != null && table != null)
			sources = table.queryWithProvider(provider, queryFields, whereCause).getRows();
		else
			sources = table.queryWhere(queryFields, whereCause).getRows();

		// Rows are keyed by their pk_uid string; a duplicated key keeps the last row.
		Map<String, DataRow> maps = new HashMap<String, DataRow>();
		for (int i = 0; i < sources.size(); i++) {
			DataRow row = sources.get(i);
			maps.put(row.getString("pk_uid"), row);
		}
		// Iterates backwards so removeLabel(i) does not shift labels not yet visited; labels with
		// no matching row stay unprepared.
		for (int i = labels.getCount() - 1; i >= 0; i--) {
			final LabelItem label = labels.getLabel(i);
			DataRow row = maps.get(label.getText());
			if (row != null) {
				if (policy != null && !policy.canHandle(tableName, row))
					labels.removeLabel(i);
				else
					label.prepare(row);
			}
		}
		int count = items.getCount();
		// Checks run in this order and the first matching type decides; with a null renderer no
		// item gets a style here.
		if (renderer instanceof SingleRuleSource) {
			OverlayRenderer style = ((SingleRuleSource) renderer).getValueType();
			for (int i = 0; i < count; i++) {
				items.getFeature(i).setRenderer(style);

			}
		} else if (renderer instanceof MultiRuleSource) {
			for (int i = 0; i < count; i++) {
				final FeatureSelection item = items.getFeature(i);
				item.updateRenderer(maps.get(item.getId()));
			}
		} else if (renderer instanceof RuleSet) {
			RuleSet ruleSource = (RuleSet) renderer;
			if (ruleSource.isEmpty()) {
				OverlayRenderer style = ((RuleSet) renderer).getOrCreateDefaultRule().getValueType();
				for (int i = 0; i < count; i++) {
					items.getFeature(i).setRenderer(style);
				}
			} else {
				for (int i = 0; i < count; i++) {
					final FeatureSelection item = items.getFeature(i);
					item.updateRenderer(maps.get(item.getId()));
				}
			}
		}
	}

	/**
	 * Only line and polygon types are extended; points and unknown types pass through unchanged.
	 */
	private void scaleGeometry(SpatialGeometry loadedGeometry, double tolerance, double outlineExtra) {
		final GeometryType geomType = loadedGeometry.getGeometryType();
		switch (geomType) {
			case GeometryTypePolyline:
					GeometryUtils.extendPath(loadedGeometry, tolerance, outlineExtra);
				break;
			case GeometryTypePolygon:
					GeometryUtils.extendPolygon(loadedGeometry, tolerance, outlineExtra);
				break;
			case GeometryTypeMultiPolyline:
					GeometryUtils.extendMultiPolyline(loadedGeometry, tolerance, outlineExtra);
				break;
			case GeometryTypeMultiPolygon:
					GeometryUtils.extendMultiPolygon(loadedGeometry, tolerance, outlineExtra);
				break;
			default:
				break;
		}
	}

	/**
	 * 要素层裁切到地图范围
	 */
	private SpatialGeometry projectGeometry(SpatialGeometry loadedGeometry, Envelope clipExtent) {
		// Point, multipoint and unknown geometries are copied without clipping; any other type
		// yields null, which the caller treats as a skipped feature.
		SpatialGeometry result = null;
		final GeometryType geomType = loadedGeometry.getGeometryType();
		switch (geomType) {
			case GeometryTypePoint:
			case GeometryTypeUnknown:
			case GeometryTypeMultiPoint:
					result = loadedGeometry.copy();
				break;
			case GeometryTypePolyline:
					result = GeometryUtils.clipPolyline(loadedGeometry, clipExtent);
				break;
			case GeometryTypePolygon:
					result = GeometryUtils.clipPolygon(loadedGeometry, clipExtent);
				break;
			case GeometryTypeMultiPolyline:
					result = GeometryUtils.clipMultiPolyline(loadedGeometry, clipExtent);
				break;
			case GeometryTypeMultiPolygon:
					result = GeometryUtils.clipMultiPolygon(loadedGeometry, clipExtent);
				break;
			default:
				break;
		}
		return result;
	}
	/**
	 * 要素层加载多选要素集合
	 */
	@Override
	public List<HitResult> addItems(List<String> items) {
		return super.addItems(items);
	}

	@Override
	public void draw(Canvas canvas, MapViewport viewport, Cancelable token) {
		// Holding lock keeps loadFeatures from disposing and swapping the set while it is drawn.
		synchronized (lock) {
			if (isVisible(viewport))
				drawItems(renderItems, canvas, viewport, token);
		}
	}

	public void drawLabels(Canvas canvas, MapViewport viewport, Cancelable token) {
		synchronized (lock) {
			if (isLabelVisible(viewport))
				drawLabelItems(labelItems, canvas, viewport);
		}
	}

	private void drawItems(SelectionSet items, Canvas canvas, MapViewport viewport, Cancelable token) {
		int count = items.getCount();
		for (int i = 0; i < count; i++) {
			final FeatureSelection item = items.getFeature(i);
			item.draw(canvas, items.getAnchor(), viewport);
			// Cancellation is checked after drawing, at i = 0, 5, 10 and so on, so the first item
			// is always drawn.
			if (i % 5 == 0 && token != null && token.isCanceled()) {
				break;
			}
		}
	}

	private void drawLabelItems(LabelList items, Canvas canvas, MapViewport viewport) {
		int count = items.getCount();
		for (int i = 0; i < count; i++) {
			items.getLabel(i).draw(canvas, viewport);
		}
	}
	/**
	 * Maps the id to itself in itemIndex and appends the result to items; the hit tests and
	 * drawRenderItems look for ids in itemIndex.
	 */
	public void addSelection(HitResult item) {
		itemIndex.put(item.getId(), item.getId());
		items.add(item);
	}
	public List<HitResult> selectFeatures(Envelope envelope, SelectMode mode) {
		// SelectOne clears the selection first and then adds the first feature in the envelope.
		if (mode == SelectMode.SelectOne)
			clearItems();
		synchronized (lock) {
		int count = renderItems.getCount();
		for (int i = 0; i < count; i++) {
			final FeatureSelection item = renderItems.getFeature(i);
			if (item.intersects(envelope)) {
				String pk = item.getId();
				// SelectNew adds every intersecting feature, SelectXOR toggles each one, and any
				// other mode leaves the selection unchanged.
				if (mode == SelectMode.SelectNew) {
					addItem(pk);
				} else if (mode == SelectMode.SelectXOR) {
					if (itemIndex.containsKey(pk)) {
						removeItem(pk);
					} else {
						addItem(pk);
					}
				} else if (mode == SelectMode.SelectOne) {
					addItem(pk);
					break;
				}
			}
		}
		}
		return items;
	}
	/**
	 * The first intersecting render item in load order decides; a selected one is removed and
	 * reported with a null layer, an unselected one is reported but not added.
	 */
	public HitResult findSelection(Envelope envelope) {
		synchronized (lock) {
			int count = renderItems.getCount();
			for (int i = 0; i < count; i++) {
				final FeatureSelection item = renderItems.getFeature(i);
				if (item.intersects(envelope)) {
					if (itemIndex.containsKey(item.getId())) {
						removeItem(item.getId());
						return new HitResult(null, item.getId());
					} else {
						return new HitResult(this, item.getId());
					}
				}
			}
		}
		return null;
	}
	public HitResult findLabelAt(PointF location) {
		synchronized (lock) {
		int count = labelItems.getCount();
		for (int i = 0; i < count; i++) {
			final LabelItem label = labelItems.getLabel(i);
			if (label.hitTest(location)) {
				if (itemIndex.containsKey(label.getText())) {
					removeItem(label.getText());
					return new HitResult(null, label.getText());
				} else {
					return new HitResult(this, label.getText());
				}
			}
		}
		}
		return null;
	}
	/**
	 * Labels already loaded keep the filter they were built with until the next load.
	 */
	public void setFilter(LabelElement f) {
		this.filter = f;
		labelCache.clear();
	}
	public void draw(Canvas canvas, MapViewport viewport) {
		synchronized (lock) {
			drawRenderItems(renderItems, canvas, viewport);
		}
	}

	/**
	 * 要素层覆盖渲染
	 */
	private void drawRenderItems(SelectionSet items, Canvas canvas, MapViewport viewport) {
		int count = items.getCount();
		for (int i = 0; i < count; i++) {
			final FeatureSelection item = items.getFeature(i);
			// An item in both itemIndex and selectedIndex is drawn twice, the hatch style last and
			// on top.
			if (itemIndex.containsKey(item.getId())) {
				item.draw(symbolStyle, canvas, items.getAnchor(), viewport);
			}
			if (selectedIndex.containsKey(item.getId()))
				item.draw(textStyle, canvas, items.getAnchor(), viewport);
		}
	}
	@Override
	public boolean matchesView() {
		return true;
	}

	/**
	 * Does nothing and returns false unless isLocked() is true; hits among the loaded render items
	 * are appended to features.
	 */
	public boolean searchFeatures(Envelope envelope, List<HitResult> features) {
		if (!isLocked())
			return false;
		synchronized (lock) {
			int total = 0;
			int count = renderItems.getCount();
			for (int i = 0; i < count; i++) {
				final FeatureSelection item = renderItems.getFeature(i);
				HitResult hitResult = item.hitTest(envelope);
				if (hitResult != null) {
					total++;
					features.add(hitResult);
				}
			}
			return total > 0;
		}
	}
	/**
	 * Unlike searchFeatures, this queries the live source rather than the loaded items, so
	 * features outside the last clip extent can match.
	 */
	public boolean searchByGeometry(PointGeometry mapXY, List<HitResult> features,
			SpatialReference m_featureSR) {
		if (!isLocked())
			return false;
		int pickTotal = 0;
		synchronized (lock) {
			SpatialReference featureSR = getSpatialReference();
			// The map point is transformed into the layer's spatial reference before being used as
			// the query geometry.
			PointGeometry mapPt = new PointGeometry(featureSR, 0, 0);
			SpatialReference.transformPoint(mapXY, mapPt);
			QueryParams query = new QueryParams("*", "", mapPt.toGeometryData(), -1d);
			FeatureCursor cursor = getSource().query(query, null);
			Feature feature = cursor.nextFeature();
			while (feature != null) {
				HitResult hitResult = FeatureSelection.hitTest(this, feature, mapPt);
				if (hitResult != null) {
					pickTotal++;
					features.add(hitResult);
				}
				feature = cursor.nextFeature();
			}
			cursor.close();
		}
		return pickTotal > 0;
	}

	/**
	 * 要素层设置透明度
	 */
	public void setOpacity(int value) {
		this.opacity = value;
	}

	private boolean labelVisible = true;

	public boolean isLabelVisible() {
		return labelVisible;
	}

	public void setLabelVisible(boolean visible) {
		this.labelVisible = visible;
	}

	/**
	 * 注记在当前视图下可见：注记开启且图层可见
	 */
	public boolean isLabelVisible(MapViewport viewport) {
		// Requires both the label switch and the layer's visibility for this viewport.
		return labelVisible && isVisible(viewport);
	}

	/**
	 * 未设置显示比例范围时，各比例尺下都显示
	 */
	public boolean isScaleRangeIgnored() {
		// Zero for both bounds means no display range is set.
		return getMinRange() == 0d && getMaxRange() == 0d;
	}

	/**
	 * Written by setMinZoom and setMaxZoom and only read back through their getters.
	 */
	private double labelMinScale = 0d;
	private double labelMaxScale = 0d;

	/**
	 * @return 分类渲染所依据的字段，没有分类渲染时返回空串
	 */
	public String getUniqueValueField() {
		// May create and cache the default RuleSet as a side effect of getRenderer.
		ColumnSource columnSource = getRenderer();
		return columnSource instanceof RuleSet ? ((RuleSet) columnSource).getFieldName() : "";
	}

	public double getLabelMinScale() {
		return labelMinScale;
	}

	public double getLabelMaxScale() {
		return labelMaxScale;
	}

	public void setMinZoom(double scale) {
		this.labelMinScale = scale;
	}

	public void setMaxZoom(double scale) {
		this.labelMaxScale = scale;
	}

	/**
	 * 从图层的渲染集合和选择集中移除已删除的要素，下次刷新前不再绘制
	 */
	public void removeFeature(String key) {
		// The render item goes under lock and the selection entry after it; the feature's label
		// stays in labelItems until the next load.
		synchronized (lock) {
			renderItems.remove(key);
		}
		removeItem(key);
	}

	// ---- 调用方使用的其他名称 ----

	/**
	 * 取消显示比例范围，各比例尺下都显示
	 */
	public void setShowAtAllScales(boolean all) {
		// Passing false leaves the current range unchanged.
		if (all) {
			setMinRange(0d);
			setMaxRange(0d);
		}
	}
}
