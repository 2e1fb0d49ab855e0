/*
 * Recomputes the area and length field values of each given row of one table through
 * SketchGeometryUtils.refreshAreaValues. Nothing runs for a null or empty list, or when the table
 * has no layer config, or when neither its area config nor its length config is complete.
 */
package app.attribute.autofill;

import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowTypes;
import com.draderio.layer.config.LayerConfig;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.util.MzLog;

import java.util.List;

import app.sketch.edit.SketchGeometryUtils;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * 更新记录的面积和长度字段
 *
 */
public class AreaLengthUpdater {

	// 获取面积和长度的值
	// 获取选中行,遍历更新每一行
	// 面积通过面积配置信息更改
	public void updateAreaLength(MapControl mapControl, TableDefinition table, List<DataRow> records) {

		if (records == null || records.isEmpty()) {
			return;
		}

		LayerConfig layerConfig = table.getLayerConfig();
		boolean hasConfig = false;
		hasConfig = layerConfig != null && (layerConfig.getAreaConfig().isComplete() || layerConfig.getLengthConfig().isComplete());
		if (!hasConfig) {
			return;
		}

		MzLog.logDebug("获取面积长度字段开始");
		for (DataRow dw : records) {
			// Null rows and rows whose state is DataRowDeleted are skipped, so only live rows get
			// new values.
			if (dw != null && dw.getState() != DataRowTypes.RowState.DataRowDeleted) {
				SketchGeometryUtils.refreshAreaValues(table, dw);
			}
		}
		MzLog.logDebug("获取面积长度字段结束");

	}

	public void setMode(int mode) {
	}

}
