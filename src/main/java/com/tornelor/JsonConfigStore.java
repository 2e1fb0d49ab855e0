/*
 * Stores LayerInfo objects as JSON files under baseDir, one file per layer name. loadConfig reads
 * a whole file into one string, parses it and hands the object to LayerInfo.parse; saveConfig
 * writes the bytes of toJson().
 */
package com.tornelor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * JSON 文件配置存储
 * 支持持久化到 JSON 文件
 */
public class JsonConfigStore {

    private String baseDir;

    public JsonConfigStore(String baseDir) {
        this.baseDir = baseDir;
    }

    private JSONObject readJsonFile(String jsonFile) {
        JSONObject jsonObject = null;
        try {
            FileInputStream fis = new FileInputStream(jsonFile);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis));
            String jsonTxt = "";
            String readTxt = "";
            // Lines are joined without separators, which keeps valid JSON parseable since
            // whitespace between tokens carries no meaning.
            while ((readTxt = bufferedReader.readLine()) != null) {
                jsonTxt += readTxt;
            }
            // Any read or parse failure is only printed, so null is returned.
            jsonObject = new JSONObject(jsonTxt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public LayerInfo loadConfig(String layerName) {
        String layerConfigFolder = baseDir + "/" + layerName;
        JSONObject jsonObject = readJsonFile(layerConfigFolder);
        LayerInfo layerInfo = new LayerInfo();
        // parse receives null when the file could not be read or parsed.
        layerInfo.parse(jsonObject);
        return layerInfo;
    }

    public void saveConfig(LayerInfo layerInfo) {
        if (layerInfo == null) {
            return;
        }
        // The path is baseDir followed directly by the layer name.
        String layerConfigFolder = baseDir + layerInfo.getName();
        try {
            byte[] arrayOfByte = layerInfo.toJson().toString().getBytes();
            FileOutputStream localFileOutputStream = new FileOutputStream(layerConfigFolder);
            localFileOutputStream.write(arrayOfByte);
            localFileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
