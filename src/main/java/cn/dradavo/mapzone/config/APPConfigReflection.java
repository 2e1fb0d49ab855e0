/*
 * Loads a JSON feature list from the app's assets and writes its values onto static fields of the
 * member classes of APPConfiguration through reflection. reflectionConfig reads the file, collects
 * the member-class simple names, and then lets the "version" value choose parseVersion1001 or
 * parseVersion1002. Each parser descends into JSON objects whose key matches a member-class name,
 * then hands every other key to setValue. setValue checks for a matching declared field, converts
 * arrays to lists and assigns the value. Every problem is appended to one shared StringBuilder,
 * and any text in it ends in a blocking error dialog.
 */
package cn.dradavo.mapzone.config;

import android.content.Context;
import android.text.TextUtils;

import com.calvira.dradavo.util.MzLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APPConfigReflection extends APPConfigUtils {

    //  定义APP配置文件名称
    public static final String APP_CONFIG = "app_configuration.conf";

    //  APPConfiguration 下一级静态内部类的简单类名集合
    public List<String> appConfigStaticClassNameList = null;

    // 定义类名
    public static final String APP_CONFIG_CLASS = "cn.dradavo.mapzone.config.APPConfiguration";

    /**
     * Prefix placed before every dialog message from reflectionConfig; the specific cause is
     * appended after its trailing newline.
     */
    private String errorMessage = "程序启动时功能清单加载失败，错误原因：\n";

    //  定义路径分割符，用于拼接带包名类路径
    public final static String CLASS_SIGN = "$";


    /**
     * Stores the Context in the inherited field, which getAssetsJson, isFileExists and showDialog
     * all use, so it must not be null.
     */
    public APPConfigReflection(Context context){
        this.context = context;
    }



    /**
     * @Description: 功能清单版本号 1001 解析
     * @param sb
     * @param className
     * @param jsonObject
     * @return java.lang.String
     */
    private String parseVersion1001(StringBuilder sb, JSONObject jsonObject, String className) {
        // At the top level className is the full class name, which never equals a simple name, so
        // isContainsKey rejects loose top-level keys and they are ignored. For example,
        // {"version":"1001","MainPager":{"startMode":1}} recurses with className "MainPager" and
        // assigns startMode there.
        Iterator<String> keys = jsonObject.keys();
        Object value = null;
        while (keys.hasNext()) {
            String keyStr = keys.next().toString();

            //  过滤版本号、//开头注释
            if (keyStr.contains("//") || keyStr.equals(APPConfigUtils.APP_CONFIG_VERSION_KEY)) {
                // A key that contains "//" anywhere, not only at its start, counts as a comment
                // key and is skipped.
                continue;
            }
            //  截取一级结构
            if (appConfigStaticClassNameList != null &&
                    appConfigStaticClassNameList.contains(keyStr)) {
                JSONObject newJsonObject = null;
                try {
                    // getJSONObject throws when the value is not an object; the key is then
                    // skipped without adding text to sb, so no error dialog follows.
                    newJsonObject = jsonObject.getJSONObject(keyStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                // The inner key becomes the className for the next level, so fields are looked up
                // in the member class with that simple name.
                this.parseVersion1001(sb, newJsonObject, keyStr);
                continue;
            }
            // The returned value is passed back on the next iteration, so value carries over from
            // key to key.
            value = setValue(sb, jsonObject, className, keyStr, value);
        }
        return sb.toString();

    }


    /**
     * @Description: 功能清单版本号 1002 解析，支持主菜单集合
     * @param sb
     * @param className 一级静态内部类名
     * @param jsonObject ，例：jsonObject = JsonObject.getJsonObject(className)
     */
    private String parseVersion1002(StringBuilder sb,
                                JSONObject jsonObject,
                                Object className) {

        // Same walk as parseVersion1001, but a MainMenu key is taken as an array of menus and never
        // reaches field assignment.
        Iterator<String> keys = jsonObject.keys();
        Object value = null;
        while (keys.hasNext()) {
            String keyStr = keys.next().toString();

            //  过滤级别说明版本号、//开头注释
            if (keyStr.contains("//") || keyStr.equals(APPConfigUtils.APP_CONFIG_VERSION_KEY)) {
                continue;
            }

            // 检查是否是菜单结构，注意,MainMenu如果作为一级结构，必须跳过子级解析，否则会被parseVersion1001覆盖
            if (keyStr.equalsIgnoreCase(APPConfiguration.MainMenu.class.getSimpleName())) {
                // The key is matched without regard to case, but parseMainMenu looks up the exact
                // spelling "MainMenu"; any other casing makes getJSONArray throw, which leaves
                // MainMenu.list empty and adds nothing to sb.
                parseMainMenu(jsonObject);
                continue;
            }

            //  截取一级结构
            if (appConfigStaticClassNameList != null &&
                    appConfigStaticClassNameList.contains(keyStr)) {
                JSONObject newJsonObject = null;
                try {
                    newJsonObject = jsonObject.getJSONObject(keyStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                // Nested levels go through parseVersion1001, so MainMenu is only recognised at the top
                // level.
                parseVersion1001(sb, newJsonObject, keyStr);
                continue;
            }

            value = setValue(sb, jsonObject, className, keyStr, value);
        }
        return sb.toString();

    }



    /**
     * @Description: 获取 APPConfiguration 类下所有一级静态内部类的简单类名集合
     * @return java.util.List<java.lang.String>
     */
    private List<String> getAPPConfigurationStaticClassName() {
        // Collects the simple name of every member class that getDeclaredClasses reports, whatever
        // its modifiers; if the class cannot be loaded the list is empty, and reflectionConfig
        // treats that as fatal.
        List<String> mStaticClassNameList = new ArrayList<>();
        try {
            Class<?> clazz = Class.forName(APP_CONFIG_CLASS);
            // 导出类下所有的类

            Class<?>[] declaredClasses = clazz.getDeclaredClasses();
            if(declaredClasses == null || declaredClasses.length == 0){
                return mStaticClassNameList;
            }
            for (Class<?> singeClass:declaredClasses) {
                if(singeClass == null){
                    continue;
                }
                mStaticClassNameList.add(singeClass.getSimpleName());
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return mStaticClassNameList;
    }

    /**
     * @Description: boolean 方式解析功能清单
     * @param  jsonObject
     * @param  key
     * @return boolean
     */
    private boolean getBoolean(JSONObject jsonObject, String key) {
        // Returns false both for a missing key and for a value that cannot be read as a boolean,
        // so a menu without "isShow" is built with isShow false.
        if (jsonObject.has(key)) {
            try {
                return jsonObject.getBoolean(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * @Description: string 方式解析功能清单，缺失或出错时返回空串
     * @param jsonObject
     * @param key
     */
    private String getString(JSONObject jsonObject, String key) {
        // The empty-string fallback is what lets parseMenu replace a missing title with the
        // action.
        if (jsonObject.has(key)) {
            try {
                return jsonObject.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * @Description: 判断当前显示功能清单的key是否存在于 APPConfiguration对象
     * @param key
     * @param className 静态内部类简单类名
     * @return boolean
     */
    private boolean isContainsKey(Object key, Object className) {

        // Loads the class and scans its member classes again on every call. The result is true
        // only when a field with exactly this name is declared in the member class whose simple
        // name equals className; inherited fields are not seen by getDeclaredFields.
        try {
            Class<?> clazz = Class.forName(APP_CONFIG_CLASS);
            // 导出类下所有的类
            Class<?>[] declaredClasses = clazz.getDeclaredClasses();
            if(declaredClasses == null || declaredClasses.length == 0){
                return false;
            }
            for (Class<?> singeClass:declaredClasses) {
                if(singeClass == null){
                    continue;
                }
                if(!singeClass.getSimpleName().equals(className)){
                    continue;
                }
                Field[] fields = singeClass.getDeclaredFields();
                for (Field field:fields) {
                    if(field.getName().equals(key)){
                        return true;
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return false;

    }

    /**
     * 解析主菜单集合并写入 APPConfiguration.MainMenu.list
     */
    private List<ConfigMenu> parseMainMenu(JSONObject jsonObject) {
        // MainMenu.list is assigned even after an error: if an element is not an object, the loop
        // stops there and the menus parsed before it are kept.
        List<ConfigMenu> menuList = new ArrayList<>();
        try {
            JSONArray jsonArray = jsonObject.getJSONArray(
                    APPConfiguration.MainMenu.class.getSimpleName());
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject menuJson = jsonArray.getJSONObject(i);
                ConfigMenu menu = parseMenu(menuJson);
                if (menu != null) {
                    menuList.add(menu);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        APPConfiguration.MainMenu.list = menuList;
        return menuList;
    }

    /**
     * A title that is missing or empty falls back to the action; for example {"action":"map"}
     * yields action "map", title "map" and isShow false.
     */
    private ConfigMenu parseMenu(JSONObject menuJson) {

        ConfigMenu menu = null;
        if (menuJson != null) {
            String action = getString(menuJson, "action");
            String title = getString(menuJson, "title");
            if (TextUtils.isEmpty(title)) {
                title = action;
            }
            boolean isShow = getBoolean(menuJson, "isShow");
            menu = new ConfigMenu(action, title, isShow);
        }
        return menu;
    }

    private String reflectionKeyValue(String fileJson) {
        StringBuilder sb = new StringBuilder();
        //  解析设备的功能清单
        JSONObject jsonObject;
        try {
            //  解析出的完整功能清单文本
            jsonObject = new JSONObject(fileJson);
            // A missing "version" key throws here and leads to the version error message, which
            // makes reflectionConfig fail.
            String currentVersion = jsonObject.getString(APPConfigUtils.APP_CONFIG_VERSION_KEY);

            // A version other than "1001" or "1002" runs no parser, so nothing is assigned, sb
            // stays empty and reflectionConfig reports success.
            switch (currentVersion) {
                //  按照功能清单版本号解析功能清单
                case "1001":
                    parseVersion1001(sb, jsonObject, APP_CONFIG_CLASS);
                    break;
                case "1002":
                    //  1002 额外支持主菜单集合（JSONArray）结构
                    parseVersion1002(sb, jsonObject, APP_CONFIG_CLASS);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            sb.append("解析功能清单JSON版本号失败\n");
            return sb.toString();
        }

        return sb.toString();

    }

    /**
     * @Description: 获取值，并通过反射赋值给 APPConfig 静态内部类
     * @param sb
     * @param jsonObject
     * @param className
     * @param keyStr
     * @param value
     * @return java.lang.Object
     */
    private Object setValue(StringBuilder sb, JSONObject jsonObject, Object className, Object keyStr, Object value) {
        // Keys without a matching declared field are skipped, and the incoming value is returned
        // unchanged.
        if (isContainsKey(keyStr, className)) {
            try {
                // If get throws, value still holds whatever was passed in, which is the value
                // carried from an earlier key.
                value = jsonObject.get((String) keyStr);
            } catch (JSONException e) {
                e.printStackTrace();
                sb.append("功能清单，类名 " + className + "，" + keyStr + "获取值出错" + "\n");
            }

            //  是 JsonArray
            if (value instanceof JSONArray) {
                boolean isJsonError = false;
                List<Object> valueList = new ArrayList<>();
                JSONArray jsonArray = (JSONArray) value;
                // Elements are copied as org.json returns them, so nested objects stay JSONObject
                // and numbers stay boxed.
                for (int index = 0; index < jsonArray.length(); index++) {
                    try {
                        valueList.add(jsonArray.get(index));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        isJsonError = true;
                    }
                }
                if (isJsonError) {
                    sb.append("功能清单，类名 " + className + "，" + keyStr + "  获取值出错" + "\n");
                }
                // The JSONArray is replaced by a List<Object>, so the target field has to accept a
                // List.
                value = valueList;
            }

            // The class is loaded by its binary name joined with "$", for example
            // "cn.dradavo.mapzone.config.APPConfiguration$MainPager".
            try {
                //  定位到正确的静态内部类对象

                Class<?> clazz = Class.forName(APP_CONFIG_CLASS + CLASS_SIGN + className);

                //  获取字段属性对象
                Field field = clazz.getDeclaredField((String) keyStr);
                if (field != null) {
                    // setAccessible allows private fields to be written; for a static field
                    // Field.set ignores its first argument.
                    field.setAccessible(true);
                    //  设置值
                    field.set(keyStr, value);
                }

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                sb.append("功能清单，类名" + className + "，" + keyStr + " 根据类名反射查找静态内部类名失败" + "\n");
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                sb.append("功能清单，类名 " + className + "，" + keyStr + "属性赋值失败" + "\n");
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                sb.append("功能清单，类名 " + className + "，" + keyStr + "从静态内部类获取属性失败" + "\n");
            }


        }
        return value;
    }

    /**
     * Returns true only when the asset file was read, member-class names were found and parsing
     * added no error text; each failure shows a dialog before returning false.
     */
    public boolean reflectionConfig() {
        MzLog.logDebug("APPConfigReflection，执行功能清单配置文件");
        String appConfigJson = getAssetsJson(APP_CONFIG);
        if (TextUtils.isEmpty(appConfigJson)) {
            showDialog(errorMessage + "从assets中读取功能清单文件" + APPConfigReflection.APP_CONFIG + "失败");
            return false;
        }

        //  获取一级静态内部类名
        appConfigStaticClassNameList = getAPPConfigurationStaticClassName();

        // The name list has to be filled before reflectionKeyValue runs, because both parsers use
        // it to recognise the blocks they descend into.
        if (appConfigStaticClassNameList == null || appConfigStaticClassNameList.size() == 0) {
            showDialog(errorMessage + "功能清单静态内部类名获取失败！");
            return false;
        }

        String errorMsg = reflectionKeyValue(appConfigJson);

        //  启动模式为 1 时强制登录验证
        if (APPConfiguration.MainPager.startMode == 1) {
            // This runs after parsing, so it sees the configured startMode, and it runs whether or
            // not errors were collected.
            APPConfiguration.MainPager.isLoginVerification = true;
        }

        // Any text that the parsers appended counts as failure, even when most values were
        // assigned.
        if (!TextUtils.isEmpty(errorMsg)) {
            showDialog(errorMessage + errorMsg);
            return false;
        }
        return true;
    }



}
