/*
 * Fills region-name fields of rows from a geolocation result kept in the app settings as a JSON
 * array of region entries. fill reads the setting once; then, for each row, fillRow parses the
 * array into a map keyed by numeric level. For each auto-fill binding of type 5, it writes the
 * name of the region at the binding's level. Messages about missing target fields are shown in one
 * dialog. After a batch the setting is reset to empty, so each stored result is used by one call.
 */
package app.attribute.autofill;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.TableDefinition;
import com.draderio.layer.config.TableInfo;
import com.draderio.rules.model.GeoLocationSource;
import com.draderio.rules.model.ValueBinding;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从网络GeoLocation获取政区并自动填写属性
 */
public class RegionAutoFill {

    public RegionAutoFill() {
    }

    /**
     * The level argument is ignored.
     */
    public void setLevel(int level) {
    }

    /**
     * 解析政区JSON数组，按级别建立索引
     * @return Map<Integer, SplitInfo>
     */
    private Map<Integer, SplitInfo> parseRegionMap(String result) {

        Map<Integer, SplitInfo> geoLocationMap = new HashMap<Integer, SplitInfo>();
        if (TextUtils.isEmpty(result)) {
            return geoLocationMap;
        }
        try {
            JSONArray esriLineStrings = new JSONArray(result);

            int len = esriLineStrings.length();

            if (len == 0) {
                return geoLocationMap;
            }
            for (int i = 0; i < len; i++) {

                JSONObject objRegionItem = esriLineStrings.getJSONObject(i);
                // Each entry must have name, code, extent and level. A missing key raises
                // JSONException, which stops parsing but keeps the entries already added.
                String splitRegionName = objRegionItem.getString("name");
                String splitRegionCode = objRegionItem.getString("code");
                String splitRegionExtent = objRegionItem.getString("extent");

                String strRegionLevel = objRegionItem.getString("level");
                // A non-numeric level throws NumberFormatException, which this catch does not
                // handle, so it reaches the catch in fill.
                int regionLevel = this.parseLevel(strRegionLevel);

                SplitInfo splitInfo = new SplitInfo(splitRegionName, splitRegionCode, splitRegionExtent, strRegionLevel);
                // Entries that share a level overwrite each other, so the last one wins.
                geoLocationMap.put(regionLevel, splitInfo);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return geoLocationMap;
    }

    public void fill(MapControl mapControl, TableDefinition tableDef, List<DataRow> lstDataRow) {
        // Any exception is only logged, and it skips the reset of the setting at the end, so the
        // stored result is tried again on the next call.
        try {
            if (lstDataRow == null || lstDataRow.isEmpty()) {
                return;
            }

            MzLog.logDebug("\u5c5e\u6027\u81ea\u52a8\u586b\u5199->\u4ece\u7f51\u7edcGeoLocation\u4e2d\u83b7\u53d6\u653f\u533a\u65b9\u5f0f\u529f\u80fd\u5f00\u59cb");
            String strGeoLocation = MapSettings.getInstanceNoContext().getStringOrDefault("AUTO_FILL_ZQ_VALUE_BY_GEOLOCATION", "");
            DataRow dataRow = null;
            String errorMsg = "";
            // With no stored geolocation no row is changed, but the setting is still reset.
            if (!TextUtils.isEmpty(strGeoLocation)) {
                for (int i = 0; i < lstDataRow.size(); i++) {
                    dataRow = lstDataRow.get(i);
                    String result = this.fillRow(mapControl, tableDef, dataRow, strGeoLocation);
                    if (!TextUtils.isEmpty(result)) {
                        // Only the last non-empty row message is kept.
                        errorMsg = result;
                    }
                }
            }

            if (!TextUtils.isEmpty(errorMsg)) {
                String userId = MapSettings.getInstanceNoContext().getUserId();
                DialogUtils.showSingleButtonDialog(mapControl.getContext(), userId, errorMsg);
            }

            MzLog.logDebug("\u5c5e\u6027\u81ea\u52a8\u586b\u5199->\u4ece\u7f51\u7edcGeoLocation\u4e2d\u83b7\u53d6\u653f\u533a\u65b9\u5f0f\u529f\u80fd\u7ed3\u675f");
            MapSettings.getInstanceNoContext().saveString("AUTO_FILL_ZQ_VALUE_BY_GEOLOCATION", "");
        } catch (Exception e) {
            MapControl.logException(e);
        }
    }

    /**
     * Returns the missing-field messages for one row. An empty region map, or a table with no
     * auto-fill bindings, returns an empty message.
     */
    private String fillRow(MapControl mapControl, TableDefinition tableDef, DataRow dataRow, String strGeoLocation) {
        String errorMsg = "";
        Map<Integer, SplitInfo> regionMap = this.parseRegionMap(strGeoLocation);
        if (regionMap.size() == 0) {
            MzLog.logDebug("\u8bf7\u68c0\u67e5\u4ece\u7f51\u7edcGeoLocation\u83b7\u53d6\u653f\u533a\u662f\u5426\u6b63\u786e\uff01" + strGeoLocation);
            return "";
        }

        TableInfo tableInfo = tableDef.getTableInfo();

        List<ValueBinding> lstfield = tableInfo.getAutoFillFields();
        if (lstfield != null && lstfield.size() > 0) {
            for (ValueBinding valueBinding : lstfield) {

                String targetFieldName = valueBinding.getName();
                String value = null;

                // A field that the table info does not resolve adds a line to the message and is
                // skipped.
                if (tableInfo.applyMultiSelect(targetFieldName) == null) {
                    errorMsg += "\n \u76ee\u6807\u5b57\u6bb5(" + targetFieldName + ") \u4e0d\u5b58\u5728";
                    continue;
                }

                // Only bindings of type 5 are written; fields with other binding types are left
                // untouched.
                if (valueBinding.getType() == 5) {
                    GeoLocationSource dataSource = (GeoLocationSource) valueBinding.getSource();
                    int targetIndex = dataSource.getLevel();
                    // For a binding at level 3 and regions at levels 1, 2 and 3, the field gets
                    // the level-3 region name. An absent level, or -1, leaves the field as it was.
                    if (targetIndex != -1 && regionMap.containsKey(targetIndex)) {
                        value = regionMap.get(targetIndex).getName();
                    } else {
                        continue;
                    }


                    MzLog.logDebug("\u5c5e\u6027\u81ea\u52a8\u586b\u5199\u56fa\u5b9a\u503c\u83b7\u53d6\uff0c\u8868\u540d[" + dataRow.getTableName() + "]\uff0c\u5b57\u6bb5\u503c[" + targetFieldName + "=" + value + "]");
                    dataRow.setValue(targetFieldName, value);
                }
            }
        } else {

            MzLog.logDebug("\u5c5e\u6027\u5b57\u6bb5\u8d4b\u503c\u4ece\u7f51\u7edc\u83b7\u53d6\u653f\u533a\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u9ad8\u7ea7\u914d\u7f6e(advanced_settings.cus)\u662f\u5426\u914d\u7f6e\u4ece\u7f51\u7edcGeoLocation\u83b7\u53d6\u653f\u533a\uff01");
            return "";
        }

        return errorMsg;
    }

    private int parseLevel(String levelString) {
        if (TextUtils.isEmpty(levelString)) {
            return -1;
        }

        return Integer.parseInt(levelString);
    }

}
