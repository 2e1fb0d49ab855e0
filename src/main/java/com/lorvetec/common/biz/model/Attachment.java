/*
 * Adapts one attachment entry from a query response to AdjunctFileInfo so it can be stored in an
 * AttachmentStore and attached to a Feature. ExtentQueryRequest and PointQueryRequest create
 * instances from JSON with fastjson, then call setFileBaseUrl before storing them. Most getters
 * return fixed values: picture type, empty MIME type and path, null title, extras, location and
 * classification, and timestamp 0.
 */
package com.lorvetec.common.biz.model;

import com.calvira.dradavo.base.model.AdjunctFileInfo;
import com.calvira.dradavo.base.model.AdjunctFiles;
import com.calvira.dradavo.base.model.AdjunctGroup;
import com.calvira.dradavo.base.model.GeoPoint;
import com.calvira.dradavo.base.model.MediaType;

import java.util.HashMap;

public class Attachment implements AdjunctFileInfo {
    /**
     * Set by the request classes after parsing, and returned unchanged as the parent path.
     */
    private String fileBaseUrl;

    public void setFileBaseUrl(String url) {
        fileBaseUrl = url;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public MediaType getType() {
        return MediaType.PICTURE;
    }

    @Override
    public String getMimeType() {
        return "";
    }

    @Override
    public String getPath() {
        return "";
    }

    @Override
    public String getThumbnailPath() {
        return fileName;
    }

    @Override
    public String getRemark() {
        return fileType;
    }

    @Override
    public HashMap<String, String> getExtras() {
        return null;
    }

    @Override
    public void setClassifyItem(AdjunctGroup.AdjunctItem item) {
    }

    @Override
    public AdjunctGroup.AdjunctItem getClassifyItem() {
        return null;
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    @Override
    public void setTimestamp(long value) {
        // Delegates to the AdjunctFiles helper; getTimestamp still returns 0 whatever is passed
        // here.
        AdjunctFiles.setTimestamp(this, value);
    }

    @Override
    public GeoPoint getLocation() {
        return null;
    }

    @Override
    public void setLocation(GeoPoint geoPoint) {
        AdjunctFiles.setLocation(this, geoPoint);
    }

    @Override
    public void setExtras(HashMap<String, String> extras) {

    }

    private int order;

    @Override
    public String getId() {
        // The order value rendered as decimal text, so an order of 3 gives "3".
        return Integer.toString(order);
    }

    private String fileName;

    @Override
    public String getName() {

        return fileUrl;
    }


    private String fileUrl;
    private String fileType;

    @Override
    public String getParentPath() {
        return fileBaseUrl;
    }
}
