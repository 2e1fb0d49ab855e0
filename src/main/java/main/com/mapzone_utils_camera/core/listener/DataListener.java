/*
 * Contract the host implements to supply the camera module with its data. Two methods let the host
 * take over capture or loading and report that through their boolean results. The rest take a
 * table id and record guid, sometimes with a proposed value, and return the table id, guid,
 * folder, title, file name, choices, image settings or record store to use.
 */
package main.com.mapzone_utils_camera.core.listener;

import android.content.Context;

import com.calvira.dradavo.base.store.RecordStore;

import java.util.List;

import main.com.mapzone_utils_camera.model.LabelValue;
import main.com.mapzone_utils_camera.photo.activity.PhotoLoader;
import main.java.com.mz_map_adjunct.model.ImageInfo;

/**
 * 拍照数据接口：由宿主提供拍照所属的表、记录、目录、标题、类型选项和水印设置
 */
public interface DataListener {
    /**
     * @return true 拦截拍照
     */
    boolean intercept(Context context);

    /**
     * @return true 由接口自行加载照片
     */
    boolean interceptLoad(Context context, String tableId, String guid, PhotoLoader.LoadCallback callback);

    String translateTableId(String tableId);

    String translateGuid(String tableId, String guid);

    String translateDir(String tableId, String guid, String dir);

    String translateTitle(String tableId, String guid, String title);

    /**
     * Receives the proposed name together with the record keys and returns the name to use.
     */
    String resolveFileName(String tableId, String guid, String name);

    List<LabelValue> getChoices(String tableId, String guid);

    ImageInfo getImageInfo(String tableId, String guid);

    RecordStore getRecordStore(String tableId, String guid);
}
