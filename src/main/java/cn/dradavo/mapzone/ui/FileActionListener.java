/*
 * Callback contract for file work on table rows: setting the target row, opening a chosen path,
 * importing a layer with foreign-key link rules, exporting by id and extension, and intercepting
 * child-table adds.
 */
package cn.dradavo.mapzone.ui;

import android.app.Activity;
import android.content.Context;

import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.LinkRule;

import java.util.ArrayList;

public interface FileActionListener {
    void setTargetData(String tableName, DataRow row);
    boolean openFile(Context context,String tableName, String selectedPath);
    boolean importLayer(Context context,String path,DataRow row, ArrayList<LinkRule> fkRules);
    boolean exportFile(Context context,String id,String ext,String path);

    /**
     * 子表新增记录前调用，返回 true 时由监听者处理，不再打开新增表单
     */
    boolean interceptAdd(Activity activity, String tableName, String keyNames, String keyValues);
}
