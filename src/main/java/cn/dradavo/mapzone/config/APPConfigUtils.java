/*
 * Gives subclasses helpers for reading configuration text and reporting errors. Text can come from
 * the app's assets or from a local file under the configuration directory; blank lines and
 * whole-line "//" comments are dropped and the rest is joined into one JSON string. Other helpers
 * copy an asset into that directory, read its "version" as an int and show a non-cancelable error
 * dialog whose button exits the process. Every reader returns an empty string or an empty list on
 * failure instead of throwing, so callers test for emptiness.
 */
package cn.dradavo.mapzone.config;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.text.TextUtils;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.helper2.FileUtils;

import com.calvira.dradavo.util.MapSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class APPConfigUtils {

    /**
     * Parsers skip this key while walking fields, and getJsonVersion reads it.
     */
    public static final String APP_CONFIG_VERSION_KEY = "version";

    /**
     * Must be set before any asset read or dialog; APPConfigReflection sets it in its constructor.
     */
    public Context context;

    /**
     * @Description: 开关：存在错误时，是否显示错误弹窗
     */
    public boolean isShowErrorMessage = true;

    /**
     * Each line is trimmed, and empty lines and lines starting with "//" are dropped. The
     * remaining lines are joined with no separator, so `{"a":1,` and `"b":2}` become
     * `{"a":1,"b":2}`. A "//" inside a line, as in a URL value, is kept. After a read error the
     * text read so far is returned.
     */
    private String inputStreamToString(InputStream is) {

        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        String line = null;
        try {
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (TextUtils.isEmpty(line)) {
                    continue;
                }
                if (line.startsWith("//")) {
                    continue;
                }
                sb.append(line);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();

    }

    /**
     * subPath is appended to the directory with no separator added, unlike getAPPConfigJson, and
     * any existing file is deleted first so the asset copy replaces it.
     */
    public boolean copyAPPConfig(String subPath) {
        // 复制配置文件到指定目录
        String target = getConfigPath() + subPath;
        //  删除，保证实时覆盖
        FileUtils.deleteFile(target);
        boolean isCopyDone = FileUtils.copyAsset(this.context, subPath, target);

        return isCopyDone;
    }

    /**
     * Returns "" when the file does not exist, the same result as for an empty file.
     */
    public String getAPPConfigJson(String subPath) {
        return getLocalFileJson(getConfigPath() + "/" + subPath);
    }


    /**
     * @Description: 读取asset内配置文件
     * @param fileName
     * @return java.util.List<java.lang.String>
     */
    public List<String> getAssetsContent(String fileName) {
        // Lines are kept untrimmed, and only zero-length lines are dropped, so whitespace-only
        // lines stay in the list.
        List<String> list = new ArrayList<>();
        BufferedReader br = null;
        InputStream is = null;
        String line = null;
        try {
            is = context.getAssets().open(fileName);
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            while ((line = br.readLine()) != null) {
                if (TextUtils.isEmpty(line)) {
                    continue;
                }

                list.add(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The reader is closed only when the stream was opened, because both were created in
            // the same try.
            if (is != null) {
                try {
                    is.close();
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * @Description: 获取 .conf 内容
     * @param subPath
     * @return java.lang.String
     */
    public String getAssetsJson(String subPath) {

        // Existence is checked only against the root of the assets, so a path inside an asset
        // folder returns "", and reflectionConfig reports "" as a read failure.
        if (isFileExists(subPath)) {
            InputStream inputStream = null;
            try {
                inputStream = this.context.getAssets().open(subPath);
                return inputStreamToString(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();

                    }
                }
            }

        }
        return "";
    }


    public String getConfigPath() {
        return MapSettings.getInstanceNoContext().getConfigDir();
    }

    /**
     * Returns -1 for empty text, invalid JSON or a missing "version" key, and passes -1 as the
     * fallback to FileUtils.parseIntOrDefault.
     */
    public int getJsonVersion(String json) {
        if (TextUtils.isEmpty(json)) {
            return -1;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            String jsonVersion = jsonObject.getString(APPConfigUtils.APP_CONFIG_VERSION_KEY);
            return FileUtils.parseIntOrDefault(jsonVersion, -1);
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public String getLocalFileJson(String subPath) {
        // subPath is used as a complete file path here, and a missing file gives "".
        File f = new File(subPath);
        if (f.exists() == false) {
            return "";
        }

        String json = "";
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(subPath);
            json = inputStreamToString(inputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return json;
    }

    /**
     * 判断文件是否存在
     */
    public boolean isFileExists(String subPath) {
        // Compares the trimmed name with the names listed at the asset root only, and an I/O error
        // while listing counts as not found.
        AssetManager am = context.getAssets();

        try {
            String names[] = am.list("");
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(subPath.trim())) {
                    return true;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    public void showDialog(String message) {

        // With the switch off nothing is shown, but the caller still gets its false result and
        // startup continues.
        if (isShowErrorMessage) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SplashErrorDialogTheme);
            builder.setTitle(MapSourceConfig.appName);
            builder.setCancelable(false);
            builder.setMessage(message);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Pressing the only button ends the process, and the dialog cannot be
                    // cancelled, so an error shown here stops the app.
                    System.exit(1);
                    android.os.Process.killProcess(android.os.Process.myPid());

                }
            });

            AlertDialog dialog = builder.create();

            dialog.show();

            // getButton returns the button only after show(), so it is styled here; BUTTON1 is the
            // positive button.
            dialog.getButton(DialogInterface.BUTTON1).setBackgroundResource(R.drawable.dialog_btn_bg);
            dialog.getButton(DialogInterface.BUTTON1).setTextColor(Color.BLACK);
        }
    }
}
