/*
 * Camera screen that captures photos or videos for one feature record, identified by table id and
 * guid, and stores the files with location and watermark data. On each resume it loads a list of
 * label/value choices from one of three sources: a static provider, the registered data listener,
 * or a JSON array in the layer's extra config. The chosen value names the picture and becomes part
 * of the file key. The camera view calls back into cameraListener, which sends photos to savePhoto
 * or a configured watermark path and videos to onVideoRecorded. Both save paths write the file key
 * into the chosen field of the record store when choices exist, then notify every registered
 * capture listener.
 */
package main.com.mapzone_utils_camera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lorvetec.camera.view.MzCameraView;
import com.lorvetec_utils_camera.R;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.LayerConfig;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.base.store.KeyValueStore;
import com.calvira.dradavo.base.store.MapRecordStore;
import com.calvira.dradavo.base.store.RecordStore;
import com.calvira.dradavo.listener.ResultCallback;
import com.calvira.dradavo.util.ListUtils;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;
import com.calvira.dradavo.view.DialogUtils.ClickHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.camera.CameraHelper;
import app.camera.PhotoExporter;
import main.com.mapzone_utils_camera.event.CaptureListener;
import main.com.mapzone_utils_camera.event.ListenerRegistry;
import main.com.mapzone_utils_camera.model.LabelValue;
import main.com.mapzone_utils_camera.model.RecordWrapper;
import main.com.mapzone_utils_camera.model.Storable;
import main.com.mapzone_utils_camera.photo.activity.CameraBaseActivity;
import main.com.mapzone_utils_camera.core.PendingResultHolder;
import main.com.mapzone_utils_camera.core.EventDispatcher;
import main.com.mapzone_utils_camera.core.listener.DataListener;
import main.com.mapzone_utils_camera.core.watermark.WatermarkBuilder;
import main.java.com.mz_map_adjunct.watermark.WatermarkPainter;
import main.java.com.mz_map_adjunct.model.ImageInfo;

import org.json.JSONArray;
import org.json.JSONException;

public class CameraActivity extends CameraBaseActivity {

    /**
     * Static, so every instance shares it; when it returns a non-empty list, that list is used as
     * is and no other source is consulted.
     */
    public static ChoiceProvider choiceProvider;
    /**
     * Control type a field must have to be offered in database photo type mode; the field's
     * control type is lower-cased before the comparison.
     */
    private String imageControlType = "fsimgfile";
    /**
     * Set when configured field names fail validation; while true, initChoices makes no selection
     * and opens no chooser.
     */
    private boolean hasInvalidConfig = false;
    private boolean useDbPhotoType;
    private List<LabelValue> choices = new ArrayList<>();
    /**
     * Null until the user picks a choice or a single choice is auto-selected; while null,
     * getFileKey returns the plain guid and the capture callbacks write to the MZGUID field.
     */
    private LabelValue selectedChoice;
    private MzCameraView cameraView;
    private TextView titleView;

    /**
     * Cached fix for the current capture; cleared after each picture so the next one fetches a
     * fresh location.
     */
    public Location location;
    private Storable cameraConfig;
    private String pictureInfo;

    public interface ChoiceProvider {
        List<LabelValue> getChoices();
    }


    @Override
    protected void readIntentExtras() {
        super.readIntentExtras();
        // Configuration handed over through the pending holder; when non-null, onPictureTaken
        // takes the watermark path instead of calling savePhoto.
        cameraConfig = PendingResultHolder.getInstance().takePending();
    }

    /**
     * 录制视频保存完毕后文件名
     */
    public String getVideoFileName() {
        // Example: with videoName "clip1" the file is "clip1.mp4"; without it the generated
        // picture name gets the same extension.
        if (!TextUtils.isEmpty(videoName)) {
            return videoName + ".mp4";
        }
        return buildPictureName() + ".mp4";
    }

    @Override
    public void onBackPressed() {
        MzLog.logDebug("拍照过程 点击设备返回按钮");
        // The camera view gets the first chance to handle back; the activity only closes when the
        // view reports it cannot go back.
        if (!cameraView.canGoBack()){
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        MzLog.logDebug("进入拍照界面 onCreate");
        setContentView(R.layout.activity_camera);
        // Called here so tableId, guid and the pending config are set before the layer lookup
        // below.
        readIntentExtras();
        // 根据图层配置判断是否使用数据库照片类型
        useDbPhotoType = false;
        TableDefinition table = DataManager.getInstance().getLayerByName(tableId);
        // Stays false when the layer is not found, which makes loadChoicesFromConfig treat every
        // configured entry as a plain label.
        if (table != null){
            LayerConfig tableInfo = table.getTableInfo();
            useDbPhotoType = tableInfo.isUseDbPhoto();
        }
        cameraView = findViewById(R.id.jcameraview);
        cameraView.setContext(this);
        cameraView.setCameraListen(cameraListener);
        mapAdjunct = WatermarkPainter.getInstance();
        mapAdjunct.setContext(this);

        TextView customViewTextView = cameraView.findViewById(R.id.custom_name);
        titleView = cameraView.findViewById(R.id.title);
        // Tapping the title reopens the chooser, so the user can change the choice between
        // captures.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoiceDialog();
            }
        });
    }

    @Override
    protected void onDestroy_try() {
        MzLog.logDebug("离开拍照界面 onDestroy");
    }

    @Override
    protected void onPause_try() {
        MzLog.logDebug("拍照界面 onPause");
        // Capture is stopped on pause and restarted on resume, so the camera is only running while
        // the screen is visible.
        cameraView.stopCapture();
    }

    @Override
    protected void onResume_try() {
        MzLog.logDebug("拍照界面 onResume");
        cameraView.startCapture();

        // Runs on every resume, so choices are reloaded and, when there are several, the chooser
        // is shown again after returning to the screen.
        initChoices();
    }

    /**
     * Resolves where the capture's field value is written: the data listener's store if it gives
     * one, otherwise a wrapper around the cached row for this table and guid. Returns null when
     * neither is available, and callers then skip the record update.
     */
    private RecordStore getPhotoStore() {
        DataListener listener = EventDispatcher.getInstance().getDataListener();
        RecordStore store = null;
        if (listener != null) {
            store = listener.getRecordStore(tableId, guid);
        }
        if (store == null && !TextUtils.isEmpty(tableId) && !TextUtils.isEmpty(guid)) {
            DataRow row = getCachedFeature();
            if (row != null) {
                store = new RecordWrapper(tableId, row);
            }
        }
        return store;
    }

    /**
     * Builds the key stored with the file and written into the chosen field. Example: guid "abc"
     * with choice value "front" yields "abc_front"; with no choice or an empty value it is just
     * "abc".
     */
    private String getFileKey() {
        if (selectedChoice == null) {
            return guid;
        }

        if (TextUtils.isEmpty(selectedChoice.getValue())) {
            return guid;
        }

        return guid + "_" + selectedChoice.getValue();
    }

    /**
     * Uses the first usable source in this order: static provider, then data listener, then layer
     * config. When a listener exists but returns an empty list, the config is not consulted and
     * the result is empty.
     */
    private List<LabelValue> loadChoices() {
        List<LabelValue> options = new ArrayList<>();

        if (choiceProvider != null) {
            List<LabelValue> provided = choiceProvider.getChoices();
            if (provided != null && provided.size() > 0) {
                return provided;
            }
        }

        // Reset only on the non-provider path, so a provider-supplied list leaves any earlier flag
        // value untouched.
        hasInvalidConfig = false;
        DataListener listener = EventDispatcher.getInstance().getDataListener();
        if (listener != null) {
            List<LabelValue> listenerChoices = listener.getChoices(tableId, guid);
            if (!ListUtils.isEmpty(listenerChoices)) {
                options = listenerChoices;
            }
        } else {
            // 框架配置方式获取选项
            options = loadChoicesFromConfig();
        }

        return options;
    }

    /**
     * Parses extraValue as a JSON array of strings. In database photo type mode, an entry becomes
     * an option only if it names a layer field whose control type matches imageControlType, and
     * the option is labelled with the field alias. Entries that fail are collected and reported in
     * a dialog whose button finishes the activity. Outside that mode, each entry is both label and
     * value.
     */
    private List<LabelValue> loadChoicesFromConfig() {
        List<LabelValue> options = new ArrayList<>();
        if (TextUtils.isEmpty(extraValue)) {
            // 没有配置高级配置
            if (useDbPhotoType){
                ClickHandler clickHandler = new ClickHandler() {
                    @Override
                    public void onClickListener_try(View view, Dialog dialog) throws Exception {
                        finish();
                    }
                };
                DialogUtils.showMessageDialogOptional(context, getResources().getString(R.string.app_name),
                        "高级配置不正确，在配置 '使用数据库照片类型' 值为true时，需要配置 '附件自定义值内容设置' 内容。", true,
                        clickHandler);

            }
            return options;
        }

        TableDefinition table = DataManager.getInstance().getLayerByName(tableId);
        if (table == null) {
            return options;
        }

        List<String> usedNames = new ArrayList<>();
        String text = extraValue;
        try {
            JSONArray items = new JSONArray(text);
            for (int i = 0; i < items.length(); i++) {
                String value = items.getString(i);
                // Empty entries are skipped rather than reported.
                if (TextUtils.isEmpty(value)) {
                    continue;
                }

                if(useDbPhotoType){
                    FieldDefinition field = table.getField(value);
                    if (field != null && !TextUtils.isEmpty(field.controlType) && field.controlType.toLowerCase().equals(imageControlType)) {
                        options.add(new LabelValue(field.aliasName, value));
                    }else{
                        usedNames.add(value);
                    }
                }else{
                    options.add(new LabelValue(value, value));
                }
            }
        } catch (JSONException e) {
            // On malformed JSON, the options parsed before the error are kept and returned.
            e.printStackTrace();
        }

        if (!ListUtils.isEmpty(usedNames)) {
            // Marks the config as invalid so initChoices leaves the choice unset while the error
            // dialog is showing.
            hasInvalidConfig = true;
            ClickHandler clickHandler = new ClickHandler() {
                @Override
                public void onClickListener_try(View view, Dialog dialog) throws Exception {
                    finish();
                }
            };
            DialogUtils.showMessageDialogOptional(context, getResources().getString(R.string.app_name), "高级配置中 '附件自定义值内容设置' 中的内容 "
                    + ListUtils.join(usedNames, ",")
                    + " 存在错误，无法选择类型,请检查字段名称是否正确以及字段的s_controltype是否配置为FsImgFile后再进行拍照。", true,
                    clickHandler);
        }
        return options;
    }

    /**
     * Directory for recorded video: the explicit videoDir when given, else one that settings
     * derive from guid and table id. getOutputPath appends the file name to it with no separator
     * in between.
     */
    private String getPictureName() {
        if (!TextUtils.isEmpty(videoDir)) {
            return videoDir;
        }
        return MapSettings.getInstanceNoContext().getVideoDir(guid, tableId);
    }
    /**
     * Watermark settings for PhotoExporter, taken from the data listener when it supplies them,
     * otherwise copied from the layer's watermark configuration. Returns null when tableId is
     * empty, the layer is missing or the layer has no config.
     */
    private ImageInfo buildPhotoSettings() {
        if (TextUtils.isEmpty(tableId)) {
            return null;
        }
        DataListener listener = EventDispatcher.getInstance().getDataListener();
        ImageInfo info = null;
        if (listener != null) {
            info = listener.getImageInfo(tableId, guid);
        }

        if (info == null) {
            TableDefinition table = DataManager.getInstance().getLayerByName(tableId);
            if (table == null) {
                return null;
            }
            LayerConfig config = table.getTableInfo();
            if (config != null) {
                info = new ImageInfo();
                info.setValid(config.isWatermarkEnabled());
                info.setName(config.getWatermarkPosition());
                info.setRemark(config.getWatermarkField());
                info.setDescription(config.getFontSize());
                info.setAddress(config.getFontColor());
                info.setDate(config.getFontOpacity());
                info.setUrl(config.getBackgroundOpacity());
                info.setTime(config.getBackgroundColor());
            }
        }
        return info;
    }

    /**
     * A single choice is applied directly and several open the chooser; with no choices or an
     * invalid config, selectedChoice stays as it was.
     */
    private void initChoices() {
        choices = loadChoices();
        if (ListUtils.isEmpty(choices) || hasInvalidConfig) {
            return;
        }
        if (choices.size() > 1) {
            showChoiceDialog();
        } else {
            selectChoice(choices.get(0));
        }
    }

    private WatermarkPainter mapAdjunct;
    /**
     * Updated from dispatchBeforeSave after each photo; onRecordStopped finishes the activity only
     * while it is true.
     */
    private boolean finishAfterCapture = true;
    private void showChoiceDialog() {
        if (ListUtils.isEmpty(choices)) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("自定义值");
        // Item order matches choices, so the clicked index maps straight back to the list.
        builder.setItems(toChoiceNames(choices), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectChoice(choices.get(which));
                dialog.dismiss();
            }
        });
        AlertDialog choiceDialog = builder.create();
        // Touching outside does not dismiss the dialog, so the user normally picks an item to
        // close it.
        choiceDialog.setCanceledOnTouchOutside(false);
        choiceDialog.show();
    }

    private String[] toChoiceNames(List<LabelValue> items) {
        String[] names = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            names[i] = items.get(i).toString();
        }
        return names;
    }

    /**
     * Applies the choice: the placeholder text in pictureTitle is replaced by the choice's string
     * form, a new photo file is prepared under that name, and the title shows the choice.
     */
    private void selectChoice(LabelValue item) {
        selectedChoice = item;
        setPictureName(pictureTitle.replace("自定义值", selectedChoice.toString()));
        createPhotoFile();
        titleView.setText("拍照(" + selectedChoice + ")");
    }

    //回调监听
    private MzCameraView.CameraListener cameraListener = new MzCameraView.CameraListener() {

        // Refreshes the location and the stored capture info; runs when the preview is ready and
        // before a video output path is handed out.
        private void prepareCaptureInfo() {
            location = getLocation();
            pictureInfo = MapSettings.getInstanceNoContext().getStoredString("takePictureInfo");
        }

        @Override
        public void onPreviewReady() {
            prepareCaptureInfo();
        }

        @Override
        public boolean onPictureTaken(byte[] data) {
            // Location is fetched again when an earlier capture has cleared it.
            if (location == null){
                location = getLocation();
            }
            if (cameraConfig != null) {
                // Watermark path: the JPEG bytes are decoded and passed with the config and
                // location to WatermarkBuilder; savePhoto is not called on this path.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                WatermarkBuilder.applyWatermark(cameraConfig, bitmap, location, new ResultCallback<String>() {
                    @Override
                    protected void onResult(int what, String result, String note) throws Exception {

                    }
                });
            } else {
                savePhoto(data);
            }

            // Cleared so the next capture reads a fresh fix.
            location = null;

            return false;
        }

        @Override
        public String getOutputPath() {
            prepareCaptureInfo();
            // Full path for the recording, for example the video directory followed directly by
            // "clip1.mp4".
            return getPictureName() + getVideoFileName();
        }

        @Override
        public void onRecordStopped() {
            if (finishAfterCapture) {
                finish();
            }
        }

        @Override
        public void onVideoRecorded(String videoPath) {
            try {
                if (location == null) {
                    location = getLocation();
                }
                MzLog.logDebug("拍照 保存视频：" + videoPath);
                // Adds the location to the stored capture info before it is saved with the file.
                pictureInfo = CameraHelper.buildLocationJson(pictureInfo, location);
                String fieldName = selectedChoice != null
                        ? selectedChoice.getValue()
                        : "MZGUID";
                String fileKey = getFileKey();
                KeyValueStore photoStore = getPhotoStore();
                // The field is only written when choices were loaded; with no choices the record
                // is left unchanged, though the file is still saved under the key.
                if (!ListUtils.isEmpty(choices) && photoStore != null) {
                    photoStore.setValue(fieldName, fileKey);
                    photoStore.save();
                }
                CameraHelper.savePhotoWithRecord(videoPath, location, tableId, fileKey, pictureInfo);
                for (CaptureListener listener : ListenerRegistry.getInstance().getListeners()) {
                    if (listener != null) {
                        // Type 2 marks a video; savePhoto reports photos with type 1.
                        listener.onCaptured(videoPath, location, tableId, fileKey, 2);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    };

    /**
     * Saves one photo for the current record. The data listener may replace the name. The record
     * store gets the file key in the chosen field before the watermark is built from it, so the
     * watermark sees the updated record. Then the file is written, a save record is stored and
     * listeners are told. Any exception stops the remaining steps and is only printed.
     */
    private void savePhoto(byte[] data) {
        try {
            if (data == null) {
                MzLog.logDebug("拍照 保存照片出错：data = null");
                return;
            }
            String name = buildPictureName();
            DataListener listener = EventDispatcher.getInstance().getDataListener();
            if (listener != null) {
                String actual = listener.resolveFileName(tableId, guid, name);
                if (!TextUtils.isEmpty(actual)) {
                    name = actual;
                }
            }
            // pictureDir and the name are joined directly, with no separator added.
            photoFile = new CapturedPhoto(pictureDir+ name + ".jpg");
            String fileName = photoFile.getPath();
            MzLog.logDebug("拍照保存照片：fileName " + fileName);
            final String guidField = selectedChoice != null
                    ? selectedChoice.getValue()
                    : "MZGUID";
            String fileKey = getFileKey();
            // Dispatched before the record update and before PhotoExporter writes the file below.
            EventDispatcher.getInstance().dispatchSave(tableId, fileKey, fileName, location, data);

            RecordStore recordStore = getPhotoStore();
            if (!ListUtils.isEmpty(choices) && recordStore != null) {
                recordStore.setValue(guidField, fileKey);
                recordStore.save();
            }

            MapRecordStore buildWatermark = WatermarkBuilder.buildWatermark(location, recordStore, pictureInfo);

            // Read fresh from settings and merged with this capture's location; the watermark
            // above used pictureInfo as cached by prepareCaptureInfo.
            String takePictureInfo = MapSettings.getInstanceNoContext().getStoredString("takePictureInfo");
            takePictureInfo = CameraHelper.buildLocationJson(takePictureInfo, location);
            PhotoExporter.save(data, fileName, buildPhotoSettings(), recordStore, buildWatermark, takePictureInfo);

            // Save time uses the painter's file name date format.
            String saveTime = WatermarkPainter.fileNameFormat.format(new Date()); // 保存时间
            WatermarkPainter.saveRecord(
                    1, fileName, location, tableId, fileKey, saveTime, takePictureInfo, mapAdjunct.photoRecord);

            // The dispatcher's answer decides whether onRecordStopped later closes the screen.
            finishAfterCapture = EventDispatcher.getInstance().dispatchBeforeSave(tableId, fileKey, fileName, this, location);
            for (CaptureListener captureListener : ListenerRegistry.getInstance().getListeners()) {
                if (captureListener != null) {
                    captureListener.onCaptured(fileName, location, tableId, fileKey, 1);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
