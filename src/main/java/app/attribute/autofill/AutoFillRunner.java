/*
 * Runs the attribute auto-fill steps over one batch of rows in a fixed order: region names from
 * the stored geolocation, attribute auto-fill, incrementing codes, area and length, then
 * calculated fields. Each step gets a new helper object and the same index as its mode.
 */
package app.attribute.autofill;

import java.util.List;

import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.TableDefinition;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class AutoFillRunner {
    public static void runAutoFill(MapControl mapControl, TableDefinition tableDefinition, List<DataRow> datarows, int index) {
        // Region fill resets the stored geolocation setting to empty when it finishes, so only the
        // first run after the setting is written uses it.
        RegionAutoFill regionAutoFill = new RegionAutoFill();// 自动填写GeoLocation
        regionAutoFill.setLevel(index);
        regionAutoFill.fill(mapControl, tableDefinition, datarows);

        AttributeAutoFiller autoFiller = new AttributeAutoFiller();
        autoFiller.onStatusChanged(index);
        autoFiller.autoFill(mapControl, tableDefinition, datarows);

        if(index!=1) {// index为1时不执行自增
            IncreaseFieldFill increaseFieldFill = new IncreaseFieldFill();
            increaseFieldFill.setIndex(index);
            increaseFieldFill.fillIncrease(mapControl, tableDefinition, datarows);
        }
        AreaLengthUpdater areaLengthUpdater = new AreaLengthUpdater();
        areaLengthUpdater.setMode(index);
        areaLengthUpdater.updateAreaLength(mapControl, tableDefinition, datarows);

        CalculatedFieldFiller cff = new CalculatedFieldFiller();
        cff.onStatusChanged(index);
        cff.autoFill(mapControl, tableDefinition, datarows);
    }
}
