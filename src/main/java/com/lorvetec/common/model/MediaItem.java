/*
 * Adapts a camera MediaRecord to the AdjunctFileInfo interface, reading most values straight from
 * the wrapped record. The media type is fixed in the constructor from the record's class. A
 * directory set through setDirPath prefixes the thumbnail path, and the classify item is kept in
 * this wrapper. Two items are equal when their records share a path.
 */
package com.lorvetec.common.model;

import java.io.File;
import java.util.HashMap;
import java.util.Objects;

import com.calvira.dradavo.base.model.AdjunctFileInfo;
import com.calvira.dradavo.base.model.AdjunctGroup;
import com.calvira.dradavo.base.model.GeoPoint;
import com.calvira.dradavo.base.model.MediaType;
import main.com.mapzone_utils_camera.model.MediaRecord;
import main.com.mapzone_utils_camera.model.PhotoRecord;
import main.com.mapzone_utils_camera.model.VideoRecord;

public class MediaItem implements AdjunctFileInfo {
    private MediaRecord source;
    private MediaType mediaType;
    private AdjunctGroup.AdjunctItem status;
    private String dirPath;

    /**
     * PhotoRecord maps to PICTURE and VideoRecord to VIDEO; any other record leaves the type null.
     */
    public MediaItem(MediaRecord originData) {
        this.source = originData;
        if(originData instanceof PhotoRecord){
            mediaType = MediaType.PICTURE;
        }else
        if(originData instanceof VideoRecord){
            mediaType = MediaType.VIDEO;
        }
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public long getTimestamp() {
        return source.getTimestamp();
    }

    @Override
    public MediaType getType() {
        return mediaType;
    }

    @Override
    public String getTitle() {
        return source.getTitle();
    }

    /**
     * This is the one getter that tolerates a null record, returning an empty string for it.
     */
    @Override
    public String getPath() {
        return source!=null?source.getPath():"";
    }

    /**
     * Joins dirPath, the record path and the name, adding the platform separator when the path
     * lacks a trailing slash or backslash. dirPath "/data/", path "a/b" and name "x.jpg" give
     * "/data/a/b/x.jpg". setDirPath must run first for the prefix to apply.
     */
    @Override
    public String getThumbnailPath() {
        String thumbnailPath=dirPath+source.getPath();
        if (!thumbnailPath.endsWith("/") && !thumbnailPath.endsWith("\\")){
            thumbnailPath=thumbnailPath+File.separator;
        }
        return thumbnailPath+getName();
    }

    @Override
    public String getMimeType() {
        return source.getAddress();
    }

    /**
     * Builds a fresh GeoPoint on each call, passing longitude first and then latitude.
     */
    @Override
    public GeoPoint getLocation() {
        return new GeoPoint(source.getLongitude(), source.getLatitude());
    }

    @Override
    public HashMap<String, String> getExtras() {
        return source.getExtras();
    }

    /**
     * Writes through to the wrapped record rather than storing the map in this wrapper.
     */
    @Override
    public void setExtras(HashMap<String, String> extras) {
        source.setExtras(extras);
    }

    public void setDirPath(String path) {
        dirPath=path;
    }

    /**
     * File.getParent returns null when the path has no parent part, such as a bare file name.
     */
    @Override
    public String getParentPath() {
        File file = new File(source.getPath());
        return file.getParent();
    }

    /**
     * The item is stored only in this wrapper; the record does not see it.
     */
    @Override
    public void setClassifyItem(AdjunctGroup.AdjunctItem item) {
        this.status=item;
    }

    @Override
    public AdjunctGroup.AdjunctItem getClassifyItem() {
        return status;
    }

    /**
     * Items are equal when their file paths match. hashCode uses the same path, so equal items
     * hash alike in hash-based collections.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MediaItem mediaItem = (MediaItem) o;
        return Objects.equals(source.getPath(), mediaItem.source.getPath());
    }

    @Override
    public int hashCode() {
        return Objects.hash(source.getPath());
    }

    @Override
    public String getName() {
        return source.getName();
    }

    @Override
    public String getRemark() {
        return null;
    }
}
