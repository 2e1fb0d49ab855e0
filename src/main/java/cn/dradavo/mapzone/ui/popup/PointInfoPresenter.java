/*
 * Shows the results of a point query on a cached tile layer. It registers any field schema carried
 * by the hit as a form, and parses the first returned record into outline points and attributes.
 * It then draws the outline on the map and shows the attributes in a popup next to the coordinate
 * view. Authorized services answer with success and datas keys, and other services with message
 * and data; both feed parseShapeCoordinates and parseRowFields. A popup that is still showing is
 * reused and only rebound with the new data. Dismissing the popup clears the map selection.
 */
package cn.dradavo.mapzone.ui.popup;

import android.text.TextUtils;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import app.dataset.geometry.PointGeometry;
import app.map.measure.PointCheckClient;
import app.map.overlay.ShapeOverlay;
import app.map.tile.CachedTileLayer;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.activity.CreateMapActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.config.APPConfiguration;
import com.lorvetec.common.data.FormConfigManager;
import com.lorvetec.common.form2.CaseInsensitiveJson;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.FormModel;
import com.lorvetec.common.model.FormPage;
import com.lorvetec.common.model.MapRecord;
import com.lorvetec.common.model.RecordModel;
import com.lorvetec.common.query.model.ColumnInfo;
import com.lorvetec.common.query.model.FormQueryGroup;
import com.lorvetec.common.query.popup.PointQueryPopup;
import com.lorvetec.common.view.BlockingProgressDialog;
import com.calvira.dradavo.util.ListUtils;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;

import app.layer.render.HitResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointInfoPresenter {
    /**
     * Used for UI-thread posting, toasts, resource and view lookups, and as the host of the popup.
     */
    protected BaseMainActivity activity;

    /**
     * Kept between calls so that a popup still on screen is rebound rather than opened again.
     */
    private PointQueryPopup popup;

    private BlockingProgressDialog loadingDialog;

    /**
     * Outline points and attributes from one record. It counts as empty only when there are no
     * points and no attributes.
     */
    class QueryResult {
        public ArrayList<PointGeometry> shapeCoords = new ArrayList<>();
        public RecordModel attributes;

        public boolean isEmpty() {
            return ListUtils.isEmpty(shapeCoords) && attributes == null;
        }
    }

    /**
     * Popup width, maximum height and offsets in pixels, filled by calculatePopupLayout.
     */
    class PopupLayout {
        public int width, offsetX, offsetY;
        public int maxHeight;
    }

    public PointInfoPresenter(BaseMainActivity activity) {
        this.activity = activity;
    }

    /**
     * Descends two levels into the coordinates array and reads each element found there as an [x,
     * y] pair. Each pair becomes a point in CreateMapActivity.coordinateSystem. A missing key or a
     * different nesting throws JSONException to the caller.
     */
    private ArrayList<PointGeometry> parseShapeCoordinates(String shapeRoot) throws JSONException {
        ArrayList<PointGeometry> coords = new ArrayList<>();
        // "shape": { "type": "Polygon", "coordinates": [[[578707.18656391301,3392218.6739475401],[578431.86327422096,3392849.3037805902],...]] }
        JSONArray points = new JSONObject(shapeRoot)
                .getJSONArray("coordinates")
                .getJSONArray(0)
                .getJSONArray(0);
        for (int i = 0; i < points.length(); i++) {
            // Coordinates are read as doubles, so an integer coordinate such as 578707 is
            // accepted as well.
            double px = points.getJSONArray(i).getDouble(0);
            double py = points.getJSONArray(i).getDouble(1);
            PointGeometry cd = new PointGeometry(CreateMapActivity.coordinateSystem, px, py);
            coords.add(cd);
        }
        return coords;
    }

    /**
     * Posts to the UI thread so that callers on any thread can use it.
     */
    private void showToast(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Parses the response form used by services that are not authorized. Any exception is caught
     * and printed, so this never throws. Fields filled before an exception keep their values, and
     * untouched fields stay empty.
     */
    private QueryResult parseQueryResponse(String shape) {
        QueryResult result = new QueryResult();
        try {
            CaseInsensitiveJson response = new CaseInsensitiveJson(new JSONObject(shape));
            String message = response.getStringOrEmpty("message");
            // Compared without regard to case, so "Success" also passes.
            if (!message.equalsIgnoreCase("success")) return result;
            JSONArray data = response.optJSONArray("data");
            if (data == null || data.length() == 0) return result;
            // Only the first row is used; any later rows are ignored.
            JSONObject row = data.getJSONObject(0);
            String shapeRoot = row.getString("SHAPE");
            result.shapeCoords = parseShapeCoordinates(shapeRoot);
            result.attributes = parseRowFields(row);
        } catch (Exception err) {
            err.printStackTrace();
        }
        return result;
    }

    /**
     * The dismissal and the clearing of the field both happen on the UI thread.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.dismissIfShowing();
                    loadingDialog = null;
                }
            });
        }
    }

    /**
     * Copies every column except SHAPE into a record as text. A key ending in _DESC, in any case,
     * overwrites the value stored under its name minus the five-letter suffix. A plain key is
     * written only while that name is still empty. Example: with NAME and NAME_DESC in either
     * order, NAME ends up holding the description.
     */
    private MapRecord parseRowFields(JSONObject row) throws JSONException {
        MapRecord record = new MapRecord();
        Iterator<String> iter = row.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String val = row.getString(key);
            if (key.equals("SHAPE")) continue;
            if (key.toUpperCase().endsWith("_DESC")) record.setValue(key.substring(0, key.length() - 5), val);
            else if (TextUtils.isEmpty(record.getValue(key))) record.setValue(key, val);
        }
        return record;
    }

    public void showPointInfo(HitResult hit) {
        CachedTileLayer  layer = (CachedTileLayer) hit.getLayer();
        String tableId = layer.getModel().getTableName();
        String fieldJson = hit.getFieldJson();
        String recodsJson = hit.getRecordsJson();
        // When field JSON is present, its schema is built into a form keyed by toBmKey(tableId),
        // which is registered and recorded in PointCheckClient.checkedTables. Here the layer's
        // table name serves as both the id and the name. Field JSON that cannot be parsed ends the
        // call with nothing shown.
        if (!TextUtils.isEmpty(fieldJson)) {
            try {
                JSONObject fieldTable = new JSONObject(fieldJson);
                FormPage fm = buildFieldTable(tableId, layer.getModel().getTableName(), fieldTable);
                if (fm != null) {
                    MzLog.logInfo("获取点查小班表结构： " + "成功");
                    FormConfigManager.getInstance().registerForm(fm);
                    PointCheckClient.checkedTables.add(tableId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        }
        QueryResult result = new QueryResult();
        // Authorized services reply with a success flag and a datas array. A false flag leaves the
        // result empty, and any exception ends the call without a toast.
        if (layer.getModel().isAuthService()) {
            try {
                CaseInsensitiveJson resultMsg = new CaseInsensitiveJson(new JSONObject(recodsJson));
                boolean success = resultMsg.optBooleanOrDefault("success", false);
                if (!success) {
                    resultMsg.getStringOrEmpty("errorMsg");
                }
                else {
                    JSONArray dataRecords = resultMsg.optJSONArray("datas");
                    JSONObject row;
                    if (dataRecords != null && dataRecords.length() != 0) {
                        row = dataRecords.getJSONObject(0);
                        result.shapeCoords=parseShapeCoordinates( row.getString("SHAPE"));
                        result.attributes = parseRowFields(row);
                    }
                }

            } catch (Exception err) {
                err.printStackTrace();
                return ;
            }
        }
        else {
            // parseQueryResponse never throws, so this path always reaches the dismissal and the
            // empty check.
            result = parseQueryResponse(recodsJson);
        }

        // dismiss loading
        dismissLoading();
        // When there are no outline points and no attributes, only a toast is shown.
        if (result.isEmpty()) {
            showToast("未获取到点查数据。");
            return;
        }
        highlightShape(result);
        if (result.attributes != null) {
            // get field information cached already
            FormPage fm = FormConfigManager.getInstance().findForm(FormConfigManager.toBmKey(tableId));
            // The form comes from a schema registered in this call or an earlier one. Without it
            // no popup appears, though the outline drawn above stays on the map.
            if (fm == null) return;
            FormQueryGroup group = new FormQueryGroup(fm, result.attributes);
            // show popup window
            if (popup == null || !popup.isShowing()) {
                PopupLayout layout = calculatePopupLayout(activity);
                popup = new PointQueryPopup(activity, layout.width, layout.maxHeight);
                View anchor = activity.findCoordinateView();
                if (anchor != null) {
                    popup.showAt(anchor, layout.offsetX, layout.offsetY);
                    popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            MapControl mapControl = activity.getMapControl();
                            mapControl.getGeoMap().clearSelection(); // 清除选择状态
                            mapControl.getGeoMap().submitRender();
                        }
                    });
                }
            }
            popup.bindData(group);//设置表单内容
        }
    }

    /**
     * Converts dp values into pixels using the screen density and the measured size of the main
     * content. Measured sizes are 0 before layout, so with setting 2 the height then falls back to
     * the 280 dp floor.
     */
    private PopupLayout calculatePopupLayout(BaseMainActivity activity) {
        PopupLayout layout = new PopupLayout();
        layout.offsetY = 0;
        // With the AppScreenOrientation setting at 2, which is also its default, the height is the
        // content height minus a reserved strip, and never less than 280 dp. Example: with both
        // flags on and density 2, left = 56+56+66+36+72 = 286 dp = 572 px, so 1600 px of content
        // yields 1028 px.
        if (MapSettings.getInstanceNoContext().getIntSetting("AppScreenOrientation", 2) == 2) {
            float density = activity.getResources().getDisplayMetrics().density;
            View mainContent = activity.findViewById(R.id.fl_main_content_main_activity);
            // 预留高度(dp)
            int left = 56;
            if (APPConfiguration.MainPager.isShowTrackButton) left += 56;// 多了轨迹点
            if (APPConfiguration.MainPager.isShowCreateButton) left += 36 + 30;// 多了新建按钮
            left += 36;
            left += 16 + 48 + 8;
            layout.maxHeight = (int) Math.max(280 * density, mainContent.getMeasuredHeight() - left * density);
            layout.width = (int) (activity.getResources().getDimension(R.dimen.pq_popu_window_width));
            layout.offsetX = (int) (12 * density);
        } else {
            // Otherwise the height is half the content. Content narrower than 500 dp gets a
            // centered popup 120 dp narrower than it; for example, 800 px at density 2 gives a
            // width of 560 and an offsetX of 120. Wider content uses the fixed dimension, a 12 dp
            // inset and a 60 dp downward offset.
            float density = activity.getResources().getDisplayMetrics().density;
            float toolbtnHeight = 60.0f * density;
            View mainContent = activity.findViewById(R.id.fl_main_content_main_activity);
            int height = mainContent.getMeasuredHeight();
            int width = mainContent.getMeasuredWidth();
            layout.maxHeight = height / 2;
            if (width < 500 * density) {
                layout.width = (int) (width - 2.0f * toolbtnHeight);
                layout.offsetX = (width - layout.width) / 2;
            } else {
                layout.width = (int) (activity.getResources().getDimension(R.dimen.pq_popu_window_width));
                layout.offsetX = (int) (12 * density);
                layout.offsetY = (int) toolbtnHeight;
            }
        }
        return layout;
    }

    /**
     * Clears the map selection, adds an overlay through the points, and requests a redraw. An
     * overlay is added even when the point list is empty.
     */
    private void highlightShape(QueryResult result) {
        if (result.shapeCoords != null) {
            MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
            mapControl.getGeoMap().clearSelection(); // 清除选择状态
            ShapeOverlay track = new ShapeOverlay(mapControl);
            track.setPoints(result.shapeCoords);
            mapControl.getGeoMap().addOverlay(track, mapControl);
            mapControl.getGeoMap().submitRender();
        }
    }

    /**
     * Builds a one-section form from a schema response, and returns null when there is no data
     * array. It sorts the visible columns by getWidth in ascending order. Each column becomes a
     * cell made from toString() and getLabel(), with getIndex() as its decimals.
     */
    public static FormPage buildFieldTable(String tableId, String tableName, JSONObject fields) {
        CaseInsensitiveJson ret = new CaseInsensitiveJson(fields);
        JSONArray schema = ret.optJSONArray("data");
        if (schema == null) return null;
        List<ColumnInfo> list = parseFieldList(schema);
        Collections.sort(list, new Comparator<ColumnInfo>() {
            @Override
            public int compare(ColumnInfo o1, ColumnInfo o2) {
                return o1.getWidth() - o2.getWidth();
            }
        });
        List<FormCell> cells = new ArrayList<>();
        for (ColumnInfo col : list) {
            FormCell c = new FormCell(0, col.toString(), col.getLabel());
            c.setDecimals(col.getIndex());
            cells.add(c);
        }
        FormPage page = new FormPage(FormConfigManager.toBmKey(tableId), tableName);
        page.addSection(new FormModel(cells));
        return page;
    }

    /**
     * Keeps only fields whose trimmed S_CANSHOW is 是. Decimal digits are read only for DOUBLE
     * types, compared without case, and are 0 otherwise. A missing S_DATATYPE counts as TEXT. A
     * JSON error stops the loop and returns the fields gathered so far.
     */
    private static List<ColumnInfo> parseFieldList(JSONArray records) {
        List<ColumnInfo> list = new ArrayList<>();
        if (records == null) return list;
        try {
            int len = records.length();
            for (int i = 0; i < len; i++) {
                CaseInsensitiveJson field = new CaseInsensitiveJson(records.getJSONObject(i));
                String canshow = field.getStringOrEmpty("S_CANSHOW");
                String name = field.getStringOrEmpty("S_FIELDNAME");
                String alias = field.getStringOrEmpty("S_FIELDALIASNAME");
                int width = field.optInt("I_FIELDID");

                int decimals = 0;// 字段小数位
                String type = field.optString("S_DATATYPE", "TEXT");
                if ("DOUBLE".equalsIgnoreCase(type)) {
                    decimals = field.optIntOrDefault("i_decimaldigits", 0);
                }
                if (canshow.trim().equals("是")) {
                    list.add(new ColumnInfo(width, name, alias, decimals));
                }
            }
        } catch (JSONException err) {
            err.printStackTrace();
        }
        return list;
    }

    /**
     * When the popup was anchored, dismissing it triggers the listener from showPointInfo, which
     * clears the map selection.
     */
    public void dismissPopup() {
        if (popup != null && popup.isShowing()) popup.dismiss();
    }
}
