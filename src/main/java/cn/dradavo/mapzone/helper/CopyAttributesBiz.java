/*
 * Copies attribute values from one selected map feature onto another feature in the same layer.
 * `copy` stores a `FeatureRef` (layer table name plus feature id) for the single selected hit.
 * `paste` checks that something was copied, that its layer is not data-locked and that exactly one
 * target is selected, then opens a field picker. On confirm, the callback reads the selection
 * again and writes the chosen fields from the source row to the target row, saves it and
 * re-renders the map. The chosen fields are remembered per database and layer in SharedPreferences
 * and pre-checked next time, while `copiedFeature` and `copyDialog` persist across calls until
 * `reset`.
 */
package cn.dradavo.mapzone.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.fragment.SelectCopyFieldsFragment;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.LayerConfig;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import app.layer.render.FeatureLayer;
import app.layer.render.Selectable;
import app.layer.render.HitResult;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class CopyAttributesBiz {

    /**
     * Constructor context, used by `applyFields`, the preference helpers and the lock dialog;
     * `applyFields` casts it to `BaseMainActivity`, so it must be that activity.
     */
    private Context context;

    /**
     * When non-null and non-empty, the picker is built with these items; null or empty falls back
     * to the default picker.
     */
    private List<FieldDefinition> fieldFilters;

    public CopyAttributesBiz(Context context) {
        this.context = context;
    }

    /**
     * 进行粘帖操作。
     */
    public void paste(Context context, MapControl mapControl) {
        // 1.判断是否可以粘帖。
        // 1.1 是否已经复制图形。
        if (copiedFeature == null) {
            showInfoDialog(context, "请先复制一个图形，再进行粘贴操作。");
            return;
        }
        //图层是否锁定
        if (checkLayerLocked(copiedFeature.getLayerName())) {
            // A locked layer has already shown its message inside `checkLayerLocked`, so this
            // returns silently.
            return;
        }
        // 1.2 选中的图形是否不止一个。
        FeatureRef featureRef = resolveSingleSelection(context, mapControl);
        // 2.进行粘帖
        pasteTo(context, featureRef);
    }

    /**
     * 进行复制操作。
     */
    public void copy(Context context, MapControl mapControl) {
        MzLog.logDebug("CopyAttributesBiz，执行copy：复制当前选中要素的属性");
        // 1. 解析选中的图形。
        List<HitResult> hitResults = getSelectedFeatures(mapControl);
        // With zero hits only a prompt is shown, and any earlier copy stays in place.
        if (hitResults == null || hitResults.size() <= 0) {
            showInfoDialog(context, "请选择要复制的图形");
            return;
        }
        // 2. 进行复制。
        if (hitResults.size() == 1) {
            // 2.1 复制单个图形。
            FeatureRef featureRef = toFeatureRef(hitResults.get(0));
            // Replaces any earlier copy; a hit on a non-`FeatureLayer` stores null, which a later
            // paste treats as nothing copied.
            setCopiedFeature(featureRef);
            showToast(context, "复制成功");
        } else {
            // 2.2 复制多个图形。
            handleMultipleSelection(hitResults);
        }
    }

    /**
     * Source of every paste; it is cleared only by `reset`, so one copy can be pasted onto several
     * targets in turn.
     */
    private FeatureRef copiedFeature;

    /**
     * 设置复制的图形
     *
     * @param copiedFeature 复制图形
     */
    private void setCopiedFeature(FeatureRef copiedFeature) {
        this.copiedFeature = copiedFeature;
    }

    /**
     * 显示吐司
     */
    private void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Last field picker created; `showFieldPicker` checks it to avoid opening a second one, and
     * `closeDialog` drops it.
     */
    private SelectCopyFieldsFragment copyDialog;

    /**
     * 粘贴到指定的图形。
     */
    private void pasteTo(Context context, FeatureRef featureRef) {
        MzLog.logDebug("CopyAttributesBiz，执行paste：将复制要素的属性粘贴到选中的要素");
        // 判断要粘帖的图形不为空。
        if (featureRef == null ) {
            // A null target means `resolveSingleSelection` already explained the problem, or the
            // hit was not on a `FeatureLayer`.
            return;
        }
        // 判断要粘贴的图形与复制的图形为同一图层。
        if (copiedFeature != null) {
            // Layer names compare case-insensitively, so "ROAD" and "road" count as the same
            // layer.
            if (!copiedFeature.getLayerName().equalsIgnoreCase(featureRef.getLayerName())) {
                showInfoDialog(context, "粘贴的图形和复制的图形不是同一图层，不能执行粘贴操作");
                return;
            }
        } else {
            return;
        }
        // 判断不是同一个图形。

        if (copiedFeature.equals(featureRef)) {
            // The layers already match here, so the id-only `equals` means this is literally the
            // source feature.
            showInfoDialog(context, "粘贴的图形和复制的图形为同一图形，不能执行粘贴操作");
            return;
        }
        PasteFieldsCallback callBack = new PasteFieldsCallback() {
            @Override
            public void onFieldsSelected(List<String> fieldNames) {
                // Runs after the picker confirms; the selection is resolved again because it may
                // have changed while the dialog was open.
                if (fieldNames != null && fieldNames.size() > 0) {
                    // 解析选中的图形。
                    FeatureRef featureRef = resolveSingleSelection((BaseMainActivity) context, ((BaseMainActivity) context).getMapControl());

                    // `applyFields` repeats the layer and identity checks against this fresh
                    // target.
                    applyFields(copiedFeature, featureRef, fieldNames);
                } else {
                    showInfoDialog(context, "请选择粘贴的字段。");
                }
            }
        };

        showFieldPicker(context, callBack);
    }

    /**
     * 检查图层是否锁定
     */
    private boolean checkLayerLocked(String layerName) {
        TableDefinition tableDefinition = DataManager.getInstance().getLayerByName(layerName);
        LayerConfig layerConfig = tableDefinition == null ? null : tableDefinition.getTableInfo();
        // A layer counts as locked when its config has a non-empty `dataLock` other than "0"; a
        // missing table or config counts as unlocked.
        if (layerConfig != null && !TextUtils.isEmpty(layerConfig.getDataLock()) && !layerConfig.getDataLock().equals("0")) {
            // The message shows the layer's display label from the geo map, not its table name.
            String currentLayerName = MapzoneApplication.getInstance().getGeoMap().findDataLayerByLabel(layerName).getLabel();
            DialogUtils.getInstance().showMessageWithTitle(context, MapSourceConfig.appName, "“" + currentLayerName + "”图层被锁定，无法编辑");
            return true;
        }
        return false;
    }

    /**
     * 应用复制后要素的字段。
     */
    private void applyFields(FeatureRef copiedFeature, FeatureRef featureRef, List<String> fields) {
        if (featureRef == null) {
            return;
        }
        // 判断要粘贴的图形与复制的图形为同一图层。
        if (!copiedFeature.getLayerName().equalsIgnoreCase(featureRef.getLayerName())) {
            showInfoDialog(context, "粘贴的图形和复制的图形不是同一图层，不能执行粘贴操作");
            return;
        }
        // 判断不是同一个图形。
        if (copiedFeature.equals(featureRef)) {
            showInfoDialog(context, "粘贴的图形和复制的图形为同一图形，不能执行粘贴操作");
            return;
        }

        // 保存复制任务的字段。
        saveFieldList(featureRef.getLayerName(), fields);
        // 应用字段。
        DataRow copied = copiedFeature.getTable();
        DataRow pasted = featureRef.getTable();
        // `getTable` queries once and caches; if either row is missing nothing is written,
        // although the field list was already saved above.
        if (copied == null || pasted == null) {
            return;
        }
        // Values go across as strings: `getString` on the source feeds `setValue` on the target,
        // field by field.
        for (String field : fields) {
            String value = copied.getString(field);
            pasted.setValue(field, value);
        }
        // A single save after all fields are set, then `submitRender` redraws so the new
        // attributes appear.
        pasted.save();
        ((BaseMainActivity) context).getMapControl().getGeoMap().submitRender();
        showToast(context, "粘贴成功");
    }

    /**
     * 保存复制图层的字段。
     */
    private void saveFieldList(String layerName, List<String> fields) {
        String prefKey = buildPrefKey(layerName);
        SharedPreferences prefs = context.getSharedPreferences("CopyFields", Context.MODE_PRIVATE);
        // Stored in the "CopyFields" file under the database-and-layer key; `commit` writes
        // synchronously.
        prefs.edit().putString(prefKey, joinFieldList(fields)).commit();
    }

    /**
     * 将图层的字段使用英文逗号连接起来。
     */
    private String joinFieldList(List<String> fields) {
        // For example ["NAME","AREA"] becomes "NAME,AREA", the same comma that `parseFieldList`
        // splits on.
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < fields.size(); i++) {
            if (i != 0) {
                result.append(",");
            }
            result.append(fields.get(i));
        }
        return result.toString();
    }

    /**
     * 显示选择字段的对话框。
     */
    private void showFieldPicker(Context context, PasteFieldsCallback callBack) {
        // A dialog that exists and is resumed counts as already showing.
        if (copyDialog != null && copyDialog.isResumed()) {
            // 说明已经打开
            return;
        }
        // Pre-checked fields come from the list last saved for this database and layer, and are
        // empty if none was saved.
        List<String> checkFields = loadSavedFields(copiedFeature);
        if (fieldFilters == null) {
            copyDialog = SelectCopyFieldsFragment.newInstance(checkFields, copiedFeature, callBack);
        } else if (fieldFilters != null && fieldFilters.size() > 0) {
            copyDialog = SelectCopyFieldsFragment.newInstanceWithItems(checkFields, copiedFeature, callBack, fieldFilters);
        } else {
            copyDialog = SelectCopyFieldsFragment.newInstance(checkFields, copiedFeature, callBack);
        }
        // The context must be a `FragmentActivity` for `show`.
        copyDialog.show((FragmentActivity) context);
    }

    /**
     * 加载指定feature复制的字段。
     */
    private List<String> loadSavedFields(FeatureRef featureRef) {
        String prefKey = buildPrefKey(featureRef.getLayerName());
        SharedPreferences prefs = context.getSharedPreferences("CopyFields", Context.MODE_PRIVATE);
        // A missing key returns the empty default, which parses to an empty list.
        String trim = prefs.getString(prefKey, "");
        return parseFieldList(trim);
    }

    /**
     * 将逗号分隔的字段字符串拆分成列表。
     */
    private List<String> parseFieldList(String fieldNames) {
        List<String> result = new ArrayList<String>();
        if (!TextUtils.isEmpty(fieldNames)) {
            // `split` drops trailing empty pieces, so "A,B," gives [A, B], while "A,,B" keeps an
            // empty name in the middle.
            String[] values = fieldNames.split(",");
            for (String value : values) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * 关闭对话框。
     */
    public void closeDialog() {
        if (copyDialog != null) {
            // Only a resumed dialog is closed, but the reference is always dropped so the next
            // picker is built new.
            if (copyDialog.isResumed()) {
                copyDialog.close();
            }
            copyDialog = null;
        }
    }

    /**
     * 是否正在显示对话框。
     */
    public boolean isDialogShowing() {
        return copyDialog != null && !copyDialog.isResumed();
    }

    /**
     * 构造SharedPreference的Key。
     */
    private String buildPrefKey(String layerName) {
        // For example database "survey" and layer "ROAD" give "survey-ROAD"; case matters here,
        // unlike the layer comparisons.
        return DataManager.getInstance().getDbName() + "-" + layerName;
    }

    /**
     * 处理多个图形的复制，暂未实现。
     */
    private void handleMultipleSelection(List<HitResult> hitResults) {
    }

    private FeatureRef toFeatureRef(HitResult hitResult) {
        Selectable selectable = hitResult.getLayer();
        // Only `FeatureLayer` hits become refs, named by their dataset's table name; other
        // selectable layers give null.
        if (selectable instanceof FeatureLayer) {
            String layerName = ((FeatureLayer) selectable).getDataset().getTableName();
            return new FeatureRef(layerName, hitResult.getId());
        }
        return null;
    }

    /**
     * 解析选中的多个图形。
     */
    private List<HitResult> getSelectedFeatures(MapControl mapControl) {
        List<HitResult> hitResults = mapControl.getGeoMap().findHitResults(0);
        return hitResults;
    }

    /**
     * 解析选中的单个图形。
     */
    private FeatureRef resolveSingleSelection(Context context, MapControl mapControl) {
        // Exactly one hit yields its ref; no hits or several hits show a message and return null.
        List<HitResult> hitResults = getSelectedFeatures(mapControl);
        if (hitResults == null || hitResults.size() <= 0) {
            showInfoDialog(context, "请先选择一个粘贴图形，再进行粘贴操作。");

            return null;
        } else if (hitResults.size() == 1) {

            return toFeatureRef(hitResults.get(0));
        } else {
            showInfoDialog(context, "选择多个图形，无法进行粘贴操作。");
            return null;
        }
    }

    /**
     * 显示信息对话框。
     */
    private void showInfoDialog(Context context, String message) {
        String userId = MapSettings.getInstanceNoContext().getUserId();
        // Passes the current user id from `MapSettings` together with the message.
        DialogUtils.getInstance().showSingleButtonDialog(context, userId, message);
    }

    /**
     * Forgets the copied feature and closes the picker, so a later paste asks for a new copy.
     */
    public void reset() {
        this.copiedFeature = null;
        closeDialog();
    }

    /**
     * Receives the picked field names; the paste callback treats null or empty as no choice.
     */
    public interface PasteFieldsCallback {
        /**
         * 当选择了复制字段时调用。
         */
        void onFieldsSelected(List<String> fieldNames);
    }

    /**
     * 记录复制时的图层和图形编号
     */
    public static class FeatureRef {
        /**
         * 图层
         */
        private String layerName;
        /**
         * 图形
         */
        private String featureId;

        public FeatureRef(String layerName, String featureId) {
            this.layerName = layerName;
            this.featureId = featureId;
        }

        public String getFeatureId() {
            return featureId;
        }

        /**
         * Filled lazily by `getTable` and kept for the life of this ref, so repeated reads reuse
         * one row object.
         */
        private DataRow cachedTable;

        /**
         * 获取图形对应的数据对象。
         */
        public DataRow getTable() {
            if (cachedTable == null) {
                TableDefinition tableDefinition = DataManager.getInstance().findLayer(layerName);
                // For example uid field "FID" and id "42" give the clause FID='42'.
                String where = tableDefinition.getUidField() + "='" + featureId + "'";
                DataRowSet rowSet = tableDefinition.queryWhere("*", where);
                // Only a found row is cached; an empty result returns null and the next call
                // queries again.
                if (rowSet != null && rowSet.getRowCount() > 0) {
                    this.cachedTable = rowSet.getRow(0);
                }
            }
            return this.cachedTable;
        }

        /**
         * 判断两个FeatureRef是否一致。
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof FeatureRef) {
                // Only the feature id is compared, case-insensitively, and the layer name is
                // ignored, so callers check layers separately as `pasteTo` and `applyFields` do.
                return ((FeatureRef) o).getFeatureId().equalsIgnoreCase(this.getFeatureId());
            }
            return false;
        }

        public String getLayerName() {
            return layerName;
        }
    }
}
