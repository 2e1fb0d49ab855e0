/*
 * An AdjunctFileInfo that carries no file. Every getter returns null, or 0 for the timestamp, and
 * setExtras and setClassifyItem discard their argument. setLocation and setTimestamp pass through
 * to the interface's default methods. The getters never change, so a later getLocation or
 * getTimestamp still reports null or 0.
 */
package com.lorvetec.common.model;

import java.util.HashMap;

import com.calvira.dradavo.base.model.AdjunctFileInfo;
import com.calvira.dradavo.base.model.AdjunctGroup;
import com.calvira.dradavo.base.model.GeoPoint;
import com.calvira.dradavo.base.model.MediaType;

public class EmptyFileItem implements AdjunctFileInfo{

    @Override
    public String getId() {
        return null;
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    @Override
    public MediaType getType() {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getPath() {
        return null;
    }

    @Override
    public String getThumbnailPath() {
        return null;
    }

    @Override
    public String getMimeType() {
        return null;
    }

    @Override
    public GeoPoint getLocation() {
        return null;
    }

    @Override
    public HashMap<String, String> getExtras() {
        return null;
    }

    @Override
    public String getParentPath() {
        return null;
    }

    @Override
    public String getRemark() {
        return null;
    }

    @Override
    public void setLocation(GeoPoint location) {
        AdjunctFileInfo.super.setLocation(location);
    }

    @Override
    public void setTimestamp(long timestamp) {
        AdjunctFileInfo.super.setTimestamp(timestamp);
    }

    @Override
    public void setExtras(HashMap<String, String> extras) {

    }

    @Override
    public void setClassifyItem(AdjunctGroup.AdjunctItem item) {

    }

    @Override
    public AdjunctGroup.AdjunctItem getClassifyItem() {
        return null;
    }



    @Override
    public String getName() {
        return null;
    }

}
