/*
 * Fills form fields from rules. execute dispatches on the rule's code and class. For code 1 it
 * takes the record's shape, moves it into its 3-degree zone system, computes the area, and writes
 * it into the field named by the rule's label, formatted by the rule's unit and precision. Any
 * other code, rule class or record type yields false, meaning nothing was written.
 */
package cn.dradavo.mapzone.bean;

import android.text.TextUtils;

import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.geo.projection.UtmZone;
import app.sketch.edit.SketchGeometryUtils;

import com.lorvetec.common.form.RuleExecutor;
import com.lorvetec.common.model.CalcOption;
import com.lorvetec.common.model.FormPage;
import com.lorvetec.common.model.RecordModel;
import com.lorvetec.common.model.SourceFillRule;
import com.lorvetec.common.model.UnitFillRule;
import com.draderio.layer.config.DataRow;

public class DefaultFillRulesActuator implements RuleExecutor {


    @Override
    public boolean execute(FormPage page, CalcOption option, RecordModel model) {

        // Both the code and the concrete rule class must match; for example, code 1 paired with a
        // SourceFillRule reaches break and returns false.
        switch (option.getCode()) {
            case 1:
                if (option instanceof UnitFillRule) {
                    return calcArea(((UnitFillRule) option), model);
                }
                break;
            case 2:
                if (option instanceof SourceFillRule) {

                    return autoRecode(((SourceFillRule) option), model);
                }
                break;
        }
        return false;
    }

    /**
     * 计算面积
     */
    private boolean calcArea(UnitFillRule option, RecordModel model) {

        // Only DynamicFormDataBean exposes the DataRow holding the shape, so other record types
        // cannot be measured.
        if (!(model instanceof DynamicFormDataBean)) {
            return false;
        }
        String fieldName = option.getLabel();
        if (TextUtils.isEmpty(fieldName)) {
            return false;
        }
        // 获取图形
        DataRow dataRow = ((DynamicFormDataBean) model).getDataRow();
        SpatialGeometry geometry = ((SpatialGeometry) dataRow.getValueObject()).copy();
        // Area is measured after moving a copy of the shape into its 3-degree zone system, so
        // values from other projections come out in plane units.
        transition(geometry);
        String unit = option.getLabel2();
        int precision = option.getPrecision();
        // A negative precision falls back to 8 decimals; for example, -1 becomes 8, while 0 or 2
        // pass through unchanged.
        int limitedPrecision = precision < 0 ? 8 : precision;

        String areaVaule = SketchGeometryUtils.formatAreaByUnit(geometry, unit, limitedPrecision, "5",3);
        //设置字段值
        model.setValue(option.getLabel(), areaVaule);
        return true;
    }


    // 将图形转换到其所在3度分带的坐标系，已在该坐标系下则不转换
    private boolean transition(SpatialGeometry geometry) {
        PointGeometry point = geometry.toGeometryData().getCenter();
        SpatialReference fromSpatialReference = geometry.getSpatialReference();
        // The target zone is picked from the center point's X value alone, so a shape that spans a
        // zone edge is measured in its center's zone.
        SpatialReference centerSpatialReference = SpatialReference.zoneFor(
                fromSpatialReference, point.getX(),
                UtmZone.ZoneType3,
                true
        );

        if (centerSpatialReference.equals(fromSpatialReference)) {
            return false;
        }
        return SpatialReference.getTransform(
                geometry.getSpatialReference(),
                centerSpatialReference
        ).reproject(geometry);
    }


    public boolean autoRecode(SourceFillRule option, RecordModel model) {
        return false;
    }

}
