package cn.dradavo.mapzone.ui;

import android.content.Context;

import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.LinkRule;

import java.util.ArrayList;

/**
 * Callbacks for file actions on a table row; each action reports success as a boolean.
 */
public interface FileActionListener {
    void setTargetData(String tableName, DataRow row);
    boolean openFile(Context context,String tableName, String selectedPath);
    boolean importLayer(Context context,String path,DataRow row, ArrayList<LinkRule> fkRules);
    boolean exportFile(Context context,String id,String ext,String path);
}
