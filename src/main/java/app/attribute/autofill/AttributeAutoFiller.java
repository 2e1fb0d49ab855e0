/*
 * Writes configured auto-fill values into data rows. For each row the table's auto-fill bindings
 * are read: system fixed values and preset values are resolved and written at once, while
 * spatial-intersect bindings are grouped by source layer and resolved afterwards from a feature
 * record found with the row's geometry. Fixed values come from the envelope of the row geometry or
 * from the logged-in user, and preset values come from the spatial reference manager. Problems
 * such as a missing destination field, source table or layer are collected as text per row and
 * shown in a dialog titled with the app name.
 */
package app.attribute.autofill;

import android.text.TextUtils;

import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.layer.config.TableInfo;
import com.draderio.rules.model.FixedValueSource;
import com.draderio.rules.model.PresetValueSource;
import com.draderio.rules.model.SpatialIntersectSource;
import com.draderio.rules.model.ValueBinding;
import com.draderio.rules.model.ValueSource;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.util.NumberFormatter;
import com.calvira.dradavo.view.DialogUtils;

import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.Envelope;
import app.layer.render.FeatureLayer;
import app.sketch.edit.SketchGeometryUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * 属性自动填写的功能，加载固定和预设
 */
public class AttributeAutoFiller {

    /**
     * Type codes compared with ValueBinding.getType(); any other type, or a source of an
     * unexpected class, leaves the field unchanged. FIXED_VALUE_TYPE_LAYER selects the geometry
     * and login switch in resolveSystemValue, and INTERSECT_TYPE_INTERIOR selects
     * findCoveringRecord instead of findFeatureRecord.
     */
    private static final int BINDING_TYPE_SPATIAL_INTERSECT = 1;
    private static final int BINDING_TYPE_SYSTEM_FIXED_VALUE = 2;
    private static final int BINDING_TYPE_PRESET_VALUE = 4;
    private static final int FIXED_VALUE_TYPE_LAYER = 1;
    private static final int INTERSECT_TYPE_INTERIOR = 0;

    /**
     * Empty handler; calling it has no effect.
     */
    public void onStatusChanged(int statusSketch) {

    }

    /**
     * Rows are filled in list order, and only the message of the last row that reported a problem
     * is kept, so rows giving "a", "", "b" show "b". The whole loop sits in one try block: an
     * exception from any row, for example a non-numeric value for a decimal field, is logged and
     * ends the run without the dialog or the remaining rows.
     */
    public void autoFill(MapControl mapControl, TableDefinition tableDefinition, List<DataRow> dataRows) {
        try {
            if (null == dataRows || dataRows.isEmpty()) {
                return;
            }

            MzLog.logInfo("属性自动填写功能开始");
            String resultMsg = "";
            for (DataRow dataRow : dataRows) {
                String currentMsg = fillRowFixedValues(mapControl, tableDefinition, dataRow);
                if (!TextUtils.isEmpty(currentMsg)) {
                    resultMsg = currentMsg;
                }
            }

            if (!TextUtils.isEmpty(resultMsg)) {
                String title = MapSettings.getInstance().getAppName();

                DialogUtils.showMessageWithTitle(mapControl.getContext(), title, resultMsg);
            }

            MzLog.logInfo("属性自动填写功能结束");

        } catch (Exception e) {
            MapControl.logException(e);
        }
    }

    /**
     * Returns the problem text for one row, each problem prefixed with a newline, or an empty
     * string when nothing failed. Fixed and preset values are written in the first loop and
     * spatial values after it, so when both target the same field a non-empty spatial value wins.
     */
    private String fillRowFixedValues(MapControl mapControl, TableDefinition tableDefinition, DataRow dataRow) {
        TableInfo tableInfo = tableDefinition.getTableInfo();
        List<ValueBinding> valueBindingList = tableInfo.getAutoFillFields();
        String resultMsg = "";

        if (valueBindingList != null && valueBindingList.size() > 0) {
            // 空间求交字段要跨图层获取
            Map<String, List<ValueBinding>> spatialIntersectLayers = new HashMap<String, List<ValueBinding>>();

            for (ValueBinding valueBinding : valueBindingList) {
                String destName = valueBinding.getName();
                // When applyMultiSelect finds no definition for the destination name, the binding
                // is skipped with a message before its source is examined, so such spatial
                // bindings are never grouped.
                FieldDefinition fieldDefinition = tableInfo.applyMultiSelect(destName);
                if (null == fieldDefinition) {
                    resultMsg += "\n 目标字段(" + destName + ") 不存在";
                    continue;
                }

                String valueTemp = null;

                int bindingType = valueBinding.getType();
                ValueSource valueSource = valueBinding.getSource();
                if (bindingType == BINDING_TYPE_SPATIAL_INTERSECT) {
                    if (valueSource instanceof SpatialIntersectSource) {
                        SpatialIntersectSource spatialIntersectSource = ((SpatialIntersectSource) valueSource);
                        // Grouping on the upper-cased source table name lets bindings that name
                        // the same layer in different case share one layer lookup and one spatial
                        // query; the upper-cased name is also the label passed to
                        // findDataLayerByLabel.
                        String layerName = spatialIntersectSource.getTableName().toUpperCase();
                        List<ValueBinding> valueBindingItem = spatialIntersectLayers.get(layerName);
                        if (null == valueBindingItem) {
                            valueBindingItem = new ArrayList<ValueBinding>();
                            spatialIntersectLayers.put(layerName, valueBindingItem);
                        }
                        valueBindingItem.add(valueBinding);
                    }
                } else if (bindingType == BINDING_TYPE_SYSTEM_FIXED_VALUE) {
                    // 系统固定值
                    if (valueSource instanceof FixedValueSource) {
                        FixedValueSource fixedValueSource = (FixedValueSource) valueSource;
                        // The row geometry is cast to SpatialGeometry; a null geometry only fails for
                        // the extent-based source codes, and that failure is caught inside
                        // resolveSystemValue.
                        valueTemp = resolveSystemValue((SpatialGeometry) dataRow.getValueObject(), fixedValueSource);
                    }
                } else if (bindingType == BINDING_TYPE_PRESET_VALUE) {
                    if (valueSource instanceof PresetValueSource) {
                        PresetValueSource presetValueSource = (PresetValueSource) valueSource;
                        String presetTypeCode = presetValueSource.getValue();

                        valueTemp = MapSettings.getInstance().getSpatialReferenceManager().getValue(presetTypeCode);
                    }
                }

                // Null or empty values never overwrite the row, so a failed lookup keeps the
                // field's current value. For decimal fields the text is parsed with Double.valueOf
                // and formatted to decimalDigits places; a non-numeric text throws here.
                if (!TextUtils.isEmpty(valueTemp)) {
                    if (fieldDefinition.isDecimal()) {
                        int precious = fieldDefinition.decimalDigits;
                        valueTemp = NumberFormatter.formatDecimal(Double.valueOf(valueTemp), precious);
                    }

                    MzLog.logInfo("属性自动填写固定值获取，表名[" + dataRow.getTableName() + "]，字段值[" + destName + "=" + valueTemp + "]");
                    dataRow.setValue(destName, valueTemp);
                }


            }

            // 处理空间相交字段
            Iterator it = spatialIntersectLayers.keySet().iterator();
            while (it.hasNext()) {
                // 获取key
                String layerName = (String) it.next();
                List<ValueBinding> valueBindingItem = spatialIntersectLayers.get(layerName);
                FeatureLayer featureLayer = mapControl.getGeoMap().findDataLayerByLabel(layerName);
                SpatialGeometry geometry2 = (SpatialGeometry) dataRow.getValueObject();
                // Each lookup runs at most once per layer when it succeeds and is then shared by
                // all bindings of that layer with the same rule; a lookup that returned nothing is
                // tried again for the next binding because the variable stays null.
                DataRow spatialRow = null;
                DataRow crossRow = null;

                for (ValueBinding valueBinding : valueBindingItem) {
                    ValueSource valueSource = valueBinding.getSource();
                    SpatialIntersectSource spatialIntersectSource = (SpatialIntersectSource) valueSource;
                    String srcField = spatialIntersectSource.getFieldName();
                    String tableName = spatialIntersectSource.getTableName();

                    DataManager dataManager = DataManager.getInstance();
                    // The source table is checked in DataManager under the binding's original-case
                    // name, separately from the layer lookup by label.
                    TableDefinition tempTableDef = dataManager.getTable(tableName);
                    if (tempTableDef == null) {
                        resultMsg += "\n 目标表(" + tableName + ") 不存在";
                        continue;
                    }

                    FieldDefinition fieldDef = tempTableDef.getTableInfo().applyMultiSelect(srcField);
                    if (fieldDef == null) {
                        resultMsg += "\n 目标字段(" + srcField + ") 不存在";
                        continue;
                    }

                    String val = null;
                    // With no layer found, each binding of the group that passed the table and
                    // field checks adds and logs its own failure message.
                    if (null != featureLayer) {
                        // Rule 0 reads from findCoveringRecord; every other rule value reads from
                        // findFeatureRecord.
                        if (INTERSECT_TYPE_INTERIOR == spatialIntersectSource.getRule()) {
                            if (null == spatialRow) {
                                spatialRow = SketchGeometryUtils.findCoveringRecord(featureLayer, geometry2);
                            }
                            if (null != spatialRow) {
                                val = spatialRow.getString(spatialIntersectSource.getFieldName());
                            }
                        } else {
                            if (null == crossRow) {
                                crossRow = SketchGeometryUtils.findFeatureRecord(featureLayer, geometry2);
                            }
                            if (null != crossRow) {
                                val = crossRow.getString(spatialIntersectSource.getFieldName());
                            }
                        }
                    } else {
                        resultMsg += "\n 目标字段(" + fieldDef.toString() + ") 跨图层获取失败：" + spatialIntersectSource.getTableName() + "表不存在";
                        MzLog.logInfo("属性自动填写跨图层获取失败：" + spatialIntersectSource.getTableName() + "表不存在");
                    }

                    // Spatial values are written as read, without the decimal formatting applied
                    // to fixed and preset values.
                    if (!TextUtils.isEmpty(val)) {
                        String destName = valueBinding.getName();

                        MzLog.logInfo("属性自动填写固定值获取，表名[" + dataRow.getTableName() + "]，字段值[" + destName + "=" + val + "]");
                        dataRow.setValue(destName, val);
                    }
                }
            }
        } else {

            MzLog.logInfo("未配置属性自动填写");
        }


        return resultMsg;
    }


    /**
     * 系统固定值
     */
    private String resolveSystemValue(SpatialGeometry geometry, FixedValueSource fixedValueSource) {
        // Returns the configured value text unchanged unless the source type is
        // FIXED_VALUE_TYPE_LAYER. For that type, codes 0 to 5 read the geometry's envelope and 6
        // to 8 read the login info; an unknown code, or 6 to 8 with no login info, leaves the code
        // text itself as the result. A null geometry with codes 0 to 5, or a null code, throws
        // inside the try, is logged and gives an empty string, which the caller treats as no
        // value.
        String source = fixedValueSource.getValue();

        int sourceType = fixedValueSource.getType();
        String valueTemp = source;
        if (sourceType == FIXED_VALUE_TYPE_LAYER) {
            try {
                SpatialGeometry geometryTemp = geometry;
                Envelope extent = geometryTemp != null ? geometryTemp.getEnvelope() : null;

                switch (source) {
                    case "0":
                        // Double.toString keeps the full text, so a center X of 20.5 gives "20.5";
                        // decimal target fields are formatted again by the caller.
                        valueTemp = Double.toString(extent.getCenter().getX());
                        break;
                    case "1":
                        valueTemp = Double.toString(extent.getCenter().getY());
                        break;
                    case "2":
                        valueTemp = Double.toString(extent.getXMin());
                        break;
                    case "3":
                        valueTemp = Double.toString(extent.getYMin());
                        break;
                    case "4":
                        valueTemp = Double.toString(extent.getXMax());
                        break;
                    case "5":
                        valueTemp = Double.toString(extent.getYMax());
                        break;
                    case "6":
                        if (LoginSet.userLogin != null && LoginSet.userLogin.getLoginInfo() != null) {
                            valueTemp = LoginSet.userLogin.getLoginInfo().getUser();
                        }
                        break;
                    case "7":
                        if (LoginSet.userLogin != null && LoginSet.userLogin.getLoginInfo() != null) {
                            valueTemp = LoginSet.userLogin.getLoginInfo().getUserID();
                        }
                        break;
                    case "8":
                        if (LoginSet.userLogin != null && LoginSet.userLogin.getLoginInfo() != null) {
                            valueTemp = LoginSet.userLogin.getLoginInfo().getUserName();
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                MapControl.logException(e);
                valueTemp = "";
            }

        }

        return valueTemp;
    }

}
