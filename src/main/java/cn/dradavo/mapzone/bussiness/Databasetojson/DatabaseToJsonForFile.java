/*
 * Writes form configuration beans as JSON files into the app's config directory on a background
 * thread. enableSaveFile reports whether a file name is still free. The config path is read once,
 * when the class loads, from MapSettings.
 */
package cn.dradavo.mapzone.bussiness.Databasetojson;

import android.util.Log;

import com.google.gson.Gson;

import cn.dradavo.mapzone.helper2.FileUtils;

import com.calvira.dradavo.util.MapSettings;

import java.io.File;
import java.util.List;

public class DatabaseToJsonForFile {

    /**
     * Resolved once in the static initializer, so later changes to the config directory are not
     * seen by this class.
     */
    private static final String configPath = MapSettings.getInstanceNoContext().getConfigDir();

    /**
     * True when no file of that name exists in the config directory. saveJson2File names files as
     * form id plus ".json", so callers should pass the same form.
     */
    public static final boolean enableSaveFile(String fileName) {
        return !new File(configPath, fileName).exists();
    }

    /**
     * 生成json配置文件后，保存到本地
     */
    public static final void saveJson2File(final List<DatabaseToJsonBean> databaseListBean) {
        if(databaseListBean == null || databaseListBean.isEmpty()){
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                String form_json = null;
                if (databaseListBean == null) {
                    return;
                }

                for (DatabaseToJsonBean bean : databaseListBean) {
                    form_json = new Gson().toJson(bean);
                    // Beans with the same form id map to the same file name, so a later bean's
                    // file replaces the earlier one if writeTextFile overwrites.
                    String fileName = bean.getForm_id() + ".json";

                    Log.d("存储路径:", "完整路径:" + configPath + fileName);
                    boolean state = FileUtils.writeTextFile(form_json, new File(configPath), fileName);
                    Log.d("存储路径:", "保存结果:" + (state ? "成功" : "失败"));
                }
            }
        }).start();
    }
}
