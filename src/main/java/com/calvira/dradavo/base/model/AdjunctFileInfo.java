/*
 * Read contract for an attached media file, plus setters for classification, extras, timestamp and
 * location; AdjunctFile is the implementation shown.
 */
package com.calvira.dradavo.base.model;

import java.util.HashMap;

public interface AdjunctFileInfo {
     MediaType getType();
     String getThumbnailPath();
     String getRemark();
     String getParentPath();
     String getMimeType();
     String getPath();
     AdjunctGroup.AdjunctItem getClassifyItem();
     long getTimestamp();
     String getId();
     String getName();
     GeoPoint getLocation();
     String getTitle();
     HashMap<String,String> getExtras();
     void setClassifyItem(AdjunctGroup.AdjunctItem item);
     void setExtras(HashMap<String,String> extras);
     /**
      * These default setters leave the object unchanged, so only implementations that override
      * them, as AdjunctFile does, record new values.
      */
     default void setTimestamp(long timestamp) {
     }
     default void setLocation(GeoPoint location) {
     }
}
