/*
 * Turns a list of sketched points into saved rows of a feature layer and keeps those rows so the
 * commit can be undone and redone. The constructor flattens the points into an x,y array and
 * reprojects it into the layer's spatial reference. commitSketch builds a polyline, polygon parts
 * or points from that array, then runs a boundary check, validation, an add check, auto-fill and
 * the add interceptors for each one before saving. undo copies the stored values back into each
 * saved row, deletes the rows and removes their features from the layer. redo saves the rows again
 * and refreshes the map.
 */
package app.attribute.autofill;

import com.lorvetec.api.geometry.mzPath;
import com.lorvetec.api.geometry.mzPoint;
import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.undo.UndoableAction;

import app.gis.layer.Feature;
import app.gis.layer.FeatureCursor;
import app.gis.layer.QueryParams;
import app.dataset.geometry.Envelope;
import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.PathGeometry;
import app.dataset.geometry.PointGeometry;
import app.dataset.geometry.PolygonGeometry;
import app.map.geometry.SpatialOperations;
import app.geo.projection.GeometryReprojector;
import app.geo.projection.SpatialReference;
import app.layer.render.FeatureLayer;
import listener.CompositeListener;
import app.sketch.edit.SketchGeometryUtils;
import app.sketch.edit.SketchResultCode;
import app.sketch.edit.SketchType;
import app.sketch.interceptor.Interceptor;
import app.sketch.interceptor.InterceptorManager;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import java.util.ArrayList;
import java.util.List;

/**
 * records gathers every row saved by commitSketch on this instance, and undo and redo act on
 * exactly those rows.
 */
public class SketchCommitter implements UndoableAction {

	/**
	 * This is the caller's own list: the point branch of commitSketch clears it whenever a point
	 * fails a check.
	 */
	private List<PointGeometry> points;

	/**
	 * 坐标系
	 */
	private SpatialReference spatialRef;

	private FeatureLayer layer;

	// 要保存的坐标
	private double[] coords;

	/**
	 * 保存后的记录
	 */
	private List<DataRow> records;

	/**
	 * This is the primary key from the first line save. Any later line commit on this instance
	 * writes it into PK_UID before saving. The polygon branch sets it and resets it to null after
	 * each save.
	 */
	private String pkUid;

	private SketchType sketchType;

	/**
	 * This is handed to InterceptorManager.applyInterceptors in both fillRecords and
	 * runInterceptors.
	 */
	private CompositeListener listeners;

	private MapControl mapControl;

	public SketchCommitter(MapControl mapControl, List<PointGeometry> points, FeatureLayer layer, SketchType sketchType,
			CompositeListener listener) {
		this.points = points;
		this.mapControl = mapControl;

		double[] xys = new double[points.size() * 2];
		// coords holds x,y pairs in point order, e.g. points (1,2) and (3,4) give [1, 2, 3, 4];
		// the builders below read pair i at indexes 2i and 2i+1.
		coords = new double[points.size() * 2];
		for (int i = 0; i < points.size(); i++) {
			xys[i * 2] = points.get(i).getX();
			xys[i * 2 + 1] = points.get(i).getY();

			coords[i * 2] = xys[i * 2];
			coords[i * 2 + 1] = xys[i * 2 + 1];
		}

		// The reference comes from the first point only, and with no points spatialRef stays null
		// here.
		if (points.size() > 0) {
			spatialRef = points.get(0).getSpatialReference();
		}

		SpatialReference source = spatialRef;
		SpatialReference target = layer.getSpatialReference();
		// The two references are compared by identity. When they differ, both arrays are
		// transformed in place and spatialRef becomes the layer's, so every geometry built later
		// carries the layer's reference and SRID code.
		if (source != target) {
			GeometryReprojector ct = SpatialReference.getTransform(source, target);
			ct.transformCoordinates(xys);
			ct.transformCoordinates(coords);
			spatialRef = target;
		}

		this.layer = layer;
		this.sketchType = sketchType;
		this.records = new ArrayList<DataRow>();
		this.listeners = listener;
	}

	/**
	 * Builds one path through every coords pair in order, e.g. [1, 2, 3, 4] gives a segment from
	 * (1,2) to (3,4). It returns null only when coords is empty, which commitSketch reports as
	 * SketchLineInvalid.
	 */
	private PathGeometry buildPolyline() {
		mzPath path = new mzPath();
		if (this.coords.length <= 0) {
			return null;
		}
		for (int i = 0; i < this.coords.length / 2; i++) {
			double x = this.coords[i * 2];
			double y = this.coords[i * 2 + 1];
			path.addPoint(x, y);
		}
		int code = spatialRef.getCode();
		path.setSrid(code);

		return new PathGeometry(spatialRef, path);
	}

	/**
	 * Uses every coords pair as the single ring of one polygon. Ring and polygon both get the
	 * reference's SRID, and bounds are recalculated after the ring is added. An empty coords gives
	 * null.
	 */
	private PolygonGeometry buildPolygon() {
		mzRing ring = new mzRing();
		mzPolygon plg = new mzPolygon();
		if (this.coords.length <= 0) {
			return null;
		}
		for (int i = 0; i < this.coords.length / 2; i++) {
			double x = this.coords[i * 2];
			double y = this.coords[i * 2 + 1];
			ring.addPoint(x, y);
		}
		int code = spatialRef.getCode();
		ring.setSrid(code);
		plg.setSrid(code);
		plg.addRing(ring);
		plg.recalculateBounds();

		return new PolygonGeometry(spatialRef, plg);
	}

	@Override
	public void undo() {
		if (this.records != null) {
			int count = this.records.size();
			if (count > 0) {
				// The table is looked up once, by the first record's table name, and is used for
				// every record.
				TableDefinition dt = DataManager.getInstance().findLayer(this.records.get(0).getTableName());
				//大于等于一条记录的被裁切对象属性传递回去
				for (int i = 0; i < count; i++) {
					DataRow dr = this.records.get(i);
					// Each row is re-read by its pk_uid, and every field except pk_uid is copied
					// from the stored row into the in-memory row, so a later redo saves those
					// values. Rows with no match keep their current values.
					DataRowSet cor = dt.queryWhere("*", "pk_uid='" + dr.getPrimaryKeyValue() + "'");
					if (cor != null && cor.getRowCount() > 0) {
						for (FieldDefinition fd : dt.getFields()) {
							if ("pk_uid".equalsIgnoreCase(fd.fieldName)) {
								continue;
							}
							// 不知道rowset中是否有这个字段值
							dr.setValue(fd.fieldName, cor.getRow(0).getString(fd.fieldName));
						}
					}
				}

				for (int i = 0; i < count; i++) {
					DataRow dr = this.records.get(i);
					dr.delete();// 删除了就行
				}
				
				// Every record's feature is removed from the layer, the committed sketch's highlight
				// is cleared and the map is redrawn.
				try {
					mapControl.getGeoMap().cancelPendingRequests();
					for (DataRow dr : this.records) {
						layer.removeFeature(dr.getPrimaryKeyValue());
					}
					mapControl.getGeoMap().clearPendingEdit();
				} catch (Exception ex) {
					MapControl.logException(ex);
				}
			}
		}
	}

	/**
	 * The commit itself is done by commitSketch, not by this method.
	 */
	@Override
	public void execute() {
		// do nothing
	}

	@Override
	public void redo() {
		// Every record is saved again, but storeFeature receives only the first record, which
		// removes that record's feature and adds its geometry back onto the map.
		if (this.records != null) {
			for (DataRow dr : this.records) {
				dr.save();
			}
			storeFeature(this.records.get(0), true);
		}
	}

	/**
	 * 提交绘制,返回绘制结果的状态
	 * 
	 * @return 提交状态
	 */
	public int commitSketch() {
		// 自动赋值属性
		ArrayList<DataRow> newRecords = new ArrayList<DataRow>();
		// newRecords holds the drawn row being checked. sysNewRecords receives the rows produced
		// by the add interceptors, and when it is not empty those rows are saved in place of the
		// drawn row.
		ArrayList<DataRow> sysNewRecords = new ArrayList<DataRow>();
		TableDefinition tableInfo = this.layer.getDataset();
		// 保存记录

		// 根据sketchtype的不同做不同的保存方式
		if (sketchType == SketchType.SketchSimplePolyline) {
			// 对于保存线的形式来说很简单
			PathGeometry lineworkPolyline = buildPolyline();
			// buildPolyline returns null only for an empty coords array.
			if (lineworkPolyline == null) {
				return SketchResultCode.SketchLineInvalid.getCode();
			}

			// 1.边界检测
			if (intersectsLayer(lineworkPolyline)) {
				// 如果线和其他的地方相交了，那么说明他一定不在这个范围之中,返回越界修改代码
				return SketchResultCode.SketchBeyondBoundary.getCode();
			}
			newRecords.clear();
			sysNewRecords.clear();
			DataRow drl = new DataRow(tableInfo.getName());
			drl.setValueObject(lineworkPolyline);
			newRecords.add(drl);

			// 2.带有有效性检测
			if (!passesValidation(tableInfo, newRecords)) {
				return SketchResultCode.SketchBusinessCheckError.getCode();
			}
			// 3.进行新增检测
			if (!passesAddCheck(tableInfo, newRecords)) {
				return SketchResultCode.SketchBusinessCheckError.getCode();
			}

			// Only the first interceptor-produced row is saved in the line branch.
			DataRow dr = null;
			fillRecords(tableInfo, newRecords, sysNewRecords);
			if (sysNewRecords.size() != 0) {
				dr = sysNewRecords.get(0);
			} else {
				dr = drl;
			}

			// 保存到数据库中
			// 保存了更改的内容标识
			if ((this.pkUid == null)) {
				dr.save();
				// The key assigned by this first save is kept. Any later line commit writes it
				// into PK_UID and saves under the same key.
				this.pkUid = dr.getPrimaryKeyValue();
			} else {
				// 使用之前的值
				dr.setValue("PK_UID", this.pkUid);
				dr.save();
			}

			this.records.add(dr);

		} else if (sketchType == SketchType.SketchSimplePolygon) {
			// The drawn polygon is exploded into single parts. Each part is clipped against the
			// layer when automatic calculation is off. It is then converted in turn to the
			// reference of each area-field layer found on the map, so the last layer found decides
			// the result. Finally it is exploded again, so extraResult can hold more parts than
			// were drawn.
			PolygonGeometry polygon = buildPolygon();
			
			List <SpatialGeometry> extraResult = new ArrayList<SpatialGeometry>();
			
			List<SpatialGeometry> geos = SpatialOperations.explodeGeometry(polygon);
			
			for (int idx = 0; idx < geos.size(); idx++) {
				PolygonGeometry pls = (PolygonGeometry) geos.get(idx);

				SpatialGeometry temp = pls;
				
				// 如果没有打开自动提取的话,就需要在这里进行裁切
				if (!SketchGeometryUtils.isAutoCalcEnabled(tableInfo)) {
					temp = clipGeometry(pls);
				}
				
				for(String extractName : SketchGeometryUtils.getAreaFieldNames(tableInfo)){
					FeatureLayer f = mapControl.getGeoMap().findDataLayerByLabel(extractName);
					if(f != null){
						temp = SketchGeometryUtils.convertGeometry(temp, f.getSpatialReference());
					}
				}
				
				// A part that clipping or conversion turned into null is dropped without an error.
				if (temp == null) {
					continue;
				}
				
				List <SpatialGeometry> list = SpatialOperations.explodeGeometry(temp);
				extraResult.addAll(list);
			}
			
			// Any boundary or business check that fails returns early, and the parts saved
			// before it in this loop are deleted again.
			int saved = this.records.size();
			for (int idx = 0; idx < extraResult.size(); idx++) 
			{
				SpatialGeometry pls = extraResult.get(idx);
				if (pls == null) {
					continue;
				}
				// 1.边界检测
				if (intersectsLayer(pls)) {
					discardSaved(saved);
					// 如果线和其他的地方相交了，那么说明他一定不在这个范围之中,返回越界修改代码	
					return SketchResultCode.SketchBeyondBoundary.getCode();
				}
				newRecords.clear();
				sysNewRecords.clear();
				DataRow drl = new DataRow(tableInfo.getName());
				drl.setValueObject(pls);
				newRecords.add(drl);

				// 2.带有有效性检测
				if (!passesValidation(tableInfo, newRecords)) {
					discardSaved(saved);
					return SketchResultCode.SketchBusinessCheckError.getCode();
				}
				// 3.进行新增检测
				if (!passesAddCheck(tableInfo, newRecords)) {
					discardSaved(saved);
					return SketchResultCode.SketchBusinessCheckError.getCode();
				}

				fillRecords(tableInfo, newRecords, sysNewRecords);
				// With no interceptor output the drawn row is saved. Otherwise every produced row
				// is saved, unlike the line and point branches, which save only the first.
				if (sysNewRecords.isEmpty()) {
					sysNewRecords.add(drl);
				}

				for (DataRow dr2 : sysNewRecords) {
					// 保存到数据库中
					if ((this.pkUid == null)) {
						// pkUid is only borrowed here: it is set from the save and reset to null
						// straight after, so each part is saved under its own key.
						dr2.save();
						this.pkUid = dr2.getPrimaryKeyValue();
						records.add(dr2);
						this.pkUid = null;
					} else {
						// 使用之前的值
						dr2.setValue("PK_UID", this.pkUid);
						dr2.save();
						records.add(dr2);
					}	
				}
			}

		} else if (sketchType == SketchType.SketchSimplePoint) {
			// saved marks where this call's rows begin in records, so discardSaved removes only
			// the points saved by this call.
			int saved = this.records.size();
			// There is one point per coords pair, e.g. [1, 2, 3, 4] builds points at indexes 0 and
			// 1.
			for (int i = 0; i < this.coords.length / 2; i++) {
				PointGeometry lineworkPoint = buildPoint(i);
				if (lineworkPoint == null) {
					// On failure the caller's point list is cleared, and points saved before this
					// one are deleted again.
					discardSaved(saved);
					this.points.clear();
					return SketchResultCode.SketchLineInvalid.getCode();
				}

				// 边界检测
				if (intersectsLayer(lineworkPoint)) {
					discardSaved(saved);
					this.points.clear();
					return SketchResultCode.SketchBeyondBoundary.getCode();
				}

				// 点就这么存进去
				newRecords.clear();
				sysNewRecords.clear();
				DataRow drl = new DataRow(tableInfo.getName());
				drl.setValueObject(lineworkPoint);
				newRecords.add(drl);

				// 2.带有有效性检测
				if (!passesValidation(tableInfo, newRecords)) {
					discardSaved(saved);
					this.points.clear();
					return SketchResultCode.SketchBusinessCheckError.getCode();
				}
				// 3.进行新增检测
				if (!passesAddCheck(tableInfo, newRecords)) {
					discardSaved(saved);
					this.points.clear();
					return SketchResultCode.SketchBusinessCheckError.getCode();
				}

				fillRecords(tableInfo, newRecords, sysNewRecords);

				DataRow dr = null;
				if (sysNewRecords.size() != 0) {
					dr = sysNewRecords.get(0);
				} else {
					// 若没有自动赋值记录集,则用用户输出的记录集
					dr = drl;
				}

				// 保存到数据库中
				dr.save();
				this.records.add(dr);
			}
		}

		// records is counted over every commit made on this instance. It is empty here when, for
		// example, every polygon part was dropped or there were no points. Otherwise the first
		// record's feature is refreshed on the map, and the add interceptors run last over all
		// records with a fresh empty output list.
		if (this.records.size() == 0) {
			return SketchResultCode.SketchLineInvalid.getCode();
		}
		// 这种保存方式应该算是存储后刷新
		storeFeature(this.records.get(0), true);

		// 处理interceptor,这个应该在所有行为完成之后才最后执行
		runInterceptors(tableInfo, (ArrayList<DataRow>) this.records, new ArrayList<DataRow>());

		return SketchResultCode.SketchSuccessfull.getCode();
	}

	/**
	 * Reads pair index from coords, so index must be below coords.length / 2.
	 */
	private PointGeometry buildPoint(int index) {
		mzPoint point = new mzPoint();
		if (this.coords.length <= 0) {
			return null;
		}
		point.setX(this.coords[index * 2]);
		point.setY(this.coords[index * 2 + 1]);
		int code = spatialRef.getCode();
		point.setSrid(code);
		return new PointGeometry(spatialRef, point);
	}

	/*
	 * 用图层中与该面范围相交的要素对该面进行裁剪
	 */
	private SpatialGeometry clipGeometry(PolygonGeometry geo) {
		
		// The layer source is queried with the polygon's envelope, and the non-null geometry of
		// every returned feature is collected. When at least one is found,
		// SpatialOperations.unionAcross combines the polygon with them. Otherwise the polygon is
		// returned as it came.
		SpatialGeometry result = geo;
		Envelope env = geo.toGeometryData(); // 反馈边框信息
		QueryParams qp = new QueryParams("", "", env, -1);		
		FeatureCursor feaCur = this.layer.getSource().query(qp, null);
		
		if (feaCur != null) {
			Feature nextTobeAppend = feaCur.nextFeature();
			
			List <SpatialGeometry> buffer = new ArrayList<SpatialGeometry>();
			List <SpatialGeometry> tobeClips = new ArrayList<SpatialGeometry>();
			
			buffer.add(geo); 

			while (nextTobeAppend != null) {
				SpatialGeometry geo2 = nextTobeAppend.getGeometry();
				
				if(geo2 == null){
					nextTobeAppend = feaCur.nextFeature();
					continue;
				}				
				
				tobeClips.add(geo2);
				nextTobeAppend = feaCur.nextFeature(); 
			} 
			
			// The cursor is closed only after every feature has been read; a null cursor skips the
			// query result and returns the polygon unchanged.
			feaCur.close();
			
			if(tobeClips.size() > 0){
				result = SpatialOperations.unionAcross(buffer, tobeClips);
			}
		}
		
		return result;
	}

	/**
	 * Removes and deletes rows from the end of records down to index start. For example, start 2
	 * with 5 records deletes indexes 4, 3 and 2, leaving 2, and rows from earlier commits stay
	 * untouched.
	 */
	private void discardSaved(int start) {
		while (this.records.size() > start) {
			this.records.remove(this.records.size() - 1).delete();
		}
	}

	/**
	 * The same list is passed as both row arguments of isAllowedMove.
	 */
	private boolean passesAddCheck(TableDefinition tableInfo, ArrayList<DataRow> drls) {
		// 进行新增完整性检测
		return InterceptorManager.getInstance().isAllowedMove(tableInfo, drls, drls,
				Interceptor.InterceptorKind.InterceptorAdd);
	}

	/**
	 * Auto-fill runs first on the drawn rows. The add interceptors then get those rows and
	 * sysNewRecords to fill, and commitSketch saves whatever they put there.
	 */
	private void fillRecords(TableDefinition tableInfo, ArrayList<DataRow> drls, ArrayList<DataRow> sysNewRecords) {
		// 添加数据自动赋值
		AutoFillRunner.runAutoFill(mapControl, tableInfo, drls, 0);
		// 处理interceptor
		InterceptorManager.getInstance().applyInterceptors(tableInfo, drls, sysNewRecords, this.listeners,
				Interceptor.InterceptorKind.InterceptorAdd, null);
	}

	/**
	 * This reports a boundary failure only when a layer resolves and isClearOfNeighbors returns
	 * true for the geometry; with no resolved layer the check passes.
	 */
	private boolean intersectsLayer(SpatialGeometry pts) {
		FeatureLayer layer1 = SketchGeometryUtils.resolveGeoMap(this.layer, this.mapControl);
		return layer1 != null && SketchGeometryUtils.isClearOfNeighbors(pts, layer1);
	}

	/*
	 * 刷新地图上该记录对应的图形
	 */
	private void storeFeature(DataRow dr, boolean isDelete) {
		// Returns early when the row has no geometry. With isDelete the row's old feature is
		// removed and a render is submitted. The geometry is then added to the map, unless the
		// edit layer already contains its data, in which case the pending edit is cleared instead.
		// Errors are logged, not thrown.
		try {
			// 保存后还需要刷新
			SpatialGeometry lineworkPolyline = (SpatialGeometry) dr.getValueObject();
			if (lineworkPolyline == null) {
				return;
			}

			mapControl.getGeoMap().cancelPendingRequests();
			if (isDelete) {
				layer.removeFeature(dr.getPrimaryKeyValue());
				mapControl.getGeoMap().submitRender();
			}
			// 在此之前需要先判断是否已经加入了融合编辑图层
			if (!mapControl.getGeoMap().getEditLayer().containsGeometry(lineworkPolyline.toGeometryData())) {
				mapControl.getGeoMap().addGeometry(lineworkPolyline);
			} else {
				mapControl.getGeoMap().clearPendingEdit();
			}
		} catch (Exception ex) {
			MapControl.logException(ex);
		}

	}

	/*
	 * 主要是属性具体录入的校验
	 * 
	 * @param drls 输入进来要保存的数据
	 */
	private boolean passesValidation(TableDefinition tableInfo, ArrayList<DataRow> drls) {
		return InterceptorManager.getInstance().isAllowed(tableInfo, drls, Interceptor.InterceptorKind.InterceptorAdd);
	}

	/*
	 * 运行interceptor项目 提供表格信息,预输入的记录,真实输入的记录
	 */
	private void runInterceptors(TableDefinition tableInfo, ArrayList<DataRow> drls, ArrayList<DataRow> sysNewRecords) {
		// This runs the five-argument applyInterceptors, unlike fillRecords, which also passes a
		// trailing null.
		InterceptorManager.getInstance().applyInterceptors(tableInfo, drls, sysNewRecords, this.listeners,
				Interceptor.InterceptorKind.InterceptorAdd);
	}
}
