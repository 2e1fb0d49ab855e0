/*
 * Creates the file records for photo, video and audio attachments of the current form record, then
 * writes watermark data once a capture is done. createFile picks a directory with getSavePath and
 * a name with buildFileName. It wraps them in a MediaItem carrying the last camera location and
 * the logged-in user, then tells the listener. processBytes runs after capture: it may write a
 * label value back into the record, builds a location JSON with buildLocationJson and passes it
 * all to WatermarkPainter.saveRecord. The form model in layer is shared by these steps; setStore
 * replaces it and must receive a FormModel.
 */
package cn.dradavo.mapzone.capture;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.text.TextUtils;

import app.camera.config.CameraConfig;

import cn.dradavo.mapzone.common.FormModel;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.lorvetec.common.binding.FormHost;
import com.lorvetec.common.model.MediaItem;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.calvira.dradavo.base.model.AdjunctFileInfo;
import com.calvira.dradavo.base.model.AdjunctGroup;
import com.calvira.dradavo.base.model.AdjunctHandler;
import com.calvira.dradavo.base.model.GeoPoint;
import com.calvira.dradavo.base.model.HandlerUtils;
import com.calvira.dradavo.base.model.MediaType;
import com.calvira.dradavo.base.store.MapRecordStore;
import com.calvira.dradavo.base.store.RecordStore;
import com.calvira.dradavo.util.DateUtil;
import com.calvira.dradavo.util.MapSettings;

import java.io.File;
import java.util.Date;

import main.com.mapzone_utils_camera.download.CameraParams;
import main.com.mapzone_utils_camera.model.MediaRecord;
import main.com.mapzone_utils_camera.model.PhotoRecord;
import main.com.mapzone_utils_camera.model.VideoRecord;
import main.java.com.mz_map_adjunct.watermark.LocationSink;
import main.java.com.mz_map_adjunct.watermark.WatermarkPainter;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoCaptureHandler implements AdjunctHandler {
    /**
     * Attachment group handed in by the constructor, returned by getGroup and replaced by
     * setGroup.
     */
    private AdjunctGroup callback;

    // 当前表单数据
    private FormModel layer;

    /**
     * Optional host; while null, createFile and processBytes skip their change and add
     * notifications.
     */
    private FormHost listener;

    public PhotoCaptureHandler(AdjunctGroup callback2, FormModel layer2) {
        this.callback = callback2;
        this.layer = layer2;
    }

    @Override
    public AdjunctFileInfo createFile(RecordStore store, AdjunctGroup.AdjunctItem label, MediaType type) {
        // Both path and name come from the current form model, so setStore must have been called
        // with the right record before a capture.
        String path = getSavePath(layer, type);
        String fileName = buildFileName(layer, label, type);
        String filePath = new File(path, fileName).getPath();

        // The location is a static kept by the camera module; with no fix geoPoint stays null and
        // the media record gets no coordinates.
        Location location = CameraParams.lastLocation;
        GeoPoint geoPoint = null;

        if (location != null) {
            geoPoint = GeoPoint.fromLocation(location);
        }

        // Stays empty when nobody is logged in; createMediaItem stores it in the record's address
        // slot.
        String userName = "";
        if (LoginSet.userLogin.isLogin()) {
            userName = LoginSet.userLogin.getLoginInfo().getUserName();
        }

        MediaItem file = createMediaItem(type, path, fileName, filePath, System.currentTimeMillis(), geoPoint, userName);
        file.setClassifyItem(label);

        if (listener != null) {
            listener.onFileChanged(store, file);
        }

        return file;
    }


    /**
     * Builds the name in four steps: a base from the table's naming rule, an optional time string,
     * the label code, then the extension. For example, rule result A01, attach count 0, label code
     * P with a non-default name, and JPEG pictures give P_A01_ plus the 14-digit time plus .jpg.
     */
    public String buildFileName(RecordStore mainLayer, AdjunctGroup.AdjunctItem label, MediaType mediaType) {

        // 根据当前记录生成文件名
        DataRow row = layer.getRecord();
        String tableId = mainLayer.getTableId();
        int mode = 0;// 定义控制名字的修饰模型
        String mSourceName = MapSourceConfig.appName;
        // Without a row or table id the app name is the base and mode stays 0, so the time string
        // is appended.
        if (row != null && !TextUtils.isEmpty(tableId)) {

            mSourceName = DataManager.getInstance().getLayerByName(tableId).getTableInfo().buildNameWithCustomValue(row);

            // The table's attach count is used as the naming mode; any value other than 0 leaves
            // the base without a time string.
            mode = DataManager.getInstance().getLayerByName(tableId).getTableInfo().getAttachCount(); // 修饰名字模型	 0 在名称后追加时间串
        }

        if (mode == 0) {
            mSourceName = mSourceName + "_" + DateUtil.formatDate(new Date(), "yyyyMMddHHmmss");
        }

        if (label != null) {

            // A naming rule that holds the placeholder text has it replaced by the label code;
            // otherwise the code is put in front, but only for a non-default label.
            if (mSourceName.contains("自定义值")) {
                mSourceName = mSourceName.replace("自定义值", label.getCode());
            } else {
                if (!isDefaultLabel(label)) {
                    mSourceName = label.getCode() + "_" + mSourceName;
                }
            }

        }

        // The extension goes on last, after the time string and label code have been applied.
        mSourceName += getExtension(mediaType);
        return mSourceName;
    }

    @Override
    public RecordStore getStore() {
        return layer;
    }

    /**
     * A label counts as default when it is null, has an empty name, or its name equals the group's
     * default classify id.
     */
    private boolean isDefaultLabel(AdjunctGroup.AdjunctItem label) {
        if (label == null) {
            return true;
        }

        String name = label.getName();
        if (TextUtils.isEmpty(name) || AdjunctGroup.defaultClassifyId.equals(name)) {
            return true;
        }

        return false;
    }


    /**
     * Picture extensions follow the camera's configured compress format, WEBP or JPEG. OTHER gets
     * no extension at all.
     */
    public String getExtension(MediaType type) {
        String suffix = "";
        switch (type) {
            case PICTURE:
                suffix = CameraConfig.pictureFormat == Bitmap.CompressFormat.WEBP ? ".webp" : ".jpg";
                break;
            case VIDEO:
                suffix = ".mp4";
                break;
            case AUDIO:
                suffix = ".wav";
                break;
            case OTHER:
                suffix = "";
                break;

            default:
                suffix = ".jpg";
                break;
        }

        return suffix;
    }


    /**
     * Directories are keyed by the current form model's id and table id. Types other than PICTURE,
     * VIDEO and AUDIO give an empty string.
     */
    public String getSavePath(RecordStore mainLayer, MediaType type) {
        String dirPath = "";

        String tableName = layer.getTableId();
        String mzguid = layer.getId();

        if (type == MediaType.PICTURE) {
            dirPath = MapSettings.getInstanceNoContext().getPhotoDir(mzguid, tableName);
        } else if (type == MediaType.VIDEO) {
            dirPath = MapSettings.getInstanceNoContext().getVideoDir(mzguid, tableName);
        } else if (type == MediaType.AUDIO) {
            dirPath = MapSettings.getInstanceNoContext().getAudioDir(mzguid, tableName);
        }

        return dirPath;
    }


    public void setListener(FormHost listener) {
        this.listener = listener;
    }


    // 设置当前的 数据
    @Override
    public void setStore(RecordStore store) {
        // The cast throws ClassCastException for any store that is not a FormModel.
        layer = (FormModel) store;
    }

    @Override
    public boolean process(Context context, RecordStore store, AdjunctGroup field, AdjunctFileInfo params) {
        return HandlerUtils.validate(this, context, store, field, params);
    }

    @Override
    public boolean validate(RecordStore layer, AdjunctGroup field, AdjunctFileInfo params) {
        // Returns false for every argument.
        return false;
    }


    @Override
    public void launch(Activity activity, boolean isSingle) {
        HandlerUtils.launch(this, activity, isSingle);
    }


    @Override
    public AdjunctGroup getGroup() {
        return callback;
    }


    @Override
    public void setGroup(AdjunctGroup callback) {
        this.callback = callback;
    }


    @Override
    public void reset() {
        HandlerUtils.reset(this);
    }


    @Override
    public void setMapStore(MapRecordStore store) {
        HandlerUtils.bindStore(this, store);
    }


    @Override
    public boolean processBytes(Context context, byte[] bytes, AdjunctGroup field, AdjunctFileInfo params, RecordStore store) {

        DataRow row = layer.getRecord();
        AdjunctGroup.AdjunctItem label = params.getClassifyItem();
        String value = store.getId();

        // Only for an enabled group and a non-default label: the store id plus "_" plus the label
        // name is written into the row field named after the label and saved. For example, id abc
        // and label front set field front to abc_front.
        if (field.isEnabled() && label != null && !TextUtils.isEmpty(label.getName()) && !AdjunctGroup.defaultClassifyId.equals(label.getName())) {
            value += "_" + label.getName();
            if (row != null) {
                row.setValue(label.getName(), value);
                row.saveField(label.getName());
            }
        }

        // The record to fill is taken from the painter's singleton and passed back into
        // saveRecord.
        LocationSink record = WatermarkPainter.getInstance().photoRecord;
        Location geolocation = null;
        if (params.getLocation() != null) {
            geolocation = params.getLocation().toLocation();
        }
        // 表名
        String tableName = store.getTableId();

        String photoIdString = "";
        // A timestamp of 0 means no capture time, so the photo id stays empty.
        if (params.getTimestamp() != 0) {
            photoIdString = WatermarkPainter.fileNameFormat.format(new Date(params.getTimestamp()));
        }

        // 将拍照信息与经度、纬度、海拔 转换为json
        String takePictureInfo = MapSettings.getInstanceNoContext().getStoredString("takePictureInfo");

        // Earlier stored picture info is extended with the coordinates of this capture.
        String exifValue = buildLocationJson(takePictureInfo, geolocation);

        // Media type code 2 is passed for video, 1 for every other type.
        WatermarkPainter.saveRecord(params.getType() == MediaType.VIDEO ? 2 : 1, params.getPath(), geolocation, tableName, value, photoIdString, exifValue, record);


        if (listener != null) {
            listener.onFileAdded(context, params, store);
        }


        // Returns false on every path.
        return false;
    }

    // 构造一个 json 字符串 存放照片的 位置信息
    private String buildLocationJson(String info, Location geolocation) {
        // Starts from the stored info; malformed JSON is logged and an empty object is used
        // instead. The three coordinate keys overwrite any same keys in the info. Without a
        // location, all three are written as 0.
        JSONObject root = new JSONObject();
        if (!TextUtils.isEmpty(info)) {
            try {
                root = new JSONObject(info);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            if (geolocation != null) {
                root.put("经度：", geolocation.getLongitude());
                root.put("纬度：", geolocation.getLatitude());
                root.put("海拔：", geolocation.getAltitude());
            } else {
                root.put("经度：", 0);
                root.put("纬度：", 0);
                root.put("海拔：", 0);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return root.toString();
    }


    private MediaItem createMediaItem(MediaType t, String path, String fileName, String filePath, long time, GeoPoint geoPoint, String userName) {
        // A PhotoRecord is made unless the type is VIDEO. The title holds the full file path, the
        // path holds only the directory, and the user name goes into the address.
        MediaRecord record = new PhotoRecord();
        if (t == MediaType.VIDEO) {
            record = new VideoRecord();
        }

        record.setName(fileName);
        record.setTitle(filePath);
        record.setPath(path);
        record.setTimestamp(time);
        if (geoPoint != null) {
            record.setLongitude(geoPoint.getLongitude());
            record.setLatitude(geoPoint.getLatitude());
        }
        record.setAddress(userName);

        return new MediaItem(record);
    }

}
