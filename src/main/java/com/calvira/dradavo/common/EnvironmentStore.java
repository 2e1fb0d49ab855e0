/*
 * Keeps the app's environment variables, each with a name, a type and a string value, in a list
 * plus a name index. The single instance is built when the class initializes, and it starts
 * loading environment_variables.json from the config directory on the AsyncTask pool. Until that
 * load finishes, every lookup sees empty collections. Reads go through the index, and setValue
 * writes the whole list back through save. addVariable and remove change memory only.
 */
package com.calvira.dradavo.common;

import android.os.AsyncTask;

import cn.dradavo.mapzone.helper2.FileUtils;
import com.calvira.dradavo.util.MapSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 环境变量存储
 */
public class EnvironmentStore {

    /**
     * Created eagerly, so the background load starts the first time the class is touched.
     */
    private static EnvironmentStore instance = new EnvironmentStore();

    /**
     * Both references are swapped wholesale by the loader thread, and volatile lets other threads
     * see the new ones.
     */
    private volatile ArrayList<EnvironmentVariable> variables = new ArrayList<>();
    private volatile HashMap<String,EnvironmentVariable> variablesByName = new HashMap<>();

    /**
     * Loading starts on a pool thread, so variables and variablesByName stay empty until it
     * finishes.
     */
    private EnvironmentStore() {
        loadAsync();
    }

    public static EnvironmentStore getInstance() {
        return instance;
    }

    /**
     * Returns an empty list when the file is absent or the array is null or empty. An entry
     * missing name, type or value, or holding the wrong type, is printed and skipped while the
     * rest are kept. For example, [{"name":"a","type":1,"value":"x"},{"name":"b"}] yields one
     * variable.
     */
    private ArrayList<EnvironmentVariable> loadFromFile(){

        ArrayList<EnvironmentVariable> list = new ArrayList<>();

        File jsonFile = new File(MapSettings.getInstanceNoContext().getConfigDir(), "environment_variables.json");

        if(!jsonFile.exists()){
            return list;
        }

        JSONArray jsonArray = FileUtils.readJsonArray(jsonFile);
        int len;

         if(jsonArray != null&&(len=jsonArray.length())>0){
            for (int i = 0; i < len; i++) {
                try {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    String gpsName = obj.getString("name");
                    int gpsType = obj.getInt("type");
                    String gpsValue = obj.getString("value");
                    EnvironmentVariable var = new EnvironmentVariable(gpsType, gpsName, gpsValue);

                    list.add(var);
                } catch (JSONException e) {
                    e.printStackTrace();

                }

            }
        }
         return list;
    }

   /**
    * Serializes every variable in list order through toJson and returns FileUtils.writeTextFile's
    * result.
    */
   public boolean save(){
       JSONArray jsonArray = new JSONArray();

       for (EnvironmentVariable var : variables) {
           jsonArray.put(var.toJson());
       }

       File configDir = new File(MapSettings.getInstanceNoContext().getConfigDir());
       return FileUtils.writeTextFile(jsonArray.toString(), configDir, "environment_variables.json");
    }
  /**
   * The list is assigned first so that indexByName reads the freshly loaded list. Calling this
   * again replaces both collections, which drops in-memory additions that were never saved.
   */
  public void loadAsync() {

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                EnvironmentStore.this.variables = loadFromFile();
                EnvironmentStore.this.variablesByName = indexByName(variables);
            }
        });
    }

    /**
     * Returns "" both for unknown names and before loading completes, so hasVariable is needed to
     * tell a missing name from an empty value.
     */
    public String getValue(String name) {

        if (variablesByName.containsKey(name)) {
            return variablesByName.get(name).getValue();
        }

        return "";
    }

    /**
     * With duplicate names the later entry wins in the map, while the list keeps both.
     */
    private HashMap<String,EnvironmentVariable>  indexByName(List<EnvironmentVariable> vars) {
        HashMap<String,EnvironmentVariable> indexed = new HashMap<>();

        for (EnvironmentVariable var : vars) {
            indexed.put(var.getName(), var);
        }
        return indexed;
    }

    /**
     * Drops the indexed entry from both collections by identity and does not persist the change.
     */
    public void remove(String name) {

        if (variablesByName.containsKey(name)) {
            EnvironmentVariable var = variablesByName.remove(name);
            variables.remove(var);
        }
    }

    public ArrayList<EnvironmentVariable> getVariables() {
        return variables;
    }
    public boolean hasVariable(String name){
        return variablesByName.containsKey(name);
    }
    /**
     * Changes the shared object in place, so the list sees the new value too, and then saves.
     * Unknown names do nothing. Returns false on both paths.
     */
    public boolean setValue(String name, String value) {
        if (variablesByName.containsKey(name)) {
            variablesByName.get(name).setValue(value);
            save();
        }
        return false;
    }


    /**
     * Not saved. A duplicate name replaces the index entry, while the list keeps both.
     */
    public void addVariable(EnvironmentVariable var) {
        variables.add(var);
        variablesByName.put(var.getName(), var);
    }
}
