/*
 * Storage contract that the camera module depends on. From two or three string keys it returns a
 * RecordStore, a label string, an ImageInfo, a list of LabelValue and several paths, folder names
 * and file names. It also imports a photo with a PhotoLoader.LoadCallback and reports readiness
 * for a Context.
 */
package main.com.mapzone_utils_camera.storage;

import android.content.Context;

import java.util.List;

import com.calvira.dradavo.base.store.RecordStore;
import main.com.mapzone_utils_camera.model.LabelValue;
import main.com.mapzone_utils_camera.photo.activity.PhotoLoader;
import main.java.com.mz_map_adjunct.model.ImageInfo;

public interface FileRepository {
    RecordStore findRecord(String data, String folder);
    
    boolean importPhoto(Context context, String data, String folder, PhotoLoader.LoadCallback callback);
    
    String getLabel(String data, String folder, String key);
    
    ImageInfo loadCatalog(String data, String folder);
    
    List<LabelValue> listItems(String data, String folder);
    
    String getPath(String data);
    
    String buildPath(String data, String folder, String key);
    
    String getFolder(String data, String folder, String key);
    
    String getFileName(String data, String folder);
    
    boolean isReady(Context context);
}
