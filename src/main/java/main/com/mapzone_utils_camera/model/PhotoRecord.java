/*
 * Photo media record; it reports media type 1, while VideoRecord reports 2.
 */
package main.com.mapzone_utils_camera.model;

/**
 * 照片的位置和时间封装
 */
public class PhotoRecord extends MediaRecord {

    @Override
    public int getMediaType() {
        return 1;
    }

}
