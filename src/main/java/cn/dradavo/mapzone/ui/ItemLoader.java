/*
 * Contract that loads the list of check errors for one table name.
 */
package cn.dradavo.mapzone.ui;

import android.content.Context;

import cn.dradavo.mapzone.helper2.CheckError;

import java.util.List;

public interface ItemLoader {
    List<CheckError> loadItems(String tableName, Context context) ;
}
