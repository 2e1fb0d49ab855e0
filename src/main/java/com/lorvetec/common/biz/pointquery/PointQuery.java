/*
 * Queries map layers at a point on a background thread and turns the first hit, or every hit, into
 * a Feature carrying a read-only form page, then shows a feature in a popup. queryLayers sorts the
 * layers, shows a blocking dialog and runs queryLayer on each one in turn. queryLayer fetches the
 * feature and reuses a cached form page or builds one from the layer's field metadata. The worker
 * thread and queryLayer share lastError, so the loop reads the error of the layer queried last.
 * Results and errors reach the listener on the UI thread when the context is an Activity;
 * showPopup sizes and binds a PointQueryPopup.
 */
package com.lorvetec.common.biz.pointquery;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.lorvetec.common.biz.model.ControlFactory;
import com.lorvetec.common.biz.model.Feature;
import com.lorvetec.common.biz.model.FeatureBase;
import com.lorvetec.common.biz.model.FieldInfo;
import com.lorvetec.common.biz.model.LayerQuery;
import com.lorvetec.common.biz.model.ResultListener;
import com.lorvetec.common.biz.request.ApiRequest;
import com.lorvetec.common.biz.request.ExtentQueryRequest;
import com.lorvetec.common.biz.request.LayerMetadataRequest;
import com.lorvetec.common.biz.request.PointQueryRequest;
import com.lorvetec.common.data.FormConfigManager;
import com.lorvetec.common.binding.ViewState;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.FormModel;
import com.lorvetec.common.model.FormPage;
import com.lorvetec.common.model.ListCell;
import com.lorvetec.common.model.ScaleLevel;
import com.lorvetec.common.view.BlockingProgressDialog;
import com.calvira.dradavo.base.model.AdjunctFileInfo;
import com.calvira.dradavo.base.model.AdjunctModel;
import com.calvira.dradavo.util.ListUtils;
import com.calvira.dradavo.util.MzLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * 点查
 */
public class PointQuery {

	/**
	 * Must be an Activity for results and errors to be delivered on the UI thread and for
	 * showPopup to display anything.
	 */
	private final Context context;

    /**
     * Comma-delimited with a leading and trailing comma, so isIgnoredField matches whole names
     * only. For example, "PK_UID" is searched as ",PK_UID," and found, while "UID" is searched as
     * ",UID," and not found; any replacement value must keep the commas at both ends.
     */
    public String ignoredFields = ",PK_UID,MZGUID,JOINID,EXTBLOB,GEOMETRY,MZAREA,MZLENGTH,";

    public PointQuery(final Context context) {
        this(context, "");
    }

    public PointQuery(final Context context, String resourceDirectory) {
        this.context = context;
        cacheDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath() + File.separator;
        cacheDir = null;
        if (TextUtils.isEmpty(resourceDirectory)) {
            return;
        }

        if (resourceDirectory.endsWith("\\") || resourceDirectory.endsWith("/")) {
        } else {
            resourceDirectory += "/";
        }
    }

    public void queryLayers(final String url, final List<LayerQuery> layers, final ResultListener listener,
            final double scale) {
        // Without queryAll the loop stops at the first layer that yields a feature.
        queryLayers(url, layers, listener, scale, false);
    }

    /**
     * 底图点查，获取字段别名、字典、控件
     *
     * @param url    服务URL
     * @param layers 底图图层
     */
    public void queryLayers(final String url, final List<LayerQuery> layers, final ResultListener listener,
            final double scale, final boolean queryAll) {
        // This path runs before any dialog is created, which is why deliverError checks
        // loadingDialog for null.
        if (ListUtils.isEmpty(layers)) {
            deliverError(listener, "\u6ca1\u6709\u83b7\u53d6\u5230\u70b9\u67e5\u56fe\u5c42\u3002");
            return;
        }

        Collections.sort(layers, new Comparator<LayerQuery>() {
            @Override
            public int compare(LayerQuery lhs, LayerQuery rhs) {
                // Sorts by status in descending order, so higher-status layers are queried first
                // and, when queryAll is false, decide which single feature is returned.
                return Integer.compare(rhs.getStatus(), lhs.getStatus());
            }
        });

        // The dialog is dismissed only by deliverResults or deliverError, and only when the
        // context is an Activity.
        loadingDialog = new BlockingProgressDialog(context, "\u70b9\u67e5\u4e2d");
        loadingDialog.show();

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                final List<Feature> results = new ArrayList<Feature>();
                lastError = "";
                for (LayerQuery layer : layers) {
                    layer.scaleExtent(scale);
                    Feature result = queryLayer(url, layer, listener);
                    if (result == null) {
                        continue;
                    }
                    results.add(result);

                    // stop after the first hit unless all layers are requested
                    if (!queryAll) {
                        break;
                    }
                }

                // queryLayer clears lastError at its start, so only the last queried layer's error
                // counts. For example, if layer A fails and layer B is incomplete, lastError ends
                // up empty and an empty result list is delivered rather than an error.
                if (!ListUtils.isEmpty(results) || TextUtils.isEmpty(lastError)) {
                    deliverResults(results, listener);
                } else {
                    deliverError(listener, lastError);
                }
            }
        });
    }

    /**
     * Lazily built by getHttpClient and shared by every request from this instance.
     */
    private OkHttpClient httpClient;
    private BlockingProgressDialog loadingDialog;

    /**
     * Written by queryLayer on the worker thread and read by the loop in queryLayers after each
     * call.
     */
    private String lastError;
    /**
     * Passed to both feature request types.
     */
    private String cacheDir;

    /**
     * 点查一个图层
     */
    private Feature queryLayer(final String url, final LayerQuery layer, final ResultListener listener) {
        // Cleared so that skipped, incomplete or detached layers count as misses rather than
        // failures.
        lastError = "";
        if (layer.isIncomplete()) {
            return null;
        }

        String layerName = layer.getServerUrl();
        String geotype = layer.getGeometryType();
        String tableID = layer.getTableId();
        String layerID = layer.getLayerId();
        String layerAlias = layer.getLayerName();
        String extent = layer.getQueryParams();

        final Feature info;
        // Polygon layers, matched ignoring case, use a point request; every other geometry type
        // uses an extent request.
        if (geotype.equalsIgnoreCase("Polygon")) {
            ApiRequest<Feature> getFeature = new PointQueryRequest(url, cacheDir, layerName, tableID, layerID, extent);
            getFeature.setClient(getHttpClient());
            info = getFeature.execute();
            lastError = getFeature.getErrorMessage();
        } else {
            ApiRequest<Feature> getFeature = new ExtentQueryRequest(url, cacheDir, layerName, tableID, layerID, extent);
            info = getFeature.execute();
            getFeature.setClient(getHttpClient());
            lastError = getFeature.getErrorMessage();
        }

        // A null feature is a failure: the request's error is prefixed with the layer's text,
        // logged, and left in lastError for queryLayers.
        if (info == null) {
            lastError = "\u70b9\u67e5\u5931\u8d25\u3010" + layer.toString() + "\u3011\uff1a" + lastError;
            MzLog.logInfo(lastError);
            return null;
        }

        // A detached feature is treated as no hit with no error.
        if (info.isDetached()) {
            lastError = "";
            return null;
        }

        // Forms are cached in FormConfigManager under the table id plus "_POINT" (for example,
        // "T1" becomes "T1_POINT"), so the metadata request runs only when no form is cached yet.
        FormPage form = FormConfigManager.getInstance().findForm(pointLayerName(tableID));

        if (form == null) {
            ApiRequest<List<FieldInfo>> meta = new LayerMetadataRequest(url, layerName, tableID, layerID);
            meta.setClient(getHttpClient());
            List<FieldInfo> fields = meta.execute();
            lastError = meta.getErrorMessage();
            if (fields == null) {
                lastError = "\u83b7\u53d6\u8868\u7ed3\u6784\u5931\u8d25\uff1a" + layer.toString() + "\n" + lastError;
                MzLog.logInfo(lastError);
                return null;
            }
            form = buildLayerConfig(tableID, layerAlias, fields);
            FormConfigManager.getInstance().putForm(pointLayerName(tableID), form);
            // The raw field list is kept on the page as its tag.
            form.setTag(fields);
        }

        // Adds cells to the form for any attachment field of this feature that the form does not
        // already list.
        addAttachmentFields(info.getAttributes().getAdjunctModel(), form);

        // The form page is stored as the feature's geometry; PointQueryPopup.bindInfo later reads
        // its first section from there.
        info.setGeometry(form);
        info.setQuery(layer);

        return info;
    }

    private void deliverResults(final List<Feature> results, final ResultListener listener) {
        // On an Activity the dialog is dismissed before the listener runs. Otherwise the listener
        // is called on the worker thread and the dialog is left showing.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.dismiss();
                    listener.onResults(results);
                }
            });
        } else {
            listener.onResults(results);
        }
    }

    private void deliverError(final ResultListener listener, final String message) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    // A toast with the message is shown only when the listener reports that it did
                    // not handle the error.
                    if (!listener.handleError(-1, message)) {
                        Toast.makeText(context, "\u70b9\u67e5\u5931\u8d25\uff1a" + message, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            listener.handleError(-1, message);
        }
    }

    /**
     * 去除忽略的字段和附件字段
     *
     * @param layerName  要素名
     * @param layerAlias 要素别名
     * @param fieldInfos 表结构
     * @return 表单页
     */
    private FormPage buildLayerConfig(final String layerName, final String layerAlias, final List<FieldInfo> fieldInfos) {
        // Builds one section of cells. Only fields whose include flag equals the fixed marker
        // string are kept, and attachment and ignored fields are skipped. Fields sharing a group
        // key collapse into the cell of the first such field: with A (group G, order 2), B (group
        // G, order 1) and C (no group), A becomes a type 15 cell with options [B, A], B is skipped
        // and C follows. Attachment fields are appended last as type 18 cells.
        FormPage page = new FormPage(1, layerName, layerAlias, 1, 0);

        final List<String> typeFields = new ArrayList<>();
        List<FormCell> pageFields = new ArrayList<>();

        for (FieldInfo field : fieldInfos) {
            if (!field.getIncludeFlag().equals("\u662f")) {
                continue;
            }

            if (isAttachmentField(field)) {
                continue;
            }

            if (isIgnoredField(field)) {
                continue;
            }

            final String typeKey = field.getGroupKey();
            boolean isTypeField = !TextUtils.isEmpty(typeKey);
            if (isTypeField && typeFields.contains(typeKey)) {
                continue;
            }

            int fieldType = toFieldType(field);
            // Type 15 comes only from a key field with a group, or from a group made a choice cell
            // below; its value type is 2, while every other cell gets 1.
            int valueType = fieldType == 15 ? 2 : 1;
            FormCell fieldCell = new FormCell(
                    fieldType,
                    valueType,
                    field.getDisplayName(),
                    "",
                    0,
                    field.getFieldName());
            fieldCell.setMaxLen(field.getMaxLength());
            fieldCell.setDecimals(field.getDecimals());
            applyDateFormat(fieldCell);
            if (fieldCell.isComposite()) {
                fieldCell.setDictionaryKey(field.getFieldName());
            }

            if (isTypeField) {
                List<ListCell> options = buildFieldOptions(fieldInfos, typeKey);
                // A group with only one member has no options, so its cell is replaced by a plain
                // type 5 cell keyed by the field name.
                if (options == null) {
                    fieldCell = new FormCell(5, 1, field.getDisplayName(), "", 0, field.getFieldName());
                    fieldCell.setDictionaryKey(field.getFieldName());
                } else {
                    fieldCell.setType(15);
                    fieldCell.setStyle(2);
                    fieldCell.setTitle(findLayerType(fieldInfos, typeKey));
                    fieldCell.setChildren(options);
                }
                typeFields.add(typeKey);
            }

            // Type 15 cells are moved to the front once the list is non-empty, so the last such
            // cell added ends up first.
            if (fieldCell.getType() == 15 && pageFields.size() > 0) {
                pageFields.add(0, fieldCell);
            } else {
                pageFields.add(fieldCell);
            }
        }

        for (FieldInfo field : fieldInfos) {
            if (!isAttachmentField(field)) {
                continue;
            }
            pageFields.add(new FormCell(18,
                    0,
                    field.getDisplayName(),
                    "",
                    0,
                    field.getFieldName()));
        }

        page.addSection(new FormModel(layerName, layerName, layerAlias, pageFields));
        page.setReadOnly(true);
        return page;

    }

    /**
     * Returns the group key itself as the title, except that a "ZQ" key, matched ignoring case,
     * maps to a fixed title; it returns an empty string when no field has this key.
     */
    private String findLayerType(final List<FieldInfo> fieldInfos, final String typeKey) {
        for (FieldInfo field : fieldInfos) {
            String key = field.getGroupKey();
            if (TextUtils.isEmpty(key) || !typeKey.equals(key)) {
                continue;
            }
            key = field.getGroupKey();
            if (key.equalsIgnoreCase("ZQ")) {
                return "\u4f4d\u7f6e";
            }
            return key;
        }
        return "";
    }

    /**
     * Only types 8, 9 and 10 get date/time formats; other cells are left untouched. The "HH"
     * pattern is the 24-hour field.
     */
    public static final void applyDateFormat(FormCell cell) {
        // The save formats give the stored text; the show formats embed fixed literal characters
        // between the fields.
        switch (cell.getType()) {

            case 8:
                cell.setShowFormat("yyyy\u5e74M\u6708d\u65e5");
                cell.setSaveFormat("yyyy-MM-dd");
                break;
            case 9:
                cell.setShowFormat("HH\u70b9mm\u5206ss\u79d2");
                cell.setSaveFormat("HH:mm:ss");
                break;
            case 10:
                cell.setShowFormat("yyyy\u5e74M\u6708d\u65e5HH\u70b9mm\u5206ss\u79d2");
                cell.setSaveFormat("yyyy-MM-dd HH:mm:ss");
                break;
        }
    }

    /**
     * Key fields map to 5, or to 15 when they have a group key. Date and time types map to 8, 9
     * and 10, which applyDateFormat recognizes. Integer types map to 2 and DOUBLE to 3. STRING and
     * TEXT longer than 300 map to 1, and anything else maps to 0. The data-type match is
     * case-sensitive.
     */
    private static int toFieldType(final FieldInfo field) {
        if (field.isKey()) {
            return TextUtils.isEmpty(field.getGroupKey()) ? 5 : 15;
        }

        final String fieldType;
        switch (fieldType = field.getDataType()) {

            case "DATE_TIME":
                return 10;
            case "DATE":
                return 8;
            case "TIME":
                return 9;

            case "INT":
            case "INT32":
            case "INT64":
            case "SINGLE8":
                return 2;
            case "DOUBLE":
                return 3;
            case "STRING":
            case "TEXT":
                return field.getMaxLength() > 300 ? 1 : 0;
            default:
                return 0;
        }
    }

    /**
     * 属性名+"_POINT"
     */
    private String pointLayerName(String name) {
        return name + "_POINT";
    }

    public static class PopupPosition {
        public int width;
        public int height;
        public int offsetX;
        public int offsetY;

        /**
         * Fills only a zero width or height from the defaults; offsets are never merged.
         */
        public void mergeDefaults(PopupPosition dft) {
            if (this.width == 0) {
                this.width = dft.width;
            }
            if (this.height == 0) {
                this.height = dft.height;
            }
        }
    }

    public void showPopup(FeatureBase featureInfo, View location) {
        // Passes gravity 1, which is not Gravity.NO_GRAVITY, so this path always uses
        // showAtLocation with top-left offsets.
        showPopup(featureInfo, null, null, 1, location);
    }

    private void showPopup(FeatureBase featureInfo, PopupPosition ppPosition, ViewState ppOptions, int gravity,
            View parent) {
        // Returns silently when there is no anchor view or the context is not an Activity.
        if (parent == null) return;

        if (ppOptions == null) {
            ppOptions = createFormOptions();
        }
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;

        featureInfo.getGeometry().setRecordSource(ppOptions);

        PopupPosition dft = computePosition(activity);
        if (ppPosition == null) {
            ppPosition = dft;
        }
        // When no position was given, ppPosition is dft itself and this merge changes nothing.
        ppPosition.mergeDefaults(dft);

        // The popup is built only on the first show and then reused, so its size comes from the
        // first call's position.
        if (popup == null) {
            popup = createPopup(activity, ppPosition);
        }

        if (gravity == Gravity.NO_GRAVITY) {
            popup.showAsDropDown(parent, ppPosition.offsetX, ppPosition.offsetY);
        } else {
            popup.showAtLocation(parent, Gravity.TOP | Gravity.LEFT, ppPosition.offsetX, ppPosition.offsetY);
        }

        popup.bindInfo(featureInfo);
    }

    /**
     * A popup returned by popupFactory, when it is set and the popup is non-null, replaces the
     * default PointQueryPopup.
     */
    private PointQueryPopup createPopup(Activity activity, PopupPosition resetPosition) {
        PointQueryPopup popup = new PointQueryPopup(activity, resetPosition.width, resetPosition.height);
        if (popupFactory != null) {
            PointQueryPopup popup2 = popupFactory.createControl(activity, resetPosition);
            if (popup2 != null) {
                popup = popup2;
            }
        }
        return popup;
    }

    /**
     * getRealMetrics gives the full display size. In landscape at density 2 and 1920x1080: height
     * is max(560, 540) = 560, width is 640 and offsetX is 24. In portrait at density 2 and
     * 720x1280, the width 720 is below 1000, so width is 720 - 128 = 592, offsetX is 64 and
     * offsetY is 24, while height is 1280*3/7 = 548 in integer math. A wider portrait screen gets
     * a width of 320dp and both offsets of 12dp.
     */
    private PopupPosition computePosition(Activity activity) {
        PopupPosition ppPosition = new PopupPosition();
        ppPosition.offsetY = 0;

        DisplayMetrics screen = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(screen);
        int windowWidth = screen.widthPixels;
        int windowHeight = screen.heightPixels;
        if (windowWidth > windowHeight) {
            float density;
            density = activity.getResources().getDisplayMetrics().density;
            ppPosition.height = (int) Math.max(280 * density, windowHeight / 2f);
            ppPosition.width = (int) (320 * density);
            ppPosition.offsetX = (int) (2 * 6 * density);
        } else {
            float density, margins;
            density = activity.getResources().getDisplayMetrics().density;
            margins = 6 * 2 * density;
            ppPosition.height = windowHeight * 3 / 7;
            if (windowWidth < 500 * density) {
                ppPosition.width = (int) (windowWidth - 64 * density);
                ppPosition.offsetX = (windowWidth - ppPosition.width) / 2;
                ppPosition.offsetY = (int) margins;
            } else {
                ppPosition.width = (int) (320 * density);
                ppPosition.offsetY = ppPosition.offsetX = (int) margins;
            }
        }

        return ppPosition;
    }

    /**
     * Sizes are converted from dp to pixels, except the two 14 paddings, which are raw values.
     */
    private ViewState createFormOptions() {
        final Context context = this.context;
        float density = context.getResources().getDisplayMetrics().density;

        ViewState options = new ViewState();
        options.setVisible(false);
        options.setEnabled(false);
        options.setMarginTop((int) (36 * density));
        options.setPaddingLeft(14);
        options.setPaddingTop(14);
        options.setOffsetX((int) (16 * density));

        ScaleLevel parent = new ScaleLevel(
                3,
                (int) (80 * density),
                (int) (60 * density));
        options.setParent(parent);

        return options;
    }

    private PointQueryPopup popup;

    /**
     * Map keys are compared to cell data keys ignoring case. Each missing key is inserted at index
     * 0 with a fixed title, so the inserted cells end up in reverse order of iteration.
     */
    private void addAttachmentFields(AdjunctModel adjunctModel, FormPage form) {
        final Map<String, List<AdjunctFileInfo>> imgFieldMap = adjunctModel.getFileMap();
        if (imgFieldMap == null || imgFieldMap.isEmpty()) {
            return;
        }

        List<FormCell> cells = form.getListCells();
        for (String fieldName : imgFieldMap.keySet()) {
            boolean hasField = false;
            for (FormCell cell : cells) {
                if (fieldName.equalsIgnoreCase(cell.getDataKey())) {
                    hasField = true;
                }
            }

            if (!hasField) {
                cells.add(0, new FormCell(18, 0, "\u9644\u4ef6", "", 0, fieldName));
            }
        }
    }

    private static boolean isAttachmentField(final FieldInfo field) {
        final String fileType;
        if (TextUtils.isEmpty(fileType = field.getFileType())) {
            return false;
        }

        // The file type is matched ignoring case.
        return fileType.toLowerCase().equals("fsimgfile");
    }

    private boolean isIgnoredField(final FieldInfo field) {
        // The field name is upper-cased with Locale.ROOT to match the upper-case list.
        return ignoredFields.contains(",".concat(field.getFieldName().toUpperCase(Locale.ROOT)).concat(","));
    }

    private static List<ListCell> buildFieldOptions(final List<FieldInfo> fieldList, final String optionGroup) {
        final List<FieldInfo> matchList = new ArrayList<>();
        for (FieldInfo field : fieldList) {
            final String group = field.getGroupKey();
            if (TextUtils.isEmpty(group)) {
                continue;
            }
            if (optionGroup.equals(group)) {
                matchList.add(field);
            }
        }

        // Returns null for groups with zero or one member, which buildLayerConfig uses to fall
        // back to a plain cell.
        if (matchList.size() <= 1) {
            return null;
        }

        Collections.sort(matchList,
                new Comparator<FieldInfo>() {
                    @Override
                    public int compare(FieldInfo lhs, FieldInfo rhs) {
                        return lhs.getSortOrder() - rhs.getSortOrder();
                    }
                });
        final List<ListCell> fieldValues = new ArrayList<ListCell>();
        for (FieldInfo field : matchList) {
            // Each option uses the display name as its label and the field name for both other
            // values.
            fieldValues.add(new ListCell(field.getDisplayName(), field.getFieldName(), field.getFieldName()));
        }

        return fieldValues;
    }

    /**
     * Synchronized because requests call it from worker threads. The client uses 10-second
     * connect, read and write timeouts and retries on connection failure.
     */
    public synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();
        }
        return httpClient;
    }

    private ControlFactory popupFactory;

}
