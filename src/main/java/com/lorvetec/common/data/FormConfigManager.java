/*
 * Keeps the app's form definitions and table grouping data in memory, shared through one static
 * instance. Forms come from JSON files in an assets folder or in an external directory, and each
 * is parsed by FormParser and keyed by its own name in upper case. findForm prefers a directory
 * form over an asset form with the same name. Grouping entries are stored under the display name
 * plus "-BM" and set as a tag on the form with that key, whichever of the two is loaded first,
 * since putForm and registerTableInfo each look up the other.
 */
package com.lorvetec.common.data;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.lorvetec.common.activity.FormActivity;
import com.lorvetec.common.model.FormPage;
import com.lorvetec.common.query.model.QueryGroupInfo;
import com.lorvetec.common.form.MessageCollector;
import com.lorvetec.common.form2.AssetReader;
import com.lorvetec.common.form2.CaseInsensitiveJson;
import com.lorvetec.common.form2.FormParser;
import com.calvira.dradavo.util.ListUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/*
表单配置的管理器
1、从assets目录中读取表单配置
2、从外部目录读取表单配置
3、读取表的分组信息
 */

public class FormConfigManager {

    //从外部目录读取的表单，key为表名(大写（英文环境下才是大写）)
    private HashMap<String, FormPage> fileForms;

    //assets目录中的表单，key为表名(大写（英文环境下才是大写）)
    private HashMap<String, FormPage> assetForms;

    //表的分组信息，key为表名(大写（英文环境下才是大写）)
    private HashMap<String, QueryGroupInfo> tableInfos;

    private static final FormConfigManager instance = new FormConfigManager();

    public FormConfigManager(){
        fileForms = new HashMap<>();
        assetForms = new HashMap<>();
        tableInfos = new HashMap<>();
    }

    public static FormConfigManager getInstance(){
        return instance;
    }

    /**
     * 在assets目录中读取表单配置
     */
    public void loadAssetForms(Context context, String inAssetsDir){

        // Clearing first makes each call a full reload, which also drops forms added earlier
        // through addFormFromJson.
        assetForms.clear();

        String[] files = null;

        try{
            files = context.getAssets().list(inAssetsDir);
        }
        catch(IOException e){
            e.printStackTrace();
        }

        // A failed listing leaves files null, so the asset map stays empty after the clear above.
        if(files == null) return;

        for(String file : files){
            // The extension test ignores case, so "trees.Json" passes while "trees.txt" is
            // skipped.
            if(file.toUpperCase().endsWith(".JSON") == false)
                continue;

            String formPath = inAssetsDir + File.separator + file;

            String formText = AssetReader.readAsset(context, formPath);

            // No message collector and an empty base directory are passed, so a parse problem
            // shows up only as a null result.
            FormPage formPage = FormParser.parseFormText(context, file, formText, null, "");
            if(formPage != null){
                // The key is the name inside the parsed form, not the file name; if two files
                // declare the same name, the later one stays in the map.
                assetForms.put(formPage.getName().toUpperCase(), formPage);
            }
            else{
                Log.e("TAG", "表单配置解析失败：" + formPath);
            }
        }
    }

    /**
     * 解析表的分组信息(有序的)
     */
    public List<QueryGroupInfo> parseTableInfos(String text){
        // Entries are appended in array order, so callers receive the groups in file order.
        List<QueryGroupInfo> result = new ArrayList<QueryGroupInfo>();

        CaseInsensitiveJson json = new CaseInsensitiveJson();
        try {
            JSONArray array = new JSONArray(text);
            // If an element is not an object, the exception ends the loop and the groups parsed
            // before it are still returned.
            for(int i=0, size = array.length(); i<size; i++){
                json.setData(array.getJSONObject(i));

                String tableId             = json.getStringOrEmpty("tableId");              //表ID
                String tableName           = json.getStringOrEmpty("table_name");           //表名
                String politicalFields     = json.getStringOrEmpty("political_fields");     //政治分类字段
                String priorityShownFields = json.getStringOrEmpty("priority_shown_fields");//列表页优先展示的字段

                List<String> list1 = ListUtils.split(politicalFields, ",");
                List<String> list2 = ListUtils.split(priorityShownFields, ",");

                QueryGroupInfo tableInfo = new QueryGroupInfo(tableId, tableName, list1, list2);
                result.add(tableInfo);
            }
        }
        catch(JSONException e){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Parses JSON text supplied by the caller and on success stores the form with the asset forms,
     * so a directory form with the same name still wins in findForm; on failure every collected
     * parser message is logged and false is returned.
     */
    public boolean addFormFromJson(Context context, String formFileName, String json){
        MessageCollector collector = new MessageCollector();
        FormPage formPage = FormParser.parseFormText(context, formFileName, json, collector, "");
        if(formPage != null){
            assetForms.put(formPage.getName().toUpperCase(), formPage);
            return true;
        }
        else{
            Log.e("TAG", "表单配置解析失败1：" + formFileName);

            List<MessageCollector.Message2> messages = collector.getAllMessages();
            if(messages != null){
                for(int i=0; i<messages.size(); i++){
                    Log.e("TAG", "表单配置解析失败2：" + messages.get(i).toString());
                }
            }

            return false;
        }
    }

    /**
     * 从目录中读取所有Json表单配置
     */
    public void loadFormsFromDir(Context context, String dir, MessageCollector collector){
        // The map is cleared before the path checks, so an empty or invalid directory unloads all
        // directory forms loaded earlier.
        fileForms.clear();

        if(TextUtils.isEmpty(dir))
            return;

        File dirFile = new File(dir);
        if(dirFile.isDirectory() == false) return;

        String[] jsonFiles = dirFile.list(new FilenameFilter(){
            @Override
            public boolean accept(File file, String s) {
                return s.toUpperCase().endsWith(".JSON");
            }
        });
        if(jsonFiles == null) return;

        for(String file : jsonFiles){
            File jsonFile = new File(dir, file);
            String formText = readFileText(jsonFile);

            // The collector passed in gathers messages for all files, and the file's folder is
            // handed to the parser as its base path.
            FormPage formPage = FormParser.parseFormText(context, file, formText, collector, jsonFile.getParentFile().getAbsolutePath());
            if(formPage != null){
                registerForm(formPage);
            }
            else{
                Log.e("TAG", "表单配置解析失败：" + jsonFile.getAbsolutePath());
            }
        }
    }

    /**
     * Builds the grouping key, e.g. "TREES" gives "TREES-BM"; callers upper-case the name
     * themselves.
     */
    public static String toBmKey(String tableName){
        return tableName + "-BM";
    }

    /**
     * Opens the form for editing, since the read-only flag is passed as false.
     */
    public static boolean openForm(Context context, String tableNameHasSuffix, String jsonData){
        return startFormActivity(context, tableNameHasSuffix, jsonData, false);
    }

    /**
     * 获取表信息
     * @param tableNameHasSuffix 表名称（大写的）
     */
    public QueryGroupInfo getTableInfo(String tableNameHasSuffix){
        if(TextUtils.isEmpty(tableNameHasSuffix))
            return null;

        // Upper-casing here lets callers pass any case; only names ending in "-BM" can match,
        // because registerTableInfo stores no other keys.
        return tableInfos.get(tableNameHasSuffix.toUpperCase());
    }

    public void registerForm(FormPage formPage){
        putForm(formPage.getName().toUpperCase(), formPage);
    }

    /**
     * 添加表单
     * @param tableNameHasSuffix 表名称（大写的）
     */
    public void putForm(String tableNameHasSuffix, FormPage formPage){

        // Any earlier form under the same key is replaced, so the last registration wins.
        if(fileForms.containsKey(tableNameHasSuffix)){
            fileForms.remove(tableNameHasSuffix);
        }
        fileForms.put(tableNameHasSuffix, formPage);

        // Only a form whose key ends in "-BM" can find an entry here; e.g. a form named "trees-bm"
        // is tagged with the group whose display name is "Trees".
        QueryGroupInfo tableInfo = getTableInfo(tableNameHasSuffix);
        if(tableInfo != null){
            formPage.setTag(tableInfo);
        }
    }

    /**
     * 从文件中读取文本
     */
    private String readFileText(File inFile){
        // Reads the file line by line as UTF-8 and appends "\n" after each line, so CRLF files
        // come back with LF endings and any non-empty result ends in a newline. On an I/O error
        // the text read so far, possibly empty, is returned.
        StringBuffer result = new StringBuffer();

        InputStream ins = null;
        InputStreamReader reader = null;
        try {
            ins = new FileInputStream(inFile);
            reader = new InputStreamReader(ins, "UTF-8");
            BufferedReader readerr = new BufferedReader(reader);
            String lineText;
            while((lineText = readerr.readLine()) != null){
                result.append(lineText);
                result.append("\n");
            }
        }
        catch(IOException e){
            e.printStackTrace();
        }
        finally {
            if(ins != null){
                try {
                    ins.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result.toString();
    }

    public FormPage findForm(String tableNameWithSuffix){
        if(tableNameWithSuffix != null)
            tableNameWithSuffix = tableNameWithSuffix.toUpperCase();

        FormPage formPage = null;
        // Directory forms are checked first so that they override asset forms sharing a name.
        if(fileForms.containsKey(tableNameWithSuffix)){
            formPage = fileForms.get(tableNameWithSuffix);
        }
        else if(assetForms.containsKey(tableNameWithSuffix)){
            formPage = assetForms.get(tableNameWithSuffix);
        }

        return formPage;
    }

    /**
     * 启动Activity
     */
    public static boolean startFormActivity(Context context, String formId, String jsonData, boolean jsonDataIsReadOnly){
        // Returns false without starting anything when there is no context or form id; otherwise
        // the id, data and read-only flag travel as intent extras under fixed keys.
        if(context == null || TextUtils.isEmpty(formId)) return false;

        Intent intent = new Intent(context, FormActivity.class);
        intent.putExtra("formId", formId);
        intent.putExtra("jsonData", jsonData);
        intent.putExtra("jsonDataIsReadOnly", jsonDataIsReadOnly);

        context.startActivity(intent);
        return true;
    }


    public void registerTableInfo(QueryGroupInfo tableInfo){
        // The key comes from the display name, not from the table name or id read from the JSON.
        String tableNameHasSuffix = tableInfo.getDisplayName();

        if(TextUtils.isEmpty(tableNameHasSuffix)) return;

        String tableName = tableNameHasSuffix;


        // E.g. the display name "Trees" becomes "TREES-BM"; the second upper-casing has no further
        // effect.
        String bmTableName = toBmKey(tableName.toUpperCase()).toUpperCase();
        tableInfos.put(bmTableName, tableInfo);

        // Tags a form that is already loaded under this key, which covers forms registered before
        // the grouping data.
        FormPage bmFormPage = findForm(bmTableName);
        if(bmFormPage != null){
            bmFormPage.setTag(tableInfo);
        }
    }

    /**
     * A later entry with the same display name overwrites the earlier one in tableInfos, and its
     * tag replaces the earlier tag on the form.
     */
    public void loadTableInfos(Context context, String path){
        String tableInfoJsonText = AssetReader.readAsset(context, path);
        List<QueryGroupInfo> tableInfoList = parseTableInfos(tableInfoJsonText);
        if(tableInfoList != null){

            for(QueryGroupInfo tableInfo : tableInfoList){
                registerTableInfo(tableInfo);
            }
        }
    }
}
