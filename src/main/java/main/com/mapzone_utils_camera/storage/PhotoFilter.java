/*
 * Single-method contract that takes a Context, two strings and a list of MediaRecord, and returns
 * an ArrayList of MediaRecord.
 */
package main.com.mapzone_utils_camera.storage;

import android.content.Context;

import java.util.ArrayList;

import main.com.mapzone_utils_camera.model.MediaRecord;

public interface PhotoFilter {
   ArrayList<MediaRecord> queryPhotos(Context context, String data, String folder, ArrayList<MediaRecord> photos);
}
