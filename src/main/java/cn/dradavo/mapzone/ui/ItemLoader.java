package cn.dradavo.mapzone.ui;

import android.content.Context;

import geo.map.engine.core.base.app.query.CheckError;

import java.util.List;

public interface ItemLoader {
    List<CheckError> loadItems(String tableName, Context context) ;
}
